/*
 * Checks the cutout screen and the sticker editor it hands off to, using generated pictures in a
 * temporary folder and polling the main looper while work runs off the main thread. The first test
 * opens the cutout on a blank JPEG and waits for loading to end. It presses OK and waits for the
 * editor intent, checks that the intent's image and mask files exist, then opens the editor on
 * that intent and cancels it. The second test starts the editor directly on a one-colour PNG with
 * an all-white mask and draws its GL frames by hand. It presses OK and checks that every pixel of
 * the stored sticker is near that colour.
 */
package com.renvozo.meitupic.modularembellish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.renvozo.core.openglView.MTRenderer;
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
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
// The image classifier, EXIF reader and AR kernel are native engines that this build does not
// package; instrumented, their native calls answer 0 (nothing found), as without the engines.
@Config(instrumentedPackages = {"com.renvozo.core.classifier", "com.renvozo.core.MTExifCore",
        "com.renvozo.mtlab.arkernelinterface"})
public class ActivityCutoutTest {
    // JUnit's rule gives each test a new folder and deletes it afterwards, so the pictures of one
    // test never reach another.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cutoutOfAPictureWithoutTheModelHandsTheWholePictureToTheStickerEditor() throws Exception {
        // Sets up the working directories that the cutout and the editor write to, as the app's
        // start would.
        AppPaths.initDirectories(RuntimeEnvironment.getApplication());
        File picture = folder.newFile("portrait.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank 64 x 48 bitmap saved as a JPEG at quality 90 is the picture that the cutout
            // opens.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCutout.class)
                .putExtra("EXTRA_IMAGE_PATH", picture.getAbsolutePath());
        // setup() drives the activity through create, start and resume, so the cutout has already
        // begun loading the picture.
        ActivityController<ActivityCutout> controller = Robolectric.buildActivity(ActivityCutout.class, intent).setup();
        ActivityCutout cutout = controller.get();
        View loading = cutout.findViewById(R.id.cutout_loading_layer);
        // Polls up to 200 times with a 50 ms sleep, about 10 s, idling the main looper each time
        // so background results posted to it are handled; it stops as soon as the layer is GONE.
        for (int i = 0; i < 200 && loading.getVisibility() != View.GONE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The person model is not downloaded, so the mask starts empty and the user draws it.
        assertEquals(View.GONE, loading.getVisibility());
        // ShadowToast reports the text of the last toast shown, so this holds only if no later
        // toast replaced it.
        assertEquals(cutout.getString(R.string.meitu_cutout__no_shape_detected), ShadowToast.getTextOfLatestToast());

        // Without strokes the whole picture becomes the sticker; its files go to the sticker editor.
        cutout.findViewById(R.id.cutout_btn_ok).performClick();
        Intent edit = null;
        // getNextStartedActivity removes the intent it returns, so the loop stops at the first
        // started activity seen within about 10 s.
        for (int i = 0; i < 200 && edit == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            edit = shadowOf(cutout).getNextStartedActivity();
        }
        assertEquals(StickerMaterialEditActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(new File(edit.getStringExtra("extra_image")).isFile());
        assertTrue(new File(edit.getStringExtra("extra_bw_mask")).isFile());
        // The editor is built from the very intent the cutout started, as the system would do.
        ActivityController<StickerMaterialEditActivity> editor = Robolectric.buildActivity(StickerMaterialEditActivity.class, edit).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The editor did not close itself on start, so the file extras it was given were usable.
        assertFalse(editor.get().isFinishing());
        editor.get().findViewById(R.id.cutout_btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor.get()).getResultCode());
        editor.pause().stop().destroy();
        controller.pause().stop().destroy();
    }

    @Test
    public void theStickerEditorsOkStoresThePictureAsTheSticker() throws Exception {
        AppPaths.initDirectories(RuntimeEnvironment.getApplication());
        // The same colour fills the picture and is later the reference for pixelsNear.
        int colour = Color.rgb(200, 120, 60);
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        Bitmap mask = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.WHITE);
        File image = folder.newFile("sticker.png");
        File bwMask = folder.newFile("bwmask.png");
        // Both streams close before the editor is started, so the PNG files are complete when it
        // reads them.
        try (FileOutputStream out = new FileOutputStream(image); FileOutputStream maskOut = new FileOutputStream(bwMask)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            mask.compress(Bitmap.CompressFormat.PNG, 100, maskOut);
        }
        // A plain activity acts as the caller so that Robolectric records the intent started for a
        // result.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        StickerMaterialEditActivity.startStickerEdit(caller, image.getPath(), image.getPath(), bwMask.getPath(), 0, false, new HashMap<>(), 1);
        ActivityController<StickerMaterialEditActivity> controller = Robolectric.buildActivity(StickerMaterialEditActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup();
        StickerMaterialEditActivity editor = controller.get();
        // The editor's GL view gets its surface and draws (the display's part, which the test plays).
        MTRenderer renderer = EmbellishHub.surfacedRenderer(editor.findViewById(R.id.surface_image));
        // Up to 400 rounds of about 10 ms; OK is pressed only at round 20 so that earlier frames
        // have drawn the picture; each round draws a frame and then idles the main looper until
        // the editor finishes.
        for (int i = 0; i < 400 && !editor.isFinishing(); i++) {
            if (i == 20) {
                editor.findViewById(R.id.cutout_btn_ok).performClick();
            }
            renderer.onDrawFrame(null);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The stored sticker is the picture (the GL read-back of what the editor drew), not an empty frame.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Bitmap sticker = BitmapFactory.decodeFile(shadowOf(editor).getResultIntent().getStringExtra("RESULT_EXTRA_TEXTENTITY_BACKGROUND_PATH"));
        // 64 × 48 = 3072 pixels, the size of the input picture.
        assertEquals(64 * 48, sticker.getWidth() * sticker.getHeight());
        // All 3072 pixels lie within 40 per channel of (200, 120, 60), so none of the sticker is
        // empty frame.
        assertEquals(64 * 48, EmbellishHub.pixelsNear(sticker, colour));
        controller.pause().stop().destroy();
    }
}
