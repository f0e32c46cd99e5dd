/*
 * Reacts to the daub action history kept in the activity's daubActionChannel. For each new, undone
 * or redone action it redraws the daub view, restarts the animation player with the channel's full
 * action list, shows a tip and syncs the play, speed and progress controls. Every branch reads and
 * writes fields of the shared IMGMagicPhotoActivity, so the activity's views, player and channel
 * must exist before the channel delivers callbacks. The action's type number picks the branch, and
 * types other than 0 to 3 fall to default and do nothing.
 */
package com.renvozo.meitupic.modularembellish;

import androidx.annotation.NonNull;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.meitupic.modularembellish.magicphoto.DaubAction;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ActionChannel;
import com.renvozo.util.ActivityUtils;
import com.renvozo.util.ViewAnimUtils;

class DaubActionCallback extends ActionChannel<DaubAction>.ActionCallback {
    /**
     * Owning screen; every callback works through its fields rather than through state of its own.
     */
    final IMGMagicPhotoActivity activity;

    DaubActionCallback(IMGMagicPhotoActivity activity, ActionChannel<DaubAction> channel) {
        // ActionCallback is an inner class of ActionChannel, so the enclosing channel instance
        // must be named in this qualified super() call.
        channel.super();
        this.activity = activity;
    }


    /**
     * Posted by the same-music branch of onNewAction; sets the activity's play state to true.
     */
    private void onAnimationEnd() {
        activity.updatePlayState(true);
    }

    @Override
    public void refreshUndoRedoState(boolean canUndo, boolean canRedo, boolean animControlVisible) {
        // Any undo/redo state change marks the daub as modified, even when both stacks end up
        // empty. The button images follow the channel's own canUndo/canRedo, not the parameters.
        activity.isDaubModified = true;
        if (activity.daubActionChannel.canUndo()) {
            activity.undoButton.setImageResource(R.drawable.meitu_magicphoto__daub_undo);
        } else {
            activity.undoButton.setImageResource(R.drawable.meitu_magicphoto__daub_undo_dark);
        }
        if (activity.daubActionChannel.canRedo()) {
            activity.redoButton.setImageResource(R.drawable.meitu_magicphoto__daub_redo);
        } else {
            activity.redoButton.setImageResource(R.drawable.meitu_magicphoto__daub_redo_dark);
        }

        // The play view, speed layout and progress bar show only when controls are not hidden and
        // the history has a visible stroke; for example, with shouldHideControls() true they hide
        // whatever the history holds, and the speed bar is disabled.
        boolean hasVisibleMask = !activity.shouldHideControls() && DaubAction.hasVisibleStroke(activity.daubActionChannel.getActions());

        if (hasVisibleMask) {
            ViewAnimUtils.setVisible(activity.animationPlayView);
            ViewAnimUtils.setVisible(activity.speedLayout);
            ViewAnimUtils.setVisible(activity.progressSeekBar);
            activity.speedSeekBar.setEnabled(true);
        } else {
            ViewAnimUtils.setInvisible(activity.animationPlayView);
            ViewAnimUtils.setInvisible(activity.speedLayout);
            ViewAnimUtils.setInvisible(activity.progressSeekBar);
            activity.speedSeekBar.setEnabled(false);
        }
    }

