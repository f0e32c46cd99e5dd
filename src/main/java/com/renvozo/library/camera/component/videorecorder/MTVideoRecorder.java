package com.renvozo.library.camera.component.videorecorder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;

/**
 * The camera's video recorder, over the platform's MediaRecorder: it records the opened device
 * camera (Camera1, which it holds unlocked while recording) and, when the app may use the
 * microphone, its sound into one MP4 file per recording. The preview goes on while it records.
 */
public class MTVideoRecorder {
    private static final String TAG = "MTVideoRecorder";

    @Nullable
    private MediaRecorder recorder;
    @Nullable
    private Camera camera;
    @Nullable
    private String outputPath;
    private long startTime;

    public boolean isRecording() {
        return recorder != null;
    }

    /** How long (ms) the recording has run; 0 when none runs. */
    public long getDuration() {
        return recorder != null ? SystemClock.uptimeMillis() - startTime : 0;
    }

    /**
     * Starts recording the camera into path at the given size; orientationHint (0, 90, 180, 270)
     * is the rotation a player applies. The camera is handed back when the start fails.
     */
    public void start(@NonNull Context context, @NonNull Camera camera, int width, int height, int orientationHint,
                      @NonNull String path) throws IOException {
        boolean sound = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        MediaRecorder mediaRecorder = new MediaRecorder();
        camera.unlock();
        try {
            mediaRecorder.setCamera(camera);
            if (sound) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoSize(width, height);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoEncodingBitRate(Math.max(1_000_000, width * height * 5));
            if (sound) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setAudioSamplingRate(44100);
                mediaRecorder.setAudioEncodingBitRate(128_000);
            }
            mediaRecorder.setOrientationHint(orientationHint);
            mediaRecorder.setOutputFile(path);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            mediaRecorder.release();
            camera.lock();
            new File(path).delete();
            throw e;
        }
        this.recorder = mediaRecorder;
        this.camera = camera;
        this.outputPath = path;
        this.startTime = SystemClock.uptimeMillis();
    }

    /**
     * Stops the recording and hands the camera back. Returns the length recorded (ms), or -1 when
     * the recorder had nothing to write (its file is then deleted) or none was running.
     */
    public long stop() {
        MediaRecorder mediaRecorder = recorder;
        if (mediaRecorder == null) {
            return -1;
        }
        long duration = SystemClock.uptimeMillis() - startTime;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Stopped before the first frame: the file holds no video.
            Log.w(TAG, "Recording stopped without data", e);
            duration = -1;
        }
        mediaRecorder.reset();
        mediaRecorder.release();
        if (camera != null) {
            camera.lock();
        }
        if (duration < 0 && outputPath != null) {
            new File(outputPath).delete();
        }
        recorder = null;
        camera = null;
        return duration;
    }
}
