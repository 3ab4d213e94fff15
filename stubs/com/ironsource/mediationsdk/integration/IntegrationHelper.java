package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the IronSource SDK's integration check: the stand-in needs nothing, so it logs so. */
public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
        Log.i("IntegrationHelper", "IronSource stand-in: integration of " + activity.getPackageName() + " valid");
    }
}
