package com.norlavik.skins999.ui.views.minecraftskinrender;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The surface that shows the skin model. A drag turns the model: a horizontal move changes the
 * renderer's Y rotation and a vertical move its X rotation, by the move in dp.
 */
public class SkinGLSurfaceView extends GLSurfaceView {
    private MinecraftSkinRenderer mRenderer;
    private float mDensity;
    private float mPreviousX, mPreviousY;

    public SkinGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The EGL config must be chosen before this is called.
     */
    public void setRenderer(MinecraftSkinRenderer renderer, float density) {
        mRenderer = renderer;
        mDensity = density;
        super.setRenderer(renderer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRenderer == null) return super.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mRenderer.setYRotate(mRenderer.getYRotation() + (x - mPreviousX) / mDensity);
            mRenderer.setXRotate(mRenderer.getXRotation() + (y - mPreviousY) / mDensity);
        }
        mPreviousX = x;
        mPreviousY = y;
        return true;
    }
}
