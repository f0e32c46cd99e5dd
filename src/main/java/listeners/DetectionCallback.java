package listeners;

import android.graphics.RectF;

import lifecycle.TimeLineValue;

/**
 * Told the detection result of each frame a producer reads (null when nothing was detected), with
 * the part of the frame that was read.
 */
public interface DetectionCallback {
    void onResult(TimeLineValue result, RectF bounds);
}
