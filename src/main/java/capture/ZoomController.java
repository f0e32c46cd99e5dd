package capture;

import android.graphics.Rect;

/**
 * Camera2 zoom: the crop region of the sensor's active array for a zoom factor between 1 and the
 * camera's maximum, centred on the array.
 */
public class ZoomController {

    private final Rect activeArray;
    private final float maxZoom;
    private Rect cropRegion;

    public ZoomController(Rect activeArray, float maxZoom) {
        this.activeArray = activeArray;
        this.maxZoom = Math.max(1f, maxZoom);
        this.cropRegion = new Rect(activeArray);
    }

    /** Keeps the zoom within 1 and the maximum; returns the zoom that applies. */
    public float setZoom(float zoom) {
        float applied = Math.max(1f, Math.min(maxZoom, zoom));
        int width = Math.round(activeArray.width() / applied);
        int height = Math.round(activeArray.height() / applied);
        int left = activeArray.left + (activeArray.width() - width) / 2;
        int top = activeArray.top + (activeArray.height() - height) / 2;
        cropRegion = new Rect(left, top, left + width, top + height);
        return applied;
    }

    public Rect getCropRegion() {
        return cropRegion;
    }
}
