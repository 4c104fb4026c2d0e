// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): events are counted locally,
// nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private int loggedEvents;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        loggedEvents++;
    }

    /**
     * Ignored here; the SDK attaches the id to later events.
     */
    public void setUserId(String id) {
    }
}
