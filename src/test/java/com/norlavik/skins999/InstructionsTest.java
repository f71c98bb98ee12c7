/*
 * Tests the drawer's instructions item against the server that StubServerRule supplies.
 * openInstructions marks the age dialog as answered, starts MainActivity and selects the item
 * through the Drawer it keeps in the field "result", then returns the PreviewPhoto fragment tagged
 * "preview_photo". pagesTapAndShare pages to the second picture, toggles full screen by tapping
 * the loaded page and shares it, then checks the chooser intent and the written file. The second
 * test shares while forcing a garbage collection. grantStorage must run before the share button is
 * pressed, because the share writes under the storage root.
 */
package com.norlavik.skins999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.norlavik.skins999.ui.activities.MainActivity;
import com.norlavik.skins999.ui.views.photoview.fragment.PhotoViewHolder;
import com.norlavik.skins999.ui.views.photoview.fragment.PreviewPhoto;
import com.squareup.picasso.Picasso;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

/**
 * The drawer's instructions item opens the picture viewer on the stand-in server's 7 pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class InstructionsTest {

    /**
     * The rule supplies the server that the app loads from, and its static waitFor is used below
     * to poll the main looper until each condition holds.
     */
    @Rule public StubServerRule stub = new StubServerRule();

    private static void tap(View v) {
        // Down and up share one down time and lie 50 ms apart at the view's centre, so the pair
        // reads as one short tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        // Idling 500 ms of main-looper time lets tap handling that was posted with a delay run
        // before the caller reads the system UI flags.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Starts the app, the age dialog already answered, and picks the drawer's instructions item. */
    private static PreviewPhoto openInstructions() {
        // A false value under "age_dialog" keeps the age dialog away. commit, not apply, writes it
        // before the activity reads it.
        MyApp.getSharedPreferences().edit().putBoolean("age_dialog", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Drawer drawer = ReflectionHelpers.getField(activity, "result");
        // Passing true fires the item's click handling, which opens the picture viewer; without it
        // only the selection would change.
        drawer.setSelection((IDrawerItem) ReflectionHelpers.getField(activity, "mDrawerInstructions"), true);
        // The fragment transaction from the click is committed asynchronously, so running it now
        // lets findFragmentByTag see the fragment.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (PreviewPhoto) activity.getSupportFragmentManager().findFragmentByTag("preview_photo");
    }

    /** A storage root for the shared picture, and the write permission that sharing asks for. */
    private static Path grantStorage() throws Exception {
        // Robolectric keeps the public folders apart from the storage root; on Android they lie in it.
        Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // Granting the permission on the application's shadow makes the share write the file
        // instead of asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return storage;
    }

    @Test
    public void pagesTapAndShare() throws Exception {
        PreviewPhoto photo = openInstructions();
        MainActivity activity = (MainActivity) photo.getActivity();
        TextView title = photo.getView().findViewById(R.id.title_photo);
        RecyclerView pages = photo.getView().findViewById(R.id.photo_recycle);
        // Both the page count and the title come from the server's list, and the title is written
        // as "position from count", counted from 1.
        assertEquals(7, pages.getAdapter().getItemCount());
        assertEquals("1 from 7", title.getText().toString());

        // smoothScrollToPosition runs over looper frames, so the title is polled until it names
        // the second page rather than checked at once.
        pages.smoothScrollToPosition(1);
        StubServerRule.waitFor(20, () -> title.getText().toString().equals("2 from 7"));

        // The picture takes taps once it has loaded; each tap toggles full screen.
        PhotoViewHolder page = (PhotoViewHolder) pages.findViewHolderForAdapterPosition(1);
        StubServerRule.waitFor(250, () -> page.photo.getDrawable() != null);
        // The full-screen flag is set on the dialog window's decor view, so that is the view whose
        // flags are read.
        View decor = photo.getDialog().getWindow().getDecorView();
        tap(pages);
        // The first tap sets SYSTEM_UI_FLAG_FULLSCREEN and the second clears it, so the masked
        // value goes from non-zero back to 0.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        tap(pages);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        Path storage = grantStorage();
        photo.getView().findViewById(R.id.share_button).performClick();
        // The chooser starts only after the picture is loaded and saved, so its arrival is polled
        // rather than expected straight after the click.
        StubServerRule.waitFor(250, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, and the shared file's URI is that
        // inner intent's EXTRA_STREAM.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI must carry the app's provider authority rather than point at a plain file path.
        assertEquals("com.norlavik.skins999.provider", uri.getAuthority());
        // The URI's last segment names a non-empty file under Download in the storage root, which
        // grantStorage also set as the public folder.
        assertTrue(new File(storage.toFile(), "Download/" + uri.getLastPathSegment()).length() > 0);
    }

    @Test
    public void shareStillHappensWhenGarbageIsCollectedWhileThePictureLoads() throws Exception {
        PreviewPhoto photo = openInstructions();
        MainActivity activity = (MainActivity) photo.getActivity();
        // Storage is granted before the click so that the share goes on to load the picture
        // instead of asking for the permission.
        grantStorage();
        // The start's permission request is cleared; the page's picture is dropped from memory, so
        // that the share loads it anew.
        shadowOf(activity).clearNextStartedActivities();
        Picasso.get().invalidate(ReflectionHelpers.<List<String>>getField(photo, "urls").get(0));
        photo.getView().findViewById(R.id.share_button).performClick();
        // Calling System.gc until a freshly made weakly held object is cleared ensures at least
        // one collection ran while the load was pending. A load target that Picasso holds only
        // weakly would be gone by now.
        for (WeakReference<Object> probe = new WeakReference<>(new Object()); probe.get() != null; ) System.gc();
        StubServerRule.waitFor(250, () -> shadowOf(activity).peekNextStartedActivity() != null);
        // The chooser still starts, so the share kept its load target reachable through the
        // collection.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
