package com.renvozo.library.camera.basecamera.v2.state;

import java.util.Set;

/**
 * Follows an AF scan through the results: the scan starts with the first result whose request
 * carried the given trigger, and ends with the first result from that frame on whose AF state is
 * one of the done states.
 */
public class AfStateTracker {

    private final int trigger;
    private final Set<Integer> doneStates;
    private long triggerFrame = -1;
    private boolean done;

    public AfStateTracker(int trigger, Set<Integer> doneStates) {
        this.trigger = trigger;
        this.doneStates = doneStates;
    }

    /** True once, for the result that ends the scan. */
    public boolean update(long frameNumber, Integer afTrigger, Integer afState) {
        if (done) {
            return false;
        }
        if (triggerFrame < 0 && afTrigger != null && afTrigger == trigger) {
            triggerFrame = frameNumber;
        }
        if (triggerFrame >= 0 && frameNumber >= triggerFrame && afState != null && doneStates.contains(afState)) {
            done = true;
        }
        return done;
    }
}
