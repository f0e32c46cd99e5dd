/*
 * Tests the background crop screen from launch to result. A JPEG is written to the cache
 * directory, and the crop screen is launched from a plain activity with a 9:16 ratio and the
 * file's Uri. The test then taps confirm and waits for the screen to finish. It checks for the OK
 * result and that the path returned under CROP_IMAGE_RESULT names a non-empty file.
 */
package com.renvozo.app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.renvozo.app.meitucamera.R;
import com.renvozo.bean.textpic.TextPicRatio;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The text picture's background crop opens on the picked image and returns the cropped file. */
@RunWith(RobolectricTestRunner.class)
public class TextCropBgActivityTest {

    @Test
    public void confirmSavesTheCropAndReturnsItsPath() throws Exception {
        ActivityController<Activity> designController = Robolectric.buildActivity(Activity.class).setup();
        Activity design = designController.get();
        File picked = new File(design.getCacheDir(), "picked.jpg");
        // A 360 x 640 image already has the 9:16 shape the crop is launched with. It is painted
        // solid blue and saved as JPEG at quality 90.
        Bitmap image = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        TextCropBgActivity.launch(design, null, TextPicRatio.RATIO_9_16, Uri.fromFile(picked), 7);
        Intent intent = shadowOf(design).getNextStartedActivity();

        ActivityController<TextCropBgActivity> controller = Robolectric.buildActivity(TextCropBgActivity.class, intent).setup();
        TextCropBgActivity crop = controller.get();
        // The screen ignores a tap within 500 ms of the last one (wall clock).
        Thread.sleep(600);
        crop.findViewById(R.id.iv_confirm).performClick();
        // Polls up to 100 times, 20 ms of real time apart, about two seconds in all. Each pass
        // idles the main looper so that results posted back to it run, and the loop stops as soon
        // as the screen is finishing.
        for (int i = 0; i < 100 && !crop.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertTrue(new File(shadowOf(crop).getResultIntent().getStringExtra("CROP_IMAGE_RESULT")).length() > 0);
        // Both controllers are torn down, the crop screen first, so neither activity outlives the
        // test.
        controller.pause().stop().destroy();
        designController.pause().stop().destroy();
    }
}
