package renderframe;

/**
 * The state, array and buffer holders are final and owned here; callers change their fields, never
 * replace them.
 */
public class FrameBundle {
    public final FrameState state = new FrameState();

    public final ArrayInfo arrayData = new ArrayInfo();

    public final BufferInfo bufferData = new BufferInfo();

    public int width;
    public int height;

    public boolean valid;

}
