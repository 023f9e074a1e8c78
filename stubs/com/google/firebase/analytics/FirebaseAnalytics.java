// Stand-in for Firebase Analytics, which needs the maker's project keys and servers: each event
// is written to the Android log under the tag FirebaseAnalytics.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics m_instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return m_instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
