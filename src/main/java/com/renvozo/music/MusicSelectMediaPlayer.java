/*
 * Plays a single audio URL for previewing, wrapping MTMediaPlayer with audio focus handling,
 * buffering state and periodic progress reports. load tears down any previous player and builds a
 * new one that prepares asynchronously and auto-plays. The inner PlayerListener receives the
 * player's events, updates the shared state and loading flags and then notifies the
 * PlayerCallback. Audio focus is requested when playback starts and abandoned on pause,
 * completion, reset or when setFocusPaused turns it off. A PlayerHandler drives 100 ms progress
 * ticks and handler-raised errors, and discarded players are released on a background executor.
 */
package com.renvozo.music;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtplayer.MTMediaPlayer;
import com.renvozo.mtplayer.MediaInfo;
import com.renvozo.mtplayer.PlayerConfig;
import com.renvozo.util.MediaPlayerUtil;

import app.async.BackgroundExecutor;
import logging.Logger2;
import toast.ToastUtil;

import java.lang.ref.WeakReference;

public class MusicSelectMediaPlayer {
    private static final String TAG = MusicMediaPlayer.class.getSimpleName();
    private PlayerListener listener = new PlayerListener();
    private PlayerCallback callback = null;
    /**
     * True while buffering is below 100 percent; while set, getPlayState reports LOADING whatever
     * the state field holds.
     */
    private boolean loading = false;
    private MediaPlayState state = MediaPlayState.NONE;
    private MTMediaPlayer player;
    private PlayerConfig playerOptions;

    public interface PlayerCallback {
        void onPrepared();

        void onPrepareStart();

        void onError();

        void onCompletion();

        void onBufferingStart();

        void onBufferingEnd();
    }

    public interface ProgressListener {
        void onProgress(long position);
    }

    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * created this object.
     */
    private PlayerHandler handler = new PlayerHandler(this);

    private String dataSource;

    private float volume = 0.5f;
    private boolean seeking;

    private boolean focusPaused = false;
    private AudioManager audioManager = (AudioManager) BaseApplication.getApplication().getSystemService(Context.AUDIO_SERVICE);
    private AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> onAudioFocusChange(focusChange);
    private ProgressListener progressListener;

    /**
     * Called whenever playback starts: it restarts progress ticks after 100 ms when a listener is
     * set, then requests transient music focus, or abandons focus instead when setFocusPaused
     * turned it off.
     */
    private void requestOrAbandonFocus() {
        if (progressListener != null) {
            handler.removeMessages(PlayerHandler.MSG_PROGRESS);
            handler.sendEmptyMessageDelayed(PlayerHandler.MSG_PROGRESS, 100);
        }
        if (focusPaused) {
            audioManager.abandonAudioFocus(focusListener);
        } else {
            audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    static final class PlayerHandler extends Handler {
        static final int MSG_RELEASE = 5;
        static final int MSG_NOTIFY_ERROR = 0;
        static final int MSG_PROGRESS = 6;

        /**
         * A weak reference keeps queued messages from holding the player object alive; messages
         * arriving after it is collected are dropped.
         */
        private final WeakReference<MusicSelectMediaPlayer> playerRef;

        public PlayerHandler(MusicSelectMediaPlayer ref) {
            super();
            playerRef = new WeakReference<>(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            MusicSelectMediaPlayer player = playerRef.get();
            if (player == null) {
                return;
            }
            switch (msg.what) {
                // Both codes go through onError, which shows the network toast for 400 and 888400
                // and resets the player.
                case MSG_NOTIFY_ERROR:
                    player.notifyError(400);
                    break;
                case MSG_RELEASE:
                    player.notifyError(888400);
                    break;
                case MSG_PROGRESS:
                    player.reportProgress();
                    break;
            }

        }
    }

    /**
     * Holds the discarded player so reset can clear its field at once while release runs on a
     * background thread.
     */
    private class ReleaseTask {
        private MTMediaPlayer player;

        ReleaseTask(MTMediaPlayer player) {
            this.player = player;
        }

        public void release() {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ReleaseTask.this.getOuter().releasePlayer(player);
                }
            });
        }

        final MusicSelectMediaPlayer getOuter() {
            return MusicSelectMediaPlayer.this;
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setAudioVolume(volume);
        }
    }

