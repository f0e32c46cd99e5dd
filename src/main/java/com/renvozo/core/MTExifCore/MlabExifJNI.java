/*
 * Wraps one native EXIF handle per object, kept as a long. The static block loads the native
 * library when the class is first initialized, and createExifInfo opens a handle for an image
 * path. The get and set methods read or change tags through that handle, writeExifInfoToJpg writes
 * the result to a file, and releaseInstance frees it. Every accessor first tests the handle for a
 * value above zero and otherwise does nothing or returns an empty string, so calls only have an
 * effect between createExifInfo and releaseInstance.
 */
package com.renvozo.core.MTExifCore;

import android.util.Log;

import app.log.Logger2;

public class MlabExifJNI {
    static {
        // Runs once per class initialization. Because the loader catches Throwable and only prints
        // it, the class still loads when the library is missing, and the failure surfaces later as
        // an UnsatisfiedLinkError from the native calls.
        exifJNILoadLibrary();
    }

    /**
     * The IFD, format and tag constants are plain ints that no Java method here checks; they reach
     * native code exactly as given.
     */
    public static final int EXIF_IFD_0 = 0; //!< Exif IFD 0
    public static final int EXIF_IFD_1 = 1; //!< Exif IFD 1
    public static final int EXIF_IFD_EXIF = 2; //!< Exif IFD 2
    public static final int EXIF_IFD_GPS = 3; //!< Exif IFD GPS
    public static final int EXIF_IFD_INTEROPERABILITY = 4; //!< Exif IFD Interoperability
    
    public static final int EXIF_FORMAT_BYTE = 1; //!< Byte format
    public static final int EXIF_FORMAT_ASCII = 2; //!< Ascii format
    public static final int EXIF_FORMAT_SHORT = 3; //!< Short format
    public static final int EXIF_FORMAT_LONG = 4; //!< Long format
    public static final int EXIF_FORMAT_RATIONAL = 5; //!< Rational format
    public static final int EXIF_FORMAT_SBYTE = 6; //!< Sbyte format
    public static final int EXIF_FORMAT_UNDEFINED = 7; //!< Undefined format
    public static final int EXIF_FORMAT_SSHORT = 8; //!< Sshort format
    public static final int EXIF_FORMAT_SLONG = 9; //!< Slong format
    public static final int EXIF_FORMAT_SRATIONAL = 10; //!< Srational format
    public static final int EXIF_FORMAT_FLOAT = 11; //!< Float format
    public static final int EXIF_FORMAT_DOUBLE = 12; //!< Double format
    
    public static final int MT_EXIF_TAG_GPS_LATITUDE_REF = 0x0001;
    public static final int MT_EXIF_TAG_GPS_LATITUDE = 0x0002;
    public static final int MT_EXIF_TAG_GPS_LONGITUDE_REF = 0x0003;
    public static final int MT_EXIF_TAG_GPS_LONGITUDE = 0x0004;
    
    public static final int MT_EXIF_TAG_DATE_TIME = 0x9003;
    public static final int MT_EXIF_TAG_USER_COMMENT = 0x9286;

    private static void exifJNILoadLibrary() {
        try {
            Logger2.load("JniExif");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Zero means no handle. The guards test for greater than zero, so a negative value is treated
     * like zero.
     */
    private long nativeInstance = 0;

    public void createExifInfo(String filename, boolean isCreate) {
        try {
            // If the native method cannot be linked, the error is logged and nativeInstance keeps
            // its previous value, so on a fresh object every later call quietly does nothing.
            nativeInstance = nCreate(filename, isCreate);
        } catch (UnsatisfiedLinkError e) {
            Log.e("MlabExifJNI", "CreateResourceInstance fail, try again");
            e.printStackTrace();
        }
    }

    public void releaseInstance() {
        if (nativeInstance > 0) {
            nFinalizer(nativeInstance);
        }
        // Reset even when no free was needed, which makes a second releaseInstance a no-op instead
        // of freeing the same handle twice.
        nativeInstance = 0;
    }

    public void writeExifInfoToJpg(String filename) {
        if (nativeInstance > 0) {
            nWriteExifInfo(nativeInstance, filename);
        }
    }

    public String getExifGpsInfo(int formt) {
        String value = "";
        if (nativeInstance > 0) {
            value = nGetExifGpsInfo(nativeInstance, formt);
        }
        return value;
    }

    public void setExifGpsInfo(int formt, String value) {
        if (nativeInstance > 0) {
            nSetExifGpsInfo(nativeInstance, formt, value);
        }
    }

    public String getExifUserComment() {
        String value = "";
        if (nativeInstance > 0) {
            value = nGetExifUserComment(nativeInstance);
        }
        return value;
    }

    public void setExifUserComment(String value) {
        if (nativeInstance > 0) {
            nSetExifUserComment(nativeInstance, value);
        }
    }

    public String getExifCommonInfo(int ifd, int tag, int format) {
        String value = "";
        if (nativeInstance > 0) {
            // Arguments pass through unchanged; for example getExifCommonInfo(EXIF_IFD_EXIF,
            // MT_EXIF_TAG_DATE_TIME, EXIF_FORMAT_ASCII) sends 2, 0x9003 and 2 to native code.
            value = nGetExifCommonInfo(nativeInstance, ifd, tag, format);
        }
        return value;
    }

    /**
     * The parameter order differs from the getter: value comes second, before tag and format.
     */
    public void setExifCommonInfo(int ifd, String value, int tag, int format) {
        if (nativeInstance > 0) {
            nSetExifCommonInfo(nativeInstance, ifd, value, tag, format);
        }
    }

    /**
     * 
     * @param filename 图片路径
     * @param write 可写时传true
     */
    private native long nCreate(String filename, boolean write);
    private native void nWriteExifInfo(long nativeInstance, String filename);

    private native String nGetExifGpsInfo(long nativeInstance, int formt);
    private native void nSetExifGpsInfo(long nativeInstance, int formt, String value);
    private native String nGetExifUserComment(long nativeInstance);
    private native void nSetExifUserComment(long nativeInstance, String value);
    private native String nGetExifCommonInfo(long nativeInstance, int ifd, int tag, int format);
    private native void nSetExifCommonInfo(long nativeInstance, int ifd, String value, int tag, int format);
    
    private native void nFinalizer(long nativeInstance);
}
