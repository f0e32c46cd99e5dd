/*
 * Drives the picture post-processing screen's share panel: it lazily adds a share fragment in a
 * hidden state, shows or hides it with custom fragment animations, and fades a dimming mask view
 * alongside. It also gathers the current beauty settings into one shared PhotoInfoBean, plus the
 * crop panel's cut parameters when that panel can be found through the controller manager. Share
 * texts come from an optional save controller, which must be set before showShareFragment for them
 * to apply. The activity must implement UIControllerManager, and the fragment methods cast the UI
 * context to FragmentActivity.
 */
package com.renvozo.app.meitucamera.controller.postprocess.picture;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.app.meitucamera.FragmentPhotoShare;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;
import com.renvozo.meitupic.camera.configurable.contract.CameraFeature;

import app.camera.ui.CropPanel;
import logging.Logger2;
import app.script2.PublishTipsPopup;
import app.camera.settings.CameraSettings;

public class PicturePostController extends AbsUIController {

    /**
     * Public and reused: collectPhotoInfo writes into and returns this same instance, so every
     * caller shares it.
     */
    public PhotoInfoBean photoInfo = new PhotoInfoBean();

    /**
     * Null until initShareFragment runs with the share feature on; while null, hideShareFragment
     * returns early and showShareFragment stops after trying to create it.
     */
    @Nullable
    private FragmentPhotoShare shareFragment;
    private PublishTipsPopup publishController;

    /**
     * Decides whether a share fragment is created at all.
     */
    @NonNull
    private CameraConfiguration cameraConfiguration;
    private NewPicturePostSaveController saveController;

    public PicturePostController(@NonNull Activity activity,
                                 @NonNull WrappedUi wrappedUi,
                                 @NonNull CameraConfiguration cameraConfiguration,
                                 @NonNull PictureMenuAnimController pictureMenuAnimController,//底部以及右侧按钮菜单的动画控制
                                 @NonNull PostProcessIntentExtra extra,
                                 boolean isLightMenu,
                                 boolean shouldHideVideoEntries,
                                 boolean isCameraHDR,
                                 boolean isChangeFunctionEntryBtnUI,
                                 boolean isVideoMenuMode) {
        // The cast requires the activity to implement UIControllerManager, or construction throws
        // ClassCastException.
        super(activity, (UIControllerManager) activity, wrappedUi);
        this.cameraConfiguration = cameraConfiguration;

        // Wraps only the publish button as its own UI root, with mode 1, for the tips popup.
        publishController = new PublishTipsPopup(activity,
                new WrappedUi("ActivityPicturePostProcess").wrapUi(1, activity.findViewById(R.id.btn_publish)));
    }

