/*
 * Drives the smear screen as its caller would start it. Each test writes a 64×48 JPEG into a
 * temporary folder, calls SmearActivity.Launcher.start from a plain activity, and builds
 * SmearActivity from the intent found on the caller's shadow. Work the screen finishes later on
 * the main thread is awaited by sleeping and idling the main looper in bounded loops. The tests
 * cover opening on the auto tab and cancelling, brushing a stroke and confirming, which opens
 * StickerMaterialEditActivity with a written file, and recreating the screen after a mask arrives.
 */
package com.renvozo.meitupic.modularembellish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvozo.meitupic.modularembellish.beans.VelnedorBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SmearActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void smearScreenOpensOnThePictureWithTheAutoTabAndCancels() throws Exception {
        File picture = new File(folder.getRoot(), "sticker.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real file is needed because the launcher takes its absolute path, and compressing
            // a blank ARGB bitmap is enough to give a readable JPEG.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // As the sticker screen starts it for a custom sticker.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SmearActivity.Launcher.start(caller, picture.getAbsolutePath(), 0, false, 7);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // 7 is the request code handed to start, so the smear result would come back to the caller
        // under it.
        assertEquals(7, started.requestCode);
        Intent intent = started.intent;
        SmearActivity smear = Robolectric.buildActivity(SmearActivity.class, intent).setup().get();

        Fragment fragment = smear.getSupportFragmentManager().findFragmentByTag("SmearFragment");
        assertNotNull(fragment);
        assertTrue(fragment.requireView().findViewById(R.id.ll_auto).isSelected());
        // with nothing drawn yet, the eraser tab shows in its unavailable colour
        TextView eraser = fragment.requireView().findViewById(R.id.iv_velnedor);
        int grey = smear.getColor(R.color.cool_grey);
        // Polls up to 100 times at 20 ms, about 2 s, because the colour is set only by queued
        // main-thread work; if it never turns grey, the assertion after the loop reports it.
        for (int i = 0; i < 100 && eraser.getCurrentTextColor() != grey; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(grey, eraser.getCurrentTextColor());
        smear.findViewById(R.id.btn_cancel).performClick();
        assertTrue(smear.isFinishing());
    }

    @Test
    public void aBrushedAreaOkOpensTheStickerEditorWithThePicture() throws Exception {
        File picture = new File(folder.getRoot(), "sticker.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SmearActivity.Launcher.start(caller, picture.getAbsolutePath(), 0, false, 7);
        SmearActivity smear = Robolectric.buildActivity(SmearActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        // A fixed 50 rounds, about 1 s, with no exit condition, so the picture is loaded and laid
        // out before its width and height are read for the stroke.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Brush, a stroke across the picture, then OK.
        smear.findViewById(R.id.ll_smear).performClick();
        View photo = smear.findViewById(R.id.cutout_img_photo);
        // The stroke runs along the vertical middle: with width w, it starts at w/4, and ten moves
        // of w/20 each end at w/4 + 10w/20 = 3w/4, the same x as the ACTION_UP.
        float y = photo.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, photo.getWidth() / 4f, y, 0));
        for (int step = 1; step <= 10; step++) {
            photo.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, photo.getWidth() / 4f + step * photo.getWidth() / 20f, y, 0));
        }
        photo.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, photo.getWidth() * 3 / 4f, y, 0));
        // Runs the work queued by the stroke before OK is pressed, so the brushed area exists when
        // OK reads it.
        shadowOf(Looper.getMainLooper()).idle();
        smear.findViewById(R.id.btn_ok).performClick();

        ShadowActivity.IntentForResult editor = null;
        // Up to 250 rounds at 20 ms, about 5 s, because the editor is started only after OK's
        // queued work completes; getNext removes each intent it returns.
        for (int i = 0; i < 250 && editor == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            editor = shadowOf(smear).getNextStartedActivityForResult();
        }
        assertNotNull(editor);
        assertEquals(StickerMaterialEditActivity.class.getName(), editor.intent.getComponent().getClassName());
        // The path in extra_image must already name an existing file when the editor is opened.
        assertTrue(new File(editor.intent.getStringExtra("extra_image")).isFile());
    }

    @Test
    public void aRotatedSmearScreenKeepsItsFragmentAndDoesNotReopenTheEditor() throws Exception {
        File picture = new File(folder.getRoot(), "sticker.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SmearActivity.Launcher.start(caller, picture.getAbsolutePath(), 0, false, 7);
        ActivityController<SmearActivity> controller = Robolectric.buildActivity(SmearActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup();
        // Lets the work posted during setup run before the mask value is set.
        shadowOf(Looper.getMainLooper()).idle();
        // A finished mask opens the sticker editor once.
        controller.get().getMaskBtimapLiveData().setValue(
                new VelnedorBean(null, null, new String[]{"o.jpg", "i.png", "m.png"}, null));
        // Taking the one started intent here leaves the queue empty, so the null check after
        // recreate can only see a start made by the rebuilt screen.
        assertNotNull(shadowOf(controller.get()).getNextStartedActivityForResult());

        // recreate tears down and rebuilds the activity as a rotation would; controller.get() then
        // returns the new instance.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        SmearActivity rotated = controller.get();
        assertNotNull(rotated.getSupportFragmentManager().findFragmentByTag("SmearFragment"));
        // Null shows that the rebuilt screen did not start the editor a second time for the mask
        // that was set before the rebuild.
        assertNull(shadowOf(rotated).getNextStartedActivityForResult());
    }
}
