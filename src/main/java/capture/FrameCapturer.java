package capture;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.renvozo.library.camera.MTCamera;

import detection.FrameDetector;

/**
 * The render architecture's frame capture: a listener receives one captured frame (as a bitmap,
 * or as a texture when it asks for an FBO), and a callback receives the original and effect
 * images of a capture.
 */
public class FrameCapturer {

    public interface CaptureListener {
        boolean isFbo();

        void onBitmapCaptured(Bitmap result, Object aiData);

        void onTextureCaptured(MTCamera.TextureFrame result, Object aiData);
    }

    /** Receives a capture's results; each method does nothing unless overridden. */
    public static class CaptureCallback {
        public void onEffectTextureCaptured(@Nullable MTCamera.TextureFrame output, int frameId,
                FrameDetector.DetectionData aiData) {
        }

        public void onEffectBitmapCaptured(@Nullable Bitmap output, int frameId, FrameDetector.DetectionData aiData) {
        }

        public void onOriginalTextureCaptured(@Nullable MTCamera.TextureFrame output, int frameId,
                FrameDetector.DetectionData aiData) {
        }

        public void onOriginalBitmapCaptured(@Nullable Bitmap output, int frameId, FrameDetector.DetectionData aiData) {
        }
    }
}
