// Stand-in for Firebase Crashlytics, which needs the maker's project keys and servers: log lines
// and recorded exceptions are written to the Android log under the tag FirebaseCrashlytics.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics m_instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return m_instance;
    }

    public void log(String message) {
        Log.i("FirebaseCrashlytics", message);
    }

    public void recordException(Throwable throwable) {
        Log.e("FirebaseCrashlytics", "recorded exception", throwable);
    }
}
