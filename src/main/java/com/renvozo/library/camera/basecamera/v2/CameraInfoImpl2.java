/*
 * Holds one camera2 device's capabilities and the session's current settings behind
 * MTCamera.CameraConfig. The constructor runs parseCharacteristics, which reads
 * CameraCharacteristics into cached lists and flags. Sizes are filtered through device blacklists
 * and sorted by area, and focus and flash modes become string names filtered by lens facing.
 * Several support flags are derived from values parsed just before them. Getters return those
 * cached values, while package-private fields such as the current sizes, modes and zoom can be set
 * from elsewhere in the package, and most of them are cleared by reset.
 */
package com.renvozo.library.camera.basecamera.v2;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Size;

import androidx.annotation.RequiresApi;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.basecamera.FocusMeteringAreaCalculator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import device.compat.FlashModeBlacklist;
import device.compat.FocusModeBlacklist;
import device.compat.HighResSizeBlacklist;
import device.compat.LowResSizeBlacklist;

@RequiresApi(api = 21)
public class CameraInfoImpl2 implements MTCamera.CameraConfig {

    private String cameraId;
    /**
     * Kept so hasAeRegions and hasAfRegions can query the device directly; null when the
     * constructor received null.
     */
    CameraCharacteristics characteristics;
    private int sensorOrientation;
    private String facing;
    /**
     * Package-private so other classes in this package can set it; reset leaves it unchanged.
     */
    int displayOrientation;
    int previewFormat;
    private int minExposure;
    private int maxExposure;
    private boolean exposureSupported;
    private boolean meteringSupported;
    private boolean focusSupported;
    private boolean flashSupported;
    /**
     * Starts at 1, meaning no zoom, and nothing in this class assigns it afterwards.
     */
    private float minZoom = 1;
    /**
     * Left at 0 unless parseZoom finds a maximum digital zoom above 1.
     */
    private float maxZoom;
    private boolean zoomSupported;
    private boolean videoStabilizationSupported;
    private List<MTCamera.PreviewSize> supportedPreviewSizes = new ArrayList<>();
    private List<MTCamera.PictureSize> supportedPictureSizes = new ArrayList<>();
    private List<String> supportedFocusModes = new ArrayList<>();
    private List<String> supportedFlashModes = new ArrayList<>();

    /**
     * Each entry is {lowerFps, upperFps}, e.g. a 15..30 range becomes {15, 30}.
     */
    private List<int[]> supportedFpsRanges = new ArrayList<>();
    int[] currentFpsRange;
    MTCamera.AspectRatio aspectRatio;

    String currentFlashMode;
    String currentFocusMode;

    MTCamera.PreviewSize previewSize;
    MTCamera.PictureSize pictureSize;
    /**
     * 1 means unzoomed; reset restores it.
     */
    float currentZoom = 1f;

    private int maxAfRegions;
    private int maxAeRegions;
    int previewRotation;

    int sensorFrameCount;

    /**
     * All capability parsing happens here, so the getters hold their final capability values as
     * soon as construction returns.
     */
    public CameraInfoImpl2(String cameraId, CameraCharacteristics characteristics) {
        this.cameraId = cameraId;
        parseCharacteristics(characteristics);
    }

    @Override
    public String getCameraId() {
        return cameraId;
    }

    @Override
    public String getFacing() {
        return facing;
    }

