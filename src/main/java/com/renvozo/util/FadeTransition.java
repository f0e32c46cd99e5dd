/*
 * Fades a view out. Start alpha is recorded as 1 and end alpha as 0 whatever the view's real alpha
 * is. The animator makes the view fully opaque and then animates its alpha from 1 to 0.
 */
package com.renvozo.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class FadeTransition extends Transition {
    private static final String PROPNAME_ALPHA = "xiuxiu:fade:Alpha";


    @Override
    public void captureEndValues(@NonNull TransitionValues transitionValues) {
        transitionValues.values.put(PROPNAME_ALPHA, 0f);
    }

    @Override
    public void captureStartValues(@NonNull TransitionValues transitionValues) {
        transitionValues.values.put(PROPNAME_ALPHA, 1f);
    }

    @Override
    public Animator createAnimator(@NonNull ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        // A view with no end values, such as one leaving the scene, falls back to its start
        // values.
        View endView = endValues != null ? endValues.view : startValues.view;
        // Setting alpha to 1 first means the fade always begins fully opaque, even if the view was
        // partly transparent.
        endView.setAlpha(1f);
        return ObjectAnimator.ofFloat(endView, View.ALPHA, 1f, 0f);
    }

    @Override
    public boolean isTransitionRequired(TransitionValues startValues, TransitionValues endValues) {
        return super.isTransitionRequired(startValues, endValues);
    }
}
