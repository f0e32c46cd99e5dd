/*
 * Describes a video segment of an MV and parcels all of it: source path, trimmed window, frame
 * size, rotation, volumes, an optional clip rectangle, a flip mode and a speed setting. Speed has
 * three modes kept in step by their setters: NONE with no curves and speed 1.0, STANDARD with one
 * speed value and no curves, and CURVE with paired time and speed lists and speed 1.0. The clip
 * rectangle is copied on the way in and out, while the curve lists are stored and returned by
 * reference. writeToParcel and the Parcel constructor must list fields in the same order.
 */
package com.renvozo.library.media.model.mv;

import android.graphics.Rect;
import android.os.Parcel;

import androidx.annotation.FloatRange;

import com.renvozo.library.media.core.VarySpeedEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * mv分镜中的视频元信息实体
 */
public class VideoMetadata extends AbsMVMetadata {

    // 视频路径
    private String mPath;
    // 截取开始时间
    private long mSourceStartTime;
    // 截取时长，-1 表示未设置
    private long mDuration = -1;
    // 视频宽度
    private int mWidth;
    // 视频高度
    private int mHeight;
    // 视频旋转角度
    private int mRotateAngle;
    // 视频的原始音量
    private float mVideoOrigVolume = 1.0f;
    // 视频的输出音量
    private float mVideoVolume = 1.0f;

    // 视频变速模式
    private VarySpeedEnum mSpeedMode = VarySpeedEnum.NONE;
    /**
     * Time points for CURVE mode, one per entry of mCurveValues; null in NONE and STANDARD when
     * set through the setters.
     */
    private List<Long> mCurveTiming;
    private List<Float> mCurveValues;
    /**
     * Used as the speed in STANDARD mode; the curve and default setters reset it to 1.0.
     */
    private float mSpeed = 1F;

    // 裁剪区域 (可空)
    private Rect mClipRect;
    // 翻转模式
    private int mFlipMode = FlipMode.flipModeNone;

    /**
     * flipModeNone is 0, the same value mFlipMode starts with.
     */
    public static class FlipMode {
        public static int flipModeNone = 0;
    }

    public VideoMetadata() {
    }

    public VideoMetadata(String path) {
        this.mPath = path;
    }

    public Rect getClipRect() {
        // Returns a copy, so callers cannot change the stored rectangle; null means no clip area
        // was set.
        return mClipRect == null ? null : new Rect(mClipRect);
    }

    /**
     * 获取变速时间曲线，具体信息查看{@link #setSpeedModeToCurve}
     */
    public List<Long> getCurveTiming() {
        return mCurveTiming;
    }

    /**
     * 获取变速值曲线，具体信息查看{@link #setSpeedModeToCurve}
     */
    public List<Float> getCurveValues() {
        return mCurveValues;
    }

    public long getDuration() {
        return mDuration;
    }

