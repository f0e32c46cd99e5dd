package app.player.listener;

/**
 * Told when the player's first frame is available.
 */
public interface FirstFrameListener {
    void onFirstFrameAvailable();
}
