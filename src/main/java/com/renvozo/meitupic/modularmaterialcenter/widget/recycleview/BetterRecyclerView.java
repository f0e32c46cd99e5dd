/*
 * Extends RecyclerView so that it intercepts a move only after the tracked pointer has passed the
 * touch slop along an axis the layout manager can scroll, leaving smaller or off-axis moves to
 * child views. Down and pointer-down events record the pointer id and a rounded start point, and
 * each move is measured against that point. setScrollingTouchSlop keeps the local slop in step
 * with the slop set on the parent class.
 */
package com.renvozo.meitupic.modularmaterialcenter.widget.recycleview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.Nullable;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewConfigurationCompat;
import androidx.recyclerview.widget.RecyclerView;

public class BetterRecyclerView extends RecyclerView {

    private int touchSlop;
    private int activePointerId = -1;

    private int initialX;

    private int initialY;

    public BetterRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BetterRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = MotionEventCompat.getActionMasked(ev);
        int pointerIndex = MotionEventCompat.getActionIndex(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                // Adding 0.5 before the int cast rounds a non-negative coordinate to the nearest
                // pixel, so 10.6 becomes 11.
                initialX = (int) (ev.getX() + 0.5f);
                initialY = (int) (ev.getY() + 0.5f);
                return super.onInterceptTouchEvent(ev);

            case MotionEvent.ACTION_POINTER_DOWN:
                // A newly pressed finger becomes the tracked pointer and resets the start point,
                // so the slop is then measured from where that finger landed.
                activePointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
                initialX = (int) (MotionEventCompat.getX(ev, pointerIndex) + 0.5f);
                initialY = (int) (MotionEventCompat.getY(ev, pointerIndex) + 0.5f);
                return super.onInterceptTouchEvent(ev);


            case MotionEvent.ACTION_MOVE:
                final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                // findPointerIndex gives a negative index when the tracked pointer is not in this
                // event, and the move is then not intercepted.
                if (activePointerIndex < 0) {
                    return false;
                }
                final int moveX = (int) (MotionEventCompat.getX(ev, activePointerIndex) + 0.5f);
                final int moveY = (int) (MotionEventCompat.getY(ev, activePointerIndex) + 0.5f);
                if (getScrollState() != SCROLL_STATE_DRAGGING) {
                    final int dx = moveX - initialX;
                    final int dy = moveY - initialY;
                    final boolean canScrollHorizontally = getLayoutManager().canScrollHorizontally();
                    final boolean canScrollVertically = getLayoutManager().canScrollVertically();
                    boolean startScroll = false;
                    // With both axes scrollable, either axis past the slop starts a scroll. With
                    // only horizontal scrolling, dx must also be at least dy: dx 20 and dy 30 does
                    // not intercept even when 20 exceeds the slop.
                    if (canScrollHorizontally && Math.abs(dx) > touchSlop && (Math.abs(dx) >= Math.abs(dy) || canScrollVertically)) {
                        startScroll = true;
                    }
                    if (canScrollVertically && Math.abs(dy) > touchSlop && (Math.abs(dy) >= Math.abs(dx) || canScrollHorizontally)) {
                        startScroll = true;
                    }
                    if (startScroll) {
                        return super.onInterceptTouchEvent(ev);
                    }
                    return false;
                } else {
                    // Once the list is already dragging, the parent class decides as usual.
                    return super.onInterceptTouchEvent(ev);
                }


            case MotionEvent.ACTION_UP:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setScrollingTouchSlop(int slopConstant) {
        // Only the default and paging constants change the local slop; any other value leaves it
        // as it was.
        super.setScrollingTouchSlop(slopConstant);
        final ViewConfiguration vc = ViewConfiguration.get(getContext());
        switch (slopConstant) {
            case TOUCH_SLOP_DEFAULT:
                touchSlop = vc.getScaledTouchSlop();
                break;

            case TOUCH_SLOP_PAGING:
                touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(vc);
                break;
            default:
                break;
        }
    }
}
