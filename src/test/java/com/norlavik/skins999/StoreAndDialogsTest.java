/*
 * Runs on MainScreenSupport's started main screen against the stub server and covers the rate
 * dialog's timing, the exit dialog, the feedback link, and the edit button with and without the
 * editor app. Intents are not really launched. Robolectric's shadow records them, and
 * getNextStartedActivity hands them back in order.
 */
package com.norlavik.skins999;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.norlavik.skins999.ui.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Rate dialog, exit dialog and feedback; editing in the skin editor app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreAndDialogsTest {

    @Rule public StubServerRule stub = new StubServerRule();

    @Test
    public void rateDialogAppearsAfter54200Ms() throws Exception {
        // Robolectric's frames move the clock on a little, so "not yet" is checked at 54 s.
        long start = SystemClock.uptimeMillis();
        // The clock is read before the screen starts, so both deadlines below count from before
        // setup.
        FragmentManager fm = MainScreenSupport.start(false).get().getSupportFragmentManager();
        // idleFor takes a span, so the time already spent is subtracted. If setup took 300 ms, the
        // looper runs 53 700 ms more to reach start + 54 000.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(start + 54000 - SystemClock.uptimeMillis()));
        assertNull(fm.findFragmentByTag("rateus"));
        // Running the looper on to start + 54 200 lets all work due by then run, and the fragment
        // tagged rateus now exists.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(start + 54200 - SystemClock.uptimeMillis()));
        assertNotNull(fm.findFragmentByTag("rateus"));
    }

    @Test
    public void backKeyOpensTheExitDialogAndFeedbackOpensTheStorePage() throws Exception {
        MainActivity activity = MainScreenSupport.start(false).get();
        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The latest dialog could be any dialog, so the neutral button's text shows that this one
        // is the exit dialog.
        assertEquals(activity.getString(R.string.exit_dialog), exit.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling lets the dismissal the click triggered run before isShowing is read.
        shadowOf(getMainLooper()).idle();
        assertFalse(exit.isShowing());

        MainScreenSupport.drawerRow(activity, "mDrawerFeedBack").performClick();
        // The feedback row yields a market: URI for this app's own package.
        assertEquals("market://details?id=com.norlavik.skins999", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void editWithoutTheEditorOffersItsStorePageAndWithItSendsTheSkinAsBase64() throws Exception {
        MainActivity activity = MainScreenSupport.start(false).get();
        View install = MainScreenSupport.showInstall(activity, 5);
        // With checking on, startActivity throws for an intent that no installed activity
        // resolves, which stands for the editor being absent, and the app shows its offer dialog.
        // Checking is switched off again so that the next intents are recorded.
        shadowOf(activity.getApplication()).checkActivities(true);
        install.findViewById(R.id.edit_card).performClick();
        shadowOf(activity.getApplication()).checkActivities(false);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The positive button leads to the editor's store page.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("market://details?id=com.norlavik.skineditorforminecraftpe",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Checking is off now, so the same click is recorded as a started activity, which stands
        // for the editor being installed.
        install.findViewById(R.id.edit_card).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.norlavik.skineditorforminecraftpe.Skins", edit.getAction());
        // The skin travels as a Base64 PNG in the from_other_b64 extra. Decoding it gives back a
        // 64-wide bitmap that keeps SKIN_COLOR at (10, 20).
        byte[] png = Base64.decode(edit.getStringExtra("from_other_b64"), Base64.DEFAULT);
        Bitmap skin = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(64, skin.getWidth());
        assertEquals(MainScreenSupport.SKIN_COLOR, skin.getPixel(10, 20));
    }
}
