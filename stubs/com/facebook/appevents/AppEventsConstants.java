package com.facebook.appevents;

/** Stand-in for the Facebook SDK: names of standard app events. */
public class AppEventsConstants {
    public static final String EVENT_NAME_ACTIVATED_APP = "fb_mobile_activate_app";
}
