/*
 * Tests the save and restore of NativeBitmapPipeline's two static pipelines, preview and original.
 * Both store a bitmap under the same key, the state is saved to a Bundle, both are emptied, and
 * the state is restored. Each pipeline must get back its own bitmap.
 */
package nativeprocess;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.renvozo.core.types.NativeBitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The preview and original pipelines' pictures survive a saved and restored state. */
@RunWith(RobolectricTestRunner.class)
public class NativeBitmapPipelineTest {

    /**
     * The pipelines are static and outlive a test, so their bitmaps are recycled after each one.
     */
    @After
    public void recycle() {
        NativeBitmapPipeline.getPreview().recycleAll();
        NativeBitmapPipeline.getOriginal().recycleAll();
    }

    @Test
    public void eachPipelineGetsBackItsOwnPictureUnderAKeyBothUse() {
        NativeBitmapPipeline.getPreview().createFromNative("photo", NativeBitmap.createBitmap(30, 40));
        NativeBitmapPipeline.getOriginal().createFromNative("photo", NativeBitmap.createBitmap(300, 400));
        Bundle state = new Bundle();
        NativeBitmapPipeline.saveInstanceState(state);

        // Both pipelines are emptied before restoring, so the bitmaps read below can only come
        // from the Bundle.
        recycle();
        NativeBitmapPipeline.restoreInstanceState(state);

        // The sizes differ, 30 by 40 against 300 by 400, so each check shows which pipeline's
        // bitmap came back.
        assertEquals(30, NativeBitmapPipeline.getPreview().getBitmap("photo").getWidth());
        assertEquals(400, NativeBitmapPipeline.getOriginal().getBitmap("photo").getHeight());
    }
}
