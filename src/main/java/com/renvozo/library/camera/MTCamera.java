package com.renvozo.library.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import account.api.StatisticsReporter;
import app.callback.CallbackListener;
import app.player.base.NodesServer;

import com.renvozo.library.camera.basecamera.BaseCamera;
import com.renvozo.library.camera.basecamera.CameraController;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera of the camera library: its lifecycle and preview, and the value types its callers
 * pass around (sizes, aspect ratios, focus areas, flash and focus modes, picture data).
 */
public abstract class MTCamera {

    public enum Facing {
        FRONT, BACK
    }

    public enum FlashMode {
        OFF("off"), AUTO("auto"), ON("on"), RED_EYE("red-eye"), TORCH("torch");

        final String value;

        FlashMode(String value) {
            this.value = value;
        }
    }

    public enum FocusMode {
        AUTO("auto"), CONTINUOUS_PICTURE("continuous-picture"), CONTINUOUS_VIDEO("continuous-video"),
        MACRO("macro"), INFINITY("infinity"), FIXED("fixed"), EDOF("edof"), OFF("off");

        final String value;

        FocusMode(String value) {
            this.value = value;
        }
    }

    /**
     * The android camera name of the mode ("torch", "auto"...).
     */
    public static String toFlashModeName(FlashMode mode) {
        return mode == null ? null : mode.value;
    }

    /**
     * The library's name for an android camera flash mode name, null if it knows no such mode.
     */
    public static String toFlashModeName(String name) {
        for (FlashMode mode : FlashMode.values()) {
            if (mode.value.equals(name)) {
                return mode.value;
            }
        }
        return null;
    }

    public static String toFocusModeName(FocusMode mode) {
        return mode == null ? null : mode.value;
    }

    /**
     * The library's name for an android camera focus mode name, null if it knows no such mode.
     */
    public static String toFocusModeName(String name) {
        for (FocusMode mode : FocusMode.values()) {
            if (mode.value.equals(name)) {
                return mode.value;
            }
        }
        return null;
    }

    /**
     * Width to height of the preview, as the camera is held upright: 4:3 is 4/3.
     */
    public enum AspectRatio {
        FULL_SCREEN(0f), RATIO_4_3(4f / 3f), RATIO_16_9(16f / 9f), RATIO_1_1(1f);

        private final float ratio;

        AspectRatio(float ratio) {
            this.ratio = ratio;
        }

        public float getRatio() {
            return ratio;
        }
    }

    public static class AspectRatios {
        public static final AspectRatio FULL_SCREEN = AspectRatio.FULL_SCREEN;
        public static final AspectRatio RATIO_4_3 = AspectRatio.RATIO_4_3;
        public static final AspectRatio RATIO_16_9 = AspectRatio.RATIO_16_9;
        public static final AspectRatio RATIO_1_1 = AspectRatio.RATIO_1_1;
        public static final AspectRatio FOUR_TO_THREE = AspectRatio.RATIO_4_3;
        public static final AspectRatio SIXTEEN_TO_NINE = AspectRatio.RATIO_16_9;
        public static final AspectRatio ONE_TO_ONE = AspectRatio.RATIO_1_1;
    }

