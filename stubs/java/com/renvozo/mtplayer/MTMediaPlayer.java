/*
 * Stand-in for the maker's media player library (not served by any registry): a player over the
 * platform's MediaPlayer that hands itself (a MediaInfo) to its listeners. The native options
 * (setOption) tune the maker's decoder and have no platform counterpart: they are kept, unused.
 */
package com.renvozo.mtplayer;

import android.media.MediaPlayer;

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
    private OnCompletionListener completionListener;
    private OnInfoListener infoListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnBufferingUpdateListener bufferingUpdateListener;
    private OnVideoSizeChangedListener videoSizeChangedListener;
    private OnPlayStateChangeListener playStateChangeListener;
    private OnNativeInvokeListener nativeInvokeListener;
    /** See {@link MediaInfo.OnPlayStateChangeListener} for the codes. */
    private int playState;
    private int videoDecoderError;
    private float playbackRate = 1f;
    private static int logLevel;

    public MTMediaPlayer() {
        this(new MediaPlayer());
    }

    private MTMediaPlayer(MediaPlayer player) {
        super(player);
        this.player = player;
        player.setOnPreparedListener(mp -> {
            prepared = true;
            changeState(2);
            applyPlaybackRate();
            if (autoPlay) {
                mp.start();
                changeState(4);
            }
            if (preparedListener != null) {
                preparedListener.onPrepared(this);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            videoDecoderError = extra;
            changeState(6);
            return errorListener != null && errorListener.onError(this, what, extra);
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (videoSizeChangedListener != null) {
                videoSizeChangedListener.onVideoSizeChanged(this, width, height, 1, 1);
            }
        });
        player.setOnCompletionListener(mp -> {
            changeState(3);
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
        changeState(1);
        player.prepareAsync();
    }

    public void start() {
        player.start();
        changeState(4);
    }

    public void pause() {
        if (prepared) {
            player.pause();
            changeState(3);
        }
    }

    public void stop() {
        if (prepared) {
            player.stop();
        }
        prepared = false;
        changeState(5);
    }

    public void release() {
        prepared = false;
        player.release();
        changeState(6);
    }

    /** Back to idle, keeping the listeners; a source must be set and prepared again. */
    public void reset() {
        prepared = false;
        player.reset();
        changeState(0);
    }

    public void seekTo(long positionMs) {
        player.seekTo((int) positionMs);
    }

    /**
     * seekToFrame asks for the exact frame rather than the key frame before it; the platform
     * player seeks to the nearest position it can either way.
     */
    public void seekTo(long positionMs, boolean seekToFrame) {
        seekTo(positionMs);
    }

    public int getPlayState() {
        return playState;
    }

    private void changeState(int state) {
        if (state != playState) {
            playState = state;
            if (playStateChangeListener != null) {
                playStateChangeListener.onPlayStateChanged(state);
            }
        }
    }

    public int getVideoWidth() {
        return prepared ? player.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return prepared ? player.getVideoHeight() : 0;
    }

    /** The platform player reports square pixels only. */
    public int getVideoSarNum() {
        return 1;
    }

    public int getVideoSarDen() {
        return 1;
    }

    /** 1 when the hardware decoder was asked for (option mediacodec-avc), 0 for software. */
    public int getVideoDecoder() {
        return Long.valueOf(1L).equals(options.get("4:mediacodec-avc")) ? 1 : 0;
    }

    /** The detail code (extra) of the last playback error, 0 before any. */
    public int getVideoDecoderError() {
        return videoDecoderError;
    }

    public void setPlaybackRate(float rate) {
        playbackRate = rate;
        applyPlaybackRate();
    }

    private void applyPlaybackRate() {
        if (prepared && android.os.Build.VERSION.SDK_INT >= 23) {
            try {
                player.setPlaybackParams(player.getPlaybackParams().setSpeed(playbackRate));
            } catch (IllegalStateException | IllegalArgumentException e) {
                // The platform refuses a speed in this state; the next prepare applies it.
            }
        }
    }

    /** Real-time streams skip buffering in the maker's decoder: kept with the other options. */
    public void setHardRealTime(boolean enable) {
        options.put("hard-real-time", enable);
    }

    /** The platform player redraws its surface by itself; there is no frame to push again. */
    public void requestForceRefresh() {
    }

    public static void native_setLogLevel(int level) {
        logLevel = level;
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
