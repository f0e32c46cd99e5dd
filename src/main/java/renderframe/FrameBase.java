package renderframe;

/**
 * State carried by a render frame, reset between frames and copied from another frame's.
 */
public abstract class FrameBase<T extends FrameBase<T>> {
    public abstract void reset();

    public abstract void copyFrom(T other);
}
