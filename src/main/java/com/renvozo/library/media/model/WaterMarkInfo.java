/*
 * Holds a video watermark's image or config path, size, centre, timing and flags, and carries them
 * between components as a Parcelable. The parcel constructor reads the ten fields in the order
 * writeToParcel writes them. CREATOR is what Android uses to rebuild an instance.
 */
package com.renvozo.library.media.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The watermark of a video: its image (or config), size and centre in output pixels, when it
 * shows and whether it is visible. An unset centre is Float.MAX_VALUE.
 */
public class WaterMarkInfo implements Parcelable {
    private String imagePath;
    private String configPath;
    private int width;
    private int height;
    /**
     * Both coordinates start at Float.MAX_VALUE, which marks the centre as unset until setCenter
     * is called.
     */
    private float centerX = Float.MAX_VALUE;
    private float centerY = Float.MAX_VALUE;
    private long startTime;
    /**
     * duration starts at -1 and visible at true, so a fresh watermark differs from an all-zero
     * one; a parcel overwrites both defaults.
     */
    private long duration = -1;
    private boolean visible = true;
    private boolean alphaPremultiplied;

    public WaterMarkInfo() {
    }

    /**
     * Adding a field means adding it at the same place here and in writeToParcel, or every later
     * field reads the wrong bytes.
     */
    protected WaterMarkInfo(Parcel in) {
        imagePath = in.readString();
        configPath = in.readString();
        width = in.readInt();
        height = in.readInt();
        centerX = in.readFloat();
        centerY = in.readFloat();
        startTime = in.readLong();
        duration = in.readLong();
        // Booleans travel as bytes, and any non-zero byte reads as true.
        visible = in.readByte() != 0;
        alphaPremultiplied = in.readByte() != 0;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getConfigPath() {
        return configPath;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    /**
     * Sets both coordinates together, so one cannot stay at the unset value while the other is
     * set.
     */
    public void setCenter(float centerX, float centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getIsAlphaPremultiplied() {
        return alphaPremultiplied;
    }

    public void setIsAlphaPremultiplied(boolean alphaPremultiplied) {
        this.alphaPremultiplied = alphaPremultiplied;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imagePath);
        dest.writeString(configPath);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeFloat(centerX);
        dest.writeFloat(centerY);
        dest.writeLong(startTime);
        dest.writeLong(duration);
        // Booleans are written as 1 or 0 to match the byte reads in the parcel constructor.
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeByte((byte) (alphaPremultiplied ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static field by name to rebuild instances; newArray makes typed arrays.
     */
    public static final Creator<WaterMarkInfo> CREATOR = new Creator<WaterMarkInfo>() {
        @Override
        public WaterMarkInfo createFromParcel(Parcel in) {
            return new WaterMarkInfo(in);
        }

        @Override
        public WaterMarkInfo[] newArray(int size) {
            return new WaterMarkInfo[size];
        }
    };
}
