/*
 * Turns raw touch events into a drag of one child: processTouchEvent must receive every event of
 * the gesture, starting with ACTION_DOWN, which picks the topmost child under the finger and asks
 * the callback to capture it. Moves of the capturing pointer are turned into clamped offsets of
 * that view, and up or cancel hands it back with its speed. The captured view, its pointer id, the
 * last finger position, the velocity tracker and the down-pointer mask are the state carried
 * between events, and up or cancel resets all of it.
 */
package drag;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

/**
 * Drags a child of a view group with the finger: the callback picks the child, clamps where it
 * may go and hears where it went and when it was let go (with the finger's speed).
 */
public class DragHelper {

    /** Decides what is dragged and where it may go. */
    public abstract static class Callback {
        /**
         * Asked only on ACTION_DOWN, for the child under the first finger; returning true makes
         * that child and pointer the drag target until up or cancel. Extra fingers are never
         * offered.
         */
        public abstract boolean tryCaptureView(View child, int pointerId);

        public void onViewCaptured(View capturedChild, int activePointerId) {
        }

        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
        }

        public void onViewReleased(View releasedChild, float xVel, float yVel) {
        }

        /**
         * The default returns the current left, so the requested move is undone: left 40 and dx 10
         * give 40, and the view does not move horizontally unless this is overridden.
         */
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return child.getLeft();
        }

        /**
         * The same default for the vertical axis: the view keeps its top unless this is
         * overridden.
         */
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }
    }

    private final ViewGroup parent;
    private final Callback callback;
    /**
     * Upper bound, in pixels per second, for the speeds reported on release.
     */
    private final int maxVelocity;
    @Nullable
    private View captured;
    /**
     * Holds -1 while nothing is captured; moves are then skipped because captured is null too.
     */
    private int pointerId = -1;
    /** One bit per pointer id that is down, as the events handed in tell. */
    private int downPointers;
    /**
     * The finger position of the last handled down or move; each move's delta is measured from it.
     */
    private float lastX;
    private float lastY;
    @Nullable
    private VelocityTracker velocityTracker;

    public DragHelper(Context context, ViewGroup parent, Callback callback) {
        this.parent = parent;
        this.callback = callback;
        this.maxVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
    }

    /** The topmost child of the parent under the point, or null. */
    @Nullable
    public View findTopChildUnder(int x, int y) {
        // Walks from the last child to the first, so a child drawn later (on top) wins where
        // children overlap.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            // Bounds are half-open in parent coordinates: a child spanning 0 to 100 takes x = 99
            // but not x = 100.
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    /** Whether the pointer went down and has not gone up yet. */
    public boolean isPointerDown(int pointerId) {
        return (downPointers & (1 << pointerId)) != 0;
    }

    @Nullable
    public View getCapturedView() {
        return captured;
    }

    public void processTouchEvent(MotionEvent ev) {
        // Obtained lazily and recycled on up or cancel, so each gesture measures speed only from
        // its own events.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                int id = ev.getPointerId(0);
                // Down starts a new gesture, so the mask is replaced rather than OR-ed, dropping
                // bits left from an earlier one.
                downPointers = 1 << id;
                View child = findTopChildUnder((int) ev.getX(), (int) ev.getY());
                lastX = ev.getX();
                lastY = ev.getY();
                if (child != null && callback.tryCaptureView(child, id)) {
                    captured = child;
                    pointerId = id;
                    callback.onViewCaptured(child, id);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Only the captured pointer drags; moves of other fingers, or with nothing
                // captured, change nothing, not even lastX and lastY.
                int index = ev.findPointerIndex(pointerId);
                if (captured == null || index < 0) {
                    break;
                }
                float x = ev.getX(index);
                float y = ev.getY(index);
                // Deltas are truncated toward zero: a finger moving from 10.0 to 13.7 gives dx 3.
                int dx = (int) (x - lastX);
                int dy = (int) (y - lastY);
                View child = captured;
                int left = callback.clampViewPositionHorizontal(child, child.getLeft() + dx, dx);
                int top = callback.clampViewPositionVertical(child, child.getTop() + dy, dy);
                // The offset applied is what the callback allowed, not the raw delta: left 40, dx
                // 25 and a clamp at 50 move the view by 10.
                int movedX = left - child.getLeft();
                int movedY = top - child.getTop();
                if (movedX != 0) {
                    child.offsetLeftAndRight(movedX);
                }
                if (movedY != 0) {
                    child.offsetTopAndBottom(movedY);
                }
                // The callback hears only real moves, with the clamped position and the offsets
                // actually applied.
                if (movedX != 0 || movedY != 0) {
                    callback.onViewPositionChanged(child, left, top, movedX, movedY);
                }
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                View child = captured;
                float xVel = 0;
                float yVel = 0;
                // Only a lift reports speed; a cancel releases the view with zero velocity.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Units of 1000 give pixels per second, capped at the fling maximum.
                    velocityTracker.computeCurrentVelocity(1000, maxVelocity);
                    xVel = velocityTracker.getXVelocity(pointerId);
                    yVel = velocityTracker.getYVelocity(pointerId);
                }
                // State is cleared before onViewReleased, so the callback sees nothing captured.
                captured = null;
                pointerId = -1;
                downPointers = 0;
                velocityTracker.recycle();
                velocityTracker = null;
                if (child != null) {
                    callback.onViewReleased(child, xVel, yVel);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                // Extra fingers are only recorded in the mask for isPointerDown; they never take
                // over the drag.
                downPointers |= 1 << ev.getPointerId(ev.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                downPointers &= ~(1 << ev.getPointerId(ev.getActionIndex()));
                break;
            default:
                break;
        }
    }
}
