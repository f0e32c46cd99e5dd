/*
 * Applies a configurable image filter through an AlphaFilterRender and exposes it to the effect
 * engine through the inner FilterRenderer callback. Filter choice and intensity are set on the
 * main thread and stored in fields. The filter resource is then checked for in the app assets or
 * on disk, and the filter is applied on the GL thread through runOnGlThread; a missing resource is
 * reported to the ErrorListener on the main thread. Camera callbacks keep the crop rect, aspect
 * ratio and orientation in fields and push them into the renderer when one exists. onDetectStart
 * creates the renderer and replays all stored state, and onDetectEnd releases its GL resources.
 */
package com.renvozo.library.camera.component.effectrenderer;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.IntRange;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.renvozo.core.MTFilterType;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.camera.CameraSettings;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.util.CameraLog;
import com.renvozo.library.renderarch.arch.input.camerainput.CameraRenderManager;
import com.renvozo.parse.FilterData;
import com.renvozo.parse.FilterDataHelper;

import app.camera.renderer.FilterRendererHolder;
import effect.EffectEngine.Renderer;
import filter.AlphaFilterRender;
import renderframe.FrameBundle;

import java.io.File;
import java.io.InputStream;

public class MTFilterRendererProxy extends AbsRendererProxy {
    /**
     * AUTO has the value 0, which onDetectStart passes directly as the renderer orientation.
     */
    private static final RotationModeEnum DEFAULT_ROTATION_MODE = RotationModeEnum.AUTO;

    /**
     * Bound to the main looper so that postError can deliver errors on the main thread whatever
     * thread it is called from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final FilterRenderer renderCallback = new FilterRenderer();
    /**
     * Created in onDetectStart. Main-thread paths check it for null, while applyFilter and
     * applyIntensity assume it exists.
     */
    private AlphaFilterRender filterRenderer;

    private int filterType;
    private int filterSubType;
    private String filterPath;
    private String filterConfigPath;
    /**
     * Kept on a 0 to 100 scale and divided by 100 when applied.
     */
    private int intensity = 100;
    private RotationModeEnum rotationMode;
    /**
     * Last value from onZoomChanged, used as the orientation only in FIXED mode.
     */
    private int orientation;
    private MTCamera.CameraConfig cameraConfig;
    private Rect cropRect;
    private ErrorListener errorListener;
    /**
     * Reused by buildDisplayRect so that each update writes into the same object.
     */
    private final RectF displayRect = new RectF();

    private MTFilterRendererProxy(@NonNull Builder builder, CameraRenderManager cameraRenderManager) {
        super(builder.enabled, builder.mirrored, builder.flipped, cameraRenderManager);
        this.errorListener = builder.errorListener;
        this.rotationMode = builder.rotationMode;
    }

    @Override
    public void onRectsChanged(RectF previewRectInView, boolean isPortrait, Rect renderSourceRect, boolean isDisplayPortrait, Rect renderDisplayRect) {
        super.onRectsChanged(previewRectInView, isPortrait, renderSourceRect, isDisplayPortrait, renderDisplayRect);
        // Only stored here. The renderer sees it at the next updateDisplayRect, which runs from
        // onPictureSizeChanged or onDetectStart.
        this.cropRect = renderSourceRect;
    }

    private RectF buildDisplayRect() {
        // With no crop rect yet, the previous contents are returned, which are all zeros at first.
        if (cropRect != null) {
            displayRect.left = cropRect.left;
            displayRect.top = cropRect.top;
            displayRect.right = cropRect.right;
            displayRect.bottom = cropRect.bottom;
        }
        return displayRect;
    }

    private int getOrientation() {
        return orientation;
    }

    @Nullable
    private MTCamera.CameraConfig getCameraConfig() {
        return cameraConfig;
    }

