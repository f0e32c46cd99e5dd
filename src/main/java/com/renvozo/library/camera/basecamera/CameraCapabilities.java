/*
 * Describes one camera for the rest of the library, and the library reads and updates its settings
 * through this object. The constructor takes the id, the mounting orientation and the facing from
 * Camera.CameraInfo. The first updateParameters call fills the supported size, mode and fps lists
 * from Camera.Parameters, runs them through device blacklists, sorts the sizes by area and derives
 * the capability flags. Later calls refresh only exposure and zoom. Callers pick the current
 * sizes, modes, aspect ratio, zoom and exposure through setters, and reset clears those choices
 * while keeping the capability data.
 */
package com.renvozo.library.camera.basecamera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.MTCamera.AspectRatio;
import com.renvozo.library.camera.MTCamera.PictureSize;
import com.renvozo.library.camera.MTCamera.PreviewSize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import device.compat.FlashModeBlacklist;
import device.compat.FocusModeBlacklist;
import device.compat.HighResSizeBlacklist;
import device.compat.LowResSizeBlacklist;

public class CameraCapabilities implements MTCamera.CameraConfig {

    /**
     * Decimal string form of the int id passed to the constructor.
     */
    private String cameraId;
    /**
     * Raw CameraInfo.orientation. It is separate from displayOrientation, which only the caller
     * sets.
     */
    private int orientation;
    private String facing;

    /**
     * True only when the driver reports at least one focus area and the filtered focus mode list
     * contains "auto".
     */
    private boolean focusSupported;
    private boolean meteringSupported;

    private boolean flashSupported;
    private boolean videoStabilizationSupported;
    private boolean zoomSupported;
    private boolean exposureCompensationSupported;
    private boolean autoExposureLockSupported;

    private int maxExposure;
    private int minExposure;
    private int maxFocusAreas;
    private int maxMeteringAreas;
    private int exposureCompensation;
    private int displayOrientation;
    private int deviceRotation;
    private float maxZoom;
    /**
     * No shown code assigns this field again, so getMinZoom returns 0.
     */
    private float minZoom = 0;
    private float currentZoom;

    /**
     * Raw int arrays from the driver, filled on the first update only.
     */
    private List<int[]> supportedFpsRanges = new ArrayList<>();
    private int[] fpsRange;

    private List<PreviewSize> supportedPreviewSizes = new ArrayList<>();
    private PreviewSize currentPreviewSize;

    private List<PictureSize> supportedPictureSizes = new ArrayList<>();
    private PictureSize currentPictureSize;

    private List<String> supportedFocusModes = new ArrayList<>();
    private List<String> supportedFlashModes = new ArrayList<>();

    private String currentFocusMode;
    private String currentFlashMode;

    private AspectRatio currentAspectRatio;

    /**
     * Last parameters passed to {@link #updateParameters}; null until the first full update.
     */
    private Camera.Parameters lastParameters;
    private int previewFormat;

    /**
     * Only CameraInfo is read here. The lists stay empty and the flags false until
     * updateParameters runs.
     */
    public CameraCapabilities(int cameraId, Camera.CameraInfo cameraInfo) {
        this.cameraId = String.valueOf(cameraId);
        readOrientation(cameraInfo);
        readFacing(cameraInfo);
    }

    private void updateMaxMeteringAreas(Camera.Parameters params) {
        maxMeteringAreas = params.getMaxNumMeteringAreas();
    }

    private void updateExposureParams(Camera.Parameters params) {
        maxExposure = params.getMaxExposureCompensation();
        minExposure = params.getMinExposureCompensation();
        exposureCompensation = params.getExposureCompensation();
        autoExposureLockSupported = params.isAutoExposureLockSupported();
    }

    private void updateZoomParams(Camera.Parameters params) {
        // The assignment inside the condition refreshes zoomSupported on every call. When it comes
        // back false, maxZoom and currentZoom keep their earlier values.
        if (zoomSupported = params.isZoomSupported()) {
            maxZoom = params.getMaxZoom();
            currentZoom = params.getZoom();
        }
    }

