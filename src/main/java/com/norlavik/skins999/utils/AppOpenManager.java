/*
 * Keeps at most one app-open ad. showAdIfAvailable either shows the held ad or starts a load. Once
 * the ad is dismissed or fails to show, the reference is dropped and a new load begins, so a later
 * call can find one ready. mIsLoading keeps loads from overlapping, and mIsShowing keeps a second
 * show from starting while one is on screen.
 */
package com.norlavik.skins999.utils;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * The app-open ad. MainActivity asks for it once the age-based ad settings are applied
 * (showAdIfAvailable): a loaded ad is shown, otherwise one is loaded.
 */
public class AppOpenManager {

    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/APP_OPEN_AD_UNIT_ID";

    private final Application mApplication;
    private AppOpenAd mAppOpenAd;
    /**
     * True only while a load request is out; both load callbacks clear it.
     */
    private boolean mIsLoading;
    private boolean mIsShowing;

    public AppOpenManager(Application application) {
        mApplication = application;
    }

    /**
     * Drops the loaded ad, which was requested with the settings of before; MainActivity calls it
     * on a fresh start.
     */
    public void destroyAds() {
        mAppOpenAd = null;
    }

    public void showAdIfAvailable(Activity activity) {
        // When no ad is held, this call only starts a load and shows nothing, so the ad appears on
        // a later call.
        if (mIsShowing) return;
        if (mAppOpenAd == null) {
            fetchAd();
            return;
        }
        mAppOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                mIsShowing = true;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                mAppOpenAd = null;
                mIsShowing = false;
                fetchAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                mAppOpenAd = null;
                mIsShowing = false;
                fetchAd();
            }
        });
        mAppOpenAd.show(activity);
    }

    private void fetchAd() {
        // Calls made before onAdLoaded are skipped, so they send one request between them; no load
        // starts while an ad is already held.
        if (mIsLoading || mAppOpenAd != null) return;
        mIsLoading = true;
        // The request is built fresh by MyConfig.getAds for each load.
        AppOpenAd.load(mApplication, AD_UNIT_ID, MyConfig.getAds(mApplication), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                mAppOpenAd = ad;
                mIsLoading = false;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // After a failure nothing is held, so the next showAdIfAvailable call tries again.
                mIsLoading = false;
            }
        });
    }
}
