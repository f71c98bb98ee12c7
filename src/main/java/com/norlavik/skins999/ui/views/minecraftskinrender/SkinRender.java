package com.norlavik.skins999.ui.views.minecraftskinrender;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

/**
 * Flat pictures of a Minecraft skin texture. A skin is 64x64 (or the old 64x32 layout, which has
 * no second layer below the head and no left arm and leg). Each body part is a box unfolded at an
 * origin: top and bottom in the first row, then the right, front, left and back faces.
 */
public class SkinRender {

    private static final int SIZE = 64;

    /**
     * A 64x32 skin of the old layout; false for null.
     */
    public static boolean isOldSkin(Bitmap skin) {
        return skin != null && skin.getWidth() == 2 * skin.getHeight();
    }

    /**
     * An old skin in the 64x64 layout: the left leg and arm are the right ones mirrored, each face
     * flipped and the outer and inner sides swapped, as the game does for old skins.
     */
    public static Bitmap convertSkin(Bitmap skin) {
        Bitmap result = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(skin, 0, 0, null);
        mirrorLimb(canvas, skin, 0, 16, 16, 48);
        mirrorLimb(canvas, skin, 40, 16, 32, 48);
        return result;
    }

    private static void mirrorLimb(Canvas canvas, Bitmap skin, int fromX, int fromY, int toX, int toY) {
        copy(canvas, skin, fromX + 4, fromY, 4, 4, toX + 4, toY, true);
        copy(canvas, skin, fromX + 8, fromY, 4, 4, toX + 8, toY, true);
        copy(canvas, skin, fromX, fromY + 4, 4, 12, toX + 8, toY + 4, true);
        copy(canvas, skin, fromX + 4, fromY + 4, 4, 12, toX + 4, toY + 4, true);
        copy(canvas, skin, fromX + 8, fromY + 4, 4, 12, toX, toY + 4, true);
        copy(canvas, skin, fromX + 12, fromY + 4, 4, 12, toX + 12, toY + 4, true);
    }

    /**
     * Draws the w x h area at (x, y) of the skin at (toX, toY), flipped left to right if asked,
     * over what is there (transparent pixels leave it).
     */
    private static void copy(Canvas canvas, Bitmap skin, int x, int y, int w, int h, int toX, int toY, boolean flip) {
        Bitmap part = Bitmap.createBitmap(skin, x, y, w, h);
        if (flip) {
            Matrix matrix = new Matrix();
            matrix.setScale(-1, 1);
            part = Bitmap.createBitmap(part, 0, 0, w, h, matrix, false);
        }
        canvas.drawBitmap(part, null, new Rect(toX, toY, toX + w, toY + h), null);
    }

    /**
     * The 8x8 front of the head with the hat layer drawn over it.
     */
    public static Bitmap getHeadFrontOfSkin(Bitmap skin) {
        Bitmap result = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        copy(canvas, skin, 8, 8, 8, 8, 0, 0, false);
        copy(canvas, skin, 40, 8, 8, 8, 0, 0, false);
        return result;
    }

    /**
     * Steve's arms are 4 pixels wide, Alex's 3: an Alex skin leaves the last two columns of the
     * right arm's back face (x 54-55, y 20-31) transparent. Old skins are always Steve.
     */
    public static boolean isSteveSkin(Bitmap skin) {
        if (isOldSkin(skin)) {
            return true;
        }
        for (int y = 20; y < 32; y++) {
            for (int x = 54; x < 56; x++) {
                if (skin.getPixel(x, y) >>> 24 != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The 16x32 front view: head, body, the right arm on the viewer's left, legs, each with its
     * second layer drawn over it.
     */
    public static Bitmap renderBodyFront(Bitmap skin) {
        int arm = isSteveSkin(skin) ? 4 : 3;
        if (isOldSkin(skin)) {
            skin = convertSkin(skin);
        }
        Bitmap result = Bitmap.createBitmap(16, 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        for (int layer = 0; layer < 2; layer++) {
            int dy = layer * 16;
            copy(canvas, skin, 8 + layer * 32, 8, 8, 8, 4, 0, false);
            copy(canvas, skin, 20, 20 + dy, 8, 12, 4, 8, false);
            copy(canvas, skin, 44, 20 + dy, arm, 12, 4 - arm, 8, false);
            copy(canvas, skin, 36 + layer * 16, 52, arm, 12, 12, 8, false);
            copy(canvas, skin, 4, 20 + dy, 4, 12, 4, 20, false);
            copy(canvas, skin, 20 - layer * 16, 52, 4, 12, 8, 20, false);
        }
        return result;
    }

    /**
     * The 16x32 back view: the figure seen from behind, so its left arm and leg are on the
     * viewer's left.
     */
    public static Bitmap renderBackFront(Bitmap skin) {
        int arm = isSteveSkin(skin) ? 4 : 3;
        if (isOldSkin(skin)) {
            skin = convertSkin(skin);
        }
        Bitmap result = Bitmap.createBitmap(16, 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        for (int layer = 0; layer < 2; layer++) {
            int dy = layer * 16;
            copy(canvas, skin, 24 + layer * 32, 8, 8, 8, 4, 0, false);
            copy(canvas, skin, 32, 20 + dy, 8, 12, 4, 8, false);
            copy(canvas, skin, 40 + arm + layer * 16, 52, arm, 12, 4 - arm, 8, false);
            copy(canvas, skin, 48 + arm, 20 + dy, arm, 12, 12, 8, false);
            copy(canvas, skin, 28 - layer * 16, 52, 4, 12, 4, 20, false);
            copy(canvas, skin, 12, 20 + dy, 4, 12, 8, 20, false);
        }
        return result;
    }

    /**
     * Both views in one picture: the first, and the second drawn over it on its right.
     */
    public static Bitmap overlay(Bitmap first, Bitmap second) {
        Bitmap result = Bitmap.createBitmap(first.getWidth() + second.getWidth(),
                Math.max(first.getHeight(), second.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(first, 0, 0, null);
        canvas.drawBitmap(second, first.getWidth(), 0, null);
        return result;
    }
}
