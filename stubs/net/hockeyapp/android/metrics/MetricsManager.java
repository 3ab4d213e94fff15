package net.hockeyapp.android.metrics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/** Stand-in for the HockeyApp SDK's usage metrics: nothing is sent, the registration is logged. */
public class MetricsManager {
    public static void register(Context context, Application application) {
        Log.i("HockeyApp", "metrics registered for " + application.getPackageName());
    }
}
