/*
 * Checks two FeedMe services through real activities. The background bitmap that Splash generates
 * is shown by Filters and rebuilt when the screen width changes. The font that applyCustomFont
 * spreads must reach text views inside nested groups.
 */
package com.elvato.feedme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FeedMeTest {

    /**
     * The casts expect the background image view to hold a BitmapDrawable; any other drawable
     * makes this throw ClassCastException.
     */
    private static Bitmap shown(Filters filters) {
        return ((BitmapDrawable) ((ImageView) filters.findViewById(R.id.filters_background)).getDrawable()).getBitmap();
    }

    @Test
    public void theBackgroundIsReusedForTheSameWidthAndMadeAgainOnRotation() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        FeedMe feedMe = (FeedMe) splash.getApplication();
        Bitmap portrait = feedMe.getBackground();
        int width = splash.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, feedMe.getBackgroundWidth());
        assertEquals(width, portrait.getWidth());

        ActivityController<Filters> controller = Robolectric.buildActivity(Filters.class).setup();
        // assertSame, not assertEquals: Filters must show the very bitmap kept on FeedMe for this
        // width.
        assertSame(portrait, shown(controller.get()));

        // Landscape changes widthPixels, so the kept width no longer matches and a new bitmap of
        // the new width is expected.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        Bitmap landscape = shown(controller.get());
        assertNotSame(portrait, landscape);
        assertNotEquals(width, feedMe.getBackgroundWidth());
        assertEquals(feedMe.getBackgroundWidth(), landscape.getWidth());
    }

    @Test
    public void theFontReachesEveryTextViewOfTheTree() {
        Filters filters = Robolectric.buildActivity(Filters.class).setup().get();
        Typeface font = ((TextView) filters.findViewById(R.id.filter_apply_button)).getTypeface();
        TextView nested = (TextView) ((ViewGroup) filters.findViewById(R.id.filter_cuisine_layout)).getChildAt(0);
        TextView plain = new TextView(filters);

        // A fresh TextView has the default typeface, so the font must differ from it. assertSame
        // then requires the nested cuisine view and the apply button to share one Typeface object,
        // which one applyCustomFont call over the whole tree gives.
        assertNotEquals(plain.getTypeface(), font);
        assertSame(font, nested.getTypeface());
    }
}
