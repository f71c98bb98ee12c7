/*
 * Drives MainActivity through its drawer, its skin grid, the favourites list and the
 * open-by-number dialog, using the server that StubServerRule supplies. setUp marks the age dialog
 * as answered before each test. start builds the activity and idles the looper for 50 ms so that
 * posted work settles. The drawer's FastAdapter is read from its recycler view, and both badge and
 * clickDrawer address rows by position, so the tests rely on the drawer's order: header, all
 * skins, favourites, top, then open by number at 4. Rows are scrolled into view before a click,
 * because off-screen rows have no view holder.
 */
package com.norlavik.skins999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.materialdrawer.model.interfaces.Badgeable;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.norlavik.skins999.data.managers.PreferencesManager;
import com.norlavik.skins999.ui.activities.MainActivity;
import com.norlavik.skins999.ui.views.RecyclerViewFastScroller;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen as the app starts it (drawer, grid, favourites, open by number), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule public StubServerRule stub = new StubServerRule();

    @Before
    public void setUp() throws Exception {
        // commit writes synchronously, so the activity built in each test reads the answered age
        // dialog.
        MyApp.getSharedPreferences().edit().putBoolean("age_dialog", false).commit();
    }

    @Test
    public void j1DrawerHoldsItemsAndBadges() throws Exception {
        // One favourite is stored before the start, which is why the favourites badge reads "1"
        // below.
        PreferencesManager.getInstance().setFavoritesLike(7);
        MainActivity activity = start();
        // The first start fetches the top list, and its badge then shows the list's size.
        StubServerRule.waitFor(250, () -> PreferencesManager.getInstance().getTopCountSkins() > 0);
        FastAdapter<IDrawerItem> drawer = drawer(activity);
        List<String> names = new ArrayList<>();
        // Only items that implement Nameable are collected, so rows without a name do not appear
        // in the compared list.
        for (int i = 0; i < drawer.getItemCount(); i++) {
            if (drawer.getItem(i) instanceof Nameable)
                names.add(((Nameable<?>) drawer.getItem(i)).getName().getText(activity));
        }
        assertEquals(Arrays.asList(activity.getString(R.string.drawer_skins), activity.getString(R.string.drawer_favorites),
                activity.getString(R.string.drawer_top), activity.getString(R.string.drawer_open),
                activity.getString(R.string.drawer_instr), activity.getString(R.string.theme_title),
                activity.getString(R.string.drawer_conset), activity.getString(R.string.make_feedback),
                activity.getString(R.string.exit_dialog)), names);
        // Badge positions follow badge(): 1 shows the skin total from preferences, 2 the single
        // favourite set above, and 3 the size of the loaded top list.
        assertEquals(String.valueOf(PreferencesManager.getInstance().getMaxSkins()), badge(activity, 1));
        assertEquals("1", badge(activity, 2));
        assertEquals(String.valueOf(PreferencesManager.getInstance().getTopCountSkins()), badge(activity, 3));
    }

    @Test
    public void j2GridFastScrollerAndPositionMemory() throws Exception {
        // With 100 skins the grid holds 100 items, so the middle of the scroller's height maps to
        // position 50.
        PreferencesManager.getInstance().setMaxSKins(100);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity activity = controller.get();
        RecyclerView grid = activity.findViewById(R.id.recycle);
        assertEquals(100, grid.getAdapter().getItemCount());

        // The handle dragged to half the height brings skin 50 to the top.
        RecyclerViewFastScroller scroller = activity.findViewById(R.id.fast_scroller);
        assertEquals(View.VISIBLE, scroller.getVisibility());
        View handle = scroller.findViewById(R.id.fastscroller_handle);
        TextView bubble = scroller.findViewById(R.id.fastscroller_bubble);
        // x lies one pixel inside the handle so the down event lands on it, and y is the middle of
        // the scroller.
        float x = handle.getX() + 1, y = scroller.getHeight() / 2f;
        touch(scroller, MotionEvent.ACTION_DOWN, x, y);
        // MyApp.getPicassoHolderLocker must be true while the handle is held and false after
        // release.
        assertTrue(MyApp.getPicassoHolderLocker());
        assertEquals(View.VISIBLE, bubble.getVisibility());
        // The bubble names the position under the finger: 0.5 of the height times 100 items gives
        // 50.
        assertEquals("50", bubble.getText().toString());
        // The looper idles between down and up so that the scroll started by the down event is
        // done before release.
        idle();
        touch(scroller, MotionEvent.ACTION_UP, x, y);
        idle();
        assertFalse(MyApp.getPicassoHolderLocker());
        assertEquals(View.INVISIBLE, bubble.getVisibility());
        assertEquals(50, ((GridLayoutManager) grid.getLayoutManager()).findFirstVisibleItemPosition());
        // The first visible position is also stored in preferences, which the next start reads.
        assertEquals(50, PreferencesManager.getInstance().getCurrentPosition());

        // A new start comes back there, and the handle follows the list to its place.
        controller.pause().stop().destroy();
        MainActivity again = start();
        RecyclerView grid2 = again.findViewById(R.id.recycle);
        // The new activity takes position 50 from preferences as its first visible item.
        assertEquals(50, ((GridLayoutManager) grid2.getLayoutManager()).findFirstVisibleItemPosition());
        // A handle Y above 0 shows that the scroller moved its handle to match the restored
        // position instead of leaving it at the top.
        assertTrue(again.findViewById(R.id.fastscroller_handle).getY() > 0);
    }

    @Test
    public void j4FavoritesNewestFirstBadgeOnOpen() throws Exception {
        MainActivity activity = start();
        RecyclerView grid = activity.findViewById(R.id.recycle);
        // The like at position 3 comes first and the like at 1 second. Thread.sleep(5) keeps their
        // clock times distinct, so the newest-first order is decided.
        grid.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.imageButtonLike).performClick();
        Thread.sleep(5);
        idle();
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageButtonLike).performClick();
        // Right after the likes the favourites badge still reads "0"; it is counted again only
        // when the drawer opens.
        assertEquals("0", badge(activity, 2));

        DrawerLayout layout = activity.findViewById(R.id.material_drawer_layout);
        // Not animated: Robolectric does not draw, and the slide runs from draw's computeScroll.
        layout.openDrawer(GravityCompat.START, false);
        assertEquals("2", badge(activity, 2));

        clickDrawer(activity, 2);
        // The favourites view lists just the two liked skins. Its position 0 is the newest like,
        // skin 1, so the preview opens with pos 1.
        assertEquals(2, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_skin).performClick();
        idle();
        Fragment preview = activity.getSupportFragmentManager().findFragmentByTag("preview");
        assertEquals(1, preview.getArguments().getInt("pos"));
    }

    @Test
    public void j6OpenByNumberDialog() throws Exception {
        MainActivity activity = start();
        int max = PreferencesManager.getInstance().getMaxSkins();
        // Each bad entry (empty, not a number, and one past the highest skin number) must show
        // exactly one error toast and must not open a preview.
        for (String text : new String[]{"", "12a", String.valueOf(max + 1)}) {
            int toasts = ShadowToast.shownToastCount();
            openByNumber(activity, text);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("preview"));
        }
        // A valid number opens the preview with that number as its "pos" argument.
        openByNumber(activity, "5");
        Fragment preview = activity.getSupportFragmentManager().findFragmentByTag("preview");
        assertEquals(5, preview.getArguments().getInt("pos"));
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // 50 ms of looper time runs posted work and short delays, while longer delays stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @SuppressWarnings("unchecked")
    private static FastAdapter<IDrawerItem> drawer(MainActivity activity) {
        // The drawer list's adapter is MaterialDrawer's FastAdapter, whose items are the drawer's
        // IDrawerItems in row order.
        return (FastAdapter<IDrawerItem>) ((RecyclerView) activity.findViewById(R.id.material_drawer_recycler_view)).getAdapter();
    }

    /** Position 0 is the account header; 1, 2 and 3 are all skins, favorites and top. */
    private static String badge(MainActivity activity, int position) {
        // The cast fails with ClassCastException if the item at that position has no badge.
        return ((Badgeable<?>) drawer(activity).getItem(position)).getBadge().getText(activity);
    }

    private static void clickDrawer(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.material_drawer_recycler_view);
        // Scrolling and then idling creates the row's view holder. Without this,
        // findViewHolderForAdapterPosition returns null for rows off screen.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling after the click lets the drawer's handling, and any dialog or fragment it posts,
        // finish.
        idle();
    }

    private static void openByNumber(MainActivity activity, String text) {
        clickDrawer(activity, 4);
        // The dialog opened by drawer row 4 is the latest dialog Robolectric has recorded.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        // The positive button checks the entry, and the idle lets the toast or preview it posts
        // appear.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        // The loop runs only for ViewGroups and searches depth first, returning the first EditText
        // in child order. The method returns null when the tree has none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled right after dispatch, which does not hold on to it.
        event.recycle();
    }
}
