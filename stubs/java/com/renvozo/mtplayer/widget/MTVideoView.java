/*
 * Stand-in for the maker's video player view (its player library is not served by any registry):
 * a frame that plays one file through the platform's VideoView, with the calls that the app makes.
 * Info from the player reaches onInfo, which subclasses may override, then the info listener.
 */
package com.renvozo.mtplayer.widget;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.renvozo.mtplayer.MediaInfo;
import com.renvozo.mtplayer.PlayerConfig;

public class MTVideoView extends FrameLayout implements MediaInfo.OnInfoListener {

    private final VideoView video;
    private MediaPlayer player;
    private MediaInfo.OnInfoListener infoListener;
    private MediaInfo.OnPreparedListener preparedListener;
    private MediaInfo.OnCompletionListener completionListener;
    private MediaInfo.OnErrorListener errorListener;
    private final PlayerConfig decoderConfig = new PlayerConfig();
    private int layoutMode;
    private boolean looping;
    private boolean autoPlay;
    private float volume = 1f;
    private int streamType = -1;
    private int renderViewType;
    private int videoWidth;
    private int videoHeight;

    public MTVideoView(Context context) {
        this(context, null);
    }

    public MTVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        video = new VideoView(context);
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        video.setOnPreparedListener(mp -> {
            player = mp;
            mp.setLooping(looping);
            mp.setVolume(volume, volume);
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            if (preparedListener != null) {
                preparedListener.onPrepared(new MediaInfo(mp));
            }
            if (autoPlay) {
                video.start();
            }
        });
        video.setOnInfoListener((mp, what, extra) -> onInfo(new MediaInfo(mp), what, extra));
        video.setOnCompletionListener(mp -> {
            if (completionListener != null) {
                completionListener.onCompletion(new MediaInfo(mp));
            }
        });
        video.setOnErrorListener((mp, what, extra) -> errorListener != null && errorListener.onError(new MediaInfo(mp), what, extra));
    }

    public void setOnCompletionListener(MediaInfo.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(MediaInfo.OnErrorListener listener) {
        errorListener = listener;
    }

    /** How the picture fits the frame (0: fit inside, 1: fill); the platform view always fits. */
    public void setLayoutMode(int mode) {
        layoutMode = mode;
    }

    /** A copy of the decoder settings, to change and hand back with setDecoderConfigCopyFrom. */
    public PlayerConfig getDecoderConfigCopy() {
        return new PlayerConfig().merge(decoderConfig);
    }

    public void setDecoderConfigCopyFrom(PlayerConfig config) {
        decoderConfig.merge(config);
    }

    @Override
    public boolean onInfo(MediaInfo info, int what, int extra) {
        return infoListener != null && infoListener.onInfo(info, what, extra);
    }

    public void setOnInfoListener(MediaInfo.OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnPreparedListener(MediaInfo.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setVideoPath(String path) {
        if (streamType >= 0) {
            video.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(streamType).build());
        }
        video.setVideoPath(path);
    }

    /** The aspect ratio of the video's samples is left out of the layout (the frame fits it). */
    public void setIgnoreVideoSAR(boolean ignore) {
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (player != null) {
            player.setLooping(looping);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setAudioVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    public int getRenderViewType() {
        return renderViewType;
    }

    public void setRenderViewType(Context context, int type) {
        renderViewType = type;
    }

    public void start() {
        video.start();
    }

    public void pause() {
        video.pause();
    }

    public boolean isPlaying() {
        return video.isPlaying();
    }

    public long getCurrentPosition() {
        return video.getCurrentPosition();
    }

    public void seekTo(long position) {
        video.seekTo((int) position);
    }

    public void stopPlayback() {
        video.stopPlayback();
        player = null;
    }

    /** Mirrors the picture horizontally and/or vertically. */
    public void setVideoFlip(boolean horizontal, boolean vertical) {
        video.setScaleX(horizontal ? -1f : 1f);
        video.setScaleY(vertical ? -1f : 1f);
    }

    /** Turns the picture by degrees. */
    public void setVideoRotation(int degrees) {
        video.setRotation(degrees);
    }

    public int getVideoWith() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setLayoutSize(int width, int height) {
        LayoutParams lp = (LayoutParams) video.getLayoutParams();
        lp.width = width;
        lp.height = height;
        video.setLayoutParams(lp);
    }
}
