/*
 * Stand-in for the maker's hardware video encoder (not served by any registry; the encoder is a
 * device and is not rebuilt here). It keeps the settings it is given and runs the recorder's
 * sequence of events: startRecording reports prepare and start and asks for video and audio,
 * each frame reports progress, stopRecording stops both and reports stop and the file. No frame
 * is encoded: it has no input surface, so callers draw nothing into it.
 */
package com.renvozo.media.encoder;

import android.view.Surface;


public class VideoRecorder {

    public interface RecordListener extends RecorderEvents.RecordListener {
    }

    public interface VideoStateListener {
        void onVideoShouldStart();

        void onVideoShouldStop();
    }

    public interface AudioStateListener {
        void onAudioShouldStart();

        void onAudioShouldStop();
    }

    /** The size of the encoder's input surface. */
    public static class SurfaceSize {
        public int width;
        public int height;
    }

    private RecorderEvents.RecordListener recordListener;
    private VideoStateListener videoStateListener;
    private AudioStateListener audioStateListener;
    private final SurfaceSize surfaceSize = new SurfaceSize();
    private String outputPath;
    private boolean recording;
    private long maxDurationMs;
    private long audioBytes;

    public void initialize() {
        recording = false;
    }

    public void setRecordListener(RecorderEvents.RecordListener listener) {
        recordListener = listener;
    }

    public void setVideoStateListener(VideoStateListener listener) {
        videoStateListener = listener;
    }

    public void setAudioStateListener(AudioStateListener listener) {
        audioStateListener = listener;
    }

    public void setMaxDuration(long maxDurationMs) {
        this.maxDurationMs = maxDurationMs;
    }

    public void setHlsEnabled(boolean enabled) {
    }

    public void setPlaylistName(String name) {
    }

    public void setSegmentPattern(String pattern) {
    }

    public void setSpeed(float speed) {
    }

    public void setSpeedScale(float speed) {
    }

    public void setOutputPath(String path) {
        outputPath = path;
    }

    public void setVideoSize(int width, int height) {
        surfaceSize.width = width;
        surfaceSize.height = height;
    }

    public void setIFrameInterval(int seconds) {
    }

    public void setFrameRate(int fps) {
    }

    public void setVideoBitrate(int bitrate) {
    }

    public void setAudioBitrate(int bitrate) {
    }

    public void setSampleRate(int rate) {
    }

    public void setAudioChannels(int channels) {
    }

    public void setDebugMode(boolean debug) {
    }

    /** No device encoder, so no input surface. */
    public Surface getInputSurface() {
        return null;
    }

    public SurfaceSize getSurfaceSize() {
        return surfaceSize;
    }

    public void startRecording() {
        if (recordListener != null) {
            recordListener.onRecordPrepare(outputPath == null ? RecorderEvents.RecordCode.INVALID_PATH : RecorderEvents.RecordCode.OK);
        }
        if (outputPath == null) {
            return;
        }
        recording = true;
        if (recordListener != null) {
            recordListener.onRecordStart(RecorderEvents.RecordCode.OK);
        }
        if (videoStateListener != null) {
            videoStateListener.onVideoShouldStart();
        }
        if (audioStateListener != null) {
            audioStateListener.onAudioShouldStart();
        }
    }

    public void notifyVideoFrame(long timestampMs) {
        if (recording && recordListener != null) {
            recordListener.onRecordProgress(timestampMs);
        }
    }

    public void feedAudioData(byte[] data, int length) {
        if (recording) {
            audioBytes += length;
        }
    }

    public void stopRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        if (videoStateListener != null) {
            videoStateListener.onVideoShouldStop();
        }
        if (audioStateListener != null) {
            audioStateListener.onAudioShouldStop();
        }
        if (recordListener != null) {
            recordListener.onRecordStop(RecorderEvents.RecordCode.OK);
            recordListener.onVideoFileAvailable();
        }
    }

    public void release() {
        stopRecording();
    }
}
