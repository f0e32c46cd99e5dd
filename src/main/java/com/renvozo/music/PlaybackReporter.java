/*
 * Tracks one playback's identifier, duration and completed-play count, then reports how long it
 * was played when the playback finishes. One of the setters sets the identifier first,
 * increaseCount counts plays while one is set, and finish sends the report and clears the
 * identifier.
 */
package com.renvozo.music;

import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.mtcommunity.publish.VideoMetadataHelper;
import com.renvozo.mtplayer.MediaInfo;

import api.requests.MusicApi2;

public class PlaybackReporter {

    private String tid;
    private int source;
    private int count;
    private long durationMs;

    public PlaybackReporter(int source) {
        this.source = source;
    }

    public void resetCount() {
        this.count = 0;
    }

    /**
     * Skips the report when nothing completed and under one second played. For example, with count
     * 0, source 3 and position 45300, it reports 45 seconds.
     */
    public void finish(long position) {
        if (!TextUtils.isEmpty(tid)) {
            if (count == 0 && position < 1000) {
                return;
            }
            long atmdDurationMs;
            // With source 5 or at least one completed play, the full duration is reported instead
            // of the position.
            if (source == 5 || count > 0) {
                atmdDurationMs = durationMs;
            } else {
                atmdDurationMs = position;
            }
            new MusicApi2().reportPlayAtmd(tid, (int) (atmdDurationMs / 1000), count, durationMs, source);
        }
        // Count and identifier are cleared even when nothing is sent, so a later finish without a
        // new setter call reports nothing.
        resetCount();
        tid = null;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void increaseCount() {
        if (!TextUtils.isEmpty(tid)) {
            count++;
        }
    }

    public void setPlayInfo(MusicPlayController.OnlineMusicItem playItem, long durationMs) {
        // Only items whose source is 11 are tracked. Without a positive duration, the item's
        // duration minus its start offset is used.
        if (playItem != null && playItem.getSource() == 11) {
            tid = playItem.getTid();
            if (durationMs > 0) {
                this.durationMs = durationMs;
            } else {
                this.durationMs = playItem.getDurationMs() - playItem.getStartTimeMs();
            }
        } else {
            tid = null;
            this.durationMs = 0L;
        }
    }

    public void setUrl(String url, long durationMs) {
        count = 0;
        // The identifier comes from the "mt_tid" query parameter. Without that parameter it is
        // null and nothing is counted or reported.
        tid = Uri.parse(url).getQueryParameter("mt_tid");
        this.durationMs = durationMs;
    }

    public void setMediaInfo(MediaInfo mediaInfo) {
        tid = VideoMetadataHelper.getTidFromPlayer(mediaInfo);
        // Unlike setUrl, this leaves the count unchanged.
        if (!TextUtils.isEmpty(tid)) {
            durationMs = VideoMetadataHelper.getPlayerDuration(mediaInfo);
        }
    }
}
