/*
 * Stand-in for the maker's media player library (not served by any registry): the base of the
 * app's own players, a MediaInfo that plays through a player of its own rather than a platform
 * MediaPlayer handed in. It keeps the listeners the app sets and tells them what its player
 * reports (the notify* calls of the subclass).
 */
package com.renvozo.mtplayer;

import android.os.Bundle;

public abstract class BasePlayer extends MediaInfo {

    private OnPreparedListener preparedListener;
    private OnBufferingUpdateListener bufferingUpdateListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnCompletionListener completionListener;
    private OnInfoListener infoListener;
    private OnErrorListener errorListener;
    private OnVideoSizeChangedListener videoSizeChangedListener;
    private OnPlayStateChangeListener playStateChangeListener;
    private OnNativeInvokeListener nativeInvokeListener;

    protected BasePlayer() {
        super(null);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    public void setOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        playStateChangeListener = listener;
    }

    public void setOnNativeInvokeListener(OnNativeInvokeListener listener) {
        nativeInvokeListener = listener;
    }

    /** Drops every listener, so a released player tells nobody anything. */
    public void resetListeners() {
        preparedListener = null;
        bufferingUpdateListener = null;
        seekCompleteListener = null;
        completionListener = null;
        infoListener = null;
        errorListener = null;
        videoSizeChangedListener = null;
        playStateChangeListener = null;
        nativeInvokeListener = null;
    }

    protected final void notifyonPrepared() {
        if (preparedListener != null) {
            preparedListener.onPrepared(this);
        }
    }

    protected final void notifyOnBufferingUpdate(int percent) {
        if (bufferingUpdateListener != null) {
            bufferingUpdateListener.onBufferingUpdate(this, percent);
        }
    }

    /** seekOk 1 when the seek finished normally. */
    protected final void notifyOnSeekComplete(int seekOk) {
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete(this, seekOk == 1);
        }
    }

    protected final boolean notifyOnCompletion() {
        return completionListener != null && completionListener.onCompletion(this);
    }

    protected final boolean notifyOnInfo(int what, int extra) {
        return infoListener != null && infoListener.onInfo(this, what, extra);
    }

    protected final boolean notifyOnError(int what, int extra) {
        return errorListener != null && errorListener.onError(this, what, extra);
    }

    protected final void notifyOnVideoSizeChanged(int width, int height, int sarNum, int sarDen) {
        if (videoSizeChangedListener != null) {
            videoSizeChangedListener.onVideoSizeChanged(this, width, height, sarNum, sarDen);
        }
    }

    protected final void notifyOnPlayStateChange(int state) {
        if (playStateChangeListener != null) {
            playStateChangeListener.onPlayStateChanged(state);
        }
    }

    protected final boolean notifyOnNativeInvoked(int what, Bundle args) {
        return nativeInvokeListener != null && nativeInvokeListener.onNativeInvoke(what, args);
    }
}
