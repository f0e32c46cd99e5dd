/*
 * Builds and drives the camera screen's top bar. The bar holds close, switch-camera, more, ratio,
 * music and album buttons, a recording progress bar with an elapsed-time label, and three popups:
 * settings, aspect ratio and an album hint. Taps arrive in onClick, which flips a value in
 * CameraSettings, shows a toast, applies the change through the CameraFragment reached via
 * cameraProvider, and redraws the affected row. setMode switches which buttons show for preview,
 * recording and paused states, while updateButtonStyles picks light or dark icons from the stored
 * ratio. Preview-start events arrive through CameraEventDispatcher, thumbnail and hint events
 * through EventBus, and each popup is built lazily and shown through a post on the root view.
 */
package com.renvozo.app.meitucamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.album2.util.MediaUtil;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.event.CameraEvent;
import com.renvozo.app.meitucamera.event.CameraEventDispatcher;
import com.renvozo.app.meitucamera.event.LabelEvent;
import com.renvozo.app.meitucamera.event.ValueEvent;
import com.renvozo.app.meitucamera.event.MarkerEvent;
import com.renvozo.app.meitucamera.widget.CameraAutoMarqueeTextView;
import com.renvozo.app.meitucamera.widget.TakeVideoBar;
import com.renvozo.app.meitucamera.widget.OrientationRotator;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.camera.util.CameraInfoUtil;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.util.codingUtil.LazyValue;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;
import com.renvozo.meitupic.camera.configurable.contract.CameraFeature;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.mtcommunity.publish.PublishStore;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.StoragePaths;
import com.renvozo.view.RoundImageView;

import app.camera.post.ArRatioStash;
import app.camera.post.CameraDeviceUtils;
import app.camera.post.CameraFacingStore;
import app.camera.post.CameraModeReset;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import controller.CameraEventListener;

import camera.effect.PictureData;

import app.camera.settings.CameraSettings;
import app.camera.settings.PhotoSizeConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import frame.GlideRequestsFactory;

import camera.options.CameraOptions;

import camera.statistics.StatisticsManager;

import app.material.observer.PrefOption;

import storage.FileUtils;
import prefs.PrefsHelper;

import app.shared.AppVersion;

import app.util3.AppTools;

import notch.NotchUtil;

import app.window.WindowInsetsUtils;

import logging.Logger2;

import app.model.Toggle;

import app.async.CameraLauncher;


import clickutil.RapidActionGuard;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements three roles: the click handler for every bar button and popup row, a listener for
 * preview-start events from CameraEventDispatcher, and the take and section controller that
 * TakeVideoBar calls back, which it becomes in onCreateView.
 */
public class TopMenuFragment extends BaseCameraFragment implements View.OnClickListener, CameraEventListener, TakeVideoBar.TakeController {
    /**
     * Maps a flash mode string to its icon, read by updateFlashState and updateFrontFlashButton.
     * "torch" has no entry, so updateFlashState leaves the icon unchanged for that mode, while
     * updateFrontFlashButton needs one of the three keys because it unboxes the looked-up Integer
     * directly.
     */
    public static final HashMap<String, Integer> flashIcons = new HashMap();
    /**
     * Same keys as flashIcons, but "on" maps to the torch drawable.
     */
    public static final HashMap<String, Integer> flashTorchIcons = new HashMap();
    /**
     * Icons for the fill-light row, which knows only "on" and "off"; updateFlashState picks this
     * map when called in fill-light mode.
     */
    private static final HashMap<String, Integer> assistantLightIcons = new HashMap();
    /**
     * Time of the previous isFastClick call, shared by every instance because it is static; both
     * overloads read and write it under the class lock.
     */
    private static long lastThrottleTime = 0;
    /**
     * Options passed through newInstance or restored from saved state; onCreateView reads its
     * features and createSettingsPopup its trigger control.
     */
    CameraConfiguration cameraConfiguration;
    private View albumTipsView;
    private ActivityCamera activity;
    private TakeVideoBar takeVideoBar;
    private TextView recordTimeText;
    private TextView hdrText;
    private ImageView hdrBtn;
    private View moreBtn;
    private View closeBtn;
    private View rotateBtn;
    private ImageView ratioBtn;
    private View ratio43Btn;
    private View ratio11Btn;
    private View ratioFullBtn;
    private View proportionalView;
    private PopupWindow settingsPopup;
    private ImageView flashLightIcon;
    private ImageView frontFlashIcon;
    private TextView flashLightText;
    private TextView frontFlashText;
    private View flashLightLayout;
    private View frontFlashLayout;
    private View hdrLayout;
    private TextView touchText;
    private ImageView touchBtn;
    private TextView delayText;
    private ImageView delayBtn;
    private View settingsView;
    private PopupWindow ratioPopup;
    private PopupWindow albumTipsPopup;
    private RoundImageView albumButton;
    private CameraAutoMarqueeTextView musicNameText;
    private ImageView musicBtn;
    /**
     * Bar state as last passed to setMode; onClick reads it to tell the paused state 2 apart for
     * analytics.
     */
    private int mode;
    @Nullable
    private LazyValue<CameraFragment> cameraProvider;
    /**
     * Formats the elapsed record time with one decimal; onCreate sets DOWN rounding, so 2.39
     * prints as 2.3 rather than 2.4.
     */
    private final DecimalFormat timeFormat = new DecimalFormat("0.0");
    /**
     * Turns the registered bar buttons with device orientation; registered in onCreate, fed views
     * in onCreateView and unregistered in onDestroy.
     */
    private final OrientationRotator clickHelper = new OrientationRotator();
    /**
     * Entry flags come from the arguments or saved state; showVolumeEntry is also forced off in
     * onCreateView when a pending publish URL exists, and that cleared value is what gets saved.
     */
    private boolean showSettingEntry = true;
    private boolean showRatioEntry = true;
    private boolean showVolumeEntry = true;
    /**
     * True once video sections have been handed in; while true, onTakeStart ignores take taps.
     * resetVideoBar, discardVideoRecord and stopVideoRecording clear it.
     */
    private boolean takingVideo = false;
    /**
     * Set when a preview-start event arrives before the settings popup exists, so
     * createSettingsPopup syncs the flash row once its views are found.
     */
    private boolean pendingPreviewAlbum = false;
    /**
     * Times of the last settings and ratio popup dismissals; onClick ignores a tap on the matching
     * button within 100 ms of them.
     */
    private long lastMoreClick = 0;
    private long lastRatioClick = 0;
    /**
     * Last whole count of 100-unit steps of record duration drawn by updateRecordTime, used to
     * skip redraws within the same step.
     */
    private long lastVideoSecond = 0;

