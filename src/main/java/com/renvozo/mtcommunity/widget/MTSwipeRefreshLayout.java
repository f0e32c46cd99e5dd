package com.renvozo.mtcommunity.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The community's pull-to-refresh container: the platform's swipe refresh with the time the
 * current refresh started, so subclasses can keep the spinner up for a minimum time.
 */
public class MTSwipeRefreshLayout extends SwipeRefreshLayout {

    private long mStartRefreshTime;

    /** Told how far an over-pull at the top would move the spinner; it may take that pull. */
    public interface MoveSpinnerConsumedListener {
        /** consumed[0]: the pull distance in px; what is left in it moves the spinner. */
        void onMoveSpinnerConsumed(float[] consumed);
    }

    private MoveSpinnerConsumedListener moveSpinnerConsumedListener;

    public MTSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MTSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** True while the refresh spinner is shown. */
    public boolean isRefreshState() {
        return isRefreshing();
    }

    public long getMStartRefreshTime() {
        return mStartRefreshTime;
    }

    public void setMStartRefreshTime(long startRefreshTime) {
        mStartRefreshTime = startRefreshTime;
    }

    /** Shows the spinner without a pull, as the start of a refresh. */
    public void showRefreshing() {
        mStartRefreshTime = System.currentTimeMillis();
        setRefreshing(true);
    }

    /** Stops the spinner and drops the refresh listener, for a page going away. */
    public void release() {
        setRefreshing(false);
        setOnRefreshListener(null);
    }

    public MoveSpinnerConsumedListener getMoveSpinnerConsumedListener() {
        return moveSpinnerConsumedListener;
    }

    public void setMoveSpinnerConsumedListener(MoveSpinnerConsumedListener listener) {
        moveSpinnerConsumedListener = listener;
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        if (moveSpinnerConsumedListener != null && dyUnconsumed < 0 && !canChildScrollUp()) {
            float[] consumed = {-dyUnconsumed};
            moveSpinnerConsumedListener.onMoveSpinnerConsumed(consumed);
            dyUnconsumed = -(int) consumed[0];
        }
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }
}
