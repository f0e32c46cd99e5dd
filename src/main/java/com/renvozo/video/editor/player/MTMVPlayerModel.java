/*
 * Holds the editing state of one video session: source paths and measured properties, save paths,
 * the music and voice mix, watermarks, text overlay and transform values. create builds an
 * instance by probing the first path with MVEditorTool. It returns null when nothing is passed,
 * when the file is absent or when probing fails. Most members are plain accessors. The ones with
 * logic are getMusicVolume, which reports 0 when no usable music is chosen, getVideoOrientation,
 * setMaxDuration, which can only shorten the duration, and the old-mode string pair built by
 * toConfirmString.
 */
package com.renvozo.video.editor.player;

import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.media.tools.editor.MVEditorTool;
import com.renvozo.meitupic.camera.VideoTextEffectModel;
import com.renvozo.meitupic.camera.VideoWatermarkModel;
import com.renvozo.music.MusicItemEntity;
import com.renvozo.pug.core.PugLog;

import java.io.Serializable;
import java.util.List;

import files.FileUtils;

public class MTMVPlayerModel implements Serializable {

    /**
     * Initial values for musicVolume and voiceVolume; the setters store any int as given.
     */
    public static final int DEFAULT_MUSIC_VOLUME = 50;
    public static final int DEFAULT_VOICE_VOLUME = 100;

    private static final String TAG = "MTMVPlayerModel";

    /**
     * 视频帧率
     */
    private float fps;

    private int videoWidth;
    private int videoHeight;
    /**
     * Holds -1 until create or setVideoOrientation assigns it; create gives 0, 90, or -1 for
     * nearly square frames.
     */
    private int videoOrientation = -1;

    private long videoDuration;

    private String[] videoPathList;
    private String currentVideoSavePath;
    private String lastVideoSavePath;

    private boolean involveAR = false;

    private List<Long> cameraStickerIdList;

    private VideoWatermarkModel smartWaterMark;

    private boolean isMute = false;   //是否静音
    private String musicPath = null;  //音乐路径
    private boolean mMusicFragmentOpen;
    private MusicItemEntity selectMusicItem;
    private int musicVolume = DEFAULT_MUSIC_VOLUME; //音乐的大小
    private int voiceVolume = DEFAULT_VOICE_VOLUME; //人声的大小
    private long cutStartTime = 0; //裁剪的开始时间
    private long cutEndTime = 0;    //裁剪的结束时间
    private long musicMaterialId;
    private VideoWatermarkModel userNameWaterMark;//用户名水印
    private VideoWatermarkModel presentedByWaterMark;
    private int filterId = 0;

    /**
     * Starts at Integer.MIN_VALUE and is read only by toConfirmString.
     */
    private int showTextColor = Integer.MIN_VALUE;
    private String showText;

    /**
     * Cached result of setOldModeJson; getOldModeJson builds a fresh string instead while this is
     * null or empty.
     */
    private String mOldModeJson;

    private VideoTextEffectModel videoTextEffectModel;

    private long mOriginalVideoBitrate;

    /**
     * Both start at Float.MAX_VALUE until setPostRotate or setPostScale is called.
     */
    private float postRotate = Float.MAX_VALUE;
    private float postScale = Float.MAX_VALUE;

    private boolean hasSaveOnce = false;
    private boolean isPublishMode = false;

    private boolean isFromImport = false;

