/*
 * Lets the user drag children of a parent view by hand. The parent forwards its touch events:
 * shouldInterceptTouchEvent returns true once a captured child has moved past the touch slop, and
 * processTouchEvent moves that child by each move's delta, limited by the callback's clamps. Down
 * picks the top visible child under the finger and asks the callback to capture it. Up releases it
 * with the measured velocity, while cancel releases it with zero velocity. State lasts from one
 * down to the next.
 */
package com.renvozo.app.text.pic.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Drags the children of a parent view with the finger: the child under a down event is captured
 * when the callback accepts it, every move offsets it by what the callback's clamps allow, and up
 * or cancel releases it with the finger's velocity.
 */
class CacheConfig {

    /** Decides which child may be dragged, where it may go, and hears its capture and release. */
    abstract static class VideoPhotoCompressorCompanion {

        /**
         * Returning false leaves the child under the finger uncaptured, so the whole gesture moves
         * nothing.
         */
        public abstract boolean tryCaptureView(@NonNull View child, int pointerId);

        public void onViewCaptured(@NonNull View capturedChild, int activePointerId) {
        }

        /**
         * By default the current left is returned, so a child cannot move sideways unless this is
         * overridden.
         */
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            return child.getLeft();
        }

        /**
         * By default the current top is returned, so vertical moves are blocked unless this is
         * overridden.
         */
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            return child.getTop();
        }

        public void onViewReleased(@NonNull View releasedChild, float xVelocity, float yVelocity) {
        }

        /** Told after a move has put the child at left/top, moved by dx/dy. */
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
        }
    }

    private final ViewGroup parent;
    private final VideoPhotoCompressorCompanion callback;
    private final int touchSlop;
    private final int maxVelocity;
    private VelocityTracker velocityTracker;
    private View capturedView;
    /**
     * -1 means no pointer is being tracked.
     */
    private int activePointerId = -1;
    /**
     * The down point is used only for the slop check.
     */
    private float downX;
    private float downY;
    /**
     * The last handled point; each move's delta is measured from it.
     */
    private float lastX;
    private float lastY;
    private boolean dragging;

    /**
     * The slop and the maximum fling speed are read once, scaled for this screen's density.
     */
    CacheConfig(Context context, ViewGroup forParent, VideoPhotoCompressorCompanion cb) {
        parent = forParent;
        callback = cb;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        maxVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /** The top-most visible child of the parent under the point, or null. */
    @Nullable
    public View findTopChildUnder(int x, int y) {
        // Goes from the last child to the first, because the later child is drawn on top.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            // Left and top edges count as inside, right and bottom edges don't; invisible and gone
            // children are skipped.
            if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    /** True once a captured child is being dragged, so the parent takes the rest of the gesture. */
    public boolean shouldInterceptTouchEvent(MotionEvent ev) {
        // Every event goes to the velocity tracker, whatever action it is.
        track(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging starts only once the captured pointer has gone beyond the touch slop
                // from the down point.
                if (capturedView != null && !dragging && pastSlop(ev)) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The gesture ended before any drag began, so the state is dropped without a
                // release callback.
                cancel();
                break;
            default:
                break;
        }
        return dragging;
    }

    public void processTouchEvent(MotionEvent ev) {
        track(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (capturedView == null) {
                    break;
                }
                // The captured pointer can leave the event in a multi-touch gesture; such moves
                // are ignored.
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                float x = ev.getX(index);
                float y = ev.getY(index);
                // Once dragging starts, the flag stays set until the gesture ends.
                dragging = dragging || pastSlop(ev);
                int dx = (int) (x - lastX);
                int dy = (int) (y - lastY);
                // Clamps get the proposed position. Example: left 100, dx 5, clamp returns 100, so
                // movedX is 0, the child stays put and no callback is made.
                int left = callback.clampViewPositionHorizontal(capturedView, capturedView.getLeft() + dx, dx);
                int top = callback.clampViewPositionVertical(capturedView, capturedView.getTop() + dy, dy);
                // The real offset is what the clamp allowed, not the raw finger delta.
                int movedX = left - capturedView.getLeft();
                int movedY = top - capturedView.getTop();
                capturedView.offsetLeftAndRight(movedX);
                capturedView.offsetTopAndBottom(movedY);
                if (movedX != 0 || movedY != 0) {
                    callback.onViewPositionChanged(capturedView, left, top, movedX, movedY);
                }
                // Updated even when the clamp blocked the move, so the blocked distance is not
                // applied on a later move.
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                release();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (capturedView != null) {
                    // A cancelled gesture still releases the captured child, but with zero
                    // velocity.
                    callback.onViewReleased(capturedView, 0f, 0f);
                }
                cancel();
                break;
            default:
                break;
        }
    }

    /** Drops the captured child and the gesture's state without telling the callback. */
    public void cancel() {
        capturedView = null;
        activePointerId = -1;
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void onDown(MotionEvent ev) {
        cancel();
        // cancel recycled the tracker, so the down event is added again to a new tracker.
        track(ev);
        downX = lastX = ev.getX();
        downY = lastY = ev.getY();
        int pointerId = ev.getPointerId(0);
        View child = findTopChildUnder((int) downX, (int) downY);
        if (child != null && callback.tryCaptureView(child, pointerId)) {
            capturedView = child;
            activePointerId = pointerId;
            callback.onViewCaptured(child, pointerId);
        }
    }

    private void release() {
        if (capturedView != null) {
            float xVelocity = 0f;
            float yVelocity = 0f;
            if (velocityTracker != null) {
                // Velocity in pixels per second, capped at the system maximum fling speed in
                // either direction.
                velocityTracker.computeCurrentVelocity(1000, maxVelocity);
                xVelocity = velocityTracker.getXVelocity(activePointerId);
                yVelocity = velocityTracker.getYVelocity(activePointerId);
            }
            callback.onViewReleased(capturedView, xVelocity, yVelocity);
        }
        // Ends the gesture in every case, whether a child was captured or not.
        cancel();
    }

    private boolean pastSlop(MotionEvent ev) {
        int index = ev.findPointerIndex(activePointerId);
        if (index < 0) {
            return false;
        }
        float dx = ev.getX(index) - downX;
        float dy = ev.getY(index) - downY;
        // Compares squared lengths to avoid a square root. Example: slop 8 and a move of 6,6 gives
        // 72 > 64, which is past the slop.
        return dx * dx + dy * dy > touchSlop * touchSlop;
    }

    private void track(MotionEvent ev) {
        if (velocityTracker == null) {
            // Made lazily, because cancel frees the tracker after every gesture.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }
}
