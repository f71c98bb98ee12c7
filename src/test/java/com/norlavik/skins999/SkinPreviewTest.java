/*
 * Opens a skin preview by tapping a grid card, then checks the run modes, drag rotation, liking,
 * closing and the zoom child fragment. openPreview keeps the activity and grid in fields for later
 * checks. It reads the title before any server reply arrives and then waits until the progress bar
 * is invisible. Renderer state is read by reflection from fields such as mRenderer, mXRotate and
 * mIsAlex, so renaming them breaks these tests.
 */
package com.norlavik.skins999;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavik.skins999.data.managers.PreferencesManager;
import com.norlavik.skins999.data.viewmodel.MainViewModel;
import com.norlavik.skins999.ui.activities.MainActivity;
import com.norlavik.skins999.ui.fragments.FullSkinFragment;
import com.norlavik.skins999.ui.fragments.PreviewSkin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The skin preview opened from a card, and its zoom. The renderer is the stand-in of stubs/,
 * so its state is read from its fields.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinPreviewTest {

    @Rule public StubServerRule stub = new StubServerRule();
    /**
     * Both fields are set by openPreview; the close test uses mGrid to watch for adapter changes.
     */
    private MainActivity mActivity;
    private RecyclerView mGrid;

    /** Taps the card at pos; the title is checked before any answer is delivered. */
    private PreviewSkin openPreview(int pos) throws Exception {
        MyApp.getSharedPreferences().edit().putBoolean("age_dialog", false).commit();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mGrid = mActivity.findViewById(R.id.recycle);
        StubServerRule.waitFor(250, () -> mGrid.findViewHolderForAdapterPosition(pos) != null);
        mGrid.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.image_skin).performClick();
        mActivity.getSupportFragmentManager().executePendingTransactions();
        PreviewSkin preview = (PreviewSkin) mActivity.getSupportFragmentManager().findFragmentByTag("preview");
        // Before data arrives the title is "skin number " followed by pos; later the author's name
        // replaces it.
        assertEquals("skin number " + pos, text(preview.getView(), R.id.title_preview_name));
        View progress = preview.getView().findViewById(R.id.progressBar);
        StubServerRule.waitFor(250, () -> progress.getVisibility() == View.INVISIBLE);
        return preview;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Object field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    private static void drag(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one time and one x, so the only motion is dy pixels downward.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 50 + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 50 + dy, 0));
    }

    @Test
    public void previewRunsRotatesLikesAndCloses() throws Exception {
        PreviewSkin preview = openPreview(0);
        View view = preview.getView();
        StubServerRule.waitFor(250, () -> text(view, R.id.title_preview_name).equals("BlockSmith"));

        Object renderer = field(preview, "mRenderer");
        Object character = field(renderer, "mCharacter");
        // Each run click moves one step: running only, then running with super run, then both off
        // again.
        boolean[][] modes = {{true, false}, {true, true}, {false, false}};
        for (boolean[] mode : modes) {
            view.findViewById(R.id.preview_button_run).performClick();
            assertEquals(mode[0], field(character, "mRunning"));
            assertEquals(mode[1], field(renderer, "mSuperRun"));
        }

        // A drag turns the model only while rotate mode lets the touches through.
        View surface = view.findViewById(R.id.skinRender);
        // The expected rotation is the drag in pixels divided by the density, so at density 2 a 40
        // px drag gives 20.
        float density = mActivity.getResources().getDisplayMetrics().density;
        drag(surface, 40);
        // Outside rotate mode the drag leaves mXRotate at 0.
        assertEquals(0f, (float) field(renderer, "mXRotate"), 0f);
        view.findViewById(R.id.preview_button_rotate).performClick();
        drag(surface, 40);
        assertEquals(40 / density, (float) field(renderer, "mXRotate"), 1e-4);
        view.findViewById(R.id.preview_button_rotate).performClick();
        drag(surface, 40);
        // Leaving rotate mode puts mXRotate back to 0, and a later drag does not move it.
        assertEquals(0f, (float) field(renderer, "mXRotate"), 0f);

        // counts(0)[0] is skin 0's like count on the server. After the like it is polled until it
        // has risen by one.
        int likes = stub.server.counts(0)[0];
        view.findViewById(R.id.preview_set_like).performClick();
        assertTrue(PreferencesManager.getInstance().checkFavoritesLike(0));
        StubServerRule.waitFor(0, () -> stub.server.counts(0)[0] == likes + 1);

        // A one-element array lets the anonymous observer record the changed position.
        int[] changed = {-1};
        mGrid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                changed[0] = positionStart;
            }
        });
        MainViewModel model = new ViewModelProvider(mActivity).get(MainViewModel.class);
        assertNotNull(model.getData().getValue());
        view.findViewById(R.id.close_preview_skin).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(model.getData().getValue());
        assertNull(model.getMainBitmap().getValue());
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("preview"));
        // Closing clears the view model's data and bitmap and removes the fragment. It also
        // reports item 0, the card the preview came from, as changed.
        assertEquals(0, changed[0]);
    }

    @Test
    public void zoomSwitchesModelAndCloses() throws Exception {
        PreviewSkin preview = openPreview(1); // skin 1 has Alex's 3-pixel arms
        View surface = preview.getView().findViewById(R.id.skinRender);
        preview.getView().findViewById(R.id.preview_zoom).performClick();
        // The zoom fragment is added to the preview's child manager, so it is looked up there
        // rather than in the activity's manager.
        StubServerRule.waitFor(50, () -> preview.getChildFragmentManager().findFragmentByTag("full_zoom") != null);
        FullSkinFragment full = (FullSkinFragment) preview.getChildFragmentManager().findFragmentByTag("full_zoom");
        preview.getChildFragmentManager().executePendingTransactions();
        // While the zoom shows, the preview's own render surface is hidden; it becomes visible
        // again after close.
        assertEquals(View.INVISIBLE, surface.getVisibility());
        Object renderer = field(full, "mRenderer");
        // Skin 1's model has mIsAlex true, and the button offers the other model, "TO STEVE".
        assertTrue((boolean) field(renderer, "mIsAlex"));
        assertEquals("TO STEVE", text(full.getView(), R.id.preview_full_change_type));

        // Each click of the button swaps mIsAlex and the button's label.
        full.getView().findViewById(R.id.preview_full_change_type).performClick();
        assertEquals("TO ALEX", text(full.getView(), R.id.preview_full_change_type));
        assertFalse((boolean) field(renderer, "mIsAlex"));

        full.getView().findViewById(R.id.close_full).performClick();
        // 10 ms of looper time is enough for the close's removal to run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        assertNull(preview.getChildFragmentManager().findFragmentByTag("full_zoom"));
        assertEquals(View.VISIBLE, surface.getVisibility());
    }

    @Test
    public void twoZoomTapsDuringTheShrinkAddOneZoom() throws Exception {
        PreviewSkin preview = openPreview(1);
        View zoom = preview.getView().findViewById(R.id.preview_zoom);
        zoom.performClick();
        // The second click comes before the looper runs, and only one fragment tagged "full_zoom"
        // may result.
        zoom.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        preview.getChildFragmentManager().executePendingTransactions();
        assertEquals(1, preview.getChildFragmentManager().getFragments().stream()
                .filter(f -> "full_zoom".equals(f.getTag())).count());
    }
}
