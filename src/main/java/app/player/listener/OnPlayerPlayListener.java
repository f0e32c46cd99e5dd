package app.player.listener;

/**
 * Told of playback: prepared, started, paused, progress, end and errors.
 */
public interface OnPlayerPlayListener {
    void onPlayerPrepared();

    void onPlayStart();

    void onPlayPause();

    void onPlayerProgress(long position, long duration);

    void onPlayEnd();

    void onPlayError(int errorCode);

    /** The frame rate fell: the lowest rate seen and whether frames were dropped. */
    default void onPlayDropRate(float minRate, boolean dropped) {
    }
}
