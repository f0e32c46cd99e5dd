/*
 * Stand-in for the maker's media player library (not served by any registry): a player over the
 * platform's MediaPlayer that hands itself (a MediaInfo) to its listeners. The native options
 * (setOption) tune the maker's decoder and have no platform counterpart: they are kept, unused.
 * Play states: 0 idle, 1 preparing, 2 prepared, 3 paused, 4 playing, 5 stopped or completed,
 * 6 released; each change is told to the play-state listener.
 */
package com.renvozo.mtplayer;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MTMediaPlayer extends MediaInfo {
    private final MediaPlayer player;
    private final Map<String, Object> options = new HashMap<>();
    private boolean autoPlay;
    private boolean prepared;
    private OnPreparedListener preparedListener;
    private OnErrorListener errorListener;
    private int videoDecoderError;
    private OnCompletionListener completionListener;
    private OnInfoListener infoListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnBufferingUpdateListener bufferingUpdateListener;
    private OnVideoSizeChangedListener videoSizeChangedListener;
    private OnPlayStateChangeListener playStateChangeListener;
    private OnNativeInvokeListener nativeInvokeListener;
    private static int logLevel;
    private int playState;
    private float playbackRate = 1f;
    private boolean hardRealTime;

    public MTMediaPlayer() {
        this(new MediaPlayer());
    }

    private MTMediaPlayer(MediaPlayer player) {
        super(player);
        this.player = player;
        player.setOnPreparedListener(mp -> {
            prepared = true;
            setPlayState(2);
            if (autoPlay) {
                start();
            } else {
                setPlayState(3);
            }
            if (preparedListener != null) {
                preparedListener.onPrepared(this);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            videoDecoderError = extra;
            return errorListener != null && errorListener.onError(this, what, extra);
        });
        player.setOnCompletionListener(mp -> {
            setPlayState(5);
            if (completionListener != null) {
                completionListener.onCompletion(this);
            }
        });
        player.setOnInfoListener((mp, what, extra) -> infoListener != null && infoListener.onInfo(this, what, extra));
        player.setOnSeekCompleteListener(mp -> {
            if (seekCompleteListener != null) {
                seekCompleteListener.onSeekComplete(this, false);
            }
        });
        player.setOnBufferingUpdateListener((mp, percent) -> {
            if (bufferingUpdateListener != null) {
                bufferingUpdateListener.onBufferingUpdate(this, percent);
            }
        });
    }

    private void setPlayState(int state) {
        if (playState != state) {
            playState = state;
            if (playStateChangeListener != null) {
                playStateChangeListener.onPlayStateChanged(state);
            }
        }
    }

    public int getPlayState() {
        return playState;
    }

    /** The level of the decoder's log, shared by every player. */
    public static void native_setLogLevel(int level) {
        logLevel = level;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
        player.setOnVideoSizeChangedListener(listener == null ? null
                : (mp, width, height) -> listener.onVideoSizeChanged(this, width, height, 1, 1));
    }

    public void setOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        playStateChangeListener = listener;
    }

    /** The platform decoder makes no native calls back, so this listener is kept and never told. */
    public void setOnNativeInvokeListener(OnNativeInvokeListener listener) {
        nativeInvokeListener = listener;
    }

    public int getVideoWidth() {
        return prepared ? player.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return prepared ? player.getVideoHeight() : 0;
    }

    /** The platform player reports square samples. */
    public int getVideoSarNum() {
        return 1;
    }

    public int getVideoSarDen() {
        return 1;
    }

    /** 0: the platform's decoder (no software or hardware choice is made here). */
    /** The detail code (extra) of the last playback error, 0 before any. */
    public int getVideoDecoderError() {
        return videoDecoderError;
    }

    public int getVideoDecoder() {
        return 0;
    }

    public void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
    }

    public void setScreenOnWhilePlaying(boolean screenOn, SurfaceHolder holder) {
        player.setDisplay(holder);
        player.setScreenOnWhilePlaying(screenOn);
    }

    /** Kept for the decoder's low-latency mode, which the platform player doesn't have. */
    public void setHardRealTime(boolean enable) {
        hardRealTime = enable;
    }

    /** Applied when playing starts. */
    public void setPlaybackRate(float rate) {
        playbackRate = rate;
        if (player.isPlaying() && rate != 1f) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(rate));
        }
    }

    /** The platform player redraws its surface itself: nothing to ask for. */
    public void requestForceRefresh() {
    }

    public void reset() {
        prepared = false;
        player.reset();
        setPlayState(0);
    }

    /** seekToFrame: to the exact frame rather than the key frame before it. */
    public void seekTo(long positionMs, boolean seekToFrame) {
        player.seekTo(positionMs, seekToFrame ? MediaPlayer.SEEK_CLOSEST : MediaPlayer.SEEK_PREVIOUS_SYNC);
    }

    /** Starts playing as soon as the source is prepared. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setDataSource(String path) {
        try {
            player.setDataSource(path);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    /** Audio only: the platform player decodes no picture without a surface. */
    public void setVideoDisable(boolean disable) {
        options.put("video-disable", disable);
    }

    public void setAudioVolume(float volume) {
        player.setVolume(volume, volume);
    }

    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    public void prepareAsync() {
        prepared = false;
        setPlayState(1);
        player.prepareAsync();
    }

    public void start() {
        if (playbackRate != 1f) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(playbackRate));
        }
        player.start();
        setPlayState(4);
    }

    public void pause() {
        if (prepared) {
            player.pause();
            setPlayState(3);
        }
    }

    public void stop() {
        if (prepared) {
            player.stop();
        }
        prepared = false;
        setPlayState(5);
    }

    public void release() {
        prepared = false;
        player.release();
        setPlayState(6);
    }

    public void seekTo(long positionMs) {
        player.seekTo((int) positionMs);
    }

    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    @Override
    public long getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingUpdateListener = listener;
    }

    /** A container tag of the playing file; the native tag reader is not here, so none is read. */
    public String getMetadata(int stream, String key) {
        return null;
    }
}
