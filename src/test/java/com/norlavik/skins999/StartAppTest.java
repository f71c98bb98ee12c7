/*
 * Builds MainActivity through Robolectric's full lifecycle with the stub server running and checks
 * the app context, the toolbar and that the skin grid fills until its first cell has an image. It
 * then draws the laid-out decor view into a bitmap and saves it as a PNG.
 */
package com.norlavik.skins999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavik.skins999.ui.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app started as Android starts it (MyApp, then MainActivity from the manifest) against the
 * stand-in server; writes a screenshot of the main screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    /**
     * The rule's before() resets the app's static state and starts the server ahead of each test,
     * and its after() stops the server, so the field itself is all a test needs.
     */
    @Rule public StubServerRule stub = new StubServerRule();

    @Test
    public void startShowsToolbarAndSkinGrid() throws Exception {
        // This is read before MainActivity is built, so only what the application set up counts
        // here.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(MyApp.getAppContext());
        assertTrue(activity.findViewById(R.id.toolbar).isShown());
        RecyclerView grid = activity.findViewById(R.id.recycle);
        // Each round sleeps 10 ms and moves the main looper's clock 250 ms, so delayed work can
        // run while the image arrives on other threads.
        StubServerRule.waitFor(250, () -> grid.getChildCount() > 0
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.image_skin)).getDrawable() != null);

        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this depends on the layout that
        // setup() ran.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The relative path resolves against the test run's working directory, and
        // FileOutputStream fails if target does not exist there.
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(file.length() > 0);
    }
}
