package com.renvozo.meitupic.modularembellish.pen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import com.renvozo.meitupic.modularembellish.EmbellishHub;
import com.renvozo.meitupic.modularembellish.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The image classifier, EXIF reader and AR kernel are native engines that this build does not
// package; instrumented, their native calls answer 0 (nothing found), as without the engines.
@Config(instrumentedPackages = {"com.renvozo.core.classifier", "com.renvozo.core.MTExifCore",
        "com.renvozo.mtlab.arkernelinterface"})
public class IMGMosaicActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aMosaicStrokeOnThePickedPictureCanBeUndoneAndIsSavedOnOk() throws Exception {
        Intent intent = EmbellishHub.openTool(folder.getRoot(), R.string.mainmenu_mosaic, IMGMosaicActivity.class);
        ActivityController<IMGMosaicActivity> controller = Robolectric.buildActivity(IMGMosaicActivity.class, intent).setup();
        IMGMosaicActivity mosaic = controller.get();
        assertNotNull(mosaic.getSupportFragmentManager().findFragmentByTag("FragmentMosaicSelector"));

        // A stroke across the picture (moves count after 80 ms on the finger).
        View photo = mosaic.findViewById(R.id.img_photo);
        float x = photo.getWidth() / 2f;
        float y = photo.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x - 20, y, 0));
        Thread.sleep(120);
        for (int step = -10; step <= 20; step += 10) {
            photo.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_MOVE, x + step, y, 0));
        }
        photo.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x + 20, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mosaic.findViewById(R.id.btn_undo).isEnabled());

        // The eraser is the other mode of the same brush.
        RadioButton eraser = mosaic.findViewById(R.id.rbtn_eraser);
        eraser.performClick();
        assertTrue(eraser.isChecked());

        // Ok writes the mosaicked picture back and closes with a result.
        mosaic.findViewById(R.id.btn_ok).performClick();
        for (int i = 0; i < 250 && !mosaic.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(mosaic.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mosaic).getResultCode());
        controller.pause().stop().destroy();
    }
}
