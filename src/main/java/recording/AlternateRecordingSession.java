package recording;

/**
 * The recording session of the camera's alternate (library group) recording path.
 */
public class AlternateRecordingSession extends RecordingSession {

    public AlternateRecordingSession(Listener listener) {
        super(listener);
    }
}