    @Override
    public int getOrientation() {
        return sensorOrientation;
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    @Override
    public List<MTCamera.PreviewSize> getSupportedPreviewSizes() {
        // Returns the cached list itself, not a copy, sorted smallest area first.
        return supportedPreviewSizes;
    }

    @Override
    public List<MTCamera.PictureSize> getSupportedPictureSizes() {
        return supportedPictureSizes;
    }

    @Override
    public List<String> getSupportedFocusModes() {
        return supportedFocusModes;
    }

    @Override
    public List<String> getSupportedFlashModes() {
        return supportedFlashModes;
    }

    @Override
    public boolean isZoomSupported() {
        return zoomSupported;
    }

    @Override
    public int getMinExposure() {
        return minExposure;
    }

    @Override
    public int getMaxExposure() {
        return maxExposure;
    }

    @Override
    public float getMinZoom() {
        return minZoom;
    }

    @Override
    public float getMaxZoom() {
        return maxZoom;
    }

    @Override
    public boolean isMeteringSupported() {
        return meteringSupported;
    }

    @Override
    public boolean isFocusSupported() {
        return focusSupported;
    }

    @Override
    public List<MTCamera.FocusArea> calculateFocusMeteringAreas(int viewWidth, int viewHeight, Rect previewRect,
                                                                int displayOrientation, int mirror, int sensorOrientation) {
        return FocusMeteringAreaCalculator.calculateFocusAreas(viewWidth, viewHeight, previewRect, displayOrientation, mirror, sensorOrientation, this);
    }

    @Override
    public boolean isFlashSupported() {
        return flashSupported;
    }

    @Override
    public MTCamera.PreviewSize getCurrentPreviewSize() {
        return previewSize;
    }

    @Override
    public MTCamera.PictureSize getCurrentPictureSize() {
        return pictureSize;
    }

    @Override
    public String getCurrentFocusMode() {
        return currentFocusMode;
    }

    @Override
    public String getCurrentFlashMode() {
        return currentFlashMode;
    }

    @Override
    public float getCurrentZoom() {
        return currentZoom;
    }

    @Override
    public MTCamera.AspectRatio getCurrentAspectRatio() {
        return aspectRatio;
    }

    /**
     * Converts a camera2 Size to the library's size type without any blacklist filtering.
     */
    public static MTCamera.PreviewSize toPreviewSize(Size size) {
        return new MTCamera.PreviewSize(size.getWidth(), size.getHeight());
    }

    public static MTCamera.PictureSize toPictureSize(Size size) {
        return new MTCamera.PictureSize(size.getWidth(), size.getHeight());
    }

    /**
     * Maps the string focus-mode names produced by parseFocusModes back to camera2 AF constants.
     * "infinity" shares AUTO, and any unknown name, e.g. "manual", returns -1. A null mode throws
     * NullPointerException, because a switch on a String dereferences it.
     */
    public static int focusModeToInt(String mode) {
        switch (mode) {
            case "auto":
            case "infinity":
                return CameraMetadata.CONTROL_AF_MODE_AUTO;

            case "fixed":
                return CameraMetadata.CONTROL_AF_MODE_OFF;

            case "macro":
                return CameraMetadata.CONTROL_AF_MODE_MACRO;

            case "continuous-video":
                return CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;

            case "continuous-picture":
                return CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;

            case "edof":
                return CameraMetadata.CONTROL_AF_MODE_EDOF;

            default:
                return -1;
        }
    }

    /**
     * Order matters here. Facing must be parsed before focus and flash modes, because their
     * blacklist checks depend on getFacing. The AF/AE region counts and focus modes must be parsed
     * before updateFocusSupported and updateMeteringSupported read them, and the exposure range
     * likewise precedes updateExposureSupported.
     */
    void parseCharacteristics(CameraCharacteristics characteristics) {
        if (characteristics != null) {
            parseFacing(characteristics);

            parseSensorOrientation(characteristics);

            parsePreviewSizes(characteristics);
            parsePictureSizes(characteristics);

            parseFocusModes(characteristics);
            parseMaxAfRegions(characteristics);
            parseMaxAeRegions(characteristics);
            parseFpsRanges(characteristics);

            updateFocusSupported();
            updateMeteringSupported();

            parseFlashModes(characteristics);
            parseFlashSupported(characteristics);
            parseExposureRange(characteristics);
            updateExposureSupported();

            parseZoom(characteristics);

            parseUnusedCharacteristic(characteristics);

            parseVideoStabilization(characteristics);
        }
        // Stored even when null; in that case every parsed field keeps its default, and
        // hasAeRegions/hasAfRegions return false.
        this.characteristics = characteristics;
    }

    /**
     * Any other lens value leaves facing null, which turns off both the front and the back
     * blacklist checks below.
     */
    private void parseFacing(CameraCharacteristics characteristics) {
        int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        switch (facing) {
            case CameraMetadata.LENS_FACING_BACK:
                this.facing = "BACK_FACING";
                break;
            case CameraMetadata.LENS_FACING_FRONT:
                this.facing = "FRONT_FACING";
                break;
            case CameraMetadata.LENS_FACING_EXTERNAL:
                this.facing = "EXTERNAL";
                break;
            default:
                //ignore
        }
    }

    private void parseSensorOrientation(CameraCharacteristics characteristics) {
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // A missing orientation is treated as 0 degrees.
        sensorOrientation = orientation == null ? 0 : orientation;
    }

    private void parsePreviewSizes(CameraCharacteristics characteristics) {
        // Skipped when the list already has entries, so calling parseCharacteristics again does
        // not duplicate sizes.
        if (supportedPreviewSizes.isEmpty()) {
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                // Sizes the device can stream to a SurfaceTexture, i.e. preview output; each must
                // pass LowResSizeBlacklist to be kept.
                Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
                if (previewSizes != null && previewSizes.length > 0) {
                    MTCamera.PreviewSize size;
                    for (Size candidate : previewSizes) {
                        size = toPreviewSize(candidate);
                        if (LowResSizeBlacklist.isSizeAllowed(size)) {
                            supportedPreviewSizes.add(size);
                        }
                    }
                    // Ascending by pixel area: 640x480 (307200) sorts before 1280x720 (921600).
                    Collections.sort(supportedPreviewSizes, new SizeAreaComparator());
                }
            }
        }
    }

