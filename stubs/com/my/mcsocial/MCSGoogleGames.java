package com.my.mcsocial;

import android.app.Activity;

/** Stand-in for the my.com social SDK's Google Play Games part: it only holds the game activity. */
public class MCSGoogleGames {
    private static final MCSGoogleGames INSTANCE = new MCSGoogleGames();
    private Activity activity;

    public static MCSGoogleGames instance() {
        return INSTANCE;
    }

    public void attachGameActivity(Activity activity) {
        this.activity = activity;
    }
}
