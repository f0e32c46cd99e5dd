/*
 * Holds one camera's capabilities and current settings for the Huawei camera kit path, exposed
 * through the MTCamera.CameraConfig interface. The constructor reads the camera's supported modes
 * and characteristics once and fills the capability lists: preview and JPEG picture sizes, flash
 * and focus modes, zoom range, facing and sensor orientation. Each update step skips a list that
 * is already filled, so capabilities load once per instance. The current-value fields are plain
 * state that callers set through the setters and that reset clears, leaving capabilities
 * untouched. Kit integers for focus and flash modes are translated to the string names the rest of
 * the library uses, and CameraParametersHelper does the reverse for flash.
 */
package com.renvozo.library.camera.huawei;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.huawei.camera.camerakit.CameraInfo;
import com.huawei.camera.camerakit.CameraKit;
import com.huawei.camera.camerakit.ModeCharacteristics;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.basecamera.FocusMeteringAreaCalculator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import device.compat.HighResSizeBlacklist;
import device.compat.LowResSizeBlacklist;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CameraInfoHuaWei implements MTCamera.CameraConfig {

    /**
     * Selected preview size; null until a caller sets one, and nulled again by reset.
     */
    @Nullable
    private MTCamera.PreviewSize currentPreviewSize;
    @Nullable
    private MTCamera.PictureSize currentPictureSize;

    /**
     * Filled once by updatePreviewSizes and kept in ascending pixel-area order; the getter hands
     * out this same list, so changes made through it alter this object.
     */
    @NonNull
    private List<MTCamera.PreviewSize> supportedPreviewSizes = new ArrayList<>();
    @NonNull
    private List<MTCamera.PictureSize> supportedPictureSizes = new ArrayList<>();
    @NonNull
    private List<String> supportedFocusModes = new ArrayList<>();
    @NonNull
    private List<String> supportedFlashModes = new ArrayList<>();
    @NonNull
    private List<int[]> supportedPreviewFps = new ArrayList<>();
    //camera info
    @Nullable
    private String facing;
    /**
     * Sensor orientation is read from SENSOR_ORIENTATION when characteristics load;
     * displayOrientation and displayRotation only ever hold what callers set.
     */
    private int orientation;
    private int displayOrientation;
    private int displayRotation;

    private boolean zoomSupported;
    private boolean autoExposureLockSupported;
    private boolean exposureSupported;

    /**
     * minZoom and currentZoom start at 1.0, so they hold a neutral value when the kit reports no
     * zoom range, while maxZoom then stays 0.
     */
    private float    maxZoom;
    private float    minZoom = 1.0f;
    private float    currentZoom = 1.0f;
    private int      minExposure;
    private int      maxExposure;
    private int      currentExposure;
    private int      currentPictureRotation;
    private String   currentFocusMode;
    /**
     * Autofocus values reported by the kit; isFocusSupported and isMeteringSupported both depend
     * only on whether this array has entries.
     */
    private int[]    supportedAutoFocus;
    private boolean  flashSupported;
    private String   currentFlashMode;
    private int[]    currentPreviewFps;
    private String   cameraId;
    /**
     * Mode identifiers the kit reports for this camera, searched by isCameraModeSupported.
     */
    private int[]    supportedModes;
    private ModeCharacteristics cameraCharacteristics;
    @Nullable
    private MTCamera.AspectRatio currentAspectRatio;

    /**
     * Assigns the characteristics field before updateCharacteristics runs, because
     * loadSupportedAutoFocus reads that field through getCameraCharacteristics instead of taking
     * the argument.
     */
    public CameraInfoHuaWei(CameraKit cameraKit, String cameraId, ModeCharacteristics cameraCharacteristics) {
        this.cameraId = cameraId;
        supportedModes = cameraKit.getSupportedModes(cameraId);
        this.cameraCharacteristics = cameraCharacteristics;
        CameraInfo cameraInfo = cameraKit.getCameraInfo(cameraId);
        updateCharacteristics(cameraCharacteristics, cameraInfo);
    }

    /**
     * Reads the stored characteristics field, not a parameter, so that field must already hold the
     * characteristics being loaded.
     */
    private void loadSupportedAutoFocus() {
        supportedAutoFocus = getCameraCharacteristics().getSupportedAutoFocus();
    }

    /**
     * Kit facing value 1 gives "BACK_FACING", 0 "FRONT_FACING", -1 "EXTERNAL"; any other value
     * leaves facing as it was, which is null on first load.
     */
    private void updateFacing(CameraInfo cameraInfo) {
        switch (cameraInfo.getFacingType()) {
            case 1:
                facing = "BACK_FACING";
                break;
            case 0:
                facing = "FRONT_FACING";
                break;
            case -1:
                facing = "EXTERNAL";
                break;
            default:
                break;
        }
    }

    private void updateOrientation(ModeCharacteristics cameraCharacteristics) {
        orientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

    /**
     * With null characteristics nothing is loaded and every capability list stays empty; the field
     * is still overwritten with the argument at the end.
     */
    private void updateCharacteristics(ModeCharacteristics cameraCharacteristics, CameraInfo cameraInfo) {
        if (cameraCharacteristics != null) {
            // update params
            List<CaptureRequest.Key<?>> supportedParameters = cameraCharacteristics.getSupportedParameters();
            updateFacing(cameraInfo);
            updateOrientation(cameraCharacteristics);
            updatePreviewSizes(cameraCharacteristics);
            updatePictureSizes(cameraCharacteristics);
            updateFocusModes(cameraCharacteristics);
            loadSupportedAutoFocus();
            updateFlashModes(cameraCharacteristics, supportedParameters);
            // Must follow updateFlashModes, since flash support is derived from whether that list
            // ended up non-empty.
            updateFlashSupported(cameraCharacteristics);
            updateZoom(cameraCharacteristics);
        }
        this.cameraCharacteristics = cameraCharacteristics;
    }

    /**
     * Skips if already filled. Kit values map 0 to "auto", 1 to "off", 2 to "on" and 3 to "torch",
     * the inverse of CameraParametersHelper.applyFlashMode; unknown values are dropped and a null
     * array leaves the list empty.
     */
    private void updateFlashModes(ModeCharacteristics cameraCharacteristics, List<CaptureRequest.Key<?>> supportedParameters) {
        if (!supportedFlashModes.isEmpty()) {
            return;
        }
        int[] supportedFlashModes = cameraCharacteristics.getSupportedFlashMode();
        if (supportedFlashModes != null) {
            for (int flashModeValue : supportedFlashModes) {
                String flashMode = null;
                switch (flashModeValue) {
                    case 0:
                        flashMode = "auto";
                        break;
                    case 1:
                        flashMode = "off";
                        break;
                    case 2:
                        flashMode = "on";
                        break;
                    case 3:
                        flashMode = "torch";
                        break;
                    default:
                        break;
                }
                if (flashMode != null)
                    this.supportedFlashModes.add(flashMode);
            }
        }
    }

    /**
     * Takes the SurfaceTexture output sizes, keeps those LowResSizeBlacklist allows, then sorts
     * smallest area first; for example 1280x720 (921600 px) lands before 1920x1080 (2073600 px).
     */
    private void updatePreviewSizes(ModeCharacteristics cameraCharacteristics) {
        if (supportedPreviewSizes.isEmpty()) {
            for (Size size : cameraCharacteristics.getSupportedPreviewSizes(SurfaceTexture.class)) {
                MTCamera.PreviewSize previewSize = new MTCamera.PreviewSize(size.getWidth(), size.getHeight());
                if (LowResSizeBlacklist.isSizeAllowed(previewSize)) {
                    supportedPreviewSizes.add(previewSize);
                }
            }
            Collections.sort(supportedPreviewSizes, new SizeComparator());
        }

    }

    /**
     * Same pattern as the preview sizes, but from the JPEG capture sizes filtered through
     * HighResSizeBlacklist.
     */
    private void updatePictureSizes(ModeCharacteristics cameraCharacteristics) {
        if (supportedPictureSizes.isEmpty()) {
            for (Size size : cameraCharacteristics.getSupportedCaptureSizes(ImageFormat.JPEG)) {
                MTCamera.PictureSize pictureSize = new MTCamera.PictureSize(size.getWidth(), size.getHeight());
                if (HighResSizeBlacklist.isSizeAllowed(pictureSize)) {
                    supportedPictureSizes.add(pictureSize);
                }
            }
            Collections.sort(supportedPictureSizes, new SizeComparator());
        }

    }

    /**
     * The parameter is not consulted; the list is seeded with just "auto", and only on the first
     * call.
     */
    private void updateFocusModes(ModeCharacteristics cameraCharacteristics) {
        if (!supportedFocusModes.isEmpty()) {
            return;
        }
        // Only auto focus is reported
        supportedFocusModes.add("auto");
    }

    private void updateFlashSupported(ModeCharacteristics cameraCharacteristics) {
        flashSupported = !supportedFlashModes.isEmpty();
    }

    /**
     * Zoom counts as supported only when the kit returns at least two values; index 0 becomes
     * minZoom and index 1 maxZoom, so {1.0, 6.0} gives a range of 1.0 to 6.0. With fewer values
     * both bounds keep their previous values.
     */
    private void updateZoom(ModeCharacteristics cameraCharacteristics) {
        float[] zoomRanges = cameraCharacteristics.getSupportedZoom();
        if (zoomRanges == null || zoomRanges.length <= 1) {
            zoomSupported = false;
        } else {
            zoomSupported = true;
        }
        if (zoomSupported && zoomRanges != null && zoomRanges.length > 1) {
            maxZoom = zoomRanges[1];
            minZoom = zoomRanges[0];
        }
    }


    /**
     * Kit focus value to mode name: 1 "auto", 2 "macro", 3 "continuous-video", 4
     * "continuous-picture", 5 "edof"; anything else, including 0, returns null.
     */
    public static String transFocusModefromCameraCharacteristics(int focusMode) {
        switch (focusMode) {
            case 1:
                return "auto";
            case 2:
                return "macro";
            case 3:
                return "continuous-video";
            case 4:
                return "continuous-picture";
            case 5:
                return "edof";
            default:
                return null;
        }
    }

    /**
     * Reverse of the method above, but not a strict inverse: "infinity" and "auto" both give 1,
     * which maps back to "auto", and "fixed" gives 0, which maps back to null. Unknown names give
     * -1, and a null argument throws NullPointerException from the String switch.
     */
    public static int transCameraCharacteristics2FocusMode(String focusMode) {
        switch (focusMode) {
            case "infinity":
            case "auto":
                return 1;
            case "macro":
                return 2;
            case "fixed":
                return 0;
            case "continuous-picture":
                return 4;
            case "edof":
                return 5;
            case "continuous-video":
                return 3;
            default:
                return -1;
        }
    }

    @Override
    public List<MTCamera.FocusArea> calculateFocusMeteringAreas(int viewWidth, int viewHeight, Rect previewRect, int focusX, int focusY, int displayOrientation) {
        // Passes this object along so the calculator can read these capabilities while building
        // the areas.
        return FocusMeteringAreaCalculator.calculateFocusAreas(viewWidth, viewHeight, previewRect, focusX, focusY, displayOrientation, this);
    }

    /*== get方法 =====================================================================*/
    public ModeCharacteristics getCameraCharacteristics() {
        return cameraCharacteristics;
    }

    @Override
    @Nullable
    public MTCamera.PreviewSize getCurrentPreviewSize() {
        return currentPreviewSize;
    }

    @Override
    @Nullable
    public MTCamera.PictureSize getCurrentPictureSize() {
        return currentPictureSize;
    }

    @Override
    @NonNull
    public List<MTCamera.PreviewSize> getSupportedPreviewSizes() {
        // Returns the internal list itself, sorted ascending by area.
        return supportedPreviewSizes;
    }

    @Override
    @NonNull
    public List<MTCamera.PictureSize> getSupportedPictureSizes() {
        return supportedPictureSizes;
    }

    public List<int[]> getSupportedPreviewFps() {
        return supportedPreviewFps;
    }

    @Override
    public String getCameraId() {
        return cameraId;
    }

    @Override
    @Nullable
    public String getFacing() {
        return facing;
    }

    @Override
    public int getOrientation() {
        return orientation;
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
    public String getCurrentFlashMode() {
        return currentFlashMode;
    }

    @Override
    public boolean isFlashSupported() {
        return flashSupported;
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    public int getDisplayRotation() {
        return displayRotation;
    }

    @Override
    public boolean isZoomSupported() {
        return zoomSupported;
    }

    @Override
    public float getMaxZoom() {
        return maxZoom;
    }

    @Override
    public float getMinZoom() {
        return minZoom;
    }

    @Override
    public float getCurrentZoom() {
        return currentZoom;
    }

    public int getMaxNumFocusAreas() {
        // Fixed at one area; getMaxNumMeteringAreas likewise reports one.
        return 1;
    }

    @Override
    public boolean isFocusSupported() {
        // Reports support from whether the kit listed any autofocus values; isMeteringSupported
        // applies the same test.
        return supportedAutoFocus != null && supportedAutoFocus.length > 0;
    }


    public int getMaxNumMeteringAreas() {
        return 1;
    }

    @Override
    public boolean isMeteringSupported() {
        return supportedAutoFocus != null && supportedAutoFocus.length > 0;
    }

    @Override
    public int getMinExposure() {
        return minExposure;
    }

    @Override
    public int getMaxExposure() {
        return maxExposure;
    }

    public boolean isExposureSupported() {
        return exposureSupported;
    }

    public boolean isAutoExposureLockSupported() {
        return autoExposureLockSupported;
    }

    @Override
    public MTCamera.AspectRatio getCurrentAspectRatio() {
        return currentAspectRatio;
    }

    @Override
    public String getCurrentFocusMode() {
        return currentFocusMode;
    }

    public int getCurrentExposure() {
        return currentExposure;
    }

    public int[] getCurrentPreviewFps() {
        return currentPreviewFps;
    }


    public boolean isCameraModeSupported(int cameraMode) {
        // Linear search of the kit's mode list; false when the kit returned null or the mode is
        // absent.
        if (supportedModes != null) {
            for (int mode : supportedModes) {
                if (mode == cameraMode)
                    return true;
            }
        }
        return false;
    }

    public boolean isVideoStabilizationSupported() {
        return false;
    }

    public int getCurrentPictureRotation() {
        return currentPictureRotation;
    }

    /*========= set方法 ============================================================================*/
    public void reset() {
        // Puts per-session selections back to their starting values (zoom 1.0, rotation and
        // exposure 0, the rest null) while keeping capabilities, display orientation and display
        // rotation.
        currentPreviewSize = null;
        currentPictureSize = null;
        currentAspectRatio = null;
        currentFlashMode = null;
        currentFocusMode = null;
        currentPictureRotation = 0;
        currentZoom = 1.0f;
        currentExposure = 0;
        currentPreviewFps = null;
    }

    public void setCurrentPreviewSize(@Nullable MTCamera.PreviewSize currentPreviewSize) {
        this.currentPreviewSize = currentPreviewSize;
    }

    public void setCurrentPictureSize(@Nullable MTCamera.PictureSize currentPictureSize) {
        this.currentPictureSize = currentPictureSize;
    }

    @Override
    public void setCurrentAspectRatio(@NonNull MTCamera.AspectRatio currentAspectRatio) {
        this.currentAspectRatio = currentAspectRatio;
    }

    public void setCurrentFlashMode(String currentFlashMode) {
        this.currentFlashMode = currentFlashMode;
    }

    public void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
    }

    public void setDisplayRotation(int displayRotation) {
        this.displayRotation = displayRotation;
    }


    public void setCurrentFocusMode(String currentFocusMode) {
        this.currentFocusMode = currentFocusMode;
    }

    public void setCurrentPictureRotation(int currentPictureRotation) {
        this.currentPictureRotation = currentPictureRotation;
    }

    public void setCurrentZoom(float currentZoom) {
        this.currentZoom = currentZoom;
    }

    public void setCurrentExposure(int currentExposure) {
        this.currentExposure = currentExposure;
    }


    public void setCurrentPreviewFps(int[] currentPreviewFps) {
        this.currentPreviewFps = currentPreviewFps;
    }

    /**
     * Orders sizes by pixel count, ascending; sizes of equal area such as 1920x1080 and 1080x1920
     * compare as 0, so the stable Collections.sort keeps them in the order the kit listed them.
     */
    private static class SizeComparator implements Serializable, Comparator<MTCamera.Size> {
        @Override

        public int compare(MTCamera.Size lhs, MTCamera.Size rhs) {
            return lhs.width * lhs.height - rhs.width * rhs.height;
        }
    }
}
