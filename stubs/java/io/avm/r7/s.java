package io.avm.r7;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the outside update-check SDK that Entry calls, which can't be had here. It does no
 * network work: it only notes that the check was asked for.
 */
public final class s {
    private s() {}

    public static void g(Activity activity) {
        Log.i("UpdateCheck", "update check stand-in: nothing to check for " + activity.getPackageName());
    }
}
