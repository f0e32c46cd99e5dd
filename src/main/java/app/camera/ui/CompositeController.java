/*
 * Coordinates the camera's AR sticker, filter and face-shaping effects by keeping the current
 * sticker, filter and face selections and pushing them into rendering components that are injected
 * through setters. Most uses of those components are guarded by a null check, so calls made before
 * injection do nothing for that component. Applying a sticker configures any feature-specific
 * detection models, hands the effect config path to the AR component, recomputes whether AR is
 * enabled and may rescale the camera preview. Selections are also mirrored into shared PictureData
 * fields that other code reads, and a default sticker is loaded on a background thread at
 * construction.
 */
package app.camera.ui;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.app.meitucamera.CameraFragment;
import com.renvozo.app.meitucamera.event.CameraEvent;
import com.renvozo.app.meitucamera.event.IndexFlagPair;
import com.renvozo.ar.JalroTroHelper;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.component.ar.ArComponent;
import com.renvozo.library.camera.component.effectrenderer.MTFilterRendererProxy;
import com.renvozo.library.renderarch.arch.input.camerainput.CameraRenderManager;
import com.renvozo.library.uxkit.util.codingUtil.KeyValue;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.entities.CameraFilter;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.core.entities.FaceEntity;
import com.renvozo.meitupic.meltenor.module.ModuleDownloadManager;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;

import statistics.CameraStatistics;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import camera.effect.PictureData;

import app.camera.settings.CameraSettings;

import app.material.AddressableMaterial;
import app.material.MaterialDataControl;

import app.async.BackgroundExecutor;

import segmentation.SegmentDetector;

import mivorio.MivoRioManager;

import app.skeleton.SkeletonDetector;

import app.hand.HandDetectorEngineManager;

import filter.config.FilterConfig;
import filter.config.FilterConfigParser;

import logging.Logger2;

import com.renvozo.pug.core.PugLog;

import event.AppEventBus;

import controller.CameraUiController;
import controller.CameraEventListener;

public class CompositeController extends CameraUiController implements CameraEventListener {

    public static float LIGHT_LEVEL = 0.2f;
    public static float HEAVY_LEVEL = 0.4f;
    private ArComponent arController;
    private MivoRioManager arMaterialController;
    private CameraStatistics renderSettings;
    private MTFilterRendererProxy filterRenderer;
    private HandDetectorEngineManager gestureController;
    private SkeletonDetector skeletonController;
    private SegmentDetector bodyController;
    /**
     * Volatile so a write made by one thread is seen by any other thread that reads it through
     * isArEnabled.
     */
    private volatile boolean arEnabled = false;
    private CameraRenderManager cameraInput;
    private volatile boolean movieFilterActive = false;

    private CameraFilter currentFilter = null;
    private CameraSticker currentSticker = null;
    private CameraSticker faceSticker = null;
    private CameraSticker filterSticker = null;
    private CameraSticker defaultSticker = null;
    /**
     * Filled by putExtraParam and emptied whenever a new sticker or face entity is applied, so
     * entries only live for the current selection.
     */
    private HashMap<String, String> extraParams = new HashMap<>();

    /**
     * Preview height target chosen by the last applied sticker, either 0 for the full preview or
     * 480; lastZoomLevel holds the height last actually applied, and syncZoom compares the two.
     */
    private int arInputHeight = 0;
    private int lastZoomLevel = 0;

    private int maxFaceCount = 3;
    /**
     * The stored setting is a percentage, so 70 becomes 0.7.
     */
    private float faceSliderValue = CameraSettings.faceLift.getInt() / 100f;

    public CompositeController(@NonNull Activity activity, WrappedUi ui, @NonNull CameraFragment fragment) {
        super(activity, (UIControllerManager) activity, ui, fragment);
        //初始化默认特效
        initDefaultSticker(true);
    }

