package com.renvozo.meitupic.modularembellish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.renvozo.mtxx.global.config.AppPaths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
// The image classifier, EXIF reader and AR kernel are native engines that this build does not
// package; instrumented, their native calls answer 0 (nothing found), as without the engines.
@Config(instrumentedPackages = {"com.renvozo.core.classifier", "com.renvozo.core.MTExifCore",
        "com.renvozo.mtlab.arkernelinterface"})
public class ActivityCutoutTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cutoutOfAPictureWithoutTheModelHandsTheWholePictureToTheStickerEditor() throws Exception {
        AppPaths.initDirectories(RuntimeEnvironment.getApplication());
        File picture = folder.newFile("portrait.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCutout.class)
                .putExtra("EXTRA_IMAGE_PATH", picture.getAbsolutePath());
        ActivityController<ActivityCutout> controller = Robolectric.buildActivity(ActivityCutout.class, intent).setup();
        ActivityCutout cutout = controller.get();
        View loading = cutout.findViewById(R.id.cutout_loading_layer);
        for (int i = 0; i < 200 && loading.getVisibility() != View.GONE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The person model is not downloaded, so the mask starts empty and the user draws it.
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(cutout.getString(R.string.meitu_cutout__no_shape_detected), ShadowToast.getTextOfLatestToast());

        // Without strokes the whole picture becomes the sticker; its files go to the sticker editor.
        cutout.findViewById(R.id.cutout_btn_ok).performClick();
        Intent edit = null;
        for (int i = 0; i < 200 && edit == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            edit = shadowOf(cutout).getNextStartedActivity();
        }
        assertEquals(StickerMaterialEditActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(new File(edit.getStringExtra("extra_image")).isFile());
        assertTrue(new File(edit.getStringExtra("extra_bw_mask")).isFile());
        ActivityController<StickerMaterialEditActivity> editor = Robolectric.buildActivity(StickerMaterialEditActivity.class, edit).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.get().isFinishing());
        editor.get().findViewById(R.id.cutout_btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor.get()).getResultCode());
        editor.pause().stop().destroy();
        controller.pause().stop().destroy();
    }
}
