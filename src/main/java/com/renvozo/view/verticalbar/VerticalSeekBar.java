/*
 * SeekBar turned on its side. Measurement swaps the width and height specs and results, drawing
 * rotates the canvas a quarter turn, and size changes are passed on swapped, so SeekBar's
 * horizontal logic runs along the vertical axis. Touches bypass SeekBar's own handling and map the
 * y position to progress, with the top at max. onTouchEvent calls the stored listener's start and
 * stop callbacks and keeps a tracking flag that subclasses read through isTracking.
 */
package com.renvozo.view.verticalbar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener userListener;

    /**
     * True from ACTION_DOWN or ACTION_MOVE until ACTION_UP; other actions leave it unchanged.
     */
    private boolean tracking = false;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 判断是否跟踪
     *
     * @return 是否跟踪触摸事件
     */
    public boolean isTracking() {
        return tracking;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 degrees and shifting by the height maps SeekBar's horizontal drawing
        // onto the vertical view; the canvas is not restored afterwards.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);

        super.onDraw(canvas);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a 40 x 400 spec is measured by SeekBar as 400 wide and 40 tall, then swapped
        // back to 40 x 400.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        int progress;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;

                // Example: max 100, height 400 and y 100 give 100 - 25 = 75. A touch at the top
                // gives max and one at the bottom gives 0, and setProgress clamps values from
                // touches outside the bar.
                progress = getMax()
                        - (int) (getMax() * event.getY() / getHeight());
                setProgress(progress);

                if (userListener != null) {
                    userListener.onStartTrackingTouch(this);
                }
                break;

            case MotionEvent.ACTION_UP:
                tracking = false;

                progress = getMax()
                        - (int) (getMax() * event.getY() / getHeight());
                setProgress(progress);

                if (userListener != null) {
                    userListener.onStopTrackingTouch(this);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                tracking = true;
                progress = getMax()
                        - (int) (getMax() * event.getY() / getHeight());
                setProgress(progress);
                break;
        }
        // Consumes every event while enabled so the whole drag arrives here; a disabled bar
        // returns false and ignores the event.
        return true;
    }

    /**
     * 设置触摸监听器
     *
     * @param l 触摸监听器对象
     */
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        super.setOnSeekBarChangeListener(l);
        // Kept because onTouchEvent calls onStartTrackingTouch and onStopTrackingTouch itself
        // instead of relying on SeekBar.
        userListener = l;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-running onSizeChanged with the current size passes the swapped dimensions to SeekBar
        // again, so the track and thumb are laid out for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
