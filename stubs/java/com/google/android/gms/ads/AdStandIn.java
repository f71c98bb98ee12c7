// Stand-in for the Google Mobile Ads SDK, which is not served at this API: what its ad classes share.
// Every load answers "no ad" through its failure callback, posted on the main looper; only a
// test's own call to testFillNext makes the next load of one kind of ad answer with an ad.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public abstract class AdStandIn {

    private static final Set<Class<?>> sFillNext = new HashSet<>();
    private static final Map<Class<?>, Integer> sLoads = new HashMap<>();

    private FullScreenContentCallback mCallback;
    private boolean mFailShow;

    /** Test hook: the next load of adClass (InterstitialAd, RewardedAd, NativeAd, AppOpenAd, AdView) answers with an ad. */
    public static void testFillNext(Class<?> adClass) {
        sFillNext.add(adClass);
    }

    /** Test hook: how many loads of adClass were asked for. */
    public static int testLoads(Class<?> adClass) {
        return sLoads.getOrDefault(adClass, 0);
    }

    /** Answers one load of adClass on the main looper: loaded if a test asked for it, else failed with "no fill". */
    public static void answer(Class<?> adClass, Runnable loaded, Consumer<LoadAdError> failed) {
        sLoads.merge(adClass, 1, Integer::sum);
        boolean fill = sFillNext.remove(adClass);
        post(() -> {
            if (fill) loaded.run();
            else failed.accept(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"));
        });
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    /** Test hook: every show of this ad fails, as the SDK reports it, instead of showing. */
    public void testFailShow() {
        mFailShow = true;
    }

    /**
     * A full-screen ad is shown at once (then onShown runs), unless testFailShow was called; the
     * user's closing of it is testDismiss().
     */
    protected void showNow(Runnable onShown) {
        post(() -> {
            if (mFailShow) {
                if (mCallback != null) mCallback.onAdFailedToShowFullScreenContent(new AdError(0, "Failed to show.", "com.google.android.gms.ads"));
                return;
            }
            if (mCallback != null) mCallback.onAdShowedFullScreenContent();
            onShown.run();
        });
    }

    /** Test hook: the user closes the shown ad. */
    public void testDismiss() {
        if (mCallback != null) mCallback.onAdDismissedFullScreenContent();
    }
}
