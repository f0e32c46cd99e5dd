/*
 * Wraps one MTMediaPlayer at a time for streamed music, tracking a coarse play state and
 * forwarding player events to a PlayerCallback. play() tears down any previous player, builds a
 * new one, wires the shared PlayerListener to every event and prepares it asynchronously. Player
 * events update buffering and state, then post callback calls through PlayerHandler, so callbacks
 * run on the thread whose Looper the handler bound to. seekLoopTask, scheduled from onPrepared and
 * start(), jumps back to startTimeMs on a timer to repeat the startTimeMs..endTimeMs span. stop()
 * cancels that loop and releases the old player on BackgroundExecutor.
 */
package com.renvozo.music;

import android.os.Handler;
import android.os.Message;

import com.renvozo.framework.R;
import com.renvozo.mtplayer.MTMediaPlayer;
import com.renvozo.mtplayer.MediaInfo;

import java.lang.ref.WeakReference;

import app.async.BackgroundExecutor;
import logging.Logger2;
import toast.ToastUtil;

public class MusicMediaPlayer {

    /**
     * One listener instance serves every player created by play(), so its callbacks read whatever
     * mPlayer and callback currently hold.
     */
    private PlayerListener listener = new PlayerListener();
    private MTMediaPlayer mPlayer;

    private PlayerCallback callback = null;
    private boolean buffering = false;
    /**
     * Only reported when not buffering; getPlayState() overrides it with LOADING while buffering
     * is true.
     */
    private MediaPlayState state = MediaPlayState.NONE;

    private static final String logTag = "MusicMediaPlayer";
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that constructs this object, and all posted callbacks run there.
     */
    private final PlayerHandler handler = new PlayerHandler(this);
    private boolean seeking;
    private String dataSource;

    /**
     * Kept so each new player made in play() starts at the last volume set, not only the current
     * one.
     */
    private float volume = 0.5f;
    /**
     * Both bounds start at -10, so by default seekLoopTask finds startTimeMs negative and does not
     * loop; negative values mean no loop span.
     */
    private long startTimeMs = -10L;
    private long endTimeMs = -10L;

    private PlaybackReporter playStats = new PlaybackReporter(1);

    /**
     * Routes handler-reported error codes through the same onError path as errors raised by the
     * player itself.
     */
    private void reportError(int error) {
        listener.onError(mPlayer, error, 0);
    }

