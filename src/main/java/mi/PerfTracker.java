package mi;

/**
 * Takes the timings of the camera engine's stages (for example how long a stop waited for the last
 * frame) while performance tracking is on.
 */
public interface PerfTracker {

    boolean isEnabled();

    void recordTime(String name, long millis);
}
