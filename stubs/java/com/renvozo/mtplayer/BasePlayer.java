/*
 * Stand-in for the maker's media player library (not served by any registry): the base of the
 * app's own players, a MediaInfo that plays through a player of its own rather than a platform
 * MediaPlayer handed in. It holds the listeners that the app sets on a player and hands each
 * event on to them (notify*), and declares the surface and start calls that a player implements.
 */
package com.renvozo.mtplayer;

import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;

public abstract class BasePlayer extends MediaInfo {
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnBufferingUpdateListener bufferingUpdateListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnVideoSizeChangedListener videoSizeChangedListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnNativeInvokeListener nativeInvokeListener;
    private OnPlayStateChangeListener playStateChangeListener;

    protected BasePlayer() {
        super(null);
    }

    public abstract void setDisplay(SurfaceHolder holder);

    public abstract void setSurface(Surface surface);

    public abstract void setScreenOnWhilePlaying(boolean screenOn);

    public abstract void setScreenOnWhilePlaying(boolean screenOn, SurfaceHolder holder);

    public abstract void start();

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnNativeInvokeListener(OnNativeInvokeListener listener) {
        nativeInvokeListener = listener;
    }

    public void setOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        playStateChangeListener = listener;
    }

    /** Drops every listener, so that nothing is told after a release. */
    public void resetListeners() {
        preparedListener = null;
        completionListener = null;
        bufferingUpdateListener = null;
        seekCompleteListener = null;
        videoSizeChangedListener = null;
        errorListener = null;
        infoListener = null;
        nativeInvokeListener = null;
        playStateChangeListener = null;
    }

    protected void notifyonPrepared() {
        if (preparedListener != null) {
            preparedListener.onPrepared(this);
        }
    }

    protected boolean notifyOnCompletion() {
        return completionListener != null && completionListener.onCompletion(this);
    }

    protected void notifyOnBufferingUpdate(int percent) {
        if (bufferingUpdateListener != null) {
            bufferingUpdateListener.onBufferingUpdate(this, percent);
        }
    }

    /** ok: 1 when the seek finished normally, 0 when it ended with an exception. */
    protected void notifyOnSeekComplete(int ok) {
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete(this, ok == 0);
        }
    }

    protected void notifyOnVideoSizeChanged(int width, int height, int sarNum, int sarDen) {
        if (videoSizeChangedListener != null) {
            videoSizeChangedListener.onVideoSizeChanged(this, width, height, sarNum, sarDen);
        }
    }

    protected boolean notifyOnError(int what, int extra) {
        return errorListener != null && errorListener.onError(this, what, extra);
    }

    protected boolean notifyOnInfo(int what, int extra) {
        return infoListener != null && infoListener.onInfo(this, what, extra);
    }

    protected boolean notifyOnNativeInvoked(int what, Bundle args) {
        return nativeInvokeListener != null && nativeInvokeListener.onNativeInvoke(what, args);
    }

    protected void notifyOnPlayStateChange(int state) {
        if (playStateChangeListener != null) {
            playStateChangeListener.onPlayStateChanged(state);
        }
    }
}
