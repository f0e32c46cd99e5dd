/*
 * Holds one video mask's file path, pixel size and time window, and lets it cross process
 * boundaries as a Parcelable. The public constructor and setters fill the path and size. Start
 * time and duration have only private setters, so outside callers get them through the Parcel
 * constructor. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.renvozo.library.media.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 视频MV的遮罩相关信息
 */
public class VideoMaskInfo implements Parcelable {

    /**
     * Parcel's writeString and readString accept null, so a mask with no path survives a round
     * trip as null.
     */
    private String mMaskPath;
    private int mWidth;
    private int mHeight;
    private long mStartTime;
    private long mDuration;

    public VideoMaskInfo() {
    }

    private void setDuration(long duration) {
        mDuration = duration;
    }

    private void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public long getDuration() {
        return mDuration;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getMaskPath() {
        return mMaskPath;
    }


    public long getStartTime() {
        return mStartTime;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setMaskPath(String maskPath) {
        mMaskPath = maskPath;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel stores values with no field tags. This order (path, width, height, start,
        // duration) must match the Parcel constructor exactly. Swapping width and height here
        // alone would silently swap them when the object is read back.
        dest.writeString(this.mMaskPath);
        dest.writeInt(this.mWidth);
        dest.writeInt(this.mHeight);
        dest.writeLong(this.mStartTime);
        dest.writeLong(this.mDuration);
    }

    public VideoMaskInfo(String maskPath, int width, int height) {
        this.mMaskPath = maskPath;
        this.mWidth = width;
        this.mHeight = height;
    }

    /**
     * Reads in the same order that writeToParcel writes. TimeLineEditInfo reaches this through
     * CREATOR when it rebuilds its mask list.
     */
    protected VideoMaskInfo(Parcel in) {
        this.mMaskPath = in.readString();
        this.mWidth = in.readInt();
        this.mHeight = in.readInt();
        this.mStartTime = in.readLong();
        this.mDuration = in.readLong();
    }

    /**
     * Android finds this static field by name to unparcel the class. TimeLineEditInfo passes it to
     * createTypedArrayList.
     */
    public static final Creator<VideoMaskInfo> CREATOR = new Creator<VideoMaskInfo>() {
        @Override
        public VideoMaskInfo createFromParcel(Parcel source) {
            return new VideoMaskInfo(source);
        }

        @Override
        public VideoMaskInfo[] newArray(int size) {
            return new VideoMaskInfo[size];
        }
    };
}
