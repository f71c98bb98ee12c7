/*
 * Shows one skin bitmap full screen as a 3D model drawn by MinecraftSkinRenderer on a
 * SkinGLSurfaceView. The surface renders only on demand, so a Handler loop requests a frame every
 * millisecond between onResume and onPause. A button flips the body model via isAlex and
 * re-textures the renderer. Touching the surface starts the character's running animation, and
 * lifting the finger stops it. Closing or cancelling tells the parent PreviewSkin through
 * onInvisibleEnd.
 */
package com.norlavik.skins999.ui.fragments;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.norlavik.skins999.R;
import com.norlavik.skins999.ui.views.minecraftskinrender.MinecraftSkinRenderer;
import com.norlavik.skins999.ui.views.minecraftskinrender.SkinGLSurfaceView;
import com.google.android.material.button.MaterialButton;

public class FullSkinFragment extends DialogFragment {
    private Bitmap mSkin;
    private MaterialButton mChangeType;
    private SkinGLSurfaceView mGLSurfaceView;
    private MinecraftSkinRenderer mRenderer;
    private boolean isAlex;
    private Handler handler = new Handler();
    /**
     * Reposts itself after each frame request, so it runs until removed in onPause or onDetach.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            mGLSurfaceView.requestRender();
            handler.postDelayed(runnable, 1);
        }
    };

    public static FullSkinFragment newInstance(Bitmap skin, boolean isAlex) {
        FullSkinFragment fragment = new FullSkinFragment();
        Bundle args = new Bundle();
        // Argument "id" carries the bitmap itself and "type" the initial model choice.
        args.putParcelable("id", skin);
        args.putBoolean("type", isAlex);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialog);
        mSkin = getArguments().getParcelable("id");
        isAlex = getArguments().getBoolean("type");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The arguments still hold the initial model choice, so the toggled value is saved
        // separately and preferred on recreation.
        outState.putBoolean("type", isAlex);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The dialog window is stretched to the full screen, which the style alone does not
            // do.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        onCancelFragment();
        super.onCancel(dialog);
    }

    private void onCancelFragment() {
        // A null parent is skipped; otherwise the parent is cast to PreviewSkin, so this dialog is
        // meant to be shown as its child.
        PreviewSkin preview = (PreviewSkin) getParentFragment();
        if (preview != null) {
            preview.onInvisibleEnd();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View full = inflater.inflate(R.layout.full_screen_skin, container, false);
        mGLSurfaceView = full.findViewById(R.id.full_skin);
        mChangeType = full.findViewById(R.id.preview_full_change_type);
        full.findViewById(R.id.close_full).setOnClickListener(v -> {
            // dismiss does not trigger onCancel, so the close button notifies the parent itself.
            onCancelFragment();
            dismissAllowingStateLoss();
        });
        if (savedInstanceState != null) {
            isAlex = savedInstanceState.getBoolean("type");
            mChangeType.setText(currentTypeName(isAlex));
        } else {
            mChangeType.setText(currentTypeName(isAlex));
        }
        mChangeType.setOnClickListener(v -> {
            isAlex = !isAlex;
            mChangeType.setText(currentTypeName(isAlex));
            // mRenderer is assigned below, but clicks only arrive after the view is shown, by
            // which point it is set.
            mRenderer.updateTextureExtras(mSkin, isAlex);
        });
        mRenderer = new MinecraftSkinRenderer(getContext(), R.raw.nullchar, isAlex);
        // The config asks for 8 bits per colour and alpha channel, a 16-bit depth buffer and no
        // stencil, matching the RGBA_8888 surface format.
        mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        mGLSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        mGLSurfaceView.setZOrderMediaOverlay(true);
        mGLSurfaceView.setZOrderOnTop(true);
        mGLSurfaceView.setRenderer(mRenderer, getResources().getDisplayMetrics().density);
        // In this mode a frame is drawn only on requestRender, which is why the Handler loop keeps
        // requesting frames.
        mGLSurfaceView.setRenderMode(SkinGLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mGLSurfaceView.requestRender();
        // The model starts standing still until the first touch.
        mRenderer.mCharacter.setRunning(false);
        mRenderer.updateTexture(mSkin);
        mRenderer.setYRotate(-30f);
        mGLSurfaceView.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mRenderer.mCharacter.setRunning(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    mRenderer.mCharacter.setRunning(true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mRenderer.mCharacter.setRunning(false);
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's own touch handling, such
            // as rotation, still gets it.
            return false;
        });
        // The 0.1-to-1 scale-in over 250 ms plays only on first creation, not after a
        // configuration change.
        if (savedInstanceState == null) {
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, .1f, 1f);
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, .1f, 1f);
            ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(mGLSurfaceView, pvhX, pvhY);
            animation.setDuration(250);
            animation.start();
        }
        return full;
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(runnable);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(runnable);
    }

    @Override
    public void onDetach() {
        handler.removeCallbacks(runnable);
        super.onDetach();
    }

    /**
     * The label names the model the button will switch to, not the current one.
     */
    private String currentTypeName(boolean isAlex) {
        if (isAlex) {
            return "TO STEVE";
        }
        return "TO ALEX";
    }
}
