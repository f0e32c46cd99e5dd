/*
 * Declares the playback callbacks, with positions and durations as longs, that VideoPlayer
 * receives and forwards to its report listener.
 */
package media.player;

public interface PlaybackListener {
    void onError(long currentPosition, String message);

    void onProgress(long currentPosition, long duration, boolean isCache);

    void onSeekComplete(long currentPosition);

    void onPlayStateChanged(int state);

    void onCompletion(long currentPosition, long duration);

    void onBufferingEnd();

    void onBufferingStart(long currentPosition);

    void onPrepared();

}