    @Override
    public void onNewAction(@NonNull DaubAction action) {
        // Branches that play pass the channel's full action list, not just the single action.
        switch (action.type) {
            case 2: // eraser
                // A false return from play resets progress to 0; the other branches ignore the
                // return value.
                if (!activity.animationPlayer.play(activity.daubActionChannel.getActions())) {
                    activity.progressSeekBar.setProgress(0);
                }

                break;
            // Same-music playback happens at most once per activity. It needs a same-effect
            // session with both a material and music, and isSameMusicPlayed then sends later path
            // actions to plain play.
            case 0: // animation path
                //播放同款音乐
                if (!activity.isSameMusicPlayed && activity.isSameEffect && (activity.sameEffectMaterial != null) && (activity.sameMusic != null)) {
                    PugLog.recordLevel1("IMGMagicPhotoActivity", "onNew DaubAction-Animation : 是同款效果且有同款音乐");
                    activity.animationPlayer.playWithMusic(activity.daubActionChannel.getActions(), activity.sameMusic);
                    activity.isSameMusicPlayed = true;
                    // Posted through ActivityUtils.runOnActivity so onAnimationEnd, and its
                    // updatePlayState(true), runs against the activity.
                    ActivityUtils.runOnActivity(activity, () -> onAnimationEnd());
                } else {//不是同款效果或没同款音乐
                    PugLog.recordLevel1("IMGMagicPhotoActivity", "onNew DaubAction-Animation : 不是同款效果或没同款音乐");
                    activity.animationPlayer.play(activity.daubActionChannel.getActions());
                }
                // Reported for every new animation path, with or without music.
                EventReporter.onEvent("mh_paintmode_dhlj_use");
                break;
            case 1: // protect pen
                // Flags are recomputed over the whole history before play, so the player gets the
                // updated list.
                DaubAction.updateMaskFlags(activity.daubActionChannel.getActions());
                activity.animationPlayer.play(activity.daubActionChannel.getActions());
                // closed is a nullable Boolean. The path is redrawn only for an explicit false;
                // null skips it.
                if (action.closed != null && !action.closed) {
                    activity.daubView.redrawAll();
                }
                EventReporter.onEvent("mh_paintmode_protectpen_use");
                break;
            case 3: // speed
                // New speed actions apply action.strength; undo applies action.speed instead.
                activity.animationPlayer.setSpeed(action.strength);
                EventReporter.onEvent("mh_paintmode_speed");
                break;
            default:
                break;
        }
    }

