/*
 * Watches face rectangles that arrive per frame, and once a single face has held still for a set
 * number of frames, measures its brightness in the latest preview frame. If that value falls
 * outside the allowed range, the face rect is rotated, mapped into preview coordinates, and its
 * center and size go to cameraDelegate.tryAutoFocus. The frame and orientation come from
 * onFaceDataUpdated, the sensor, preview and focus rects from onRectsChanged, and area reports
 * from onFocusAreasChanged, which blocks further face metering while metering areas exist. After
 * metering was triggered, a face leaving its anchor rect fires FaceStableListener.onFaceStable.
 */
package camera.focus;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.camera.listener.CameraDetectListener;
import app.camera.listener.CameraEventListener;
import app.camera.listener.CameraRectsListener;
import app.player.base.NodesServer;
import focus.FocusManager;
import renderframe.ArrayInfo;
import renderframe.FrameBundle;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.util.d_2;
import com.renvozo.library.camera.util.CameraLog;

import java.util.List;

/**
 * desc:人脸的对焦和测光，人脸区域稳定并且亮度调节。
 */
public class FaceFocusExposure implements CameraRectsListener, CameraDetectListener,
        BaseFocusExposure.AreaListener, CameraEventListener, FocusTarget {


    private boolean disabled;
    /**
     * Empty until onRectsChanged supplies a focus rect, and while empty onFaceRectUpdated ignores
     * faces.
     */
    private Rect focusBounds = new Rect();
    private Rect previewBounds = new Rect();
    private RectF sensorRectF = new RectF();
    private final RectF tempRect = new RectF();
    private Matrix transformMatrix;
    /**
     * Inclusive brightness range treated as acceptable; a face measured at 60 or 200 triggers face
     * metering.
     */
    private int minBrightness = 70;
    private int maxBrightness = 180;

    private ArrayInfo previewFrame;
    /**
     * Read from the height field of the latest FrameBundle and used to pick the rect rotation.
     */
    private int sensorOrientation;

    private MTCamera camera;
    /**
     * Counts consecutive frames in which the face's left and top each moved no more than
     * THRESHOLD_RECT.
     */
    private int stableFrameCount = 0;

    /**
     * Set when face metering is triggered and cleared when the metering areas are reported empty;
     * only while it is set does leaving the anchor rect fire onFaceStable.
     */
    private boolean meteringTriggered = false;
    /**
     * True while the metering areas reported through onFocusAreasChanged are non-empty, and it
     * blocks new face metering.
     */
    private boolean hasMeteringAreas = false;

    private FaceStableListener autoFocusExposure;
    private BrightnessCalculator brightnessCalculator;
    private FocusManager cameraDelegate;

    /**
     * Number of still frames needed before brightness is checked.
     */
    private int stableFrameThreshold = 24;
    private boolean autoExposureEnabled = true;
    private boolean autoFocusEnabled = false;
    private RectF stableRect;
    private RectF lastFaceRect;

    public FaceFocusExposure(FocusManager cameraDelegate, BrightnessCalculator brightnessCalculator) {
        this.cameraDelegate = cameraDelegate;
        this.brightnessCalculator = brightnessCalculator;
    }

    private int calculateBrightness(RectF faceRect) {
        int luminanceScaled = 0;
        // Without a frame, rect or calculator the result stays 0, which is below the default
        // minimum of 70.
        if (previewFrame != null && faceRect != null && brightnessCalculator != null) {
            luminanceScaled = brightnessCalculator.computeBrightness(previewFrame.array, previewFrame.length,
                    previewFrame.length, previewFrame.offset, faceRect);
        }
        if (CameraLog.isEnabled()) {
            CameraLog.debug("FaceFocusExposure", "calculate brightness " + luminanceScaled);
        }
        return luminanceScaled;
    }


    private void triggerFaceFocus(RectF rectF) {
        if (camera == null) {
            return;
        }
        if (rectF == null) {
            // A null rect sends a metering request with zeroed arguments and a true final flag
            // instead of a focus request.
            camera.startAutoMetering(0, 0, null, 0, 0, true);
            return;
        }
        // Treats the rect as normalized to a 1 by 1 frame and rotates it by the sensor orientation
        // less 90: orientation 270 gives 180, 90 gives 0, and 0 gives 270.
        rectF = transformRect(rectF, 1, 1, (360 + sensorOrientation - 90) % 360);
        // Continuing the transformRect example, a mapped rect from (108, 1152) to (324, 1536)
        // gives center (216, 1344) and size 216 by 384.
        int centerX = (int) rectF.centerX();
        int centerY = (int) rectF.centerY();
        int width = (int) rectF.width();
        int height = (int) rectF.height();
        cameraDelegate.tryAutoFocus(4, centerX, centerY, width, height, autoFocusEnabled, true, autoExposureEnabled);
    }

    private static final float THRESHOLD_RECT = 0.02f;

    private void updateStableRect(final RectF rectF) {
        if (autoFocusExposure == null) {
            return;
        }
        // The first rect after a reset becomes the anchor, and later rects are compared with it
        // rather than with the previous frame.
        if (stableRect == null) {
            stableRect = rectF;
            return;
        }
        // The 0.2 bound is ten times THRESHOLD_RECT; crossing it drops the anchor, so the next
        // frame sets a new one.
        if (Math.abs(rectF.left - stableRect.left) > 0.2f || Math.abs(rectF.top - stableRect.top) > 0.2f) {
            stableRect = null;
            if (meteringTriggered && autoFocusExposure != null) {
                autoFocusExposure.onFaceStable();
            }
        }
    }

    /**
     * Transform given rect to target rotation.
     *
     * @param cropRect The source rect to be transformed.
     * @param rotation The target rotation to be transformed.
     * @return The transformed result.
     */
    @WorkerThread
    private RectF transformRect(RectF cropRect, int inputWidth, int inputHeight, int rotation) {
        if (cropRect == null) {
            return null;
        }

        if (transformMatrix == null) {
            transformMatrix = new Matrix();
        }
        d_2.a(rotation, sensorRectF, tempRect);

        final Matrix matrix = transformMatrix;
        matrix.reset();
        // The negated rotation plus the translation keep the result in the positive quadrant: at
        // rotation 90 a point (x, y) becomes (y, inputWidth - x).
        matrix.setRotate(-rotation);
        // Rotation 0, or any value other than 90, 180 and 270, gets no translation.
        switch (rotation) {
            case 90:
                matrix.postTranslate(0, inputWidth);
                break;
            case 180:
                matrix.postTranslate(inputHeight, inputWidth);
                break;
            case 270:
                matrix.postTranslate(inputHeight, 0);
                break;
        }
        // Scaling fits the input size to the preview bounds before their offset is added, so a
        // (0.2, 0.1, 0.4, 0.3) rect at rotation 90, with 1 by 1 input and preview (0, 0, 1080,
        // 1920), maps to (108, 1152, 324, 1536).
        final float scaleX = (float) previewBounds.width() / inputWidth;
        final float scaleY = (float) previewBounds.height() / inputHeight;
        if (scaleX != 1 || scaleY != 1) {
            matrix.postScale(scaleX, scaleY);
        }
        matrix.postTranslate(previewBounds.left, previewBounds.top);
        // Returns a new RectF, so the caller's rect is left unchanged.
        RectF rect = new RectF();
        rect.set(cropRect);
        matrix.mapRect(rect);
        return rect;
    }

    @Override
    public void onPreviewStopped() {

    }

    @Override
    public void onPreviewStarted() {

    }


    @Override
    public void onCameraInfoAvailable(MTCamera camera, MTCamera.CameraConfig config) {
        this.camera = camera;
    }

    @Override
    public void onPreviewSizeSet(MTCamera.CameraConfig config) {

    }

    @Override
    public void onTakePictureStart() {

    }

    @Override
    public void onSurfaceDestroyed() {

    }

    @Override
    public void onDetectStart() {

    }

    @Override
    public void onDetectEnd() {

    }

    @Override
    public void onFocusStart() {

    }

    @Override
    public void onFocusEnd() {

    }

    @Override
    public void onFaceDetected() {

    }

    @Override
    public void onCameraFailed() {
        // With no camera, triggerFaceFocus does nothing until onCameraInfoAvailable supplies one
        // again.
        this.camera = null;
    }

    @Override
    public void onPictureSizeChanged(@NonNull MTCamera.AspectRatio size) {

    }

    @Override
    public void onPreviewSizeChanged(@NonNull MTCamera.AspectRatio oldSize, @NonNull MTCamera.AspectRatio newSize) {

    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onPictureSaved(String picturePath) {
    }

    @Override
    public void onTakePictureEnd() {

    }

    public void onFaceRectUpdated(int faceCount, RectF faceRect, RectF brightnessRect) {
        // handle one face now.
        if (faceRect == null || faceCount == 0 || faceCount > 1 || disabled) {
            stableFrameCount = 0;
            lastFaceRect = null;
            stableRect = null;
            return;
        }
        // Returns before lastFaceRect is stored, so stability counting starts only once focus
        // bounds exist.
        if (focusBounds == null || focusBounds.isEmpty()) {
            return;
        }

        updateStableRect(faceRect);
        if (lastFaceRect != null) {
            // Movement is measured against the previous frame: a left shift of 0.03 resets the
            // count, while 0.01 adds one.
            if (Math.abs(faceRect.left - lastFaceRect.left) > THRESHOLD_RECT || Math.abs(faceRect.top - lastFaceRect.top) > THRESHOLD_RECT) {
                stableFrameCount = 0;
            } else {
                stableFrameCount++;
                // Because the test is equality, brightness is measured once per still run, on the
                // 24th frame by default, and not again until movement resets the count.
                if (!hasMeteringAreas && stableFrameCount == stableFrameThreshold) {
                    // Brightness is measured in brightnessRect, while the focus request uses
                    // faceRect.
                    int brightness = calculateBrightness(brightnessRect);
                    if (brightness < minBrightness || brightness > maxBrightness) {
                        CameraLog.debug("FaceFocusExposure", "auto face metering " + brightness + " " + minBrightness + " " + maxBrightness);
                        meteringTriggered = true;
                        triggerFaceFocus(faceRect);
                    }
                }

            }
        }
        lastFaceRect = faceRect;

    }

    /**
     * No check is made that the minimum is below the maximum.
     */
    public void setBrightnessRange(int minBrightness, int maxBrightness) {
        this.minBrightness = minBrightness;
        this.maxBrightness = maxBrightness;
    }

    @Override
    public void onFocusAreasChanged(List<MTCamera.FocusArea> focusAreas) {
        // When this object is added as a BaseFocusExposure area listener, the metering list
        // arrives here; a null or empty list, as sent by onCameraFailed, re-enables face metering.
        hasMeteringAreas = focusAreas != null && !focusAreas.isEmpty();
        if (!hasMeteringAreas) {
            meteringTriggered = false;
        }
        CameraLog.debug("FaceFocusExposure", "onMeteringAreaSet " + hasMeteringAreas);

    }

    @Override
    public void onMeteringAreasChanged(List<MTCamera.FocusArea> meteringAreas) {

    }

    public void setFocusExposureListener(FaceStableListener autoFocusExposure) {
        this.autoFocusExposure = autoFocusExposure;
    }

    @Override
    public void registerCallback(FocusController controller) {

    }

    /**
     * manual exposure listener.
     */
    public interface FaceStableListener {
        /**
         * Callback when the face leaves its stable position after face metering was triggered.
         */
        void onFaceStable();
    }

    @Override
    public void onFaceDataUpdated(FrameBundle data) {
        sensorOrientation = data.height;
        previewFrame = data.arrayData;
    }

    @Override
    public void onRectsChanged(RectF sensorRect, boolean sensorChanged, Rect previewRect, boolean focusChanged, Rect focusRect) {
        // Values are copied into the held rects, so later changes to the caller's rects have no
        // effect.
        if (sensorChanged) {
            sensorRectF.set(sensorRect);
            previewBounds.set(previewRect);
        }
        if (focusChanged) {
            focusBounds.set(focusRect);
        }
    }

    @Override
    public void setNodesServer(NodesServer nodesServer) {

    }

    @Override
    public void autoFocus(int surfaceX, int surfaceY, Rect surfaceRect, int focusW, int focusH, boolean focus, boolean metering) {

    }

    @Override
    public void autoMetering(int surfaceX, int surfaceY, Rect surfaceRect, int focusW, int focusH, boolean disable) {

    }


    /**
     * Provide functionality of compute rect brightness.
     */
    public interface BrightnessCalculator {

        /**
         * Compute brightness of current frame.
         *
         * @param frame The frame to be computed.
         * @param rect  The interest rect to be calculated.
         * @return The brightness of current frame.
         */
        int computeBrightness(byte[] frame, int length, int expectedLength, int startIndex, RectF rect);
    }
}
