package com.renvozo.meitupic.modularbeautify;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvozo.framework.R;
import com.renvozo.util.ImageMatrixHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ry.VideoCoreRunner;

/**
 * The beauty tools share the picture's zoom (ImageMatrixHelper): face slim fits its picture to its
 * GL view on the GL thread (which runs here under VideoCoreRunner), and the tools opened after it
 * start from that fit.
 */
@RunWith(VideoCoreRunner.class)
public class FaceSlimSharedZoomTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void faceSlimFitsThePictureToItsLaidOutView() throws Exception {
        ActivityController<GLSlimFaceActivity> slim = Robolectric.buildActivity(GLSlimFaceActivity.class,
                BrightEyesActivityTest.toolIntentFromHub(folder, R.string.hub_tool_face_slim)).create();
        // The GL thread takes the tasks the screen queued while it was made, before it is laid out.
        Thread.sleep(300);
        slim.start().postCreate(null).resume().visible();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A fit to a view of no size (scale 0) leaves the next tools' picture at no size.
        assertTrue(ImageMatrixHelper.getInstance().getScale() > 0);
        slim.get().findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BrightEyesActivityTest.awaitBackgroundWork();
    }
}
