/*
 * Runs the background-blur editing screen: it loads the photo into a preview, lets the user pick a
 * blur mode (human shape, ring or linear), a bokeh style and two slider strengths, and commits the
 * blurred result to the image procedure. The image arrives through setProcessedImage and the
 * preview size through onSizeInitialized; both post messages to BlurHandler, whose applyBitmap
 * runs the first blur only once bitmapLoaded and previewReady are both true. The radio group, the
 * effect buttons and the two SeekBars share effectId, blurMode, checkedButtonId and blurSettings,
 * and each change re-runs the blur on the effect. OK runs a final doBlur, commits the result, then
 * finishes through a handler message.
 */
package com.renvozo.meitupic.modularembellish;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ui.BitmapUtils;
import app.bridge.ModuleBridge;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.common.BeautifyMatrixHelper;
import com.renvozo.common.BitmapCache;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.cpeffect.widget.CompoundEffectPreview;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.util.divideUX.DefaultUIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.UIControllerUtils;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.meltenor.module.ModuleDownloadManager;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;
import com.renvozo.meitupic.modularembellish.zalvaria.ZalvaRiaRenderer;
import com.renvozo.meitupic.modularembellish.zalvaria.EffectZalvaRia;
import com.renvozo.meitupic.modularembellish.zalvaria.ModelDownloadDialog;
import com.renvozo.meitupic.modularembellish.zalvaria.BlurShapeDownloadController;
import com.renvozo.meitupic.modularembellish.zalvaria.BlurAlphaMap;
import com.renvozo.meitupic.modularembellish.zalvaria.ModelDownloadController;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.util.ButtonLayoutHelper;
import constants.FileConstants;
import display.DensityUtils;
import clickutil.RapidActionGuard;
import app.ui.handler.WeakActivityHandler;
import host.EffectHost;
import logging.Logger2;
import app.prefs.PreferenceUtils;
import app.stats.MergeStatItem;
import screen.ScreenConfig;
import storage.StorageUtil;
import app.material.feedback.TipBar;
import toast.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 背景虚化 主页面
 */
