/*
 * Pairs a Matrix with a ZoomState that holds a pivot position, scale limits, and limit and content
 * rectangles for clamping movement. Rotate and zoom post-multiply the matrix around the state's
 * pivot. translateBy moves the pivot and the matrix together so the two stay in step. save and
 * restore snapshot the matrix, pivot and saved bounds together. transferTo rescales the state and
 * bounds into another controller. With bounce enabled, zooming rebuilds the content rect from
 * rounded bounds.
 */
package com.renvozo.library.uxkit.util.codingUtil;

import android.graphics.Matrix;
import android.graphics.RectF;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MatrixController {

    public final ZoomState state;
    public final Matrix matrix;
    /**
     * Stays null until the first save; calling restore before that leaves the matrix and pivot
     * untouched.
     */
    protected SavedState savedState = null;
    protected RectBounds savedBounds = null;
    public final String tag;

    public MatrixController(@NonNull ZoomState state, @NonNull Matrix matrix, @Nullable String tag) {
        this.state = state;
        this.matrix = matrix;
        this.tag = tag;

    }

    /**
     * Holds the position and limits separately from the matrix; the zoom methods never update its
     * scale field, which changes only through setScale and scaleStateTo.
     */
    public static class ZoomState {
        private float posX = 0;
        private float posY = 0;
        private float scale = 1;
        private float maxScale = 4.0f;
        private float minScale = 0.125f;
        private float maxScaleLimit = 4.0f;
        private float minScaleLimit = 0.125f;
        private boolean zoomEnabled = true;
        private boolean bounceEnabled = false;
        private boolean translateEnabled = true;

        private RectF limitRect = new RectF(Float.MIN_VALUE, Float.MIN_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
        private RectF contentRect = new RectF(Float.MIN_VALUE, Float.MIN_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);

        /**
         * Created lazily by save, and records only the position, not the scale.
         */
        private Snapshot snapshot;

        private class Snapshot {
            float posX = 0;
            float posY = 0;
        }

        public final float getScale() {
            return scale;
        }

        public final float getPosX() {
            return posX;
        }

        public final float getPosY() {
            return posY;
        }

        public final float getMinScale() {
            return minScale;
        }

        public final float getMaxScale() {
            return maxScale;
        }

        public final boolean isZoomEnabled() {
            return zoomEnabled;
        }

        public final boolean isBounceEnabled() {
            return bounceEnabled;
        }

        public boolean isTranslateEnabled() {
            return translateEnabled;
        }

        /**
         * Stores the given RectF itself, so later changes to that object also change how positions
         * are clamped; the same holds for setContentRect.
         */
        public final void setLimitRect(RectF limitRect) {
            this.limitRect = limitRect;
        }

        public final void setContentRect(RectF contentRect) {
            this.contentRect = contentRect;
        }

        /**
         * Clamps each coordinate into the rect, and outResult needs at least two slots. For
         * example, with a limit of (0, 0, 100, 100), a target of (150, -20) becomes (100, 0).
         */
        public final void clampToLimitRect(float targetPosX, float targetPosY, @NonNull float[] outResult) {
            outResult[0] = Math.max(limitRect.left, Math.min(limitRect.right, targetPosX));
            outResult[1] = Math.max(limitRect.top, Math.min(limitRect.bottom, targetPosY));
        }

        public final void clampToContentRect(float targetPosX, float targetPosY, @NonNull float[] outResult) {
            outResult[0] = Math.max(contentRect.left, Math.min(contentRect.right, targetPosX));
            outResult[1] = Math.max(contentRect.top, Math.min(contentRect.bottom, targetPosY));
        }

        public final ZoomState setScale(float scale) {
            this.scale = scale;
            return this;
        }

        public final ZoomState setPosition(float x, float y) {
            posX = x;
            posY = y;
            return this;
        }

        public final ZoomState translate(float translateX, float translateY) {
            posX += translateX;
            posY += translateY;
            return this;
        }

        public final ZoomState setTranslateEnabled(boolean enabled) {
            this.translateEnabled = enabled;
            return this;
        }

        public final ZoomState setBounceEnabled(boolean enabled) {
            this.bounceEnabled = enabled;
            return this;
        }

        public float getMaxScaleLimit() {
            return maxScaleLimit;
        }

        public float getMinScaleLimit() {
            return minScaleLimit;
        }

        public void restore() {
            if (snapshot != null) {
                posX = snapshot.posX;
                posY = snapshot.posY;
            }
        }

        /**
         * Returns the part of the requested move that keeps the pivot inside the limit rect,
         * without moving anything. For example, with posX 90, translateX 20 and a right limit of
         * 100, the clamped position is 100, so the result is 10.
         */
        public void getClampedTranslation(float translateX, float translateY, @NonNull float[] outResult) {
            final float[] clampedValues = new float[2];
            clampToLimitRect(posX + translateX, posY + translateY, clampedValues);
            outResult[0] = clampedValues[0] - posX;
            outResult[1] = clampedValues[1] - posY;
        }

        public void getClampedContentTranslation(float translateX, float translateY, @NonNull float[] outResult) {
            final float[] clampedValues = new float[2];
            clampToContentRect(posX + translateX, posY + translateY, clampedValues);
            outResult[0] = clampedValues[0] - posX;
            outResult[1] = clampedValues[1] - posY;
        }

        /**
         * Keeps one level only; each call overwrites the previous snapshot.
         */
        public void save() {
            if (snapshot == null) {
                snapshot = new Snapshot();
            }
            snapshot.posX = posX;
            snapshot.posY = posY;
        }

        /**
         * Multiplies the position and scale by factor, and rebuilds both rects so that their edges
         * keep the same pivot-relative distances, scaled. For example, with pos 10, left 0 and
         * factor 2, the new pos is 20 and the new left is 20 - (10 - 0) * 2 = 0.
         */
        public final void scaleStateTo(ZoomState newState, float factor) {
            if (newState == null) {
                return;
            }
            newState.setPosition(posX * factor, posY * factor);
            newState.setScale(scale * factor);
            final RectF limitRect = new RectF();
            limitRect.left = newState.getPosX() - (posX - this.limitRect.left) * factor;
            limitRect.top = newState.getPosY() - (posY - this.limitRect.top) * factor;
            limitRect.right = newState.getPosX() + (this.limitRect.right - posX) * factor;
            limitRect.bottom = newState.getPosY() + (this.limitRect.bottom - posY) * factor;
            newState.setLimitRect(limitRect);
            final RectF contentRect = new RectF();
            contentRect.left = newState.getPosX() - (posX - this.contentRect.left) * factor;
            contentRect.top = newState.getPosY() - (posY - this.contentRect.top) * factor;
            contentRect.right = newState.getPosX() + (this.contentRect.right - posX) * factor;
            contentRect.bottom = newState.getPosY() + (this.contentRect.bottom - posY) * factor;
            newState.setContentRect(contentRect);
        }

        /**
         * Ignores values above maxScaleLimit. It only ever lowers minScale, but always sets
         * minScaleLimit. For example, starting from 0.125, setting 0.5 keeps minScale at 0.125
         * with a limit of 0.5, while setting 0.1 changes both to 0.1.
         */
        public final ZoomState setMinScale(@FloatRange(from = 0.01f, to = 100) float minScale) {
            if (minScale > maxScaleLimit) {
                return this;
            }
            if (minScale < this.minScale) {
                this.minScale = minScale;
            }
            this.minScaleLimit = minScale;
            return this;
        }
    }

    public final void rotate(float angle) {
        matrix.postRotate(angle, state.getPosX(), state.getPosY());
    }

    /**
     * The factor is applied relative to the current matrix and is not clamped, unlike zoomTo.
     */
    public final void zoomBy(float scale) {
        matrix.postScale(scale, scale, state.posX, state.posY);
        if (state.bounceEnabled) {
            refreshContentRect();
        }
    }

    public final void zoomTo(float scale) {
        // The clamped value is applied as a post-scale factor on the current matrix; for example,
        // a request of 10 with maxScale 4 posts a scale of 4.
        final float rScale = Math.max(Math.min(state.getMaxScale(), scale), state.getMinScale());
        matrix.postScale(rScale, rScale, state.getPosX(), state.getPosY());
        if (state.bounceEnabled) {
            refreshContentRect();
        }
    }

    /**
     * No clamping happens here; getClampedTranslation can compute a bounded delta beforehand.
     */
    public final void translateBy(float dx, float dy) {
        state.translate(dx, dy);
        matrix.postTranslate(dx, dy);
    }

    public void restore() {
        state.restore();
        if (savedState != null && savedState.matrix != null) {
            // The saved matrix is copied in rather than shared, so it can be restored again later.
            matrix.set(savedState.matrix);
        }
        if (savedState != null && savedState.bounds != null) {
            savedBounds = savedState.bounds;
        }
    }

    public void save() {
        state.save();
        if (savedState == null) {
            savedState = new SavedState();
        }

        if (savedState.matrix != null) {
            // The saved Matrix object is reused across saves instead of being reallocated.
            savedState.matrix.set(matrix);
        } else {
            savedState.matrix = new Matrix(matrix);
        }

        // A null current bounds leaves any earlier saved bounds in place.
        if (this.savedBounds != null) {
            savedState.bounds = this.savedBounds;
        }

    }

    public static class SavedState {
        Matrix matrix;
        RectBounds bounds = null;
    }

    /**
     * Only the target's state and saved bounds change; its matrix is left as it is.
     */
    public final void transferTo(MatrixController targetController, float factor) {
        if (targetController == null) {
            return;
        }
        state.scaleStateTo(targetController.state, factor);
        if (savedBounds != null) {
            targetController.setSavedBounds(savedBounds.scale(factor));
        }

    }

    public void setSavedBounds(RectBounds savedBounds) {
        this.savedBounds = savedBounds;
    }

    /**
     * Tests whether multiplying the current matrix scale by matrixScale stays within the state's
     * range; for example, a matrix scale of 2 and a factor of 3 give 6, which is out of range when
     * the maximum is 4.
     */
    public boolean isScaleInRange(float matrixScale) {
        final float sScale = MatrixUtils.getScale(matrix) * matrixScale;
        return sScale <= state.getMaxScale() && sScale >= state.getMinScale();
    }

    public void refreshContentRect() {
        // The content rect is rebuilt only while the matrix scale is above minScaleLimit.
        if (MatrixUtils.getScale(matrix) > state.getMinScaleLimit()) {
            updateContentRect(MatrixUtils.getScale(matrix));
        }
    }

    /**
     * Acts only on RoundedRectBounds; other bounds leave the content rect unchanged. For example,
     * with left, top, right and bottom all 100, radius 1 and scale 2, the center is (50, 50), the
     * inset is -(200 - 100) / 2 = -50, and the rect is (0, 0, 100, 100).
     */
    public void updateContentRect(float scale) {
        if (savedBounds != null && savedBounds instanceof RoundedRectBounds) {
            final RoundedRectBounds boundedSavedBounds = (RoundedRectBounds) savedBounds;
            // start from the center point and grow outwards by the scaled extra size
            final RectF contentRect = new RectF(
                    boundedSavedBounds.left / 2, boundedSavedBounds.top / 2,
                    boundedSavedBounds.left / 2, boundedSavedBounds.top / 2);
            contentRect.inset(
                    -(boundedSavedBounds.right * scale - boundedSavedBounds.left * boundedSavedBounds.radius) / 2,
                    -(boundedSavedBounds.bottom * scale - boundedSavedBounds.top * boundedSavedBounds.radius) / 2);
            state.setContentRect(contentRect);
        }
    }

    /**
     * Immutable; scale returns a new instance rather than changing this one.
     */
    public static class RectBounds {
        public final float left;
        public final float top;
        public final float right;
        public final float bottom;

        public RectBounds(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public RectBounds scale(float factor) {
            return new RectBounds(left * factor, top * factor, right * factor, bottom * factor);
        }

        public RectBounds(@NonNull RectBounds bounds) {
            this(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }

    }

    public static class RoundedRectBounds extends RectBounds {
        public final float radius;

        public RoundedRectBounds(float left, float top, float right, float bottom, float radius) {
            super(left, top, right, bottom);
            this.radius = radius;
        }

        @Override
        public RoundedRectBounds scale(float factor) {
            // Multiplies the edges only; the radius passes through unscaled.
            return new RoundedRectBounds(left * factor, top * factor, right * factor, bottom * factor, radius);
        }
    }

}
