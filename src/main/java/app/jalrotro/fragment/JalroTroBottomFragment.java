/*
 * Drives the bottom bar of a cartoon-face camera screen: mode tabs, shutter, and the style, music,
 * dress-up and adjust panels, which are child fragments shown and hidden in their own containers.
 * onViewCreated resets the shared static JalroTroConstant state, binds the views and creates the
 * JalroTroCameraController that the shutter and tab callbacks drive. Tapping a panel button slides
 * the bottom layout out and shows that panel. Tapping the preview area calls hideAllPanels, which
 * brings the layout back. Choosing a style goes through applyJalroTroItem, which either applies a
 * cached model or downloads it first, and then rebuilds the material and adjust fragments.
 */
package app.jalrotro.fragment;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.jalrotro.MengFaceApi;
import app.jalrotro.ResultCallback;

import com.airbnb.lottie.LottieAnimationView;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.ActivityCamera;
import com.renvozo.app.meitucamera.BaseCameraFragment;
import com.renvozo.app.meitucamera.CameraFragment;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.mengqiqi.activity.ActivityJalroTroHelp;
import com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant;
import com.renvozo.app.meitucamera.widget.PreviewLayoutHelper;
import com.renvozo.app.meitucamera.widget.ProgressView;
import com.renvozo.ar.JalroTroHelper;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraJalroTroMusicEntity;
import com.renvozo.meitupic.meltenor.core.entities.MaterialCacheUtils;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.view.SwitchBar.SwitchBar;

import app.launch.TipsLauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import popup.PopupTipHelper;

import app.prefs.PreferenceUtils;

import app.camera.JalroTroCameraController;

import app.async.BackgroundExecutor;

import app.camera.settings.CameraSettings;

import app.camera.post.CameraFacingStore;

import app.material.MaterialDataControl;

import app.material.feedback.TipBar;

import app.material.observer.PrefOption;

import app.peltanix.ColorPanel;

import material.config.TipsConfig;

import notch.NotchUtil;

import toast.ToastUtil;

import display.DensityUtils;

import events.EventCenter;

/**
 * Bottom control bar of the JalroTro camera screen. It owns the mode tabs and shutter, and hosts the
 * style, music, material and adjust panels as child fragments in their own containers.
 */
public class JalroTroBottomFragment extends BaseCameraFragment implements View.OnClickListener, ProgressView.RecordListener {
    /**
     * Tab constants are the tab views' resource ids, and they double as mode values: onItemChanged
     * stores the selected view's id in currentMode and hands it to actionController.setMode.
     */
    public static final int TAB_PHOTO = R.id.tv_take_photo_face_q;
    public static final int TAB_VIDEO = R.id.tv_take_video_face_q;

    public static final int TAB_EMOJI = R.id.tv_take_emoji_face_q;
    /**
     * Created on first use by showAdjustFragment. applyJalroTroModel replaces it with a fresh,
     * hidden instance when the model changes.
     */
    private JalroTroAdjustFragment adjustFragment;
    /**
     * Style panel, created on the first material tap or by toggleSuitFragment(true).
     * applyJalroTroItem and the download callback call setSelectedIndex on it without a null
     * check, so they rely on it existing by then.
     */
    private MengStyleFragment suitFragment;
    /**
     * Built in onViewCreated. onLongPress, onTakePicture, onRecordEnd and syncSwitchBar use it
     * without a null check, so they need the view to have been created.
     */
    private JalroTroCameraController actionController;
    /**
     * Passed to the music fragment only when that fragment is created, so setMusicListener must be
     * called before the first music tap to take effect.
     */
    private TipBar musicListener;
    /**
     * Container of the style panel. Its visibility is part of what isFaceAdjustingShown and
     * isMusicFragmentShown report.
     */
    private View suitContainer;
    /**
     * Assigned in onViewCreated. onClick begins a transaction on it before its try block, so a
     * click before then throws rather than being swallowed.
     */
    FragmentManager childFragmentManager;
    private ActivityCamera activity;
    private View rootView;
    private SwitchBar switchBar;
    private View bottomLine;
    private ImageView musicIcon;
    private TextView musicLabel;
    private ImageView materialIcon;
    private TextView materialLabel;
    private ProgressView progressView;
    private View backButton;
    private View helpButton;
    private View switchCameraButton;
    private View facialFeaturesButton;
    private View faceLabel;
    private LottieAnimationView styleAnimation;
    private JalroTroMaterialFragment adjustFaceFragment;
    private JalroTroMusicFragment musicFragment;
    /**
     * Mode chosen last, kept so onResume can reapply it to the controller after the controller may
     * have changed.
     */
    private int currentMode;
    /**
     * Same text as the preference key used literally in toggleSuitFragment and
     * showSuitFragmentInitially. That key marks that the first-run style animation and tip have
     * already been shown.
     */
    public final String styleAnimKey = "SHARE_KEY_MATERIAL_STYLE_ANIM";
    /**
     * Last state requested from animateBottomLayout. onResume restores the panel controls only
     * while it is true.
     */
    private boolean bottomVisible;

    /**
     * Starts in photo mode with the bottom bar shown.
     */
    public JalroTroBottomFragment() {
        currentMode = TAB_PHOTO;
        bottomVisible = true;
    }

