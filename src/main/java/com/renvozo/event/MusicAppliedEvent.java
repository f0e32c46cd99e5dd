/*
 * Parcelable value holding a material path and a numeric material id. It has a copy constructor
 * and setters for changing either field after creation.
 */
package com.renvozo.event;

import android.os.Parcel;
import android.os.Parcelable;

public class MusicAppliedEvent implements Parcelable {

    /**
     * Copies both fields through the source's getters, so the source must not be null.
     */
    public MusicAppliedEvent(MusicAppliedEvent musicAppliedEvent) {
        this.path = musicAppliedEvent.getPath();
        this.materialId = musicAppliedEvent.getMaterialId();
    }


    private String path;
    private long materialId;

    public long getMaterialId() {
        return materialId;
    }

    public String getPath() {
        return path;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public MusicAppliedEvent(String path, long materialId) {
        this.path = path;
        this.materialId = materialId;
    }


    @Override
    public int describeContents() {
        // A value of 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The path is written before the id, and the parcel constructor reads them back in the
        // same order. Changing one side without the other would misread the data.
        dest.writeString(this.path);
        dest.writeLong(this.materialId);
    }

    protected MusicAppliedEvent(Parcel in) {
        this.path = in.readString();
        this.materialId = in.readLong();
    }

    public static final Parcelable.Creator<MusicAppliedEvent> CREATOR = new Parcelable.Creator<MusicAppliedEvent>() {
        @Override
        public MusicAppliedEvent createFromParcel(Parcel source) {
            return new MusicAppliedEvent(source);
        }

        @Override
        public MusicAppliedEvent[] newArray(int size) {
            return new MusicAppliedEvent[size];
        }
    };
}