    /**
     * Skips when the review scale setting picked by the flash mode setting (1 uses the high value,
     * 0 the other) is below 1. Otherwise zoom is arHeight divided by the shorter preview edge,
     * capped at 1 and floored at 0.5: a 1920x1080 preview with 480 gives 0.444, raised to 0.5;
     * with 720x1280 it gives 0.667; arHeight 0 keeps 1.
     */
    private void applyZoom(int arHeight) {
        if ((CameraSettings.flashModeSetting.getInt() == 1 && CameraSettings.reviewScaleHigh.getFloat() < 1)
                || (CameraSettings.flashModeSetting.getInt() == 0 && CameraSettings.reviewScaleNonHigh.getFloat() < 1)) {
            return;
        }
        if (cameraInput == null) {
            return;
        }
        CameraFragment fragment = getFragment();
        if (fragment == null) {
            return;
        }

        MTCamera.PreviewSize previewSize = fragment.getPreviewSize();
        if (previewSize == null || previewSize.width <= 0) return;

        float zoom = 1f;
        if (arHeight > 0) {
            int minEdge = Math.min(previewSize.width, previewSize.height);
            zoom = Math.min(1f, arHeight * 1f / minEdge);
        }

        cameraInput.setPreviewScale(Math.max(.5f, zoom));
        // Recorded only after the scale is actually set, so any early return above leaves it
        // different from arInputHeight and syncZoom will retry.
        lastZoomLevel = arHeight;
    }

    /**
     * 猫咪/狗模型数据加载处理
     */
    private void loadCatDogModels() {
        // Runs only once the module is downloaded, and passes the four model files to the material
        // controller in this fixed order.
        if (arMaterialController != null && currentSticker.hasFeature(256)) {
            if (ModuleDownloadManager.getInstance().isModuleReady(ModuleEnum.MODULE_AR_CAT_DOG)) {

                String catDogDir = ModuleEnum.MODULE_AR_CAT_DOG.getModulePath() + File.separator;

                String path1 = catDogDir + "IronMan_mark1_v1.4.2.manis";
                String path2 = catDogDir + "IronMan_mark2_v1.4.2.manis";
                String path3 = catDogDir + "SpiderMan_mark1_v1.3.3.manis";
                String path4 = catDogDir + "SpiderMan_mark2_v1.3.3.manis";

                ArrayList<String> resourcePaths = new ArrayList<>();
                resourcePaths.add(path1);
                resourcePaths.add(path2);
                resourcePaths.add(path3);
                resourcePaths.add(path4);
                arMaterialController.setModelPaths(resourcePaths);
            }

        }
    }

    /**
     * 手势模型数据加载处理
     */
    private void loadGestureModel() {
        // Points the hand detector at the module directory only when the sticker has this feature
        // and the module is ready.
        if (gestureController != null && currentSticker != null && currentSticker.hasFeature(4096)) {
            if (ModuleDownloadManager.getInstance().isModuleReady(ModuleEnum.MODULE_AR_GESTURE)) {
                String dir = ModuleEnum.MODULE_AR_GESTURE.getModulePath();
                gestureController.setModelDirectory(dir);
            }
        }
    }

    /**
     * 骨骼模型数据加载处理
     */
    private void loadSkeletonModel() {
        // Builds the three model file paths from the module directory and initialises the skeleton
        // detector with them.
        if (skeletonController != null && currentSticker != null && currentSticker.hasFeature(2048)) {
            if (ModuleDownloadManager.getInstance().isModuleReady(ModuleEnum.MODULE_AR_SKELETON)) {
                String dir = ModuleEnum.MODULE_AR_SKELETON.getModulePath() + File.separator;
                String realtimePosePath = dir + "realtime2.0.0.1_pose_c1a3.manis";
                String detectionAPath = dir + "realtime2.0.0.0_96_detectionA_6eb2.manis";
                String detectionBPath = dir + "realtime2.0.0.0_96_detectionB_66d5.manis";
                skeletonController.initDetector(realtimePosePath, detectionAPath, detectionBPath, 30, 2);
            }
        }
    }

