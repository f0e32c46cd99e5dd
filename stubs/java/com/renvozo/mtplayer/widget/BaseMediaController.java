/*
 * Stand-in for the player SDK's BaseMediaController (com.renvozo.mtplayer, not served): the base
 * of a play/pause controller over a controller view. It binds the view once a player is attached,
 * shows and hides it, toggles the player, and hands play state and buffering to its subclass.
 */
package com.renvozo.mtplayer.widget;

import android.view.View;

public abstract class BaseMediaController implements MediaController {

    private final View controllerView;
    private MediaController.VideoPlayer player;
    private boolean viewBound;
    private boolean enabled = true;

    public BaseMediaController(View controllerView) {
        this.controllerView = controllerView;
    }

    /** Binds the controller's own views; runs once, when the first player is attached. */
    public void initControllerView(View view) {
    }

    /** Playback started (true) or stopped (false). */
    public void onPlayStateChanged(boolean playing) {
        updatePlayState(playing);
    }

    @Override
    public void updatePlayState(boolean playing) {
    }

    /** Buffering at the given percent. */
    public void showBuffering(int percent) {
    }

    public void hideBuffering() {
    }

    @Override
    public void setMediaPlayer(MediaController.VideoPlayer player) {
        this.player = player;
        if (!viewBound) {
            viewBound = true;
            initControllerView(controllerView);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        controllerView.setEnabled(enabled);
    }

    @Override
    public void setActive(boolean active) {
        setEnabled(active);
    }

    public boolean isShowing() {
        return controllerView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void show() {
        controllerView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        controllerView.setVisibility(View.GONE);
    }

    public void setPlaying(boolean playing) {
        onPlayStateChanged(playing);
    }

    /** The play/pause icons follow the given state without the state change's side effects. */
    public void setPlayIconVisible(boolean playing) {
        updatePlayState(playing);
    }

    /** Buffering below 100 percent shows the buffering state; 100 ends it. */
    public void setBufferingProgress(int percent) {
        if (percent < 100) {
            showBuffering(percent);
        } else {
            hideBuffering();
        }
    }

    @Override
    public void showLoading(int percent) {
        setBufferingProgress(percent);
    }

    @Override
    public void hideLoading() {
        hideBuffering();
    }

    /** Pauses a playing player, else starts it; nothing while disabled or without a player. */
    public void doPauseResume() {
        if (player == null || !enabled) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        setPlaying(player.isPlaying());
    }

    @Override
    public void togglePlayPause() {
        doPauseResume();
    }

    @Override
    public void reset() {
        hideBuffering();
        updatePlayState(false);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        controllerView.setOnTouchListener(listener);
    }
}
