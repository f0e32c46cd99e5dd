/*
 * A singleton that owns the main and edit undo histories, their observer lists and the bound
 * VideoEditHelper, and holds the clip-cut logic used by the edit listener. The constructor
 * registers one listener per channel, and each listener reads helper, the observer lists and the
 * channels back from this object. bind must run before actions can change anything, because the
 * listeners either check helper or use it. release clears all of this, so the same INSTANCE can be
 * bound again. cutClip splits one clip into two at a clip-time position, speed curve included, and
 * undoCutClip merges the pair back using the flag that cutClip leaves on the action.
 */
package com.renvozo.videoedit.edit.video;

import androidx.annotation.NonNull;

import com.renvozo.media.mtmvcore.MTITrack;
import com.renvozo.media.mtmvcore.MTMVTrack;
import com.renvozo.util.ActionChannel;
import com.renvozo.videoedit.edit.bean.CurveSpeedItem;
import com.renvozo.videoedit.edit.bean.VideoClip;
import com.renvozo.videoedit.edit.bean.VideoData;
import com.renvozo.videoedit.edit.bean.VideoSticker;
import com.renvozo.videoedit.edit.video.action.EditAction;
import com.renvozo.videoedit.edit.video.action.MainAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import app.video.timeline.ClipRange;
import videoedit.core.TimelineMath;

/**
 * 视频相关的撤销管理器。
 */
public class VideoActionHandler {
    /**
     * Null until bind and again after release. Both listeners read it on each callback.
     */
    VideoEditHelper helper;
    /**
     * Created when the class loads. The private constructor makes this the only instance.
     */
    public static VideoActionHandler INSTANCE = new VideoActionHandler();

    public final ActionChannel<MainAction> mainActions = new ActionChannel<>();
    final List<ActionDispatcher<MainAction>> mainObservers = new ArrayList<>();

    public final ActionChannel<EditAction> editActions = new ActionChannel<>();
    final List<ActionDispatcher<EditAction>> editObservers = new ArrayList<>();

    /**
     * Each listener is given this handler and the channel it listens on. Registering them here
     * means each channel has its listener from the start.
     */
    private VideoActionHandler() {
        mainActions.addListener(new MainActionListener(this, mainActions));
        editActions.addListener(new EditActionListener(this, editActions));
    }

    /**
     * Clears both histories, drops the helper and forgets every observer. The instance and its two
     * registered listeners remain.
     */
    public void release() {
        mainActions.clear();
        editActions.clear();
        helper = null;
        mainObservers.clear();
        editObservers.clear();
    }

    public void addMainObserver(ActionDispatcher<MainAction> observer) {
        mainObservers.add(observer);
    }

    public void addEditObserver(ActionDispatcher<EditAction> observer) {
        editObservers.add(observer);
    }

    /**
     * helper is set first. Only when draftRestored is true does VideoActionStore.processDraftData
     * receive data along with fixDraftData2, a callback that takes a draft directory path.
     */
    public void bind(VideoEditHelper helper, boolean draftRestored, VideoData data) {
        this.helper = helper;
        if (draftRestored) {
            VideoActionStore.Companion.processDraftData(data, this::fixDraftData2);
        }

    }

    private void fixDraftData2(@NonNull String draftDirPath) {
        // Only the main history is loaded from the draft. Every VideoData in the action list, new
        // and previous, is then marked draft-based and fixed, and each sticker's drag-image center
        // point is reset when present.
        mainActions.loadFromDraft(draftDirPath, MainAction.class);
        for (MainAction action : mainActions.getActions()) {
            if (action.getNewVideoData() != null) {
                action.getNewVideoData().setDraftBased(true);
                action.getNewVideoData().fixDraftData();
                for (VideoSticker sticker : action.getNewVideoData().getStickerList()) {
                    if (sticker.getDragImageLocationInfo() != null) {
                        sticker.getDragImageLocationInfo().resetInitialCenterPoint();
                    }
                }
            }
            if (action.getPreviousVideoData() != null) {
                action.getPreviousVideoData().setDraftBased(true);
                action.getPreviousVideoData().fixDraftData();
                for (VideoSticker sticker : action.getPreviousVideoData().getStickerList()) {
                    if (sticker.getDragImageLocationInfo() != null) {
                        sticker.getDragImageLocationInfo().resetInitialCenterPoint();
                    }
                }
            }
        }
        // The stack is walked with the same steps as the action list above.
        Stack<MainAction> stack = mainActions.getStack();
        for (int i = 0; i < stack.size(); i++) {
            MainAction action = stack.get(i);
            if (action.getNewVideoData() != null) {
                action.getNewVideoData().setDraftBased(true);
                action.getNewVideoData().fixDraftData();
                for (VideoSticker sticker : action.getNewVideoData().getStickerList()) {
                    if (sticker.getDragImageLocationInfo() != null) {
                        sticker.getDragImageLocationInfo().resetInitialCenterPoint();
                    }
                }
            }
            if (action.getPreviousVideoData() != null) {
                action.getPreviousVideoData().setDraftBased(true);
                action.getPreviousVideoData().fixDraftData();
                for (VideoSticker sticker : action.getPreviousVideoData().getStickerList()) {
                    if (sticker.getDragImageLocationInfo() != null) {
                        sticker.getDragImageLocationInfo().resetInitialCenterPoint();
                    }
                }
            }
        }
    }

