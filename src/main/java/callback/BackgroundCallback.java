package callback;

/** Told to make the ad's background: for a video ad, once its video is prepared. */
public interface BackgroundCallback {
    void generateBackground();

    default void onVideoPrepared() {
        generateBackground();
    }
}
