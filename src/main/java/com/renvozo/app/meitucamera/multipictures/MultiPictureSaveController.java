/*
 * Drives the bottom action bar of a multi-picture post-processing screen and writes that screen's
 * pictures into the app save directory. The host activity fills the shared photoInfoList through
 * setPhotoInfoList, setImageInfos or restoreState. savePictures walks that list, picks a branch
 * from each bean's path suffixes, reports analytics, and passes each file to applyLogoAndCopy,
 * which exports a logo copy or makes a plain copy. restorePublishedPaths and restorePickerPaths
 * move publish-temp files back into the temp directory, and the two delete methods remove temp
 * files by suffix on a worker thread. Clicks are forwarded to the attached
 * ActivityMultiPicturesPostProcess and reported under an event id chosen from the image source and
 * comeFrom.
 */
package com.renvozo.app.meitucamera.multipictures;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.renvozo.album2.logo.LogoEntity;
import com.renvozo.album2.multiPic.CutParams;
import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.ActivityMultiPicturesPostProcess;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.gdpr.RegionUtils;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.util.BeautyFileManager;
import com.renvozo.util.ChannelHolder;
import com.renvozo.util.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import camera.effect.PictureData;

import app.picture.preview.LogoPreviewController;

import app.material.feedback.TipBar;

import app.media.MediaScanner;

import app.file.FileUtils;

import com.renvozo.mtcpweb.util.PathUtils;

import analytics.AnalyticsUtil;

import logging.Logger2;

import logo2.LogoHelper;

/**
 * 功能：支持多张图片存储操作
 */

public class MultiPictureSaveController extends AbsUIController implements View.OnClickListener {

    /**
     * Shared text colour applied to every label found in initViews.
     */
    private static final    int             TEXT_COLOR          = Color.parseColor("#2c2e30");
    /**
     * Beans for all pictures on the screen; read and rewritten by savePictures, the restore and
     * delete helpers, and saveState, so it must be set before any of them runs.
     */
    private                 List<PhotoInfoBean>     photoInfoList;
    /**
     * Looked up by its class-name tag in the controller manager; stays null when the manager is
     * absent.
     */
    TipBar                  editController;
    /**
     * Read only by applyLogoAndCopy, where any value other than 1 turns on the preview flag for
     * the logo export; the default of 3 therefore exports with preview.
     */
    private                 int             saveMode            = 3;
    private                 boolean         chinaRegion         = RegionUtils.INSTANCE.isChina();
    /**
     * Hides the rl_save container when true; it must be assigned before initViews runs.
     */
    public                  boolean         saveHidden          = false;
    private                 PostProcessIntentExtra intentExtra;

    //KEY_COME_FROM标记，从哪个页面进入难多张编辑界面，用以区分埋点事件：区分是否在发布页
    private static final String KEY_COME_FROM = "KEY_COME_FROM";
    /**
     * Picks the analytics event family in onClick; values 5 and 6 route clicks to the release-page
     * event. It survives recreation through saveState and restoreState.
     */
    private int comeFrom;

    /**
     * The activity is cast to UIControllerManager, so it must implement that interface or
     * construction throws ClassCastException.
     */
    public MultiPictureSaveController(@NonNull Activity context,
                                      @NonNull WrappedUi ui,
                                      @NonNull CameraConfiguration conf,
                                      @NonNull PostProcessIntentExtra intentExtra,
                                      boolean saveHidden, int comeFrom) {
        super(context, (UIControllerManager) context, ui);
        // Assigned before initViews because initViews reads saveHidden to set rl_save visibility.
        this.saveHidden = saveHidden;
        initViews();
        UIControllerManager manager = getUIControllerManager();
        if (manager != null) {
            editController =
                    (TipBar) manager.findControllerByTag
                            (TipBar.class.getName());
        }
        this.intentExtra = intentExtra;
        this.comeFrom = comeFrom;
    }

    /**
     * Every click event carries the caller's key/value pair plus the channel under the source key;
     * capacity 4 fits the two entries without a resize.
     */
    private void reportClickEvent(String eventId,String key,String value) {
        HashMap<String,String> params = new HashMap<>(4);
        params.put(key,value);
        params.put("来源", ChannelHolder.getChannel());
        EventReporter.onEvent(eventId, params);
    }

    /**
     * Builds fresh beans whose processed path starts equal to the source path with no watermark
     * path, so savePictures treats them as unprocessed until an edit changes the path suffix. An
     * empty input gives an empty list.
     */
    public static ArrayList<PhotoInfoBean> toPhotoInfoList(@NonNull List<ImageInfo> imageInfoList) {
        ArrayList<PhotoInfoBean> photoInfoBeanList = new ArrayList<>();
        for (ImageInfo info : imageInfoList) {
            PhotoInfoBean photoInfo = new PhotoInfoBean();
            photoInfo.srcPath = info.getImagePath();
            photoInfo.processedPath = info.getImagePath();
            photoInfo.processedWithWatermarkPath = null;
            photoInfoBeanList.add(photoInfo);
        }
        return photoInfoBeanList;
    }

