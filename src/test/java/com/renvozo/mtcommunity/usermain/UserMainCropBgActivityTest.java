/*
 * Writes a 900x600 JPEG to the cache and starts the cropper directly with ori_path and save_path
 * extras, then waits until the header has been sized. It presses the toolbar's right button as
 * confirm and checks the OK result, the save_path echoed in the result intent, and that the saved
 * file decodes to 720x480, before destroying the activity.
 */
package com.renvozo.mtcommunity.usermain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.SignedInCommunity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/** The profile background cropper (no screen of the tree opens it: started with its extras): confirm writes a 720x480 crop. */
@RunWith(RobolectricTestRunner.class)
public class UserMainCropBgActivityTest {

    @Rule
    public final SignedInCommunity community = new SignedInCommunity("crop-token");

    @Test
    public void confirmSavesTheCrop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File picked = new File(app.getCacheDir(), "background.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // 900x600 has the same 3:2 shape as the 720x480 output, which is 0.8 times its size.
            Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File saved = new File(app.getCacheDir(), "cropped.jpg");
        Intent intent = new Intent(app, UserMainCropBgActivity.class)
                .putExtra("ori_path", picked.getAbsolutePath())
                .putExtra("save_path", saved.getAbsolutePath());
        // setup runs the activity through create, start, resume and making it visible.
        ActivityController<UserMainCropBgActivity> crop = Robolectric.buildActivity(UserMainCropBgActivity.class, intent).setup();
        // the picture is loaded when the header takes the crop's 3:2 size
        SignedInCommunity.waitFor(() -> crop.get().findViewById(com.renvozo.framework.R.id.rl_header).getLayoutParams().width > 0);
        // The toolbar's right button acts as confirm and writes the crop to save_path.
        crop.get().findViewById(R.id.btn_toolbar_right_navi).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop.get()).getResultCode());
        assertEquals(saved.getAbsolutePath(), shadowOf(crop.get()).getResultIntent().getStringExtra("save_path"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds only the size is read into outWidth and outHeight; no pixels are
        // decoded and decodeFile returns null.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getAbsolutePath(), bounds);
        assertEquals(720, bounds.outWidth);
        assertEquals(480, bounds.outHeight);
        assertTrue(crop.get().isFinishing());
        // Destroying the activity after the asserts ends its lifecycle before the next test.
        crop.destroy();
    }
}
