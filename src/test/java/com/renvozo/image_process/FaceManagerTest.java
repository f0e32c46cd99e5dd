/*
 * Runs FaceManager's NativeBitmap face detection on a blank 64 x 48 image and checks the detect
 * size and face count the result reports. BaseApplication's application is set inside the test and
 * cleared in an @After method, so the static reference does not carry over to other tests.
 */
package com.renvozo.image_process;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.library.application.BaseApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceManagerTest {

    @After
    public void forgetTheApplication() {
        BaseApplication.setApplication(null);
    }

    @Test
    public void faceDetectionReportsTheSizeOfTheImageItRanOn() {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        NativeBitmap image = NativeBitmap.createBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));

        MTFaceData data = FaceManager.faceDetect_NativeBitmap(image, MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_IMAGE_FD_FA);

        assertEquals(64, data.getDetectWidth());
        assertEquals(48, data.getDetectHeight());
        // A blank image yields zero faces but still returns a data object, whose size fields are
        // filled.
        assertEquals(0, data.getFaceCounts());
    }
}
