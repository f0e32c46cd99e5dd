/*
 * Drives a MusicSelectMediaPlayer for a single current MusicItem and ties it to a Lifecycle.
 * playMusic() either toggles pause and resume for the same item or loads a new play URL; player
 * results come back through the PlayerCallback methods, which seek to the stored position, replay
 * on completion, choose an error toast, and forward events to the PlaybackCallback listener.
 * ON_PAUSE pauses and records whether it did, ON_RESUME resumes only when resumeWanted was set,
 * and ON_DESTROY resets the player. PlaybackReporter counts plays and receives finish positions,
 * and MusicApi2 reports completed plays of online items.
 */
package com.renvozo.music;

import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.renvozo.framework.R;
import com.renvozo.library.util.Debug.Debug;

import java.io.File;

import api.requests.MusicApi2;
import toast.ToastUtil;

/**
 * 音乐播放控制器
 */

public class MusicPlayController implements LifecycleObserver, MusicSelectMediaPlayer.PlayerCallback {

    private MusicSelectMediaPlayer player = new MusicSelectMediaPlayer();
    private MusicItem currentMusic;
    /**
     * Start offset for the current track; -1 means none, and it is reused after completion to
     * replay from the same point.
     */
    private long position = -1;
    private PlaybackCallback listener;
    /**
     * True only when ON_PAUSE actually paused a playing track, so a track the user paused is not
     * resumed by ON_RESUME.
     */
    private boolean pausedByLifecycle;
    /**
     * Set between ON_PAUSE and ON_RESUME, so a track that finishes preparing while the screen is
     * paused gets paused in onPrepared.
     */
    private boolean pausedByFragment;

    private boolean resumeWanted;
    private MusicApi2 reporter = new MusicApi2();
    private PlaybackReporter playStats = new PlaybackReporter(1);
    private long sourceId;

    public MusicPlayController(Lifecycle lifecycle) {
        if (lifecycle != null) {
            lifecycle.addObserver(this);
        }
        setVolume(0.5f);
    }

    private void prepareAndPlayMusic(String url) {
        Debug.debug("prepareAndPlayMusic url:" + url);
        // The reset runs before the empty check, so an empty URL stops the old track without
        // loading a new one.
        player.reset();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        player.load(url, false, this);
    }

    @Override
    public void onBufferingStart() {
    }

    @Override
    public void onBufferingEnd() {
    }

    @Override
    public void onPrepareStart() {
    }

    @Override
    public void onPrepared() {
        if (position > 0) {
            seekTo(position);
        }
        if (listener != null && currentMusic != null) {
            listener.onPlayUrl(currentMusic.getPlayUrl());
        }

        if (pausedByFragment) {
            // The |= keeps the flag true if ON_PAUSE already paused playback, so ON_RESUME can
            // still resume it.
            pausedByLifecycle |= pause();
        }
    }

    @Override
    public void onError() {
        // Bit 1 of the type flag marks an online item, for example flag 3 gives 3 & 1 == 1.
        boolean isOnline = currentMusic != null && (currentMusic.getTypeFlag() & 1) == 1;
        boolean isExternal = !isOnline && currentMusic != null && new File(currentMusic.getPlayUrl()).exists();
        // Cleared so a later playMusic() with the same item reloads it instead of toggling pause
        // and resume.
        currentMusic = null;
        if (isOnline) {
            ToastUtil.showResToast(R.string.feedback_error_network);
        } else {
            // For local items, an existing file that failed points to its format, and a missing
            // file to its absence.
            if (!isExternal) {
                ToastUtil.showResToast(R.string.music_does_not_exist);
            } else {
                ToastUtil.showResToast(R.string.unsupported_music_format);
            }
        }
        if (listener != null) {
            listener.onPlayFailed();
        }
    }

    @Override
    public void onCompletion() {
        if (listener != null) {
            listener.onFinished();
        }
        playStats.increaseCount();
        // Seeking back to the stored start before play() makes the track repeat from that point
        // instead of from zero.
        if (position > 0) {
            seekTo(position);
        }
        player.play();

        if (currentMusic instanceof OnlineMusicItem) {
            OnlineMusicItem mi = (OnlineMusicItem) currentMusic;
            //上报播放完成
            reporter.reportPlay(mi.getTid(), 5, mi.getSource());
        }
    }

