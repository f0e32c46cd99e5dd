/*
 * Drives the save-and-share page under Robolectric in two ways. The first test launches it from a
 * plain editor activity through ModuleBridge, with a saved JPEG path and topic text. It then
 * clicks share, takes the ACTION_SEND intent out of the started intent's EXTRA_INTENT, checks its
 * stream and text, and clicks done to check the result. The second test launches the page with no
 * extras, after putting a picture in the static SharedBitmap.bitmap, and checks that share still
 * works after the page is recreated. Each test tears down its controllers in reverse order of
 * creation.
 */
package com.mt.mtxx.mtxx.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.renvozo.app.meitucamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import app.bridge.ModuleBridge;
import app.state.SharedBitmap;

/** The page after an editor's save: it shares the saved picture with its topic text, then returns done. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ry.PhoneStorage.class) // the saved picture's folder (DCIM) on the external storage, as on a phone
public class SaveAndShareActivityTest {

    @Test
    public void editorsSavePageSharesThePictureAndReturnsDone() throws Exception {
        ActivityController<Activity> editor = Robolectric.buildActivity(Activity.class).setup();
        // The path is asserted only to end in .jpg, and the path itself is the assertion message,
        // so a failure shows what the bridge returned.
        String saved = ModuleBridge.getSavePath(2);
        assertTrue(saved, saved.endsWith(".jpg"));
        // The folder may not exist yet under the shadowed storage, so it is created before the
        // file is written.
        new File(saved).getParentFile().mkdirs();
        // A few arbitrary bytes are enough, because the test only compares them with what the
        // content URI reads back.
        Files.write(new File(saved).toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 7});
        Intent intent = new Intent()
                .putExtra("mSavePicPath", saved)
                .putExtra("extra_material_share_text_for_weibo", "#puzzle");
        // The bridge launches for a result, so the intent is read from the for-result queue and
        // then used to build the page with the bridge's extras on it.
        ModuleBridge.startSaveAndShareActivityForResult(editor.get(), intent, 2);
        Intent started = shadowOf(editor.get()).getNextStartedActivityForResult().intent;

        ActivityController<SaveAndShareActivity> page = Robolectric.buildActivity(SaveAndShareActivity.class, started).setup();
        page.get().findViewById(R.id.btn_save_and_share_share).performClick();
        // The page starts a wrapping intent, and the share intent itself is that intent's
        // EXTRA_INTENT parcelable.
        Intent send = shadowOf(page.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // the app's file provider's content address (a file:// one ends the app on a phone), which reads back as the saved file
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // Reading through the page's content resolver shows that the URI resolves to the saved
        // file's contents, byte for byte.
        try (InputStream in = page.get().getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(new File(saved).toPath()), in.readAllBytes());
        }
        assertEquals("#puzzle", send.getStringExtra(Intent.EXTRA_TEXT));

        page.get().findViewById(R.id.btn_save_and_share_done).performClick();
        // Done must both set RESULT_OK and finish the page.
        assertEquals(Activity.RESULT_OK, shadowOf(page.get()).getResultCode());
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        editor.pause().stop().destroy();
    }

    @Test
    public void thePuzzlesPictureIsStillSharedAfterThePageIsRecreated() {
        // The static field is set before the page is built. A 4×4 bitmap is enough, since only the
        // share intent's action is checked.
        SharedBitmap.bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The intent carries no extras, so the page's picture comes from the static field set
        // above.
        ActivityController<SaveAndShareActivity> page = Robolectric.buildActivity(SaveAndShareActivity.class, new Intent()).setup();
        // recreate() runs the destroy-and-create cycle with saved state, so the share click below
        // acts on the restored instance.
        page.recreate();
        page.get().findViewById(R.id.btn_save_and_share_share).performClick();
        Intent send = shadowOf(page.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        page.pause().stop().destroy();
    }
}
