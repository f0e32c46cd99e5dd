package com.renvozo.library.uxkit.util.codingUtil;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.uxkit.util.codingUtil.TouchGestureDetector.TouchState;

/**
 * Moves its targets with the fingers: one finger drags when one-finger gestures are enabled; two
 * fingers move them by half the change of their coordinate sum (their midpoint's shift) when
 * multi-finger gestures are enabled.
 */
public class TranslateTouchHandler extends GestureHandler {

    public TranslateTouchHandler() {
        super();
    }

    public TranslateTouchHandler(@Nullable View view) {
        super(view);
    }

    @Override
    protected boolean acceptsEvent(@NonNull MotionEvent event, @NonNull TouchState state) {
        return state.isMultiTouch() ? multiFingerEnabled : oneFingerEnabled && state.isMoved();
    }

    @Override
    protected boolean onMove(@NonNull MotionEvent event, @NonNull TouchState state) {
        boolean changed = super.onMove(event, state);
        if (!acceptsEvent(event, state) || (!state.isMultiTouch() && event.getPointerId(0) != pointerId)) {
            return changed;
        }
        float dx = state.isMultiTouch() ? state.getDeltaX() / 2f : state.getDeltaX();
        float dy = state.isMultiTouch() ? state.getDeltaY() / 2f : state.getDeltaY();
        if (dx == 0f && dy == 0f) {
            return changed;
        }
        for (MatrixController controller : targets) {
            controller.translateBy(dx, dy);
        }
        return true;
    }
}
