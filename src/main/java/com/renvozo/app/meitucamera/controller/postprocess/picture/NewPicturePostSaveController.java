/*
 * Runs the save, share and publish actions of the photo post-process screen, turning the processed
 * picture into files, intents and analytics events. Button clicks in onClick and calls from the
 * owning fragment go into confirmSave, shareImage or publishToSocial, and the CameraConfiguration
 * features decide which flow runs. Most file writes go through saveImageToPath, which uses the
 * volatile processing flag so only one export runs at a time, and which reads the PictureData
 * singleton and CameraSettings for exif and analytics. Results go back to the owner as handler
 * messages 116, 118 and 119. initParams and setController must run before any save, because
 * intentExtra, handler and cameraController are dereferenced in these paths.
 */
package com.renvozo.app.meitucamera.controller.postprocess.picture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.renvozo.album2.logo.LogoEntity;
import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.album2.util.ZaldeMexFaceChecker;
import com.renvozo.album2.util.FaceDetectCallback;
import com.renvozo.album2.util.PlainImageChecker;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.analyticswrapper.FeedEventReporter;
import com.renvozo.app.meitucamera.BaseActivity;
import com.renvozo.app.meitucamera.HwCameraModeController;
import com.renvozo.app.meitucamera.PicturePostProcessFragment;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.multipictures.MultiPictureSaveController;
import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra;
import com.renvozo.core.MTExifCore.MTExifUserCommentManager;
import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.ExifHelper;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.camera.util.CameraMirrorUtil;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.library.uxkit.util.weather.location.GeoBean;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;
import com.renvozo.meitupic.camera.configurable.contract.CameraFeature;
import com.renvozo.meitupic.meltenor.core.baseentities.TopicEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraFilter;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.core.entities.FaceEntity;
import com.renvozo.mtcommunity.common.bean.InitBean;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.util.BeautyFileManager;
import com.renvozo.util.LocationExifUtils;

import app.camera.post.ImageSaver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import camera.effect.PictureData;

import app.picture.preview.PicturePreviewController2;
import app.picture.preview.LogoPreviewController;
import app.picture.preview.ImageTextExporter;
import app.picture.preview.PicturePreProcessController;

import analytics.report.StatisticsManager;

import app.material.feedback.TipBar;
import animation.ViewAnimationUtils;
import app.camera.settings.CameraSettings;
import app.camera.settings.SkinCareLevelPref;
import app.material.observer.PrefOption;
import camera.options.CameraOptions;
import logo2.LogoHelper;
import app.cache2.ConfigMaps;
import app.util3.AppTools;
import store.StringCacheHolder;
import app.bridge.ModuleBridge;
import app.bridge.CommunityLauncher;
import logging.Logger2;
import cloud.evvelor.ZaldeMexPaths;
import cloud.evvelor.ZaldeMexConfig;
import cloud.evvelor.FaceCropper;
import nativeprocess.NativeBitmapPipeline;
import app.system.android.ResourceUtils;
import location.LocationManager2;
import ui.BitmapUtils;
import storage.StorageUtil;
import app.image2.ImageUtils;
import app.async.BackgroundExecutor;
import app.media.StoragePaths;
import app.media.DirUtils;
import report2.EditDetailReporter;

/**
 * 图片处理：相机拍照图片处理和保存
 */
public class NewPicturePostSaveController extends AbsUIController implements View.OnClickListener {
    /**
     * Text colour used for the save and publish labels on a dark background; updateViewStyle uses
     * Color.WHITE when whiteBackground is set.
     */
    private static final int pinkColor = Color.parseColor("#FF4965");
    /**
     * Text colour used for the share and return labels on a dark background; a white background
     * switches these to Color.WHITE as well.
     */
    private static final int grayColor = Color.parseColor("#7f868e");

    public static String showKey = "is_show";
    public static String endShowTimeKey = "end_show_time";
    /**
     * One map reused for every save callback; saveImageToPath clears it before each onResult, so a
     * callback must copy anything it wants to keep past that call.
     */
    private final HashMap<String, String> extraParams = new HashMap<>();
    /**
     * Set through setController. While it is null, saveImageToPath returns null at once,
     * canSaveDirectly treats the filter as unchanged, and buildExifManager skips the sharpen flag.
     */
    private PicturePreviewController2 cameraController;
    private TipBar toastController;
    private Handler handler;
    /**
     * Assigned only in initParams; reportSaveAnalytics is the one method that checks it for null,
     * and every other use dereferences it directly.
     */
    private PostProcessIntentExtra intentExtra;

    /**
     * Set to true after saveOriginalImage writes the original without an exception; once true,
     * saveOriginalCache writes no further original copies.
     */
    private volatile boolean saving = false;
    /**
     * Export guard: saveImageToPath claims it inside synchronized(this) and returns null while it
     * is set, saveOriginalImage sets it around its write, and every path clears it in a finally
     * block.
     */
    private volatile boolean processing = false;
    /**
     * Holds the path returned by the most recent saveImage from the save, share or publish flows,
     * or null when that export failed; getPublishPath exposes it.
     */
    private String publishPath = null;                 //发布图片的缓存地址
    private String pendingPath = null;
    //相册导入标志
    private boolean fromAlbum;
    //等待保存图片标志
    private boolean pendingSave;
    //已经发布到社区
    private boolean published;
    private String pendingName = null;
    /**
     * Its feature switches choose the confirmSave flow, gate readExtraParams and
     * saveOriginalCache, and give the trigger code used by the analytics and by onClick.
     */
    @NonNull
    private CameraConfiguration config;
    /**
     * 裁剪
     */
    private Uri outputUri;
    /**
     * When null, launchCropOrShare builds a share intent. Any other value builds a crop intent,
     * and only the value "circle" adds the circleCrop extra.
     */
    private String cropType;

    /**
     * 存储裁剪图宽高大小
     */
    private int[] cropSize = new int[2];
    /**
     * Created once, in the first updateViewStyle call made by the constructor, so refreshSaveView
     * can rely on it being present.
     */
    private PictureSaveTextController saveView;
    private boolean whiteBackground;
    /**
     * Created on the first mini-program confirmSave and reused for later calls.
     */
    private PlainImageChecker littleProgramHelper;
    /**
     * Created on the first cloud-effect confirmSave and reused for later calls.
     */
    private ZaldeMexFaceChecker zaldeMexHelper;
    /**
     * Owning fragment; supplies album photo info for analytics, closes the page, blocks
     * interaction during the first effect and cancels processing after a publish.
     */
    private PicturePostProcessFragment listener;


    /**
     * config is stored before updateViewStyle runs because that method reads config feature flags
     * when it builds saveView. Button listeners are bound during construction, but the save paths
     * still need initParams and setController first.
     */
    public NewPicturePostSaveController(@NonNull Activity activity, @NonNull PicturePostProcessFragment listener, @NonNull WrappedUi wrappedUi,
                                        @NonNull CameraConfiguration config, boolean whiteBackground) {
        super(activity, (UIControllerManager) activity, wrappedUi);
        this.listener = listener;
        this.config = config;
        updateViewStyle(whiteBackground);
    }

