/*
 * Applies project-level actions to the live VideoData and player for the main ActionChannel:
 * adding video, whole-timeline edits, filters, beauty, music and scenes. Each callback forwards
 * the action to handler.mainObservers before acting. Perform only applies "AddVideo", while redo
 * and undo restore the snapshots or per-feature lists stored on the action. When the history state
 * changes and a helper is bound, the current data goes to AccountSdkLoginUtils and is saved as a
 * draft together with mainActions.getCurrent().
 */
package com.renvozo.videoedit.edit.video;

import androidx.annotation.NonNull;

import com.renvozo.media.mtmvcore.MTMVGroup;
import com.renvozo.media.mtmvcore.MTMVTimeLine;
import com.renvozo.util.ActionChannel;
import com.renvozo.videoedit.edit.bean.VideoBeauty;
import com.renvozo.videoedit.edit.bean.VideoClip;
import com.renvozo.videoedit.edit.bean.VideoData;
import com.renvozo.videoedit.edit.bean.VideoFilter;
import com.renvozo.videoedit.edit.bean.VideoMusic;
import com.renvozo.videoedit.edit.bean.VideoScene;
import com.renvozo.videoedit.edit.video.action.MainAction;

import java.util.ArrayList;

import video.effects.FilterGroupHolder;

class MainActionListener extends ActionChannel<MainAction>.Listener {
    final VideoActionHandler handler;

    MainActionListener(VideoActionHandler handler, ActionChannel<MainAction> channel) {
        // Ties this inner-class listener instance to the channel it is registered on.
        channel.super();
        this.handler = handler;
    }

    @Override
    public void onPerform(@NonNull MainAction action) {
        // Observers get the action before the execute check, so they also receive actions that are
        // not applied here.
        for (ActionDispatcher<MainAction> observer : handler.mainObservers) {
            observer.performAction(action);
        }
        if (!action.getExecute()) {
            return;
        }
        String type = action.getType();
        switch (type) {
            case "AddVideo":
                final VideoData newVideoData = action.getNewVideoData();
                // With no helper bound, or no snapshot on the action, nothing is applied.
                if (handler.helper == null || newVideoData == null) {
                    break;
                }
                // The snapshot itself is corrected and has its middle transitions fixed first. The
                // helper then receives a deepCopy result at the current play time.
                newVideoData.correctEffectInfoIfNeed(handler.helper, false, false, false);
                newVideoData.correctMiddleTransition();
                VideoData finalNewVideoData = newVideoData.deepCopy();
                handler.helper.applyVideoDataAt(finalNewVideoData, handler.helper.getPlayTime());
                break;
            default:
                break;
        }
    }

    @Override
    public void onActionChanged(boolean newAction, boolean undo, boolean redo) {
        // The data update and draft save run only when something changed and a helper is bound.
        // Observers below are told the flags on every call.
        if ((newAction || undo || redo) && handler.helper != null) {
            AccountSdkLoginUtils.Companion.updateVideoData(handler.helper.getVideoData());
            VideoActionStore.Companion.saveDraftData(handler.helper.getVideoData(), handler.mainActions.getCurrent());
        }
        for (ActionDispatcher<MainAction> observer : handler.mainObservers) {
            observer.setControls(newAction, undo, redo);
        }
    }

