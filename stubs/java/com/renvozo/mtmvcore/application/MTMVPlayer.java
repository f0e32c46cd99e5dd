package com.renvozo.mtmvcore.application;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.renvozo.media.mtmvcore.MTITrack;
import com.renvozo.media.mtmvcore.MTMVGroup;
import com.renvozo.media.mtmvcore.MTMVTimeLine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Stand-in for the native video engine's player (the engine is not part of this build). It plays
 * a timeline on the clock: prepare, start, pause, seek and completion are told to the listeners
 * as the engine would; no frame is decoded or drawn. A save copies the timeline's first source
 * file to the save path.
 */
public class MTMVPlayer {

    public interface OnPreparedListener {
        void onPrepared(MTMVPlayer player);
    }

    public interface OnCompletionListener {
        void onCompletion(MTMVPlayer player);
    }

    public interface OnErrorListener {
        boolean onError(MTMVPlayer player, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MTMVPlayer player, int what, int extra);
    }

    public interface OnSaveInfoListener {
        void onSaveBegan(MTMVPlayer player);

        void onSaveCanceled(MTMVPlayer player);

        void onSaveEnded(MTMVPlayer player);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MTMVPlayer player);
    }

    public interface OnSaveListenerInternal {
        void onSaveBegan(MTMVPlayer player);

        void onSaveCanceled(MTMVPlayer player);

        void onSaveEnded(MTMVPlayer player);

        void onSaveFrameAvailable(MTMVPlayer player, int currentTime);
    }

    public interface OnPlayerActionListener {
        void onPaused();

        void onResumed();
    }

    /** onInfo: prepared. */
    private static final int INFO_PREPARED = 3;
    private static final int INFO_ERROR_SAVE = 1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 4;
    public static final int STATE_PAUSED = 5;
    public static final int STATE_STOPPED = 6;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object owner;
    private MTMVTimeLine timeLine;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnSaveInfoListener saveInfoListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnSaveListenerInternal saveListenerInternal;
    private OnPlayerActionListener actionListener;
    private int state = STATE_IDLE;
    private long position;
    private long startedAt;
    private boolean looping;
    private boolean saveMode;
    private boolean hardwareMode;
    private String savePath;
    private final Runnable completion = this::onPlayedToEnd;

    public MTMVPlayer(Object owner) {
        this.owner = owner;
    }

    public void setTimeLine(MTMVTimeLine timeLine) {
        this.timeLine = timeLine;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnSaveInfoListener(OnSaveInfoListener listener) {
        saveInfoListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    public void setOnSaveListenerInternal(OnSaveListenerInternal listener) {
        saveListenerInternal = listener;
    }

    public void setOnPlayerActionListener(OnPlayerActionListener listener) {
        actionListener = listener;
    }

    /** The engine's hardware encoder; there is none here. */
    public void setAVRecorder(WeakReference<?> recorder) {
    }

    public void setSaveMode(boolean saveMode) {
        this.saveMode = saveMode;
    }

    public boolean getSaveMode() {
        return saveMode;
    }

    public void setHardwareMode(boolean hardwareMode) {
        this.hardwareMode = hardwareMode;
    }

    public boolean getHardwareMode() {
        return hardwareMode;
    }

    public boolean getDebugHardwareSaveMode() {
        return false;
    }

    public void setVideSavePath(String path) {
        savePath = path;
    }

    public String getVideoSavePath() {
        return savePath;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void prepareAsync() {
        prepareAsync(0);
    }

    /** Prepares at the position; in save mode the save runs instead. */
    public void prepareAsync(long msec) {
        position = Math.max(0, msec);
        handler.post(saveMode ? this::runSave : this::onReady);
    }

    private void onReady() {
        state = STATE_PREPARED;
        if (preparedListener != null) {
            preparedListener.onPrepared(this);
        }
        if (infoListener != null) {
            infoListener.onInfo(this, INFO_PREPARED, 0);
        }
    }

    private void runSave() {
        if (saveInfoListener != null) {
            saveInfoListener.onSaveBegan(this);
        }
        if (saveListenerInternal != null) {
            saveListenerInternal.onSaveBegan(this);
        }
        String source = firstSource();
        if (source == null || savePath == null || !copy(new File(source), new File(savePath))) {
            if (errorListener != null) {
                errorListener.onError(this, INFO_ERROR_SAVE, 0);
            }
            if (saveInfoListener != null) {
                saveInfoListener.onSaveCanceled(this);
            }
            if (saveListenerInternal != null) {
                saveListenerInternal.onSaveCanceled(this);
            }
            return;
        }
        if (saveInfoListener != null) {
            saveInfoListener.onSaveEnded(this);
        }
        if (saveListenerInternal != null) {
            saveListenerInternal.onSaveEnded(this);
        }
    }

    private String firstSource() {
        if (timeLine == null) {
            return null;
        }
        for (MTMVGroup group : timeLine.getGroups()) {
            for (MTITrack track : group.getTracks()) {
                if (track.getSource() != null) {
                    return track.getSource();
                }
            }
        }
        return null;
    }

    private static boolean copy(File from, File to) {
        if (!from.isFile()) {
            return false;
        }
        File parent = to.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public long getDuration() {
        return timeLine == null ? 0 : timeLine.getDuration();
    }

    public long getCurrentPosition() {
        if (state == STATE_PLAYING) {
            long now = position + SystemClock.uptimeMillis() - startedAt;
            long duration = getDuration();
            return duration > 0 ? Math.min(now, duration) : now;
        }
        return position;
    }

    public int getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public void start() {
        if (state == STATE_PLAYING) {
            return;
        }
        startedAt = SystemClock.uptimeMillis();
        state = STATE_PLAYING;
        long remaining = getDuration() - position;
        handler.removeCallbacks(completion);
        handler.postDelayed(completion, Math.max(0, remaining));
        if (actionListener != null) {
            actionListener.onResumed();
        }
    }

    public void pause() {
        if (state != STATE_PLAYING) {
            return;
        }
        position = getCurrentPosition();
        state = STATE_PAUSED;
        handler.removeCallbacks(completion);
        if (actionListener != null) {
            actionListener.onPaused();
        }
    }

    private void onPlayedToEnd() {
        // A timeline with no length has nothing to loop over: it ends once.
        if (looping && getDuration() > 0) {
            position = 0;
            state = STATE_PAUSED;
            start();
            return;
        }
        position = getDuration();
        state = STATE_PAUSED;
        if (completionListener != null) {
            completionListener.onCompletion(this);
        }
    }

    public void seekTo(long msec, boolean exact) {
        boolean playing = state == STATE_PLAYING;
        if (playing) {
            pause();
        }
        position = Math.max(0, Math.min(msec, getDuration()));
        if (playing) {
            start();
        }
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete(this);
        }
    }

    public void touchSeekBegin() {
        pause();
    }

    public void touchSeekTo(long msec) {
        position = Math.max(0, Math.min(msec, getDuration()));
    }

    public void touchSeekEnd(long msec) {
        seekTo(msec, true);
    }

    public void stop() {
        if (state == STATE_PLAYING) {
            position = getCurrentPosition();
        }
        handler.removeCallbacks(completion);
        state = STATE_STOPPED;
    }

    /** Drops what the player holds; it can be prepared again. */
    public void cleanup() {
        stop();
        position = 0;
    }

    public void stopAndRelease(boolean sync) {
        cleanup();
        timeLine = null;
    }

    /** An event for the engine's queue; the events told to the app are sent as they happen. */
    public void postEvent(int what, int arg1, int arg2, Object obj) {
    }

    /** No frames are decoded, so the buffer is left as it is. */
    public boolean getCurrentFrame(ByteBuffer buffer, int width, int height, int bytesPerPixel) {
        return false;
    }

    public void setFirstFrameSaveBuffer(ByteBuffer buffer, int width, int height, int bytesPerPixel) {
    }
}
