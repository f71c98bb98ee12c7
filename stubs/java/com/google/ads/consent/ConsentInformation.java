// Stand-in for the ads consent library's ConsentInformation (the library is not served at this
// API): no consent server is reached; an update answers through its listener, on the main looper,
// that the status is UNKNOWN.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private static ConsentInformation sInstance;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (sInstance == null) sInstance = new ConsentInformation();
        return sInstance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN));
    }
}
