/*
 * Keeps a TimeLineEditInfo model and mirrors it onto a native MTMVTimeLine. Most setters first
 * record the value in editInfo and then push it to the timeline only while the editor is editable,
 * so onApplyEditInfo can later replay the model: inner effects, video masks, watermark, speed,
 * background music, subtitles, global shader, volumes and fades. Start times and durations of
 * masks, the watermark and subtitles go through the host's TimeConverter to become speed-adjusted
 * times. setTimeLine and setEditInfo must be called before the setters, which use both fields
 * without null checks. The native groups, watermarks, music track and subtitles held here are
 * freed in release2, which releases the timeline last, on the offscreen thread.
 */
package app.media.timeline2;

import android.util.Pair;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.RestrictTo;

import app.player.util.MTMVLog;
import app.player.util.SubtitleInfoHelper;
import app.player.util.VideoMetadataFilter;

import com.renvozo.library.media.model.BgMusicInfo;
import com.renvozo.library.media.model.GlobalShaderInfo;
import com.renvozo.library.media.model.InnerEffectInfo;
import com.renvozo.library.media.model.SubtitleInfo;
import com.renvozo.library.media.model.VideoMaskInfo;
import com.renvozo.library.media.model.WaterMarkInfo;
import com.renvozo.library.media.model.edit.TimeLineEditInfo;
import com.renvozo.library.media.model.mv.VideoMetadata;
import com.renvozo.media.mtmvcore.MTITrack;
import com.renvozo.media.mtmvcore.MTMVGroup;
import com.renvozo.media.mtmvcore.MTMVTimeLine;
import com.renvozo.media.mtmvcore.MTMVTrack;
import com.renvozo.media.mtmvcore.MTSubtitle;
import com.renvozo.media.mtmvcore.MTWatermark;
import com.renvozo.mtmvcore.application.MTMVCoreApplication;

import editor.component.TimeConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unused, WeakerAccess")
public class BaseTimeLineEditor {
    private static final String TAG = "BaseTimeLineEditor";
    /**
     * Host that supplies the MV info read in applySpeedMode and the speed mapper.
     */
    private final MVEditor editorHost;
    /**
     * Groups in the order they were pushed onto the timeline; applySpeedMode pairs the group at
     * index i with the i-th video metadata, and start positions accumulate in this order.
     */
    private final List<MTMVGroup> groups = new ArrayList<>();
    /**
     * The single current watermark; setWaterMark removes and releases it before building a
     * replacement, and a null info removes it.
     */
    private MTWatermark watermark;
    /**
     * Mask watermarks currently on the timeline; addVideoMasks rebuilds the whole list on each
     * call.
     */
    private final List<MTWatermark> videoMaskWatermarks = new ArrayList<>();
    /**
     * Background music track; the volume calls do nothing while it is null.
     */
    private MTMVTrack musicTrack;
    /**
     * Model that setters write into so that onApplyEditInfo can replay every setting onto a fresh
     * timeline.
     */
    protected TimeLineEditInfo editInfo;
    /**
     * Gate for native calls; volatile so a change made on one thread is seen by readers on
     * another.
     */
    private volatile boolean editable = true;
    private MTMVTimeLine timeLine;
    /**
     * Maps raw media times to speed-adjusted times for masks, the watermark and subtitles.
     */
    private TimeConverter speedMapper;

    public BaseTimeLineEditor(MVEditor editorHost) {
        this.editorHost = editorHost;
        // The mapper is read from the host once here, so later speed lookups all go through this
        // instance.
        this.speedMapper = editorHost.getEditorComponentGroup();
    }

    /**
     * Only validates the info: an in or out animation type above -1 means an animation is set,
     * which then needs a non-empty TextEffectMaterialPath, else IllegalArgumentException is
     * thrown.
     */
    private void checkSubtitleAnimation(SubtitleInfo info, MTSubtitle mtSubtitle) {
        //文字动画
        if (info.getInAnimationType() > -1 || info.getOutAnimationType() > -1) {
            String path = info.getTextEffectMaterialPath();
            if (path == null || path.equals("")) {
                throw new IllegalArgumentException("subtitle animation need material path! please set TextEffectMaterialPath");
            }
        }
    }

