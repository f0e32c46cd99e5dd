/*
 * Reads, checks, logs and writes the GPS latitude, longitude and date-time EXIF fields through
 * MTExifUserCommentManager, and carries them in the parcelable LocationExifBean. hasExifLocation
 * reads an image's system EXIF and decides with isLocationMissing. createLocationBean copies the
 * three fields from a manager into a bean, and writeLocationToImage writes a bean's fields back
 * into a file. Log records are written only while AppConfig.isNotRestricted() returns true.
 * formatCoordinate turns decimal degrees into a degrees, minutes and seconds string.
 */
package com.renvozo.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renvozo.core.MTExifCore.MTExifUserCommentManager;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;

/**
 * 图片 EXIF 关联的位置信息工具类
 */
public class LocationExifUtils {

    /**
     * 将gps位置转换为String
     */
    public static String formatCoordinate(double value) {
        // The int casts truncate toward zero. For 39.9042: degrees 39, minutes 54.252 truncated to
        // 54, seconds about 15.12, giving "39°  54' 15.12…\"". For a negative input every part
        // carries the minus sign.
        int degrees = (int) value;
        double minutesValue = (value - (double) degrees) * 60.0D;
        int minutes = (int) minutesValue;
        double seconds = (minutesValue - (double) minutes) * 60.0D;
        String prefix = String.valueOf(degrees) + "°  " + String.valueOf(minutes) + "' ";
        String secondsText = String.valueOf(seconds);
        // The cut is by character count, not by decimal places, so the sign and integer digits use
        // up part of the 9 characters.
        if (secondsText.length() > 9) {
            secondsText = secondsText.substring(0, 9);
        }

        return prefix + secondsText + "\"";
    }

    /**
     * 根据图片的路径判断是否有位置信息
     */
    public static boolean hasExifLocation(String path) {
        boolean result = false;
        // An empty or null path gives false without reading the file.
        if (!TextUtils.isEmpty(path)) {
            try {
                MTExifUserCommentManager manager = MTExifUserCommentManager.readSystemExifInfoFromImage(path);
                if (!isLocationMissing(manager)) {
                    result = true;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                return false;
            }
        }

        return result;
    }

    /**
     * 根据mtExifUserCommentManager对象，构建locationExifBean
     */
    public static LocationExifUtils.LocationExifBean createLocationBean(MTExifUserCommentManager manager) {
        // The manager must not be null. The constructor takes latitude, longitude and time in that
        // order.
        return new LocationExifUtils.LocationExifBean(manager.getSystemGpsLatitudeInfo(), manager.getSystemGpsLongitudeInfo(), manager.getSystemExifDateTime());
    }

    /**
     * 是否丢失位置信息
     */
    public static boolean isLocationMissing(MTExifUserCommentManager manager) {
        // The date-time is ignored. Location counts as present only when both coordinates are
        // non-empty.
        return manager == null || TextUtils.isEmpty(manager.getSystemGpsLongitudeInfo()) || TextUtils.isEmpty(manager.getSystemGpsLatitudeInfo());
    }

    /**
     * 打印相关信息
     */
    public static void logLocation(LocationExifBean bean, String tagSuffix) {
        // The bean is dereferenced only inside this check, so a null bean fails only when logging
        // is allowed.
        if (AppConfig.isNotRestricted()) {
            PugLog.recordLevel2("LocationExifUtils" + tagSuffix, "latitude = " + bean.getLatitude() + "\tlongitude = " + bean.getLongitude() + "\ttime = " + bean.getTime());
        }

    }

    /**
     * 将指定位置的位置信息写入照片中
     */
    public static void writeLocationToImage(String path, LocationExifUtils.LocationExifBean bean) {
        // A fresh manager holds only the three fields set below before they are added to the
        // image. The write result is logged, not returned.
        MTExifUserCommentManager manager = new MTExifUserCommentManager();
        manager.setSystemExifGpsLatitudeInfo(bean.getLatitude());
        manager.setSystemExifGpsLongitudeInfo(bean.getLongitude());
        manager.setSystemExifDateTime(bean.getTime());
        boolean written = MTExifUserCommentManager.addSystemExifInfoInImage(manager, path);
        if (AppConfig.isNotRestricted()) {
            PugLog.recordLevel2("LocationExifUtils" + "写入结果-" + path, written + "");
        }

    }

    /**
     * 位置信息
     */
    public static class LocationExifBean implements Parcelable {
        /**
         * Parcelable requires this static CREATOR to rebuild beans and arrays from a Parcel.
         */
        public static final Creator<LocationExifUtils.LocationExifBean> CREATOR = new Creator<LocationExifUtils.LocationExifBean>() {
            @Override
            public LocationExifUtils.LocationExifBean createFromParcel(Parcel parcel) {
                return new LocationExifUtils.LocationExifBean(parcel);
            }

            @Override
            public LocationExifUtils.LocationExifBean[] newArray(int size) {
                return new LocationExifUtils.LocationExifBean[size];
            }
        };
        private String latitude;
        private String longitude;
        private String time;

        public LocationExifBean(String latitude, String longitude, String time) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.time = time;
        }

        /**
         * Reads must follow writeToParcel's order (latitude, longitude, time), or the fields come
         * back swapped.
         */
        protected LocationExifBean(Parcel parcel) {
            this.latitude = parcel.readString();
            this.longitude = parcel.readString();
            this.time = parcel.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getLatitude() {
            return this.latitude;
        }

        public String getLongitude() {
            return this.longitude;
        }

        public String getTime() {
            return this.time;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.latitude);
            parcel.writeString(this.longitude);
            parcel.writeString(this.time);
        }
    }
}
