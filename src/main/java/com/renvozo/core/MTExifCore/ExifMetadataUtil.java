package com.renvozo.core.MTExifCore;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

import exiftags.GpsTags;

/** Reads and writes single EXIF values of an image file through androidx ExifInterface. */
public class ExifMetadataUtil {

    /** The tag's value as text, or null when the file or the tag can't be read. */
    public static String readValueOnExifWithString(String imagePath, String tag) {
        try {
            return new ExifInterface(imagePath).getAttribute(tag);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The rationals of the tag ("n/d,n/d,...") as numbers, or null when they can't be read. */
    public static double[] readValueOnExifWithString(String imagePath, GpsTags.Rationals tag) {
        String text = readValueOnExifWithString(imagePath, tag.name);
        if (text == null || text.isEmpty()) {
            return null;
        }
        String[] parts = text.split(",");
        double[] values = new double[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                String[] fraction = parts[i].trim().split("/");
                values[i] = fraction.length == 2 ? Double.parseDouble(fraction[0]) / Double.parseDouble(fraction[1]) : Double.parseDouble(fraction[0]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return values;
    }

    /** Sets the tag in the file (JPEG, PNG, WebP); false when the file can't be written. */
    public static boolean updateExif(String imagePath, String tag, String value) {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            exif.setAttribute(tag, value);
            exif.saveAttributes();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
