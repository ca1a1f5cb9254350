package com.elvato.feedme;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.factual.driver.Query;

import java.util.List;
import java.util.Map;

/**
 * The application object. It holds what the screens share: the search built in Filters, the
 * results fetched for it, the location choice, and the generated background.
 */
public class FeedMe extends Application {

    private static final String PREFS = "feedme";
    private static final String PREF_LAUNCHES = "launches";
    private static final String FONT = "fonts/feedme.ttf";

    /**
     * Starts true; only disablePlayServices changes it, and nothing here sets it back within the
     * process.
     */
    private boolean mPlayServicesEnabled = true;

    private Bitmap mBackground;
    /**
     * Stays 0 until a background is made. It keeps the width of the last bitmap that succeeded,
     * since a failed attempt leaves it and mBackground as they were.
     */
    private int mBackgroundWidth = 0;
    private boolean mUseBackgroundImage = false;

    private Query mFactualQuery;
    private boolean mUseFactualQuery = false;
    private boolean mHasFilters = false;
    private boolean mLockResults = false;
    private List<Map<String, Object>> mResults;
    private boolean mUseCustomLocation = false;
    private String mCustomLocation;

    public boolean isDebug() {
        // FLAG_DEBUGGABLE is one bit of the flags, so it is masked rather than compared whole.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The launch count is kept in the preferences, so it outlasts the process. */
    public void incrementLaunches() {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // getInt defaults to 0, so the first launch stores 1. apply() writes in the background,
        // but a read right after already sees the new value.
        prefs.edit().putInt(PREF_LAUNCHES, prefs.getInt(PREF_LAUNCHES, 0) + 1).apply();
    }

    /** Sets the app's font on every text view in the tree, nested groups included. */
    public void applyCustomFont(Context context, ViewGroup group) {
        // The asset is loaded again on every call, once per screen that applies the font.
        Typeface font = Typeface.createFromAsset(context.getAssets(), FONT);
        applyFont(font, group);
    }

    private void applyFont(Typeface font, ViewGroup group) {
        for(int i=0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Buttons, check boxes and edit texts are TextViews too, so they get the font here. A
            // TextView is never a ViewGroup, so this check skips no group.
            if(child instanceof TextView) {
                ((TextView)child).setTypeface(font);
            } else if(child instanceof ViewGroup) {
                applyFont(font, (ViewGroup)child);
            }
        }
    }

    public void disablePlayServices() {
        mPlayServicesEnabled = false;
    }

    /**
     * Tiles background_tiles over a new width x height bitmap. When the bitmap can't be made, the
     * use-image flag stays off and the screens fall back to the tiles.
     */
    public void generateBackground(int width, int height) {
        // Cleared first so a failed attempt shows the tiles, even when an earlier bitmap is still
        // held in mBackground.
        mUseBackgroundImage = false;
        try {
            Bitmap tile = BitmapFactory.decodeResource(getResources(), R.drawable.background_tiles);
            // ARGB_8888 takes 4 bytes a pixel. For example, 1080 x 1920 needs 8,294,400 bytes,
            // which is where OutOfMemoryError can strike.
            Bitmap background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            // REPEAT on both axes lets one tile fill a bitmap of any size.
            paint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            new Canvas(background).drawRect(0, 0, width, height, paint);
            mBackground = background;
            mBackgroundWidth = width;
            // Set last, so the flag is on only once the bitmap is fully drawn.
            mUseBackgroundImage = true;
        } catch (OutOfMemoryError e) {
            // The flag stays off, so the screens show the tiles instead.
        }
    }

    public int getBackgroundWidth() {
        return mBackgroundWidth;
    }

    public boolean useBackgroundImage() {
        return mUseBackgroundImage;
    }

    public Bitmap getBackground() {
        return mBackground;
    }

    /**
     * The two are set together. With useQuery false, Results ignores the query and sends an empty
     * Query.
     */
    public void setFactualQuery(Query query, boolean useQuery) {
        mFactualQuery = query;
        mUseFactualQuery = useQuery;
    }

    public Query getFactualQuery() {
        return mFactualQuery;
    }

    public boolean useFactualQuery() {
        return mUseFactualQuery;
    }

    public void setHasFilters(boolean hasFilters) {
        mHasFilters = hasFilters;
    }

    public boolean hasFilters() {
        return mHasFilters;
    }

    /**
     * While on, Results shows the stored rows and sends no request.
     */
    public void setLockResults(boolean lockResults) {
        mLockResults = lockResults;
    }

    public boolean lockResults() {
        return mLockResults;
    }

    public void setResults(List<Map<String, Object>> results) {
        mResults = results;
    }

    public List<Map<String, Object>> getResults() {
        return mResults;
    }

    public void setUseCustomLocation(boolean useCustomLocation) {
        mUseCustomLocation = useCustomLocation;
    }

    public boolean useCustomLocation() {
        return mUseCustomLocation;
    }

    public void setCustomLocation(String customLocation) {
        mCustomLocation = customLocation;
    }

    public String getCustomLocation() {
        return mCustomLocation;
    }
}
