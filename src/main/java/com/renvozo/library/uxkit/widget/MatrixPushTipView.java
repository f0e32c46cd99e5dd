/*
 * Makes a tip panel draggable by scrolling its parent rather than the view itself. A mostly
 * horizontal leftward drag starts a 1000 ms Scroller animation that scrolls the parent by the
 * visible width. computeScroll advances that animation each frame and reports onSlideOutFinished
 * at its end. Vertical drags scroll the parent with the finger until an edge check stops them, and
 * a press that moves at most 5 px on each axis counts as a tap.
 */
package com.renvozo.library.uxkit.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * 功能：Tip View<br/>
 * 功能：处理提示滑动出去、上下滑动事件透传，无法左右滑动
 */
public class MatrixPushTipView extends RelativeLayout {

    //点击事件监听器
    private MatrixPushTipListener listener;

    //滑动过程中的值
    private float lastRawX = 0F;
    private float lastRawY = 0F;

    //手指 Down 和 Up 时的位置
    private float downRawX = 0F;
    private float downRawY = 0F;
    private float upRawX = 0F;
    private float upRawY = 0F;

    //用于滑动效果的Scroller
    private Scroller scroller;

    //是否正在上下滑动，禁止同时左右滑动
    private boolean isVerticalScrolling = false;

    //是否正在滑动出去
    private boolean isSlidingOut = false;

    public MatrixPushTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller(context);
    }

    public MatrixPushTipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScroller(context);
    }

    /**
     * 初始化Scroller
     *
     * @param context 上下文
     */
    private void initScroller(Context context) {
        scroller = new Scroller(context);
    }

    /**
     * True when dragging down and the view's top, measured against the parent's scroll, has
     * reached the parent height minus this view's height, so its bottom touches the parent's
     * bottom.
     */
    private boolean isAtBottomEdge(int deltaY) {
        int targetBottomY = ((View) getParent()).getHeight() - getHeight();

        //当前已经滑过的距离
        int currScrolledY = ((int) (getY() + -(((View) getParent()).getScrollY())));

        return (deltaY > 0 && currScrolledY >= targetBottomY);
    }

    /**
     * True when dragging up and the view's scrolled top is at or above its own height; for
     * example, a 200 px tall view stops rising once its top is at 200 px.
     */
    private boolean isAtTopEdge(int deltaY) {
        int targetTopY = getHeight();

        int currScrolledY = (int) (getY() - (((View) getParent()).getScrollY()));

        return (deltaY < 0 && currScrolledY <= targetTopY);
    }

    @Override
    public void computeScroll() {
        //Animation 的效果逻辑
        if (scroller.computeScrollOffset()) {
            // Reports the end once the scroller's x reaches its final x during a slide-out; the
            // parent is still scrolled to that last position below.
            if (scroller.getCurrX() == scroller.getFinalX() && isSlidingOut) {
                //该动画结束
                if (listener != null) {
                    listener.onSlideOutFinished();
                }
            }
            //没有结束的动画，则继续滚动
            ((View) (getParent())).scrollTo(scroller.getCurrX(), ((View) getParent()).getScrollY());
            //触发下一次动画绘制
            invalidate();
        }
        super.computeScroll();
    }

    /**
     * 滚动属性动画Animation
     *
     * @param dx 在X方向的移动距离
     * @param dy 在Y方向的的移动距离
     */
    public void smoothScrollBy(int dx, int dy) {

        //从上一个点，滚动到下一个点
        //设置mScroller的滚动偏移量
        scroller.startScroll(scroller.getFinalX(), scroller.getFinalY(), dx, dy, 1000);

        invalidate();//这句代码，导致computeScroll方法在合适的时机被调用
    }

    public void smoothScrollTo(int destX, int destY) {
        // Turns an absolute target into an offset from the scroller's last target: with a final x
        // of 0 and destX 720, dx is 720.
        int offsetX = destX - scroller.getFinalX();
        int offsetY = destY - scroller.getFinalY();
        smoothScrollBy(offsetX, offsetY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once a slide-out has begun, every touch is consumed without any action.
        if (isSlidingOut) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float currRawX = event.getRawX();
                final float currRawY = event.getRawY();

                //计算出手指随动的X、Y的偏移量
                int deltaX = (int) (currRawX - lastRawX);
                int deltaY = (int) (currRawY - lastRawY);

                //开始滑动时，计算滑动的是横向 V 纵向
                if (Math.abs(deltaX) > Math.abs(deltaY) && deltaX < 0 && !isVerticalScrolling) {
                    final Rect visibleRect = new Rect();
                    this.getLocalVisibleRect(visibleRect);
                    final int width = visibleRect.width();

                    if (scroller != null) {
                        isSlidingOut = true;
                        //向左边滑动
                        smoothScrollTo(width, 0);
                    }
                } else if (Math.abs(deltaY) > 0) {
                    // A drag down scrolls the parent by -deltaY, so its content follows the
                    // finger; the edge checks stop movement past the parent's bottom and above the
                    // top limit.
                    if (!isAtBottomEdge(deltaY) && !isAtTopEdge(deltaY)) {//要滚动的距离在与不应该有的差距范围内
                        isVerticalScrolling = true;
                        ((View) (getParent())).scrollBy(0, -deltaY);
                    }
                }

                lastRawX = currRawX;
                lastRawY = currRawY;

                break;
            case MotionEvent.ACTION_CANCEL:
                isVerticalScrolling = false;
                break;
            case MotionEvent.ACTION_UP:
                upRawX = event.getRawX();
                upRawY = event.getRawY();

                // Counts as a tap only if the finger lifts within 5 px of where it went down on
                // both axes, wherever it moved in between.
                if (Math.abs(downRawX - upRawX) <= 5) {
                    if (Math.abs(downRawY - upRawY) <= 5) {
                        if (listener != null) {
                            listener.onTipClicked();
                        }
                    }
                }

                // Clearing the flag lets the next gesture slide out horizontally again.
                isVerticalScrolling = false;
                break;
        }
        return true;
    }

    /**
     * Tip 点击事件
     */
    public interface MatrixPushTipListener {
        void onTipClicked();

        void onSlideOutFinished();
    }

    public void setOnMatrixPushTipClickListener(MatrixPushTipListener listener) {
        this.listener = listener;
    }
}
