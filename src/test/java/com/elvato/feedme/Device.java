package com.elvato.feedme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.BindException;

import factualstub.FactualServer;

/** The device's part for the tests and the start runner. */
final class Device {

    private Device() {
    }

    /** Starts the Factual stand-in where the app's setting points, unless it already listens. */
    static void startFactual() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // The port comes from factual_home, so the server listens exactly where Results sends
            // its requests. A BindException means that port is already taken.
            FactualServer.start(Uri.parse(context.getString(R.string.factual_home)).getPort());
        } catch (BindException alreadyListening) {
            // Started by an earlier test in this JVM.
        }
    }

    /** Installs Play Services; unsigned, they are in a state that the user can't mend. */
    static void installPlayServices(boolean signed) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        // Any signature at all marks the package as signed. A null signature array leaves it
        // unsigned.
        info.signatures = signed ? new Signature[] {new Signature("0123")} : null;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs the main looper until Results has shown its rows or message, 10 s at most. */
    static void waitForResults(Activity results) throws InterruptedException {
        ViewGroup list = results.findViewById(R.id.results_list);
        // This polls 200 times at 50 ms, which is 10 s. Idling runs the runOnUiThread post from
        // the fetch thread. On timeout it returns quietly, and the caller's assertions fail.
        for (int i = 0; i < 200 && list.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
