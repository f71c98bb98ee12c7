package com.norlavik.skins999.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * The app-open ad. MainActivity asks for it once the age-based ad settings are applied
 * (showAdIfAvailable): a loaded ad is shown, otherwise one is loaded. A loaded ad is also shown
 * when the app comes back to the foreground.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {

    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/APP_OPEN_AD_UNIT_ID";

    private final Application mApplication;
    private AppOpenAd mAppOpenAd;
    private boolean mIsLoading;
    private boolean mIsShowing;
    private boolean mWentToBackground;
    private int mStartedActivities;

    public AppOpenManager(Application application) {
        mApplication = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Drops the loaded ad, which was requested with the settings of before; MainActivity calls it
     * on a fresh start.
     */
    public void destroyAds() {
        mAppOpenAd = null;
    }

    public void showAdIfAvailable(Activity activity) {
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
        if (mIsLoading || mAppOpenAd != null) return;
        mIsLoading = true;
        AppOpenAd.load(mApplication, AD_UNIT_ID, MyConfig.getAds(mApplication), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                mAppOpenAd = ad;
                mIsLoading = false;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mIsLoading = false;
            }
        });
    }

    // The app is in the foreground while one of its activities is started.
    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        if (mStartedActivities++ == 0 && mWentToBackground) {
            mWentToBackground = false;
            showAdIfAvailable(activity);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        if (--mStartedActivities == 0 && !activity.isChangingConfigurations()) {
            mWentToBackground = true;
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
