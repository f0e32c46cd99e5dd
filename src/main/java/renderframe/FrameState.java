package renderframe;

public class FrameState extends FrameBase<FrameState> {
    public boolean enabled;
    /** Whether the frame comes from the front camera. */
    public boolean isFrontCamera;

    /**
     * Does nothing, so enabled keeps its value across a reset.
     */
    public void reset() {
    }

    /**
     * Copies the flags; other must not be null.
     */
    public void copyFrom(FrameState other) {
        enabled = other.enabled;
        isFrontCamera = other.isFrontCamera;
    }
}
