/*
 * Taps the heart on card 1 twice. The first tap stores skin 1 as a favourite and makes the
 * server's like count for skin 1 reach 981; the second tap removes the favourite again.
 */
package com.norlavik.skins999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.recyclerview.widget.RecyclerView;

import com.norlavik.skins999.data.managers.PreferencesManager;
import com.norlavik.skins999.ui.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The heart on a card stores the favourite and sends a like that the server counts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavouriteTest {

    @Rule public StubServerRule stub = new StubServerRule();

    @Test
    public void heartTogglesFavouriteAndServerCountsLike() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recycle);
        StubServerRule.waitFor(0, () -> grid.findViewHolderForAdapterPosition(1) != null);
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageButtonLike).performClick();

        // The favourite is checked right after the click with no wait, so storing it happens
        // within the click itself.
        assertEquals(1, PreferencesManager.getInstance().getAllFavorites().get(0).getSkinId());
        // Index 0 of counts is the like count. The like reaches the server after the click, so the
        // test waits for it instead of asserting.
        StubServerRule.waitFor(0, () -> stub.server.counts(1)[0] == 981);

        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageButtonLike).performClick();
        // The second tap removes only the local favourite; the server count is not checked again.
        assertFalse(PreferencesManager.getInstance().checkFavoritesLike(1));
    }
}