    private void releasePlayer(MTMediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    public enum MediaPlayState {
        NONE, PREPARE, PLAY, PAUSE, LOADING
    }

    public MediaPlayState getPlayState() {
        // Buffering takes priority, so a playing stream reports LOADING while onBufferingUpdate
        // last saw a percent below 100.
        if (buffering) {
            return MediaPlayState.LOADING;
        } else {
            return state;
        }
    }

    public boolean isPlaying() {
        try {
            // The player can throw IllegalStateException when asked in a bad state; that case
            // reads as not playing.
            return mPlayer != null && mPlayer.isPlaying();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean pause() {
        if (mPlayer != null) {
            // The loop task is cancelled first so a paused player is not seeked back to
            // startTimeMs on the timer.
            handler.removeCallbacks(seekLoopTask);
            MediaPlayState oldState = state;
            // No source has been set up, or stop() or an error cleared it, so there is nothing to
            // pause.
            if (oldState == MediaPlayState.NONE) {
                return false;
            }
            // Set before pause() so an onPrepared still pending sees PAUSE and skips starting
            // playback; restored if the player rejects the call.
            state = MediaPlayState.PAUSE;
            try {
                mPlayer.pause();
            } catch (IllegalStateException e) {
                state = oldState;
                e.printStackTrace();
            }
            // Returns true whenever a player exists and state was not NONE, including when the
            // underlying pause threw and state was restored.
            return true;
        }
        return false;
    }

    public void play(String dataSource, boolean loop, PlayerCallback callback) {
        try {
            // Releases any earlier player first, so only one MTMediaPlayer is alive per instance.
            stop();
            this.callback = callback;
            this.dataSource = dataSource;
            state = MediaPlayState.NONE;

            mPlayer = new MTMediaPlayer();
            mPlayer.setAutoPlay(true);
            mPlayer.setDataSource(dataSource);
            mPlayer.setAudioVolume(volume);

            mPlayer.setLooping(loop);
            mPlayer.setOnErrorListener(listener);
            mPlayer.setOnPreparedListener(listener);
            mPlayer.setOnCompletionListener(listener);
            mPlayer.setOnInfoListener(listener);
            mPlayer.setOnSeekCompleteListener(listener);
            mPlayer.setOnBufferingUpdateListener(listener);
            mPlayer.prepareAsync();
            // PREPARE is set only after prepareAsync() returns; if any setup call throws, state
            // stays NONE and no callback fires.
            state = MediaPlayState.PREPARE;
            if (this.callback != null) {
                this.callback.onPrepareStart();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        // Clearing both flags makes getPlayState() report NONE right away, before the old player
        // finishes releasing.
        buffering = false;
        state = MediaPlayState.NONE;
        handler.removeCallbacks(seekLoopTask);
        if (mPlayer != null) {
            mPlayer.stop();
            // Release runs off the calling thread; nulling mPlayer afterwards turns later calls
            // and late onPrepared events into no-ops.
            new ReleaseTask(mPlayer).releaseAsync();
            mPlayer = null;
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mPlayer != null) {
            mPlayer.setAudioVolume(volume);
        }
    }

    private class PlayerListener implements MediaInfo.OnCompletionListener, MediaInfo.OnPreparedListener,
            MediaInfo.PlayerListener, MediaInfo.OnInfoListener, MediaInfo.OnBufferingUpdateListener,
            MediaInfo.OnSeekCompleteListener {

        @Override
        public boolean onCompletion(MediaInfo mi) {
            Logger2.log(logTag, "onCompletion ");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onCompletion();
                    }
                    // After completion the state reads PAUSE rather than NONE, so pause() and
                    // resume checks still treat the track as loaded.
                    state = MediaPlayState.PAUSE;
                }
            });
            return true;
        }

        @Override
        public void onBufferingUpdate(MediaInfo mi, int percent) {
            // Any percent from 0 to 99 counts as buffering; 100 or a negative value ends it, for
            // example 45 starts buffering and 100 ends it.
            if (percent >= 0 && percent < 100) {
                buffering = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onBufferingStart();
                        }
                    }
                });
            } else {
                buffering = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onBufferingEnd();
                        }
                    }
                });
            }
        }

        @Override
        public void onPrepared(MediaInfo mp) {
            Logger2.log(logTag, "onPrepared:" + mp.getDuration());
            // A prepare event can arrive after stop() cleared the player; it is ignored then.
            if (mPlayer == null) {
                return;
            }
            // A pause() during preparation leaves state at PAUSE, and the track stays paused
            // instead of starting.
            if (state != MediaPlayState.PAUSE) {
                if (startTimeMs > 0) {
                    mPlayer.seekTo(startTimeMs);
                }
                mPlayer.start();
                state = MediaPlayState.PLAY;
            }
            // The first loop is due after the span length; for startTimeMs 2000 and endTimeMs 8000
            // it fires after 6000 ms, while with both at -10 the delay is 0 and the task stops
            // itself at once.
            handler.postDelayed(seekLoopTask, endTimeMs - startTimeMs);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onPrepared();
                    }
                }
            });
        }

        @Override
        public void onSeekComplete(MediaInfo mp, boolean isExceptionFinished) {
            seeking = false;
        }

        @Override
        public boolean onError(MediaInfo mp, final int what, int extra) {
            Logger2.log(logTag, "onError what:" + what + " extra:" + extra);
            // State is cleared immediately so pause() and getPlayState() stop treating the track
            // as loaded before the posted stop() runs.
            state = MediaPlayState.NONE;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stop();
                    // Only these two codes, also the ones PlayerHandler reports, add a network
                    // error toast before the callback.
                    if (what == 400 || what == 888400) {
                        ToastUtil.showResToast(R.string.feedback_error_network);
                    }
                    if (callback != null) {
                        callback.onError();
                    }
                }
            });
            // Returning false leaves further error handling to the player.
            return false;
        }

        @Override
        public boolean onInfo(MediaInfo mp, int what, int extra) {
            Logger2.log(logTag, "onInfo what -- " + what + " ( " + extra + " )");
            switch (what) {
                case 13:
                    // Only this info code is counted; every other code is logged and ignored.
                    playStats.increaseCount();
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * 播放器消息处理
     */
    static final class PlayerHandler extends Handler {

        /**
         * A weak reference, so queued messages do not keep the outer player alive; messages
         * arriving after it is collected are dropped.
         */
        private final WeakReference<MusicMediaPlayer> playerRef;

        public PlayerHandler(MusicMediaPlayer player) {
            playerRef = new WeakReference<MusicMediaPlayer>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MusicMediaPlayer player = playerRef.get();
            if (player == null) {
                return;
            }
            // Message codes 0 and 5 map to error codes 400 and 888400; any other code is ignored.
            switch (msg.what) {
                case 0: {
                    player.reportError(400);
                    break;
                }
                case 5: {
                    player.reportError(888400);
                    break;
                }
            }
        }
    }

    public interface PlayerCallback {
        void onPrepareStart();

        void onPrepared();

        void onError();

        void onBufferingStart();

        void onBufferingEnd();

        void onCompletion();
    }

    /**
     * Repeats the startTimeMs..endTimeMs span: when playing it seeks to startTimeMs and
     * reschedules itself after the span length; with start 2000 and end 8000 it seeks to 2000
     * every 6000 ms.
     */
    private Runnable seekLoopTask = new Runnable() {
        @Override
        public void run() {
            // Not rescheduling while paused or stopped ends the loop; start() schedules it again.
            if (mPlayer == null || !mPlayer.isPlaying()) {
                return;
            }
            if (startTimeMs >= 0) {
                mPlayer.seekTo(startTimeMs);
                handler.postDelayed(seekLoopTask, endTimeMs - startTimeMs);

            } else {
                handler.removeCallbacks(seekLoopTask);
            }
        }
    };

    public void start() {
        if (mPlayer != null) {
            MediaPlayState oldState = state;
            // PLAY is set optimistically and rolled back if the player throws
            // IllegalStateException.
            state = MediaPlayState.PLAY;
            try {
                mPlayer.start();
                long currentPos = mPlayer.getCurrentPosition();
                // Resuming before the span start jumps to it, for example position 500 with
                // startTimeMs 2000 seeks to 2000.
                if (currentPos < startTimeMs && startTimeMs >= 0) {
                    mPlayer.seekTo(startTimeMs);
                    currentPos = startTimeMs;
                }

                // The first loop waits only for the rest of the span: end 8000 at position 5000
                // gives 3000 ms; a non-positive offset, such as the default -10 bounds, schedules
                // nothing.
                long offset = endTimeMs - currentPos;
                if (offset > 0) {
                    handler.postDelayed(seekLoopTask, offset);
                }
            } catch (IllegalStateException e) {
                state = oldState;
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the player to release, since stop() nulls mPlayer before the background task runs.
     */
    private class ReleaseTask {
        private MTMediaPlayer mediaPlayer;

        ReleaseTask(MTMediaPlayer player) {
            mediaPlayer = player;
        }

        public void releaseAsync() {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    releasePlayer(mediaPlayer);
                }
            });
        }
    }
}
