package renderframe;

/**
 * The state, array and buffer holders are final and owned here; callers change their fields, never
 * replace them.
 */
public class FrameBundle {
    public final FrameState state = new FrameState();

    public final ArrayInfo arrayData = new ArrayInfo();

    public final BufferInfo bufferData = new BufferInfo();

    /** The device orientation when the frame was taken, in degrees. */
    public int orientation;

    public int width;
    public int height;

    public boolean valid;

}
