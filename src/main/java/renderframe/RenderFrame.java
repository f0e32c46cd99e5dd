/*
 * Carries one frame's plane bytes, texture buffer, format, rotation, readiness flags, bounds and
 * an opaque payload.
 */
package renderframe;

import android.graphics.RectF;

import com.renvozo.library.renderarch.arch.data.TimeConsumingCollector;

public class RenderFrame {
    public final ArrayInfo planeData = new ArrayInfo();

    public final BufferInfo textureData = new BufferInfo();

    public int format;

    public int rotation;
    public boolean dirty;

    public boolean ready;
    public Object payload;

    public final RectF bounds = new RectF();
    public TimeConsumingCollector timeCollector;

    /**
     * format, rotation, dirty, ready, bounds and timeCollector keep their values through clear.
     */
    public void clear() {
        planeData.reset();
        textureData.reset();
        payload = null;
    }

}