public class ActivityZalvaRia extends MTImageProcessActivity
        implements
        View.OnClickListener,
        CompoundEffectPreview.OnSizeReadyListener,
        CentralController,
        UIControllerManager,
        EffectHost {

    private static final String TAG = "ActivityZalvaRia";
    /**
     * Tag passed to WrappedUi when the blur-shape panel is wrapped in initControllers.
     */
    private static final String ACTIVITY_ID = "ActivityZalvaRia";

    /**
     * Preference keys that make the edit tip show only on the first ring or linear blur; onDestroy
     * writes them back to false, so the tip shows again the next time this screen opens.
     */
    private static final String FIRST_OPEN_RING_BLUR_TAG = "ring_blur_tried";
    private static final String FIRST_OPEN_LINEAR_BLUR_TAG = "linear_blur_tried";
    /**
     * Intent extra read in onCreate into returnedFromFocus; when true, savedState is used to
     * restore the previous mode, effect and range.
     */
    private static final String EXTRA_KEY_BACK_FROM_MYXJ_AND_SAVE = "KEY_BACK_FROM_MYXJ_FOCUS_SAVE";

    /**
     * Message codes dispatched by BlurHandler.handleActivityMessage on the UI thread.
     */
    private static final int MSG_KEY_FINISH = 1;
    private static final int MSG_KEY_APPLY_EFFECT = 2;
    private static final int MSG_KEY_APPLY_BITMAP = 3;
    private static final int MSG_KEY_APPLY_ORIGINAL_BITMAP = 4;
    private static final int MSG_KEY_UPDATE_PREVIEW_SIZE = 5;
    private static final int MSG_KEY_REFRESH_PREVIEW = 6;
    private static final int MSG_KEY_VALIDATE_UI = 7;
    private static final int MSG_KEY_NOTIFY_FINISH = 8;

    /**
     * Mode selector; its checked ID decides blurMode through bottomMenuListener.
     */
    private RadioGroup bottomMenuGroup;

    private View okButton;
    private View contrastButton;
    private TextView defocusSizeText;
    private TextView blurRangeText;

    private CompoundEffectPreview preview;
    /**
     * Small popup that shows the current SeekBar value above the thumb while the user drags either
     * bar.
     */
    private PopupWindow popupWindow;
    private TextView popupText; // popup window text
    /**
     * Stays null until initControllers runs, so every use checks for null first.
     */
    private TipBar tipPrompter;

    /**
     * Delegate for the UIControllerManager methods; null before initControllers, which the
     * delegating methods check.
     */
    private UIControllerManager uxHelper;
    private BlurShapeDownloadController shapeController;
    private ModelDownloadController modelDownloader;

    /**
     * Built in initProcessor, which onCreate calls before initViews because the EffectZalvaRia
     * constructor takes it.
     */
    private ZalvaRiaRenderer blurProcessor;
    private EffectZalvaRia effect;

    private SeekBar defocusSeekBar; // SeekBar (defocus/aperture size)
    private SeekBar blurRangeSeekBar; // SeekBar (blur range)

    /**
     * Stores one defocus ratio per effect ID: the defocus bar writes it with setAlpha(effectId,
     * progress / max) and effect switches read it back with getRatio(id).
     */
    private final BlurAlphaMap blurSettings = new BlurAlphaMap();

    /**
     * previewReady and bitmapLoaded must both be true before applyBitmap will run the first blur;
     * bitmapApplied makes that first blur happen once per preview size.
     */
    private boolean previewReady; // preview size is ready
    private boolean bitmapLoaded; // bitmap has been loaded
    private boolean bitmapApplied; // bitmap has been applied to effect
    private boolean returnedFromFocus; // true when started with KEY_BACK_FROM_MYXJ_FOCUS_SAVE
    /**
     * Shared by onContrastTouch and onScaleTouch: remembers whether the adjust panel was showing
     * on ACTION_DOWN so ACTION_UP restores it only in that case.
     */
    private boolean panelWasVisible; // was bottom panel visible before touch
    /**
     * Set on any touch-down on the preview outside smart mode; reported as the zoom-adjusted field
     * in buildAnalyticsParams.
     */
    private boolean scaleAdjusted; // scale adjusted flag (analytics tracking)

    /**
     * One of 1, 2, 4, 6, 7 or 12, each tied to one effect button by getButtonIdForEffect; 1 is the
     * classic style selected at start.
     */
    private int effectId = 1; // effect style ID for blur processor
    private int blurMode; // blur type (0=human shape, 1=ring, 2=linear)
    /**
     * Lets bottomMenuListener tell a real mode change from a repeated check, and lets it restore
     * the previous button when smart mode cannot start.
     */
    private int checkedButtonId; // View ID of currently selected bottom menu button

    /**
     * Range progress kept per mode so switching between ring and linear restores each mode's own
     * value; written in blurRangeSeekListener.onStopTrackingTouch.
     */
    private int ringProgress = 50; // saved ring blur range progress
    private int linearProgress = 50; // saved linear blur range progress

    /**
     * Latest image from setProcessedImage; applied on MSG_KEY_APPLY_BITMAP and
     * MSG_KEY_UPDATE_PREVIEW_SIZE, and recycled in onDestroy.
     */
    private Bitmap pendingBitmap = null; // processed image from procedure
    private final Handler uiHandler = new BlurHandler(this);
    /**
     * Snapshot taken from BeautifyMatrixHelper in onCreate; initViews reads sourceType as
     * blurMode, positionId as effectId and creativeId as range progress, matching the order they
     * are stored in the more-button handler.
     */
    private BeautifyMatrixHelper.MatrixInfo savedState = null;

    /**
     * 底部功能菜单的切换监听
     */
    private final RadioGroup.OnCheckedChangeListener bottomMenuListener =
            new RadioGroup.OnCheckedChangeListener() {
                // Runs for user taps and for programmatic check() calls, including those in
                // initViews, selectBlurType and this listener's own rollback.
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.button_blur_ring) {
                        // isPressed is true only for a real tap, so programmatic checks do not log
                        // a click event.
                        if (group.findViewById(checkedId).isPressed()) {
                            EventReporter.onEvent("mh_blurbuttonclick", "点击", "圆形");
                        }

                        // 从其他模式切换到圆形模式，需设置相应的 blur range 值
                        if (checkedButtonId != R.id.button_blur_ring) {
                            // Converts the stored ring progress into a radius; e.g. max 100 and
                            // ringProgress 50 give t = 0.5 and a size of 0.5 * strength *
                            // defaultSize + boundRadius.
                            float t = (float) ringProgress / blurRangeSeekBar.getMax();
                            float adjustment = t * effect.getStrength() * effect.getDefaultSize() + effect.getBoundRadius();
                            effect.adjustSize(adjustment, blurRangeSeekBar.getMax() / 2);
                            // setProgress fires blurRangeSeekListener.onProgressChanged with
                            // fromUser false when the value changes, which calls adjustSize again
                            // with the real progress.
                            blurRangeSeekBar.setProgress(ringProgress);
                            switchBlurMode(1);
                        }

                        // Assigned only after the comparison above, so the comparison still sees
                        // the previously selected mode.
                        checkedButtonId = checkedId;
                        preview.setNeedTouchEditHelper(true);
                        setBlurRangeVisible(true);
                        setDefocusVisible(true);
                    } else if (checkedId == R.id.button_blur_linear) {
                        if (group.findViewById(checkedId).isPressed()) {
                            EventReporter.onEvent("mh_blurbuttonclick", "点击", "直线");
                        }

                        // 从其他模式切换到直线模式，需设置相应的 blur range 值
                        if (checkedButtonId != R.id.button_blur_linear) {
                            float t = (float) linearProgress / blurRangeSeekBar.getMax();
                            float adjustment = t * effect.getStrength() * effect.getDefaultSize() + effect.getBoundRadius();
                            effect.adjustSize(adjustment, blurRangeSeekBar.getMax() / 2);
                            blurRangeSeekBar.setProgress(linearProgress);
                            switchBlurMode(2);
                        }

                        checkedButtonId = checkedId;
                        preview.setNeedTouchEditHelper(true);
                        setBlurRangeVisible(true);
                        setDefocusVisible(true);
                    } else if (checkedId == R.id.button_blur_human_shape) {
                        if (group.findViewById(checkedId).isPressed()) {
                            EventReporter.onEvent("mh_blurbuttonclick", "点击", "智能");
                        }
                        // Smart mode needs the body module on the device; without it the selection
                        // is rolled back and a download dialog is shown.
                        if (ModuleDownloadManager.getInstance().isDownloaded(new ModuleEnum[]{ModuleEnum.MODULE_BODY})) {
                            Logger2.log(TAG, "onCheckedChanged--> human shape");
                            switchBlurMode(0);
                            checkedButtonId = checkedId;
                            preview.setNeedTouchEditHelper(false);
                            setBlurRangeVisible(false);
                            setDefocusVisible(true);
                        } else {
                            // Rolls the group back to the previous button; this check fires the
                            // listener again with an ID equal to checkedButtonId, so it only
                            // resets visibility and does not switch mode.
                            checkedId = checkedButtonId;
                            group.check(checkedId);
                            preview.setNeedTouchEditHelper(true);
                            setBlurRangeVisible(true);
                            setDefocusVisible(true);
                            // The selection stays on the previous mode during and after the
                            // download; a later tap on the smart button runs the module check
                            // again.
                            modelDownloader.showDownloadDialog(
                                    R.string.meitu_blur__empitiness_effect_update,
                                    R.string.meitu_blur__empitiness_effect_update_content,
                                    new ModuleEnum[]{ModuleEnum.MODULE_BODY},
                                    new ModelDownloadDialog.DownloadDialogListener() {
                                        @Override
                                        public void onDownloadClicked() {
                                        }

                                        @Override
                                        public void onDownloadComplete(boolean res) {
                                            Logger2.log(TAG, "onDownloadSuccess");
                                            // A result of false leaves the dialog open; failure
                                            // and cancel always dismiss it.
                                            if (res) {
                                                modelDownloader.dismissDownloadDialog();
                                            }
                                        }

                                        @Override
                                        public void onDownloadFailed() {
                                            Logger2.log(TAG, "onDownloadFailed");
                                            ToastUtil.showResToast(R.string.download_fail);
                                            modelDownloader.dismissDownloadDialog();
                                        }

                                        @Override
                                        public void onCanceled() {
                                            Logger2.log(TAG, "onCancelDownload");
                                            modelDownloader.dismissDownloadDialog();
                                        }
                                    });
                        }
                    }
                }
            };

    /**
     * 底部光斑效果菜单点击
     */
    private final View.OnClickListener effectClickListener = new View.OnClickListener() {
        // Button ID chosen last; tapping the same button again toggles the adjust panel instead of
        // re-running the blur.
        private int checkedIndex = R.id.btn_classic;

        // Clears the selected state of all six effect buttons, then selects only the given one.
        void highlightButton(int checkedResId) {
            View btnClassic = findViewById(R.id.btn_classic);
            View btnPulse = findViewById(R.id.btn_pulse);
            View btnSpin = findViewById(R.id.btn_spin);
            View btnSpotLight = findViewById(R.id.btn_spot_light);
            View btnHeart = findViewById(R.id.btn_heart);
            View btnStar = findViewById(R.id.btn_star);

            btnClassic.setSelected(false);
            btnPulse.setSelected(false);
            btnSpin.setSelected(false);
            btnSpotLight.setSelected(false);
            btnHeart.setSelected(false);
            btnStar.setSelected(false);

            findViewById(checkedResId).setSelected(true);
        }

        @Override
        public void onClick(View v) {
            // Drops any selection held by the shape download panel before a built-in effect is
            // applied.
            shapeController.clearSelection();

            int alpha;
            int progress;
            boolean updated;
            int id = v.getId();
            if (id == R.id.btn_classic) {
                // The classic branch also re-applies when effectId is not 1, since a restore from
                // savedState can change effectId while checkedIndex still points at the classic
                // button.
                if (checkedIndex != v.getId() || effectId != 1) {
                    progress = defocusSeekBar.getProgress();
                    // Loads the slider value saved for this effect; e.g. max 100 and stored ratio
                    // 0.3 give 30, and updated is false when the bar already shows 30.
                    alpha = (int) (defocusSeekBar.getMax() * blurSettings.getRatio(1));
                    updated = alpha != progress;
                    // Programmatic setProgress reaches defocusSeekListener with fromUser false,
                    // which only updates the contrast button.
                    defocusSeekBar.setProgress(alpha);
                    applyEffectStyle(1, updated);

                    highlightButton(v.getId());
                    updateControlVisibility();
                } else {
                    toggleAdjustPanel();
                }

                // Recorded after the branch so the next tap on the same button reaches
                // toggleAdjustPanel.
                checkedIndex = v.getId();
                effectId = 1;
            } else if (id == R.id.btn_pulse) {
                if (checkedIndex != v.getId()) {
                    progress = defocusSeekBar.getProgress();
                    alpha = (int) (defocusSeekBar.getMax() * blurSettings.getRatio(4));
                    updated = alpha != progress;
                    defocusSeekBar.setProgress(alpha);
                    applyEffectStyle(4, updated);

                    highlightButton(v.getId());
                    updateControlVisibility();
                } else {
                    toggleAdjustPanel();
                }

                checkedIndex = v.getId();
                effectId = 4;
            } else if (id == R.id.btn_spin) {
                if (checkedIndex != v.getId()) {
                    progress = defocusSeekBar.getProgress();
                    alpha = (int) (defocusSeekBar.getMax() * blurSettings.getRatio(6));
                    updated = alpha != progress;
                    defocusSeekBar.setProgress(alpha);
                    applyEffectStyle(6, updated);

                    highlightButton(v.getId());
                    updateControlVisibility();
                } else {
                    toggleAdjustPanel();
                }

                checkedIndex = v.getId();
                effectId = 6;
            } else if (id == R.id.btn_spot_light) {
                if (checkedIndex != v.getId()) {
                    progress = defocusSeekBar.getProgress();
                    alpha = (int) (defocusSeekBar.getMax() * blurSettings.getRatio(2));
                    updated = alpha != progress;
                    defocusSeekBar.setProgress(alpha);
                    applyEffectStyle(2, updated);

                    highlightButton(v.getId());
                    updateControlVisibility();
                } else {
                    toggleAdjustPanel();
                }

                checkedIndex = v.getId();
                effectId = 2;
            } else if (id == R.id.btn_heart) {
                if (checkedIndex != v.getId()) {
                    progress = defocusSeekBar.getProgress();
                    alpha = (int) (defocusSeekBar.getMax() * blurSettings.getRatio(7));
                    updated = alpha != progress;
                    defocusSeekBar.setProgress(alpha);
                    applyEffectStyle(7, updated);

                    highlightButton(v.getId());
                    updateControlVisibility();
                } else {
                    toggleAdjustPanel();
                }

                checkedIndex = v.getId();
                effectId = 7;
            } else if (id == R.id.btn_star) {
                if (checkedIndex != v.getId()) {
                    progress = defocusSeekBar.getProgress();
                    alpha = (int) (defocusSeekBar.getMax() * blurSettings.getRatio(12));
                    updated = alpha != progress;
                    defocusSeekBar.setProgress(alpha);
                    applyEffectStyle(12, updated);

                    highlightButton(v.getId());
                    updateControlVisibility();
                } else {
                    toggleAdjustPanel();
                }

                checkedIndex = v.getId();
                effectId = 12;
            } else if (id == R.id.rl_more) {
                EventReporter.onEvent("beautycam_blur_click");
                new MtprogressDialog(ActivityZalvaRia.this, false) {
                    @Override
                    public void runTask() {
                        String savePath = ModuleBridge.getSavePath(0);
                        if (savePath != null) {
                            savePath = savePath.replace("&", "_");
                        }
                        if (saveProcessedImage(savePath)) {
                            BeautifyMatrixHelper.setMatrixInfo(null);
                            BeautifyMatrixHelper.openBeautify(ActivityZalvaRia.this, savePath);
                            BeautifyMatrixHelper.setMatrixInfo(new BeautifyMatrixHelper.MatrixInfo(blurMode, effectId,
                                    blurRangeSeekBar.getProgress()));
                        }
                    }
                }.show();
            }
        }
    };

    //光斑模式下的SeekBar
    private final SeekBar.OnSeekBarChangeListener defocusSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // Runs when the blur triggered on release finishes: redraws, removes the touch blocker
        // installed at release and re-checks the contrast button from the stored ratio (-1).
        private void resetAfterAdjust(SeekBar seekBar) {
            preview.invalidate();
            seekBar.setOnTouchListener(null);
            updateContrastVisibility(-1);
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public void onStopTrackingTouch(final SeekBar seekBar) {
            if (effect != null) {
                effect.updateMask();
            }

            if (preview != null) {
                HashMap<String, String> map = new HashMap<>();
                map.put("调整", getModeName() + "-光斑");
                map.put("效果ID", String.valueOf(effectId));
                EventReporter.onEvent("mh_bluradjust", map);
                // While the blur runs, the bar's touches are swallowed by contrastTouchListener so
                // the user cannot drag again; resetAfterAdjust removes the blocker.
                seekBar.setOnTouchListener(contrastTouchListener);
                effect.doBlur(true, true, () -> resetAfterAdjust(seekBar));
                popupWindow.dismiss();
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            if (!isFinishing()) {
                // User drags update the popup and store the ratio for the current effect, e.g.
                // progress 40 of 100 stores 0.4; programmatic changes only refresh the contrast
                // button.
                if (b) {
                    BeautySeekBarUtils.showProgressPopupValue(popupWindow, popupText, seekBar);
                    popupText.setText(String.valueOf(progress));
                    blurSettings.setAlpha(effectId, progress * 1.0F / seekBar.getMax());
                } else {
                    updateContrastVisibility(progress);
                }
            }
        }
    };

    /**
     * Suspends preview drawing (except when returnedFromFocus) and resumes it 700 ms later through
     * MSG_KEY_REFRESH_PREVIEW; removing that message cancels the resume.
     */
    private void postDelayedPreviewRefresh() {
        if (effect != null && !returnedFromFocus) {
            effect.setPreviewSuspended(true);
        }
        Message msg = Message.obtain();
        msg.what = MSG_KEY_REFRESH_PREVIEW;
        uiHandler.sendMessageDelayed(msg, 700L);
    }

    //过渡范围的SeekBar
    private final SeekBar.OnSeekBarChangeListener blurRangeSeekListener = new SeekBar.OnSeekBarChangeListener() {

        // Runs when the range blur finishes: redraws and removes the temporary touch blocker.
        private void resetAfterAdjust(SeekBar seekBar) {
            preview.invalidate();
            seekBar.setOnTouchListener(null);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            effect.setPreviewSuspended(true);
            // Cancels a pending delayed refresh so the preview stays suspended for the whole drag.
            uiHandler.removeMessages(MSG_KEY_REFRESH_PREVIEW);
            effect.setTouchActive(true);
            preview.invalidate();
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public void onStopTrackingTouch(final SeekBar seekBar) {
            if (effect != null) {
                effect.updateMask();
            }

            if (preview != null) {
                final HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("调整", getModeName() + "-过渡");
                hashMap.put("效果ID", String.valueOf(effectId));
                EventReporter.onEvent("mh_bluradjust", hashMap);
                seekBar.setOnTouchListener(contrastTouchListener);
                popupWindow.dismiss();
                effect.doBlur(false, true, () -> resetAfterAdjust(seekBar));
                // Resumes the preview and clears the touch flag right after starting the blur,
                // instead of waiting for its callback.
                effect.setPreviewSuspended(false);
                effect.setTouchActive(false);
                preview.invalidate();
                // Saves the released value under the current mode so the next switch back to ring
                // or linear restores it.
                if (checkedButtonId == R.id.button_blur_ring) {
                    ringProgress = seekBar.getProgress();
                } else if (checkedButtonId == R.id.button_blur_linear) {
                    linearProgress = seekBar.getProgress();
                }
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int value, boolean b) {
            if (!isFinishing() && b) {
                BeautySeekBarUtils.showProgressPopupValue(popupWindow, popupText, seekBar);
                popupText.setText(String.valueOf(value));
            }
            // Runs for programmatic changes too and uses effect without a null check, so effect
            // must exist before any setProgress on this bar; initViews creates it first. E.g.
            // value 25 of 100 gives 0.25 * strength * defaultSize + boundRadius.
            float adjustment = value / (float) seekBar.getMax()
                    * effect.getStrength() * effect.getDefaultSize()
                    + effect.getBoundRadius();
            effect.adjustSize(adjustment, value);
            preview.invalidate();
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        preview = (CompoundEffectPreview) findViewById(R.id.img_photo);
        preview.setScaleGestureListener(new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                return super.onScale(detector);
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                Logger2.log(TAG, "onScaleBegin");
                // Pinching in mode 0 shows a tip instead of scaling the blur area.
                if (blurMode == 0 && tipPrompter != null) {
                    tipPrompter.show(R.string.meitu_blur__smart_mode_not_support_pinch_mode_tips);
                }
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                Logger2.log(TAG, "onScaleEnd");
            }
        });
        // onScaleTouch returns false, so the preview still handles the touch itself.
        preview.setExtraOnTouchListener((v, event) -> onScaleTouch(v, event));

        // The procedure comes from BitmapCache.weakProcedureCache, keyed by the same intent extra
        // that undoPreviousProcess reads.
        effect = new EffectZalvaRia(this, preview, blurProcessor, blurSettings,
                BitmapCache.weakProcedureCache.get(getIntent().getStringExtra("extra_process_source_procedure_id")), true);
        preview.addEffect(effect);
        preview.addSizeListener(this);

        final View btnContrast = findViewById(R.id.btn_contrast);
        btnContrast.setOnTouchListener((v, event) -> onContrastTouch(v, event));
        this.contrastButton = btnContrast;
        // Stays hidden until onFirstBlurDone decides whether it is shown.
        btnContrast.setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        okButton = findViewById(R.id.btn_ok);
        // Enabled once the first blur finishes, or on MSG_KEY_VALIDATE_UI after an effect switch.
        okButton.setEnabled(false);
        okButton.setOnClickListener(this);

        View pv = View.inflate(this, R.layout.seekbar_tip_content, null);
        popupText = (TextView) pv.findViewById(R.id.pop_text);
        popupWindow = new SecurePopupWindow(pv,
                BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);

        bottomMenuGroup = (RadioGroup) findViewById(R.id.around_blur_bottom_menu_2);
        // The default check happens before the listener is registered, so it does not trigger a
        // mode switch or a blur.
        bottomMenuGroup.check(R.id.button_blur_ring);
        blurMode = 1;
        checkedButtonId = R.id.button_blur_ring;
        preview.setNeedTouchEditHelper(true);
        bottomMenuGroup.setOnCheckedChangeListener(bottomMenuListener);

        findViewById(R.id.btn_classic).setSelected(true);
        findViewById(R.id.btn_classic).setOnClickListener(effectClickListener);
        findViewById(R.id.btn_spin).setOnClickListener(effectClickListener);
        findViewById(R.id.btn_pulse).setOnClickListener(effectClickListener);
        findViewById(R.id.btn_spot_light).setOnClickListener(effectClickListener);
        findViewById(R.id.btn_heart).setOnClickListener(effectClickListener);
        findViewById(R.id.btn_star).setOnClickListener(effectClickListener);

        findViewById(R.id.rl_more).setOnClickListener(this);
        findViewById(R.id.btn_more).setOnClickListener(this);
        defocusSizeText = (TextView) findViewById(R.id.tv_defocus_size);
        defocusSeekBar = (SeekBar) findViewById(R.id.seek_bar_defocus_size);
        // Set before the listener is attached, so this initial value fires no callback.
        defocusSeekBar.setProgress(defocusSeekBar.getMax() / 2);
        defocusSeekBar.setOnSeekBarChangeListener(defocusSeekListener);
        // Both bars stay disabled until applyBitmap runs the first blur.
        defocusSeekBar.setEnabled(false);

        blurRangeText = (TextView) findViewById(R.id.tv_blur_range);
        blurRangeSeekBar = (SeekBar) findViewById(R.id.seek_bar_blur_range);
        // Here the listener is attached first, so the following setProgress reaches
        // onProgressChanged and sets the effect size from the half-way value whenever it changes
        // the progress.
        blurRangeSeekBar.setOnSeekBarChangeListener(blurRangeSeekListener);
        blurRangeSeekBar.setProgress(blurRangeSeekBar.getMax() / 2);
        blurRangeSeekBar.setEnabled(false);

        // Restores the state saved before the more-button flow; defocus starts at 0 for the
        // restored effect.
        if (returnedFromFocus && savedState != null) {
            effectId = savedState.positionId;
            blurMode = savedState.sourceType;

            // 设置相应 Blur range 和虚化度的值
            defocusSeekBar.setProgress(0);
            blurSettings.setAlpha(effectId, 0);
            effect.setMode(effectId);

            // 切换至相应的 TAB
            if (blurMode == 0) {
                // The listener is registered now, so these checks switch the mode and blur through
                // bottomMenuListener; ring needs no check because it is already selected.
                bottomMenuGroup.check(R.id.button_blur_human_shape);
            } else if (blurMode == 2) {
                bottomMenuGroup.check(R.id.button_blur_linear);
            }

            // 设置相应 Blur range 的值
            blurRangeSeekBar.setProgress(savedState.creativeId);

            // 取消相应的默认选中状态
            View viewClassic = findViewById(R.id.btn_classic);
            viewClassic.setSelected(false);

            // Only the button is highlighted; effectClickListener's checkedIndex still points at
            // the classic button.
            if (effectId == 2) {
                View viewSpot = findViewById(R.id.btn_spot_light);
                viewSpot.setSelected(true);
            } else if (effectId == 4) {
                View viewPulse = findViewById(R.id.btn_pulse);
                viewPulse.setSelected(true);
            } else if (effectId == 6) {
                View viewSpin = findViewById(R.id.btn_spin);
                viewSpin.setSelected(true);
            } else if (effectId == 7) {
                View viewHeart = findViewById(R.id.btn_heart);
                viewHeart.setSelected(true);
            } else if (effectId == 12) {
                View viewStar = findViewById(R.id.btn_star);
                viewStar.setSelected(true);
            } else {
                View viewClassic2 = findViewById(R.id.btn_classic);
                viewClassic2.setSelected(true);
            }
        }

        // applyBitmap with forcePreviewNew false only swaps the bitmap once the preview size is
        // known.
        if (BitmapUtils.isValid(BitmapCache.getImage())) {
            Message msg = Message.obtain();
            msg.what = MSG_KEY_APPLY_ORIGINAL_BITMAP;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Reached through setUiEnabled, which posts it to the UI thread.
     */
    private void setProcessingState(boolean val) {
        showProgress(val);
    }

    private void notifyTimeUpdate(long val) {
        showProgressWithDelay(val);
    }

    /**
     * Stores the mode, passes it to the effect and re-runs the blur; the callback schedules the
     * delayed preview refresh and the first-time linear tip.
     */
    private void switchBlurMode(int type) {
        blurMode = type;
        effect.setBlurType(type);
        effect.applyBlur(false, true, () -> onLinearBlurApplied(type));
    }

    private void onLinearBlurApplied(int type) {
        postDelayedPreviewRefresh();
        preview.invalidate();

        // Called for every mode switch, but the tip and preference write happen only for type 2
        // while the flag is unset.
        if (!PreferenceUtils.getBooleanDefault(BaseApplication.getApplication(), FIRST_OPEN_LINEAR_BLUR_TAG) && type == 2) {
            if (tipPrompter != null) {
                tipPrompter.show(R.string.meitu_blur__edit_tips);
            }
            PreferenceUtils.putBoolean(BaseApplication.getApplication(), FIRST_OPEN_LINEAR_BLUR_TAG, true);
        }
    }

    /**
     * Must run before initViews, which passes blurProcessor into the effect.
     */
    private void initProcessor() {
        blurProcessor = new ZalvaRiaRenderer(FileConstants.MODEL_BLUR_RING_GLSL_CACHE_DIR);
        blurProcessor.setProcedure(processProcedure);
    }

    /**
     * Runs after initViews because selectBlurType relies on bottomMenuGroup and its listener; a
     * non-empty materialIds preselects an effect button through shapeController, and a typeId
     * other than -1 selects a blur mode.
     */
    private void initControllers() {
        uxHelper = new DefaultUIControllerManager(this);
        tipPrompter = new TipBar(this, this, R.id.state_prompt);

        // 控制器1：BlurShapeDownloadController
        shapeController = new BlurShapeDownloadController(this,
                new WrappedUi(ACTIVITY_ID).wrapUi(findViewById(R.id.fl_blur_shape), true));

        // 控制器2：ModelDownloadController
        modelDownloader = new ModelDownloadController(this);

        long[] ids = materialIds;
        if (ids != null && ids.length > 0) {
            shapeController.handleClick(getButtonIdForEffect(ids[0]), false);
        }

        int dsi = this.typeId;
        if (dsi != -1) {
            selectBlurType(dsi);
        }
    }

    @Override
    public void selectBlurType(long creativeID) {
        int buttonId = checkedButtonId;
        if (creativeID == 0) {
            buttonId = R.id.button_blur_human_shape;
        } else if (creativeID == 1) {
            buttonId = R.id.button_blur_ring;
        } else if (creativeID == 2) {
            buttonId = R.id.button_blur_linear;
        }

        if (bottomMenuGroup != null) {
            bottomMenuGroup.check(buttonId);
        }
    }

    @Override
    protected boolean shouldSkipPreview() {
        if (FileConstants.useGeneratedPreview) {
            int[] resultWidAndHei = BitmapUtil.getScaleInfo(processProcedure.getOriginalImage(),
                    DensityUtils.getScreenWidth(), DensityUtils.getScreenHeight());
            processProcedure.generatePreview(resultWidAndHei[0], resultWidAndHei[1]);
            return true;
        }
        return false;
    }

    /**
     * Inverse of the effect-ID mapping used by the buttons; unknown IDs fall back to the classic
     * button.
     */
    private int getButtonIdForEffect(long id) {
        if (id == 1) {
            return R.id.btn_classic;
        } else if (id == 2) {
            return R.id.btn_spot_light;
        } else if (id == 4) {
            return R.id.btn_pulse;
        } else if (id == 6) {
            return R.id.btn_spin;
        } else if (id == 7) {
            return R.id.btn_heart;
        } else if (id == 12) {
            return R.id.btn_star;
        }
        return R.id.btn_classic;
    }

    /**
     * Labels the current mode for analytics; returns null for any mode other than 0, 1 or 2.
     */
    public String getModeName() {
        if (blurMode == 1) {
            return "圆形";
        } else if (blurMode == 2) {
            return "直线";
        } else if (blurMode == 0) {
            return "智能";
        }
        return null;
    }

    @Override
    public void onDestroy() {
        effect.release();
        effect.recycleMask();

        if (pendingBitmap != null && !pendingBitmap.isRecycled()) {
            pendingBitmap.recycle();
            pendingBitmap = null;
        }

        BitmapCache.setImage(null);
        super.onDestroy();

        if (blurProcessor != null) {
            blurProcessor.release();
            blurProcessor = null;
        }

        if (shapeController != null) {
            shapeController.destroy();
        }

        if (tipPrompter != null) {
            tipPrompter.destroy();
        }

        PreferenceUtils.putBoolean(BaseApplication.getApplication(), FIRST_OPEN_RING_BLUR_TAG, false);
        PreferenceUtils.putBoolean(BaseApplication.getApplication(), FIRST_OPEN_LINEAR_BLUR_TAG, false);
    }

    private void updateContrastVisibility(int progress) {
        // Only acts when returnedFromFocus; -1 reads the stored ratio of the current effect, so
        // ratio 0 hides the button and progress 35 shows it.
        if (!returnedFromFocus) {
            return;
        }

        // -1 means: use the stored ratio of the current effect
        float value = progress == -1 ? blurSettings.getRatio(effectId) : progress;

        if (value > 0.0F) {
            contrastButton.setEnabled(true);
            contrastButton.setVisibility(View.VISIBLE);
        } else {
            contrastButton.setEnabled(false);
            contrastButton.setVisibility(View.INVISIBLE);
        }
    }

    private void applyBitmap(Bitmap bitmap, boolean forcePreviewNew) {
        // Two paths: a valid bitmap with forcePreviewNew false and a ready preview only swaps the
        // image; otherwise the first full apply runs.
        if (BitmapUtils.isValid(bitmap) && !forcePreviewNew && previewReady) {
            effect.onBitmapChanged(bitmap);
            return;
        }
        // Reads as (forcePreviewNew && bitmapApplied) || !bitmapLoaded || !previewReady, so the
        // full apply is skipped once done for this size or while image or preview is missing.
        if (forcePreviewNew && bitmapApplied || !bitmapLoaded || !previewReady) {
            // 已经应用过，或者图片/预览还没准备好时不处理
            return;
        }

        effect.onBitmapChanged(bitmap);
        bitmapApplied = true;
        // Runs the first blur for the current mode and only then enables the two bars.
        applyEffect(blurMode);
        defocusSeekBar.setEnabled(true);
        blurRangeSeekBar.setEnabled(true);
    }

    private void applyEffect(int type) {
        long t = System.currentTimeMillis();

        if (effect != null) {
            if (!returnedFromFocus) {
                effect.setPreviewSuspended(true);
            } else {
                effect.setPreviewSuspended(false);
            }

            effect.setBlurType(type);

            // E.g. a 1080x1440 result gives 1080 / 7 = 154 as the minimum radius; a result of 0
            // falls back to effect.getMinRadius().
            final int minBoundByBitmap = EffectZalvaRia.getMinSide(effect.getResultBitmap()) / 7;
            final int minRadius = (minBoundByBitmap <= 0) ? effect.getMinRadius() : minBoundByBitmap;
            final float ratio = blurRangeSeekBar.getProgress() / (float) blurRangeSeekBar.getMax();
            final float faceSize = effect.getFaceSize();
            // Radius is at least the detected face size; the range uses the same formula as the
            // range bar's listener, so preview and slider agree.
            effect.setParams(
                    Math.max(faceSize, minRadius),
                    ratio * effect.getStrength() * effect.getDefaultSize() + effect.getBoundRadius(),
                    0F);

            // The start time is passed to the callback, which logs how long the first blur took.
            effect.applyBlur(false, false, () -> onFirstBlurDone(type, t));
        }
    }

    /**
     * Resumes the preview after the usual delay, enables OK, and shows the contrast button only
     * for a fresh edit; the ring tip shows once.
     */
    private void onFirstBlurDone(int type, long t) {
        postDelayedPreviewRefresh();
        preview.invalidate();
        okButton.setEnabled(true);

        // 返回编辑时不显示对比按钮
        if (returnedFromFocus) {
            contrastButton.setEnabled(false);
            contrastButton.setVisibility(View.INVISIBLE);
        } else {
            contrastButton.setEnabled(true);
            contrastButton.setVisibility(View.VISIBLE);
        }

        if (!PreferenceUtils.getBooleanDefault(BaseApplication.getApplication(), FIRST_OPEN_RING_BLUR_TAG) && type == 1) {
            if (tipPrompter != null && !returnedFromFocus) tipPrompter.show(R.string.meitu_blur__edit_tips);
            PreferenceUtils.putBoolean(BaseApplication.getApplication(), FIRST_OPEN_RING_BLUR_TAG, true);
        }

        long elapsedTime = System.currentTimeMillis() - t;
        Logger2.log(TAG, "first blur duration: " + elapsedTime + "ms");
    }

    /**
     * Installed on a SeekBar while its blur runs; swallows every touch without acting on it.
     */
    private final View.OnTouchListener contrastTouchListener = (v, event) -> consumeTouch(v, event);

    /**
     * Hold-to-compare: ACTION_DOWN sets the effect's touch flag and hides the panel; ACTION_UP
     * clears it and re-shows the panel only if it was visible before. Always consumes the event.
     */
    private boolean onContrastTouch(View v, MotionEvent event) {
        v.performClick();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                effect.setTouchActive(true);
                preview.invalidate();
                panelWasVisible = defocusSeekBar.getVisibility() == View.VISIBLE;
                hideAdjustControls();
                break;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                effect.setTouchActive(false);
                preview.invalidate();
                if (panelWasVisible) {
                    panelWasVisible = false;
                    updateControlVisibility();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private boolean onScaleTouch(View v, MotionEvent ev) {
        // getActionMasked makes second-finger events arrive as pointer actions, which the default
        // branch ignores.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                panelWasVisible = defocusSeekBar.getVisibility() == View.VISIBLE;
                hideAdjustControls();
                if (blurMode != 0) {
                    scaleAdjusted = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (panelWasVisible) {
                    updateControlVisibility();
                    panelWasVisible = false;
                }
                break;
            default:
                break;
        }
        // Returning false lets the preview process the same touch for dragging and pinching.
        return false;
    }

    private static boolean consumeTouch(View v, MotionEvent event) {
        v.performClick();
        return true;
    }

    @Override
    public void onSizeInitialized(CompoundEffectPreview preview) {
        previewReady = true;
        Message msg = Message.obtain();
        msg.what = MSG_KEY_APPLY_ORIGINAL_BITMAP;
        uiHandler.sendMessage(msg);
    }

    @Override
    public void onSizeUpdated(CompoundEffectPreview preview) {
        Message msg = Message.obtain();
        msg.what = MSG_KEY_UPDATE_PREVIEW_SIZE;
        uiHandler.sendMessage(msg);
    }

    @Override
    protected void setProcessedImage(Bitmap bitmap) {
        // Ignored when there is no procedure; otherwise stores the image and posts
        // MSG_KEY_APPLY_BITMAP, which applies it once the preview size is ready.
        super.setProcessedImage(bitmap);
        if (processProcedure == null) {
            return;
        }
        pendingBitmap = bitmap;
        bitmapLoaded = true;
        requestRefresh();
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Cancel undoes the earlier step only when returnedFromFocus, then closes without
        // committing.
        if (id == R.id.btn_cancel) {
            EventReporter.onEvent("mh_blurno", buildAnalyticsParams());
            undoPreviousProcess();
            finish();
        } else if (id == R.id.btn_ok) {
            if (okButton.isEnabled()) {
                // Disabled before the tap-rate check; a tap within 800 ms of the previous one
                // re-enables the button and stops before submitBlur.
                okButton.setEnabled(false);
                EventReporter.onEvent("mh_bluryes", buildAnalyticsParams());
                reportStatistics();
                if (RapidActionGuard.isRapidTapWithin(800)) {
                    okButton.setEnabled(true);
                    return;
                }
                submitBlur();
            }
        } else if (id == R.id.btn_more || id == R.id.rl_more) {
            EventReporter.onEvent("beautycam_blur_click");
            new MtprogressDialog(ActivityZalvaRia.this, false) {
                @Override
                public void runTask() {
                    // '&' in the save path becomes '_'; the saved file is opened in the beautify
                    // flow, and the mode, effect and range are stored so this screen can restore
                    // them on return.
                    String savePath = ModuleBridge.getSavePath(0);
                    if (savePath != null) {
                        savePath = savePath.replace("&", "_");
                    }
                    if (saveProcessedImage(savePath)) {
                        BeautifyMatrixHelper.setMatrixInfo(null);
                        BeautifyMatrixHelper.openBeautify(ActivityZalvaRia.this, savePath);
                        BeautifyMatrixHelper.setMatrixInfo(new BeautifyMatrixHelper.MatrixInfo(blurMode, effectId,
                                blurRangeSeekBar.getProgress()));
                    }
                }
            }.show();
        } else {
            // Effect buttons routed through this listener are handled by effectClickListener.
            effectClickListener.onClick(v);
        }
    }

    @Override
    public ImageProcessProcedure createProcedure() {
        // The flag set gets 32 added when generated previews are on, the same condition
        // shouldSkipPreview checks.
        int configuration = 0x80;
        if (FileConstants.useGeneratedPreview) {
            configuration |= 32;
        }
        ImageProcessProcedure procedure = new ImageProcessProcedure("背景虚化",
                FileConstants.MODEL_BLUR_RING_GLSL_CACHE_DIR, configuration, 0, false, true);
        return procedure;
    }

    @Override
    public void runOnUi(Runnable r) {
    }

    @Override
    public void setUiDelay(long val) {
        // Both host callbacks post their work to the main thread before touching views.
        runOnUiThread(() -> notifyTimeUpdate(val));
    }

    @Override
    public void setUiEnabled(boolean val) {
        runOnUiThread(() -> setProcessingState(val));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_blur__activity_edit_around_blur);

        ButtonLayoutHelper.applyDeviceLayout(getWindow().getDecorView());

        Intent intent = getIntent();
        if (intent != null) {
            returnedFromFocus = intent.getBooleanExtra(EXTRA_KEY_BACK_FROM_MYXJ_AND_SAVE, false);
            savedState = BeautifyMatrixHelper.getMatrixInfo();
            BeautifyMatrixHelper.setMatrixInfo(null);
        }

        initProcessor();
        initViews();
        initControllers();
        requestRefresh();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back logs a cancel and finishes; the menu key is consumed with no action.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            EventReporter.onEvent("mh_blurno", buildAnalyticsParams());
            finish();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The key is the mode label and the value the effect ID; an unknown effect ID adds no entry.
     * E.g. linear, effect 4, range 60 and defocus 30 give the linear label mapped to 4, range "60"
     * and defocus "30".
     */
    private HashMap<String, String> buildAnalyticsParams() {
        HashMap<String, String> map = new HashMap<>();

        String blurTypeDesc = "圆形";
        if (blurMode == 0) {
            blurTypeDesc = "智能";
        } else if (blurMode == 2) {
            blurTypeDesc = "直线";
        }

        switch (effectId) {
            case 1:
                map.put(blurTypeDesc, "1");
                break;
            case 4:
                map.put(blurTypeDesc, "4");
                break;
            case 6:
                map.put(blurTypeDesc, "6");
                break;
            case 2:
                map.put(blurTypeDesc, "2");
                break;
            case 7:
                map.put(blurTypeDesc, "7");
                break;
            case 12:
                map.put(blurTypeDesc, "12");
                break;
        }

        // Smart mode has no range bar or zoom adjustment, so those fields are reported as none.
        if (blurMode == 0) {
            map.put("过渡滑竿值", "无");
        } else {
            map.put("过渡滑竿值", String.valueOf(blurRangeSeekBar.getProgress()));
        }

        map.put("光斑滑竿值", String.valueOf(defocusSeekBar.getProgress()));

        if (blurMode == 0) {
            map.put("是否缩放调整", "无");
        } else {
            map.put("是否缩放调整", scaleAdjusted ? "是" : "否");
        }
        return map;
    }

    /**
     * Hides both bars and their labels.
     */
    private void hideAdjustControls() {
        setBlurRangeVisible(false);
        setDefocusVisible(false);
    }

    /**
     * 应用背景虚化
     */
    private void submitBlur() {
        ImageProcessMonitor.Companion.getInstance().recordProcessedSize("背景虚化", processProcedure);
        okButton.setEnabled(false);
        long t = System.currentTimeMillis();
        // Runs the blur with the first flag true and the second false, unlike the slider
        // adjustments, which pass true as the second flag.
        effect.doBlur(true, false, () -> onBlurFinished(t));
    }

    private void onBlurFinished(long t) {
        // undoPreviousProcess comes before commitResult, and only acts when returnedFromFocus.
        if (processProcedure != null) {
            undoPreviousProcess();
            commitResult(null);
        }

        long elapsedTime = System.currentTimeMillis() - t;
        Logger2.log(TAG, "### 虚化提交耗时: " + elapsedTime);

        ImageProcessMonitor.Companion.getInstance().recordAction("背景虚化", null, null, processProcedure);

        // finish happens through MSG_KEY_NOTIFY_FINISH on the handler instead of directly in this
        // callback.
        Message msg = Message.obtain();
        msg.what = MSG_KEY_NOTIFY_FINISH;
        uiHandler.sendMessage(msg);
    }

    /**
     * Undo the last step of the source procedure.
     */
    private void undoPreviousProcess() {
        if (!returnedFromFocus) {
            return;
        }

        // The flag is cleared before undoing, so later calls (e.g. cancel after submit) return
        // early and undo at most once.
        returnedFromFocus = false;
        String procedureId = getIntent().getStringExtra("extra_process_source_procedure_id");
        WeakReference<ImageProcessProcedure> procedure = BitmapCache.weakProcedureCache.get(procedureId);
        ImageProcessProcedure proc;
        if (procedure != null) {
            proc = procedure.get();
        } else {
            proc = null;
        }

        if (proc != null) {
            proc.undoPop();
        }
    }

    private void reportStatistics() {
        new HashMap<>();

        // The event code depends on the mode; an effect ID outside the six known ones leaves
        // preset empty and nothing is reported.
        String eventType = "02014025";
        if (blurMode == 1) {
            eventType = "02014026";
        } else if (blurMode == 2) {
            eventType = "02014027";
        }

        String preset = "";
        switch (effectId) {
            case 1:
                preset = "1";
                break;
            case 4:
                preset = "4";
                break;
            case 6:
                preset = "6";
                break;
            case 2:
                preset = "2";
                break;
            case 7:
                preset = "7";
                break;
            case 12:
                preset = "12";
                break;
        }

        if (!TextUtils.isEmpty(preset)) {
            new MergeStatItem(eventType, preset).report();
        }
    }

    /**
     * 保存处理图片
     *
     * @param savePath 保存的位置
     * @return true saved successfully
     */
    private boolean saveProcessedImage(@Nullable String savePath) {
        if (processProcedure == null) {
            return false;
        }
        // Null or empty paths and invalid processed bitmaps return false without saving.
        if (!TextUtils.isEmpty(savePath)) {
            NativeBitmap bitmap = processProcedure.getProcessedImage();
            if (BitmapUtil.isBitmapValid(bitmap)) {
                return BitmapUtil.saveBitmapWithScan(bitmap, savePath, true, null);
            }
        }
        return false;
    }

    /**
     * arg1 carries the effect type; the handler writes it into effectId and re-enables OK.
     */
    private void sendEffectChanged(int val) {
        Message msg = Message.obtain();
        msg.what = MSG_KEY_VALIDATE_UI;
        msg.arg1 = val;
        uiHandler.sendMessage(msg);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Closes the screen and calls handleLowStorage when the available size is negative or
        // below 10240, or when the cached screen config is missing.
        long size = StorageUtil.getAvailableSize();
        if (size < 0) {
            finish();
            StorageUtil.handleLowStorage();
            return;
        }
        if (size < 10240) {
            finish();
            StorageUtil.handleLowStorage();
            return;
        }
        if (ScreenConfig.cachedInstance == null) {
            finish();
            StorageUtil.handleLowStorage();
            return;
        }
    }

    /**
     * Posts MSG_KEY_APPLY_BITMAP, which tries the forced apply of pendingBitmap.
     */
    private void requestRefresh() {
        Message msg = Message.obtain();
        msg.what = MSG_KEY_APPLY_BITMAP;
        uiHandler.sendMessage(msg);
    }

    private void updateControlVisibility() {
        // The range bar is hidden in smart mode; the defocus bar is always shown.
        setBlurRangeVisible(checkedButtonId != R.id.button_blur_human_shape);
        setDefocusVisible(true);
    }

    private void applyEffectStyle(int type, boolean update) {
        // The renderer is released and re-bound to the current procedure before the blur is
        // re-applied with the new style.
        EventReporter.onEvent("mh_blurclick", getModeName(), String.valueOf(type));
        effect.setMode(type);
        blurProcessor.release();
        blurProcessor.setProcedure(processProcedure);
        effect.applyBlur(update, true, () -> sendEffectChanged(type));
    }

    /**
     * 设置Blur Range的可见性
     */
    private void setBlurRangeVisible(boolean val) {
        // INVISIBLE keeps the layout space, so the panel does not shift when bars are hidden.
        blurRangeSeekBar.setVisibility(val ? View.VISIBLE : View.INVISIBLE);
        blurRangeText.setVisibility(val ? View.VISIBLE : View.INVISIBLE);
    }

    private void setDefocusVisible(boolean val) {
        defocusSizeText.setVisibility(val ? View.VISIBLE : View.INVISIBLE);
        defocusSeekBar.setVisibility(val ? View.VISIBLE : View.INVISIBLE);
    }

    private void toggleAdjustPanel() {
        // The defocus bar's visibility stands for the panel state; the range bar only returns
        // outside smart mode.
        boolean val = defocusSeekBar.getVisibility() == View.INVISIBLE;
        setBlurRangeVisible(
                val && checkedButtonId != R.id.button_blur_human_shape);
        setDefocusVisible(val);
    }

    @Override
    public void addController(@NonNull AbsUIController controller) {
        // Controller calls are delegated to uxHelper and ignored while it is null.
        if (uxHelper != null) {
            uxHelper.addController(controller);
        }
    }

    @Override
    @Nullable
    public AbsUIController findControllerByTag(@NonNull String str) {
        if (uxHelper != null) {
            return uxHelper.findControllerByTag(str);
        }
        return null;
    }

    @Override
    public void removeController(AbsUIController absUIController) {
        if (uxHelper != null) {
            uxHelper.removeController(absUIController);
        }
    }

    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * Receives each message together with the activity and runs the matching step on the UI
     * thread.
     */
    private static class BlurHandler extends WeakActivityHandler<ActivityZalvaRia> {

        public BlurHandler(ActivityZalvaRia refreshActivity) {
            super(refreshActivity);
        }

        @Override
        protected void handleActivityMessage(ActivityZalvaRia activity, Message msg) {
            switch (msg.what) {
                case MSG_KEY_FINISH:
                    // Clears the cached screen config, shows a load-failed toast and closes.
                    ScreenConfig.cachedInstance = null;
                    activity.toastOnUIThread(activity.getString(R.string.load_pic_failed_restart_app));
                    activity.finish();
                    break;
                case MSG_KEY_APPLY_EFFECT:
                    activity.requestRefresh();
                    break;
                case MSG_KEY_APPLY_BITMAP:
                    // Forced apply: runs the first blur if it has not run for this preview size.
                    activity.applyBitmap(activity.pendingBitmap, true);
                    if (activity.preview != null) {
                        activity.preview.invalidate();
                    }
                    break;
                case MSG_KEY_APPLY_ORIGINAL_BITMAP:
                    // Unforced apply of the cached original: swaps the preview bitmap when it is
                    // valid and the size is ready.
                    activity.applyBitmap(BitmapCache.getImage(), false);
                    if (activity.preview != null) {
                        activity.preview.invalidate();
                    }
                    break;
                case MSG_KEY_UPDATE_PREVIEW_SIZE:
                    // 预览尺寸改变后重新应用图片
                    activity.bitmapApplied = false;
                    // Clearing bitmapApplied lets the forced path run again, so applyEffect
                    // re-runs for the current mode at the new size.
                    activity.applyBitmap(activity.pendingBitmap, true);
                    if (activity.preview != null) {
                        activity.preview.invalidate();
                    }
                    break;
                case MSG_KEY_REFRESH_PREVIEW:
                    if (activity.effect != null && activity.preview != null) {
                        // Ends the suspension started by postDelayedPreviewRefresh.
                        activity.effect.setPreviewSuspended(false);
                        activity.preview.invalidate();
                    }
                    break;
                case MSG_KEY_VALIDATE_UI:
                    if (activity.preview != null) {
                        activity.preview.invalidate();
                        // OK is re-enabled only when the preview exists, while effectId is written
                        // in every case.
                        activity.okButton.setEnabled(true);
                    }
                    activity.effectId = msg.arg1;
                    break;
                case MSG_KEY_NOTIFY_FINISH:
                    activity.finish();
                    break;
                default:
                    break;
            }
        }
    }
}
