/*
 * Applies edit-level operations to the live VideoData and player when the edit ActionChannel
 * performs, redoes or undoes an action: volume toggle, copy, cut, mirror, rotate, delete, crop,
 * speed and canvas. Every callback first forwards the action to the handler's editObservers. Then,
 * if handler.helper is bound, it switches on the action's type string and changes either the clip
 * at the action's index or the whole VideoData. In redo and undo, the branches call resumeIfIdle
 * before they change the player. Cut and its undo are delegated to VideoActionHandler.cutClip and
 * undoCutClip, which share the cut-at-curve-point flag stored on the action.
 */
package com.renvozo.videoedit.edit.video;

import androidx.annotation.NonNull;

import com.renvozo.media.mtmvcore.MTITrack;
import com.renvozo.util.ActionChannel;
import com.renvozo.videoedit.edit.bean.VideoClip;
import com.renvozo.videoedit.edit.bean.VideoData;
import com.renvozo.videoedit.edit.video.action.EditAction;

import java.util.ArrayList;
import java.util.Stack;

import video.effects.VideoTrackHelper;

class EditActionListener extends ActionChannel<EditAction>.Listener {
    /**
     * The only link to shared state: editActions, editObservers and helper are all read through
     * this handler.
     */
    final VideoActionHandler handler;

    EditActionListener(VideoActionHandler handler, ActionChannel<EditAction> channel) {
        // Listener is an inner class of ActionChannel, so this qualified super call ties the
        // instance to the channel it is registered on.
        channel.super();
        this.handler = handler;
    }

    @Override
    public void onActionChanged(boolean newAction, boolean undo, boolean redo) {
        // Runs only when at least one flag is set. It reads both history lists and, for each
        // "Delete" entry, passes the identity hashes and clip counts of its new and previous
        // VideoData to a_2.a.
        if (newAction || undo || redo) {
            com.renvozo.pug.core.a_2.a("VideoActionHandler",
                    "edit onActionChanged " + "newAction=" + newAction + ",undo=" + undo + ",redo=" + redo + ",edit:" + handler.editActions.toString() + ",videoDataValue:" + (handler.helper != null ? System.identityHashCode(handler.helper.getVideoData()) : "null"));
            ArrayList<EditAction> undoActions = handler.editActions.getActions();
            Stack<EditAction> redoActions = handler.editActions.getStack();
            for (EditAction undoAction : undoActions) {
                if (undoAction.getType().equals("Delete")) {
                    com.renvozo.pug.core.a_2.a("VideoActionHandler", "onActionChanged undoActions: deleteAction \n newData:" + System.identityHashCode(undoAction.getNewVideoData()) + ":" + undoAction.getNewVideoData().getVideoClipList().size()
                            + "，preData:" + System.identityHashCode(undoAction.getPreviousVideoData()) + ":" + undoAction.getPreviousVideoData().getVideoClipList().size());
                }
            }
            // The same walk, over the stack returned by getStack.
            for (EditAction redoAction : redoActions) {
                if (redoAction.getType().equals("Delete")) {
                    com.renvozo.pug.core.a_2.a("VideoActionHandler", "onActionChanged undoActions: deleteAction \n newData:" + System.identityHashCode(redoAction.getNewVideoData()) + ":" + redoAction.getNewVideoData().getVideoClipList().size()
                            + "，preData:" + System.identityHashCode(redoAction.getPreviousVideoData()) + ":" + redoAction.getPreviousVideoData().getVideoClipList().size());
                }
            }
        }
        // Runs on every call, including when all three flags are false, so observers always
        // receive the current newAction, undo and redo values.
        for (ActionDispatcher<EditAction> observer : handler.editObservers) {
            observer.setControls(newAction, undo, redo);
        }
    }

