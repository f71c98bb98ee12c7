/*
 * Checks that the top list arrives from the stub server at first start and that a second update
 * within 12 h is answered only with a toast. Once the stored update time is moved back past 12 h,
 * a request that fails keeps the button shown, and the retry succeeds.
 */
package com.norlavik.skins999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.norlavik.skins999.data.managers.PreferencesManager;
import com.norlavik.skins999.ui.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The top list comes from the server at first start, then at most once per 12 h. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopListTest {

    @Rule public StubServerRule stub = new StubServerRule();

    @Test
    public void topListFetchedAtFirstStartThenAfter12h() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferencesManager prefs = PreferencesManager.getInstance();
        // With a step of 0, the looper runs only work already due while the answer comes over the
        // network on another thread.
        StubServerRule.waitFor(0, () -> prefs.getTopCountSkins() > 0);
        // These are the ids of the stub server's answer, in its order.
        assertEquals(Arrays.asList(2, 17, 0, 1, 42, 3), prefs.getTopSkins());

        View button = activity.findViewById(R.id.card_update_button);
        button.performClick();
        // Within 12 h the click only shows a toast that begins with available_updates and a space.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.available_updates) + " "));

        // 43 200 001 ms is 12 h (43 200 000 ms) plus one, so the last update counts as older than
        // 12 h.
        prefs.setTimeUpdateTop(System.currentTimeMillis() - 43200001L);
        // Only the next request to /api/top fails, so the second click below gets the normal
        // answer.
        stub.server.failNext("/api/top", 1);
        button.performClick();
        StubServerRule.waitFor(0, () -> activity.getString(R.string.try_later).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the button stays visible for another try.
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        StubServerRule.waitFor(0, () -> activity.getString(R.string.successful_update).equals(ShadowToast.getTextOfLatestToast()));
    }
}
