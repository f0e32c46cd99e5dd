package com.renvozo.library.uxkit.util.codingUtil;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.uxkit.util.codingUtil.TouchGestureDetector.TouchState;

/**
 * Rotates the targets from multi-touch rotation or single-finger movement.
 * <ul>
 * <li>
 * If in two-finger mode,
 * calls {@link #rotateWithSnap} with the corresponding angle delta.
 * </li>
 * <li>
 * Else if in one-finger mode,
 * calls {@link #rotateWithSnap} or {@link #rotateTargets} with the corresponding focus angle delta.
 * </li>
 * </ul>
 */
public class RotateGestureHandler extends GestureHandler {
    // hystersis for snapping to right-angles
    private float angleThreshold = 2f;
    // whether rotation snaps to right angles
    private boolean snapToAngle = false;

    /**
     * Sum of deltas held back while at a right angle. Reset on down and whenever the hold is
     * released.
     */
    private float accumulatedAngle = 0f;

    /**
     * Rotate content, holding it at right angles until the accumulated angle
     * exceeds the threshold.
     *
     * @see #rotateTargets
     */
    private void rotateWithSnap(float deltaAngleDeg) {
        // The accumulation is shared by all targets; the snapped and upright values of the last
        // target decide the update below.
        boolean snapped = false;
        boolean upright = false;
        for (MatrixController controller : targets) {
            if (snapToAngle) {
                float refangle = MatrixUtils.getRotation(controller.matrix);
                upright = MatrixUtils.isRightAngle(refangle);
                if (upright) {
                    // held at a right angle: release once the accumulated angle exceeds the threshold
                    if (Math.abs(accumulatedAngle) > angleThreshold) {
                        controller.rotate(accumulatedAngle);
                        snapped = true;
                    }
                } else {
                    // snap to the nearest right angle when within the threshold
                    float snapDelta = MatrixUtils.getRightAngleDelta(refangle + deltaAngleDeg);
                    if (Math.abs(snapDelta) <= angleThreshold) {
                        controller.rotate(deltaAngleDeg + snapDelta);
                    } else {
                        controller.rotate(deltaAngleDeg);
                    }
                }
            } else {
                controller.rotate(deltaAngleDeg);
            }
        }

        if (snapped) {
            //reset cummulative angle
            accumulatedAngle = 0f;
        } else if (upright) {
            //increase angle towards the boundary
            accumulatedAngle += deltaAngleDeg;
        }
    }

    /**
     * Use the raw angle delta to rotate content, snapping to right angles
     * when snapping is enabled.
     */
    private void rotateTargets(float deltaAngle) {
        for (MatrixController controller : targets) {
            Matrix matrix = controller.matrix;
            if (snapToAngle) {
                float refangle = MatrixUtils.getRotation(matrix);
                boolean canSnap = MatrixUtils.isRightAngle(refangle);
                float snapDelta = MatrixUtils.getRightAngleDelta(refangle + deltaAngle);
                boolean snapped = Math.abs(snapDelta) <= angleThreshold;
                // At a right angle, single-finger deltas at or below the threshold are dropped
                // without accumulating, so small movements keep the content upright.
                if (!canSnap || (Math.abs(deltaAngle) > angleThreshold)) {
                    controller
                      .rotate(snapped ? deltaAngle + snapDelta : deltaAngle);
                }
            } else {
                controller.rotate(deltaAngle);
            }
        }
    }

    public RotateGestureHandler() {
        super();
    }

    /**
     * @param view the view which will be used to create animation.
     */
    public RotateGestureHandler(@Nullable View view) {
        super(view);
    }

    @Override
    protected boolean acceptsEvent(@NonNull MotionEvent event, @NonNull TouchState state) {
        // Accepts two-finger rotation, or any single-finger move when one-finger mode is on.
        return (state.isMultiTouch() && state.isRotating()) || (oneFingerEnabled && state.isMoved());
    }

    @Override
    protected boolean onDown(@NonNull MotionEvent event, @NonNull TouchState state) {
        accumulatedAngle = 0f;
        //reset the status of snapping to right angle
        return super.onDown(event, state);
    }

    @Override
    protected boolean onMove(@NonNull MotionEvent event, @NonNull TouchState state) {
        boolean changed = super.onMove(event, state);
        if (acceptsEvent(event, state)) {
            if (state.isMultiTouch()) {
                // Converted from radians to degrees, the unit used by the threshold and
                // MatrixUtils angles.
                float deltaAngleDeg = ((float) Math.toDegrees(state.getReverseAngleDelta()));
                boolean rotated = deltaAngleDeg != 0;
                if (rotated) {
                    rotateWithSnap(deltaAngleDeg);
                }
                return rotated || changed;
            } else if (oneFingerEnabled) {
                //pointerId is the first finger pointer id
                if (event.getPointerId(0) != pointerId) {
                    return changed;
                }
                if (multiFingerBlocked) {
                    // Example: with a base distance of 200, moves closer than 40 to the focus are
                    // ignored.
                    if (state.getFocusDistance() < state.getFocusBaseDistance() / 5f) {
                        return false;
                    }
                    float deltaAngleDeg = ((float) Math.toDegrees(state.getNegativeFocusAngleDelta()));
                    boolean rotated = deltaAngleDeg != 0;
                    if (rotated) {
                        rotateWithSnap(deltaAngleDeg);
                    }
                    return rotated || changed;
                } else {
                    float angle = (float) Math.toDegrees(state.getFocusAngle());
                    float baseAngle = (float) Math.toDegrees(state.getFocusBaseAngleDelta());
                    boolean rotated = angle != baseAngle;
                    if (rotated) {
                        // A total offset from the base angle, not a per-move delta; it is applied
                        // to the matrix restored at the start of each move.
                        rotateTargets(baseAngle - angle);
                    }
                    return rotated || changed;
                }
            }
        }
        return false;
    }

    @Override
    protected void onPointerDown(@NonNull MotionEvent event, @NonNull TouchState state) {
        super.onPointerDown(event, state);
    }

    @Override
    protected void onPointerUp(@NonNull MotionEvent event, @NonNull TouchState state) {
        super.onPointerUp(event, state);
    }

    /**
     * Tolerance when a rotate operation reaches right angle boundary
     *
     * @param deg tolerance degree
     */
    public RotateGestureHandler setAngleThreshold(float deg) {
        // Values outside (0, 45) are ignored silently. At 45 or more, the snap windows of adjacent
        // right angles would meet.
        if ((deg > 0f) && (deg < 45f)) {
            angleThreshold = deg;
        }
        return this;
    }

    /**
     * Snap component angle to right angle
     */
    public RotateGestureHandler setSnapToAngle(boolean snap) {
        snapToAngle = snap;
        return this;
    }
}