    /**
     * 根据素材特征加载分割模型(人体、头发、天空)
     */
    private void loadBodyModelByFeature() {
        // Only the first matching feature in the order 1, 128, 512 is used, each with its own
        // model and mode index 0, 1 or 2; a sticker carrying both 1 and 128 loads only the body
        // model. A missing model file is logged and not rethrown.
        if (bodyController == null) {
            return;
        }
        ModuleDownloadManager manager = ModuleDownloadManager.getInstance();
        //人体动效特征
        if (currentSticker.hasFeature(1)) {
            try {
                if (manager.isModuleReady(ModuleEnum.MODULE_AR_BODY)) {
                    bodyController.setModelPath(ModuleEnum.MODULE_AR_BODY.getModulePath(), 0);
                }
            } catch (FileNotFoundException e) {
                Logger2.logException("CompositeController", e);
                e.printStackTrace();
            }

        } else if (currentSticker.hasFeature(128)) {
            //美发特征
            try {
                if (manager.isModuleReady(ModuleEnum.MODULE_AR_HAIR)) {
                    bodyController.setModelPath(ModuleEnum.MODULE_AR_HAIR.getModulePath(), 1);
                }
            } catch (FileNotFoundException e) {
                Logger2.logException("CompositeController", e);
                e.printStackTrace();
            }

        } else if (currentSticker.hasFeature(512)) {
            //天空特征
            try {
                if (manager.isModuleReady(ModuleEnum.MODULE_AR_SKY)) {
                    bodyController.setModelPath(ModuleEnum.MODULE_AR_SKY.getModulePath(), 2);
                }
            } catch (FileNotFoundException e) {
                Logger2.logException("CompositeController", e);
                e.printStackTrace();

            }
        }
    }

    /**
     * Returns false when there is no AR component, or when the same couple-package, non-wild
     * sticker is applied again without forcing, in which case only the kernel state is reset.
     * Every other path returns true, including when loading throws, since the exception is caught
     * and logged.
     */
    private boolean applyArEffect(@Nullable CameraSticker sticker, @Nullable FaceLoadCallback callback, boolean applyZoom, boolean forceDownloadMaterial) {

        if (arController == null) {
            return false;
        }
        if (currentSticker != null && sticker != null
                && currentSticker.getMaterialId() == sticker.getMaterialId() && currentSticker.isCouplePackage()
                && !currentSticker.isWildMaterial && !forceDownloadMaterial) {
            if (arController != null) {
                arController.resetKernelState();
            }
            return false;
        }

        // Extras belong to the previous sticker, so they are dropped before the selection changes.
        extraParams.clear();
        currentSticker = sticker;
        // A null sticker or the reserved default id clears the shared applied-sticker field; any
        // other sticker is published there.
        if (sticker == null || sticker.getMaterialId() == 200199998) {
            PictureData.getInstance().galtaRenApplied.value = null;
        } else {
            PictureData.getInstance().galtaRenApplied.value = currentSticker;
        }
        //AR贴纸选中时候发送event
        if (currentSticker != null) {
            // The first value is 2 for a wild material and 1 otherwise; the flag is true when the
            // sticker is wild or its face lift can be adjusted.
            AppEventBus.getDefault().post(
                    new IndexFlagPair(currentSticker.isWildMaterial ? 2 : 1,
                            currentSticker.isWildMaterial || currentSticker.isFaceLiftParamAdjustable()));
        }

        // Removing the sticker resets the preview target to full size and clears the effect
        // through clearEffect, which may then apply the default face shape.
        if (currentSticker == null) {
            arInputHeight = 0;
            if (applyZoom) {
                applyZoom(0);
            }
            clearEffect();

            return true;
        }

        try {
            // Detection models are configured before the effect config path is handed to the AR
            // component.
            if (bodyController != null) {
                loadBodyModelByFeature();
            }

            if (arMaterialController != null && currentSticker.hasFeature(256)) {
                loadCatDogModels();
            }

            if (skeletonController != null && currentSticker.hasFeature(2048)) {
                loadSkeletonModel();
            }

            if (gestureController != null && currentSticker.hasFeature(4096)) {
                loadGestureModel();
            }

            // The config path comes from the sticker's inner AR index; when it is empty neither
            // the skeleton length nor the effect path is set, but arEnabled and the zoom are still
            // updated below.
            String config = currentSticker.getConfigPath(currentSticker.getInnerARIndex());
            if (!TextUtils.isEmpty(config)) {
                if (currentSticker.isSkeletonLengthAdjustable()) {
                    Integer length = CameraSettings.skeletonLength.getInt();
                    if (length != null) {
                        // The setting is stored as a percentage, so 50 becomes 0.5.
                        setSkeletonLength(length / 100f);
                    }
                }

                renderSettings.putExtraIfChanged("effect_id", currentSticker.getMaterialId() + "");
                arController.setEffectPath(config, currentSticker.hasMusic());
            }

            // AR counts as enabled only for non-wild stickers that are neither of the two reserved
            // ids.
            arEnabled = !currentSticker.isWildMaterial && currentSticker.getMaterialId() != 200199998 && currentSticker.getMaterialId() != 200199999;
            //给摄像头设置preview scale
            int arInputHeight = 0;
            // The reduced 480 height is used only when a camera filter has been applied and the
            // sticker has feature 1; otherwise 0 means the full preview.
            if (currentFilter != null && currentSticker.hasFeature(1)) {
                arInputHeight = 480;
            }

            // Stored even when applyZoom is false, so a later syncZoom can apply it.
            this.arInputHeight = arInputHeight;
            if (applyZoom) {
                applyZoom(arInputHeight);
            }

        } catch (Exception e) {
            // The failure is only logged: currentSticker stays set to the new sticker and the
            // method still returns true.
            PugLog.recordLevel4("CompositeController", "updateArEffect e = " + e);
        }
        return true;
    }