    /**
     * Each button gets its background and this controller as click listener, and each label gets
     * TEXT_COLOR; views missing from the layout are skipped through the null checks.
     */
    private void initViews() {
        View button;
        TextView tv;
        button = findViewById(R.id.btn_publish);
        if (button != null) {
            button.setBackgroundResource(R.drawable.meitu_camera__result_bottom_edit);
            button.setOnClickListener(this);
        }
        tv = (TextView) findViewById(R.id.tv_publish);
        if (tv != null) {
            tv.setTextColor(TEXT_COLOR);
        }
        button = findViewById(R.id.btn_discard);
        if (button != null) {
            button.setBackgroundResource(R.drawable.meitu_camera__result_bottom_filtter);
            button.setOnClickListener(this);
        }
        tv = (TextView) findViewById(R.id.tv_return);
        if (tv != null) {
            tv.setTextColor(TEXT_COLOR);
        }
        // Visibility comes from saveHidden, which the constructor assigns just before calling this
        // method.
        findViewById(R.id.rl_save).setVisibility(saveHidden ? View.GONE : View.VISIBLE);
        tv = (TextView) findViewById(R.id.tv_save);
        if (tv != null) {
            tv.setTextColor(TEXT_COLOR);
        }
        button = findViewById(R.id.btn_save);
        if (button != null) {
            button.setBackgroundResource(R.drawable.meitu_camera__result_bottom_tag);
            button.setOnClickListener(this);
        }
        tv = (TextView) findViewById(R.id.tv_word);
        if (tv != null) {
            tv.setTextColor(TEXT_COLOR);
        }
        button = findViewById(R.id.btn_word);
        if (button != null) {
            button.setBackgroundResource(R.drawable.meitu_camera__edit_text_icon);
            button.setOnClickListener(this);
        }
        tv = (TextView) findViewById(R.id.tv_sticker);
        if (tv != null) {
            tv.setTextColor(TEXT_COLOR);
        }
        button = findViewById(R.id.btn_sticker);
        if (button != null) {
            button.setBackgroundResource(R.drawable.meitu_camera__edit_sticker_icon);
            button.setOnClickListener(this);
        }
    }

    /**
     * 根据照片信息构建统计参数
     */
    @NonNull
    public static HashMap<String, String> buildStatParams(@NonNull PhotoInfoBean photoBean, int filterAlpha) {
        // Builds the statistics map from the bean's filter, adjustment and beauty fields; the
        // slider value comes from the filterAlpha argument, not from the bean.
        HashMap<String, String> params = new HashMap<>();
        //滤镜
        String filterId;
        String packId;
        long mMaterial_id = photoBean.filterMaterialId;
        long mFilterSubCategoryId = photoBean.filterSubCategoryId;
        // These two material ids are reported as the original image, for both the filter and the
        // pack; any other id is reported as the id and its sub-category id.
        if (mMaterial_id == 2007601000 || mMaterial_id == 0) {
            filterId = "原图";
            packId = "原图";
        } else {
            filterId = String.valueOf(mMaterial_id);
            packId = String.valueOf(mFilterSubCategoryId);
        }
        params.put("滤镜", filterId);
        params.put("滤镜包", packId);

        // Same test as isEdited(bean, false, false). Because && binds tighter than ||, the null
        // checks guard the cutParams and blurParams reads. Neutral values are 100 for most
        // sliders, 0 for dispersion, fade and sharpen, 50/50/30 for the three corrections.
        boolean useEdit = photoBean.light != 100
                || photoBean.contrast != 100
                || photoBean.saturation != 100
                || photoBean.temperature != 100
                || photoBean.dispersion != 0
                || photoBean.highLight != 100
                || photoBean.shadows != 100
                || photoBean.fade != 0
                || photoBean.vignette != 100
                || photoBean.sharpen != 0
                || photoBean.correctHorizontal != 50
                || photoBean.correctVertical != 50
                || photoBean.correctCentral != 30
                || photoBean.cutParams != null && CutParams.hasChanged(photoBean.cutParams)
                || photoBean.blurParams != null && photoBean.blurParams.type != 0;
        params.put("是否使用编辑",useEdit ? "是" : "否");

        String beautyLevelKey;
        int beautyLevel = photoBean.beautyLevel;
        if (beautyLevel == -1) {
            beautyLevelKey = null;
        } else {
            beautyLevelKey = String.valueOf((beautyLevel + 1));
        }
        //智能美型
        params.put("智能美型", photoBean.beautyShapeEnable ? "开" : "关");
        //祛斑祛痘
        params.put("祛斑祛痘", photoBean.beautyAntiAcneEnable ? "开" : "关");
        //美颜滑杆值
        params.put("美颜滑杆值", photoBean.skinCareLevel + "");
        //滤镜滑竿值
        params.put("滤镜滑竿值", filterAlpha + "");


        return params;
    }


