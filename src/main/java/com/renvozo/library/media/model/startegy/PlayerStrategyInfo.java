/*
 * Holds playback options and parcels them: looping, auto-play, auto-prepare on save, first-frame
 * capture and the progress update interval. Looping starts on and the interval starts at 50, while
 * the other flags start off. writeToParcel and the Parcel constructor share one order, the four
 * flags then the interval, which differs from the order the fields are declared in.
 */
package com.renvozo.library.media.model.startegy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 播放视频参数
 */
public class PlayerStrategyInfo implements Parcelable {

    private boolean mIsLooping = true;
    private boolean mAutoPlay;

    private boolean mIsSavedAutoPrepared;
    /**
     * 更新进度间隔
     */
    private long mUpdateProgressInterval = 50L;
    // 是否需要获取首帧
    private boolean mIsNeedFirstFrameBitmap;

    public PlayerStrategyInfo() {
    }

    /**
     * Private, so auto-play has no public setter; it stays false for new objects and otherwise
     * only changes when read from a parcel.
     */
    private void setAutoPlay(boolean mAutoPlay) {
        this.mAutoPlay = mAutoPlay;
    }

    public long getUpdateProgressInterval() {
        return mUpdateProgressInterval;
    }

    public boolean isAutoPlay() {
        return mAutoPlay;
    }

    public boolean isLooping() {
        return mIsLooping;
    }

    public boolean isNeedFirstFrameBitmap() {
        return mIsNeedFirstFrameBitmap;
    }

    public boolean isSavedAutoPrepared() {
        return mIsSavedAutoPrepared;
    }

    public void setIsNeedFirstFrameBitmap(boolean isNeedFirstFrameBitmap) {
        mIsNeedFirstFrameBitmap = isNeedFirstFrameBitmap;
    }

    /**
     * 设置是否需要循环
     *
     * @param looping 是否循环
     */
    public void setLooping(boolean looping) {
        mIsLooping = looping;
    }

    /**
     * 设置保存时是否自动准备
     *
     * @param savedAutoPrepared 是否自动准备
     */
    public void setSavedAutoPrepared(boolean savedAutoPrepared) {
        mIsSavedAutoPrepared = savedAutoPrepared;
    }

    /**
     * 设置更新进度间隔
     *
     * @param updateProgressInterval 更新间隔
     */
    public void setUpdateProgressInterval(long updateProgressInterval) {
        this.mUpdateProgressInterval = updateProgressInterval;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as one byte, 1 or 0, and read back as true for any nonzero byte.
        dest.writeByte((byte) (this.mIsLooping ? 1 : 0));
        dest.writeByte((byte) (this.mAutoPlay ? 1 : 0));
        dest.writeByte((byte) (this.mIsSavedAutoPrepared ? 1 : 0));
        dest.writeByte((byte) (this.mIsNeedFirstFrameBitmap ? 1 : 0));
        dest.writeLong(this.mUpdateProgressInterval);
    }

    protected PlayerStrategyInfo(Parcel in) {
        this.mIsLooping = in.readByte() != 0;
        this.mAutoPlay = in.readByte() != 0;
        this.mIsSavedAutoPrepared = in.readByte() != 0;
        this.mIsNeedFirstFrameBitmap = in.readByte() != 0;
        // The interval is read last because it was written last, after the four flag bytes.
        this.mUpdateProgressInterval = in.readLong();
    }

    public static final Creator<PlayerStrategyInfo> CREATOR = new Creator<PlayerStrategyInfo>() {
        @Override
        public PlayerStrategyInfo createFromParcel(Parcel source) {
            return new PlayerStrategyInfo(source);
        }

        @Override
        public PlayerStrategyInfo[] newArray(int size) {
            return new PlayerStrategyInfo[size];
        }
    };
}
