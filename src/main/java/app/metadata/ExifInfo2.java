/*
 * Reads camera attributes, GPS position and image size from an ExifInterface or an image file, and
 * can write them into another file. of() picks the source: an existing ExifInterface is read
 * directly. Otherwise loadFile opens the file and readAttributes fills the fields, decoding only
 * the bitmap bounds when the EXIF size is missing. Getters turn missing strings into "null", while
 * writeAttributes reopens the target file and stores the raw fields.
 */
package app.metadata;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import logging.Logger2;

public class ExifInfo2 {
    /**
     * Comes from the constructor argument, not from the EXIF data.
     */
    private Date captureDate;

    private int width;
    private int height;

    private String dateTimeOriginal;
    private String isoSpeed;
    private String fNumber;
    //曝光时间
    private String exposureTime;
    private String colorSpace;
    //焦距
    private String focalLength;
    private String meteringMode;
    private String exposureBias;
    private String aperture;

    private String flash;
    /**
     * Both are 0 when the source has no usable GPS tags.
     */
    private double latitude, longitude;

    /**
     * Replaced by writeAttributes with the target file's interface.
     */
    private ExifInterface exifInterface;

    /**
     * Null or empty becomes the literal text "null". writeAttributes writes the fields themselves,
     * not these getter results.
     */
    private String valueOrNull(String str) {
        return TextUtils.isEmpty(str) ? "null" : str;
    }


    //获取EXIF信息
    public ExifInfo2(File imageFile, Date captureDate) {
        loadFile(imageFile);
        setCaptureDate(captureDate);
    }

    /**
     * Passes no file, so missing size tags leave width and height at 0 with no bitmap fallback.
     */
    public ExifInfo2(ExifInterface exifInterface, Date captureDate) {
        this.exifInterface = exifInterface;
        readAttributes(null);
        setCaptureDate(captureDate);
    }


    /**
     * Prefers the given interface whenever it is non-null.
     */
    public static ExifInfo2 of(File imageFile, ExifInterface exifInterface, Date captureDate) {
        return exifInterface != null ? new ExifInfo2(exifInterface, captureDate) : new ExifInfo2(imageFile, captureDate);
    }

    public String getFNumber() {
        return valueOrNull(fNumber);
    }

    public String getAperture() {
        return valueOrNull(aperture);
    }

    public String getColorSpace() {
        return valueOrNull(colorSpace);
    }

    public String getDateTimeOriginal() {
        return valueOrNull(dateTimeOriginal);
    }

    public String getExposureBias() {
        return valueOrNull(exposureBias);
    }

    public String getExposureTime() {
        return valueOrNull(exposureTime);
    }

    public String getFlash() {
        return valueOrNull(flash);
    }

    public String getFocalLength() {
        return valueOrNull(focalLength);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getHeight() {
        return height;
    }

    public String getIsoSpeed() {
        return valueOrNull(isoSpeed);
    }

    public String getMeteringMode() {
        return valueOrNull(meteringMode);
    }

    public Date getCaptureDate() {
        return captureDate;
    }

    public int getWidth() {
        return width;
    }

    /** ********************************** 通用功能 ********************************** */

    //读取exif元数据
    public void readAttributes(File imageFile) {
        // With no interface the fields keep whatever values they already had.
        if (exifInterface == null) {  //没有exif信息
            return;
        }
        dateTimeOriginal = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        isoSpeed = exifInterface.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
        fNumber = exifInterface.getAttribute(ExifInterface.TAG_F_NUMBER);
        exposureTime = exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
        colorSpace = exifInterface.getAttribute(ExifInterface.TAG_COLOR_SPACE);
        focalLength = exifInterface.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
        meteringMode = exifInterface.getAttribute(ExifInterface.TAG_METERING_MODE);
        exposureBias = exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE);
        aperture = exifInterface.getAttribute(ExifInterface.TAG_APERTURE_VALUE);
        flash = exifInterface.getAttribute(ExifInterface.TAG_FLASH);

        // getLatLong returns null without valid GPS tags, which maps to 0, 0.
        double[] latLong = exifInterface.getLatLong();
        if (latLong != null) {
            latitude = latLong[0];
            longitude = latLong[1];
        } else {
            latitude = longitude = 0f;
        }

        int width = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
        int height = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
        // The fallback runs only with a file, and only when either size is not positive; then both
        // are replaced. inJustDecodeBounds reads the size without loading pixels. If decoding
        // fails, outWidth and outHeight are -1 and are stored as they are.
        if (imageFile != null && (width <= 0 || height <= 0)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getPath(), opts);
            width = opts.outWidth;
            height = opts.outHeight;
        }
        setWidth(width);
        setHeight(height);
    }

    public void setHeight(int height) {
        this.height = height;
    }


    /**
     * If opening fails, the previous interface is read instead. In the file constructor that is
     * null, so all fields stay at their defaults.
     */
    public void loadFile(File imageFile) {
        if (imageFile == null) {
            return;
        }
        try {
            exifInterface = new ExifInterface(imageFile.getPath());
        } catch (IOException e) {
            Logger2.e("", e);
        }
        readAttributes(imageFile);
    }

    public void setCaptureDate(Date captureDate) {
        this.captureDate = captureDate;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    //写入exif数据
    public void writeAttributes(File imageFile) {
        if (imageFile == null) {
            return;
        }
        try {
            exifInterface = new ExifInterface(imageFile.getPath());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        if (exifInterface == null) {
            return;
        }
        try {
            // setLatLong rejects out-of-range or non-finite coordinates; then 0, 0 is written
            // instead. With no GPS read, 0, 0 is written as well.
            exifInterface.setLatLong(latitude, longitude);
        } catch (IllegalArgumentException e) {
            //无法设置经纬度 无需处理 清空位置信息
            exifInterface.setLatLong(0f, 0f);
        }
        // A null field makes ExifInterface remove that tag from the target instead of keeping its
        // old value.
        exifInterface.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateTimeOriginal);
        exifInterface.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, isoSpeed);
        exifInterface.setAttribute(ExifInterface.TAG_APERTURE_VALUE, aperture);
        exifInterface.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, exposureTime);
        exifInterface.setAttribute(ExifInterface.TAG_COLOR_SPACE, colorSpace);
        exifInterface.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, focalLength);
        exifInterface.setAttribute(ExifInterface.TAG_METERING_MODE, meteringMode);
        exifInterface.setAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, exposureBias);
        exifInterface.setAttribute(ExifInterface.TAG_F_NUMBER, fNumber);
        exifInterface.setAttribute(ExifInterface.TAG_FLASH, flash);
        try {
            // Errors are only printed, so the caller gets no signal that the save failed.
            exifInterface.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
