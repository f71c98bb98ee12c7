package com.norlavik.skins999.utils;

import android.widget.ImageView;

public class AnimUtils {

    /**
     * The icon shrinks away, is swapped for the given drawable and grows back, 150 ms each way.
     */
    public static void AnimZooming(final ImageView view, final int drawableRes) {
        view.animate().scaleX(0f).scaleY(0f).setDuration(150).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setImageResource(drawableRes);
                view.animate().scaleX(1f).scaleY(1f).setDuration(150);
            }
        });
    }
}
