package recording;

/**
 * A recording the camera hands to its picture callbacks: it runs until it is stopped, and its
 * listener hears when it stops.
 */
public class RecordingSession {

    public interface Listener {
        void onRecordingStopped(RecordingSession session);
    }

    private final Listener listener;
    private volatile boolean running = true;

    public RecordingSession(Listener listener) {
        this.listener = listener;
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        if (running) {
            running = false;
            listener.onRecordingStopped(this);
        }
    }
}
