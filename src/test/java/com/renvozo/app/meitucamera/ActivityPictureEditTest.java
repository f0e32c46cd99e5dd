/*
 * Drives a photo from the camera's album to the picture-edit page and through its save, under
 * Robolectric. It writes a blue 300×400 JPEG into DCIM/Camera and registers it with a media
 * provider installed under the MediaStore authority. It opens the album as the camera page does,
 * taps the first thumbnail, and builds the edit page from the intent the album started. It waits
 * until both pre-process flags in the shared PictureData singleton are set and checks the
 * pre-processed original. Then it presses Save and draws GL frames until a new 300×400 file
 * appears in the storage path.
 */
package com.renvozo.app.meitucamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.renvozo.album2.ui.AlbumActivity;
import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.meitupic.modularembellish.EmbellishHub;
import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.toolcollection.videoeditor.StartRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import app.async.CameraLauncher;
import app.camera.settings.PhotoSizeConfig;
import camera.effect.PictureData;
import nativeprocess.NativeBitmapPipeline;

/** A photo tapped in the camera's album opens the post-process page on it, loaded and pre-processed as a shot is; its Save writes the photo. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPictureEditTest {

    @Test
    public void aPhotoTappedInTheCamerasAlbumOpensItsPostProcessPageWhoseSaveWritesIt() throws Exception {
        // Both storage permissions are granted to the application before any page is built,
        // because the flow reads DCIM and writes to the save folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        File photo = new File(camera, "IMG_1.jpg");
        // The 300×400 size is checked again on the pre-processed bitmap and on the saved file, so
        // these three places must change together.
        Bitmap picture = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // JPEG at quality 90 is lossy, which is why the final pixel check compares colours by
            // nearness and not by exact value.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        StartRun.Gallery media = new StartRun.Gallery();
        // onCreate runs before registration, so the provider is ready when the album's queries
        // reach it.
        media.onCreate();
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.MediaStore.AUTHORITY, media);
        media.add("images", photo, "image/jpeg", 300, 400, 0);

        // as the camera's album tab opens it (17)
        Activity cameraPage = Robolectric.buildActivity(Activity.class).setup().get();
        // The album is opened from a plain activity, so the album's intent can be read from that
        // activity's started-activity queue.
        CameraLauncher.openAlbumWithCallback(cameraPage, 0, 17, false, 25, null);
        // The album is built from the exact intent the camera page started, so it gets the same
        // extras and request data.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, shadowOf(cameraPage).getNextStartedActivity()).setup().get();
        // Idling the main looper lets the album's posted loading work run before the grid is read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = album.getWindow().getDecorView();
        // Measuring and laying out at 720×1280 makes the grid create its child views; without
        // this, getChildAt(0) has nothing to return.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        AdapterView<?> grid = album.findViewById(com.renvozo.framework.R.id.grid_thumbs);
        Thread.sleep(600); // a user's pause (the album drops taps within 300 ms of the last, by the wall clock)
        // This taps position 0, the only photo, with the adapter's own id, as a real tap on that
        // cell would.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();

        Intent edit = shadowOf(album).getNextStartedActivity();
        // The album must hand the tapped photo to ActivityPictureEdit and not to another page.
        assertEquals(ActivityPictureEdit.class.getName(), edit.getComponent().getClassName());
        ActivityPictureEdit page = Robolectric.buildActivity(ActivityPictureEdit.class, edit).setup().get();
        // Pre-processing finishes asynchronously, so the test waits until both the preview and the
        // original flags are true.
        CommunityServer.idleUntil(() -> PictureData.getInstance().previewPreProcessed.value && PictureData.getInstance().originalPreProcessed.value);
        NativeBitmap prepared = NativeBitmapPipeline.getOriginal().getBitmap("tag_image_original__pre_processed");
        // The prepared original must be live and keep the photo's 300×400 size, which shows no
        // scaling happened on load.
        assertTrue(prepared != null && !prepared.isRecycled());
        assertEquals(300, prepared.getWidth());
        assertEquals(400, prepared.getHeight());
        assertFalse(page.isFinishing());
        assertTrue(page.findViewById(R.id.btn_save).isShown());

        // Its Save writes the photo, read back from its GL view (which gets its surface and draws on:
        // the display's part, which the test plays), into the save folder.
        MTRenderer renderer = EmbellishHub.surfacedRenderer(page.findViewById(R.id.photo_preview_view_with_filter_gl));
        File folder = new File(PhotoSizeConfig.getStoragePath());
        // The names present before Save are kept so that files already in the folder are never
        // taken for the new picture.
        java.util.List<String> before = java.util.Arrays.asList(folder.list());
        page.findViewById(R.id.btn_save).performClick();
        // the new picture of the photo's size (a picture an earlier test's work writes late is not it)
        File[] saved = new File[1];
        CommunityServer.idleUntil(() -> {
            // Each poll draws one frame first, because the save reads its pixels back from the GL
            // view and needs frames drawn.
            renderer.onDrawFrame(null);
            for (File file : folder.listFiles()) {
                // Only new names are decoded; a file that does not decode yet gives null and is
                // skipped until a later poll.
                Bitmap read = before.contains(file.getName()) ? null : BitmapFactory.decodeFile(file.getPath());
                if (read != null && read.getWidth() == 300 && read.getHeight() == 400) {
                    saved[0] = file;
                }
            }
            return saved[0] != null;
        });
        assertTrue(saved[0] != null);
        // The file is decoded from its full byte contents, using its length as the count.
        Bitmap written = BitmapFactory.decodeByteArray(Files.readAllBytes(saved[0].toPath()), 0, (int) saved[0].length());
        assertEquals(300 * 400, written.getWidth() * written.getHeight());
        // Every one of the 120 000 pixels must be near blue, which allows for JPEG error but not
        // for an effect changing the colour.
        assertEquals(300 * 400, EmbellishHub.pixelsNear(written, Color.BLUE));
    }
}
