/*
 * Replaces the base rectangle with a closed path around contentRect, where each of the four
 * corners can be square or rounded, and strokes a thin outline over the fill while hasBorder is
 * set. The path is rebuilt in updateContentRect after the base class sizes contentRect, so it
 * follows size changes, setScaleAble and setRoundedCorners. Because drawShape ignores its rect
 * argument, renderToBitmap also draws this on-screen path.
 */
package com.renvozo.album2.purecolor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.renvozo.framework.R;

public class PureColorPreviewWithBorder extends PureColorPreview {
    /**
     * Corner radius in pixels, 2 dp by default; cornerSize is its diameter, the side of the box
     * each corner arc is drawn in.
     */
    private float cornerRadius;
    private float cornerSize;
    private Path borderPath;
    private Paint borderPaint;
    private boolean roundTopLeft;
    private boolean roundTopRight;
    private boolean roundBottomLeft;
    private boolean roundBottomRight;
    private float density;
    private boolean hasBorder = true;

    public PureColorPreviewWithBorder(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PureColorPreviewWithBorder(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Paint getBorderPaint() {
        return borderPaint;
    }

    @Override
    protected void drawShape(Canvas canvas, Paint paint, RectF rect) {
        canvas.drawPath(borderPath, paint);
        if (hasBorder) {
            // Fill and stroke use the same path, so the outline is centered on the shape's edge.
            canvas.drawPath(borderPath, borderPaint);
        }
    }

    @Override
    protected void initPaints() {
        super.initPaints();
        // The base constructor calls this before this class's field initializers run. hasBorder is
        // therefore still set to true afterwards, and any field assigned here must have no
        // initializer, or it would be overwritten.
        density = getResources().getDisplayMetrics().density;
        borderPath = new Path();
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(ContextCompat.getColor(getContext(), R.color.black10));
        // The stroke is half a dp, for example 1.5 px at density 3.
        borderPaint.setStrokeWidth(density * 0.5f);
        cornerRadius = density * 2;
        cornerSize = cornerRadius * 2;
    }

    @Override
    protected void updateContentRect() {
        super.updateContentRect();
        borderPath.reset();
        //draw top left corner
        if (roundTopLeft) {
            // A rounded top-left corner starts one radius below the corner, and its arc sweeps 90
            // degrees from the left (180) to the top (270). The path then runs clockwise.
            borderPath.moveTo(contentRect.left, contentRect.top + cornerRadius);
            borderPath.arcTo(new RectF(contentRect.left, contentRect.top, contentRect.left + cornerSize, contentRect.top + cornerSize), 180, 90);
        } else {
            borderPath.moveTo(contentRect.left, contentRect.top);
        }
        //draw top right corner
        if (roundTopRight) {
            // Each rounded corner draws a line to where its arc starts, then the arc; a square
            // corner draws a line straight to the corner point.
            borderPath.lineTo(contentRect.right - cornerRadius, contentRect.top);
            borderPath.arcTo(new RectF(contentRect.right - cornerSize, contentRect.top, contentRect.right, contentRect.top + cornerSize), 270, 90);
        } else {
            borderPath.lineTo(contentRect.right, contentRect.top);
        }
        //draw bottom right corner
        if (roundBottomRight) {
            borderPath.lineTo(contentRect.right, contentRect.bottom - cornerRadius);
            borderPath.arcTo(new RectF(contentRect.right - cornerSize, contentRect.bottom - cornerSize, contentRect.right, contentRect.bottom), 0, 90);
        } else {
            borderPath.lineTo(contentRect.right, contentRect.bottom);
        }
        //draw bottom left corner
        if (roundBottomLeft) {
            borderPath.lineTo(contentRect.left + cornerRadius, contentRect.bottom);
            borderPath.arcTo(new RectF(contentRect.left, contentRect.bottom - cornerSize, contentRect.left + cornerSize, contentRect.bottom), 90, 90);
        } else {
            borderPath.lineTo(contentRect.left, contentRect.bottom);
        }
        // Closing the path draws the left side back to the start.
        borderPath.close();
    }

    public void setRoundedCorners(boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight) {
        this.roundTopLeft = topLeft;
        this.roundTopRight = topRight;
        this.roundBottomLeft = bottomLeft;
        this.roundBottomRight = bottomRight;
        // The path is rebuilt from the current contentRect, so a call before layout gives an empty
        // path until onSizeChanged rebuilds it.
        updateContentRect();
        invalidate();
    }

    /**
     * Only stores the radius; the path keeps its old corners until updateContentRect runs again.
     * Example: 4 dp at density 2.5 gives a 10 px radius and a 20 px arc box.
     */
    public void setCornerRadiusDp(float radiusDp) {
        this.cornerRadius = radiusDp * density;
        this.cornerSize = cornerRadius * 2;
    }

    public void setHasBorder(boolean hasBorder) {
        // Takes effect at the next draw, since no invalidate is issued here.
        this.hasBorder = hasBorder;
    }

}
