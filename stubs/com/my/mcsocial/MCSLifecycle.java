package com.my.mcsocial;

import android.app.Activity;
import android.content.Intent;

/** Stand-in for the my.com social SDK's activity hooks; the stand-in networks need none of them. */
public class MCSLifecycle {
    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
