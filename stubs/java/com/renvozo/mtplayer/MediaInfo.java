/*
 * Stand-in for the maker's media player library (not served by any registry): the player object
 * that its callbacks hand on, here over the platform's MediaPlayer, with the listener types that
 * the app's code implements.
 */
package com.renvozo.mtplayer;

import android.media.MediaPlayer;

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

    public interface OnPlayStateChangeListener {
        void onPlayStateChanged(int state);
    }

    /** The decoded picture's size and its sample aspect ratio (sarNum / sarDen). */
    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaInfo mp, int width, int height, int sarNum, int sarDen);
    }

    /** A call from inside the decoder (what, with its arguments); returns whether it was handled. */
    public interface OnNativeInvokeListener {
        boolean onNativeInvoke(int what, android.os.Bundle args);
    }

    /** What a player tells its owner when playing ends. */
    public interface OnPlayerListener extends OnCompletionListener {
    }
}
