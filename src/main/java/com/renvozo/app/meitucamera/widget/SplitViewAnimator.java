/*
 * Slides two views apart horizontally: the left view moves left and the right view moves right by
 * the same distance. The views, the left width and the gap are set through chained setters before
 * either applyTranslationsImmediately, which jumps to the end positions, or animateTranslation,
 * which eases there over 200 ms. Both methods work out the distance the same way, falling back to
 * a value derived from dimension resources and the screen width when neither a width nor a gap has
 * been set.
 */
package com.renvozo.app.meitucamera.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.renvozo.app.meitucamera.R;
import com.renvozo.library.application.BaseApplication;

import logging.Logger2;
import display.DensityUtils;

public class SplitViewAnimator {
    public final static String TAG = "a";
    /**
     * Read from application resources when the class loads, so the application must already exist
     * at that point.
     */
    private final static int confirmIconHeight = BaseApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.meitu_camera__picture_confirm_icon_height);
    private final static int confirmButtonMargin = BaseApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.meitu_camera__picture_confirm_button_h_margin);
    /**
     * Example: a 1080 px screen, a 120 px icon and a 40 px margin give 540 - 60 - 40 = 440 px.
     */
    public final static int translationOffset = DensityUtils.getScreenWidth() / 2 - confirmIconHeight / 2 - confirmButtonMargin;

    private View leftView;
    private View rightView;
    private int leftWidth;
    private int gap;
    private int translation;
    private ValueAnimator animator;

    public void applyTranslationsImmediately() {
        // The custom formula is used only when leftWidth or gap is non-zero; with both zero the
        // shared default offset applies.
        if (leftWidth == 0 && gap == 0) {
            translation = translationOffset;
        } else {
            translation = DensityUtils.getScreenWidth() / 2 - leftWidth / 2 - gap;
        }
        // Both views must already be set, since this method does not check them for null.
        leftView.setTranslationX(-translation);
        rightView.setTranslationX(translation);
    }

    public void animateTranslation() {
        if (leftView == null || rightView == null) {
            Logger2.e(TAG, "target views cannot be null!");
            return;
        }

        if (leftWidth == 0 && gap == 0) {
            translation = translationOffset;
        } else {
            translation = DensityUtils.getScreenWidth() / 2 - leftWidth / 2 - gap;
        }
        // One animator is built on first use and reused later; an animation still running is
        // cancelled before the restart.
        if (animator != null) {
            animator.cancel();
        } else {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(200);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The animated fraction goes from 0 to 1 and scales the distance each frame,
                    // so the views always start from translation 0, not from where they are now.
                    float value = (float) animation.getAnimatedValue();
                    leftView.setTranslationX(-translation * value);
                    rightView.setTranslationX(translation * value);
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });
        }
        animator.start();
    }

    /**
     * The setters only store values; a change takes effect on the next call to
     * applyTranslationsImmediately or animateTranslation.
     */
    public SplitViewAnimator setLeftWidth(int leftWidth) {
        this.leftWidth = leftWidth;
        return this;
    }

    public SplitViewAnimator setLeftView(View leftView) {
        this.leftView = leftView;
        return this;
    }

    public SplitViewAnimator setGap(int gap) {
        this.gap = gap;
        return this;
    }

    public SplitViewAnimator setRightView(View rightView) {
        this.rightView = rightView;
        return this;
    }
}
