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

    public MTMediaPlayer() {
        this(new MediaPlayer());
    }

    private MTMediaPlayer(MediaPlayer player) {
        super(player);
        this.player = player;
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (autoPlay) {
                mp.start();
            }
            if (preparedListener != null) {
                preparedListener.onPrepared(this);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> errorListener != null && errorListener.onError(this, what, extra));
        player.setOnCompletionListener(mp -> {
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
        player.prepareAsync();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        if (prepared) {
            player.pause();
        }
    }

    public void stop() {
        if (prepared) {
            player.stop();
        }
        prepared = false;
    }

    public void release() {
        prepared = false;
        player.release();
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