    @Override
    public void onRedo(@NonNull MainAction action) {
        super.onRedo(action);
        for (ActionDispatcher<MainAction> observer : handler.mainObservers) {
            observer.postAction(action);
        }
        String type = action.getType();
        switch (type) {
            case "VideoEditEdit":
            case "VideoEditStickerTimeline":
            case "VideoEditSortDelete":
            case "VideoEditTransition":
                // Each of these types stores a full VideoData snapshot. If the total duration is
                // unchanged, the snapshot is applied at the current play time. Otherwise
                // applyVideoData is used without a position, so a redo that takes the total from
                // 12000 ms to 9000 ms does not pass the old play time.
                handler.helper.resumeIfIdle();
                if (handler.helper.getVideoData().totalDurationMs() == action.getNewVideoData().totalDurationMs()) {
                    handler.helper.applyVideoDataAt(action.getNewVideoData().deepCopy(), handler.helper.getPlayTime());
                } else {
                    handler.helper.applyVideoData(action.getNewVideoData().deepCopy());
                }
                // The output size is reset from the snapshot for "VideoEditEdit" only.
                if ("VideoEditEdit".equals(action.getType())) {
                    handler.helper.setOutputSize(action.getNewVideoData().getVideoWidth(), action.getNewVideoData().getVideoHeight());
                }
                break;
            case "AddVideo":
                handler.helper.resumeIfIdle();
                handler.helper.applyVideoDataAt(action.getNewVideoData().deepCopy(), handler.helper.getPlayTime());
                break;
            case "VideoEditFilter":
                handler.helper.resumeIfIdle();
                ArrayList<VideoFilter> filterList = action.getNewFilterList();
                // A null list ends the callback after the a_2.d call, so the topic scheme is left
                // unchanged as well.
                if (filterList == null) {
                    com.renvozo.pug.core.a_2.d("VideoActionHandler", "onRedo MainAction.Type.Filter filterList == null return");
                    return;
                }
                MTMVTimeLine timeLine = handler.helper.getTimeLine();
                // The list is indexed by clip position: entry i goes to clip i and group i. A
                // position is skipped when its group, the timeline or its clip is missing. A null
                // entry is passed on as a null filter to both applyFilter and setFilter.
                for (int i = 0; i < filterList.size(); i++) {
                    VideoFilter newFilter = filterList.get(i) == null ? null : filterList.get(i).deepCopy();
                    VideoClip clip = handler.helper.getClipAt(i);
                    MTMVGroup group = handler.helper.getGroup(i);
                    if (group != null && timeLine != null && clip != null) {
                        FilterGroupHolder.applyFilter(timeLine, newFilter, group, true);
                        group.e();
                        clip.setFilter(newFilter);
                    }
                }
                // The topic scheme is added only after every clip has been handled.
                handler.helper.getVideoData().addTopicScheme(action.getNewTopicScheme());
                break;
            case "VideoEditBeauty":
                handler.helper.resumeIfIdle();
                // Beauty comes from the snapshot, and a null beauty clears it on the live data.
                // The data is then reloaded at the current play time.
                VideoBeauty beauty = action.getNewVideoData().getBeauty();
                if (beauty != null) {
                    handler.helper.getVideoData().setBeauty(beauty.deepCopy());
                }else {
                    handler.helper.getVideoData().setBeauty(null);
                }
                handler.helper.reloadVideoDataAt(handler.helper.getPlayTime());
                break;
            case "VideoEditMusic":
                // The tracks get the new video volume only when volumeOn is true, and 0 otherwise.
                // The stored volume is still set to the new value, so unmuting later restores it.
                // For example, a new volume of 0.7 with volumeOn false leaves the tracks at 0 and
                // stores 0.7.
                handler.helper.setVolumeOnTracks(action.getVolumeOn() ? action.getNewVideoVolume() : 0f);
                handler.helper.getVideoData().setVolume(action.getNewVideoVolume());
                handler.helper.getVideoData().setVolumeOn(action.getVolumeOn());
                handler.helper.resumeIfIdle();
                // When the music content is the same, only its volume changes, and nothing is
                // reloaded if the new music is null. Otherwise the music is replaced by a copy
                // when isValidMusic accepts it, or cleared when it does not, and the data is
                // always reloaded.
                if (VideoMusic.Companion.isSameContent(action.getNewMusic(), action.getPreviousMusic())) {
                    if (action.getNewMusic() != null) {
                        handler.helper.setMusicVolume(action.getNewMusic().getVolume());
                        handler.helper.reloadVideoDataAt(handler.helper.getPlayTime());
                    }
                } else {
                    VideoMusic music = action.getNewMusic();
                    if (music != null && VideoData.Companion.isValidMusic(music)) {
                        handler.helper.getVideoData().setMusic(music.deepCopy());
                    } else {
                        handler.helper.getVideoData().setMusic(null);
                    }
                    handler.helper.reloadVideoDataAt(handler.helper.getPlayTime());
                }
                break;
            case "VideoEditScene":
                handler.helper.resumeIfIdle();
                ArrayList<VideoScene> newSceneList = action.getNewSceneList();
                // The list is rebuilt position by position and keeps null entries, so scene i
                // still lines up with index i. Non-null scenes are deepCopy results.
                ArrayList<VideoScene> sceneList = new ArrayList<>();
                for (VideoScene videoScene : newSceneList) {
                    if (videoScene != null) {
                        sceneList.add(videoScene.deepCopy());
                    } else {
                        sceneList.add(null);
                    }
                }
                handler.helper.setSceneList2(sceneList);
                handler.helper.getVideoData().addTopicScheme(action.getNewTopicScheme());
                break;
            default:
                break;
        }
    }