    /**
     * The constructor passes true, so the material query runs off the calling thread and
     * defaultSticker may still be null right after construction.
     */
    private void initDefaultSticker(boolean needNewThread) {
        if (needNewThread) {
            BackgroundExecutor.execute(this::loadDefaultSticker);
        } else {
            loadDefaultSticker();
        }
    }

    private void loadDefaultSticker() {
        // Looked up by the reserved default id and marked wild, which keeps it out of arEnabled
        // and the applied-sticker field.
        defaultSticker = (CameraSticker) MaterialDataControl.queryMaterialEntity(Category.CAMERA_STICKER, 200199998);
        if (defaultSticker != null) {
            defaultSticker.initExtraFieldsIfNeed();
            defaultSticker.isWildMaterial = true;
        }
    }

    /**
     * Computes 2x - x², which maps 0 to 0, 0.5 to 0.75 and 1 to 1, so low slider values rise
     * faster than the linear value.
     */
    private float easeFaceCurve(float x) {
        return (float) Math.pow(x, 2.0) * -1f + x * 2f;
    }

    // region 以下为公共方法
    public void applyFaceEntity(FaceEntity faceEntity, int position) {
        // Only records the chosen face material and its list position in settings; nothing is sent
        // to the renderer here.
        if (faceEntity != null) {
            //记录上次的美型美妆id
            CameraSettings.lastFaceShapeId
                    .set(new AddressableMaterial(Category.CAMERA_FACE.getCategoryId(),
                            Category.CAMERA_FACE.getDefaultSubCategoryId(),
                            faceEntity.getMaterialId(),
                            position));
        }
    }

    public void putExtraParam(@Nullable String key, @Nullable String value) {
        // Null keys or values are ignored rather than stored.
        if (key == null || value == null) {
            return;
        }

        extraParams.put(key, value);
    }

    public void sendJalroTroPosition(JalroTroHelper.JalroTroPosition position, String qrString) {
        if (arController != null) {
            arController.setJalrotroPart(position, qrString);
        }
    }

