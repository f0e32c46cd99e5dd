package com.renvozo.gl.basis;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.MotionEvent;

import com.renvozo.library.opengl.MTGLSurfaceView;

/**
 * Pan and zoom of a GL image view with two fingers, kept to 1..8 times, on the view's projection
 * matrix (scale at 0 and 5, translation at 12 and 13, in GL units where the view spans 2).
 */
public class GLTransformController extends BaseGestureListener {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 8f;
    private static final long ANIMATION_MILLIS = 300;

    private final MTGLSurfaceView view;
    private float startDistance;
    private float startScale;
    private float lastMidX;
    private float lastMidY;

    public GLTransformController(MTGLSurfaceView view) {
        this.view = view;
    }

    public float[] getMatrix() {
        return view.getProjectionMatrix();
    }

    /** Hands the matrix to the renderer and draws again. */
    public void applyMatrix() {
        view.syncProjectionMatrix();
    }

    @Override
    public void onMultiTouch(MotionEvent e) {
        startDistance = distance(e);
        startScale = view.getScale();
        lastMidX = (e.getX(0) + e.getX(1)) / 2;
        lastMidY = (e.getY(0) + e.getY(1)) / 2;
    }

    @Override
    public void onTouchMove(MotionEvent e) {
        if (e.getPointerCount() < 2 || startDistance <= 0) {
            return;
        }
        float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, startScale * distance(e) / startDistance));
        float midX = (e.getX(0) + e.getX(1)) / 2;
        float midY = (e.getY(0) + e.getY(1)) / 2;
        view.setScale(scale);
        view.setTransX(view.getTransX() + (midX - lastMidX) * 2 / view.getWidth());
        view.setTransY(view.getTransY() - (midY - lastMidY) * 2 / view.getHeight());
        lastMidX = midX;
        lastMidY = midY;
        applyMatrix();
    }

    @Override
    public void onTouchUp(MotionEvent e) {
        startDistance = 0;
    }

    /**
     * Moves the view to the translation (GL units) and scale, over 300 ms when animate is set, at
     * once otherwise; the listener hears the end either way.
     */
    public void animateTo(float transX, float transY, float scale, Animator.AnimatorListener listener, boolean animate) {
        final float fromX = view.getTransX();
        final float fromY = view.getTransY();
        final float fromScale = view.getScale();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(animate ? ANIMATION_MILLIS : 0);
        animator.addUpdateListener(animation -> {
            float f = (float) animation.getAnimatedValue();
            view.setScale(fromScale + (scale - fromScale) * f);
            view.setTransX(fromX + (transX - fromX) * f);
            view.setTransY(fromY + (transY - fromY) * f);
            applyMatrix();
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    private static float distance(MotionEvent e) {
        float dx = e.getX(0) - e.getX(1);
        float dy = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
