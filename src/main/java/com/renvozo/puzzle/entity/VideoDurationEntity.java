/*
 * Carries a start and end time between components as a Parcelable, with getCropDuration giving
 * their difference; only startTime and endTime are written to and read from the parcel, in that
 * order.
 */
package com.renvozo.puzzle.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoDurationEntity implements Parcelable {
    public long startTime;
    public long endTime;
    public int cropmodel;

    public VideoDurationEntity(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Nothing checks that endTime is after startTime: startTime 1000 and endTime 4500 give 3500,
     * while the swapped values give -3500.
     */
    public long getCropDuration() {
        return endTime - startTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);
    }

    /**
     * Must read the two longs in the same order that writeToParcel writes them.
     */
    protected VideoDurationEntity(Parcel in) {
        this.startTime = in.readLong();
        this.endTime = in.readLong();
    }

    public static final Creator<VideoDurationEntity> CREATOR = new Creator<VideoDurationEntity>() {
        @Override
        public VideoDurationEntity createFromParcel(Parcel source) {
            return new VideoDurationEntity(source);
        }

        @Override
        public VideoDurationEntity[] newArray(int size) {
            return new VideoDurationEntity[size];
        }
    };
}
