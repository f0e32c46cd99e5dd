package segmentation;

import android.content.Context;
import android.content.res.AssetManager;

import com.renvozo.core.realtimesegment.MTRealtimeSegmentCPU;

import gltexture.Fbo;
import renderframe.ArrayInfo;
import renderframe.RenderContext;

/**
 * CPU segmentation; the frame's NV21 bytes go in with the frame buffer's size, the settings passed
 * in the same slots as GpuDetector passes them.
 */
final class CpuDetector implements Detector {

    private final MTRealtimeSegmentCPU engine;

    CpuDetector(AssetManager assetManager, String modelPath, Context appContext) {
        engine = new MTRealtimeSegmentCPU(modelPath, assetManager, appContext);
    }

    @Override
    public void runSegmentation(RenderContext context, Fbo frameBuffer, boolean dirty, boolean switchCamera, int maxPoints, float smoothRadius,
                                float confidenceThreshold) {
        ArrayInfo info = context.arrayState;
        engine.RunWithNV21(info.array, frameBuffer.getTextureWidth(), frameBuffer.getTextureHeight(), info.offset, info.length,
                info.mode, true, info.offset, info.offset, info.length, switchCamera, maxPoints, smoothRadius, confidenceThreshold);
    }

    @Override
    public void release() {
        engine.release();
    }
}
