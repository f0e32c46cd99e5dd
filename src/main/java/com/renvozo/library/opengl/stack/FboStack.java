package com.renvozo.library.opengl.stack;

import com.renvozo.library.opengl.tune.AbsBaseScrawlGroup;

import java.util.ArrayDeque;

/**
 * The undo steps of a scrawl tool, each kept in one framebuffer of the tune group. Slots 0 and
 * 1 hold the source and the loaded bitmap; the steps rotate through the slots from 2 on, one
 * more than the steps kept, so the next slot never is the current one.
 */
public class FboStack {
    public static final int FIRST_STEP_FBO = 2;

    private final int maxSteps;
    private final ArrayDeque<Integer> steps = new ArrayDeque<>();

    public FboStack(int maxSteps, int groupType, boolean enableBeauty) {
        this.maxSteps = Math.max(1, maxSteps);
    }

    /**
     * The slot of the last step, or -1 with none.
     */
    public synchronized int getCurrentFboIndex() {
        return steps.isEmpty() ? -1 : steps.peekLast();
    }

    public synchronized int getNextFboIndex() {
        int current = getCurrentFboIndex();
        if (current < FIRST_STEP_FBO) {
            return FIRST_STEP_FBO;
        }
        return FIRST_STEP_FBO + (current - FIRST_STEP_FBO + 1) % (maxSteps + 1);
    }

    /**
     * Records a step into the next slot; past maxSteps the oldest step is dropped.
     */
    public synchronized void addSteps(AbsBaseScrawlGroup.ScrawlMode mode) {
        int next = getNextFboIndex();
        steps.addLast(next);
        while (steps.size() > maxSteps) {
            steps.removeFirst();
        }
    }

    public synchronized boolean hasProcess() {
        return !steps.isEmpty();
    }

    public synchronized boolean canUndo() {
        return !steps.isEmpty();
    }

    public synchronized boolean undo() {
        if (steps.isEmpty()) {
            return false;
        }
        steps.removeLast();
        return true;
    }
}
