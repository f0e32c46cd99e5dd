/*
 * Clips a text view's drawing to a rounded rectangle whose radius comes from the tv_radius
 * attribute or from setRadius. When the radius is positive, draw rebuilds the clip path from the
 * canvas clip bounds on every frame. The path prepared in onSizeChanged and setRadius is replaced
 * there before it is used.
 */
package com.renvozo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.renvozo.framework.R;
import com.renvozo.pug.core.PugLog;

/**
 * 圆角textview
 */
public class RoundTextView extends AppCompatTextView {
    private int radius = 0;
    private Path clipPath;
    private RectF rect;
    private Rect clipBounds = new Rect();

    public RoundTextView(Context context, AttributeSet attrs) {
        // Passing textViewStyle keeps the theme's default text view styling.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public RoundTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundTextView);
            // The radius is in pixels; it is 0 when the attribute is absent, which turns clipping
            // off.
            radius = typedArray.getDimensionPixelOffset(R.styleable.RoundTextView_tv_radius, 0);
            typedArray.recycle();
        }
        initShapes();
    }

    private void initShapes() {
        rect = new RectF();
        clipPath = new Path();
    }

    private void updateClipPath() {
        if (clipPath == null) {
            initShapes();
        }
        clipPath.reset();
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        // A radius of 0 or less draws without clipping.
        if (radius > 0) {
            // The rounded rectangle is taken from the canvas clip bounds on each draw, not from
            // the view size.
            canvas.getClipBounds(clipBounds);
            rect.set(clipBounds);
            clipPath.reset();
            clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        super.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rect.set(0, 0, w, h);
        PugLog.recordLevel1("Dana", "RoundTextView onSizeChanged " + w + "," + h + " , " + this);
        updateClipPath();
    }

    public void setRadius(int radius) {
        // The path is rebuilt here, and invalidate makes draw apply the new radius.
        this.radius = radius;
        updateClipPath();
        invalidate();
    }
}
