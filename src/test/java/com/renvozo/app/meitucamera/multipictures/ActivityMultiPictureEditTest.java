/*
 * Builds a 300 by 400 JPEG, puts its path in a PhotoInfoBean and launches the single-picture
 * editor through its launch method. The editor is then built from the started intent. After
 * idling, the editor must still be open, and a cancel tap made after a wait must finish it.
 */
package com.renvozo.app.meitucamera.multipictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** One picture of a multi-picture post opens in its editor, as the post page launches it, and cancel closes it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMultiPictureEditTest {

    @Test
    public void pictureOpensInTheEditorAndCancelCloses() throws Exception {
        Activity post = Robolectric.buildActivity(Activity.class).setup().get();
        File picture = new File(post.getCacheDir(), "one.jpg");
        Bitmap image = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.YELLOW);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhotoInfoBean photo = new PhotoInfoBean();
        photo.srcPath = picture.getAbsolutePath();
        // The bean carries only srcPath; the other launch values are fixed numbers, a null and an
        // empty PostProcessIntentExtra.
        ActivityMultiPictureEdit.launch(post, 7, photo, null, 0, 1, new PostProcessIntentExtra());
        Intent intent = shadowOf(post).getNextStartedActivity();
        assertEquals(ActivityMultiPictureEdit.class.getName(), intent.getComponent().getClassName());

        ActivityMultiPictureEdit editor = Robolectric.buildActivity(ActivityMultiPictureEdit.class, intent).setup().get();
        // Idling runs the work the editor posted during setup; its still being open afterwards
        // shows that it did not close itself while handling that work.
        ShadowLooper.idleMainLooper();
        assertFalse(editor.isFinishing());
        // Over a second of wall clock passes between setup and the cancel tap, and the test
        // expects the tap to be honoured only after that gap.
        Thread.sleep(1100);
        editor.findViewById(R.id.btn_cancel).performClick();
        assertTrue(editor.isFinishing());
    }
}
