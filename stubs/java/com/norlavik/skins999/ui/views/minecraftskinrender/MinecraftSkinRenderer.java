/*
 * Stand-in for the 3D skin renderer MinecraftSkinRenderer, because its code is not part of the
 * first commit and is not served by any registry here. It keeps the texture, the model type,
 * the rotations and the run modes that PreviewSkin and FullSkinFragment set and read back, and
 * only clears the surface instead of drawing the model.
 */
package com.norlavik.skins999.ui.views.minecraftskinrender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MinecraftSkinRenderer implements GLSurfaceView.Renderer {

    /**
     * The figure; while running, its arms and legs would swing.
     */
    public static class SkinCharacter {
        private boolean mRunning;

        public void setRunning(boolean running) {
            mRunning = running;
        }
    }

    public final SkinCharacter mCharacter = new SkinCharacter();
    private Bitmap mTexture;
    private boolean mIsAlex, mSuperRun;
    private float mXRotate, mYRotate, mZRotate;

    public MinecraftSkinRenderer(Context context, int rawRes) {
        this(context, rawRes, false);
    }

    public MinecraftSkinRenderer(Context context, int rawRes, boolean isAlex) {
        mTexture = BitmapFactory.decodeResource(context.getResources(), rawRes);
        mIsAlex = isAlex;
    }

    public void updateTexture(Bitmap skin) {
        mTexture = skin;
    }

    public void updateTextureExtras(Bitmap skin) {
        mTexture = skin;
    }

    public void updateTextureExtras(Bitmap skin, boolean isAlex) {
        mTexture = skin;
        mIsAlex = isAlex;
    }

    public void setSuperRun(boolean superRun) {
        mSuperRun = superRun;
    }

    public void setXRotate(float x) {
        mXRotate = x;
    }

    public void setYRotate(float y) {
        mYRotate = y;
    }

    public void setZRotate(float z) {
        mZRotate = z;
    }

    public float getXRotation() {
        return mXRotate;
    }

    public float getYRotation() {
        return mYRotate;
    }

    public float getZRotation() {
        return mZRotate;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0f, 0f, 0f, 0f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
    }
}
