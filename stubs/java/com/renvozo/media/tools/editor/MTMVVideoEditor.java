/*
 * Stand-in for the maker's native video editor (an engine, not served by any registry): it reads
 * a video's properties and frames through the platform's MediaMetadataRetriever; the encoding jobs
 * (cut, concat, strip audio) need the native engine, so they report failure and write nothing,
 * except a concat of a single video, which is a copy of it.
 */
package com.renvozo.media.tools.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public class MTMVVideoEditor {

    /** Progress of a cut; the editor calls it on the thread that runs the cut. */
    public interface MTMVVideoEditorListener {
        void videoEditorProgressBegan(MTMVVideoEditor editor);

        void videoEditorProgressChanged(MTMVVideoEditor editor, double progress, double total);

        void videoEditorProgressEnded(MTMVVideoEditor editor);

        void videoEditorProgressCanceled(MTMVVideoEditor editor);
    }

    private MediaMetadataRetriever retriever;
    private MTMVVideoEditorListener listener;
    private boolean hasVideo;
    private boolean hasAudio;
    private int videoWidth;
    private int videoHeight;
    private int rotation;
    private double duration;
    private long bitrate;
    private float frameRate;

    MTMVVideoEditor(Context context) {
    }

    /** Opens a file; false when it can't be read as a media file. */
    public boolean open(String path) {
        close();
        if (path == null) {
            return false;
        }
        MediaMetadataRetriever opened = new MediaMetadataRetriever();
        try {
            opened.setDataSource(path);
        } catch (RuntimeException e) {
            release(opened);
            return false;
        }
        retriever = opened;
        hasVideo = "yes".equals(opened.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));
        hasAudio = "yes".equals(opened.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
        videoWidth = toInt(opened.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        videoHeight = toInt(opened.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        rotation = toInt(opened.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        duration = toInt(opened.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000.0;
        bitrate = toInt(opened.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        String rate = opened.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
        try {
            frameRate = rate == null ? 0f : Float.parseFloat(rate);
        } catch (NumberFormatException e) {
            frameRate = 0f;
        }
        return true;
    }

    public boolean isAvailable() {
        return retriever != null && hasVideo;
    }

    public void close() {
        if (retriever != null) {
            release(retriever);
            retriever = null;
        }
    }

    public void release() {
        close();
        listener = null;
    }

    public void setListener(MTMVVideoEditorListener listener) {
        this.listener = listener;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /** Width with the rotation applied. */
    public int getShowWidth() {
        return rotation % 180 != 0 ? videoHeight : videoWidth;
    }

    public int getShowHeight() {
        return rotation % 180 != 0 ? videoWidth : videoHeight;
    }

    public int getVideoRotation() {
        return rotation;
    }

    /** Seconds. */
    public double getVideoDuration() {
        return duration;
    }

    public long getVideoStreamDuration() {
        return hasVideo ? (long) (duration * 1000) : 0;
    }

    public long getAudioStreamDuration() {
        return hasAudio ? (long) (duration * 1000) : 0;
    }

    public long getVideoBitrate() {
        return bitrate;
    }

    public long getVideoOutputBitrate() {
        return bitrate;
    }

    public long getAudioBitrate() {
        return 0;
    }

    public float getAverFrameRate() {
        return frameRate;
    }

    /** 1: video stream, 0: audio stream; null when the file has no such stream. */
    public String getCodeName(int streamType) {
        if (retriever == null) {
            return null;
        }
        boolean has = streamType == 1 ? hasVideo : hasAudio;
        return has ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) : null;
    }

    /** The frame nearest to the given second, or null. */
    public Bitmap getVideoBitmap(float seconds) {
        if (retriever == null) {
            return null;
        }
        try {
            return retriever.getFrameAtTime((long) (seconds * 1_000_000L), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Needs the native encoder: false, nothing written. */
    public boolean cutVideo(MTMVMediaParam param) {
        return false;
    }

    /** Needs the native encoder for two videos or more (false); one video is copied as it is. */
    public boolean concatVideo(MTMVMediaParam param) {
        if (param.concatVideos.size() != 1 || param.outputPath == null) {
            return false;
        }
        try {
            java.nio.file.Files.copy(java.nio.file.Paths.get(param.concatVideos.get(0)), java.nio.file.Paths.get(param.outputPath),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (java.io.IOException | RuntimeException e) {
            return false;
        }
    }

    /** Writes the audio of a video to a file; needs the native encoder: -1. */
    public int stripVideo(String videoPath, String outputPath, float startSec, float endSec) {
        return -1;
    }

    /** Stops a running cut; the stand-in never runs one. */
    public void abort() {
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }

    private static int toInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