    // region AR传感器交互
    public void setGestureController(HandDetectorEngineManager controller) {
        gestureController = controller;
    }

    public void setArMaterialController(MivoRioManager controller) {
        arMaterialController = controller;
    }

    public void setArController(ArComponent controller) {
        arController = controller;
    }

    public void setMaxFaceCount(int maxFaceCount) {
        this.maxFaceCount = maxFaceCount;
    }

    public void setArMirrored(boolean flipHorizontal) {
        if (arController != null) {
            arController.setKernelFlag(flipHorizontal);
        }
    }

    public void setFilterRenderer(MTFilterRendererProxy proxy) {
        this.filterRenderer = proxy;
    }

    public void setRenderSettings(CameraStatistics recorder) {
        this.renderSettings = recorder;
    }

    public void setBodyController(SegmentDetector controller) {
        this.bodyController = controller;
    }

    public void setSkeletonController(SkeletonDetector controller) {
        this.skeletonController = controller;
    }

    public void setFaceSticker(CameraSticker faceSticker) {
        this.faceSticker = faceSticker;
    }

    /**
     * Returns false for every event.
     */
    @Override
    public boolean onCameraEvent(CameraEvent event) {
        isCameraStateEvent(event);
        return false;
    }

    public void setCameraInput(CameraRenderManager pipeline) {
        this.cameraInput = pipeline;
    }

    public void sendJalroTroAction(JalroTroHelper.JalroTroAction action, JalroTroHelper.JalroTroPosition position, String qrString) {
        if (arController != null) {
            arController.applyJalrotroPart(action, position, qrString);
        }
    }
    // endregion

    // region 以下为Ar、滤镜、美型素材应用
    public boolean applyGaltaRen(@Nullable CameraSticker sticker, @Nullable FaceLoadCallback callback, boolean applyZoom) {
        return applyArEffect(sticker, callback, applyZoom, false);
    }

    // region 以下为美型美体处理
    public void setFaceSliderValue(float faceSliderValue) {
        // The value is stored even without an AR component; with one, a slider of 0.5 sends 0.75
        // to 4097 and 0.5 to 4098.
        this.faceSliderValue = faceSliderValue;
        if (arController != null) {
            // 4097: 大眼, 4098: 瘦脸
            arController.setFloatParamValue(4097, easeFaceCurve(this.faceSliderValue));
            arController.setFloatParamValue(4098, this.faceSliderValue);
        }
    }

    /**
     * Reads the shared current face entity and sends its nine part values through applyFaceParam;
     * none of these ids is 0, so each goes to the AR component.
     */
    public void applyFaceValues() {
        PictureData pictureData = PictureData.getInstance();
        FaceEntity faceEntity = pictureData.currentFaceEntity.value;

        if (faceEntity != null) {
            applyFaceParam(4098, faceEntity.getSmallFaceValue());
            applyFaceParam(4099, faceEntity.getChinValue());
            applyFaceParam(4111, faceEntity.getNarrowFaceValue());
            applyFaceParam(4113, faceEntity.getShortFaceValue());
            applyFaceParam(4097, faceEntity.getEnlargeEyeValue());
            applyFaceParam(4100, faceEntity.getSlimNoseValue());
            applyFaceParam(4101, faceEntity.getMouthAlpha());
            applyFaceParam(4114, faceEntity.getForeheadAlpha());
            applyFaceParam(4112, faceEntity.getHumerusValue());
        }
    }

    /**
     * Sends the same nine ids as applyFaceValues, but with each part's default value looked up by
     * name.
     */
    public void resetFaceValues() {
        FaceEntity faceEntity = PictureData.getInstance().currentFaceEntity.value;
        if (faceEntity != null) {
            applyFaceParam(4098, faceEntity.getPartDefaultValue("SmallFace"));
            applyFaceParam(4099, faceEntity.getPartDefaultValue("Chin"));
            applyFaceParam(4111, faceEntity.getPartDefaultValue("NarrowFace"));
            applyFaceParam(4113, faceEntity.getPartDefaultValue("ShortFace"));
            applyFaceParam(4097, faceEntity.getPartDefaultValue("BigEyes"));
            applyFaceParam(4100, faceEntity.getPartDefaultValue("ThinNose"));
            applyFaceParam(4101, faceEntity.getPartDefaultValue("MouthShape"));
            applyFaceParam(4114, faceEntity.getPartDefaultValue("Forehead"));
            applyFaceParam(4112, faceEntity.getPartDefaultValue("Cheekbone"));
        }
    }

