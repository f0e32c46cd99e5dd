/*
 * Writes a 400×300 blue JPEG to the external cache under the name the crop screen loads, opens the
 * crop screen with that path, and waits until the foreground image has a background. Pressing the
 * toolbar's right button must finish the screen. With a writable target it returns OK and an
 * existing save_path; with a folder as the target it returns cancelled.
 */
package com.renvozo.mtcommunity.accounts.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.CommunityServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The avatar crop loads the taken photo and returns the cropped square's path. */
@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

    @Test
    public void confirmReturnsTheCroppedAvatar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The shared application must be set before the screen is created.
        BaseApplication.setApplication(app);
        // The storage permission is granted first, so the screen does not stop on a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(app.getExternalCacheDir(), "mtxx_album_take_photo_temp.jpg");
        // A 400×300 picture is not square, so the crop has to cut it down.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(app, CropImageActivity.class).putExtra("ori_path", photo.getPath());
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        // The photo loads asynchronously; a background on the foreground view marks it as shown.
        CommunityServer.idleUntil(() -> crop.findViewById(R.id.imgView_foreground).getBackground() != null);

        // The toolbar's right button confirms the crop.
        crop.findViewById(R.id.btn_toolbar_right_navi).performClick();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The returned path must name a file that was really written.
        assertTrue(new File(shadowOf(crop).getResultIntent().getStringExtra("save_path")).exists());
    }

    @Test
    public void confirmReportsACropThatCouldNotBeWritten() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BaseApplication.setApplication(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(app.getExternalCacheDir(), "mtxx_album_take_photo_temp.jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // the target is a folder, so the picture cannot be written there
        Intent intent = new Intent(app, CropImageActivity.class).putExtra("ori_path", photo.getPath())
                .putExtra("save_path", app.getExternalCacheDir().getPath());
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        CommunityServer.idleUntil(() -> crop.findViewById(R.id.imgView_foreground).getBackground() != null);

        crop.findViewById(R.id.btn_toolbar_right_navi).performClick();
        // The screen finishes even when the write fails; only the result code differs.
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
    }
}
