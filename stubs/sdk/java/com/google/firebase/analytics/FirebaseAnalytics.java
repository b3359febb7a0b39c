// Stand-in for Firebase Analytics: sends nothing anywhere, it logs each call (events with their
// parameters) through android.util.Log under the tag "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

/**
 * getInstance ignores its context and keeps one shared instance; logEvent logs any event name and
 * parameters, whereas Firebase checks names and limits before recording.
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.i(TAG, "setCurrentScreen: " + screenName + ", class " + (screenClassOverride != null
                ? screenClassOverride : activity.getClass().getSimpleName()));
    }

    public void setMinimumSessionDuration(long milliseconds) {
        Log.i(TAG, "setMinimumSessionDuration: " + milliseconds);
    }

    @SuppressWarnings("deprecation") // Bundle.get: the values are of any type
    public void logEvent(String name, Bundle params) {
        final StringBuilder text = new StringBuilder("logEvent: ").append(name);
        if (params != null) {
            // Sorted keys, so the same bundle always logs the same line.
            for (String key : new TreeSet<>(params.keySet())) {
                text.append(", ").append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, text.toString());
    }
}
