/*
 * Covers the print upload screen against the server that the SignedInCommunity rule sets up with
 * no token. The first test writes a 40 x 60 PNG, starts the screen on its path through the
 * imagePath extra and clicks confirm. It waits for the success screen's intent, then checks the
 * pin code and the saved QR image. The second test blocks the crop output path with a directory so
 * the crop write fails, and checks that the confirm button shows its confirm-upload label.
 */
package com.renvozo.ibon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Button;

import com.renvozo.ibon.utils.SDCardUtil;
import com.renvozo.ibon.utils.SevenElevenOperationUtils;
import com.renvozo.mtcommunity.SignedInCommunity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The print upload screen sends its picture under a pin code from the server and shows the pin code's page. */
@RunWith(RobolectricTestRunner.class)
public class UploadToServerAcitivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public final SignedInCommunity server = new SignedInCommunity(null);

    @Test
    public void uploadsThePictureAndShowsItsPinCode() throws Exception {
        File picture = folder.newFile("print.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadToServerAcitivity.class)
                .putExtra("imagePath", picture.getPath());
        UploadToServerAcitivity activity = Robolectric.buildActivity(UploadToServerAcitivity.class, intent)
                .setup().get();

        activity.findViewById(R.id.btn_upload_confirm).performClick();
        // waitFor polls until a start is queued; peek leaves the intent in place so the following
        // get can still take it.
        SignedInCommunity.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UploadPictureSuccessActivity.class.getName(), next.getComponent().getClassName());
        String pinCode = next.getStringExtra(UploadPictureSuccessActivity.KEY_PIN_CODE);
        // The pin code handed back by the server is ten characters long.
        assertEquals(10, pinCode.length());
        // The QR image for the pin code is written to the path derived from that code and must not
        // be empty.
        assertTrue(new File(SevenElevenOperationUtils.generateQrCodeSavePath(pinCode)).length() > 0);

        UploadPictureSuccessActivity success = Robolectric.buildActivity(UploadPictureSuccessActivity.class, next)
                .setup().get();
        // Started with the pin code extra, the success screen stays open instead of finishing at
        // once.
        assertFalse(success.isFinishing());
    }

    @Test
    public void aCropThatCannotBeWrittenLetsTheUserTryAgain() throws Exception {
        File picture = folder.newFile("print.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A folder where the crop view writes its file: the write fails.
        File blocked = new File(SDCardUtil.DIR_TEMP, "seven-eleven.png");
        // mkdirs returns false when the path already exists, so this also catches a leftover from
        // an earlier run that would make the test meaningless.
        assertTrue(blocked.mkdirs());
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadToServerAcitivity.class)
                    .putExtra("imagePath", picture.getPath());
            UploadToServerAcitivity activity = Robolectric.buildActivity(UploadToServerAcitivity.class, intent)
                    .setup().get();

            Button confirm = activity.findViewById(R.id.btn_upload_confirm);
            confirm.performClick();

            // The button still shows its confirm-upload text after the failed write, so the user
            // can press it again.
            assertEquals(activity.getString(R.string.seven_eleven_confirm_upload), confirm.getText().toString());
        } finally {
            // Deleted in finally so the blocking directory does not break the other test or later
            // runs.
            blocked.delete();
        }
    }
}