    /**
     * Only videos[0] is probed, so the other paths are stored but not checked for existence.
     */
    public static MTMVPlayerModel create(String... videos) {
        if (videos == null || videos.length == 0) {
            return null;
        }
        String video = videos[0];
        if (!FileUtils.isFileExist(video)) {
            return null;
        }
        final MVEditorTool.VideoPropertyInfo info = MVEditorTool.extractVideoPropertyInfo(BaseApplication.getApplication(), video);
        if (info != null) {
            MTMVPlayerModel model = new MTMVPlayerModel();
            int videoWidth = info.getShowWidth();
            int videoHeight = info.getShowHeight();
            // The array is stored as passed, not copied.
            model.setVideoPathList(videos);
            model.setVideoWidth(videoWidth);
            model.setVideoHeight(videoHeight);
            model.setOriginalVideoBitrate(info.getVideoBitrate());
            model.setFps(info.getFrameRate());
            // The probed duration is multiplied by 1000 and truncated, so 12.5 becomes 12500.
            model.setVideoDuration((long) (info.getDuration() * 1000));
            // A side must exceed the other by more than 10 to count. For example, 1920x1080 gives
            // 0, 1080x1920 gives 90, and 1000x995 gives -1.
            int videoOrientation = videoWidth - videoHeight > 10 ? 0 : videoHeight - videoWidth > 10 ? 90 : -1;
            model.setVideoOrientation(videoOrientation);
            return model;
        } else {
            // Logs the failing path at level 4 and returns null, the same result as a missing
            // file.
            PugLog.recordLevel4(TAG, "MTMVPlayerModel create failed : " + video);
            return null;
        }
    }


    public List<Long> getCameraStickerIdList() {
        return cameraStickerIdList;
    }

    public String getCurrentVideoSavePath() {
        return currentVideoSavePath;
    }

    public long getCutEndTime() {
        return cutEndTime;
    }

    public long getCutStartTime() {
        return cutStartTime;
    }

    public int getFilterId() {
        return filterId;
    }

    public float getFps() {
        return fps;
    }

    public String getLastVideoSavePath() {
        return lastVideoSavePath;
    }

    public long getMusicMaterialId() {
        return musicMaterialId;
    }

    public String getMusicPath() {
        return musicPath;
    }

    /**
     * Returns 0, whatever musicVolume holds, when the material id is 0, when it equals 20039000,
     * or when musicPath is null or empty. Otherwise it returns the stored volume, which is 50 by
     * default.
     */
    public int getMusicVolume() {
        if (musicMaterialId == 0
                || musicMaterialId == 20039000L
                || TextUtils.isEmpty(musicPath)) {
            return 0;
        }
        return musicVolume;
    }

    /**
     * The fresh string is not stored, so until setOldModeJson runs, each call rebuilds it from the
     * current fields.
     */
    public String getOldModeJson(String showText, String textInfo) {
        if (TextUtils.isEmpty(mOldModeJson)) {
            return toConfirmString(showText, textInfo);
        }
        return mOldModeJson;
    }

    public long getOriginalVideoBitrate() {
        return mOriginalVideoBitrate;
    }

    public float getPostRotate() {
        return postRotate;
    }

    public float getPostScale() {
        return postScale;
    }

    public VideoWatermarkModel getPresentedByWatermark() {
        return presentedByWaterMark;
    }

    public MusicItemEntity getSelectMusicItem() {
        return selectMusicItem;
    }

    public String getShowText() {
        return showText;
    }

    public VideoWatermarkModel getSmartWatermark() {
        return smartWaterMark;
    }