    public void playMusic(MusicItem musicItem, float position) {
        if (musicItem == null) {
            return;
        }
        // The float is truncated, so 1500.9 becomes 1500.
        this.position = (long) position;
        // Equality, not identity, decides a repeat choice; the same item toggles between pause and
        // resume.
        if (currentMusic != null && currentMusic.equals(musicItem)) {
            if (player.isPlaying()) {
                pause();
            } else {
                resumePlay();
            }
        } else {
            // Statistics for the outgoing track are closed with the player's position before the
            // new item replaces it.
            playStats.finish(player.getPosition());
            currentMusic = musicItem;
            String playUrl = musicItem.getPlayUrl();
            if (musicItem instanceof OnlineMusicItem) {
                playStats.setSource(((OnlineMusicItem) musicItem).isOnline() ? 1 : 6);
                playStats.setPlayInfo((OnlineMusicItem) musicItem,sourceId);
            }
            prepareAndPlayMusic(playUrl);
            if (listener != null) {
                listener.onMusicChanged();
            }
        }
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void releasePlayer() {
        Debug.debug("releasePlayer");
        // Closes statistics at the final position, then resets the player; currentMusic is cleared
        // so the next playMusic() loads afresh.
        playStats.finish(player.getPosition());
        if (player != null) {
            player.reset();
        }
        currentMusic = null;
    }

    public interface MusicItem {

        String getName();

        int getMusicVolume();

        int getTypeFlag();

        /**
         * 云端音频 可能没下载，播放时是网址
         */
        String getPlayUrl();

        void setMusicVolume(int volume);

        long getStartTimeMs();

        long getDurationMs();
    }

    public interface OnlineMusicItem extends MusicItem {
        boolean isOnline();

        String getTid();

        int getSource();
    }

    public interface PlaybackCallback {
        /**
         * 音乐切换
         */
        void onMusicChanged();

        /**
         * 暂停播放
         */
        void onPaused();

        /**
         * 继续播放
         */
        void onResumed();

        void onPlayFailed();

        /**
         * 播放完成
         */
        void onFinished();

        void onPlayUrl(String playUrl);
    }

    public MusicItem getCurrentMusic() {
        return currentMusic;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void startPlayback(MusicItem musicItem, float sec) {
        playMusic(musicItem, sec);
    }

    /**
     * Counts a new play and stores the position so a later completion replays from there too.
     */
    public void seekAndResume(long position) {
        playStats.increaseCount();
        this.position = position;
        seekTo(position);
        resumePlay();
    }

    public boolean pause() {
        Debug.debug("pauseMusic");
        if (player != null && player.isPlaying()) {
            // Returns true, and notifies onPaused, only when something was playing and the player
            // accepted the pause.
            if (player.pause()) {
                if (listener != null) {
                    listener.onPaused();
                }
                return true;
            }
        }
        return false;
    }

    public void seekToLastPosition() {
        // The initial -1 means no stored position, so nothing is seeked or resumed.
        if (position >= 0) {
            playStats.increaseCount();
            player.seek(position);
            resumePlay();
        }
    }

    public void resumePlay() {
        Debug.debug("resumePlay");
        // A NONE state means nothing is loaded, so play() is not attempted.
        if (player != null && !player.isPlaying()
                && player.getPlayState() != MusicSelectMediaPlayer.MediaPlayState.NONE) {
            player.play();
            if (listener != null) {
                listener.onResumed();
            }
        }
    }

    public void seekTo(long position) {
        if (player != null) {
            player.seek(position);
        }
    }

    public void setListener(PlaybackCallback listener) {
        this.listener = listener;
    }

    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    public void setPlayerListener(MusicSelectMediaPlayer.ProgressListener listener) {
        player.setProgressListener(listener);
    }

    public void setResumeWanted(boolean resumeWanted) {
        this.resumeWanted = resumeWanted;
    }

    public void setPlayType(int type) {
        playStats.setSource(type);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onFragmentResume() {
        if (resumeWanted && pausedByLifecycle) {
            pausedByLifecycle = false;
            resumePlay();
        }
        // Cleared on every resume, so onPrepared stops auto-pausing once the screen is active
        // again.
        pausedByFragment = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onFragmentStop() {
        // Records whether this pause actually stopped playback, which onFragmentResume needs in
        // order to resume it.
        pausedByLifecycle = pause();
        pausedByFragment = true;
    }

}