    /**
     * Fills the caller's map with keys common to the save events, then sends camera_photoconfirm
     * (plus camera_customizesave when the face entity matches) and finally camera_takesave. When
     * isCustomize is true the confirm event comes from the map plus trigger-based source;
     * otherwise album imports report from PhotoInfoBean. The caller's map is mutated, so callers
     * pass a fresh HashMap. Nothing at all is reported when intentExtra is null.
     */
    private void reportSaveAnalytics(@NonNull HashMap<String, String> map, boolean isCustomize) {
        if (intentExtra == null) {
            return;
        }
        // Reshaping values collected below; sent only with camera_customizesave, and only when the
        // current face entity id equals 50001000L.
        HashMap<String, String> jingMeiParams = new HashMap<>();
        //图片来源
        map.put("图片来源", fromAlbum ? "相册导入" : "拍照");

        // 所选滤镜是否为原图
        boolean isOriginalFilter = false;
        // Branch for when a plain filter is known, either picked by the user or applied
        // implicitly; the advanced-filter-only case and the no-filter case follow as the else-if
        // and else.
        if (PictureData.getInstance().explicitlySelectedFilter.value != null
                || PictureData.getInstance().implicitlyAppliedFilter.value != null) {
            boolean hstst_filter_enable = false;
            // Becomes true only when an implicit filter exists and either the hue effect is locked
            // or the applied sticker id equals 200199999L; in that case both filter keys report
            // "无".
            if (PictureData.getInstance().implicitlyAppliedFilter.value != null
                    && (intentExtra.hueEffectLocked || (PictureData.getInstance().galtaRenApplied.value != null
                    && PictureData.getInstance().galtaRenApplied.value.getMaterialId() == 200199999L))) {
                hstst_filter_enable = true;
            }
            // In the branch that actually reads it (flag false) this always resolves to the
            // explicitly selected filter, whose id and sub-category are reported.
            MaterialEntity filterForCustomerize = hstst_filter_enable
                    ? PictureData.getInstance().implicitlyAppliedFilter.value : PictureData.getInstance().explicitlySelectedFilter.value;
            if (!hstst_filter_enable) {
                CameraSticker cameraSticker = PictureData.getInstance().explicitlySelectedAdvancedFilter.value;
                // Filter keys are written only when both the advanced sticker and the explicit
                // filter exist. Example: filter id 42, sticker not equal to 2007601000L, two sub
                // thumbnails and inner index 0 give 滤镜 "42.1".
                if (cameraSticker != null && filterForCustomerize != null) {
                    isOriginalFilter = cameraSticker.getMaterialId() == 2007601000L;
                    List<String> subStickers = cameraSticker.getSubStickerThumbnail();
                    if (subStickers != null && subStickers.size() > 0) {
                        map.put("滤镜", isOriginalFilter ? "原图" : filterForCustomerize.getMaterialId() + "." + (cameraSticker.getInnerARIndex() + 1));
                    } else {
                        map.put("滤镜", isOriginalFilter ? "原图" : String.valueOf(filterForCustomerize.getMaterialId()));
                    }
                    if (!isOriginalFilter) {
                        // The slider value comes from the advanced sticker's alpha, not from the
                        // plain filter entity.
                        map.put("滤镜滑竿值", String.valueOf(cameraSticker.getFilterAlpha()));
                    }
                    map.put("滤镜包", isOriginalFilter ? "原图" : String.valueOf(filterForCustomerize.getSubCategoryId()));
                }
                // lastFilterAlpha is reset whenever the flag is false, even when no filter keys
                // were written above.
                CameraSettings.lastFilterAlpha.reset();
            } else {
                map.put("滤镜", "无");
                map.put("滤镜包", "无");
            }
        } else if (PictureData.getInstance().explicitlySelectedAdvancedFilter.value != null) {
            CameraSticker cameraSticker = PictureData.getInstance().explicitlySelectedAdvancedFilter.value;
            isOriginalFilter = cameraSticker.getMaterialId() == 2007601000L;
            List<String> subStickers = cameraSticker.getSubStickerThumbnail();
            if (subStickers != null && subStickers.size() > 0) {
                map.put("滤镜", isOriginalFilter ? "原图" : String.valueOf(cameraSticker.getMaterialId() + "." + (cameraSticker.getInnerARIndex() + 1)));
            } else {
                map.put("滤镜", isOriginalFilter ? "原图" : String.valueOf(cameraSticker.getMaterialId()));
            }
            if (!isOriginalFilter) {
                map.put("滤镜滑竿值", String.valueOf(cameraSticker.getFilterAlpha()));
            }
            map.put("滤镜包", isOriginalFilter ? "原图" : String.valueOf(cameraSticker.getSubCategoryId()));
        } else {
            map.put("滤镜", "原图");
            map.put("滤镜包", "原图");
        }
        // Album imports and wild materials never count as a sticker, so for them the
        // dynamic-sticker keys below are not written at all.
        boolean useSticker = (PictureData.getInstance().galtaRenApplied.value != null) && !PictureData.getInstance().galtaRenApplied.value.isWildMaterial && !fromAlbum;

        // Reported as a plain number string, for example "2" for two faces in the preview.
        map.put("人脸数", "" + PictureData.getInstance().faceNumInPreview.value.intValue());

        if (!fromAlbum) {
            if (useSticker) {
                long materialId = PictureData.getInstance().galtaRenApplied.value.getMaterialId();
                CameraSticker cameraSticker = PictureData.getInstance().galtaRenApplied.value;
                List<String> subStickers = cameraSticker.getSubStickerThumbnail();
                if (subStickers != null && subStickers.size() > 0) {
                    // Sticker ids 200199998L and 201190000L are reported as "无"; any other id gets
                    // the ".index" suffix when sub thumbnails exist, for example "123.3" for inner
                    // index 2.
                    map.put("动态贴纸", (materialId != 200199998L && materialId != 201190000L) ? String.valueOf(materialId) + "." +
                            (cameraSticker.getInnerARIndex() + 1) : "无");
                } else {
                    map.put("动态贴纸", (materialId != 200199998L && materialId != 201190000L) ? String.valueOf(materialId) : "无");
                }
                map.put("策略号", PictureData.getInstance().galtaRenApplied.value.getMaterialStrategy());
            } else {
                map.put("动态贴纸", "无");
                map.put("策略号", "无");
            }
            CameraSticker curGaltaRen = PictureData.getInstance().galtaRenApplied.value;
            // True only when a sticker is applied and it does not allow adjusting the face-lift
            // parameter.
            boolean isShutterBackDefaultFace = curGaltaRen != null && !curGaltaRen.isFaceLiftParamAdjustable();
            FaceEntity faceEntity = PictureData.getInstance().currentFaceEntity.value;
            // True when there is no sticker or the sticker id equals 200199998L.
            boolean isBackDefaultFace = !(curGaltaRen != null && curGaltaRen.getMaterialId() != 200199998L);
            // Face keys are skipped only when a non-adjustable sticker other than 200199998L is
            // applied: then the first term is false (!true) and the second is false, so the result
            // is false.
            boolean isConditionReport = !isShutterBackDefaultFace || isBackDefaultFace;
            if (faceEntity != null && isConditionReport) {
                map.put("脸型", faceEntity.getMaterialId() == 5001505000L ? "原图" : faceEntity.getMaterialId() + "");
                // 微整形
                jingMeiParams.put("窄脸", FaceEntity.getProgress(faceEntity.getNarrowFaceValue()) + "");
                jingMeiParams.put("短脸", FaceEntity.getProgress(faceEntity.getShortFaceValue()) + "");
                jingMeiParams.put("大眼", FaceEntity.getProgress(faceEntity.getEnlargeEyeValue()) + "");
                jingMeiParams.put("小脸", FaceEntity.getProgress(faceEntity.getSmallFaceValue()) + "");
                jingMeiParams.put("下巴", (FaceEntity.getProgress(faceEntity.getChinValue()) - 50) + "");
                jingMeiParams.put("瘦鼻", FaceEntity.getProgress(faceEntity.getSlimNoseValue()) + "");
                jingMeiParams.put("嘴型", (FaceEntity.getProgress(faceEntity.getMouthTypeValue()) - 50) + "");
                jingMeiParams.put("额头", (FaceEntity.getProgress(faceEntity.getForeheadValue()) - 50) + "");
                jingMeiParams.put("颧骨", (FaceEntity.getProgress(faceEntity.getHumerusValue()) - 50) + "");
            }

            // The face-lift slider is reported only when the sticker allows it (or none is
            // applied) and the face entity is neither 50001000L nor 5001505000L.
            if (curGaltaRen == null || curGaltaRen.isFaceLiftParamAdjustable()) {
                if (faceEntity != null
                        && faceEntity.getMaterialId() != 50001000L
                        && faceEntity.getMaterialId() != 5001505000L) {
                    map.put("脸型滑竿值", String.valueOf(CameraSettings.faceLift.getInt()));
                }
            }
            // The height slider is reported only for stickers that allow skeleton length changes;
            // the loaded value is used, not the live one.
            if (curGaltaRen != null && curGaltaRen.isSkeletonLengthAdjustable()) {
                map.put("增高滑竿值", String.valueOf(CameraSettings.skeletonLength.getLoadedValue()));
            }
        }
        //摄像头方向
        if (CameraSettings.shutterModeSetting.getInt() == 1) {
            map.put("摄像头方向", "前置");
        } else {
            map.put("摄像头方向", "后置");
        }
        //美颜级别
        PrefOption<Integer> _value = fromAlbum ? CameraSettings.defaultLayoutSetting : CameraSettings.stickerLayoutSetting;
        // The beauty level is left out only for an album import whose advanced filter was the
        // original one; isOriginalFilter stays false on every path that never compares it.
        if (!fromAlbum || !isOriginalFilter) {
            map.put("美颜级别", _value.getDisplayName());
        }
        //美颜档案
        map.put("美颜档案", BeautyFileManager.getInstance().isAvailable() ? "开" : "关");
        //延时
        map.put("延时", CameraSettings.delayPhotograph.getDisplayName());
        if (HwCameraModeController.isHdrSupported()) {
            map.put("HDR", CameraSettings.huaweiHdrMode.getBoolean() ? "开" : "关");
        } else {
            map.put("HDR", "无");
        }
        map.put("功能使用模式", getFunctionUsage());
        //尺寸
        map.put("尺寸", CameraSettings.ratioConfig.getRatioText());
        //屏幕方向
        boolean isHorizontalModel = PictureData.getInstance().screenRotation.value == 90
                || PictureData.getInstance().screenRotation.value == 270;
        map.put("屏幕方向", isHorizontalModel ? "横屏" : "竖屏");

        //网格线
        map.put("网格线", CameraSettings.gridLine.getBoolean() ? "开" : "关");
        //曝光值
        map.put("曝光值", PictureData.getInstance().exposureStatistic.value);
        //水印类型
        map.put("水印类型", LogoHelper.getLogoSource());
        map.put("祛斑祛痘", CameraSettings.removeAcne.getBoolean() ? "开" : "关");
        // Reported as the inverse of the preference: a true shutterSound reports "关" under the
        // auto-close key.
        map.put("自动关闭拍照声音", CameraSettings.shutterSound.getBoolean() ? "关" : "开");
        //自动镜像
        if (CameraMirrorUtil.isFrontFlipAuto(BaseApplication.getApplication())) {
            map.put("前置摄像头自动镜像", "开");
        } else {
            map.put("前置摄像头自动镜像", "关");
        }
        //面部性别设置
        switch (PictureData.getInstance().postFaceGender.value) {
            case MALE:
                map.put("性别", "男");
                break;
            case FEMALE:
                map.put("性别", "女");
                break;
            default:
                map.put("性别", "未知");
                break;
        }
        CameraSticker centerGaltaRen = PictureData.getInstance().galtaRenApplied.value;
        // Customize branch: metaData copies the common map plus source, AR tab, grid line and
        // height, and only goes to ConfigMaps.replaceSecondary, while the confirm event below is
        // built from map.
        if (isCustomize) {
            HashMap<String, String> metaData = new HashMap<>(map);
            //图片来源
            int trigger = config.getNonNullControl(CameraOptions.trigger);
            if (trigger == 2 || trigger == 1) {
                metaData.put("来源", "社区发布");

            } else if (trigger == 0) {
                metaData.put("来源", "相机");
            } else {
                metaData.put("来源", "其他");
            }
            //ARtabid参数
            int tabId = CameraSettings.arTab.getInt();
            // AR tab is reported only when a tab is set (not -1) and the sticker is not
            // 200199998L. Tabs 0 to 5 map to -3, -2, -1, 1, 2, 3 and other values to 1; for
            // example tab 4 gives "2". It also goes into map, so takeParams inherits it.
            if (tabId != -1 && (centerGaltaRen != null) && centerGaltaRen.getMaterialId() != 200199998L) {
                int id;
                switch (tabId) {
                    case 0:
                        id = -3;
                        break;
                    case 1:
                        id = -2;
                        break;
                    case 2:
                        id = -1;
                        break;
                    case 3:
                        id = 1;
                        break;
                    case 4:
                        id = 2;
                        break;
                    case 5:
                        id = 3;
                        break;
                    default:
                        id = 1;
                        break;
                }
                metaData.put("ARtab", String.valueOf(id));
                map.put("ARtab", String.valueOf(id));
            }
            //网格线
            metaData.put("网格线", CameraSettings.gridLine.getBoolean() ? "开" : "关");
            //增高
            if (centerGaltaRen != null && centerGaltaRen.isSkeletonLengthAdjustable()) {
                metaData.put("增高滑竿值", String.valueOf(CameraSettings.skeletonLength.getLoadedValue()));
            }
            ConfigMaps.replaceSecondary(metaData);

            FaceEntity faceEntity = PictureData.getInstance().currentFaceEntity.value;
            if (faceEntity != null && faceEntity.getMaterialId() == 50001000L) {
                EventReporter.onEvent("camera_customizesave", jingMeiParams);
            }

            HashMap<String, String> confirmParams = new HashMap<>(map);
            // Outside testing builds the confirm event always reports the camera source, whatever
            // the trigger.
            if (AppConfig.isTestingEnabled()) {
                if (trigger == 2 || trigger == 1) {
                    confirmParams.put("来源", "社区发布");
                } else if (trigger == 0) {
                    confirmParams.put("来源", "相机");
                } else {
                    confirmParams.put("来源", "其他");
                }
            } else {
                confirmParams.put("来源", "相机");
            }
            //水印类型
            confirmParams.put("水印类型", LogoHelper.getLogoSource());
            if (AppTools.isOverseas()) {
                confirmParams.put("自动保存", CameraSettings.overseaAutoSave.getBoolean() ? "开" : "关");
            }
            //美颜档案
            confirmParams.put("美颜档案", BeautyFileManager.getInstance().isAvailable() ? "开" : "关");
            //统一缓存参数
            confirmParams.putAll(StringCacheHolder.INSTANCE.getCache());
            EventReporter.onEvent("camera_photoconfirm", confirmParams);
        } else {
            //根据相机拍照还是相册导入进行埋点分类
            if (fromAlbum && listener != null) {
                PhotoInfoBean photoInfoBean = listener.getPhotoInfo();
                if (photoInfoBean != null) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("来源", "相机");
                    //图片来源
                    params.put("图片来源", "相册导入");
                    // A filter id of 0 or 2007601000L counts as the original picture, which also
                    // drops the slider key.
                    boolean originalFilter = photoInfoBean.filterMaterialId == 0
                            || photoInfoBean.filterMaterialId == 2007601000L;
                    params.put("滤镜", originalFilter ? "原图" : photoInfoBean.filterMaterialId + "");
                    params.put("滤镜包", originalFilter ? "原图" : photoInfoBean.filterSubCategoryId + "");
                    if (!originalFilter) {
                        params.put("滤镜滑竿值", photoInfoBean.filterAlpha + "");
                    }
                    params.put("智能美型", photoInfoBean.beautyShapeEnable ? "开" : "关");
                    params.put("祛斑祛痘", photoInfoBean.beautyAntiAcneEnable ? "开" : "关");

                    boolean isEdited = MultiPictureSaveController.isEdited(photoInfoBean, false, false);
                    params.put("是否使用编辑", isEdited ? "是" : "否");

                    //水印类型
                    params.put("水印类型", LogoHelper.getLogoSource());
                    if (AppTools.isOverseas()) {
                        params.put("自动保存", CameraSettings.overseaAutoSave.getBoolean() ? "开" : "关");
                    }
                    //美颜档案
                    params.put("美颜档案", BeautyFileManager.getInstance().isAvailable() ? "开" : "关");
                    //统一缓存参数
                    params.putAll(StringCacheHolder.INSTANCE.getCache());
                    EventReporter.onEvent("camera_photoconfirm", params);
                }
            } else {
                // Camera path: copies the common map, adds the source and AR tab, then the logo,
                // auto-save and beauty-file keys before the shared cache overrides.
                HashMap<String, String> params = new HashMap<>(map);
                if (AppConfig.isTestingEnabled()) {
                    int trigger = config.getNonNullControl(CameraOptions.trigger);
                    if (trigger == 2 || trigger == 1) {
                        params.put("来源", "社区发布");
                    } else if (trigger == 0) {
                        params.put("来源", "相机");
                    } else {
                        params.put("来源", "其他");
                    }
                } else {
                    params.put("来源", "相机");
                }
                //ArTabId参数
                int tabId = CameraSettings.arTab.getInt();
                if (tabId != -1 && (centerGaltaRen != null) && centerGaltaRen.getMaterialId() != 200199998L) {
                    int id;
                    switch (tabId) {
                        case 0:
                            id = -3;
                            break;
                        case 1:
                            id = -2;
                            break;
                        case 2:
                            id = -1;
                            break;
                        case 3:
                            id = 1;
                            break;
                        case 4:
                            id = 2;
                            break;
                        case 5:
                            id = 3;
                            break;
                        default:
                            id = 1;
                            break;
                    }
                    params.put("ARtab", String.valueOf(id));
                }
                //水印类型
                params.put("水印类型", LogoHelper.getLogoSource());
                if (AppTools.isOverseas()) {
                    params.put("自动保存", CameraSettings.overseaAutoSave.getBoolean() ? "开" : "关");
                }
                //美颜档案
                params.put("美颜档案", BeautyFileManager.getInstance().isAvailable() ? "开" : "关");
                //统一缓存参数
                params.putAll(StringCacheHolder.INSTANCE.getCache());
                EventReporter.onEvent("camera_photoconfirm", params);
            }
            // The customize-save event is checked in this branch too, with the same face entity id
            // condition as the customize branch.
            FaceEntity faceEntity = PictureData.getInstance().currentFaceEntity.value;
            if (faceEntity != null && faceEntity.getMaterialId() == 50001000L) {
                EventReporter.onEvent("camera_customizesave", jingMeiParams);
            }
        }
        // takeParams starts from the common map but drops the image-source key; source, AR tab,
        // grid line and height are recomputed here for both branches.
        HashMap<String, String> takeParams = new HashMap<>(map);
        takeParams.remove("图片来源");

