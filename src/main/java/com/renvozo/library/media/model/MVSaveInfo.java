/*
 * Collects the output settings used when saving a video and carries them across an Android Parcel:
 * size, video and audio bitrates, GOP, CRF, VBV buffer and bitrate range, frame rate, hardware or
 * software encoding and background saving. Audio bitrate, CRF and the VBV fields start at
 * UNDEFINED_VALUE (-1), while width, height, video bitrate and GOP start at 0. The setters store
 * values without checks. writeToParcel and the Parcel constructor share one fixed field order, and
 * CREATOR links them for the framework.
 */
package com.renvozo.library.media.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.player.util.MediaLog;

/**
 * 保存视频的 相关信息
 */

public class MVSaveInfo implements Parcelable {
    private static final String TAG = "MVSaveInfo";

    /**
     * Marker for "not set" used by the audio bitrate, CRF and VBV fields; the CRF field, being a
     * float, holds it as -1.0f.
     */
    public static int UNDEFINED_VALUE = -1;
    /**
     * Frame rate a new instance reports before setFps is called.
     */
    private static final int DEFAULT_FPS = 30;
    private int mOutputWidth;
    private int mOutputHeight;
    private int mVideoOutputBitrate;
    private int mAudioOutputBitrate = UNDEFINED_VALUE;
    private int mGop;

    /**
     * Float so fractional factors such as 23.5 can be kept; the int -1 widens to -1.0f here.
     */
    private float mOutputVideoCRF = UNDEFINED_VALUE;
    private int mVideoVBVBufSize = UNDEFINED_VALUE;
    private int mVideoVBVBitrateRangeMin = UNDEFINED_VALUE;
    private int mVideoVBVBitrateRangeMax = UNDEFINED_VALUE;

    /**
     * 保存时 选择的是硬编还是软编编码
     */
    private boolean mIsHardWardSave = true;

    /**
     * 保存时的帧率
     */
    private int mFps = DEFAULT_FPS;

    /**
     * 是否是后台保存
     */
    private boolean mIsBackgroundSave = false;

    public MVSaveInfo() {

    }

    /**
     * 获取音频输出码率。
     *
     * @return
     */
    public int getAudioOutputBitrate() {
        return mAudioOutputBitrate;
    }

    /**
     * 获取当前设置的输出帧率
     *
     * @return
     */
    public int getFps() {
        return mFps;
    }

    /**
     * 获取视频间隔参数
     *
     * @return
     */
    public int getGop() {
        return mGop;
    }

    /**
     * 获取输出高度
     *
     * @return
     */
    public int getOutputHeight() {
        return mOutputHeight;
    }

    /**
     * 获取码率因子。
     *
     * @return
     */
    public float getOutputVideoCRF() {
        return mOutputVideoCRF;
    }

    /**
     * 获取输出宽度
     *
     * @return
     */
    public int getOutputWidth() {
        return mOutputWidth;
    }

    /**
     * 获取输出码率
     *
     * @return
     */
    public int getVideoOutputBitrate() {
        return mVideoOutputBitrate;
    }

    /**
     * 获取码率范围
     *
     * @return
     */
    public int getVideoVBVBitrateRangeMax() {
        return mVideoVBVBitrateRangeMax;
    }

    /**
     * 获取码率范围
     *
     * @return
     */
    public int getVideoVBVBitrateRangeMin() {
        return mVideoVBVBitrateRangeMin;
    }

    /**
     * 获取视频缓冲大小。
     *
     * @return
     */
    public int getVideoVBVBufSize() {
        return mVideoVBVBufSize;
    }

    /**
     * 获取是否是后台保存
     *
     * @return
     */
    public boolean isBackgroundSave() {
        return mIsBackgroundSave;
    }

    /**
     * 获取当前是否是硬编编码
     *
     * @return
     */
    public boolean isHardWardSave() {
        return mIsHardWardSave;
    }

    /**
     * 设置音频输出码率
     *
     * @param audioOutputBitrate
     */
    public void setAudioOutputBitrate(int audioOutputBitrate) {
        mAudioOutputBitrate = audioOutputBitrate;
    }

    /**
     * 设置输出帧率
     *
     * @param fps
     */
    public void setFps(int fps) {
        // Logs each change before storing it, e.g. setFps(24) logs "setFPS:24" under the
        // MVSaveInfo tag.
        MediaLog.logDebug(TAG, "setFPS:" + fps);
        mFps = fps;
    }

