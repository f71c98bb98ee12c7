/*
 * Reads the full display size through getRealMetrics, so the status and navigation bars are
 * counted in.
 */
package com.norlavik.skins999.ui.views.photoview;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The whole screen's size in pixels, system bars included.
 */
public class GetScreenXY {

    public static int getHeight(Activity activity) {
        return getMetrics(activity).heightPixels;
    }

    public static int getWidth(Context context) {
        return getMetrics(context).widthPixels;
    }

    /**
     * Fills a new DisplayMetrics on each call.
     */
    private static DisplayMetrics getMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
