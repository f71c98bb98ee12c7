/*
 * Builds 64-wide skins pixel by pixel and checks SkinRender's static helpers. The checks cover
 * old-skin detection and conversion to 64×64 with mirrored left limbs, the head front with its hat
 * layer on top, telling 3-wide arms from 4-wide ones, the front and back renders, and overlay.
 * Pixels a test leaves unset stay transparent, so each assertion sees only the pixels set here.
 */
package com.norlavik.skins999.ui.views.minecraftskinrender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** SkinRender's rules on skins whose pixels are set here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinRenderTest {

    /**
     * The colours are fully opaque, so getPixel returns them unchanged.
     */
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff, GREEN = 0xff00ff00, YELLOW = 0xffffff00;

    /**
     * A new ARGB_8888 bitmap starts with every pixel 0, which the zero checks below rely on.
     */
    private static Bitmap skin(int height) {
        return Bitmap.createBitmap(64, height, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void oldSkinIsConvertedWithMirroredLeftLimbs() {
        Bitmap old = skin(32);
        old.setPixel(0, 20, RED);     // right leg, outer side, its left column
        old.setPixel(4, 20, BLUE);    // right leg, front, its left column
        old.setPixel(44, 16, GREEN);  // right arm, top, its left column
        // A height of 32 marks the old format. A height of 64 does not, and null gives false
        // instead of throwing.
        assertTrue(SkinRender.isOldSkin(old));
        assertFalse(SkinRender.isOldSkin(skin(64)));
        assertFalse(SkinRender.isOldSkin(null));

        Bitmap skin = SkinRender.convertSkin(old);
        assertEquals(64, skin.getHeight());
        assertEquals(RED, skin.getPixel(0, 20));
        // The right leg's outer face (x 0..3) lands flipped on the left leg's opposite face, x
        // 24..27, with y moved by 32, so (0, 20) becomes (27, 52). In the same way, front column 4
        // becomes 23 and arm top column 44 becomes 39.
        assertEquals(RED, skin.getPixel(27, 52));   // left leg, outer side, flipped
        assertEquals(BLUE, skin.getPixel(23, 52));  // left leg, front, flipped
        assertEquals(GREEN, skin.getPixel(39, 48)); // left arm, top, flipped
        // Nothing was set at the source of this pixel, so it stays transparent.
        assertEquals(0, skin.getPixel(16, 52));
    }

    @Test
    public void headFrontHasTheHatOverIt() {
        Bitmap skin = skin(64);
        skin.eraseColor(BLUE);
        // This clears the hat area (x 32..63, y 0..15), so only the red hat pixel at (40, 8)
        // covers the face pixel (8, 8), which is the head's (0, 0). The blue face shows through
        // everywhere else.
        for (int x = 32; x < 64; x++) for (int y = 0; y < 16; y++) skin.setPixel(x, y, 0);
        skin.setPixel(40, 8, RED);
        Bitmap head = SkinRender.getHeadFrontOfSkin(skin);
        assertEquals(8, head.getWidth());
        assertEquals(8, head.getHeight());
        assertEquals(RED, head.getPixel(0, 0));
        assertEquals(BLUE, head.getPixel(1, 0));
    }

    @Test
    public void steveAndAlexArmsInFrontAndBackViews() {
        Bitmap alex = skin(64);
        alex.setPixel(44, 20, GREEN);  // right arm front, 3 pixels wide
        alex.setPixel(20, 20, BLUE);   // body front
        alex.setPixel(20, 36, RED);    // jacket over it
        assertFalse(SkinRender.isSteveSkin(alex));
        Bitmap front = SkinRender.renderBodyFront(alex);
        assertEquals(16, front.getWidth());
        assertEquals(32, front.getHeight());
        assertEquals(GREEN, front.getPixel(1, 8));
        // The jacket pixel (20, 36) lies over the body pixel (20, 20), so red wins at the body's
        // first front pixel, drawn at (4, 8).
        assertEquals(RED, front.getPixel(4, 8));

        Bitmap steve = skin(64);
        steve.setPixel(55, 31, YELLOW); // right arm back, 4th column
        steve.setPixel(44, 52, GREEN);  // left arm back
        assertTrue(SkinRender.isSteveSkin(steve));
        // A 32-high skin counts as a Steve skin.
        assertTrue(SkinRender.isSteveSkin(skin(32)));
        Bitmap back = SkinRender.renderBackFront(steve);
        assertEquals(GREEN, back.getPixel(0, 8));
        assertEquals(YELLOW, back.getPixel(15, 19));

        // Back is placed to the right of front, so back's (15, 19) appears at (31, 19).
        Bitmap both = SkinRender.overlay(front, back);
        assertEquals(32, both.getWidth());
        assertEquals(32, both.getHeight());
        assertEquals(GREEN, both.getPixel(1, 8));
        assertEquals(YELLOW, both.getPixel(31, 19));
    }
}