    private void updateFpsRanges(Camera.Parameters params) {
        // The emptiness check fills the list once. A second full update would otherwise append
        // duplicate ranges.
        if (supportedFpsRanges.isEmpty()) {
            List<int[]> rangeList = params.getSupportedPreviewFpsRange();
            for (int[] range : rangeList) {
                supportedFpsRanges.add(range);
            }
        }
    }

    private void readOrientation(Camera.CameraInfo cameraInfo) {
        orientation = cameraInfo.orientation;
    }

    private void updateFocusSupported() {
        // Reads maxFocusAreas and supportedFocusModes, so it must run after updateMaxFocusAreas
        // and updateFocusModes.
        this.focusSupported = maxFocusAreas > 0 && supportedFocusModes.contains("auto");
    }

    private void readFacing(Camera.CameraInfo cameraInfo) {
        int facing = cameraInfo.facing;
        // Any facing value other than front or back is labelled "EXTERNAL".
        this.facing = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "FRONT_FACING" : (facing == Camera.CameraInfo.CAMERA_FACING_BACK ? "BACK_FACING" : "EXTERNAL");
    }

    private void updateVideoStabilization(Camera.Parameters params) {
        videoStabilizationSupported = params.isVideoStabilizationSupported();
    }

    private void updateFlashSupported() {
        // Checks the list after blacklist filtering, so a camera whose flash modes were all
        // filtered out counts as having no flash.
        flashSupported = !supportedFlashModes.isEmpty();
    }

    public boolean isExposureSupported() {
        return exposureCompensationSupported;
    }
    private void updateFocusMode(Camera.Parameters params) {
        String mode = params.getFocusMode();
        // A null or empty mode leaves the previous value in place, which is null after reset or
        // before the first update.
        if (!TextUtils.isEmpty(mode)) {
            currentFocusMode = MTCamera.toFocusModeName(mode);
        }
    }

    private void updateMeteringSupported() {
        meteringSupported = maxMeteringAreas > 0;
    }

    private void updateFlashMode(Camera.Parameters params) {
        String mode = params.getFlashMode();
        if (!TextUtils.isEmpty(mode)) {
            currentFlashMode = MTCamera.toFlashModeName(mode);
        }
    }

    private void updateExposureSupported() {
        // Example: a range of 0..0 gives false, while -12..12 gives true.
        exposureCompensationSupported = maxExposure != 0 || minExposure != 0;
    }

    /**
     * Clears only the caller's selections. The supported lists, flags and lastParameters stay, so
     * the next updateParameters takes the exposure-and-zoom-only branch.
     */
    public void reset() {
        currentPreviewSize = null;
        currentPictureSize = null;
        currentAspectRatio = null;
        currentFlashMode = null;
        currentFocusMode = null;
        previewFormat = 0;
    }

    /**
     * Stored as given, with no clamping to minZoom or maxZoom.
     */
    public void setCurrentZoom(float zoom) {
        currentZoom = zoom;
    }

    public void setExposureCompensation(int exposureCompensation) {
        this.exposureCompensation = exposureCompensation;
    }

    private void updatePreviewSizes(Camera.Parameters params) {
        if (supportedPreviewSizes.isEmpty()) {
            List<Camera.Size> list = params.getSupportedPreviewSizes();
            for (Camera.Size size : list) {
                PreviewSize previewSize = new PreviewSize(size.width, size.height);
                // Preview sizes go through the low-resolution blacklist, and picture sizes below
                // go through the high-resolution one.
                if (LowResSizeBlacklist.isSizeAllowed(previewSize)) {
                    supportedPreviewSizes.add(previewSize);
                }
            }
            // Sorts ascending by pixel area. For example, 640x480 (307200) comes before 1280x720
            // (921600).
            Collections.sort(supportedPreviewSizes, new AreaSizeComparator());
        }
    }

    private void updatePictureSizes(Camera.Parameters params) {
        if (supportedPictureSizes.isEmpty()) {
            List<Camera.Size> list = params.getSupportedPictureSizes();
            for (Camera.Size size : list) {
                PictureSize pictureSize = new PictureSize(size.width, size.height);
                if (HighResSizeBlacklist.isSizeAllowed(pictureSize)) {
                    supportedPictureSizes.add(pictureSize);
                }
            }
            Collections.sort(supportedPictureSizes, new AreaSizeComparator());
        }
    }

