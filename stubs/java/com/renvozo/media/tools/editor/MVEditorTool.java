/*
 * Stand-in for the maker's video editing library (not served by any registry): reads a video's
 * properties through the platform's MediaMetadataRetriever.
 */
package com.renvozo.media.tools.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public class MVEditorTool {

    /** Properties of one video; the shown size has the rotation applied; duration in seconds. */
    public static class VideoPropertyInfo {
        private final int showWidth;
        private final int showHeight;
        private final double duration;
        private final int videoBitrate;
        private final float frameRate;

        VideoPropertyInfo(int showWidth, int showHeight, double duration, int videoBitrate, float frameRate) {
            this.showWidth = showWidth;
            this.showHeight = showHeight;
            this.duration = duration;
            this.videoBitrate = videoBitrate;
            this.frameRate = frameRate;
        }

        public int getShowWidth() {
            return showWidth;
        }

        public int getShowHeight() {
            return showHeight;
        }

        public double getDuration() {
            return duration;
        }

        public int getVideoBitrate() {
            return videoBitrate;
        }

        public float getFrameRate() {
            return frameRate;
        }
    }

    /** The video's properties; null when the file can't be read as a video. */
    public static VideoPropertyInfo extractVideoPropertyInfo(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            int width = toInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = toInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = toInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            long durationMs = toInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            int bitrate = toInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            String rate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
            float frameRate = rate == null ? 0f : Float.parseFloat(rate);
            boolean turned = rotation % 180 != 0;
            return new VideoPropertyInfo(turned ? height : width, turned ? width : height,
                    durationMs / 1000.0, bitrate, frameRate);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** The frame at the time (microseconds) scaled to width x height; null when it can't be read. */
    public static Bitmap getFrameThumbAtPos(String path, long timeUs, int width, int height, boolean exact) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime(timeUs, exact ? MediaMetadataRetriever.OPTION_CLOSEST
                    : MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            return frame == null ? null : Bitmap.createScaledBitmap(frame, width, height, true);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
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
