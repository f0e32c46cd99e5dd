package com.renvozo.meitupic.modularembellish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SmearActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void smearScreenOpensOnThePictureWithTheAutoTabAndCancels() throws Exception {
        File picture = new File(folder.getRoot(), "sticker.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // As the sticker screen starts it for a custom sticker.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SmearActivity.Launcher.start(caller, picture.getAbsolutePath(), 0, false, 7);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        Intent intent = started.intent;
        SmearActivity smear = Robolectric.buildActivity(SmearActivity.class, intent).setup().get();

        Fragment fragment = smear.getSupportFragmentManager().findFragmentByTag("SmearFragment");
        assertNotNull(fragment);
        assertTrue(fragment.requireView().findViewById(R.id.ll_auto).isSelected());
        // with nothing drawn yet, the eraser tab shows in its unavailable colour
        TextView eraser = fragment.requireView().findViewById(R.id.iv_velnedor);
        int grey = smear.getColor(R.color.cool_grey);
        for (int i = 0; i < 100 && eraser.getCurrentTextColor() != grey; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(grey, eraser.getCurrentTextColor());
        smear.findViewById(R.id.btn_cancel).performClick();
        assertTrue(smear.isFinishing());
    }
}
