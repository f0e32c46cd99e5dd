/*
 * Draws a SeekBar fill that grows from the left edge or, in centre style, outward from the
 * midpoint, plus an optional marker for a reference value. init reads the styled attributes,
 * builds two paints and picks the starting direction. onProgressChanged and setIsCenterStyle
 * derive direction and progressRatio from the progress, and onDraw turns these into line segments
 * over the trackWidth set in onSizeChanged. The view is its own base listener and relays each
 * callback to the caller's listener.
 */
package com.renvozo.library.uxkit.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

import com.renvozo.framework.R;

import logging.Logger2;

public class NodeSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = TwoDirSeekBar.class.getSimpleName();
    public static final int DEFAULT_BG_COLOR = Color.parseColor("#E8E8E8");
    public static final int DEFAULT_PROGRESS_COLOR = Color.parseColor("#FD4965");
    //进度条画笔
    private Paint bgPaint, progressPaint;
    //维护进度，单向进度时为绝对值，双向时相对于seekbar的中点
    private float progressRatio;
    /**
     * Replaced in init: IDEL in centre style, LEFTTORIGHT otherwise.
     */
    private int direction = LEFTTORIGHT;
    //进度条宽度
    private float strokeWidth = 5f;
    //背景颜色
    private int bgColor = DEFAULT_BG_COLOR;
    //进度颜色, 初始为默认颜色
    private int progressColor = DEFAULT_PROGRESS_COLOR;
    //从左往右
    private static final int LEFTTORIGHT = 65536;
    //从右往左
    private static final int RIGHTTOLEFT = 65537;
    //不动
    private static final int IDEL = 65538;

    private int viewWidth, viewHeight;
    //进度轨道的起始margin和终结margin
    private int startMargin, endMargin;
    //进度轨道的宽度
    private int trackWidth;

    //标定值的比率
    private float standardRatio = 0;
    //标定值
    private int standardValue = 0;
    /**
     * 20dp in pixels. In centre style, fills shorter than half of it are skipped, and longer ones
     * stop half of it short of the progress position.
     */
    private int markerWidth;
    //是否显示标定值
    private boolean showStandard = true;
    /**
     * 监听器
     */
    private OnSeekBarChangeListener externalListener;
    //是否居中绘制
    private boolean centerStyle;

    public NodeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NodeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.NodeSeekBar);
        // Shadows are on unless the XML sets useShadow to false.
        boolean useShadow = typedArray.getBoolean(R.styleable.NodeSeekBar_useShadow, true);
        bgPaint = new Paint();
        bgPaint.setColor(bgColor);
        // A later setBgColor replaces the whole ARGB value, and with it this alpha.
        bgPaint.setAlpha(120);
        bgPaint.setStrokeWidth(strokeWidth);
        bgPaint.setAntiAlias(true);
        if (useShadow) {
            // Blur radius 5px, offset 5px right and 5px down.
            bgPaint.setShadowLayer(5.0f, 5.0f, 5.0f, 0x1A000000);
        }
        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setAntiAlias(true);
        if (useShadow) {
            progressPaint.setShadowLayer(5.0f, 5.0f, 5.0f, 0x1A000000);
        }
        startMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        endMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        thumbSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
        markerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        //设置标定位置标签
        standardValue = typedArray.getInteger(R.styleable.NodeSeekBar_standardValue, 0);
        // getMax() is read once here; for example, standardValue 30 with max 100 gives 0.3. If max
        // changes later, setStandardValue recomputes it.
        standardRatio = Math.abs(standardValue * 1f / getMax());