    /**
     * 美颜或者滤镜或者编辑是否有做过修改操作
     */
    public static boolean isEdited(@NonNull PhotoInfoBean photoInfoBean, boolean isConsiderFilter,
            boolean isConsiderBeauty) {
        // Returns at the first field that differs from its neutral value, so checking order has no
        // effect on the result, only on cost.
        if (isConsiderFilter) {
            long materialId = photoInfoBean.filterMaterialId;
            // The two ids that buildStatParams reports as the original image count as no filter
            // here too.
            if (!(materialId == 2007601000 || materialId == 0)) {
                return true;
            }
        }
        if (photoInfoBean.light != 100) {
            return true;
        }
        if (photoInfoBean.contrast != 100) {
            return true;
        }
        if (photoInfoBean.saturation != 100) {
            return true;
        }
        if (photoInfoBean.temperature != 100) {
            return true;
        }
        if (photoInfoBean.dispersion != 0) {
            return true;
        }
        if (photoInfoBean.highLight != 100) {
            return true;
        }
        if (photoInfoBean.shadows != 100) {
            return true;
        }
        if (photoInfoBean.fade != 0) {
            return true;
        }
        if (photoInfoBean.vignette != 100) {
            return true;
        }
        if (photoInfoBean.sharpen != 0) {
            return true;
        }
        if (photoInfoBean.correctHorizontal != 50
                || photoInfoBean.correctVertical != 50
                || photoInfoBean.correctCentral != 30) {
            return true;
        }
        if (photoInfoBean.cutParams != null && CutParams.hasChanged(photoInfoBean.cutParams)) {
            return true;
        }
        if (photoInfoBean.blurParams != null && photoInfoBean.blurParams.type != 0) {
            return true;
        }
        // With beauty considered, the bean counts as edited if any one of these holds: beautyLevel
        // is not -1, shape is on, or anti-acne is on.
        if (isConsiderBeauty) {
            return !(photoInfoBean.beautyLevel == -1
                    && !photoInfoBean.beautyShapeEnable
                    && !photoInfoBean.beautyAntiAcneEnable);
        }
        return false;
    }

    /**
     * 美颜参数上报
     */
    private void reportConfirmEvent(PhotoInfoBean photoBean) {
        // Sends the camera_photoconfirm event. Unlike the album-save report, it adds the image
        // source from the intent extra, falls back to the preview face gender, and adds the face
        // count.
        HashMap<String, String> params = new HashMap<>();
        if (photoBean.isFromPicker) {
            params.put("来源", "使用同款");
        } else {
            params.put("来源", "相机");
        }
        // An imageSource of 2 is reported as camera and any other value as album import; onClick
        // uses the same test to set isFromCamera.
        if (getIntentExtra().imageSource == 2) {
            params.put("图片来源", "相机");
        } else {
            params.put("图片来源", "相册导入");
        }

        //滤镜
        String filterId;
        String packId;
        long mMaterial_id = photoBean.filterMaterialId;
        boolean isOriginImage = (mMaterial_id == 2007601000 || mMaterial_id == 0);
        if (isOriginImage) {
            filterId = "原图";
            packId = "原图";
        } else {
            filterId = String.valueOf(photoBean.filterMaterialId);
            packId = String.valueOf(photoBean.filterSubCategoryId);
        }
        params.put("滤镜", filterId);
        params.put("滤镜包", packId);
        // Both slider values are sent only when a filter is applied; original-image beans leave
        // those keys out.
        if (!isOriginImage) {
            params.put("美颜滑杆值", photoBean.skinCareLevel + "");
            params.put("滤镜滑竿值", photoBean.filterAlpha + "");
        }
        //性别
        if (photoBean.sex == FaceUtil.MTGender.MALE.id) {
            params.put("性别", "男");
        } else if (photoBean.sex == FaceUtil.MTGender.FEMALE.id) {
            params.put("性别", "女");
        } else {
            // When the bean's own sex matches neither id, the gender detected on the shared
            // PictureData preview is used; if that is also neither, it is reported as unknown.
            FaceUtil.MTGender realGender = PictureData.getInstance().previewFaceGender.value;
            if (realGender == FaceUtil.MTGender.MALE) {
                params.put("性别", "男");
            } else if (realGender == FaceUtil.MTGender.FEMALE) {
                params.put("性别", "女");
            } else {
                params.put("性别", "未知");
            }
        }
        //智能美型
        params.put("智能美型", photoBean.beautyShapeEnable ? "开" : "关");
        //祛斑祛痘
        params.put("祛斑祛痘", photoBean.beautyAntiAcneEnable ? "开" : "关");
        //是否使用编辑
        params.put("是否使用编辑", isEdited(photoBean, false, false) ? "是" : "否");
        //水印类型
        params.put("水印类型", LogoHelper.getLogoSource());
        //美颜档案
        params.put("美颜档案", BeautyFileManager.getInstance().isAvailable() ? "开" : "关");
        //人脸数
        MTFaceData faceData = PictureData.getInstance().faceData.value;
        // A null faceData counts as zero faces.
        String key = faceData == null ? "0" : faceData.getFaceCounts() + "";
        params.put("人脸数", key);

        EventReporter.onEvent("camera_photoconfirm", params);
    }


