/*
 * Holds the background music settings of a video and carries them between components as a
 * Parcelable. The parcel constructor reads the fields in exactly the order writeToParcel writes
 * them. Android rebuilds instances through CREATOR.
 */
package com.renvozo.library.media.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The background music of a video: the file, where it starts in the video and in the file, how
 * long it plays, whether it repeats, and its speed.
 */
public class BgMusicInfo implements Parcelable {
    private String musicPath;
    private long startTime;
    private long sourceStartTime;
    private long duration;
    private boolean repeat;
    /**
     * Speed starts at 1, normal speed, unless the object is built from a parcel.
     */
    private float speed = 1f;

    public BgMusicInfo() {
    }

    /**
     * The read order must match writeToParcel field for field; swapping the two long reads would
     * silently exchange the start in the video with the start in the file.
     */
    protected BgMusicInfo(Parcel in) {
        musicPath = in.readString();
        startTime = in.readLong();
        sourceStartTime = in.readLong();
        duration = in.readLong();
        // The boolean travels as a byte, and any non-zero byte reads back as true.
        repeat = in.readByte() != 0;
        speed = in.readFloat();
    }

    public String getMusicPath() {
        return musicPath;
    }

    public void setMusicPath(String musicPath) {
        this.musicPath = musicPath;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getSourceStartTime() {
        return sourceStartTime;
    }

    public void setSourceStartTime(long sourceStartTime) {
        this.sourceStartTime = sourceStartTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public float getSpeed() {
        return speed;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(musicPath);
        dest.writeLong(startTime);
        dest.writeLong(sourceStartTime);
        dest.writeLong(duration);
        // Written as 1 or 0, one byte, to match the byte read in the parcel constructor.
        dest.writeByte((byte) (repeat ? 1 : 0));
        dest.writeFloat(speed);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild instances; newArray makes typed arrays
     * of them.
     */
    public static final Creator<BgMusicInfo> CREATOR = new Creator<BgMusicInfo>() {
        @Override
        public BgMusicInfo createFromParcel(Parcel in) {
            return new BgMusicInfo(in);
        }

        @Override
        public BgMusicInfo[] newArray(int size) {
            return new BgMusicInfo[size];
        }
    };
}
