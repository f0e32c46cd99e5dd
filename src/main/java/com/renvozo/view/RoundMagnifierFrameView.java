/*
 * Draws a magnifier overlay. While showMagnifier is set, it draws a rounded frame outline around
 * the whole view and a circle of radius penSize at a point derived from a touch offset. Callers
 * move the point with updateCenter, which also shows the overlay, and hide it with hideMagnifier;
 * the frame, content and circle paints can be swapped through setters. Frame sizes come from
 * MagnifierFrameView attributes, with dp defaults.
 */
package com.renvozo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.framework.R;
import com.renvozo.pug.core.PugLog;

import display.DensityUtils;

/**
 * 带有外框的局部放大镜
 */
public class RoundMagnifierFrameView extends View {
    /**
     * Defaults are converted from dp once, when the class loads.
     */
    private static final float DEFAULT_FRAME_WIDTH = DensityUtils.dp2px(120.0f);
    private static final float DEFAULT_PADDING_LEFT = DensityUtils.dp2px(10.0f);
    private static final float DEFAULT_PADDING_TOP = DensityUtils.dp2px(10.0f);
    private static final float DEFAULT_FRAME_STROKE_WIDTH =
            DensityUtils.dp2px(2.0f);
    private RectF frameRect = new RectF();
    /**
     * framePaint and contentPaint are created in initView; circlePaint stays null until it is set,
     * and each paint is drawn only when non-null.
     */
    private Paint framePaint, contentPaint,circlePaint;
    private float frameWidth, framePaddingLeft, framePaddingTop, frameStrokeWidth;
    private float centerX, centerY, penSize;
    private int roundRadius;
    private boolean showMagnifier = false;

    public RoundMagnifierFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public RoundMagnifierFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    public void hideMagnifier() {
        showMagnifier = false;
        postInvalidate();
    }

    protected void initView(Context context, AttributeSet attrs) {
        // In the layout editor nothing is set up; the paints stay null, and onDraw checks for
        // that.
        if (isInEditMode()) {
            return;
        }

        penSize = DensityUtils.dp2px(10.0f);

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);

        contentPaint = new Paint();
        contentPaint.setAntiAlias(true);
        contentPaint.setStyle(Paint.Style.FILL);
        contentPaint.setColor(Color.WHITE);
        // 40 percent alpha: 255 x 0.4 = 102.
        contentPaint.setAlpha((int) (255 * 0.4f));

        // The size is still 0 during construction, so this rectangle stays empty until
        // updateCenter sets it to the full view.
        frameRect.set(0, 0, getWidth(), getHeight());

        // Without attributes the frame sizes stay 0 and the frame stroke keeps the paint's default
        // width.
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MagnifierFrameView);
            setFrameWidth(ta.getDimension(R.styleable.MagnifierFrameView_magnifier_frameWidth,
                    DEFAULT_FRAME_WIDTH));
            setFramePaddingLeft(ta.getDimension(R.styleable.MagnifierFrameView_magnifier_paddingLeft,
                    DEFAULT_PADDING_LEFT));
            setFramePaddingTop(ta.getDimension(R.styleable.MagnifierFrameView_magnifier_paddingTop,
                    DEFAULT_PADDING_TOP));
            setFrameStrokeWidth(ta.getDimension(R.styleable.MagnifierFrameView_magnifier_frameStroke,
                    DEFAULT_FRAME_STROKE_WIDTH));
            ta.recycle();
        }
    }

    /**
     * The touch values are offsets from the view centre, and the resulting point is clamped to the
     * view. Example: a width of 240 and a touchX of -150 give 120 - 150 = -30, which is clamped to
     * 0; a touchX of 50 gives 170. getWidth() / 2 is integer halving.
     */
    public void updateCenter(float touchX, float touchY) {
        showMagnifier = true;
        centerX = (getWidth() / 2) + touchX;
        centerY = (getHeight() / 2) + touchY;
        if (centerX < 0) {
            centerX = 0;
        }
        if (centerX > getWidth()) {
            centerX = getWidth();
        }
        if (centerY < 0) {
            centerY = 0;
        }
        if (centerY > getHeight()) {
            centerY = getHeight();
        }
        frameRect.set(0, 0, getWidth(),
                getHeight());
        // postInvalidate can be called from off the UI thread.
        postInvalidate();
    }

    public float getFramePaddingLeft() {
        return framePaddingLeft;
    }

    public float getFramePaddingTop() {
        return framePaddingTop;
    }

    public float getFrameStrokeWidth() {
        return frameStrokeWidth;
    }

    public float getFrameWidth() {
        return frameWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The frame is drawn first, then the translucent content circle, then the optional circle
        // paint on top with the same centre and radius.
        if (showMagnifier) {
            final Paint fp = framePaint;
            if (fp != null) {
                canvas.drawRoundRect(frameRect, roundRadius, roundRadius, fp);
            }
            if (contentPaint != null) {
                // Logs the frame and circle geometry on every draw while the overlay is shown.
                PugLog.recordLevel4("magnifier","=====================");
                PugLog.recordLevel4("magnifier","");
                canvas.drawCircle(centerX, centerY, penSize, contentPaint);
                PugLog.recordLevel4("magnifier","rectLeft:" + frameRect.left + " rectTop:" + frameRect.top + " rectRight:" + frameRect.right + " rectBow:" + frameRect.bottom);
                PugLog.recordLevel4("magnifier","x:" + centerX + " y:" + centerY + " radius:" + penSize);
                PugLog.recordLevel4("magnifier","");
                PugLog.recordLevel4("magnifier","=====================");
            }
            final Paint cp = circlePaint;
            if(cp != null) {
                canvas.drawCircle(centerX, centerY, penSize, cp);
            }
        }
    }

    /**
     * Like the other paint setters, this does not redraw; the change shows on the next draw.
     */
    public void setCirclePaint(Paint paint) {
        this.circlePaint = paint;
    }

    public void setContentPaint(Paint paint) {
        this.contentPaint = paint;
    }

    public void setFramePaddingLeft(float framePaddingLeft) {
        this.framePaddingLeft = framePaddingLeft;
    }

    public void setFramePaddingTop(float framePaddingTop) {
        this.framePaddingTop = framePaddingTop;
    }

    public void setFramePaint(Paint paint) {
        framePaint = paint;
    }

    public void setFrameStrokeWidth(float frameStrokeWidth) {
        this.frameStrokeWidth = frameStrokeWidth;
        if (this.framePaint != null) {
            // The paint stroke is twice the stored width, so the 2 dp default becomes 4 dp.
            framePaint.setStrokeWidth(frameStrokeWidth * 2);
        }
    }

    public void setFrameWidth(float frameWidth) {
        this.frameWidth = frameWidth;
    }

    /**
     * Circle radius in pixels; it shows on the next draw, because this setter does not invalidate.
     */
    public void setPenSize(float penSize) {
        this.penSize = penSize;
    }

    public void setRoundValue(int roundPx) {
        // Converts the dp value to pixels for the frame's corner radius, then redraws.
        this.roundRadius = DensityUtils.dp2px(roundPx);
        invalidate();
    }

    /**
     * Unlike hideMagnifier, this does not request a redraw.
     */
    public void setShowMagnifier(boolean showMagnifier) {
        this.showMagnifier = showMagnifier;
    }
}