    @AnyThread
    private void postError(final int filterType, final String filterPath) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyError(filterType, filterPath);
            }
        });
    }

    @MainThread
    private void notifyError(int filterType, String filterPath) {
        if (errorListener != null) {
            errorListener.onError(filterType, filterPath);
        }
    }

    public Renderer getRenderCallback() {
        return renderCallback;
    }

    @Override
    public boolean needsOutputInit() {
        return false;
    }

    @Override
    public void initOutput(int texture, int width, int height) {
    }

    @Override
    public void onCameraInfoAvailable(@NonNull MTCamera camera, @NonNull MTCamera.CameraConfig config) {
        super.onCameraInfoAvailable(camera, config);
        // Kept so that onDetectStart can reapply the scale type when the renderer is created after
        // the camera info arrives.
        this.cameraConfig = config;
        updateScaleType(config.getCurrentAspectRatio());
    }

    @Override
    public void onCameraCreated(@NonNull CameraSettings cameraInfo, @Nullable Bundle savedState) {
        super.onCameraCreated(cameraInfo, savedState);
    }

    @Override
    public void onPictureSizeChanged(@NonNull MTCamera.AspectRatio pictureRatio) {
        super.onPictureSizeChanged(pictureRatio);
        updateDisplayRect();
        updateScaleType(pictureRatio);
    }

    @Override
    public void onCameraRecovered(CameraSettings cameraInfo, Bundle savedState) {
    }

    @Override
    public void onDetectStart() {
        super.onDetectStart();

        filterRenderer = new AlphaFilterRender();
        // FIXED uses the orientation last reported through onZoomChanged, and AUTO passes its
        // value 0.
        int actualOrientation = rotationMode == RotationModeEnum.FIXED ? getOrientation() : rotationMode.value();
        filterRenderer.setOrientation(actualOrientation);
        filterRenderer.setListener(new FilterRendererHolder(this));
        updateDisplayRect();
        MTCamera.CameraConfig cameraConfig = getCameraConfig();
        if (cameraConfig != null) {
            updateScaleType(cameraConfig.getCurrentAspectRatio());
        }
        // Replays the stored filter. While filterType is still 0, this clears the filter data and
        // the paused and frame-ready flags.
        applyFilter(filterType, filterSubType, filterPath, filterConfigPath, intensity);
    }

    private void reapplyFilter() {
        applyFilter(filterType, filterSubType, filterPath, filterConfigPath, intensity);
    }

    @Override
    public void onFaceDataUpdated(FrameBundle faces) {
    }

    @Override
    public void initFlow(int texture, int width, int height) {
        super.initFlow(texture, width, height);
        if (filterRenderer != null) {
            filterRenderer.setBodyTexture(texture);
        }
    }

    @Override
    public void onDetectEnd() {
        if (filterRenderer != null) {
            filterRenderer.releaseGL();
        }
    }

    @Override
    public void onZoomChanged(int zoom) {
        // Stored in both modes, but pushed to the renderer only in FIXED mode. For example, zoom
        // 90 in FIXED calls setOrientation(90), while AUTO keeps 0.
        this.orientation = zoom;
        if (filterRenderer != null && rotationMode == RotationModeEnum.FIXED) {
            filterRenderer.setOrientation(zoom);
        }
    }

    /**
     * 设置滤镜，内部将调用{@link #updateFilter}
     *
     * @param filterType       滤镜类型
     * @param subType          滤镜二级类型
     * @param filterPath       滤镜resource路径
     * @param filterConfigPath filterConfig路径
     */
    @MainThread
    public void setFilter(int filterType, int subType, String filterPath, String filterConfigPath) {
        updateFilter(filterType, subType, filterPath, filterConfigPath, intensity);
    }

    /**
     * 更新滤镜
     *
     * @param filterType       滤镜类型
     * @param subType          滤镜二级类型
     * @param filterPath       滤镜resource路径
     * @param filterConfigPath filterConfig路径
     * @param intensity        强度
     */
    @MainThread
    public void updateFilter(int filterType, int subType, String filterPath, String filterConfigPath, int intensity) {
        // Intensity is not part of this comparison. A call that differs only in intensity stores
        // and applies it, then returns early.
        boolean sameFilterType = this.filterType == filterType;
        boolean sameSubType = this.filterSubType == subType;
        // Both path checks are false while the stored path is null, so the first call always goes
        // on to apply. Incoming paths are compared before the assets/ prefix is removed, so a path
        // that still carries it never matches the stored, stripped one.
        boolean samePath = this.filterPath != null && this.filterPath.equals(filterPath);
        boolean sameConfigPath = this.filterConfigPath != null && this.filterConfigPath.equals(filterConfigPath);
        if (sameFilterType && sameSubType && samePath && sameConfigPath) {
            if (this.intensity != intensity) {
                setIntensity(intensity);
            }
            return;
        }
        if (!TextUtils.isEmpty(filterPath)) {
            // replaceAll removes every occurrence of assets/, so assets/f/x becomes f/x, which is
            // relative to the asset root.
            this.filterPath = filterPath.replaceAll("assets/", "");
        } else {
            this.filterPath = filterPath;
        }
        if (!TextUtils.isEmpty(filterConfigPath)) {
            this.filterConfigPath = filterConfigPath.replaceAll("assets/", "");
        } else {
            this.filterConfigPath = filterConfigPath;
        }
        this.filterType = filterType;
        this.filterSubType = subType;
        // State is stored before the resource check, so even when the check below fails, a later
        // onDetectStart applies these values.
        this.intensity = intensity;

        // The check runs only for a nonzero type with a non-empty path and an available
        // application context. Otherwise the filter goes straight on to be applied.
        if (!TextUtils.isEmpty(this.filterPath) && this.filterType != 0) {
            Context context = BaseApplication.getApplication();
            if (context != null) {
                boolean filterPathExistsInAssets = false;
                // Opening the stream is the test for an asset, and an exception means the path is
                // not among the assets.
                try (InputStream is = context.getAssets().open(this.filterPath)) {
                    if (is != null) {
                        filterPathExistsInAssets = true;
                    }
                } catch (Exception e) {
                    // not found in assets
                }
                boolean filterPathExists = false;
                File file = new File(this.filterPath);
                // The second test treats the stripped path as a readable file on disk.
                if (file.exists() && file.canRead()) {
                    filterPathExists = true;
                }

                // Fails only when neither source has the file. The error reaches the listener on
                // the main thread, and nothing is posted to the GL thread.
                if (!filterPathExistsInAssets && !filterPathExists) {
                    CameraLog.error("MTFilterRendererProxy", "Failed to apply filter due to config file missing.");
                    postError(this.filterType, this.filterPath);
                    return;
                }
            }
        }

        // Without a renderer nothing is posted, and onDetectStart applies the stored filter later.
        if (filterRenderer != null) {
            runOnGlThread(new Runnable() {
                @Override
                public void run() {
                    // The fields are read when the runnable runs rather than when it is posted, so
                    // the newest values are used.
                    reapplyFilter();
                }
            });
        }
    }

    @WorkerThread
    private void applyFilter(final int type, final int subType, final String filterPath, final String filterConfigPath, final int intensity) {
        // Type 0 means no filter. Otherwise FilterData is parsed from the config path, resource
        // path and type, and its face-data and body-mask flags drive setPaused and setFrameReady.
        if (type != 0) {
            FilterData filterData = FilterDataHelper.parserFilterData(filterConfigPath, filterPath, type);
            filterRenderer.setFilterData(filterData);
            setPaused(filterData.isNeedFaceData());
            setFrameReady(filterData.isNeedBodyMask());
        } else {
            filterRenderer.setFilterData(null);
            setPaused(false);
            setFrameReady(false);
        }
        // Intensity is applied after the filter data in both branches.
        applyIntensity(intensity);
    }

    @MainThread
    public void setIntensity(@IntRange(from = 0, to = 100) final int intensity) {
        // Stored even with no renderer, so that the next applyFilter uses it; for example, 75
        // becomes an alpha of 0.75.
        this.intensity = intensity;
        if (filterRenderer != null) {
            runOnGlThread(new Runnable() {
                @Override
                public void run() {
                    applyIntensity(intensity);
                }
            });
        }
    }

    private void applyIntensity(int intensity) {
        // Needs filterRenderer to exist. It is called from applyFilter or from a runnable posted
        // only after a null check.
        filterRenderer.setAlpha(intensity / 100f);
    }

    private void updateDisplayRect() {
        RectF rectF;
        if (filterRenderer != null) {
            // Before onDetectStart nothing is set. Afterwards the crop rect, or the last one
            // copied, becomes the display area.
            rectF = buildDisplayRect();
            CameraLog.debug("MTFilterRendererProxy", "Update filter display rect: " + rectF);
            filterRenderer.setDisPlayView(rectF);
        }
    }

    private void updateScaleType(MTCamera.AspectRatio scale) {
        // 16:9 is the fallback for a null ratio and for any ratio other than the three constants,
        // which are compared by reference.
        MTFilterType.MTFilterScaleType scaleType = MTFilterType.MTFilterScaleType.Filter_Scale_16_9;
        if (scale != null) {
            if (scale == MTCamera.AspectRatios.ONE_TO_ONE) {
                scaleType = MTFilterType.MTFilterScaleType.Filter_Scale_1_1;
            } else if (scale == MTCamera.AspectRatios.FOUR_TO_THREE) {
                scaleType = MTFilterType.MTFilterScaleType.Filter_Scale_4_3;
            } else if (scale == MTCamera.AspectRatios.SIXTEEN_TO_NINE) {
                scaleType = MTFilterType.MTFilterScaleType.Filter_Scale_16_9;
            }
        }
        if (filterRenderer != null) {
            CameraLog.debug("MTFilterRendererProxy", "Update filter scale type: " + scaleType);
            filterRenderer.setFilterScaleType(scaleType);
        }
    }

    public enum RotationModeEnum {
        AUTO(0),
        /**
         * -1 is never passed as an orientation, because FIXED uses the stored orientation instead.
         */
        FIXED(-1);

        private int mValue;

        RotationModeEnum(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }
    }

    @MainThread
    public interface ErrorListener {
        void onError(int filterType, String filterPath);
    }

    public static class Builder {
        /**
         * Enabled by default. Mirrored and flipped default to false, and rotation mode defaults to
         * AUTO.
         */
        private boolean enabled = true;
        private ErrorListener errorListener;
        private boolean mirrored;
        private boolean flipped;
        private RotationModeEnum rotationMode = DEFAULT_ROTATION_MODE;

        public MTFilterRendererProxy build(CameraRenderManager cameraRenderManager) {
            return new MTFilterRendererProxy(this, cameraRenderManager);
        }

        public Builder setErrorListener(ErrorListener listener) {
            this.errorListener = listener;
            return this;
        }
    }

    public class FilterRenderer implements Renderer {
        @Override
        public String name() {
            return getName();
        }

        @Override
        public int render(int texId, int imgWidth, int imgHeight, int outputWidth, int outputHeight, int outputTextureId) {
            int result = 0;
            if (filterRenderer != null) {
                // Returns 0 until onDetectStart has created the renderer.
                result = filterRenderer.renderToTexture(texId, imgWidth, imgHeight, outputWidth, outputHeight, outputTextureId);
            }
            return result;
        }

        @Override
        public boolean isEnabled() {
            // Follows the proxy's enabled state from the base class.
            return getEnabled();
        }

        public String getName() {
            return "MTFilterRenderer";
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