    /**
     * 保存图片参数上报
     */
    private void reportAlbumSaveEvent(PhotoInfoBean photoBean) {
        // Sends camera_albumsave with the same filter, beauty, edit, logo and beauty-profile keys
        // as the confirm report; an unmatched gender is reported as unknown with no preview
        // fallback.
        HashMap<String, String> params = new HashMap<>();
        if (photoBean.isFromPicker) {
            params.put("来源", "使用同款");
        } else {
            params.put("来源", "相机");
        }
        //滤镜
        String filterId;
        String packId;
        long mMaterial_id = photoBean.filterMaterialId;
        boolean isOriginImage = (mMaterial_id == 2007601000 || mMaterial_id == 0);
        if (isOriginImage) {
            filterId = "原图";
            packId = "原图";
        } else {
            filterId = String.valueOf(photoBean.filterMaterialId);
            packId = String.valueOf(photoBean.filterSubCategoryId);
        }
        params.put("滤镜", filterId);
        params.put("滤镜包", packId);
        if (!isOriginImage) {
            params.put("美颜滑杆值", photoBean.skinCareLevel + "");
            params.put("滤镜滑竿值", photoBean.filterAlpha + "");
        }
        //性别
        if (photoBean.sex == FaceUtil.MTGender.MALE.id) {
            params.put("性别", "男");
        } else if (photoBean.sex == FaceUtil.MTGender.FEMALE.id) {
            params.put("性别", "女");
        } else {
            params.put("性别", "未知");
        }
        //智能美型
        params.put("智能美型", photoBean.beautyShapeEnable ? "开" : "关");
        //祛斑祛痘
        params.put("祛斑祛痘", photoBean.beautyAntiAcneEnable ? "开" : "关");
        //是否使用编辑
        params.put("是否使用编辑", isEdited(photoBean, false, false) ? "是" : "否");
        //水印类型
        params.put("水印类型", LogoHelper.getLogoSource());
        //美颜档案
        params.put("美颜档案", BeautyFileManager.getInstance().isAvailable() ? "开" : "关");

        EventReporter.onEvent("camera_albumsave", params);
    }

    /**
     * Replaces the list outright; later calls to savePictures and the delete helpers act on this
     * list.
     */
    public void setPhotoInfoList(List<PhotoInfoBean> photoInfoList) {
        this.photoInfoList = photoInfoList;
    }

    public void setSaveMode(int saveMode) {
        this.saveMode = saveMode;
    }

