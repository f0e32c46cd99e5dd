/*
 * Starts the background crop screen from a headless fragment on a host activity, passing a 320 by
 * 480 JPEG written to the cache. After the confirm tap, the test idles the main looper until the
 * screen finishes. It then checks for the OK result code and a non-empty file at
 * MaterialCacheUtils' background PNG path.
 */
package com.renvozo.app.meitucamera.mengqiqi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renvozo.app.meitucamera.R;
import com.renvozo.meitupic.meltenor.core.entities.MaterialCacheUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The cute-photo background crop, opened from the material picker on a picked image, saves the crop as the background and returns OK. */
@RunWith(RobolectricTestRunner.class)
public class JalroTroImageCropActivityTest {

    @Test
    public void confirmSavesTheCroppedBackground() throws Exception {
        ActivityController<FragmentActivity> hostController = Robolectric.buildActivity(FragmentActivity.class).setup();
        Fragment picker = new Fragment();
        // commitNow attaches the fragment at once; a fragment must be attached to a host before it
        // can start an activity for a result.
        hostController.get().getSupportFragmentManager().beginTransaction().add(picker, "picker").commitNow();
        File picked = new File(hostController.get().getCacheDir(), "picked.jpg");
        Bitmap image = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        JalroTroImageCropActivity.startCropForResult(picker, picked.getPath(), 256);
        // A fragment's started activity goes through its host, so the intent is read from the host
        // activity's shadow.
        Intent intent = shadowOf(hostController.get()).getNextStartedActivity();

        ActivityController<JalroTroImageCropActivity> controller = Robolectric.buildActivity(JalroTroImageCropActivity.class, intent).setup();
        JalroTroImageCropActivity crop = controller.get();
        // The screen ignores a tap within 200 ms of the last one (wall clock).
        Thread.sleep(300);
        // A tap under 200 ms after the last one would be dropped, so the 300 ms sleep leaves 100
        // ms of margin.
        crop.findViewById(R.id.iv_confirm).performClick();
        // Up to 100 passes of 20 ms, about 2 s of wall clock, for the confirm work to complete and
        // finish the screen; the loop stops early once the screen is finishing.
        for (int i = 0; i < 100 && !crop.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // File.length is 0 for a missing file too, so this catches both no file and an empty one.
        assertTrue(new File(MaterialCacheUtils.getBgPngPath()).length() > 0);
        controller.pause().stop().destroy();
        hostController.pause().stop().destroy();
    }
}
