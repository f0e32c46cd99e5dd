package com.renvozo.library.uxkit.util.codingUtil;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.uxkit.util.codingUtil.TouchGestureDetector.TouchState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gesture dispatcher
 */
public abstract class GestureHandler {

    /**
     * Per-controller animators are created only in attachTarget, and only if animation is enabled
     * and the view is alive at that moment. A controller may have no entry here, and onUpOrCancel
     * then applies its correction immediately.
     */
    protected List<MatrixController> targets = new ArrayList<>();
    protected Map<MatrixController, InertiaAnimator> translateAnimators = new HashMap<>();
    protected Map<MatrixController, ZoomAnimator> scaleAnimators = new HashMap<>();

    private boolean dispatchEnabled = true;
    protected boolean oneFingerEnabled = false;
    protected boolean multiFingerEnabled = false;
    protected boolean multiFingerBlocked = false;
    protected boolean oneFingerBlocked = false;
    private boolean needsReset = false;
    private boolean animationEnabled = true;

    protected int pointerId = -1;
    protected List<GestureHandler> childHandlers = new ArrayList<>();
    /**
     * Held weakly, so the handler does not keep the view alive; once it is cleared, onUpOrCancel
     * applies corrections without animation.
     */
    private WeakReference<View> targetView;

    public GestureHandler() {
        this(null);
    }

    public GestureHandler(@Nullable View view) {
        // The reference itself is never null, which lets onUpOrCancel call targetView.get()
        // without a null check.
        targetView = view != null ? new WeakReference<>(view) : new WeakReference<View>(null);
    }

    /**
     * The child gets every current target first, and later targets reach it through addTarget. Its
     * dispatch is turned off, so only the parent saves and restores the targets on down and move.
     */
    public GestureHandler addChild(GestureHandler handler) {
        for (MatrixController controller : targets) {
            handler.attachTarget(controller);
        }
        childHandlers.add(handler);
        handler.setDispatchEnabled(false);
        return this;
    }

    /**
     * Attaching is idempotent for this handler and each child, because attachTarget skips
     * controllers already held.
     */
    public GestureHandler addTarget(@NonNull MatrixController controller) {
        attachTarget(controller);
        if (childHandlers != null && !childHandlers.isEmpty()) {
            for (int i = childHandlers.size() - 1; i >= 0; i--) {
                GestureHandler h = childHandlers.get(i);
                if (h != null) {
                    h.attachTarget(controller);
                }
            }
        }
        return this;
    }

    /**
     * attach target processed by gesture handler.
     *
     * @param controller {@link MatrixController} the controller which holds the content matrix.
     */
    void attachTarget(@NonNull MatrixController controller) {
        // Duplicates are ignored, so a controller keeps the animators from its first attach. If
        // the view was missing then, no animators are created for it later.
        if (!hasTarget(controller)) {
            targets.add(controller);
            View view = targetView != null ? targetView.get() : null;
            if (animationEnabled && view != null) {
                if (controller.state.isZoomEnabled()) {
                    scaleAnimators.put(controller, new ZoomAnimator(controller, view));
                }
                if (controller.state.isBounceEnabled()) {
                    translateAnimators.put(controller, new InertiaAnimator(controller, view));
                }
            }
        }

    }

    /**
     * Checks this handler first, then only the first matching child in insertion order. Returns
     * false when nothing matches.
     */
    public boolean dispatchToHandler(@NonNull MotionEvent event, @NonNull TouchState state,
      Class<? extends GestureHandler> cls) {
        if (cls.isInstance(this)) {
            return acceptsEvent(event, state);
        }
        for (GestureHandler handler : childHandlers) {
            if (cls.isInstance(handler)) {
                return handler.acceptsEvent(event, state);
            }
        }
        return false;
    }

    /**
     * @param controller target concerned by the gesture handler.
     * @return has the target been processed by the gesture handler.
     */
    public boolean hasTarget(MatrixController controller) {
        return targets.contains(controller);
    }

    protected abstract boolean acceptsEvent(@NonNull MotionEvent event, @NonNull TouchState state);

    /**
     * Invoked when one finger is pressed down.
     *
     * @param event the motion event related to the touch.
     * @param state the touch object containing detailed touch info.
     * @return is this touch event consumed.
     */
    @CallSuper
    protected boolean onDown(@NonNull MotionEvent event, @NonNull TouchState state) {
        // Children are visited in reverse order. The call sits left of || so every child runs even
        // after an earlier one reported a change.
        boolean changed = false;
        if (childHandlers != null && !childHandlers.isEmpty()) {
            for (int i = childHandlers.size() - 1; i >= 0; i--) {
                GestureHandler h = childHandlers.get(i);
                if (h != null) {
                    changed = h.onDown(event, state) || changed;
                }
            }
        }
        // Records the first pointer; subclasses ignore moves whose pointer 0 differs from it.
        pointerId = event.getPointerId(0);
        // Only a dispatching handler saves target state, so a child does not save it a second
        // time.
        if (dispatchEnabled) {
            resetTargets();
        }
        return changed;
    }

