package com.renvozo.library.uxkit.util.codingUtil;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Animates a translation of the controller's matrix by the distance set with setTarget, easing
 * out, so content pulled past its edge glides back.
 */
public class InertiaAnimator extends MatrixViewBase {
    private float targetX;
    private float targetY;

    public InertiaAnimator(@NonNull MatrixController controller, @NonNull View view) {
        super(controller, view);
    }

    /** The distance to move by, in view pixels. */
    public InertiaAnimator setTarget(float dx, float dy) {
        this.targetX = dx;
        this.targetY = dy;
        return this;
    }

    @Override
    public ValueAnimator createAnimator(@Nullable ValueAnimator.AnimatorUpdateListener listener) {
        final float dx = targetX;
        final float dy = targetY;
        final float[] done = new float[1];
        ValueAnimator animation = ValueAnimator.ofFloat(0f, 1f);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.addUpdateListener(updatedAnimation -> {
            float fraction = (Float) updatedAnimation.getAnimatedValue();
            // Moves by the part of the distance covered since the last frame.
            float step = fraction - done[0];
            done[0] = fraction;
            controller.translateBy(dx * step, dy * step);
            View view = viewRef.get();
            if (view != null) {
                view.invalidate();
            }
            if (listener != null) {
                listener.onAnimationUpdate(updatedAnimation);
            }
        });
        return animation;
    }
}
