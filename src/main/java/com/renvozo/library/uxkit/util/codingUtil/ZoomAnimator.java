/*
 * Animates the controller's matrix scale from its current value to a target, with deceleration.
 * Each frame's absolute scale is turned into a relative post-scale around the state's pivot. The
 * view is then invalidated if it still exists, and the listener is called.
 */
package com.renvozo.library.uxkit.util.codingUtil;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ZoomAnimator extends MatrixViewBase {
    private float startScale = -1;
    /**
     * Must be set before createAnimator; the -1 default would otherwise be used as the end value.
     */
    private float targetScale = -1;

    public ZoomAnimator(@NonNull MatrixController controller, @NonNull View view) {
        super(controller, view);
    }

    private void applyAnimatedScale(ValueAnimator.AnimatorUpdateListener listener, ValueAnimator updatedAnimation) {
        float scale = Float.parseFloat(updatedAnimation.getAnimatedValue().toString());
        // scale relative to the current matrix scale to reach the animated absolute value
        float fixedScale = scale / MatrixUtils.getScale(controller.matrix);
        controller.matrix.postScale(fixedScale, fixedScale,
                controller.state.getPosX(), controller.state.getPosY());
        View view = viewRef.get();
        if (view != null) {
            view.invalidate();
        }
        if (listener != null) {
            listener.onAnimationUpdate(updatedAnimation);
        }
    }

    public ZoomAnimator setTargetScale(float targetScale) {
        this.targetScale = targetScale;
        return this;
    }

    public ValueAnimator createAnimator(@Nullable ValueAnimator.AnimatorUpdateListener listener) {
        // The start value is read when the animator is created, not when it starts.
        ValueAnimator animation = ValueAnimator.ofFloat(MatrixUtils.getScale(controller.matrix), targetScale);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.addUpdateListener(updatedAnimation -> applyAnimatedScale(listener, updatedAnimation));
        return animation;
    }
}
