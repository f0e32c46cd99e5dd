/*
 * Shows a recorded or imported video for confirmation. The user can pick background music, adjust
 * volumes, save, share or publish the clip, or hand it to the video editor. The static entry
 * points build an MTMVPlayerModel and launch with intent extras, and onCreate restores that model
 * and attaches the confirm fragment. The fragment's PlayerCallback reports prepare, render and
 * save events back here. saveVideo picks a save route: a direct clip concatenation, or a render
 * through the fragment's player that ends in onPlayerSaveComplete. Both routes end in
 * onSaveFinished, which either publishes or shares, or shows a toast and finishes after posting a
 * CameraFlags event.
 */
package com.renvozo.app.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonObject;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.analyticswrapper.FeedEventReporter;
import com.renvozo.app.meitucamera.BaseActivity;
import com.renvozo.app.meitucamera.CameraFragment;
import com.renvozo.app.meitucamera.HwCameraModeController;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.controller.postprocess.picture.PictureMenuAnimController;
import com.renvozo.app.meitucamera.event.CameraFlags;
import com.renvozo.library.application.BaseApplication;
import android.os.AsyncTask;
import app.datepicker.DateTimeUtils;
import com.renvozo.library.uxkit.util.codingUtil.DurationTracker;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.util.divideUX.DefaultUIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.UIControllerUtils;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.media.mtmvcore.MTMVGroup;
import com.renvozo.media.tools.editor.MVEditorTool;
import com.renvozo.meitupic.camera.VideoWatermarkModel;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;
import com.renvozo.meitupic.camera.configurable.contract.CameraFeature;
import com.renvozo.meitupic.meltenor.core.baseentities.TopicEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.music.MusicItemEntity;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.publish.PublishStore;
import com.renvozo.mtcommunity.publish.VideoMetadataHelper;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.AudioFocusHelper;
import com.renvozo.util.StoragePaths;
import com.renvozo.util.WatermarkDrawer;
import com.renvozo.video.editor.player.MTMVPlayerModel;
import com.mt.mtxx.mtxx.share.MeipaiShareHelper;

import analytics.report.StatisticsManager;
import app.async.BackgroundExecutor;
import app.bridge.CommunityLauncher;
import app.bridge.VideoEditLauncher;
import app.cache2.ConfigMaps;
import camera.effect.PictureData;
import camera2.CameraSourceLabels;
import app.camera.confirm.LormeRixFragment;
import editor.EditorController;
import app.material.feedback.TipBar;
import files.FileUtils;
import org.greenrobot.eventbus.EventBus;
import storage.StorageUtil;
import video.flashback.ClipCopier;
import logo2.LogoHelper;
import app.effect.CoverFrameUtils;
import app.effect.MediaUtils2;
import app.effect.MvVideoUtils;
import notch.ActivityCallbacks;
import app.player.dispatch.MVPlayer;
import app.material.observer.PrefOption;
import report2.EditDetailReporter;
import api.requests.MusicApi2;
import app.camera.settings.CameraSettings;
import app.camera.settings.PhotoSizeConfig;
import app.stats.MergeStatItem;
import app.stats.StatItem;
import app.media.timeline2.BaseTimeLineEditor;
import app.script2.PublishTipsPopup;
import toast.ToastUtil;
import ui.BitmapUtils;
import app.lormerix.LormeRixMusicPanel;
import app.lormerix.LormeRixToolbar;
import videoeditor.VideoEditorListenerAdapter;
import videoeditor2.ExportSession;
import videoeditor2.PlayerWatermarkController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Besides the toolbar, music panel and click callbacks, it implements the UI-controller interfaces
 * only by forwarding to uiListener, so those calls do nothing until initControllers has run in
 * onPostCreate.
 */
public class LormeRixActivity extends BaseActivity implements View.OnClickListener, LormeRixToolbar.ToolbarListener, LormeRixMusicPanel.MusicPanelListener, CentralController, UIControllerManager, ActivityCallbacks {

    /**
     * Intent extra keys written by launch and read in onCreate, onSaveFinished, publishToCommunity
     * and onEditRequested.
     */
    private static final String PARAM_EXTRA_CAMERA_CONFIGURATION = "extra_camera_configuration";
    private static final String PARAM_PLAYER_MODEL = "player_model";
    private static final String PARAM_SHARE_TEXT = "extra_material_share_text_for_meipai";
    private static final String PARAM_SORT = "activity_sort";
    /**
     * The two values stored under PARAM_SORT; publishToCommunity and onEditRequested compare the
     * extra against SORT_ZHIPAI to tell captured video from imported video.
     */
    private static final String SORT_XIANGJI_IMPORT = "相册导入";
    private static final String SORT_ZHIPAI = "直拍";
    /**
     * Used only for captured video, because launch starts imported video without asking for a
     * result.
     */
    private static final int REQUEST_CODE_VIDEO_CONFIRM = 103;
    /**
     * Holds the last path handed to the player's save, and only once a player control accepted it;
     * onPlayerSaveFailed saves again to this path.
     */
    private String lastSavePath;
    private String concatVideoPath;
    /**
     * Cache file holding the first-frame cover, written by saveCoverImage and passed to the
     * community publish screen.
     */
    private String coverPath;

    private MTMVPlayerModel playerModel;
    public MeipaiShareHelper shareHelper;
    private LormeRixToolbar defenderController;
    private LormeRixMusicPanel bottomController;
    private PictureMenuAnimController menuController;
    /**
     * Delegate for addController, removeController and findControllerByTag; it is null until
     * initControllers runs.
     */
    private UIControllerManager uiListener;
    private AudioFocusHelper audioFocusHelper;
    private PublishTipsPopup publishHelper;
    /**
     * Taken from the intent in onCreate, or a default-built configuration when the extra is
     * missing, so later code reads it without a null check.
     */
    @NonNull
    private CameraConfiguration cameraConfiguration;


    private share.ShareCallback shareCallback3;
    /**
     * Created during construction on the main thread, so its callbacks run there; onDestroy drops
     * whatever is still queued.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Created lazily by showWaitingDialog and reused for every later wait.
     */
    protected WaitingDialog waitingDialog4;
    /**
     * Width over height of the video, set in onPostCreate before initView and initControllers read
     * the derived flags.
     */
    private float videoAspectRatio;
    private boolean isSquare;
    private boolean matchesScreenRatio;

    /**
     * When set, the next onResume runs savePendingVideo once and then clears it.
     */
    private boolean pendingSave = false;
    /**
     * Keeps the publish-edit-enter report to the first onResume of this instance.
     */
    private boolean hasReported = false;

    /**
     * Music picked in the panel; while it is null, applyMusic does nothing and no music id is
     * reported.
     */
    private MusicItemEntity musicEntity;

