/*
 * Describes one filter by its id, a strength (percent) and a level restricted to the library
 * group, and can be passed between components as a Parcel. Constructors given no percent leave it
 * at -1 (DEFAULT_PERCENT). The level starts at 0, which equals DEFAULT_FILTER_LEVEL. Setters write
 * the fields directly, with no range checks.
 */
package com.renvozo.library.media.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RestrictTo;

/**
 * 特效滤镜相关信息
 */
public class Filter implements Parcelable {

    private static final int DEFAULT_PERCENT = -1;

    /**
     * 默认滤镜等级
     */
    public static final int DEFAULT_FILTER_LEVEL = 0;

    private int mFilterId = 0;

    private float mPercent = DEFAULT_PERCENT;

    /**
     * 滤镜等级
     * <p>默认 {@link #DEFAULT_FILTER_LEVEL}</p>
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    private int mFilterLevel;

    public Filter() {
    }

    public Filter(int filterId) {
        // Delegates to the two-argument constructor, so a filter made from an id alone carries a
        // percent of -1.
        this(filterId, DEFAULT_PERCENT);
    }

    public Filter(int filterId, float percent) {
        this.mFilterId = filterId;
        this.mPercent = percent;
    }

    /**
     * 滤镜编号
     *
     * @return The filter id
     */
    public int getFilterId() {
        return mFilterId;
    }

    /**
     * Get filter level
     *
     * @return {@link #mFilterLevel}
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public int getFilterLevel() {
        return mFilterLevel;
    }

    /**
     * 滤镜强度
     *
     * @return The filter intensity
     */
    public float getPercent() {
        return mPercent;
    }

    /**
     * 设置滤镜编号
     *
     * @param id filterId
     */
    public void setFilterId(int id) {
        this.mFilterId = id;
    }

    /**
     * Set filter level {@link #mFilterLevel}
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void setFilterLevel(int filterLevel) {
        mFilterLevel = filterLevel;
    }

    /**
     * 设置滤镜强度
     *
     * @param percent float 滤镜强度
     */
    public void setPercent(float percent) {
        this.mPercent = percent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order id, percent, level must match the Parcel constructor. The level is written
        // even though its accessors are restricted to the library group.
        dest.writeInt(this.mFilterId);
        dest.writeFloat(this.mPercent);
        dest.writeInt(this.mFilterLevel);
    }

    protected Filter(Parcel in) {
        this.mFilterId = in.readInt();
        this.mPercent = in.readFloat();
        this.mFilterLevel = in.readInt();
    }

    public static final Parcelable.Creator<Filter> CREATOR = new Parcelable.Creator<Filter>() {
        @Override
        public Filter createFromParcel(Parcel source) {
            return new Filter(source);
        }

        @Override
        public Filter[] newArray(int size) {
            return new Filter[size];
        }
    };
}