//        标识是否显示标定值
        showStandard = typedArray.getBoolean(R.styleable.NodeSeekBar_showStandard, false);
        centerStyle = typedArray.getBoolean(R.styleable.NodeSeekBar_intermediate,false);
        if(centerStyle){
            // In centre style no fill is drawn until a progress change sets a direction.
            direction = IDEL;
        }else{
            direction = LEFTTORIGHT;
        }
        // Every attribute is read before recycling; the array must not be used after this.
        typedArray.recycle();
        super.setOnSeekBarChangeListener(this);
    }

    public void setShowStandard(boolean showStandard) {
        // Read only in onDraw, and no redraw is requested here.
        this.showStandard = showStandard;
    }

    public int getStandardValue() {
        return standardValue;
    }

    Drawable thumbDrawable;

    @Override
    protected void onDraw(Canvas canvas) {
        //画直线灰色背景
        canvas.drawLine(startMargin, viewHeight / 2, viewWidth - endMargin, viewHeight / 2, bgPaint);
        progressPaint.setColor(progressColor);
        //当相对于中点的变化值改变时的方向
        switch (direction) {
            case LEFTTORIGHT:
                if (centerStyle) {
                    if (trackWidth * progressRatio >= markerWidth / 2) {
                        canvas.drawLine((viewWidth + strokeWidth) / 2f, viewHeight / 2,
                                viewWidth / 2 + (int) (trackWidth * progressRatio) - markerWidth / 2,
                                viewHeight / 2, progressPaint);
                    }
                } else {
                    // Edge-style fill has no threshold and no marker gap: trackWidth 600 and ratio
                    // 0.25 end it 150px past startMargin.
                    canvas.drawLine(startMargin, viewHeight / 2,
                            startMargin + trackWidth * progressRatio,
                            viewHeight / 2, progressPaint);
                }
                break;
            case RIGHTTOLEFT:
                // Only centre style ever sets RIGHTTOLEFT; edge style always uses LEFTTORIGHT.
                if (centerStyle) {
                    if (trackWidth * progressRatio >= markerWidth / 2) {
                        canvas.drawLine((viewWidth - strokeWidth) / 2f, viewHeight / 2,
                                (int) (viewWidth / 2 - trackWidth * progressRatio) + markerWidth / 2,
                                viewHeight / 2, progressPaint);
                    }
                }
                break;
        }
        //居中样式时画中点标记
        if (centerStyle) {
            if(showStandard){
                // A vertical tick 14px tall at the midpoint, using the progress paint's colour and
                // stroke width.
                canvas.drawLine(viewWidth / 2, viewHeight / 2 - 7, viewWidth / 2, viewHeight / 2 + 7, progressPaint);
            }
        } else {
            //画标定的位置指示
            if(showStandard){
                // Radius 6 px at standardRatio along the track. standardRatio is set in init
                // from the XML value and in setStandardValue.
                canvas.drawCircle(trackWidth * standardRatio + startMargin, viewHeight / 2, 6, progressPaint);
            }
        }
        // Drawn last, so the base track and thumb cover the custom lines.
        super.onDraw(canvas);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Logger2.log(TAG, "onProgressChanged: " + progress + " ;fromUser: " + fromUser);
        // Example in centre style with max 100 and progress 30: 30 - 50 = -20 gives RIGHTTOLEFT
        // and progressRatio 0.2. Edge style uses progress / max.
        if(centerStyle){
            if (progress - getMax() / 2 > 0) {
                direction = LEFTTORIGHT;
            } else if (progress - getMax() / 2 < 0) {
                direction = RIGHTTOLEFT;
            } else {
                direction = IDEL;
            }
            progressRatio = Math.abs((progress - getMax() / 2) * 1f / getMax());
        }else{
            direction = LEFTTORIGHT;
            progressRatio = Math.abs((progress) * 1f / getMax());
        }
        postInvalidate();
        if (externalListener != null) {
            externalListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Zero or negative when the margins are wider than the view.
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
        bgPaint.setColor(bgColor);
    }

    /**
     * 是否中间为0值
     */
    public void setIsCenterStyle(boolean isCenterStyle){
        // Derives the same state as onProgressChanged from getProgress(), so switching style
        // redraws without waiting for a progress change.
        this.centerStyle = isCenterStyle;
        if(centerStyle){
            if (getProgress() - getMax() / 2 > 0) {
                direction = LEFTTORIGHT;
            } else if (getProgress() - getMax() / 2 < 0) {
                direction = RIGHTTOLEFT;
            } else {
                direction = IDEL;
            }
            progressRatio = Math.abs((getProgress() - getMax() / 2) * 1f / getMax());
        }else{
            direction = LEFTTORIGHT;
            progressRatio = Math.abs((getProgress()) * 1f / getMax());
        }
        postInvalidate();
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Kept apart from the base listener, which must stay this view so progress changes keep
        // updating state.
        externalListener = l;
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        // Only the ratio is recomputed here; direction comes from onProgressChanged, which the
        // base calls during super.setProgress when the value changes.
        progressRatio = Math.abs((centerStyle?progress - getMax() / 2:progress) * 1f / getMax());
    }

    /**
     * 设置进度条颜色
     */
    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        progressPaint.setColor(progressColor);
    }

    /**
     * 进度条宽度
     */
    public void setSeekBarWidth(float width) {
        this.strokeWidth = width;
        // Both paints take the new width. strokeWidth also shifts where the
        // centre-style fill starts.
        bgPaint.setStrokeWidth(width);
        progressPaint.setStrokeWidth(width);
    }

    /**
     * 设置标定值
     */
    public void setStandardValue(int standardValue) {
        this.standardValue = standardValue;
        // The same absolute ratio as in init, taken against the current max.
        standardRatio = Math.abs(standardValue * 1f / getMax());
        invalidate();
    }

    private int thumbSize;

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        // thumbDrawable has no field initializer, so a thumb set while the base constructor runs
        // is kept.
        thumbDrawable = thumb;
    }
}
