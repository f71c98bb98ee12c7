// Stand-in for the Google Mobile Ads SDK's NativeAd (the SDK is not served at this API): the texts
// of a native ad, which only a test's own request fills (AdStandIn.testFillNext).
package com.google.android.gms.ads.nativead;

public class NativeAd {

    private final String mHeadline;
    private final String mBody;
    private final String mCallToAction;

    public NativeAd(String headline, String body, String callToAction) {
        mHeadline = headline;
        mBody = body;
        mCallToAction = callToAction;
    }

    public String getHeadline() {
        return mHeadline;
    }

    public String getBody() {
        return mBody;
    }

    public String getCallToAction() {
        return mCallToAction;
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