    /**
     * Invoked when the touch ends or is cancelled.
     *
     * @param event      the motion event related to the touch.
     * @param state      the touch object containing detailed touch info.
     * @param animDurMil the animation duration in millis, 0 stands for no animation.
     * @return All animators generated by gesture handler, which
     * you might want to add listener or combine them into a new AnimatorSet.
     */
    @CallSuper
    protected final List<AnimatorSet> onUpOrCancel(@NonNull MotionEvent event,
      @NonNull TouchState state, @IntRange(from = 0) long animDurMil) {
        // Null when animation is disabled; callers must handle a null list.
        List<AnimatorSet> animators = animationEnabled ? new ArrayList<AnimatorSet>() : null;
        // has multiple controllers
        for (MatrixController controller : targets) {
            MatrixController.ZoomState zoomState = controller.state;
            // Non-short-circuit &, so all four conditions are evaluated. A disabled translate also
            // turns off the scale animation.
            boolean animate =
              (animationEnabled) & (targetView.get() != null) & (animDurMil > 0) & (zoomState
                .isTranslateEnabled());
            AnimatorSet animatorSet = animate ? new AnimatorSet().setDuration(animDurMil) : null;

            float appliedScale = MatrixUtils.getScale(controller.matrix);
            float scaleTo = appliedScale;
            ValueAnimator scaleAnimator = null;
            // adjust display scale: if has been scaled and the scale view content scaled is out of bounds,
            // then apply the corrected scale factor.
            if (zoomState.isZoomEnabled()) {
                // Clamps the applied scale into the limits. Example: scale 3.5 with max 3 gives
                // scaleTo 3 and an immediate zoomBy(3 / 3.5 ≈ 0.857).
                final float MAX_SCALE = zoomState.getMaxScaleLimit();
                final float MIN_SCALE = zoomState.getMinScaleLimit();
                if (appliedScale > MAX_SCALE) {
                    scaleTo = MAX_SCALE;
                } else if (appliedScale < MIN_SCALE) {
                    scaleTo = MIN_SCALE;
                }
            }
            // Exact float comparison: a correction happens only when a limit was crossed.
            if (scaleTo != appliedScale) {
                ZoomAnimator zoomAnimator;
                if (animate && (zoomAnimator = scaleAnimators.get(controller)) != null) {
                    scaleAnimator = zoomAnimator.setTargetScale(scaleTo).start(null);
                }
                // Falls back to an immediate zoom when not animating, when no ZoomAnimator exists,
                // or when start returned null.
                if (scaleAnimator == null) {
                    controller.zoomBy(scaleTo / appliedScale);
                }
                controller.refreshContentRect();
            }

            ValueAnimator translateAnimator = null;
            //adjust edge constraints
            if (zoomState.isBounceEnabled()) {
                float[] pos = new float[2];
                // pos receives the translation the clamp asks for from a zero offset. Zero on both
                // axes means the content needs no move.
                zoomState.getClampedContentTranslation(0f, 0f, pos);
                if ((pos[0] != 0f) || (pos[1] != 0f)) {
                    InertiaAnimator translateAnim = null;
                    if (animate && (translateAnim = translateAnimators.get(controller)) != null) {
                        translateAnimator = translateAnim.setTarget(pos[0], pos[1]).start(null);
                    }
                    if (translateAnimator == null) {
                        controller.translateBy(pos[0], pos[1]);
                    }
                }
            }

            // An AnimatorSet is kept and started only if it received at least one animator.
            // Returned sets are already running.
            if ((animators != null) && (animatorSet != null) && (scaleAnimator != null
              || translateAnimator != null)) {
                animators.add(animatorSet);
                if ((scaleAnimator != null) && (translateAnimator != null)) {
                    animatorSet.playTogether(scaleAnimator, translateAnimator);
                } else if (scaleAnimator == null) {
                    animatorSet.play(translateAnimator);
                } else {
                    animatorSet.play(scaleAnimator);
                }
                animatorSet.start();
            }
        }
        // An empty list means nothing animated; null means animation is disabled.
        return animators;
    }

    /**
     * Invoked when moving fingers.
     *
     * @param event the motion event related to the touch.
     * @param state the touch object containing detailed touch info.
     * @return is this touch event consumed.
     */
    @CallSuper
    protected boolean onMove(@NonNull MotionEvent event, @NonNull TouchState state) {
        boolean changed = false;
        // When any gesture kind is enabled and not blocked, each move first restores the state
        // saved in onDown. Children then apply totals measured since the down, such as focus
        // distance over base distance, on a fresh matrix.
        if (needsReset && dispatchEnabled) {
            finishTargets(oneFingerBlocked);
        }
        if (childHandlers != null && !childHandlers.isEmpty()) {
            for (int i = childHandlers.size() - 1; i >= 0; i--) {
                GestureHandler h = childHandlers.get(i);
                if (h != null) {
                    changed = h.onMove(event, state) || changed;
                }
            }
        }
        return changed;
    }

