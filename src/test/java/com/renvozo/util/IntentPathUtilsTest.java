/*
 * Checks that the manifest routes two incoming picture intents to the right editing hub and that
 * the hub passes a file path on to its tools. A JPEG send resolves to IMGMainActivity, and a
 * MEIRONG action on a content URI resolves to BeautyMainActivity. Each test then builds the
 * resolved activity with the same intent, taps the third tool in its row, and reads the path from
 * the intent the hub starts next.
 */
package com.renvozo.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.LinearLayout;

import com.mt.mtxx.mtxx.beauty.BeautyMainActivity;
import com.renvozo.framework.R;
import com.renvozo.mtxx.img.IMGMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Another app shares a picture with the app, or hands one to it to beautify: the editing hub opens on it. */
@RunWith(RobolectricTestRunner.class)
public class IntentPathUtilsTest {
    /**
     * Each test gets a fresh folder that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sharedPictureOpensTheEditorOnIt() throws Exception {
        File file = folder.newFile("shared.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // resolveActivity picks the target from the app's intent filters, so this fails if the
        // image/jpeg send filter points elsewhere.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0);
        assertEquals(IMGMainActivity.class.getName(), target.activityInfo.name);

        // Robolectric builds the activity from the intent as given, so the class found above is
        // set on it explicitly.
        share.setClassName(RuntimeEnvironment.getApplication(), target.activityInfo.name);
        ActivityController<IMGMainActivity> hub = Robolectric.buildActivity(IMGMainActivity.class, share).setup();
        LinearLayout tools = hub.get().findViewById(R.id.tool_hub_tools);
        tools.getChildAt(2).performClick();
        Intent tool = shadowOf(hub.get()).getNextStartedActivity();
        // The file URI from the share reaches the tool as the file's absolute path.
        assertEquals(file.getAbsolutePath(), tool.getStringExtra("extra_edit_image_filepath"));
        hub.pause().stop().destroy();
    }

    @Test
    public void galleryBeautifyWithOpensTheBeautyHubOnACopyOfThePicture() {
        Application app = RuntimeEnvironment.getApplication();
        Uri picture = Uri.parse("content://gallery.example/images/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The gallery URI has no real provider behind it; the shadow resolver answers each open on
        // it with a fresh stream of the JPEG bytes.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picture,
                () -> new ByteArrayInputStream(jpeg.toByteArray()));
        Intent edit = new Intent("com.renvozo.intent.action.MEIRONG").setDataAndType(picture, "image/jpeg");
        ResolveInfo target = app.getPackageManager().resolveActivity(edit, 0);
        assertEquals(BeautyMainActivity.class.getName(), target.activityInfo.name);

        edit.setClassName(app, target.activityInfo.name);
        ActivityController<BeautyMainActivity> hub = Robolectric.buildActivity(BeautyMainActivity.class, edit).setup();
        LinearLayout tools = hub.get().findViewById(R.id.tool_hub_tools);
        tools.getChildAt(2).performClick();
        // A content URI has no file path, so the hub is expected to give its tool a path to a file
        // that holds the picture.
        String copy = shadowOf(hub.get()).getNextStartedActivity().getStringExtra("extra_edit_image_filepath");
        // Decoding that file to the source height of 30 shows that the bytes from the stream were
        // written there.
        assertEquals(30, BitmapFactory.decodeFile(copy).getHeight());
        hub.pause().stop().destroy();
    }
}