    private void addVideoMasks(List<VideoMaskInfo> videoMaskInfoList) {
        MTMVLog.logDebug(TAG, "addVideoMask ");
        TimeConverter speedMapper = this.speedMapper;
        // Old masks are removed from the timeline and released first, so repeated calls replace
        // the masks instead of stacking them.
        for (MTWatermark old : videoMaskWatermarks) {
            timeLine.removeWatermark(old);
            old.release();
        }
        videoMaskWatermarks.clear();
        for (VideoMaskInfo videoMaskInfo : videoMaskInfoList) {
            MTWatermark watermark = MTWatermark.a(videoMaskInfo.getMaskPath());
            int mvStageWidth = videoMaskInfo.getWidth();
            int mvStageHeight = videoMaskInfo.getHeight();
            watermark.setWidthAndHeight(mvStageWidth, mvStageHeight);
            // The mask covers its own width and height and is centred on their halves, e.g. 720 x
            // 1280 gives a centre of (360, 640).
            watermark.setCenter(mvStageWidth / 2f, mvStageHeight / 2f);
            watermark.setVisible(true);

            long rawStartPos = videoMaskInfo.getStartTime();
            long speedStartPos = speedMapper.getSpeedTime(rawStartPos);
            // The duration is mapped from the raw start, so the same raw length can give different
            // speed-adjusted lengths at different positions.
            long speedDuration = speedMapper.getSpeedDuration(rawStartPos, videoMaskInfo.getDuration());
            watermark.setStartPos(speedStartPos);
            // A mapped duration of 0 leaves the watermark's duration unset.
            if (speedDuration != 0) {
                // 不是播放到图片结尾
                watermark.setDuration(speedDuration);
            }
            timeLine.addWatermark(watermark);
            videoMaskWatermarks.add(watermark);
        }
    }

    /**
     * Each null field in the info means the setting is absent and is skipped, so only set values
     * reach the model and timeline; a null info does nothing.
     */
    private void applyInnerEffects(InnerEffectInfo innerEffectInfo) {
        if (innerEffectInfo == null) {
            return;
        }
        if (innerEffectInfo.getAreaAsian() != null) {
            setBeautyAreaIsAsian(innerEffectInfo.getAreaAsian());
        }

        if (innerEffectInfo.getEnableBeauty() != null) {
            setEnableBeauty2(
                    innerEffectInfo.getEnableBeauty(),
                    innerEffectInfo.getBeautyLevel()
            );
        }

        if (innerEffectInfo.getEnableSoftFocus() != null) {
            // For soft focus and dark corner, the file is applied before the enable call, and only
            // when one is given.
            if (innerEffectInfo.getSoftFocusMaskFile() != null) {
                setSoftFocusMaskFile2(
                        innerEffectInfo.getSoftFocusMaskFile(),
                        innerEffectInfo.isSoftFocusFileDecrypt()
                );
            }

            // The blur radius is pushed whenever soft focus has an enable value, whether that
            // value is true or false.
            setSoftFocusBlur2(innerEffectInfo.getSoftFocusBlur());
            setEnableSoftFocus2(
                    innerEffectInfo.getEnableSoftFocus()
            );
        }

        if (innerEffectInfo.getEnableDarkCorner() != null) {
            if (innerEffectInfo.getDarkCornerFile() != null) {
                setDarkCornerFile2(
                        innerEffectInfo.getDarkCornerFile(),
                        innerEffectInfo.isDarkCornerFileDecrypt()
                );
            }

            setEnableDarkCorner2(
                    innerEffectInfo.getEnableDarkCorner(),
                    innerEffectInfo.getDarkCornerAlpha()
            );
        }
    }

    private void applySpeedMode() {
        List<VideoMetadata> list = VideoMetadataFilter.getVideoMetadataList(editorHost.getMVInfo());

        // With no video metadata the groups keep their current speed, start and duration.
        if (list.isEmpty()) {
            MTMVLog.logDebug(TAG, "applySpeedMode:no video found");
            return;
        }

        // When per-video speed is off, one global speed from the model is applied to every group.
        if (!editInfo.isEnableSeparateVideoSpeed()) {
            setSpeed(editInfo.getSpeed());
            return;
        }

        // 逐视频处理速度
        long startPos = 0;
        // Requires at least as many metadata entries as groups, since list.get(i) is indexed by
        // group.
        for (int i = 0; i < groups.size(); i++) {
            VideoMetadata metadata = list.get(i);
            MTMVGroup group = groups.get(i);
            applyGroupSpeed(group, startPos, metadata);

            MTITrack[] tracks = group.getTracks();
            MTITrack track = tracks[0];
            // The duration is read again after applyGroupSpeed, and the next group starts where
            // this one ends, e.g. durations 3000 and 2000 give starts 0 and 3000 and leave
            // startPos at 5000.
            group.setDuration(track.getDuration());

            startPos += track.getDuration();
            // Every call site here releases the array from getTracks after use.
            for (MTITrack mtiTrack : tracks) {
                mtiTrack.release();
            }
        }
    }