    /**
     * Slider values cached so updateVolumes pushes only values that changed; onEditRequested
     * copies them into the model.
     */
    private int musicVolume = 100;
    private int voiceVolume = 100;
    private LormeRixFragment confirmFragment;
    private PlayerWatermarkController editorController;
    private TipBar<LormeRixActivity> toastHelper;
    private ExportSession saveTask;

    /**
     * Stays null until the first render-ready callback captures the cover, which keeps the capture
     * from being repeated.
     */
    private Bitmap coverBitmap;
    /**
     * Set by onShareRequested and cleared in onStop; while set, onPlayerPrepared leaves the
     * waiting dialog up.
     */
    boolean publishPending;
    /**
     * Starts as NO_CHANGE and becomes CHANGED when music is selected; saveVideo uses it to choose
     * between plain concatenation and a player render.
     */
    private VideoStatus mVideoStatus = VideoStatus.NO_CHANGE;

    public enum VideoStatus {
        NO_CHANGE, CHANGED
    }

    /**
     * Volatile because the save AsyncTask reads and writes it on a background thread.
     */
    private volatile boolean saveInProgress = false;

    /**
     * 打开相册导入视频的确认页
     *
     * @param path 视频地址
     */
    public static void startFromImport(@NonNull Activity context, @NonNull CameraConfiguration config, String path) {

        // A null model means the path could not be loaded; the method logs it and returns without
        // starting anything.
        MTMVPlayerModel model = MTMVPlayerModel.create(path);
        if (model == null) {
            PugLog.recordLevel4("LormeRixActivity", "LormeRixActivity startActivity MTMVPlayerModel == null");
            return;
        }

        // The import flag makes launch use startActivity, and it also drives import-only analytics
        // and publish type 6.
        model.setIsFromImport(true);
        launch(context, config, model, null, SORT_XIANGJI_IMPORT);

    }

    public static int startFromCapture(Activity context, @NonNull CameraConfiguration config, String[] concatVideoPath, long videoDuration, boolean involveAR, List<Long> stickerIds, int orientation, String extraShareText) {

        // Returns 1 when the model cannot be built and 2 after launching, so callers can tell the
        // cases apart.
        MTMVPlayerModel model = MTMVPlayerModel.create(concatVideoPath);
        if (model == null) {
            PugLog.recordLevel4("LormeRixActivity", "LormeRixActivity startLormeRixActivity MTMVPlayerModel == null");
            return 1;
        }

        model.setCameraStickerIdList(stickerIds);
        // Stores the frame at time 0 of the first clip as the shared cover frame; this requires
        // concatVideoPath to have at least one element.
        PictureData.getInstance().frameBitmap.value = CoverFrameUtils.getCoverFrameQuiet(concatVideoPath[0], 0);
        model.setInvolveAR(involveAR);
        model.setMaxDuration(PhotoSizeConfig.reportIntervalMs);
        model.setVideoDuration(videoDuration);
        PugLog.recordLevel1("PicturePreviewController", "## 设置视频宽高: " + model.getVideoWidth() + "*"+ model.getVideoHeight());
        // The caller's orientation is used only when the model reports -1 for its own.
        if (model.getVideoOrientation() == -1){
            model.setVideoOrientation(orientation);
        }

        launch(context, config, model, extraShareText, SORT_ZHIPAI);
        return 2;
    }

    private void reportSectionEvents() {
        // In publish mode nothing is sent; otherwise one event goes out for each non-null cached
        // section entry, then one summary event.
        if (!playerModel.isPublishMode()) {
            for (Map.Entry<String, HashMap<String, String>> entry : CameraFragment.cameraInfoCache.entrySet()) {
                if (entry != null) {
                    HashMap<String, String> value = entry.getValue();
                    if (value != null) {
                        EventReporter.onEvent("camera_videosectionconfirm", value);
                    }
                }
            }
            EventReporter.onEvent("camera_lormerix", buildAnalyticsParams());
        }
    }

    private void updateVolumes(int musicProgress, int voiceProgress) {
        // Only values that differ from the cached ones are applied, converted from percent to a
        // gain: a musicProgress of 40 against a cached 100 sets background music to 0.4 and leaves
        // the voice track alone.
        if (musicVolume != musicProgress) {
            musicVolume = musicProgress;
            float vol = musicVolume * 1f / 100f;
            setBgMusicVolume(vol);
        }
        if (voiceVolume != voiceProgress) {
            voiceVolume = voiceProgress;
            float vol = voiceVolume * 1f / 100f;
            setOriginalVolume(vol);
        }
    }

    /**
     * flagThree (from import) is set only for imported video. flagOne (save finished) is always
     * true; the import screen finishes on it.
     */
    private void finishWithResult() {
        CameraFlags cameraFlags = new CameraFlags();
        if (playerModel != null && playerModel.isFromImport()) {
            cameraFlags.flagThree = true;
        }
        cameraFlags.flagOne = true;
        // Posted through the default EventBus before finish, so subscribers see the flags as this
        // screen closes.
        EventBus.getDefault().post(cameraFlags);

        finish();
    }

    private void reportDiscard() {
        final HashMap<String, String> map = new HashMap<>(2);
        // The same AR flag key and values as in buildAnalyticsParams, so discard and confirm
        // events can be matched.
        map.put("是否使用AR", playerModel != null && playerModel.involveAR() ? "有" : "无");
        EventReporter.onEvent("camera_videodiscard", map);
    }

    private boolean isValidVideoPath(String videoPath) {
        // An empty path and a missing file both show the same retry toast and return false;
        // shareVideo stops when this happens.
        if (TextUtils.isEmpty(videoPath)) {
            ToastUtil.showShortToast(getString(R.string.share_request_failed_and_try));
            return false;
        }
        if (!new File(videoPath).exists()) {
            ToastUtil.showShortToast(getString(R.string.share_request_failed_and_try));
            return false;
        }
        return true;
    }

