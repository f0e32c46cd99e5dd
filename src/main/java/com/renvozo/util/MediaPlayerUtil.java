/*
 * Applies fixed player options and reads a video's duration from its metadata.
 */
package com.renvozo.util;

import android.media.MediaMetadataRetriever;

import com.renvozo.mtplayer.PlayerConfig;

public class MediaPlayerUtil {

    /**
     * 设置播放属性
     */
    public static final PlayerConfig configurePlayerOptions(final PlayerConfig playerConfig) {
        // Mutates the passed config and returns the same object for chaining.
        playerConfig.setOption(1, false)
                .setOption(2, false)
                .setEnabled(true);
        return playerConfig;
    }

    public static long getVideoDurationSeconds(String path) {
        MediaMetadataRetriever mMediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mMediaMetadataRetriever.setDataSource(path);

            // Duration metadata is in milliseconds and integer division truncates, so 2999 ms
            // gives 2. Missing metadata makes parseLong throw NumberFormatException.
            return Long.parseLong(mMediaMetadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
        } finally {
            try {
                mMediaMetadataRetriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
