package imageinfo;

import android.graphics.BitmapFactory;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

/**
 * Sizes of image files as they are shown.
 */
public final class ImageInfoUtil {

    private ImageInfoUtil() {
    }

    /**
     * {width, height} of the image at path after its EXIF rotation: a picture stored 4000x3000 and
     * turned by 90 or 270 degrees gives {3000, 4000}. An unreadable file gives {0, 0}.
     */
    public static int[] getImageSizeWithExif(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = Math.max(options.outWidth, 0);
        int height = Math.max(options.outHeight, 0);
        int rotation = 0;
        try {
            rotation = new ExifInterface(path).getRotationDegrees();
        } catch (IOException ignored) {
            // No EXIF: the stored size is the shown size.
        }
        return rotation == 90 || rotation == 270 ? new int[]{height, width} : new int[]{width, height};
    }
}
