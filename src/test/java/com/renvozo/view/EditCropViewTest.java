/*
 * Checks that the crop frame is the largest rectangle of the chosen ratio centred in the image,
 * and that a minimum crop length longer than the frame calls the error listener.
 */
package com.renvozo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The crop frame the background and face crop screens save from. */
@RunWith(RobolectricTestRunner.class)
public class EditCropViewTest {

    @Test
    public void frameIsTheLargestCentredOneOfTheRatioAndTooSmallImagesAreReported() {
        EditCropView view = new EditCropView(RuntimeEnvironment.getApplication());
        // A one-element array lets the listener lambda record the call, since a local captured by
        // a lambda must be effectively final.
        boolean[] tooSmall = {false};
        view.setOnEditCropViewErrorListener(() -> tooSmall[0] = true);
        view.setImage(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888), EditCropView.CutMode.MOED_1_1);
        // For a 1000 by 500 image at 1:1, the frame side is the shorter edge, 500, so x runs from
        // (1000 - 500) / 2 = 250 to 750.
        assertEquals(new RectF(250, 0, 750, 500), view.getCropSelectedRectF());

        assertTrue(view.setCropRatio(9, 16));
        RectF tall = view.getCropSelectedRectF();
        assertEquals(500f, tall.height(), 0.01f);
        // The 500-pixel height limits a 9:16 frame, so its width is 500 * 9 / 16 = 281.25.
        assertEquals(281.25f, tall.width(), 0.01f);
        assertEquals(500f, tall.centerX(), 0.01f);

        view.setMinimumCropLength(100);
        assertFalse(tooSmall[0]);
        view.setMinimumCropLength(600);
        assertTrue(tooSmall[0]);
    }
}
