/*
 * Collects a timeline's edit settings: track and background music volumes, speed and curve speed,
 * global shader, watermark, background music, MV, video masks, subtitles, audio fades and inner
 * effects. Setters for the MV, speed and watermark also raise mIsNeedReCreateTimeLine, which
 * starts true. It is cleared only by calling setIsNeedReCreateTimeLine. The Parcelable form
 * carries only part of the state. Everything else comes back at its constructor default after
 * unparcelling.
 */
package com.renvozo.library.media.model.edit;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.renvozo.library.media.core.VarySpeedEnum;
import com.renvozo.library.media.model.BgMusicInfo;
import com.renvozo.library.media.model.GlobalShaderInfo;
import com.renvozo.library.media.model.InnerEffectInfo;
import com.renvozo.library.media.model.SubtitleInfo;
import com.renvozo.library.media.model.VideoMaskInfo;
import com.renvozo.library.media.model.WaterMarkInfo;
import com.renvozo.library.media.model.mv.BaseMVInfo;
import com.renvozo.media.mtmvcore.MTSubtitle;

import app.player.util.MediaLog;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 时间轴编辑信息类
 */
public class TimeLineEditInfo implements Parcelable {
    private static final String TAG = "TimeLineEditInfo";
    private float mVolume;
    private float mBgMusicVolume;
    private long mBgMusicVolumeTime;

    private float mSpeed;
    /**
     * Not written to the Parcel, so every unparcelled copy starts with this flag true. Setters
     * other than setMVInfo, setSpeed and setWaterMark leave it untouched.
     */
    private transient boolean mIsNeedReCreateTimeLine;
    private boolean mEnableGlobalShader;
    private GlobalShaderInfo mGlobalShaderInfo;
    /**
     * Pairs each subtitle description with its engine subtitle object. CopyOnWriteArrayList lets
     * one thread iterate while another adds, without ConcurrentModificationException. The getter
     * hands out this live list, and it is never parcelled.
     */
    private transient List<Pair<SubtitleInfo, MTSubtitle>> mSubtitleMap;
    private WaterMarkInfo mWatermark;
    private BgMusicInfo mBgMusicInfo;
    private BaseMVInfo mBaseMVInfo;
    /**
     * Starts as a LinkedList and is appended to by addVideoMaskInfo. After unparcelling it is
     * whatever list createTypedArrayList returns.
     */
    private List<VideoMaskInfo> mVideoMaskInfoList;

    private boolean mEnableSeparateVideoSpeed;//是否启用分段变速
    /**
     * Values and timings are set separately. Nothing here checks that their lengths match. Both
     * start null and neither is parcelled.
     */
    private List<Float> mCurveSpeedValues;//分段变速的值
    private List<Long> mCurveSpeedTimings; //分段变速时间段
    private VarySpeedEnum mSpeedMode;

    //音频淡入淡出
    private int mAudioFadeInDuration; //音频淡入时长
    private int mAudioFadeOutDuration; //音频淡出时长

    /**
     * Starts at -1 in both constructors until setBgmTimeRangeInfo runs. The end volume, start time
     * and duration stay 0 until then.
     */
    private float mBgmStartVolume;
    private float mBgmEndVolume;
    private long mBgmStartTime;
    private long mBgmDuration;

    private InnerEffectInfo mInnerEffectInfo;

    /**
     * Defaults: volumes and speed at 1.0, speed mode NONE, separate speed off, empty subtitle and
     * mask lists, and a fresh InnerEffectInfo. The rebuild flag starts true, so the first use
     * builds a timeline.
     */
    public TimeLineEditInfo() {
        mVolume = 1.0f;
        mBgMusicVolume = 1.0f;
        mBgMusicVolumeTime = 0;
        mSpeed = 1.0f;
        mIsNeedReCreateTimeLine = true;
        mSubtitleMap = new CopyOnWriteArrayList<>();
        mEnableSeparateVideoSpeed = false;
        mSpeedMode = VarySpeedEnum.NONE;
        mBgmStartVolume = -1;
        mInnerEffectInfo = new InnerEffectInfo();
        mVideoMaskInfoList = new LinkedList<>();
    }

    /**
     * Appends in call order, with no null or duplicate check.
     */
    public void addVideoMaskInfo(VideoMaskInfo videoMaskInfo) {
        mVideoMaskInfoList.add(videoMaskInfo);
    }

