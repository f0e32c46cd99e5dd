/*
 * Writes EXIF metadata into image files in place with the androidx ExifInterface.
 * appendTakePhotoExif stamps a photo with caller tags, the current device location and fixed
 * software and artist tags. copyExifFile copies a fixed set of camera and GPS tags from one file
 * to another through copyExifAttributes. copyDateAndGpsTags copies only date and GPS tags. Each
 * public method opens its own ExifInterface objects, sets attributes and ends with saveAttributes,
 * which rewrites the file. Exceptions are caught and logged rather than thrown, so callers get no
 * signal of failure.
 */
package com.renvozo.image_process;

import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import app.config2.OnOffSwitchConfig;

import com.renvozo.library.uxkit.util.weather.location.GeoBean;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;

import java.util.HashMap;
import java.util.Iterator;

import location.LocationManager2;
import util.FileUtils;

public class ExifHelper {
    /**
     * The order of steps decides which value wins. Map entries are set first, then a known
     * location overwrites latitude and longitude, and last the software and artist tags overwrite
     * whatever the map held for them. For example, a map with Make and Software keeps its Make
     * value, but Software ends up as the version text built below.
     */
    public static void appendTakePhotoExif(HashMap<String, String> exif, String sourceFilePath) {
        // With the switch off, the file is left untouched and only a log line is written.
        if (!OnOffSwitchConfig.isExifSwitchOpen()) {
            PugLog.recordLevel4("ExifHelper", "isExifSwitchOpen == false");
            return;
        }

        // When the existence check fails, the method returns without logging and without opening
        // the file.
        if (!FileUtils.isFileExist(sourceFilePath)) {
            return;
        }

        PugLog.recordLevel1("ExifHelper", "appendTakePhotoExif \uff1a" + sourceFilePath);

        try {
            // A failure to read the file throws into the catch below, so nothing is written.
            ExifInterface
                exif1 = new ExifInterface(sourceFilePath);

            StringBuilder tmpLog = new StringBuilder();
            tmpLog.append("### appendTakePhotoExif start ###\n");
            // A null or empty map is allowed; the location and fixed tags are then the only ones
            // written.
            if (exif != null && exif.size() > 0) {
                Iterator<String> it = exif.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = exif.get(key);
                    exif1.setAttribute(key, value);

                    tmpLog.append(key).append("->").append(value).append("\n");
                }
            }

            // With no location, GPS tags already in the file or set from the map stay as they are.
            GeoBean geoBean = LocationManager2.getInstance().getLocation();
            if (geoBean != null) {
                exif1.setLatLong(geoBean.getLatitude(), geoBean.getLongitude());

                tmpLog.append(ExifInterface.TAG_GPS_LATITUDE).append("->").append(geoBean.getLatitude()).append("\n");
                tmpLog.append(ExifInterface.TAG_GPS_LONGITUDE).append("->").append(geoBean.getLongitude()).append("\n");
            }

            // A version code n is stored as the text Version n; the artist tag is a fixed string.
            String software = "Version " + AppConfig.getInstance().getVersionCode();
            exif1.setAttribute(ExifInterface.TAG_SOFTWARE, software);
            exif1.setAttribute(ExifInterface.TAG_ARTIST, "Meitu");

            tmpLog.append(ExifInterface.TAG_SOFTWARE).append("->").append(software).append("\n");
            tmpLog.append(ExifInterface.TAG_ARTIST).append("->").append("Meitu").append("\n");

            // No change reaches the file before this call; if it throws, the summary log below is
            // skipped.
            exif1.saveAttributes();

            PugLog.recordLevel1("ExifHelper", tmpLog.append("### appendTakePhotoExif end ###").toString());
        } catch (Exception e) {
            PugLog.recordThrowable("ExifHelper", e);
        }
    }

    /**
     * Copies the non-null values of fifteen fixed tags from exifSrc into exifDest, adds the
     * software and artist tags and saves exifDest. A null argument returns without writing. A tag
     * absent from the source is skipped, so the destination keeps its own value for it. An
     * IOException from saving propagates to the caller.
     */
    private static void copyExifAttributes(ExifInterface exifSrc, ExifInterface exifDest) throws java.io.IOException {
        if (exifSrc == null || exifDest == null) {
            return;
        }

        // Each tag's position here is its index in ATTRIBUTES, and the log below reads values by
        // those numbers. Reordering this list means updating those indexes.
        String[] TAGS = new String[] {
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_GPS_PROCESSING_METHOD
        };

        String[] ATTRIBUTES = new String[TAGS.length];

        // ATTRIBUTES[i] holds the source value of TAGS[i], or null when the source lacks that tag.
        for (int i = 0; i < TAGS.length; i++) {
            ATTRIBUTES[i] = exifSrc.getAttribute(TAGS[i]);
        }

        /* set exif */
        for (int i = 0; i < TAGS.length; i++) {
            if (ATTRIBUTES[i] != null) {
                exifDest.setAttribute(TAGS[i], ATTRIBUTES[i]);
            }
        }

        String software = "Version " + AppConfig.getInstance().getVersionCode();
        exifDest.setAttribute(ExifInterface.TAG_SOFTWARE, software);
        exifDest.setAttribute(ExifInterface.TAG_ARTIST, "Meitu");

        exifDest.saveAttributes();

        // Each coordinate is listed next to its reference tag, which is why indexes 3, 5, 4 and 6
        // appear out of order. Absent tags print as null.
        PugLog.recordLevel1("ExifHelper",
                "### copyExif start ###\n"+
                ExifInterface.TAG_MAKE + "->" + ATTRIBUTES[0] + "\n" +
                ExifInterface.TAG_MODEL + "->" + ATTRIBUTES[1] + "\n" +
                ExifInterface.TAG_FLASH + "->" + ATTRIBUTES[2] + "\n" +
                ExifInterface.TAG_GPS_LATITUDE + "->" + ATTRIBUTES[3] + "\n" +
                ExifInterface.TAG_GPS_LATITUDE_REF + "->" + ATTRIBUTES[5]+ "\n" +
                ExifInterface.TAG_GPS_LONGITUDE + "->" + ATTRIBUTES[4]+ "\n" +
                ExifInterface.TAG_GPS_LONGITUDE_REF + "->" + ATTRIBUTES[6]+ "\n" +
                ExifInterface.TAG_EXPOSURE_TIME + "->" + ATTRIBUTES[7]+ "\n" +
                ExifInterface.TAG_F_NUMBER + "->" + ATTRIBUTES[8]+ "\n" +
                ExifInterface.TAG_ISO_SPEED_RATINGS + "->" + ATTRIBUTES[9]+ "\n" +
                ExifInterface.TAG_GPS_ALTITUDE + "->" + ATTRIBUTES[10]+ "\n" +
                ExifInterface.TAG_GPS_ALTITUDE_REF + "->" + ATTRIBUTES[11]+ "\n" +
                ExifInterface.TAG_WHITE_BALANCE + "->" + ATTRIBUTES[12]+ "\n" +
                ExifInterface.TAG_FOCAL_LENGTH + "->" + ATTRIBUTES[13]+ "\n" +
                ExifInterface.TAG_GPS_PROCESSING_METHOD + "->" + ATTRIBUTES[14]+ "\n" +
                ExifInterface.TAG_SOFTWARE + "->" + software+ "\n" +
                ExifInterface.TAG_ARTIST + "->" + "Meitu" + "\n" +
                "### copyExif end ###");
    }

    public static void copyExifFile(String from, String to) {
        if (!OnOffSwitchConfig.isExifSwitchOpen()) {
            PugLog.recordLevel4("ExifHelper", "isExifSwitchOpen == false");
            return;
        }

        // Empty paths return silently, before any log line.
        if (TextUtils.isEmpty(from) || TextUtils.isEmpty(to)) {
            return;
        }

        PugLog.recordLevel1("ExifHelper", "copyExif " + from + " TO " + to);

        try {
            // Both files are opened before any write. An unreadable source or destination throws
            // into the catch, and neither file changes.
            ExifInterface exifSrc = new ExifInterface(from);
            ExifInterface exifDest = new ExifInterface(to);

            copyExifAttributes(exifSrc, exifDest);
        } catch (Exception e) {
            PugLog.recordThrowable("ExifHelper", e);
        }
    }

    /**
     * Copies date, sub-second time, GPS date and time and the coordinates with their references,
     * then saves the destination. Unlike the other two public methods, it runs without checking
     * the EXIF switch and logs nothing on success.
     */
    public static void copyDateAndGpsTags(String from, String to) {
        if (TextUtils.isEmpty(from) || TextUtils.isEmpty(to)) {
            return;
        }

        try {
            ExifInterface exifSrc = new ExifInterface(from);
            ExifInterface exifDest = new ExifInterface(to);

            // Each tag is copied without a null check, so a tag missing from the source is passed
            // to setAttribute as null.
            exifDest.setAttribute(ExifInterface.TAG_DATETIME, exifSrc.getAttribute(ExifInterface.TAG_DATETIME));
            exifDest.setAttribute(ExifInterface.TAG_SUBSEC_TIME, exifSrc.getAttribute(ExifInterface.TAG_SUBSEC_TIME));
            exifDest.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, exifSrc.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
            exifDest.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, exifSrc.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
            exifDest.setAttribute(ExifInterface.TAG_GPS_LATITUDE, exifSrc.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            exifDest.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, exifSrc.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
            exifDest.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, exifSrc.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
            exifDest.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, exifSrc.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));

            exifDest.saveAttributes();
        } catch (Exception e) {
            PugLog.recordThrowable("ExifHelper", e);
        }
    }
}
