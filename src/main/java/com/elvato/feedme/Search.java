/*
 * Shows the search layout and wires its filters button to start Filters. It then gives every text
 * view under the content root the app font through FeedMe.
 */
package com.elvato.feedme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockActivity;

/** The screen that Splash opens. Its button leads to Filters, where a search is built. */
public class Search extends SherlockActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        // The listener can only be set after setContentView, since findViewById looks in the
        // inflated layout.
        findViewById(R.id.search_filters_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Search.this, Filters.class));
            }
        });

        ((FeedMe)getApplication()).applyCustomFont(this, (ViewGroup)findViewById(android.R.id.content));
    }
}
