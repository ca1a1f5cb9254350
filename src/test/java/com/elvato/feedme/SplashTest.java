/*
 * Launches Splash under different device states and checks where it leads. Network plus signed
 * Play Services opens Search after the delay; offline shows an uncancelable exit dialog; missing
 * Play Services show their dialog; unsigned ones are turned off on FeedMe before Search opens.
 * Time advances by idling the main looper for set spans.
 */
package com.elvato.feedme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private ActivityController<Splash> launch() {
        return Robolectric.buildActivity(Splash.class).setup();
    }

    /**
     * Moves the main looper's clock forward, running every message due within that span.
     */
    private static void waitSplash(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void onlineWithPlayServicesOpensSearchAfterTheDelay() {
        Device.installPlayServices(true);
        Splash splash = launch().get();

        // Each test gets a new application, so this first launch leaves the count at exactly 1.
        assertEquals(1, splash.getSharedPreferences("feedme", Context.MODE_PRIVATE).getInt("launches", 0));
        assertNotNull(((ImageView) splash.findViewById(R.id.splash_logo)).getDrawable());
        assertNotNull(((ImageView) splash.findViewById(R.id.splash_background)).getDrawable());
        // Nothing has started at 600 ms but Search has by 700 ms, so the splash delay lies between
        // the two.
        waitSplash(600);
        assertNull(shadowOf(splash).getNextStartedActivity());

        waitSplash(100);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Search.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void offlineShowsADialogThatOnlyExitLeaves() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Splash splash = launch().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        // Even after a full second the dialog keeps Splash from opening Search.
        waitSplash(1000);
        assertNull(shadowOf(splash).getNextStartedActivity());

        dialog.findViewById(R.id.error_exit_button).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void missingPlayServicesShowsTheirDialogWhoseCancelFinishes() {
        // No Play Services package is installed here, so after the delay Splash shows their dialog
        // instead of Search.
        Splash splash = launch().get();
        waitSplash(700);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void playServicesGotThroughTheirDialogLetSearchOpen() {
        Splash splash = launch().get();
        waitSplash(700);

        // The dialog's positive button, button1, starts an activity. Its intent is taken, Play
        // Services are installed, and that intent's result is fed back as OK.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent fix = shadowOf(splash).getNextStartedActivity();
        Device.installPlayServices(true);
        shadowOf(splash).receiveResult(fix, Activity.RESULT_OK, null);

        assertEquals(Search.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void unrecoverablePlayServicesAreDisabledAndSearchOpens() {
        // Unsigned Play Services are the state the user can't mend. FeedMe has no getter for the
        // flag, so it is read by reflection.
        Device.installPlayServices(false);
        Splash splash = launch().get();
        waitSplash(700);

        assertEquals(Search.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertFalse((Boolean) ReflectionHelpers.getField(splash.getApplication(), "mPlayServicesEnabled"));
    }

    @Test
    public void sampleSizeShrinksOnlyImagesLargerThanTheScreen() {
        // Expects 4: dividing 2000x3200 by 4 gives 500x800, still no smaller than 480x800, while 8
        // would give 250x400.
        BitmapFactory.Options large = new BitmapFactory.Options();
        large.outWidth = 2000;
        large.outHeight = 3200;
        assertEquals(4, Splash.calculateInSampleSize(large, 480, 800));

        // An image already smaller than the requested size keeps a sample size of 1.
        BitmapFactory.Options small = new BitmapFactory.Options();
        small.outWidth = 240;
        small.outHeight = 240;
        assertEquals(1, Splash.calculateInSampleSize(small, 480, 800));
    }
}
