/*
 * Checks that the grid card at position 1 shows the same 2D preview picture that the server serves
 * from its data folder, comparing the decoded bitmaps.
 */
package com.norlavik.skins999;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlavik.skins999.ui.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** A card of the grid shows its skin's 2D preview, loaded from the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardPreviewTest {

    @Rule public StubServerRule stub = new StubServerRule();

    @Test
    public void cardShowsPreviewFromServer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recycle);
        // The one-element array lets the wait's lambda store the ImageView it finds, because a
        // lambda cannot assign a local variable.
        ImageView[] image = new ImageView[1];
        // Waits until position 1 is bound and its image has a drawable, since the picture arrives
        // after the card is bound.
        StubServerRule.waitFor(250, () -> grid.findViewHolderForAdapterPosition(1) != null
                && (image[0] = grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image_skin)).getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) image[0].getDrawable()).getBitmap();
        Bitmap served = BitmapFactory.decodeStream(new ByteArrayInputStream(
                Files.readAllBytes(Paths.get("stubs/data/www.cdn-host.example/boys2021/Skins2d/b1.png"))));
        // sameAs compares size, config and every pixel, so the card must show the served picture
        // unchanged.
        assertTrue(served.sameAs(shown));
    }
}