    private boolean prepareWatermark(final boolean saveInAlbum) {
        final boolean success;
        // watermarkOn is true only when community publishing is enabled and saveInAlbum is set.
        boolean watermarkOn = !cameraConfiguration.isFeatureOff(CameraFeature.PUBLISH_VIDEO_TO_COMMUNITY) && saveInAlbum;
        // A watermark is drawn only when watermarkOn is false, a model exists and the no-logo
        // option is selected; all other cases clear any watermark.
        if (!watermarkOn && playerModel != null && LogoHelper.isNoLogoSelected()) {
            Bitmap waterMark = WatermarkDrawer.createWatermarkBitmap(this, playerModel.getVideoWidth(), playerModel.getVideoHeight());
            if (BitmapUtils.isValid(waterMark)) {
                String savePath = StoragePaths.getWatermarkPath();
                success = BitmapUtils.saveBitmap(waterMark, savePath, Bitmap.CompressFormat.PNG);
                if (success) {
                    VideoWatermarkModel watermarkModel = new VideoWatermarkModel();
                    watermarkModel.setImagePath(savePath);
                    // The centre is half the bitmap size, so a 200 by 80 bitmap is centred at
                    // (100, 40).
                    watermarkModel.setCenterX(waterMark.getWidth() / 2f);
                    watermarkModel.setCenterY(waterMark.getHeight() / 2f);
                    editorController.setWatermark(watermarkModel);
                }

            } else {
                // A drawing or saving failure returns false but leaves any watermark already set
                // on editorController in place.
                success = false;
            }
        } else {
            success = false;
            editorController.setWatermark(null);
        }
        return success;
    }

    private HashMap<String, String> buildAnalyticsParams() {

        final HashMap<String, String> map = new HashMap<>(16);
        // Every video-related key below is added only when playerModel is non-null; the setting
        // keys are always present.
        boolean forImport = playerModel != null && playerModel.isFromImport();
        final PrefOption<Boolean> opt = forImport ? CameraSettings.arWatermarkEnabled : CameraSettings.arWatermarkEnabled;
        map.put("延时", CameraSettings.delayPhotograph.getDisplayName()); //延时
        map.put("HDR", HwCameraModeController.isHdrSupported() ? (CameraSettings.huaweiHdrMode.getBoolean() ? "开" : "关") : "无"); //HDR
        map.put("尺寸", CameraSettings.ratioConfig.getDisplayName()); //尺寸
        map.put("人脸数", "" + PictureData.getInstance().faceNumInPreview.value.intValue()); //人脸数
        switch (PictureData.getInstance().postFaceGender.value) {
            case FEMALE:
                map.put("性别", "女"); //性别
                break;
            case MALE:
                map.put("性别", "男"); //性别
                break;
            default:
                map.put("性别", "未知"); //性别
                break;
        }
        if (playerModel != null) {
            if (playerModel.getVideoPathList() != null) {
                // The segment count is the number of source paths, or "1" when the model has no
                // path list.
                map.put("视频段数", String.valueOf(playerModel.getVideoPathList().length));
            } else {
                map.put("视频段数", "1");
            }
            // Milliseconds become whole seconds by integer division, so 15999 ms is reported as
            // "15".
            map.put("视频长度", String.valueOf(playerModel.getVideoDuration() / 1000L));
            map.put("视频来源", playerModel.isFromImport() ? SORT_XIANGJI_IMPORT : "拍摄");
            map.put("是否使用AR", playerModel != null && playerModel.involveAR() ? "有" : "无");

            MaterialEntity materialEntity = PictureData.getInstance().explicitlySelectedAdvancedFilter.value;
            if(materialEntity != null){
                // The filter key appears only when a filter was picked explicitly, and its value
                // depends on whether that filter's id equals one fixed id.
                map.put("滤镜", materialEntity.getMaterialId() != 2007601000L ? "有" : "无");
            }

            long music = playerModel.getMusicMaterialId();
            // Music counts as chosen only when its id is neither 0 nor the one fixed id; the music
            // volume key is added only in that case.
            boolean isNotOriginal = music != 0L && music != 20039000L;
            map.put("音乐", isNotOriginal ? String.valueOf(music) : "无"); //音乐
            if (isNotOriginal) {
                map.put("音乐滑竿值", String.valueOf(playerModel.getMusicVolume())); //音乐滑竿值
            }
            map.put("原声滑竿值", String.valueOf(playerModel.getVoiceVolume())); //原声滑竿值
        }
        return map;
    }

    private EditorController getPlayerControl() {
        // Returns null until the confirm fragment exists; every player access in this class goes
        // through here.
        return confirmFragment != null ? confirmFragment.getMusicHost() : null;
    }

    private void saveVideo(final String path, final boolean saveInAlbum, final boolean needLogin) {

        // A non-zero saveState stops onPlayerPrepared from replaying the music item while a save
        // is running.
        saveState = 1;
        confirmFragment.setKeepAlive(true);
        confirmFragment.playItem(musicEntity);

        // An album save that needs login opens the login screen and returns before any dialog,
        // tracking or export starts.
        if (saveInAlbum && needLogin && !AccountLoginHelper.isSkipAllowed()) {
            AccountLoginHelper.loginWithTag(this, -1, "default_tag", 5);
            return;
        }

        PublishTipsPopup.release();

        // Paired with the stop call in onSaveComplete and onMetadataWritten, which measures the
        // whole save.
        DurationTracker.start("SaveCreateFeedVideoTask");

        showWaitingDialog(BaseApplication.getApplication().getString(R.string.meitu_camera__saving_video), 0);
        // saveInAlbum decides publish mode: savePendingVideo passes true, which leads to
        // publishing, and onSaveRequested passes false, which leads to the saved toast and exit.
        playerModel.setPublishMode(saveInAlbum);

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // For a cache path, the flag is set and the task's modified state is returned. For
                // any other path, a set flag is cleared and the result is forced to true.
                // Otherwise the modified state is returned as is.
                if (StoragePaths.isCachePath(path)) {
                    saveInProgress = true;
                    return saveTask.isModified();
                } else if (saveInProgress) {
                    saveInProgress = false;
                    return true;
                } else {
                    return saveTask.isModified();
                }
            }

