package com.renvozo.library.uxkit.util.codingUtil;

import android.animation.ValueAnimator;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * The view is held weakly so this helper does not keep it alive. Callers must check get() for
 * null.
 */
public abstract class MatrixViewBase {
    protected final MatrixController controller;
    protected final WeakReference<View> viewRef;

    public MatrixViewBase(@NonNull MatrixController controller,
                          @NonNull View view) {
        this.controller = controller;
        this.viewRef = new WeakReference<>(view);
    }

    /** The animator of this helper's change; the listener runs on each frame after it. */
    public abstract ValueAnimator createAnimator(@Nullable ValueAnimator.AnimatorUpdateListener listener);

    /** Creates the animator and starts it. */
    public ValueAnimator start(@Nullable ValueAnimator.AnimatorUpdateListener listener) {
        ValueAnimator animator = createAnimator(listener);
        animator.start();
        return animator;
    }
}
