/*
 * Adds two stickers to a body drag view and deletes the top one. The deleted sticker's mask must
 * be recycled, the kept sticker's mask must stay live, and one compose must remain.
 */
package com.renvozo.library.uxkit.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sticker layer under the body tools: deleting a sticker. */
@RunWith(RobolectricTestRunner.class)
public class BodyDragImageViewTest {

    @Test
    public void deletingTheTopStickerReleasesItsOwnMaskAndCompose() {
        BodyDragImageView view = new BodyDragImageView(RuntimeEnvironment.getApplication());
        Bitmap sticker = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The same bitmap is added twice, giving the stickers at indexes 0 and 1.
        view.addDragImage(null, true, sticker, null, null, false, false);
        view.addDragImage(null, true, sticker, null, null, false, false);
        BodyDragImageView.DragImageEntity kept = view.getDragImage(0);
        BodyDragImageView.DragImageEntity deleted = view.getDragImage(1);
        // The mask is taken before deletion so its recycled state can still be read afterwards.
        Bitmap deletedMask = view.getDragImageMask(deleted);
        view.initCurrentTypeLastPosition();

        // The returned 1 matches the single sticker left.
        assertEquals(1, view.deleteImage());

        assertTrue(deletedMask.isRecycled());
        // Both stickers share one source bitmap, yet only the deleted one's mask may be released.
        assertFalse(view.getDragImageMask(kept).isRecycled());
        assertEquals(1, view.getStickerComposes().size());
    }
}