    public int getAudioFadeIn() {
        return mAudioFadeInDuration;
    }

    public int getAudioFadeOut() {
        return mAudioFadeOutDuration;
    }

    public BgMusicInfo getBgMusicInfo() {
        return mBgMusicInfo;
    }


    public float getBgMusicVolume() {
        return mBgMusicVolume;
    }

    public long getBgMusicVolumeTime() {
        return mBgMusicVolumeTime;
    }

    public long getBgmDuration() {
        return mBgmDuration;
    }

    public float getBgmEndVolume() {
        return mBgmEndVolume;
    }

    public long getBgmStartTime() {
        return mBgmStartTime;
    }

    public float getBgmStartVolume() {
        return mBgmStartVolume;
    }

    public List<Long> getCurveSpeedTimings() {
        return mCurveSpeedTimings;
    }

    public List<Float> getCurveSpeedValues() {
        return mCurveSpeedValues;
    }

    public GlobalShaderInfo getGlobalShaderInfo() {
        return mGlobalShaderInfo;
    }

    public InnerEffectInfo getInnerEffectInfo() {
        return mInnerEffectInfo;
    }

    public BaseMVInfo getMVInfo() {
        return mBaseMVInfo;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public VarySpeedEnum getSpeedMode() {
        return mSpeedMode;
    }

    public List<Pair<SubtitleInfo, MTSubtitle>> getSubtitleList() {
        return mSubtitleMap;
    }

    public List<VideoMaskInfo> getVideoMaskInfoList() {
        return mVideoMaskInfoList;
    }

    public float getVolume() {
        return mVolume;
    }

    public WaterMarkInfo getWaterMark() {
        return mWatermark;
    }

    public boolean isEnableGlobalShader() {
        return mEnableGlobalShader;
    }

    public boolean isEnableSeparateVideoSpeed() {
        return mEnableSeparateVideoSpeed;
    }

    public boolean isNeedReCreateTimeLine() {
        return mIsNeedReCreateTimeLine;
    }

    /**
     * 设置音频淡入时长
     *
     * @param audioFadeIn 音频淡入时长
     */
    public void setAudioFadeIn(int audioFadeIn) {
        this.mAudioFadeInDuration = audioFadeIn;
    }

    /**
     * 设置音频淡出时长
     *
     * @param audioFadeOut 音频淡出时长
     */
    public void setAudioFadeOut(int audioFadeOut) {
        this.mAudioFadeOutDuration = audioFadeOut;
    }

    /**
     * 设置背景音乐数据信息
     *
     * @param bgMusicInfo 音乐信息
     */
    public void setBgMusicInfo(BgMusicInfo bgMusicInfo) {
        mBgMusicInfo = bgMusicInfo;
    }


    /**
     * 设置背景音音量
     *
     * @param bgMusicVolume 音量值
     */
    public void setBgMusicVolume(float bgMusicVolume) {
        mBgMusicVolume = bgMusicVolume;
    }

    /**
     * 设置背景音音量起作用时间
     *
     * @param bgMusicVolumeTime 作用时间
     */
    public void setBgMusicVolumeTime(long bgMusicVolumeTime) {
        mBgMusicVolumeTime = bgMusicVolumeTime;
    }

    /**
     * Sets the start volume, end volume, start time and duration together, so the four values
     * always come from one call.
     */
    public void setBgmTimeRangeInfo(float start, float end, long startTime, long duration) {
        mBgmStartVolume = start;
        mBgmEndVolume = end;
        mBgmStartTime = startTime;
        mBgmDuration = duration;

    }

    public void setCurveSpeedTimings(List<Long> curveSpeedTimings) {
        mCurveSpeedTimings = curveSpeedTimings;
    }

    public void setCurveSpeedValues(List<Float> curveSpeedValues) {
        mCurveSpeedValues = curveSpeedValues;
    }

    public void setEnableGlobalShader(boolean enable) {
        mEnableGlobalShader = enable;
    }

    public void setEnableSeparateVideoSpeed(boolean enableSeparateVideoSpeed) {
        mEnableSeparateVideoSpeed = enableSeparateVideoSpeed;
    }

    public void setGlobalShaderInfo(GlobalShaderInfo mGlobalShaderInfo) {
        this.mGlobalShaderInfo = mGlobalShaderInfo;
    }

    public void setIsNeedReCreateTimeLine(boolean needCreate) {
        // Logs on every call, including the calls made from setMVInfo, setSpeed and setWaterMark.
        MediaLog.logDebug(TAG, "setIsNeedReCreateTimeLine:" + needCreate);
        mIsNeedReCreateTimeLine = needCreate;
    }

    public void setMVInfo(BaseMVInfo mvInfo) {
        MediaLog.logDebug(TAG, "setMVInfo");
        // Marks the timeline for rebuild even when the same MV info object is passed again.
        setIsNeedReCreateTimeLine(true);
        mBaseMVInfo = mvInfo;
    }

    public void setSpeed(float speed) {
        // Unlike setSpeedDirectly, this also requests a timeline rebuild.
        setIsNeedReCreateTimeLine(true);
        mSpeed = speed;
    }

    /**
     * 直接设置变速的值, 不会进行重新创建Timeline
     *
     * @param speed float变速值
     */
    public void setSpeedDirectly(float speed) {
        mSpeed = speed;
    }

    public void setSpeedMode(VarySpeedEnum speedMode) {
        mSpeedMode = speedMode;
    }

    /**
     * 设置音量
     *
     * @param volume 音量值
     */
    public void setVolume(float volume) {
        mVolume = volume;
    }

    public void setWaterMark(WaterMarkInfo watermark) {
        // A watermark change requests a rebuild, as an MV or speed change does.
        setIsNeedReCreateTimeLine(true);
        mWatermark = watermark;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.mVolume);
        dest.writeFloat(this.mBgMusicVolume);
        dest.writeFloat(this.mSpeed);
        dest.writeByte(this.mEnableGlobalShader ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.mGlobalShaderInfo, flags);
        dest.writeParcelable(this.mWatermark, flags);
        dest.writeParcelable(this.mBgMusicInfo, flags);
        dest.writeParcelable(this.mBaseMVInfo, flags);
        // writeTypedList writes the count and then calls each VideoMaskInfo's own writeToParcel.
        dest.writeTypedList(this.mVideoMaskInfoList);
        dest.writeByte(this.mEnableSeparateVideoSpeed ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.mInnerEffectInfo, flags);
    }

