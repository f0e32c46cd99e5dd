package exiftags;

import androidx.exifinterface.media.ExifInterface;

/**
 * GPS tag names (as androidx ExifInterface spells them). The coordinates are rationals
 * (degrees, minutes, seconds) and are read as numbers; the references are text.
 */
public class GpsTags {
    /** A tag whose value is a list of rationals. */
    public static final class Rationals {
        public final String name;

        Rationals(String name) {
            this.name = name;
        }
    }

    public static final Rationals LATITUDE = new Rationals(ExifInterface.TAG_GPS_LATITUDE);
    public static final String LATITUDE_REF = ExifInterface.TAG_GPS_LATITUDE_REF;
    public static final Rationals LONGITUDE = new Rationals(ExifInterface.TAG_GPS_LONGITUDE);
    public static final String LONGITUDE_REF = ExifInterface.TAG_GPS_LONGITUDE_REF;
}