            @Override
            protected void onPostExecute(Boolean isModified) {
                // Returns early and leaves the dialog open if the model is gone.
                if (playerModel == null) {
                    return;
                }

                if (musicEntity != null && bottomController != null) {
                    MergeStatItem mergeStatItem = new MergeStatItem("01029", String.valueOf(musicEntity.getMaterialId()));
                    mergeStatItem.report();
                }

                // Rounded to the nearest second, so 2500 ms gives 3.
                int duration = Math.round(playerModel.getVideoDuration() / 1000f);
                StatItem statItem = new StatItem("07042", String.valueOf(duration));
                statItem.report();

                // The publish route skips concatenation; it hands the path to the player's save,
                // and the callbacks then continue at onPlayerSaveComplete.
                if (saveInAlbum) {
                    if (MediaUtils2.hasFreeSpace()) {
                        // A null path falls back to a newly generated export path.
                        String publishPath = path == null ? ExportSession.generateVideoPath() : path;
                        PugLog.recordLevel4("LormeRixActivity", "videoPath ->" + publishPath);
                        playerModel.setCurrentVideoSavePath(publishPath);
                        PugLog.recordLevel1("LormeRixActivity", "## 2");

                        setLastSavePath(publishPath);
                        applyMusic();
                    } else {
                        // Without free space the dialog closes and a storage toast appears, but
                        // the screen stays open.
                        dismissWaitingDialog();
                        ToastUtil.showResToast(R.string.meitu_video__save_sdcard_tips);
                    }

                } else if (isModified) {

                    if (MediaUtils2.hasFreeSpace()) {
                        String videoPath = path == null ? ExportSession.generateVideoPath() : path;
                        // 单纯用来设置水印
                        prepareWatermark(playerModel.isPublishMode());
                        playerModel.setCurrentVideoSavePath(videoPath);
                        PugLog.recordLevel1("LormeRixActivity", "mVideoStatus = " + mVideoStatus + " , videoPath = " + videoPath);

                        // Unchanged video is concatenated directly from the source clips; after a
                        // music change the render goes through the player so that the music is
                        // mixed in.
                        if (mVideoStatus == VideoStatus.NO_CHANGE) {
                            saveInBackground(videoPath);
                        } else {
                            setLastSavePath(videoPath);
                        }

                        EditDetailReporter.getInstance().report(true);
                        reportSectionEvents();
                        applyMusic();

                        // Reports the track action only for one music source value and only when a
                        // non-empty tid is present.
                        if (musicEntity != null && musicEntity.getSource() == 11 && !TextUtils.isEmpty(musicEntity.getTid())) {
                            MusicApi2 api = new MusicApi2();
                            api.reportActionAtmd(musicEntity.getTid(), 1);
                        }
                    } else {
                        dismissWaitingDialog();
                        ToastUtil.showResToast(R.string.meitu_video__save_sdcard_tips);
                    }
                } else {
                    // Nothing changed, so onSaveFinished runs with no delay, which shows the saved
                    // toast and finishes at once.
                    dismissWaitingDialog();
                    onSaveFinished(false, 0);
                }
            }
        }.executeOnExecutor(BackgroundExecutor.getDefaultExecutor());
    }

    private void initControllers() {
        // Runs after isSquare is computed in onPostCreate, because the music panel takes it as a
        // constructor argument.
        uiListener = new DefaultUIControllerManager(this);
        bottomController = new LormeRixMusicPanel(this, playerModel, this, isSquare);
        toastHelper = new TipBar<>(this, R.id.tv_toast, true);
    }

    private void attachConfirmFragment() {
        // The waiting dialog shown here is closed by onPlayerPrepared unless a publish is pending.
        showWaiting();

        // After recreation the fragment manager may already hold the fragment under this tag, so
        // it is reused instead of stacking a second one.
        confirmFragment = (LormeRixFragment) getSupportFragmentManager().findFragmentByTag("LormeRixFragment");
        if (confirmFragment == null) {
            confirmFragment = LormeRixFragment.newInstance(playerModel);
        }
        // The callback is replaced on every attach, so a reused fragment reports to this activity
        // instance and not to a destroyed one.
        confirmFragment.setMusicConfig(new PlayerCallback());

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_video_confirm_container, confirmFragment, "LormeRixFragment");
        // commitAllowingStateLoss lets the attach go ahead even if state has already been saved;
        // the transaction runs asynchronously.
        transaction.commitAllowingStateLoss();
    }

    /**
     * 完成保存后的操作
     */
    private void exitAfterDelay() {
        // Runs from uiHandler after the delay set in onSaveFinished; onDestroy removes it if the
        // activity dies first.
        finishWithResult();
        dismissWaitingDialog();
    }

    /**
     * Player listener handed to the confirm fragment; its save callbacks finish the render-based
     * save route that saveVideo starts.
     */
    public class PlayerCallback extends VideoEditorListenerAdapter {

        private void onMetadataWritten(String videoPath, int result) {
            // The metadata result is only logged; the save is completed whatever it is.
            PugLog.recordLevel1("LormeRixActivity", "writeMusicMetadataToVideoFiles result " + result);
            saveTask.saveVideo(videoPath, !playerModel.isPublishMode(), null);
            // Marks the model as saved, so leaving later through back or discard posts a
            // CameraFlags event.
            playerModel.setSaveOnce(true);
            dismissWaitingDialog();
            onSaveFinished(playerModel.isPublishMode(), 1000);
            DurationTracker.stop("SaveCreateFeedVideoTask");
        }

        private void saveCoverImage() {
            // Runs on a background executor; the fixed cover file is deleted and rewritten, so
            // only the latest capture is kept.
            coverBitmap = getTimelinePlayer().getFirstFrameCopy();
            if (BitmapUtils.isValid(coverBitmap)) {
                coverPath = StorageUtil.getCacheFile(BaseApplication.getApplication(), "coverTemp.cover");
                FileUtils.deleteFile(coverPath);
                BitmapUtils.saveBitmap(coverBitmap, coverPath, Bitmap.CompressFormat.JPEG);
            }
        }

        @Override
        public void onPlayerProgress(final long currentPosition, final long duration) {
            super.onPlayerProgress(currentPosition, duration);
        }

        @Override
        public void onPlayerPrepared() {
            super.onPlayerPrepared();

            PugLog.recordLevel1("LormeRixActivity", "onPlayerPrepared " + saveState);
            // Music is replayed on prepare only while no save has started.
            if (saveState <= 0) {
                confirmFragment.playItem(musicEntity);
            }

            // A pending publish keeps the waiting dialog up. onShareRequested sets the flag and
            // onStop clears it.
            if (!publishPending) {
                dismissWaitingDialog();
            }

            pausePlayer();

            // The watermark controller is given the fragment's current editor each time the player
            // is prepared.
            editorController.setSession(getPlayerControl());
        }

        @Override
        public void onPlayerViewRenderReady() {
            super.onPlayerViewRenderReady();
            // The cover is captured in the background only while no cover bitmap is held.
            if (coverBitmap == null) {
                BackgroundExecutor.runAsync(this::saveCoverImage);
            }
        }

        @Override
        public void onPlayEnd() {
            super.onPlayEnd();
            // Clears the fragment's player when playback reaches the end.
            confirmFragment.clearPlayer();
        }

        @Override
        public void onPlayerSaveStart() {
            super.onPlayerSaveStart();

            showWaiting();
        }

        /**
         * One specific failure code turns hardware saving off and saves again to lastSavePath when
         * a player control exists, then reports the device mode. Any other code stops playback and
         * seeks back to the start.
         */
        @SuppressLint("RestrictedApi")
        @Override
        public void onPlayerSaveFailed(int v) {
            super.onPlayerSaveFailed(v);
            PugLog.recordLevel4("LormeRixActivity", "onPlayerSaveFailed v = " + v);

            if (v == 65537) {
                if (getPlayerControl() != null) {
                    MVPlayer player = getPlayerControl().getPlayer();
                    if (player != null) {
                        player.setHardwareSave(false);
                    }
                    setLastSavePath(lastSavePath);
                }
                MediaUtils2.reportDeviceMode();
            } else {
                getTimelinePlayer().stopPlayerSync();
                getTimelinePlayer().prepareSeekTo(0, true);
            }
        }

        @Override
        public void onPlayerSaveComplete() {
            super.onPlayerSaveComplete();
            // This path was stored on the model by saveVideo before the player save was triggered.
            final String videoPath = playerModel.getCurrentVideoSavePath();

            // Bitrate and frame rate are read and logged only when the app config is not
            // restricted.
            if (AppConfig.isNotRestricted()) {
                final MVEditorTool.VideoPropertyInfo info = MVEditorTool.extractVideoPropertyInfo(BaseApplication.getApplication(), videoPath);
                if (info != null) {
                    PugLog.recordLevel1("LormeRixFragment", "VideoBitrate = " + info.getVideoBitrate() + " FrameRate = " + info.getFrameRate());
                }
            }

            // Metadata embedding reports back asynchronously, and its callback completes the save
            // in onMetadataWritten.
            VideoMetadataHelper.embedMusicMetadata(videoPath, v -> onMetadataWritten(videoPath, v), musicEntity);
        }
    }

    /**
     * Left empty, so requests to enable or disable the UI have no effect here.
     */
    @Override
    public void setUiEnabled(boolean enabled) {
    }

    /**
     * Immersive mode is enabled before super.onCreate and the window is kept on while this screen
     * is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 沉浸式状态栏
        enableImmersiveMode();
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.meitu_video__activity_video_confirm);

        if (savedInstanceState != null) {
            // A saved instance state takes priority over the intent, so the model restored after
            // recreation includes edits such as the chosen music.
            playerModel = (MTMVPlayerModel) savedInstanceState.getSerializable("key_player_model");
        }

        if (playerModel == null) {
            playerModel = (MTMVPlayerModel) getIntent().getSerializableExtra(PARAM_PLAYER_MODEL);
        }
        if (playerModel == null) {
            PugLog.recordLevel4("LormeRixActivity", "MTMVPlayerModel == null, finish activity");
            finish();
            return;
        }

        // For imported video that already has music chosen for publishing, the voice track starts
        // muted and the music at 50.
        if (playerModel.isFromImport() && PublishStore.INSTANCE.getSelectedMusic() != null) {
            playerModel.setVoiceVolume(0);
            playerModel.setMusicVolume(50);
        }

        // Created before the fragment is attached, because onPlayerPrepared and the volume methods
        // use it.
        editorController = new PlayerWatermarkController(playerModel);
        attachConfirmFragment();

        // Read after the fragment attach but before initPublishHint, which checks the publish
        // feature.
        cameraConfiguration = getIntent().getParcelableExtra(PARAM_EXTRA_CAMERA_CONFIGURATION);
        if (cameraConfiguration == null) {
            cameraConfiguration = CameraConfiguration.Builder
                    .createDefault()
                    .build();
        }

        if (playerModel != null) {
            // Import sets publish type 6 and capture sets 5; onShareRequested reports the same
            // pair.
            PublishStore.INSTANCE.setPublishType(playerModel.isFromImport() ? 6 : 5);
        }
        initPublishHint();
        audioFocusHelper = new AudioFocusHelper(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissWaitingDialog();
        uiHandler.removeCallbacksAndMessages(null);
        if (audioFocusHelper != null) {
            audioFocusHelper.release();
            audioFocusHelper = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            concatVideoPath = intent.getStringExtra("CONCAT_VIDEO_PATH");
        }
        super.onPostCreate(savedInstanceState);
        saveTask = new ExportSession(playerModel, null);

        // Both flags use a 0.01 tolerance: a 1080 by 1920 video gives 0.5625, which against a 1080
        // by 2340 screen (about 0.4615) leaves matchesScreenRatio false.
        videoAspectRatio = (float) playerModel.getVideoWidth() / playerModel.getVideoHeight();
        final float screenRatio = ScreenInfo.getInstance().getShortSide() * 1f / ScreenInfo.getInstance().getLongSide();

        matchesScreenRatio = Math.abs(videoAspectRatio - screenRatio) < 0.01f;
        isSquare = Math.abs(videoAspectRatio - 1) < 0.01f;

        initView();
        initControllers();

        // The video-choose event is sent only for imported video.
        if (playerModel != null && playerModel.isFromImport()) {
            HashMap<String, String> map = new HashMap<>(2);
            map.put("分类", "相机");
            map.put("视频时长", DateTimeUtils.formatDuration(playerModel.getVideoDuration()));
            EventReporter.onEvent("camere_videochoose", map);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // pausePlayer is called when the music panel reports itself closed.
        if (bottomController != null && bottomController.isPanelClosed()) {
            pausePlayer();
        }

        if (pendingSave) {
            savePendingVideo();
            pendingSave = false;
        }

        if (!hasReported) {
            FeedEventReporter.reportPublishEditEnter("" + playerModel.getVideoDuration(), "" + PublishStore.INSTANCE.getPublishType(), "1");
            hasReported = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (playerModel != null) {
            outState.putSerializable("key_player_model", playerModel);
        }
    }

    @Override
    protected void onStart() {
        // Audio focus is requested in onStart and given up in onStop, so it is held only while the
        // screen is visible.
        super.onStart();
        if (audioFocusHelper != null) {
            audioFocusHelper.requestFocus(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing this means the next onPlayerPrepared closes the waiting dialog after returning
        // from the publish screen.
        publishPending = false;
        if (audioFocusHelper != null) {
            audioFocusHelper.abandonFocus();
        }
    }

    private void initView() {
        // Requires saveTask and matchesScreenRatio, so it runs only after onPostCreate has set
        // them.
        defenderController = new LormeRixToolbar(
                this,
                cameraConfiguration,
                getWindow().getDecorView(),
                matchesScreenRatio,
                playerModel,
                saveTask,
                this);
        defenderController.wrapUi(findViewById(R.id.white_bg_defender));

        findViewById(R.id.btn_discard).setOnClickListener(this);

        menuController = new PictureMenuAnimController(matchesScreenRatio, isSquare);
        menuController.wrapUi(findViewById(R.id.ll_right_menu));

        // With community publishing on, the publish button gets a tips popup; with it off, the
        // bottom menu is made visible and also wrapped by menuController.
        if (cameraConfiguration.isFeatureOn(CameraFeature.PUBLISH_VIDEO_TO_COMMUNITY)) {
            publishHelper = new PublishTipsPopup(this, new WrappedUi("LormeRixActivity").wrapUi(1, findViewById(R.id.btn_publish)));
        } else {
            final View bottomMenu = findViewById(R.id.layout_bottom_menu);
            bottomMenu.setVisibility(View.VISIBLE);
            menuController.wrapUi(bottomMenu);
        }
    }

    /**
     * 0 means no save has been started; saveVideo sets it to 1, and onPlayerPrepared checks it.
     */
    protected int saveState;

    /**
     * 保存完成后的操作
     */
    private void onSaveFinished(boolean isPublish, long who) {
        // who is a delay in milliseconds: 1000 from a finished export shows the waiting dialog and
        // closes one second later, and 0 closes at once.
        if (isPublish) {
            if (cameraConfiguration.isFeatureOn(CameraFeature.PUBLISH_VIDEO_TO_COMMUNITY)) {
                publishToCommunity();
            } else {
                // Sharing happens only when community publishing is off; the share text comes from
                // the intent extra set by launch.
                final String shareText = getIntent().getStringExtra(PARAM_SHARE_TEXT);
                shareVideo(playerModel.getCurrentVideoSavePath(), shareText);
            }

        } else {
            if (toastHelper != null) {
                toastHelper.show(R.string.meitu_camera__pic_saved_to_album);
            }
            if (who > 0) {
                showWaiting();
                uiHandler.postDelayed(this::exitAfterDelay, who);
            } else {
                finishWithResult();
            }
        }
    }

    @Override
    public void setUiDelay(long delayMillis) {

    }

    @Override
    public void runOnUi(Runnable runnable) {

    }

    /**
     * Returns the main-thread handler that the delayed exit is posted on.
     */
    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }

    public void initPublishHint() {
        if (cameraConfiguration.isFeatureOn(CameraFeature.PUBLISH_VIDEO_TO_COMMUNITY)) {
            // runOnUiThread runs the hint immediately on the main thread; the hint appears only
            // when the publish feature is enabled.
            LormeRixActivity.this.runOnUiThread(LormeRixActivity.this::showPublishHint);
        }
    }

    /**
     * Builds a comma-separated id list. The first element is appended without checks. Later ones
     * are skipped when null, 0, or already listed as an id, e.g. [12, 3, 12] gives "12,3".
     */
    private void setPublishParams() {
        List<Long> arFilter = playerModel.getCameraStickerIdList();
        String arIds = "";
        if (arFilter != null) {
            for (int i = 0; i < arFilter.size(); i++) {
                Long filterId = arFilter.get(i);
                if (i == 0) {
                    arIds += filterId;
                } else {
                    if (filterId != null && filterId != 0) {
                        if (!("," + arIds + ",").contains("," + filterId + ",")) {
                            arIds += "," + filterId;
                        }
                    }
                }

            }
        }
        String arEffectID = arIds;
        // The publish is marked private when an applied sticker exists and is not a wild material.
        boolean arPrivate = PictureData.getInstance().galtaRenApplied.value != null && !PictureData.getInstance().galtaRenApplied.value.isWildMaterial;

        PublishStore.INSTANCE.setExtraText(arEffectID);
        PublishStore.INSTANCE.setPrivate(arPrivate);

        // Sends one section-confirm event for each non-null cached section entry, the same loop as
        // in reportSectionEvents.
        for (Map.Entry<String, HashMap<String, String>> entry : CameraFragment.cameraInfoCache.entrySet()) {
            if (entry != null) {
                HashMap<String, String> value = entry.getValue();
                if (value != null) {
                    EventReporter.onEvent("camera_videosectionconfirm", value);
                }
            }
        }
    }

    private void setTopicFromMaterial() {

        CameraSticker arCameraSticker = PictureData.getInstance().galtaRenApplied.value;
        MaterialEntity advancedFilter = PictureData.getInstance().explicitlySelectedAdvancedFilter.value;
        String topicScheme = null;
        //    用户手动选择的滤镜话题优先，如果没有在使用AR话题
        if (advancedFilter != null) {
            topicScheme = advancedFilter.getTopicScheme();
            //      如果滤镜没有话题，判断AR是否有话题
            if (TextUtils.isEmpty(topicScheme) && arCameraSticker != null && !arCameraSticker.isWildMaterial) {
                topicScheme = arCameraSticker.getTopicScheme();
            }
            //    如果没有手动选择滤镜，取AR话题
        } else if (arCameraSticker != null && !arCameraSticker.isWildMaterial) {
            topicScheme = arCameraSticker.getTopicScheme();
        }
        // A null scheme is passed on as well; the topic is stored only when parsing yields a
        // non-empty sina topic.
        TopicEntity topicEntity = new TopicEntity().processTopicScheme(topicScheme);

        if (topicEntity != null && !TextUtils.isEmpty(topicEntity.getTopicSina())) {
            PublishStore.INSTANCE.setTopic(topicEntity.getTopicSina());
        }
    }

    private void showPublishHint() {
        if (publishHelper != null) {
            publishHelper.showTips(3000);
        }
    }

    private void saveInBackground(String savePath) {
        final String tmp = savePath;
        // The serial executor runs concatenations one at a time in the order they are submitted.
        BackgroundExecutor.getSerialExecutor().execute(() -> writeVideoPathsAndSave(tmp));
    }

    private void writeVideoPathsAndSave(String path) {
        // Runs off the main thread; it concatenates every source clip into path, then returns to
        // the main thread to complete the save.
        MvVideoUtils.concatVideos(playerModel.getVideoPathList(), path);
        runOnUiThread(() -> onSaveComplete(path));
    }

    private void showMenu() {
        // The same call with false in onMusicPanelClosed reverses this animation.
        menuController.animateBottomMenu(true);
    }

    private void applyMusic() {

        // Does nothing until music is chosen and the music panel exists.
        if (musicEntity == null) {
            return;
        }

        if (bottomController == null) {
            return;
        }

        bottomController.applyMusic(musicEntity);
    }

    protected boolean isWaitingShowing() {
        return waitingDialog4 != null && waitingDialog4.isShowing();
    }

    protected void showWaiting() {
        // Passes no message, so the dialog keeps whatever title it was last given.
        showWaitingDialog(null, 0L);
    }

    protected void dismissWaitingDialog() {
        if (waitingDialog4 != null) {
            waitingDialog4.dismiss();
        }
    }

    protected void showWaitingDialog(String message, long delay) {
        // The dialog is never cancelable, so only dismissWaitingDialog can close it.
        if (waitingDialog4 == null) {
            waitingDialog4 = new WaitingDialog(this);
            waitingDialog4.setCancelable(false);
            waitingDialog4.setCanceledOnTouchOutside(false);
        } else {
            waitingDialog4.setCancelable(false);
        }
        // A dialog already showing is left alone; its title changes only when the message is
        // non-empty.
        if (waitingDialog4 != null && !isWaitingShowing()) {
            if (!TextUtils.isEmpty(message)) {
                waitingDialog4.setTitleText(message);
            }
            waitingDialog4.showDelayed(delay);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while the waiting dialog shows, and the music panel gets first chance
        // to handle it.
        if (isWaitingShowing()) return;
        if (bottomController != null && bottomController.handleBackPress()) {
            return;
        }

        EventReporter.onEvent("camera_confirmbackclick", "分类", "视频");
        reportDiscard();
        // A bare CameraFlags event is posted only if the video was saved at least once.
        if (playerModel != null && playerModel.hasSaveOnce()) {
            CameraFlags event = new CameraFlags();
            EventBus.getDefault().post(event);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        // Same exit steps as back, but without the waiting-dialog and music-panel checks.
        if (v.getId() == R.id.btn_discard) {
            reportDiscard();
            if (playerModel != null && playerModel.hasSaveOnce()) {
                CameraFlags event = new CameraFlags();
                EventBus.getDefault().post(event);
            }

            EventReporter.onEvent("camera_confirmbackclick", "分类", "视频");
            finish();
        }
    }

    private void savePendingVideo() {
        EditorController playerControl = getPlayerControl();
        // Nothing happens until both the player control and saveTask exist.
        if (playerControl == null || saveTask == null) {
            return;
        }

        // When the model has no save path yet, a stale file at a new video path is deleted; a
        // failed delete is only logged.
        if (playerModel.getCurrentVideoSavePath() == null) {
            String tmpVideoPath = StoragePaths.newVideoPath();
            File tmpVideo = new File(tmpVideoPath);
            if (tmpVideo.exists() && !tmpVideo.delete()) {
                PugLog.recordLevel1("LormeRixActivity", "delete temp video failed!");
            }
        }

        // The true flag puts the save into publish mode with no login check, so it ends in
        // publishing or sharing.
        saveVideo(ExportSession.generateVideoPath(), true, false);
    }

    private void onSaveComplete(final String path) {
        // Same completion steps as onMetadataWritten, used for the direct concatenation route.
        saveTask.saveVideo(path, !playerModel.isPublishMode(), null);
        playerModel.setSaveOnce(true);
        dismissWaitingDialog();
        onSaveFinished(playerModel.isPublishMode(), 1000);
        DurationTracker.stop("SaveCreateFeedVideoTask");
    }

    private void setLastSavePath(String lastSavePath) {
        // When no secure context is available, nothing is saved and lastSavePath stays unchanged.
        if (getSecureContextForUI() == null) {
            return;
        }

        EditorController playerControl = getPlayerControl();
        if (playerControl != null) {
            playerControl.save(lastSavePath);
            this.lastSavePath = lastSavePath;
        }
    }

    private void shareVideo(String videoPath, String shareText) {
        // An invalid path already showed a toast in isValidVideoPath, so the method just returns.
        if (!isValidVideoPath(videoPath)) {
            return;
        }
        if (shareHelper == null) {
            shareHelper = new MeipaiShareHelper(this);
        }
        // Kept in a field so the callback stays referenced while sharing runs.
        shareCallback3 = new share.ShareCallback(this, videoPath, shareText);
        shareHelper.shareVideoToMeipai(videoPath, shareText, shareCallback3, 3, true);
    }

    private void publishVideo() {
        // Analytics parameters and the topic are stored before the save starts, so the publish
        // screen can use them.
        ConfigMaps.replacePrimary(buildAnalyticsParams());
        setTopicFromMaterial();
        if (getTimelinePlayer() != null) {
            getTimelinePlayer().pause();
        }

        savePendingVideo();
    }


    /**
     * Uses the model's last save path, not the current one, for both the media scan and the
     * publish screen.
     */
    private void publishToCommunity() {
        FeedEventReporter.reportSharePublishClickCountLong(playerModel.getVideoDuration());
        setPublishParams();

        PugLog.recordLevel4("LormeRixActivity", "mPlayerModel.getLastVideoSavePath() ->" + playerModel.getLastVideoSavePath());
        // The media scan is retried through a client created with 3.
        MediaUtils2.scanMediaWithClient(playerModel.getLastVideoSavePath(), new MediaUtils2.ScanRetryClient(3));

        CommunityLauncher.openPublishForVideo(this,
                playerModel.getLastVideoSavePath(),
                coverPath,
                playerModel.getVideoWidth(),
                playerModel.getVideoHeight(),
                playerModel.getVideoDuration(),
                null,
                null,
                0,
                null,
                null,
                musicEntity,
                null,
                getIntent().getStringExtra(PARAM_SORT).equals(SORT_ZHIPAI));
    }

    public String getSourceTag(final String sort, final boolean isCover) {
        // The cover flag picks the trigger label, otherwise the shoot label; the chosen label is
        // both reported and returned.
        String label = isCover ? CameraSourceLabels.triggerSourceLabel(cameraConfiguration) : CameraSourceLabels.shootSourceLabel(cameraConfiguration);
        final HashMap<String, String> map = new HashMap<>(2);
        map.put("来源", label);
        map.put("分类", sort);
        EventReporter.onEvent("camera_sp_edit", map);
        return label;
    }

    public MVPlayer getTimelinePlayer() {
        // Returns null when there is no confirm fragment.
        return getPlayerControl() != null ? getPlayerControl().getPlayer() : null;
    }

    public void pausePlayer() {
        if (getTimelinePlayer() != null) {
            getTimelinePlayer().start();
        }
    }


    @Override
    public void onEditRequested() {
        final String sort = getIntent().getStringExtra(PARAM_SORT);

        // Current slider values are copied into the model before it is passed to the editor.
        playerModel.setVoiceVolume(voiceVolume);
        playerModel.setMusicVolume(musicVolume);

        if (sort.equals(SORT_ZHIPAI)) {
            showWaiting();
            // Captured clips are copied under a random UUID first; a null result keeps the
            // original paths, and the editor starts only when the copy finishes.
            ClipCopier.copyClips(UUID.randomUUID().toString(),
                    Arrays.asList(playerModel.getVideoPathList()),
                    new ClipCopier.CopyCallback() {
                        @Override
                        public void onFinished(ArrayList<String> filePaths) {
                            dismissWaitingDialog();
                            if (filePaths != null) {
                                playerModel.setVideoPathList(filePaths.toArray(new String[0]));
                            }

                            VideoEditLauncher.startVideoEditActivity(
                                    LormeRixActivity.this, playerModel,
                                    getSourceTag(sort, false), true);
                            finish();
                        }

                        @Override
                        public void onProgress(long total) {
                        }
                    });
        } else {
            // Imported video goes straight to the editor with false; in both cases this screen
            // finishes.
            VideoEditLauncher.startVideoEditActivity(
                    this, playerModel,
                    getSourceTag(sort, false), false);
            finish();
        }
    }

    @Override
    public void onShareRequested() {
        // Set before publishing starts, so the waiting dialog stays up across player re-prepares
        // until onStop.
        publishPending = true;
        JsonObject params = new JsonObject();
        params.addProperty("from", Integer.valueOf(playerModel.isFromImport() ? 6 : 5));
        params.addProperty("feed_num", Integer.valueOf(1));
        StatisticsManager.getInstance().onEvent("feed/push_social", params);
        publishVideo();
        EventReporter.onEvent("camera_postclick", "发布形式", "视频");
    }

    public void setBgMusicVolume(float volume) {
        // Without an editor track, the call is only logged.
        BaseTimeLineEditor editorTrack = editorController.getEditorTrack();
        if (editorTrack != null) {
            editorTrack.setBgMusicVolume(volume, 0L);
        } else {
            PugLog.recordLevel4("LormeRixActivity", "setBgMusicVolume ==> timeLineEditor == null");
        }

    }

    public void setOriginalVolume(float volume) {
        BaseTimeLineEditor editorTrack = editorController.getEditorTrack();
        if (editorTrack != null) {
            editorTrack.setVolume(volume);
            // The original volume is applied to the track and also to its first timeline group
            // when there is one.
            MTMVGroup group[] = editorTrack.getTimeLine().getGroups();
            if (group != null && group.length > 0) {
                group[0].setVolume(volume);
            }
        } else {
            PugLog.recordLevel4("LormeRixActivity", "setOriginalVolume ==> timeLineEditor == null");
        }
    }

    public void resetEditor() {
        if (bottomController != null) {
            bottomController.hideMusicFragment();
        }
    }

    public void resetDefender() {
        if (defenderController != null) {
            defenderController.refreshSaveTip(null);
        }
    }

    public void toggleMute() {
        // Flips the model's mute flag, applies it, and the toast shows the new state.
        playerModel.setMute(!playerModel.isMute());
        if (editorController != null) {
            editorController.setMuted(playerModel.isMute());
        }
        showToast3(playerModel.isMute() ? R.string.meitu_camera__original_sound_off : R.string.meitu_camera__original_sound_on);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // For key-down events other than back and the volume keys, an existing music panel that
        // does not consume the event stops it with false; when it consumes the event, normal
        // dispatch continues.
        if (event != null
                && event.getKeyCode() != KeyEvent.KEYCODE_BACK
                && event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN
                && event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (bottomController != null && !bottomController.consumeKeyEvent(event)) {
                return false;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    public void showToast3(int stringId) {
        if (toastHelper != null) {
            toastHelper.show(stringId);
        }
    }

    @Override
    public void onMusicSelected(MusicItemEntity entity) {

        // Stores the entity, plays it in the fragment, shows the toolbar indicator, updates the
        // model and opens the menu.
        musicEntity = entity;
        confirmFragment.playItem(entity);
        defenderController.showMusicSelected();

        onMusicSelected2(entity);
        showMenu();
    }

    @Override
    public void onMusicProgress(int musicVolume, int voiceVolume) {
        // Volume changes go through updateVolumes, so unchanged sliders are not reapplied.
        updateVolumes(musicVolume, voiceVolume);
        showMenu();
        pausePlayer();
    }

    @Override
    public void onMusicPanelClosed() {
        menuController.animateBottomMenu(false);
    }

    @Override
    public void onSaveRequested() {
        // false means not publish mode, so the save ends with the saved toast and an exit.
        saveVideo(ExportSession.generateVideoPath(), false, false);
    }

    public void onMusicSelected2(MusicItemEntity entity) {
        if (bottomController == null) {
            return;
        }
        // Marking the video CHANGED makes saveVideo render through the player instead of
        // concatenating the original clips.
        setVideoStatus(VideoStatus.CHANGED);
        if (playerModel != null && editorController != null) {
            playerModel.setMusicPath(entity.getDownloadPath());
            playerModel.setMusicMaterialId(entity.getMaterialId());
            playerModel.setMusicVolume(entity.getMusicVolume());
            playerModel.setVoiceVolume(entity.getOriginalVolume());
            playerModel.setSelectMusicItem(entity);
            // The background music is applied from the entity's start time, using the music fields
            // just copied into the model.
            editorController.applyBackgroundMusic(playerModel, entity.getStartTime() );
        }
    }

    public void setVideoStatus(VideoStatus longChanged) {
        mVideoStatus = longChanged;
    }

    @Override
    public void finish() {
        super.finish();
        // Turns off the exit transition animation, matching the zero-animation start in launch.
        overridePendingTransition(0, 0);
    }

    /**
     * 启动视频确认页
     */
    private static void launch(final Activity context, @NonNull final CameraConfiguration config, MTMVPlayerModel data, final String shareTopic, final String sort) {

        Intent intent = new Intent(context, LormeRixActivity.class);
        if (data != null) {
            // Watermark and text-effect settings are cleared on the model before it is put into
            // the intent.
            data.setSmartWatermark(null);
            data.setUserNameWatermark(null);
            data.setPresentedByWatermark(null);
            data.setVideoTextEffectModel(null);
        }
        intent.putExtra(PARAM_EXTRA_CAMERA_CONFIGURATION, config);
        intent.putExtra(PARAM_PLAYER_MODEL, data);
        intent.putExtra(PARAM_SHARE_TEXT, shareTopic);
        intent.putExtra(PARAM_SORT, sort);

        // Imported video is started without a result; captured video uses
        // REQUEST_CODE_VIDEO_CONFIRM.
        if (data != null && data.isFromImport()) {
            context.startActivity(intent);
        } else {
            context.startActivityForResult(intent, REQUEST_CODE_VIDEO_CONFIRM);
        }

        context.overridePendingTransition(0, 0);
        PugLog.recordLevel1("LormeRixActivity", "start activity: " + data);
    }

    @Override
    public void addController(@NonNull AbsUIController controller) {
        if (uiListener != null) {
            uiListener.addController(controller);
        }
    }

    @Override
    public void removeController(AbsUIController uiController) {
        if (uiListener != null) {
            uiListener.removeController(uiController);
        }
    }

    @Override
    public boolean isAutoCloseActivity() {
        // Returns false for every call.
        return false;
    }

    @Nullable
    @Override
    public AbsUIController findControllerByTag(@NonNull String controllerName) {
        // Returns null until initControllers has created uiListener.
        if (uiListener != null) {
            return uiListener.findControllerByTag(controllerName);
        }
        return null;
    }
}