    /**
     * Invoked when one or more out-of-screen fingers get on the screen.
     *
     * @param event the motion event related to the touch.
     * @param state the touch object containing detailed touch info.
     */
    @CallSuper
    protected void onPointerDown(@NonNull MotionEvent event, @NonNull TouchState state) {
        if (childHandlers != null && !childHandlers.isEmpty()) {
            for (int i = childHandlers.size() - 1; i >= 0; i--) {
                GestureHandler h = childHandlers.get(i);
                if (h != null) {
                    h.onPointerDown(event, state);
                }
            }
        }
    }

    /**
     * Invoked when one or more in-screen fingers leave the screen.
     *
     * @param event the motion event related to the touch.
     * @param state the touch object containing detailed touch info.
     */
    @CallSuper
    protected void onPointerUp(@NonNull MotionEvent event, @NonNull TouchState state) {
        if (childHandlers != null && !childHandlers.isEmpty()) {
            for (int i = childHandlers.size() - 1; i >= 0; i--) {
                GestureHandler h = childHandlers.get(i);
                if (h != null) {
                    h.onPointerUp(event, state);
                }
            }
        }
    }

    /**
     * Handle touch with default animation duration.
     *
     * @param event {@link MotionEvent} passed from host component.
     * @param state {@link TouchState} used to track touch operations.
     * @return {@link List<AnimatorSet>} on up or cancel, otherwise null.
     */
    public List<AnimatorSet> handleTouch(@NonNull MotionEvent event, @NonNull TouchState state) {
        // 150 ms by default; 0 means corrections are applied without animation.
        final long animDur = animationEnabled ? 150L : 0L;
        return handleTouchWithDuration(event, state, animDur);
    }

    /**
     * Handle touch events.
     *
     * @param event    touch event from host component.
     * @param state    {@link TouchState} calculated by {@link TouchGestureDetector}.
     * @param duration animation duration in mills.
     * @return {@link List<AnimatorSet>} on up or cancel (null when animation is disabled),
     * otherwise null.
     */
    @Nullable
    public List<AnimatorSet> handleTouchWithDuration(@NonNull MotionEvent event,
      @NonNull TouchState state, long duration) {
        // Masking drops the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
        // pointer.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                onDown(event, state);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only up or cancel produces a result; every other action returns null.
                return onUpOrCancel(event, state, animationEnabled ? duration : 0);
            case MotionEvent.ACTION_POINTER_DOWN: {
                onPointerDown(event, state);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                onPointerUp(event, state);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                onMove(event, state);
                break;
            }
            default:
                break;
        }
        return null;
    }

    /**
     * Calls restore on all targets.
     *
     * @param replayLastOperation currently unused.
     */
    public void finishTargets(boolean replayLastOperation) {
        for (MatrixController controller : targets) {
            if (controller != null) {
                controller.restore();
            }
        }
    }

    /**
     * Calls save on all targets.
     */
    public void resetTargets() {
        for (MatrixController controller : targets) {
            if (controller != null) {
                controller.save();
            }
        }
    }

    /**
     * Whether or not the motion event should be dispatched to all registered controllers,
     * the default value is true.
     *
     * @param dispatchEnabled flag indicating whether or not dispatches the motion event.
     */
    public void setDispatchEnabled(boolean dispatchEnabled) {
        this.dispatchEnabled = dispatchEnabled;
    }

    /**
     * Set which gestures are accepted, with neither kind blocked.
     *
     * @param acceptSingleFinger indicates whether accepts one finger gesture
     * @param acceptMultiFinger  indicates whether accepts two fingers gesture
     */
    public void setGestureEnabled(boolean acceptSingleFinger, boolean acceptMultiFinger) {
        setGestureFlags(acceptSingleFinger, false, acceptMultiFinger, false);
    }

    public void setGestureFlags(boolean oneFingerEnabled, boolean oneFingerBlocked,
      boolean multiFingerEnabled, boolean multiFingerBlocked) {
        this.oneFingerEnabled = oneFingerEnabled;
        this.oneFingerBlocked = oneFingerBlocked;
        this.multiFingerEnabled = multiFingerEnabled;
        this.multiFingerBlocked = multiFingerBlocked;
        // True when at least one gesture kind is enabled and not blocked.
        needsReset = (!oneFingerBlocked && oneFingerEnabled)
          || (!multiFingerBlocked && multiFingerEnabled);
        // Children always take the parent's flags, so flags set on a child alone are overwritten
        // by the next call on the parent.
        if (childHandlers != null && !childHandlers.isEmpty()) {
            for (int i = childHandlers.size() - 1; i >= 0; i--) {
                GestureHandler h = childHandlers.get(i);
                if (h != null) {
                    h.setGestureFlags(this.oneFingerEnabled, this.oneFingerBlocked,
                      this.multiFingerEnabled, this.multiFingerBlocked);
                }
            }
        }
    }
}
