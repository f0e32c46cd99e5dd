/*
 * Playback listener that also receives reports made of a URL and a parameter string.
 */
package dispatch.quality;

import media.player.PlaybackListener;

public interface ReportListener extends PlaybackListener {
    void onReport(String url, String params);
}
