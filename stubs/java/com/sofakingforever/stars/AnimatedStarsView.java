/*
 * Stand-in for com.sofakingforever.stars.AnimatedStarsView, the twinkling star background of the
 * skin preview, because that library is not served by any registry here. A few stars at random
 * places twinkle between onStart() and onStop(); it reads no custom attributes.
 */
package com.sofakingforever.stars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class AnimatedStarsView extends View {
    private static final int STARS = 24;
    private static final long FRAME_MS = 50;
    private final float[] mStars = new float[STARS * 2];
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private boolean mRunning;

    public AnimatedStarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Random random = new Random();
        for (int i = 0; i < mStars.length; i++) mStars[i] = random.nextFloat();
        mRadius = 1.5f * getResources().getDisplayMetrics().density;
        mPaint.setColor(Color.WHITE);
    }

    public void onStart() {
        mRunning = true;
        invalidate();
    }

    public void onStop() {
        mRunning = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < STARS; i++) {
            // Each star pulses with its own phase while running, and holds a fixed brightness when stopped.
            double phase = mRunning ? time / 400.0 + i : Math.PI;
            mPaint.setAlpha((int) (150 + 100 * Math.sin(phase)));
            canvas.drawCircle(mStars[2 * i] * getWidth(), mStars[2 * i + 1] * getHeight(), mRadius, mPaint);
        }
        if (mRunning) postInvalidateDelayed(FRAME_MS);
    }
}
