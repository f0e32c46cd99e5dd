package app.beautify.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The times of the cloud beautify request: a date as "yyyy-MM-dd HH:mm:ss", and an EXIF time
 * ("yyyy:MM:dd HH:mm:ss") in that same form.
 */
public final class TimeFormatter {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String EXIF_PATTERN = "yyyy:MM:dd HH:mm:ss";

    private TimeFormatter() {
    }

    /** The date as text, null for no date. */
    public static String formatTime(Date date) {
        return date == null ? null : new SimpleDateFormat(PATTERN, Locale.US).format(date);
    }

    /** The EXIF time in the request's form; text that isn't an EXIF time stays as it is. */
    public static String formatExifTime(String exifTime) {
        if (exifTime == null) {
            return null;
        }
        try {
            return formatTime(new SimpleDateFormat(EXIF_PATTERN, Locale.US).parse(exifTime));
        } catch (ParseException e) {
            return exifTime;
        }
    }
}
