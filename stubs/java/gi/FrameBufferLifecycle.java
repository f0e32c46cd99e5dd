/*
 * Stand-in for the camera engine's frame-buffer stage (a renderer; not rebuilt here): no frame
 * buffer is made. It keeps the stage's state through prepare and stop, with the lifecycle logs.
 */
package gi;

import app.render.EngineStage;

public class FrameBufferLifecycle extends EngineStage {
    public FrameBufferLifecycle() {
        super("FrameBufferLifecycle");
    }
}
