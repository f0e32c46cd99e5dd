package com.renvozo.meitupic.modularbeautify.buffing.stack;

import static org.junit.Assert.assertEquals;

import com.renvozo.core.types.NativeBitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The brush tools' undo steps, kept on disk: the last five edits can be undone. */
@RunWith(RobolectricTestRunner.class)
public class ImageStackTest {

    @Test
    public void editsAfterAnUndoKeepTheEarlierStepsUndoable() {
        ImageStack stack = new ImageStack();
        stack.initStackData("undo-steps", 5);
        NativeBitmap picture = NativeBitmap.createBitmap(4, 4);
        NativeBitmap shown = NativeBitmap.createBitmap();
        // The picture and six edits, three of them undone, then two new edits: steps 2 to 6 are kept.
        for (int i = 0; i < 7; i++) {
            stack.pushCacheImage(picture, null);
        }
        for (int i = 0; i < 3; i++) {
            stack.undo(shown, null);
        }
        stack.pushCacheImage(picture, null);
        stack.pushCacheImage(picture, null);
        int undone = 0;
        while (stack.canUndo() && stack.undo(shown, null)) {
            undone++;
        }
        assertEquals(4, undone);
    }
}