    @Override
    public void onPerform(@NonNull EditAction action) {
        // Observers get the action before the execute check, so an action whose getExecute() is
        // false is still forwarded but leaves the data and player untouched.
        for (ActionDispatcher<EditAction> observer : handler.editObservers) {
            observer.performAction(action);
        }
        if (!action.getExecute()) {
            return;
        }
        // Without a bound helper there is no data or player to change, so nothing below runs.
        if (handler.helper == null) {
            return;
        }
        final VideoData data = handler.helper.getVideoData();
        // clip is null when no clip exists at the action's index. Copy, Cut and Rotate check for
        // that, while Mirror only needs the track.
        final VideoClip clip = handler.helper.getClipAt(action.getVideoIndex());
        String type = action.getType();
        // Types not listed here, such as "Delete", "Crop", "VideoEditEditSpeed" or
        // "VideoEditEditCanvas", are not applied on perform, and unknown types leave the switch
        // without effect.
        switch (type) {
            case "VolumeOn":
                handler.helper.resumeIfIdle();
                float volume;
                // Turning sound on with a stored volume of 0 would stay silent, so the volume is
                // first raised to 0.5. For example, a stored 0 becomes 0.5, while a stored 0.8
                // stays 0.8. Turning sound off sends 0 to the player but keeps the stored volume.
                if (action.getVolumeOn()) {
                    if (data.getVolume() == 0f) {
                        data.setVolume(0.5f);
                    }
                    volume = data.getVolume();
                } else {
                    volume = 0f;
                }
                data.setVolumeOn(action.getVolumeOn());
                handler.helper.setVolumeInternal(volume, false);
                break;

            case "Copy":
                if (clip != null) {
                    // The copy drops its end transition, so only the original keeps the transition
                    // into the next clip.
                    final VideoClip newClip = clip.deepCopy(true);
                    newClip.setEndTransition(null);
                    // The seek target is subClipsDurationMs(0, index) plus 10 ms, computed before
                    // the insert. The copy goes in at index + 1, so the clips in that range are
                    // the same before and after.
                    final long clipClickTime =
                            data.subClipsDurationMs(0, action.getVideoIndex()) + 10L;
                    // The copy goes directly after its source. Correction runs after the list
                    // change and before the reload, so the reload sees the corrected effects.
                    data.getVideoClipList().add(action.getVideoIndex() + 1, newClip);
                    data.correctEffectInfoIfNeed(handler.helper, true, false, false);
                    handler.helper.reloadVideoDataAt(clipClickTime);
                }
                break;
            case "Cut":
                if (clip != null) {
                    handler.cutClip(clip, data, action);
                }
                break;
            case "VideoEditEditMirror":
                // On perform only the track's flip changes, and the clip's mirror field is not
                // written, unlike in onRedo and onUndo. The track is released as soon as the flip
                // is applied.
                MTITrack mirror = handler.helper.getTrack(action.getVideoIndex());
                if (mirror != null) {
                    VideoTrackHelper.setFlip(mirror, action.getMirror());
                    mirror.release();
                }
                break;
            case "VideoEditEditRotate":
                if (clip != null) {
                    MTITrack rotate = handler.helper.getTrack(action.getVideoIndex());
                    if (rotate != null) {
                        VideoTrackHelper.setRotation(rotate, action.getNewRotate());
                        // The sixth argument is true when the clip's rotated height/width ratio is
                        // within 0.1 of the target ratio. The target is ratioHW() when the canvas
                        // enum is not RATIO_ORIGINAL, and getOriginalHWRatio() when it is. For
                        // example, a target of 1.78 and a clip at 1.70 differ by 0.08, giving
                        // true, while a clip at 0.56 gives false.
                        VideoTrackHelper.applyFitTransform(rotate,
                                clip.getVideoClipWidth(), clip.getVideoClipHeight(),
                                data.getVideoWidth(), data.getVideoHeight(),
                                data.getRatioEnum() != RatioEnum.RATIO_ORIGINAL && Math.abs(data.getRatioEnum().ratioHW() - clip.getRatioHWWithRotate()) <= 0.1f || data.getRatioEnum() == RatioEnum.RATIO_ORIGINAL && Math.abs(data.getOriginalHWRatio() - clip.getRatioHWWithRotate()) <= 0.1f,
                                clip.getScaleRatio(),
                                false, false, true);
                        rotate.release();
                    }
                }
                break;
        }
    }

