/*
 * Callbacks from the video editor: manual seek finished, player prepared.
 */
package app.video.edit;

public interface PlaybackCallback {
    void onSeekFinished();

    void onPlayReady();
}