    /**
     * 设置视频间隔参数
     *
     * @param gop
     */
    public void setGop(int gop) {
        mGop = gop;
    }

    /**
     * 设置是否是后台保存,默认为前台保存。
     *
     * @param isBackgroundSave
     */
    public void setIsBackgroundSave(boolean isBackgroundSave) {
        mIsBackgroundSave = isBackgroundSave;
    }

    /**
     * 设置是否是硬编编码,默认为 硬编编码。
     *
     * @param isHardWardSave
     */
    public void setIsHardWardSave(boolean isHardWardSave) {
        mIsHardWardSave = isHardWardSave;
    }

    /**
     * 设置输出高度
     *
     * @param outputHeight
     */
    public void setOutputHeight(int outputHeight) {
        mOutputHeight = outputHeight;
    }

    /**
     * 设置出视频码率因子。
     *
     * @param outputVideoCRF
     */
    public void setOutputVideoCRF(float outputVideoCRF) {
        mOutputVideoCRF = outputVideoCRF;
    }

    /**
     * 设置输出宽度
     *
     * @param outputWidth
     */
    public void setOutputWidth(int outputWidth) {
        mOutputWidth = outputWidth;
    }

    /**
     * 设置输出存储码率。
     *
     * @param videoOutputBitrate
     */
    public void setVideoOutputBitrate(int videoOutputBitrate) {
        mVideoOutputBitrate = videoOutputBitrate;
    }

    /**
     * 设置输出码率范围
     *
     * @param min
     * @param max
     */
    public void setVideoVBVBitrateRange(int min, int max) {
        // Both bounds are stored as given, with no check that min is at most max; passing
        // UNDEFINED_VALUE for both returns the pair to its unset state.
        mVideoVBVBitrateRangeMin = min;
        mVideoVBVBitrateRangeMax = max;
    }

    /**
     * 设置缓冲区大小
     *
     * @param vbvBufSize
     */
    public void setVideoVBVBufSize(int vbvBufSize) {
        mVideoVBVBufSize = vbvBufSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order is the parcel layout and must match the constructor read for read, with
     * nine ints, one float and two bytes in the sequence shown; moving or dropping one field
     * misaligns every value read after it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mOutputWidth);
        dest.writeInt(this.mOutputHeight);
        dest.writeInt(this.mVideoOutputBitrate);
        // Boolean packed into one byte, 1 or 0; the constructor turns any non-zero byte back into
        // true.
        dest.writeByte((byte) (mIsHardWardSave ? 1 : 0));
        dest.writeInt(this.mFps);
        dest.writeInt(this.mAudioOutputBitrate);
        dest.writeInt(this.mVideoVBVBufSize);
        // Written as a float between two ints, so the constructor must call readFloat at the same
        // position or the VBV range values shift.
        dest.writeFloat(this.mOutputVideoCRF);
        dest.writeInt(this.mVideoVBVBitrateRangeMin);
        dest.writeInt(this.mVideoVBVBitrateRangeMax);
        dest.writeByte(mIsBackgroundSave ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mGop);
    }

    protected MVSaveInfo(Parcel in) {
        // Field initializers run before this body, so a field not read here keeps
        // its declared default in the copy.
        this.mOutputWidth = in.readInt();
        this.mOutputHeight = in.readInt();
        this.mVideoOutputBitrate = in.readInt();
        this.mIsHardWardSave = in.readByte() != 0;
        this.mFps = in.readInt();
        this.mAudioOutputBitrate = in.readInt();
        this.mVideoVBVBufSize = in.readInt();
        this.mOutputVideoCRF = in.readFloat();
        this.mVideoVBVBitrateRangeMin = in.readInt();
        this.mVideoVBVBitrateRangeMax = in.readInt();
        this.mIsBackgroundSave = in.readByte() != 0;
        this.mGop = in.readInt();
    }

    /**
     * Used by the framework to rebuild instances through the protected constructor and to allocate
     * typed arrays, whose slots start null.
     */
    public static final Creator<MVSaveInfo> CREATOR = new Creator<MVSaveInfo>() {
        @Override
        public MVSaveInfo createFromParcel(Parcel source) {
            return new MVSaveInfo(source);
        }

        @Override
        public MVSaveInfo[] newArray(int size) {
            return new MVSaveInfo[size];
        }
    };
}