    @Override
    public void onRedo(@NonNull EditAction action) {
        // The base Listener runs first, then observers get postAction, and only then is the data
        // changed.
        super.onRedo(action);
        for (ActionDispatcher<EditAction> observer : handler.editObservers) {
            observer.postAction(action);
        }
        if (handler.helper == null) {
            return;
        }
        final VideoData data = handler.helper.getVideoData();
        final VideoClip clip = handler.helper.getClipAt(action.getVideoIndex());
        String type = action.getType();
        switch (type) {
            // Same volume rule as in onPerform: a stored 0 is raised to 0.5 when turning sound on.
            case "VolumeOn":
                handler.helper.resumeIfIdle();
                float volume;
                if (action.getVolumeOn()) {
                    if (data.getVolume() == 0f) {
                        data.setVolume(0.5f);
                    }
                    volume = data.getVolume();
                } else {
                    volume = 0f;
                }
                data.setVolumeOn(action.getVolumeOn());
                handler.helper.setVolumeInternal(volume, false);
                break;
            case "Copy":
                if (clip != null) {
                    final VideoClip newClip = clip.deepCopy(true);
                    newClip.setEndTransition(null);
                    final long clipClickTime =
                            data.subClipsDurationMs(0, action.getVideoIndex()) + 10L;
                    data.getVideoClipList().add(action.getVideoIndex() + 1, newClip);
                    data.correctEffectInfoIfNeed(handler.helper, true, false, false);
                    // Unlike onPerform, the player is resumed before the reload.
                    handler.helper.resumeIfIdle();
                    handler.helper.reloadVideoDataAt(clipClickTime);

                }
                break;
            case "VideoEditEditVolume":
                handler.helper.resumeIfIdle();
                // Video and music volumes both take the action's new values, and the data is
                // reloaded at the current play time. volumeOn then follows whether the new video
                // volume is above 0.
                handler.helper.setVolume2(action.getNewVolume());
                handler.helper.setMusicVolume(action.getNewMusicVolume());
                handler.helper.reloadVideoDataAt(handler.helper.getPlayTime());
                handler.helper.getVideoData().setVolumeOn(action.getNewVolume() > 0f);
                break;
            case "Delete":
                handler.helper.resumeIfIdle();
                // Redo of a delete replaces the whole timeline with the action's post-delete
                // snapshot instead of repeating the removal. Correction runs on the deepCopy
                // result handed to the helper, not on the stored snapshot.
                final VideoData finalVideoDataDelete = action.getNewVideoData().deepCopy();
                finalVideoDataDelete.correctEffectInfoIfNeed(handler.helper, true, true, true);
                handler.helper.applyVideoDataAt(finalVideoDataDelete,
                        action.getNewVideoData().subClipsDurationMs(0, action.getVideoIndex() - 1) + 10L);
                break;
            case "Crop":
                if (clip != null) {
                    clip.setStartAtMs(action.getNewStartAtMs());
                    clip.setEndAtMs(action.getNewEndAtMs());
                    // In curve-speed mode only the flags are set, through setNeedCorrectEffect.
                    // Otherwise correctEffectInfo runs at once. In both cases the current data is
                    // reloaded afterwards.
                    if (clip.getSpeedCurveMode()) {
                        handler.helper.getVideoData().setNeedCorrectEffect(false, false, true);
                    } else {
                        handler.helper.getVideoData().correctEffectInfo(handler.helper, false, false, true);
                    }
                    handler.helper.resumeIfIdle();
                    handler.helper.reloadCurrentVideoData();
                }
                break;
            case "Cut":
                // Looks up the clip at the action's index again, the same lookup used for clip
                // above.
                final VideoClip videoClipCut = handler.helper.getClipAt(action.getVideoIndex());
                if (videoClipCut != null) {
                    handler.helper.resumeIfIdle();
                    handler.cutClip(videoClipCut, data, action);
                }
                break;
            case "VideoEditEditMirror":
                handler.helper.resumeIfIdle();
                MTITrack mirror = handler.helper.getTrack(action.getVideoIndex());
                if (mirror != null && clip != null) {
                    // Redo writes the action's mirror value into the clip first and then flips the
                    // track from the clip's field, so the clip and the track agree.
                    clip.setMirror(action.getMirror());
                    VideoTrackHelper.setFlip(mirror, clip.getMirror());
                    mirror.release();
                }
                break;
            case "VideoEditEditRotate":
                handler.helper.resumeIfIdle();
                if (clip != null) {
                    MTITrack rotate = handler.helper.getTrack(action.getVideoIndex());
                    if (rotate != null) {
                        // Same order as for mirror: the clip's rotate field is set, the track
                        // rotation is read from it, and the fit transform is recomputed with the
                        // same 0.1 ratio test as in onPerform.
                        clip.setRotate(action.getNewRotate());
                        VideoTrackHelper.setRotation(rotate, clip.getRotate());
                        VideoTrackHelper.applyFitTransform(rotate,
                                clip.getVideoClipWidth(), clip.getVideoClipHeight(),
                                data.getVideoWidth(), data.getVideoHeight(),
                                data.getRatioEnum() != RatioEnum.RATIO_ORIGINAL && Math.abs(data.getRatioEnum().ratioHW() - clip.getRatioHWWithRotate()) <= 0.1f || data.getRatioEnum() == RatioEnum.RATIO_ORIGINAL && Math.abs(data.getOriginalHWRatio() - clip.getRatioHWWithRotate()) <= 0.1f,
                                clip.getScaleRatio(),
                                false, false, true);
                        rotate.release();
                    }
                }
                break;
            // A recognised type with nothing to apply, in redo and in undo.
            case "Flashbacks":
                break;
            case "VideoEditEditSpeed":
                // A missing clip ends the whole callback, so no correction or reload happens.
                if (clip == null) {
                    return;
                }
                clip.setSpeed(action.getNewSpeed());
                clip.setCurveSpeed(action.getNewCurveSpeed());
                clip.setSpeedCurveMode(action.getNewSpeedCurveMode());
                // The duration is recomputed only after speed, curve speed and curve mode have all
                // been set.
                clip.updateDurationMsWithSpeed();
                handler.helper.getVideoData().correctEffectInfoIfNeed(handler.helper, false, false, false);
                handler.helper.resumeIfIdle();
                // Seek: subClipsDurationMs(0, index - 1) plus 10 ms, read after the duration
                // update.
                final long clipTime = data.subClipsDurationMs(0, action.getVideoIndex() - 1) + 10L;
                handler.helper.reloadVideoDataFull(clipTime, false, false);
                break;
            case "VideoEditEditCanvas":
                handler.helper.resumeIfIdle();
                // A canvas change swaps in the whole snapshot at the current play time, then sets
                // the output size to that snapshot's width and height.
                final VideoData finalVideoDataCrop = action.getNewVideoData().deepCopy();
                handler.helper.applyVideoDataAt(finalVideoDataCrop, handler.helper.getPlayTime());
                handler.helper.setOutputSize(action.getNewVideoData().getVideoWidth(), action.getNewVideoData().getVideoHeight());
                break;
        }
    }

