/*
 * Draws a horizontal line at the view's vertical centre, starting at startPosition and rangeLength
 * long, with a playback dot on it. MusicCropDragView sets the length and moves the start as its
 * handle moves. setDotPosition stores the dot relative to the start, so the dot travels with the
 * line. Paints are created at the first layout, so setmThemeType must be called before then.
 */
package com.renvozo.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MusicCropRangeView extends View {

    /**
     * View 内 Y 轴方向中间长度
     */
    private int centerY;
    /**
     * View 内 X 轴方向填充多少个像素
     */
    private int startPosition;
    private int rangeLength;  //range 总长度
    private Paint linePaint, dotPaint;
    private int dotOffset;
    //主题类型：0 时线为 #ff3960，其他为白色；2 时圆点为 #45d9fc，其他为 #ff3960
    private int themeType;

    public MusicCropRangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    private void initDefaults() {
        startPosition = 0;
        // Placeholder length, used until setLength is called.
        rangeLength = 390;
    }

    private void initPaints() {
        if (linePaint == null) {
            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            linePaint.setColor(themeType != 0 ? Color.WHITE : Color.parseColor("#ff3960"));
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setStrokeWidth(6f);

            dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            dotPaint.setColor(Color.parseColor(themeType == 2 ? "#45d9fc" : "#ff3960"));
            dotPaint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * 设置当前推荐音乐的播放进度
     *
     * @param px
     */
    public void setDotPosition(int px) {
        // Clamps px onto the line, then stores it relative to the start. Example: with start 100
        // and length 300, px 450 gives 300 and px 50 gives 0.
        dotOffset = Math.min(Math.max(startPosition, px), startPosition + rangeLength) - startPosition;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a layout with a height of at least 2 px sets centerY.
        if (centerY == 0) {
            return;
        }
        canvas.drawLine(startPosition, centerY, startPosition + rangeLength, centerY, linePaint);
        canvas.drawCircle(startPosition + dotOffset, centerY, 6, dotPaint);//点的半径
    }

    public MusicCropRangeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDefaults();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputed on every layout, so the line follows height changes.
        centerY = getHeight() / 2;
        initPaints();
    }

    public void setLength(int length) {
        this.rangeLength = length;
        // The dot returns to the line's start whenever the length changes.
        dotOffset = 0;
        postInvalidate();
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
        invalidate();
    }

    public void setmThemeType(int type) {
        this.themeType = type;
    }
}
