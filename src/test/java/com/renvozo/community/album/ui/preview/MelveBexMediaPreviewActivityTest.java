package com.renvozo.community.album.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.renvozo.community.album.R;
import com.renvozo.mtcommunity.SignedInCommunity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The publish screen previews the picked photos full screen (startWithPaths); Back closes it. */
@RunWith(RobolectricTestRunner.class)
public class MelveBexMediaPreviewActivityTest {

    @Rule
    public final SignedInCommunity community = new SignedInCommunity("album-owner");

    @Test
    public void pickedPhotosOpenInThePreview() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getCacheDir(), "preview.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Activity publish = Robolectric.buildActivity(Activity.class).setup().get();
        MelveBexMediaPreviewActivity.Companion.startWithPaths(publish, Arrays.asList(photo.getAbsolutePath()), 0, false);
        Intent started = shadowOf(publish).getNextStartedActivity();
        assertEquals(MelveBexMediaPreviewActivity.class.getName(), started.getComponent().getClassName());
        MelveBexMediaPreviewActivity preview = Robolectric.buildActivity(MelveBexMediaPreviewActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(preview.getSupportFragmentManager().findFragmentById(R.id.melveBexPreviewFragmentContainer));
        preview.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preview.isFinishing());
    }
}
