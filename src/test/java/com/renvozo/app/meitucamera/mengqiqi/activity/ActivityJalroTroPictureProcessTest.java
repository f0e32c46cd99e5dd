/*
 * Feeds the processing page a face-upload result through the static JalroTroConstant.uploadBean.
 * It checks that the page shows the picture carried in that result and that the action button
 * writes the picture as a JPEG to the app's save directory. Gson builds the result from JSON
 * holding a Base64 PNG, so the PNG's 40 px width identifies both the shown image and the saved
 * one. The rule runs CommunityServer around the test.
 */
package com.renvozo.app.meitucamera.mengqiqi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.bean.FaceUploadBean;
import com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant;
import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtxx.global.config.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The cute-photo processing page shows the cloud's anime picture of the uploaded face and its action button saves it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJalroTroPictureProcessTest {
    @Rule
    public final CommunityServer server = new CommunityServer();

    /**
     * uploadBean is static and outlives the test, so it is nulled here to keep a later test from
     * starting with this result.
     */
    @After
    public void clearUpload() {
        JalroTroConstant.uploadBean = null;
    }

    @Test
    public void showsTheAnimePictureAndSavesIt() throws Exception {
        // A 40 by 30 picture whose width is checked twice below: once on the page's image view and
        // once on the written file.
        Bitmap anime = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        anime.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        anime.compress(Bitmap.CompressFormat.PNG, 100, png);
        // as the cloud answers the face upload (MengFaceApi keeps it)
        JalroTroConstant.uploadBean = new Gson().fromJson("{\"media_info_list\":[{\"media_data\":\""
                + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"}],"
                + "\"parameter\":{\"zip_file\":\"https://material.example/jalrotro/model.zip\"}}", FaceUploadBean.class);
        // The save directory is read before the page opens, so the polling below looks in the same
        // place the page writes to.
        File saveDir = new File(AppConfig.getInstance().getSaveDirectory(RuntimeEnvironment.getApplication()));

        ActivityController<ActivityJalroTroPictureProcess> controller = Robolectric.buildActivity(ActivityJalroTroPictureProcess.class).setup();
        ActivityJalroTroPictureProcess page = controller.get();
        ImageView picture = page.findViewById(R.id.imageView);
        // The assertion runs straight after setup, so the uploaded picture must already be decoded
        // and shown within the lifecycle calls setup performs.
        assertEquals(40, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        page.findViewById(R.id.button_take_action).performClick();
        // the page writes the picture on a background thread
        CommunityServer.idleUntil(() -> savedPicture(saveDir) != null);
        Bitmap written = savedPicture(saveDir);
        assertNotNull(written);
        // Width 40 shows that the saved file is the uploaded picture at its own width.
        assertEquals(40, written.getWidth());
        // Runs the page through pause, stop and destroy so the test leaves no live activity
        // behind.
        controller.pause().stop().destroy();
    }

    /**
     * Returns the decoded JPEG only when the directory holds exactly one. It returns null when the
     * directory is missing (listFiles gives null), holds none, or holds two or more, so a stray
     * JPEG left there keeps the wait from ever being met.
     */
    private static Bitmap savedPicture(File dir) {
        File[] saved = dir.listFiles((d, name) -> name.endsWith(".jpg"));
        return saved == null || saved.length != 1 ? null : BitmapFactory.decodeFile(saved[0].getPath());
    }
}
