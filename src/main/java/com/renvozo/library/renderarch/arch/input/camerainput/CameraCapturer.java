/*
 * Takes one still frame from the camera preview through a CaptureHost and delivers an original
 * image, an effect image or both, as textures or bitmaps, to a caller-supplied callback.
 * captureOneFrame checks the request, sets the capturing flag, can play a sound, and then either
 * reports null results at once when the host is not previewing or builds one listener per
 * requested output and passes them to host.startCapture. Each listener ends the capture with
 * host.finishCapture where it owns that step, scales bitmaps to the requested size, and reports
 * through internalCallback. internalCallback clears the flag and forwards every result to the
 * outer callback.
 */
package com.renvozo.library.renderarch.arch.input.camerainput;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import capture.FrameCapturer;
import detection.FrameDetector;
import render.RenderSize;

import com.renvozo.library.camera.MTCamera;
import ui.BitmapUtils;
import com.renvozo.library.camera.util.CameraLog;
import com.renvozo.library.camera.util.CameraSoundHelper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * CameraCapturer, 实现截图功能。
 *
 */
public class CameraCapturer {
    private static final String TAG = "CameraCapturer";
    private final CaptureHost host;
    /**
     * Set true when a request gets past the first check and cleared by the first result through
     * internalCallback, so with both outputs requested it is already false once the first of the
     * two arrives.
     */
    private AtomicBoolean capturing = new AtomicBoolean(false);
    /**
     * Outer receiver of results; when null, results only clear the capturing flag.
     */
    private FrameCapturer.CaptureCallback callback;
    /**
     * Every result, real or null, passes through here: the base CaptureCallback method runs first,
     * then capturing is cleared, then the same output, frame id and detection data are forwarded.
     */
    private FrameCapturer.CaptureCallback internalCallback = new FrameCapturer.CaptureCallback() {
        @Override
        public void onEffectTextureCaptured(@Nullable MTCamera.TextureFrame output, int frameId, FrameDetector.DetectionData aiData) {
            super.onEffectTextureCaptured(output, frameId, aiData);
            capturing.set(false);
            if (callback != null) {
                callback.onEffectTextureCaptured(output, frameId, aiData);
            }
        }

        @Override
        public void onEffectBitmapCaptured(@Nullable Bitmap output, int frameId, FrameDetector.DetectionData aiData) {
            super.onEffectBitmapCaptured(output, frameId, aiData);
            capturing.set(false);
            if (callback != null) {
                callback.onEffectBitmapCaptured(output, frameId, aiData);
            }
        }

        @Override
        public void onOriginalTextureCaptured(@Nullable MTCamera.TextureFrame output, int frameId, FrameDetector.DetectionData aiData) {
            super.onOriginalTextureCaptured(output, frameId, aiData);
            capturing.set(false);
            if (callback != null) {
                callback.onOriginalTextureCaptured(output, frameId, aiData);
            }
        }

        @Override
        public void onOriginalBitmapCaptured(@Nullable Bitmap output, int frameId, FrameDetector.DetectionData aiData) {
            super.onOriginalBitmapCaptured(output, frameId, aiData);
            capturing.set(false);
            if (callback != null) {
                callback.onOriginalBitmapCaptured(output, frameId, aiData);
            }
        }
    };

    public CameraCapturer(CaptureHost host, FrameCapturer.CaptureCallback callback) {
        this.callback = callback;
        this.host = host;
    }

    /**
     * Plays the sound from the shared CameraSoundHelper instance and does nothing else; it is
     * reached only when playSound is true.
     */
    private void resetPreviewScale() {
        CameraSoundHelper.getInstance().play();
    }