    /**
     * Returns false without an AR component or entity. Otherwise it clears the extras, publishes
     * the entity, pushes its part values and sets its config as the secondary path.
     */
    public boolean setFaceEntity(@Nullable FaceEntity entity, boolean async,
                                 @Nullable StickerLoadCallback callback) {
        if (arController == null || entity == null) {
            return false;
        }

        extraParams.clear();

        PictureData.getInstance().currentFaceEntity.value = entity;
        applyFaceValues();
        if (async) {
            arController.setSecondaryPathValue(entity.getConfigPath());
        } else {
            arController.setSecondaryPathValue(entity.getConfigPath());
        }
        return true;
    }

    /**
     * The entity is published before any checks, even if setFaceEntity later returns false.
     */
    public boolean setFaceEntityAndSticker(@NonNull FaceEntity entity, boolean async,
                                           @Nullable StickerLoadCallback callback) {
        //记录人脸KV设置
        PictureData.getInstance().currentFaceEntity.value = entity;

        // With the 200199999 face sticker AR stays enabled and only the applied-sticker field is
        // cleared. When the face sticker is null or the default id, or no sticker is current, both
        // stickers are dropped and AR is disabled; a regular face sticker with a current sticker
        // leaves this state alone.
        if (faceSticker == null || faceSticker.getMaterialId() == 200199998 || currentSticker == null || faceSticker.getMaterialId() == 200199999) {
            if (faceSticker != null && faceSticker.getMaterialId() == 200199999) {
                arEnabled = true;
                PictureData.getInstance().galtaRenApplied.value = null;
            } else {
                currentSticker = null;
                faceSticker = null;
                arEnabled = false;
                PictureData.getInstance().galtaRenApplied.value = null;
            }
        }

        return setFaceEntity(entity, async, callback);
    }

    /**
     * Type 0 is skin tone, kept locally: the converted progress is shifted to centre on zero and
     * anything outside -50..50 becomes 0, so progress 80 stores 30 and 120 stores 0. Other types
     * go to the AR component.
     */
    public void applyFaceParam(int type, float value) {
        // 美肤的处理
        if (type == 0) {
            // 将获得的value转换成View需要的progress
            int progress = FaceEntity.getProgress(value);
            progress = progress - 50;
            if (progress < -50 || progress > 50) {
                progress = 0;
            }
            CameraSettings.skinTune.set(progress);
        } else {
            if (arController != null) {
                arController.setFloatParamValue(type, value);
            }
        }
    }
    // endregion

    public void setFilterSticker(@Nullable CameraSticker filter) {
        // Stores the sticker, logs it and publishes it as the explicitly selected advanced filter.
        filterSticker = filter;
        PugLog.recordLevel1("PictureData", "updateFilterARRef cameraStickerFilter = " + filter);
        PictureData.getInstance().explicitlySelectedAdvancedFilter.value = filter;
    }
    // endregion

    public void loadEffectPath(String path, boolean filiped) {
        if (arController != null) {
            arController.setEffectPath(path, filiped);
        }
    }

    /**
     * The same progress goes to both the filter renderer and the AR slider, and pending AR updates
     * are flushed afterwards.
     */
    public void setFilterIntensity(int progress) {
        if (filterRenderer != null) {
            filterRenderer.setIntensity(progress);
        }

        if (arController != null) {
            arController.setSliderIntensity(progress);
            arController.flushJalrotroUpdates();
        }
    }

