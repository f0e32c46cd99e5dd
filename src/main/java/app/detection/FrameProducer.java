/*
 * Contract for a source that feeds frames to a Detector. start binds the detector, the target
 * frame and the orientation and mirror options. pause and release stop it, and the callback and
 * collector receive results and timing.
 */
package app.detection;

import android.graphics.RectF;

import com.renvozo.library.renderarch.arch.data.TimeConsumingCollector;

import app.frame.TextureInfo.Size;
import listeners.DetectionCallback;
import renderframe.RenderFrame;

public interface FrameProducer {
    void pause();

    void setCollector(TimeConsumingCollector collector);

    void setCallback(DetectionCallback callback);

    void start(Detector detector, RenderFrame frame, Size renderSize, Size textureSize, boolean isOES, int rotation, int deviceOrientation, RectF bounds, boolean isMirror, boolean isFlipV);

    void release();
}
