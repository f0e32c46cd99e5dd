package com.renvozo.app.meitucamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.app.meitucamera.mengqiqi.activity.ActivityJalroTroPostAndShare;
import com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant;
import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra;
import com.renvozo.app.video.LormeRixActivity;
import com.renvozo.app.meitucamera.widget.CameraActionButton;
import com.renvozo.app.meitucamera.widget.MaterialRedirectPager;
import com.renvozo.app.meitucamera.widget.SwitchBarUiHelper;
import com.renvozo.ar.JalroTroHelper;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.util.divideUX.DefaultUIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.util.StoragePaths;
import com.renvozo.view.SwitchBar.SwitchBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.camera.dialog.ArGuideDialogFragment;
import app.camera.post.PostProcessUtils;
import app.camera.settings.CameraSettings;
import app.camera.ui.BottomMenuController;
import app.camera.ui.CompositeController;
import app.camera.ui.ExposureCompensationController;
import app.camera.ui.NoFaceIndicatorController;
import app.async.CameraLauncher;
import app.picture.preview.PicturePreProcessController;
import app.script2.PublishTipsPopup;
import camera.effect.PictureData;
import camera.options.CameraOptions;
import capture.CaptureActionListener;
import music.callback.MusicCallback;

/**
 * The camera screen (action com.renvozo.mtxx.action.image_capture, opened by CameraLauncher):
 * the preview page, the top menu and the effect panels as fragments, the effect controller that
 * renders the chosen filter, sticker and AR material onto the preview, and the state of a video
 * being recorded in sections. The panels reach each other through this activity.
 */
public class ActivityCamera extends BasePicturePostProcessActivity implements UIControllerManager, CentralController, MusicCallback {

    public static final String TAG_CAMERA = "FragmentCamera";
    public static final String TAG_TOP_MENU = "FragmentTopMenu";
    public static final String TAG_EFFECT = "FragmentCameraEffect";
    public static final String TAG_POST_PROCESS = "PicturePostProcessFragment";

    /** Where the picture on the post-process page came from. */
    public enum LoadPictureType {
        CAMERA, ALBUM
    }

    /** Durations (ms) of the video sections recorded so far. */
    public final List<Long> videoSections = new ArrayList<>();
    /** The files of the video sections recorded so far, in order. */
    private final List<String> sectionFiles = new ArrayList<>();
    /** True from the shutter until the post-process page has drawn the picture taken. */
    public Boolean isPostProcessShowing = false;

    private DefaultUIControllerManager controllers;
    private CompositeController compositeController;
    private BottomMenuController bottomMenu;
    private MaterialRedirectPager menuController;
    private PublishTipsPopup tipsHelper;
    private PostProcessUtils postProcessUtils;
    private PicturePreProcessController preProcessController;
    private SwitchBarUiHelper switchBarUiHelper;
    private StickerSelectorFragment arOperateSelector;
    private LoadPictureType loadPictureType = LoadPictureType.CAMERA;
    @Nullable
    private MaterialEntity pendingSelection;
    @Nullable
    private CaptureActionListener captureActionListener;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private boolean uiEnabled = true;
    private long uiDelay;
    private boolean zaldeMexEnabled;
    private boolean sectionSelected;
    /** 0: no video, 1: a section is being recorded, 2: sections recorded, none running. */
    private int recordState;
    /** The video tab is chosen: the shutter records. */
    private boolean videoMode;
    private CameraActionButton actionButton;
    /** Ticks while a section records: the top menu shows its time, and the set length ends it. */
    private final Handler recordHandler = new Handler(Looper.getMainLooper());
    private final Runnable recordTick = this::onRecordTick;
    @Nullable
    private String recordingPath;
    private long recordLimit;
    /** The cute-photo take turned the filter off: its emoji take goes on as a GIF. */
    private boolean gifTake;
    private int materialModelType;
    private float windowBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    @Nullable
    private String videoCodecDir;
    private int videoOrientation;
    @Nullable
    private Bitmap watermarkBitmap;
    private int watermarkPosition;

