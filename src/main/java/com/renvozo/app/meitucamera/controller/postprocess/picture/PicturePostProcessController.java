/*
 * Runs the post-capture picture screen. It styles a right-side menu whose adjust-filter entry
 * shows or hides a post-effect panel and its sub-filter selector, and it can show a share panel
 * over a dimming mask. The constructor styles the views, but `initFragments` must run before the
 * show, hide and apply methods act, because they do nothing while the fragment fields are null.
 * Each show or hide commits one fragment transaction, moves the bottom and right menus through
 * `PictureMenuAnimController`, and fades the shared mask view. `collectPhotoInfo` gathers beauty
 * settings, effect slider values and crop parameters into one shared `PhotoInfoBean`.
 */
package com.renvozo.app.meitucamera.controller.postprocess.picture;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.ActivityPicturePostProcess;
import com.renvozo.app.meitucamera.BaseFaceFragment;
import com.renvozo.app.meitucamera.FilterSelectorFragment;
import com.renvozo.app.meitucamera.FragmentPhotoShare;
import com.renvozo.app.meitucamera.PostEffectFragment;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;
import com.renvozo.meitupic.camera.configurable.contract.CameraFeature;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;

import app.async.BackgroundExecutor;
import app.camera.settings.CameraSettings;
import app.camera.ui.CropPanel;
import app.material.AddressableMaterial;
import app.material.MaterialDataControl;
import app.material.observer.PrefOption;
import logging.Logger2;
import app.picture.preview.PicturePreviewController;
import app.prefs.PreferenceUtils;
import app.script2.PublishTipsPopup;
import analytics.AnalyticsUtil;

public class PicturePostProcessController extends AbsUIController implements View.OnClickListener {

    /**
     * `collectPhotoInfo` fills and returns this same instance each time, so every caller sees the
     * same mutable bean.
     */
    public PhotoInfoBean photoInfo = new PhotoInfoBean();
    /**
     * When false, `initViews` hides the whole right menu and attaches no click listener, so the
     * panel can only be opened by calling `toggleFragment` directly.
     */
    private boolean adjustFilterEnabled;
    /**
     * Only passed through to `PostEffectFragment.newInstance` when `initFragments` creates the
     * effect fragment.
     */
    private boolean hueEffectEnabled;
    /**
     * Selects the grey or light drawer background, the icon variants and the label color in
     * `initViews`.
     */
    private boolean darkTheme;
    /**
     * `initFragments` looks up or creates the effect and sub-filter fragments only when this is
     * true; otherwise those fields stay null and the panel methods skip their work.
     */
    private volatile boolean createFragments;
    /**
     * Optional; `showShareFragment` attaches per-platform share texts only when this is set.
     */
    private PictureSaveController saveController;
    private PictureMenuAnimController bottomBarController;
    /**
     * Tip popup anchored on the publish button; `toggleFragment` dismisses it if it is showing.
     */
    private PublishTipsPopup communityPublishHelper;
    private View rightMenuView;
    /**
     * The "new" badge on the adjust-filter entry, driven by the `sp_camera_post_new` preference.
     */
    private ImageView filterNewIcon;
    /**
     * Set only by `initFragments`, and only when the `SHARE_PHOTO_TO_SNS` feature is on; the share
     * methods return early while it is null.
     */
    @Nullable
    private FragmentPhotoShare shareFragment;

    /**
     * When `initFragments` creates it, this holds the same instance as `effectFragment`, typed as
     * a plain `Fragment` for show and hide calls.
     */
    @Nullable
    private Fragment postProcessFragment;

    @Nullable
    private PostEffectFragment effectFragment;

    /**
     * Sub-filter strip shown alongside the post-effect panel; it is null unless `createFragments`
     * was true.
     */
    @Nullable
    private FilterSelectorFragment subFilterFragment;

    /**
     * `initFragments` reads `hueEffectLocked`, `imageSource` and `effectMode` from it.
     */
    private PostProcessIntentExtra intentExtra;

    @NonNull
    private CameraConfiguration cameraConfiguration;