    final void cutClip(@NonNull VideoClip clip, @NonNull VideoData videoData,
                       @NonNull EditAction deleteAction) {
        // The copy is taken before the original is trimmed, so newClip still has the full range
        // and later becomes the right-hand half.
        final VideoClip newClip = clip.deepCopy(true);
        final int idx = videoData.getVideoClipList().indexOf(clip);
        // A clip that is not in the list leaves everything unchanged.
        if (idx < 0) {
            return;
        }
        final MTITrack track = helper.getTrack(idx);
        // The action's cut position is in clip time. clipToTimelineMs converts it using the clip
        // and its track, and the result becomes the shared boundary of both halves.
        final long startTimeline =
                TimelineMath.clipToTimelineMs(deleteAction.getCutAtClipMs(), clip, track);
        // Curve points are stored as fractions of the clip in scaleTime, so they are split at the
        // cut fraction offset and rescaled. This happens only in curve mode with changed speed on
        // an MTMVTrack.
        if (clip.getSpeedCurveMode() && clip.isChangeSpeed() && track instanceof MTMVTrack) {
            // 变速曲线
            final long offsetOld = (startTimeline - clip.getStartAtMs());
            final long durationOld = clip.getDurationMsWithClip();
            final float offset = (float) offsetOld / durationOld;
            final double speedCurrent = ((MTMVTrack) track).getEffectSpeed(startTimeline);
            // 处理原片段
            List<CurveSpeedItem> curveSpeedList = clip.getCurveSpeedList();
            for (int i = curveSpeedList.size() - 1; i >= 0; i--) {
                CurveSpeedItem curveSpeedItem = curveSpeedList.get(i);
                // Worked example: durationOld 10000 ms and offsetOld 4000 ms give an offset of
                // 0.4. A point at 0.2 stays on the left as 0.2 * 10000 / 4000 = 0.5, while a point
                // at 0.7 is dropped. The left list then ends with (1, the speed at the cut).
                if (curveSpeedItem.getScaleTime() >= offset) {
                    curveSpeedList.remove(i);
                } else {
                    float scale = curveSpeedItem.getScaleTime() * durationOld / offsetOld;
                    curveSpeedItem.setScaleTime(scale);
                }
            }
            curveSpeedList.add(new CurveSpeedItem(1f, (float) speedCurrent));
            // 处理新片段
            final List<CurveSpeedItem> curveSpeedNew = newClip.getCurveSpeedList();
            for (int i = curveSpeedNew.size() - 1; i >= 0; i--) {
                final CurveSpeedItem curveSpeed = curveSpeedNew.get(i);
                // On the right, points at or before 0.4 are dropped and later points map as (s *
                // 10000 - 4000) / 6000, so 0.7 becomes 0.5. A point exactly at the cut sets
                // cutAtCurvePoint, which tells undo to keep the start point added below.
                if (curveSpeed.getScaleTime() <= offset) {
                    if (curveSpeed.getScaleTime() == offset) {
                        deleteAction.setCutAtCurvePoint(true);
                    }
                    curveSpeedNew.remove(i);
                } else {
                    float scale = (curveSpeed.getScaleTime() * durationOld - offsetOld) / (durationOld - offsetOld);
                    curveSpeed.setScaleTime(scale);
                }
            }
            // Both halves now meet at the speed the track reports at the cut time.
            curveSpeedNew.add(0, new CurveSpeedItem(0f, (float) speedCurrent));
        }
        if (track != null) {
            track.release();
        }
        // The left half ends and the right half starts at the same timeline position. The left
        // half loses its end transition, while the right half keeps whatever deepCopy gave it.
        clip.setEndAtMs(startTimeline);
        clip.updateDurationMsWithSpeed();
        clip.setEndTransition(null);
        newClip.setStartAtMs(startTimeline);
        newClip.updateDurationMsWithSpeed();
        // The insert uses the action's index + 1, not idx + 1, so the clip passed in must be the
        // one at that index, which both callers arrange with getClipAt.
        videoData.getVideoClipList().add(deleteAction.getVideoIndex() + 1, newClip);
        // Ranges that point into the cut clip at or after the cut are moved to the new clip.
        retargetClipOffsets(videoData.getStickerList(), startTimeline, clip.getId(),
                newClip.getId());
        retargetClipOffsets(videoData.getSceneList(), startTimeline, clip.getId(),
                newClip.getId());
        retargetClipOffsets(videoData.getGaltaRenList(), startTimeline, clip.getId(),
                newClip.getId());
        videoData.correctEffectInfoIfNeed(helper, false, false, false);
        videoData.correctMiddleTransition();
        long clipClickTime =
                videoData.subClipsDurationMs(0, deleteAction.getVideoIndex()) + 10L;
        helper.reloadVideoDataAt(clipClickTime);
    }

