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
    private boolean looping;
    private boolean autoPlay;
    private float volume = 1f;
    private int streamType = -1;
    private int renderViewType;
    private String videoPath;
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
            mp.setOnSeekCompleteListener(m -> {
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(new MediaInfo(m), true);
                }
            });
            mp.setOnBufferingUpdateListener((m, percent) -> {
                if (bufferingListener != null) {
                    bufferingListener.onBufferingUpdate(new MediaInfo(m), percent);
                }
            });
            if (preparedListener != null) {
                preparedListener.onPrepared(new MediaInfo(mp));
            }
            if (autoPlay) {
                video.start();
            }
        });
        video.setOnInfoListener((mp, what, extra) -> onInfo(new MediaInfo(mp), what, extra));
        video.setOnErrorListener((mp, what, extra) -> errorListener != null
                && errorListener.onError(new MediaInfo(mp), what, extra));
        video.setOnCompletionListener(mp -> {
            if (completionListener != null) {
                completionListener.onCompletion(new MediaInfo(mp));
            }
        });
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

    public String getVideoPath() {
        return videoPath;
    }

    /** Reopens the source after the view was suspended (the platform view's resume). */
    public void resumePlayback() {
        video.resume();
    }

    public void setVideoPath(String path) {
        videoPath = path;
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
        playStateChanged(4);
    }

    public void pause() {
        video.pause();
        playStateChanged(3);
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

    /** The platform's view seeks to the nearest frame either way; backward is the library's hint. */
    public void seekTo(long position, boolean backward) {
        seekTo(position);
    }

    public void stopPlayback() {
        video.stopPlayback();
        player = null;
        playStateChanged(3);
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

    /** The display size: the picture is laid out at it. */
    public void setDisplaySize(int width, int height) {
        setLayoutSize(width, height);
    }

    /** How the picture fits the view; the platform view keeps the video's aspect, so it is only kept. */
    public void setAspectRatioType(Context context, int type) {
        aspectRatioType = type;
    }

    /** The video's size as the player reports it (sample aspect aside). */
    public void onVideoSizeChanged(MediaInfo mp, int width, int height, int sarNum, int sarDen) {
        videoWidth = width;
        videoHeight = height;
    }

    public void release() {
        stopPlayback();
    }

    private int aspectRatioType;
    private MediaInfo.OnSeekCompleteListener seekCompleteListener;
    private MediaInfo.OnErrorListener errorListener;
    private MediaInfo.OnBufferingUpdateListener bufferingListener;
    private MediaInfo.OnPlayStateChangeListener playStateListener;
    private int videoDecoder;
    private int layoutMode;
    private MediaInfo.OnCompletionListener completionListener;
    private final PlayerConfig decoderConfig = new PlayerConfig();

    public void setOnCompletionListener(MediaInfo.OnCompletionListener listener) {
        completionListener = listener;
    }

    /** A copy of the decoder settings, to change and hand back with setDecoderConfigCopyFrom. */
    public PlayerConfig getDecoderConfigCopy() {
        return new PlayerConfig().merge(decoderConfig);
    }

    public void setDecoderConfigCopyFrom(PlayerConfig config) {
        decoderConfig.merge(config);
    }

    /** Keeps the screen on while this view is shown. */
    public void setScreenOnWhilePlaying(boolean screenOn) {
        setKeepScreenOn(screenOn);
    }

    /** The platform player picks its own decoder: the requested one is kept to be read back. */
    public void initPlayer(Context context, int decoder, boolean reuse) {
        videoDecoder = decoder;
    }

    public int getVideoDecoder() {
        return videoDecoder;
    }

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    public long getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    /** Hands the controller a player view of this one. */
    public void setMediaController(MediaController controller) {
        controller.setMediaPlayer(new MediaController.VideoPlayer() {
            @Override
            public boolean isPlaying() {
                return MTVideoView.this.isPlaying();
            }

            @Override
            public long getCurrentPosition() {
                return MTVideoView.this.getCurrentPosition();
            }

            @Override
            public long getDuration() {
                return MTVideoView.this.getDuration();
            }

            @Override
            public int getLayoutMode() {
                return layoutMode;
            }

            @Override
            public void setLayoutMode(int mode) {
                layoutMode = mode;
            }

            @Override
            public boolean pause() {
                MTVideoView.this.pause();
                return true;
            }

            @Override
            public void seekTo(long position) {
                MTVideoView.this.seekTo(position);
            }

            @Override
            public void start() {
                MTVideoView.this.start();
            }
        });
    }

    public void setOnSeekCompleteListener(MediaInfo.OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    public void setOnErrorListener(MediaInfo.OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnBufferingProgressListener(MediaInfo.OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    /** State 4 when playback starts, 3 when it pauses or stops. */
    public void setOnPlayStateChangeListener(MediaInfo.OnPlayStateChangeListener listener) {
        playStateListener = listener;
    }

    private void playStateChanged(int state) {
        if (playStateListener != null) {
            playStateListener.onPlayStateChanged(state);
        }
    }
}
