// Stand-in for the Google Mobile Ads SDK's RewardedAd (the SDK is not served at this API): its
// loads answer "no ad" unless a test asked for one (AdStandIn.testFillNext); a shown ad grants its
// reward at once and is closed by the test (testDismiss).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdStandIn;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends AdStandIn {

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        answer(RewardedAd.class, () -> callback.onAdLoaded(new RewardedAd()), callback::onAdFailedToLoad);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        showNow(() -> listener.onUserEarnedReward(new RewardItem() {
        }));
    }
}