    /**
     * Tries each bean in turn and returns true if at least one bean got through its branch without
     * an uncaught exception. A failed copy inside a branch is caught there, so that bean still
     * counts as saved. photoInfoList must be set first.
     */
    public boolean savePictures(boolean saveMethod2) {
        long s = System.currentTimeMillis();
        boolean isSaveSuc = false;
        for (int i = 0; i < photoInfoList.size(); ++i) {
            PhotoInfoBean bean = photoInfoList.get(i);
            // Cleared first so a bean that throws or is skipped keeps false; each branch that runs
            // to the end sets it back to true.
            bean.isSaveNewFile = false;
            try {
                // Branch one: a picker-processed file exists. It wins over the processedPath
                // branches even when processedPath also has a temp suffix.
                if (!TextUtils.isEmpty(bean.pickerProcessPath)) {
                    reportAlbumSaveEvent(bean);
                    // The confirm event goes out only when the list holds exactly one picture,
                    // while the album-save event goes out for each saved bean.
                    if (photoInfoList.size() == 1) {
                        reportConfirmEvent(bean);
                    }
                    String sourcePath = bean.pickerProcessPath;
                    // Example: .../a_mtxx_picker_processed_tmp.jpg becomes
                    // .../a_picker_processed.jpg as the target name.
                    String destPath = sourcePath.replace("_mtxx_picker_processed_tmp.jpg", "_picker_processed.jpg");
                    bean.pickerProcessPath = destPath;
                    File destFile = new File(bean.pickerProcessPath);
                    String basePathNew = AppConfig.getInstance().getSaveDirectory(BaseApplication.getApplication()) + "/";
                    // A target outside the save directory keeps only its file name and is rebuilt
                    // under that directory, e.g. /tmp/x/a_picker_processed.jpg becomes
                    // <saveDir>/a_picker_processed.jpg; the directory is created on demand and a
                    // failed mkdirs is only logged.
                    if (!bean.pickerProcessPath.startsWith(basePathNew)) {
                        File directory = new File(basePathNew);
                        if (!directory.exists()) {
                            if (!directory.mkdirs()) {
                                Logger2.d("PictureData", "create folder failed.");
                            }
                        }
                        String fileName = FileUtils.getFileName(bean.pickerProcessPath);
                        Logger2.d("PictureData", "fileName: " + fileName);
                        destFile = new File(basePathNew + fileName);
                    }
                    try {
                        applyLogoAndCopy(bean, sourcePath, destFile);
                    } catch (Throwable e) {
                        Logger2.e("PictureData", "copy file to dest file fail");
                        // On a failed copy the processed path falls back to the temp source so the
                        // bean still points at an existing file.
                        bean.processedPath = sourcePath;
                    }
                    // Restored after the copy because applyLogoAndCopy can overwrite
                    // pickerProcessPath with the destination when no logo is exported.
                    bean.pickerProcessPath = sourcePath;
                    bean.isSaveNewFile = true;
                } else if (bean.processedPath.endsWith("_mtxx_processed_tmp.jpg")) {
                    reportAlbumSaveEvent(bean);
                    if (photoInfoList.size() == 1) {
                        reportConfirmEvent(bean);
                    }
                    String sourcePath = bean.processedPath;
                    String destPath = sourcePath.replace("_mtxx_processed_tmp.jpg", "_processed.jpg");
                    bean.processedPath = destPath;
                    File destFile = new File(bean.processedPath);
                    String basePathNew = AppConfig.getInstance().getSaveDirectory(BaseApplication.getApplication()) + "/";
                    if (!bean.processedPath.startsWith(basePathNew)) {
                        File directory = new File(basePathNew);
                        if (!directory.exists()) {
                            if (!directory.mkdirs()) {
                                Logger2.d("PictureData", "create folder failed.");
                            }
                        }
                        String fileName = FileUtils.getFileName(bean.processedPath);
                        Logger2.d("PictureData", "fileName: " + fileName);
                        destFile = new File(basePathNew + fileName);
                    }
                    try {
                        applyLogoAndCopy(bean, sourcePath, destFile);
                    } catch (Throwable e) {
                        Logger2.e("PictureData", "copy file to dest file fail");
                        bean.processedPath = sourcePath;
                    }
                    bean.isSaveNewFile = true;
                } else if (saveMethod2) {
                    String sourcePath = bean.processedPath;
                    if (sourcePath.contains(".")) {
                        final String ext = PathUtils.stripExtension(sourcePath);
                        sourcePath = ext + "_processed.jpg";
                    } else {
                        sourcePath = sourcePath + "_processed.jpg";
                    }
                    bean.processedPath = sourcePath;

                    String basePathNew = AppConfig.getInstance().getSaveDirectory(BaseApplication.getApplication()) + "/";

                    File srcFile = new File(bean.srcPath);
                    File destFile = new File(bean.processedPath);
                    if (!bean.processedPath.startsWith(basePathNew)) {
                        File directory = new File(basePathNew);
                        if (!directory.exists()) {
                            if (!directory.mkdirs()) {
                                Logger2.d("PictureData", "create folder failed.");
                            }
                        }
                        String fileName = FileUtils.getFileName(bean.processedPath);
                        Logger2.d("PictureData", "fileName: " + fileName);
                        destFile = new File(basePathNew + fileName);
                    }
                    try {
                        applyLogoAndCopy(bean, srcFile.getAbsolutePath(), destFile);
                        Logger2.d("PictureData", "copy src file to dest file");
                    } catch (Throwable e) {
                        Logger2.e("PictureData", "error occur when copying file.");
                        // On failure the bean points back at the original source file.
                        bean.processedPath = srcFile.getAbsolutePath();
                    }
                    bean.isSaveNewFile = true;
                } else {
                    //其他情况试着加logo
                    if (bean.processedPath == null || !bean.processedPath.startsWith(StoragePaths.getPublishDraftsDir())) {
                        continue;
                    }
                    try {
                        // Source and destination are the same path here, which makes
                        // applyLogoAndCopy write to a _logo-renamed sibling instead of over its
                        // own input.
                        applyLogoAndCopy(bean, bean.processedPath, new File(bean.processedPath));
                        Logger2.d("PictureData", "write logo to dst file!");
                    } catch (Throwable e) {
                        // A logo failure is logged and the bean still counts as saved.
                        Logger2.logThrowable("PictureData", e);
                    }
                    bean.isSaveNewFile = true;
                }
                isSaveSuc = true;
            } catch (Exception e) {
                Logger2.d("PictureData", "error occur when saving file");
                Logger2.logException(e);
            }
        }
        Logger2.d("PictureData", "save pictures took: " + (System.currentTimeMillis() - s) + "ms");
        return isSaveSuc;
    }

    /**
     * Same construction as toPhotoInfoList but stored as this controller's list, replacing any
     * previous one.
     */
    public void setImageInfos(@NonNull List<ImageInfo> imageInfoList) {
        photoInfoList = new ArrayList<>();
        for (ImageInfo info : imageInfoList) {
            PhotoInfoBean photoInfo = new PhotoInfoBean();
            photoInfo.srcPath = info.getImagePath();
            photoInfo.processedPath = info.getImagePath();
            photoInfo.processedWithWatermarkPath = null;
            photoInfoList.add(photoInfo);
        }
    }

