package com.renvozo.meitupic.modularembellish.MvMagicPhoto;

import android.graphics.Bitmap;

import com.renvozo.core.mvtexteffect.NativeBaseClass;

/**
 * Track item with defaults: video type, empty path, no thumbnail, zero start and duration.
 */
public class PhotoInfo
        extends NativeBaseClass {
    private TrackType trackType = TrackType.TT_VIDEO;
    private String path = "";
    private Bitmap thumbnail = null;
    /**
     * Has no setter, so startTime stays 0 unless set in this class.
     */
    private long startTime = 0L;

    private long duration = 0L;

    public Bitmap getThumbnail() {
        return this.thumbnail;
    }

    public String getPath() {
        return this.path;
    }

    public long getDuration() {
        return this.duration;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public TrackType getTrackType() {
        return this.trackType;
    }


    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setTrackType(TrackType trackType) {
        this.trackType = trackType;
    }

    public enum TrackType {
        TT_VIDEO,
        TT_MUSIC,
        TT_NUM;
    }
}
