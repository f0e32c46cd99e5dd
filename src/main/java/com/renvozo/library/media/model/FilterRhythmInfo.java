/*
 * Records one timed filter application: the filter id, start position, duration, strength and
 * creation time, plus a long that the setter calls a native pointer. Strength starts at -1.0 until
 * setPercent is called. The public constructor stamps the creation time. The Parcel constructor
 * restores the stored time instead, so a rebuilt copy keeps the original's timestamp. No setter
 * exists for the creation time.
 */
package com.renvozo.library.media.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 特效滤镜相关信息
 */
public class FilterRhythmInfo implements Serializable, Parcelable {

    /**
     * 滤镜id
     */
    private int mFilterId;
    /**
     * 起始位置
     */
    private long mStartPos;
    /**
     * 持续时长
     */
    private long mDuration;
    /**
     * 滤镜强度
     */
    private float mPercent = -1.0f;
    /**
     * 创建时间
     */
    private long mCreateTime;
    /**
     * 数组指针
     */
    private long mPointer;

    public FilterRhythmInfo() {
        // Wall-clock milliseconds taken once, when the object is constructed.
        mCreateTime = System.currentTimeMillis();
    }

    /**
     * 创建时间
     *
     * @return 返回时间戳
     */
    public long getCreateTime() {
        return mCreateTime;
    }

    /**
     * 特效持续时长
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * @return 滤镜id
     */
    public int getFilterId() {
        return mFilterId;
    }

    /**
     * @return 滤镜强度
     */
    public float getPercent() {
        return mPercent;
    }

    /**
     * 获取native数组指针
     */
    public long getPointer() {
        return mPointer;
    }

    /**
     * 获取起始位置
     */
    public long getStartPos() {
        return mStartPos;
    }

    /**
     * 特效持续时长
     *
     * @param duration 持续时长
     */
    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    /**
     * 滤镜id
     *
     * @param filterId 滤镜id
     */
    public void setFilterId(int filterId) {
        this.mFilterId = filterId;
    }

    /**
     * 设置特效强度
     */
    public void setPercent(float percent) {
        this.mPercent = percent;
    }

    /**
     * 设置native指针
     */
    public void setPointer(long pointer) {
        // The pointer is held as a plain long. writeToParcel leaves it out, so an instance rebuilt
        // from a Parcel has 0 here.
        this.mPointer = pointer;
    }

    /**
     * 设置起始位置
     *
     * @param startPos 特效起始位置
     */
    public void setStartPos(long startPos) {
        this.mStartPos = startPos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order id, start, duration, percent, creation time must match the Parcel constructor.
        dest.writeInt(this.mFilterId);
        dest.writeLong(this.mStartPos);
        dest.writeLong(this.mDuration);
        dest.writeFloat(this.mPercent);
        dest.writeLong(this.mCreateTime);
    }

    /**
     * This constructor does not call the public one, so no new timestamp is taken. The creation
     * time comes from the Parcel.
     */
    protected FilterRhythmInfo(Parcel in) {
        this.mFilterId = in.readInt();
        this.mStartPos = in.readLong();
        this.mDuration = in.readLong();
        this.mPercent = in.readFloat();
        this.mCreateTime = in.readLong();
    }

    public static final Parcelable.Creator<FilterRhythmInfo> CREATOR = new Parcelable.Creator<FilterRhythmInfo>() {
        @Override
        public FilterRhythmInfo createFromParcel(Parcel source) {
            return new FilterRhythmInfo(source);
        }

        @Override
        public FilterRhythmInfo[] newArray(int size) {
            return new FilterRhythmInfo[size];
        }
    };
}
