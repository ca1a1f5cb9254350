package com.elvato.feedme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app on Robolectric, its host here, as a device would: network up, Play Services
 * installed, the Factual stand-in listening. It launches the manifest's launcher activity, lets the
 * splash delay pass and prints each screen it shows, checked buttons marked [x]. -Dtaps="a,b" taps, in order, the view with id
 * or visible text a, then b, on the screen showing at that time.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * The screens as a stack: push, peek and pop all work at the front, so peek is the one
     * showing.
     */
    private final Deque<Activity> mScreens = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        Device.startFactual();
        Device.installPlayServices(true);
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent names the manifest's launcher activity.
        show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // 700 ms covers the splash delay, which SplashTest puts between 600 and 700 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        follow();
        // An empty property splits into one empty string, which the next line skips.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.trim().isEmpty()) continue;
            // getIdentifier returns 0 for an unknown name, and find then matches by text only.
            int id = app.getResources().getIdentifier(tap.trim(), "id", app.getPackageName());
            View view = find(mScreens.peek().getWindow().getDecorView(), id, tap.trim());
            if (view == null) throw new AssertionError("Nothing to tap on " + mScreens.peek().getClass().getSimpleName() + ": " + tap);
            System.out.println("-- tap: " + tap.trim());
            view.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // When the tap opens or closes no screen, the current screen is printed again to show
            // its effect.
            if (!follow()) print(mScreens.peek());
        }
    }

    private void show(Intent intent) throws Exception {
        // The intent is passed on, so the activity sees the extras it was started with.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // Results fills its list from another thread, so it is waited for before printing.
        if (activity instanceof Results) Device.waitForResults(activity);
        print(activity);
        mScreens.push(activity);
    }

    /**
     * Opens each activity that the top screen starts; a finished screen gives way to the one below.
     * Returns whether the screen on top changed.
     */
    private boolean follow() throws Exception {
        boolean changed = false;
        while (true) {
            // Reading the next intent removes it, so each started activity is opened only once.
            Intent next = shadowOf(mScreens.peek()).getNextStartedActivity();
            if (next != null) {
                show(next);
            } else if (mScreens.peek().isFinishing() && mScreens.size() > 1) {
                mScreens.pop();
                print(mScreens.peek());
            } else {
                return changed;
            }
            changed = true;
        }
    }

    private static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        texts(activity.getWindow().getDecorView(), texts);
        // The latest dialog may belong to an earlier screen; it is printed only while it is still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView(), texts.append("\n  [dialog]"));
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : "") + texts);
    }

    private static void texts(View view, StringBuilder out) {
        // An invisible or gone view hides its whole subtree, so none of it is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            boolean checked = view instanceof CompoundButton && ((CompoundButton) view).isChecked();
            out.append(checked ? "\n  [x] " : "\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The first visible view that has the id or shows the text. */
    private static View find(View view, int id, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Id 0 is never matched, so an unknown name falls back to the text. The search is depth
        // first, so the earliest view in tree order wins.
        if ((id != 0 && view.getId() == id)
                || (view instanceof TextView && text.contentEquals(((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
