/*
 * Drives the face analysis page under Robolectric. A plain host activity writes a solid-colour
 * JPEG to its cache, and the launcher turns the file's path into an intent. The page built from
 * that intent is idled until it finishes. A picture of one flat colour holds no face, so the test
 * expects the page to close with the no-face toast.
 */
package com.renvozo.app.meitucamera.mengqiqi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import app.bridge.JalroTroLauncher;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The cute-photo analysis opens on an album picture and, finding no face in it, says so and closes. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJalroTroAnalyzeTest {

    @Test
    public void albumPictureWithoutAFaceClosesTheAnalysis() throws Exception {
        // The host activity only gives the launcher a context whose started intents the shadow
        // records.
        Activity album = Robolectric.buildActivity(Activity.class).setup().get();
        File picture = new File(album.getCacheDir(), "landscape.jpg");
        Bitmap image = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.CYAN);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        JalroTroLauncher.openJalroTroAnalyze(album, picture.getAbsolutePath());
        Intent intent = shadowOf(album).getNextStartedActivity();
        assertEquals(ActivityJalroTroAnalyze.class.getName(), intent.getComponent().getClassName());

        ActivityJalroTroAnalyze analyze = Robolectric.buildActivity(ActivityJalroTroAnalyze.class, intent).setup().get();
        // The picture loads off the main thread before the faces are counted.
        for (int i = 0; i < 150 && !analyze.isFinishing(); i++) {
            // Each pass sleeps 20 ms of wall clock for the loader thread, then runs what it posted
            // to the main looper; 150 passes cap the wait near 3 s.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the loop ran out of passes, isFinishing is still false and this fails instead of
        // hanging.
        assertTrue(analyze.isFinishing());
        assertEquals(analyze.getString(com.renvozo.framework.R.string.no_face), ShadowToast.getTextOfLatestToast());
    }
}
