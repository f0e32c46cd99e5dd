/*
 * Exercises ImageEditProcessor's crop calls on a two-colour NativeBitmap, so the colour at a known
 * pixel shows which part of the source survived. Each call edits the image in place and returns
 * whether it did. Rects are relative, running from 0 to 1 of the width and height.
 */
package com.renvozo.core.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.renvozo.core.types.NativeBitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageEditProcessorTest {

    /** 100 x 50, red on the left half and blue on the right. */
    private static NativeBitmap halves() {
        Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Columns 50 through 99 are painted blue, so x = 50 is the first blue column.
        for (int x = 50; x < 100; x++) {
            for (int y = 0; y < 50; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        return NativeBitmap.createBitmap(bitmap);
    }

    @Test
    public void cutKeepsTheRelativeRect() {
        NativeBitmap image = halves();

        // A rect of 0.5 to 1 across and 0 to 0.5 down on 100 x 50 keeps columns 50 to 99 and rows
        // 0 to 24, which gives 50 x 25 taken entirely from the blue half.
        assertTrue(ImageEditProcessor.cut(image, new RectF(0.5f, 0f, 1f, 0.5f)));

        assertEquals(50, image.getWidth());
        assertEquals(25, image.getHeight());
        assertEquals(Color.BLUE, image.getImage().getPixel(0, 0));
    }

    @Test
    public void cutWithExifMapsTheUprightRectOntoTheStoredPixels() {
        NativeBitmap image = halves();

        // Orientation 6 shows the stored image turned 90 degrees clockwise: the upright bottom
        // half is the stored right half.
        assertTrue(ImageEditProcessor.cutWithExif(image, new RectF(0f, 0.5f, 1f, 1f), 6));

        // The stored right half is 50 x 50, so the result is 50 wide and blue wherever it is
        // sampled.
        assertEquals(50, image.getWidth());
        assertEquals(Color.BLUE, image.getImage().getPixel(10, 10));
    }

    @Test
    public void rotateCenterCutKeepsTheImageAspect() {
        NativeBitmap image = halves();
        Matrix turn = new Matrix();
        turn.setRotate(30f);
        float[] values = new float[9];
        turn.getValues(values);

        // values holds the rotation as the nine floats of a 3 x 3 Matrix; the last argument is cos
        // 30, about 0.866.
        assertTrue(ImageEditProcessor.rotateCenterCut(image, values, (float) Math.cos(Math.toRadians(30))));

        // The largest 2:1 rect that a 30 degree turn of 100 x 50 leaves free of corners.
        assertEquals(54, image.getWidth());
        // Trace: the kept rect of s·100 by s·50, turned 30 degrees, must fit inside 100 x 50. The
        // height bound s(100·0.5 + 50·0.866) ≤ 50 gives s ≈ 0.536, which is 53.6 x 26.8, rounded
        // to 54 x 27.
        assertEquals(27, image.getHeight());
    }

    @Test
    public void aRectOutsideTheImageChangesNothing() {
        NativeBitmap image = halves();

        // A left edge of 1.2 lies past the image, so the cut returns false and the width stays
        // 100: a refused cut leaves the pixels as they were.
        assertFalse(ImageEditProcessor.cut(image, new RectF(1.2f, 0f, 1.5f, 1f)));
        assertEquals(100, image.getWidth());
    }
}
