/*
 * Process-wide LiveData channel for ad display requests: callers push a STATUS and observers of
 * getShowAds react. showAds and resetAds use setValue, so they must run on the main thread;
 * showAdsPost uses postValue and works from any thread.
 */
package com.norlavik.skins999.data.managers;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class AdShowManager {

    public enum STATUS {
        IMMEDIATELY, STANDARD, RESET
    }

    private static MutableLiveData<STATUS> mShowAds = new MutableLiveData<>();

    public static LiveData<STATUS> getShowAds() {
        return mShowAds;
    }

    public static void showAds(STATUS status) {
        mShowAds.setValue(status);
    }

    public static void showAdsPost(STATUS status) {
        if (mShowAds != null)
            mShowAds.postValue(status);
    }

    public static void resetAds() {
        mShowAds.setValue(STATUS.RESET);
    }


}
