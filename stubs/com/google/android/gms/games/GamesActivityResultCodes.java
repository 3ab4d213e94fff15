package com.google.android.gms.games;

/** Stand-in for the Google Play Games SDK's result codes of its screens. */
public final class GamesActivityResultCodes {
    /** The player signed out inside a games screen; the app must connect again. */
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
