/*
 * Sets a blank 64×48 bitmap as PictureData's preview and opens ActivityBeautyFileEdit through its
 * launch helper from a plain host activity. The page is built from the intent the host started,
 * and its photo view must show the bitmap's width. A blank bitmap holds no face, so the test then
 * polls until the page finishes. The finally block clears the shared preview and destroys the
 * host, so no state reaches other tests.
 */
package com.renvozo.app.meitucamera.beautyfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.widget.BeautyFileView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import camera.effect.PictureData;

/** The beauty profile's feature page shows the shot photo and closes when the face engine finds no face in it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityBeautyFileEditTest {

    @Test
    public void showsTheShotAndClosesWhenNoFaceIsFound() throws Exception {
        ActivityController<Activity> hostController = Robolectric.buildActivity(Activity.class).setup();
        // A new ARGB bitmap is fully transparent, so the face engine has nothing to find.
        Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        PictureData.getInstance().previewBitmap.value = shot;
        try {
            ActivityBeautyFileEdit.launch(hostController.get());
            Intent intent = shadowOf(hostController.get()).getNextStartedActivity();
            assertEquals(ActivityBeautyFileEdit.class.getName(), intent.getComponent().getClassName());

            ActivityController<ActivityBeautyFileEdit> controller = Robolectric.buildActivity(ActivityBeautyFileEdit.class, intent).setup();
            ActivityBeautyFileEdit edit = controller.get();
            BeautyFileView photo = edit.findViewById(R.id.img_photo);
            // Width 64 must come through exactly, which shows the page shows the bitmap set just
            // above.
            assertEquals(64f, photo.getBitmapWidth(), 0f);
            // The page closes asynchronously, so the test polls up to 100 times at 50 ms each,
            // about 5 s, idling the main looper every round.
            for (int i = 0; i < 100 && !edit.isFinishing(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(edit.isFinishing());
            // The edit page is destroyed in order inside the try, so the host is the only thing
            // left for finally.
            controller.pause().stop().destroy();
        } finally {
            PictureData.getInstance().previewBitmap.value = null;
            hostController.pause().stop().destroy();
        }
    }
}
