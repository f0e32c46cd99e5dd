/*
 * An image view that draws its content clipped to a centered circle and forwards alpha changes to
 * a BaseTips set through onResult. The circle path is cached in clipPath and keyed by radius.
 * onSizeChanged resets the radius to -1, so the next draw rebuilds the path even when the shorter
 * side is unchanged. Exceptions thrown while drawing the image or aggregating visibility are
 * caught and printed instead of propagating.
 */
package com.renvozo.tips.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import app.callback2.ResultListener;

import tips.BaseTips;

@SuppressLint("AppCompatCustomView")
public class MTTipsImageView extends ImageView implements ResultListener {

    private BaseTips observer;

    /**
     * This is the radius last used to build clipPath. The value -1 marks it stale, since a
     * computed radius is never negative.
     */
    private float radius;

    private Path clipPath = new Path();

    public MTTipsImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.radius = -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip is a circle with half the shorter side as its radius. For example, 120x80 gives
        // a radius of 40. The path is rebuilt only when that radius or the view size changes.
        int radius = Math.min(getWidth(), getHeight()) / 2;
        if (this.radius != radius) {
            this.radius = radius;
            clipPath.reset();
            // The vertical centre uses integer division, so an odd height such as 81 puts the
            // centre at 40 rather than 40.5.
            clipPath.addCircle(getWidth()/2f, getHeight()/2, this.radius, Path.Direction.CW);
        }
        // The clip is set before super.onDraw, so everything the ImageView draws is cut to the
        // circle.
        canvas.clipPath(clipPath);
        try {
            super.onDraw(canvas);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        try {
            super.onVisibilityAggregated(isVisible);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        if (observer != null) {
            observer.setOverlayAlpha(alpha);
        }
    }

    @Override
    public void onResult(BaseTips observer) {
        this.observer = observer;
    }
}