    /**
     * Packs the three entry flags and the configuration under the same keys that onCreate and
     * onSaveInstanceState use, so the values survive recreation of the fragment.
     */
    public static TopMenuFragment newInstance(boolean showSetting, boolean showRatio, boolean showVolume, CameraConfiguration option) {
        TopMenuFragment fragment = new TopMenuFragment();
        Bundle args = new Bundle();
        args.putBoolean("key_need_show_setting", showSetting);
        args.putBoolean("key_need_show_ratio", showRatio);
        args.putBoolean("key_need_show_volume", showVolume);
        args.putParcelable("key_need_camera_fragment_option", option);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null once onDetach has cleared activity; cameraProvider wraps this call.
     */
    private CameraFragment getCameraController() {
        return this.activity != null ? this.activity.getCameraFragment() : null;
    }

    /**
     * Uses a 300 ms window.
     */
    public static synchronized boolean isFastClick() {
        return isFastClick(300);
    }

    /**
     * Reports whether this call comes less than onceIntervalTime ms after the previous one. Every
     * call stores its time, even a throttled one, so taps at 0, 250 and 500 ms with a 300 ms
     * window give false, true, true. The time >= lastTime test makes a clock that moved backwards
     * count as not fast.
     */
    public static synchronized boolean isFastClick(int onceIntervalTime) {
        long time = System.currentTimeMillis();
        long lastTime = lastThrottleTime;
        boolean fastClick = time >= lastTime && time - lastTime < onceIntervalTime;
        lastThrottleTime = time;
        return fastClick;
    }

    /**
     * The album button may show only on the overseas build, with a live host activity, when the
     * configuration has its controls off or the activity asks for the album entry. setMode,
     * onCreateView, onResume and the Toggle handler all gate on it.
     */
    private boolean canShowAlbumButton() {
        return AppTools.isOverseas() && this.activity != null && !this.activity.isDestroyed() && (CameraDeviceUtils.isControlOff(this.cameraConfiguration) || this.activity.shouldShowAlbumEntry());
    }

    /**
     * Touch interceptor for the ratio popup: calls performClick on the touched view, posts a
     * MarkerEvent, and returns false so the popup still handles the touch itself, including
     * closing on an outside touch.
     */
    private static boolean onRatioPopupTouch(View view, MotionEvent event) {
        view.performClick();
        EventBus.getDefault().post(new MarkerEvent());
        return false;
    }

    /**
     * Stamps lastRatioClick so onClick ignores a ratio button tap in the next 100 ms, such as the
     * same touch that closed the popup from outside, and posts ValueEvent(1), the counterpart of
     * the ValueEvent(0) posted when a popup shows.
     */
    private void onRatioPopupDismissed() {
        this.lastRatioClick = System.currentTimeMillis();
        EventBus.getDefault().post(new ValueEvent(1));
    }

    /**
     * Same interceptor behaviour as onRatioPopupTouch, for the album hint popup.
     */
    private static boolean onAlbumTipsTouch(View view, MotionEvent event) {
        view.performClick();
        EventBus.getDefault().post(new MarkerEvent());
        return false;
    }

    /**
     * Stamps lastRatioClick rather than a field of its own, so closing the album hint also blocks
     * a ratio button tap for 100 ms.
     */
    private void onAlbumTipsDismissed() {
        this.lastRatioClick = System.currentTimeMillis();
        EventBus.getDefault().post(new ValueEvent(1));
    }

    /**
     * Same interceptor behaviour as onRatioPopupTouch, for the settings popup.
     */
    private static boolean onSettingsPopupTouch(View view, MotionEvent event) {
        view.performClick();
        EventBus.getDefault().post(new MarkerEvent());
        return false;
    }

    /**
     * Stamps lastMoreClick so the more button ignores taps for 100 ms after the settings popup
     * closes.
     */
    private void onSettingsPopupDismissed() {
        EventBus.getDefault().post(new ValueEvent(1));
        this.lastMoreClick = System.currentTimeMillis();
    }

    /**
     * Persists the auto-save switch, shows a colored toast only when it turns on, and tells the
     * activity in both cases.
     */
    private void onAutoSaveChanged(CompoundButton compoundButton, boolean b) {
        CameraSettings.overseaAutoSave.set(b);
        if (b) {
            this.activity.showColoredToast(R.string.meitu_camera_proportional_auto_save_to_album_tips, Color.parseColor("#FF3960"));
        }

        this.activity.setAutoSave(b);
    }

    /**
     * Handles the quality switch: reports the choice, persists it, toasts only when it turns on,
     * then calls CameraModeReset.reset(). With a controller, the camera reloads its quality
     * setting, its flash is forced off, and the flash row is redrawn as off on the UI thread.
     * cameraController is the one captured when the settings popup was built, not a fresh lookup.
     */
    private void onQualityChanged(CameraFragment cameraController, CompoundButton buttonView, boolean isChecked) {
        EventReporter.onEvent("camera_quality_set", "分类", isChecked ? "开" : "关");
        CameraSettings.takePictureQuality.set(isChecked);
        if (isChecked) {
            this.activity.showColoredToast(R.string.meitu_camera__settings_quality_toast, Color.parseColor("#FF3960"));
        }

        CameraModeReset.reset();
        if (cameraController != null) {
            cameraController.refreshQuality();
            cameraController.setFlashMode("off");
            this.updateFlashStateAsync("off", cameraController.isFrontCamera());
        }

    }

    /**
     * Does nothing before onCreateView has set the music name view.
     */
    public void stopMusicMarquee() {
        if (this.musicNameText != null) {
            this.musicNameText.setPlaying(false, 0L);
        }

    }

    /**
     * Returns the bar to preview mode, then resumes the take bar and redraws the elapsed time;
     * setMode needs the views from onCreateView.
     */
    public void resetRecordState() {
        this.setMode(0);
        if (this.takeVideoBar != null) {
            this.takeVideoBar.resumeTake();
            this.updateRecordTime();
        }

    }

    /**
     * Sets takingVideo, which makes onTakeStart ignore further take taps, then hands the section
     * durations to the take bar.
     */
    public void setVideoSections(ArrayList<Long> ms) {
        this.takingVideo = true;
        if (this.takeVideoBar != null) {
            this.takeVideoBar.setSelectionList(ms);
        }

    }

    // 0: preview, 1: recording, 2: recording paused
    public void setMode(int mode) {
        this.mode = mode;
        // Each case sets visibility for the whole bar; the optional buttons in case 0 stay behind
        // their entry flags, and the music button follows the applied sticker in both case 0 and
        // case 2.
        switch (this.mode) {
            case 0:
                // The take bar stays VISIBLE and is hidden through alpha, so it keeps its layout
                // space.
                this.takeVideoBar.setAlpha(0.0F);
                this.takeVideoBar.invalidate();
                this.recordTimeText.setVisibility(View.GONE);
                this.closeBtn.setVisibility(View.VISIBLE);
                this.albumButton.setVisibility(this.canShowAlbumButton() ? View.VISIBLE : View.GONE);
                if (this.showSettingEntry) {
                    this.moreBtn.setVisibility(View.VISIBLE);
                    this.setMarqueeVisible(true);
                }

                // The ratio button hides when the applied sticker locks the ratio at its current
                // AR index; with no sticker it shows.
                if (this.showRatioEntry) {
                    CameraSticker sticker = PictureData.getInstance().galtaRenApplied.value;
                    boolean lockedRatio = sticker != null && sticker.isLockRatio(sticker.getInnerARIndex());
                    if (lockedRatio) {
                        this.ratioBtn.setVisibility(View.GONE);
                    } else {
                        this.ratioBtn.setVisibility(View.VISIBLE);
                    }
                }

                if (this.showVolumeEntry) {
                    CameraSticker sticker = PictureData.getInstance().galtaRenApplied.value;
                    if (sticker != null && sticker.hasMusic()) {
                        this.musicBtn.setVisibility(View.VISIBLE);
                    } else {
                        this.musicBtn.setVisibility(View.GONE);
                    }
                }
                break;
            // Recording hides every control including close, leaving only the time label and the
            // bar.
            case 1:
                this.recordTimeText.setVisibility(View.VISIBLE);
                this.takeVideoBar.setAlpha(1.0F);
                this.takeVideoBar.invalidate();
                this.closeBtn.setVisibility(View.GONE);
                this.moreBtn.setVisibility(View.GONE);
                this.ratioBtn.setVisibility(View.GONE);
                this.albumButton.setVisibility(View.GONE);
                this.setMarqueeVisible(false);
                this.musicBtn.setVisibility(View.GONE);
                break;
            // Paused brings close back and, for a sticker with music, the music button; ratio,
            // more and album stay hidden.
            case 2:
                this.recordTimeText.setVisibility(View.VISIBLE);
                this.takeVideoBar.setAlpha(1.0F);
                this.takeVideoBar.invalidate();
                this.closeBtn.setVisibility(View.VISIBLE);
                this.moreBtn.setVisibility(View.GONE);
                this.ratioBtn.setVisibility(View.GONE);
                this.albumButton.setVisibility(View.GONE);
                this.setMarqueeVisible(false);
                if (this.showVolumeEntry) {
                    CameraSticker sticker = PictureData.getInstance().galtaRenApplied.value;
                    if (sticker != null && sticker.hasMusic()) {
                        this.musicBtn.setVisibility(View.VISIBLE);
                    } else {
                        this.musicBtn.setVisibility(View.GONE);
                    }
                }
        }

        // The switch-camera button is only touched when a provider exists and the device has more
        // than one camera: shown in preview and paused states, hidden while recording.
        if (this.cameraProvider != null && CameraInfoUtil.hasMultipleCameras(BaseApplication.getApplication())) {
            switch (this.mode) {
                case 0:
                case 2:
                    this.rotateBtn.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    this.rotateBtn.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Applies a temporary fill-light request at brightness scale, storing it in
     * tempFrontFlashLight first. When the saved fill-light setting is not "on", the row and the
     * fill light follow the request both ways; when it is "on", only an on request acts, so an off
     * request leaves the light as the saved setting has it. Nothing happens without a provider, an
     * activity or a controller.
     */
    public void onFlashModeChanged(boolean shouldOn, float scale) {
        if (this.cameraProvider != null && this.activity != null) {
            CameraFragment cameraController = this.cameraProvider.get();
            if (cameraController == null) {
                return;
            }

            String flashMode = shouldOn ? "on" : "off";
            CameraSettings.tempFrontFlashLight.set(flashMode);
            if (!CameraSettings.meituFrontFlashLight.getString().equals("on")) {
                this.updateFlashStateAsync(flashMode, cameraController.isFrontCamera());
                if (this.activity != null) {
                    if (flashMode.equals("on")) {
                        this.activity.openFillLight(scale);
                    } else {
                        this.activity.closeFillLight();
                    }
                }

            } else {
                if (shouldOn) {
                    this.updateFlashStateAsync("on", cameraController.isFrontCamera());
                    this.activity.openFillLight(scale);
                }

            }
        }
    }

    /**
     * Posts updateFlashState to the UI thread; the argument order is swapped between the two
     * methods, value first here and mode flag first there.
     */
    private void updateFlashStateAsync(String rebateFlashValue, boolean isAssistantLightMode) {
        this.runOnUiThreadSafely(() -> this.updateFlashState(isAssistantLightMode, rebateFlashValue));
    }

    @Override
    public boolean isTakeEnabled() {
        CameraFragment cameraController = this.cameraProvider != null ? (CameraFragment)this.cameraProvider.get() : null;
        if (cameraController != null) {
            CameraSticker cameraSticker = PictureData.getInstance().galtaRenApplied.value;
            if (cameraSticker != null && this.activity != null && this.activity.videoSections.size() > 0) {
                List<Long> sections = this.activity.videoSections;
                sections.remove(sections.size() - 1);
            }

            cameraController.deleteLastSection();
            return true;
        } else {
            return true;
        }
    }

    @Override
    public boolean onCameraEvent(CameraEvent event) {
        if (!this.isPreviewStartEvent(event)) {
            return false;
        }
        CameraFragment cameraController = this.cameraProvider != null ? (CameraFragment)this.cameraProvider.get() : null;
        if (cameraController == null) {
            return false;
        }
        switch (event) {
            case AFTER_START_PREVIEW:
                if (this.cameraProvider != null && this.settingsPopup != null) {
                    this.syncFlashState(cameraController.isBackCamera());
                } else {
                    this.pendingPreviewAlbum = true;
                }

                return true;
            default:
                return false;
        }
    }

    /**
     * Builds the ratio popup at 208 by 72 dp, for example 624 by 216 px at density 3, with a
     * transparent background so outside touches close it. The three buttons route to onClick and
     * are kept in fields for updateRatioButtons. Returns null without a host activity; otherwise
     * the result is also stored in ratioPopup.
     */
    private PopupWindow createRatioPopup() {
        Activity activity = this.getActivitySafe();
        if (activity == null) {
            return null;
        } else {
            this.ratioPopup = new SecurePopupWindow(activity);
            this.ratioPopup.setAnimationStyle(R.style.meitu_camera__flash_pop_anim);
            this.ratioPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.ratioPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.ratioPopup.setOutsideTouchable(true);
            this.ratioPopup.setTouchInterceptor((v, event) -> onRatioPopupTouch(v, event));
            int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 208.0F, this.getResources().getDisplayMetrics());
            this.ratioPopup.setWidth(width);
            this.ratioPopup.setHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72.0F, this.getResources().getDisplayMetrics()));
            this.proportionalView = View.inflate(activity, R.layout.meitu_camera_proportional_adjust, (ViewGroup)null);
            this.ratio43Btn = this.proportionalView.findViewById(R.id.btn_43);
            this.ratio43Btn.setOnClickListener(this);
            this.ratio11Btn = this.proportionalView.findViewById(R.id.btn_11);
            this.ratio11Btn.setOnClickListener(this);
            this.ratioFullBtn = this.proportionalView.findViewById(R.id.btn_full);
            this.ratioFullBtn.setOnClickListener(this);
            this.ratioPopup.setContentView(this.proportionalView);
            this.ratioPopup.setOnDismissListener(() -> {
                this.onRatioPopupDismissed();
            });
            return this.ratioPopup;
        }
    }

    /**
     * Shows the album hint while the guide flag is unset, then sets the flag right after posting
     * the show, so later calls skip it. The whole step only runs when AppVersion.versionCode is
     * below 8585, so on other versions neither the hint nor the flag changes.
     */
    private void maybeShowAlbumTips() {
        if (!PrefsHelper.getBoolean("guide_config", "album_tips_move_guide", false)) {
            if (AppVersion.versionCode < 8585) {
                if (this.albumTipsPopup == null) {
                    this.albumTipsPopup = this.createAlbumTipsPopup();
                }

                // Posted on the album button's queue rather than run at once, so showAlbumTips
                // reads the button's window position on a later main-thread pass.
                this.albumButton.post(() -> {
                    this.showAlbumTipsAutoHide();
                });
                PrefsHelper.putBoolean("guide_config", "album_tips_move_guide", true);
            }

        }
    }

    /**
     * Builds the album hint popup at 156 by 42 dp, with the same transparent, outside-touchable
     * setup as the ratio popup; returns null without a host activity.
     */
    private PopupWindow createAlbumTipsPopup() {
        Activity activity = this.getActivitySafe();
        if (activity == null) {
            return null;
        } else {
            this.albumTipsPopup = new SecurePopupWindow(activity);
            this.albumTipsPopup.setAnimationStyle(R.style.meitu_camera__flash_pop_anim);
            this.albumTipsPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.albumTipsPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.albumTipsPopup.setOutsideTouchable(true);
            this.albumTipsPopup.setTouchInterceptor((v, event) -> onAlbumTipsTouch(v, event));
            int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 156.0F, this.getResources().getDisplayMetrics());
            this.albumTipsPopup.setWidth(width);
            this.albumTipsPopup.setHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42.0F, this.getResources().getDisplayMetrics()));
            this.albumTipsView = View.inflate(activity, R.layout.meitu_camera_proportional_album_tips, (ViewGroup)null);
            this.albumTipsPopup.setContentView(this.albumTipsView);
            this.albumTipsPopup.setOnDismissListener(() -> {
                this.onAlbumTipsDismissed();
            });
            return this.albumTipsPopup;
        }
    }

    /**
     * Does nothing if the hint is already closed, which covers the delayed call from
     * showAlbumTipsAutoHide after a user dismissal.
     */
    private void dismissAlbumTips() {
        if (this.albumTipsPopup != null && this.albumTipsPopup.isShowing()) {
            this.albumTipsPopup.dismiss();
        }

    }

    /**
     * Shows the hint and schedules its dismissal 3000 ms later on the album button's queue.
     */
    private void showAlbumTipsAutoHide() {
        this.showAlbumTips();
        this.albumButton.postDelayed(() -> {
            this.dismissAlbumTips();
        }, 3000L);
    }

    /**
     * Builds the settings popup and wires every row to onClick. It needs both a host activity and
     * a controller, otherwise it returns null and showSettingsPopup tries again on the next tap.
     * The initial width is the screen width minus 12 dp per side, e.g. 1080 - 2 × 36 = 1008 px at
     * density 3.
     */
    private PopupWindow createSettingsPopup() {
        Activity activity = this.getActivitySafe();
        if (activity == null) {
            return null;
        } else {
            CameraFragment cameraController = this.cameraProvider != null ? (CameraFragment)this.cameraProvider.get() : null;
            if (cameraController == null) {
                return null;
            } else {
                this.settingsPopup = new SecurePopupWindow(activity);
                this.settingsPopup.setAnimationStyle(R.style.meitu_camera__flash_pop_anim);
                this.settingsPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                this.settingsPopup.setOutsideTouchable(true);
                this.settingsPopup.setTouchInterceptor((v, event) -> onSettingsPopupTouch(v, event));
                int width = (int)((float)this.getResources().getDisplayMetrics().widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0F, this.getResources().getDisplayMetrics()) * 2.0F);
                this.settingsPopup.setWidth(width);
                this.canShowAlbumButton();
                this.settingsView = View.inflate(activity, R.layout.meitu_camera__settings, (ViewGroup)null);
                this.flashLightLayout = this.settingsView.findViewById(R.id.ll_flash_light);
                this.flashLightLayout.setOnClickListener(this);
                this.frontFlashLayout = this.settingsView.findViewById(R.id.ll_meitu_front_flash_light);
                this.frontFlashLayout.setOnClickListener(this);
                this.settingsView.findViewById(R.id.ll_touch).setOnClickListener(this);
                this.hdrLayout = this.settingsView.findViewById(R.id.ll_hdr);
                this.hdrLayout.setOnClickListener(this);
                this.settingsView.findViewById(R.id.ll_delay).setOnClickListener(this);
                this.settingsView.findViewById(R.id.ll_setting).setOnClickListener(this);
                View ll_oversea = this.settingsView.findViewById(R.id.ll_oversea);
                this.settingsView.findViewById(R.id.layout_quality);
                // Any nonzero trigger control in the configuration hides the oversea row.
                if (this.cameraConfiguration.getNonNullControl(CameraOptions.trigger) != 0) {
                    ll_oversea.setVisibility(View.GONE);
                }

                SwitchCompat togbtn_auto_save = (SwitchCompat)this.settingsView.findViewById(R.id.togbtn_auto_save);
                SwitchCompat quality_check = (SwitchCompat)this.settingsView.findViewById(R.id.quality_check);
                // Each switch is set from its stored value before its listener is attached, so
                // this initial setChecked fires no listener.
                togbtn_auto_save.setChecked(CameraSettings.overseaAutoSave.getBoolean());
                togbtn_auto_save.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    this.onAutoSaveChanged(buttonView, isChecked);
                });
                quality_check.setChecked(CameraSettings.takePictureQuality.getBoolean());
                quality_check.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    this.onQualityChanged(cameraController, buttonView, isChecked);
                });
                this.flashLightIcon = (ImageView)this.settingsView.findViewById(R.id.btn_flash_light);
                this.flashLightText = (TextView)this.settingsView.findViewById(R.id.tv_flash_light);
                this.frontFlashIcon = (ImageView)this.settingsView.findViewById(R.id.btn_meitu_front_flash_light);
                this.frontFlashText = (TextView)this.settingsView.findViewById(R.id.tv_meitu_front_flash_light);
                // Runs after the flash views are found, so the deferred sync from onCameraEvent
                // has views to draw into.
                if (this.pendingPreviewAlbum && this.cameraProvider != null) {
                    this.syncFlashState(cameraController.isBackCamera());
                }

                this.touchBtn = (ImageView)this.settingsView.findViewById(R.id.btn_touch);
                this.touchText = (TextView)this.settingsView.findViewById(R.id.tv_touch);
                this.hdrBtn = (ImageView)this.settingsView.findViewById(R.id.btn_hdr);
                this.hdrText = (TextView)this.settingsView.findViewById(R.id.tv_hdr);
                this.delayBtn = (ImageView)this.settingsView.findViewById(R.id.btn_delay);
                this.delayText = (TextView)this.settingsView.findViewById(R.id.tv_delay);
                this.settingsPopup.setContentView(this.settingsView);
                this.settingsPopup.setOnDismissListener(() -> {
                    this.onSettingsPopupDismissed();
                });
                return this.settingsPopup;
            }
        }
    }

    /**
     * Called with isBackCamera(). For false, the row shows the front fill-light value in
     * fill-light style: tempFrontFlashLight when it is "on", otherwise the saved front fill-light
     * setting. For true, the stored rear flash value is shown in flash style.
     */
    private void syncFlashState(boolean assistantLightMode) {
        if (!assistantLightMode) {
            PrefOption FLASH_MODE_TORCH = CameraSettings.tempFrontFlashLight;
            String flashMode = "on".equals(FLASH_MODE_TORCH.getString()) ? FLASH_MODE_TORCH.getString() : CameraSettings.meituFrontFlashLight.getString();
            this.updateFlashStateAsync(flashMode, true);
        } else {
            this.updateFlashStateAsync(CameraSettings.currentRearFlash.getString(), false);
        }

    }

    /**
     * Redraws the first flash row. In fill-light mode only "on" and "off" change the label, with
     * on in the selected color. In flash mode the row is made visible and the color reset to
     * unselected; "auto", "on" and "torch" then switch it to selected while "off" keeps it. The
     * layout tag mirrors the shown value, and a value with no icon in the chosen map leaves the
     * icon as it was.
     */
    private void updateFlashState(boolean assistantLightMode, String flashMode) {
        if (!assistantLightMode && this.flashLightLayout != null) {
            this.flashLightLayout.setVisibility(View.VISIBLE);
        }

        if (this.flashLightIcon != null) {
            Integer resId = assistantLightMode ? (Integer)assistantLightIcons.get(flashMode) : (Integer)flashIcons.get(flashMode);
            if (resId != null) {
                this.flashLightIcon.setBackgroundResource(resId);
            }
        }

        if (this.flashLightText != null && this.flashLightLayout != null) {
            if (assistantLightMode) {
                if ("on".equals(flashMode)) {
                    this.flashLightText.setText(R.string.meitu_camera__menu_fill_light_open);
                    this.flashLightText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(),R.color.meitu_camera__settings_selected));
                    this.flashLightLayout.setTag("on");
                } else if ("off".equals(flashMode)) {
                    this.flashLightText.setText(R.string.meitu_camera__menu_fill_light_close);
                    this.flashLightText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(),R.color.meitu_camera__settings_unselected));
                    this.flashLightLayout.setTag("off");
                }
            } else {
                this.flashLightText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(),R.color.meitu_camera__settings_unselected));
                if ("auto".equals(flashMode)) {
                    this.flashLightText.setText(R.string.meitu_camera__menu_flash_auto);
                    this.flashLightText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(),R.color.meitu_camera__settings_selected));
                    this.flashLightLayout.setTag("auto");
                } else if ("on".equals(flashMode)) {
                    this.flashLightText.setText(R.string.meitu_camera__menu_flash_open);
                    this.flashLightText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(),R.color.meitu_camera__settings_selected));
                    this.flashLightLayout.setTag("on");
                } else if ("off".equals(flashMode)) {
                    this.flashLightText.setText(R.string.meitu_camera__menu_flash_close);
                    this.flashLightLayout.setTag("off");
                } else if ("torch".equals(flashMode)) {
                    this.flashLightText.setText(R.string.meitu_camera__menu_flash_torch);
                    this.flashLightText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(),R.color.meitu_camera__settings_selected));
                    this.flashLightLayout.setTag("torch");
                }
            }
        }

    }

    // Shows the HDR entry only for the front camera on supporting devices.
    private void updateFrontFlashVisibility(boolean frontFacing) {
        if (this.settingsPopup != null) {
            if (frontFacing && HwCameraModeController.isHdrSupported()) {
                this.hdrLayout.setVisibility(View.VISIBLE);
            } else {
                this.hdrLayout.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Does nothing before the settings popup exists. The second flash row shows only when the
     * device check in CameraDeviceUtils passes and shouldShowBackFlashBtn is true; the popup then
     * takes background a and full screen width. Otherwise the row hides and the popup takes
     * background b and screen width minus 24 dp.
     */
    private void updateFrontFlashButton(String frontFlashMode, boolean shouldShowBackFlashBtn) {
        if (this.settingsPopup != null) {
            if (!CameraDeviceUtils.isMeituDevice()) {
                this.frontFlashLayout.setVisibility(View.GONE);
            } else if (shouldShowBackFlashBtn) {
                this.frontFlashLayout.setVisibility(View.VISIBLE);
                this.settingsView.setBackgroundResource(R.drawable.meitu_camera__setting_bg_a);
                int width = this.getResources().getDisplayMetrics().widthPixels;
                this.settingsPopup.setWidth(width);
                // frontFlashMode must be a key of flashIcons, since the looked-up Integer is
                // unboxed here.
                this.frontFlashIcon.setBackgroundResource((Integer)flashIcons.get(frontFlashMode));
                this.frontFlashText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(),R.color.meitu_camera__settings_unselected));
                if ("auto".equals(frontFlashMode)) {
                    this.frontFlashText.setText(R.string.meitu_camera__menu_flash_auto);
                    this.frontFlashText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(),R.color.meitu_camera__settings_selected));
                    this.frontFlashLayout.setTag("auto");
                } else if ("on".equals(frontFlashMode)) {
                    // An "on" value shows the torch label, matching the toast onClick gives for
                    // this row.
                    this.frontFlashText.setText(R.string.meitu_camera__menu_flash_torch);
                    this.frontFlashText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(),R.color.meitu_camera__settings_selected));
                    this.frontFlashLayout.setTag("on");
                } else if ("off".equals(frontFlashMode)) {
                    this.frontFlashText.setText(R.string.meitu_camera__menu_flash_close);
                    this.frontFlashLayout.setTag("off");
                }
            } else {
                this.frontFlashLayout.setVisibility(View.GONE);
                this.settingsView.setBackgroundResource(R.drawable.meitu_camera__setting_bg_b);
                int width = (int)(this.getResources().getDisplayMetrics().widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0F, this.getResources().getDisplayMetrics()) * 2.0F);
                this.settingsPopup.setWidth(width);
            }

        }
    }

    private void setMarqueeVisible(boolean visible) {
        if (this.musicNameText != null) {
            // INVISIBLE keeps the marquee's space, so neighbouring views do not shift.
            this.musicNameText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Both scales run together around the view's centre (type 1 is relative to the view itself,
     * pivot 0.5), so their factors multiply: the view starts at 1.0 × 1.05 = 1.05 and ends at 0.9
     * × 1.0 = 0.9, then returns to normal size because fill-after is off.
     */
    private void playPulseAnimation(long duration, View view) {
        ScaleAnimation smallAnim = new ScaleAnimation(1.0F, 0.9F, 1.0F, 0.9F, 1, 0.5F, 1, 0.5F);
        ScaleAnimation bigAnim = new ScaleAnimation(1.05F, 1.0F, 1.05F, 1.0F, 1, 0.5F, 1, 0.5F);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet.addAnimation(smallAnim);
        animationSet.addAnimation(bigAnim);
        animationSet.setFillAfter(false);
        animationSet.setDuration(duration);
        view.startAnimation(animationSet);
    }

    /**
     * Builds the popup if needed and places it 15 px left of the album button's window position
     * and 10 px below its bottom edge: a button at (900, 120) with height 96 gives (885, 226). The
     * offsets are read now, but the show is posted on the root view, and it is skipped without an
     * activity or root view.
     */
    private void showAlbumTips() {
        if (this.albumTipsPopup == null) {
            this.albumTipsPopup = this.createAlbumTipsPopup();
        }

        if (this.albumTipsPopup != null) {
            int[] location = new int[2];
            this.albumButton.getLocationInWindow(location);
            final int x = location[0] - 15;
            final int y = location[1] + this.albumButton.getHeight() + 10;
            Activity activity = this.getActivitySafe();
            if (activity == null) {
                return;
            }

            final View attachedView = this.getView();
            if (attachedView == null) {
                return;
            }

            attachedView.post(() -> {
                this.showAlbumTipsAt(x, y);
            });
        }

    }

    /**
     * Draws the delay row for 0, 3 or 6 seconds: 0 unselected, 3 and 6 selected. Any other value
     * leaves the row unchanged, and a missing drawable only skips the background change.
     */
    private void updateDelayButton(int i) {
        Drawable background;
        if (i == 0) {
            background = ContextCompat.getDrawable(BaseApplication.getApplication(),R.drawable.meitu_camera__setting_time0_btn_released);
            if (background != null) {
                ViewCompat.setBackground(this.delayBtn, background);
            }

            this.delayBtn.setSelected(false);
            this.delayText.setText(R.string.meitu_camera__selfie_camera_timming_close);
            this.delayText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(),R.color.meitu_camera__settings_unselected));
        } else if (3 == i) {
            background = ContextCompat.getDrawable(BaseApplication.getApplication(),R.drawable.meitu_camera__setting_time3_btn_released);
            if (background != null) {
                ViewCompat.setBackground(this.delayBtn, background);
            }

            this.delayBtn.setSelected(true);
            this.delayText.setText(R.string.meitu_camera__selfie_camera_timming_three);
            this.delayText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(),R.color.meitu_camera__settings_selected));
        } else if (6 == i) {
            background = ContextCompat.getDrawable(BaseApplication.getApplication(),R.drawable.meitu_camera__setting_time6_btn_released);
            if (background != null) {
                ViewCompat.setBackground(this.delayBtn, background);
            }

            this.delayBtn.setSelected(true);
            this.delayText.setText(R.string.meitu_camera__selfie_camera_timming_six);
            this.delayText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(),R.color.meitu_camera__settings_selected));
        }

    }

    /**
     * Sets the HDR icon selection, label and color from checked.
     */
    private void updateHdrButton(boolean checked) {
        this.hdrBtn.setSelected(checked);
        if (checked) {
            this.hdrText.setText(R.string.meitu_camera__hdr_open);
            this.hdrText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(),R.color.meitu_camera__settings_selected));
        } else {
            this.hdrText.setText(R.string.meitu_camera__hdr_close);
            this.hdrText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(),R.color.meitu_camera__settings_unselected));
        }

    }

    /**
     * Only the selection and text color change here; the label text stays as set in the layout.
     */
    private void updateTouchButton(boolean checked) {
        this.touchBtn.setSelected(checked);
        if (checked) {
            this.touchText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(),R.color.meitu_camera__settings_selected));
        } else {
            this.touchText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(),R.color.meitu_camera__settings_unselected));
        }

    }

    /**
     * Refreshes every settings row from stored values before the popup shows. When
     * shutterModeSetting is 1, the first row shows the saved front fill-light value in fill-light
     * style, and the HDR and second flash rows may show; for any other value the first row shows
     * the rear flash value.
     */
    private void syncSettingsState() {
        boolean backCameraFocus = (Integer)CameraSettings.shutterModeSetting.getInt() == 1;
        if (backCameraFocus) {
            this.updateFlashStateAsync(CameraSettings.meituFrontFlashLight.getString(), true);
        } else {
            this.updateFlashStateAsync(CameraSettings.currentRearFlash.getString(), false);
        }

        this.updateFrontFlashVisibility(backCameraFocus);
        this.updateHdrButton(CameraSettings.huaweiHdrMode.getBoolean());
        this.updateFrontFlashButton(CameraSettings.meituDeviceFrontFlashLight.getString(), backCameraFocus);
        this.updateTouchButton(CameraSettings.autoTouchPhotograph.getBoolean());
        this.updateDelayButton((Integer)CameraSettings.delayPhotograph.getInt());
    }

    /**
     * Creates the popup on first use, retrying while creation returns null, syncs its rows, then
     * posts the show on the root view 12 dp from the right and 55.5 dp from the top, plus the
     * status bar height on notched screens. At density 3 without a notch that is (36, 166) px.
     */
    private void showSettingsPopup() {
        if (this.settingsPopup == null) {
            this.settingsPopup = this.createSettingsPopup();
        }

        if (this.settingsPopup != null) {
            this.syncSettingsState();
            final int x = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0F, this.getResources().getDisplayMetrics());
            final int y = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55.5F, this.getResources().getDisplayMetrics()) + (NotchUtil.hasNotch() ? WindowInsetsUtils.getStatusBarHeight() : 0);
            Activity activity = this.getActivitySafe();
            if (activity == null) {
                return;
            }

            final View attachedView = this.getView();
            if (attachedView == null) {
                return;
            }

            attachedView.post(() -> {
                this.showSettingsPopupAt(activity, x, y);
            });
        }

    }

    private void showSettingsPopupAt(Activity activity, int x, int y) {
        // Width and height become WRAP_CONTENT right before showing, replacing the widths set in
        // createSettingsPopup and updateFrontFlashButton.
        this.settingsPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.settingsPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // x is measured from the right edge and y from the top of the decor view.
        this.settingsPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.END, x, y);
        EventBus.getDefault().post(new ValueEvent(0));
        EventReporter.onEvent("camera_photopageicon", "初始取景页", "更多");
    }

    /**
     * Anchors the ratio popup from the top right of the decor view and posts the same
     * ValueEvent(0) as the settings popup.
     */
    private void showRatioPopupAt(Activity activity, int x, int y) {
        this.ratioPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.END, x, y);
        EventBus.getDefault().post(new ValueEvent(0));
    }

    /**
     * Gravity 0 places the popup by its offsets from the window's top-left corner, matching the
     * getLocationInWindow values computed in showAlbumTips.
     */
    private void showAlbumTipsAt(int x, int y) {
        this.albumTipsPopup.showAtLocation(this.albumButton, 0, x, y);
    }

    /**
     * Follows the same flow as showSettingsPopup, but sits 36 dp from the right, e.g. 108 px at
     * density 3.
     */
    private void showRatioPopup() {
        if (this.ratioPopup == null) {
            this.ratioPopup = this.createRatioPopup();
        }

        if (this.ratioPopup != null) {
            final int x = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36.0F, this.getResources().getDisplayMetrics());
            final int y = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55.5F, this.getResources().getDisplayMetrics()) + (NotchUtil.hasNotch() ? WindowInsetsUtils.getStatusBarHeight() : 0);
            Activity activity = this.getActivitySafe();
            if (activity == null) {
                return;
            }

            final View attachedView = this.getView();
            if (attachedView == null) {
                return;
            }

            attachedView.post(() -> {
                this.showRatioPopupAt(activity, x, y);
            });
        }

    }

    /**
     * Drops the toast after detach, when activity is null.
     */
    private void showToast(int resId) {
        if (this.activity != null) {
            this.activity.showToast(resId);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger2.debug("FragmentTopMenu", "onActivityResult: requestCode: " + requestCode + " ;resultCode: " + resultCode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        CameraEventDispatcher.getInstance().addListener(this);
        if (context instanceof ActivityCamera) {
            this.activity = (ActivityCamera)context;
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close_btn) {
            if (this.activity != null) {
                this.activity.onCloseClicked();
            }
        } else {
            int index;
            if (id == R.id.rotate_btn) {
                // next() advances the stored shutter mode; the tag and content description carry
                // the new value, and a value of 1 shows the HDR and second flash rows. The saved
                // facing is cleared after each switch.
                CameraSettings.shutterModeSetting.next();
                this.rotateBtn.setTag(CameraSettings.shutterModeSetting.getInt());
                this.rotateBtn.setContentDescription("" + CameraSettings.shutterModeSetting.getInt());
                this.updateFrontFlashButton(CameraSettings.meituDeviceFrontFlashLight.getString(), (Integer)CameraSettings.shutterModeSetting.getInt() == 1);
                this.updateFrontFlashVisibility((Integer)CameraSettings.shutterModeSetting.getInt() == 1);
                (new CameraFacingStore()).clearSavedFacing();
                if (this.mode == 2) {
                    EventReporter.onEvent("camera_photopageicon", "视频暂停页", "翻转");
                } else {
                    EventReporter.onEvent("camera_photopageicon", "初始取景页", "翻转");
                }
            } else if (id == R.id.more_btn) {
                // Ignores a tap within 100 ms of the settings popup closing.
                if (System.currentTimeMillis() - this.lastMoreClick < 100L) {
                    return;
                }

                this.showSettingsPopup();
            } else if (id == R.id.music_btn) {
                // Flips the music sound setting; updateButtonStyles then picks the on or off music
                // icon for the current ratio.
                PrefOption<Boolean> IS_OPEN_VOLUME = CameraSettings.arMusic;
                boolean isOpen = (Boolean) IS_OPEN_VOLUME.getBoolean();
                if (isOpen) {
                    IS_OPEN_VOLUME.set(Boolean.FALSE);
                    this.updateButtonStyles();
                } else {
                    IS_OPEN_VOLUME.set(Boolean.TRUE);
                    this.updateButtonStyles();
                }
            } else if (id == R.id.ratio_btn) {
                // Ignores a tap within 100 ms of the ratio popup or album hint closing.
                if (System.currentTimeMillis() - this.lastRatioClick < 100L) {
                    return;
                }

                this.showRatioPopup();
                // The popup show is posted, but the buttons already exist after the first build,
                // so they are highlighted from the stored ratio here; updateRatioButtons does
                // nothing until the popup has been built once.
                this.updateRatioButtons((Float)CameraSettings.ratioConfig.getFloat());
                EventReporter.onEvent("camera_photopageicon", "初始取景页", "比例");
            } else if (id == R.id.ll_flash_light) {
                CameraFragment cameraController = this.cameraProvider != null ? (CameraFragment)this.cameraProvider.get() : null;
                if (cameraController != null) {
                    // With the front camera, this row drives the fill light rather than the camera
                    // flash.
                    if (cameraController.isFrontCamera()) {
                        PrefOption FRONT_FILL_LIGHT = CameraSettings.meituFrontFlashLight;
                        String lightMode = FRONT_FILL_LIGHT.getString();
                        if (this.flashLightText != null) {
                            // The current state is read from the label text rather than the stored
                            // value, so the toggle follows what the row shows; it counts as "on"
                            // only when the label equals the fill-light open text.
                            lightMode = this.flashLightText.getText().toString().equals(BaseApplication.getApplication().getString(R.string.meitu_camera__menu_fill_light_open)) ? "on" : "off";
                        }

                        PrefOption CAMERA_FLASH_MODE_FRONT;
                        // Turning the light off also clears a temporary "on" left by
                        // onFlashModeChanged, so syncFlashState does not show it as on again.
                        if (lightMode.equals("on")) {
                            CAMERA_FLASH_MODE_FRONT = CameraSettings.tempFrontFlashLight;
                            if (CAMERA_FLASH_MODE_FRONT.getString().equals("on")) {
                                CAMERA_FLASH_MODE_FRONT.set("off");
                            }
                        }

                        int toast = 0;
                        // Flips the state and persists it.
                        lightMode = "on".equals(lightMode) ? "off" : "on";
                        FRONT_FILL_LIGHT.set(lightMode);
                        if (lightMode != null) {
                            toast = "on".equals(lightMode) ? R.string.meitu_camera__fill_light_open : R.string.meitu_camera__fill_light_close;
                        }

                        if (toast > 0) {
                            this.showToast(toast);
                        }

                        this.updateFlashStateAsync(lightMode, true);

                        CameraSeekBarHost seekBarHost;
                        if (this.activity != null) {
                            // Turning on uses the brightness of the material selected in the
                            // filter page at its current AR index; without an effect fragment, a
                            // seek bar host or a selected material, the light stays closed
                            // although the setting is now on.
                            if (lightMode.equals("on")) {
                                CameraEffectFragment cameraEffectFragment = this.activity.getEffectFragment();
                                if (cameraEffectFragment != null) {
                                    BaseFaceFragment baseFaceFragment = cameraEffectFragment.getFilterFragment();
                                    if (baseFaceFragment instanceof CameraSeekBarHost) {
                                        seekBarHost = (CameraSeekBarHost)baseFaceFragment;
                                        CameraSticker mtSubTab = (CameraSticker)seekBarHost.getMaterialSelector().getSelectedMaterial();
                                        if (mtSubTab != null) {
                                            this.activity.openFillLight(mtSubTab.getFrontFlashBrightness(mtSubTab.getInnerARIndex()));
                                        }
                                    }
                                }
                            } else {
                                this.activity.closeFillLight();
                            }
                        }
                    } else {
                        // Rear camera: next() cycles the stored rear flash mode; a mode without
                        // toast text gives no toast, and the camera and row are updated in either
                        // case.
                        CameraSettings.currentRearFlash.next();
                        String flashMode = CameraSettings.currentRearFlash.getString();
                        index = 0;
                        if ("on".equals(flashMode)) {
                            index = R.string.meitu_camera__flash_open;
                        } else if ("off".equals(flashMode)) {
                            index = R.string.meitu_camera__flash_close;
                        } else if ("auto".equals(flashMode)) {
                            index = R.string.meitu_camera__flash_auto;
                        } else if ("torch".equals(flashMode)) {
                            index = R.string.meitu_camera__flash_torch;
                        }

                        if (index > 0) {
                            this.showToast(index);
                        }

                        cameraController.setFlashMode(flashMode);
                        this.updateFlashStateAsync(flashMode, false);
                    }
                }
            } else if (id == R.id.ll_meitu_front_flash_light) {
                CameraFragment cameraController = this.cameraProvider != null ? (CameraFragment)this.cameraProvider.get() : null;
                if (cameraController != null) {
                    // Cycles the second flash setting; "on" is toasted with the torch text,
                    // matching its label in updateFrontFlashButton.
                    CameraSettings.meituDeviceFrontFlashLight.next();
                    String frontFlashMode = CameraSettings.meituDeviceFrontFlashLight.getString();
                    index = 0;
                    if ("on".equals(frontFlashMode)) {
                        index = R.string.meitu_camera__flash_torch;
                    } else if ("off".equals(frontFlashMode)) {
                        index = R.string.meitu_camera__flash_close;
                    } else if ("auto".equals(frontFlashMode)) {
                        index = R.string.meitu_camera__flash_auto;
                    }

                    if (index > 0) {
                        this.showToast(index);
                    }

                    this.updateFrontFlashButton(frontFlashMode, true);
                    cameraController.setFlashMode(frontFlashMode);
                }
            } else if (id == R.id.ll_touch) {
                // Flips auto touch capture; the toast is chosen from the new value before it is
                // stored.
                PrefOption<Boolean> isOpen = CameraSettings.autoTouchPhotograph;
                boolean isOpenOpp = !((Boolean)isOpen.getBoolean());
                index = isOpenOpp ? R.string.meitu_camera__touch_take_photo_open : R.string.meitu_camera__touch_take_photo_close;
                this.showToast(index);
                isOpen.set(isOpenOpp);
                this.updateTouchButton(isOpenOpp);
            } else if (id == R.id.ll_hdr) {
                // Flips the HDR setting, redraws the row and reports the new state as an action
                // event.
                PrefOption<Boolean> isOpen = CameraSettings.huaweiHdrMode;
                boolean isOpenOpp = !((Boolean)isOpen.getBoolean());
                index = isOpenOpp ? R.string.meitu_camera__hdr_mode_photo_open : R.string.meitu_camera__hdr_mode_photo_close;
                this.showToast(index);
                isOpen.set(isOpenOpp);
                this.updateHdrButton(isOpenOpp);
                HashMap<String, String> eventMap = new HashMap();
                eventMap.put("分类", isOpenOpp ? "开" : "关");
                EventReporter.onEvent("camera_takesave", eventMap, EventType.ACTION);
            } else if (id == R.id.ll_delay) {
                PrefOption<Integer> delayTime = CameraSettings.delayPhotograph;
                // next() cycles the delay value; only 3, 6 and 0 have toast texts and drawings.
                delayTime.next();
                index = (Integer)delayTime.getInt();
                int toast = 0;
                if (3 == index) {
                    toast = R.string.meitu_camera__take_photo_delay_3s;
                } else if (6 == index) {
                    toast = R.string.meitu_camera__take_photo_delay_6s;
                } else if (0 == index) {
                    toast = R.string.meitu_camera__take_photo_delay_close;
                }

                if (toast > 0) {
                    this.showToast(toast);
                }

                this.updateDelayButton((Integer)delayTime.getInt());
            } else if (id == R.id.ll_setting) {
                // Opens the settings screen with an explicit action limited to this app's package
                // and a flag marking the camera preview as origin, then closes the popup.
                Activity activity = this.getActivitySafe();
                if (activity == null) {
                    return;
                }

                Intent intent = new Intent("com.renvozo.app.meitucamera.ActivityCameraSetting");
                intent.setPackage(BaseApplication.getApplication().getPackageName());
                intent.putExtra("extra_enter_camera_setting_from_camera_preview", true);
                activity.startActivity(intent);
                this.dismissSettingsPopup();
            } else if (id == R.id.btn_43) {
                // 4:3 as a float; the same literal is compared in onRatioSelected,
                // updateRatioButtons and updateButtonStyles, so exact equality holds.
                this.onRatioSelected(1.3333334F);
            } else if (id == R.id.btn_11) {
                this.onRatioSelected(1.0F);
            } else if (id == R.id.btn_full) {
                // 16:9, the full-screen ratio, matching the ratio16_9 icon in updateButtonStyles.
                this.onRatioSelected(1.7777778F);
            } else if (id == R.id.album_top_menu_btn) {
                CameraLauncher.openAlbumWithCallback(this.activity, 0, 17, false, 25, null);
            }
        }

    }

    /**
     * Returns true only when a showing popup was closed; false with no host activity, no popup or
     * a hidden one.
     */
    public boolean dismissSettingsPopup() {
        if (this.getActivitySafe() == null) {
            return false;
        }
        if (this.settingsPopup != null && this.settingsPopup.isShowing()) {
            this.settingsPopup.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Stores and applies a new ratio only when the camera is ready and the value differs from the
     * stored one; statistics, the activity, the bar icons and the popup buttons then follow, and
     * any stashed ratio is cleared. The analytics event goes out on every call, even when nothing
     * changed, and a ratio other than the three button values gives a null label.
     */
    public void onRatioSelected(float ratio) {
        if (this.isCameraReady()) {
            PrefOption RATIO = CameraSettings.ratioConfig;
            if (ratio != (Float)RATIO.getFloat()) {
                RATIO.set(ratio);
                StatisticsManager.getInstance().getSwitchRatioEvent().setDefaultIndex(3);
                StatisticsManager.getInstance().getSwitchRatioEvent().startWithIndex(1);
                this.activity.onRatioChanged();
                this.updateButtonStyles();
                (new ArRatioStash()).clearStashedRatio();
                this.updateRatioButtons(ratio);
            }
        }

        String ratioParams = null;
        if (ratio == 1.3333334F) {
            ratioParams = "4:3";
        } else if (ratio == 1.0F) {
            ratioParams = "1:1";
        } else if (ratio == 1.7777778F) {
            ratioParams = "全屏";
        }

        EventReporter.onEvent("camera_sizeswitchclic", "尺寸", ratioParams);
    }

    /**
     * Ready means a controller exists, it can take a photo, and RapidActionGuard reports no rapid
     * tap within 500 ms.
     */
    private boolean isCameraReady() {
        CameraFragment cameraProvider = this.cameraProvider != null ? (CameraFragment)this.cameraProvider.get() : null;
        return cameraProvider != null && cameraProvider.canTakePhoto() && !RapidActionGuard.isRapidTapWithin(500);
    }

    /**
     * Marks one of the three ratio buttons pressed and the other two released; any other ratio, or
     * a popup not yet built, leaves them as they are.
     */
    private void updateRatioButtons(float ratio) {
        if (this.ratio43Btn != null && this.ratio11Btn != null && this.ratioFullBtn != null) {
            if (ratio == 1.3333334F) {
                this.ratio43Btn.setBackground(this.getResources().getDrawable(R.drawable.meitu_camera_ratio_4_3_pressed));
                this.ratio11Btn.setBackground(this.getResources().getDrawable(R.drawable.meitu_camera_ratio_1_1_released));
                this.ratioFullBtn.setBackground(this.getResources().getDrawable(R.drawable.meitu_camera_ratio_full_released));
            } else if (ratio == 1.0F) {
                this.ratio43Btn.setBackground(this.getResources().getDrawable(R.drawable.meitu_camera_ratio_4_3_released));
                this.ratio11Btn.setBackground(this.getResources().getDrawable(R.drawable.meitu_camera_ratio_1_1_pressed));
                this.ratioFullBtn.setBackground(this.getResources().getDrawable(R.drawable.meitu_camera_ratio_full_released));
            } else if (ratio == 1.7777778F) {
                this.ratio43Btn.setBackground(this.getResources().getDrawable(R.drawable.meitu_camera_ratio_4_3_released));
                this.ratio11Btn.setBackground(this.getResources().getDrawable(R.drawable.meitu_camera_ratio_1_1_released));
                this.ratioFullBtn.setBackground(this.getResources().getDrawable(R.drawable.meitu_camera_ratio_full_pressed));
            }

        }
    }

    /**
     * Has no effect while the ratio entry is turned off.
     */
    public void setRatioButtonVisibility(int visibility) {
        if (this.ratioBtn != null && this.showRatioEntry) {
            this.ratioBtn.setVisibility(visibility);
        }

    }

    /**
     * Picks icon and text styles from the stored ratio: 1:1, and 4:3 on a long screen, use the
     * dark icon set with black time and music text; 4:3 on other screens and every other ratio use
     * the released icons with white text. The music icon also follows the music sound setting.
     * Needs the views from onCreateView.
     */
    void updateButtonStyles() {
        float ratio = (Float)CameraSettings.ratioConfig.getFloat();
        if (ratio == 1.3333334F) {
            if (ScreenInfo.isLongScreen) {
                this.ratioBtn.setBackgroundResource(R.drawable.meitu_camera__setting_ratio43_btn_dark);
                this.closeBtn.setBackgroundResource(R.drawable.meitu_camera__close_btn_dark);
                this.rotateBtn.setBackgroundResource(R.drawable.meitu_camera__rotate_btn_dark);
                this.moreBtn.setBackgroundResource(R.drawable.meitu_camera__more_btn_dark);
                this.recordTimeText.setTextColor(Color.BLACK);
                this.recordTimeText.setBackgroundResource(R.drawable.meitu_camera__bg_tv_white_count_down);
                this.musicBtn.setBackgroundResource(CameraSettings.arMusic.getBoolean().booleanValue() ? R.drawable.meitu_camera__setting_music43_btn_on : R.drawable.meitu_camera__setting_music43_btn_off);
                this.musicNameText.setTextColor(Color.BLACK);
            } else {
                this.closeBtn.setBackgroundResource(R.drawable.meitu_camera__close_btn_released);
                this.rotateBtn.setBackgroundResource(R.drawable.meitu_camera__rotate_btn_released);
                this.moreBtn.setBackgroundResource(R.drawable.meitu_camera__more_btn_released);
                this.ratioBtn.setBackgroundResource(R.drawable.meitu_camera__setting_ratio43_btn_released);
                this.musicBtn.setBackgroundResource(CameraSettings.arMusic.getBoolean().booleanValue() ? R.drawable.meitu_camera__setting_music_btn_on : R.drawable.meitu_camera__setting_music_btn_off);
                this.recordTimeText.setTextColor(Color.WHITE);
                this.recordTimeText.setBackgroundResource(R.drawable.meitu_camera__bg_tv_count_down);
                this.musicNameText.setTextColor(Color.WHITE);
            }
        } else if (ratio == 1.0F) {
            this.ratioBtn.setBackgroundResource(R.drawable.meitu_camera__setting_ratio11_btn_dark);
            this.closeBtn.setBackgroundResource(R.drawable.meitu_camera__close_btn_dark);
            this.rotateBtn.setBackgroundResource(R.drawable.meitu_camera__rotate_btn_dark);
            this.moreBtn.setBackgroundResource(R.drawable.meitu_camera__more_btn_dark);
            this.musicBtn.setBackgroundResource(CameraSettings.arMusic.getBoolean().booleanValue() ? R.drawable.meitu_camera__setting_music43_btn_on : R.drawable.meitu_camera__setting_music43_btn_off);
            this.recordTimeText.setTextColor(Color.BLACK);
            this.recordTimeText.setBackgroundResource(R.drawable.meitu_camera__bg_tv_white_count_down);
            this.musicNameText.setTextColor(Color.BLACK);
        } else {
            this.ratioBtn.setBackgroundResource(R.drawable.meitu_camera__setting_ratio16_9_btn_released);
            this.closeBtn.setBackgroundResource(R.drawable.meitu_camera__close_btn_released);
            this.rotateBtn.setBackgroundResource(R.drawable.meitu_camera__rotate_btn_released);
            this.moreBtn.setBackgroundResource(R.drawable.meitu_camera__more_btn_released);
            this.musicBtn.setBackgroundResource(CameraSettings.arMusic.getBoolean() ? R.drawable.meitu_camera__setting_music_btn_on : R.drawable.meitu_camera__setting_music_btn_off);
            this.recordTimeText.setTextColor(Color.WHITE);
            this.recordTimeText.setBackgroundResource(R.drawable.meitu_camera__bg_tv_count_down);
            this.musicNameText.setTextColor(Color.WHITE);
        }

    }

    /**
     * False while the take bar cursor sits at 0; otherwise true only if the video directory
     * exists.
     */
    public boolean hasRecordedContent() {
        boolean hasContent = false;
        if (this.takeVideoBar.getCursorPos() == 0.0F) {
            return false;
        } else if (FileUtils.exists(StoragePaths.getVideoDir())) {
            hasContent = true;
        }

        return hasContent;
    }

    /**
     * Acts only on the overseas build. A non-empty path sizes the button from the thumbnail
     * dimensions with 22 px margins; an empty or null path makes it a square of the default size
     * without margins. Glide then loads the path, falling back to the default album icon.
     */
    public void showAlbumThumbnail(String pathName) {
        PugLog.recordLevel2("FragmentTopMenu", "showAlbum: " + pathName);
        if (AppTools.isOverseas()) {
            LinearLayout.LayoutParams lp;
            if (!TextUtils.isEmpty(pathName)) {
                int width = (int)this.getResources().getDimension(R.dimen.meitu_camera__album_top_menu_btn_width);
                int itemHeight = (int)this.getResources().getDimension(R.dimen.meitu_camera__album_top_menu_btn_height);
                lp = new LinearLayout.LayoutParams(width, itemHeight);
                // 17 is Gravity.CENTER.
                lp.gravity = 17;
                lp.setMargins(22, 22, 22, 22);
                this.albumButton.setLayoutParams(lp);
            } else {
                int width = (int)this.getResources().getDimension(R.dimen.meitu_camera__album_top_menu_btn_default_height);
                int height = (int)this.getResources().getDimension(R.dimen.meitu_camera__album_top_menu_btn_default_height);
                lp = new LinearLayout.LayoutParams(width, height);
                lp.gravity = 17;
                this.albumButton.setLayoutParams(lp);
            }

            GlideRequestsFactory.with(this)
            .load(pathName)
            .defaultImage(R.drawable.meitu_camera__setting_album_top_btn)
            .listener(new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // A loaded thumbnail plays a 250 ms pulse; returning false in both callbacks
                    // lets Glide still set the result on the button.
                    TopMenuFragment.this.playPulseAnimation(250L, TopMenuFragment.this.albumButton);
                    return false;
                }

                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }
            })
            .into(this.albumButton);

        }
    }

    /**
     * Posts the change to the UI thread; when called from onCreateView it lands after the view has
     * been returned.
     */
    public void postMusicVisible(boolean visible) {
        this.runOnUiThreadSafely(() -> {
            this.setMusicVisible(visible);
        });
    }

    /**
     * Respects showVolumeEntry, so a turned-off entry stays hidden even for a sticker with music.
     */
    private void setMusicVisible(boolean musicVisible) {
        if (this.musicBtn != null && this.showVolumeEntry) {
            if (musicVisible) {
                this.musicBtn.setVisibility(View.VISIBLE);
            } else {
                this.musicBtn.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Clears takingVideo so take taps work again, and resumes the take bar.
     */
    public void resetVideoBar() {
        this.takingVideo = false;
        if (this.takeVideoBar != null) {
            this.takeVideoBar.resumeTake();
        }

    }

    @Override
    public void onTakeStart() {
        if (this.takingVideo) {
            ;
        } else if (isFastClick()) {
            ;
        } else {
            if (this.activity != null) {
                this.activity.onTakeClicked();
            }

        }
    }

    @Override
    public void onTakeStop() {
    }

    @Override
    public void onSectionSelected(int state) {
        switch (state) {
            case 0:
                if (this.takeVideoBar != null && this.takeVideoBar.getCurrentVideoSectionCount() == 0 && this.activity != null && this.activity.getRecordState() != 0) {
                    this.activity.clearVideo();
                }

                if (this.activity != null) {
                    this.activity.setSectionSelected(false);
                }
                break;
            case 1:
                if (this.activity != null) {
                    this.activity.setSectionSelected(false);
                }
                break;
            case 2:
                if (this.activity != null) {
                    this.activity.setSectionSelected(true);
                }
        }

    }

    /**
     * Returns 0 before the take bar exists.
     */
    public long getRemainDuration2() {
        return this.takeVideoBar != null ? this.takeVideoBar.getRemainDuration() : 0L;
    }

    /**
     * Starts the music name marquee for duration.
     */
    public void showMusicName(long duration) {
        if (this.musicNameText != null) {
            this.musicNameText.setPlaying(true, duration);
        }

    }

    /**
     * Clears takingVideo, pauses the take bar and clears the activity's section mark.
     */
    public void discardVideoRecord() {
        this.takingVideo = false;
        if (this.takeVideoBar != null) {
            this.takeVideoBar.pauseTake();
        }

        if (this.activity != null) {
            this.activity.setSectionSelected(false);
        }

    }

    /**
     * Returns null before the take bar exists.
     */
    public List<Long> getSelectionList2() {
        return this.takeVideoBar != null ? this.takeVideoBar.getSelectionList() : null;
    }

    /**
     * The only event onCameraEvent acts on.
     */
    public boolean isPreviewStartEvent(CameraEvent event) {
        return event == CameraEvent.AFTER_START_PREVIEW;
    }

    @Override
    public void onSectionChanged(int state) {
    }

    public TakeVideoBar getTakeVideoBar() {
        return this.takeVideoBar;
    }

    @Override
    public void onConfirmDelete() {
    }

    @Override
    public void onCancelDelete() {
    }

    public RoundImageView getAlbumButton() {
        return this.albumButton;
    }

    /**
     * Starts or pauses the music name marquee.
     */
    public void setMusicNameMarquee(boolean enable) {
        if (this.musicNameText != null) {
            this.musicNameText.playOrPause(enable);
        }

    }

    /**
     * Clears takingVideo, cancels a pending delete in the take bar and clears the activity's
     * section mark.
     */
    public void stopVideoRecording() {
        this.takingVideo = false;
        if (this.takeVideoBar != null) {
            this.takeVideoBar.cancelDelete();
        }

        if (this.activity != null) {
            this.activity.setSectionSelected(false);
        }

    }

    /**
     * Shows elapsed time as duration / 1000 with one decimal, the same unit as
     * PhotoSizeConfig.reportIntervalMs / 1000. It redraws only when duration / 100 reaches a new
     * whole number or while lastVideoSecond is 0: 2350 gives 23.5, stored as 23, then 2.35,
     * printed as 2.3 by DOWN rounding. A positive duration under 100 shows as 0.1, the value is
     * capped at reportIntervalMs / 1000, and anything below 0.1 hides the label.
     */
    public void updateRecordTime() {
        final long curTime = this.takeVideoBar != null ? this.takeVideoBar.getCurrentVideoDuration() : 0L;
        float time = (float)curTime / 100.0F;
        if ((long)time != this.lastVideoSecond || this.lastVideoSecond == 0L) {
            this.lastVideoSecond = (long)time;
            time /= 10.0F;
            if (curTime > 0L && time < 0.1) {
                time = 0.1F;
            }

            float maxTime = PhotoSizeConfig.reportIntervalMs / 1000.0F;
            if (time > maxTime) {
                time = maxTime;
            }

            if (this.recordTimeText != null) {
                if (time >= 0.1F) {
                    if (this.recordTimeText.getVisibility() != View.VISIBLE) {
                        this.recordTimeText.setVisibility(View.VISIBLE);
                    }
                } else if (this.recordTimeText.getVisibility() != View.GONE) {
                    this.recordTimeText.setVisibility(View.GONE);
                }

                if (time < maxTime) {
                    this.recordTimeText.setText(String.format(BaseApplication.getApplication().getString(R.string.meitu_camera__record_time_tip), this.timeFormat.format((double)time)));
                } else {
                    this.recordTimeText.setText(String.format(BaseApplication.getApplication().getString(R.string.meitu_camera__record_time_tip), this.timeFormat.format((double)maxTime)));
                }
            }

        }
    }

    @Subscribe(
     threadMode = ThreadMode.MAIN
    )
    public void onEventMainThread(LabelEvent label) {
        this.showAlbumThumbnail(label.getText());
    }

    @Subscribe(
     threadMode = ThreadMode.MAIN
    )
    public void onEventMainThread(Toggle toggle) {
        if (this.canShowAlbumButton()) {
            if (PrefsHelper.getBoolean("guide_config", "album_tips_move_guide_autoshow", false)) {
                PrefsHelper.putBoolean("guide_config", "album_tips_move_guide_autoshow", false);
                this.maybeShowAlbumTips();
            } else if (toggle.isEnabled()) {
                this.maybeShowAlbumTips();
            }
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.clickHelper.register();
        if (savedInstanceState == null) {
            Bundle args = this.getArguments();
            if (args != null) {
                this.showSettingEntry = args.getBoolean("key_need_show_setting", true);
                this.showRatioEntry = args.getBoolean("key_need_show_ratio", true);
                this.showVolumeEntry = args.getBoolean("key_need_show_volume", true);
                this.cameraConfiguration = (CameraConfiguration)args.getParcelable("key_need_camera_fragment_option");
            }
        } else {
            this.showSettingEntry = savedInstanceState.getBoolean("key_need_show_setting");
            this.showRatioEntry = savedInstanceState.getBoolean("key_need_show_ratio");
            this.showVolumeEntry = savedInstanceState.getBoolean("key_need_show_volume");
            this.cameraConfiguration = (CameraConfiguration)savedInstanceState.getParcelable("key_need_camera_fragment_option");
        }

        this.timeFormat.setRoundingMode(RoundingMode.DOWN);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meitu_camera__fragment_top_menu, container, false);
        this.closeBtn = view.findViewById(R.id.close_btn);
        this.closeBtn.setOnClickListener(this);
        this.moreBtn = view.findViewById(R.id.more_btn);
        this.moreBtn.setOnClickListener(this);
        this.ratioBtn = (ImageView)view.findViewById(R.id.ratio_btn);
        this.ratioBtn.setOnClickListener(this);
        this.ratioBtn.setVisibility(this.showRatioEntry ? View.VISIBLE : View.GONE);
        this.albumButton = (RoundImageView)view.findViewById(R.id.album_top_menu_btn);
        this.albumButton.setOnClickListener(this);
        if (this.canShowAlbumButton()) {
            this.albumButton.setVisibility(View.VISIBLE);
        } else {
            this.albumButton.setVisibility(View.GONE);
        }

        this.musicNameText = (CameraAutoMarqueeTextView)view.findViewById(R.id.tv_music_selected);
        this.musicBtn = (ImageView)view.findViewById(R.id.music_btn);
        // A pending publish URL removes the music entry for the rest of the fragment's life by
        // clearing showVolumeEntry.
        if (PublishStore.INSTANCE.getPendingUrl() != null) {
            this.musicBtn.setVisibility(View.GONE);
            this.showVolumeEntry = false;
        } else {
            this.musicBtn.setOnClickListener(this);
            this.musicBtn.setVisibility(this.showVolumeEntry ? View.VISIBLE : View.GONE);
        }

        // The sticker applied at creation decides whether the music button shows.
        final CameraSticker mtImage = PictureData.getInstance().galtaRenApplied.value;
        if (mtImage != null) {
            final boolean hasMusic = mtImage.hasMusic();
            if (hasMusic) {
                this.postMusicVisible(true);
            } else {
                this.postMusicVisible(false);
            }
        } else {
            this.postMusicVisible(false);
        }

        // Only when no music sound setting is stored: it defaults from the ringer mode, off for
        // silent (0) and vibrate (1), on for normal (2); other modes leave it unset.
        PrefOption<Boolean> IS_OPEN_VOLUME = CameraSettings.arMusic;
        if (!IS_OPEN_VOLUME.existsInPrefs()) {
            AudioManager am = (AudioManager)this.getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int audioMode = am.getRingerMode();
                switch (audioMode) {
                    case 0:
                    case 1:
                        IS_OPEN_VOLUME.setValue(Boolean.FALSE, false);
                        break;
                    case 2:
                        IS_OPEN_VOLUME.setValue(Boolean.TRUE, false);
                }
            }
        }

        this.moreBtn.setVisibility(this.showSettingEntry ? View.VISIBLE : View.GONE);
        this.setMarqueeVisible(this.showSettingEntry);
        // The take bar is VISIBLE but transparent until setMode raises its alpha; its total time
        // matches the cap used in updateRecordTime.
        this.takeVideoBar = (TakeVideoBar)view.findViewById(R.id.take_video_bar);
        this.takeVideoBar.setITakeController(this);
        this.takeVideoBar.setTotalTime(PhotoSizeConfig.reportIntervalMs);
        this.takeVideoBar.setNeedToDrawLimitLine(false);
        this.takeVideoBar.setVisibility(View.VISIBLE);
        this.takeVideoBar.setAlpha(0.0F);
        this.recordTimeText = (TextView)view.findViewById(R.id.tv_record_time);
        this.rotateBtn = view.findViewById(R.id.rotate_btn);
        // The tag and content description start at the stored shutter mode, and onClick updates
        // both on each switch.
        this.rotateBtn.setTag(CameraSettings.shutterModeSetting.getInt());
        this.rotateBtn.setContentDescription("" + CameraSettings.shutterModeSetting.getInt());
        boolean deviceSupported = CameraInfoUtil.hasMultipleCameras(BaseApplication.getApplication());
        if (!deviceSupported) {
            this.rotateBtn.setVisibility(View.GONE);
        } else {
            this.rotateBtn.setVisibility(View.VISIBLE);
            this.rotateBtn.setOnClickListener(this);
        }

        // Views added here turn with device orientation; the switch-camera and album buttons join
        // only when they can show at this point.
        this.clickHelper.addRotatingView(this.closeBtn).addRotatingView(this.moreBtn).addRotatingView(this.ratioBtn).addRotatingView(this.musicBtn);
        if (deviceSupported) {
            this.clickHelper.addRotatingView(this.rotateBtn);
        }

        if (this.canShowAlbumButton()) {
            this.clickHelper.addRotatingView(this.albumButton);
        }

        // Styles are applied before the configuration overrides below, so those overrides win.
        this.updateButtonStyles();
        if (this.cameraConfiguration.isFeatureOn(CameraFeature.FACE_Q_TAKE_PHOTO)) {
            this.closeBtn.setBackgroundResource(R.drawable.meitu_camera__camera_meng_cancel);
            this.rotateBtn.setBackgroundResource(R.drawable.meitu_camera__camera_meng_switch);
            view.findViewById(R.id.music_btn).setVisibility(View.GONE);
        } else if (this.cameraConfiguration.isFeatureOn(CameraFeature.BEAUTY_FILE_PURPOSE)) {
            this.rotateBtn.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(this);
        if (this.isAdded() && this.getContext() instanceof ActivityCamera) {
            this.cameraProvider = new LazyValue<>(() -> {
                return this.getCameraController();
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.canShowAlbumButton()) {
            if (this.ratioBtn.getVisibility() == View.VISIBLE) {
                this.showAlbumThumbnail(MediaUtil.getCameraThumbPath(BaseApplication.getApplication()));
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
        this.cameraProvider = null;
        CameraEventDispatcher.getInstance().removeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.clickHelper.unregister();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("key_need_show_setting", this.showSettingEntry);
        outState.putBoolean("key_need_show_ratio", this.showRatioEntry);
        outState.putBoolean("key_need_show_volume", this.showVolumeEntry);
        outState.putParcelable("key_need_camera_fragment_option", this.cameraConfiguration);
    }

    static {
        // Fills the three icon maps once, when the class loads.
        flashIcons.clear();
        flashIcons.put("auto", R.drawable.meitu_camera__flash_auto);
        flashIcons.put("off", R.drawable.meitu_camera__flash_off);
        flashIcons.put("on", R.drawable.meitu_camera__flash_on);
        flashTorchIcons.clear();
        flashTorchIcons.put("auto", R.drawable.meitu_camera__flash_auto);
        flashTorchIcons.put("off", R.drawable.meitu_camera__flash_off);
        flashTorchIcons.put("on", R.drawable.meitu_camera__flash_torch);
        assistantLightIcons.clear();
        assistantLightIcons.put("off", R.drawable.meitu_camera__assistant_light_off);
        assistantLightIcons.put("on", R.drawable.meitu_camera__assistant_light_on);
    }
}
