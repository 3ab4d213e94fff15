package ru.mail.mrgservice;

import android.util.Log;

/** Stand-in for the MRGS SDK's metrics: each metric is written to the log. */
public class MRGSMetrics {
    public static void addMetric(int metric, int value, int level, int objectId) {
        Log.i("MRGSMetrics", "metric " + metric + ": " + value + ", " + level + ", " + objectId);
    }
}
