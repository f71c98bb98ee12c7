// Stand-in for the Google Mobile Ads SDK's banner AdView (the SDK is not served at this API): an
// empty FrameLayout whose loads answer "no ad" (AdStandIn).
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdStandIn.answer(AdView.class, () -> {
            if (mAdListener != null) mAdListener.onAdLoaded();
        }, error -> {
            if (mAdListener != null) mAdListener.onAdFailedToLoad(error);
        });
    }
}
