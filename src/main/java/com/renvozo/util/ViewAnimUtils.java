/*
 * Null-safe helpers that set a view's size, margin, translation or visibility, send it a synthetic
 * tap, or animate its size. Most setters write the layout params back only when a value changes,
 * to avoid needless layout requests. animateSize drives setSize from a 0-to-1 ValueAnimator
 * through applyAnimatedSize and interpolate.
 */
package com.renvozo.util;

import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

public class ViewAnimUtils {

    /**
     * Called on every animation frame; the animated value is the eased fraction from 0 to 1 that
     * maps each start size to its end size.
     */
    private static void applyAnimatedSize(View view, int fromWidth, int toWidth, int fromHeight, int toHeight, ValueAnimator animator) {
        float fraction = (float) animator.getAnimatedValue();
        int width = interpolate(fromWidth, toWidth, fraction);
        int height = interpolate(fromHeight, toHeight, fraction);
        ViewAnimUtils.setSize(view, width, height);
    }


    public static void setWidth(View view, int width) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The view is checked for null, but its layout params are used as they are, so the view
        // must already have them.
        if (params.width != width) {
            params.width = width;
            view.setLayoutParams(params);
        }
    }

    public static void setLeftMargin(View view, int leftMargin) {
        if (view == null) {
            return;
        }
        // The view's params must be MarginLayoutParams or this cast throws; unlike the other
        // setters it writes back even when the margin is unchanged.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.leftMargin = leftMargin;
        view.setLayoutParams(layoutParams);
    }

    public static void setHeight(View view, int height) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params.height != height) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    public static void setSize(View view, int width, int height) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Unchanged sizes return early, which saves a layout request on animation frames that land
        // on the same pixel.
        if (layoutParams.width == width && layoutParams.height == height) {
            return;
        }
        layoutParams.width = width;
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    public static void setTranslationY(View view, int translationY) {
        if (view == null) {
            return;
        }
        view.setTranslationY(translationY);
    }

    public static void setVisible(View descView) {
        if (descView == null) {
            return;
        }
        // Visibility is only set when it differs from the current state.
        if (descView.getVisibility() != View.VISIBLE) {
            descView.setVisibility(View.VISIBLE);
        }
    }

    public static void setGone(View descView) {
        if (descView == null) {
            return;
        }
        if (descView.getVisibility() != View.GONE) {
            descView.setVisibility(View.GONE);
        }
    }

    public static void setInvisible(View descView) {
        if (descView == null) {
            return;
        }
        if (descView.getVisibility() != View.INVISIBLE) {
            descView.setVisibility(View.INVISIBLE);
        }
    }

    public static int interpolate(int from, int to, float fraction) {
        // Truncates toward zero: from 100 to 200 at 0.25 gives 125, and from 0 to 10 at 0.99 gives
        // 9, so the exact end size appears only at fraction 1.
        return (int) (from + fraction * (to - from));
    }

    public static void simulateTouchAtCenter(View view) {
        if (view == null) {
            return;
        }
        int centerX = view.getWidth() / 2;
        int centerY = view.getHeight() / 2;
        // A view with no size yet, or narrower than 2 px, would get a centre of 0; 1 is used in
        // its place.
        centerX = centerX == 0 ? 1 : centerX;
        centerY = centerY == 0 ? 1 : centerY;
        ViewAnimUtils.simulateTouch(view, centerX, centerY);
    }

    public static void simulateTouch(View view, int x, int y) {
        if (view == null) {
            return;
        }
        long currentTime = SystemClock.uptimeMillis();
        MotionEvent downEvent = MotionEvent.obtain(currentTime, currentTime, MotionEvent.ACTION_DOWN, x, y, 0);
        // The up event is stamped 300 ms after the down, but both are dispatched right away, one
        // after the other.
        MotionEvent upEvent = MotionEvent.obtain(currentTime + 300, currentTime + 300, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(downEvent);
        view.dispatchTouchEvent(upEvent);

        // Events from obtain are pooled, so they are recycled once both dispatches return.
        downEvent.recycle();
        upEvent.recycle();
    }

    public static void animateSize(View targetView, int toWidth, int toHeight) {
        animateSize(targetView, toWidth, toHeight, null);
    }

    public static void animateSize(View targetView, int toWidth, int toHeight, AnimatorListenerAdapter animatorListener) {
        if (targetView == null) {
            return;
        }
        // Starts from the laid-out size, so a view not yet measured animates from 0 by 0.
        int fromWidth = targetView.getWidth();
        int fromHeight = targetView.getHeight();
        // Each call makes a new animator; calls that overlap are not cancelled and both keep
        // setting the size.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(300);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(
                animation -> ViewAnimUtils.applyAnimatedSize(targetView, fromWidth, toWidth,
                        fromHeight, toHeight, animation));

        if (animatorListener != null) {
            valueAnimator.addListener(animatorListener);
        }
        valueAnimator.start();
    }
}
