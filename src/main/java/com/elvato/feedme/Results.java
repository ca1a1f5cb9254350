package com.elvato.feedme;

import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.factual.driver.Factual;
import com.factual.driver.Query;

import java.util.List;
import java.util.Map;

/**
 * Lists the places that the query stored on FeedMe finds. While results are unlocked the query is
 * sent to Factual and the rows are kept on FeedMe; once locked, the kept rows are shown again.
 */
public class Results extends SherlockActivity {

    private static final String TABLE = "restaurants-us";

    private FeedMe mFeedMe;
    private LinearLayout mResultsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFeedMe = (FeedMe)getApplication();
        setContentView(R.layout.results);
        mResultsList = (LinearLayout) findViewById(R.id.results_list);

        // If this is locked with no rows stored, getResults is null and the error text is shown.
        if(mFeedMe.lockResults()) {
            showResults(mFeedMe.getResults());
            return;
        }

        // Without the flag, an empty Query is sent, with no filters of its own.
        final Query query = mFeedMe.useFactualQuery() ? mFeedMe.getFactualQuery() : new Query();
        final Factual factual = new Factual(getString(R.string.factual_key), getString(R.string.factual_secret));
        // The requests go to the server named in factual_home. The tests start their server on
        // that URL's port.
        factual.setFactHome(getString(R.string.factual_home));
        // The fetch runs on its own thread because Android refuses network calls on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Map<String, Object>> rows = null;
                try {
                    rows = factual.fetch(TABLE, query).getData();
                } catch (Exception e) {
                    Log.e("FeedMe", "Factual request failed", e);
                }
                final List<Map<String, Object>> results = rows;
                // FeedMe's state and the views are touched only on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed request is not kept, so the next visit asks again.
                        if(results != null) {
                            mFeedMe.setResults(results);
                            mFeedMe.setLockResults(true);
                        }
                        showResults(results);
                    }
                });
            }
        }).start();
    }

    /** One text per place name; null rows mean the request failed. */
    private void showResults(List<Map<String, Object>> results) {
        if(results == null) {
            addText(getString(R.string.results_error));
        } else if(results.isEmpty()) {
            addText(getString(R.string.results_nothing_found));
        } else {
            for(Map<String, Object> place : results) {
                addText(String.valueOf(place.get("name")));
            }
        }
        // Applied after the rows are added, since only views already in the tree get the font.
        mFeedMe.applyCustomFont(this, mResultsList);
    }

    private void addText(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        // These are raw pixels, not dp.
        view.setPadding(0, 8, 0, 8);
        mResultsList.addView(view);
    }
}
