/*
 * Turns a finished capture into a saved photo, MP4 or GIF, depending on mode, and keeps track of
 * what has already been produced so that later saves or shares can reuse it. changeMode must run
 * first. It sets mode, prepares the source bitmap, and for the two video modes it creates the
 * VideoEditController. save and dispatchSave route to preparePhoto, prepareVideo or prepareGif.
 * Each of these reuses an earlier result when its flag and path still hold; otherwise it produces
 * the file on BackgroundExecutor and posts UI updates back through the activity. Each finished
 * save ends in reportSave, which sends an event plus detailed feature statistics.
 */
package com.renvozo.app.meitucamera.mengqiqi.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.mengqiqi.activity.ActivityJalroTroPostAndShare;
import com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant;
import com.renvozo.core.mtgif.MTGif;
import com.renvozo.core.processor.MteDrawTextProcessor;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.media.tools.editor.MVEditorTool;
import com.renvozo.meitupic.framework.share.ShareHelper;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.entities.CameraJalroTroMusicEntity;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ActivityStateUtils;
import com.renvozo.util.ColorUtils2;
import com.renvozo.util.StoragePaths;
import com.renvozo.util.WatermarkDrawer;

import app.async.BackgroundExecutor;

import camera.effect.PictureData;

import app.camera.CameraModeCallback;
import app.camera.JalroTroCameraController;

import storage.FileUtils;

import app.image2.ImageUtils;

import ui.BitmapUtils;

import logging.Logger2;

import logo2.LogoHelper;

import app.jalrotro.fragment.JalroTroMaterialSelectorFragment2;

import app.camera.post.QrBitmapLoader;

import report2.EditDetailReporter;

import app.camera.settings.PhotoSizeConfig;

import app.stats.StatItem;

import app.effect.MediaUtils2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 二次元保存控制
 *
 * 管理jpg/mp4/gif的生成，
 * 1.当预览时，选择静音，视频播放静音及取消mv的声音，mp4需要重做；
 * 2.当分享时，需要根据格式检查是否已经生成，生成则跳过，反之调用生成
 */
public class JalroTroSaveController {

    /**
     * 保存类型：0 图片，1 视频，2 gif
     */
    public int mode;

    /**
     * Host screen. Saves run on background threads, so most UI changes made through it are posted
     * with securelyRunOnUiThread.
     */
    private ActivityJalroTroPostAndShare activity;
    /**
     * Stored only by save(). dispatchSave alone keeps whatever callback the last save() stored,
     * which may be null.
     */
    private ActivityJalroTroPostAndShare.SaveCallback saveCallback;

    /**
     * Created once, in setVideoPathAndPlay, when changeMode enters mode 1 or 2. generateGif,
     * generateVideo and toggleSound call it without a null check, so they depend on that call
     * having happened.
     */
    private VideoEditController videoEditController;

    private CameraJalroTroMusicEntity musicEntity;
    /**
     * The rotated and possibly watermarked preview set by changeMode in mode 0. saveImage does
     * nothing while it is null.
     */
    private Bitmap sourceBitmap;

    /**
     * originalPath and jpgPath are written by saveImage, mvPath by generateVideo, and gifPath by
     * convertToGif. The prepare methods check these paths before they reuse a result.
     */
    private String originalPath;
    private String jpgPath;
    private String mvPath;
    private String gifPath;

    /**
     * Passed to the controller when it is created and to each load call. reportSave also reads it
     * to decide which music parameters to report.
     */
    private boolean muted = false;

    /**
     * Reuse flags. jpgSaved is set only when both JPEG writes succeed. videoSaved is set when the
     * MP4 render completes. gifSaved is set at the start of GIF conversion, so prepareGif also
     * checks that the file exists.
     */
    public boolean jpgSaved = false;
    private boolean videoSaved = false;
    private boolean gifSaved = false;

    /**
     * Forwarded unchanged to addSubtitle at the next GIF render. They keep -1000 until
     * setSubtitlePosition is called.
     */
    private int subtitleX = -1000;
    private int subtitleY = -1000;
    private float subtitleScale = 1f;
    private float subtitleAngle = 0;
    /**
     * -1 means no text was chosen; in that case reportSave reports "无" for the text parameter in
     * mode 2.
     */
    private long textMaterialId = -1;

    /**
     * Display size of the latest recorded video, read by changeMode. It drives the preview aspect
     * ratio and is forwarded to shareMt. It stays 0 until a size has been read.
     */
    private int videoWidth;
    private int videoHeight;

    private ShareHelper shareHelper = new ShareHelper();

    public JalroTroSaveController(@NonNull ActivityJalroTroPostAndShare activity) {
        this.activity = activity;
    }