    /**
     * The activity must also implement `UIControllerManager`, since it is cast to one for the
     * superclass. `initViews` runs here, so the menu views must already be in the activity's
     * layout.
     */
    public PicturePostProcessController(@NonNull Activity activity, @NonNull WrappedUi wrappedUi,
            @NonNull CameraConfiguration cameraConfiguration, @NonNull PictureMenuAnimController bottomBarController,
            @NonNull PostProcessIntentExtra postProcessIntentExtra,
            boolean adjustFilterEnabled, boolean hueEffectEnabled,
            boolean createFragments, boolean activityResumed, boolean darkTheme) {
        super(activity, ((UIControllerManager) activity), wrappedUi);
        this.cameraConfiguration = cameraConfiguration;
        this.adjustFilterEnabled = adjustFilterEnabled;
        this.hueEffectEnabled = hueEffectEnabled;
        this.intentExtra = postProcessIntentExtra;
        this.createFragments = createFragments;
        this.darkTheme = darkTheme;
        this.bottomBarController = bottomBarController;
        initViews();
        // Wraps the activity's publish button so the tip popup can anchor to it.
        communityPublishHelper = new PublishTipsPopup(activity, new WrappedUi("ActivityPicturePostProcess").wrapUi(1, activity.findViewById(R.id.btn_publish)));
        this.bottomBarController = bottomBarController;
    }

