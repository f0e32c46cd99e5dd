/*
 * Paints a solid mask colour over the parts of the view that lie outside a rounded rectangle, so
 * the content below appears rounded on the selected corners. buildPath traces the rounded outline
 * and subtracts it from the full view rectangle, leaving only the corner slivers, which onDraw
 * fills. The path is rebuilt on size changes and in setRoundCorners. Nothing is drawn unless the
 * radius is positive and at least one corner is chosen.
 */
package com.renvozo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

/**
 * 可部分区域圆角绘制的边角遮罩View
 */
public class RoundRectMask extends View {

    private Paint fillPaint;
    private Path path;

    @ColorInt
    private int maskColor = Color.BLACK;

    // 圆角半径
    private float cornerRadius;
    /**
     * Side of the square each corner arc is drawn in, twice cornerRadius.
     */
    private float cornerArcSize;
    // 四个角是否有圆角
    private boolean roundTopLeft;
    private boolean roundTopRight;
    private boolean roundBottomLeft;
    private boolean roundBottomRight;

    private float density;
    protected RectF bounds = new RectF();

    public RoundRectMask(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private boolean hasRoundedCorner() {
        return cornerRadius > 0
                && (roundTopLeft || roundTopRight || roundBottomLeft || roundBottomRight);
    }

    protected void initView() {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = metrics.density;

        path = new Path();

        // Default radius of 2 dp with a 4 dp arc box; at density 3 that is 6 and 12 pixels.
        cornerRadius = 2 * density;
        cornerArcSize = 4 * density;

        // 圆角遮盖层
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(maskColor);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    protected void buildPath() {
        // With no rounded corner the old path is left unchanged, and onDraw checks the same
        // condition so the old path is not drawn.
        if (!hasRoundedCorner()) {
            return;
        }

        bounds.left = 0;
        bounds.right = getWidth();
        bounds.top = 0;
        bounds.bottom = getHeight();

        path.reset();
        // Each rounded corner stops the straight edge one radius short of the corner and adds a
        // quarter arc, which arcTo joins to the current point with a line. The top-left arc starts
        // at 180 degrees and sweeps 90, so the outline runs clockwise.
        if (roundTopLeft) {
            path.moveTo(bounds.left, bounds.top + cornerRadius);
            path.arcTo(new RectF(bounds.left, bounds.top, bounds.left + cornerArcSize, bounds.top
                    + cornerArcSize), 180, 90);
        } else {
            path.moveTo(bounds.left, bounds.top);
        }
        if (roundTopRight) {
            path.lineTo(bounds.right - cornerRadius, bounds.top);
            path.arcTo(new RectF(bounds.right - cornerArcSize, bounds.top, bounds.right, bounds.top
                    + cornerArcSize), 270, 90);
        } else {
            path.lineTo(bounds.right, bounds.top);
        }
        if (roundBottomRight) {
            path.lineTo(bounds.right, bounds.bottom - cornerRadius);
            path.arcTo(new RectF(bounds.right - cornerArcSize, bounds.bottom - cornerArcSize,
                    bounds.right, bounds.bottom), 0, 90);
        } else {
            path.lineTo(bounds.right, bounds.bottom);
        }
        if (roundBottomLeft) {
            path.lineTo(bounds.left + cornerRadius, bounds.bottom);
            path.arcTo(new RectF(bounds.left, bounds.bottom - cornerArcSize, bounds.left
                    + cornerArcSize, bounds.bottom), 90, 90);
        } else {
            path.lineTo(bounds.left, bounds.bottom);
        }
        path.close();

        // Without a moveTo, this rectangle starts at (0, 0).
        Path rect = new Path();
        rect.lineTo(getWidth(), 0);
        rect.lineTo(getWidth(), getHeight());
        rect.lineTo(0, getHeight());
        rect.close();
        // 取反
        path.op(rect, Path.Op.REVERSE_DIFFERENCE);
    }

    public void setRoundCorners(boolean topLeft, boolean topRight, boolean bottomLeft,
                                boolean bottomRight) {
        roundTopLeft = topLeft;
        roundTopRight = topRight;
        roundBottomLeft = bottomLeft;
        roundBottomRight = bottomRight;
        buildPath();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!hasRoundedCorner()) {
            return;
        }
        canvas.drawPath(path, fillPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        buildPath();
    }

    /**
     * 设置圆角半径dp
     */
    public void setCornerRadiusDp(float dp) {
        // Does not rebuild the path or redraw; the new size applies at the next setRoundCorners or
        // size change. Example: 8 dp at density 2 gives a radius of 16 and an arc box of 32
        // pixels.
        cornerRadius = dp * density;
        cornerArcSize = cornerRadius * 2;
    }

    public RoundRectMask(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }
}
