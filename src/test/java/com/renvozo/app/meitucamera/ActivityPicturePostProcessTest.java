/*
 * Checks ActivityPicturePostProcess and the PictureData state behind it. Three tests build the
 * page from an intent that carries a PostProcessIntentExtra under the key
 * "PostProcessIntentExtra". That extra points at a 300×400 JPEG in the cache folder, and each test
 * idles the main looper before reading views. The fourth test runs only PictureData's save, clear
 * and restore on a Bundle. PictureData is a singleton shared by every test, so a value one test
 * sets stays visible to later tests until it is cleared.
 */
package com.renvozo.app.meitucamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import camera.effect.PictureData;

import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The after-shot page opens on a picture picked in the publish album, as the album's controller starts it, and discards it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPicturePostProcessTest {

    @Test
    public void albumPictureOpensThePostProcessPageAndDiscardCloses() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        Bitmap image = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPicturePostProcess.class);
        // CLEAR_TOP and SINGLE_TOP are set as the album's controller starts the page, so the test
        // opens it the same way.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PostProcessIntentExtra extra = new PostProcessIntentExtra();
        extra.imageSource = 1;
        // The ratio is height over width, 400/300 ≈ 1.333, and it matches the written bitmap.
        extra.aspectRatio = 400f / 300f;
        extra.hueEffectLocked = false;
        extra.imageFilePath = picture.getAbsolutePath();
        intent.putExtra("PostProcessIntentExtra", extra);

        ActivityPicturePostProcess page = Robolectric.buildActivity(ActivityPicturePostProcess.class, intent).setup().get();
        // Idling commits the page's fragment transaction; before this, the lookup by tag would
        // find nothing.
        ShadowLooper.idleMainLooper();
        assertNotNull(page.getSupportFragmentManager().findFragmentByTag("fragment_tag_post_process"));
        assertFalse(page.isFinishing());

        // The page ignores a discard within a second of the last tap (wall clock).
        Thread.sleep(1100);
        page.findViewById(R.id.btn_discard).performClick();
        // The page must begin finishing as soon as the click returns, with no idle in between.
        assertTrue(page.isFinishing());
    }

    @Test
    public void theFilterAdjustButtonOfACameraShotTakesTaps() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "taken.jpg");
        Bitmap image = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPicturePostProcess.class);
        PostProcessIntentExtra extra = new PostProcessIntentExtra();
        // This test uses the camera-taken source constant, while the others set the number 1, so
        // the adjust button is checked for camera shots.
        extra.imageSource = PostProcessIntentExtra.IMAGE_SOURCE__CAMERA_TAKEN;
        extra.aspectRatio = 400f / 300f;
        extra.imageFilePath = picture.getAbsolutePath();
        intent.putExtra("PostProcessIntentExtra", extra);

        ActivityPicturePostProcess page = Robolectric.buildActivity(ActivityPicturePostProcess.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Only the click listener's presence is checked; the button is never tapped.
        assertTrue(page.findViewById(R.id.rl_adjust_filter).hasOnClickListeners());
    }

    @Test
    public void brightnessConfirmedAtNeutralIsNotMarkedAfterSharpeningWasAdjusted() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "edited.jpg");
        Bitmap image = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPicturePostProcess.class);
        PostProcessIntentExtra extra = new PostProcessIntentExtra();
        extra.imageSource = 1;
        extra.aspectRatio = 400f / 300f;
        extra.imageFilePath = picture.getAbsolutePath();
        intent.putExtra("PostProcessIntentExtra", extra);
        ActivityPicturePostProcess page = Robolectric.buildActivity(ActivityPicturePostProcess.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The edit buttons, the slider and the dots all live inside the post-process fragment's
        // view, not in the activity layout.
        View effect = page.getSupportFragmentManager().findFragmentByTag("fragment_tag_post_process").getView();

        // Brightness opened once and cancelled leaves its centred slider at the neutral 100.
        effect.findViewById(R.id.iv_edit_highlight).performClick();
        effect.findViewById(R.id.btn_cancel).performClick();
        effect.findViewById(R.id.iv_edit_sharpening).performClick();
        ((SeekBar) effect.findViewById(R.id.senior_seekbar)).setProgress(60);
        effect.findViewById(R.id.btn_ok).performClick();
        // Brightness is reopened and confirmed without touching the slider, so it is confirmed at
        // its neutral value.
        effect.findViewById(R.id.iv_edit_highlight).performClick();
        effect.findViewById(R.id.btn_ok).performClick();

        assertEquals(View.VISIBLE, effect.findViewById(R.id.iv_edit_sharpening_dot).getVisibility());
        // Not equal to VISIBLE lets both GONE and INVISIBLE pass for the brightness dot.
        assertNotEquals(View.VISIBLE, effect.findViewById(R.id.iv_edit_highlight_dot).getVisibility());
    }

    @Test
    public void theShownPictureIsBackAfterThePageIsRecreated() {
        Bitmap shown = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        shown.eraseColor(Color.BLUE);
        PictureData.getInstance().previewBitmap.value = shown;
        Bundle state = new Bundle();
        // What the page does on a rotation: it saves, is destroyed, and restores in its new instance.
        PictureData.save(state);
        // Clearing between save and restore means the restored bitmap can only have come from the
        // Bundle.
        PictureData.clear();
        PictureData.restore(state);

        Bitmap restored = PictureData.getInstance().previewBitmap.value;
        assertNotNull(restored);
        // Width 30 tells the restored bitmap apart from the 300-wide pictures the other tests use.
        assertEquals(30, restored.getWidth());
    }
}