    /**
     * Fades the full-screen mask over 300 ms. A color of `Integer.MAX_VALUE` keeps the current
     * background. For example, `hideShareFragment` fades out the black50 set by
     * `showShareFragment` without a color jump. The view becomes `VISIBLE` at the start of a
     * fade-in so the fade can be seen, and `GONE` only at the end of a fade-out.
     */
    private void animateMaskView(final int color, final boolean visible) {
        final View maskView = findViewById(R.id.mask_view);

        if (color != Integer.MAX_VALUE) {
            maskView.setBackgroundColor(color);
        }

        maskView.animate().alpha(visible ? 1f : 0f)
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (visible) {
                            maskView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!visible) {
                            maskView.setVisibility(View.GONE);
                        }
                    }
                })
                .start();
    }

    /**
     * Picks the entry's icon and label from the `PHOTO_FOR_INTERNAL_PURPOSE` feature. When that
     * feature is on, it shows the filter icon and label and puts the bottom bar in senior-edit
     * mode; otherwise it shows the edit icon and label with that mode off.
     */
    private void initViews() {
        FragmentTransaction ft = ((FragmentActivity) getActivity()).getSupportFragmentManager().beginTransaction();

        rightMenuView = findViewById(R.id.ll_right_menu);
        rightMenuView.setBackgroundResource(darkTheme ? R.drawable.meitu_camera__right_floating_drawer_grey : R.drawable.meitu_camera__right_floating_drawer);

        TextView adjustFilterLabel = ((TextView) findViewById(R.id.tv_adjust_filter));
        // On the dark theme the label uses dark text on the grey drawer; otherwise it uses white.
        adjustFilterLabel.setTextColor(darkTheme ? Color.parseColor("#2C2E30") : Color.WHITE);
        ImageView adjustFilterIv = (ImageView) findViewById(R.id.btn_adjust_filter);
        boolean isSeniorEnabled = cameraConfiguration.isFeatureOn(CameraFeature.PHOTO_FOR_INTERNAL_PURPOSE);
        if (isSeniorEnabled) {
            adjustFilterIv.setBackgroundResource(darkTheme ? R.drawable.meitu_camera__post_filter_dark : R.drawable.meitu_camera__post_filter);
            adjustFilterLabel.setText(R.string.meitu_camera__filter);
            bottomBarController.setSeniorEditMode(true);
        } else {
            adjustFilterIv.setBackgroundResource(darkTheme ? R.drawable.meitu_camera__senior_edit_dark : R.drawable.meitu_camera__senior_edit);
            adjustFilterLabel.setText(R.string.edit);
            bottomBarController.setSeniorEditMode(false);
        }

        if (!adjustFilterEnabled) {
            rightMenuView.setVisibility(View.GONE);
        } else {
            View adjustFilterView = findViewById(R.id.rl_adjust_filter);
            adjustFilterView.setOnClickListener(this);
        }

        filterNewIcon = ((ImageView) findViewById(R.id.filter_has_new));

        // The preference defaults to true, so the badge shows until `toggleFragment` first stores
        // false.
        if (PreferenceUtils.getBoolean4(getActivity(), "sp_camera_post_new", true)) {
            filterNewIcon.setVisibility(View.VISIBLE);
        } else {
            filterNewIcon.setVisibility(View.GONE);
        }

        ft.commitAllowingStateLoss();
    }

    /**
     * Same steps as the direct path in `onClick`, run once the preview's pending first-time
     * processing has finished.
     */
    private void restorePostProcess() {
        toggleFragment("fragment_tag_post_process");
        hideFilterNewAndNotify();
    }


    /**
     * Called through the central controller's `runOnUi`; it posts the restore through
     * `securelyRunOnUiThread` before touching fragments.
     */
    private void runAfterFirstEffect() {
        Logger2.debug("PictureData", "finish processing first time effect, do next process...");
        securelyRunOnUiThread(this::restorePostProcess);
    }


    /**
     * Clears the "new" flag of the advanced-filter submodule and the new-counts of its four
     * categories. Callers run it through `BackgroundExecutor`, off the UI thread.
     */
    private static void resetAdvancedFilters() {
        MaterialDataControl.setSubModuleNew(Category.CAMERA_ADVANCED_FILTER_M.getSubModuleId(), false);
        MaterialDataControl.resetCategoryNewCount(Category.CAMERA_ADVANCED_FILTER_M.getCategoryId());
        MaterialDataControl.resetCategoryNewCount(Category.CAMERA_ADVANCED_FILTER_T.getCategoryId());
        MaterialDataControl.resetCategoryNewCount(Category.CAMERA_ADVANCED_FILTER_V.getCategoryId());
        MaterialDataControl.resetCategoryNewCount(Category.CAMERA_ADVANCED_FILTER_S.getCategoryId());
    }

    /**
     * `toggleFragment` has just set the badge to `GONE`; this sets it to `INVISIBLE`, which is the
     * state left after a click. The effect fragment then applies any changes it was holding.
     */
    private void hideFilterNewAndNotify() {
        filterNewIcon.setVisibility(View.INVISIBLE);
        BackgroundExecutor.execute(()-> resetAdvancedFilters());
        if (effectFragment != null) {
            effectFragment.applyPendingChanges();
        }
    }

    /**
     * Looks up the preview controller by its class-name tag and reloads its preview data;
     * `hideShareFragment` calls this after the share panel closes.
     */
    private void notifySeniorEditController() {
        UIControllerManager uiControllerManager = getUIControllerManager();
        if (uiControllerManager != null) {
            PicturePreviewController seniorEditController = (PicturePreviewController) uiControllerManager.findControllerByTag(
                    PicturePreviewController.class.getName());
            seniorEditController.reloadPreviewData();
        }
    }

    /**
     * Does nothing if `initFragments` never created the sub-filter fragment.
     */
    public void showSubFilter(boolean show) {
        if (subFilterFragment != null) {
            ActivityPicturePostProcess activity = (ActivityPicturePostProcess) getActivity();
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            if (show) {
                ft.show(subFilterFragment);
            } else {
                ft.hide(subFilterFragment);
            }
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Has effect only after `initFragments` has created the effect fragment; called earlier, the
     * processor is never handed over.
     */
    public void setSeniorEditController(@NonNull PicturePreviewController seniorEditController) {
        if (effectFragment != null) {
            effectFragment.setProcessor(seniorEditController);
        }
    }

    public void setSaveController(@Nullable PictureSaveController saveController) {
        this.saveController = saveController;
    }

    /**
     * Shows the tip only when the community publish feature is on.
     */
    public void showCommunityPublishTip() {
        if (cameraConfiguration.isFeatureOn(CameraFeature.PUBLISH_PHOTO_TO_COMMUNITY) && null != communityPublishHelper) {
            communityPublishHelper.showTips(3000);
        }
    }

    /**
     * Returns quietly when the share feature is off or the activity is no longer usable; the path
     * may be null. When shown, it dims the screen with a 50% black mask and moves the bottom and
     * right menus away, which `hideShareFragment` reverses.
     */
    public void showShareFragment(@Nullable String processedPhotoPath) {
        if (shareFragment == null) {
            return;
        }
        FragmentActivity activity = ((FragmentActivity) getSecureContextForUI());
        if (activity == null) {
            return;
        }
        shareFragment.setImagePath(processedPhotoPath);
        if (saveController != null) {
            // Share texts come from extras the save controller writes onto a fresh Intent; a key
            // it did not set yields null for that platform.
            final Intent extras = saveController.attachShareTopicExtras(new Intent());
            shareFragment.setQzoneContent(extras.getStringExtra("extra_material_share_text_for_qzone"));
            shareFragment.setWeiboContent(extras.getStringExtra("extra_material_share_text_for_weibo"));
            shareFragment.setMeipaiContent(extras.getStringExtra("extra_material_share_text_for_meipai"));
        }

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.top_up, R.anim.top_down, R.anim.top_up, R.anim.top_down);
        ft.show(shareFragment);
        ft.commitAllowingStateLoss();
        animateMaskView(ContextCompat.getColor(BaseApplication.getApplication(), R.color.black50), true);
        bottomBarController.animateBottomMenu(false);
        bottomBarController.animateRightMenu(false, false);
    }

    /**
     * Every call, for any tag, hides the badge, stores false in the badge preference and closes
     * the publish tip. Fragments change only for `fragment_tag_post_process` when the panel
     * exists; otherwise an empty transaction is committed. A hidden panel is shown and a visible
     * one is hidden, with the menus and mask moved the opposite way.
     */
    public void toggleFragment(@NonNull String tag) {
        FragmentActivity activity = ((FragmentActivity) getSecureContextForUI());
        if (activity == null) {
            return;
        }
        filterNewIcon.setVisibility(View.GONE);
        PreferenceUtils.putBoolean3(getActivity(), "sp_camera_post_new", false);
        if (communityPublishHelper != null && communityPublishHelper.isTipsShowing()) {
            communityPublishHelper.dismissTips();
        }

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.top_up, R.anim.top_down, R.anim.top_up, R.anim.top_down);
        // This local shadows the field; it reads the field only in the show branch.
        PostEffectFragment effectFragment;
        if ("fragment_tag_post_process".equals(tag) && postProcessFragment != null) {
            if (postProcessFragment.isHidden()) {
                if (cameraConfiguration.isFeatureOff(CameraFeature.PHOTO_FOR_INTERNAL_PURPOSE)) {
                    EventReporter.onEvent("camera_multiedit", "类型", "单图");
                }

                ft.show(postProcessFragment);
                effectFragment = this.effectFragment;
                // The sub-filter strip reappears only if the effect fragment's current
                // sub-fragment was visible. For example, a sub-fragment hidden before the panel
                // closed stays hidden when the panel reopens.
                if (effectFragment != null && effectFragment.getCurrentSubFragment() != null && !effectFragment.getCurrentSubFragment().isHidden()) {
                    ft.show(subFilterFragment);
                    AnalyticsUtil.reportEffectListShow("拍后");
                }
                bottomBarController.animateBottomMenu(false);
                bottomBarController.slideRightMenu(false);
                // A color of 0 makes the mask transparent while it fades out.
                animateMaskView(0, false);
            } else {
                ft.hide(postProcessFragment);
                ft.hide(subFilterFragment);
                bottomBarController.animateBottomMenu(true);
                bottomBarController.slideRightMenu(true);
                // Keeps the current mask color, so hiding the panel does not flash a different
                // color.
                animateMaskView(Integer.MAX_VALUE, false);
            }

        }
        ft.commitAllowingStateLoss();
    }

    /**
     * The sub-filter strip is made visible only while the post-effect panel is visible, and is
     * hidden otherwise. `commitNowAllowingStateLoss` applies that synchronously, before the
     * sticker is handed to the strip.
     */
    public void applyStickerFilter(CameraSticker sticker) {
        FragmentActivity activity = ((FragmentActivity) getSecureContextForUI());
        if (activity == null) {
            return;
        }
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        if (subFilterFragment != null) {
            if (postProcessFragment != null && postProcessFragment.isVisible()) {
                if (!subFilterFragment.isVisible()) {
                    ft.show(subFilterFragment);
                }
            } else {
                ft.hide(subFilterFragment);
            }
        }

        ft.commitNowAllowingStateLoss();
        if (subFilterFragment != null) {
            subFilterFragment.setSelectedSticker(sticker);
        }
    }

    /**
     * Returns null when there is no post-effect fragment or it is hidden.
     */
    public String getVisibleFragmentTag() {
        return postProcessFragment != null
                && !postProcessFragment.isHidden()
                ? "fragment_tag_post_process" : null;
    }

    /**
     * Null when `initFragments` created no effect fragment, or when the fragment has no current
     * sub-fragment.
     */
    @Nullable
    public BaseFaceFragment getEffectController() {
        if (effectFragment != null) {
            return effectFragment.getCurrentSubFragment();
        }
        return null;
    }

    /**
     * Beauty settings are written into the shared bean first. If there is no effect fragment, the
     * method returns null, but the bean keeps those beauty values. Filter fields change only when
     * a sticker is selected, so with no sticker the bean keeps whatever filter values it held
     * before.
     */
    public PhotoInfoBean collectPhotoInfo() {
        PhotoInfoBean photoInfoBean = photoInfo;

        // `processedPath` is only logged here, not assigned.
        Logger2.debug("PictureData", "processed path: " + photoInfoBean.processedPath);

        photoInfoBean.beautyLevel = CameraSettings.defaultLayoutSetting.getInt();
        Logger2.debug("PictureData", "beautyLevel: " + photoInfoBean.beautyLevel);

        photoInfoBean.skinCareLevel = CameraSettings.importBeautySmooth.getInt();
        Logger2.debug("PictureData", "skinCareLevel: " + photoInfoBean.skinCareLevel);

        photoInfoBean.skinColorLevel = CameraSettings.importSkinTune.getInt();
        Logger2.debug("PictureData", "skinColorLevel: " + photoInfoBean.skinColorLevel);

        photoInfoBean.beautyShapeEnable = CameraSettings.importBeautyShape.getBoolean();
        Logger2.debug("PictureData", "beautyShapeEnable: " + photoInfoBean.beautyShapeEnable);

        photoInfoBean.beautyAntiAcneEnable = CameraSettings.importRemoveAcne.getBoolean();
        Logger2.debug("PictureData", "beautyAntiAcneEnable: " + photoInfoBean.beautyAntiAcneEnable);

        if (effectFragment == null) {
            Logger2.debug("PictureData", "post effect fragment is null, return.");
            return null;
        }

        CameraSticker sticker = effectFragment.getSticker();
        if (sticker != null) {
            photoInfoBean.filterMaterialId = sticker.getMaterialId();
            Logger2.debug("PictureData", "filterMaterialId: " + photoInfoBean.filterMaterialId);
            photoInfoBean.filterSubCategoryId = sticker.getSubCategoryId();
            photoInfoBean.filterCategoryId = sticker.getCategoryId();
            Logger2.debug("PictureData", "filterSubCategoryId: " + photoInfoBean.filterSubCategoryId);
            photoInfoBean.filterInnerIndex = sticker.getInnerARIndex();
            Logger2.debug("PictureData", "filterInnerIndex: " + photoInfoBean.filterInnerIndex);
            photoInfoBean.filterAlpha = sticker.getFilterAlpha();
            Logger2.debug("PictureData", "filterAlpha: " + photoInfoBean.filterAlpha);
        } else {
            Logger2.debug("PictureData", "no filter applied.");
        }
        // Each adjustment value is read from the effect fragment by its string key.
        photoInfoBean.light = effectFragment.getProgressValue("seniorLight");
        Logger2.debug("PictureData", "light: " + photoInfoBean.light);

        photoInfoBean.contrast = effectFragment.getProgressValue("seniorContrastRatio");
        Logger2.debug("PictureData", "contrast: " + photoInfoBean.contrast);

        photoInfoBean.saturation = effectFragment.getProgressValue("seniorSaturation");
        Logger2.debug("PictureData", "saturation: " + photoInfoBean.saturation);

        photoInfoBean.temperature = effectFragment.getProgressValue("seniorTemperature");
        Logger2.debug("PictureData", "temperature: " + photoInfoBean.temperature);

        photoInfoBean.dispersion = effectFragment.getProgressValue("seniorDispersion");
        Logger2.debug("PictureData", "dispersion: " + photoInfoBean.dispersion);

        photoInfoBean.highLight = effectFragment.getProgressValue("seniorHighLight");
        Logger2.debug("PictureData", "highLight: " + photoInfoBean.highLight);

        photoInfoBean.shadows = effectFragment.getProgressValue("seniorShadows");
        Logger2.debug("PictureData", "shadows: " + photoInfoBean.shadows);

        photoInfoBean.fade = effectFragment.getProgressValue("seniorFade");
        Logger2.debug("PictureData", "fade: " + photoInfoBean.fade);

        photoInfoBean.vignette = effectFragment.getProgressValue("seniorVignette");
        Logger2.debug("PictureData", "vignette: " + photoInfoBean.vignette);

        photoInfoBean.sharpen = effectFragment.getProgressValue("seniorSharpen");
        Logger2.debug("PictureData", "sharpen: " + photoInfoBean.sharpen);

        photoInfoBean.correctHorizontal = effectFragment.getProgressValue("seniorCorrectHorizontal");
        Logger2.debug("PictureData", "correctHorizontal: " + photoInfoBean.correctHorizontal);

        photoInfoBean.correctVertical = effectFragment.getProgressValue("seniorCorrectVertical");
        Logger2.debug("PictureData", "correctVertical: " + photoInfoBean.correctVertical);

        photoInfoBean.correctCentral = effectFragment.getProgressValue("seniorCorrectCenteral");
        Logger2.debug("PictureData", "correctCentral: " + photoInfoBean.correctCentral);

        // Crop parameters come from the `CropPanel` controller registered under its class name. If
        // the manager or the panel is missing, `cutParams` is left unchanged.
        UIControllerManager uiControllerManager = getUIControllerManager();
        if (uiControllerManager != null) {
            CropPanel seniorEditController = (CropPanel) uiControllerManager.findControllerByTag(CropPanel.class.getName());
            if (seniorEditController != null) {
                photoInfoBean.cutParams = seniorEditController.getCutParams();
                Logger2.debug("PictureData", "cutParams: " + photoInfoBean.cutParams);
            } else {
                Logger2.debug("PictureData", "cannot resolve SeniorEditController.");
            }
        } else {
            Logger2.debug("PictureData", "uiControllerManager is null.");
        }

        return photoInfoBean;
    }

    /**
     * Acts only while the panel is visible, and toggling a visible panel hides it; a hidden panel
     * is left as is.
     */
    public void refreshPostProcess() {
        if (postProcessFragment != null && !postProcessFragment.isHidden()) {
            toggleFragment("fragment_tag_post_process");
        }
    }

    /**
     * Handles only the adjust-filter entry, and nothing happens without a registered preview
     * controller. While the preview still has post-processing pending, the toggle is deferred to
     * `runAfterFirstEffect` instead of running now.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rl_adjust_filter) {
            UIControllerManager uiControllerManager = getUIControllerManager();
            if (uiControllerManager != null) {
                PicturePreviewController seniorEditController =
                        (PicturePreviewController) uiControllerManager.findControllerByTag(PicturePreviewController.class.getName());
                if (seniorEditController != null) {
                    boolean isEditorProcessing = seniorEditController.isPostProcessPending();
                    if (isEditorProcessing) {
                        Logger2.debug("PictureData", "processing first Time effect...show loading");
                        getCentralController().runOnUi(this::runAfterFirstEffect);
                    } else {
                        toggleFragment("fragment_tag_post_process");
                        hideFilterNewAndNotify();
                    }
                }
            }
        }
    }

    /**
     * Reverses `showShareFragment`. It hides the share panel, fades the mask out in its current
     * color and brings the menus back, then has the preview reload its data.
     */
    public void hideShareFragment() {
        if (shareFragment == null) {
            return;
        }
        FragmentActivity activity = ((FragmentActivity) getSecureContextForUI());
        if (activity == null) {
            return;
        }
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.top_up, R.anim.top_down, R.anim.top_up, R.anim.top_down);
        ft.hide(shareFragment);
        ft.commitAllowingStateLoss();
        animateMaskView(Integer.MAX_VALUE, false);
        bottomBarController.animateBottomMenu(true);
        bottomBarController.animateRightMenu(true, false);
        notifySeniorEditController();
    }

    /**
     * Returns true only when it hid a visible post-effect panel, so a back-press caller can tell
     * whether the press was used.
     */
    public boolean dismissPostProcess() {
        boolean success;
        if (postProcessFragment != null && !postProcessFragment.isHidden()) {
            toggleFragment("fragment_tag_post_process");
            success = true;
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Reuses fragments the fragment manager already holds under their tags, and creates new ones
     * only when none is found. It adds the panels hidden, edits the effect fragment's arguments,
     * and commits everything in one transaction.
     */
    public void initFragments() {
        FragmentActivity activity = ((FragmentActivity) getSecureContextForUI());
        if (activity == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        if (createFragments) {
            // The chained assignment keeps both fields on the same instance; the cast requires any
            // fragment under this tag to be a `PostEffectFragment`.
            postProcessFragment = effectFragment = (PostEffectFragment) fragmentManager.findFragmentByTag("fragment_tag_post_process");

            if (effectFragment == null) {
                // With no intent extra, the hue lock defaults to false and the effect mode to 0.
                postProcessFragment = effectFragment = PostEffectFragment.newInstance(false, hueEffectEnabled, createFragments, (intentExtra != null) && intentExtra.hueEffectLocked, false, intentExtra != null ? intentExtra.effectMode : 0, true);
            }

            subFilterFragment = (FilterSelectorFragment) fragmentManager.findFragmentByTag("FragmentSubFilterSelector");
            if (subFilterFragment == null) {
                subFilterFragment = FilterSelectorFragment.newInstanceFromPreview(false);
                ft.replace(R.id.fl_container_sub_filter, subFilterFragment, "FragmentSubFilterSelector");
            }
        }

        if (postProcessFragment != null) {
            if (!postProcessFragment.isAdded()) {
                // Added hidden, so the panel appears only when `toggleFragment` shows it.
                ft.add(R.id.fl_container_post_filter, postProcessFragment, "fragment_tag_post_process").hide(postProcessFragment);
            }

            Bundle bundle = postProcessFragment.getArguments();
            if (bundle != null) {
                // When the hue effect is locked or `imageSource` is 1, the initial selection uses
                // fixed subcategory and material ids. Otherwise it uses the addresses of the
                // stored filter setting.
                if (intentExtra.hueEffectLocked || intentExtra.imageSource == 1) {
                    bundle.putLong("arg_key_initial_selected_subcategory_id", 2002100L);
                    bundle.putLong("arg_key_initial_selected_material_id", 2007601000L);
                } else {
                    PrefOption<AddressableMaterial> meihuaFilter = CameraSettings.meihuaFilter;
                    bundle.putLong("arg_key_initial_selected_subcategory_id", meihuaFilter.getLoadedValue().indexAddress);
                    bundle.putLong("arg_key_initial_selected_material_id", meihuaFilter.getLoadedValue().dataAddress);
                }
                // Turns off silent material fetching for this fragment.
                bundle.putBoolean("arg_key_fetch_material_silently", false);
                postProcessFragment.setArguments(bundle);
            }
        }

        if (cameraConfiguration.isFeatureOn(CameraFeature.SHARE_PHOTO_TO_SNS)) {
            String shareTag = FragmentPhotoShare.TAG;
            shareFragment = (FragmentPhotoShare) fragmentManager.findFragmentByTag(shareTag);
            if (shareFragment == null) {
                shareFragment = FragmentPhotoShare.newInstance();
            }
            // A share fragment found by tag is usually already added; only a new instance needs
            // adding, hidden, to the share container.
            if (!shareFragment.isAdded()) {
                ft.add(R.id.fl_container_share, shareFragment, shareTag).hide(shareFragment);
            }
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Returns false when there is no effect fragment. Otherwise it returns the fragment's
     * back-press result, and calling this runs that back-press handling.
     */
    public boolean isEffectFragmentReady() {
        return effectFragment != null && effectFragment.handleBackPressed();
    }

    /** A tap on the picture folds the menus away or brings them back. */
    public void toggleMenu() {
        bottomBarController.toggle();
    }

    /**
     * Lets other controllers show or hide the right menu directly, skipping the slide animations
     * used by `bottomBarController`.
     */
    public void setRightMenuVisibility(int visibility) {
        if (rightMenuView != null) {
            rightMenuView.setVisibility(visibility);
        }
    }
}
