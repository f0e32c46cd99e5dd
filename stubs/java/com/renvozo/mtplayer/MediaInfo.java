/*
 * Stand-in for the maker's media player library (not served by any registry): the player object
 * that its callbacks hand on, here over the platform's MediaPlayer, with the listener types that
 * the app's code implements.
 */
package com.renvozo.mtplayer;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;

public class MediaInfo {

    public interface OnInfoListener {
        boolean onInfo(MediaInfo mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaInfo mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaInfo mp, int what, int extra);
    }

    /** Returns whether the completion was handled. */
    public interface OnCompletionListener {
        boolean onCompletion(MediaInfo mp);
    }

    /** percent 0..99 while buffering, 100 once enough is buffered. */
    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaInfo mp, int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaInfo mp, boolean isExceptionFinished);
    }

    /** What a feed's player hands the page when its video is ready, or fails. */
    public interface PlayerListener extends OnPreparedListener, OnErrorListener {
    }

    private final MediaPlayer player;

    public MediaInfo(MediaPlayer player) {
        this.player = player;
    }

    public long getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    public long getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    /**
     * State codes: 0 idle, 1 preparing, 2 prepared, 3 paused, 4 playing, 5 stopped, 6 ended
     * (released or failed).
     */
    public interface OnPlayStateChangeListener {
        void onPlayStateChanged(int state);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaInfo mp, int width, int height, int sarNum, int sarDen);
    }

    /** Calls from the native layer (none here: the platform player has no such layer). */
    public interface OnNativeInvokeListener {
        boolean onNativeInvoke(int what, Bundle args);
    }

    /** A player's own listener for the end of its source. */
    public interface OnPlayerListener extends OnCompletionListener {
    }

    public void start() {
        if (player != null) {
            player.start();
        }
    }

    public void setDisplay(SurfaceHolder holder) {
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    public void setSurface(Surface surface) {
        if (player != null) {
            player.setSurface(surface);
        }
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (player != null) {
            player.setScreenOnWhilePlaying(screenOn);
        }
    }

    /** The holder's surface keeps the screen on while playing (the platform does it this way). */
    public void setScreenOnWhilePlaying(boolean screenOn, SurfaceHolder holder) {
        if (holder != null) {
            holder.setKeepScreenOn(screenOn);
        }
        setScreenOnWhilePlaying(screenOn);
    }
}
