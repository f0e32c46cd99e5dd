package eh;

/**
 * Told when a seek of the player has completed.
 */
public interface OnPlayerStateListener {
    void onSeekComplete();
}
