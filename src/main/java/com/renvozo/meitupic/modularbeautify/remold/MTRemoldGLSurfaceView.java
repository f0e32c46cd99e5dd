/*
 * Turns touch input into calls on the inherited mListener and moves the inherited handle-change
 * matrix toward a target scale and translation. Every event goes to a GestureDetector first, which
 * forwards double taps, and then through a switch that drops single-pointer moves and quick taps
 * before they reach mListener. transformHandle reads the current scale and translation from the
 * matrix and either writes the target at once or interpolates from the start values on each
 * animator frame, calling requestChange after each write. Starting a new animated transform
 * cancels the one still running.
 */
package com.renvozo.meitupic.modularbeautify.remold;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.renvozo.core.openglView.MTSurfaceView;
import com.renvozo.library.uxkit.util.codingUtil.Matrix4Util;

public class MTRemoldGLSurfaceView extends MTSurfaceView {

    /**
     * Holds the running transform animation so a later transformHandle can cancel it.
     */
    private ValueAnimator animator;
    /**
     * Time of the last ACTION_DOWN in ms; it is set to zero when a secondary pointer lifts, which
     * makes the next ACTION_UP pass the 500 ms check.
     */
    private long lastDownTime = 0;

    /**
     * Fed every touch event before the switch in onTouchEvent, so double taps are reported
     * alongside the down and up handling.
     */
    GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            mListener.handleDoubleClick(e);
            return super.onDoubleTap(e);
        }
    });

    public MTRemoldGLSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Interpolates linearly with the animator's fraction: at fraction 0.5 a scale going from 1 to
     * 2 is set to 1.5, and X and Y both get that value so scaling stays uniform.
     */
    private void applyAnimatedMatrix(float startScale, float targetScale, float startTransX, float targetTransX, float startTransY, float targetTransY, ValueAnimator animation) {
        // set scale
        float scaleDtAnima = startScale + (targetScale - startScale) * animation.getAnimatedFraction();
        Matrix4Util.setScaleX(getHandleChangeMatrix(), scaleDtAnima);
        Matrix4Util.setScaleY(getHandleChangeMatrix(), scaleDtAnima);

        // set translate
        Matrix4Util.setTranslateX(getHandleChangeMatrix(), startTransX + (targetTransX - startTransX) * animation.getAnimatedFraction());
        Matrix4Util.setTranslateY(getHandleChangeMatrix(), startTransY + (targetTransY - startTransY) * animation.getAnimatedFraction());

        requestChange();
    }

    /**
     * Distance between the first two pointers; with fewer than two pointers it is 0, which the
     * move check treats as below its threshold.
     */
    private float getPointDistance(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }
        return 0.0F;
    }

    /**
     * The start scale is read from the X component only. Duration is 300 ms times the scale
     * change, capped at 300: going from 1 to 1.5 animates for 150 ms, a change of 1 or more takes
     * 300 ms, and an unchanged scale gives 0 ms.
     */
    public void transformHandle(final float targetTransX, final float targetTransY, final float targetScale, Animator.AnimatorListener listener, boolean needAnim) {
        float[] matrix = getHandleChangeMatrix();
        final float startTransX = Matrix4Util.getTranslateX(matrix);
        final float startTransY = Matrix4Util.getTranslateY(matrix);
        final float startScale = Matrix4Util.getScaleX(matrix);

        if (needAnim) {
            if (animator != null) {
                animator.cancel();
            }
            animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(Math.min((int) (300 * Math.abs(startScale - targetScale)), 300));
            // The caller's listener is attached to this new animator only, so it is not called
            // when needAnim is false.
            if (listener != null) {
                animator.addListener(listener);
            }
            animator.addUpdateListener((animation -> {
                applyAnimatedMatrix(startScale, targetScale, startTransX, targetTransX, startTransY, targetTransY, animation);
            }));
            animator.start();
        } else {
            // set scale
            float scaleDtAnima = startScale + (targetScale - startScale);
            // start + (target - start) reduces to the target, so this branch writes the target
            // values at once.
            Matrix4Util.setScaleX(getHandleChangeMatrix(), scaleDtAnima);
            Matrix4Util.setScaleY(getHandleChangeMatrix(), scaleDtAnima);


            // set translate
            Matrix4Util.setTranslateX(getHandleChangeMatrix(), startTransX + (targetTransX - startTransX));
            Matrix4Util.setTranslateY(getHandleChangeMatrix(), startTransY + (targetTransY - startTransY));

            requestChange();
        }

    }

    /**
     * Returns true without calling super, so no click listener is dispatched from here.
     */
    @Override
    public boolean performClick() {
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);

        int actionEvent = motionEvent.getAction();
        int actionMask = motionEvent.getActionMasked();
        switch (actionEvent & actionMask) {
            case MotionEvent.ACTION_DOWN:
                lastDownTime = System.currentTimeMillis();
                mListener.handleActionDown(motionEvent);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                lastDownTime = 0;
                mListener.handlePointerUp(motionEvent);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mListener.handleActionPointerDown(motionEvent);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are forwarded only while two pointers are more than 10 px apart, so
                // single-finger drags never reach handleActionMove.
                float gesLength = getPointDistance(motionEvent);
                if (gesLength > 10) {
                    mListener.handleActionMove(motionEvent);
                }
                break;
            case MotionEvent.ACTION_UP:
                // An up is forwarded only if more than 500 ms have passed since the down, or after
                // a secondary pointer lifted and reset lastDownTime to 0.
                if (System.currentTimeMillis() - lastDownTime > 500) {
                    mListener.handleActionUp(motionEvent);
                }
                break;
        }
        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    public void setScaleMax(float scalemax) {
        mListener.setScaleMax(scalemax);
    }
}