    private void updateMaxFocusAreas(Camera.Parameters params) {
        maxFocusAreas = params.getMaxNumFocusAreas();
    }

    /**
     * The facing picks the filter: front cameras use isFocusModeAllowed, back cameras use
     * isFocusModeAllowedAlt, and external cameras keep every mode. A name that converts to null is
     * dropped.
     */
    private void updateFocusModes(Camera.Parameters params) {
        if (supportedFocusModes.isEmpty()) {
            List<String> supported = params.getSupportedFocusModes();
            if (supported != null) {
                for (String name : supported) {
                    String mode = MTCamera.toFocusModeName(name);
                    if (mode != null) {
                        if ("FRONT_FACING".equals(getFacing())) {
                            if (FocusModeBlacklist.isFocusModeAllowed(mode)) {
                                supportedFocusModes.add(mode);
                            }
                            continue;
                        }
                        if ("BACK_FACING".equals(getFacing())) {
                            if (FocusModeBlacklist.isFocusModeAllowedAlt(mode)) {
                                supportedFocusModes.add(mode);
                            }
                            continue;
                        }
                        supportedFocusModes.add(mode);
                    }
                }
            }
        }
    }

    /**
     * Same facing-based filtering as for focus modes, using the flash blacklist checks. A null
     * list from the driver leaves this empty, and then updateFlashSupported reports false.
     */
    private void updateFlashModes(Camera.Parameters params) {
        if (supportedFlashModes.isEmpty()) {
            List<String> supported = params.getSupportedFlashModes();
            if (supported != null) {
                for (String name : supported) {
                    String mode = MTCamera.toFlashModeName(name);
                    if (mode != null) {
                        if ("FRONT_FACING".equals(getFacing())) {
                            if (FlashModeBlacklist.isFlashModeAllowed(mode)) {
                                supportedFlashModes.add(mode);
                            }
                            continue;
                        }
                        if ("BACK_FACING".equals(getFacing())) {
                            if (FlashModeBlacklist.isFlashModeAllowedAlt(mode)) {
                                supportedFlashModes.add(mode);
                            }
                            continue;
                        }
                        supportedFlashModes.add(mode);
                    }
                }
            }
        }
    }

    @Override
    public String getCameraId() {
        return cameraId;
    }

    @Override
    public AspectRatio getCurrentAspectRatio() {
        return currentAspectRatio;
    }

    /**
     * Null before the first update that reports a non-empty flash mode, and null again after
     * reset.
     */
    @Nullable
    @Override
    public String getCurrentFlashMode() {
        return currentFlashMode;
    }

    @Override
    public String getCurrentFocusMode() {
        return currentFocusMode;
    }

    @Override
    public PictureSize getCurrentPictureSize() {
        return currentPictureSize;
    }

    @Override
    public PreviewSize getCurrentPreviewSize() {
        return currentPreviewSize;
    }

