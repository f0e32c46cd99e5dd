/*
 * Writes a 320 by 240 JPEG, opens the face chooser through the launcher and builds the chooser
 * from the started intent. The test then polls the chooser's fragment manager for a fragment
 * tagged MultiFacesChooseDialogFragment, sleeping and idling the main looper between looks. It
 * passes once that fragment has been added.
 */
package com.renvozo.app.meitucamera.mengqiqi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.bridge.JalroTroLauncher;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The cute-photo face chooser opens on an album picture and offers its faces once the picture is loaded. */
@RunWith(RobolectricTestRunner.class)
public class JalroTroMultiFacesChooseActivityTest {

    @Test
    public void albumPictureOpensTheFaceChooser() throws Exception {
        Activity album = Robolectric.buildActivity(Activity.class).setup().get();
        File picture = new File(album.getCacheDir(), "group.jpg");
        Bitmap image = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        JalroTroLauncher.openJalroTroMultiFacesChoose(album, picture.getAbsolutePath(), null);
        Intent intent = shadowOf(album).getNextStartedActivity();
        assertEquals(JalroTroMultiFacesChooseActivity.class.getName(), intent.getComponent().getClassName());

        JalroTroMultiFacesChooseActivity chooser =
                Robolectric.buildActivity(JalroTroMultiFacesChooseActivity.class, intent).setup().get();
        Fragment dialog = null;
        // The picture loads off the main thread before the chooser is shown.
        for (int i = 0; i < 150 && dialog == null; i++) {
            // Looking up the tag after each idle catches the dialog in the pass that adds it; 150
            // passes of 20 ms cap the wait near 3 s.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = chooser.getSupportFragmentManager().findFragmentByTag("MultiFacesChooseDialogFragment");
        }
        // A null here means the dialog never appeared before the cap ran out.
        assertNotNull(dialog);
    }
}
