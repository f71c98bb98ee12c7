/*
 * Checks that a preview opened from the first grid card recovers when the skin's data request and
 * its picture each fail once. The server is told to fail the next call on each path before the
 * activity starts. The test then taps card 0 and polls until the fragment shows the author and
 * MainViewModel holds both bitmaps. NATIVE graphics mode decodes real bitmaps, so the picture's
 * size can be checked.
 */
package com.norlavik.skins999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavik.skins999.data.viewmodel.MainViewModel;
import com.norlavik.skins999.ui.activities.MainActivity;
import com.norlavik.skins999.utils.MyConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A preview shows the server's counts and author; failed loads are tried again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewDataTest {

    @Rule public StubServerRule stub = new StubServerRule();

    @Test
    public void previewShowsCountsAndAuthorAfterRetry() throws Exception {
        // Each path fails exactly once, so the first attempt errors and the following attempt
        // succeeds.
        stub.server.failNext("/api/skins/0", 1);
        stub.server.failNext("/boys2021/b0.png", 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainViewModel model = new ViewModelProvider(activity).get(MainViewModel.class);
        RecyclerView grid = activity.findViewById(R.id.recycle);
        StubServerRule.waitFor(0, () -> grid.findViewHolderForAdapterPosition(0) != null);
        long start = SystemClock.uptimeMillis();
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_skin).performClick();

        StubServerRule.waitFor(500, () -> activity.getSupportFragmentManager().findFragmentByTag("preview") != null
                && text(activity, R.id.title_preview_name).equals("BlockSmith")
                && model.getMainBitmap().getValue() != null && model.getAvatarBitmap().getValue() != null);
        // At least 4000 ms of uptime passes from the tap to the loaded preview, so failed loads
        // are not retried at once.
        assertTrue(SystemClock.uptimeMillis() - start >= 4000);
        // A height of 64 shows that the skin picture was decoded at full size.
        assertEquals(64, model.getMainBitmap().getValue().getHeight());
        // The server's raw likes, downloads and views pass through MyConfig.format, so the
        // expected text matches whatever that format produces.
        assertEquals(MyConfig.format(1520), text(activity, R.id.count_likes_card_item));
        assertEquals(MyConfig.format(8734), text(activity, R.id.count_download_card_item));
        assertEquals(MyConfig.format(45211), text(activity, R.id.count_views_card_item));
    }

    private static String text(MainActivity activity, int id) {
        // requireView throws if the preview fragment has no view yet.
        View view = activity.getSupportFragmentManager().findFragmentByTag("preview").requireView();
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