    private void parsePictureSizes(CameraCharacteristics characteristics) {
        if (supportedPictureSizes.isEmpty()) {
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                // JPEG output sizes, filtered through HighResSizeBlacklist rather than the preview
                // blacklist, then sorted the same way.
                Size[] pictureSizes = map.getOutputSizes(ImageFormat.JPEG);
                if (pictureSizes != null && pictureSizes.length > 0) {
                    MTCamera.PictureSize size;
                    for (Size candidate : pictureSizes) {
                        size = toPictureSize(candidate);
                        if (HighResSizeBlacklist.isSizeAllowed(size)) {
                            supportedPictureSizes.add(size);
                        }
                    }
                    Collections.sort(supportedPictureSizes, new SizeAreaComparator());
                }
            }
        }
    }

    private void parseMaxAfRegions(CameraCharacteristics characteristics) {
        Integer value = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        // 0 when the key is absent, which later makes focusSupported false.
        maxAfRegions = value == null ? 0 : value;
    }

    private static class SizeAreaComparator implements Comparator<MTCamera.CameraSize>, Serializable {

        @Override
        public int compare(MTCamera.CameraSize lhs, MTCamera.CameraSize rhs) {
            // Sign of the area difference; e.g. 1920x1080 against 1280x720 gives 2073600 - 921600
            // = 1152000, so the larger size sorts after.
            return lhs.width * lhs.height - rhs.width * rhs.height;
        }
    }

    private void parseFocusModes(CameraCharacteristics characteristics) {
        // Already populated: keep the existing list rather than appending duplicates.
        if (!supportedFocusModes.isEmpty()) {
            return;
        }
        int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (afModes != null) {
            String mode;
            for (int afMode : afModes) {
                mode = null;
                switch (afMode) {
                    case CameraMetadata.CONTROL_AF_MODE_AUTO:
                        mode = "auto";
                        break;
                    case CameraMetadata.CONTROL_AF_MODE_OFF:
                        mode = "fixed";
                        break;
                    case CameraMetadata.CONTROL_AF_MODE_EDOF:
                        mode = "edof";
                        break;
                    case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                        mode = "continuous-video";
                        break;
                    case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                        mode = "continuous-picture";
                        break;
                    case CameraMetadata.CONTROL_AF_MODE_MACRO:
                        mode = "macro";
                        break;
                    default:

                }

                // Front-facing cameras are checked with isFocusModeAllowed and back-facing ones
                // with isFocusModeAllowedAlt, while any other facing keeps every mapped mode;
                // unmapped AF constants leave mode null and are dropped.
                if (mode != null
                        && (!"FRONT_FACING".equals(getFacing()) || FocusModeBlacklist.isFocusModeAllowed(mode))
                        && (!"BACK_FACING".equals(getFacing()) || FocusModeBlacklist.isFocusModeAllowedAlt(mode))) {
                    supportedFocusModes.add(mode);
                }
            }
        }
    }

    private void parseFlashModes(CameraCharacteristics characteristics) {
        Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

        // With no flash unit, or the key missing, the list stays empty, without even "off".
        if (available != null && available) {

            if (!supportedFlashModes.isEmpty()) {
                return;
            }

            int[] aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);

            if (aeModes != null) {
                String mode;
                for (int aeMode : aeModes) {
                    mode = null;
                    switch (aeMode) {
                        // Only the auto-flash and always-flash AE modes become flash names; plain
                        // AE modes map to nothing here.
                        case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH:
                            mode = "auto";
                            break;
                        case CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
                            mode = "on";
                            break;
                        default:
                    }

                    if (mode != null
                            && (!"FRONT_FACING".equals(getFacing()) || FlashModeBlacklist.isFlashModeAllowed(mode))
                            && (!"BACK_FACING".equals(getFacing()) || FlashModeBlacklist.isFlashModeAllowedAlt(mode))) {
                        supportedFlashModes.add(mode);
                    }
                }
            }
            // "off" and "torch" are added whenever a flash exists, regardless of the AE mode list,
            // subject only to the same facing blacklists. A back camera reporting both flash AE
            // modes with no blacklist hits yields [auto, on, off, torch].
            if (!"FRONT_FACING".equals(getFacing()) || FlashModeBlacklist.isFlashModeAllowed("off")) {
                if (!"BACK_FACING".equals(getFacing()) || FlashModeBlacklist.isFlashModeAllowedAlt("off")) {
                    supportedFlashModes.add("off");
                }
            }
            if (!"FRONT_FACING".equals(getFacing()) || FlashModeBlacklist.isFlashModeAllowed("torch")) {
                if (!"BACK_FACING".equals(getFacing()) || FlashModeBlacklist.isFlashModeAllowedAlt("torch")) {
                    supportedFlashModes.add("torch");
                }
            }
        }
    }

    private void parseFlashSupported(CameraCharacteristics characteristics) {
        Boolean supported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // A null value counts as no flash.
        flashSupported = supported == null ? false : supported;
    }

    private void parseUnusedCharacteristic(CameraCharacteristics characteristics) {
        //nothing
    }

    private void parseVideoStabilization(CameraCharacteristics characteristics) {
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        // One ON entry anywhere in the list is enough; OFF and unknown modes leave the flag false.
        if (modes != null && modes.length > 0) {
            int mode;
            for (int modeIndex = 0; modeIndex < modes.length; modeIndex++) {
                mode = modes[modeIndex];
                switch (mode) {
                    case CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON:
                        videoStabilizationSupported = true;
                        break;
                    case CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF:
                    default:
                        //ignore
                }
            }
        }
    }

    private void parseMaxAeRegions(CameraCharacteristics characteristics) {
        Integer value = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        maxAeRegions = value == null ? 0 : value;
    }

    private void parseExposureRange(CameraCharacteristics characteristics) {
        Range<Integer> exposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        // A missing range becomes 0..0, which updateExposureSupported reads as unsupported.
        if (exposureRange == null) {
            exposureRange = new Range<>(0, 0);
        }
        maxExposure = exposureRange.getUpper();
        minExposure = exposureRange.getLower();

        // CONTROL_AE_LOCK_AVAILABLE exists from API 23 (M); on older versions aeLockSupported
        // keeps its false default.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Boolean result = characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE);
            aeLockSupported = result == null ? false : result;
        }
    }

    private boolean aeLockSupported;

    private void parseZoom(CameraCharacteristics characteristics) {
        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // A maximum of exactly 1.0 means no digital zoom, so zoom stays unsupported and maxZoom
        // stays 0.
        zoomSupported = maxZoom != null && maxZoom > 1.0f;
        if (zoomSupported) {
            // Truncates to a whole number, e.g. a reported 4.5 becomes 4.0.
            this.maxZoom = (int) (float) maxZoom;
        }
    }

    private void parseFpsRanges(CameraCharacteristics characteristics) {
        if (supportedFpsRanges.isEmpty()) {
            Range<Integer>[] availableFpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (availableFpsRanges != null) {
                int[] range;
                for (Range<Integer> fpsRange : availableFpsRanges) {
                    // Each range is unboxed into a fresh pair, so every list entry is independent.
                    range = new int[]{0, 0};
                    range[0] = fpsRange.getLower();
                    range[1] = fpsRange.getUpper();
                    supportedFpsRanges.add(range);
                }
            }
        }
    }

    private void updateExposureSupported() {
        // Supported when either bound is non-zero; e.g. -12..12 is supported, 0..0 is not.
        exposureSupported = maxExposure != 0 || minExposure != 0;
    }

    private void updateMeteringSupported() {
        // One or more AE regions means metering areas can be applied.
        meteringSupported = maxAeRegions > 0;
    }

    private void updateFocusSupported() {
        // Requires at least one AF region and the "auto" mode. The focus blacklist may have
        // removed "auto" even when the hardware lists it.
        focusSupported = maxAfRegions > 0
                && supportedFocusModes.contains("auto");
    }

    public CameraCharacteristics getCharacteristics() {
        return this.characteristics;
    }

    public int getPreviewRotation() {
        return previewRotation;
    }

    /**
     * Reads the characteristics afresh on each call instead of using the cached maxAeRegions; the
     * two agree whenever characteristics were non-null at construction.
     */
    public boolean hasAeRegions() {
        CameraCharacteristics characteristics = getCharacteristics();
        if (characteristics == null) {
            return false;
        }
        Integer maxRegionsAe = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        return maxRegionsAe != null && maxRegionsAe > 0;
    }

    /**
     * Same direct lookup as hasAeRegions, for the AF region limit.
     */
    public boolean hasAfRegions() {
        CameraCharacteristics characteristics = getCharacteristics();
        if (characteristics == null) {
            return false;
        }
        Integer maxRegionsAf = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        return maxRegionsAf != null && maxRegionsAf > 0;
    }

    public boolean isExposureCompensationSupported() {
        return exposureSupported;
    }

    @Override
    public void setCurrentAspectRatio(MTCamera.AspectRatio newAspectRatio) {
        this.aspectRatio = newAspectRatio;
    }

    /**
     * Clears only per-session selections; supported lists, ranges and flags from parsing survive,
     * so the same instance can be reused for a new session.
     */
    public void reset() {
        previewSize = null;
        pictureSize = null;
        aspectRatio = null;
        currentFlashMode = null;
        currentFocusMode = null;

        sensorFrameCount = 0;
        currentZoom = 1f;

        previewFormat = 0;
        currentFpsRange = null;
    }

}
