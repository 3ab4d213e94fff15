package com.facebook.appevents;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's app events: events are kept in memory, in order, and logged one
 * line each; nothing is sent anywhere.
 */
public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    private static final List<String> EVENTS = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp");
    }

    public static void deactivateApp(Application application) {
        Log.i(TAG, "deactivateApp");
    }

    public static void onContextStop() {
        Log.i(TAG, "onContextStop");
    }

    public void logEvent(String eventName) {
        record(eventName);
    }

    public void logPurchase(BigDecimal amount, Currency currency) {
        record("fb_mobile_purchase " + amount.toPlainString() + " " + currency.getCurrencyCode());
    }

    /** The events logged so far, oldest first. */
    public static List<String> loggedEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    private static void record(String event) {
        synchronized (EVENTS) {
            EVENTS.add(event);
        }
        Log.i(TAG, "logEvent " + event);
    }
}
