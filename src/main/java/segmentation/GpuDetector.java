/*
 * Segmentation backend that passes each frame to an MTRealtimeSegmentGPU engine built from the
 * model path and a shader binary file on disk. The renderer's current texture is the input and the
 * frame buffer texture is the output, and the array data, mode, offset and length come from the
 * context's array state.
 */
package segmentation;

import android.content.Context;
import android.content.res.AssetManager;

import com.renvozo.core.realtimesegment.MTRealtimeSegmentGPU;

import gltexture.Fbo;
import renderframe.ArrayInfo;
import renderframe.RenderContext;

final class GpuDetector implements Detector {

	private final MTRealtimeSegmentGPU engine;

	/**
	 * shaderPath is the binary file path from SegmentDetector.getModelFile, chosen only once
	 * isModelReady has seen that file and its lock file exist.
	 */
	GpuDetector(AssetManager assetManager, String modelPath, String shaderPath, Context appContext) {
		engine = new MTRealtimeSegmentGPU(modelPath, shaderPath, assetManager, appContext);
	}

	@Override
	public void runSegmentation(RenderContext context, Fbo frameBuffer, boolean dirty, boolean switchCamera, int maxPoints, float smoothRadius,
								float confidenceThreshold) {
		ArrayInfo info = context.arrayState;
		engine.RunWithGlTextureAndY(context.renderer.getTexture().getId(), 1, frameBuffer.getTexture().getId(),
				frameBuffer.getTextureWidth(), frameBuffer.getTextureHeight(), info.array, info.mode, true, info.offset,
				info.offset, info.length, switchCamera, maxPoints, smoothRadius, confidenceThreshold);
	}

	@Override
	public void release() {
		engine.release();
	}
}
