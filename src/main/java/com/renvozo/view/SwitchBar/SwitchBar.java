/*
 * Horizontal strip of child views that keeps one selected child centered at half the screen width,
 * and slides the strip to center another child when it is tapped, flung toward or chosen in code.
 * onMeasure measures the children and computes leftOffset so the current child is centered.
 * onLayout places the children left to right from that offset until the first selection is
 * requested. scrollToItem records the new current and previous index, notifies the listener and
 * starts a shared 0-to-1 animator whose frames scroll the contents; onAnimationEnd resets the
 * scroll and moves each child by the same distance. Public positions pass through toSelectIndex
 * and toNotifyIndex, which swap 0 and 1.
 */
package com.renvozo.view.SwitchBar;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import display.DensityUtils;

public class SwitchBar extends ViewGroup implements ValueAnimator.AnimatorUpdateListener,
        Animator.AnimatorListener {

    /**
     * Receives selection events: onSelectionStarted and onSelectionFinished bracket each scroll
     * animation, while onItemSelected and onItemChanged fire from scrollToItem only when the
     * current item actually changes.
     */
    public interface OnItemSelectedListener {
        /**
        * 选中项改变时回调
        *
        * @param isClickOrFling    由调用方传入的标志
        */
        void onItemChanged(View view, boolean isClickOrFling);

        /**
         * 结束移动回调
         */
        void onSelectionFinished();

        /**
         * Receives the index after toNotifyIndex, not the raw child index, and only when
         * scrollToItem was called with notify set to true.
         */
        void onItemSelected(int position);

        /**
         * 开始移动时回调
         */
        void onSelectionStarted();
    }

    /**
     * Bound to each child by setOnItemSelectedListener; a tap scrolls to that child's index,
     * notifies, and passes true to onItemChanged.
     */
    private class ItemClickListener implements OnClickListener {
        private int position;

        public ItemClickListener(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            scrollToItem(position, true, true);
        }
    }

    /**
     * Turns a mainly horizontal fling into a one-step move. A swipe ending left of downX selects
     * the next child and one ending right of it selects the previous child; nothing happens at
     * either end. The direction uses downX recorded in onInterceptTouchEvent rather than e1.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                if (downX - e2.getX() > 0 && currentItem != getChildCount() - 1) {
                    scrollToItem(currentItem + 1, true, true);
                } else if (downX - e2.getX() < 0 && currentItem != 0) {
                    scrollToItem(currentItem - 1, true, true);
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    private OnItemSelectedListener itemSelectedListener;

    private int currentItem;
    private int defaultItem;
    /**
     * Index that was current before the last change; returnToLastItem scrolls back to it, and it
     * is saved with the state.
     */
    private int lastIndex;
    /**
     * Decides in onLayout whether each child's own horizontal padding or the bar's padding is
     * added to the child's edges.
     */
    private boolean useChildPadding;
    /**
     * Set in onMeasure so that laying the children out from this offset centers the current item.
     */
    private int leftOffset;
    private boolean touchEnabled;


    /**
     * Center x of the target child, computed when a scroll starts and read by every animation
     * frame and by onAnimationEnd.
     */
    private int itemOffset;
    /**
     * Set on the first animation frame and cleared at the end; while it is true, scrollToItem only
     * sets itemSelected and returns.
     */
    private boolean animating = false;
    /**
     * Once any scroll has been requested, onLayout stops positioning children, so later positions
     * come only from onAnimationEnd shifting them.
     */
    private boolean itemSelected;
    /**
     * Half the screen width, used in the bar's own coordinates as the target center for the
     * selected item.
     */
    private int centerX;
    private float downX;
    private PointF downPoint;

    /**
     * Shared animator that drives every scroll; its value runs from 0 to 1 and scales the distance
     * itemOffset - centerX.
     */
    private ValueAnimator scrollAnimator = ValueAnimator.ofFloat(0f, 1f);

    private GestureDetector gestureDetector;

    private ViewConfiguration viewConfig;

    public SwitchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        currentItem = 0;
        defaultItem = 0;
        lastIndex = 0;
        touchEnabled = true;
        itemSelected = false;
        scrollAnimator.addUpdateListener(this);
        scrollAnimator.addListener(this);
        viewConfig = ViewConfiguration.get(context);
        gestureDetector = new GestureDetector(context, new GestureListener());
        downPoint = new PointF();
        centerX = DensityUtils.getScreenWidth() / 2;
    }

    /**
     * Straight-line distance from the ACTION_DOWN point, compared with the touch slop to decide
     * when a move becomes a swipe.
     */
    private double getTouchDistance(MotionEvent event) {
        float dx = Math.abs(downPoint.x - event.getX());
        float dy = Math.abs(downPoint.y - event.getY());
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Sums the measured widths of the children before position, then adds the first child's
     * current left edge and half the target's width; margins are not counted. Example: widths 100,
     * 120 and 80 with the first child at left 10 give 100 + 120 + 10 + 40 = 270 for position 2.
     * Needs measured children and a valid position.
     */
    private int getItemCenter(int position) {
        View view = getChildAt(position);
        int left = 0;
        for (int i = 0; i < position; i++) {
            left += getChildAt(i).getMeasuredWidth();
        }
        return left + getChildAt(0).getLeft() + view.getMeasuredWidth() / 2;
    }

    /**
     * Positions at or past the child count fall back to 0. Only the index changes here; the next
     * measure and layout pass centers that child.
     */
    private void setDefaultItem(int position) {
        if (position >= getChildCount()) {
            defaultItem = 0;
        } else {
            defaultItem = position;
        }

        currentItem = defaultItem;
    }

    /**
     * Moves back to lastIndex without calling onItemSelected; the notify argument only becomes the
     * flag passed to onItemChanged.
     */
    public void returnToLastItem(boolean notify) {
        scrollToItem(lastIndex, false, notify);
    }

    /**
     * Gives children declared in XML MarginLayoutParams, which onMeasure and onLayout cast to
     * without checking.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * 恢复状态
     */
    public void restoreState(Bundle savedInstance) {
        // A missing key reads as 0, so a bundle without these entries selects the first child.
        if (savedInstance != null) {
            currentItem = savedInstance.getInt("SwitchBar_mCurrentItem");
            lastIndex = savedInstance.getInt("SwitchBar_mLastIndex");
        }
    }

    /**
     * 保存状态
     */
    public void saveState(Bundle outState) {
        // These keys must match the ones read in restoreState.
        outState.putInt("SwitchBar_mCurrentItem", currentItem);
        outState.putInt("SwitchBar_mLastIndex", lastIndex);
    }

    /**
     * 移动到指定位置
     *
     * @param position 移动的位置
     * @param notify   是否需要通知
     */
    public void selectItem(int position, boolean notify) {
        // Callers use the swapped numbering of toSelectIndex. The notify flag is passed on, and
        // onItemChanged always receives true.
        position = toSelectIndex(position);
        scrollToItem(position, notify, true);
    }

    /**
     * 移动到指定位置
     *
     * @param currentItem 移动的位置
     * @param notify      是否需要通知
     * @param clicking    回调 onItemChanged 时传入的标志
     */
    public void scrollToItem(int currentItem, boolean notify, boolean clicking) {
        // Set even while an animation is running; from now on onLayout no longer repositions the
        // children.
        itemSelected = true;
        if (animating) {
            return;
        }
        // Computed before currentItem changes, from the children's current positions, so the
        // animation knows how far the target is from centerX.
        itemOffset = getItemCenter(currentItem);
        boolean changed = this.currentItem != currentItem;
        if (changed) {
            // lastIndex moves only on a real change, so reselecting the current item keeps the
            // earlier previous index.
            lastIndex = this.currentItem;
            this.currentItem = currentItem;
        }
        if (itemSelectedListener != null && changed) {
            if (notify) {
                itemSelectedListener.onItemSelected(toNotifyIndex(this.currentItem));
            }
            itemSelectedListener.onItemChanged(getChildAt(this.currentItem), clicking);
        }

        // If the target is already at the center no animation runs, so onSelectionStarted and
        // onSelectionFinished are not called.
        if (itemOffset != centerX) {
            scrollAnimator.start();
        }
    }

    public void setUseChildPadding(boolean userPadding) {
        useChildPadding = userPadding;
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Undoes the animated scroll and moves each child by the same distance instead, so the
        // shift stays without a scroll offset. Example: itemOffset 700 and centerX 540 scroll to
        // 160 during the animation, then every child moves 160 px left.
        scrollTo(0, 0);
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            view.setLeft(centerX - itemOffset + view.getLeft());
            view.setRight(centerX - itemOffset + view.getRight());
        }

        if (itemSelectedListener != null) {
            itemSelectedListener.onSelectionFinished();
        }

        // Cleared last, so a scrollToItem call made from onSelectionFinished still returns early.
        animating = false;
    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

    @Override
    public void onAnimationStart(Animator animator) {
        if (itemSelectedListener != null) {
            itemSelectedListener.onSelectionStarted();
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The frame value (0 to 1) times (itemOffset - centerX) gives the scroll position, which
        // ends with the target centered.
        animating = true;
        float value = (float) valueAnimator.getAnimatedValue();
        scrollTo((int) ((itemOffset - centerX) * value), 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled, every event is intercepted so children get no clicks, and onTouchEvent
        // then consumes the events.
        if (!touchEnabled) {
            return true;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Down is never intercepted so a child can still receive its click; the point is
                // kept for the slop check and the fling direction.
                downX = ev.getX();
                downPoint.set(ev.getX(), ev.getY());
                return false;

            case MotionEvent.ACTION_MOVE:
                // Past the touch slop the gesture is taken from the child and routed through
                // onTouchEvent to the gesture detector.
                if (getTouchDistance(ev) > viewConfig.getScaledTouchSlop()) {
                    return true;
                }
                return false;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // After the first selection, children keep the positions set by onAnimationEnd instead of
        // being laid out again.
        if (itemSelected) {
            return;
        }
        int totalLength = 0;
        int totalMarginLength = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children are placed left to right from leftOffset, each one after the widths and
            // left and right margins of the children before it.
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            if (useChildPadding) {
                // The child's own left and right padding are added to its edges instead of the
                // bar's padding.
                int left = leftOffset + totalLength + lp.leftMargin + totalMarginLength + child.getPaddingLeft();
                int top = lp.topMargin + getPaddingTop();
                child.layout(left,
                        top,
                        left + child.getMeasuredWidth()
                                + child.getPaddingRight(),
                        child.getMeasuredHeight()
                                + lp.topMargin
                                + lp.bottomMargin
                                + getPaddingTop()
                                + getPaddingBottom());
            } else {
                // The bar's left padding shifts every child, and the bar's right padding widens
                // each child past its measured width.
                int left = leftOffset + totalLength + lp.leftMargin + totalMarginLength + getPaddingLeft();
                int top = lp.topMargin + getPaddingTop();
                child.layout(left,
                        top,
                        left + child.getMeasuredWidth()
                                + getPaddingRight(),
                        child.getMeasuredHeight()
                                + lp.topMargin
                                + lp.bottomMargin
                                + getPaddingTop()
                                + getPaddingBottom());
            }

            // The running totals are updated after placement, so they cover only the children
            // before the next one.
            totalMarginLength += lp.leftMargin + lp.rightMargin;
            totalLength += child.getMeasuredWidth();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children must be measured first because getItemCenter below reads their measured widths.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int leftMarginLength = 0;
        int rightMarginLength = 0;
        int lastMarginRight = 0;
        // Sums the left and right margins of children 0 to currentItem and keeps the current
        // child's right margin apart, so rightMarginLength - lastMarginRight covers only the
        // earlier children. Children up to currentItem must exist.
        for (int i = 0; i <= currentItem; i++) {
            MarginLayoutParams params = (MarginLayoutParams) getChildAt(i).getLayoutParams();
            leftMarginLength += params.leftMargin;
            lastMarginRight = params.rightMargin;
            rightMarginLength += lastMarginRight;
        }

        // With AT_MOST the height becomes the tallest child plus its vertical margins; otherwise
        // the spec size is used. Padding is added in both cases.
        if (heightMode == MeasureSpec.AT_MOST) {
            int maxHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                maxHeight = childHeight >= maxHeight ? childHeight : maxHeight;
            }
            heightSize = maxHeight;
        }

        setMeasuredDimension(widthSize, heightSize + getPaddingTop() + getPaddingBottom());

        // With useChildPadding false, onLayout adds back exactly these margins and the bar's left
        // padding, so the current child's left edge lands at centerX minus half its width and the
        // child is centered. leftOffset keeps its old value when the item is already centered.
        itemOffset = getItemCenter(currentItem);
        if (itemOffset != centerX) {
            leftOffset = centerX - itemOffset
                    + getChildAt(0).getLeft()
                    - leftMarginLength
                    + rightMarginLength
                    - lastMarginRight
                    - getPaddingLeft();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return true;
        }
        // Returning true keeps the whole gesture coming here so the detector can see the fling.
        gestureDetector.onTouchEvent(event);

        return true;
    }

    /**
     * Same 0/1 swap as toSelectIndex, except that 3 is also kept; any other value selects 0.
     */
    public void setDefaultState(int pos) {
        switch (pos) {
            case 0:
                pos = 1;
                break;
            case 1:
                pos = 0;
                break;
            case 2:
                pos = 2;
                break;
            case 3:
                pos = 3;
                break;
            default:
                pos = 0;
                break;
        }

        setDefaultItem(pos);
    }

    @Override
    public void setEnabled(boolean enabled) {
        touchEnabled = enabled;
        super.setEnabled(enabled);
    }

    /**
     * Attaches click listeners only to the children present now, replacing any click listeners
     * they already had.
     */
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        itemSelectedListener = listener;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setOnClickListener(new ItemClickListener(i));
        }
    }

    /**
     * Swaps 0 and 1, keeps 2 and maps anything else to 0. toNotifyIndex applies the same mapping,
     * so 0, 1 and 2 convert back to their original values.
     */
    public int toSelectIndex(int position) {
        switch (position) {
            case 0:
                position = 1;
                break;
            case 1:
                position = 0;
                break;
            case 2:
                position = 2;
                break;
            default:
                position = 0;
                break;
        }
        return position;
    }

    public int toNotifyIndex(int position) {
        switch (position) {
            case 0:
                position = 1;
                break;
            case 1:
                position = 0;
                break;
            case 2:
                position = 2;
                break;
            default:
                position = 0;
                break;
        }
        return position;
    }
}
