/*
 * Animates a view's scale in response to touch events that the caller forwards to onTouchEvent. A
 * down event grows the view from scale 1 towards the configured scale over 150 ms; an up or cancel
 * event shrinks it from whatever scale it has at that moment back to 1. Every handled event first
 * cancels both animators, so only the newest animation drives the view. The optional listener is
 * told when a press animation starts and when a release animation ends.
 */
package com.renvozo.library.uxkit.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class TouchScaleHelper {

    private View target;
    private ValueAnimator pressAnimator;
    private ValueAnimator releaseAnimator;
    /**
     * Target scale reached at the end of a press; a value below 1 makes the view shrink instead.
     */
    private float scale = 1.2f;
    private Animator.AnimatorListener animatorListener;
    /**
     * Shared by all instances; a factor of 2.8 makes the change fast at first and slow near the
     * end.
     */
    public static final TimeInterpolator interpolator = new DecelerateInterpolator(2.8f);

    public TouchScaleHelper(View target) {
        this.target = target;
    }

    public void setAnimatorListener(Animator.AnimatorListener animatorListener) {
        this.animatorListener = animatorListener;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Cancelling a started animator also ends it, so interrupting a release this way
                // reaches the listener's onAnimationEnd through the release adapter.
                if (pressAnimator != null) {
                    pressAnimator.cancel();
                }
                if (releaseAnimator != null) {
                    releaseAnimator.cancel();
                }
                pressAnimator = ValueAnimator.ofFloat(0, 1);
                pressAnimator.setDuration(150);
                pressAnimator.setInterpolator(interpolator);
                pressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float percent = (float) animation.getAnimatedValue();
                        // Maps the animated fraction 0..1 onto 1..scale; with scale 1.2 and
                        // fraction 0.5 the view is at 1.1.
                        target.setScaleX(1 + (scale - 1) * percent);
                        target.setScaleY(1 + (scale - 1) * percent);
                    }
                });
                pressAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (animatorListener != null) {
                            animatorListener.onAnimationStart(animation);
                        }
                    }
                });
                pressAnimator.start();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressAnimator != null) {
                    pressAnimator.cancel();
                }
                if (releaseAnimator != null) {
                    releaseAnimator.cancel();
                }
                // Starting from the current scale avoids a jump when the finger lifts mid-press:
                // released at 1.1, the view animates 1.1 to 1.
                final float releaseFrom = target.getScaleX();
                releaseAnimator = ValueAnimator.ofFloat(0, 1);
                releaseAnimator.setDuration(150);
                releaseAnimator.setInterpolator(interpolator);
                releaseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float percent = (float) animation.getAnimatedValue();
                        target.setScaleX(releaseFrom + (1 - releaseFrom) * percent);
                        target.setScaleY(releaseFrom + (1 - releaseFrom) * percent);
                    }
                });
                releaseAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (animatorListener != null) {
                            animatorListener.onAnimationEnd(animation);
                        }
                    }
                });
                releaseAnimator.start();
                break;
        }
    }
}
