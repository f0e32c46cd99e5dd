/*
 * Groups per-render state: array, buffer and frame descriptions, bounds, renderer, counters,
 * lifecycle flags, collector, config and timing.
 */
package renderframe;

import android.graphics.RectF;

import com.renvozo.library.renderarch.arch.data.TimeConsumingCollector;

import lifecycle.TimeLineValue;
import gltexture.Fbo;

public class RenderContext {
    public final ArrayInfo arrayState = new ArrayInfo();

    public final BufferInfo bufferState = new BufferInfo();
    public final FrameState frameState = new FrameState();
    public final RectF bounds = new RectF();
    public Fbo renderer;
    public int frameCount;
    public int sequence;
    public boolean active;
    public boolean running;
    public boolean paused;
    public boolean released;
    public TimeConsumingCollector collector;
    public TimeLineValue config;
    public long startTime;
    public long endTime;

    /**
     * Clears only the renderer, the three descriptors and active. Counters, running, paused,
     * released, bounds, config and times keep their values across a reset.
     */
    public void reset() {
        renderer = null;
        arrayState.reset();
        bufferState.reset();
        frameState.reset();
        active = false;
    }

}
