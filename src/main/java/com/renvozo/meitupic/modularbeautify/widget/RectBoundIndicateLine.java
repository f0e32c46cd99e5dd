/*
 * Positions a LinearLayout through its margin layout params so that its centre lands on a given
 * coordinate. setOffsetLeft, setOffsetTop and setOffsetBottom subtract half the measured size
 * before storing a margin. getOffsetLeft and getOffsetTop add that half back, so a set followed by
 * a get returns the same centre. The view also holds a Rect and an int type that callers set and
 * read, and it forwards every size change to an optional listener. The offset methods need the
 * view to be measured and to have MarginLayoutParams before they are called.
 */
package com.renvozo.meitupic.modularbeautify.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 矩形框的侧边指示线
 *
 */
public class RectBoundIndicateLine extends LinearLayout {
    /**
     * 矩形边界
     */
    private Rect rect;
    /**
     * 缓存的布局参数
     */
    private ViewGroup.MarginLayoutParams marginLayoutParams;
    /**
     * 矩形边框左偏移
     */
    private int defaultLeftOffset;
    /**
     * 矩形边框上偏移
     */
    private int defaultTopOffset;
    /**
     * 指示线类型，竖向布局为3，横向布局为1
     */
    private int type;
    /**
     * 大小改变的监听
     */
    private SizeChangeListener sizeChangeListener;

    public RectBoundIndicateLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        rect = new Rect(0, 0, 0, 0);
        defaultTopOffset = 0;
        defaultLeftOffset = 0;
        // LinearLayout's constructor has already read the orientation from attrs at this point, so
        // a vertical line starts with type 3 and a horizontal one with type 1.
        type = getOrientation() != HORIZONTAL ? 3 : 1;
    }

    /**
     * The first non-null params are cached and reused by every offset getter and setter. The cast
     * requires the parent to supply MarginLayoutParams.
     */
    private ViewGroup.MarginLayoutParams getMarginLayoutParams() {
        if (marginLayoutParams == null) {
            marginLayoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        }
        return marginLayoutParams;
    }

    public void setRect(int left, int top, int right, int bottom) {
        rect.set(left, top, right, bottom);
    }

    public int getDefaultLeftOffset() {
        return defaultLeftOffset;
    }

    public int getDefaultTopOffset() {
        return defaultTopOffset;
    }

    /**
     * Returns the horizontal centre: a leftMargin of 90 with a measured width of 20 gives 100.
     * This is the inverse of setOffsetLeft.
     */
    public int getOffsetLeft() {
        return getMarginLayoutParams().leftMargin + getMeasuredWidth() / 2;
    }

    /**
     * Returns the vertical centre as topMargin plus half the measured height, mirroring
     * setOffsetTop.
     */
    public int getOffsetTop() {
        return getMarginLayoutParams().topMargin + getMeasuredHeight() / 2;
    }

    public Rect getRect() {
        return rect;
    }

    public int getType() {
        return type;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangeListener != null) {
            sizeChangeListener.onSizeChanged(this, w, h, oldw, oldh);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setDefaultLeftOffset(int leftOffset) {
        defaultLeftOffset = leftOffset;
    }

    public void setDefaultTopOffset(int topOffset) {
        defaultTopOffset = topOffset;
    }

    public void setOffsetBottom(int bottom) {
        ViewGroup.MarginLayoutParams layoutParams = getMarginLayoutParams();
        // A bottom of 200 with a measured height of 30 stores a bottomMargin of 185. The stored
        // margin is bottom minus half the height.
        layoutParams.bottomMargin = bottom - getMeasuredHeight() / 2;
        // Setting the params again makes the parent lay the view out at the new margin. Editing
        // the cached object alone would not move it.
        setLayoutParams(layoutParams);
        invalidate();
    }

    public void setOffsetLeft(int left) {
        ViewGroup.MarginLayoutParams layoutParams = getMarginLayoutParams();
        // A centre x of 100 with a measured width of 20 stores a leftMargin of 90. An unmeasured
        // view, with width 0, uses the value unchanged.
        layoutParams.leftMargin = left - getMeasuredWidth() / 2;
        setLayoutParams(layoutParams);
        invalidate();
    }

    public void setOffsetTop(int top) {
        ViewGroup.MarginLayoutParams layoutParams = getMarginLayoutParams();
        layoutParams.topMargin = top - getMeasuredHeight() / 2;
        setLayoutParams(layoutParams);
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        // The pressed state is pushed to the children only when it actually changes, so repeated
        // calls with the same value leave them alone.
        if (isPressed() != pressed) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                getChildAt(i).setPressed(pressed);
            }
        }
        super.setPressed(pressed);
    }

    public void setSizeChangeListener(SizeChangeListener sizeChangeListener) {
        this.sizeChangeListener = sizeChangeListener;
    }

    public void setType(int type) {
        // The type is stored only when it differs from the current one. Nothing is redrawn or
        // relaid out here.
        if (this.type != type) {
            this.type = type;
        }
    }

    public interface SizeChangeListener {
        /**
         * 大小改变的回调方法
         * @param changeView 大小改变的view
         * @param w 当前宽
         * @param h 当前高
         * @param oldW 旧宽
         * @param oldH 旧高
         */
        void onSizeChanged(RectBoundIndicateLine changeView, int w, int h, int oldW, int oldH);
    }

}