    /**
     * 截一张相片：根据原图/效果图，通过 host.startCapture 截取，返回结果后调用 finishCapture。
     */
    public void captureOneFrame(final boolean captureOriginal, final boolean captureEffect,
                                final boolean playSound, boolean mirror, final boolean isFBO, boolean useSnapshotRender,
                                final int width, final int height) {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "captureOneFrame captureOriginal: " + captureOriginal + " captureEffect:" + captureEffect
                    + " playSound:" + playSound
                    + " mirror:" + mirror
                    + " isFBO:" + isFBO
                    + " width:" + width
                    + " height:" + height);
        }
        // With neither output requested the method returns before touching the flag, the sound or
        // the host, so no callback fires at all.
        if (!captureOriginal && !captureEffect) {
            return;
        }
        capturing.set(true);

        // Read once here, so every result of this request, including the null results below,
        // carries the frame id from the time of the request.
        final int frameId = host.getFrameId();
        if (playSound) {
            resetPreviewScale();
        }
        // With no running preview nothing is captured: each requested output is reported as null
        // with null detection data, in texture or bitmap form according to isFBO, and neither
        // startCapture nor finishCapture is called.
        if (!host.isPreviewing()) {
            if (captureOriginal) {
                if (isFBO) {
                    internalCallback.onOriginalTextureCaptured(null, frameId, null);
                } else {
                    internalCallback.onOriginalBitmapCaptured(null, frameId, null);
                }
            }
            if (captureEffect) {
                if (isFBO) {
                    internalCallback.onEffectTextureCaptured(null, frameId, null);
                } else {
                    internalCallback.onEffectBitmapCaptured(null, frameId, null);
                }
            }
            return;
        }

        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "Set preview size scale to 1.0 before capture frame.");
        }
        MTCamera.CameraSize previewSize = host.getPreviewSize();
        // A missing preview size becomes a null output size, which startCapture accepts as
        // @Nullable.
        RenderSize outputSize = previewSize != null ? new RenderSize(previewSize.width, previewSize.height) : null;
        //加上镜像效果的截图
        host.setMirror(mirror);
        // A listener is built only for an output that was requested; the other stays null when
        // passed to startCapture.
        FrameCapturer.CaptureListener originalCallback = null;
        if (captureOriginal) {
            originalCallback = new FrameCapturer.CaptureListener() {
                @Override
                public boolean isFbo() {
                    return isFBO;
                }

                @Override
                public void onBitmapCaptured(Bitmap result, Object aiData) {
                    // The original listener ends the capture only when no effect frame is
                    // expected; when both outputs are requested, the effect listener calls
                    // finishCapture instead.
                    if (!captureEffect) {
                        if (CameraLog.isEnabled()) {
                            CameraLog.debug(TAG, " after capture frame.");
                        }
                        host.finishCapture();
                    }
                    // The raw bitmap goes through BitmapUtils.rotate with angle 0 and then
                    // BitmapUtils.scale to the caller's width and height before it is reported.
                    Bitmap inputBitmap = BitmapUtils.rotate(result, 0.0F, true);
                    result = BitmapUtils.scale(inputBitmap, width, height, true);
                    internalCallback.onOriginalBitmapCaptured(result, frameId, (FrameDetector.DetectionData) aiData);
                }

                @Override
                public void onTextureCaptured(MTCamera.TextureFrame result, Object aiData) {
                    if (!captureEffect) {
                        host.finishCapture();
                    }
                    internalCallback.onOriginalTextureCaptured(result, frameId, (FrameDetector.DetectionData) aiData);
                }
            };
        }
        FrameCapturer.CaptureListener effectCallback = null;
        if (captureEffect) {
            effectCallback = new FrameCapturer.CaptureListener() {
                @Override
                public boolean isFbo() {
                    return isFBO;
                }

                @Override
                public void onBitmapCaptured(Bitmap result, Object aiData) {
                    // The effect listener always ends the capture, because when it exists it owns
                    // finishCapture whether or not an original frame was also requested.
                    host.finishCapture();
                    Bitmap inputBitmap = BitmapUtils.rotate(result, 0, true);
                    result = BitmapUtils.scale(inputBitmap, width, height, true);
                    internalCallback.onEffectBitmapCaptured(result, frameId, (FrameDetector.DetectionData) aiData);
                }

                @Override
                public void onTextureCaptured(MTCamera.TextureFrame result, Object aiData) {
                    host.finishCapture();
                    internalCallback.onEffectTextureCaptured(result, frameId, (FrameDetector.DetectionData) aiData);
                }
            };
        }
        // Asks the host for one frame; useSnapshotRender is passed as the host's forceRestart
        // argument.
        host.startCapture(originalCallback, effectCallback, 1, outputSize, useSnapshotRender);
    }

    /**
     * Provides the preview state, frame id, mirroring and the startCapture/finishCapture pair that
     * captureOneFrame drives; finishCapture is called from one of the listeners passed to
     * startCapture.
     */
    public interface CaptureHost {
        void setMirror(boolean mirror);

        boolean isPreviewing();

        int getFrameId();

        void finishCapture();

        @Nullable
        MTCamera.PreviewSize getPreviewSize();

        void startCapture(
                FrameCapturer.CaptureListener originalCallback,
                FrameCapturer.CaptureListener effectCallback,
                int count, @Nullable RenderSize outputSize,
                boolean forceRestart
        );
    }
}