    public VideoWatermarkModel getUserNameWatermark() {
        return userNameWaterMark;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoOrientation() {
        // Reports 0 instead of the stored orientation when the duration is -1.
        return videoDuration == -1 ? 0 : videoOrientation;
    }

    public String[] getVideoPathList() {
        return videoPathList;
    }

    public VideoTextEffectModel getVideoTextEffectModel() {
        return videoTextEffectModel;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVoiceVolume() {
        return voiceVolume;
    }

    public boolean hasSaveOnce() {
        return hasSaveOnce;
    }

    public boolean involveAR() {
        return involveAR;
    }

    public boolean isFromImport() {
        return isFromImport;
    }

    public boolean isMusicFragmentOpen() {
        return mMusicFragmentOpen;
    }

    public boolean isMute() {
        return isMute;
    }

    public boolean isPublishMode() {
        return isPublishMode;
    }

    public void setCameraStickerIdList(List<Long> cameraStickerIdList) {
        this.cameraStickerIdList = cameraStickerIdList;
    }

    public void setCurrentVideoSavePath(String currentVideoSavePath) {
        this.currentVideoSavePath = currentVideoSavePath;
    }

    private void setFps(float fps) {
        this.fps = fps;
    }

    public void setCutEndTime(long cutEndTime) {
        this.cutEndTime = cutEndTime;
    }

    public void setCutStartTime(long cutStartTime) {
        this.cutStartTime = cutStartTime;
    }

    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    public void setInvolveAR(boolean involveAR) {
        this.involveAR = involveAR;
    }

    public void setIsFromImport(boolean isFromImport) {
        this.isFromImport = isFromImport;
    }

    public void setLastVideoSavePath(String lastVideoSavePath) {
        this.lastVideoSavePath = lastVideoSavePath;
    }

    /**
     * Only lowers the duration. With 20000 stored, a limit of 15000 sets 15000, while a limit of
     * 30000 leaves 20000.
     */
    public void setMaxDuration(long duration) {
        if (videoDuration > duration) {
            videoDuration = duration;
        }
    }

    public void setMusicFragmentOpen(boolean musicFragmentOpen) {
        mMusicFragmentOpen = musicFragmentOpen;
    }

    public void setMusicMaterialId(long musicMaterialId) {
        this.musicMaterialId = musicMaterialId;
    }

    /**
     * A null or empty path makes getMusicVolume report 0, whatever volume is set.
     */
    public void setMusicPath(String musicPath) {
        this.musicPath = musicPath;
    }

    public void setMusicVolume(int musicVolume) {
        this.musicVolume = musicVolume;
    }

    public void setMute(boolean mute) {
        isMute = mute;
    }


    /**
     * Rebuilds the string from the current fields, replaces any earlier cached value and returns
     * it.
     */
    public String setOldModeJson(String showText, String textInfo) {
        mOldModeJson = toConfirmString(showText, textInfo);
        return mOldModeJson;
    }

    public void setOriginalVideoBitrate(long videoBitrate) {
        this.mOriginalVideoBitrate = videoBitrate;
    }

    public void setPostRotate(float postRotate) {
        this.postRotate = postRotate;
    }

    public void setPostScale(float postScale) {
        this.postScale = postScale;
    }

    public void setPresentedByWatermark(VideoWatermarkModel presentedByWaterMark) {
        this.presentedByWaterMark = presentedByWaterMark;
    }

    public void setPublishMode(boolean publishMode) {
        isPublishMode = publishMode;
    }

    public void setSaveOnce(boolean saveOnce) {
        this.hasSaveOnce = saveOnce;
    }

    public void setSelectMusicItem(MusicItemEntity musicItem) {
        this.selectMusicItem = musicItem;
    }

    public void setShowText(String txt) {
        this.showText = txt;
    }

    public void setSmartWatermark(VideoWatermarkModel watermark) {
        this.smartWaterMark = watermark;
    }

    public void setUserNameWatermark(VideoWatermarkModel waterMark) {
        this.userNameWaterMark = waterMark;
    }

    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoOrientation(int videoOrientation) {
        this.videoOrientation = videoOrientation;
    }

    public void setVideoPathList(String[] videoPathList) {
        this.videoPathList = videoPathList;
    }

    public void setVideoTextEffectModel(VideoTextEffectModel videoTextEffectModel) {
        this.videoTextEffectModel = videoTextEffectModel;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVoiceVolume(int voiceVolume) {
        this.voiceVolume = voiceVolume;
    }

    /**
     * The showTextColor, postRotate and postScale part is added only when this model's showText is
     * non-null and differs from the argument; otherwise the textInfo entry is empty. A null
     * textInfo argument is printed as empty text.
     */
    public String toConfirmString(String showText, String textInfo) {
        String text = "";

        if (this.showText != null && !this.showText.equals(showText)) {
            text = ", showTextColor=" + showTextColor
                    + ", postRotate=" + postRotate
                    + ", postScale=" + postScale;
        }
        return "MTMVPlayerModel{" +
                "videoPathList=" + videoPathList +
                ", videoWidth=" + videoWidth +
                ", videoHeight=" + videoHeight +
                ", videoOrientation=" + videoOrientation +
                ", videoDuration=" + videoDuration +
                ", musicPath='" + musicPath + '\'' +
                ", involveAR=" + involveAR +
                ", musicVolume=" + musicVolume +
                ", voiceVolume=" + voiceVolume +
                ", showText=" + this.showText +
                ", textInfo=" + text +
                ", textInfoJson=" + (textInfo == null ? "" : textInfo) +
                '}';
    }

}