    /**
     * Sets one group's speed by its metadata mode: NONE resets to speed 1, STANDARD applies a
     * uniform speed after clearing any speed effect on the video track, and CURVE keeps the group
     * at 1 and puts the variation on the video track. In every mode the group is placed at
     * startPos and given the first track's duration. The first track is cast to MTMVTrack in
     * STANDARD and CURVE, so it must be one.
     */
    private void applyGroupSpeed(final MTMVGroup group, final long startPos, final VideoMetadata metadata) {
        switch (metadata.getSpeedMode()) {
            case NONE:
                // 不变速
                group.setSpeed(1);
                group.setStartPos(startPos);
                MTITrack[] tracks = group.getTracks();
                MTITrack track = tracks[0];
                group.setDuration(track.getDuration());
                for (MTITrack next : tracks) {
                    next.release();
                }
                break;
            case STANDARD:
                // 标准变速
                group.setSpeed(metadata.getSpeed());
                group.setStartPos(startPos);
                tracks = group.getTracks();
                MTMVTrack videoTrack = (MTMVTrack) tracks[0];
                videoTrack.clearSpeedEffect();
                group.setDuration(videoTrack.getDuration());
                for (MTITrack next : tracks) {
                    next.release();
                }
                break;
            case CURVE:
                List<Long> timers = metadata.getCurveTiming();
                List<Float> speeds = metadata.getCurveValues();
                // Timings and speeds are paired point by point, so both must be non-empty and the
                // same length.
                if (timers == null || timers.size() == 0 || speeds == null || speeds.size() == 0 || timers.size() != speeds.size()) {
                    throw new RuntimeException("curve vary speed data error");
                }

                tracks = group.getTracks();
                videoTrack = (MTMVTrack) tracks[0];
                group.setSpeed(1f);
                videoTrack.clearSpeedEffect();
                // One segment per adjacent pair of points: timings [0, 1000, 3000] with speeds [1,
                // 1, 2] give a linear segment at 0 for 1000 at speed 1, then a sine segment at
                // 1000 for 2000 from 1 to 2; a single point adds no segment.
                for (int i = 0; i < timers.size() - 1; i++) {
                    long pos = timers.get(i);
                    float endPos = timers.get(i + 1);
                    float speed = speeds.get(i);
                    float endSpeed = speeds.get(i + 1);
                    int posTime = (int) endPos - (int) pos;
                    if (speed == endSpeed) {
                        videoTrack.addLinearSpeedParam(pos, posTime, 0, speed);
                        // 速度点和速度点之间的线性区间变化
                    } else {
                        videoTrack.addSinSpeedParam(pos, posTime, speed, endSpeed);
                        // 速度点和速度点之间的正弦区间变化
                    }
                }

                group.setStartPos(startPos);
                group.setDuration(videoTrack.getDuration());

                for (MTITrack next : tracks) {
                    next.release();
                }

                break;
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void setEditInfo(TimeLineEditInfo editInfo) {
        MTMVLog.logDebug(TAG, "setEditInfo");
        this.editInfo = editInfo;
    }

    /**
     * Only gates later calls; values recorded while not editable are not pushed when this turns
     * back on.
     */
    public void setEditable(boolean editable) {
        MTMVLog.logDebug(TAG, "setEditable :" + editable);
        this.editable = editable;
    }

    /**
     * The model is written before the editable check, so a non-editable call still takes effect at
     * the next onApplyEditInfo.
     */
    public void setEnableBeauty2(boolean enable, int level) {
        MTMVLog.logDebug(TAG, "setEnableBeauty enable:" + enable + " level:" + level);
        editInfo.getInnerEffectInfo().setEnableBeauty(enable);
        editInfo.getInnerEffectInfo().setBeautyLevel(level);

        if (!isEditable()) {
            return;
        }
        timeLine.setEnableBeauty(enable, level);
    }

    public void setEnableDarkCorner2(boolean enable, float alpha) {
        MTMVLog.logDebug(TAG, "setEnableDarkCorner enable:" + enable + " alpha:" + alpha);
        editInfo.getInnerEffectInfo().setEnableDarkCorner(enable);
        editInfo.getInnerEffectInfo().setDarkCornerAlpha(alpha);

        if (!isEditable()) {
            return;
        }
        timeLine.setEnableDarkCorner(enable, alpha);
    }

    public void setEnableSoftFocus2(boolean enable) {
        MTMVLog.logDebug(TAG, "setEnableSoftFocus:" + enable);
        editInfo.getInnerEffectInfo().setEnableSoftFocus(enable);

        if (!isEditable()) {
            return;
        }
        timeLine.setEnableSoftFocus(enable);
    }

    /**
     * Unlike the other effect setters there is no editable gate; the six values go straight to the
     * timeline, and a null info fails.
     */
    public void setGlobalShaderInfo(GlobalShaderInfo globalShaderInfo) {
        editInfo.setGlobalShaderInfo(globalShaderInfo);
        timeLine.setInnerShaderParam(
                globalShaderInfo.getBright(),
                globalShaderInfo.getContrast(),
                globalShaderInfo.getSaturate(),
                globalShaderInfo.getTemperStrength(),
                globalShaderInfo.getDarkStrength(),
                globalShaderInfo.getSharpenStrength());
        MTMVLog.logDebug(TAG, "setGlobalShaderInfo");
    }

    /**
     * Must be set before any setter that touches the timeline.
     */
    public void setTimeLine(MTMVTimeLine timeLine) {
        this.timeLine = timeLine;
    }

    public void setSoftFocusBlur2(float radius) {
        MTMVLog.logDebug(TAG, "setSoftFocusBlur:" + radius);
        editInfo.getInnerEffectInfo().setSoftFocusBlur(radius);

        if (!isEditable()) {
            return;
        }
        timeLine.setSoftFocusBlur(radius);
    }

    public void setSoftFocusMaskFile2(String maskFile, boolean isDecrypt) {
        MTMVLog.logDebug(TAG, "setSoftFocusMaskFile path:" + maskFile + " decrypt:" + isDecrypt);
        editInfo.getInnerEffectInfo().setSoftFocusMaskFile(maskFile);
        editInfo.getInnerEffectInfo().setSoftFocusFileDecrypt(isDecrypt);

        if (!isEditable()) {
            return;
        }
        timeLine.setSoftFocusMaskFile(maskFile, isDecrypt);
    }

    /**
     * Lays the groups out back to back at one speed: each group starts at the sum of the durations
     * of the groups before it, each duration read after its speed is set.
     */
    void setSpeed(float speed) {
        MTMVLog.logDebug(TAG, "setSpeed=" + speed);
        editInfo.setSpeed(speed);
        long startPos = 0;
        for (MTMVGroup group : groups) {
            group.setSpeed(speed);
            group.setStartPos(startPos);
            MTMVLog.logDebug(TAG, "MTMVGroup setStartPos=" + startPos);
            MTITrack[] tracks = group.getTracks();
            MTITrack track = tracks[0];
            group.setDuration(track.getDuration());

            startPos += track.getDuration();
            for (MTITrack mtiTrack : tracks) {
                mtiTrack.release();
            }
        }
    }

    /**
     * Returns this so calls can be chained.
     */
    public BaseTimeLineEditor setVolume(float volume) {
        MTMVLog.logDebug(TAG, "setVolume:" + volume);
        editInfo.setVolume(volume);

        if (!isEditable()) {
            return this;
        }
        timeLine.setVolume(volume);
        return this;
    }

    /**
     * Unlike the fade and effect setters, this returns before updating the model when not
     * editable.
     */
    void setWaterMark(WaterMarkInfo waterMarkInfo) {
        MTMVLog.logDebug(TAG, "setWaterMark");
        if (!isEditable()) {
            return;
        }
        editInfo.setWaterMark(waterMarkInfo);

        // A null info removes and releases the current watermark and leaves the model entry null.
        if (null == waterMarkInfo) {
            MTMVLog.logDebug(TAG, "watermark is null");
            if (watermark != null) {
                timeLine.removeWatermark(watermark);
                watermark.release();
                watermark = null;
            }
            return;
        }

        MTMVLog.logDebug(TAG, "configPath: " + waterMarkInfo.getConfigPath());

        TimeConverter speedMapper = this.speedMapper;

        // 释放上一次的水印
        if (watermark != null) {
            timeLine.removeWatermark(watermark);
            watermark.release();
        }

        watermark = MTWatermark.b(waterMarkInfo.getImagePath(),
                waterMarkInfo.getWidth(), waterMarkInfo.getHeight(), waterMarkInfo.getConfigPath());

        // Float.MAX_VALUE in centerX marks an unset centre, and then the watermark keeps its
        // default position; only X is checked here.
        if (waterMarkInfo.getCenterX() < Float.MAX_VALUE) {
            watermark.setCenter(waterMarkInfo.getCenterX(), waterMarkInfo.getCenterY());
        }

        long rawStartPos = waterMarkInfo.getStartTime();
        long speedStartPos = speedMapper.getSpeedTime(rawStartPos);
        long speedDuration = speedMapper.getSpeedDuration(rawStartPos, waterMarkInfo.getDuration());
        watermark.setAlphaPremultiplied(waterMarkInfo.getIsAlphaPremultiplied());

        watermark.setStartPos(speedStartPos);
        watermark.setVisible(waterMarkInfo.isVisible());

        MTMVLog.logDebug(TAG, "rawStartPos:" + rawStartPos + " speedStartPos:" + speedStartPos + " speedDuration:" + speedDuration);
        // A mapped duration of 0 leaves the watermark's duration unset.
        if (speedDuration != 0) {
            // 不是播放到图片结尾
            watermark.setDuration(speedDuration);
        }

        timeLine.addWatermark(watermark);
    }

    /**
     * The model's visibility is set even when not editable, but then false is returned. Otherwise
     * returns true when at least one pair holding this same instance has a native subtitle to
     * update.
     */
    public boolean updateSubtitleVisibility(SubtitleInfo subtitleInfo, boolean visible) {
        MTMVLog.logDebug(TAG, "updateSubtitleVisibility visible=" + visible);
        if (null == subtitleInfo) {
            MTMVLog.logDebug(TAG, "SubtitleInfo is null");
            return false;
        }
        subtitleInfo.setVisible(visible);
        if (!isEditable()) {
            MTMVLog.logDebug(TAG, "updateSubtitleVisibility return due to not editable");
            return false;
        }
        List<Pair<SubtitleInfo, MTSubtitle>> subtitleList = editInfo.getSubtitleList();
        boolean res = false;
        for (int i = 0; i < subtitleList.size(); i++) {
            Pair<SubtitleInfo, MTSubtitle> pair = subtitleList.get(i);
            if (pair.first == subtitleInfo) {
                MTSubtitle mtSubtitle = pair.second;
                if (mtSubtitle != null) {
                    mtSubtitle.setVisible(visible);
                    MTMVLog.logDebug(TAG, "update MTSubtitle visibility");
                    res = true;
                }
            }
        }

        return res;
    }

    /**
     * Only changes an existing watermark: visibility, texture, size and, when both coordinates are
     * below Float.MAX_VALUE, the centre. Timing and the model are not touched, and with no
     * watermark nothing happens.
     */
    void updateWaterMark(WaterMarkInfo waterMarkInfo) {
        MTMVLog.logDebug(TAG, "updateWaterMark visible=" + waterMarkInfo.isVisible());
        if (watermark != null) {
            watermark.setVisible(waterMarkInfo.isVisible());
            watermark.updateTexture(waterMarkInfo.getImagePath());
            watermark.setWidthAndHeight(waterMarkInfo.getWidth(), waterMarkInfo.getHeight());
            // set watermark center point
            if (waterMarkInfo.getCenterX() < Float.MAX_VALUE && waterMarkInfo.getCenterY() < Float.MAX_VALUE) {
                watermark.setCenter(waterMarkInfo.getCenterX(), waterMarkInfo.getCenterY());
            }
        }
    }

    /**
     * Ignored when not editable; otherwise the group is tracked and appended to the timeline in
     * the same order.
     */
    public void addMVGroup(MTMVGroup mvGroup) {
        if (!isEditable()) {
            return;
        }
        MTMVLog.logDebug(TAG, "addMVGroup");
        groups.add(mvGroup);
        timeLine.pushBackGroup(mvGroup);
    }

    /**
     * When a matching pair already has a native subtitle, it is updated in place if editable and
     * nothing is appended. Otherwise a new pair is appended: while editable a native subtitle is
     * built and added to the timeline; while not editable the pair holds null until
     * onApplyEditInfo builds it.
     */
    public void addOrUpdateSubtitle(SubtitleInfo subtitleInfo) {
        MTMVLog.logDebug(TAG, "addOrUpdateSubtitle");
        if (null == subtitleInfo) {
            MTMVLog.logDebug(TAG, "SubtitleInfo is null");
            return;
        }

        List<Pair<SubtitleInfo, MTSubtitle>> subtitleList = editInfo.getSubtitleList();
        for (Pair<SubtitleInfo, MTSubtitle> pair : subtitleList) {
            // Matched by identity. A pair whose native subtitle is null counts as a match only
            // when not editable; otherwise a new pair is appended.
            if (pair.first == subtitleInfo) {
                MTSubtitle mtSubtitle = pair.second;
                if (mtSubtitle != null) {
                    if (isEditable()) {
                        TimeConverter simpleSpeedMapper = this.speedMapper;
                        SubtitleInfoHelper.applySubtitleInfo(simpleSpeedMapper, subtitleInfo, mtSubtitle);
                        checkSubtitleAnimation(subtitleInfo, mtSubtitle);
                        MTMVLog.logDebug(TAG, "subtitle exist ,just update");
                    }
                    return;
                }
                if (!isEditable()) {
                    return;
                }
            }
        }

        MTSubtitle mtSubtitle = null;
        if (isEditable()) {
            TimeConverter simpleSpeedMapper = this.speedMapper;
            // Throws before the native subtitle is built.
            checkSubtitleAnimation(subtitleInfo, mtSubtitle);
            mtSubtitle = SubtitleInfoHelper.createMTSubtitle(simpleSpeedMapper, subtitleInfo);
            SubtitleInfoHelper.applySubtitleInfo(simpleSpeedMapper, subtitleInfo, mtSubtitle);

            // Only a non-null subtitle is added to the timeline, but the pair is stored either
            // way.
            if (mtSubtitle != null) {
                timeLine.addSubtitle(mtSubtitle);
            }
            MTMVLog.logDebug(TAG, "add subtitle to timeline");
        }
        subtitleList.add(new Pair<>(subtitleInfo, mtSubtitle));
        MTMVLog.logDebug(TAG, "put subtitle to subtitle map");

    }

    /**
     * Bypasses the model, so this subtitle is not rebuilt by onApplyEditInfo nor recycled by
     * release2.
     */
    @Deprecated
    public BaseTimeLineEditor addSubtitle(MTSubtitle subtitle) {
        timeLine.addSubtitle(subtitle);
        return this;
    }

    /**
     * Delegates to the overridable hook so subclasses can extend the replay.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void applyEditInfo() {
        MTMVLog.logDebug(TAG, "applyEditInfo");

        onApplyEditInfo();
    }

    /**
     * Calls e on each group and then forgets all of them, so later speed changes see no groups.
     */
    public void clearAllMVGroup() {
        for (MTMVGroup mvGroup : groups) {
            mvGroup.e();
        }
        groups.clear();

        MTMVLog.logDebug(TAG, "clearAllMVGroup");
    }

    /**
     * Hides the model entry even when not editable.
     */
    public void deleteSubtitle(SubtitleInfo subtitleInfo) {
        MTMVLog.logDebug(TAG, "deleteSubtitle");

        if (null == subtitleInfo) {
            MTMVLog.logDebug(TAG, "SubtitleInfo is null");
            return;
        }
        subtitleInfo.setVisible(false);

        List<Pair<SubtitleInfo, MTSubtitle>> subtitleList = editInfo.getSubtitleList();

        // Iterates backwards so removing an entry does not shift the ones still to be visited.
        for (int i = subtitleList.size() - 1; i >= 0; i--) {
            Pair<SubtitleInfo, MTSubtitle> pair = subtitleList.get(i);
            if (pair.first == subtitleInfo) {
                MTSubtitle mtSubtitle = pair.second;
                MTMVLog.logDebug(TAG, "remove subtitle from map");
                if (mtSubtitle != null && isEditable()) {
                    mtSubtitle.setVisible(false);
                    timeLine.removeSubtitle(mtSubtitle);
                    mtSubtitle.recycle();
                    MTMVLog.logDebug(TAG, "recycle MTSubtitle");
                }
                // A pair with a native subtitle is kept while not editable, so that subtitle stays
                // tracked for release2; a pair without one is always removed.
                if (mtSubtitle == null || isEditable()) {
                    subtitleList.remove(i);
                }
            }
        }
    }

    public MTMVTimeLine getTimeLine() {
        return timeLine;
    }

    /**
     * Logs only the false case.
     */
    protected boolean isEditable() {
        if (!editable) {
            MTMVLog.logDebug(TAG, "isEditable: false");
        }
        return editable;
    }

    /**
     * Replays the whole model onto the timeline in a fixed order; with no timeline it does
     * nothing. The watermark and music calls get the model's own values back, so they rewrite the
     * same entries.
     */
    protected void onApplyEditInfo() {
        MTMVLog.logDebug(TAG, "onApplyEditInfo");

        if (timeLine == null) {
            MTMVLog.logInfo(TAG, "onApplyEditInfo mMTMVTimeLine == null");
            return;
        }

        TimeLineEditInfo info = editInfo;

        applyInnerEffects(info.getInnerEffectInfo());
        addVideoMasks(info.getVideoMaskInfoList());
        setWaterMark(info.getWaterMark());
        applySpeedMode();
        setBgMusic(info.getBgMusicInfo());
        // Every subtitle is rebuilt from its info and its pair gets the new native object,
        // including pairs stored while not editable.
        List<Pair<SubtitleInfo, MTSubtitle>> pairList = info.getSubtitleList();
        for (int i = 0; i < pairList.size(); i++) {
            SubtitleInfo subtitleInfo = pairList.get(i).first;
            MTSubtitle mtSubtitle = SubtitleInfoHelper.createMTSubtitle(speedMapper, subtitleInfo);
            SubtitleInfoHelper.applySubtitleInfo(speedMapper, subtitleInfo, mtSubtitle);
            checkSubtitleAnimation(subtitleInfo, mtSubtitle);
            timeLine.addSubtitle(mtSubtitle);
            pairList.set(i, new Pair<>(subtitleInfo, mtSubtitle));
        }
        // The shader enable flag is always pushed; its parameters only when enabled and present.
        timeLine.setEnableInnerShader(info.isEnableGlobalShader());
        if (info.isEnableGlobalShader() && info.getGlobalShaderInfo() != null) {
            setGlobalShaderInfo(info.getGlobalShaderInfo());
        }

        setVolume(info.getVolume());
        setBgMusicVolume(info.getBgMusicVolume(), info.getBgMusicVolumeTime());
        // 设置背景音音量梯度
        setBgmVolumeRamp(
                info.getBgmStartVolume(),
                info.getBgmEndVolume(),
                info.getBgmStartTime(),
                info.getBgmDuration()
        );

        // 设置音频声音淡入
        setAudioFadeIn(info.getAudioFadeIn());
        // 设置音频声音淡出
        setAudioFadeOut(info.getAudioFadeOut());
    }

    /**
     * Hook run first in release2, before any native object is freed.
     */
    protected void onRelease() {
        MTMVLog.logDebug(TAG, "onRelease");
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public final void release2() {
        MTMVLog.logDebug(TAG, "release");

        onRelease();

        if (musicTrack != null) {
            musicTrack.release();
            musicTrack = null;
        }

        clearAllMVGroup();

        if (editInfo != null) {
            List<Pair<SubtitleInfo, MTSubtitle>> subtitleLists = editInfo.getSubtitleList();
            for (Pair<SubtitleInfo, MTSubtitle> pair : subtitleLists) {
                MTSubtitle subtitle = pair.second;
                if (subtitle != null) {
                    subtitle.recycle();
                }
            }
        }

        if (watermark != null) {
            watermark.release();
            watermark = null;
        }

        for (MTWatermark mask : videoMaskWatermarks) {
            mask.release();
        }
        videoMaskWatermarks.clear();

        releaseTimeLine();
    }

    protected void releaseTimeLine() {
        // Skipped while background saving is in progress or when there is no timeline.
        if (MTMVCoreApplication.getInstance().isBackgroundSaving() || timeLine == null) {
            return;
        }
        // The timeline is released and the field cleared inside the callable, through
        // syncRunCallableInOffscreenThread.
        MTMVCoreApplication.getInstance().syncRunCallableInOffscreenThread(new Callable<Integer>() {
            @Override
            public Integer call() {
                timeLine.release();
                MTMVLog.logWarning(TAG, "release timeline");
                timeLine = null;
                return 0;
            }
        });
    }

    /**
     * Stored in the model even when not editable, so onApplyEditInfo can push it later.
     */
    public void setAudioFadeIn(int fadeIn) {
        MTMVLog.logDebug(TAG, "setAudioFadeIn " + fadeIn);
        editInfo.setAudioFadeIn(fadeIn);
        if (!isEditable()) {
            return;
        }
        timeLine.setAudioFadeIn(fadeIn);
    }

    public void setAudioFadeOut(int fadeOut) {
        MTMVLog.logDebug(TAG, "setAudioFadeOut " + fadeOut);
        editInfo.setAudioFadeOut(fadeOut);
        if (!isEditable()) {
            return;
        }
        timeLine.setAudioFadeOut(fadeOut);
    }

    public void setBeautyAreaIsAsian(boolean asian) {
        MTMVLog.logDebug(TAG, "setBeautyAreaIsAsian:" + asian);
        editInfo.getInnerEffectInfo().setAreaAsian(asian);

        if (!isEditable()) {
            return;
        }
        timeLine.setBeautyArea(asian);
    }

    /**
     * Returns before touching the model when not editable or without a timeline. A null info
     * clears the model entry but leaves the current music track in place.
     */
    BaseTimeLineEditor setBgMusic(BgMusicInfo bgMusicInfo) {
        MTMVLog.logDebug(TAG, "set bg music");

        if (!isEditable()) {
            return this;
        }
        if (timeLine == null) {
            MTMVLog.logInfo(TAG, "setBgMusic mMTMVTimeLine == null");
            return this;
        }

        editInfo.setBgMusicInfo(bgMusicInfo);

        if (null == bgMusicInfo) {
            MTMVLog.logDebug(TAG, "bgMusicInfo is null");
            return this;
        }
        MTMVLog.logDebug(TAG, "setBgMusic path:" + bgMusicInfo.getMusicPath());

        // The previous track is released before its replacement is created.
        if (musicTrack != null) {
            musicTrack.release();
        }

        musicTrack = MTMVTrack.CreateMusicTrack(bgMusicInfo.getMusicPath(),
                bgMusicInfo.getStartTime(), bgMusicInfo.getDuration(), bgMusicInfo.getSourceStartTime());
        musicTrack.setRepeat(bgMusicInfo.isRepeat());

        musicTrack.setSpeed(bgMusicInfo.getSpeed());

        MTMVLog.logDebug(TAG, "bgMusicInfo isRepeat=" + bgMusicInfo.isRepeat());
        timeLine.setBgm(musicTrack);
        return this;
    }

    /**
     * Neither value is stored when not editable; the track is updated only if one exists.
     */
    public BaseTimeLineEditor setBgMusicVolume(float volume, long time) {
        MTMVLog.logDebug(TAG, "setBgMusicVolume:" + volume);
        MTMVLog.logDebug(TAG, "setBgMusicVolumeTime:" + time);

        if (!isEditable()) {
            return this;
        }
        editInfo.setBgMusicVolume(volume);
        editInfo.setBgMusicVolumeTime(time);

        if (musicTrack != null) {
            musicTrack.setVolumeAtTime(volume, time);
        }
        return this;
    }

    /**
     * A start volume of -1 or a missing track turns the ramp off, leaving the model unchanged and
     * returning false; otherwise the model is updated and the track's result returned.
     */
    public boolean setBgmVolumeRamp(@FloatRange(from = 0, to = 1) float startVolume,
                                    @FloatRange(from = 0, to = 1) float endVolume,
                                    @IntRange(from = 0) long start,
                                    @IntRange(from = 0) long duration) {
        MTMVLog.logDebug(TAG, "setBgMusicVolumeRampFromStartVolume:");
        if (musicTrack != null && startVolume != -1) {
            editInfo.setBgmTimeRangeInfo(startVolume, endVolume, start, duration);
            return musicTrack.setVolumeRampFromStartVolume(startVolume, endVolume, start, duration);
        } else {
            return false;
        }
    }

    /**
     * Stored in the model even when not editable, so onApplyEditInfo can push it later.
     */
    public void setDarkCornerFile2(String file, boolean isDecrypt) {
        MTMVLog.logDebug(TAG, "setDarkCornerFile path:" + file + " decrypt:" + isDecrypt);
        editInfo.getInnerEffectInfo().setDarkCornerFile(file);
        editInfo.getInnerEffectInfo().setDarkCornerFileDecrypt(isDecrypt);

        if (!isEditable()) {
            return;
        }
        timeLine.setDarkCornerFile(file, isDecrypt);
    }

}
