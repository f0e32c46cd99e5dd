package callback;

/** Told to make the ad's background. */
public interface BackgroundCallback {
    void generateBackground();
}
