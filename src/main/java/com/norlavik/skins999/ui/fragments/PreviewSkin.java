/*
 * Shows one skin in a full-screen dialog as a 3D model drawn by MinecraftSkinRenderer in a
 * SkinGLSurfaceView, with like, view and download counts, a top-100 badge and a native ad.
 * onCreateView wires the views and builds the renderer, then asks the activity-scoped
 * MainViewModel to load the skin; LiveData observers fill the UI and schedule a retry 4 seconds
 * later whenever a null value arrives. Auto-rotation is a main-thread Runnable that advances the Y
 * angle every 9 ms; checkRotate, mModeRotate and isZoomed together decide where it may be posted
 * or removed. Zooming hands the bitmap to a child FullSkinFragment, and onInvisibleEnd restores
 * the 3D view. Angles, modes, zoom flag and name survive recreation through the saved-state
 * bundle.
 */
package com.norlavik.skins999.ui.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.norlavik.skins999.R;
import com.norlavik.skins999.data.dto.SkinsInfoData;
import com.norlavik.skins999.data.managers.AdShowManager;
import com.norlavik.skins999.data.managers.PreferencesManager;
import com.norlavik.skins999.data.recivers.ApplicationSelectorReceiver;
import com.norlavik.skins999.data.viewmodel.MainViewModel;
import com.norlavik.skins999.ui.activities.MainActivity;
import com.norlavik.skins999.ui.views.ads.TemplateView;
import com.norlavik.skins999.ui.views.minecraftskinrender.MinecraftSkinRenderer;
import com.norlavik.skins999.ui.views.minecraftskinrender.SkinGLSurfaceView;
import com.norlavik.skins999.ui.views.minecraftskinrender.SkinRender;
import com.norlavik.skins999.utils.AnimUtils;
import com.norlavik.skins999.utils.MyConfig;
import com.facebook.shimmer.Shimmer;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.button.MaterialButton;
import com.sofakingforever.stars.AnimatedStarsView;

public class PreviewSkin extends AppCompatDialogFragment {

    /**
     * Rotation angles in degrees, pushed into the renderer once the main bitmap loads; Y starts at
     * -30 so the model first appears turned, and saved state overrides all three.
     */
    private float X=0, Y=-30, Z=0;
    private SkinGLSurfaceView mGLSurfaceView;
    private AppCompatImageButton mClose, mLike,mZoom;
    private MinecraftSkinRenderer mRenderer;
    private ContentLoadingProgressBar progressBar;
    /**
     * True while runnableCountTime is posted or about to be; it guards every post, because a
     * second posted chain would add its own 0.5 degree steps and double the spin speed.
     */
    private boolean checkRotate;
    private TextView mTitle;
    /**
     * mPos is the skin id used for preferences and the view model, mModeRun cycles through 0..2 in
     * toggleRun, and mPosAdapter is handed to MainActivity.updateItem on detach.
     */
    private int mPos, mModeRun = 0, mPosAdapter;
    private AnimatedStarsView starsView;
    private Handler handlerCountTime = new Handler(Looper.getMainLooper());
    private TemplateView adView;
    private LinearLayoutCompat mNativeLayout;
    private MaterialButton mDownload,  mRotate, mRun;
    private String mName;
    /**
     * True in manual mode: auto-rotation is stopped and touches on the GL view pass on to the
     * view's own handling instead of being consumed.
     */
    private boolean mModeRotate;
    private MainViewModel mSkinViewModel;
    private Bitmap mMainBitmap, mAvatarBitmap;
    private AppCompatTextView mCountLikes, mCountViews, mCountDownloads, mTopPlace;
    private ShimmerFrameLayout mShimmer1, mShimmer2, mShimmer3;
    private AppCompatImageView mLikeImage, mViewsImage, mDownloadImage, mStar1, mStar2, mStar3;
    private int buttonColor;
    /**
     * True from the first zoom tap until onInvisibleEnd; while set, the GL view stays hidden and
     * auto-rotation is not restarted.
     */
    private boolean isZoomed;

