// Stand-in for the Google Mobile Ads SDK's InterstitialAd (the SDK is not served at this API): its
// loads answer "no ad" unless a test asked for one (AdStandIn.testFillNext).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdStandIn;

public class InterstitialAd extends AdStandIn {

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        answer(InterstitialAd.class, () -> callback.onAdLoaded(new InterstitialAd()), callback::onAdFailedToLoad);
    }

    public void show(Activity activity) {
        showNow(() -> {
        });
    }
}
