/*
 * Draws a SeekBar whose coloured fill runs either from the left edge (one-way) or outward from the
 * horizontal centre (two-way), chosen by seekBarType. The view registers itself as the base
 * SeekBar's listener, so each progress change goes through updateProgressState, which stores
 * direction and progressRatio and posts a redraw, before reaching the caller's listener.
 * onSizeChanged supplies viewWidth, viewHeight and trackWidth. onDraw combines these with
 * progressRatio to place the fill, then lets the base draw and, in two-way mode, paints a centre
 * marker on top.
 */
package com.renvozo.library.uxkit.widget;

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

public class MulDirSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = MulDirSeekBar.class.getSimpleName();
    public static final int ENABLED_BG_COLOR = Color.parseColor("#D4D4D4");
    public static final int DISABLED_BG_COLOR = Color.parseColor("#E8E8E8");
    public static final int DEFAULT_PROGRESS_COLOR = Color.parseColor("#FD4965");
    //进度条画笔
    private Paint bgPaint, progressPaint;
    //维护进度，单向进度时为绝对值，双向时相对于seekbar的中点
    private float progressRatio;
    /**
     * Starts idle, so a two-way bar draws no fill until the first progress update sets a
     * direction.
     */
    private int direction = IDEL;
    //进度条宽度
    private float strokeWidth = 5f;
    //背景颜色
    private int bgColor = ENABLED_BG_COLOR;
    //进度颜色, 初始为默认颜色
    private int progressColor = DEFAULT_PROGRESS_COLOR;
    //中点小球颜色, 初始为默认颜色
    private int centerColor = DEFAULT_PROGRESS_COLOR;
    //进度类型, 单项为seekBarType==0，双向为seekBarType!=0
    private int seekBarType = 0;
    //从左往右
    private static final int LEFTTORIGHT = 65536;
    //从右往左
    private static final int RIGHTTOLEFT = 65537;
    //不动
    private static final int IDEL = 65538;

    /**
     * Zero until onSizeChanged runs; onDraw reads them to find the vertical centre and the bar
     * midpoint.
     */
    private int viewWidth, viewHeight;
    //进度轨道的起始margin和终结margin
    private int startMargin, endMargin;
    //进度轨道的宽度
    private int trackWidth;

    /**
     * Width in pixels (20dp) of a gap at the progress position: fills shorter than half of it are
     * skipped, and longer fills stop half of it short of that position.
     */
    private int markerWidth;

    //最后一次更新的进度值
    private int lastProgress;

    /**
     * 是否绘制灰色的轨道
     */
    private boolean drawHairlineBg = true;

    private CenterPointType centerPointType = CenterPointType.NORMAL;

    /**
     * NORMAL draws a small rounded rectangle at the bar's midpoint; POINT draws a circle of the
     * same height there.
     */
    public enum CenterPointType {
        NORMAL,
        POINT
    }

    /**
     * 监听器
     */
    private OnSeekBarChangeListener externalListener;

    //双向seekbar中间的圆角矩形区域
    private RectF centerRect;
    //中间圆角矩形画笔
    private Paint centerPaint;

    //1dp
    private int dpUnit;

    public MulDirSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MulDirSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // One dp converted to whole pixels; the centre marker is sized in multiples of it.
        dpUnit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
        bgPaint = new Paint();
        bgPaint.setColor(bgColor);
        // Paint.setColor replaces the whole ARGB value, so this alpha lasts only until the next
        // setBgColor or setEnabled call.
        bgPaint.setAlpha(204);
        bgPaint.setStrokeWidth(strokeWidth);
        bgPaint.setAntiAlias(true);
        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setAntiAlias(true);
        //中心矩形画笔
        centerPaint = new Paint();
        centerPaint.setColor(centerColor);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setAntiAlias(true);

        startMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        endMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        thumbSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
        markerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        // The base listener slot is taken by this view so progress state stays current; callers'
        // listeners go to externalListener through the overridden setter.
        super.setOnSeekBarChangeListener(this);
    }

    /**
     * Values are converted as dp. trackWidth is recomputed only in onSizeChanged, so margins set
     * after layout move the line ends and the fill start at once, but change the fill length only
     * after the next size change.
     */
    public void setTrackMargins(float sp1, float sp2) {
        startMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sp1, getResources().getDisplayMetrics());
        endMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sp2, getResources().getDisplayMetrics());
    }

    /**
     * Example with max 100 and progress 80: realProgress is 80 - 50 = 30, so direction becomes
     * LEFTTORIGHT, and progressRatio is 0.3 in two-way mode or 0.8 in one-way mode. Direction is
     * set in both modes, but only two-way drawing reads it.
     */
    public void updateProgressState(int progress){
        lastProgress = progress;
        // Integer division: with an odd max such as 101 the midpoint is 50.
        int realProgress = progress - getMax() / 2;
        if (realProgress > 0) {
            direction = LEFTTORIGHT;
        } else if (realProgress < 0) {
            direction = RIGHTTOLEFT;
        } else {
            direction = IDEL;
        }
        progressRatio = Math.abs((seekBarType != 0 ? realProgress : progress) * 1f / getMax());
        // postInvalidate lets this run off the UI thread as well as from the listener callback.
        postInvalidate();
    }

    Drawable thumbDrawable;

    public Drawable getSeekBarThumb() {
        return thumbDrawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //画直线灰色背景
        if (drawHairlineBg) {
            canvas.drawLine(startMargin, viewHeight / 2, viewWidth - endMargin, viewHeight / 2, bgPaint);
        }
        progressPaint.setColor(progressColor);
        if (seekBarType == 0) {
            // Example at 2x density: trackWidth 600 and ratio 0.3 give 180px, which is at least
            // markerWidth/2 = 20, so the fill ends at startMargin + 160.
            if (trackWidth * progressRatio >= markerWidth / 2) {
                canvas.drawLine(startMargin, viewHeight / 2,
                        startMargin + (int) (trackWidth * progressRatio) - markerWidth / 2,
                        viewHeight / 2, progressPaint);
            }

            // The base drawing comes after the custom fill, so its track and thumb are painted
            // over it.
            super.onDraw(canvas);
        } else {
            switch (direction) {
                case LEFTTORIGHT:
                    if (trackWidth * progressRatio >= markerWidth / 2) {
                        // Starts half a stroke right of the midpoint (width 400 and stroke 5 give
                        // x = 202.5) and ends markerWidth/2 short of the progress position.
                        canvas.drawLine((viewWidth + strokeWidth) / 2f, viewHeight / 2,
                                viewWidth / 2 + (int) (trackWidth * progressRatio) - markerWidth / 2,
                                viewHeight / 2, progressPaint);
                    }
                    break;
                case RIGHTTOLEFT:
                    if (trackWidth * progressRatio >= markerWidth / 2) {
                        // Mirror of the rightward case: starts half a stroke left of the midpoint.
                        canvas.drawLine((viewWidth - strokeWidth) / 2f, viewHeight / 2,
                                (int) (viewWidth / 2 - trackWidth * progressRatio) + markerWidth / 2,
                                viewHeight / 2, progressPaint);
                    }
                    break;
            }
            // Created on the first two-way draw and then reused on later frames.
            if (centerRect == null) {
                centerRect = new RectF();
            }
            super.onDraw(canvas);
            // Reapplied every frame because setCenterColor only stores the field; a new colour
            // shows at the next redraw.
            centerPaint.setColor(centerColor);
            // A rectangle 2dp wide and 6dp tall centred on the view, for example 6 by 18 px when
            // dpUnit is 3. It is drawn after super.onDraw, so it sits above the base drawing.
            centerRect.set(viewWidth / 2 - dpUnit, viewHeight / 2 - dpUnit * 3, viewWidth / 2 + dpUnit, viewHeight / 2 + dpUnit * 3);
            if (centerPointType == CenterPointType.NORMAL) {
                canvas.drawRoundRect(centerRect, dpUnit, dpUnit, centerPaint);
            } else {
                // The radius is half the height (3dp), so the circle is 6dp across.
                canvas.drawCircle(centerRect.centerX(), centerRect.centerY(), centerRect.height() / 2, centerPaint);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Logger2.log(TAG, "onProgressChanged: " + progress + " ;fromUser: " + fromUser);
        updateProgressState(progress);
        if (externalListener != null) {
            externalListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Zero or negative when the margins exceed the width; the fill threshold is then never met
        // and no fill is drawn.
        trackWidth = w - startMargin - endMargin;
        invalidate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (externalListener != null) {
            externalListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (externalListener != null) {
            externalListener.onStopTrackingTouch(seekBar);
        }
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        // Applied at once even while disabled, where it replaces DISABLED_BG_COLOR until
        // setEnabled runs again. No redraw is requested.
        bgPaint.setColor(bgColor);
    }

    /**
     * 设置中心点的颜色
     */
    public void setCenterColor(int centerColor) {
        this.centerColor = centerColor;
    }

    /**
     * 设置中间的工具样式
     */
    public void setCenterView(CenterPointType type) {
        this.centerPointType = type;
        invalidate();
    }


    /**
     * 是否绘制背景的灰色线
     */
    public void setDrawHairlineBG(boolean drawHairlineBG) {
        this.drawHairlineBg = drawHairlineBG;
    }

    /**
     * Disabling replaces any colour set through setBgColor, and enabling restores it from the
     * bgColor field.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            bgPaint.setColor(bgColor);
        } else {
            bgPaint.setColor(DISABLED_BG_COLOR);
        }
        super.setEnabled(enabled);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Not passed to super, because the base listener must stay this view; otherwise
        // updateProgressState would stop running on progress changes.
        externalListener = l;
    }

    @Override
    public void setProgress(int progress) {
        // The base SeekBar does not call onProgressChanged for an unchanged value, so a repeated
        // value refreshes state here directly; other values reach updateProgressState through that
        // callback.
        if(lastProgress==progress){
            updateProgressState(progress);
        }
        super.setProgress(progress);
    }

    /**
     * 设置进度条颜色
     */
    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        progressPaint.setColor(progressColor);
    }

    public void setProgressbarCapStype(Paint.Cap cap) {
        // With ROUND or SQUARE caps, each line end extends half the stroke width past its
        // endpoint.
        progressPaint.setStrokeCap(cap);
    }

    /**
     * 设置seekbar的类型
     */
    public void setSeekBarType(int type) {
        // Any non-zero type means two-way. progressRatio keeps the old mode's meaning until
        // updateProgressState runs, which setProgress with the current value triggers.
        this.seekBarType = type;
        postInvalidate();
    }

    /**
     * 进度条宽度
     */
    public void setSeekBarWidth(float width) {
        // Both paints take the new width. strokeWidth also shifts where the two-way fill starts.
        this.strokeWidth = width;
        bgPaint.setStrokeWidth(width);
        progressPaint.setStrokeWidth(width);
    }

    private int thumbSize;

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        // thumbDrawable has no field initializer, so a thumb stored while the base constructor is
        // still running is kept for getSeekBarThumb.
        thumbDrawable = thumb;
    }
}