    /** Public, as the after-shot page hands the album's picture result to this screen through it. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_camera__activity_camera);
        controllers = new DefaultUIControllerManager(this);
        FragmentManager fm = getSupportFragmentManager();
        CameraFragment cameraFragment = (CameraFragment) fm.findFragmentByTag(TAG_CAMERA);
        if (cameraFragment == null) {
            CameraConfiguration configuration = getConfiguration();
            cameraFragment = new CameraFragment();
            fm.beginTransaction()
                    .add(R.id.fl_camera_preview, cameraFragment, TAG_CAMERA)
                    .add(R.id.fl_camera_top_menu, TopMenuFragment.newInstance(true, true, true, configuration), TAG_TOP_MENU)
                    .add(R.id.fl_camera_effect, CameraEffectFragment.newInstance(false, 0), TAG_EFFECT)
                    .commitNow();
        }
        compositeController = new CompositeController(this, new WrappedUi(), cameraFragment);
        cameraFragment.stickerController = compositeController;
        addController(compositeController);
        // The exposure slider shows when the preview is focused, and sets the camera's exposure.
        ExposureCompensationController exposureController = new ExposureCompensationController(this, this,
                new WrappedUi().wrapUi(findViewById(R.id.rl_exposure_compensation), true), cameraFragment);
        cameraFragment.setFocusEventListener(exposureController);
        bottomMenu = new BottomMenuController();
        menuController = new MaterialRedirectPager(getSupportFragmentManager(), TAG_EFFECT);
        tipsHelper = new PublishTipsPopup(this, new WrappedUi());
        postProcessUtils = new PostProcessUtils(this);
        preProcessController = new PicturePreProcessController(this);
        preProcessController.setCameraConfiguration(getConfiguration());
        if (getIntent().getBooleanExtra("extra_key_start_from_album", false)) {
            loadPictureType = LoadPictureType.ALBUM;
        }
        // The shutter hands its press to the top menu, as the take bar does; the mode tabs under
        // it (video, photo, album, text) open on the photo tab.
        // A press while a section records stops it.
        actionButton = findViewById(R.id.btn_camera_action);
        actionButton.setOnClickListener(v -> {
            if (recordState == 1) {
                finishVideoSection(true);
                return;
            }
            TopMenuFragment topMenu = getTopMenuFragmentOrNull();
            if (topMenu != null) {
                topMenu.onTakeStart();
            }
        });
        TextView[] tabs = {findViewById(R.id.tv_take_video), findViewById(R.id.tv_take_photo),
                findViewById(R.id.tv_pick_photo), findViewById(R.id.tv_texture_image)};
        switchBarUiHelper = new SwitchBarUiHelper((SwitchBar) findViewById(R.id.sb_model_selector), tabs,
                findViewById(R.id.view_bottom_line), actionButton, 1, this, true);
        switchBarUiHelper.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        switchBarUiHelper.saveState(outState);
    }

    //region mode tabs
    /** The photo or video tab: the shutter takes a photo or records a video section. */
    @Override
    public void onItemChanged(boolean changed, boolean photo) {
        videoMode = !photo;
        showSoundRecording(false);
    }

    /** The album tab opens the album, as the top menu's album button does. */
    @Override
    public void onLoadChanged(boolean selected, boolean byDefault) {
        showSoundRecording(false);
        if (!byDefault) {
            CameraLauncher.openAlbumWithCallback(this, 0, 17, false, 25, null);
        }
    }

    /** The text tab: the text video's hold-to-record page (FragmentSoundRecording) in place of the shutter and the effect panel. */
    @Override
    public void onSelectionChanged(boolean selected, boolean byDefault) {
        showSoundRecording(true);
    }

