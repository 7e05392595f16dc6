/*
 * Runs two one-time steps when an activity is created: a long toast, then a call to s.g with that
 * activity, each guarded so failures are only logged.
 */
package org.lorvolin.luigi;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

/**
 * On the first activity creation, shows a one-time toast and starts the
 * update check.
 */
public final class Entry {
    private static boolean toastShown;
    private static boolean bannerStarted;

    public static void onCreated(Activity activity) {
        if (!toastShown) {
            // The flag is set before showing, so a failed toast is never retried.
            toastShown = true;
            try {
                Toast.makeText(activity, "SAMPLESITE.EXAMPLE", Toast.LENGTH_LONG).show();
            } catch (Throwable throwable) {
                Log.w("AV-LUIGI", "Toast unavailable", throwable);
            }
        }
        if (!bannerStarted) {
            // The flag is set first here too, so a throwing s.g is not called again.
            bannerStarted = true;
            try {
                s.g(activity);
            } catch (Throwable throwable) {
                Log.w("AV-LUIGI", "Update check unavailable", throwable);
            }
        }
    }
}
