/*
 * Runs the save, share and publish bar of the picture post-processing screen. It themes the bottom
 * buttons, sends their clicks to saving, sharing or community publishing, and picks a save route
 * from the CameraConfiguration features: returning the image to an external caller, face-checking
 * flows, writing to the external cache, or saving into the album. Every processed export goes
 * through saveProcessedImageFull. That method guards itself with the processing flag, waits for
 * preprocessing on the PicturePreviewController given to setProcessController, exports through
 * ImageTextExporter, and then adds EXIF and location data. Slow work runs inside
 * MtprogressDialog.runTask, and results go back through uiHandler messages. Statistics are read
 * from the PictureData singleton and CameraSettings.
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
import com.renvozo.app.meitucamera.ActivityPicturePostProcess;
import com.renvozo.app.meitucamera.BaseActivity;
import com.renvozo.app.meitucamera.HwCameraModeController;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.multipictures.MultiPictureSaveController;
import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra;
import com.renvozo.core.MTExifCore.MTExifUserCommentManager;
import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.camera.util.CameraMirrorUtil;
import com.renvozo.library.camera.util.CameraUtils;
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

import app.async.BackgroundExecutor;
import app.bridge.ModuleBridge;
import app.bridge.CommunityLauncher;
import store.StringCacheHolder;
import camera.effect.PictureData;
import cloud.evvelor.ZaldeMexConfig;
import cloud.evvelor.ZaldeMexPaths;
import cloud.evvelor.FaceCropper;
import app.image2.ImageUtils;
import ui.BitmapUtils;
import location.LocationManager2;
import logging.Logger2;
import logo2.LogoHelper;
import app.camera.post.ImageSaver;
import camera.options.CameraOptions;
import app.media.DirUtils;
import app.media.StoragePaths;
import nativeprocess.NativeBitmapPipeline;
import app.material.observer.PrefOption;
import app.picture.preview.ImageTextExporter;
import app.picture.preview.LogoPreviewController;
import app.picture.preview.PicturePreProcessController;
import app.picture.preview.PicturePreviewController;
import app.util3.AppTools;
import report2.EditDetailReporter;
import app.system.android.ResourceUtils;
import app.camera.settings.CameraSettings;
import app.camera.settings.PhotoSizeConfig;
import app.camera.settings.SkinCareLevelPref;
import analytics.report.StatisticsManager;
import app.cache2.ConfigMaps;
import storage.StorageUtil;
import app.material.feedback.TipBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PictureSaveController extends AbsUIController implements View.OnClickListener {
    private MtprogressDialog loadingDialog;

    /**
     * Dark-theme label colours: red for the save and publish labels, grey for the share and return
     * labels; the light theme uses white for all of them.
     */
    private static final int colorRed = Color.parseColor("#FF4965");
    private static final int colorGrey = Color.parseColor("#7f868e");

    public static String KEY_IS_SHOW = "is_show";
    public static String KEY_END_SHOW_TIME = "end_show_time";

    private boolean fromAlbum;

    private PictureSaveTextController saveBar;

    /**
     * Set to true only after saveOriginalToPath has written the unprocessed original, so
     * autoSaveIfAllowed writes the original at most once per controller. Being volatile, a write
     * on one thread is visible to reads on any other.
     */
    private volatile boolean saved = false;
    private boolean lightTheme;
    private TipBar tipController;
    /**
     * Output target supplied by an external caller; filled only when PHOTO_FOR_EXTERNAL_PURPOSE is
     * on, otherwise it stays null until returnResultIntent inserts a media entry.
     */
    private Uri outputUri;
    /**
     * Crop mode from the caller; null means a plain result intent, and "circle" adds the
     * circleCrop extra to the crop request.
     */
    private String cropType;
    @NonNull
    private CameraConfiguration cameraConfig;
    /**
     * Launch options read in many places, most often hueEffectLocked, which decides needFilter for
     * every export (needFilter is !hueEffectLocked).
     */
    private PostProcessIntentExtra intentExtra;
    /**
     * Created lazily on the first LITTLE_PROGRAM_PURPOSE save and reused after that.
     */
    private PlainImageChecker littleProgramHelper;

    private boolean autoSaveEnabled;

    /**
     * Set by markPublishDone once a publish export succeeds; publishConfirm checks it so a second
     * publish does not export the image again.
     */
    private boolean publishDone;
    //图片导出
    private volatile boolean processing = false;
    //已处理的图片路径
    private String resultPath = null;

    /**
     * Created lazily on the first CLOUD_FILTER_PURPOSE save and reused for later face checks.
     */
    private ZaldeMexFaceChecker zaldeMexHelper;
    //图片导出完成页数据变量
    private final HashMap<String, String> callbackParams = new HashMap<>();
    private String pendingPath = null;
    /**
     * Handler that carries the 116, 118 and 119 result messages back to the owning screen.
     */
    private Handler uiHandler;

    private String tempPath = null;
    private PicturePreviewController processController;
    /**
     * Two-element array passed unchanged to both ImageTextExporter export calls.
     */
    private int[] cropArea = new int[2];

    /**
     * Fields are assigned before initFromIntent and initViews run, because both read cameraConfig,
     * and initViews also reads lightTheme.
     */
    public PictureSaveController(@NonNull Activity activity, @NonNull WrappedUi wrappedUi,
                                 @NonNull CameraConfiguration cameraConfig, @NonNull PostProcessIntentExtra intentExtra,
                                 boolean fromAlbum, boolean lightTheme) {
        // The activity is cast to UIControllerManager, so any host activity must implement that
        // interface or construction throws ClassCastException.
        super(activity, (UIControllerManager) activity, wrappedUi);
        this.cameraConfig = cameraConfig;
        this.intentExtra = intentExtra;
        this.uiHandler = getUiHandler();
        this.fromAlbum = fromAlbum;
        this.lightTheme = lightTheme;

        // Starts as false; autoSaveIfAllowed requires it to be true before it saves the original
        // automatically.
        autoSaveEnabled = false;
        initFromIntent();
        initViews();
    }

    /**
     * Fills params with descriptors shared by all photo events (source, face count, filter,
     * sticker, face shape, camera settings), then reports events. useNonNullCheck is true only
     * from reportFullStats; that branch also builds the secondary map passed to ConfigMaps. Save
     * and share pass false and take the album or camera branch. Both branches end with the
     * camera_takesave block. The activity is cast to ActivityPicturePostProcess to read the
     * trigger option.
     */
    private void reportPhotoStats(@NonNull HashMap<String, String> params, boolean useNonNullCheck) {
        //模板详细统计Map
        HashMap<String, String> templateDetailEventParamMap = new HashMap<>();
        //统计数据
        params.put("图片来源", fromAlbum ? "相册导入" : "拍照");
        params.put("人脸数",
                   PictureData.getInstance().faceNumInPreview.value.intValue() + "");

        // Becomes true only when the advanced filter is material 2007601000L, the case labelled
        // "原图" (original). It decides at the end whether the beauty level of an album import is
        // reported.
        boolean isOriginal = false;

        // With no explicit and no implicit CameraFilter, the advanced filter sticker alone
        // describes the filter; with none of the three, both filter keys read "原图".
        if (PictureData.getInstance().explicitlySelectedFilter.value == null
            && PictureData.getInstance().implicitlyAppliedFilter.value == null) {
            if (PictureData.getInstance().explicitlySelectedAdvancedFilter.value != null) {
                CameraSticker advancedFilter = PictureData.getInstance().explicitlySelectedAdvancedFilter.value;
                if (advancedFilter != null) {
                    isOriginal = advancedFilter.getMaterialId() == 2007601000L;
                    List<String> list = advancedFilter.getSubStickerThumbnail();
                    // Stickers that have sub-sticker thumbnails add a 1-based inner index to the
                    // label: material 123 with inner AR index 0 is reported as "123.1".
                    if (list != null && list.size() > 0) {
                        params.put("滤镜",
                                   isOriginal ? "原图" :
                                           advancedFilter.getMaterialId() + "." + ((advancedFilter.getInnerARIndex() + 1)));
                    } else {
                        params.put("滤镜", isOriginal ? "原图" : advancedFilter.getMaterialId() + "");
                    }
                    if (!isOriginal) {
                        params.put("滤镜滑竿值", advancedFilter.getFilterAlpha() + "");
                    }
                    params.put("滤镜包", isOriginal ? "原图" : advancedFilter.getSubCategoryId() + "");
                }
            } else {
                params.put("滤镜", "原图");
                params.put("滤镜包", "原图");
            }
        } else {
            CameraFilter filter = PictureData.getInstance().implicitlyAppliedFilter.value;
            CameraSticker sticker = PictureData.getInstance().galtaRenApplied.value;
            // Becomes true when an implicit filter exists and either the hue effect is locked or
            // the applied sticker is material 200199999L. In that case both filter keys read "无"
            // instead of naming a filter.
            boolean shouldModifyInExplicitFilter = filter != null && (
                    intentExtra.hueEffectLocked
                            || (sticker != null && sticker.getMaterialId() == 200199999L));
            if (shouldModifyInExplicitFilter) {
                filter = PictureData.getInstance().implicitlyAppliedFilter.value;
            } else {
                filter = PictureData.getInstance().explicitlySelectedFilter.value;
            }

            if (!shouldModifyInExplicitFilter) {
                CameraSticker advancedFilter = PictureData.getInstance().explicitlySelectedAdvancedFilter.value;
                // Here the label and package come from the explicit CameraFilter, while the suffix
                // index and slider alpha come from the advanced sticker. Nothing is recorded
                // unless both are non-null.
                if (advancedFilter != null && filter != null) {
                    isOriginal = advancedFilter.getMaterialId() == 2007601000L;
                    List<String> list = advancedFilter.getSubStickerThumbnail();
                    if (list != null && list.size() > 0) {
                        params.put("滤镜",
                                   isOriginal ? "原图" :
                                           filter.getMaterialId() + "." + ((advancedFilter.getInnerARIndex() + 1)));
                    } else {
                        params.put("滤镜", isOriginal ? "原图" : filter.getMaterialId() + "");
                    }
                    if (!isOriginal) {
                        params.put("滤镜滑竿值", advancedFilter.getFilterAlpha() + "");
                    }
                    params.put("滤镜包",
                               isOriginal ? "原图" : filter.getSubCategoryId() + "");
                }
                // The remembered filter alpha is reset after every report that takes the
                // explicit-filter branch, even when nothing was recorded.
                CameraSettings.lastFilterAlpha.reset();
            } else {
                params.put("滤镜", "无");
                params.put("滤镜包", "无");
            }
        }

        CameraSticker sticker = PictureData.getInstance().galtaRenApplied.value;
        // Wild materials never count as a sticker, and album imports never report one, so only
        // camera shots reach the sticker block below.
        boolean hasSticker = sticker != null && !sticker.isWildMaterial;
        if (fromAlbum) {
            hasSticker = false;
        }
        if (!fromAlbum) {
            if (hasSticker) {
                long stickerId = PictureData.getInstance().galtaRenApplied.value.getMaterialId();
                CameraSticker advancedFilter = PictureData.getInstance().galtaRenApplied.value;
                List<String> list = advancedFilter.getSubStickerThumbnail();

                // Materials 200199998L and 201190000L are reported as "无" (none) even though a
                // sticker object is present.
                if (list != null && list.size() > 0) {
                    params.put("动态贴纸",
                               stickerId != 200199998L
                                       && stickerId != 201190000L ?
                                       stickerId + "." + ((advancedFilter.getInnerARIndex() + 1))
                                       : "无");
                } else {
                    params.put("动态贴纸",
                               stickerId != 200199998L
                                       && stickerId != 201190000L ?
                                       stickerId + "" : "无");
                }
                params.put("策略号", PictureData.getInstance().galtaRenApplied.value.getMaterialStrategy());
            } else {
                params.put("动态贴纸", "无");
                params.put("策略号", "无");
            }

            //贴纸支持美型情况下设计为不可调节美型设备不统计美型信息。
            boolean disabledFaceLift = PictureData.getInstance().galtaRenApplied.value != null
                    && !PictureData.getInstance().galtaRenApplied.value.isFaceLiftParamAdjustable();
            FaceEntity entity = PictureData.getInstance().currentFaceEntity.value;
            boolean shouldReportFace = sticker == null || sticker.getMaterialId() == 200199998L;
            // Example: a sticker that forbids face-lift changes and is not 200199998L makes the
            // condition false, so neither the face-shape key nor the detail map is filled.
            if (entity != null && !(disabledFaceLift && !shouldReportFace)) {
                // Face material 5001505000L is reported as the original, with no id.
                params.put("脸型", entity.getMaterialId() == 5001505000L ? "原图":
                        entity.getMaterialId()+"");
                {
                    // Each value is FaceEntity.getProgress of the slider. Chin, mouth, forehead
                    // and cheekbone are offset by -50, so a centred slider at 50 reports 0 and 70
                    // reports 20.
                    templateDetailEventParamMap.put("窄脸", FaceEntity.getProgress(entity.getNarrowFaceValue()) + "");
                    templateDetailEventParamMap.put("短脸", FaceEntity.getProgress(entity.getShortFaceValue()) + "");
                    templateDetailEventParamMap.put("大眼", FaceEntity.getProgress(entity.getEnlargeEyeValue()) + "");
                    templateDetailEventParamMap.put("小脸", FaceEntity.getProgress(entity.getSmallFaceValue()) + "");
                    templateDetailEventParamMap
                            .put("下巴", (FaceEntity.getProgress(entity.getChinValue()) - 50)
                                    + "");
                    templateDetailEventParamMap.put("瘦鼻", FaceEntity.getProgress(entity.getSlimNoseValue()) + "");
                    templateDetailEventParamMap
                            .put("嘴型", (FaceEntity.getProgress(entity.getMouthTypeValue())
                                    - 50) + "");
                    templateDetailEventParamMap
                            .put("额头", (FaceEntity.getProgress(entity.getForeheadValue())
                                    - 50) + "");
                    templateDetailEventParamMap
                            .put("颧骨", (FaceEntity.getProgress(entity.getHumerusValue()) - 50)
                                    + "");
                }
            }
            // The face-lift slider is reported only when the sticker allows adjustment and the
            // face entity is neither 50001000L nor 5001505000L.
            if ((sticker == null || sticker.isFaceLiftParamAdjustable())) {
                if (entity != null) {
                    if (entity.getMaterialId() != 50001000L
                            && entity.getMaterialId() != 5001505000L) {
                        params.put("脸型滑竿值", String.valueOf(CameraSettings.faceLift.getInt()));
                    }
                }
            }
            if (sticker != null && sticker.isSkeletonLengthAdjustable()) {
                params.put("增高滑竿值", "" + String.valueOf(CameraSettings.skeletonLength.getLoadedValue()));
            }
        }

        // Shutter-mode value 1 is labelled as the front camera; any other value as the rear
        // camera.
        params.put("摄像头方向", (CameraSettings.shutterModeSetting.getInt().intValue() == 1 ? "前置" : "后置"));
        // 美颜级别
        PrefOption<Integer> beautyLevelOption = fromAlbum ? CameraSettings.defaultLayoutSetting :
                CameraSettings.stickerLayoutSetting;
        // The beauty level is left out only for album imports whose advanced filter is the
        // original material; camera shots always report it.
        if (!fromAlbum || !isOriginal) {
            params.put("美颜级别", beautyLevelOption.getDisplayName());
        }
        params.put("美颜档案", BeautyFileManager.getInstance().isAvailable() ? "开" : "关");
        params.put("延时", CameraSettings.delayPhotograph.getDisplayName());
        // HDR reads "无" on devices without support, otherwise on or off from the stored mode.
        params.put("HDR",
                   HwCameraModeController.isHdrSupported()
                           ? (CameraSettings.huaweiHdrMode.getBoolean() ? "开" : "关") : "无");
        params.put("功能使用模式", getFeatureUsageMode());
        params.put("尺寸", CameraSettings.ratioConfig.getRatioText());
        //横竖屏
        params.put("屏幕方向",
                   (PictureData.getInstance().screenRotation.value.intValue() == 90
                           || PictureData.getInstance().screenRotation.value.intValue() == 270) ? "横屏" : "竖屏");

        // Misc.
        PrefOption<Boolean> gridLineOption = CameraSettings.gridLine;
        params.put("网格线", gridLineOption.getValue().booleanValue() ? "开" : "关");
        params.put("曝光值", PictureData.getInstance().exposureStatistic.value);
        params.put("水印类型", LogoHelper.getLogoSource());
        params.put("祛斑祛痘", CameraSettings.removeAcne.getBoolean() ? "开" : "关");
        // The label is inverted: when the shutterSound setting is true, the value reported is "关"
        // (off).
        params.put("自动关闭拍照声音", CameraSettings.shutterSound.getBoolean() ? "关" : "开");
        params.put("前置摄像头自动镜像",
                   CameraMirrorUtil.isFrontFlipAuto(BaseApplication.getApplication()) ? "开" : "关");

        // Any gender other than MALE or FEMALE falls to "未知" (unknown).
        switch (PictureData.getInstance().postFaceGender.value) {
            case MALE:
                params.put("性别", "男");
                break;
            case FEMALE:
                params.put("性别", "女");
                break;
            default:
                params.put("性别", "未知");
                break;
        }
        CameraSticker stickerToReport = PictureData.getInstance().galtaRenApplied.value;
        if (useNonNullCheck) {
            // Copied before ARtab is added to params, so the ARtab put at the end of this block
            // reaches params (and the maps copied from it later) as well as this map.
            HashMap<String, String> bleachingMap = new HashMap<>(params);
            // Trigger mapping used throughout: 1 and 2 become community publish, 0 the camera, and
            // any other value "其他" (other).
            int trigger = ((ActivityPicturePostProcess) (getActivity()))
                    .getCameraConfiguration().getNonNullControl(CameraOptions.trigger).intValue();
            switch (trigger) {
                case 1:
                case 2:
                    bleachingMap.put("来源", "社区发布");
                    break;
                case 0:
                    bleachingMap.put("来源", "相机");
                    break;
                default:
                    bleachingMap.put("来源", "其他");
                    break;
            }

            int tabFragmentId = CameraSettings.arTab.getInt();

            // AR页签映射为统计值
            if (tabFragmentId != -1 && stickerToReport != null
                    && stickerToReport.getMaterialId() != 200199998L) {
                switch (tabFragmentId) {
                    case 0:
                        tabFragmentId = -3;
                        break;
                    case 1:
                        tabFragmentId = -2;
                        break;
                    case 2:
                        tabFragmentId = -1;
                        break;
                    case 3:
                        tabFragmentId = 1;
                        break;
                    case 4:
                        tabFragmentId = 2;
                        break;
                    case 5:
                        tabFragmentId = 3;
                        break;
                    default:
                        tabFragmentId = 1;
                        break;
                }
                bleachingMap.put("ARtab", tabFragmentId + "");
                params.put("ARtab", tabFragmentId + "");
            }

            bleachingMap.put("网格线", gridLineOption.getValue().booleanValue() ? "开" : "关");

            if (stickerToReport != null && stickerToReport.isSkeletonLengthAdjustable()) {
                bleachingMap
                        .put("增高滑竿值", "" + String.valueOf(CameraSettings.skeletonLength.getLoadedValue()));
            }

            // This copy goes to ConfigMaps.replaceSecondary instead of being reported directly.
            ConfigMaps.replaceSecondary(bleachingMap);
            MaterialEntity current = PictureData.getInstance().currentFaceEntity.value;
            // Face material 50001000L also sends camera_customizesave with the detail map, which
            // is empty if the face block above was skipped.
            if (current != null && current.getMaterialId() == 50001000L) {
                EventReporter.onEvent("camera_customizesave", templateDetailEventParamMap);
            }
            HashMap<String, String> ev_camera_photoconfirmParamMap = new HashMap(params);
            // Only the main version derives the source from the trigger; other versions always
            // report the camera as source.
            if (AppConfig.isMainVersion()) {
                switch (trigger) {
                    case 1:
                    case 2:
                        ev_camera_photoconfirmParamMap.put("来源", "社区发布");
                        break;
                    case 0:
                        ev_camera_photoconfirmParamMap.put("来源", "相机");
                        break;
                    default:
                        ev_camera_photoconfirmParamMap.put("来源", "其他");
                        break;
                }
            } else {
                ev_camera_photoconfirmParamMap.put("来源", "相机");
            }
            ev_camera_photoconfirmParamMap.put("水印类型", LogoHelper.getLogoSource());
            if (AppTools.isOverseas()) {
                ev_camera_photoconfirmParamMap
                        .put("自动保存", (CameraSettings.overseaAutoSave.getBoolean()) ? "开" : "关");
            }
            ev_camera_photoconfirmParamMap.put("美颜档案", BeautyFileManager.getInstance().isAvailable() ? "开" : "关");

            // Cached strings are merged last, so they replace any key with the same name.
            ev_camera_photoconfirmParamMap.putAll(StringCacheHolder.INSTANCE.getCache());
            EventReporter.onEvent("camera_photoconfirm", ev_camera_photoconfirmParamMap);
        } else {
            // Album imports ignore params and build a separate map from the current PhotoInfoBean;
            // when that bean is null, no camera_photoconfirm event is sent.
            if (fromAlbum) {
                PhotoInfoBean photoInfoBean = ((ActivityPicturePostProcess) getActivity()).getCurrentPhotoInfo();
                if (photoInfoBean != null) {
                    HashMap<String, String> infoMap = new HashMap<>();
                    infoMap.put("来源", "相机");
                    infoMap.put("图片来源", "相册导入");
                    MTFaceData faceData = PictureData.getInstance().faceData.value;
                    infoMap.put("人脸数", faceData == null ? "0" : faceData.getFaceCounts() + "");
                    // A filter id of 0 means none, and 2007601000L is treated the same way; both
                    // are reported as "原图".
                    boolean isOriginalFilter = photoInfoBean.filterMaterialId == 0L
                            || photoInfoBean.filterMaterialId == 2007601000L;

                    infoMap.put("滤镜", isOriginalFilter ? "原图" : String.valueOf(photoInfoBean.filterMaterialId));
                    infoMap.put("滤镜包", isOriginalFilter ? "原图" : String.valueOf(photoInfoBean.filterSubCategoryId));
                    if (!isOriginalFilter) {
                        infoMap.put("滤镜滑竿值", String.valueOf(photoInfoBean.filterAlpha));
                    }
                    infoMap.put("智能美型", photoInfoBean.beautyShapeEnable ? "开" : "关");
                    infoMap.put("祛斑祛痘", photoInfoBean.beautyAntiAcneEnable ? "开" : "关");
                    //加入是否使用编辑统计
                    infoMap.put("是否使用编辑", MultiPictureSaveController.isEdited(photoInfoBean, false, false) ? "是" : "否");
                    infoMap.put("水印类型", LogoHelper.getLogoSource());
                    if (AppTools.isOverseas()) {
                        infoMap.put("自动保存", (CameraSettings.overseaAutoSave.getBoolean()) ? "开" : "关");
                    }


                    infoMap.put("美颜档案", BeautyFileManager.getInstance().isAvailable() ? "开" : "关");

                    infoMap.putAll(StringCacheHolder.INSTANCE.getCache());
                    EventReporter
                            .onEvent("camera_photoconfirm",
                                     infoMap);
                }
            } else {
                // The camera-shot branch of a save or share: same source and ARtab rules as the
                // full report, without the secondary map.
                HashMap<String, String> ev_camera_photoconfirmParamMap = new HashMap(params);
                if (AppConfig.isMainVersion()) {
                    int trigger = ((ActivityPicturePostProcess) (getActivity()))
                            .getCameraConfiguration().getNonNullControl(CameraOptions.trigger).intValue();
                    switch (trigger) {
                        case 1:
                        case 2:
                            ev_camera_photoconfirmParamMap.put("来源", "社区发布");
                            break;
                        case 0:
                            ev_camera_photoconfirmParamMap.put("来源", "相机");
                            break;
                        default:
                            ev_camera_photoconfirmParamMap.put("来源", "其他");
                            break;
                    }
                } else {
                    ev_camera_photoconfirmParamMap.put("来源", "相机");
                }
                int arTabId = CameraSettings.arTab.getInt();

                // AR页签映射为统计值
                if (arTabId != -1 && stickerToReport != null
                        && stickerToReport.getMaterialId() != 200199998L) {
                    switch (arTabId) {
                        case 0:
                            arTabId = -3;
                            break;
                        case 1:
                            arTabId = -2;
                            break;
                        case 2:
                            arTabId = -1;
                            break;
                        case 3:
                            arTabId = 1;
                            break;
                        case 4:
                            arTabId = 2;
                            break;
                        case 5:
                            arTabId = 3;
                            break;
                        default:
                            arTabId = 1;
                            break;
                    }
                    ev_camera_photoconfirmParamMap.put("ARtab", arTabId + "");
                }
                ev_camera_photoconfirmParamMap.put("水印类型", LogoHelper.getLogoSource());
                if (AppTools.isOverseas()) {
                    ev_camera_photoconfirmParamMap
                            .put("自动保存", (CameraSettings.overseaAutoSave.getBoolean()) ? "开" : "关");
                }


                ev_camera_photoconfirmParamMap.put("美颜档案", BeautyFileManager.getInstance().isAvailable() ? "开" : "关");

                ev_camera_photoconfirmParamMap.putAll(StringCacheHolder.INSTANCE.getCache());
                EventReporter
                        .onEvent("camera_photoconfirm",
                                 ev_camera_photoconfirmParamMap);
            }
            MaterialEntity current = PictureData.getInstance().currentFaceEntity.value;
            if (current != null && current.getMaterialId() == 50001000L) {
                EventReporter.onEvent("camera_customizesave", templateDetailEventParamMap);
            }
        }

        // 保存计数统计
        {
            // The save-count map starts as a copy of params without the image-source key, then
            // sets its own source, ARtab, grid line, height slider and overseas auto-save keys.
            HashMap<String, String> takeSaveMap = new HashMap<>(params);
            //过滤掉图片来源的信息
            takeSaveMap.remove("图片来源");

            int trigger = ((ActivityPicturePostProcess) (getActivity()))
                    .getCameraConfiguration().getNonNullControl(CameraOptions.trigger).intValue();
            switch (trigger) {
                case 1:
                case 2:
                    takeSaveMap.put("来源", "社区发布");
                    break;
                case 0:
                    takeSaveMap.put("来源", "相机");
                    break;
                default:
                    takeSaveMap.put("来源", "其他");
                    break;
            }

            int arTabId = CameraSettings.arTab.getInt();

            // AR页签映射为统计值
            if (arTabId != -1 && stickerToReport != null
                    && stickerToReport.getMaterialId() != 200199998L) {
                switch (arTabId) {
                    case 0:
                        arTabId = -3;
                        break;
                    case 1:
                        arTabId = -2;
                        break;
                    case 2:
                        arTabId = -1;
                        break;
                    case 3:
                        arTabId = 1;
                        break;
                    case 4:
                        arTabId = 2;
                        break;
                    case 5:
                        arTabId = 3;
                        break;
                    default:
                        arTabId = 1;
                        break;
                }
                takeSaveMap.put("ARtab", arTabId + "");
            }

            takeSaveMap.put("网格线", gridLineOption.getValue().booleanValue() ? "开" : "关");

            if (stickerToReport != null && stickerToReport.isSkeletonLengthAdjustable()) {
                takeSaveMap.put("增高滑竿值", "" + String.valueOf(CameraSettings.skeletonLength.getLoadedValue()));
            }

            if (AppTools.isOverseas()) {
                takeSaveMap.put("自动保存", (CameraSettings.overseaAutoSave.getBoolean()) ? "开" : "关");
            }
            // camera_takesave is skipped only for album imports outside the main version, while
            // the camera_photosave attribution event is always sent.
            if (AppConfig.isMainVersion() || !fromAlbum) {
                EventReporter.onEvent("camera_takesave", takeSaveMap);
            }
            ModuleBridge.appsFlyerStatistics(BaseApplication.getApplication(), "camera_photosave");
        }

    }

    /**
     * 在主线程中保存云特效所需的图片
     */
    private void runSaveOnUi(MTFaceData faceData) {
        // The activity is resolved before switching to the UI thread; if it is null, nothing is
        // saved and no dialog appears.
        final BaseActivity activity = (BaseActivity) (getSecureContextForUI());
        if (activity == null) {
            return;
        }
        securelyRunOnUiThread(() -> {
            saveCustomizedImage(activity, faceData);
        });
    }

    /**
     * Builds the EXIF user comment for a user-facing save: it marks the file as app-processed with
     * 2, then records beauty, AR, filter and face-shape flags. For album imports that already
     * carry an EXIF comment, the two are merged by parseExifInfoFromManager. It always starts from
     * a new manager, so the stored album comment is only read, never changed here.
     */
    private MTExifUserCommentManager buildExifManager() {
        final MTExifUserCommentManager exifManager = PictureData.getInstance().albumFileExifComment.value;
        MTExifUserCommentManager returnExif;
        returnExif = new MTExifUserCommentManager();
        returnExif.setAppProcessed(2);

        boolean beauty = false;
        float beautyValue = 0;
        // 美颜级别
        PrefOption<Boolean> arWatermarkConfig = CameraSettings.arWatermarkEnabled;
        PrefOption<Integer> beautyLevelOption = fromAlbum ? CameraSettings.defaultLayoutSetting :
                CameraSettings.stickerLayoutSetting;
        int old_beauty = beautyLevelOption.getInt();
        if (old_beauty != -1) {
            beauty = true;
            // A level of -1 means beauty is off. Otherwise the value is levelToValue divided by
            // 100; for example, a mapped value of 60 is written as 0.6.
            beautyValue = SkinCareLevelPref.levelToValue(old_beauty) * 1.0f / 100.0f;
        }
        if (beauty) {
            returnExif.setIsOldBeauty(true);
            returnExif.setOldBeautyCount(1);
            returnExif.setOldBeautyValue(beautyValue);
        }
        // AR.
        CameraSticker optGaltaRen = PictureData.getInstance().galtaRenApplied.value;
        MTFaceData faceData = PictureData.getInstance().faceData.value;
        if (optGaltaRen != null) {
            returnExif.setIsUseAR(true);
            returnExif.setAR(optGaltaRen.getMaterialId());

            // With an AR sticker, the implicit filter wins over the explicit one; without a
            // sticker, only the explicit filter is checked.
            boolean isFilterExisted = (PictureData.getInstance().implicitlyAppliedFilter.value != null);
            CameraFilter filter = isFilterExisted ? PictureData.getInstance().implicitlyAppliedFilter.value
                    : PictureData.getInstance().explicitlySelectedFilter.value;
            if (filter != null && filter.getMaterialId() != 2007601000L) {//原图不显示滤镜
                // Filter alpha is stored as a fraction: alpha 80 becomes 0.8. Zero or negative
                // alpha records no filter at all.
                float value = filter.getFilterAlpha(fromAlbum) * 1.0f / 100;
                if (value > 0) {
                    returnExif.setIsUseFilter(true);
                    returnExif.setFilterValue(value);
                    returnExif.setFilterCount(1);
                }
            }
            // With a sticker, face presence comes from the preview flag, and camera shots need a
            // face-lift slider above 0. Without a sticker, face data must show at least one face,
            // and camera shots need beautyShape enabled. In both cases album imports depend on
            // importBeautyShape.
            boolean hasFaceDetected = PictureData.getInstance().hasFaceInPreview.value.booleanValue();
            if (hasFaceDetected) {
                if (!fromAlbum) {
                    if (CameraSettings.faceLift.getInt().intValue() > 0) {
                        returnExif.setIsChangeThinFace(true);
                        returnExif.setIsChangeEyeLift(true);
                    }
                }
                if (fromAlbum && CameraSettings.importBeautyShape.getValue()) {
                    returnExif.setIsChangeThinFace(true);
                    returnExif.setIsChangeEyeLift(true);
                }
            }
        } else {
            CameraFilter filter = PictureData.getInstance().explicitlySelectedFilter.value;
            if (filter != null && filter.getMaterialId() != 2007601000L) {//原图不显示滤镜
                float value = filter.getFilterAlpha(fromAlbum) * 1.0f / 100;
                if (value > 0) {
                    returnExif.setIsUseFilter(true);
                    returnExif.setFilterValue(value);
                    returnExif.setFilterCount(1);
                }
            }
            boolean hasFaceDetected = faceData != null && faceData.getFaceCounts() > 0;
            if (hasFaceDetected) {
                if (!fromAlbum) {
                    if (CameraSettings.beautyShape.getValue()) {
                        returnExif.setIsChangeThinFace(true);
                        returnExif.setIsChangeEyeLift(true);
                    }
                }
                if (fromAlbum && CameraSettings.importBeautyShape.getValue()) {
                    returnExif.setIsChangeThinFace(true);
                    returnExif.setIsChangeEyeLift(true);
                }
            }
        }
        if (exifManager != null && fromAlbum) {
            returnExif = MTExifUserCommentManager.parseExifInfoFromManager(exifManager, returnExif);
        }
        //美颜锐化标识
        if (returnExif != null && processController != null && processController.isSharpenEnabled()) {
            returnExif.setIsSharpen(true);
        }
        return returnExif;
    }

    /**
     * Turns three booleans (beauty level not -1, filter, countable sticker) into one usage-mode
     * label for statistics.
     */
    private String getFeatureUsageMode() {
        boolean hasBeauty = false;
        boolean hasFilter = false;
        boolean hasSticker = false;
        // 美颜级别
        PrefOption<Integer> beautyLevelOption = fromAlbum ? CameraSettings.defaultLayoutSetting :
                CameraSettings.stickerLayoutSetting;
        int old_beauty = beautyLevelOption.getInt();
        if (old_beauty != -1) {
            hasBeauty = true;
        }
        // Filter.
        boolean isFilterExisted = (PictureData.getInstance().implicitlyAppliedFilter.value != null && !fromAlbum);
        CameraFilter filter = isFilterExisted ? PictureData.getInstance().implicitlyAppliedFilter.value
                : PictureData.getInstance().explicitlySelectedFilter.value;
        if (filter != null && filter.filterIndex != 0) {
            if (!isFilterExisted) {
                hasFilter = true;
            }
        }
        // AR.
        CameraSticker optGaltaRen = PictureData.getInstance().galtaRenApplied.value;
        // No sticker, wild materials, and ids 200199998L and 201190000L all count as no sticker;
        // album imports never count one.
        if (optGaltaRen == null || optGaltaRen.isWildMaterial) {
            hasSticker = false;
        } else if (optGaltaRen.getMaterialId() == 200199998L
                || optGaltaRen.getMaterialId() == 201190000L) {
            hasSticker = false;
        } else {
            hasSticker = true;
        }
        if (fromAlbum) {
            hasSticker = false;
        }

        // Full and single-feature cases are tested first, so the pairs fall through in order.
        // Beauty with sticker and no filter reaches "贴纸加美颜"; sticker with filter and no beauty
        // reaches "贴纸加滤镜"; nothing at all gives "原图".
        if (hasBeauty && hasFilter && hasSticker) {
            return "贴纸美颜滤镜";
        }
        if (hasBeauty && !hasFilter && !hasSticker) {
            return "仅美颜";
        }
        if (!hasBeauty && hasFilter && !hasSticker) {
            return "仅滤镜";
        }
        if (!hasBeauty && !hasFilter && hasSticker) {
            return "仅贴纸";
        }
        if (hasBeauty && hasFilter) {
            return "滤镜加美颜";
        }
        if (hasBeauty) {
            return "贴纸加美颜";
        }
        if (hasFilter) {
            return "贴纸加滤镜";
        }
        return "原图";
    }

    private void initFromIntent() {
        // Output URI and crop type are taken from the intent only for external-purpose launches;
        // otherwise both stay null.
        if (cameraConfig.isFeatureOn(CameraFeature.PHOTO_FOR_EXTERNAL_PURPOSE)) {
            outputUri = intentExtra.outputFileUri;
            cropType = intentExtra.cropValue;
        }
    }

    /**
     * The result is negated by every caller and passed to the exporter as its record flag. Without
     * logo support it is true exactly when the AR watermark is disabled. With logo support it is
     * true for functionSource 2 and for any imageSource other than 2 or 3.
     */
    private boolean shouldRecordOutput() {
        if (!LogoHelper.canUseLogo()) {
            return !CameraSettings.arWatermarkEnabled.getValue();
        } else {
            return intentExtra.functionSource == 2
                    || (intentExtra.imageSource != 2
                    && intentExtra.imageSource != 3);
        }
    }

    /**
     * The first save is always allowed. After processedPictureSaved becomes true, another save is
     * allowed only if the preview controller reports a filter change since the last saved state.
     */
    private boolean canProceedSave(boolean isReplicable) {
        if (PictureData.getInstance().processedPictureSaved.value.booleanValue()) {
            boolean filterChange = processController != null && processController.hasFilterChanged();//保存过一次之后，滤镜变化就可以再保存
            return filterChange;
        } else {
            return true;
        }
    }

    /**
     * Prepares the cloud-effect inputs inside the progress dialog's task. It waits for both
     * preprocessing stages, makes sure the cache folder exists, requires valid processed and
     * original bitmaps, writes the original at quality 100, and runs the face size check on a copy
     * of the face data. It then posts message 118. If either bitmap is invalid, the task returns
     * before dismissDialog and before any message is posted.
     */
    private void saveCustomizedImage(final BaseActivity activity, final MTFaceData faceData) {
        MtprogressDialog dialog = new MtprogressDialog(activity, false) {
            @Override
            public void runTask() {
                processController.waitForPreProcessed();
                ImageTextExporter.waitForPreprocess();
                File jsonResultFile = new File(ZaldeMexPaths.cacheDir);
                if (!jsonResultFile.exists()) {
                    if (!jsonResultFile.mkdirs()) {
                        Logger2.warn("PictureSaveController", "create folder failed!");
                    }
                }

                NativeBitmap processed =
                        NativeBitmapPipeline.getOriginal().getBitmap("tag_image_original__processed");
                if (!BitmapUtil.isBitmapValid(processed)) {
                    return;
                }
                NativeBitmap nativeBitmap = NativeBitmapPipeline.getOriginal()
                        .getBitmap("tag_image_original");
                if (!BitmapUtil.isBitmapValid(nativeBitmap)) {
                    return;
                }
                MteImageLoader.saveImageToDisk(nativeBitmap, ZaldeMexPaths.originBitmapPath, 100);
                MTFaceData newFaceData = null;
                try {
                    // FaceCropper receives a cloned copy, so the detector's own face data is left
                    // as it was; a failed clone leaves it null.
                    newFaceData = faceData == null ? null : (MTFaceData) faceData.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                // Shared face state is reset before every check. The face limit is 1 when shutter
                // mode is 1 (front camera) and 2 otherwise.
                ZaldeMexConfig.FaceState.exifInfo = null;
                ZaldeMexConfig.FaceState.faceLimit =
                        CameraSettings.shutterModeSetting.getInt().intValue() != 1 ? 2 : 1;
                FaceCropper.checkMinSize(newFaceData, processed);
                dismissDialog();
                uiHandler.obtainMessage(118, Boolean.TRUE).sendToTarget();
            }
        };
        loadingDialog = dialog;
        dialog.show();
    }

    /**
     * Same flow as saveCustomizedImage, but only the processed bitmap is required, and it is
     * written to the cut-effect path instead of the original path.
     */
    private void saveOriginalImage(BaseActivity activity) {
        MtprogressDialog progressDialog = new MtprogressDialog(activity, false) {
            @Override
            public void runTask() {
                processController.waitForPreProcessed();
                ImageTextExporter.waitForPreprocess();

                File jsonResultFile = new File(ZaldeMexPaths.cacheDir);
                if (!jsonResultFile.exists()) {
                    if (!jsonResultFile.mkdirs()) {
                        Logger2.warn("PictureSaveController", "create folder failed!");
                    }
                }

                NativeBitmap nativeBitmap = NativeBitmapPipeline.getOriginal()
                        .getBitmap("tag_image_original__processed");
                if (!BitmapUtil.isBitmapValid(nativeBitmap)) {
                    return;
                }
                MteImageLoader.saveImageToDisk(nativeBitmap, ZaldeMexPaths.cutEffectBitmapPath, 100);
                dismissDialog();
                uiHandler.obtainMessage(118, Boolean.TRUE).sendToTarget();
            }
        };
        loadingDialog = progressDialog;
        progressDialog.show();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Helper that runs publishSingleImage on the UI thread; used when publishing was deferred
     * behind pending post-processing.
     */
    private void publishAfterSave(String curPath, boolean isLaunchMine) {
        publishSingleImage(curPath, isLaunchMine);
    }

    /**
     * 涉及到UI的操作需要在主线程中执行
     */
    private void publishAfterSaveOnUi(String curPath, boolean isLaunchMine) {
        securelyRunOnUiThread(() -> {
            publishAfterSave(curPath, isLaunchMine);
        });
    }


    private void saveDefault() {
        this.saveCurrentPicture(true);
    }

    /**
     * Deferred form of a bottom-bar save; saveDefault always passes finished as true.
     */
    private void saveOnUiThread() {
        securelyRunOnUiThread(() -> {
            saveDefault();
        });
    }


    /**
     * params is null when the call comes from applyLogoAndSave, and is the shared callbackParams
     * map when it comes from a processed export.
     */
    public interface ResultCallback {

        void onResult(HashMap<String, String> params, String path);
    }

    /**
     * The logo comes from the preview's current selection, or from a newly created default when
     * there is none. It is applied only when its id is above -1. If applyLogo returns null, the
     * bitmap is saved without a logo. Location EXIF is attempted after the JPEG write whatever the
     * result, and the callback runs only on success.
     */
    private void applyLogoAndSave(Bitmap bitmap, boolean needLogo, String path, ResultCallback callback) {
        if (bitmap == null) {
            return;
        }
        if (needLogo) {
            LogoEntity logoEntity = LogoPreviewController.getCurrentLogo();
            if (logoEntity == null) {
                logoEntity = LogoHelper.createDefaultLogo(BaseApplication.getApplication());
            }
            Bitmap logoBmp = null;
            if (logoEntity != null && logoEntity.getId() > -1L) {
                logoBmp = LogoHelper.applyLogo(logoEntity, bitmap, false);
            }
            if (logoBmp != null) {
                bitmap = logoBmp;
            }
        }
        boolean isSuccess = BitmapUtils.saveBitmap(bitmap, path, Bitmap.CompressFormat.JPEG);
        writeLocationExif(path);
        if (isSuccess) {
            callback.onResult(null, path);
        }
    }

    private void markPublishDone(HashMap parameters, String path) {
        publishDone = true;
    }

    /**
     * Runs on a background thread from publishSingleImage. Any exception is logged and leaves
     * resultPath unchanged.
     */
    private void publishConfirm(String curPath, boolean isLaunchMine) {
        try {
            if (!publishDone) {
                boolean needFilter = !intentExtra.hueEffectLocked;
                resultPath = saveProcessedImage(curPath, isLaunchMine, needFilter, this::markPublishDone);
            }
        } catch (Exception e) {
            Logger2.error("PictureSaveController", "publishConfirm e = " + e);
        }
    }

    /**
     * Same UI-thread handoff as runSaveOnUi, but for the plain original-image save used by
     * LITTLE_PROGRAM_PURPOSE.
     */
    private void saveOriginalOnUi() {
        final BaseActivity activity = (BaseActivity) (this.getSecureContextForUI());
        if (activity == null) {
            return;
        }
        securelyRunOnUiThread(() -> {
            saveOriginalImage(activity);
        });
    }

    private void reportAlbumSave(PhotoInfoBean photoInfoBean) {
        HashMap<String, String> infoMap = new HashMap<>();
        // Photos opened from the picker are labelled "使用同款" as their source; all others use the
        // camera label.
        if (photoInfoBean.isFromPicker) {
            infoMap.put("来源", "使用同款");
        } else {
            infoMap.put("来源", "相机");
        }
        boolean isOriginal = photoInfoBean.filterMaterialId == 0L
                || photoInfoBean.filterMaterialId == 2007601000L;
        infoMap.put("滤镜", isOriginal ?
                "原图" : String.valueOf(photoInfoBean.filterMaterialId));
        infoMap.put("滤镜包", isOriginal ?
                "原图" : String.valueOf(photoInfoBean.filterSubCategoryId));
        // For album imports without a filter, neither slider value is reported, and the beauty
        // slider is reported only on the main version.
        if (!isOriginal) {
            if (AppConfig.isMainVersion()) {
                infoMap.put("美颜滑杆值", "" + photoInfoBean.skinCareLevel);
            }
            infoMap.put("滤镜滑竿值", String.valueOf(photoInfoBean.filterAlpha));
        }
        switch (PictureData.getInstance().postFaceGender.value) {
            case MALE:
                infoMap.put("性别", "男");
                break;
            case FEMALE:
                infoMap.put("性别", "女");
                break;
            default:
                infoMap.put("性别", "未知");
                break;
        }
        infoMap.put("美颜档案", BeautyFileManager.getInstance().isAvailable() ? "开" : "关");
        infoMap.put("智能美型", photoInfoBean.beautyShapeEnable ? "开" : "关");
        infoMap.put("祛斑祛痘", photoInfoBean.beautyAntiAcneEnable ? "开" : "关");
        infoMap.put("水印类型", LogoHelper.getLogoSource());
        infoMap.put("是否使用编辑",
                   MultiPictureSaveController.isEdited(photoInfoBean, false, false) ? "是" : "否");
        EventReporter.onEvent("camera_albumsave",
                              infoMap);
    }

    /**
     * Adds GPS EXIF only when the file has none yet, using only the cached location, so no
     * location lookup starts here. The timestamp uses the EXIF colon-separated date format in the
     * device's default time zone.
     */
    private void writeLocationExif(String path) {
        if (LocationExifUtils.hasExifLocation(path)) {
            return;
        }
        GeoBean geoBean = LocationManager2.getInstance().getCachedLocation();
        if (geoBean != null) {
            SimpleDateFormat exifFmt2 = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            String date2 = exifFmt2.format(new Date());
            LocationExifUtils.LocationExifBean locationExifBean = new LocationExifUtils.LocationExifBean(LocationExifUtils.formatCoordinate(geoBean
                                                                                                                            .getLatitude()),
                                                                                                         LocationExifUtils.formatCoordinate(
                                                                                                                         geoBean
                                                                                                                                 .getLongitude()),
                                                                                                         date2);
            LocationExifUtils.writeLocationToImage(path, locationExifBean);
            LocationExifUtils.logLocation(locationExifBean, "相机拍照保存成功");
        }
    }

    private void saveToExternalCache() {
        final BaseActivity activity = (BaseActivity) (getSecureContextForUI());
        if (activity == null) {
            return;
        }
        final File cacheDir = activity.getExternalCacheDir();
        // Without an external cache directory, the screen shows a storage toast, returns
        // RESULT_CANCELED and finishes.
        if (cacheDir == null) {
            activity.toastOnUIThread(ResourceUtils.getResources().getString(R.string.storage_no_enough));
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        } else {
            MtprogressDialog dialog = new MtprogressDialog(activity, false) {
                @Override
                public void runTask() {
                    // Exports to one fixed temp file that each save overwrites. Because showTip is
                    // false and needMt is false, no EXIF is written, processedPictureSaved is not
                    // set, and there is no callback.
                    saveProcessedImageFull(cacheDir + "/mtxx_album_take_photo_temp.jpg", false,
                                           !intentExtra.hueEffectLocked, false, false, null);
                    dismissDialog();
                    uiHandler.obtainMessage(118, Boolean.TRUE).sendToTarget();
                }
            };
            loadingDialog = dialog;
            dialog.show();
        }
    }

    private void initViews() {
        View whiteBgDefender = findViewById(R.id.white_bg_defender);
        if (lightTheme) {
            whiteBgDefender.setVisibility(View.VISIBLE);
        }
        View btnShare = findViewById(R.id.btn_share);
        if (btnShare != null) {
            btnShare
                    .setBackgroundResource(
                            lightTheme ? R.drawable.meitu_camera__picture_share_light : R.drawable.meitu_camera__picture_share_dark);
            btnShare.setOnClickListener(this);
        }

        TextView tvShare = (TextView) findViewById(R.id.tv_share);
        if (tvShare != null) {
            tvShare.setTextColor(lightTheme ? Color.WHITE : colorGrey);
        }

        TextView tvSave = (TextView) findViewById(R.id.tv_save);
        if (tvSave != null) {
            tvSave.setTextColor(lightTheme ? Color.WHITE : colorRed);
        }

        View btnSave = findViewById(R.id.btn_save);
        if (btnSave != null) {
            btnSave.setBackgroundResource(lightTheme ? R.drawable.meitu_camera__picture_confirm_white : R.drawable.meitu_camera__picture_confirm_light);
            btnSave.setOnClickListener(this);
        }

        View rlSave = findViewById(R.id.rl_save);
        // The save bar gets true as its last argument only when both community publishing and SNS
        // sharing are switched off.
        saveBar = new PictureSaveTextController(getActivity(),
                                                new WrappedUi("ActivityPicturePostProcess").wrapUi(rlSave, true),
                                                cameraConfig.isFeatureOff(CameraFeature.PUBLISH_PHOTO_TO_COMMUNITY)
                                                        && cameraConfig.isFeatureOff(CameraFeature.SHARE_PHOTO_TO_SNS));

        View btnPublish = findViewById(R.id.btn_publish);
        if (btnPublish != null) {
            btnPublish.setBackgroundResource(R.drawable.meitu_camera__picture_publish_red);
            btnPublish.setOnClickListener(this);
        }

        TextView tvPublish = (TextView) findViewById(R.id.tv_publish);
        if (tvPublish != null) {
            tvPublish.setTextColor(lightTheme ? Color.WHITE : colorRed);
            // A non-empty label from the community share-button style replaces the default publish
            // text.
            final InitBean.SaveAndShareButtonStyle shareButtonStyle = CommunityLauncher.getShareButtonStyle();
            if (shareButtonStyle != null) {
                final String written = shareButtonStyle.getWritten();
                if (!TextUtils.isEmpty(written)) {
                    tvPublish.setText(written);
                }
            }
        }

        View btnDiscard = findViewById(R.id.btn_discard);
        if (btnDiscard != null) {
            btnDiscard.setBackgroundResource(lightTheme ? R.drawable.meitu_camera__picture_cancel_light : R.drawable.meitu_camera__picture_cancel_dark);
        }

        TextView tvReturn = (TextView) findViewById(R.id.tv_return);
        if (tvReturn != null) {
            tvReturn.setTextColor(lightTheme ? Color.WHITE : colorGrey);
        }
    }

    /**
     * The storage directory is created before the file name is appended, so the auto-save target
     * can be written.
     */
    private void saveWithDefaultPath() {
        String path = PhotoSizeConfig.getStoragePath();
        StoragePaths.ensureDirectory(path);
        path += ImageUtils.makeOriginalFileName();
        autoSaveIfAllowed(path);
    }

    private void autoSaveIfAllowed(String path) {
        //自动保存原图的条件
        boolean needAutoSaveOriginImage =
                autoSaveEnabled
                        && !cameraConfig.isFeatureOn(CameraFeature.PHOTO_FOR_EXTERNAL_PURPOSE)
                        && !saved
                        && CameraSettings.saveOriginalPicture.getValue()
                        && !fromAlbum
                        && !processing
                        && (PictureData.getInstance().galtaRenApplied.value == null
                        || PictureData.getInstance().galtaRenApplied.value.isWildMaterial)
                        && !intentExtra.hueEffectLocked;
        if (needAutoSaveOriginImage) {
            saveOriginalToPath(path, true);
        }
    }

    private void saveOriginalToPath(String path, boolean showTip) {
        // Blocks the calling thread on the shared preprocessing lock until the original has been
        // preprocessed. If the wait is interrupted, the method returns without saving.
        synchronized (PicturePreProcessController.preProcessLock) {
            if (!PictureData.getInstance().originalPreProcessed.value.booleanValue()) {
                //未完成预处理，则继续等待
                try {
                    PicturePreProcessController.preProcessLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
        try {
            // Setting processing during the write makes any concurrent saveProcessedImageFull call
            // return null instead of exporting.
            processing = true;
            NativeBitmapPipeline.getOriginal()
                    .selectBitmap("tag_image_original")
                    .saveToDisk(path, showTip);
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            processing = false;
        }
    }

    /**
     * Delivers the image to an external caller in one of three ways. With no crop type and an
     * output URI, it exports to a temp file and copies it into that URI. With no crop type and no
     * URI, it inserts a media entry and returns a shareable URI with result code 101. With a crop
     * type, it exports to the private "crop-temp" file and starts the system crop activity with
     * request code 17.
     */
    private void returnResultIntent() {
        final Activity activity = (Activity) (getSecureContextForUI());
        if (activity == null) {
            return;
        }
        if (cropType == null) {
            String filename = ImageUtils.makeShareFileName();//获得文件名
            Intent intent = new Intent();
            if (outputUri != null) {
                String targetPath;
                targetPath = ImageUtils.getTempFilePath();
                boolean exported = this.saveProcessedImage(targetPath, false, !intentExtra.hueEffectLocked, null) != null;
                try {
                    if (exported) {
                        ImageSaver.saveBitmapToUri(targetPath, outputUri);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    exported = false;
                }
                // A failed export or copy sets RESULT_CANCELED and still posts 116, so the screen
                // is told to leave the save state.
                if (!exported) {
                    activity.setResult(Activity.RESULT_CANCELED);
                    uiHandler.obtainMessage(116, Boolean.TRUE).sendToTarget();
                    return;
                }
                intent.setType("image/jpeg");
            } else {
                String path = StoragePaths.appDir + File.separator + filename;
                outputUri = ImageSaver.insertImage(filename, path);
                Uri uri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    uri = FileProvider
                            .getUriForFile(BaseApplication.getApplication(), BaseApplication.getApplication().getPackageName() + ".fileProvider",
                                           new File(path));
                } else {
                    uri = Uri.parse("file://" + path);
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setDataAndType(outputUri, "image/jpeg");
            }

            activity.setResult(101, intent);
            Bundle bundle = new Bundle();
            // The finish flag in the bundle goes with message 116, so the receiver can close the
            // activity after this result.
            bundle.putBoolean("msg_extra_finish_activity_after_process", true);
            Message message = new Message();
            message.setData(bundle);
            message.what = 116;
            message.obj = Boolean.TRUE;
            uiHandler.sendMessage(message);
        } else {
            final Intent intent = new Intent("com.android.camera.action.CROP"); //交给第三方图片处理软件处理 剪切图片
            Uri sourceUri = null;
            try {
                File jpgFile = activity.getFileStreamPath("crop-temp");//获得文件流
                if (jpgFile != null) {
                    if (jpgFile.exists()) {
                        // Any stale crop file is deleted first; a failed delete is only logged,
                        // and the export then overwrites the file.
                        boolean success = jpgFile.delete();
                        if (!success) {
                            Logger2.error("PictureSaveController", "file delete unsuccessfully");
                        }

                    }

                    this.saveProcessedImage(jpgFile.getAbsolutePath(), false, !intentExtra.hueEffectLocked, null);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        sourceUri = FileProvider
                                .getUriForFile(BaseApplication.getApplication(), BaseApplication.getApplication().getPackageName() + ".fileProvider",
                                               jpgFile);
                    } else {
                        sourceUri = Uri.fromFile(jpgFile);// 设置路径
                    }
                }
            } catch (Exception e) {
                uiHandler.obtainMessage(116, Boolean.TRUE).sendToTarget();
                return;
            }
            Bundle bundle = new Bundle();
            if (cropType.equals("circle")) {
                bundle.putString("circleCrop", "true");
            }
            // Without an output URI, the crop activity is asked to return the image data in its
            // result instead of writing a file.
            if (outputUri != null) {
                bundle.putParcelable(MediaStore.EXTRA_OUTPUT, outputUri);
            } else {
                bundle.putBoolean("return-data", true);
            }
            intent.setData(sourceUri);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, 17);
        }
    }

    /**
     * Standard processed save: it always exports with needMt true and not as a publish.
     */
    private String saveProcessedImage(@NonNull String path, boolean showTip, boolean needFilter, @Nullable ResultCallback resultCallback) {
        return saveProcessedImageFull(path, showTip, needFilter, false, true, resultCallback);
    }

    /**
     * Exports the processed picture to path and returns path on success, or null when busy, when
     * no preview controller is set, or when the export fails. The synchronized check-and-set of
     * processing lets only one export run at a time, and the finally block always clears it again.
     * For user-facing saves (showTip), it also builds and writes EXIF and location, then marks the
     * picture as saved.
     */
    private String saveProcessedImageFull(@NonNull String path, boolean showTip, boolean needFilter, boolean isPublish,
                                          boolean needMt, @Nullable ResultCallback resultCallback) {
        synchronized (this) {
            if (processing || processController == null) {
                return null;
            }
            processing = true;
        }

        try {
            // Album imports are reported as camera_albumsave before the export starts, even if the
            // export later fails.
            PhotoInfoBean photoInfoBean = ((ActivityPicturePostProcess) getActivity()).getCurrentPhotoInfo();
            if (photoInfoBean != null) {
                reportAlbumSave(photoInfoBean);
            }

            processController.waitForPreProcessed();
            boolean success;
            MTExifUserCommentManager exifInfo = null;
            boolean infoNull = false;
            try {
                processing = true;

                // EXIF is prepared only for user-facing saves; temp, crop and publish exports skip
                // it.
                if (showTip) {
                    exifInfo = buildExifManager();
                    infoNull = exifInfo == null;
                }
                // When needFilter is false (hue effect locked), the sticker export is used;
                // otherwise the original export. autoRecord is true only when EXIF was wanted but
                // came back null, and a publish always forces it false.
                if (!needFilter) {
                    boolean recordOriginal = !shouldRecordOutput();
                    boolean autoRecord = false;
                    if (infoNull) {
                        autoRecord = true;
                    }

                    if (isPublish) {
                        autoRecord = false;
                    }
                    success = ImageTextExporter
                            .exportWithSticker(null, needMt, recordOriginal, path,
                                               null, null,
                                               autoRecord, -1, cropArea, null, null);
                } else {//export origin(no sticker)
                    boolean recordWatermarkOrSticker = !shouldRecordOutput();

                    boolean autoRecord = false;
                    if (infoNull) {
                        autoRecord = true;
                    }
                    if (isPublish) {
                        autoRecord = false;
                    }
                    success = ImageTextExporter
                            .exportOriginal(null, needMt,
                                            recordWatermarkOrSticker, path,
                                            autoRecord, -1,
                                            cropArea, null,
                                            null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            try {
                if (success) {
                    if (resultCallback != null) {
                        callbackParams.clear();
                        resultCallback.onResult(callbackParams, path);
                    }

                    //add exif information to the exported file.
                    if (exifInfo != null) {
                        try {
                            // A short pause before the EXIF rewrite, which reads and writes the
                            // same file in place; any failure is logged and the save still counts
                            // as successful.
                            Thread.sleep(100);
                            MTExifUserCommentManager.addExifInfoInImage(exifInfo, path, path);
                            writeLocationExif(path);
                        } catch (Throwable e) {
                            Logger2.printThrowable("PictureSaveController", e);
                        }
                    }

                    // After an EXIF rewrite, cached image data for this path is dropped so that
                    // later reads load the rewritten file.
                    if (showTip && !infoNull) {
                        ImageUtils.deleteImageCache(path, BaseApplication.getApplication());
                    }
                } else {
                    // A null return tells callers such as returnResultIntent and saveAndFinish
                    // that the export failed.
                    path = null;
                }
                // A successful user-facing save sets processedPictureSaved, after which canProceedSave
                // refuses further saves until the filter changes.
                if (showTip && success) {
                    PictureData.getInstance().processedPictureSaved.value = Boolean.TRUE;
                }
                return path;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return path;
        } finally {
            processing = false;
        }
    }

    /**
     * If canProceedSave allows it, the filter state is recorded and the picture is exported inside
     * a progress dialog: to the external caller, or into the album with a new JPEG name. When
     * nothing changed since the last save, only the saved tip is shown. When finishing, both
     * bitmap pipelines are recycled and the activity closes after 450 ms.
     */
    private void saveAndFinish(boolean finished) {
        final Activity activity = (Activity) (getSecureContextForUI());
        if (activity == null) {
            return;
        }
        boolean shouldReplicate = canProceedSave(true);
        if (shouldReplicate) {
            if (processController != null) {
                // The current filter state is recorded before exporting, so that hasFilterChanged
                // is measured against this save.
                processController.saveFilterState();
            }

            if (cameraConfig.isFeatureOn(CameraFeature.PHOTO_FOR_EXTERNAL_PURPOSE)) {
                MtprogressDialog dialog;
                dialog = new MtprogressDialog(activity, false) {
                    @Override
                    public void runTask() {
                        returnResultIntent();
                        dismissDialog();
                    }
                };
                loadingDialog = dialog;
                dialog.show();
            } else {
                MtprogressDialog dialog = new MtprogressDialog(activity, false) {
                    @Override
                    public void runTask() {
                        HashMap<String, String> infoMap = new HashMap<>();
                        // Statistics are collected before the export, so they reflect the settings
                        // at click time.
                        reportPhotoStats(infoMap, false);
                        resultPath = saveProcessedImage(PhotoSizeConfig.getStoragePath()
                                                                + ImageUtils.makeJpgFileName(),
                                                        true, !intentExtra.hueEffectLocked, (map, savedPath) -> {
                                });
                        Message message = uiHandler.obtainMessage(116, Boolean.TRUE);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("msg_extra_finish_activity_after_process", finished);
                        message.setData(bundle);
                        // On success, the dialog itself travels as the message object and stays
                        // open until message 116 is handled, one second later. On failure, it is
                        // dismissed at once, but 116 is still sent.
                        if (!TextUtils.isEmpty(resultPath)) {
                            message.obj = this;
                            activity.runOnUiThread(() -> {
                                if (tipController != null) {
                                    tipController.showResource(R.string.meitu_camera__pic_saved_to_album, 900L);
                                    if (finished) {
                                        // Finishing clears the remembered logo selection, so the
                                        // next session starts without it.
                                        LogoPreviewController.lastSelectedLogo = null;
                                    }
                                }
                            });
                        } else {
                            this.dismissDialog();
                        }

                        uiHandler.sendMessageDelayed(message, 1000L);
                    }
                };
                loadingDialog = dialog;
                dialog.show();
            }
        } else {
            if (tipController != null) {
                tipController.showResource(R.string.meitu_camera__pic_saved_to_album, 900L);
            }

            if (finished) {
                // Both bitmap pipelines are released before the delayed finish; nothing in this
                // controller may read them after this point.
                NativeBitmapPipeline.getPreview().recycleAll();
                NativeBitmapPipeline.getOriginal().recycleAll();

                Handler handler = getUiHandler();
                if (handler != null) {
                    handler.postDelayed(() -> activity.finish(), 450L);
                }
            }
        }
    }

    /**
     * Same gate and export as saveAndFinish, but the album branch always ends with message 119
     * instead of 116, with no delay. When nothing has changed since the last save, 119 is posted
     * at once without exporting.
     */
    private void shareAndSave() {
        final Activity activity = (Activity) (getSecureContextForUI());
        if (activity == null) {
            return;
        }
        boolean candidate = canProceedSave(true);
        if (candidate) {
            if (processController != null) {
                processController.saveFilterState();
            }
            if (cameraConfig.isFeatureOn(CameraFeature.PHOTO_FOR_EXTERNAL_PURPOSE)) {
                MtprogressDialog dialog;
                dialog = new MtprogressDialog(activity, false) {
                    @Override
                    public void runTask() {
                        returnResultIntent();
                        dismissDialog();
                    }
                };
                loadingDialog = dialog;
                dialog.show();
            } else {
                MtprogressDialog dialog = new MtprogressDialog(activity, false) {
                    @Override
                    public void runTask() {
                        HashMap<String, String> params = new HashMap<>();
                        reportPhotoStats(params, false);
                        resultPath = saveProcessedImage(PhotoSizeConfig.getStoragePath() + ImageUtils.makeJpgFileName(), true,
                                                        !intentExtra.hueEffectLocked,
                                                        (map, savedPath) -> {
                                                        });
                        dismissDialog();
                        uiHandler.obtainMessage(119, Boolean.TRUE).sendToTarget();
                    }
                };
                loadingDialog = dialog;
                dialog.show();
            }
        } else {
            uiHandler.obtainMessage(119, Boolean.TRUE).sendToTarget();
        }
    }

    /**
     * 发布到社区
     *
     * @param curPath 保存文件的当前路径
     */
    private void publishSingleImage(String curPath, boolean isLaunchMine) {
        // The publish fragment is shown before the export starts, and the export then runs on a
        // background thread through publishConfirm.
        EventReporter.onEvent("camera_postclick", "发布形式", "单图");
        ActivityPicturePostProcess activity = (ActivityPicturePostProcess) getActivity();
        if (activity == null) {
            return;
        }
        activity.showPublishFragment();
        final String pathWrapper = curPath;
        final boolean isLaunchPrivacyDialogWrapper = isLaunchMine;
        BackgroundExecutor.execute(() -> {
            publishConfirm(pathWrapper, isLaunchPrivacyDialogWrapper);
        });
    }

    /**
     * Adds share-text extras for three services. A topic scheme from the advanced filter comes
     * first, then from a non-wild sticker. A filter or default topic string is used when no scheme
     * is found. When a scheme exists, it is parsed into per-service texts; a sticker without a
     * scheme gets the default sticker topic.
     */
    Intent attachShareTopicExtras(Intent intent) {
        final CameraSticker cameraSticker = PictureData.getInstance().galtaRenApplied.value;
        final CameraSticker selectedFilter = PictureData.getInstance().explicitlySelectedAdvancedFilter.value;
        String topicScheme = null;
        String nonWildShareTopic = null;
        if (selectedFilter != null) {
            topicScheme = selectedFilter.getTopicScheme();
            if (TextUtils.isEmpty(topicScheme) && cameraSticker != null && !cameraSticker.isWildMaterial) {
                topicScheme = cameraSticker.getTopicScheme();
            }
            nonWildShareTopic = ResourceUtils.getResources().getString(R.string.meitu_camera__default_filter_topic);
        } else if (cameraSticker != null && !cameraSticker.isWildMaterial) {
            topicScheme = cameraSticker.getTopicScheme();
            if (TextUtils.isEmpty(topicScheme)) {
                nonWildShareTopic = ResourceUtils.getResources().getString(R.string.meitu_camera__default_sticker_topic);
            }
        } else {
            nonWildShareTopic = ResourceUtils.getResources().getString(R.string.meitu_camera__default_filter_topic);
        }

        if (!TextUtils.isEmpty(topicScheme)) {
            final TopicEntity parseShareTopicEntity = new TopicEntity().processTopicScheme(topicScheme);
            intent.putExtra("extra_material_share_text_for_qzone",
                            parseShareTopicEntity.getTopicQzone());
            intent.putExtra("extra_material_share_text_for_weibo",
                            parseShareTopicEntity.getTopicSina());
            intent.putExtra("extra_material_share_text_for_meipai",
                            parseShareTopicEntity.getTopicMeipai());
        } else if (!TextUtils.isEmpty(nonWildShareTopic)) {
            intent.putExtra("extra_material_share_text_for_qzone", nonWildShareTopic);
            intent.putExtra("extra_material_share_text_for_weibo", nonWildShareTopic);
            intent.putExtra("extra_material_share_text_for_meipai", nonWildShareTopic);
        }
        return intent;
    }

    /**
     * Path of the last successful processed export, or null if no export has succeeded yet or the
     * last attempt failed.
     */
    @Nullable
    public String getResultPath() {
        return resultPath;
    }

    public boolean isProcessing() {
        return processing;
    }

    /**
     * Picks the save route by feature, in this order: LITTLE_PROGRAM_PURPOSE and
     * CLOUD_FILTER_PURPOSE first run face detection on the original bitmap, then INTERNAL goes to
     * the external cache, and any other case goes to the album. Only the default route also
     * attempts the automatic save of the original.
     */
    public void saveCurrentPicture(boolean finished) {
        if (cameraConfig.isFeatureOn(CameraFeature.LITTLE_PROGRAM_PURPOSE)) {
            final BaseActivity activity = (BaseActivity) (getSecureContextForUI());
            if (activity == null) {
                return;
            }
            if (littleProgramHelper == null) {
                littleProgramHelper = new PlainImageChecker(activity);
            }
            NativeBitmap cloudBitmap =
                    NativeBitmapPipeline.getOriginal().getBitmap("tag_image_original");
            littleProgramHelper.processImage(cloudBitmap, new FaceDetectCallback() {
                @Override
                public void onFaceDetected(NativeBitmap bmp, MTFaceData faceData) {
                    // Once a face is detected, only the processed image is written for the
                    // little-program flow; the detected face data is not used.
                    saveOriginalOnUi();
                }

                @Override
                public void cancel() {
                }
            });
        } else if (cameraConfig.isFeatureOn(CameraFeature.CLOUD_FILTER_PURPOSE)) {
            EventReporter.onEvent("album_picenter", "云特效", "拍照进入");
            final BaseActivity activity = (BaseActivity) (getSecureContextForUI());
            if (activity == null) {
                return;
            }
            if (zaldeMexHelper == null) {
                zaldeMexHelper = new ZaldeMexFaceChecker(activity);
            }
            NativeBitmap cloudBitmap =
                    NativeBitmapPipeline.getOriginal().getBitmap("tag_image_original");
            zaldeMexHelper.processImage(cloudBitmap, new FaceDetectCallback() {
                @Override
                public void onFaceDetected(NativeBitmap bmp, MTFaceData faceData) {
                    runSaveOnUi(faceData);
                }

                @Override
                public void cancel() {
                }
            });
        } else if (cameraConfig.isFeatureOn(CameraFeature.PHOTO_FOR_INTERNAL_PURPOSE)) {
            saveToExternalCache();
        } else {
            saveWithDefaultPath();
            saveAndFinish(finished);
        }
    }

    public void publishToSocial(boolean isLaunchMine) {
        // Clears the remembered AR selection before publishing, whatever the trigger.
        CameraSettings.lastArId.reset();
        CameraSettings.lastTabArId.reset();

        /***  本地相机社区发布统计 ***/
        {
            // Only a publish launched by the user sends the full statistics report.
            if (isLaunchMine) {
                reportFullStats();
            }

            JsonObject jsonObject = new JsonObject();
            // The feed push event uses 6 for album imports and 5 for camera shots, always with one
            // image.
            jsonObject.addProperty("from", Integer.valueOf(fromAlbum ? 6 : 5));
            jsonObject.addProperty("feed_num", Integer.valueOf(1));
            StatisticsManager.getInstance().onEvent("feed/push_social", jsonObject);

            ActivityPicturePostProcess activityPicturePostProcess = (ActivityPicturePostProcess) this.getActivity();
            if (null != activityPicturePostProcess) {
                Intent intent = activityPicturePostProcess.getIntent();
                if (null != intent) {
                    String fromWhichPage
                            = intent.getStringExtra(ActivityPicturePostProcess.EXTRA_FROM_WHICH_PAGE);
                    if (!TextUtils.isEmpty(fromWhichPage) && ActivityPicturePostProcess.FROM_SHARE_PAGE.equals(fromWhichPage)) {
                        FeedEventReporter.reportSharePublishClickCount(1);
                    }
                }
            }
        }

        UIControllerManager uiControllerManager = getUIControllerManager();
        if (uiControllerManager == null) {
            return;
        }
        PicturePreviewController controller = (PicturePreviewController) uiControllerManager
                .findControllerByTag(PicturePreviewController.class.getName());
        if (controller == null) {
            return;
        }

        String storagePath;
        // A user publish saves a new album file, while other publishes reuse one cache file that
        // each call overwrites.
        if (isLaunchMine) {
            storagePath = PhotoSizeConfig.getStoragePath() + ImageUtils.makeJpgFileName();
        } else {
            storagePath = StorageUtil.getCacheDirectory(BaseApplication.getApplication())
                    + File.separator + "publishCacheImage.jpg";
        }
        final String path = storagePath;

        // While post-processing is still pending, the publish is queued through the central
        // controller and runs on the UI thread later.
        if (controller.isPostProcessPending()) {
            getCentralController().runOnUi(() -> publishAfterSaveOnUi(path, isLaunchMine));
        } else {
            publishSingleImage(path, isLaunchMine);
        }
    }

    public void reportFullStats() {
        HashMap<String, String> params = new HashMap<>();
        reportPhotoStats(params, true);
    }

    /**
     * Exits quietly when the controller manager or the preview controller is missing. When
     * post-processing is pending, the save is deferred.
     */
    public void saveFromBottomBar(boolean finished) {
        UIControllerManager uiControllerManager = getUIControllerManager();
        if (uiControllerManager == null) {
            return;
        }
        PicturePreviewController controller = (PicturePreviewController) uiControllerManager
                .findControllerByTag(PicturePreviewController.class.getName());
        if (controller == null) {
            return;
        }
        if (controller.isPostProcessPending()) {
            getCentralController().runOnUi(() -> saveOnUiThread());
        } else {
            this.saveCurrentPicture(finished);
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_save) {
            EditDetailReporter.getInstance().report(false);
            // Trigger 10 keeps the remembered AR ids on save; every other trigger clears them.
            int trigger = cameraConfig.getNonNullControl(CameraOptions.trigger).intValue();
            if (trigger != 10) {
                CameraSettings.lastArId.reset();
                CameraSettings.lastTabArId.reset();
            }
            EventReporter.onEvent("camera_confirmsaveclick", "分类", "单图");
            this.saveFromBottomBar(true);
        } else {
            if (i == R.id.btn_share) {
                EventReporter.onEvent("camera_shareclick");
                EditDetailReporter.getInstance().report(false);
                // Share first tries the automatic save of the original, then runs the processed
                // save, which ends with message 119.
                saveWithDefaultPath();
                shareAndSave();
            } else {
                if (i == R.id.btn_publish) {
                    // Publish clicks within 500 ms of the previous click are ignored.
                    if (BaseActivity.isWithinClickInterval(500L)) {
                        return;
                    }
                    EditDetailReporter.getInstance().report(false);
                    publishToSocial(true);
                }
            }
        }
    }

    /**
     * Synchronous album save on the calling thread. It returns null when another export is
     * running, when no preview controller is set, or when the export fails.
     */
    public String saveAndGetPath() {
        resultPath = saveProcessedImage(PhotoSizeConfig.getStoragePath() + ImageUtils.makeJpgFileName(),
                                        true, !intentExtra.hueEffectLocked,
                                        (map, savedPath) -> {
                                        });
        return resultPath;
    }

    public void saveCurrentBitmap(String path, final boolean needLogo, final ResultCallback resultCallback) {
        // Reads the preview bitmap before moving to the background thread. If it is null, the
        // callback is never called.
        Bitmap previewBitmap = processController.getPreviewBitmap();
        if (previewBitmap == null) {
            return;
        }
        BackgroundExecutor.execute(() -> applyLogoAndSave(previewBitmap, needLogo, path, resultCallback));
    }

    public void setProcessController(@NonNull PicturePreviewController controller) {
        this.processController = controller;
    }

    public void setTipController(@Nullable TipBar tipController) {
        this.tipController = tipController;
    }

    /** Closes the save progress dialog still showing, if any. */
    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismissDialog();
            loadingDialog = null;
        }
    }

    public void refreshSaveBar() {
        // The bar shows the saved state exactly when a new save would be refused, meaning a save
        // has happened and the filter has not changed since.
        saveBar.setSaved(!canProceedSave(false));
        saveBar.refreshSaveText();
    }
}