    protected TimeLineEditInfo(Parcel in) {
        // Fields that are not in the Parcel are reset to their constructor defaults before the
        // reads. The separate-speed default is overwritten by the read below.
        this.mBgMusicVolumeTime = 0;
        this.mSubtitleMap = new CopyOnWriteArrayList<>();
        this.mIsNeedReCreateTimeLine = true;
        this.mEnableSeparateVideoSpeed = false;
        this.mSpeedMode = VarySpeedEnum.NONE;
        this.mBgmStartVolume = -1;

        this.mVolume = in.readFloat();
        this.mBgMusicVolume = in.readFloat();
        this.mSpeed = in.readFloat();
        this.mEnableGlobalShader = in.readByte() != 0;
        // writeParcelable stores the concrete class name. Each readParcelable uses that class
        // loader to find the matching CREATOR, and a null that was written reads back as null.
        this.mGlobalShaderInfo = in.readParcelable(GlobalShaderInfo.class.getClassLoader());
        this.mWatermark = in.readParcelable(WaterMarkInfo.class.getClassLoader());
        this.mBgMusicInfo = in.readParcelable(BgMusicInfo.class.getClassLoader());
        this.mBaseMVInfo = in.readParcelable(BaseMVInfo.class.getClassLoader());

        // Uses VideoMaskInfo.CREATOR for each element, mirroring writeTypedList.
        this.mVideoMaskInfoList = in.createTypedArrayList(VideoMaskInfo.CREATOR);
        this.mEnableSeparateVideoSpeed = in.readByte() != 0;
        this.mInnerEffectInfo = in.readParcelable(InnerEffectInfo.class.getClassLoader());
    }

    /**
     * Android looks up this field by name to rebuild the object from a Parcel.
     */
    public static final Creator<TimeLineEditInfo> CREATOR = new Creator<TimeLineEditInfo>() {
        @Override
        public TimeLineEditInfo createFromParcel(Parcel source) {
            return new TimeLineEditInfo(source);
        }

        @Override
        public TimeLineEditInfo[] newArray(int size) {
            return new TimeLineEditInfo[size];
        }
    };
}