    @Override
    public float getCurrentZoom() {
        return currentZoom;
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    @Override
    public String getFacing() {
        return facing;
    }

    @Override
    public int getMaxExposure() {
        return maxExposure;
    }

    @Override
    public float getMaxZoom() {
        return maxZoom;
    }

    @Override
    public int getMinExposure() {
        return minExposure;
    }

    @Override
    public float getMinZoom() {
        return minZoom;
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    /**
     * Returns the live list, so a caller that changes it changes this object's state.
     */
    @Override
    public List<String> getSupportedFlashModes() {
        return supportedFlashModes;
    }

    @Override
    public List<String> getSupportedFocusModes() {
        return supportedFocusModes;
    }

    @Override
    public List<PictureSize> getSupportedPictureSizes() {
        return supportedPictureSizes;
    }

    @Override
    public List<PreviewSize> getSupportedPreviewSizes() {
        return supportedPreviewSizes;
    }

    @Override
    public void setCurrentAspectRatio(@NonNull AspectRatio currentAspectRatio) {
        this.currentAspectRatio = currentAspectRatio;
    }

    public void setCurrentFlashMode(@NonNull String mode) {
        this.currentFlashMode = mode;
    }

    public void setFpsRange(int[] fpsRange) {
        this.fpsRange = fpsRange;
    }

    @Override
    public boolean isFlashSupported() {
        return flashSupported;
    }

    @Override
    public boolean isFocusSupported() {
        return focusSupported;
    }

    @Override
    public boolean isMeteringSupported() {
        return meteringSupported;
    }

    @Override
    public boolean isZoomSupported() {
        return zoomSupported;
    }

    public void setCurrentFocusMode(@NonNull String mode) {
        this.currentFocusMode = mode;
    }

    public void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
    }

    public void setDeviceRotation(int deviceRotation) {
        this.deviceRotation = deviceRotation;
    }

    @Override
    public List<MTCamera.FocusArea> calculateFocusMeteringAreas(int centerX, int centerY, Rect targetRect, int width, int height, int fixedCircumscribedRadius) {
        return FocusMeteringAreaCalculator.calculateFocusAreas(centerX, centerY, targetRect, width, height, fixedCircumscribedRadius, this);
    }

    @Override
    public String toString() {
        return "\n{\n   Camera ID: " + cameraId + "\n   Orientation: " + orientation + "\n   Facing: " + facing + "\n   Is focus supported: "
                + focusSupported + "\n   Is flash supported: " + flashSupported + "\n   Supported flash modes: " + supportedFlashModes
                + "\n   Current flash mode: " + currentFlashMode + "\n   Supported focus modes: " + supportedFocusModes + "\n   Current focus mode: " + currentFocusMode
                + "\n   Supported picture sizes: " + supportedPictureSizes + "\n   Current picture size: " + currentPictureSize
                + "\n   Supported preview sizes: " + supportedPreviewSizes + "\n   Current preview size: " + currentPreviewSize + "\n}";
    }

    /**
     * Raw Comparator that casts both items to MTCamera.Resolution, so it only works on lists of
     * that type.
     */
    private static class AreaSizeComparator implements Serializable, Comparator {

        public int compareArea(MTCamera.Resolution l, MTCamera.Resolution r) {
            // Example: 1920x1080 against 1280x720 gives 2073600 - 921600 = 1152000, which is
            // positive, so the larger size sorts later.
            return l.width * l.height - r.width * r.height;
        }

        @Override
        public int compare(Object first, Object second) {
            return compareArea((MTCamera.Resolution) first, (MTCamera.Resolution) second);
        }
    }

    /**
     * The full branch runs only while lastParameters is null, which means once per object. Its
     * order matters: the mode lists and area counts are read before the flags derived from them.
     */
    void updateParameters(Camera.Parameters params) {
        if (lastParameters == null) {
            updatePreviewSizes(params);
            updatePictureSizes(params);

            updateFocusModes(params);
            updateFpsRanges(params);
            updateMaxFocusAreas(params);
            updateMaxMeteringAreas(params);
            // Needs both updateFocusModes and updateMaxFocusAreas to have run above.
            updateFocusSupported();
            updateMeteringSupported();

            updateFlashModes(params);
            updateFlashSupported();

            updateExposureParams(params);
            // Reads maxExposure and minExposure, so it must follow updateExposureParams.
            updateExposureSupported();

            updateZoomParams(params);

            updateFocusMode(params);
            updateFlashMode(params);
            updateVideoStabilization(params);
        } else {
            //metering没有更新
            updateExposureParams(params);
            updateZoomParams(params);
        }
        // Set after either branch, so every later call refreshes only exposure and zoom.
        lastParameters = params;
    }

    /**
     * Stored without checking that the size is in supportedPreviewSizes.
     */
    public void setCurrentPreviewSize(@NonNull PreviewSize previewSize) {
        this.currentPreviewSize = previewSize;
    }

    public void setCurrentPictureSize(@NonNull PictureSize pictureSize) {
        this.currentPictureSize = pictureSize;
    }

    public void setPreviewFormat(int previewFormat) {
        this.previewFormat = previewFormat;
    }


}
