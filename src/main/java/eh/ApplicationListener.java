package eh;

/**
 * Told of the video engine's application: an event it raises, and its end (on the engine's
 * offscreen thread).
 */
public interface ApplicationListener {
    void onApplicationDestroyed();

    void onApplicationEvent();
}
