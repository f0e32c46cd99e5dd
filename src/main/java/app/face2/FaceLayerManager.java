/*
 * Keeps named face layers and passes draw and touch calls to each non-null layer in insertion
 * order, so later layers paint over earlier ones.
 */
package app.face2;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.LinkedHashMap;
import java.util.Map;

public class FaceLayerManager {
    /**
     * LinkedHashMap keeps insertion order, which fixes the draw and touch order.
     */
    private LinkedHashMap<String, BaseFaceLayer> layers;

    public FaceLayerManager() {
        layers = new LinkedHashMap<>();
    }

    public void drawAll(Canvas canvas) {
        for (Map.Entry<String, BaseFaceLayer> entry : layers.entrySet()) {
            BaseFaceLayer layer = entry.getValue();
            if (layer != null) {
                layer.draw(canvas);
            }
        }
    }

    public void onTouchEvent(MotionEvent event) {
        for (Map.Entry<String, BaseFaceLayer> entry : layers.entrySet()) {
            BaseFaceLayer layer = entry.getValue();
            if (layer != null) {
                layer.onTouchEvent(event);
            }
        }
    }
}
