package com.renvozo.image_process;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.util.HashMap;

/** Reads EXIF data of picture files through androidx ExifInterface. */
public class ExifHelper2 {

    /** The file's EXIF data, or null when the file can't be read. */
    public static ExifInterface createExifInterface(String path) {
        if (path == null) {
            return null;
        }
        try {
            return new ExifInterface(path);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The given tags that the data holds, by name; tags without a value are left out. */
    public static HashMap<String, String> readExifAttributes(ExifInterface exif, String[] tags) {
        HashMap<String, String> values = new HashMap<>();
        if (exif == null || tags == null) {
            return values;
        }
        for (String tag : tags) {
            String value = exif.getAttribute(tag);
            if (value != null) {
                values.put(tag, value);
            }
        }
        return values;
    }
}