    public void pauseArEffect() {
        if (arController != null) {
            arController.setKernelOpen(false);
        }
    }

    public void applyFilterSticker(@NonNull CameraSticker sticker) {
        setFilterSticker(sticker);

        // The movie-filter flag and the config path both use the sticker's inner AR index; the
        // flag is published, kept locally and passed with the path.
        boolean isMovieFilter = sticker.isMovieFilter(sticker.getInnerARIndex());
        PictureData.getInstance().movieFilterApplied.value = isMovieFilter;
        this.movieFilterActive = isMovieFilter;
        String path = sticker.getConfigPath(sticker.getInnerARIndex());

        if (arController != null) {
            arController.setExtraEffectPath(path, isMovieFilter);
        }
    }

    public void applyCameraFilter(CameraFilter filter) {
        // A null filter clears both shared filter fields but leaves currentFilter unchanged.
        if (filter == null) {
            KeyValue value1 = PictureData.getInstance().implicitlyAppliedFilter;
            KeyValue value2 = PictureData.getInstance().explicitlySelectedFilter;

            value2.value = null;
            value1.value = null;
            return;
        }

        currentFilter = filter;
        // A regular filter becomes the explicit selection and clears the implicit one; a wild
        // filter, or one acting as wild, only sets the implicit field and leaves the explicit one
        // as it was.
        if (!filter.isWildMaterial && !filter.actAsWildMaterial) {
            PictureData.getInstance().explicitlySelectedFilter.value = filter;
            PictureData.getInstance().implicitlyAppliedFilter.value = null;
        } else {
            PictureData.getInstance().implicitlyAppliedFilter.value = filter;
        }

        if (filterRenderer != null) {
            try {
                String configPath;
                String lutPath;
                String materialLibraryPath;
                // Both branches give the same file names, and the library path ends without a
                // slash: "assets/f/" and "assets/f" both lead to "f/configuration_filter.plist"
                // and a library path of "f" once "assets/" is removed below.
                if (filter.getContentDir().endsWith("/")) {
                    configPath = filter.getContentDir() + "configuration_filter.plist";
                    lutPath = filter.getContentDir() + "filterConfig.plist";
                    materialLibraryPath = filter.getContentDir().substring(0, filter.getContentDir().length() - 1);
                } else {
                    configPath = filter.getContentDir() + File.separator + "configuration_filter.plist";
                    lutPath = filter.getContentDir() + File.separator + "filterConfig.plist";
                    materialLibraryPath = filter.getContentDir();
                }

                if (!TextUtils.isEmpty(configPath)) {
                    // replaceAll treats "assets/" as a pattern and removes every occurrence, not
                    // only a leading one.
                    configPath = configPath.replaceAll("assets/", "");
                }
                if (!TextUtils.isEmpty(lutPath)) {
                    lutPath = lutPath.replaceAll("assets/", "");
                }
                if (!TextUtils.isEmpty(materialLibraryPath)) {
                    materialLibraryPath = materialLibraryPath.replaceAll("assets/", "");
                }

                // 在线素材缺少 configuration_filter.plist 时改用 filterConfig.plist
                boolean isWMV1 = true;
                // Only online filters without the first plist switch to the second parser with
                // lutPath; the existence check uses the path after "assets/" removal.
                if (filter.isOnline() && !new File(configPath).exists()) {
                    isWMV1 = false;
                }

                FilterConfig filterConfig;
                if (isWMV1) {
                    // Only the first parsed entry is used, and only its id is read from it.
                    ArrayList<FilterConfig> list = FilterConfigParser.loadFilters(configPath, BaseApplication.getApplication().getAssets(), materialLibraryPath);
                    filterConfig = list.get(0);
                } else {
                    ArrayList<FilterConfig> list = FilterConfigParser.loadDreamFilters(lutPath, BaseApplication.getApplication().getAssets(), materialLibraryPath);
                    filterConfig = list.get(0);
                }

                int filterId = filterConfig.getId();
                String effectSource = isWMV1 ? "configuration_filter.plist" : "filterConfig.plist";
                int alpha = filter.getFilterAlpha();
                // The path given to the renderer is rebuilt from the library path and the chosen
                // file name, not taken from configPath.
                String filterConfigPath = materialLibraryPath + File.separator + effectSource;
                filterRenderer.updateFilter(filterId, 0, filterConfigPath, materialLibraryPath, alpha);
                PugLog.recordLevel2("CompositeController", "effect_lxp updateFilterRenderer filterId[" + filterId + "]" + " configPath[" + filterConfigPath + "]" + " materialPath[" + materialLibraryPath + "] alpha:" + alpha);

            } catch (Exception e) {
                // Any failure, such as an empty parse result, is only printed; the shared filter
                // fields and currentFilter have already been updated.
                e.printStackTrace();
            }
        }
    }

