// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics). The real library is
// served but is 39 AARs whose resources would have to be linked, and it needs the google-services
// configuration (google_app_id) that this project does not have; the app only switches collection.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) sInstance = new FirebaseAnalytics();
        return sInstance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
    }
}