    @Override
    public void onUndoAction(@NonNull DaubAction action) {
        switch (action.type) {
            case 0: // animation path
                // Undo of a path redraws the whole daub view before replaying the remaining
                // actions.
                activity.daubView.redrawAll();
                activity.showTip(R.string.magic_photo_edit_daub_animation_path_undo);
                if (!activity.animationPlayer.play(activity.daubActionChannel.getActions())) {
                    activity.progressSeekBar.setProgress(0);
                }
                break;
            case 2: // eraser
                // Eraser undo uses replayDaubActions, while eraser redo reports the wipe and calls
                // redrawAll.
                activity.daubView.replayDaubActions();
                activity.showTip(R.string.magic_photo_edit_daub_eraser_undo);
                boolean isVisibleMaskAfterUndo = !activity.shouldHideControls() && DaubAction.hasVisibleStroke(activity.daubActionChannel.getActions());
                if (isVisibleMaskAfterUndo) {
                    ViewAnimUtils.setVisible(activity.animationPlayView);
                    ViewAnimUtils.setVisible(activity.speedLayout);
                    ViewAnimUtils.setVisible(activity.progressSeekBar);
                    activity.speedSeekBar.setEnabled(true);
                } else {
                    ViewAnimUtils.setInvisible(activity.animationPlayView);
                    ViewAnimUtils.setInvisible(activity.speedLayout);
                    ViewAnimUtils.setInvisible(activity.progressSeekBar);
                    activity.speedSeekBar.setEnabled(false);
                    // Unlike refreshUndoRedoState, the hidden branch here also resets progress to
                    // 0.
                    activity.progressSeekBar.setProgress(0);
                }
                // Played without checking the result, after the controls are updated.
                activity.animationPlayer.play(activity.daubActionChannel.getActions());
                break;
            case 1: // protect pen
                DaubAction.updateMaskFlags(activity.daubActionChannel.getActions());
                activity.daubView.redrawAll();
                activity.animationPlayer.play(activity.daubActionChannel.getActions());

                //撤销操作
                if (action.closed != null) {
                    // Undo of closed=true deselects the protect-pen button and shows the undo tip.
                    // Undo of closed=false selects it and shows the redo tip. Null leaves the
                    // selection as it was.
                    if (action.closed) {//从真变假
                        activity.protectPenButton.setSelected(false);
                        activity.showTip(R.string.magic_photo_edit_daub_protect_pen_undo);
                    } else {//从假变真,跟重做一致
                        activity.protectPenButton.setSelected(true);
                        activity.showTip(R.string.magic_photo_edit_daub_protect_pen_redo);
                    }
                } else {
                    activity.showTip(R.string.magic_photo_edit_daub_protect_pen_undo);
                }
                break;
            case 3: // speed
                // Undo restores action.speed to the seek bar, the tip text and the player; for
                // example, speed 3 sets progress 3 and player speed 3.
                activity.speedSeekBar.setProgress(action.speed);
                String toastText = activity.getString(R.string.magic_photo_edit_daub_speed_undo, action.speed);
                activity.showTipText(toastText);

                activity.animationPlayer.setSpeed(action.speed);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRedoAction(@NonNull DaubAction action) {
        switch (action.type) {
            case 0: // animation path
                activity.daubView.redrawAll();
                activity.showTip(R.string.magic_photo_edit_daub_animation_path_redo);
                if (!activity.animationPlayer.play(activity.daubActionChannel.getActions())) {
                    activity.progressSeekBar.setProgress(0);
                }
                break;
            case 2: // eraser
                // Redo reports the wipe to the daub view, passing true and the action, before
                // redrawing.
                activity.daubView.reportPaintModeWipe(true, action);
                activity.daubView.redrawAll();
                activity.showTip(R.string.magic_photo_edit_daub_eraser_redo);
                boolean isVisibleMaskAfterRedo = !activity.shouldHideControls() && DaubAction.hasVisibleStroke(activity.daubActionChannel.getActions());
                if (isVisibleMaskAfterRedo) {
                    ViewAnimUtils.setVisible(activity.animationPlayView);
                    ViewAnimUtils.setVisible(activity.speedLayout);
                    ViewAnimUtils.setVisible(activity.progressSeekBar);
                    activity.speedSeekBar.setEnabled(true);
                } else {
                    ViewAnimUtils.setInvisible(activity.animationPlayView);
                    ViewAnimUtils.setInvisible(activity.speedLayout);
                    ViewAnimUtils.setInvisible(activity.progressSeekBar);
                    activity.speedSeekBar.setEnabled(false);
                    activity.progressSeekBar.setProgress(0);
                }
                activity.animationPlayer.play(activity.daubActionChannel.getActions());
                break;
            case 1: // protect pen
                DaubAction.updateMaskFlags(activity.daubActionChannel.getActions());
                activity.daubView.redrawAll();
                activity.animationPlayer.play(activity.daubActionChannel.getActions());

                //重做操作
                if (action.closed != null) {
                    // Redo mirrors undo: closed=true selects the button and closed=false deselects
                    // it. Null leaves the selection unchanged and shows the redo tip.
                    if (action.closed) {//真
                        activity.protectPenButton.setSelected(true);
                        activity.showTip(R.string.magic_photo_edit_daub_protect_pen_redo);
                    } else {//假
                        activity.protectPenButton.setSelected(false);
                        activity.showTip(R.string.magic_photo_edit_daub_protect_pen_undo);
                    }
                } else {
                    activity.showTip(R.string.magic_photo_edit_daub_protect_pen_redo);
                }
                break;
            case 3: // speed
                // Redo reapplies action.strength, the same value onNewAction used, and reuses the
                // speed_undo string for its tip.
                activity.speedSeekBar.setProgress(action.strength);
                String toastText = activity.getString(R.string.magic_photo_edit_daub_speed_undo, action.strength);
                activity.showTipText(toastText);

                activity.animationPlayer.setSpeed(action.strength);
                break;
            default:
                break;
        }
    }
}
