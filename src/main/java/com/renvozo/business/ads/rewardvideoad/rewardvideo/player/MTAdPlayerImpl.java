/*
 * Wraps a VideoView made here; the caller adds it to a layout through getView. start posts a task
 * on the main looper, and pause, completion and release remove it. The MediaPlayer is captured
 * once the video is prepared, so the chosen volume is applied then and on every later setVolume.
 * State changes reach the callback as 1 on start and 0 on pause or end.
 */
package com.renvozo.business.ads.rewardvideoad.rewardvideo.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import com.renvozo.business.ads.rewardvideoad.rewardvideo.view.MTRewardPlayerView;

/**
 * The rewarded video's player over the platform's VideoView: plays the ad's video, tells the
 * callback the time left once a second while playing, and when the video ends.
 */
public class MTAdPlayerImpl {
    private static final long PROGRESS_INTERVAL = 1000L;

    private final VideoView videoView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private MTRewardPlayerView.PlayerCallback callback;
    private boolean mute;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // The task reschedules itself even while paused or with no callback; only
            // removeCallbacks stops it.
            if (callback != null && videoView.isPlaying()) {
                // Time left in ms, clamped at 0: duration 30000 and position 12500 give 17500.
                long left = Math.max(0, videoView.getDuration() - videoView.getCurrentPosition());
                callback.onProgress(left, mute);
            }
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public MTAdPlayerImpl(Context context, AttributeSet attrs) {
        videoView = new VideoView(context, attrs);
        videoView.setOnPreparedListener(mp -> {
            mediaPlayer = mp;
            // A volume set before preparation had no player to act on, so it is applied here.
            applyVolume();
        });
        videoView.setOnCompletionListener(mp -> {
            handler.removeCallbacks(progressTask);
            if (callback != null) {
                callback.onStateChanged(0);
                callback.onCompleted();
            }
        });
    }

    public View getView() {
        return videoView;
    }

    public void registerCallback(MTRewardPlayerView.PlayerCallback callback) {
        this.callback = callback;
    }

    public void setSourcePath(String path) {
        videoView.setVideoPath(path);
    }

    public void setSourceUrl(String url) {
        videoView.setVideoURI(Uri.parse(url));
    }

    public void start() {
        videoView.start();
        // Removing first keeps a single progress loop when start is called again while playing.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
        if (callback != null) {
            callback.onStateChanged(1);
        }
    }

    public void resume() {
        if (!videoView.isPlaying()) {
            start();
        }
    }

    public void pause() {
        videoView.pause();
        handler.removeCallbacks(progressTask);
        if (callback != null) {
            callback.onStateChanged(0);
        }
    }

    public void refresh() {
        videoView.invalidate();
    }

    public void seekTo(long position) {
        // Narrowed to int milliseconds, the type VideoView.seekTo takes.
        videoView.seekTo((int) position);
    }

    public long getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    /** Sound on or off. */
    public void setVolume(boolean enable) {
        mute = !enable;
        applyVolume();
    }

    public void release() {
        handler.removeCallbacks(progressTask);
        videoView.stopPlayback();
        mediaPlayer = null;
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            float volume = mute ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }
}
