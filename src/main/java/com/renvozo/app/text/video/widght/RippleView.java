/*
 * Draws three rings that grow from the view's centre out to half its smaller side and fade as they
 * grow, driven by a repeating linear animator with a 1.5 s period. Each animation update stores
 * the animated fraction in phase and redraws, and onDraw spaces the rings a third of a period
 * apart. stopRipple cancels the animator, resets phase and redraws, so onDraw draws nothing once
 * the animator is null. Detaching the view from its window also stops the rings.
 */
package com.renvozo.app.text.video.widght;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Rings that grow out of the view's centre and fade while recording runs: startRipple starts them
 * (again), stopRipple stops and clears them. The rings are painted with the given shader.
 */
public class RippleView extends View {
    private static final int RINGS = 3;
    private static final long PERIOD_MS = 1500L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float phase;

    public RippleView(Context context) {
        super(context);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShader(Shader shader) {
        paint.setShader(shader);
        invalidate();
    }

    public void startRipple() {
        // Cancels any running animator first, so a second start never leaves an old one updating
        // phase.
        stopRipple();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(PERIOD_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopRipple() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Resets phase so the next start begins with a ring at the centre.
        phase = 0f;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRipple();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null animator means stopped, so the redraw from stopRipple clears the rings.
        if (animator == null) {
            return;
        }
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < RINGS; i++) {
            // The ring index offsets the phase by thirds, wrapped into 0..1; at phase 0.8, ring 1
            // is at 0.133 and ring 2 at 0.467.
            float progress = (phase + i / (float) RINGS) % 1f;
            // Opacity falls as a ring grows: progress 0.133 gives alpha 221, and a ring at full
            // radius is nearly invisible.
            paint.setAlpha((int) (255 * (1f - progress)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * progress, paint);
        }
    }
}
