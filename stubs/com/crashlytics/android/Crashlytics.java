// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics, a crash-report service that
// no registry serves): log goes to Logcat, crash() throws as the deliberate test crash does.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final Crashlytics instance = new Crashlytics();

    public static Crashlytics getInstance() {
        return instance;
    }

    public static void log(String message) {
        Log.i("Crashlytics", message);
    }

    public void crash() {
        throw new RuntimeException("This is a crash");
    }
}
