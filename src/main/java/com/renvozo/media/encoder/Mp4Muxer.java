/*
 * Opens an Android MediaMuxer for MPEG-4 output at the given path, on top of the base Muxer's path
 * and track bookkeeping, and releases both in release.
 */
package com.renvozo.media.encoder;

import android.annotation.TargetApi;
import android.media.MediaMuxer;

import java.io.IOException;

/**
 * MP4容器写入模块，对应给Java层的MediaMuxer
 */
public class Mp4Muxer extends Muxer {
    private MediaMuxer mediaMuxer;

    @TargetApi(18)
    public Mp4Muxer(String outputPath, FORMAT format, int maxTracks) {
        super(outputPath, format, maxTracks);

        try {
            // Only MPEG4 is accepted; HLS or any other format throws IllegalArgumentException, and
            // an IOException from opening the output is rethrown unchecked.
            switch (this.format) {
                case MPEG4:
                    mediaMuxer = new MediaMuxer(outputPath,
                            MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    break;
                default:
                    throw new IllegalArgumentException("Unrecognized format!");
            }
        } catch (IOException ioe) {
            throw new RuntimeException("MediaMuxer creation failed", ioe);
        }

        started = false;
    }

    public static Mp4Muxer create(final String outputPath, FORMAT format, int maxTracks) {
        return new Mp4Muxer(outputPath, format, maxTracks);
    }

    @Override
    @TargetApi(18)
    public void release() {
        // An IllegalStateException from the platform muxer is printed and swallowed, so release
        // does not pass it to the caller.
        super.release();
        try {
            mediaMuxer.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**初始化完成*/
    private boolean started;
}