    private void showSoundRecording(boolean show) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment page = fm.findFragmentByTag("FragmentSoundRecording");
        findViewById(R.id.btn_camera_action).setVisibility(show ? View.GONE : View.VISIBLE);
        setBottomMenusVisible(!show);
        if (!show && page == null) {
            return;
        }
        FragmentTransaction transaction = fm.beginTransaction();
        if (page == null) {
            transaction.add(R.id.fl_sound_recording, FragmentSoundRecording.getSoundRecordingFragment(), "FragmentSoundRecording");
        } else if (show) {
            transaction.show(page);
        } else {
            transaction.hide(page);
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onPlayStateChanged(boolean playing) {
    }
    //endregion

    /** A section still recording when the screen goes ends there; the video stays. */
    @Override
    protected void onPause() {
        if (recordState == 1) {
            finishVideoSection(false);
        }
        super.onPause();
    }

    /** Back with a video recorded throws the video away; else the camera closes. */
    @Override
    public void onBackPressed() {
        if (recordState != 0) {
            discardVideo();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        recordHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //region controllers
    @Override
    public void addController(@NonNull AbsUIController controller) {
        controllers.addController(controller);
    }

    @Override
    public void removeController(@NonNull AbsUIController controller) {
        controllers.removeController(controller);
    }

    @Nullable
    @Override
    public AbsUIController findControllerByTag(@NonNull String tag) {
        return controllers != null ? controllers.findControllerByTag(tag) : null;
    }

    @Nullable
    public AbsUIController getController(String tag) {
        return findControllerByTag(tag);
    }

    @Nullable
    public AbsUIController findComponent(String tag) {
        return findControllerByTag(tag);
    }

    @Nullable
    public AbsUIController getFragmentByTag(String tag) {
        return findControllerByTag(tag);
    }

    @Override
    public void setUiDelay(long uiDelay) {
        this.uiDelay = uiDelay;
    }

    @Override
    public void setUiEnabled(boolean uiEnabled) {
        this.uiEnabled = uiEnabled;
    }

    @Override
    public void runOnUi(Runnable runnable) {
        if (uiEnabled) {
            uiHandler.postDelayed(runnable, uiDelay);
        }
    }

    /** The post-process page runs it once its picture's first effect is drawn, as it does a save asked for before. */
    @Override
    public void runAfterFirstEffect(Runnable runnable) {
        if (postProcessUtils.postFragment != null) {
            postProcessUtils.postFragment.blockUserInteraction(runnable);
        }
    }

    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }

    /** Drops the UI work still queued, when the effect panel goes away. */
    public void clearCallbacks() {
        uiHandler.removeCallbacksAndMessages(null);
    }
    //endregion

    //region fragments
    public CameraConfiguration getConfiguration() {
        return getCameraConfiguration();
    }

    @Nullable
    public CameraFragment getCameraFragment() {
        return (CameraFragment) getSupportFragmentManager().findFragmentByTag(TAG_CAMERA);
    }

    @Nullable
    public TopMenuFragment getTopMenuFragmentOrNull() {
        return (TopMenuFragment) getSupportFragmentManager().findFragmentByTag(TAG_TOP_MENU);
    }

    @Nullable
    public TopMenuFragment getTopMenuFragment() {
        return getTopMenuFragmentOrNull();
    }

    @Nullable
    public CameraEffectFragment getCameraEffectFragment() {
        return (CameraEffectFragment) getSupportFragmentManager().findFragmentByTag(TAG_EFFECT);
    }

    @Nullable
    public CameraEffectFragment getEffectFragment() {
        return getCameraEffectFragment();
    }

    @Nullable
    public StickerSelectorFragment getArOperateFragment() {
        return arOperateSelector;
    }

    public void setArOperateSelector(StickerSelectorFragment fragment) {
        arOperateSelector = fragment;
    }

    /** The AR sticker selector in front, if any. */
    @Nullable
    public BaseMaterialFragment getGaltaRenFragment() {
        return arOperateSelector;
    }

    public BottomMenuController getBottomMenu() {
        return bottomMenu;
    }

    public MaterialRedirectPager getMenuController() {
        return menuController;
    }

    public PublishTipsPopup getTipsHelper() {
        return tipsHelper;
    }

    public boolean isMenuShowing() {
        return menuController != null && menuController.isAnyMaterialShowing();
    }

    /** A panel can be folded away only while one shows and no post-process page covers it. */
    public boolean canCollapsePanel() {
        return isMenuShowing() && !Boolean.TRUE.equals(isPostProcessShowing);
    }

    public void setBottomMenusVisible(boolean visible) {
        showFragment(TAG_EFFECT, visible);
    }

    public void setFragmentShown(String tag, boolean shown) {
        showFragment(tag, shown);
    }

    public void onSubFragmentSelected(String tag, boolean shown) {
        showFragment(tag, shown);
    }

    private void showFragment(String tag, boolean shown) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null || fragment.isHidden() != shown) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (shown) {
            ft.show(fragment);
        } else {
            ft.hide(fragment);
        }
        ft.commitAllowingStateLoss();
    }

    /** Takes the filter selector away and forgets the AR selector, when the beauty face panel opens. */
    public void clearFilterPanels() {
        setFilterSelectorVisible(false);
        arOperateSelector = null;
    }

