package com.norlavik.skins999.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Fast scroller beside a vertical list: dragging the handle moves the list in proportion to the
 * finger's height and shows a bubble with the text for the position reached. When the list
 * scrolls by itself, the handle follows it.
 */
public class RecyclerViewFastScroller extends LinearLayout {

    public interface BubbleTextGetter {
        String getTextToShowInBubble(int position);

        void whenActionStart();

        void whenActionEnd();
    }

    private TextView mBubble;
    private View mHandle;
    private RecyclerView mRecyclerView;
    private BubbleTextGetter mBubbleTextGetter;

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            followList();
        }
    };

    public RecyclerViewFastScroller(Context context) {
        this(context, null);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
    }

    /**
     * Inflates the layout into this view; the bubble stays hidden until a drag starts, and the
     * handle's background is tinted with the colour.
     */
    public void setViewsToUse(@LayoutRes int layoutResId, @IdRes int bubbleResId, @IdRes int handleResId, int colour) {
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
        mBubble = findViewById(bubbleResId);
        mBubble.setVisibility(INVISIBLE);
        mHandle = findViewById(handleResId);
        ViewCompat.setBackgroundTintList(mHandle, ColorStateList.valueOf(colour));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mRecyclerView.addOnScrollListener(mScrollListener);
    }

    public void setActions(BubbleTextGetter bubbleTextGetter) {
        mBubbleTextGetter = bubbleTextGetter;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mRecyclerView != null)
            followList();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touches left of the handle (where the hidden bubble sits) go through.
                if (event.getX() < mHandle.getX())
                    return false;
                mHandle.setSelected(true);
                mBubble.setVisibility(VISIBLE);
                mBubbleTextGetter.whenActionStart();
                // falls through: the touch point also moves the list
            case MotionEvent.ACTION_MOVE:
                float proportion = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
                setHandlePosition(proportion);
                // Example: 100 items and the finger at 0.5 of the height give position 50.
                int count = mRecyclerView.getAdapter().getItemCount();
                int position = Math.min(count - 1, (int) (proportion * count));
                ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
                mBubble.setText(mBubbleTextGetter.getTextToShowInBubble(position));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mHandle.setSelected(false);
                mBubble.setVisibility(INVISIBLE);
                mBubbleTextGetter.whenActionEnd();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The handle is selected while it is dragged; the list then follows the handle, not the
     * other way round.
     */
    private void followList() {
        if (mHandle.isSelected())
            return;
        int range = mRecyclerView.computeVerticalScrollRange() - mRecyclerView.computeVerticalScrollExtent();
        setHandlePosition(range <= 0 ? 0f : (float) mRecyclerView.computeVerticalScrollOffset() / range);
    }

    private void setHandlePosition(float proportion) {
        float handleY = proportion * (getHeight() - mHandle.getHeight());
        mHandle.setY(handleY);
        float bubbleY = handleY + (mHandle.getHeight() - mBubble.getHeight()) / 2f;
        mBubble.setY(Math.max(0f, Math.min(getHeight() - mBubble.getHeight(), bubbleY)));
    }
}
