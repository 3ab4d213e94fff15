package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

/** Stand-in for the HockeyApp SDK's crash reports: nothing is sent, the registration is logged. */
public class CrashManager {
    public static void register(Context context) {
        Log.i("HockeyApp", "crash reports registered for " + context.getPackageName());
    }
}
