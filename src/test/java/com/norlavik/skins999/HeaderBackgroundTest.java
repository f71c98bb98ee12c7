/*
 * Tests the drawer header picture that is built at start. It is a 72x48 grid of 54 tiles of 8x8,
 * each the darkened front of a head from one served skin. It is saved as background.jpg in the
 * cache and shared through a chooser when the header is tapped. A second test puts a file that
 * cannot be decoded into the folder the build reads and checks that the header is still made.
 */
package com.norlavik.skins999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;


import com.norlavik.skins999.ui.activities.MainActivity;
import com.norlavik.skins999.ui.views.minecraftskinrender.SkinRender;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** The header background of 54 served skins' head fronts, shown in the drawer and shared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeaderBackgroundTest {

    @Rule public StubServerRule stub = new StubServerRule();

    @Test
    public void startBuildsBackgroundIntoHeaderAndShares() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView header = activity.findViewById(
                com.mikepenz.materialdrawer.R.id.material_drawer_account_header_background);
        // Waits until the header holds a bitmap, which shows that the background has been built
        // and set.
        StubServerRule.waitFor(250, () -> header.getDrawable() instanceof BitmapDrawable);

        Bitmap background =  BitmapFactory.decodeFile(new File(activity.getCacheDir(), "background.jpg").getPath());
        // 72 by 48 is 9 columns by 6 rows of 8-pixel tiles, the 54 tiles checked below.
        assertEquals(72, background.getWidth());
        assertEquals(48, background.getHeight());
        assertEquals(72, ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());
        // Every 8x8 tile is the head front of one served skin (ids drawn at random), darkened by
        // #70000000 to 0x8f/255 of its colour; the JPEG leaves some error.
        int[] heads = new int[4];
        // Only skins b0 to b3 are fetched, and every tile must match one of these four head
        // colours.
        for (int i = 0; i < 4; i++) {
            try (InputStream in = new URL("https://www.skinhost.example/boys2021/b" + i + ".png").openStream()) {
                Bitmap skin = BitmapFactory.decodeStream(in);
                // Skins that isOldSkin flags are converted with convertSkin first, so the head
                // front is read the same way for every skin.
                if (SkinRender.isOldSkin(skin)) skin = SkinRender.convertSkin(skin);
                heads[i] = SkinRender.getHeadFrontOfSkin(skin).getPixel(3, 3);
            }
        }
        for (int tile = 0; tile < 54; tile++) {
            // Tile t lies in column t % 9 and row t / 9. For example, tile 10 is in column 1 and
            // row 1, so its sampled pixel is (11, 11).
            int pixel = background.getPixel(tile % 9 * 8 + 3, tile / 9 * 8 + 3);
            boolean found = false;
            for (int head : heads) {
                // A head matches when each of its channels, scaled by 0x8f/255, is within 15 of
                // the tile's. For example, red 200 becomes 200*143/255 = 112.
                found |= Math.abs(Color.red(head) * 0x8f / 255 - Color.red(pixel)) < 16
                        && Math.abs(Color.green(head) * 0x8f / 255 - Color.green(pixel)) < 16
                        && Math.abs(Color.blue(head) * 0x8f / 255 - Color.blue(pixel)) < 16;
            }
            assertTrue("tile " + tile, found);
        }

        header.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The picture is shared as a content uri of the app's provider under its cache path.
        assertEquals(Uri.parse("content://com.norlavik.skins999.provider/cache/background.jpg"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void headFileThatDoesNotDecodeIsLeftOut() throws Exception {
        // The folder is filled before the activity starts, so the build meets the bad file among
        // its inputs.
        File assets = new File(RuntimeEnvironment.getApplication().getCacheDir(), "BackgroundAssets");
        assets.mkdirs();
        try (FileOutputStream partial = new FileOutputStream(new File(assets, "partial.webp"))) {
            // The file holds only four bytes, a RIFF header, so it cannot decode; the build must
            // skip it and still produce the full 72-pixel-wide picture.
            partial.write(new byte[] {'R', 'I', 'F', 'F'});
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView header = activity.findViewById(
                com.mikepenz.materialdrawer.R.id.material_drawer_account_header_background);
        StubServerRule.waitFor(250, () -> header.getDrawable() instanceof BitmapDrawable);
        assertEquals(72, ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());
    }
}
