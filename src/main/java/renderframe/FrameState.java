package renderframe;

public class FrameState extends FrameBase<FrameState> {
    public boolean enabled;

    /**
     * Does nothing, so enabled keeps its value across a reset.
     */
    public void reset() {
    }

    /**
     * Copies only the enabled flag; other must not be null.
     */
    public void copyFrom(FrameState other) {
        enabled = other.enabled;
    }
}
