/*
 * Robolectric tests of the first-start age dialog, the ad settings that the given age leads to,
 * and how card, install and download taps behave with and without a rewarded ad. Each test starts
 * MainActivity through MainScreenSupport against the server of StubServerRule. The main looper is
 * idled by hand so that posted work and dialog results run before the asserts. AdStandIn counts
 * interstitial loads and lets a test fill the next rewarded load, dismiss it, or make it fail to
 * show.
 */
package com.norlavik.skins999;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdStandIn;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.norlavik.skins999.data.viewmodel.MainViewModel;
import com.norlavik.skins999.jobs.MakeSkinPack;
import com.norlavik.skins999.ui.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Age and consent; ads, with no ad loaded and with one that the test's own call loads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgeAndAdsTest {

    /**
     * Gives the activity a server to load from; counts(5)[1] is read below as the download count
     * of skin 5.
     */
    @Rule public StubServerRule stub = new StubServerRule();

    /**
     * Set by answerAge, so the tests can read strings through the activity it started.
     */
    private MainActivity mActivity;

    /** First start: the age dialog comes 0.5 s after the main screen; the age is typed and OK tapped. */
    private AlertDialog answerAge(String age) throws Exception {
        // Only this helper calls start(true), which is where the age dialog is expected; every
        // other test starts with false.
        mActivity = MainScreenSupport.start(true).get();
        // Advances the looper by 0.5 s so the delayed dialog is shown; otherwise no fragment with
        // the tag set_age would exist yet.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        AlertDialog dialog = (AlertDialog) ((DialogFragment)
                mActivity.getSupportFragmentManager().findFragmentByTag("set_age")).getDialog();
        assertTrue(dialog.isShowing());
        // The age field is found by walking the dialog's decor view for its first EditText.
        editText(dialog.getWindow().getDecorView()).setText(age);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, such as the toast and the ad setup, before the caller
        // asserts.
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    /** The main screen started with a rewarded ad that the test's own call loads, storage granted. */
    private static MainActivity startWithRewardedAd() {
        // This must run before start, so that the rewarded load the activity makes comes back
        // filled.
        AdStandIn.testFillNext(RewardedAd.class);
        MainActivity activity = MainScreenSupport.start(false).get();
        // Storage is granted so that install goes straight to building its pack.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * A depth-first search that returns the first EditText, or null when the tree has none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void firstStartAsksAgeAndRefusesAnEmptyOne() throws Exception {
        // An empty age shows the age_error toast, leaves the dialog open and keeps age_dialog
        // true, so the question stays pending.
        AlertDialog dialog = answerAge("");
        assertEquals(mActivity.getString(R.string.age_error), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(MyApp.getSharedPreferences().getBoolean("age_dialog", true));
    }

    @Test
    public void age10IsStoredAndMakesAdsChildDirectedWithRatingPgThenAdsLoad() throws Exception {
        // The count is read before answering, so the assert checks only the loads the answer
        // causes, which is three more.
        int loads = AdStandIn.testLoads(InterstitialAd.class);
        AlertDialog dialog = answerAge("10");
        SharedPreferences prefs = MyApp.getSharedPreferences();
        assertFalse(prefs.getBoolean("age_dialog", true));
        assertEquals(10, prefs.getInt("current_age", 0));
        RequestConfiguration config = MobileAds.getRequestConfiguration();
        // Age 10 gives child-directed treatment and rating PG; the test for age 20 below gets MA
        // and not child-directed.
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, config.getTagForChildDirectedTreatment());
        assertEquals(RequestConfiguration.MAX_AD_CONTENT_RATING_PG, config.getMaxAdContentRating());
        assertEquals(loads + 3, AdStandIn.testLoads(InterstitialAd.class));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void age20GetsRatingMaAndIsOfConsentAge() throws Exception {
        answerAge("20");
        RequestConfiguration config = MobileAds.getRequestConfiguration();
        assertEquals(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE, config.getTagForUnderAgeOfConsent());
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE, config.getTagForChildDirectedTreatment());
        assertEquals(RequestConfiguration.MAX_AD_CONTENT_RATING_MA, config.getMaxAdContentRating());
    }

    @Test
    public void withNoAdCardsOpenThePreviewAndEverySecondTapAsksForAnInterstitial() throws Exception {
        MainActivity activity = MainScreenSupport.start(false).get();
        FragmentManager fm = activity.getSupportFragmentManager();
        RecyclerView grid = activity.findViewById(R.id.recycle);
        // Waits until the grid has bound position 2, because the cards arrive from the server
        // after start.
        StubServerRule.waitFor(0, () -> grid.findViewHolderForAdapterPosition(2) != null);
        int loads = AdStandIn.testLoads(InterstitialAd.class);
        // Taps positions 1 and then 2. The first tap opens a preview with no interstitial load;
        // the second also asks for one, which shows as three more loads.
        for (int tap = 1; tap <= 2; tap++) {
            grid.findViewHolderForAdapterPosition(tap).itemView.findViewById(R.id.image_skin).performClick();
            shadowOf(getMainLooper()).idle();
            Fragment preview = fm.findFragmentByTag("preview");
            assertNotNull(preview);
            assertEquals(tap == 2 ? loads + 3 : loads, AdStandIn.testLoads(InterstitialAd.class));
            // The preview is removed at once, so the next tap opens a new one and
            // findFragmentByTag does not return the old one.
            fm.beginTransaction().remove(preview).commitNow();
        }
    }

    @Test
    public void withNoAdInstallAndDownloadRunAtOnce() throws Exception {
        MainActivity activity = MainScreenSupport.start(false).get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The download count of skin 5 is read before the taps, so it can be compared with one
        // more afterwards.
        View install = MainScreenSupport.showInstall(activity, 5);
        int downloads = stub.server.counts(5)[1];
        install.findViewById(R.id.install_card).performClick();
        // With no rewarded ad held, the install job has already started when the click returns,
        // without idling the looper.
        assertTrue(MakeSkinPack.isJobDoing());
        install.findViewById(R.id.download_card).performClick();
        // Install and download run together. The wait passes only when the server has counted the
        // download and the pack job has ended.
        StubServerRule.waitFor(0, () -> stub.server.counts(5)[1] == downloads + 1 && !MakeSkinPack.isJobDoing());
    }

    @Test
    public void aRewardedAdLoadedByTheTestMakesInstallWaitForTheRewardAndRunWhenDismissed() throws Exception {
        MainActivity activity = startWithRewardedAd();
        // The model holds the ad that startWithRewardedAd filled, and the test later dismisses it
        // by hand.
        RewardedAd ad = new ViewModelProvider(activity).get(MainViewModel.class).getRewardedAd().getValue();
        assertNotNull(ad);
        View install = MainScreenSupport.showInstall(activity, 5);
        // When an ad is held, the install card shows its ad container.
        assertEquals(View.VISIBLE, install.findViewById(R.id.card_skin_container_ad_install).getVisibility());
        install.findViewById(R.id.install_card).performClick();
        shadowOf(getMainLooper()).idle();
        // The click shows the ad instead of starting the job, and the job starts only once
        // testDismiss closes the ad.
        assertFalse(MakeSkinPack.isJobDoing());
        ad.testDismiss();
        assertTrue(MakeSkinPack.isJobDoing());
        // Waiting for the job to end keeps its work from running past the end of the test.
        StubServerRule.waitFor(0, () -> !MakeSkinPack.isJobDoing());
    }

    @Test
    public void aRewardedAdThatFailsToShowIsDroppedSoTheNextTapInstalls() throws Exception {
        MainActivity activity = startWithRewardedAd();
        // The held ad is made to fail to show before any tap. The first tap then does not install
        // and the second one does, so the failed ad must have been dropped.
        new ViewModelProvider(activity).get(MainViewModel.class).getRewardedAd().getValue().testFailShow();
        View install = MainScreenSupport.showInstall(activity, 5);
        install.findViewById(R.id.install_card).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(MakeSkinPack.isJobDoing());
        install.findViewById(R.id.install_card).performClick();
        assertTrue(MakeSkinPack.isJobDoing());
        StubServerRule.waitFor(0, () -> !MakeSkinPack.isJobDoing());
    }
}
