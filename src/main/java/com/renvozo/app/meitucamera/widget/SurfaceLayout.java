/*
 * Sizes itself from a 90 x 120 dp default scaled to the parent's limits, makes every child exactly
 * that size and lays each one over its whole area. On its first attach outside the layout editor
 * it adds one full-size overlay child. A 300 ms animator turns that overlay black when it starts
 * and transparent when it ends.
 */
package com.renvozo.app.meitucamera.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import logging.Logger2;

public class SurfaceLayout extends ViewGroup implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    // view, width
    private float defaultWidth = dp(90);
    // view, height
    private float defaultHeight = dp(120);


    private PreviewView previewView;

    private ValueAnimator animator;



    public SurfaceLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SurfaceLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The animator must exist before setupAnimator registers this view as its listener and
        // sets its duration.
        animator = ValueAnimator.ofInt(0,1);
        setupAnimator();
    }

    private static float dp(float value) {
        return value * Resources.getSystem().getDisplayMetrics().density + 0.5f;
    }

    private void setupAnimator() {
        animator.addListener(this);
        animator.addUpdateListener(this);
        animator.setDuration(300);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        Logger2.log("SurfaceLayout", "onAnimationStart: ");
        // The overlay is null until the view is attached, so an animation before that changes no
        // colour.
        if (previewView != null) {
            previewView.setOpaqueBlack();
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Logger2.log("SurfaceLayout", "onAnimationEnd: ");
        if (previewView != null) {
            previewView.setTransparent();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int value = (int) animation.getAnimatedValue();
    }


    /**
     * Full-size overlay whose background colour alone shows or covers the children added before
     * it.
     */
    private class PreviewView extends View {

        public PreviewView(Context context) {
            super(context);
        }

        private void setTransparent() {
            setBackgroundColor(Color.TRANSPARENT);
        }

        private void setOpaqueBlack() {
            setBackgroundColor(Color.BLACK);
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger2.log("SurfaceLayout", "onAttachedToWindow: ");
        // The null check stops a re-attach from adding a second overlay.
        if (!isInEditMode() && previewView == null) {
            previewView = new PreviewView(getContext());
            LayoutParams params = generateDefaultLayoutParams();
            params.height = LayoutParams.MATCH_PARENT;
            params.width = LayoutParams.MATCH_PARENT;
            addView(previewView, params);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Logger2.log("SurfaceLayout", "onLayout: " + changed + "[" + l + " - " + r + "]  [" + t + " - " + b + "]");
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child gets the full bounds, whatever size it was measured to.
            child.layout(0, 0, getWidth(), getHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Logger2.log("SurfaceLayout", "onMeasure width: " + defaultWidth + " height: " + defaultHeight);
        // width
        float scaleX = 1;
        int modeX = MeasureSpec.getMode(widthMeasureSpec);
        int sizeX = MeasureSpec.getSize(widthMeasureSpec);
        switch (modeX) {
            case MeasureSpec.AT_MOST:
                if (sizeX < defaultWidth) {
                    scaleX = sizeX / defaultWidth;
                }
                break;
            case MeasureSpec.EXACTLY:
                scaleX = sizeX / defaultWidth;
                break;
        }
        float viewW = defaultWidth * scaleX;
        //  height
        float scaleY = 1;
        int modeY = MeasureSpec.getMode(heightMeasureSpec);
        int sizeY = MeasureSpec.getSize(heightMeasureSpec);
        switch ((modeY)) {
            case MeasureSpec.AT_MOST:
                if (sizeY < defaultHeight) {
                    scaleY = sizeY / defaultHeight;
                }
                break;
            case MeasureSpec.EXACTLY:
                scaleY = sizeY / defaultHeight;
                break;
        }
        float viewH = defaultHeight * scaleY;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children are measured to the scaled size, which the spec never lets exceed this
            // view's resolved size.
            int widthSpec = MeasureSpec.makeMeasureSpec((int) viewW, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec((int) viewH, MeasureSpec.EXACTLY);
            child.measure(widthSpec, heightSpec);
        }
        setMeasuredDimension(resolveSizeAndState((int) viewW, widthMeasureSpec, 0), resolveSizeAndState((int) viewH, heightMeasureSpec, 0));
    }

}