        int trigger = config.getNonNullControl(CameraOptions.trigger);
        if (trigger == 2 || trigger == 1) {
            takeParams.put("来源", "社区发布");
        } else if (trigger == 0) {
            takeParams.put("来源", "相机");
        } else {
            takeParams.put("来源", "其他");
        }
        //ARtabId参数
        int tabId = CameraSettings.arTab.getInt();
        if (tabId != -1 && (centerGaltaRen != null) && centerGaltaRen.getMaterialId() != 200199998L) {
            int id;
            switch (tabId) {
                case 0:
                    id = -3;
                    break;
                case 1:
                    id = -2;
                    break;
                case 2:
                    id = -1;
                    break;
                case 3:
                    id = 1;
                    break;
                case 4:
                    id = 2;
                    break;
                case 5:
                    id = 3;
                    break;
                default:
                    id = 1;
                    break;
            }
            takeParams.put("ARtab", String.valueOf(id));
        }
        //网格线
        takeParams.put("网格线", CameraSettings.gridLine.getBoolean() ? "开" : "关");
        //增高
        if (centerGaltaRen != null && centerGaltaRen.isSkeletonLengthAdjustable()) {
            takeParams.put("增高滑竿值", String.valueOf(CameraSettings.skeletonLength.getLoadedValue()));
        }