    public static final AspectRatio[] ASPECT_RATIOS = {AspectRatio.RATIO_4_3, AspectRatio.RATIO_16_9, AspectRatio.RATIO_1_1};

    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Size)) {
                return false;
            }
            Size other = (Size) o;
            return width == other.width && height == other.height;
        }

        @Override
        public int hashCode() {
            return 31 * width + height;
        }

        @NonNull
        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    public static class CameraSize extends Size {
        public CameraSize(int width, int height) {
            super(width, height);
        }
    }

    public static class Resolution extends CameraSize {
        public AspectRatio aspectRatio;

        public Resolution(int width, int height) {
            super(width, height);
        }
    }

    public static class PreviewSize extends Resolution {
        public PreviewSize(int width, int height) {
            super(width, height);
        }
    }

    public static class PictureSize extends Resolution {
        public PictureSize(int width, int height) {
            super(width, height);
        }
    }

    /**
     * A focus or metering area in the camera's -1000..1000 coordinates, with its weight.
     */
    public static class FocusArea {
        public final int weight;
        public final Rect rect;

        public FocusArea(int weight, Rect rect) {
            this.weight = weight;
            this.rect = rect;
        }
    }

    /**
     * A picture taken: its JPEG bytes and how it is to be turned and cropped.
     */
    public static class JpegData {
        public byte[] data;
        public int orientation;
        public int sensorRotation;
        public int exifOrientation;
        public int rotation;
        public int finalRotation;
        public boolean mirror;
        public AspectRatio aspectRatio;
        public Rect cropRect;
        public RectF rect;
    }

    /**
     * A frame captured as a GL texture (the render architecture's capture result).
     */
    public static class TextureFrame {
    }

    /**
     * A program on the device that may block the camera, and how to open its settings.
     */
    public static class SecurityProgram {
        private final String name;
        private final Intent launchIntent;
        private final int versionCode;
        private final String versionName;
        private final String packageName;
        private final String brand;
        private final String manufacturer;
        private final String type;
        private final String value;

        public SecurityProgram(String name, Intent launchIntent, int versionCode, String versionName,
                               String packageName, String brand, String manufacturer, String type, String value) {
            this.name = name;
            this.launchIntent = launchIntent;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.packageName = packageName;
            this.brand = brand;
            this.manufacturer = manufacturer;
            this.type = type;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Intent getLaunchIntent() {
            return launchIntent;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * What a camera device offers: its supported sizes and modes.
     */
    public interface CameraInfo {
        <T extends Resolution> List<T> getSupportedPreviewSizes();

        <T extends Resolution> List<T> getSupportedPictureSizes();

        List<String> getSupportedFlashModes();

        List<String> getSupportedFocusModes();
    }

    /**
     * An opened camera: what it offers and its current state. getFacing is "FRONT_FACING" or
     * "BACK_FACING".
     */
    public interface CameraConfig extends CameraInfo {
        String getCameraId();

        String getFacing();

        int getOrientation();

        int getDisplayOrientation();

        boolean isFlashSupported();

        boolean isFocusSupported();

        boolean isMeteringSupported();

        boolean isZoomSupported();

        int getMinExposure();

        int getMaxExposure();

        float getMinZoom();

        float getMaxZoom();

        float getCurrentZoom();

        String getCurrentFlashMode();

        String getCurrentFocusMode();

        PreviewSize getCurrentPreviewSize();

        PictureSize getCurrentPictureSize();

        AspectRatio getCurrentAspectRatio();

        void setCurrentAspectRatio(AspectRatio aspectRatio);

        /** The focus and metering areas, in camera coordinates, for a touch at focusX, focusY on the preview. */
        List<FocusArea> calculateFocusMeteringAreas(int viewWidth, int viewHeight, Rect previewRect, int focusX, int focusY, int displayOrientation);
    }

    /**
     * The app's choices for a camera: facing, sizes and flash mode. Each default takes the first
     * the camera offers.
     */
    public abstract static class Settings {
        public Facing getFacing(boolean hasFront, boolean hasBack) {
            return hasFront ? Facing.FRONT : Facing.BACK;
        }

        protected PreviewSize configureAspectRatio(@NonNull PreviewSize previewSize) {
            return previewSize;
        }

        public PictureSize getPictureSize(@NonNull CameraInfo cameraInfo) {
            List<PictureSize> sizes = cameraInfo.<PictureSize>getSupportedPictureSizes();
            return sizes == null || sizes.isEmpty() ? null : sizes.get(0);
        }

        protected Resolution getPreviewSize(@NonNull CameraInfo cameraInfo, @Nullable PictureSize pictureSize) {
            List<Resolution> sizes = cameraInfo.<Resolution>getSupportedPreviewSizes();
            return sizes == null || sizes.isEmpty() ? null : sizes.get(0);
        }

        protected FlashMode getFlashMode(@NonNull CameraInfo cameraInfo) {
            return FlashMode.OFF;
        }
    }

    /**
     * Where and how the preview shows: its aspect ratio and its margins in the layout.
     */
    public static class PreviewParams {
        public AspectRatio aspectRatio = AspectRatio.RATIO_4_3;
        public int marginTop;
        public int marginBottom;
        public int marginLeft;
        public int marginRight;

        public PreviewParams copy() {
            PreviewParams params = new PreviewParams();
            params.aspectRatio = aspectRatio;
            params.marginTop = marginTop;
            params.marginBottom = marginBottom;
            params.marginLeft = marginLeft;
            params.marginRight = marginRight;
            return params;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PreviewParams)) {
                return false;
            }
            PreviewParams other = (PreviewParams) o;
            return aspectRatio == other.aspectRatio && marginTop == other.marginTop && marginBottom == other.marginBottom
                    && marginLeft == other.marginLeft && marginRight == other.marginRight;
        }

        @Override
        public int hashCode() {
            return ((((aspectRatio == null ? 0 : aspectRatio.hashCode()) * 31 + marginTop) * 31 + marginBottom) * 31 + marginLeft) * 31 + marginRight;
        }

        @NonNull
        @Override
        public String toString() {
            return "PreviewParams{" + aspectRatio + ", margins " + marginLeft + "," + marginTop + "," + marginRight + "," + marginBottom + "}";
        }
    }

    /**
     * Answers the camera's questions (sizes, modes, which camera) from the app's Settings.
     */
    public static class CameraHelper {
        private final Settings settings;

        public CameraHelper(Settings settings) {
            this.settings = settings;
        }

        /** "FRONT_FACING" or "BACK_FACING", as the settings choose. */
        public String pickCameraId(boolean hasFront, boolean hasBack) {
            return settings.getFacing(hasFront, hasBack) == Facing.FRONT ? "FRONT_FACING" : "BACK_FACING";
        }

        @Nullable
        public PictureSize getPictureSizeFor(@Nullable CameraInfo cameraInfo) {
            return cameraInfo == null ? null : settings.getPictureSize(cameraInfo);
        }

        /** The preview size the settings choose for the picture size, with their aspect ratio. */
        @Nullable
        public PreviewSize calcPreviewSize(@Nullable CameraInfo cameraInfo, @Nullable PictureSize pictureSize) {
            Resolution size = cameraInfo == null ? null : settings.getPreviewSize(cameraInfo, pictureSize);
            if (size == null) {
                return null;
            }
            PreviewSize previewSize = size instanceof PreviewSize ? (PreviewSize) size : new PreviewSize(size.width, size.height);
            return settings.configureAspectRatio(previewSize);
        }

        @Nullable
        public String getFlashModeFor(@Nullable CameraInfo cameraInfo) {
            return cameraInfo == null ? null : toFlashModeName(settings.getFlashMode(cameraInfo));
        }

        /** Null: the camera takes the first supported of its own focus modes. */
        @Nullable
        public String getFocusModeFor(@Nullable CameraInfo cameraInfo) {
            return null;
        }

        public PreviewParams resolvePreviewParams(PreviewParams previewParams) {
            return previewParams;
        }

        public int getBeautyLevelValue() {
            return 0;
        }

        public boolean isOisEnabledValue() {
            return false;
        }

        @Nullable
        public Boolean getZslEnabled() {
            return null;
        }

        @Nullable
        public int[] getPreviewFpsRange() {
            return null;
        }
    }

    /**
     * What a camera is made with: its container, its nodes, the helper that answers from the
     * app's settings, and its screen options.
     */
    public static class CameraParams {
        public CameraSettings cameraContext;
        public NodesServer nodesServer;
        public CameraHelper cameraHelper;
        public int securityProgramsResId;
        public boolean highlightScreen;
        public boolean previewCoverEnabled = true;
        public boolean fullScreenPreview;

        public CameraParams(CameraSettings cameraContext, NodesServer nodesServer, CameraHelper cameraHelper) {
            this.cameraContext = cameraContext;
            this.nodesServer = nodesServer;
            this.cameraHelper = cameraHelper;
        }
    }

    /**
     * Builds the base camera (the device's camera controller) that a camera mode runs on.
     */
    public interface CameraManager {
        BaseCamera buildBaseCamera(Context context);
    }

    /**
     * Gathers the parts that a camera is built with: its camera managers and the listeners of its
     * steps, in the order added.
     */
    public static class Builder {
        private final List<Object> components = new ArrayList<>();

        public Builder addComponent(Object component) {
            components.add(component);
            return this;
        }
    }

    @Nullable
    private StatisticsReporter.Callback statisticsCallback;

    /** Where the camera reports its statistics events. */
    public void setStatisticsCallback(@Nullable StatisticsReporter.Callback callback) {
        statisticsCallback = callback;
    }

    public abstract Handler getCameraHandler();

    /**
     * Runs on newCamera from now on; false, with nothing changed, while the camera is busy.
     */
    public abstract boolean changeBaseCamera(CameraController newCamera);

    public abstract boolean isCameraOpened();

    /**
     * True while the camera switches, changes its base camera, aspect ratio or preview params.
     */
    public abstract boolean isCameraBusy();

    public abstract boolean setZoom2(float zoom);

    /** Exposure compensation in the camera's steps, between its minimum and maximum exposure. */
    public abstract void setExposureCompensation(int exposureCompensation);

    /** Stops the camera and closes it, with no reopening after. */
    public abstract void stopAndCloseCamera();

    /** The preview's surface texture is (again) there: the camera previews into it. */
    public abstract void onSurfaceTextureChanged(SurfaceTexture surface);

    /** The preview's surface texture is going: the camera lets go of it. */
    public abstract void onSurfaceDestroyed(SurfaceTexture surface);

    /**
     * The render side's callback: the camera tells it its steps like its other listener nodes. A
     * callback set before is replaced.
     */
    public abstract void setCameraCallback(CallbackListener callback);

    /** The base camera's state name, e.g. "IDLE", "OPENED" or "PREVIEWING". */
    public abstract String getCameraState();

    public abstract void startPreview();

    public abstract void stopPreview();

    public abstract void startAutoMetering(int x, int y, Rect area, int previewWidth, int previewHeight, boolean useAspectRatio);

    /** Focuses (and meters) on the point x, y of a previewWidth x previewHeight preview. */
    public abstract void startAutoFocus(int x, int y, Rect area, int previewWidth, int previewHeight, boolean focus, boolean metering);

    /**
     * Why a camera failed, for the cameras that report errors as a type (the account camera);
     * the names are those of the string keys the other cameras report.
     */
    public enum CameraError {
        FAILED_TO_GET_CAMERA_INFO,
        CAMERA_PERMISSION_DENIED,
        START_PREVIEW_ERROR,
        STOP_PREVIEW_ERROR
    }
}
