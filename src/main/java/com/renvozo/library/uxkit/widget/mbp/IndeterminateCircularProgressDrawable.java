/*
 * An indeterminate circular progress indicator: a ring arc whose start, length and rotation are
 * driven by two animators created in the constructor and stored in the inherited animators field.
 * Those animators are built around RingPathTransform and RingRotation, and each draw reads their
 * values to place the arc. onDraw maps a 42- or 48-unit square, chosen by the inherited
 * useLargeBounds flag, onto the drawable's size and moves the origin to its center. drawArc then
 * draws a stroked arc of radius 19 around that origin.
 */
package com.renvozo.library.uxkit.widget.mbp;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.annotation.Keep;

public class IndeterminateCircularProgressDrawable extends AnalyticsWrapper implements Toggleable {

    /**
     * Unit boxes the ring is laid out in. The arc radius of 19 plus half the 4-unit stroke reaches
     * 21, exactly the small box's half-width, while the large box leaves 3 units of margin.
     */
    private static final RectF SMALL_BOUNDS = new RectF(-21.0f, -21.0f, 21.0f, 21.0f);
    private static final RectF LARGE_BOUNDS = new RectF(-24.0f, -24.0f, 24.0f, 24.0f);
    private static final RectF ARC_BOUNDS = new RectF(-19.0f, -19.0f, 19.0f, 19.0f);

    private RingPathTransform pathTransform = new RingPathTransform();

    private RingRotation rotation = new RingRotation();

    private int smallSize;
    private int largeSize;

    public IndeterminateCircularProgressDrawable(Context context) {
        super(context);
        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;
        // These sizes match the 42- and 48-unit boxes in dp, so at intrinsic size one unit is one
        // dp; at density 2 the small drawable is 84px and onDraw scales by 84/42 = 2.
        smallSize = Math.round(42.0f * density);
        largeSize = Math.round(48.0f * density);
        Animator[] animators = new Animator[] {AnimatorFactory.createTrimPathAnimator(pathTransform),
                AnimatorFactory.createRotationAnimator(rotation)};
        this.animators = animators;
    }

    private void drawArc(Canvas canvas, Paint paint) {
        // Saving and restoring keeps the rotation from affecting anything drawn later on this
        // canvas.
        int count = canvas.save();

        canvas.rotate(rotation.angle);

        float trimOffset = pathTransform.trimOffset;
        float trimStart = pathTransform.trimStart;
        float trimEnd = pathTransform.trimEnd;

        float fullSweep = 360.0f;
        // The -90 puts a zero fraction at the top of the circle. For example, offset 0.25, start
        // 0.1 and end 0.6 give a start of -90 + 0.35 * 360 = 36 degrees and a sweep of 0.5 * 360 =
        // 180 degrees.
        float starAngle = -90.0f + (trimOffset + trimStart) * fullSweep;
        float sweepAngle = (trimEnd - trimStart) * fullSweep;

        canvas.drawArc(ARC_BOUNDS, starAngle, sweepAngle, false, paint);
        canvas.restoreToCount(count);
    }

    private int getIntrinsicSize() {
        return useLargeBounds ? largeSize : smallSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return getIntrinsicSize();
    }

    @Override
    public int getIntrinsicWidth() {
        return getIntrinsicSize();
    }

    @Override
    protected void onDraw(Canvas canvas, int w, int h, Paint paint) {
        if (useLargeBounds) {
            canvas.scale(w / LARGE_BOUNDS.width(), h / LARGE_BOUNDS.height());
            // Translating by half the box after scaling moves the arc's center to the middle of
            // the drawable; at scale 2 a 21-unit shift is 42px.
            canvas.translate(LARGE_BOUNDS.width() / 2.0f, LARGE_BOUNDS.height() / 2.0f);
        } else {
            canvas.scale(w / SMALL_BOUNDS.width(), h / SMALL_BOUNDS.height());
            canvas.translate(SMALL_BOUNDS.width() / 2.0f, SMALL_BOUNDS.height() / 2.0f);
        }

        drawArc(canvas, paint);
    }

    @Override
    protected void onPreparePaint(Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 4 units and is scaled with the canvas, so the ring thickens as the
        // drawable grows.
        paint.setStrokeWidth(4.0f);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeJoin(Paint.Join.MITER);
    }

    private static class RingPathTransform {

        public float trimStart;
        public float trimEnd;
        public float trimOffset;

        @Keep
        public void setTrimPathEnd(float trimPathEnd) {
            this.trimEnd = trimPathEnd;
        }

        @Keep
        public void setTrimPathOffset(float trimPathOffset) {
            this.trimOffset = trimPathOffset;
        }

        @Keep
        public void setTrimPathStart(float trimPathStart) {
            this.trimStart = trimPathStart;
        }
    }

    private static class RingRotation {

        private float angle;

        @Keep
        public void setRotation(float rotation) {
            this.angle = rotation;
        }
    }
}