    /**
     * The preference flag is cleared on the calling thread. The twelve category counters are reset
     * on BackgroundExecutor so the database work stays off the UI thread.
     */
    private void clearMaterialNewFlag() {
        PreferenceUtils.putBoolean(getActivitySafe(), "KEY_MATERIAL_HASNEW", false);
        BackgroundExecutor.execute(() -> JalroTroBottomFragment.resetJalroTroCategories());
    }

    /**
     * Every SwitchBar child is cast to TextView and given the unselected colour and regular
     * weight. onItemChanged then bolds and recolours only the chosen tab.
     */
    private void resetTabStyles() {
        for (int i = 0; i < switchBar.getChildCount(); i++) {
            TextView tabView = (TextView)switchBar.getChildAt(i);
            tabView.setTextColor(Color.parseColor("#67acd5"));
            tabView.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Needs rootView already set. It binds the buttons to this fragment's onClick, registers the
     * shutter's record callbacks, builds the tab bar, and sizes the bottom area before the notch
     * margin is applied.
     */
    private void initViews() {
        materialIcon = rootView.findViewById(R.id.imageView_material);
        materialIcon.setOnClickListener(this);
        materialLabel = rootView.findViewById(R.id.textView_material);
        musicIcon = rootView.findViewById(R.id.imageView_music);
        musicIcon.setOnClickListener(this);
        musicLabel = rootView.findViewById(R.id.textView_music);
        facialFeaturesButton = rootView.findViewById(R.id.adjustFacialFeatures);
        faceLabel = rootView.findViewById(R.id.textView_face);
        styleAnimation = rootView.findViewById(R.id.lottie_style);
        facialFeaturesButton.setOnClickListener(this);
        backButton = rootView.findViewById(R.id.button_back);
        backButton.setOnClickListener(this);
        rootView.findViewById(R.id.view_foucus).setOnClickListener(this);
        progressView = rootView.findViewById(R.id.imageView_take_picture);
        progressView.setRecordListener(this);
        helpButton = rootView.findViewById(R.id.imageView_help);
        helpButton.setOnClickListener(this);
        switchCameraButton = rootView.findViewById(R.id.imageView_switch_camera);
        switchCameraButton.setOnClickListener(this);
        initSwitchBar();
        adjustBottomHeight();
        NotchUtil.applyNotchMargin(rootView);
        suitContainer = rootView.findViewById(R.id.meng_suit_fragment);
    }

    /**
     * The popup is skipped while the activity is missing or finishing. The x offset is half the
     * width difference, negated: a 300 px popup over a 100 px view gives -(300-100)/2 = -100. The
     * y offset is minus both heights combined: a 50 px view and an 80 px popup give -130. Measured
     * sizes are 0 before layout, which shifts the offsets.
     */
    private void showTipAbove(View tipsTextView) {
        if (getActivitySafe() == null || getActivitySafe().isFinishing()) {
            return;
        }
        PopupTipHelper tipHelper = new PopupTipHelper(getActivitySafe());
        if (tipsTextView != null) {
            int tipX = -(tipHelper.getPopupWidth() - tipsTextView.getMeasuredWidth()) / 2;
            int tipY = -(tipsTextView.getMeasuredHeight() + tipHelper.getPopupHeight());
            tipHelper.showAt(tipsTextView, tipX, tipY, 3000);
        }
    }

    /**
     * The flag is recorded before the activity check, so onResume sees the request even when no
     * animation runs.
     */
    private void animateBottomLayout(boolean showBottom) {
        bottomVisible = showBottom;
        View bottomContainer = rootView.findViewById(R.id.constraintLayout_bottom_layout);
        if (getActivitySafe() == null) {
            return;
        }
        // When showing, the container becomes visible as the slide-in starts so the animation can
        // be seen. When hiding, the panel controls vanish at once but the container stays visible
        // until the slide-out ends.
        if (showBottom) {
            Animation slideIn = AnimationUtils.loadAnimation(getActivitySafe(), R.anim.meitu_camera__slide_bottom_in);
            slideIn.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    bottomContainer.setVisibility(View.VISIBLE);
                    setPanelVisibility(View.VISIBLE);
                }

                public void onAnimationEnd(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            bottomContainer.startAnimation(slideIn);
        } else {
            Animation slideOut = AnimationUtils.loadAnimation(getActivitySafe(), R.anim.meitu_camera__slide_bottom_out);
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    setPanelVisibility(View.GONE);
                }

                public void onAnimationEnd(Animation animation) {
                    bottomContainer.setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            bottomContainer.startAnimation(slideOut);
        }
    }

    /**
     * Bottom layout and its background get the same height: PreviewLayoutHelper.topOffset, plus 10
     * dp on devices ScreenInfo flags as special. For example, an offset of 300 px plus dp(10) = 30
     * px at density 3 gives 330 px.
     */
    private void adjustBottomHeight() {
        int extraMargin = 0;
        if (ScreenInfo.getInstance().isSpecialDevice()) {
            extraMargin = DensityUtils.dp(10.0F);
        }
        View bottomLayout = rootView.findViewById(R.id.constraintLayout_bottom_layout);
        ViewGroup.LayoutParams layoutParams = bottomLayout.getLayoutParams();
        layoutParams.height = extraMargin + PreviewLayoutHelper.topOffset;
        bottomLayout.setLayoutParams(layoutParams);
        View bottomBg = rootView.findViewById(R.id.face_bottom_bg);
        ViewGroup.LayoutParams bgLayoutParams = bottomBg.getLayoutParams();
        bgLayoutParams.height = extraMargin + PreviewLayoutHelper.topOffset;
        bottomBg.setLayoutParams(bgLayoutParams);
    }

    private void hideAllPanels() {
        try {
            // Once either module's non-wifi download option is set, set it for both
            PrefOption materialTip = (PrefOption) TipsConfig.tipsByModule.get(SubModule.MQQ_MATERIAL);
            PrefOption musicTip = (PrefOption) TipsConfig.tipsByModule.get(SubModule.MQQ_MUSIC);
            if ((materialTip != null && materialTip.getBoolean()) || (musicTip != null && musicTip.getBoolean())) {
                TipsConfig.tipsByModule.put(SubModule.MQQ_MATERIAL,
                        new PrefOption("key_non_wifi_download_prefix" + SubModule.MQQ_MATERIAL.name(), Boolean.TRUE));
                TipsConfig.tipsByModule.put(SubModule.MQQ_MUSIC,
                        new PrefOption("key_non_wifi_download_prefix" + SubModule.MQQ_MUSIC.name(), Boolean.TRUE));
            }
            // The download option above is synced even when the fragment has no activity or child
            // manager. Only the panel work below is skipped in that case.
            if (getActivitySafe() == null || childFragmentManager == null) return;
            // Restore bottom layout if it was hidden
            View bottomLayout = rootView.findViewById(R.id.constraintLayout_bottom_layout);
            // A panel opened from onClick slid the bottom layout out, so closing panels slides it
            // back in.
            if (bottomLayout.getVisibility() == View.GONE) {
                animateBottomLayout(true);
            }
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.meitu_camera__slide_bottom_in, R.anim.meitu_camera__slide_bottom_out);
            // An open adjust panel takes priority. Its stored values are reapplied and it is
            // hidden, and the method returns without touching the music, dress-up or style panels,
            // so a second call is needed to close those.
            if (adjustFragment != null && adjustFragment.isAdded() && isAdjustFragmentVisible()) {
                adjustFragment.applyStoredValues();
                hideAdjustFragment();
                return;
            }
            if (musicFragment != null && musicFragment.isAdded()) {
                transaction.hide(musicFragment);
            }
            if (getAdjustFaceFragment() != null && getAdjustFaceFragment().isAdded()) {
                transaction.hide(getAdjustFaceFragment());
            }
            // toggleSuitFragment(false) commits its own transaction and may play the first-run
            // style animation. The music and dress-up hides are committed just after it.
            toggleSuitFragment(false);
            transaction.commitAllowingStateLoss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the activity's loading indicator for the download. On failure it shows a network-error
     * toast. On success the model is applied with defaults reset, but only if the config path now
     * exists. The style selection moves to selectedIndex in either case.
     */
    private void downloadAndApplyFace(int templateId, String configPath, int selectedIndex) {
        String zipUrl = MengFaceApi.getZipFile(templateId);
        activity.setLoadingVisible(true);
        new MengFaceApi().downloadFile(activity, new ResultCallback() {
            public void onFailure(Exception error) {
                ToastUtil.showResToast(R.string.community_net_error);
                activity.setLoadingVisible(false);
            }

            public void onSuccess(Object result) {
                if (new File(configPath).exists()) {
                    applyJalroTroModel(templateId, true);
                }
                suitFragment.setSelectedIndex(selectedIndex);
                activity.setLoadingVisible(false);
            }
        }, zipUrl, templateId);
    }

    /**
     * Adds the dress-up fragment hidden, once. The tag comes from
     * JalroTroMaterialSelectorFragment2, and any failure is swallowed. The transaction is
     * committed even when nothing was added.
     */
    private void ensureAdjustFaceFragment() {
        try {
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.meitu_camera__slide_bottom_in, R.anim.meitu_camera__slide_bottom_out);
            if (adjustFaceFragment == null) {
                adjustFaceFragment = JalroTroMaterialFragment.newInstance(this);
                adjustFaceFragment.postDelayedRefresh();
                transaction.add(R.id.face_q_adjust_face, adjustFaceFragment, JalroTroMaterialSelectorFragment2.TAG).hide(adjustFaceFragment);
            }
            transaction.commitAllowingStateLoss();
        } catch (Exception ignored) {
        }
    }

    /**
     * The photo, video and emoji tabs are found through the TAB_* ids. Only onItemChanged does any
     * work; the other three callbacks are empty.
     */
    private void initSwitchBar() {
        switchBar = rootView.findViewById(R.id.sb_model_selector_face_q);
        switchBar.setUseChildPadding(true);
        bottomLine = rootView.findViewById(R.id.view_bottom_line);
        TextView photoTab = rootView.findViewById(TAB_PHOTO);
        TextView videoTab = rootView.findViewById(TAB_VIDEO);
        TextView emojiTab = rootView.findViewById(TAB_EMOJI);
        switchBar.setOnItemSelectedListener(new SwitchBar.OnItemSelectedListener() {
            public void onSelectionStarted() {
            }

            public void onSelectionFinished() {
            }

            public void onItemSelected(int position) {
            }

            @Override
            public void onItemChanged(View view, boolean userAction) {
                // Storing the view id works as a mode value because each TAB_* constant is that
                // tab's id. The tab bar is also forced visible on every change.
                currentMode = view.getId();
                actionController.setMode(currentMode);
                setSwitchBarVisibility(View.VISIBLE);
                if (view.getId() == TAB_PHOTO) {
                    resetTabStyles();
                    photoTab.setTextColor(Color.parseColor("#ff98b8"));
                    photoTab.setTypeface(Typeface.DEFAULT_BOLD);
                    // Analytics fire only for user-driven changes, so programmatic scrolls such as
                    // syncSwitchBar do not report a tab switch.
                    if (userAction) {
                        EventReporter.onEvent("zaldemex_animefunctioncut", "分类", "照片");
                    }
                } else if (view.getId() == TAB_VIDEO) {
                    resetTabStyles();
                    videoTab.setTextColor(Color.parseColor("#ff98b8"));
                    videoTab.setTypeface(Typeface.DEFAULT_BOLD);
                    if (userAction) {
                        EventReporter.onEvent("zaldemex_animefunctioncut", "分类", "视频");
                    }
                } else if (view.getId() == TAB_EMOJI) {
                    resetTabStyles();
                    emojiTab.setTextColor(Color.parseColor("#ff98b8"));
                    emojiTab.setTypeface(Typeface.DEFAULT_BOLD);
                    if (userAction) {
                        EventReporter.onEvent("zaldemex_animefunctioncut", "分类", "表情包");
                    }
                }
            }
        });
    }

    /**
     * Scrolls the tab bar to the controller's current mode, so the highlighted tab follows the
     * mode after resume.
     */
    private void syncSwitchBar() {
        switchBar.scrollToItem(actionController.getMode(), false, false);
    }

    /**
     * Failures are ignored. Both the boolean result of File.delete and any exception are dropped,
     * and a path that does not exist is left alone.
     */
    private static void deleteFile(String path) {
        File target = new File(path);
        if (target.exists()) {
            try {
                target.delete();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Only shows the dot, and only when the material icon is visible and the new-material flag is
     * set. Hiding it is left to the click and visibility setters.
     */
    private void showMaterialRedPoint() {
        if (materialIcon.getVisibility() == View.VISIBLE && PreferenceUtils.getBooleanDefault(getActivitySafe(), "KEY_MATERIAL_HASNEW")) {
            rootView.findViewById(R.id.img_material_red_point).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the new-item count of every JalroTro suit, material and feature category to -1.
     */
    private static void resetJalroTroCategories() {
        // Runs on BackgroundExecutor when clearMaterialNewFlag is called from the dress-up button.
        MaterialDataControl.updateCategoryNewCount(Category.JALROTRO_MATERIAL_SUIT.getCategoryId(), -1L);
        MaterialDataControl.updateCategoryNewCount(Category.JALROTRO_MATERIAL_HAIR.getCategoryId(), -1L);
        MaterialDataControl.updateCategoryNewCount(Category.JALROTRO_MATERIAL_CLOTHES.getCategoryId(), -1L);
        MaterialDataControl.updateCategoryNewCount(Category.JALROTRO_MATERIAL_ACCESSORIES.getCategoryId(), -1L);
        MaterialDataControl.updateCategoryNewCount(Category.JALROTRO_MATERIAL_BACKGROUND.getCategoryId(), -1L);
        MaterialDataControl.updateCategoryNewCount(Category.JALROTRO_FEATURE_FACE.getCategoryId(), -1L);
        MaterialDataControl.updateCategoryNewCount(Category.JALROTRO_FEATURE_EYE.getCategoryId(), -1L);
        MaterialDataControl.updateCategoryNewCount(Category.JALROTRO_FEATURE_EYEBROW.getCategoryId(), -1L);
        MaterialDataControl.updateCategoryNewCount(Category.JALROTRO_FEATURE_OTHER.getCategoryId(), -1L);
        MaterialDataControl.updateCategoryNewCount(Category.JALROTRO_FEATURE_NOSE.getCategoryId(), -1L);
        MaterialDataControl.updateCategoryNewCount(Category.JALROTRO_FEATURE_MOUTHES.getCategoryId(), -1L);
        MaterialDataControl.updateCategoryNewCount(Category.JALROTRO_FEATURE_SKIN.getCategoryId(), -1L);
    }

    /**
     * Posted 1.5 s after showSuitFragmentInitially opens the style panel. It closes the panel only
     * if it is still visible, so a panel the user already closed is left alone.
     */
    private void hideSuitPanelDelayed() {
        try {
            if (suitFragment != null && !suitFragment.isHidden()) {
                toggleSuitFragment(false);
            }
        } catch (Exception ignored) {
        }
    }

    public static JalroTroBottomFragment newInstance() {
        return new JalroTroBottomFragment();
    }

    /**
     * Switches to another face model. AppConfig.retryLimit records the current model id;
     * applyJalroTroItem compares against it to skip a download. The material and adjust fragments are
     * rebuilt so they start from the new model's state, and then the style panel closes and the
     * bottom bar returns.
     */
    private void applyJalroTroModel(int modelIndex, boolean resetDefaults) {
        if (activity == null) return;
        try {
            // Extra info is cleared first so that settings for the previous model do not carry
            // into the new one.
            JalroTroConstant.setExtraInfo(null);
            if (activity != null) {
                activity.loadMaterialByType(modelIndex);
                AppConfig.retryLimit = modelIndex;
                activity.reopenCamera();
            }
            // Defaults are reset only for freshly downloaded models. Applying a cached model from
            // applyJalroTroItem keeps the current settings.
            if (resetDefaults) {
                JalroTroConstant.initDefaults();
            }
            // Mouth and eye skin are applied on the old dress-up fragment before it is removed.
            // executePendingTransactions then finishes the removal, so showAdjustFace can add the
            // new instance to the same container without clashing with the old one.
            if (adjustFaceFragment != null && adjustFaceFragment.isAdded()) {
                FragmentTransaction transaction = childFragmentManager.beginTransaction();
                adjustFaceFragment.applyRaceSkin(JalroTroHelper.JalroTroPosition.MOUTH);
                adjustFaceFragment.applyRaceSkin(JalroTroHelper.JalroTroPosition.EYE);
                transaction.remove(adjustFaceFragment);
                transaction.commitAllowingStateLoss();
                childFragmentManager.executePendingTransactions();
                adjustFaceFragment = JalroTroMaterialFragment.newInstance(this);
                showAdjustFace();
            }
            // The adjust fragment is replaced by a reset, hidden instance, and flash is turned off
            // as on its first creation in showAdjustFragment.
            if (adjustFragment != null && adjustFragment.isAdded()) {
                FragmentTransaction transaction = childFragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.meitu_camera__slide_bottom_in, R.anim.meitu_camera__slide_bottom_out);
                adjustFragment = JalroTroAdjustFragment.newInstance();
                adjustFragment.setCallback(this);
                adjustFragment.resetValues();
                actionController.setFlashEnabled(false);
                transaction.replace(R.id.face_q_adjust_fragment, adjustFragment).hide(adjustFragment);
                transaction.commitAllowingStateLoss();
                childFragmentManager.executePendingTransactions();
            }
            CameraFragment cameraFragment = activity.getCameraFragment();
            if (cameraFragment != null && cameraFragment.stickerController != null) {
                cameraFragment.stickerController.pauseArEffect();
            }
            // All exceptions are swallowed, so a failure partway through skips these last steps
            // and can leave the style panel open and the bottom bar hidden.
            toggleSuitFragment(false);
            animateBottomLayout(true);
        } catch (Exception ignored) {
        }
    }

    public void setBackButtonVisibility(int visibility) {
        backButton.setVisibility(visibility);
    }

    public void setHelpButtonVisibility(int visibility) {
        helpButton.setVisibility(visibility);
    }

    public void setSwitchCameraVisibility(int visibility) {
        switchCameraButton.setVisibility(visibility);
    }

    /**
     * ProgressView long-press callback; the controller handles the switch-and-capture.
     */
    @Override
    public void onLongPress() {
        actionController.switchAndCapture();
    }

    /**
     * Showing the icon checks the new-material dot on the UI thread. Hiding it always hides the
     * dot.
     */
    public void setMaterialVisibility(int visibility) {
        materialIcon.setVisibility(visibility);
        materialLabel.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            checkRedPointDelayed();
        } else {
            rootView.findViewById(R.id.img_material_red_point).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Unlike the material case, the music flag is read and the dot shown synchronously. Hiding
     * always clears the dot.
     */
    public void setMusicVisibility(int visibility) {
        musicIcon.setVisibility(visibility);
        musicLabel.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            boolean hasNewMusic = PreferenceUtils.getBooleanDefault(getActivitySafe(), "KEY_MUSIC_HASNEW");
            if (hasNewMusic) {
                rootView.findViewById(R.id.img_music_red_point).setVisibility(View.VISIBLE);
            }
        } else {
            rootView.findViewById(R.id.img_music_red_point).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Store before the first music tap, because only a newly created music fragment receives it.
     */
    public void setMusicListener(TipBar tip) {
        musicListener = tip;
    }

    public void setSwitchBarVisibility(int visibility) {
        switchBar.setVisibility(visibility);
        bottomLine.setVisibility(visibility);
    }

    /**
     * Covers back, help, the tab bar with its underline, and switch-camera. The material, music
     * and face buttons are not affected.
     */
    public void setPanelVisibility(int visibility) {
        setBackButtonVisibility(visibility);
        setHelpButtonVisibility(visibility);
        setSwitchBarVisibility(visibility);
        setSwitchCameraVisibility(visibility);
    }

    /**
     * False until the tab bar is bound. Otherwise true when the bar's notify index for its current
     * item is 1.
     */
    public boolean isEmojiTabSelected() {
        return switchBar != null && switchBar.toNotifyIndex(switchBar.getCurrentItem()) == 1;
    }

    /**
     * Recording end from ProgressView is forwarded as a shutter click.
     */
    @Override
    public void onRecordEnd() {
        actionController.onShutterClick();
    }

    /**
     * First use adds and shows the fragment, sets its callback and turns flash off. Later calls
     * only show it. Values are snapshotted each time it opens, before the category is selected;
     * hideAllPanels reapplies them through applyStoredValues when it closes the panel. The panel
     * controls are hidden to make room.
     */
    public void showAdjustFragment(long categoryId) {
        try {
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.meitu_camera__slide_bottom_in, R.anim.meitu_camera__slide_bottom_out);
            if (adjustFragment == null) {
                adjustFragment = JalroTroAdjustFragment.newInstance();
                adjustFragment.setCallback(this);
                transaction.add(R.id.face_q_adjust_fragment, adjustFragment, "FragmentJalroTroAdjustment").show(adjustFragment);
                actionController.setFlashEnabled(false);
            } else {
                transaction.show(adjustFragment);
            }
            adjustFragment.snapshotValues();
            adjustFragment.selectCategory(categoryId);
            transaction.commitAllowingStateLoss();
            setPanelVisibility(View.GONE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Commits synchronously through executePendingTransactions, so callers see the panel's new
     * state right away. Hiding does nothing unless the style panel has been added.
     */
    public void toggleSuitFragment(boolean show) {
        try {
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.meitu_camera__slide_bottom_in, R.anim.meitu_camera__slide_bottom_out);
            if (show) {
                if (suitFragment == null) {
                    suitFragment = MengStyleFragment.newInstance();
                    transaction.add(R.id.meng_suit_fragment, suitFragment, JalroTroMaterialSelectorFragment2.TAG);
                    suitFragment.setListener(this);
                } else {
                    transaction.show(suitFragment);
                }
            } else if (suitFragment != null && suitFragment.isAdded()) {
                transaction.hide(suitFragment);
                // First-run path, guarded by the preference key. It plays the style animation,
                // hides that view when the animation ends and shows a tip above the face button.
                // Setting the key afterwards means this listener and tip are added only once.
                if (getActivitySafe() != null && !PreferenceUtils.getBooleanDefault(getActivitySafe(), "SHARE_KEY_MATERIAL_STYLE_ANIM")) {
                    styleAnimation.playAnimation();
                    styleAnimation.addAnimatorListener(new Animator.AnimatorListener() {
                        public void onAnimationStart(Animator animation) {
                        }

                        public void onAnimationEnd(Animator animation) {
                            styleAnimation.setVisibility(View.GONE);
                        }

                        public void onAnimationCancel(Animator animation) {
                        }

                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    showTipAbove(facialFeaturesButton);
                    PreferenceUtils.putBoolean(getActivitySafe(), "SHARE_KEY_MATERIAL_STYLE_ANIM", true);
                }
            }
            transaction.commitAllowingStateLoss();
            childFragmentManager.executePendingTransactions();
        } catch (Exception ignored) {
        }
    }

    /**
     * Ignored until the shutter view is bound.
     */
    public void setRecordProgress(long duration) {
        if (progressView != null) {
            progressView.startRecordAnimation(duration);
        }
    }

    /**
     * Maps the record mode back to a tab id: 0 to photo, 1 to video and 3 to emoji. Any other
     * value leaves currentMode unchanged, although the shutter still receives it.
     */
    public void setRecordMode(int mode) {
        if (progressView != null) {
            progressView.setMode(mode);
        }

        if (mode == 0) {
            currentMode = TAB_PHOTO;
        } else if (mode == 1) {
            currentMode = TAB_VIDEO;
        } else if (mode == 3) {
            currentMode = TAB_EMOJI;
        }
    }

    /**
     * After the first run, or with no activity, it only prepares the dress-up fragment. On the
     * first run it adds that fragment hidden, shows the style animation view and opens the style
     * panel, then schedules hideSuitPanelDelayed 1500 ms later. Closing the panel then plays the
     * animation and records the key.
     */
    public void showSuitFragmentInitially() {
        if (getActivitySafe() == null || PreferenceUtils.getBooleanDefault(getActivitySafe(), "SHARE_KEY_MATERIAL_STYLE_ANIM")) {
            showAdjustFace();
        } else {
            ensureAdjustFaceFragment();
            styleAnimation.setVisibility(View.VISIBLE);
            toggleSuitFragment(true);
            rootView.postDelayed(() -> hideSuitPanelDelayed(), 1500L);
        }
    }

    /**
     * Applies at once when the model's cache directory exists or configId equals
     * AppConfig.retryLimit, the model already loaded. For example, id 12 while retryLimit is 12
     * applies with no download even if the directory is absent. Otherwise it downloads first.
     */
    public void applyJalroTroItem(int configId, int slotIndex) {
        if (activity == null) return;
        String configFileName = MaterialCacheUtils.getIdDir(configId);
        if (new File(configFileName).exists() || configId == AppConfig.retryLimit) {
            suitFragment.setSelectedIndex(slotIndex);
            applyJalroTroModel(configId, false);
            hideAdjustFragment();
        } else {
            downloadAndApplyFace(configId, configFileName, slotIndex);
        }
    }

    /**
     * These getters return null until the dress-up fragment exists, except getSelectedPaths, which
     * returns a new empty list instead.
     */
    public JalroTroMaterialFragment getAdjustFaceFragment() {
        return adjustFaceFragment;
    }

    public CameraJalroTroMusicEntity getMusicEntity() {
        return musicFragment != null ? musicFragment.getSelectedMusicEntity() : null;
    }

    public MaterialEntity getMaterialEntity() {
        return getAdjustFaceFragment() != null ? getAdjustFaceFragment().getCurrentMaterialEntity() : null;
    }

    public JalroTroMaterialSelectorFragment2 getFeatureState() {
        return getAdjustFaceFragment() != null ? getAdjustFaceFragment().getCurrentMaterialFragment() : null;
    }

    public ArrayList<String> getSelectedPaths() {
        return getAdjustFaceFragment() == null ? new ArrayList<>() : getAdjustFaceFragment().getMaterialPaths();
    }

    /**
     * No-op until the adjust fragment has been created. Closing re-enables the color picker and
     * posts JalroTroConstant.defaultResult.
     */
    public void hideAdjustFragment() {
        try {
            if (adjustFragment != null) {
                FragmentTransaction transaction = childFragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.meitu_camera__slide_bottom_in, R.anim.meitu_camera__slide_bottom_out);
                transaction.hide(adjustFragment);
                transaction.commitAllowingStateLoss();
                if (getAdjustFaceFragment() != null) {
                    getAdjustFaceFragment().setColorPickerEnabled(true);
                }
                EventCenter.getDefault().post(JalroTroConstant.defaultResult);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same path as tapping the preview, but without re-enabling the activity's no-face indicator.
     */
    public void onBackFromPanel() {
        hideAllPanels();
    }

    /**
     * A created fragment that is not hidden counts as visible. Whether it is attached is not
     * checked.
     */
    public boolean isAdjustFragmentVisible() {
        return adjustFragment != null && !adjustFragment.isHidden();
    }

    /**
     * The dress-up fragment counts only while the style container is visible. The music fragment
     * counts whenever it is not hidden.
     */
    public boolean isFaceAdjustingShown() {
        return (getAdjustFaceFragment() != null && !getAdjustFaceFragment().isHidden() && suitContainer.getVisibility() == View.VISIBLE) || (musicFragment != null && !musicFragment.isHidden());
    }

    public boolean isMusicFragmentShown() {
        return musicFragment != null && !musicFragment.isHidden() && suitContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onAttach(Context context) {
        // The host must be an ActivityCamera, or the cast throws. The reference is stored before
        // super.onAttach runs.
        activity = (ActivityCamera) context;
        super.onAttach(context);
    }

    /**
     * Ids are tested with separate ifs that share one transaction. Only the panel branches commit
     * it, so back, help, focus and switch-camera taps begin it and leave it unused.
     */
    @Override
    public void onClick(View clickedView) {
        int clickedId = clickedView.getId();

        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.meitu_camera__slide_bottom_in, R.anim.meitu_camera__slide_bottom_out);
        try {
            // Open the style panel
            if (clickedId == R.id.imageView_material) {
                // The style container is made visible explicitly because other paths can leave it
                // hidden, and isFaceAdjustingShown depends on its visibility.
                animateBottomLayout(false);
                rootView.findViewById(R.id.meng_suit_fragment).setVisibility(View.VISIBLE);
                if (suitFragment == null) {
                    suitFragment = MengStyleFragment.newInstance();
                    transaction.add(R.id.meng_suit_fragment, suitFragment, JalroTroMaterialSelectorFragment2.TAG);
                    suitFragment.setListener(this);
                } else {
                    transaction.show(suitFragment);
                }
                transaction.commitAllowingStateLoss();
                setPanelVisibility(View.GONE);
                EventReporter.onEvent("zaldemex_animestyleclick");
            }
            // Open the music panel
            if (clickedId == R.id.imageView_music) {
                animateBottomLayout(false);
                // Music fragment is created lazily with the listener stored at that moment.
                // Opening it also clears the new-music flag and its dot.
                if (musicFragment == null) {
                    musicFragment = JalroTroMusicFragment.newInstance();
                    musicFragment.setListener(musicListener);
                    transaction.add(R.id.meng_music_fragment, musicFragment, JalroTroMusicFragment.TAG);
                } else {
                    transaction.show(musicFragment);
                }
                transaction.commitAllowingStateLoss();
                PreferenceUtils.putBoolean(getActivitySafe(), "KEY_MUSIC_HASNEW", false);
                rootView.findViewById(R.id.img_music_red_point).setVisibility(View.INVISIBLE);
                EventReporter.onEvent("zaldemex_animemusicclick");
                activity.setNoFaceIndicatorEnabled(false);
                setPanelVisibility(View.GONE);
            }
            // Open the facial feature panel
            if (clickedId == R.id.adjustFacialFeatures) {
                // Relies on the dress-up fragment existing, as prepared by
                // showSuitFragmentInitially. If it is null, the exception is swallowed and the
                // bottom layout stays slid out. showAdjustFace may have left the container
                // INVISIBLE, so it is made visible here.
                animateBottomLayout(false);
                rootView.findViewById(R.id.face_q_adjust_face).setVisibility(View.VISIBLE);
                transaction.show(getAdjustFaceFragment());
                transaction.commitAllowingStateLoss();
                getAdjustFaceFragment().clearMaterialSelections();
                clearMaterialNewFlag();
                rootView.findViewById(R.id.img_material_red_point).setVisibility(View.INVISIBLE);
                EventReporter.onEvent("zaldemex_animedressupclick");
                activity.setNoFaceIndicatorEnabled(false);
                setPanelVisibility(View.GONE);
            }
            // Tapping the preview closes the open panels
            if (clickedId == R.id.view_foucus) {
                hideAllPanels();
                activity.setNoFaceIndicatorEnabled(true);
            }
            if (clickedId == R.id.button_back) {
                Objects.requireNonNull(getActivitySafe()).finish();
            }
            if (clickedId == R.id.imageView_help) {
                String onlineUrl = "http://help.jalrotro.example/api/cartoon-secrets/?lang=" + TipsLauncher.getLanguageCode();
                Intent helpIntent = new Intent(getActivitySafe(), ActivityJalroTroHelp.class);
                helpIntent.putExtra("EXTRA_ONLINE_HTML_FILE", onlineUrl);
                activity.startActivity(helpIntent);
                EventReporter.onEvent("zaldemex_animehelpclick");
            }
            // Advances the shutter-mode setting, clears the saved facing and asks the camera
            // fragment, if present, to toggle.
            if (clickedId == R.id.imageView_switch_camera) {
                CameraSettings.shutterModeSetting.next();
                new CameraFacingStore().clearSavedFacing();
                CameraFragment cameraFragment = activity.getCameraFragment();
                if (cameraFragment != null) {
                    cameraFragment.toggleFlashOrRecord();
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching; views are bound later, in onViewCreated.
        return inflater.inflate(R.layout.meitu_camera__mengqq_rehandling_bottom_layout, container, false);
    }

    @Override
    public void onDestroy() {
        // Resets the controller's aspect ratio and stops the style animation on destroy; a failing
        // cancel is ignored.
        if (actionController != null) {
            actionController.resetAspectRatio();
        }
        if (styleAnimation != null) {
            try {
                styleAnimation.cancelAnimation();
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pausing music here pairs with resumeMusic, which callers invoke to restart playback.
        pauseMusic();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Controls are restored only when the bottom bar was last shown, so a panel opened before
        // pausing keeps its layout.
        if (bottomVisible) {
            setPanelVisibility(View.VISIBLE);
            setFaceAdjustVisibility(View.VISIBLE);
            setSwitchCameraVisibility(View.VISIBLE);
        }
        if (actionController != null) {
            actionController.setMode(currentMode);
        }
        if (switchBar != null) {
            switchBar.setVisibility(View.VISIBLE);
            // Posted so the scroll runs once the tab bar has been laid out.
            switchBar.post(() -> syncSwitchBar());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Order matters. The child manager and rootView must be set before initViews, and the
        // controller is created after the shutter view is bound so it can be passed to it. The
        // static JalroTroConstant, ColorPanel and model caches are cleared so selections from an
        // earlier session do not leak in, and defaults are initialised only after that clearing.
        super.onViewCreated(view, savedInstanceState);
        JalroTroConstant.defaultResult.reset();
        childFragmentManager = getChildFragmentManager();
        rootView = view;
        initViews();
        actionController = new JalroTroCameraController(activity, this);
        progressView.setCameraActionController(actionController);
        JalroTroConstant.clearPositionSettings(true);
        JalroTroConstant.clearFaceFeatureSettings(true);
        JalroTroConstant.settingsMap.clear();
        JalroTroConstant.musicSettings.clear();
        JalroTroConstant.jalroTroModelCache.clear();
        JalroTroConstant.currentMaterialEntity = null;
        ColorPanel.selectedIndexes.clear();
        JalroTroConstant.raceMode = JalroTroConstant.MTJalroTroRaceMode.MTJalroTroRaceMode_DEFAULT;
        initHook();
        JalroTroConstant.initDefaults();
        JalroTroConstant.suitMaterialMap.clear();
        JalroTroConstant.setExtraInfo(null);
        // The cache directory is removed on a background thread, and only when a path is returned.
        String cachePath = MaterialCacheUtils.ensureMagicCacheDir();
        if (cachePath != null) {
            BackgroundExecutor.execute(() -> JalroTroBottomFragment.deleteFile(cachePath));
        }
    }

    private void initHook() {
    }

    /**
     * Shutter tap callback; the controller takes the picture.
     */
    @Override
    public void onTakePicture() {
        actionController.capture();
    }

    public void pauseMusic() {
        if (musicFragment != null) {
            musicFragment.pause();
        }
    }

    /**
     * Returns early when the dress-up fragment is already added and shown. Otherwise it is created
     * if needed, refreshed, and added at most once.
     */
    public void showAdjustFace() {
        try {
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.meitu_camera__slide_bottom_in, R.anim.meitu_camera__slide_bottom_out);
            if (getAdjustFaceFragment() != null && getAdjustFaceFragment().isAdded() && !getAdjustFaceFragment().isHidden()) {
                return;
            }
            if (adjustFaceFragment == null) {
                adjustFaceFragment = JalroTroMaterialFragment.newInstance(this);
            }
            adjustFaceFragment.postDelayedRefresh();
            if (!adjustFaceFragment.isAdded()) {
                transaction.add(R.id.face_q_adjust_face, adjustFaceFragment, JalroTroMaterialSelectorFragment2.TAG);
            }
            // The fragment is shown only when pendingRedirect is set. Otherwise the container is
            // made INVISIBLE, so the fragment is attached but unseen until the face button makes
            // it visible.
            if (pendingRedirect) {
                transaction.show(adjustFaceFragment);
            }
            transaction.commitAllowingStateLoss();
            if (!pendingRedirect) {
                rootView.findViewById(R.id.face_q_adjust_face).setVisibility(View.INVISIBLE);
            }
            if (PreferenceUtils.getBooleanDefault(getActivitySafe(), "KEY_MATERIAL_HASNEW")) {
                rootView.findViewById(R.id.img_material_red_point).setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {
        }
    }

    public void resumeMusic() {
        if (musicFragment != null) {
            musicFragment.resume();
        }
    }

    /**
     * Defers the red-dot check through runOnUiThreadSafely, so setMaterialVisibility can be called
     * from any thread.
     */
    public void checkRedPointDelayed() {
        runOnUiThreadSafely(() -> showMaterialRedPoint());
    }

    /**
     * Toggles the face button and its label together.
     */
    public void setFaceAdjustVisibility(int visibility) {
        facialFeaturesButton.setVisibility(visibility);
        faceLabel.setVisibility(visibility);
    }
}