    /**
     * Method-reference target, so the loading indicator can be posted to the UI thread.
     */
    private void showLoading() {
        activity.setLoadingVisible(true);
    }

    /**
     * 保存gif
     *
     * @param isPost   是否发布
     * @param callback 回调
     */
    private void generateGif(final boolean isPost, final CameraModeCallback callback) {
        // Runs on a BackgroundExecutor thread started by prepareGif. It renders the latest
        // recorded video, with the text sticker if there is one, to a new MP4, and then converts
        // that MP4 to a GIF.
        if (!isActivityAlive()) {
            return;
        }
        // gif源视频
        final String sourceVideo = StoragePaths.getLatestVideoJalroTro();

        // Without a readable source video there is nothing to render, so it shows the failure
        // toast and stops.
        if (TextUtils.isEmpty(sourceVideo) || !new File(sourceVideo).exists()) {
            activity.showToast(activity.getString(R.string.meitu_camera_jalrotro_save_fail));
            return;
        }

        if (isActivityAlive()) {
            activity.securelyRunOnUiThread(this::showLoading);
        }

        // 添加文字贴纸
        final String subtitlePic = StoragePaths.getTempTextPicPath();
        // The text sticker is burned in only when its temp image exists; clearTempTextPic deletes
        // that image.
        if (FileUtils.exists(subtitlePic)) {
            videoEditController.addSubtitle(sourceVideo, subtitlePic, subtitleX, subtitleY, subtitleScale, subtitleAngle);
        }

        // The intermediate MP4 is named by the current millisecond count, so a value of 123 gives
        // <dir>/123.mp4. Successive renders therefore do not overwrite each other.
        final String videoPath = StoragePaths.getVideoJalroTroDir() + File.separator + System.currentTimeMillis() + ".mp4";
        // 输出到新创建的视频地址
        videoEditController.load(videoPath, muted, new LoadCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onDone() {
                PugLog.recordLevel1(JalroTroMaterialSelectorFragment2.TAG, "onDone file = " + videoPath + "mIsMute = " + muted);
                // 转换为gif
                if (!JalroTroSaveController.this.isActivityAlive()) {
                    return;
                }
                JalroTroSaveController.this.isActivityAlive();
                activity.securelyRunOnUiThread(JalroTroSaveController.this::showLoading);
                // The GIF conversion is moved onto another background task instead of running
                // inside the load callback.
                BackgroundExecutor.execute(() -> convertToGif(videoPath, isPost, callback));
            }

            private void convertToGif(String videoPath, boolean isPost, CameraModeCallback callback) {
                if (!JalroTroSaveController.this.isActivityAlive()) {
                    return;
                }

                gifSaved = true;

                // The subtitle is removed once the render is done, so later renders through the
                // same controller, such as an MP4 save, do not carry the text.
                videoEditController.removeSubtitle();

                gifPath = StoragePaths.newJalroTroGifPath();

                // On success, the intermediate MP4 is deleted and any cached image for gifPath is
                // dropped, so viewers reload the new file. On failure, neither happens and only
                // the shared block below runs.
                if (MTGif.convertVideo2Gif(videoPath, gifPath, 600, 600, MTGif.GIFSpeed.Speed_Normal, 0.35f)) {
                    FileUtils.delete(videoPath);
                    ImageUtils.deleteImageCache(gifPath, BaseApplication.getApplication());
                    if (isActivityAlive()) {
                        activity.securelyRunOnUiThread(() -> {
                            // 预览
                            if (isPost && callback != null) {
                                callback.onModeSelected(gifPath);
                            }
                            activity.updateSaveState(true);
                        });
                    }
                }

                // The loading indicator is hidden and saveCallback.onSaved is called whether or
                // not the conversion returned true. The save statistics are likewise reported in
                // both cases.
                if (isActivityAlive()) {
                    activity.securelyRunOnUiThread(() -> {
                        activity.setLoadingVisible(false);
                        if (JalroTroSaveController.this.saveCallback != null) {
                            JalroTroSaveController.this.saveCallback.onSaved();
                        }
                    });
                }

                reportSave(false);
            }

            @Override
            public void onError() {
                if (!JalroTroSaveController.this.isActivityAlive()) {
                    return;
                }
                // 失败时重新设置源视频，并显示失败提示
                BackgroundExecutor.execute(() -> {
                    if (!isActivityAlive()) {
                        return;
                    }
                    setVideoPathAndPlay(sourceVideo);
                    if (isActivityAlive()) {
                        activity.securelyRunOnUiThread(() -> {
                            activity.showToast(activity.getString(R.string.meitu_camera_jalrotro_save_fail));
                            activity.setLoadingVisible(false);
                            if (JalroTroSaveController.this.saveCallback != null) {
                                JalroTroSaveController.this.saveCallback.onError("");
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 静图保存结束
     */
    private void onSaveFinished(boolean originResult, boolean saveResult) {
        // Runs on the UI thread after saveImage. The save button updates only when both JPEGs were
        // written; otherwise the failure toast appears. The callback fires either way.
        activity.setLoadingVisible(false);
        if (originResult && saveResult) {
            activity.updateSaveState(true);
        } else {
            activity.showToast(activity.getString(R.string.meitu_camera_jalrotro_save_fail));
        }

        if (saveCallback != null) {
            saveCallback.onSaved();
        }
    }

    /**
     * 保存图片
     *
     * @param isPost 是否发布
     */
    private void saveImage(boolean isPost, CameraModeCallback callback, boolean savePic) {
        // Runs on a background thread. It writes two JPEGs: the untouched source, and a mutable
        // ARGB_8888 copy with the picture-in-picture overlay multiplied onto it.
        if (sourceBitmap == null) {
            return;
        }
        originalPath = PhotoSizeConfig.getStoragePath() + ImageUtils.makeOriginalFileName();
        boolean originResult = BitmapUtils.saveBitmap(sourceBitmap, originalPath, Bitmap.CompressFormat.JPEG);
        // Any cached image for the path just written is dropped, so viewers reload the new file.
        ImageUtils.deleteImageCache(originalPath, BaseApplication.getApplication());
        // drawText
        Bitmap temp = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap drawPic = PictureData.getInstance().picInPicBitmap.value;
        if (BitmapUtils.isValid(drawPic)) {
            // The anchor is half the overlay's width across and half its height up from the
            // bottom. For a 200x100 overlay on a 1080x1440 image, that gives (100, 1390).
            MteDrawTextProcessor.drawTextWithMultiply(temp, drawPic, drawPic.getWidth() / 2,
                    temp.getHeight() - drawPic.getHeight() / 2, 1.0f, 0.0f);
        }
        //保存路径
        jpgPath = PhotoSizeConfig.getStoragePath() + ImageUtils.makeJpgFileName();
        boolean saveResult = BitmapUtils.saveBitmap(temp, jpgPath, Bitmap.CompressFormat.JPEG);
        ImageUtils.deleteImageCache(jpgPath, BaseApplication.getApplication());
        // Only the copy is recycled. sourceBitmap stays usable for the next save.
        temp.recycle();

        // 预览
        if (isPost && callback != null) {
            // The preview callback receives the original file without the overlay, and it runs on
            // this background thread rather than being posted.
            callback.onModeSelected(originalPath);
        }

        // jpgSaved is set only when both writes succeeded; after a failure, the next save tries
        // again.
        if (originResult && saveResult) {
            jpgSaved = true;
        }
        // 保存反馈
        if (isActivityAlive()) {
            activity.securelyRunOnUiThread(() -> onSaveFinished(originResult, saveResult));
        }

        // Only the photo path forwards savePic; the video and GIF paths report false.
        reportSave(savePic);
    }

    private void showStorageNotEnough() {
        activity.showToast(activity.getString(R.string.meitu_camera_jalrotro_storage_not_enough));
    }

    /**
     * 保存视频
     *
     * @param isPost 是否发布
     */
    private void generateVideo(final boolean isPost, final CameraModeCallback callback) {

        // Runs on a background thread started by prepareVideo. It renders the loaded video, with
        // music unless muted, to a new MV path.
        if (!isActivityAlive()) {
            return;
        }

        // Checked before rendering so that a full disk gives a specific toast rather than a failed
        // render.
        if (!MediaUtils2.hasFreeSpace()) {
            if (isActivityAlive()) {
                activity.runOnUiThread(this::showStorageNotEnough);
            }
            return;
        }

        mvPath = StoragePaths.newMvPath();
        videoEditController.load(mvPath, muted, new LoadCallback() {

            @Override
            public void onStart() {
                // In this path the loading indicator appears only once the render actually starts.
                if (isActivityAlive()) {
                    activity.securelyRunOnUiThread(JalroTroSaveController.this::showLoading);
                }
            }

            @Override
            public void onDone() {
                if (!JalroTroSaveController.this.isActivityAlive()) {
                    return;
                }
                // The completion work is moved onto another background task instead of running
                // inside the load callback.
                BackgroundExecutor.execute(() -> onVideoConverted(isPost, callback));

            }

            private void onVideoConverted(boolean isPost, CameraModeCallback callback) {
                if (!JalroTroSaveController.this.isActivityAlive()) {
                    return;
                }
                videoSaved = true;
                String sourceVideo = StoragePaths.getLatestVideoJalroTro();
                // The controller already exists here, so this call only turns loading on; the
                // block below turns it off again.
                setVideoPathAndPlay(sourceVideo);

                // Any cached image for the new MV file is dropped, so viewers reload it.
                ImageUtils.deleteImageCache(mvPath, BaseApplication.getApplication());

                // 预览
                if (isActivityAlive()) {
                    activity.securelyRunOnUiThread(() -> {
                        if (isPost && callback != null) {
                            // Video hands its result over through onModeReset, whereas photo and
                            // GIF use onModeSelected.
                            callback.onModeReset(mvPath);
                        }
                    });
                }

                if (isActivityAlive()) {
                    activity.securelyRunOnUiThread(() -> {
                        activity.setLoadingVisible(false);
                        activity.updateSaveState(true);
                        if (JalroTroSaveController.this.saveCallback != null) {
                            JalroTroSaveController.this.saveCallback.onSaved();
                        }
                    });
                }

                reportSave(false);
            }

            @Override
            public void onError() {
                if (!JalroTroSaveController.this.isActivityAlive()) {
                    return;
                }
                // 失败时重新设置源视频，并显示失败提示
                BackgroundExecutor.execute(() -> {
                    if (!isActivityAlive()) {
                        return;
                    }
                    // The failure path shows the toast and hides loading, and still notifies
                    // saveCallback through onSaved.
                    String sourceVideo = StoragePaths.getLatestVideoJalroTro();
                    setVideoPathAndPlay(sourceVideo);
                    if (isActivityAlive()) {
                        activity.securelyRunOnUiThread(() -> {
                            activity.showToast(activity.getString(R.string.meitu_camera_jalrotro_save_fail));
                            activity.setLoadingVisible(false);
                            if (JalroTroSaveController.this.saveCallback != null) {
                                JalroTroSaveController.this.saveCallback.onSaved();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 判断音乐是否有效
     */
    private boolean hasValidMusic(final CameraJalroTroMusicEntity entity) {
        // Null means no music. The two material ids listed are also treated as no music. The long
        // id is compared as a double.
        if (entity == null) {
            return false;
        }
        return entity.getMaterialId() != 2.106E9
                && entity.getMaterialId() != 2.106000001E9;
    }

    /**
     * 上报素材统计，跳过空值、默认值及以000结尾的素材
     */
    private void addFeatureStat(EditDetailReporter detailReporter, final String sdkId, final long categoryId, final HashMap<String, String> paramMap) {
        // The map key is the category id as text, passed through trimTrailingZeros. An id that is
        // empty, the default id, or ending in "000" is not reported, so "1203000" is skipped while
        // "1203" is sent.
        String materialId = paramMap.get(JalroTroConstant.trimTrailingZeros(String.valueOf(categoryId)));
        if (TextUtils.isEmpty(materialId)
                || TextUtils.equals(materialId, JalroTroMaterialSelectorFragment2.DEFAULT_MATERIAL_ID_STRING)
                || materialId.endsWith("000")) {
            return;
        }
        // For the background category only, the special material id is reported as "9999".
        if ((categoryId == JalroTroConstant.backgroundTypeId) && (TextUtils.equals(materialId, "" + JalroTroMaterialSelectorFragment2.SPECIAL_MATERIAL_ID))) {
            // 素材id替换为"9999"
            materialId = "9999";
        }
        detailReporter.addEvent(new StatItem(sdkId, materialId));
    }

    private void addStringStat(EditDetailReporter detailReporter, final String sdkId, final String categoryId, final HashMap<String, String> paramMap) {
        // Slider-style values: an empty value or "0" is skipped, so only values the user changed
        // are sent.
        String value = paramMap.get(categoryId);
        if (TextUtils.isEmpty(value)
                || TextUtils.equals(value, "0")) {
            return;
        }
        detailReporter.addEvent(new StatItem(sdkId, value));
    }

    private void reportFeatureStats(@NonNull HashMap<String, String> paramMap) {
        // The reporter is a shared instance, so it is cleared first; otherwise events from an
        // earlier save would be sent again.
        EditDetailReporter detailReporter = EditDetailReporter.getInstance();
        detailReporter.clear();

        // The first event carries AppConfig.retryLimit as text.
        detailReporter.addEvent(new StatItem("05046064", String.valueOf(AppConfig.retryLimit)));
        addFeatureStat(detailReporter, "05046065038", JalroTroConstant.suitTypeId, paramMap);
        addFeatureStat(detailReporter, "05046065039", JalroTroConstant.hairTypeId, paramMap);
        addFeatureStat(detailReporter, "05046065040", JalroTroConstant.mustacheTypeId, paramMap);
        addFeatureStat(detailReporter, "05046065041", JalroTroConstant.clothesTypeId, paramMap);
        addFeatureStat(detailReporter, "05046065042", JalroTroConstant.hatTypeId, paramMap);
        addFeatureStat(detailReporter, "05046065043", JalroTroConstant.glassesTypeId, paramMap);
        addFeatureStat(detailReporter, "05046065044", JalroTroConstant.earringsTypeId, paramMap);
        addFeatureStat(detailReporter, "05046065045", JalroTroConstant.necklaceTypeId, paramMap);
        addFeatureStat(detailReporter, "05046065046", JalroTroConstant.arTypeId, paramMap);
        addFeatureStat(detailReporter, "05046065047", JalroTroConstant.nosesTypeId, paramMap);
        addFeatureStat(detailReporter, "05046065048", JalroTroConstant.backgroundTypeId, paramMap);
        addFeatureStat(detailReporter, "05046065049", JalroTroConstant.faceTypeId, paramMap);
        addFeatureStat(detailReporter, "05046065050", JalroTroConstant.eyeTypeId, paramMap);
        addFeatureStat(detailReporter, "05046065051", JalroTroConstant.eyebrowTypeId, paramMap);
        addFeatureStat(detailReporter, "05046065052", JalroTroConstant.mouthTypeId, paramMap);
        addFeatureStat(detailReporter, "05046065053", Category.JALROTRO_FEATURE_SKIN.getCategoryId(), paramMap);
        addFeatureStat(detailReporter, "05046065054", JalroTroConstant.noseTypeId, paramMap);
        addFeatureStat(detailReporter, "05046065055", JalroTroConstant.foreheadWrinkleTypeId, paramMap);
        addFeatureStat(detailReporter, "05046065056", JalroTroConstant.eyeWrinkleTypeId, paramMap);
        addFeatureStat(detailReporter, "05046065057", JalroTroConstant.mouthWrinkleTypeId, paramMap);

        addStringStat(detailReporter, "05046065061", "脸型宽窄", paramMap);
        addStringStat(detailReporter, "05046065063", "眼睛高低", paramMap);
        addStringStat(detailReporter, "05046065066", "眉毛高低", paramMap);
        addStringStat(detailReporter, "05046065070", "嘴巴高低", paramMap);

        addStringStat(detailReporter, "05046065060", "脸型长短", paramMap);
        addStringStat(detailReporter, "05046065062", "眼睛大小", paramMap);
        addStringStat(detailReporter, "05046065065", "眉毛粗细", paramMap);
        addStringStat(detailReporter, "05046065068", "嘴巴大小", paramMap);

        addStringStat(detailReporter, "05046065064", "眼睛远近", paramMap);
        addStringStat(detailReporter, "05046065067", "眉毛远近", paramMap);

        addStringStat(detailReporter, "05046065071", "鼻子大小", paramMap);
        addStringStat(detailReporter, "05046065072", "鼻子高低", paramMap);

        // 上报颜色
        String colorValue = paramMap.get("嘴唇颜色");
        if (!TextUtils.isEmpty(colorValue) && !TextUtils.equals(JalroTroMaterialSelectorFragment2.DEFAULT_MATERIAL_ID_STRING, colorValue)) {
            detailReporter.addEvent(new StatItem("05046065069", colorValue));
        }
        colorValue = paramMap.get("眼睛颜色");
        if (!TextUtils.isEmpty(colorValue) && !TextUtils.equals(JalroTroMaterialSelectorFragment2.DEFAULT_MATERIAL_ID_STRING, colorValue)) {
            // Eye colour gets a leading hash only when retryLimit is 10, while brow colour always
            // gets one.
            if (AppConfig.retryLimit == 10) {
                colorValue = ColorUtils2.ensureHashPrefix(colorValue);
            }
            detailReporter.addEvent(new StatItem("05046065058", colorValue));
        }
        colorValue = paramMap.get("眉毛颜色");
        if (!TextUtils.isEmpty(colorValue) && !TextUtils.equals(JalroTroMaterialSelectorFragment2.DEFAULT_MATERIAL_ID_STRING, colorValue)) {
            detailReporter.addEvent(new StatItem("05046065059", ColorUtils2.ensureHashPrefix(colorValue)));
        }
        // 音乐
        colorValue = paramMap.get("音乐");
        // Music: "无" is not sent, "录音" becomes "8888", "变声" becomes "9999", and any other value is
        // sent as it is.
        if (!TextUtils.isEmpty(colorValue) && !"无".equals(colorValue)) {
            if ("录音".equals(colorValue)) {
                colorValue = "8888";
            } else if ("变声".equals(colorValue)) {
                colorValue = "9999";
            }
            detailReporter.addEvent(new StatItem("05046047", colorValue));
        }
        // Only mode 1 counts as video. It reports mvPath and the duration; photo and GIF modes
        // both use originalPath as the source path.
        boolean isVideo = mode == 1;
        String srcPath = originalPath;
        if (isVideo) {
            srcPath = mvPath;
            detailReporter.addEvent(new StatItem("07042", paramMap.get("时长")));
        }
        detailReporter.addEvent(new StatItem("07033", LogoHelper.getLogoCategory(false)));
        detailReporter.setSrcPath(srcPath);
        detailReporter.report(isVideo);
    }

    /**
     * 保存事件统计
     */
    private void reportSave(boolean savePic) {
        // Builds the event parameters from the camera defaults, adds mode-specific entries, and
        // then passes the same map to reportFeatureStats. What goes into the map here therefore
        // decides which feature stats are sent.
        HashMap<String, String> paramMap = JalroTroCameraController.getDefaultParams();
        paramMap.put("保存为贴纸", savePic ? "是" : "否");
        paramMap.put("水印类型", LogoHelper.getWatermarkName());
        switch (mode) {
            case 0:
                Logger2.debug("mmpStatistic", "我是统计点");
                EventReporter.onEvent("zaldemex_animephotosave", paramMap);
                break;
            case 1:
                if (!muted) {
                    // When muted, music is forced to "无", which reportFeatureStats then leaves
                    // out.
                    paramMap.putAll(JalroTroConstant.musicSettings);
                } else {
                    paramMap.put("音乐", "无");
                }

                // settingsMap is copied last, so its values override any default parameter with
                // the same key.
                for (Map.Entry<String, String> entry : JalroTroConstant.settingsMap.entrySet()) {
                    paramMap.put(entry.getKey(), entry.getValue());
                }
                // The watermark name is put again after settingsMap, so that map cannot override
                // it.
                paramMap.put("水印类型", LogoHelper.getWatermarkName());
                EventReporter.onEvent("zaldemex_animevideosave", paramMap);
                break;
            case 2:
                // The GIF event reports the chosen text material id, or "无" when none was set.
                if (textMaterialId != -1) {
                    paramMap.put("文字", String.valueOf(textMaterialId));
                } else {
                    paramMap.put("文字", "无");
                }

                for (Map.Entry<String, String> entry : JalroTroConstant.settingsMap.entrySet()) {
                    paramMap.put(entry.getKey(), entry.getValue());
                }
                paramMap.put("水印类型", LogoHelper.getWatermarkName());
                EventReporter.onEvent("zaldemex_animestickersave", paramMap);
                break;
        }
        // 积累一些精细化的统计
        reportFeatureStats(paramMap);
    }

    /**
     * gif已生成则直接回调，否则在后台生成
     */
    private void prepareGif(boolean isPost, CameraModeCallback callback) {
        // Reuse requires the flag, a non-empty path and the file still on disk. In that case
        // saveCallback fires before the post callback, and no statistics are reported.
        if (gifSaved && !TextUtils.isEmpty(gifPath) && new File(gifPath).exists()) {
            if (saveCallback != null) {
                saveCallback.onSaved();
            }
            if (isPost && callback != null) {
                callback.onModeSelected(gifPath);
            }
            return;
        }
        // Generation would block the caller, so it runs on BackgroundExecutor; generateGif then
        // manages the loading indicator itself.
        BackgroundExecutor.execute(() -> generateGif(isPost, callback));
    }

    /**
     * 图片已保存则直接回调，否则在后台保存
     */
    private void preparePhoto(boolean isPost, boolean savePic, CameraModeCallback callback) {
        // Unlike the video and GIF checks, this one tests only that both paths are set, not that
        // the files still exist.
        if (jpgSaved && !TextUtils.isEmpty(originalPath) && !TextUtils.isEmpty(jpgPath)) {
            if (saveCallback != null) {
                saveCallback.onSaved();
            }
            if (isPost && callback != null) {
                callback.onModeSelected(originalPath);
            }
            return;
        }
        if (isActivityAlive()) {
            // Loading is shown here on the calling thread, because saveImage does not show it
            // itself.
            activity.setLoadingVisible(true);
        }
        BackgroundExecutor.execute(() -> saveImage(isPost, callback, savePic));
    }

    /**
     * 视频已生成则直接回调，否则在后台生成
     */
    private void prepareVideo(boolean isPost, CameraModeCallback callback) {
        if (!isActivityAlive()) {
            return;
        }
        // The cached MP4 is valid only while videoSaved holds and the file still exists;
        // toggleSound clears videoSaved.
        if (videoSaved && !TextUtils.isEmpty(mvPath) && new File(mvPath).exists()) {
            if (saveCallback != null) {
                saveCallback.onSaved();
            }
            if (isPost && callback != null) {
                callback.onModeReset(mvPath);
            }
            return;
        }
        BackgroundExecutor.execute(() -> generateVideo(isPost, callback));
    }

    /**
     * Reads muted before flipping it. For example, when muted is true, the volume goes back to
     * 1.0, "sound on" is shown, and muted becomes false. The MP4's audio depends on this state, so
     * videoSaved is cleared and the save button is reset.
     */
    public void toggleSound() {
        if (muted) {
            videoEditController.setVolume(1.0f);
            activity.showSoundOn();
        } else {
            videoEditController.setVolume(0);
            activity.showSoundOff();
        }
        videoSaved = false;
        activity.resetSaveButton();
        muted = !muted;
    }

    public void playVideo() {
        // These two methods do nothing until a video mode has created the controller.
        if (videoEditController != null) videoEditController.play();
    }

    public void pauseVideo() {
        if (videoEditController != null) videoEditController.pause();
    }

    public void clearGifSaved() {
        // Only the flag is cleared. The next prepareGif then sees no reusable GIF and renders a
        // new one.
        gifSaved = false;
    }

    public void save(boolean savePic, ActivityJalroTroPostAndShare.SaveCallback saveCallback) {
        // The callback is stored before dispatching, because every completion path reads it from
        // the field.
        this.saveCallback = saveCallback;
        dispatchSave(false, savePic, null);
    }

    public void dispatchSave(boolean isPost, boolean savePic, CameraModeCallback callback) {
        // Any mode other than 0, 1 or 2 does nothing.
        switch (mode) {
            case 0:
                preparePhoto(isPost, savePic, callback);
                break;
            case 1:
                prepareVideo(isPost, callback);
                break;
            case 2:
                prepareGif(isPost, callback);
                break;
        }
    }

    public void setTextMaterialId(long textMaterialId) {
        this.textMaterialId = textMaterialId;
    }

    public void setMusicEntity(final CameraJalroTroMusicEntity musicEntity) {
        // getMusicPath reads this only when the controller is first created, so it must be set
        // before changeMode enters a video mode.
        this.musicEntity = musicEntity;
    }

    public void setSubtitlePosition(int x, int y) {
        // Read at the next GIF render; a change after that render takes effect on the following
        // one.
        this.subtitleX = x;
        this.subtitleY = y;
    }

    public void setSubtitleAngle(float subtitleAngle) {
        this.subtitleAngle = subtitleAngle;
    }

    public void setSubtitleScale(float subtitleScale) {
        this.subtitleScale = subtitleScale;
    }

    public void shareContent(Activity activity, String platform, String imagePath, String url, String shareText, String content, int functionId, boolean showToast) {
        // Delegates directly to ShareHelper.
        shareHelper.shareContentToChannel(activity, platform, imagePath, url, shareText, content, functionId, showToast);
    }

    public void shareMt(Activity activity, String imagePath, String shareName, String sceneType, String platform, String snsContent, String nodeProcess, int shareId, boolean showQQ, boolean showWXTimeline, Bitmap sourceBitmap) {
        // Adds the video size last read by changeMode, which is 0 until a size has been read.
        shareHelper.shareMtWithNetworkCheck(activity, imagePath, shareName, sceneType, platform, snsContent, nodeProcess, shareId, showQQ, showWXTimeline, sourceBitmap, videoWidth, videoHeight);
    }


    public Bitmap appendQrCode(Bitmap sourceBitmap) {
        Bitmap qr = null, result = null;
        boolean appendSuccess = false;
        if (sourceBitmap != null) {
            // The QR image is requested at the source's size and then stacked under it. A
            // 1080x1440 source with a 1080x300 QR gives 1080x1740.
            qr = QrBitmapLoader.createScaledQrBitmap(activity, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            if (BitmapUtils.isValid(qr)) {
                result = concatVertical(sourceBitmap, qr);
                appendSuccess = true;
            }
        }

        // On success, the passed-in bitmap is recycled, so the caller must use only the returned
        // one. On failure, it returns null and leaves the input untouched.
        if (appendSuccess) {
            Bitmap tmp = sourceBitmap;
            sourceBitmap = result;
            tmp.recycle();
            return sourceBitmap;

        }
        return null;
    }

    public void clearTempTextPic() {
        // Deletion runs off the calling thread.
        BackgroundExecutor.execute(StoragePaths::deleteTempTextPic);
    }

    public void clearVideoJalroTro() {
        BackgroundExecutor.execute(StoragePaths::clearVideoJalroTroFiles);
    }

    public void changeMode(int newMode, int rotation) {
        // Reads the latest video's display size in every mode, and then switches the activity's
        // view to the new mode.
        if (!isActivityAlive()) {
            return;
        }
        final String sourceVideo = StoragePaths.getLatestVideoJalroTro();
        MVEditorTool.VideoPropertyInfo info = MVEditorTool.extractVideoPropertyInfo(BaseApplication.getApplication(), sourceVideo);
        // When the size cannot be read, the width and height from earlier calls are kept.
        if (info != null) {
            videoWidth = info.getShowWidth();
            videoHeight = info.getShowHeight();
        }

        // 长边与短边之比
        float scale = videoHeight > videoWidth ? videoHeight * 1.0f / videoWidth : videoWidth * 1.0f / videoHeight;

        // mode is set before the view is built; dispatchSave and reportSave read it later.
        mode = newMode;
        switch (newMode) {
            case 0:
                activity.initPictureView();

                Bitmap source = PictureData.getInstance().previewBitmap.value;
                sourceBitmap = source;
                // The preview is rotated by the negative of the given rotation; for example, 90
                // rotates by -90.
                sourceBitmap = BitmapUtils.rotate(source, -rotation, true);

                if (LogoHelper.hasLogoSelected()) {
                    // The watermark is drawn onto sourceBitmap itself, so the preview and both
                    // saved JPEGs carry it.
                    applyWatermark(sourceBitmap);
                }
                activity.setPicture(sourceBitmap);

                break;
            case 1:
                activity.initMuteVideoView(scale);
                setVideoPathAndPlay(sourceVideo);
                break;
            case 2:
                activity.initVideoView(scale);
                setVideoPathAndPlay(sourceVideo);
                break;
        }
    }

    private void setVideoPathAndPlay(String sourceVideo) {
        // Turns loading on but never off; callers hide it later. Only the first call builds the
        // controller, using the source video, music path and mute state at that moment. Later
        // calls leave the controller's source unchanged.
        if (activity != null) {
            activity.setLoadingVisible(true);
        }
        PugLog.recordLevel1(JalroTroMaterialSelectorFragment2.TAG, "setVideoPathAndPlay file = " + sourceVideo);
        if (videoEditController == null) {
            videoEditController = new VideoEditController(activity, R.id.videoParent, sourceVideo, getMusicPath(), muted);
        }
    }

    private String getMusicPath() {
        String musicPath = null;
        final CameraJalroTroMusicEntity musicEntity = this.musicEntity;
        // Returns null when there is no entity or its id is one of the excluded ones. Otherwise
        // the path is the content directory plus the id plus ".mp3", so "/m/" and id 42 give
        // "/m/42.mp3".
        if (musicEntity == null) {
            return null;
        }
        if (hasValidMusic(musicEntity)) {
            final long audioId = musicEntity.getMaterialId();
            musicPath = musicEntity.getContentDir() + audioId + ".mp3";
        }
        return musicPath;
    }

    /**
     * 纵向拼接两张图
     */
    private Bitmap concatVertical(final Bitmap source, final Bitmap target) {
        // Width is the larger of the two and height is their sum. The narrower image leaves a
        // transparent strip on its right, because a new ARGB_8888 bitmap starts transparent.
        final int width = Math.max(source.getWidth(), target.getWidth());
        final int hight = source.getHeight() + target.getHeight();
        Bitmap result = Bitmap.createBitmap(width, hight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, 0, 0, null);
        // The second image is drawn starting exactly at the first image's bottom edge.
        canvas.drawBitmap(target, 0, source.getHeight(), null);
        return result;
    }

    private void applyWatermark(Bitmap bitmap) {
        // A bitmap that fails isValid is left without a watermark.
        if (BitmapUtils.isValid(bitmap)) {
            WatermarkDrawer.drawWatermark(bitmap);
        }
    }


    /**
     * Checked before and after background steps, because those steps can finish after the screen
     * has gone.
     */
    private boolean isActivityAlive() {
        return ActivityStateUtils.isAlive(activity);
    }

    /**
     * Load callback shared by the GIF and MP4 renders. onDone moves on to the next stage, and
     * onError shows the failure and hides loading.
     */
    public interface LoadCallback {
        void onStart();

        void onDone();

        void onError();
    }
}
