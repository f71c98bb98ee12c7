// Stand-in for the Google Mobile Ads SDK's AdLoader of native ads (the SDK is not served at this
// API): its loads answer "no ad" (the app sets no AdListener, so nothing is called back) unless a
// test asked for one (AdStandIn.testFillNext(NativeAd.class)).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {

    private final NativeAd.OnNativeAdLoadedListener mNativeListener;

    private AdLoader(Builder builder) {
        mNativeListener = builder.mNativeListener;
    }

    public void loadAd(AdRequest request) {
        AdStandIn.answer(NativeAd.class,
                () -> mNativeListener.onNativeAdLoaded(new NativeAd("Test ad", "A native ad of the stand-in.", "Install")),
                error -> {
                });
    }

    public static class Builder {
        private NativeAd.OnNativeAdLoadedListener mNativeListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            mNativeListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
