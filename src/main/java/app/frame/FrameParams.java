package app.frame;

import di.FrameData;

/**
 * One frame on its way through a render engine: its data (texture and rotation) that the engine's
 * stages fill in and read.
 */
public class FrameParams {
    public final FrameData frameData = new FrameData();
}
