package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for Firebase Analytics: the served Firebase versions are built on AndroidX and clash
 * with the support library 28 this app uses. MainActivity only obtains the instance, so nothing
 * is collected or sent.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
