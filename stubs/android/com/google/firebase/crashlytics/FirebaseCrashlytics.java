/*
 * STAND-IN, not Firebase: the app reports caught exceptions to a crash-reporting service
 * (Firebase Crashlytics) that cannot be had here. This plain class has the two members the app
 * calls and writes each report to the device log under the tag "Crashlytics" instead of sending it.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    /**
     * Works without any FirebaseApp, unlike Firebase, which throws when the default app is not
     * initialized.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.e("Crashlytics", "Non-fatal exception", throwable);
    }
}