    /**
     * Fades the mask view in or out.
     *
     * @param color background color to apply, or Integer.MAX_VALUE to keep the current one
     * @param show whether to show or hide
     */
    private void animateMask(int color, boolean show) {
        View maskView = findViewById(R.id.mask_view);
        if (maskView == null) { return; }
        // Integer.MAX_VALUE is the sentinel for keeping the current background; hideShareFragment
        // passes it so fading out leaves the color unchanged.
        if (color != Integer.MAX_VALUE) { maskView.setBackgroundColor(color); }
        maskView.animate()
                .alpha(show ? 1 : 0)
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Set to GONE only after the fade ends so the fade-out stays visible; a
                        // gone view takes no layout space and gets no touches.
                        if (!show) { maskView.setVisibility(View.GONE); }
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Set to VISIBLE at start so the fade-in from a low alpha can be seen.
                        if (show) { maskView.setVisibility(View.VISIBLE); }
                    }
                })
                .start();
    }

    /**
     * Copies the CameraSettings values current at call time into photoInfo on every call, then
     * adds crop parameters when possible. Note that beautyLevel is read from stickerLayoutSetting.
     */
    public PhotoInfoBean collectPhotoInfo() {
        PhotoInfoBean photoData = photoInfo;//获取当前保存的参数
        Logger2.debug("PictureData", "processed path: " + photoData.processedPath);
        photoData.beautyLevel = CameraSettings.stickerLayoutSetting.getInt();
        Logger2.debug("PictureData", "beautyLevel: " + photoData.beautyLevel);
        photoData.skinCareLevel = CameraSettings.skinCareLevel.getInt();
        Logger2.debug("PictureData", "skinCareLevel: " + photoData.skinCareLevel);
        photoData.skinColorLevel = CameraSettings.skinTune.getInt();
        Logger2.debug("PictureData", "skinColorLevel: " + photoData.skinColorLevel);
        photoData.beautyShapeEnable = CameraSettings.beautyShape.getBoolean();
        Logger2.debug("PictureData", "beautyShapeEnable: " + photoData.beautyShapeEnable);
        photoData.beautyAntiAcneEnable = CameraSettings.removeAcne.getBoolean();
        Logger2.debug("PictureData", "beautyAntiAcneEnable: " + photoData.beautyAntiAcneEnable);

        UIControllerManager uiManager = getUIControllerManager();
        // Both early returns leave cutParams at whatever value it held before; it is not cleared.
        if (uiManager == null) {
            Logger2.debug("PictureData", "uiControllerManager is null.");
            return photoData;
        }
        // The crop panel is looked up under its class name as tag; the cast requires that tag to
        // map to a CropPanel.
        CropPanel cropPanel = (CropPanel) uiManager.findControllerByTag(CropPanel.class.getName());
        if (cropPanel == null) {
            Logger2.debug("PictureData", "cannot resolve SeniorEditController.");
            return photoData;
        }

        photoData.cutParams = cropPanel.getCutParams();
        Logger2.debug("PictureData", "cutParams: " + photoData.cutParams);

        return photoData;
    }

    //隐藏fragment 恢复到未分享状态
    public void hideShareFragment() {
        if (shareFragment == null) { return; }

        FragmentActivity activity = (FragmentActivity) getSecureContextForUI();
        if (activity == null) { return; }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Same animation set as showShareFragment, so showing and hiding use matching transitions.
        transaction.setCustomAnimations(R.anim.top_up, R.anim.top_down, R.anim.top_up, R.anim.top_down);
        transaction.hide(shareFragment);
        // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws once the
        // activity has saved its state, at the cost that the change may be lost on restore.
        transaction.commitAllowingStateLoss();

        animateMask(Integer.MAX_VALUE, false);
    }

    public void initShareFragment() {
        FragmentActivity activity = (FragmentActivity) getSecureContextForUI();
        if (activity == null) { return; }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        // Committed even when the feature is off, in which case the transaction is empty.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (cameraConfiguration.isFeatureOn(CameraFeature.SHARE_PHOTO_TO_SNS)) {
            String tag = FragmentPhotoShare.TAG;
            // Looking up by tag first reuses a fragment the FragmentManager already holds, e.g.
            // one restored after recreation, instead of adding a second one.
            shareFragment = (FragmentPhotoShare) fragmentManager.findFragmentByTag(tag);
            if (shareFragment == null) {
                shareFragment = FragmentPhotoShare.newInstance();
            }

            // Rebinds the fragment to this controller every time, including a reused one.
            shareFragment.setController(this);

            // Added already hidden, so showShareFragment only has to show it.
            if (!shareFragment.isAdded()) {
                transaction
                        .add(R.id.fl_container_share, shareFragment, tag)
                        .hide(shareFragment);
            }
        }
        transaction.commitAllowingStateLoss();
    }

    public void setSaveController(@Nullable NewPicturePostSaveController saveController) {
        this.saveController = saveController;
    }

    public void showShareFragment(@Nullable String imagePath) {
        // Lazy init; if the share feature is off the fragment stays null and the check below
        // returns.
        if (shareFragment == null) { initShareFragment(); }

        FragmentActivity activity = (FragmentActivity) getSecureContextForUI();
        if (activity == null || shareFragment == null) { return; }

        shareFragment.setImagePath(imagePath);
        // Without a save controller the fragment keeps whatever share texts it had before.
        if (saveController != null) {
            // The share texts travel as string extras on a scratch Intent; a missing key yields
            // null.
            Intent intent = saveController.attachTopicShareExtras(new Intent());
            shareFragment.setQzoneContent(intent.getStringExtra("extra_material_share_text_for_qzone"));
            shareFragment.setWeiboContent(intent.getStringExtra("extra_material_share_text_for_weibo"));
            shareFragment.setMeipaiContent(intent.getStringExtra("extra_material_share_text_for_meipai"));
        }

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.top_up, R.anim.top_down, R.anim.top_up, R.anim.top_down);
        transaction.show(shareFragment);
        transaction.commitAllowingStateLoss();

        // The mask fades in with the black50 color at the same time as the fragment's show
        // animation.
        animateMask(ContextCompat.getColor(BaseApplication.getApplication(), R.color.black50), true);
    }
}