    @Override
    public void onUndo(@NonNull EditAction action) {
        super.onUndo(action);
        for (ActionDispatcher<EditAction> observer : handler.editObservers) {
            observer.enqueueAction(action);
        }
        if (handler.helper == null) {
            return;
        }
        final VideoData data = handler.helper.getVideoData();
        final VideoClip clip = handler.helper.getClipAt(action.getVideoIndex());
        String type = action.getType();
        switch (type) {
            case "VolumeOn":
                handler.helper.resumeIfIdle();
                // If the action turned sound on, undo sends 0 to the player and sets volumeOn to
                // false. If the action turned sound off, undo sends the previous volume and sets
                // volumeOn to true. For example, a previous volume of 0.6 with getVolumeOn() false
                // gives a player volume of 0.6.
                float volume = action.getPreviousVolume();
                volume = !action.getVolumeOn() ? volume : 0;
                data.setVolumeOn(!action.getVolumeOn());
                handler.helper.setVolumeInternal(volume, false);
                // The stored volume is restored after the player call whichever way the toggle
                // went, so a later turn-on finds the old level.
                data.setVolume(action.getPreviousVolume());
                break;
            case "Copy":
                // Removes the copy inserted at index + 1. If the removal throws, the exception
                // goes to a_2.g and the undo still corrects and reloads.
                try {
                    data.getVideoClipList().remove(action.getVideoIndex() + 1);
                } catch (Exception e) {
                    com.renvozo.pug.core.a_2.g("VideoActionHandler", e);
                }
                data.correctEffectInfoIfNeed(handler.helper, true, false, false);
                handler.helper.resumeIfIdle();
                // Here the seek is subClipsDurationMs(0, index), with no 10 ms offset.
                handler.helper.reloadVideoDataAt(data.subClipsDurationMs(0,
                        action.getVideoIndex()));
                break;
            case "VideoEditEditVolume":
                handler.helper.resumeIfIdle();
                handler.helper.setVolume2(action.getPreviousVolume());
                handler.helper.setMusicVolume(action.getPreviousMusicVolume());
                handler.helper.reloadVideoDataAt(handler.helper.getPlayTime());
                // volumeOn is taken from the action's getVolumeOn(), not derived from the volume
                // the way redo derives it from the new one.
                handler.helper.getVideoData().setVolumeOn(action.getVolumeOn());
                break;
            case "Delete":
                handler.helper.resumeIfIdle();
                // Restores the whole pre-delete snapshot. The seek uses the previous data's
                // durations up to index - 1, plus 10 ms.
                handler.helper.applyVideoDataAt(action.getPreviousVideoData().deepCopy(),
                        action.getPreviousVideoData().subClipsDurationMs(0, action.getVideoIndex() - 1) + 10L);
                break;
            case "Crop":
                if (clip != null) {
                    clip.setStartAtMs(action.getPreviousStartAtMs());
                    clip.setEndAtMs(action.getPreviousEndAtMs());
                    if (clip.getSpeedCurveMode()) {
                        handler.helper.getVideoData().setNeedCorrectEffect(false, false, true);
                    } else {
                        handler.helper.getVideoData().correctEffectInfo(handler.helper, false, false, true);
                    }
                    handler.helper.resumeIfIdle();
                    handler.helper.reloadCurrentVideoData();
                }
                break;
            case "Cut":
                // Merges the clips at index and index + 1 back into one. There is no clip null
                // check here because undoCutClip looks up both clips itself.
                handler.undoCutClip(data, action);
                break;
            case "VideoEditEditMirror":
                handler.helper.resumeIfIdle();
                MTITrack mirror = handler.helper.getTrack(action.getVideoIndex());
                if (mirror != null && clip != null) {
                    // Undo writes the negation of the action's mirror value into the clip, then
                    // flips the track from the clip's field.
                    clip.setMirror(!action.getMirror());
                    VideoTrackHelper.setFlip(mirror, clip.getMirror());
                    mirror.release();
                }
                break;
            case "VideoEditEditRotate":
                handler.helper.resumeIfIdle();
                if (clip != null) {
                    MTITrack rotate = handler.helper.getTrack(action.getVideoIndex());
                    if (rotate != null) {
                        // Restores getPreviousRotate() into the clip before the track is rotated
                        // and refitted.
                        clip.setRotate(action.getPreviousRotate());
                        VideoTrackHelper.setRotation(rotate, clip.getRotate());
                        VideoTrackHelper.applyFitTransform(rotate,
                                clip.getVideoClipWidth(), clip.getVideoClipHeight(),
                                data.getVideoWidth(), data.getVideoHeight(),
                                data.getRatioEnum() != RatioEnum.RATIO_ORIGINAL && Math.abs(data.getRatioEnum().ratioHW() - clip.getRatioHWWithRotate()) <= 0.1f || data.getRatioEnum() == RatioEnum.RATIO_ORIGINAL && Math.abs(data.getOriginalHWRatio() - clip.getRatioHWWithRotate()) <= 0.1f,
                                clip.getScaleRatio(),
                                false, false, true);
                        rotate.release();
                    }
                }
                break;
            case "Flashbacks":
                break;
            case "VideoEditEditSpeed":
                if (clip == null) {
                    return;
                }
                // Restores the previous speed, curve speed and curve mode, then follows the same
                // order as redo: recompute, correct, resume, reload.
                clip.setSpeed(action.getPreviousSpeed());
                clip.setCurveSpeed(action.getPreCurveSpeed());
                clip.setSpeedCurveMode(action.getPreSpeedCurveMode());
                clip.updateDurationMsWithSpeed();
                handler.helper.getVideoData().correctEffectInfoIfNeed(handler.helper, false, false, false);
                handler.helper.resumeIfIdle();
                final long clipTime = data.subClipsDurationMs(0, action.getVideoIndex() - 1) + 10L;
                handler.helper.reloadVideoDataFull(clipTime, false, false);
                break;
            case "VideoEditEditCanvas":
                handler.helper.resumeIfIdle();
                // Restores the previous canvas snapshot at the current play time, along with its
                // output size.
                final VideoData finalVideoDataCrop = action.getPreviousVideoData().deepCopy();
                handler.helper.applyVideoDataAt(finalVideoDataCrop, handler.helper.getPlayTime());
                handler.helper.setOutputSize(action.getPreviousVideoData().getVideoWidth(), action.getPreviousVideoData().getVideoHeight());
                break;
        }
    }
}