    final void undoCutClip(@NonNull VideoData videoData, @NonNull EditAction deleteAction) {
        final VideoClip clipLeft = helper.getClipAt(deleteAction.getVideoIndex());
        final VideoClip clipRight =
                helper.getClipAt(deleteAction.getVideoIndex() + 1);
        if (clipLeft == null || clipRight == null) {
            return;
        }

        // Reverses the cut rescale. Worked example: halves of 4000 ms and 6000 ms over a
        // durationOld of 10000 give ratios of 0.4 and 0.6. A left point at 0.5 becomes 0.2, and a
        // right point at 0.5 becomes 0.5 * 0.6 + 0.4 = 0.7. durationOld comes from the clip
        // boundaries, and the ratios come from getDurationMsWithClip.
        if (clipLeft.getSpeedCurveMode() && clipLeft.isChangeSpeed()) {
            long durationOld = clipRight.getEndAtMs() - clipLeft.getStartAtMs();
            float speedRatioLeft = (float) clipLeft.getDurationMsWithClip() / durationOld;
            List<CurveSpeedItem> curveSpeedListLeft = clipLeft.getCurveSpeedList();
            if (!curveSpeedListLeft.isEmpty()) {
                // Drops the end point that cutClip appended.
                curveSpeedListLeft.remove(curveSpeedListLeft.size() - 1);
            }
            for (CurveSpeedItem curveSpeed : curveSpeedListLeft) {
                float scale = curveSpeed.getScaleTime() * speedRatioLeft;
                curveSpeed.setScaleTime(scale);
            }
            float speedRatioRight = (float) clipRight.getDurationMsWithClip() / durationOld;
            // 处理右片段
            List<CurveSpeedItem> curveSpeedListRight = clipRight.getCurveSpeedList();
            // Drops the start point that cutClip inserted, unless the cut landed on an original
            // curve point. In that case the point is kept and maps back to the cut fraction: 0 *
            // 0.6 + 0.4 = 0.4.
            if (!curveSpeedListRight.isEmpty() && !deleteAction.isCutAtCurvePoint()) {
                curveSpeedListRight.remove(0);
            }
            for (CurveSpeedItem curveSpeed : curveSpeedListRight) {
                float scale = curveSpeed.getScaleTime() * speedRatioRight + speedRatioLeft;
                curveSpeed.setScaleTime(scale);
                curveSpeedListLeft.add(curveSpeed);
            }
        }
        // The left clip takes over the right clip's end and end transition before its duration is
        // recomputed and the right clip is removed.
        clipLeft.setEndAtMs(clipRight.getEndAtMs());
        clipLeft.setEndTransition(clipRight.getEndTransition());
        clipLeft.updateDurationMsWithSpeed();
        videoData.getVideoClipList().remove(clipRight);
        // Every range that names the removed right clip, as start or end, is pointed back at the
        // left clip.
        replaceClipId(videoData.getStickerList(), clipRight.getId(), clipLeft.getId());
        replaceClipId(videoData.getSceneList(), clipRight.getId(), clipLeft.getId());
        replaceClipId(videoData.getGaltaRenList(), clipRight.getId(), clipLeft.getId());
        videoData.correctEffectInfoIfNeed(helper, false, true, false);
        helper.resumeIfIdle();
        // Seek lands at subClipsDurationMs(0, index - 1) plus the cut position in clip time.
        helper.reloadVideoDataAt(videoData.subClipsDurationMs(0, deleteAction.getVideoIndex() - 1) + deleteAction.getCutAtClipMs());
    }

    // 切割点之后引用原片段的起止位置改为引用新片段
    private static void retargetClipOffsets(@NonNull List<? extends ClipRange> list, long time,
                                            @NonNull String fromId, @NonNull String toId) {
        // Example: for a cut at 3000 ms, a range starting at offset 2500 on the cut clip keeps its
        // start id, while its end at offset 4000 moves to the new clip's id. Offsets exactly equal
        // to the cut also move.
        for (ClipRange clipRange : list) {
            if (clipRange.getStartVideoClipOffsetMs() >= time && fromId.equals(clipRange.getStartVideoClipId())) {
                clipRange.setStartVideoClipId(toId);
            }
            if (clipRange.getEndVideoClipOffsetMs() >= time && fromId.equals(clipRange.getEndVideoClipId())) {
                clipRange.setEndVideoClipId(toId);
            }
        }
    }

    private static void replaceClipId(@NonNull List<? extends ClipRange> list, @NonNull String fromId,
                                      @NonNull String toId) {
        // Unlike retargetClipOffsets, ids are replaced whatever their offset.
        for (ClipRange clipRange : list) {
            if (fromId.equals(clipRange.getStartVideoClipId())) {
                clipRange.setStartVideoClipId(toId);
            }
            if (fromId.equals(clipRange.getEndVideoClipId())) {
                clipRange.setEndVideoClipId(toId);
            }
        }
    }
}
