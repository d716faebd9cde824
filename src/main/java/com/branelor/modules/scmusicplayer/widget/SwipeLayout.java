/*
 * Frame layout that turns horizontal drags into a slide of its topmost child, the content, in the
 * configured direction. onInterceptTouchEvent records the touch start and claims the gesture once
 * it passes the touch slop and moves more sideways than vertically. onTouchEvent then moves the
 * content, reports the sticky edge once per drag, and on release either resets or clamps. The
 * listener hears the start, the sticky edge and the clamp, and reset() restores the rest position
 * and state.
 */
package com.branelor.modules.scmusicplayer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.branelor.modules.scmusicplayer.R;

/**
 * A row whose last child (the row's content) slides sideways over the children beneath it, the
 * way that scmusicplayer_swipeDirection names. Let go before the sticky edge (a third of the
 * width) it slides back; past it the swipe clamps, and it is a full swipe past two thirds.
 */
public class SwipeLayout extends FrameLayout {

    public interface OnSwipeListener {
        void onBeginSwipe(SwipeLayout layout, boolean fullSwipe);

        void onSwipeClamp(SwipeLayout layout, boolean fullSwipe);

        void onLeftStickyEdge(SwipeLayout layout, boolean fullSwipe);

        void onRightStickyEdge(SwipeLayout layout, boolean fullSwipe);
    }

    private final int touchSlop;
    /** -1 slides to the left, 1 to the right. */
    private final int direction;
    private OnSwipeListener listener;
    private float downX;
    private float downY;
    private boolean dragging;
    private boolean pastStickyEdge;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeLayout);
        // Without the attribute the direction defaults to -1, a leftward slide.
        direction = a.getInt(R.styleable.SwipeLayout_scmusicplayer_swipeDirection, -1);
        a.recycle();
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.listener = listener;
    }

    /** Brings the row back. */
    public void reset() {
        dragging = false;
        pastStickyEdge = false;
        View content = content();
        if (content != null) {
            content.setTranslationX(0);
        }
    }

    private View content() {
        // The last child is drawn on top, so it is the part that slides; with no children there is
        // nothing to move and touch handling gives up.
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /** How far the row has gone the swipe's way, in pixels. */
    private float offset(MotionEvent event) {
        // The distance is multiplied by direction so movement the swipe's way is positive, then
        // clamped to 0..width: dragging back past the start gives 0, not a negative slide.
        return Math.max(0, Math.min(getWidth(), (event.getX() - downX) * direction));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = (event.getX() - downX) * direction;
                // A drag needs both more than the touch slop the swipe's way and more sideways
                // than vertical travel; a mostly vertical drag leaves scrolling to the parent
                // list.
                if (!dragging && dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    pastStickyEdge = false;
                    // Keeps the parent, such as a RecyclerView, from taking the rest of the
                    // gesture as a scroll.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (listener != null) {
                        listener.onBeginSwipe(this, false);
                    }
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View content = content();
        if (content == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down keeps the following moves coming here when no child takes the
                // touch.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return onInterceptTouchEvent(event);
                }
                float offset = offset(event);
                content.setTranslationX(offset * direction);
                // With a 300 px row the sticky edge sits at 100 px; pastStickyEdge makes the
                // callback fire only once per drag.
                if (!pastStickyEdge && offset >= getWidth() / 3f) {
                    pastStickyEdge = true;
                    if (listener != null) {
                        if (direction < 0) {
                            listener.onLeftStickyEdge(this, false);
                        } else {
                            listener.onRightStickyEdge(this, false);
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                float released = offset(event);
                // Example with width 300: a release at 90 springs back; at 150 it clamps to 100
                // and reports false; at 250 it slides the full 300 and reports a full swipe.
                if (released < getWidth() / 3f) {
                    reset();
                } else {
                    boolean fullSwipe = released >= getWidth() * 2 / 3f;
                    content.setTranslationX((fullSwipe ? getWidth() : getWidth() / 3f) * direction);
                    if (listener != null) {
                        listener.onSwipeClamp(this, fullSwipe);
                    }
                }
                return true;
        }
        return false;
    }
}