    public int getFlipMode() {
        return mFlipMode;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * 获取旋转角度
     *
     * @return 旋转角度
     */
    public int getRotateAngle() {
        return mRotateAngle;
    }

    public long getSourceStartTime() {
        return mSourceStartTime;
    }

    /**
     * 获取变速值
     * 具体规则可以参考{@link #setSpeedModeToStandard}
     */
    public float getSpeed() {
        return mSpeed;
    }

    /**
     * 获取变速模式
     */
    public VarySpeedEnum getSpeedMode() {
        return mSpeedMode;
    }

    /**
     * 获取视频音量
     * @return 归一化后的视频音量值
     */
    @FloatRange(from = 0.0, to = 1.0)
    public float getVideoVolume() {
        return mVideoVolume;
    }

    public int getWidth() {
        return mWidth;
    }

    /**
     * 获取视频原始音量
     * @return 视频原始音量值
     */
    public float getmVideoOrigVolume() {
        return mVideoOrigVolume;
    }

    public void setClipRect(Rect clipRect) {
        // Copies the fields instead of keeping the caller's object; clipRect must be non-null,
        // because Rect.set reads its fields.
        mClipRect = new Rect();
        mClipRect.set(clipRect);
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    public void setFlipMode(int flipMode) {
        this.mFlipMode = flipMode;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    /**
     * 设置视频旋转角度
     *
     * @param mRotateAngle 旋转角度
     */
    public void setRotateAngle(int mRotateAngle) {
        this.mRotateAngle = mRotateAngle;
    }

    /**
     * 开始截取时间
     *
     * @param sourceStartTime 开始时间
     */
    public void setSourceStartTime(long sourceStartTime) {
        this.mSourceStartTime = sourceStartTime;
    }

    /**
     * 变速
     * 具体规则可以参照{@link #setSpeedModeToStandard}，也可以参照{@link #setSpeedModeToCurve}
     *
     * @param mSpeed 变速值
     */
    public void setSpeed(float mSpeed) {
        // Changes only the value, not mSpeedMode, so calling it in CURVE mode leaves the curves in
        // place.
        this.mSpeed = mSpeed;
    }

    /**
     * 变速，模式为曲线模式，变速值重置为1.0
     * <p>
     * curveTiming: 时间序列
     * curveValues: 速度序列，与时间序列一对一对应
     *
     * @param curveTiming 时间曲线，不能为空，数量须与 curveValues 相同
     * @param curveValues 速度曲线，不能为空，数量须与 curveTiming 相同
     */
    public void setSpeedModeToCurve(List<Long> curveTiming, List<Float> curveValues) {
        // Rejects null, empty or unequal-length lists. For example, times [0, 1000] with speeds
        // [1.0, 2.0] pass, while times [0] with speeds [1.0, 2.0] throw. The contents, such as the
        // ordering of the times, are not checked.
        boolean checkFailed = curveTiming == null || curveTiming.isEmpty() || curveValues == null || curveValues.isEmpty() || curveTiming.size() != curveValues.size();
        if (checkFailed) {
            // 只检查数量
            throw new RuntimeException("cannot use this curve speed data, curveTiming:" + curveTiming + ", curveValues:" + curveValues);
        }
        this.mSpeedMode = VarySpeedEnum.CURVE;
        // The lists are kept by reference, so later changes by the caller reach this object.
        this.mCurveTiming = curveTiming;
        this.mCurveValues = curveValues;
        setSpeed(1.0F);
    }

    /**
     * 变速，模式为默认模式
     * 清除之前设置过的曲线参数，变速值重置为1.0
     */
    public void setSpeedModeToDefault() {
        this.mSpeedMode = VarySpeedEnum.NONE;
        this.mCurveTiming = null;
        this.mCurveValues = null;
        setSpeed(1.0F);
    }

    /**
     * 变速，模式为标准模式，清除之前设置过的曲线参数
     *
     * @param speedValue 变速值
     */
    public void setSpeedModeToStandard(float speedValue) {
        // Any previous curve is dropped, so switching from CURVE keeps only this single value.
        setSpeed(speedValue);
        this.mSpeedMode = VarySpeedEnum.STANDARD;
        this.mCurveTiming = null;
        this.mCurveValues = null;
    }

    /**
     * 设置视频的原始音量
     *
     * @param volume  原始音量值
     */
    public void setVideoOrigVolume(float volume) {
        this.mVideoOrigVolume = volume;
    }

    /**
     * 设置视频的音量
     *
     * @param videoVolume 视频音量
     */
    public void setVideoVolume(float videoVolume) {
        this.mVideoVolume = videoVolume;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mPath);
        dest.writeLong(this.mSourceStartTime);
        dest.writeLong(this.mDuration);
        dest.writeInt(this.mWidth);
        dest.writeInt(this.mHeight);
        dest.writeInt(this.mRotateAngle);
        // writeParcelable records a null clip rectangle as null, and readParcelable below returns
        // null for it.
        dest.writeParcelable(this.mClipRect, flags);
        dest.writeFloat(this.mVideoOrigVolume);
        dest.writeFloat(this.mVideoVolume);
        // The mode goes out as its ordinal, or -1 for null, and is mapped back through
        // VarySpeedEnum.values(), so both sides depend on the same enum order.
        dest.writeInt(this.mSpeedMode == null ? -1 : this.mSpeedMode.ordinal());
        // A null list is written as a length of -1.
        dest.writeList(this.mCurveTiming);
        dest.writeList(this.mCurveValues);
        dest.writeFloat(this.mSpeed);
        dest.writeInt(this.mFlipMode);
    }

    protected VideoMetadata(Parcel in) {
        super(in);
        this.mPath = in.readString();
        this.mSourceStartTime = in.readLong();
        this.mDuration = in.readLong();
        this.mWidth = in.readInt();
        this.mHeight = in.readInt();
        this.mRotateAngle = in.readInt();
        this.mClipRect = in.readParcelable(Rect.class.getClassLoader());
        this.mVideoOrigVolume = in.readFloat();
        this.mVideoVolume = in.readFloat();
        int tmpMSpeedMode = in.readInt();
        this.mSpeedMode = tmpMSpeedMode == -1 ? null : VarySpeedEnum.values()[tmpMSpeedMode];
        // A fresh list is always created before reading, so curves that were null when written
        // come back as empty lists, not null.
        this.mCurveTiming = new ArrayList<Long>();
        in.readList(this.mCurveTiming, Long.class.getClassLoader());
        this.mCurveValues = new ArrayList<Float>();
        in.readList(this.mCurveValues, Float.class.getClassLoader());
        this.mSpeed = in.readFloat();
        this.mFlipMode = in.readInt();
    }

    public static final Creator<VideoMetadata> CREATOR = new Creator<VideoMetadata>() {
        @Override
        public VideoMetadata createFromParcel(Parcel source) {
            return new VideoMetadata(source);
        }

        @Override
        public VideoMetadata[] newArray(int size) {
            return new VideoMetadata[size];
        }
    };
}