    /**
     * Stores the skin id under "pos" and the list position under "posItem"; onCreate reads both
     * back, so the fragment must be built here or getArguments() is null there.
     */
    public static PreviewSkin newInstance(int pos, int posAdapter) {
        PreviewSkin fragment = new PreviewSkin();
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        args.putInt("posItem", posAdapter);
        fragment.setArguments(args);
        return fragment;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Stretches the dialog window to full screen; onStart sets the same layout again on the
        // shown dialog.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling clears the shared view model's data, as the close button does.
        mSkinViewModel.clearData();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.PreviewSkinStyle);
        mPos = getArguments().getInt("pos");
        mPosAdapter = getArguments().getInt("posItem");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.preview_skin, container, false);
        // Keys must match onSaveInstanceState: "pause" holds checkRotate and "mode" holds
        // isZoomed.
        if (savedInstanceState != null) {
            checkRotate = savedInstanceState.getBoolean("pause");
            X = savedInstanceState.getFloat("degressX");
            Y = savedInstanceState.getFloat("degressY");
            Z = savedInstanceState.getFloat("degressZ");
            mModeRun = savedInstanceState.getInt("run");
            mModeRotate = savedInstanceState.getBoolean("rotate");
            isZoomed = savedInstanceState.getBoolean("mode");
            mName = savedInstanceState.getString("name");
        }


        // Theme colour used to tint every button, icon, count and the progress bar.
        buttonColor = resolveColor(R.attr.colorDarkTheme);
        mNativeLayout = view.findViewById(R.id.container_for_native_ads);
        mClose = view.findViewById(R.id.close_preview_skin);
        mRun = view.findViewById(R.id.preview_button_run);
        mRotate = view.findViewById(R.id.preview_button_rotate);
        mShimmer1 = view.findViewById(R.id.preview_skin_shimmer_1);
        mShimmer2 = view.findViewById(R.id.preview_skin_shimmer_2);
        mShimmer3 = view.findViewById(R.id.preview_skin_shimmer_3);
        progressBar = view.findViewById(R.id.progressBar);
        mGLSurfaceView = view.findViewById(R.id.skinRender);
        mTitle = view.findViewById(R.id.title_preview_name);
        mLike = view.findViewById(R.id.preview_set_like);
        adView = view.findViewById(R.id.template_view_native);
        mDownload = view.findViewById(R.id.preview_button_download);
        mZoom = view.findViewById(R.id.preview_zoom);
        mStar1 = view.findViewById(R.id.content_top_image);
        mStar2 = view.findViewById(R.id.content_top_star_1);
        mStar3 = view.findViewById(R.id.content_top_star_2);
        mTopPlace = view.findViewById(R.id.content_top_skin);
        mLikeImage = view.findViewById(R.id.count_image_likes_card_item);
        mViewsImage = view.findViewById(R.id.count_image_views_card_item);
        mDownloadImage = view.findViewById(R.id.count_image_downloads_card_item);
        mCountLikes = view.findViewById(R.id.count_likes_card_item);
        mCountViews = view.findViewById(R.id.count_views_card_item);
        mCountDownloads = view.findViewById(R.id.count_download_card_item);
        // The heart icon reflects whether this skin id is stored as liked.
        if (PreferencesManager.getInstance().checkFavoritesLike(mPos)) {
            mLike.setImageResource(R.drawable.ic_favorite_white_24dp);
        } else mLike.setImageResource(R.drawable.ic_favorite_border_black_24dp);
        // A name kept from earlier author data wins; otherwise the title is the skin_number string
        // plus the id, e.g. id 42 gives that text followed by " 42".
        if (mName != null) {
            mTitle.setText(mName);
        } else
            mTitle.setText(getString(R.string.skin_number) + " " + String.valueOf(mPos));

        // The renderer starts from a raw resource texture; the downloaded bitmap replaces it later
        // through updateTextureExtras.
        mRenderer = new MinecraftSkinRenderer(getContext(), R.raw.nullchar);
        // 8-bit RGBA with a 16-bit depth buffer and no stencil; together with the RGBA_8888 holder
        // format and top z-order, the surface has an alpha channel and sits above the dialog
        // layout.
        mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        mGLSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        mGLSurfaceView.setZOrderOnTop(true);
        mGLSurfaceView.setRenderer(mRenderer, getResources().getDisplayMetrics().density);
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        mGLSurfaceView.requestRender();
        // Recreated while zoomed, the 3D view stays hidden until onInvisibleEnd.
        if (isZoomed) mGLSurfaceView.setVisibility(View.INVISIBLE);
        starsView = view.findViewById(R.id.gravFull);

        clicks();
        setTheme();

        // The view model is scoped to the activity, so its LiveData outlives this dialog; the
        // loads started here report back through the observers below.
        mSkinViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);
        mSkinViewModel.initMain(String.valueOf(mPos));
        mSkinViewModel.getDataMain(mPos);

        mSkinViewModel.getData().observe(this, new Observer<SkinsInfoData>() {
            @Override
            public void onChanged(SkinsInfoData skinsData) {
                // A null value counts as a failed load, and getDataAgain asks again after 4
                // seconds.
                if (skinsData == null) {
                    getDataAgain();
                } else {
                    Log.e("check", "data");
                    // Each placeholder loses its shimmer and background so the real counts show in
                    // its place.
                    mShimmer1.stopShimmer();
                    mShimmer1.setBackground(null);
                    mShimmer1.setShimmer(null);
                    mShimmer2.stopShimmer();
                    mShimmer2.setBackground(null);
                    mShimmer2.setShimmer(null);
                    mShimmer3.stopShimmer();
                    mShimmer3.setBackground(null);
                    mShimmer3.setShimmer(null);
                    mCountLikes.setVisibility(View.VISIBLE);
                    // Counts arrive as strings and are parsed with Integer.valueOf, so a
                    // non-numeric value throws NumberFormatException here.
                    mCountLikes.setText(MyConfig.format(Integer.valueOf(skinsData.likes)));
                    mCountDownloads.setVisibility(View.VISIBLE);
                    mCountDownloads.setText(MyConfig.format(Integer.valueOf(skinsData.downloads)));
                    mCountViews.setVisibility(View.VISIBLE);
                    mCountViews.setText(MyConfig.format(Integer.valueOf(skinsData.views)));
                    mDownloadImage.setVisibility(View.VISIBLE);
                    mViewsImage.setVisibility(View.VISIBLE);
                    mLikeImage.setVisibility(View.VISIBLE);
                    // The author replaces the title unless it is null or "unknown" in any letter
                    // case; keeping it in mName lets it survive recreation and be passed to
                    // InstallFragment.
                    if (skinsData.author != null)
                        if (!skinsData.author.toLowerCase().equals("unknown")) {
                            mName = skinsData.author;
                            mTitle.setText(mName);
                        }
                }
            }
        });

        mSkinViewModel.getMainBitmap().observe(this, new Observer<Bitmap>() {
            @Override
            public void onChanged(Bitmap bitmap) {
                // A null bitmap counts as a failed download; downloadAgain restarts it after 4
                // seconds.
                if (bitmap == null) {
                    Log.e("Reconnect", "yes");
                    downloadAgain();
                } else {
                    mMainBitmap = bitmap;
                    progressBar.setVisibility(View.INVISIBLE);
                    Log.e("Load Bitmap", "Source");
                    // The texture goes in first, then the kept angles are reapplied: restored ones
                    // after recreation, otherwise X 0, Y -30, Z 0.
                    mRenderer.updateTextureExtras(bitmap);
                    mRenderer.setYRotate(Y);
                    mRenderer.setXRotate(X);
                    mRenderer.setZRotate(Z);
                    // Auto-rotation starts only outside manual mode, when not already running and
                    // not zoomed; checkRotate is set first so the toggleRotate call below does not
                    // post a second chain.
                    if (!mModeRotate && !checkRotate && !isZoomed) {
                        checkRotate = true;
                        handlerCountTime.post(runnableCountTime);
                    }
                    // Reapplies the rotate and run modes now that the model has a texture, so
                    // values restored from saved state take effect.
                    toggleRotate();
                    toggleRun();
                }
            }
        });


        mSkinViewModel.getAvatarBitmap().observe(this, new Observer<Bitmap>() {
            @Override
            public void onChanged(Bitmap bitmap) {
                // Kept for InstallFragment; it can still be null when download is tapped.
                if (bitmap != null) {
                    mAvatarBitmap = bitmap;
                }
            }
        });

        // The pair holds whether the skin is in the top 100 and its zero-based place, shown
        // one-based: place 0 reads "TOP 1".
        Pair<Boolean, Integer> pair = PreferencesManager.getInstance().ifSkinInTop100(mPos);
        if (pair != null)
            if (pair.first) {
                mStar1.setVisibility(View.VISIBLE);
                mStar2.setVisibility(View.VISIBLE);
                mStar3.setVisibility(View.VISIBLE);
                mTopPlace.setVisibility(View.VISIBLE);
                changeColor(mStar1, buttonColor);
                changeColor(mStar2, buttonColor);
                changeColor(mStar3, buttonColor);
                mTopPlace.setText("TOP " + String.valueOf(pair.second + 1));
                mTopPlace.setTextColor(buttonColor);

            }

        mSkinViewModel.getNativeAd().observe(this, new Observer<NativeAd>() {
            @Override
            public void onChanged(NativeAd nativeAd) {
                // The ad row stays hidden until an ad arrives.
                if (nativeAd != null) {
                    mNativeLayout.setVisibility(View.VISIBLE);
                    adView.setNativeAd(nativeAd);
                }

            }
        });

        // The receiver's static LiveData turns true after a download; the count is raised once and
        // the flag reset so a later emission does not count it again.
        ApplicationSelectorReceiver.updateDownloadCount().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean check) {
                if (check!=null)
                if (check) {
                    mSkinViewModel.increaseDownloads();
                    ApplicationSelectorReceiver.resetDownloadCount();
                }
            }
        });


        return view;
    }

    private void clicks() {
        // Until the bitmap loads, touches on the GL view are consumed and ignored; toggleRotate
        // later replaces this listener.
        mGLSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zoom, like and download show a toast while no bitmap is loaded; run and rotate
                // just return.
                if (mMainBitmap==null){
                    Toast.makeText(getContext(),R.string.error_action_upload_skin,Toast.LENGTH_SHORT).show();
                    return;
                }
                // The tag check keeps repeated taps from stacking several zoom fragments; the tag
                // is absent until the animation ends, so isZoomed, set at the first tap, does
                // the same meanwhile.
                if (getChildFragmentManager().findFragmentByTag("full_zoom") == null && !isZoomed) {

                    // Shrinks the GL view from full size to 10% on both axes over 250 ms before
                    // the flat view takes over.
                    PropertyValuesHolder pvhSY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.1f);
                    PropertyValuesHolder pvhSX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.1f);
                    // Auto-rotation stops for the zoom; checkRotate is cleared so onInvisibleEnd
                    // or onStart may post it again.
                    checkRotate = false;
                    isZoomed = true;
                    if (!mModeRotate)
                        handlerCountTime.removeCallbacks(runnableCountTime);
                    ObjectAnimator appearAnimator = ObjectAnimator.ofPropertyValuesHolder(mGLSurfaceView, pvhSX, pvhSY);
                    appearAnimator.setDuration(250);
                    appearAnimator.addListener(new Animator.AnimatorListener() {
                        // Prepared when the animation starts, committed once it has finished
                        FragmentTransaction transaction;

                        @Override
                        public void onAnimationStart(Animator animator) {
                            transaction = getChildFragmentManager().beginTransaction();
                            // FullSkinFragment gets the bitmap and the negated
                            // SkinRender.isSteveSkin result for it.
                            transaction.add(FullSkinFragment.newInstance(mMainBitmap, !SkinRender.isSteveSkin(mMainBitmap)), "full_zoom");
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // The view is hidden and its scale reset so it comes back at full
                            // size; commitAllowingStateLoss avoids the exception a plain commit
                            // throws if state was saved during the animation.
                            mGLSurfaceView.setVisibility(View.INVISIBLE);
                            mGLSurfaceView.setScaleX(1f);
                            mGLSurfaceView.setScaleY(1f);
                            AdShowManager.showAds(AdShowManager.STATUS.IMMEDIATELY);
                            transaction.commitAllowingStateLoss();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    appearAnimator.start();

                }
            }
        });

        mLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMainBitmap==null){
                    Toast.makeText(getContext(),R.string.error_action_upload_skin,Toast.LENGTH_SHORT).show();
                    return;
                }
                // Removing a like only updates preferences and the icon; adding one also calls
                // setLikes on the view model and animates the heart.
                if (PreferencesManager.getInstance().checkFavoritesLike(mPos)) {
                    PreferencesManager.getInstance().setFavoritesDislike(mPos);
                    mLike.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                    changeColor(mLike,buttonColor);
                } else {
                    mSkinViewModel.setLikes(mPos);
                    PreferencesManager.getInstance().setFavoritesLike(mPos);
                    AnimUtils.AnimZooming(mLike, R.drawable.ic_favorite_white_24dp);
                    changeColor(mLike,buttonColor);

                }
            }
        });

        mRun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMainBitmap==null){
                   return;
                }
                // Each tap advances the run mode; toggleRun wraps 3 back to 0.
                mModeRun += 1;
                toggleRun();
            }
        });

        mRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMainBitmap==null){
                    return;
                }
                // Flips between manual and automatic rotation.
                mModeRotate = !mModeRotate;
                toggleRotate();
            }
        });

        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the shared data before dismissing, without the state-saved check a plain
                // dismiss makes.
                mSkinViewModel.clearData();
                dismissAllowingStateLoss();
            }
        });

        mDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMainBitmap==null){
                    Toast.makeText(getContext(),R.string.error_action_upload_skin,Toast.LENGTH_SHORT).show();
                    return;
                }
                // The tag check keeps repeated taps from stacking install fragments; without an
                // author name the id string is used as the name.
                if (getChildFragmentManager().findFragmentByTag("install_fragment") == null) {
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    if (mName != null)
                        transaction.add(InstallFragment.newInstance(mMainBitmap, mAvatarBitmap, mPos, mName), "install_fragment");
                    else transaction.add(InstallFragment.newInstance(mMainBitmap, mAvatarBitmap, mPos, String.valueOf(mPos)), "install_fragment");
                    transaction.commitAllowingStateLoss();
                }

            }
        });
    }

    /**
     * Manual mode hands touches to the view; automatic mode resumes spinning.
     */
    private void toggleRotate() {
        if (mModeRotate) {
            enabledTouch();
        } else disableTouch();
    }

    /**
     * Mode 0 stands still, 1 runs, 2 runs with super run; any value of 3 or more, from a tap or
     * restored state, resets to 0, e.g. mode 2 plus one tap becomes 0.
     */
    private void toggleRun() {
        if (mModeRun >= 3)
            mModeRun = 0;
        switch (mModeRun) {
            case 0:
                mRenderer.mCharacter.setRunning(false);
                mRenderer.setSuperRun(false);
                break;
            case 1:
                mRenderer.mCharacter.setRunning(true);
                mRenderer.setSuperRun(false);
                break;
            case 2:

                mRenderer.mCharacter.setRunning(true);
                mRenderer.setSuperRun(true);
                break;
        }
    }

    /**
     * SRC_ATOP paints the colour over the drawable's opaque pixels only, keeping its shape.
     */
    private void changeColor(AppCompatImageButton view, @ColorInt int color) {
        view.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    }

    private void changeColor(AppCompatImageView view, @ColorInt int color) {
        view.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    }

    /**
     * Tints all controls with buttonColor and builds one shimmer shared by the three placeholders.
     */
    private void setTheme() {
        ColorStateList colorStateList = ColorStateList.valueOf(buttonColor);
        changeColor(mLike, buttonColor);

        mRun.setStrokeColor(colorStateList);
        mRun.setTextColor(buttonColor);
        mRun.setRippleColor(colorStateList);
        mRun.getIcon().setColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP);

        int background = resolveColor(R.attr.colorBackgroundGravView);
        int backgroundIcon = resolveColor(R.attr.colorBackgroundCardSkin);
        // Outside night mode the shimmer base is a fixed light gray instead of the theme
        // attribute.
        if (PreferencesManager.getInstance().getCurrentNightMode() != AppCompatDelegate.MODE_NIGHT_YES)
            background = Color.parseColor("#D1D1D1");
        Shimmer shimmer = new Shimmer.ColorHighlightBuilder()
                .setHighlightColor(backgroundIcon)
                .setBaseColor(background)
                .build();
        mShimmer1.setShimmer(shimmer);
        mShimmer2.setShimmer(shimmer);
        mShimmer3.setShimmer(shimmer);

        mRotate.setStrokeColor(colorStateList);
        mRotate.setTextColor(buttonColor);
        mRotate.setRippleColor(colorStateList);
        mRotate.getIcon().setColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP);

        changeColor(mLikeImage, buttonColor);
        changeColor(mViewsImage, buttonColor);
        changeColor(mDownloadImage, buttonColor);
        changeColor(mZoom,buttonColor);

        mCountLikes.setTextColor(buttonColor);
        mCountViews.setTextColor(buttonColor);
        mCountDownloads.setTextColor(buttonColor);

        // SRC_IN replaces the spinner's colour while keeping its shape.
        progressBar.getIndeterminateDrawable().setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onStart() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
        super.onStart();
        // Resumes auto-rotation 100 ms after start if allowed; with no bitmap yet, the bitmap
        // observer starts it instead.
        if (!mModeRotate && !checkRotate && !isZoomed && mMainBitmap!=null) {
            checkRotate = true;
            handlerCountTime.postDelayed(runnableCountTime, 100);
        }
        starsView.onStart();
    }

    @Override
    public void onStop() {
        // Stops the spin while not visible, except in manual mode, where it is not running;
        // clearing checkRotate lets onStart post it again.
        starsView.onStop();
        if (!mModeRotate) {
            checkRotate = false;
            handlerCountTime.removeCallbacks(runnableCountTime);
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Angles are read from the renderer rather than the fields.
        outState.putFloat("degressX", mRenderer.getXRotation());
        outState.putFloat("degressY", mRenderer.getYRotation());
        outState.putFloat("degressZ", mRenderer.getZRotation());
        outState.putInt("run", mModeRun);
        outState.putBoolean("rotate", mModeRotate);
        outState.putBoolean("mode", isZoomed);
        outState.putString("name", mName);
        outState.putBoolean("pause",checkRotate);
    }

    @Override
    public void onDetach() {
        // Ends the rotation chain and asks the host to refresh the list item at mPosAdapter; the
        // cast requires the host activity to be MainActivity.
        handlerCountTime.removeCallbacks(runnableCountTime);
        ((MainActivity) getActivity()).updateItem(mPosAdapter);
        super.onDetach();
    }

    /**
     * Switches to automatic mode: keeps the current Y, zeroes X and Z so the model spins upright,
     * shows the pause icon and consumes touches.
     */
    private void disableTouch() {
        Y = mRenderer.getYRotation();
        mRenderer.setXRotate(0);
        mRenderer.setYRotate(Y);
        mRenderer.setZRotate(0);
        // Posts only when not zoomed and not already running, so a restart never creates a second
        // chain.
        if (!isZoomed && !checkRotate) {
            handlerCountTime.post(runnableCountTime);
        }
        checkRotate = true;
        mRotate.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_pause_black_24dp));
        mRotate.getIcon().setColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP);
        mGLSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void enabledTouch() {
        // Switches to manual mode: stops the spin, shows the play icon and lets touches through by
        // returning false.
        checkRotate = false;
        handlerCountTime.removeCallbacks(runnableCountTime);
        mRotate.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_play_arrow_black_24dp));
        mRotate.getIcon().setColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP);
        mGLSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    // Auto-rotates the model around the Y axis by half a degree per tick
    private Runnable runnableCountTime = new Runnable() {
        // Each tick adds 0.5 degrees and reposts itself after 9 ms, so a full turn takes 720
        // ticks, at least 6.48 s; the chain ends once the fragment is no longer added.
        @Override
        public void run() {
            if (isAdded()) {
                Y += 0.5f;
                // Half-degree steps are exact in float, so from -30 the angle reaches exactly 360
                // after 780 ticks and wraps to 0.
                if (Y == 360)
                    Y = 0;
                mRenderer.setYRotate(Y);
                handlerCountTime.postDelayed(runnableCountTime, 9);
            }
        }
    };

    /**
     * Undoes the zoom: shows the GL view, clears isZoomed and resumes auto-rotation unless in
     * manual mode.
     */
    public void onInvisibleEnd() {
        mGLSurfaceView.setVisibility(View.VISIBLE);
        isZoomed = false;
        if (!mModeRotate) {
            checkRotate = true;
            handlerCountTime.post(runnableCountTime);
        }
    }

    /**
     * Retries the stats request 4 seconds later, skipped if the fragment has left its activity by
     * then.
     */
    private void getDataAgain() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && mSkinViewModel != null)
                    mSkinViewModel.getDataReconnect(mPos);
            }
        }, 4000);
    }

    /**
     * Retries the skin initialisation 4 seconds later, skipped if the fragment is no longer added.
     */
    private void downloadAgain() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && mSkinViewModel != null)
                    mSkinViewModel.initReconnect(String.valueOf(mPos));
            }
        }, 4000);
    }

    /**
     * Resolves a theme attribute to its data, which for colour attributes is the ARGB value; it
     * needs an attached activity.
     */
    private int resolveColor(int color) {
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(color, typedValue, true);
        return typedValue.data;
    }
    /**
     * Uses the system density and truncates: 100 px at density 2.625 gives 38 dp.
     */
    public static int pxToDp(final int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Truncates as well: 16 dp at density 2.625 gives 42 px.
     */
    public static int dpToPx(final int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