    /**
     * 把带有_mtxx_processed_publish_tmp.jpg的照片文件，放到正常拍摄路径下
     */
    public void restorePublishedPaths(List<PhotoInfoBean> photoBeans) {
        // processedPath must be non-null for every bean, since it is dereferenced without a check.
        for (int i = 0; i < photoBeans.size(); ++i) {
            PhotoInfoBean bean = photoBeans.get(i);
            //先判断该文件用没用被处理，具体判断方式，路径末尾是否是： "_mtxx_processed_publish_tmp.jpg"
            if (bean.processedPath.endsWith("_mtxx_processed_publish_tmp.jpg")) {
                String processedTempPath = bean.processedPath;
                // Example: .../a_mtxx_processed_publish_tmp.jpg is renamed to
                // .../a_mtxx_processed_tmp.jpg, which is the suffix savePictures branch two looks
                // for.
                String destFilePath = bean.processedPath.replace("_mtxx_processed_publish_tmp.jpg", "_mtxx_processed_tmp.jpg");
                bean.processedPath = destFilePath;
                File processedTempFile = new File(processedTempPath);
                File destFile = new File(bean.processedPath);
                String basePathNew = StoragePaths.getPicTempDir() + "/";
                // A target already inside the picture temp directory is kept as is; otherwise only
                // the file name is kept and moved under that directory.
                if (bean.processedPath.startsWith(basePathNew)) {
                } else {
                    File directory = new File(basePathNew);
                    if (!directory.exists()) {
                        if (!directory.mkdirs()) {
                            Logger2.d("PictureData", "create folder failed.");
                        }
                    }
                    String fileName = FileUtils.getFileName(bean.processedPath);
                    Logger2.d("PictureData", "fileName: " + fileName);
                    destFile = new File(basePathNew + fileName);
                }
                try {
                    Logger2.d("PictureData", "temp file copy success processedTempFile = " + processedTempFile);
                    Logger2.d("PictureData", "temp file copy success destFile = " + destFile);
                    // Copy then delete acts as a move; the bean is updated only after the copy
                    // succeeds, and a failed delete leaves the publish-temp file behind.
                    FileUtils.copyFileChannel(processedTempFile, destFile);
                    bean.processedPath = destFile.getPath();
                    // 删除原文件
                    if (!processedTempFile.delete()) {
                        Logger2.d("PictureData", "delete temp file fail.");
                    } else {
                        Logger2.d("PictureData", "delete temp file success.");
                    }
                } catch (IOException e) {
                    // If the copy fails, processedPath keeps the renamed path computed before the
                    // copy, not the original publish-temp path.
                    Logger2.d("PictureData", "copy file to dest file fail");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 把带有_mtxx_picker_processed_publish_tmp.jpg的照片文件，放到正常拍摄路径下
     */
    public void restorePickerPaths(List<PhotoInfoBean> photoBeans) {
        // Picker counterpart of restorePublishedPaths; beans with a null picker path are skipped,
        // so processed-only beans pass through untouched.
        for (int i = 0; i < photoBeans.size(); ++i) {
            PhotoInfoBean bean = photoBeans.get(i);
            if (bean.pickerProcessPath != null && bean.pickerProcessPath.endsWith("_mtxx_picker_processed_publish_tmp.jpg")) {
                String processedTempPath = bean.pickerProcessPath;
                // Example: .../a_mtxx_picker_processed_publish_tmp.jpg becomes
                // .../a_mtxx_picker_processed_tmp.jpg, the name branch one of savePictures
                // expects.
                String destFilePath = bean.pickerProcessPath.replace("_mtxx_picker_processed_publish_tmp.jpg", "_mtxx_picker_processed_tmp.jpg");
                bean.pickerProcessPath = destFilePath;
                File processedTempFile = new File(processedTempPath);
                File destFile = new File(bean.pickerProcessPath);
                String basePathNew = StoragePaths.getPicTempDir() + "/";
                if (bean.pickerProcessPath.startsWith(basePathNew)) {
                } else {
                    File directory = new File(basePathNew);
                    if (!directory.exists()) {
                        if (!directory.mkdirs()) {
                            Logger2.d("PictureData", "create folder failed.");
                        }
                    }
                    String fileName = FileUtils.getFileName(bean.pickerProcessPath);
                    Logger2.d("PictureData", "fileName: " + fileName);
                    destFile = new File(basePathNew + fileName);
                }
                try {
                    Logger2.d("PictureData", "temp file copy success processedTempFile = " + processedTempFile);
                    Logger2.d("PictureData", "temp file copy success destFile = " + destFile);
                    // Same copy-then-delete move as the processed variant; the picker path changes
                    // only when the copy succeeds.
                    FileUtils.copyFileChannel(processedTempFile, destFile);
                    bean.pickerProcessPath = destFile.getPath();
                    // 删除原文件
                    if (!processedTempFile.delete()) {
                        Logger2.d("PictureData", "delete temp file fail.");
                    } else {
                        Logger2.d("PictureData", "delete temp file success.");
                    }
                } catch (IOException e) {
                    Logger2.d("PictureData", "copy file to dest file fail");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 删除同款替换的预览图片，即路径以指定后缀结尾的图片
     */
    @WorkerThread
    public void deletePickerTempFiles(@Nullable final Runnable callback, String path) {
        // Deletes each picker file whose path ends with the given suffix, then runs the callback
        // on the calling thread. With no list it returns at once and the callback is not run, so
        // callers must not wait on it in that case.
        if (photoInfoList == null) {
            return;
        }
        long s = System.currentTimeMillis();
        for (PhotoInfoBean bean : photoInfoList) {
            String imagePath = bean.pickerProcessPath;
            // Empty paths are skipped, and a missing file is not an error.
            if (!TextUtils.isEmpty(imagePath) && imagePath.endsWith(path)) {
                try {
                    File file = new File(imagePath);
                    if (file.exists()) {
                        if (!file.delete()) {
                            Logger2.d("PictureData", "delete picker processed temp file failed.");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger2.e("PictureData", "delete picker processed temp file failed.");
                }
            }
        }
        Logger2.d("PictureData", "delete all picker temp picture cost: " + (System.currentTimeMillis() - s) + "ms");
        if (callback != null) {
            callback.run();
        }
    }


    /**
     * 删除预览图片
     */
    @WorkerThread
    public void deleteProcessedTempFiles(@Nullable Runnable callback, String path) {
        // Same suffix-based cleanup as deletePickerTempFiles but over processedPath; again the
        // callback is skipped when the list is null.
        if (photoInfoList == null) {
            return;
        }
        long s = System.currentTimeMillis();
        for (PhotoInfoBean bean : photoInfoList) {
            String imagePath = bean.processedPath;
            if (!TextUtils.isEmpty(imagePath) && imagePath.endsWith(path)) {
                try {
                    File file = new File(imagePath);
                    if (file.exists()) {
                        if (!file.delete()) {
                            Logger2.d("PictureData", "delete processed temp file failed.");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger2.e("PictureData", "delete processed temp file failed.");
                }
            }
        }
        Logger2.d("PictureData", "delete all temp picture cost: " + (System.currentTimeMillis() - s) + "ms");
        if (callback != null) {
            callback.run();
        }
    }

    final void release() {
    }




    /**
     * Every handled button casts the activity to ActivityMultiPicturesPostProcess. The event
     * family is chosen once: camera-sourced images report camera_editfuntion, other images report
     * camera_importeditfuntion unless comeFrom is 5 or 6, which report camera_releasepageedit.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // May be null, in which case no button action or report happens.
        Activity attachedActivity = getSecureContextForUI();
        boolean isFromCamera = false;
        if (attachedActivity != null && attachedActivity instanceof ActivityMultiPicturesPostProcess) {
            ActivityMultiPicturesPostProcess multiPicturesPostProcess = (ActivityMultiPicturesPostProcess) attachedActivity;
            if (multiPicturesPostProcess.getPostProcessExtra() != null) {
                PostProcessIntentExtra mPostProcessExtra = (PostProcessIntentExtra) multiPicturesPostProcess.getPostProcessExtra();
                // An imageSource of 2 marks the images as coming from the camera for the event
                // choice below.
                if (mPostProcessExtra != null && mPostProcessExtra.imageSource == 2){
                    isFromCamera = true;
                }
            }
        }

        final int finalFromCamera = isFromCamera ? 1 : 0;
        // This button opens senior edit with argument 1 and reports the edit category.
        if (id == R.id.btn_publish) {
            if (attachedActivity != null) {
                ((ActivityMultiPicturesPostProcess) attachedActivity).openSeniorEdit(1);
                if (finalFromCamera == 1) {
                    reportClickEvent("camera_editfuntion","分类","编辑");
                }else if(comeFrom != 5 && comeFrom != 6){
                    reportClickEvent("camera_importeditfuntion","分类","编辑");
                }else {
                    //在发布页过来的，上报为在发布页编辑
                    reportClickEvent("camera_releasepageedit","分类","编辑");
                }
            }
        } else if (id == R.id.btn_save) {
            if (attachedActivity != null) {
                ((ActivityMultiPicturesPostProcess) attachedActivity).launchPublishIfReady();
                if (finalFromCamera == 1) {
                    reportClickEvent("camera_editfuntion","分类","标签");
                }else if(comeFrom != 5 && comeFrom != 6){
                    reportClickEvent("camera_importeditfuntion","分类","标签");
                }else {
                    //在发布页过来的，上报为在发布页编辑
                    reportClickEvent("camera_releasepageedit","分类","标签");
                }
            }
        } else if (id == R.id.btn_discard) {
            if (attachedActivity != null) {
                ((ActivityMultiPicturesPostProcess) attachedActivity).openSeniorEdit(0);
                if (finalFromCamera == 1) {
                    reportClickEvent("camera_editfuntion","分类","滤镜");
                }else if(comeFrom != 5 && comeFrom != 6){
                    reportClickEvent("camera_importeditfuntion","分类","滤镜");
                }else {
                    //在发布页过来的，上报为在发布页编辑
                    reportClickEvent("camera_releasepageedit","分类","滤镜");
                }
                AnalyticsUtil.reportEffectListShow("拍后");
            }
        }else if (id == R.id.btn_word) {
            if (attachedActivity != null) {
                ((ActivityMultiPicturesPostProcess) attachedActivity).openEditorForReedit();
                if (finalFromCamera == 1) {
                    reportClickEvent("camera_editfuntion","分类","文字");
                }else if(comeFrom != 5 && comeFrom != 6){
                    reportClickEvent("camera_importeditfuntion","分类","文字");
                }else {
                    //在发布页过来的，上报为在发布页编辑
                    reportClickEvent("camera_releasepageedit","分类","文字");
                }
            }
        }else if (id == R.id.btn_sticker) {
            if (attachedActivity != null) {
                ((ActivityMultiPicturesPostProcess) attachedActivity).openEditorForPicture();
                if (finalFromCamera == 1) {
                    reportClickEvent("camera_editfuntion","分类","贴纸");
                }else if(comeFrom != 5 && comeFrom != 6){
                    reportClickEvent("camera_importeditfuntion","分类","贴纸");
                }else {
                    //在发布页过来的，上报为在发布页编辑
                    reportClickEvent("camera_releasepageedit","分类","贴纸");
                }
            }
        }
    }

    public interface SaveListener {
        void onResult(String path);

        void onFinish();
    }

    @Nullable
    public List<PhotoInfoBean> getPhotoInfoList() {
        return photoInfoList;
    }

    public PostProcessIntentExtra getIntentExtra() {
        return intentExtra;
    }

    /**
     * True as soon as one bean has a non-empty picker-processed path; false for a null or empty
     * list.
     */
    public boolean hasPickerProcessed() {
        if (photoInfoList == null) {
            return false;
        }
        for (PhotoInfoBean bean : photoInfoList) {
            if (!TextUtils.isEmpty(bean.pickerProcessPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the full test, filter and beauty included, unlike the analytics reports, which leave
     * both out.
     */
    public boolean hasEditedPhoto() {
        if (photoInfoList == null) {
            return false;
        }
        for (PhotoInfoBean photoBean : photoInfoList) {
            if (isEdited(photoBean, true, true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the list with the bundled one, which is null if the key is absent; comeFrom falls
     * back to 0 when missing.
     */
    public void restoreState(@NonNull Bundle state) {
        photoInfoList = state.getParcelableArrayList("key_photo_info_bean_list");
        comeFrom = state.getInt(KEY_COME_FROM);
    }

    /**
     * 保存状态
     */
    public void saveState(@NonNull Bundle outState) {
        // The cast needs photoInfoList to be an ArrayList or null; setImageInfos and restoreState
        // store ArrayLists, while setPhotoInfoList stores whatever list it is given.
        outState.putParcelableArrayList("key_photo_info_bean_list", (ArrayList<? extends Parcelable>) photoInfoList);
        outState.putInt(KEY_COME_FROM, comeFrom);
    }

    /**
     * 添加LOGO，拷贝文件
     */
    public void applyLogoAndCopy(PhotoInfoBean bean, String sourcePath, File destFile) throws IOException {
        // Copies sourcePath to destFile, with a logo when LogoHelper exports one. On exit
        // processedPath always equals sourcePath, while processedWithWatermarkPath records where
        // the logo copy went. Copy failures throw before the bean's last update.
        if (sourcePath.equals(destFile.getAbsolutePath())) {
            // When source and target are the same file, every dot in the name gets _logo before
            // it, so draft.jpg is written as draft_logo.jpg and the input is never overwritten.
            destFile = new File(destFile.getParent(), destFile.getName().replace(".", "_logo."));
        }
        // With the default saveMode of 3 this is true; only a mode of 1 exports without preview.
        boolean showPreview = this.saveMode != 1;
        // The logo chosen in the preview wins; the helper's stored selection is used only when the
        // preview has none.
        LogoEntity selectedLogo = LogoPreviewController.getCurrentLogo();
        if (selectedLogo == null) {
            selectedLogo = LogoHelper.getSelectedLogo();
        } else {
            selectedLogo = LogoPreviewController.getCurrentLogo();
        }
        // A true result means a logo file was written at the destination, which is then scanned so
        // it shows in the media library.
        if (LogoHelper.exportLogoImage(selectedLogo, sourcePath, destFile.getAbsolutePath(), showPreview)) {
            // 有加logo，并保存到新地址，需要scan至相册
            MediaScanner.scanFile(destFile.getAbsolutePath(), BaseApplication.getApplication());

            bean.processedWithWatermarkPath = destFile.getAbsolutePath();
            // With preview on and a logo whose id is 1, the watermark path points back to the
            // source instead of the exported file.
            if (showPreview && selectedLogo.getId() == 1) {
                bean.processedWithWatermarkPath = sourcePath;
            }
        } else {
            Logger2.d("MultiPictureSaveController", "temp file copy success");
            // 没添加logo
            FileUtils.copyFileChannel(new File(sourcePath), destFile);
            bean.pickerProcessPath = bean.processedPath = destFile.getAbsolutePath();

            bean.processedWithWatermarkPath = null;
        }

        // Runs after both branches, so processedPath ends as sourcePath; savePictures relies on
        // its own catch blocks to set a fallback path when this method throws.
        bean.processedPath = sourcePath;
    }

}