        if (AppTools.isOverseas()) {
            takeParams.put("自动保存", CameraSettings.overseaAutoSave.getBoolean() ? "开" : "关");
        }
        // camera_takesave is skipped only for album imports in non-testing builds.
        if (AppConfig.isTestingEnabled() || !fromAlbum) {
            EventReporter.onEvent("camera_takesave", takeParams);
        }
        // The AppsFlyer event is sent on every call that gets past the intentExtra check,
        // whichever branch ran.
        ModuleBridge.appsFlyerStatistics(BaseApplication.getApplication(), "camera_photosave");
    }

    /**
     * 保存打包图片数据
     *
     * @param faceData 人脸数据
     */
    private void saveWithFaceData(MTFaceData faceData) {
        // Reached from the cloud-effect face callback. It resolves the activity first, returns
        // quietly if the page is gone, and only then moves to the UI thread to show the progress
        // dialog.
        BaseActivity activity = (BaseActivity) getSecureContextForUI();
        if (activity == null) {
            return;
        }
        securelyRunOnUiThread(() -> saveOriginalWithFace(activity, faceData));
    }

    /**
     * Builds the exif user-comment manager for the saved file. Beauty level -1 means no beauty;
     * otherwise levelToValue/100 is stored, so a mapped value of 60 becomes 0.6. Filter strength
     * is the filter alpha/100 and is recorded only when above 0. Album imports with an existing
     * comment are merged with it, and a ready preview render adds the sharpen flag.
     */
    private MTExifUserCommentManager buildExifManager() {
        MTExifUserCommentManager userCommentManager = PictureData.getInstance().albumFileExifComment.value;
        MTExifUserCommentManager curManager = new MTExifUserCommentManager();
        curManager.setAppProcessed(2);
        PrefOption<Integer> _value = fromAlbum ? CameraSettings.defaultLayoutSetting : CameraSettings.stickerLayoutSetting;
        Integer tempLevel = _value.getInt();
        if (tempLevel != -1) {
            curManager.setIsOldBeauty(true);
            curManager.setOldBeautyCount(1);
            float beautyValue = SkinCareLevelPref.levelToValue(tempLevel) * 1.0f / 100;
            curManager.setOldBeautyValue(beautyValue);
        }
        CameraSticker centerGaltaRen = PictureData.getInstance().galtaRenApplied.value;
        MTFaceData faceData = PictureData.getInstance().faceData.value;
        if (centerGaltaRen != null) {
            curManager.setIsUseAR(true);
            curManager.setAR(centerGaltaRen.getMaterialId());
            //存在滤镜
            CameraFilter filterForCustomerize = PictureData.getInstance().implicitlyAppliedFilter.value != null
                    ? PictureData.getInstance().implicitlyAppliedFilter.value : PictureData.getInstance().explicitlySelectedFilter.value;
            if (filterForCustomerize != null && filterForCustomerize.getMaterialId() != 2007601000L) {
                float filterValue = filterForCustomerize.getFilterAlpha(fromAlbum) * 1.0f / 100;
                if (filterValue > 0) {
                    curManager.setIsUseFilter(true);
                    curManager.setFilterValue(filterValue);
                    curManager.setFilterCount(1);
                }
            }
            //有人脸
            if (PictureData.getInstance().hasFaceInPreview.value) {
                if (!fromAlbum && CameraSettings.faceLift.getInt() > 0) {
                    curManager.setIsChangeThinFace(true);
                    curManager.setIsChangeEyeLift(true);
                }
                if (fromAlbum && CameraSettings.importBeautyShape.getBoolean()) {
                    curManager.setIsChangeThinFace(true);
                    curManager.setIsChangeEyeLift(true);
                }
            }
        } else {
            // Without a sticker only the explicit filter is considered, and face presence comes
            // from the stored face data count instead of the preview flag.
            CameraFilter filterForCustomerize = PictureData.getInstance().explicitlySelectedFilter.value;
            if (filterForCustomerize != null && filterForCustomerize.getMaterialId() != 2007601000L) {
                float filterValue = filterForCustomerize.getFilterAlpha(fromAlbum) * 1.0f / 100;
                if (filterValue > 0) {
                    curManager.setIsUseFilter(true);
                    curManager.setFilterValue(filterValue);
                    curManager.setFilterCount(1);
                }
            }
            //有人脸
            if (faceData != null && faceData.getFaceCounts() > 0) {
                if (!fromAlbum && CameraSettings.beautyShape.getBoolean()) {
                    curManager.setIsChangeThinFace(true);
                    curManager.setIsChangeEyeLift(true);
                }
                if (fromAlbum && CameraSettings.importBeautyShape.getBoolean()) {
                    curManager.setIsChangeThinFace(true);
                    curManager.setIsChangeEyeLift(true);
                }
            }
        }

        // A camera shot, or an album import with no stored comment, keeps the freshly built
        // manager as is.
        MTExifUserCommentManager newExifManager = curManager;
        if (userCommentManager != null && fromAlbum) {
            newExifManager = MTExifUserCommentManager.parseExifInfoFromManager(userCommentManager, curManager);
        }

        if (newExifManager != null && cameraController != null && cameraController.isRenderReady()) {
            newExifManager.setIsSharpen(true);
        }
        return newExifManager;
    }

    /**
     * 获得当前功能使用模式
     */
    private String getFunctionUsage() {
        //美颜使用度
        PrefOption<Integer> _value = fromAlbum ? CameraSettings.defaultLayoutSetting : CameraSettings.stickerLayoutSetting;
        boolean isBeautied = _value.getInt() != -1;
        //延时和正常状态filter使用度
        boolean useImplicitFilter = PictureData.getInstance().implicitlyAppliedFilter.value != null && !fromAlbum;
        CameraFilter filter = useImplicitFilter
                ? PictureData.getInstance().implicitlyAppliedFilter.value : PictureData.getInstance().explicitlySelectedFilter.value;
        boolean isFiltered = filter != null && filter.filterIndex != 0 && !useImplicitFilter;
        //动态贴纸使用度
        CameraSticker galtaRen = PictureData.getInstance().galtaRenApplied.value;
        // Stickers never count for album imports, wild materials or ids 200199998L and 201190000L.
        boolean isStickered = (galtaRen != null) && !galtaRen.isWildMaterial && galtaRen.getMaterialId() != 200199998L && galtaRen.getMaterialId() != 201190000L && !fromAlbum;

        String functionUsage = "";
        if (isStickered && isFiltered && isBeautied) {
            functionUsage = "贴纸美颜滤镜";
        } else if (isBeautied && !isFiltered && !isStickered) {
            functionUsage = "仅美颜";
        } else if (!isBeautied && isFiltered && !isStickered) {
            functionUsage = "仅滤镜";
        } else if (!isBeautied && !isFiltered && isStickered) {
            functionUsage = "仅贴纸";
        } else if (isBeautied && isFiltered) {
            functionUsage = "滤镜加美颜";
        } else if (isBeautied) {
            functionUsage = "贴纸加美颜";
        } else if (isFiltered) {
            functionUsage = "贴纸加滤镜";
        } else {
            functionUsage = "原图";
        }

        return functionUsage;
    }

    /**
     * Copies the external output URI and crop type only when the photo is taken for an external
     * purpose; otherwise both stay as they were, normally null.
     */
    private void readExtraParams() {
        if (config.isFeatureOn(CameraFeature.PHOTO_FOR_EXTERNAL_PURPOSE)) {
            outputUri = intentExtra.outputFileUri;
            cropType = intentExtra.cropValue;
        }
    }

    /**
     * Decides the value whose negation goes to the exporters. When a logo cannot be used, the
     * answer is the inverse of arWatermarkEnabled. Otherwise it is false only when functionSource
     * is not 2 and imageSource is 2 or 3; for example functionSource 1 with imageSource 3 gives
     * false.
     */
    private boolean shouldProcessImage() {
        if (!LogoHelper.canUseLogo()) {
            boolean showWatermark = CameraSettings.arWatermarkEnabled.getBoolean();
            return !showWatermark;
        }
        return !(intentExtra.functionSource != 2
                && (intentExtra.imageSource == 2
                || intentExtra.imageSource == 3));
    }

    /**
     * @return 是否可直接保存
     */
    private boolean canSaveDirectly(boolean isShare) {
        boolean restrictionBySaveState = PictureData.getInstance().processedPictureSaved.value;
        boolean restrictionByFilterChange = cameraController != null && cameraController.checkFilterChanged();
        return !restrictionBySaveState || restrictionByFilterChange;
    }

    /**
     * Cloud-effect preparation inside a progress dialog: it waits for the native bitmap and
     * preprocessing, makes sure the cache folder exists, writes the full original at quality 100,
     * then hands a copy of the face data and the processed bitmap to FaceCropper.
     */
    private void saveOriginalWithFace(BaseActivity activity, MTFaceData faceData) {
        new MtprogressDialog(activity, false) {
            @Override
            public void runTask() {
                cameraController.requestNativeBitmap();
                ImageTextExporter.waitForPreprocess();
                File dir = new File(ZaldeMexPaths.cacheDir);
                if (!dir.exists()) {
                    boolean ok = dir.mkdirs();
                    if (!ok) {
                        Logger2.warn("PictureSaveController", "create folder failed!");
                    }
                }
                NativeBitmap smallBitmap = NativeBitmapPipeline.getOriginal().getBitmap("tag_image_original__processed");
                // If either bitmap is invalid, the task ends here. The original is not written,
                // and the dialog is dismissed without message 118.
                if (!BitmapUtil.isBitmapValid(smallBitmap)) {
                    dismissDialog();
                    return;
                }
                NativeBitmap nativeBitmap = NativeBitmapPipeline.getOriginal().getBitmap("tag_image_original");
                if (!BitmapUtil.isBitmapValid(nativeBitmap)) {
                    dismissDialog();
                    return;
                }
                MteImageLoader.saveImageToDisk(nativeBitmap, ZaldeMexPaths.originBitmapPath, 100);
                // A failed clone leaves the copy null, and the size check below still runs with
                // it.
                MTFaceData faceDataCopy = null;
                try {
                    faceDataCopy = faceData == null ? null : (MTFaceData) faceData.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                ZaldeMexConfig.FaceState.exifInfo = null;
                // The face limit is 2 unless shutterModeSetting is 1, where it is 1; the exif info
                // is cleared first so the state from a previous photo is not reused.
                ZaldeMexConfig.FaceState.faceLimit = CameraSettings.shutterModeSetting.getInt() != 1 ? 2 : 1;
                FaceCropper.checkMinSize(faceDataCopy, smallBitmap);
                dismissDialog();
                handler.obtainMessage(118, true).sendToTarget();
            }
        }.show();
    }

    /**
     * 保存标准美化后大图
     */
    private void saveProcessedImage(BaseActivity activity) {
        new MtprogressDialog(activity, false) {
            @Override
            public void runTask() {
                cameraController.requestNativeBitmap();
                ImageTextExporter.waitForPreprocess();
                File dir = new File(ZaldeMexPaths.cacheDir);
                if (!dir.exists()) {
                    boolean ok = dir.mkdirs();
                    if (!ok) {
                        Logger2.warn("PictureSaveController", "create folder failed!");
                    }
                }
                NativeBitmap smallBitmap = NativeBitmapPipeline.getOriginal().getBitmap("tag_image_original__processed");
                // An invalid processed bitmap ends the task without writing and without message
                // 118.
                if (!BitmapUtil.isBitmapValid(smallBitmap)) {
                    dismissDialog();
                    return;
                }
                MteImageLoader.saveImageToDisk(smallBitmap, ZaldeMexPaths.processCacheDir, 100);

                dismissDialog();
                handler.obtainMessage(118, true).sendToTarget();
            }
        }.show();
    }

    /**
     * 发布单张图片
     *
     * @param path 图片路径
     */
    private void publishImmediately(String path, boolean useCurFilter) {
        publishSingleImage(path, useCurFilter);
    }

    /**
     * Used when publishing must wait for the first effect; the callback from runAfterFirstEffect
     * is moved onto the UI thread.
     */
    private void publishOnUiThread(String path, boolean useCurFilter) {
        securelyRunOnUiThread(() -> this.publishImmediately(path, useCurFilter));
    }

    /**
     * Always confirms with isUseCurrentPic set to true; it is the callback given to
     * blockUserInteraction.
     */
    private void confirmSaveAction() {
        confirmSave(true);
    }

    private void confirmSaveOnUi() {
        securelyRunOnUiThread(this::confirmSaveAction);
    }

    private void closeCameraPage() {
        listener.closeCameraPage();
    }

    /**
     * Writes the preview bitmap as a JPEG; with useCurFilter the preview's current logo (or else
     * the selected one, with id above -1) is drawn on and its result used when non-null. Location
     * exif is attempted whether or not the write worked, but the callback runs only on success,
     * with null params.
     */
    private void saveBitmapWithLogo(boolean useCurFilter, Bitmap bitmap, String path, PhotoSaveCallback callback) {
        if (useCurFilter) {
            boolean closeLogo = false;
            Bitmap logoMap = null;
            LogoEntity mLogoLayerMaterial = LogoPreviewController.getCurrentLogo();
            if (mLogoLayerMaterial == null) {
                mLogoLayerMaterial = LogoHelper.getSelectedLogo();
            }
            if (mLogoLayerMaterial != null && mLogoLayerMaterial.getId() > -1) {
                logoMap = LogoHelper.applyLogo(mLogoLayerMaterial, bitmap, closeLogo);
            }
            if (logoMap != null) {
                bitmap = logoMap;
            }
        }
        boolean isSaveSucceed = BitmapUtils.saveBitmap(bitmap, path, Bitmap.CompressFormat.JPEG);
        attachLocation(path);
        if (isSaveSucceed) {
            callback.onResult(null, path);
        }
    }

    /**
     * Publishes once: after the first successful save, onPublishCallback sets published and later
     * calls keep the previous publishPath. Any exception is logged and leaves published unchanged.
     */
    private void publishConfirm(String path, boolean useCurFilter) {
        try {
            if (!published) {
                // The third saveImage argument is the inverse of the hue-effect lock, as in the
                // other save paths.
                Boolean isPend = !intentExtra.hueEffectLocked;
                publishPath = saveImage(path, useCurFilter, isPend, this::onPublishCallback);
            }
        } catch (Exception e) {
            Logger2.error("PictureSaveController", "publishConfirm e = " + e);
        }
    }

    /**
     * Runs only when the export succeeded, so a failed save leaves publishing possible again.
     */
    private void onPublishCallback(HashMap param, String newPath) {
        published = true;
    }

    /**
     * Mini-program face callback target; it resolves the activity before moving to the UI thread,
     * as saveWithFaceData does.
     */
    private void saveProcessedOnUi() {
        BaseActivity activity = (BaseActivity) getSecureContextForUI();
        if (activity == null) {
            return;
        }
        securelyRunOnUiThread(() -> saveProcessedImage(activity));
    }

    /**
     * 保存图片的地理位置
     */
    private void attachLocation(String path) {
        //若exif中已有地理位置信息，跳过
        if (LocationExifUtils.hasExifLocation(path)) {
            return;
        }

        //获取定位结果
        GeoBean geoBean = LocationManager2.getInstance().getCachedLocation();
        if (geoBean == null) {
            return;
        }

        //设置时间戳
        String timeInfo = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date());

        //写入exif
        LocationExifUtils.LocationExifBean locationExifBean = new LocationExifUtils.LocationExifBean(
                LocationExifUtils.formatCoordinate(geoBean.getLatitude()),
                LocationExifUtils.formatCoordinate(geoBean.getLongitude()),
                timeInfo
        );
        LocationExifUtils.writeLocationToImage(path, locationExifBean);

        //打印日志
        LocationExifUtils.logLocation(locationExifBean, "相机拍照保存成功");
    }

    /**
     * 保存图片到外部缓存目录的临时文件，完成后发送保存结束消息
     */
    private void saveForInternalPurpose() {
        BaseActivity activity = (BaseActivity) getSecureContextForUI();
        if (activity == null) {
            return;
        }
        final File dir = activity.getExternalCacheDir();
        if (dir == null) {
            String toastText = ResourceUtils.getResources().getString(R.string.storage_no_enough);
            activity.toastOnUIThread(toastText);
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        } else {
            new MtprogressDialog(activity, false) {
                @Override
                public void runTask() {
                    saveImageToPath(dir + "/mtxx_album_take_photo_temp.jpg", false, !intentExtra.hueEffectLocked, false, false, null);
                    dismissDialog();
                    handler.obtainMessage(118, true).sendToTarget();
                }
            }.show();
        }
    }

    /**
     * Builds a fresh original file name in the camera directory, making sure the directory exists;
     * the file is written only when saveOriginalCache's conditions all hold.
     */
    private void prepareShareImage() {
        String saveDir = AppConfig.getCameraDirectory();
        DirUtils.ensureDirectory(saveDir);
        String name = saveDir + ImageUtils.makeOriginalFileName();
        saveOriginalCache(name);
    }

    /**
     * 保存原图JPG
     */
    private void saveOriginalCache(String path) {
        // The original is written only while a save is pending, the feature is not external, no
        // earlier original was saved, nothing is processing, the setting is on, the picture is a
        // camera shot, there is no sticker or only a wild one, and the hue effect is not locked.
        if (pendingSave
                && !config.isFeatureOn(CameraFeature.PHOTO_FOR_EXTERNAL_PURPOSE)
                && !saving
                && CameraSettings.saveOriginalPicture.getBoolean()
                && !fromAlbum
                && !processing
                && (PictureData.getInstance().galtaRenApplied.value == null
                || PictureData.getInstance().galtaRenApplied.value.isWildMaterial)  //贴纸为无素材的保存原图
                && !intentExtra.hueEffectLocked
        ) {
            saveOriginalImage(path, true);
        }
    }

    /**
     * 保存原图
     */
    private void saveOriginalImage(String fullPath, boolean closeResources) {
        synchronized (PicturePreProcessController.preProcessLock) {
            if (!PictureData.getInstance().originalPreProcessed.value) {
                try {
                    PicturePreProcessController.preProcessLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
        try {
            processing = true;
            NativeBitmapPipeline.getOriginal().selectBitmap("tag_image_original").saveToDisk(fullPath, closeResources);
            saving = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            processing = false;
        }
    }

    /**
     * External-purpose output, with three routes. No crop and a given URI: export then copy into
     * it. No crop and no URI: register a media entry and share a FileProvider URI (file URI before
     * Android N). Crop: rewrite the crop-temp file and start the system crop activity with request
     * code 17.
     */
    private void launchCropOrShare() {
        Activity activity = getSecureContextForUI();
        if (activity == null) {
            return;
        }
        if (cropType == null) {
            String name = ImageUtils.getTempFilePath();
            Intent intent = new Intent();
            // With a caller-supplied output URI, the image is written to a share file first and
            // then copied into that URI. A copy failure sends message 116 without the intent.
            if (outputUri != null) {
                String external = ImageUtils.makeShareFileName();
                saveImage(external, false, !intentExtra.hueEffectLocked, null);
                try {
                    ImageSaver.saveBitmapToUri(external, outputUri);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.obtainMessage(116, true).sendToTarget();
                    return;
                }
                intent.setType("image/jpeg");
            } else {

                // The media entry from insertImage becomes outputUri and the intent data, while
                // EXTRA_STREAM points at the file path under the app directory.
                String tempFile = StoragePaths.appDir + File.separator + name;
                outputUri = ImageSaver.insertImage(name, tempFile);
                Uri fileUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    fileUri = FileProvider.getUriForFile(BaseApplication.getApplication(),
                            BaseApplication.getApplication().getPackageName() + ".fileProvider", new File(tempFile));
                } else {
                    fileUri = Uri.parse("file://" + tempFile);
                }
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                intent.setDataAndType(outputUri, "image/jpeg");
            }
            // The message carries the finish flag set to true, so the owner receives 116 with the
            // intent as obj on both share routes.
            Bundle extras = new Bundle();
            extras.putBoolean("msg_extra_finish_activity_after_process", true);
            Message message = new Message();
            message.setData(extras);
            message.what = 116;
            message.obj = intent;
            handler.sendMessage(message);
        } else {
            Intent intent = new Intent("com.android.camera.action.CROP");
            Uri tempContentUri = null;
            try {
                File tempFile = activity.getFileStreamPath("crop-temp");
                if (tempFile != null) {
                    // Any old crop-temp file is deleted first; a failed delete is only logged and
                    // the export still writes to the same path.
                    if (tempFile.exists()) {
                        boolean result = tempFile.delete();
                        if (!result) {
                            Logger2.error("PictureSaveController", "file delete unsuccessfully");
                        }
                    }
                    saveImage(tempFile.getAbsolutePath(), false, !intentExtra.hueEffectLocked, null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        tempContentUri = FileProvider.getUriForFile(BaseApplication.getApplication(),
                                BaseApplication.getApplication().getPackageName() + ".fileProvider", tempFile);
                    } else {
                        tempContentUri = Uri.fromFile(tempFile);
                    }
                }
            } catch (Exception e) {
                handler.obtainMessage(116, true).sendToTarget();
                return;
            }
            Bundle extras = new Bundle();

            if (cropType.equals("circle")) {
                extras.putString("circleCrop", "true");
            }
            // With a caller URI the crop result is written there; otherwise the crop activity is
            // asked to return the data in its result.
            if (outputUri != null) {
                extras.putParcelable(MediaStore.EXTRA_OUTPUT, outputUri);
            } else {
                extras.putBoolean("return-data", true);
            }
            intent.setData(tempContentUri);
            intent.putExtras(extras);
            activity.startActivityForResult(intent, 17);
        }
    }

    /**
     * 保存图片
     *
     * @param fullPath 图片路径，包含文件名
     * @param callback 图片生成后处理，可传入null
     * @return 图片路径，图片生成失败时为null
     */
    @Nullable
    private String saveImageToPath(@NonNull String fullPath, boolean needMosaic, boolean shouldProcessImage,
                                   boolean needCrop, boolean forShare, @Nullable PhotoSaveCallback callback) {
        String savePath = fullPath;
        synchronized (this) {
            if (processing || cameraController == null) {
                return null;
            }
            processing = true;
        }
        cameraController.requestNativeBitmap();
        try {
            MTExifUserCommentManager exifManager = null;
            boolean needCommitExif = false;
            boolean isReadySucc;
            try {
                processing = true;

                // Exif data is built only when needMosaic is true; with a non-null manager
                // needCommitExif stays false, and that value (if crop is off) goes to the
                // exporter.
                if (needMosaic) {
                    exifManager = buildExifManager();
                    needCommitExif = exifManager == null;
                }

                // The flag chooses the plain original exporter or the sticker exporter; both get
                // the inverted shouldProcessImage() result and the same path and crop size.
                if (shouldProcessImage) {
                    isReadySucc = ImageTextExporter.exportOriginal(null, forShare, !shouldProcessImage(),
                            fullPath, needCommitExif && !needCrop, -1, cropSize, null, null);
                } else {
                    isReadySucc = ImageTextExporter.exportWithSticker(null, forShare, !shouldProcessImage(), fullPath, null,
                            null, needCommitExif && !needCrop, -1, cropSize, null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // 图片生成成功
            if (isReadySucc) {
                // The take-photo exif map is cloned before the callback runs, so writeExifInfo
                // works on a snapshot of that map.
                HashMap<String, String> exifMap = null;
                if (PictureData.getInstance().pictureExif.value != null) {
                    exifMap = (HashMap<String, String>) PictureData.getInstance().pictureExif.value.clone();
                }
                // The callback runs before exif is written; publishConfirm uses it to set
                // published and saveAndFinish passes a no-op.
                if (callback != null) {
                    extraParams.clear();
                    callback.onResult(extraParams, fullPath);
                }
                //写入exif信息
                writeExifInfo(fullPath, exifManager, exifMap);
                // The media scan runs only when exif was built for this save, after exif and
                // location are in the file.
                if (needMosaic && !needCommitExif) {
                    ImageUtils.scanSavedImage(fullPath, BaseApplication.getApplication());
                }
            } else {
                savePath = null;
            }
            // Set only after a successful export. canSaveDirectly and
            // refreshSaveView read this flag to decide whether another save is offered.
            if (needMosaic && isReadySucc) {
                PictureData.getInstance().processedPictureSaved.value = Boolean.TRUE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            processing = false;
        }
        return savePath;
    }

    /**
     * 保存本地并跳转到他处
     */
    private void saveAndFinish(boolean isUseCurrentPic) {
        Activity activity = getSecureContextForUI();
        if (activity == null) {
            return;
        }
        if (canSaveDirectly(true)) {
            if (cameraController != null) {
                cameraController.saveFilterState();
            }
            if (config.isFeatureOn(CameraFeature.PHOTO_FOR_EXTERNAL_PURPOSE)) {
                new MtprogressDialog(activity, false) {
                    @Override
                    public void runTask() {
                        launchCropOrShare();
                        dismissDialog();
                    }
                }.show();
            } else {
                new MtprogressDialog(activity, false) {
                    // The message is sent when the tip animation starts; without a toast
                    // controller it is sent at once. For the current picture, the remembered logo
                    // selection is cleared after the tip starts.
                    private void showSavedTip(Message message, boolean isUseCurrentPic) {
                        if (toastController != null) {
                            toastController.showWithCallback(R.string.meitu_camera__pic_saved_to_album,
                                    900L, new ViewAnimationUtils.EndCallback() {
                                        @Override
                                        public void onAnimationStart() {
                                            handler.sendMessage(message);
                                        }

                                        @Override
                                        public void onEnd() {
                                        }
                                    });
                            if (isUseCurrentPic) {
                                LogoPreviewController.lastSelectedLogo = null;
                            }
                        } else {
                            handler.sendMessage(message);
                        }
                    }

                    @Override
                    public void runTask() {
                        // Analytics are sent before the export, so they are recorded even if the
                        // save then fails.
                        reportSaveAnalytics(new HashMap<>(), false);
                        publishPath = saveImage(AppConfig.getCameraDirectory() + ImageUtils.makeJpgFileName(), true,
                                !intentExtra.hueEffectLocked, (param, newPath) -> ignoreResult(param, newPath));
                        Message message = handler.obtainMessage(116, true);
                        Bundle extras = new Bundle();
                        extras.putBoolean("msg_extra_finish_activity_after_process", isUseCurrentPic);
                        message.setData(extras);
                        // Only a non-empty path sends 116, with this dialog attached as obj; on
                        // failure the dialog is dismissed and no message is sent.
                        if (!TextUtils.isEmpty(publishPath)) {
                            message.obj = this;
                            activity.runOnUiThread(() -> showSavedTip(message, isUseCurrentPic));
                        } else {
                            dismissDialog();
                        }
                    }

                    private static void ignoreResult(HashMap param, String newPath) {
                    }
                }.show();
            }
        } else {
            // Already-saved case: the tip is shown and, for the current picture, both bitmap
            // pipelines are recycled and the page is closed 450 ms later through the UI handler.
            if (toastController != null) {
                toastController.showResource(R.string.meitu_camera__pic_saved_to_album,
                        900L);
            }
            if (isUseCurrentPic) {
                NativeBitmapPipeline.getPreview().recycleAll();
                NativeBitmapPipeline.getOriginal().recycleAll();
                Handler handler = getUiHandler();
                if (handler != null) {
                    handler.postDelayed(this::closeCameraPage, 450L);
                }
            }
        }
    }

    /**
     * 分享(产生独立文件)
     */
    private void shareImage() {
        Activity activity = getSecureContextForUI();
        if (activity == null) {
            return;
        }
        if (canSaveDirectly(true)) {
            if (cameraController != null) {
                cameraController.saveFilterState();
            }

            if (config.isFeatureOn(CameraFeature.PHOTO_FOR_EXTERNAL_PURPOSE)) {
                new MtprogressDialog(activity, false) {
                    @Override
                    public void runTask() {
                        launchCropOrShare();
                        dismissDialog();
                    }
                }.show();
            } else {
                new MtprogressDialog(activity, false) {
                    @Override
                    public void runTask() {
                        reportSaveAnalytics(new HashMap<>(), false);
                        publishPath = saveImage(AppConfig.getCameraDirectory() + ImageUtils.makeJpgFileName(), true,
                                !intentExtra.hueEffectLocked, (param, newPath) -> ignoreResult(param, newPath));
                        dismissDialog();
                        handler.obtainMessage(119, true).sendToTarget();
                    }

                    private static void ignoreResult(HashMap param, String newPath) {
                    }
                }.show();
            }
        } else {
            handler.obtainMessage(119, true).sendToTarget();
        }
    }

    /**
     * 发布单张图片
     *
     * @param path      图片路径
     * @param useCurFilter 是否是当前实时选中的滤镜
     */
    private void publishSingleImage(String path, boolean useCurFilter) {
        EventReporter.onEvent("camera_postclick", "发布形式", "单图");
        if (listener != null) {
            // The album copy is saved first, on the background executor (it marks the picture saved); then the
            // publisher saves the picture and opens the publish page, closing this page, whose PictureData is cleared.
            BackgroundExecutor.execute(() -> {
                publishConfirm(path, useCurFilter);
                // cancelProcessing runs on the UI thread after publishConfirm finishes, whether or
                // not the save succeeded.
                securelyRunOnUiThread(listener::cancelProcessing);
            });
        }
    }

    /**
     * 写入的exif
     */
    private void writeExifInfo(String path, MTExifUserCommentManager exifManager, HashMap<String, String> exifMap) {
        if (exifManager != null) {
            try {
                Thread.sleep(100);
                MTExifUserCommentManager.addExifInfoInImage(exifManager, path, path);
                attachLocation(path);
            } catch (Throwable e) {
                Logger2.logThrowable("PictureSaveController", e);
            }
        }
        ExifHelper.appendTakePhotoExif(exifMap, path);
    }

    /**
     * Adds the three share texts to the intent. A selected advanced filter supplies its own topic
     * scheme or else falls back to a non-wild sticker's, with the filter default text. Without it
     * a non-wild sticker's scheme is used, or the sticker default text. A non-empty topic is
     * parsed per platform; otherwise the default text is used for all three.
     */
    Intent attachTopicShareExtras(Intent shareIntent) {
        String topic = null;
        String defaultTopic = null;
        CameraSticker cameraSticker = PictureData.getInstance().galtaRenApplied.value;
        MaterialEntity filterMaterial = PictureData.getInstance().explicitlySelectedAdvancedFilter.value;
        if (filterMaterial != null) {
            topic = filterMaterial.getTopicScheme();
            if (TextUtils.isEmpty(topic)) {
                if (cameraSticker != null && !cameraSticker.isWildMaterial) {
                    topic = cameraSticker.getTopicScheme();
                }
            }
            defaultTopic = ResourceUtils.getResources().getString(R.string.meitu_camera__default_filter_topic);
        } else if (cameraSticker != null && !cameraSticker.isWildMaterial) {
            topic = cameraSticker.getTopicScheme();
            defaultTopic = TextUtils.isEmpty(topic)
                    ? ResourceUtils.getResources().getString(R.string.meitu_camera__default_sticker_topic)
                    : topic;
        } else {
            defaultTopic = ResourceUtils.getResources().getString(R.string.meitu_camera__default_filter_topic);
        }

        if (!TextUtils.isEmpty(topic)) {
            TopicEntity topicEntity = new TopicEntity().processTopicScheme(topic);
            shareIntent.putExtra("extra_material_share_text_for_qzone", topicEntity.getTopicQzone());
            shareIntent.putExtra("extra_material_share_text_for_weibo", topicEntity.getTopicSina());
            shareIntent.putExtra("extra_material_share_text_for_meipai", topicEntity.getTopicMeipai());
        } else if (!TextUtils.isEmpty(defaultTopic)) {
            shareIntent.putExtra("extra_material_share_text_for_qzone", defaultTopic);
            shareIntent.putExtra("extra_material_share_text_for_weibo", defaultTopic);
            shareIntent.putExtra("extra_material_share_text_for_meipai", defaultTopic);
        }
        return shareIntent;
    }

    @Nullable
    public String getPublishPath() {
        return publishPath;
    }

    /**
     * Must run before any save or publish: it stores the extra and handler, marks no original save
     * as pending, and reads the external output URI and crop type.
     */
    public void initParams(@NonNull PostProcessIntentExtra intentExtra, @NonNull Handler handler, boolean fromAlbum) {
        this.intentExtra = intentExtra;
        this.handler = handler;
        this.fromAlbum = fromAlbum;
        this.pendingSave = false;
        readExtraParams();
    }

    /**
     * Applies the light or dark look and binds click handling to the share, save and publish
     * buttons; the discard button gets only a background here. It runs from the constructor and
     * may run again, but saveView is built only on the first call.
     */
    public void updateViewStyle(boolean whiteBackground) {
        this.whiteBackground = whiteBackground;
        View whiteBgDefender = findViewById(R.id.white_bg_defender);
        if (this.whiteBackground) {
            whiteBgDefender.setVisibility(View.VISIBLE);
        } else {
            whiteBgDefender.setVisibility(View.INVISIBLE);
        }

        View shareBtn = findViewById(R.id.btn_share);
        if (shareBtn != null) {
            shareBtn.setBackgroundResource(this.whiteBackground ? R.drawable.meitu_camera__picture_share_light : R.drawable.meitu_camera__picture_share_dark);
            shareBtn.setOnClickListener(this);
        }
        TextView shareTv = (TextView) findViewById(R.id.tv_share);
        if (shareTv != null) {
            shareTv.setTextColor(this.whiteBackground ?
                    Color.WHITE : grayColor);
        }
        TextView confirmBtn = (TextView) findViewById(R.id.tv_save);
        if (confirmBtn != null) {
            confirmBtn.setTextColor(this.whiteBackground ?
                    Color.WHITE : pinkColor);
        }

        View btnSave = findViewById(R.id.btn_save);
        if (btnSave != null) {
            btnSave.setBackgroundResource(this.whiteBackground ? R.drawable.meitu_camera__picture_confirm_white :
                    R.drawable.meitu_camera__picture_confirm_light);
            btnSave.setOnClickListener(this);
        }

        View saveFeedBtn = findViewById(R.id.rl_save);
        if (saveView == null) {
            // The third argument is true only when both community publishing and SNS sharing are
            // off.
            saveView = new PictureSaveTextController(getActivity(),
                    new WrappedUi("PictureSaveController").wrapUi(saveFeedBtn, true),
                    (config.isFeatureOff(CameraFeature.PUBLISH_PHOTO_TO_COMMUNITY)
                            && config.isFeatureOff(CameraFeature.SHARE_PHOTO_TO_SNS)));
        }

        View btnPublish = findViewById(R.id.btn_publish);
        if (btnPublish != null) {
            btnPublish.setBackgroundResource(R.drawable.meitu_camera__picture_publish_red);
            btnPublish.setOnClickListener(this);
        }

        TextView confirmTv = (TextView) findViewById(R.id.tv_publish);
        if (confirmTv != null) {
            confirmTv.setTextColor(this.whiteBackground ?
                    Color.WHITE : pinkColor);
            // A non-empty label from the community share-button style replaces the publish text;
            // otherwise the layout's text stays.
            InitBean.SaveAndShareButtonStyle saveAndShareButtonStyle = CommunityLauncher.getShareButtonStyle();
            if (saveAndShareButtonStyle != null) {
                String willWriteTxt = saveAndShareButtonStyle.getWritten();
                if (!TextUtils.isEmpty(willWriteTxt)) {
                    confirmTv.setText(willWriteTxt);
                }
            }
        }

        View cancelButton = findViewById(R.id.btn_discard);
        if (cancelButton != null) {
            cancelButton.setBackgroundResource(this.whiteBackground ?
                    R.drawable.meitu_camera__picture_cancel_light : R.drawable.meitu_camera__picture_cancel_dark);
        }
        TextView cancelTv = (TextView) findViewById(R.id.tv_return);
        if (cancelTv != null) {
            cancelTv.setTextColor(this.whiteBackground ?
                    Color.WHITE : grayColor);
        }
    }

    /**
     * Reads the volatile export flag without locking, so the answer can change right after it is
     * read.
     */
    public boolean isProcessing() {
        return processing;
    }

    /**
     * 保存
     */
    public void confirmSave(boolean isUseCurrentPic) {
        //小程序流程
        if (config.isFeatureOn(CameraFeature.LITTLE_PROGRAM_PURPOSE)) {
            BaseActivity activity = (BaseActivity) getSecureContextForUI();
            if (activity == null) {
                return;
            }
            if (littleProgramHelper == null) {
                littleProgramHelper = new PlainImageChecker(activity);
            }
            NativeBitmap original = NativeBitmapPipeline.getOriginal().getBitmap("tag_image_original");
            littleProgramHelper.processImage(original, new FaceDetectCallback() {
                @Override
                public void onFaceDetected(NativeBitmap bmp, MTFaceData faceData) {
                    saveProcessedOnUi();
                }

                @Override
                public void cancel() {

                }
            });
        } else if (config.isFeatureOn(CameraFeature.CLOUD_FILTER_PURPOSE)) {
            //云特效流程
            EventReporter.onEvent("album_picenter", "云特效", "拍照进入");
            BaseActivity activity = (BaseActivity) getSecureContextForUI();
            if (activity == null) {
                return;
            }
            if (zaldeMexHelper == null) {
                zaldeMexHelper = new ZaldeMexFaceChecker(activity);
            }
            NativeBitmap original = NativeBitmapPipeline.getOriginal().getBitmap("tag_image_original");
            zaldeMexHelper.processImage(original, new FaceDetectCallback() {
                @Override
                public void onFaceDetected(NativeBitmap bmp, MTFaceData faceData) {
                    saveWithFaceData(faceData);
                }

                @Override
                public void cancel() {

                }
            });
        } else if (config.isFeatureOn(CameraFeature.PHOTO_FOR_INTERNAL_PURPOSE)) {
            saveForInternalPurpose();
        } else {
            //确定完成流程
            prepareShareImage();
            saveAndFinish(isUseCurrentPic);
        }
    }

    /**
     * 发布到社区
     */
    public void publishToSocial(boolean isUseCurrentPic) {
        CameraSettings.lastArId.reset();
        CameraSettings.lastTabArId.reset();
        if(isUseCurrentPic) {
            saveCustomizeStats();
        }
        JsonObject params = new JsonObject();
        params.addProperty("from", fromAlbum ? 6 : 5);
        //发图的数量
        params.addProperty("feed_num", 1);
        StatisticsManager.getInstance().onEvent("feed/push_social", params);
        if (fromAlbum) {
            FeedEventReporter.reportSharePublishClickCount(1);
        }
        String path;
        UIControllerManager controllerManager = getUIControllerManager();
        if (controllerManager != null) {
            PicturePreviewController2 controller =
                    (PicturePreviewController2) controllerManager.findControllerByTag(PicturePreviewController2.class.getName());
            if (controller != null) {
                if (isUseCurrentPic) {
                    path = AppConfig.getCameraDirectory() + ImageUtils.makeJpgFileName();
                } else {
                    path = StorageUtil.getCacheDir(BaseApplication.getApplication()) + File.separator + "publishCacheImage.jpg";
                }

                // While the first effect is still processing, the publish is deferred until it
                // finishes and then run on the UI thread with a copy of the path.
                if (controller.isProcessingFirstEffect()) {
                    final String pathCopy = path;
                    getCentralController().runAfterFirstEffect(() -> {
                        publishOnUiThread(pathCopy,isUseCurrentPic);
                    });
                } else {
                    publishSingleImage(path, isUseCurrentPic);
                }
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Reports the customize form of the save analytics with a fresh map.
     */
    public void saveCustomizeStats() {
        reportSaveAnalytics(new HashMap<>(), true);
    }

    /**
     * Waits out the first effect by blocking user interaction and then confirming with
     * isUseCurrentPic true; otherwise confirms right away with the caller's value. Nothing happens
     * when the preview controller cannot be found.
     */
    public void saveWithDialog(boolean isUseCurrentPic) {
        UIControllerManager controllerManager = getUIControllerManager();
        if (controllerManager != null) {
            PicturePreviewController2 controller =
                    (PicturePreviewController2) controllerManager.findControllerByTag(PicturePreviewController2.class.getName());
            if (controller != null) {
                if (controller.isProcessingFirstEffect()) {
                    listener.blockUserInteraction(this::confirmSaveOnUi);
                } else {
                    confirmSave(isUseCurrentPic);
                }
            }
        }
    }

    /**
     * Forwards to saveImageToPath with needCrop false and forShare true; shouldProcessImage fills
     * its needMosaic slot and cacheOriginal its shouldProcessImage slot.
     */
    public String saveImage(@NonNull String fullPath, boolean shouldProcessImage, boolean cacheOriginal, @Nullable PhotoSaveCallback callback) {
        return saveImageToPath(fullPath, shouldProcessImage, cacheOriginal, false, true, callback);
    }

    /**
     * Save resets the remembered AR ids unless the trigger is 10. Share writes the original copy
     * before sharing. Publish ignores clicks within 500 ms of the previous one.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_save) {
            EditDetailReporter.getInstance().report(false);
            if (config.getNonNullControl(CameraOptions.trigger) != 10) {
                CameraSettings.lastArId.reset();
                CameraSettings.lastTabArId.reset();
            }
            EventReporter.onEvent("camera_confirmsaveclick", "分类", "单图");
            saveWithDialog(true);

        } else if (id == R.id.btn_share) {
            EventReporter.onEvent("camera_shareclick");
            EditDetailReporter.getInstance().report(false);
            prepareShareImage();
            shareImage();
        } else if (id == R.id.btn_publish) {
            boolean isFastClick = BaseActivity.isWithinClickInterval(500L);
            if (isFastClick) {
                return;
            }
            EditDetailReporter.getInstance().report(false);
            publishToSocial(true);
        }
    }

    /**
     * Takes the preview bitmap on the calling thread and writes it on the background executor;
     * with no preview bitmap nothing is written and the callback never runs.
     */
    public void saveBitmapAsync(String path, boolean useCurFilter, PhotoSaveCallback callback) {
        Bitmap mBitmap = cameraController.getPreviewBitmap();
        if (mBitmap == null) {
            return;
        }
        BackgroundExecutor.execute(() -> saveBitmapWithLogo(useCurFilter, mBitmap, path, callback));
    }

    /**
     * @param controller mController
     */
    public void setController(@NonNull PicturePreviewController2 controller) {
        cameraController = controller;
    }

    /**
     * toast气泡
     *
     * @param toastController toastController
     */
    public void setToastController(@Nullable TipBar toastController) {
        this.toastController = toastController;
    }

    /**
     * Marks the save button as saved when a direct save is not offered, then refreshes its text;
     * saveView was created during construction.
     */
    public void refreshSaveView() {
        saveView.setSaved(!canSaveDirectly(false));
        saveView.refreshSaveText();
    }

    /**
     * Receives the export result path; params is the shared extraParams map from saveImageToPath,
     * or null from saveBitmapWithLogo.
     */
    public interface PhotoSaveCallback {
        void onResult(HashMap<String, String> params, String newPath);
    }
}
