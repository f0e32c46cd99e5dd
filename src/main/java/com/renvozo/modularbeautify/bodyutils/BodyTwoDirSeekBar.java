/*
 * Draws a seek bar whose midpoint stands for zero. Progress above max/2 paints a line from the
 * centre to the right, and progress below it paints a line to the left, with a short vertical mark
 * at the centre and the stock thumb drawn on top. onProgressChanged turns each progress value into
 * a direction state and a distance ratio. onDraw then combines those with the view size from
 * onSizeChanged and the dp sizes from init to get line coordinates. The bar registers itself as
 * the SeekBar listener and passes every callback on to the listener given to
 * setOnSeekBarChangeListener.
 */
package com.renvozo.modularbeautify.bodyutils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

import logging.Logger2;

/**
 * 双向显示进度控件
 */
public class BodyTwoDirSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = BodyTwoDirSeekBar.class.getSimpleName();

    /**
     * Direction markers for progressState. They are only compared with each other.
     */
    private static final int PROG_INCR = 65536;
    private static final int PROG_DECR = 65537;
    private static final int PROG_UNSET = 65538;

    /**
     * Background colour used while the bar is disabled; see setEnabled.
     */
    public static final int DISABLED_BG_COLOR = Color.parseColor("#E8E8E8");

    public static final int DEFAULT_BG_COLOR = Color.parseColor("#D4D4D4");
    public static final int DEFAULT_PROGRESS_COLOR = Color.parseColor("#FD4965");

    /**
     * 默认线条宽度
     */
    private float seekBarWidth = 5;
    private Paint bgPaint;

    private Paint progressPaint;
    private int bgColor = DEFAULT_BG_COLOR;
    //progress 颜色
    private int progressColor = DEFAULT_PROGRESS_COLOR;

    /**
     * progress状态
     */
    private int progressState = PROG_UNSET;

    /**
     * Length in pixels cut from the outer end of the progress line. A line shorter than half of it
     * is not drawn.
     */
    private int progressOffset;
    //控件的高宽
    private int viewWidth;
    private int viewHeight;

    private RectF thumbRect;
    private Paint thumbPaint;
    private int thumbRadius;
    Drawable thumbDrawable;
    private int thumbWidth;
    /**
     * left margin
     */
    private int paddingStart;
    /**
     * right margin
     */
    private int paddingEnd;

    /**
     * Width of the track between the paddings, set in onSizeChanged. It is zero until the first
     * layout.
     */
    private int trackLength;

    /**
     * Distance of the progress from the centre as a fraction of max, ranging from 0 to 0.5.
     */
    private float progressRatio;

    /**
     * The caller's listener. It receives every callback after this bar has updated its own state.
     */
    private OnSeekBarChangeListener userSeekBarListener;


    public BodyTwoDirSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BodyTwoDirSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        //dp -> px
        thumbRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());

        bgPaint = new Paint();
        bgPaint.setColor(bgColor);
        // An alpha of 204 out of 255 is 80% opacity.
        bgPaint.setAlpha(204);
        bgPaint.setStrokeWidth(seekBarWidth);
        bgPaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setStrokeWidth(seekBarWidth);
        progressPaint.setAntiAlias(true);

        thumbPaint = new Paint();
        thumbPaint.setColor(progressColor);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setAntiAlias(true);

        //left_pad
        paddingStart = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        //right_pad
        paddingEnd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

        thumbWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());

        progressOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

        // super is needed here because the override below only stores the listener. Registering
        // this bar through it would make onProgressChanged call itself.
        super.setOnSeekBarChangeListener(this);
    }


    private void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        progressPaint.setColor(progressColor);
    }

    public Drawable getSeekBarThumb() {
        return thumbDrawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //draw bg
        canvas.drawLine(paddingStart, viewHeight / 2, viewWidth - paddingEnd, viewHeight / 2, bgPaint);
        //draw progress
        progressPaint.setColor(progressColor);
        switch (progressState) {
            case PROG_INCR:
                // Example at 1 px per dp, with width 400, max 100 and progress 80: trackLength is
                // 370 and the ratio is 0.3, so the length of 111 passes the 10 px minimum, and the
                // line runs from 202.5 to (int)(111 + 200) - 10 = 301.
                if (trackLength * progressRatio >= progressOffset / 2) {
                    // Both directions start half a stroke width off the centre: to the right here,
                    // and to the left in the case below.
                    float startX = (viewWidth + seekBarWidth) / 2.0F;
                    canvas.drawLine(startX, viewHeight / 2, (int) (trackLength * progressRatio + viewWidth / 2) - progressOffset / 2, viewHeight / 2, progressPaint);
                }
                break;
            case PROG_DECR:
                if (trackLength * progressRatio >= progressOffset / 2) {
                    float startX = (viewWidth - seekBarWidth) / 2.0F;
                    // Mirror of the increase case. The end point is the centre minus the length,
                    // moved back toward the centre by progressOffset/2.
                    canvas.drawLine(startX, viewHeight / 2, (int) (viewWidth / 2 - trackLength * progressRatio) + progressOffset / 2, viewHeight / 2, progressPaint);
                }
                break;
            case PROG_UNSET:
                break;
        }

        //draw center mark
        if (thumbRect == null) {
            thumbRect = new RectF();
        }
        thumbPaint.setColor(progressColor);
        thumbRect.set(viewWidth / 2 - thumbRadius, viewHeight / 2 - 3 * thumbRadius, viewWidth / 2 + thumbRadius, viewHeight / 2 + 3 * thumbRadius);
        // Drawn before super.onDraw, so the stock thumb is painted over the lines and the centre
        // mark.
        canvas.drawRoundRect(thumbRect, thumbRadius, thumbRadius, thumbPaint);

        //draw thumb
        super.onDraw(canvas);

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Logger2.log(TAG, "onProgressChanged: " + progress + " ;fromUser: " + fromUser);
        // getMax()/2 uses integer division, so with an odd max of 101 the centre is 50, and
        // progress 50 gives PROG_UNSET.
        if (progress - getMax() / 2 > 0) {
            progressState = PROG_INCR;
        } else if (progress - getMax() / 2 < 0) {
            progressState = PROG_DECR;
        } else {
            progressState = PROG_UNSET;
        }
        // Example with max 100: progress 80 gives |80 - 50| / 100 = 0.3 with PROG_INCR, and
        // progress 0 gives 0.5 with PROG_DECR.
        progressRatio = Math.abs(1.0f * (progress - getMax() / 2) / getMax());
        // postInvalidate queues a redraw and may be called off the UI thread.
        postInvalidate();
        if (userSeekBarListener != null) {
            userSeekBarListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (userSeekBarListener != null) {
            userSeekBarListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (userSeekBarListener != null) {
            userSeekBarListener.onStopTrackingTouch(seekBar);
        }
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        bgPaint.setColor(bgColor);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling replaces any colour set through setBgColor, and enabling restores it from the
        // bgColor field.
        if (enabled) {
            bgPaint.setColor(bgColor);
        } else {
            bgPaint.setColor(DISABLED_BG_COLOR);
        }
        super.setEnabled(enabled);
    }

    /**
     * 传递用户自定义SeekBarChangeListener
     */
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        this.userSeekBarListener = l;
    }

    /**
     * 线条宽度
     */
    public void setSeekBarWidth(float width) {
        // Updates both paints at once. The start offset in onDraw also reads this width.
        this.seekBarWidth = width;
        bgPaint.setStrokeWidth(width);
        progressPaint.setStrokeWidth(width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // With 15dp paddings at 1 px per dp, a 400 px wide view has a 370 px track.
        trackLength = w - paddingStart - paddingEnd;
        this.invalidate();
    }

    @Override
    public void setThumb(Drawable thumb) {
        // Kept so that getSeekBarThumb can return the drawable that was last set.
        this.thumbDrawable = thumb;
        super.setThumb(thumb);
    }
}
