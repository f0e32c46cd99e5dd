/*
 * Lets the user drag a child of this layout sideways and, on release, settles it either back to
 * the left padding edge or out to the right padding edge. Both touch entry points feed the same
 * ViewDragHelper, whose callback clamps the child's left edge and picks the settle target.
 * Settling is animated frame by frame: onViewReleased starts it and invalidates, and computeScroll
 * keeps advancing it and requesting redraws until the helper reports it is done. Only a settle to
 * the right end notifies the single DragReleaseListener.
 */
package com.renvozo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.customview.widget.ViewDragHelper;

import com.renvozo.pug.core.PugLog;

/**
 * 广告滑动栏，可以对包含的子布局进行横向滑动操作
 */
public class AdDragableLayout extends ConstraintLayout {

    /**
     * Created in both constructors, so it exists before any touch event or computeScroll call can
     * reach it.
     */
    private ViewDragHelper dragHelper;

    /**
     * Single listener; a later setCallback replaces it and null turns notification off.
     */
    private DragReleaseListener releaseListener;

    public AdDragableLayout(@NonNull final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initDragHelper();
    }

    public AdDragableLayout(@NonNull Context context, @Nullable final AttributeSet attrs,
                            final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDragHelper();
    }

    private void initDragHelper() {
        // tryCaptureView below returns true, so whichever child is under the finger can be
        // captured and dragged.
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public int clampViewPositionHorizontal(final View child, final int left, final int dx) {
                PugLog.recordLevel1("AdDragableLayout", "left=" + left + "; dx=" + dx);
                int left2 = getPaddingLeft();

                // Keeps the child's left edge between the left padding and the inner right edge,
                // e.g. width 1080 with no padding: left=-30 gives 0 and left=1200 gives 1080, so
                // at the far end the child sits fully past the visible area.
                return Math.min(Math.max(left, left2), getWidth() - getPaddingRight());
            }

            @Override
            public int getViewHorizontalDragRange(final View child) {
                PugLog.recordLevel1("AdDragableLayout", "getViewHorizontalDragRange");
                // Any positive value marks children as horizontally draggable for the helper's
                // interception checks; only its being nonzero is relied on here.
                return 1;
            }

            @Override
            public void onViewReleased(final View releasedChild, final float xvel,
                                       final float yvel) {
                super.onViewReleased(releasedChild, xvel, yvel);

                PugLog.recordLevel1("AdDragableLayout",
                        "onViewReleased, xvel=" + xvel + "; yvel=" + yvel);

                int childWidth = releasedChild.getWidth();
                int widths = getWidth();
                int start = getPaddingLeft();
                int end = getWidth() - getPaddingRight();
                // The choice looks only at position, not fling speed: with width 1080, a child
                // left edge of 539 goes back to the start, while 540 goes to the end.
                if (releasedChild.getLeft() < (widths / 2)) {
                    // 滑动距离未到一半，返回原位
                    dragHelper.settleCapturedViewAt(start, 0);
                } else {
                    // 滑到右侧并通知回调
                    dragHelper.settleCapturedViewAt(end, 0);

                    // Fires as soon as the finger lifts, before the settle animation has finished.
                    if (releaseListener != null) {
                        releaseListener.onReleased();
                    }
                }
                // Starts the redraw cycle that makes computeScroll drive the settle.
                invalidate();
            }

            @Override
            public boolean tryCaptureView(final View child, final int pointerId) {
                PugLog.recordLevel1("AdDragableLayout",
                        "tryCaptureView, left=" + child.getLeft() + "; top=" + child.getTop());
                return true;
            }
        });
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // continueSettling(true) moves the captured child one step; another invalidate is needed
        // for each remaining step.
        if (dragHelper != null && dragHelper.continueSettling(true)) {
            invalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Consuming every event keeps the whole gesture, including moves and the final up, flowing
        // into the helper.
        return true;
    }

    public interface DragReleaseListener {
        void onReleased();
    }

    public void setCallback(final DragReleaseListener listener) {
        releaseListener = listener;
    }
}
