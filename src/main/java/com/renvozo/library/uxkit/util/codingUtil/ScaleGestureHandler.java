/*
 * Turns touch moves into zoom changes on every MatrixController held by the GestureHandler base.
 * onMove first runs the base step, which may restore the targets and forwards the event to child
 * handlers, then takes one of three paths: a two-finger distance delta scaled by the sensitivity
 * and damped, a per-move focus distance delta, or the ratio of focus distance to base distance
 * sent to zoomTo. Both delta paths go through scaleWithSnap, which can hold content at a display
 * scale near 1 until enough change builds up. onDown clears that build-up and records the pointer
 * id that the single-finger path checks.
 */
package com.renvozo.library.uxkit.util.codingUtil;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.uxkit.util.codingUtil.TouchGestureDetector.TouchState;

/**
 * Scales the targets from touch gestures:
 * <li>Within two-finger mode, calls {@link #scaleWithSnap}
 * with the damped distance delta.</li>
 * <li>Within single finger mode, invokes {@link #scaleWithSnap} with the focus distance delta,
 * or {@link #scaleTargets} with the ratio of focus distance to base distance.</li>
 */

public class ScaleGestureHandler extends GestureHandler {
    /**
     * Snap tolerance: a scale counts as near 1 within twice this value (0.01), and a held scale is
     * released once the accumulated factor moves more than this value (0.005) away from 1.
     */
    private float epsilon = 0.005f;

    private boolean snapToUnit = false;

    /**
     * Sensitivity that turns pixel deltas into scale deltas.
     */
    private float scaleFactor;
    /**
     * Product of the factors withheld while the display scale sits near 1.
     */
    private float accumulatedScale = 1f;

    private boolean isNearOne(float scale) {
        return Math.abs(scale - 1f) < epsilon * 2;
    }

    private void scaleTargets(float scale) {
        for (MatrixController controller : targets) {
            controller.zoomTo(scale);
        }
    }

    /**
     * Accumulate given scale, and once snapping,
     * reset the accumulation.
     */
    private void scaleWithSnap(float scale) {
        boolean reset = false;
        boolean near = false;
        for (MatrixController controller : targets) {
            float displayScale = MatrixUtils.getScale(controller.matrix);
            // Targets whose range check rejects this factor are skipped.
            if (controller.isScaleInRange(scale)) {
                // react if it is around display boundary
                near = isNearOne(displayScale);
                if (snapToUnit) {
                    if (near) {
                        //when display scale is near 1f
                        //accumulate scale until content scale exceeding threshold
                        if (Math.abs(accumulatedScale - 1f) > epsilon) {
                            // Example: at display scale 1 with steps of 1.002, the fourth call
                            // sees 1.006012, applies it and resets.
                            controller.zoomBy(accumulatedScale);
                            reset = true;
                        }
                    } else {
                        // Example: display 0.985 and scale 1.012 give change -0.00318, so
                        // zoomBy(1/0.985) lands exactly on 1; scale 1.02 gives a positive change
                        // and zooms normally.
                        float change = displayScale * scale - 1f;
                        if (change < 0 && (-change <= epsilon)) {
                            controller.zoomBy(1f / displayScale);
                        } else {
                            //zoom with scale
                            controller.zoomBy(scale);
                        }
                    }
                } else {
                    controller.zoomBy(scale);
                }
            }
        }

        // near holds the result for the last in-range target only.
        if (reset) {
            accumulatedScale = 1f;
        } else if (near) {
            accumulatedScale *= scale;
        }
    }

    /**
     * Uses the default sensitivity.
     */
    public ScaleGestureHandler(@Nullable View view) {
        // 0.001 turns a 50 px pinch into a factor of 1.05.
        this(view, 0.001f);
    }

    public ScaleGestureHandler(float sensitivity) {
        this(null, sensitivity);
    }

    public ScaleGestureHandler(@Nullable View view, float sensitivity) {
        super(view);
        scaleFactor = sensitivity;
    }

    @Override
    protected boolean acceptsEvent(@NonNull MotionEvent event, @NonNull TouchState state) {
        return (state.isMultiTouch() && state.isRotatingFlag()) || (multiFingerEnabled && state.isMoved());
    }

    @Override
    protected boolean onDown(@NonNull MotionEvent event, @NonNull TouchState state) {
        // Keeps withheld scale from one gesture out of the next.
        accumulatedScale = 1f;//reset the accumulated scale
        return super.onDown(event, state);
    }

    @Override
    protected boolean onMove(@NonNull MotionEvent event, @NonNull TouchState state) {
        boolean changed = super.onMove(event, state);
        if (acceptsEvent(event, state)) {
            if (state.isMultiTouch()) {
                float factor = state.getDistanceDelta();
                boolean scaled = (factor != 0f);
                if (scaled) {
                    factor *= scaleFactor;
                    //scale is damped once the absolute value is bigger than 1f
                    factor = Math.abs(factor) > 1f ? factor / 10f : factor;
                    scaleWithSnap(factor + 1f);
                }
                return scaled || changed;
            } else if (multiFingerEnabled) {
                // Only the finger that started the gesture drives the single-finger scale.
                if (event.getPointerId(0) == pointerId) {
                    if (multiFingerBlocked) {
                        float diff = state.getFocusDistanceDelta();
                        boolean scaled = diff != 0f;
                        if (scaled) {
                            diff *= scaleFactor;
                            diff = Math.abs(diff) > 1 ? diff / 10f : diff;
                            scaleWithSnap(1f + diff);
                        }
                        return scaled || changed;
                    } else {
                        float value = state.getFocusDistance();
                        float base = state.getFocusBaseDistance();
                        boolean scaled = value != base;
                        if (scaled) {
                            // An absolute ratio, not an increment, so every move sets the zoom
                            // from the base distance.
                            scaleTargets(value / base);
                        }
                        return scaled || changed;
                    }
                } else {
                    return changed;
                }
            }
        }
        return changed;
    }

    @Override
    protected void onPointerDown(@NonNull MotionEvent event, @NonNull TouchState state) {
        super.onPointerDown(event, state);
    }

    @Override
    protected void onPointerUp(@NonNull MotionEvent event, @NonNull TouchState state) {
        super.onPointerUp(event, state);
    }
}