    public void setFilterSelectorVisible(boolean visible) {
        CameraFragment cameraFragment = getCameraFragment();
        if (cameraFragment != null) {
            cameraFragment.getCameraStateObservable().notifyStateChanged(!visible);
        }
    }

    public void setArTipsVisible(boolean visible) {
        findViewById(R.id.tv_camera_ar_tips).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Shows or hides the AR adjust bar at the bottom, with or without its seek bar. */
    public void setArBottomAdjust(boolean visible, boolean withSeekBar) {
        CameraEffectFragment effect = getCameraEffectFragment();
        if (effect != null) {
            effect.updateSeekBar(visible && withSeekBar ? View.VISIBLE : View.GONE);
        }
    }

    /** New filters came in: their dot shows on the screen. */
    public void showFilterNewBadge() {
        findViewById(R.id.iv_camera_filter_new_badge).setVisibility(View.VISIBLE);
    }

    public void showStickerNewBadge() {
        findViewById(R.id.iv_camera_sticker_new_badge).setVisibility(View.VISIBLE);
    }

    public void hideLoadingStatus() {
        setLoadingVisible(false);
    }

    public void showArGuideDialog(MaterialEntity entity) {
        String guidePath = entity.getContentDir() + "/guide.mp4";
        if (new File(guidePath).exists() && !isFinishing()) {
            ArGuideDialogFragment.newInstance(guidePath, entity.getMaterialName())
                    .show(getSupportFragmentManager(), "ArGuideDialogFragment");
        }
    }

    public void initArBanner() {
        setArTipsVisible(compositeController != null && compositeController.isArEnabled());
    }

    /** The post-process page has drawn the picture taken: the shot is over, the page stays. */
    public void dismissPostProcess() {
        isPostProcessShowing = false;
    }

    /** The post-process page closes: the preview is back, the menus show again and the camera takes frames. */
    public void refreshPanels() {
        isPostProcessShowing = false;
        postProcessUtils.exitPostProcess();
        CameraFragment cameraFragment = getCameraFragment();
        if (cameraFragment != null && !cameraFragment.isCapturing()) {
            cameraFragment.refreshQuality();
        }
    }

    public LoadPictureType getLoadPictureType() {
        return loadPictureType;
    }

    public boolean isAlbumEntry() {
        return loadPictureType == LoadPictureType.ALBUM;
    }

    /** The album button shows on an ordinary capture (trigger 0). */
    public boolean shouldShowAlbumEntry() {
        return getConfiguration().getNonNullControl(CameraOptions.trigger) == 0;
    }

    public boolean isCameraReady() {
        CameraFragment cameraFragment = getCameraFragment();
        return cameraFragment != null && cameraFragment.isCapturing();
    }
    //endregion

    //region effects
    public void applyStickerWithCategory(@Nullable CameraSticker sticker, Category category) {
        if (compositeController == null) {
            return;
        }
        if (category == Category.CAMERA_STICKER) {
            compositeController.applyGaltaRen(sticker, null, true);
        } else if (sticker != null) {
            compositeController.applyFilterSticker(sticker);
        } else {
            compositeController.setFilterSticker(null);
        }
    }

    /** Applies the sticker and, when it brings its own filter and that is wanted, the filter too. */
    public void applyStickerFully(@Nullable CameraSticker sticker, Category category, boolean useImplicitFilter) {
        applyStickerWithCategory(sticker, category);
        if (useImplicitFilter && sticker != null && compositeController != null) {
            compositeController.setFilterSticker(sticker);
        }
    }

    /** Shows the filter's name for a moment when asked. */
    public void applyStickerUi(@Nullable CameraSticker sticker, boolean showName) {
        if (showName && sticker != null) {
            showPromptTwoSeconds(sticker.getMaterialName());
        }
    }

    public void updateSubFilterSelector(@Nullable CameraSticker sticker) {
        if (compositeController != null) {
            compositeController.setFilterSticker(sticker);
        }
    }

    public void setPendingSelection(@Nullable MaterialEntity entity) {
        pendingSelection = entity;
    }

    public void setGaltaRen(@Nullable CameraSticker sticker) {
        if (compositeController != null) {
            compositeController.setFaceSticker(sticker);
        }
    }

    /** Filter strength from the seek bar; stage 0 starts a drag, 1 moves, 2 ends it. */
    public void onFilterAlphaChanged(SeekBar seekBar, int progress, int stage, boolean fromUser) {
        if (stage != 0 && compositeController != null) {
            compositeController.setFilterIntensity(progress);
        }
    }

    /** Beauty strength from the seek bar (0-100); stage as for onFilterAlphaChanged. */
    public void onBeautyLevelChanged(SeekBar seekBar, int progress, int stage, boolean fromUser) {
        if (stage != 0 && compositeController != null) {
            compositeController.setFaceSliderValue(progress / (float) Math.max(1, seekBar.getMax()));
        }
    }

    public void applyJalroTroAction(@Nullable JalroTroHelper.JalroTroAction action, JalroTroHelper.JalroTroPosition position, String command) {
        if (compositeController != null) {
            compositeController.sendJalroTroAction(action, position, command);
        }
    }

    public void applyJalroTroPosition(JalroTroHelper.JalroTroPosition position, String command) {
        if (compositeController != null) {
            compositeController.sendJalroTroPosition(position, command);
        }
    }

    public void setJalroTroParameter(@Nullable JalroTroHelper.JalroTroAction action, JalroTroHelper.JalroTroPosition position, String parameter) {
        applyJalroTroAction(action, position, parameter);
    }

    public void setPositionParameter(JalroTroHelper.JalroTroPosition position, String parameter) {
        applyJalroTroPosition(position, parameter);
    }

    public void setZaldeMexEnabled(boolean enabled) {
        zaldeMexEnabled = enabled;
    }

    /** The "no face" prompt of the cartoon camera, when its controller is registered here. */
    public void setNoFaceIndicatorEnabled(boolean enabled) {
        AbsUIController controller = findControllerByTag(NoFaceIndicatorController.class.getName());
        if (controller instanceof NoFaceIndicatorController) {
            ((NoFaceIndicatorController) controller).indicatorEnabled = enabled;
        }
    }

    /** Switches the face model of the cartoon camera; reopenCamera then starts it. */
    public void loadMaterialByType(int type) {
        materialModelType = type;
    }
    //endregion

    //region camera and recording
    public void setFlashMode(String mode) {
        CameraFragment cameraFragment = getCameraFragment();
        if (cameraFragment != null) {
            cameraFragment.setFlashMode(mode);
        }
    }

    public void setFlashMode(boolean on) {
        setFlashMode(on ? "on" : "off");
    }

    /** Front fill light: the screen turns bright white at the given strength (0-1). */
    public void openFillLight(float scale) {
        View lamp = findViewById(R.id.complementary_lamp_view);
        if (lamp != null) {
            lamp.setAlpha(Math.max(0f, Math.min(1f, scale)));
            lamp.setVisibility(View.VISIBLE);
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        windowBrightness = params.screenBrightness;
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(params);
    }

    public void closeFillLight() {
        View lamp = findViewById(R.id.complementary_lamp_view);
        if (lamp != null) {
            lamp.setVisibility(View.GONE);
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = windowBrightness;
        getWindow().setAttributes(params);
    }

    public void setAutoSave(boolean autoSave) {
        CameraSettings.overseaAutoSave.setValue(autoSave);
    }

    public void setCameraZoom(float zoom) {
        CameraFragment cameraFragment = getCameraFragment();
        MTCamera camera = cameraFragment != null ? cameraFragment.getMTCamera() : null;
        if (camera != null && camera.isCameraOpened()) {
            camera.setZoom2(zoom);
        }
    }

    @Nullable
    public MTCamera.CameraSize getCameraInputParams() {
        CameraFragment cameraFragment = getCameraFragment();
        return cameraFragment != null ? cameraFragment.getPreviewSize() : null;
    }

    public void reopenCamera() {
        CameraFragment cameraFragment = getCameraFragment();
        if (cameraFragment != null) {
            cameraFragment.refreshQuality();
        }
    }

    public void onRatioChanged() {
        reopenCamera();
    }

    /** The top menu's take: a photo, or in the video tab a section of what is left of the video's length. */
    public void onTakeClicked() {
        if (videoMode) {
            TopMenuFragment topMenu = getTopMenuFragmentOrNull();
            startVideoSection(topMenu != null ? topMenu.getRemainDuration2() : 0);
        } else {
            takeDefaultPhoto();
        }
    }

    public void onShutterPressed() {
        takeDefaultPhoto();
    }

    /** Takes a photo with the current settings once the preview runs. */
    public void takeDefaultPhoto() {
        CameraFragment cameraFragment = getCameraFragment();
        if (cameraFragment != null && cameraFragment.canTakePhoto()) {
            isPostProcessShowing = true;
            cameraFragment.takePicture();
        }
    }

    /**
     * The photo taken is saved at path and held in PictureData: its full-size copy is prepared for
     * saving, and the post-process page shows it over the preview.
     */
    public void onPictureTaken(String path, float aspectRatio) {
        preProcessController.preProcessPreview();
        PostProcessIntentExtra extra = new PostProcessIntentExtra();
        extra.imageFilePath = path;
        extra.aspectRatio = aspectRatio;
        postProcessUtils.showPostProcess();
        getSupportFragmentManager().executePendingTransactions();
        postProcessUtils.setIntentExtra(extra);
        postProcessUtils.refreshPostProcessState();
        // With auto-save on, the page stays folded away: the picture is saved at once.
        if (postProcessUtils.isPostProcessAvailable()) {
            postProcessUtils.processPicture();
            postProcessUtils.exitPostProcess();
        }
    }

    public void onMaterialPicked(@Nullable CaptureActionListener listener) {
        captureActionListener = listener;
    }

    public void refreshVideoCodec(String outputDir) {
        videoCodecDir = outputDir;
    }

    public void refreshVideoState(int orientation) {
        videoOrientation = orientation;
    }

    /** A watermark bitmap to draw into the video at the given corner. */
    public void onBitmapReady(Bitmap bitmap, int position, int width, int height) {
        watermarkBitmap = bitmap;
        watermarkPosition = position;
    }

    public void refreshFilterState(boolean enabled) {
        gifTake = !enabled;
        if (!enabled && compositeController != null) {
            compositeController.setFilterSticker(null);
        }
    }

    /** The cute-photo take: records for the given length (ms); called while recording, it stops. */
    public void onRecordDuration(long duration) {
        if (recordState == 1) {
            finishVideoSection(true);
        } else {
            startVideoSection(duration);
        }
    }

    /**
     * Records a section of at most limit ms into the folder given (refreshVideoCodec; else the
     * camera's temp video folder); the top menu shows it recording.
     */
    private void startVideoSection(long limit) {
        CameraFragment cameraFragment = getCameraFragment();
        if (cameraFragment == null || recordState == 1 || limit <= 0) {
            return;
        }
        String dir = videoCodecDir != null ? videoCodecDir : StoragePaths.getVideoDir() + File.separator + "temp";
        new File(dir).mkdirs();
        String path = dir + File.separator + System.currentTimeMillis() + ".mp4";
        // The cute-photo camera gives the video's turn (refreshVideoState); else it is the camera's.
        if (!cameraFragment.startRecording(path, videoCodecDir != null ? videoOrientation : -1)) {
            return;
        }
        recordingPath = path;
        recordLimit = limit;
        recordState = 1;
        actionButton.setState(3);
        switchBarUiHelper.setControlsVisible(false);
        TopMenuFragment topMenu = getTopMenuFragmentOrNull();
        if (topMenu != null) {
            topMenu.setMode(1);
        }
        onRecordTick();
    }

    private void onRecordTick() {
        CameraFragment cameraFragment = getCameraFragment();
        if (recordState != 1 || cameraFragment == null) {
            return;
        }
        long elapsed = cameraFragment.getRecordingDuration();
        if (elapsed >= recordLimit) {
            finishVideoSection(true);
            return;
        }
        TopMenuFragment topMenu = getTopMenuFragmentOrNull();
        if (topMenu != null) {
            ArrayList<Long> sections = new ArrayList<>(videoSections);
            sections.add(elapsed);
            topMenu.setVideoSections(sections);
            topMenu.updateRecordTime();
        }
        // Next on the section's next tenth of a second, or at its set length.
        recordHandler.postDelayed(recordTick, Math.min(100L - elapsed % 100L, recordLimit - elapsed));
    }

    /**
     * The section being recorded ends and joins the video (the top menu shows it paused); with
     * goOn the video then goes on: the cute-photo take to its after-shot page, which finds it in
     * its folder, the camera's sections to the video confirm page.
     */
    private void finishVideoSection(boolean goOn) {
        recordHandler.removeCallbacks(recordTick);
        CameraFragment cameraFragment = getCameraFragment();
        long duration = cameraFragment != null ? cameraFragment.stopRecording() : -1;
        recordState = videoSections.isEmpty() && duration <= 0 ? 0 : 2;
        actionButton.setState(2);
        switchBarUiHelper.setControlsVisible(true);
        if (duration > 0) {
            videoSections.add(duration);
            sectionFiles.add(recordingPath);
            cameraFragment.addSection(duration);
        }
        recordingPath = null;
        TopMenuFragment topMenu = getTopMenuFragmentOrNull();
        if (recordState == 0) {
            // Nothing was recorded: the preview is back.
            clearVideo();
            actionButton.setState(1);
        }
        if (topMenu != null) {
            if (recordState == 0) {
                topMenu.setMode(0);
            } else {
                topMenu.setVideoSections(new ArrayList<>(videoSections));
                topMenu.stopVideoRecording();
                topMenu.updateRecordTime();
                topMenu.setMode(2);
            }
        }
        if (!goOn || recordState == 0) {
            return;
        }
        if (videoCodecDir != null) {
            int action = gifTake ? 2 : 1;
            gifTake = false;
            // The take is handed over whole: its file stays for the after-shot page.
            sectionFiles.clear();
            clearVideo();
            if (topMenu != null) {
                topMenu.setMode(0);
            }
            actionButton.setState(1);
            ActivityJalroTroPostAndShare.launch(this, action, JalroTroConstant.currentMaterialEntity, null, videoOrientation, null);
            return;
        }
        long total = 0;
        for (long section : videoSections) {
            total += section;
        }
        List<Long> stickerIds = new ArrayList<>();
        CameraSticker sticker = PictureData.getInstance().galtaRenApplied.value;
        if (sticker != null) {
            stickerIds.add(sticker.getMaterialId());
        }
        // The screen is portrait: a square video plays upright (90).
        LormeRixActivity.startFromCapture(this, getConfiguration(), sectionFiles.toArray(new String[0]), total,
                compositeController != null && compositeController.isArEnabled(), stickerIds, 90, null);
    }

    /** Throws the video away: a section being recorded stops, the sections' files go and the preview is back. */
    public void discardVideo() {
        recordHandler.removeCallbacks(recordTick);
        CameraFragment cameraFragment = getCameraFragment();
        if (cameraFragment != null && cameraFragment.isRecording()) {
            cameraFragment.stopRecording();
            new File(recordingPath).delete();
        }
        recordingPath = null;
        switchBarUiHelper.setControlsVisible(true);
        if (recordState != 0) {
            actionButton.setState(2);
            actionButton.setState(1);
        }
        clearVideo();
        TopMenuFragment topMenu = getTopMenuFragmentOrNull();
        if (topMenu != null) {
            topMenu.setMode(0);
        }
    }

    public int getRecordState() {
        return recordState;
    }

    public void setSectionSelected(boolean selected) {
        sectionSelected = selected;
    }

    /** The video is gone: its sections and their files. */
    public void clearVideo() {
        for (String file : sectionFiles) {
            new File(file).delete();
        }
        sectionFiles.clear();
        videoSections.clear();
        CameraFragment cameraFragment = getCameraFragment();
        if (cameraFragment != null) {
            cameraFragment.clearSections();
        }
        CameraFragment.cameraInfoCache.clear();
        recordState = 0;
        sectionSelected = false;
        TopMenuFragment topMenu = getTopMenuFragmentOrNull();
        if (topMenu != null) {
            topMenu.resetVideoBar();
        }
    }

    /** The close button: with a video recorded (it shows while paused) it throws the video away. */
    public void onCloseClicked() {
        if (recordState != 0) {
            discardVideo();
        } else {
            exitCamera();
        }
    }

    public void exitCamera() {
        finish();
    }
    //endregion

    //region prompts
    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showColoredToast(int resId, int color) {
        TextView text = new TextView(this);
        text.setText(resId);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(color);
        Toast toast = new Toast(this);
        toast.setView(text);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    public void showStatusToast(int resId, int color) {
        showColoredToast(resId, color);
    }

    public void showPromptTwoSeconds(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
        uiHandler.postDelayed(toast::cancel, 2000L);
    }
    //endregion
}
