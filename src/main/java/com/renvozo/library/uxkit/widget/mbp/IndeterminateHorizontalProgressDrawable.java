/*
 * An indeterminate horizontal progress bar: a faint full-width track plus two moving segments
 * whose position and width come from two animators made in the constructor. Each animator is built
 * around one RectTransformX, and onDraw reads both transforms on every frame. Drawing happens in a
 * bar space 360 units wide and centered on the origin; it is 2 or 8 units tall depending on the
 * inherited useLargeBounds flag, and onDraw stretches it over the drawable's bounds. setShowTrack
 * turns the track on or off and repaints only when the value actually changes.
 */
package com.renvozo.library.uxkit.widget.mbp;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.annotation.Keep;

import anim.compat.ThemeAttributes;

public class IndeterminateHorizontalProgressDrawable extends AnalyticsWrapper implements Toggleable, IndeterminateIndicator {

    private static final RectF BAR_BOUNDS = new RectF(-180.0f, -1.0f, 180.0f, 1.0f);
    private static final RectF LARGE_BAR_BOUNDS = new RectF(-180.0f, -4.0f, 180.0f, 4.0f);
    /**
     * A segment is 288 units before scaling, so at scale 0.1 it is 28.8 units wide.
     */
    private static final RectF SEGMENT_BOUNDS = new RectF(-144.0f, -1.0f, 144.0f, 1.0f);

    /**
     * Both start points lie left of the bar's edge at -180. The primary segment spans about -537
     * to -508 and the secondary about -212 to -183, so neither is visible at first.
     */
    private static final RectTransformX START_TRANSFORM = new RectTransformX(-522.6f, 0.1f);
    private static final RectTransformX END_TRANSFORM = new RectTransformX(-197.6f, 0.1f);

    private boolean showTrack = true;
    /**
     * These are copies, so changing a segment's transform never alters the shared start constants.
     */
    private RectTransformX primaryTransform = new RectTransformX(START_TRANSFORM);
    private RectTransformX secondaryTransform = new RectTransformX(END_TRANSFORM);

    private int smallSize;
    private int largeSize;

    private float disabledAlphaScale;

    public IndeterminateHorizontalProgressDrawable(Context context) {
        super(context);
        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;
        smallSize = Math.round(4.0f * density);
        // Only a height is derived here; the width comes from whatever bounds the drawable is
        // given.
        largeSize = Math.round(16.0f * density);
        // Falls back to 0 when the theme has no disabledAlpha, which makes the track fully
        // transparent.
        disabledAlphaScale = ThemeAttributes.getThemeFloat(android.R.attr.disabledAlpha, 0.0F, context);
        Animator[] animators = new Animator[] {AnimatorFactory.createPrimarySegmentAnimator(primaryTransform),
                AnimatorFactory.createSecondarySegmentAnimator(secondaryTransform)};
        this.animators = animators;
    }

    private static void drawBar(Canvas canvas, Paint paint) {
        canvas.drawRect(BAR_BOUNDS, paint);
    }

    private static void drawSegment(Canvas canvas, RectTransformX transform, Paint paint) {
        int count = canvas.save();

        // Position and scale the segment.
        canvas.translate(transform.translation, 0.0f);
        // Scaling after the translate stretches the segment about its own center at the translated
        // point rather than about the bar's center.
        canvas.scale(transform.scale, 1.0f);
        canvas.drawRect(SEGMENT_BOUNDS, paint);
        canvas.restoreToCount(count);
    }

    @Override
    public boolean getShowTrack() {
        return showTrack;
    }

    @Override
    public void setShowTrack(boolean showTrack) {
        // Equal values are skipped to avoid a needless repaint.
        if (this.showTrack != showTrack) {
            this.showTrack = showTrack;
            invalidateSelf();
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return useLargeBounds ? largeSize : smallSize;
    }

    @Override
    protected void onDraw(Canvas canvas, int w, int h, Paint paint) {
        if (useLargeBounds) {
            canvas.scale(w / LARGE_BAR_BOUNDS.width(), h / LARGE_BAR_BOUNDS.height());
            canvas.translate(LARGE_BAR_BOUNDS.width() / 2.0f, LARGE_BAR_BOUNDS.height() / 2.0f);
        } else {
            // Example: for a 720x4 px drawable the scale is 720/360 = 2 by 4/2 = 2, and
            // translating (180, 1) units moves the bar's center to (360, 2) px.
            canvas.scale(w / BAR_BOUNDS.width(), h / BAR_BOUNDS.height());
            canvas.translate(BAR_BOUNDS.width() / 2.0f, BAR_BOUNDS.height() / 2.0f);
        }

        if (showTrack) {
            // The track uses the inherited alpha times disabledAlphaScale, for example 255 * 0.3
            // rounds to 77. The alpha is restored afterwards so the segments draw at full
            // strength.
            paint.setAlpha(Math.round(alpha * disabledAlphaScale));
            drawBar(canvas, paint);
            paint.setAlpha(alpha);
        }

        // The secondary segment is drawn first so the primary one appears on top where they
        // overlap.
        drawSegment(canvas, secondaryTransform, paint);
        drawSegment(canvas, primaryTransform, paint);
    }

    @Override
    protected void onPreparePaint(Paint paint) {
        // Fill, because the track and segments are solid rectangles, not outlines.
        paint.setStyle(Paint.Style.FILL);
    }

    private static class RectTransformX {

        public float translation;
        public float scale;

        public RectTransformX(float translation, float scale) {
            this.translation = translation;
            this.scale = scale;
        }

        public RectTransformX(RectTransformX source) {
            translation = source.translation;
            scale = source.scale;
        }

        @Keep
        public void setScaleX(float scale) {
            this.scale = scale;
        }

        @Keep
        public void setTranslateX(float translation) {
            this.translation = translation;
        }
    }
}