    public void restartArEffect() {
        if (arController != null) {
            arController.flushJalrotroUpdates();
        }
    }

    public void setSkeletonLength(float length) {
        if (arController != null) {
            // 4105: 骨骼长度
            arController.setFloatParam(4105, length);
        }
    }

    public void setArFlags(boolean clearARString, boolean clearLightEffect) {
        if (arController != null) {
            arController.setKernelMirrorFlags(clearARString, clearLightEffect);
        }
    }

    //清除当前AR效果并恢复默认美型
    public void clearEffect() {
        // Clears the recorded effect id, the AR effect path and the applied-sticker field. If the
        // beauty shape setting is on, the default face material is reset, given alpha 0.5
        // everywhere and applied through setFaceEntityAndSticker; when called with no current
        // sticker, that drops both stickers and disables AR unless the face sticker has id
        // 200199999.
        if (arController != null) {
            renderSettings.putExtraIfChanged("effect_id", "");
            // AR贴纸
            arController.setEffectPath(null, false);
        }
        PictureData.getInstance().galtaRenApplied.value = null;
        //美型
        if (CameraSettings.beautyShape.getBoolean()) {
            FaceEntity entity = (FaceEntity) MaterialDataControl.queryMaterialEntity(Category.CAMERA_FACE, 50001001);
            if (entity != null) {
                entity.initExtraFieldsIfNeed();
                entity.reset();
                entity.setAllAlpha("0.5");
                setFaceEntityAndSticker(entity, true, null);
            }
        }
    }

    //取消当前的动态效果
    public void clearArEffectPath() {
        // Clears only the secondary path set by setFaceEntity; the main effect path is left as it
        // is.
        if (arController == null) {
            return;
        }

        arController.setSecondaryPathValue(null);
    }

    /**
     * 判断是否为相机状态的事件
     *
     * @param cameraEvent 事件
     */
    public boolean isCameraStateEvent(CameraEvent cameraEvent) {
        // True only for these four camera lifecycle events.
        return cameraEvent == CameraEvent.AFTER_OPEN_CAMERA || cameraEvent == CameraEvent.AFTER_CLOSE_CAMERA
                || cameraEvent == CameraEvent.AFTER_START_PREVIEW || cameraEvent == CameraEvent.BEFORE_STOP_PREVIEW;
    }

    // region 以下是各种getters
    public CameraSticker getFilterSticker() {
        return filterSticker;
    }

    public CameraFilter getCameraFilter() {
        return currentFilter;
    }

    public CameraSticker getCurrentSticker() {
        return currentSticker;
    }


    public int getMaxFaceCount() {
        return maxFaceCount;
    }

    @Nullable
    public CameraSticker getFaceSticker() {
        return faceSticker;
    }

    public boolean isArEnabled() {
        return arEnabled;
    }


    // endregion
    public void syncZoom() {
        // Reapplies only when the height last applied differs from the target, for example after
        // applyZoom returned early or was skipped by applyArEffect.
        if (lastZoomLevel != arInputHeight) {
            applyZoom(arInputHeight);
        }
    }

    public interface FaceLoadCallback {

    }

    public interface StickerLoadCallback {

    }
}