    @Override
    public void onUndo(@NonNull MainAction action) {
        super.onUndo(action);
        for (ActionDispatcher<MainAction> observer : handler.mainObservers) {
            observer.enqueueAction(action);
        }
        // Read once here and used by both the timeline-restoring branch and the beauty branch.
        final VideoData previousVideoData = action.getPreviousVideoData();
        String type = action.getType();
        switch (type) {
            // "AddVideo" is undone the same way as the full-snapshot edits, by restoring the
            // previous snapshot.
            case "AddVideo":
            case "VideoEditEdit":
            case "VideoEditStickerTimeline":
            case "VideoEditSortDelete":
            case "VideoEditTransition":
                handler.helper.resumeIfIdle();
                // Without a previous snapshot the undo stops right after resuming the player.
                if (previousVideoData == null) {
                    return;
                }
                // Same duration test as in redo with the branches swapped: a changed duration is
                // applied without a position.
                if (handler.helper.getVideoData().totalDurationMs() != previousVideoData.totalDurationMs()) {
                    handler.helper.applyVideoData(previousVideoData.deepCopy());
                } else {
                    handler.helper.applyVideoDataAt(previousVideoData.deepCopy(), handler.helper.getPlayTime());
                }
                if ("VideoEditEdit".equals(action.getType())) {
                    handler.helper.setOutputSize(previousVideoData.getVideoWidth(), previousVideoData.getVideoHeight());
                }
                break;
            case "VideoEditFilter":
                handler.helper.resumeIfIdle();
                ArrayList<VideoFilter> filterList = action.getPreviousFilterList();
                if (filterList == null) {
                    com.renvozo.pug.core.a_2.d("VideoActionHandler", "onUndo MainAction.Type.Filter filterList == null return");
                    return;
                }
                MTMVTimeLine timeLine = handler.helper.getTimeLine();
                // Same per-index restore as in redo, using the previous filter list and then the
                // previous topic scheme.
                for (int i = 0; i < filterList.size(); i++) {
                    VideoFilter newFilter = filterList.get(i) == null ? null : filterList.get(i).deepCopy();
                    VideoClip clip = handler.helper.getClipAt(i);
                    MTMVGroup group = handler.helper.getGroup(i);
                    if (group != null && timeLine != null && clip != null) {
                        FilterGroupHolder.applyFilter(timeLine, newFilter, group, true);
                        group.e();
                        clip.setFilter(newFilter);
                    }
                }
                handler.helper.getVideoData().addTopicScheme(action.getPreviousTopicScheme());
                break;
            case "VideoEditBeauty":
                handler.helper.resumeIfIdle();
                VideoBeauty beauty = action.getPreviousVideoData().getBeauty();
                if (beauty != null) {
                    handler.helper.getVideoData().setBeauty(beauty.deepCopy());
                }else {
                    handler.helper.getVideoData().setBeauty(null);
                }
                handler.helper.reloadVideoDataAt(handler.helper.getPlayTime());
                break;
            case "VideoEditMusic":
                // Works like redo, using the previous volume, previous volumeOn and previous
                // music. The same-content test still compares the new music against the previous
                // music.
                handler.helper.setVolumeOnTracks(action.getPreviousVolumeOn() ? action.getPreviousVolume() : 0f);
                handler.helper.getVideoData().setVolume(action.getPreviousVolume());
                handler.helper.getVideoData().setVolumeOn(action.getPreviousVolumeOn());
                handler.helper.resumeIfIdle();

                if (VideoMusic.Companion.isSameContent(action.getNewMusic(), action.getPreviousMusic())) {
                    if (action.getPreviousMusic() != null) {
                        handler.helper.setMusicVolume(action.getPreviousMusic().getVolume());
                        handler.helper.reloadVideoDataAt(handler.helper.getPlayTime());
                    }
                } else {
                    VideoMusic music = action.getPreviousMusic();
                    if (music != null && VideoData.Companion.isValidMusic(music)) {
                        handler.helper.getVideoData().setMusic(music.deepCopy());
                    } else {
                        handler.helper.getVideoData().setMusic(null);
                    }
                    handler.helper.reloadVideoDataAt(handler.helper.getPlayTime());
                }
                break;
            case "VideoEditScene":
                handler.helper.resumeIfIdle();
                // Rebuilt the same way as in redo, so null positions are kept.
                ArrayList<VideoScene> previousSceneList = action.getPreviousSceneList();
                ArrayList<VideoScene> sceneList = new ArrayList<>();
                for (VideoScene videoScene : previousSceneList) {
                    if (videoScene != null) {
                        sceneList.add(videoScene.deepCopy());
                    } else {
                        sceneList.add(null);
                    }
                }
                handler.helper.setSceneList2(sceneList);
                handler.helper.getVideoData().addTopicScheme(action.getPreviousTopicScheme());
                break;
            default:
                break;
        }
    }
}
