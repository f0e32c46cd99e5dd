package eh;

/**
 * Told when the player's view is ready to render, and of changes of its scale.
 */
public interface AudioSourceConfig {
    void onPlayerViewRenderReady();

    default void onPlayerScaleChanged(float scale, boolean activeChange) {
    }
}