    /**
     * load always passes 1, so the first branch applies, with a 50 KB high-water mark and a 150 ms
     * buffering check; the 2 branch only sets the byte mark to 256 KB. Video is disabled in every
     * case, so only audio is played.
     */
    private static void configurePlayer(MTMediaPlayer player, PlayerConfig options, int from) {
        player.setOption(4, "tcp-http-info", "0");
        player.setOption(4, "decoder-config-flags", options.getDecoderConfigFlags());
        if (1 == from) {
            player.setOption(1, "fpsprobesize", 0L);
            player.setOption(4, "realtime-stream", 1L);

            player.setOption(4, "first-high-water-mark-ms", 0L);
            player.setOption(4, "next-high-water-mark-ms", 0L);
            player.setOption(4, "last-high-water-mark-ms", 0L);
            player.setOption(4, "high-water-mark-in-bytes", 50 * 1024L);
            player.setOption(4, "buffering-check-per-ms", 150L);
            player.setOption(4, "buffer-progress-frames", 5L);
        } else if (2 == from) {

            player.setOption(4, "first-high-water-mark-ms", 0L);
            player.setOption(4, "next-high-water-mark-ms", 0L);
            player.setOption(4, "last-high-water-mark-ms", 0L);
            player.setOption(4, "high-water-mark-in-bytes", 256 * 1024L);
        }
        player.setVideoDisable(true);
    }

    public void play() {
        if (player == null) {
            return;
        }
        // The previous state is restored if start throws, so a failed start does not leave the
        // state at PLAY.
        MediaPlayState stateOld = state;
        state = MediaPlayState.PLAY;
        try {
            player.start();
            requestOrAbandonFocus();
        } catch (IllegalStateException e) {
            state = stateOld;
            e.printStackTrace();
        }
    }

