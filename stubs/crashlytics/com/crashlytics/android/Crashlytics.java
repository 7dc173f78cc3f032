package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics crash reporting, which this machine cannot reach: exceptions are logged.
 */
public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
