/*
 * Sets a 64×48 bitmap as PictureData's original and opens ActivityBeautyFileFaceEdit through its
 * launch helper from a plain host activity. It builds the page from the started intent and checks
 * that the container holds an AdvancedFaceFragment. Then it taps back and checks that the page
 * finishes. The finally block clears both the original bitmap and faceData, so whatever this page
 * leaves in the shared singleton never reaches the next test.
 */
package com.renvozo.app.meitucamera.beautyfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.renvozo.app.meitucamera.AdvancedFaceFragment;
import com.renvozo.app.meitucamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import camera.effect.PictureData;

/** The beauty profile's face fine-tune page opens on the shot with the face selector; back leaves it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityBeautyFileFaceEditTest {

    @Test
    public void opensOnTheShotWithTheFaceSelector() {
        ActivityController<Activity> hostController = Robolectric.buildActivity(Activity.class).setup();
        PictureData.getInstance().originalBitmap.value = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try {
            ActivityBeautyFileFaceEdit.launch(hostController.get());
            Intent intent = shadowOf(hostController.get()).getNextStartedActivity();
            assertEquals(ActivityBeautyFileFaceEdit.class.getName(), intent.getComponent().getClassName());

            ActivityController<ActivityBeautyFileFaceEdit> controller = Robolectric.buildActivity(ActivityBeautyFileFaceEdit.class, intent).setup();
            ActivityBeautyFileFaceEdit faceEdit = controller.get();
            // Idling commits the fragment transaction, so the container lookup sees the fragment.
            ShadowLooper.idleMainLooper();
            assertTrue(faceEdit.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AdvancedFaceFragment);

            faceEdit.findViewById(R.id.back_tv).performClick();
            // The back view must finish the page itself, with no idle or lifecycle step after the
            // click.
            assertTrue(faceEdit.isFinishing());
            controller.pause().stop().destroy();
        } finally {
            PictureData.getInstance().originalBitmap.value = null;
            // faceData is cleared even though the test never sets it, so any face data the page
            // stored is removed.
            PictureData.getInstance().faceData.value = null;
            hostController.pause().stop().destroy();
        }
    }
}
