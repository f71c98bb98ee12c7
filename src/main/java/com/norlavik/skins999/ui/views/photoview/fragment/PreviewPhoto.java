/*
 * Shows a list of image URLs as a full-screen, horizontally paged dialog that the user can drag
 * vertically to dismiss, zoom, step through and share. newInstance stores the list and start index
 * as arguments, and onCreate reads them together with the screen height and dismiss threshold, so
 * onCreate must run before onCreateView. onCreateView then wires the toolbar insets, a layout
 * manager that shrinks off-centre pages, a snap helper that updates mPos and the title, and an
 * item touch listener that moves the pager and fades the backdrop. mPos, mScrollHorizontal,
 * isPhotoMoveY and the rest positions mFirstX/mFirstY are shared by the touch listener, the snap
 * callback and clearAnimPhoto.
 */
package com.norlavik.skins999.ui.views.photoview.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavik.skins999.R;
import com.norlavik.skins999.ui.views.photoview.GetScreenXY;
import com.norlavik.skins999.ui.views.photoview.MyPageSnap;
import com.norlavik.skins999.ui.views.photoview.PhotoView;
import com.norlavik.skins999.ui.views.photoview.interfaces.PhotoCallbacks;
import com.norlavik.skins999.utils.RequestPermission;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PreviewPhoto extends AppCompatDialogFragment {
  /**
   * Replaced from the arguments in onCreate, then from saved state in onCreateView when there is
   * any; mPos indexes into it.
   */
  private ArrayList<String> urls = new ArrayList<>();
  private PhotoAdapter mAdapter;
  private RecyclerView mImageRecycle;
  private AppCompatImageButton mClose;
  private AppCompatImageButton mShare;
  // Picasso holds a target only weakly, so the share's target is kept here while its load runs.
  private Target mShareTarget;
  private TextView mTitle;
  private RelativeLayout mToolbar;
  private LinearLayout mMainLayout;
  /**
   * Adapter position of the page on screen; the snap callback moves it, and share, zoom and scale
   * lookups all read the view holder at this position.
   */
  private int mPos;
  private MyPageSnap startSnapHelper;
  /**
   * Flipped by a single tap on a photo; saved and restored so the chosen mode survives recreation.
   */
  private boolean mFullScreen;
  private LinearLayoutCompat mCountLayout;
  private static final float DEFAULT_ALPHA = 0.83f;
  /**
   * Backdrop alpha computed while dragging; on release it is compared with mDismissThreshold. Each
   * ACTION_DOWN resets it to DEFAULT_ALPHA, so a tap without movement never dismisses.
   */
  private float mBackdropAlpha;

  /**
   * Read by canScrollHorizontally; cleared when a drag pulls past the first or last page or a
   * vertical drag begins, and set again only by clearAnimPhoto.
   */
  private boolean mScrollHorizontal = true;
  /**
   * -1 means not yet captured; the first ACTION_DOWN stores the pager's resting position, which
   * clearAnimPhoto animates back to. Later touches never overwrite it.
   */
  private float mFirstY = -1;
  private float mFirstX = -1;
  /**
   * Two dp in pixels, used as a divisor that damps the pager's offset at the first and last page.
   */
  float mEdge;
  private float startX;
  private float startY;
  /**
   * True when the current photo was zoomed as a vertical drag started; a zoomed photo does not
   * start a dismiss drag.
   */
  private boolean mCurrentScale;
  private int mHeightScreen;
  private float mDismissThreshold;
  private int mWidth;
  /**
   * Set once a vertical drag on an unzoomed photo begins; while true every move makes the pager
   * follow the finger vertically.
   */
  private boolean isPhotoMoveY;

  /**
   * A page whose centre is this fraction of half the width or more from the centre is shrunk by
   * the full mShrinkAmount.
   */
  private float mShrinkDistance = 0.9f;
  private float mShrinkAmount = 0.25f;

  /**
   * Pager position minus raw touch position at ACTION_DOWN, so adding the current raw position
   * keeps the pager under the finger at the same offset.
   */
  float mDeltaY;
  float mDeltaX;

  public PreviewPhoto() {
  }

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   *
   * @return A new instance of fragment PreviewPhoto.
   */

  public static PreviewPhoto newInstance(ArrayList<String> items, int currentPos) {
    // The "items" and "pos" keys are the ones onCreate reads back.
    PreviewPhoto fragment = new PreviewPhoto();
    Bundle args = new Bundle();
    args.putStringArrayList("items", items);
    args.putInt("pos", currentPos);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Makes the dialog window fill the screen in both directions.
    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    return dialog;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs first so mDismissThreshold is set before any touch can be handled.
    getScreenOrientation(getActivity());
    setStyle(androidx.fragment.app.DialogFragment.STYLE_NO_TITLE, R.style.PhotoViewStyles);
      // Expects the arguments set by newInstance.
      urls = getArguments().getStringArrayList("items");
      mPos = getArguments().getInt("pos");
      // Screen height in pixels, the scale for the backdrop alpha formula in the touch listener.
      mHeightScreen = GetScreenXY.getHeight(getActivity());
  }

  @Override
  public void onStart() {
    Dialog dialog = getDialog();
    if (dialog != null) {
      Window window = dialog.getWindow();
      WindowManager.LayoutParams params = window.getAttributes();
      // The window is not dimmed; mMainLayout's alpha acts as the backdrop instead.
      params.dimAmount = 0.0f;
      params.width = WindowManager.LayoutParams.MATCH_PARENT;
      params.height = ViewGroup.LayoutParams.MATCH_PARENT;
      params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
      window.setAttributes(params);
    }
    super.onStart();
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.preview_photo, container, false);
    setCancelable(true);

    mCountLayout = view.findViewById(R.id.photo_items_back_count);
    mMainLayout = view.findViewById(R.id.preview_main);
    mMainLayout.setAlpha(DEFAULT_ALPHA);
    mClose = view.findViewById(R.id.close_preview);
    mShare = view.findViewById(R.id.share_button);
    mImageRecycle = view.findViewById(R.id.photo_recycle);
    mTitle = view.findViewById(R.id.title_photo);
    mToolbar = view.findViewById(R.id.container_toolbar_photo);
    mWidth = GetScreenXY.getWidth(getContext());
    // Read once per view creation; the insets listener uses this captured value.
    int orientation = getResources().getConfiguration().orientation;

    // From Lollipop the margins come from the dispatched window insets; older versions fall back
    // to the system dimension resources.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
        @Override
        public WindowInsetsCompat onApplyWindowInsets(final View v, final WindowInsetsCompat insets) {
          int statusBar = insets.getSystemWindowInsetTop();
          if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            // The margin is applied on the next layout pass, and the listener removes itself so it
            // runs once for each insets dispatch.
            mToolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                mToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mToolbar.getLayoutParams();
                params.setMargins(0, statusBar, 0, 0);
                mToolbar.setLayoutParams(params);
              }
            });
          } else {
            // The rotation tells which side the navigation bar sits on in landscape: ROTATION_90
            // takes the right inset as the right margin, and ROTATION_270 takes the left inset as
            // the left margin. Other rotations add no listener.
            switch (((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
              case Surface.ROTATION_90: // Landscape left
                mToolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                  @Override
                  public void onGlobalLayout() {
                    mToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mToolbar.getLayoutParams();
                    int navBar = insets.getSystemWindowInsetRight();
                    params.setMargins(0, statusBar, navBar, 0);
                    mToolbar.setLayoutParams(params);

                    // On API 28 and later, with a display cutout, the count layout's left margin
                    // is the height of the first cutout rectangle; otherwise it is 0.
                    RelativeLayout.LayoutParams countParams = (RelativeLayout.LayoutParams) mCountLayout.getLayoutParams();
                    int navBarCount = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                      if (insets.getDisplayCutout() != null) {
                        List<Rect> boundingRects = insets.getDisplayCutout().getBoundingRects();
                        navBarCount = boundingRects.get(0).height();
                      }
                    }

                    countParams.setMargins(navBarCount, 0, 0, 0);
                    mCountLayout.setLayoutParams(countParams);
                  }
                });
                break;

              case Surface.ROTATION_270: // Landscape right
                mToolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                  @Override
                  public void onGlobalLayout() {
                    mToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mToolbar.getLayoutParams();
                    int navBar = insets.getSystemWindowInsetLeft();
                    params.setMargins(navBar, statusBar, 0, 0);
                    mToolbar.setLayoutParams(params);

                    // In this rotation the count layout's margins are set to zero.
                    RelativeLayout.LayoutParams countParams = (RelativeLayout.LayoutParams) mCountLayout.getLayoutParams();
                    int navBarCount = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                      if (insets.getDisplayCutout() != null) {
                        List<Rect> boundingRects = insets.getDisplayCutout().getBoundingRects();
                        navBarCount = boundingRects.get(0).height();
                      }
                    }
                    countParams.setMargins(0, 0, 0, 0);
                    mCountLayout.setLayoutParams(countParams);
                  }
                });
                break;
            }
          }
          // Passes the insets on to the view's default handling and returns them unconsumed, so
          // children still receive them.
          ViewCompat.onApplyWindowInsets(v, insets);
          return insets;
        }
      });
    } else {
      if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
        mToolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            mToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mToolbar.getLayoutParams();
            // Uses the framework's status bar dimension, or 0 if the resource is not found.
            params.setMargins(0, getStatusBarHeight(), 0, 0);
            mToolbar.setLayoutParams(params);
          }
        });
      } else {
        switch (((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
          case Surface.ROTATION_90: // Landscape left
            mToolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                mToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mToolbar.getLayoutParams();
                params.setMargins(0, getStatusBarHeight(), getNavigationBarHeight(), 0);
                mToolbar.setLayoutParams(params);
              }
            });
            break;

          case Surface.ROTATION_270: // Landscape right
            mToolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                mToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mToolbar.getLayoutParams();
                params.setMargins(getNavigationBarHeight(), getStatusBarHeight(), 0, 0);
                mToolbar.setLayoutParams(params);
              }
            });
            break;
        }
      }
    }

    mClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismissAllowingStateLoss();
      }
    });

    mShare.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Shares the page currently on screen.
        if (urls.get(mPos) != null) shareItem(urls.get(mPos));
      }
    });

    // Restored values take precedence over the arguments read in onCreate.
    if (savedInstanceState != null) {
      urls = savedInstanceState.getStringArrayList("urls");
      mPos = savedInstanceState.getInt("pos");
      mFullScreen = savedInstanceState.getBoolean("full");
    }
    // Applies the current or restored mode without animation.
    toggleFullScreenMode(0);

    // For example mPos 2 in a list of 5 reads "3", the from string, then "5".
    mTitle.setText((mPos + 1) + " " + getString(R.string.from) + " " + String.valueOf(urls.size()));


    mAdapter = new PhotoAdapter(urls, new PhotoCallbacks() {
      @Override
      public void onSingleTapConfirmed() {
        // Each single tap flips the mode and animates the toolbar over 200 ms.
        mFullScreen = !mFullScreen;
        toggleFullScreenMode(200);
      }
    });

    mImageRecycle.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false) {
      @Override
      public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getOrientation() == HORIZONTAL) {
          int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
          float midpoint = getWidth() / 2.f;
          float d0 = 0.f;
          float d1 = mShrinkDistance * midpoint;
          float s0 = 1.f;
          float s1 = 1.f - mShrinkAmount;
          for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childMidpoint = (getDecoratedRight(child) + getDecoratedLeft(child)) / 2.f;
            float d = Math.min(d1, Math.abs(midpoint - childMidpoint));
            float scale = s0 + (s1 - s0) * (d - d0) / (d1 - d0);
            child.setScaleX(scale);
            child.setScaleY(scale);
          }
          return scrolled;
        }
        // Not reached with this horizontal manager; returning 0 reports no scroll.
        return 0;
      }

      @Override
      public boolean canScrollHorizontally() {
        // Horizontal paging stays blocked until clearAnimPhoto sets the flag again.
        if (!mScrollHorizontal) return mScrollHorizontal;
        return super.canScrollHorizontally();
      }
    });

    mEdge = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.getResources().getDisplayMetrics());

    mImageRecycle.setAdapter(mAdapter);
    // Passed to MyPageSnap; landscape uses half the portrait value.
    float snapDistance = 70.0f;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      snapDistance = 35.0f;
    } else {
      snapDistance = 70.0f;
    }

    startSnapHelper = new MyPageSnap(snapDistance);

    startSnapHelper.attachToRecyclerView(mImageRecycle);
    startSnapHelper.setSnapBlockCallback(new MyPageSnap.SnapBlockCallback() {
      @Override
      public void onBlockSnap(int snapPosition) {
        // When the snapped page changes, the page being left has its zoom animated back to 1
        // before mPos moves. isAdded guards getString and the view lookups after detach.
        if (isAdded()) {
          if (mPos != snapPosition) {
            PhotoViewHolder viewHolder = (PhotoViewHolder) mImageRecycle.findViewHolderForAdapterPosition(mPos);
            if (viewHolder != null) {
              PhotoView photoView = viewHolder.photo;
              if (photoView.getScale() != 1f) {
                photoView.setScale(1f, true);
              }
              mCurrentScale = false;
            }
          }
          mPos = snapPosition;
          mTitle.setText((mPos + 1) + " " + getString(R.string.from) + " " + String.valueOf(urls.size()));
        }
      }
    });

    mImageRecycle.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
    // Watches the pager's gestures without taking them: it returns false except for touches with
    // more than two pointers. Returning true claims the gesture, and the empty onTouchEvent then
    // drops its remaining events.
    RecyclerView.OnItemTouchListener mScrollListener = new RecyclerView.OnItemTouchListener() {
      @Override
      public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        int action = e.getActionMasked();

        if (e.getPointerCount() > 2) {
          // Three or more fingers reset the pager to rest and restore paging and zoom.
          clearAnimPhoto();
          return true;
        }

        switch (action) {

          case MotionEvent.ACTION_DOWN:
            // Records where this gesture began, plus the pager-to-finger offsets used to move the
            // pager.
            startX = e.getRawX();
            startY = e.getRawY();

            mBackdropAlpha = DEFAULT_ALPHA;
            mDeltaY = rv.getY() - e.getRawY();
            mDeltaX = rv.getX() - e.getRawX();

            if (mFirstY == -1) {
              mFirstY = rv.getY();
            }
            if (mFirstX == -1) {
              mFirstX = rv.getX();
            }
            break;

          case MotionEvent.ACTION_MOVE:
            // Both branches measure getY from zero. With the pager below, alpha = (1 − 2y/H) ×
            // 0.83, so for H = 2000 and y = 500: 500/2000 × 1.66 = 0.415, and alpha reaches 0 at y
            // = H/2. Above, y is negative and the same distance gives the same value. The min caps
            // the result at DEFAULT_ALPHA.
            if (rv.getY() > mFirstY) {
              mBackdropAlpha = Math.min(DEFAULT_ALPHA, (mHeightScreen - (rv.getY() + mHeightScreen / 2)) / mHeightScreen * 2 * DEFAULT_ALPHA);
              mMainLayout.setAlpha(mBackdropAlpha);
            } else {
              mBackdropAlpha = Math.min(DEFAULT_ALPHA, (mHeightScreen - (mHeightScreen / 2 - rv.getY())) / mHeightScreen * 2 * DEFAULT_ALPHA);
              mMainLayout.setAlpha(mBackdropAlpha);
            }

            float eventX = e.getRawX(); // Get pointer X position
            float eventY = e.getRawY(); // Get pointer Y position.

            // Deltas against the previous move event, since startX and startY are updated at the
            // end of each move.
            float deltaX = Math.abs(eventX - startX);
            float deltaY = Math.abs(eventY - startY);
            // A mostly horizontal drag only matters on the first or last page, where the pager is
            // shifted by a damped offset and pulling past the end disables paging.
            if (deltaX > deltaY) {
              if (rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                if (mPos == (urls.size() - 1)) {
                  // rawX + mDeltaX is where the finger would place the pager, divided by mEdge.
                  // With a rest X of 0, a 60 px pull and mEdge = 6 (density 3), the pager moves 10
                  // px.
                  rv.setX((e.getRawX() + mDeltaX) / mEdge);
                  if ((eventX - startX) < 0) {
                    // there is no next item left
                    mScrollHorizontal = false;
                  }
                }
                if (mPos == 0) {
                  rv.setX((e.getRawX() + mDeltaX) / mEdge);
                  if ((eventX - startX) > 0) {
                    // there is no prev item left
                    mScrollHorizontal = false;
                  }
                }
              }
            } else {
              // A mostly vertical move while the pager is not paging starts a dismiss drag only
              // for an unzoomed photo, and then turns zoom off. Paging is blocked in both cases.
              if (rv.getScrollState() != RecyclerView.SCROLL_STATE_DRAGGING) {
                if (mScrollHorizontal) {
                  if (getScale() != 1f) {
                    mCurrentScale = true;
                  } else {
                    mCurrentScale = false;
                  }
                  if (!mCurrentScale) {
                    isPhotoMoveY = true;
                    setZoomEnabled(false);
                  }
                }
                mScrollHorizontal = false;
              }
            }

            if (isPhotoMoveY) {
              rv.setY(e.getRawY() + mDeltaY);
            }

            startX = eventX;
            startY = eventY;
            break;

          case MotionEvent.ACTION_UP:
            // Snaps to the nearest page after 100 ms, then either dismisses, if the backdrop faded
            // below the threshold, or animates back to rest.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                startSnapHelper.snapToTargetExistingView();
              }
            }, 100);
            if (mBackdropAlpha < mDismissThreshold) {
              dismissAllowingStateLoss();
            } else {
              clearAnimPhoto();
            }
            break;

          case MotionEvent.ACTION_CANCEL:
            // A cancelled gesture is treated like a release: delayed snap, then dismiss or reset.
            Handler handler1 = new Handler();
            handler1.postDelayed(new Runnable() {
              @Override
              public void run() {
                startSnapHelper.snapToTargetExistingView();
              }
            }, 100);
            Log.e("Action_UP", "CANCEL");
            if (mBackdropAlpha < mDismissThreshold) {
              dismissAllowingStateLoss();
            } else {
              clearAnimPhoto();
            }
            break;
        }
        return false;
      }

      @Override
      public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
      }

      @Override
      public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

      }
    };
    mImageRecycle.addOnItemTouchListener(mScrollListener);

    // Opens on the requested page only on first creation, not after a restore.
    if (mPos != 0 && savedInstanceState == null) {
      mImageRecycle.scrollToPosition(mPos);
    }
    return view;
  }

  /**
   * Animates the pager back to the positions captured at the first touch over 200 ms, restores the
   * backdrop's look and re-enables paging and zoom. mBackdropAlpha is zeroed here, but the next
   * ACTION_DOWN sets it back before any check.
   */
  private void clearAnimPhoto() {
    ObjectAnimator animationY = ObjectAnimator.ofFloat(mImageRecycle, "y", mFirstY);
    ObjectAnimator animationX = ObjectAnimator.ofFloat(mImageRecycle, "x", mFirstX);
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(animationX, animationY);
    animatorSet.setDuration(200);
    animatorSet.start();
    mBackdropAlpha = 0;
    mMainLayout.setAlpha(DEFAULT_ALPHA);
    mScrollHorizontal = true;
    mCurrentScale = false;
    isPhotoMoveY = false;
    setZoomEnabled(true);
  }

   @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    // Keys match those read in onCreateView.
    super.onSaveInstanceState(outState);
    outState.putStringArrayList("urls", urls);
    outState.putBoolean("full", mFullScreen);
    outState.putInt("pos", mPos);
  }

  /**
   * Sets mDismissThreshold, the alpha below which a released drag dismisses. It reads the
   * orientation once, in onCreate.
   */
  private void getScreenOrientation(Activity activity) {
    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    int orientation = activity.getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
        mDismissThreshold = 0.48823527f;
      } else {
        mDismissThreshold = 0.48823527f;
      }
    }

    // In any other orientation mDismissThreshold keeps its default of 0, so a release dismisses
    // only once the computed alpha has gone negative, past half the screen height.
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
        mDismissThreshold = 0.415f;
      } else {
        mDismissThreshold = 0.415f;
      }
    }
  }

  private void shareItem(String url) {
    // Without write permission this only requests it, and the user has to tap share again. A
    // failed image load, or a failed write of the image file, does nothing.
    if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      RequestPermission.setWriteExternalPermission(getActivity());
    } else {

      Picasso.get().load(url).into(mShareTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
          // Writes the loaded bitmap to a file and opens a chooser with it; nothing is shown if no
          // URI could be made.
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("image/*");
          Uri backUri = getLocalBitmapUri(bitmap);
          if (backUri == null) return;
          intent.putExtra(Intent.EXTRA_STREAM, backUri);
          startActivity(Intent.createChooser(intent, "Share Image"));
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
      });
    }
  }

  /**
   * Saves the bitmap as a quality-100 JPEG in the public Downloads folder, under a name made
   * unique by the current time. From API 24 it returns a FileProvider content URI for the app's
   * provider authority, and earlier a file URI. An IOException is logged and null is returned.
   */
  private Uri getLocalBitmapUri(Bitmap bmp) {
    Uri bmpUri = null;
    try {
      File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "share_image_" + System.currentTimeMillis() + ".jpg");
      file.getParentFile().mkdirs();
      FileOutputStream out = new FileOutputStream(file);
      bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
      out.close();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        bmpUri = FileProvider.getUriForFile(getContext(), "com.norlavik.skins999.provider", file);
      } else {
        bmpUri = Uri.fromFile(file);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return bmpUri;
  }

  /**
   * Returns 1 when the snap helper is not set or the current page has no bound holder, so such
   * cases count as unzoomed.
   */
  private float getScale() {
    if (startSnapHelper != null) {
      PhotoViewHolder viewHolder = (PhotoViewHolder) mImageRecycle.findViewHolderForAdapterPosition(mPos);
      if (viewHolder != null) {
        return viewHolder.photo.getScale();
      }
    }
    return 1.0f;
  }

  public int getStatusBarHeight() {
    int result = 0;
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  /**
   * Framework navigation bar dimension, or 0 if the resource is not found.
   */
  public int getNavigationBarHeight() {
    int result = 0;
    int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  /**
   * Affects only the page at mPos; other pages keep their zoom setting.
   */
  private void setZoomEnabled(boolean b) {
    if (startSnapHelper != null) {
      PhotoViewHolder viewHolder = (PhotoViewHolder) mImageRecycle.findViewHolderForAdapterPosition(mPos);
      if (viewHolder != null) {
        PhotoView photoView = viewHolder.photo;
        photoView.setZoomable(b);
      }
    }
  }

  /**
   * Full-screen hides the toolbar and both system bars in immersive mode. Otherwise the toolbar
   * returns while the layout flags keep content drawn under the bars, which is why the toolbar
   * gets inset margins.
   */
  private void toggleFullScreenMode(long time) {
    if (mFullScreen) {
      mToolbar.animate().alpha(0).setDuration(time);
      getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_IMMERSIVE
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    } else {
      mToolbar.animate().alpha(1).setDuration(time);
      getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
  }
}
