package com.renvozo.library.camera.util;

import android.content.Context;

import androidx.exifinterface.media.ExifInterface;

import com.renvozo.core.imageloader.MteImageLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * How a JPEG from the camera is to be turned and mirrored before it is shown or saved.
 */
public class PictureHelper {

    /** Front camera pictures are mirrored, as the user saw them in the preview. */
    public static boolean isMirror(Context context, boolean frontFacing) {
        return frontFacing;
    }

    /**
     * The rotation the picture needs: its EXIF rotation when the camera wrote one, else the
     * sensor's orientation.
     */
    public static int getRotation(Context context, byte[] jpeg, boolean frontFacing, int sensorOrientation) {
        int exif = jpeg == null ? 0 : MteImageLoader.exifDegrees(jpeg);
        return exif != 0 ? exif : sensorOrientation;
    }

    /** The rotation after mirroring: a mirrored picture turns the other way. */
    public static int getFinalRotation(int sensorRotation, boolean mirror) {
        return mirror ? (360 - sensorRotation) % 360 : sensorRotation;
    }

    /** The EXIF orientation tag of the JPEG, ORIENTATION_NORMAL when it has none. */
    public static int getExifOrientation(byte[] jpeg) {
        if (jpeg == null) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
        try {
            return new ExifInterface(new ByteArrayInputStream(jpeg))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }
}
