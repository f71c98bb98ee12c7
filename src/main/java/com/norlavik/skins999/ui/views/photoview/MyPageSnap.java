package com.norlavik.skins999.ui.views.photoview;

import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps the list one page at a time. The speed is the time in ms the snap takes per inch, so a
 * smaller value snaps faster. The SnapBlockCallback hears the page the list has settled on.
 */
public class MyPageSnap extends PagerSnapHelper {

    public interface SnapBlockCallback {
        void onBlockSnap(int position);
    }

    private final float mSpeed;
    private RecyclerView mRecyclerView;
    private SnapBlockCallback mSnapBlockCallback;

    public MyPageSnap(float speed) {
        mSpeed = speed;
    }

    public void setSnapBlockCallback(SnapBlockCallback callback) {
        mSnapBlockCallback = callback;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                    // The helper's own listener may have just started the snap; only a page that
                    // needs no more scrolling has been settled on.
                    if (newState != RecyclerView.SCROLL_STATE_IDLE || mSnapBlockCallback == null)
                        return;
                    View snapView = findSnapView(rv.getLayoutManager());
                    if (snapView == null) return;
                    int[] distance = calculateDistanceToFinalSnap(rv.getLayoutManager(), snapView);
                    if (distance[0] == 0 && distance[1] == 0)
                        mSnapBlockCallback.onBlockSnap(rv.getChildAdapterPosition(snapView));
                }
            });
        }
    }

    /**
     * Scrolls to the page nearest the centre, for example after a drag that paging ignored.
     */
    public void snapToTargetExistingView() {
        if (mRecyclerView == null) return;
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager == null) return;
        View snapView = findSnapView(layoutManager);
        if (snapView == null) return;
        int[] distance = calculateDistanceToFinalSnap(layoutManager, snapView);
        if (distance[0] != 0 || distance[1] != 0)
            mRecyclerView.smoothScrollBy(distance[0], distance[1]);
    }

    @Override
    protected RecyclerView.SmoothScroller createScroller(@NonNull RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) return null;
        return new LinearSmoothScroller(mRecyclerView.getContext()) {
            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {
                int[] distance = calculateDistanceToFinalSnap(layoutManager, targetView);
                int time = calculateTimeForDeceleration(Math.max(Math.abs(distance[0]), Math.abs(distance[1])));
                if (time > 0)
                    action.update(distance[0], distance[1], time, mDecelerateInterpolator);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return mSpeed / displayMetrics.densityDpi;
            }
        };
    }
}