    private void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // Loss, transient loss and 0 pause playback; a later gain does nothing, so playback
            // stays paused until play is called again.
            case 0:
                if (isPlaying()) {
                    pause();
                }
                break;
            default:
                break;
        }
    }

    public long getPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    public MediaPlayState getPlayState() {
        return loading ? MediaPlayState.LOADING : state;
    }

    public String getDataSource() {
        return dataSource;
    }

    public enum MediaPlayState {
        NONE, PREPARE, PLAY, PAUSE, LOADING
    }

    public boolean isPlaying() {
        try {
            return player != null && player.isPlaying();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean pause() {
        // Focus is abandoned before the checks, so even a call that returns false releases it.
        audioManager.abandonAudioFocus(focusListener);
        if (player == null || state == MediaPlayState.NONE) {
            return false;
        }
        MediaPlayState stateOld = state;
        state = MediaPlayState.PAUSE;
        try {
            player.pause();
        } catch (IllegalStateException e) {
            state = stateOld;
            e.printStackTrace();
        }
        // Returns true whenever a player exists and the state is not NONE, even if pause threw and
        // the old state was restored.
        return true;
    }

    public void load(String url, boolean isLoop, PlayerCallback callback) {
        // The options are built once and reused by every later load.
        if (playerOptions == null) {
            playerOptions = new PlayerConfig();
            MediaPlayerUtil.configurePlayerOptions(playerOptions);
        }

        try {
            // reset releases the previous player and clears state first, so only one player is
            // held at a time.
            reset();
            this.callback = callback;
            this.dataSource = url;
            this.state = MediaPlayState.NONE;
            player = new MTMediaPlayer();
            configurePlayer(player, playerOptions, 1);
            player.setAutoPlay(true);
            player.setDataSource(dataSource);
            player.setAudioVolume(volume);
            player.setLooping(isLoop);
            player.setOnErrorListener(listener);
            player.setOnPreparedListener(listener);
            player.setOnCompletionListener(listener);
            player.setOnInfoListener(listener);
            player.setOnSeekCompleteListener(listener);
            player.setOnBufferingUpdateListener(listener);
            player.prepareAsync();
            // An exception thrown before this line is printed and leaves the state at NONE.
            state = MediaPlayState.PREPARE;
            if (this.callback != null) {
                this.callback.onPrepareStart();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reset() {
        dataSource = null;
        loading = false;
        state = MediaPlayState.NONE;
        if (player != null) {
            // The player is stopped on the calling thread, released later on a background thread,
            // and the field cleared so calls made meanwhile do nothing.
            player.stop();
            new ReleaseTask(player).release();
            player = null;
        }
        audioManager.abandonAudioFocus(focusListener);
    }

    public void seek(long position) {
        if (player != null) {
            // Cleared again in onSeekComplete.
            seeking = true;
            player.seekTo(position);
        }
    }

    /**
     * Turning focus off abandons it at once; turning it back on requests nothing until the next
     * play or onPrepared.
     */
    public void setFocusPaused(boolean focusPaused) {
        this.focusPaused = focusPaused;
        if (focusPaused) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    public void setProgressListener(ProgressListener l) {
        progressListener = l;
    }

    private void reportProgress() {
        if (progressListener != null) {
            long position = getPosition();
            progressListener.onProgress(position);
            if (isPlaying()) {
                // The delay lands the next tick on the next multiple of 100 ms of playback: at
                // position 1234 the delay is 100 - 34 = 66 ms, reaching about 1300. Ticks stop
                // once playback stops and resume from requestOrAbandonFocus.
                handler.sendEmptyMessageDelayed(PlayerHandler.MSG_PROGRESS, 100 - position % 100);
            }
        }
    }

    /**
     * Sends handler-raised errors through the listener's onError, with the current player and extra 0.
     */
    private void notifyError(int error) {
        listener.onError(player, error, 0);
    }

    /**
     * Runs on the background executor through ReleaseTask.
     */
    private void releasePlayer(MTMediaPlayer player) {
        if (player != null) {
            player.release();
        }
    }

    private class PlayerListener
            implements MediaInfo.OnCompletionListener, MediaInfo.OnBufferingUpdateListener,
            MediaInfo.OnPreparedListener, MediaInfo.OnSeekCompleteListener,
            MediaInfo.OnErrorListener,
            MediaInfo.OnInfoListener {
        @Override
        public boolean onCompletion(MediaInfo mp) {
            Logger2.log(TAG, "onCompletion ");
            if (callback != null) {
                callback.onCompletion();
            }
            state = MediaPlayState.PAUSE;
            // A callback that restarts playback keeps the focus that play requested.
            if (!isPlaying()) {
                audioManager.abandonAudioFocus(focusListener);
            }
            return true;
        }

        @Override
        public void onBufferingUpdate(MediaInfo mp, int percent) {
            // Percent from 0 to 99 marks buffering; 100 or a negative value ends it.
            if (percent >= 0 && percent < 100) {
                loading = true;
                if (callback != null) {
                    callback.onBufferingStart();
                }
            } else {
                loading = false;
                if (callback != null) {
                    callback.onBufferingEnd();
                }
            }

        }

        @Override
        public void onPrepared(MediaInfo mp) {
            Logger2.log(TAG, "onPrepared:" + mp.getDuration());
            // A reset before preparation finished leaves the field null, and the event is then
            // ignored.
            if (player == null) {
                return;
            }
            // A pause during preparation sets PAUSE, which keeps start and the focus request from
            // running here; otherwise the player starts and focus is requested after the callback.
            if (state != MediaPlayState.PAUSE) {
                player.start();
                state = MediaPlayState.PLAY;
            }
            if (callback != null) {
                callback.onPrepared();
            }
            if (state != MediaPlayState.PAUSE) {
                requestOrAbandonFocus();
            }
        }

        @Override
        public void onSeekComplete(MediaInfo mp, boolean fromUser) {
            seeking = false;
        }

        @Override
        public boolean onError(MediaInfo mp, int what, int extra) {
            Logger2.log(TAG, "onError what:" + what + " extra:" + extra);
            // reset releases the player before the callback runs, so PlayerCallback.onError sees
            // no player and a NONE state.
            state = MediaPlayState.NONE;
            reset();
            if (what == 400 || what == 888400) {
                ToastUtil.showResToast(R.string.feedback_error_network);
            }
            if (callback != null) {
                callback.onError();
            }
            return false;
        }

        @Override
        public boolean onInfo(MediaInfo mp, int what, int extra) {
            Logger2.log(TAG, "onInfo what -- " + what + " ( " + extra + " )");
            return false;
        }
    }
}
