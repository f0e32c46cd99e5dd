package com.renvozo.library.opengl.stack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvozo.library.opengl.tune.AbsBaseScrawlGroup;

import org.junit.Test;

/** The scrawl tools' undo steps: slots from 2 on, the oldest dropped past the limit. */
public class FboStackTest {
    @Test
    public void stepsRotateThroughSlotsAndUndoReturnsToThePreviousOne() {
        FboStack stack = new FboStack(2, 7, true);
        assertEquals(-1, stack.getCurrentFboIndex());
        assertFalse(stack.canUndo());

        stack.addSteps(AbsBaseScrawlGroup.ScrawlMode.SCRAWL_SEVERE);
        stack.addSteps(AbsBaseScrawlGroup.ScrawlMode.SCRAWL_SEVERE);
        stack.addSteps(AbsBaseScrawlGroup.ScrawlMode.ERASER);
        // Three slots (2, 3, 4) for two steps: the third step wraps to slot 4 and the next is 2.
        assertEquals(4, stack.getCurrentFboIndex());
        assertEquals(2, stack.getNextFboIndex());

        assertTrue(stack.undo());
        assertEquals(3, stack.getCurrentFboIndex());
        // Only two steps are kept, so one more undo empties the stack.
        assertTrue(stack.undo());
        assertFalse(stack.undo());
        assertFalse(stack.hasProcess());
    }
}
