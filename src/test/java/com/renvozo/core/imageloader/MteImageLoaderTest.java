/*
 * Round-trips a bitmap through MteImageLoader's save and load calls inside a temporary folder,
 * then checks the load bounds and the failure returns. The save path includes a subfolder that
 * does not exist yet, so the passing save also shows that saving creates the missing parent
 * folder.
 */
package com.renvozo.core.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.renvozo.core.types.NativeBitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MteImageLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aSavedImageLoadsBackBoundedByMaxSize() {
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        String path = new File(folder.getRoot(), "dir/picture.png").getPath();

        assertTrue(MteImageLoader.saveImageToDisk(NativeBitmap.createBitmap(bitmap), path, 100));
        // A max size of -1 loads the image at its stored 400 x 200 with no scaling.
        NativeBitmap full = MteImageLoader.loadImageFromFileToNativeBitmap(path, -1);
        // Max size 100 bounds the longer side: 400 x 200 scales by 100 / 400 = 0.25 to 100 x 50,
        // keeping the 2:1 aspect.
        NativeBitmap bounded = MteImageLoader.loadImageFromFileToNativeBitmap(path, 100);

        assertEquals(400, full.getWidth());
        assertEquals(200, full.getHeight());
        assertEquals(100, bounded.getWidth());
        assertEquals(50, bounded.getHeight());
    }

    @Test
    public void missingFilesAndEmptyImagesFail() {
        assertNull(MteImageLoader.loadImageFromFileToNativeBitmap(new File(folder.getRoot(), "none.jpg").getPath(), -1));
        // A NativeBitmap created without pixels cannot be saved; the call reports false rather
        // than throwing.
        assertFalse(MteImageLoader.saveImageToDisk(NativeBitmap.createBitmap(), new File(folder.getRoot(), "a.jpg").getPath(), 90));
    }
}
