/*
 * Builds two plain JPEG files in a temporary folder from a solid-colour bitmap, copies the first
 * file's EXIF data onto the second through ExifInfo2, and reads the written file back with
 * ExifInterface to check one tag.
 */
package app.metadata;

import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/** The EXIF tags read from a source picture are written onto the produced picture. */
@RunWith(RobolectricTestRunner.class)
public class ExifInfo2Test {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tagsTheSourceLacksStayAbsentInTheWrittenPicture() throws Exception {
        // A JPEG compressed straight from a Bitmap carries no original-capture date, so the source
        // has nothing to copy for that tag.
        File source = jpeg("source.jpg");
        File produced = jpeg("produced.jpg");

        ExifInfo2.of(source, null, new Date()).writeAttributes(produced);

        // Null means the tag is absent. A tag written with an empty or placeholder value would be
        // non-null and fail here.
        assertNull(new ExifInterface(produced.getPath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
    }

    private File jpeg(String name) throws Exception {
        // The 64 by 48 size and the colour only give the encoder real pixels; the test reads no
        // pixel back.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(90, 120, 200));
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
