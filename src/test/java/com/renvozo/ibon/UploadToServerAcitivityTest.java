package com.renvozo.ibon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The print upload screen opens on a picture with the layout and views that its fixed R ids name. */
@RunWith(RobolectricTestRunner.class)
public class UploadToServerAcitivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensOnAPictureWithItsFixedIds() throws Exception {
        File picture = folder.newFile("print.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadToServerAcitivity.class)
                .putExtra("imagePath", picture.getPath());

        UploadToServerAcitivity activity = Robolectric.buildActivity(UploadToServerAcitivity.class, intent)
                .setup().get();

        assertNotNull(activity.findViewById(R.id.btn_upload_confirm));
        assertNotNull(activity.findViewById(R.id.civ_picture_content));
        assertFalse(activity.isFinishing());
    }
}
