/*
 * An Android activity for editing one picture from a multi-picture selection. It reads a
 * PhotoInfoBean and launch options from its intent, builds a preview controller with a save helper
 * and a pre-process controller around it, and hosts an effect fragment and a sub-filter fragment.
 * Input is blocked from onCreate onward. The bitmap-loaded event and the effect fragment's result
 * callback each set a flag, and whichever arrives second reapplies the stored filter and advanced
 * parameters on a background thread. Complete fills the bean from the current UI state, saves it,
 * notifies the picker and posts an event; cancel, back and an external edit notification close the
 * screen.
 */
package com.renvozo.app.meitucamera.multipictures;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.album2.multiPic.CutParams;
import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.album2.picker.PickerHelper;
import com.renvozo.app.meitucamera.AdvancedFilterSelectorFragment;
import com.renvozo.app.meitucamera.BaseFaceFragment;
import com.renvozo.app.meitucamera.BasePicturePostProcessActivity;
import com.renvozo.app.meitucamera.FilterSelectorFragment;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.bean.ResultPageEditNotifyBean;
import com.renvozo.app.meitucamera.event.CountFlagState;
import com.renvozo.app.meitucamera.event.PhotoEvent;
import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.common.ImageCache;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.util.divideUX.DefaultUIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.UIControllerUtils;
import com.renvozo.library.uxkit.widget.FlingImageView;
import com.renvozo.library.uxkit.widget.WaitingBarrier;
import com.renvozo.meitupic.framework.widget.TagDragLayout;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.mtcommunity.common.bean.TagInfo;
import com.renvozo.util.BeautyFileManager;

import app.camera.settings.CameraSettings;
import app.camera.settings.SkinCareLevelPref;
import app.camera.ui.CropPanel;
import app.material.MaterialDataControl;
import app.material.feedback.TipBar;
import app.material.observer.PrefOption;
import app.async.BackgroundExecutor;
import app.picture.preview.LogoPreviewController;
import app.picture.preview.PicturePreProcessController;
import app.picture.preview.PicturePreviewController;
import camera.effect.PictureData;
import clickutil.RapidActionGuard;
import nativeprocess.NativeBitmapPipeline;
import notch.NotchUtil;
import toast.ToastUtil;
import android.widget.Toast;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import callback.PostProcessCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import logging.Logger2;

/**
 * 多图编辑入口
 */
@SuppressWarnings("unchecked")
public class ActivityMultiPictureEdit extends BasePicturePostProcessActivity
        implements CentralController,
        FlingImageView.GestureListener,
        UIControllerManager, View.OnClickListener, PrefOption.OptionListener, PostProcessCallback {
    /**
     * Set when a CountFlagState event reports that the pre-processed preview is ready. The initial
     * filter pass runs only when both this and processedBitmapReady are true, so the two events
     * may arrive in either order.
     */
    private boolean bitmapLoaded;
    /**
     * Set by effectCallback when the effect fragment reports its result; the counterpart of
     * bitmapLoaded.
     */
    private boolean processedBitmapReady;

    /**
     * The bean being edited, taken from the intent. fillPhotoInfo writes into this same object, so
     * any holder of the reference sees the new values.
     */
    private PhotoInfoBean photoInfo;
    private UIControllerManager uiControllerManager;
    private PicturePreviewController imageEditor;
    private PicturePreProcessController photoSourceManager;
    private PictureSaveHelper processController;
    private PostProcessIntentExtra postProcessExtra;//后处理扩展参数

    private MultiPictureEffectFragment postEffectFragment;
    private FilterSelectorFragment subFilterFragment;
    private TipBar<ActivityMultiPictureEdit> statePromptHelper;

    /**
     * In this class it is only ever cleared, by onOptionChanged when the meihuaFilter option
     * changes while it is true.
     */
    private volatile boolean firstEffectPending;
    /**
     * Each waitForLoadAndRun call assigns a new one-count latch, and onPostProcessReady counts it
     * down. A countDown must reach the latch after it is assigned to end the wait early; otherwise
     * the wait ends at its 15-second limit.
     */
    private CountDownLatch loadLatch;
    /**
     * Bound to the main looper, so posts run on the UI thread. It carries the 7-second save
     * timeout and the 300 ms finish delay, and cancelTimeoutAndFinish clears every callback on it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily by whichever method needs it first. show, showDelayed, dismissWhenIdle,
     * reserveOnce and release all act on this one instance.
     */
    private WaitingBarrier interactionBarrier = null;
    /**
     * True only between a reserveOnce in toggleInteractionBarrier and the next release.
     */
    private boolean interactionBarrierHeld = false;

    private View cancelButton;
    private View completeButton;

    private int editType = 0;
    private int comeFrom;
    TagInfo tagInfo;
    TagDragLayout tagLayout;//tag dragview

    /**
     * Consumes every touch. setButtonsVisible attaches it to the buttons while they fade out so
     * they cannot be tapped while hidden.
     */
    @SuppressLint ("ClickableViewAccessibility")
    private final View.OnTouchListener touchBlocker = ActivityMultiPictureEdit::consumeTouch;//touch listener

    /**
     * Written by the save listener's onResult. finishOnSaveResult treats null or empty as a failed
     * save.
     */
    private String savedPicturePath;
    /**
     * The effect fragment's completion hook. Its body mirrors the success branch of the
     * CountFlagState handler, so whichever of the two fires last starts applySeniorEditOnInit.
     */
    ProcessCallback effectCallback = new ProcessCallback() {
        @Override
        public void onResult() {
            processedBitmapReady = true;
            if (!bitmapLoaded) {
                return;
            }
            Logger2.log("PictureData", "show processed bitmap");
            if (imageEditor != null) {
                applySeniorEditOnInit();
            }
            toggleInteractionBarrier(false);
        }
    };

    /**
     * With reserve true and no hold, it reserves once with count 1 and marks the hold. Any other
     * call while held releases with 2 and clears the flag, including a second call with true. When
     * nothing is held, a false call only ensures the barrier exists.
     */
    private void toggleInteractionBarrier(boolean reserve) {
        Logger2.log("FragmentMultiPicturesPostProcess", "toggleInteractionBarrierReserveAndRelease: " + reserve);

        if (interactionBarrier == null) {
            interactionBarrier = new WaitingBarrier(this);
        }

        if (reserve && !interactionBarrierHeld) {
            interactionBarrier.reserveOnce(1);
            interactionBarrierHeld = true;
        } else if (interactionBarrierHeld) {
            interactionBarrier.release(2);
            interactionBarrierHeld = false;
        }
    }

    /**
     * Makes the complete button start at most one save. Nothing in this class clears it, so later
     * taps are ignored until the activity ends.
     */
    private boolean completeClicked = false;

    /**
     * Copies the current editing state into photoInfo and returns it. The sources are the
     * processed path, the beauty level from the effect fragment's seek bar (or the default pref
     * when there is none), the import beauty prefs, the current sticker's filter fields, the
     * fragment's stored advanced values, the blur params and the crop panel's cut params.
     * imageEditor must be non-null because it is dereferenced without a check.
     */
    private PhotoInfoBean fillPhotoInfo(String savePath) {
        PhotoInfoBean photoInfoBean = photoInfo;
        photoInfoBean.processedPath = savePath;
        Logger2.log("PictureData", "processed path: " + photoInfoBean.processedPath);
        if (postEffectFragment != null && postEffectFragment.getBeautySeekBar() != null) {
            photoInfoBean.beautyLevel = postEffectFragment.getBeautySeekBar().getProgress();
        } else {
            photoInfoBean.beautyLevel = CameraSettings.defaultLayoutSetting.getInt();
        }
        Logger2.log("PictureData", "beautyLevel: " + photoInfoBean.beautyLevel);

        photoInfoBean.skinCareLevel = CameraSettings.importBeautySmooth.getInt();
        Logger2.log("PictureData", "skinCareLevel: " + photoInfoBean.skinCareLevel);
        photoInfoBean.skinColorLevel = CameraSettings.importSkinTune.getInt();
        Logger2.log("PictureData", "skinColorLevel: " + photoInfoBean.skinColorLevel);
        photoInfoBean.beautyShapeEnable = CameraSettings.importBeautyShape.getBoolean();
        Logger2.log("PictureData", "beautyShapeEnable: " + photoInfoBean.beautyShapeEnable);

        photoInfoBean.beautyAntiAcneEnable = CameraSettings.importRemoveAcne.getBoolean();
        Logger2.log("PictureData", "beautyAntiAcneEnable: " + photoInfoBean.beautyAntiAcneEnable);

        // With no current sticker, the filter fields keep whatever values the bean already had.
        CameraSticker currentSticker = imageEditor.getCurrentSticker();
        if (currentSticker != null) {
            photoInfoBean.filterMaterialId = currentSticker.getMaterialId();
            Logger2.log("PictureData", "filterMaterialId: " + photoInfoBean.filterMaterialId);
            photoInfoBean.filterSubCategoryId = currentSticker.getSubCategoryId();
            photoInfoBean.filterCategoryId = currentSticker.getCategoryId();
            Logger2.log("PictureData", "filterSubCategoryId: " + photoInfoBean.filterSubCategoryId);

            photoInfoBean.filterInnerIndex = currentSticker.getInnerARIndex();
            Logger2.log("PictureData", "filterInnerIndex: " + photoInfoBean.filterInnerIndex);
            photoInfoBean.filterAlpha = currentSticker.getFilterAlpha();
            Logger2.log("PictureData", "filterAlpha: " + photoInfoBean.filterAlpha);
        } else {
            Logger2.log("PictureData", "no filter applied.");

        }

        // Returning here leaves the bean already updated with the path, beauty and filter fields
        // above, but the caller receives null.
        if (postEffectFragment == null) {
            Logger2.log("PictureData", "post effect fragment is null, return.");
            return null;
        }

        photoInfoBean.light = postEffectFragment.getStoredValue("seniorLight");
        Logger2.log("PictureData", "light: " + photoInfoBean.light);
        photoInfoBean.contrast = postEffectFragment.getStoredValue("seniorContrastRatio");
        Logger2.log("PictureData", "contrast: " + photoInfoBean.contrast);
        photoInfoBean.saturation = postEffectFragment.getStoredValue("seniorSaturation");
        Logger2.log("PictureData", "saturation: " + photoInfoBean.saturation);
        photoInfoBean.temperature = postEffectFragment.getStoredValue("seniorTemperature");
        Logger2.log("PictureData", "temperature: " + photoInfoBean.temperature);
        photoInfoBean.dispersion = postEffectFragment.getStoredValue("seniorDispersion");
        Logger2.log("PictureData", "dispersion: " + photoInfoBean.dispersion);
        photoInfoBean.highLight = postEffectFragment.getStoredValue("seniorHighLight");
        Logger2.log("PictureData", "highLight: " + photoInfoBean.highLight);
        photoInfoBean.shadows = postEffectFragment.getStoredValue("seniorShadows");
        Logger2.log("PictureData", "shadows: " + photoInfoBean.shadows);
        photoInfoBean.fade = postEffectFragment.getStoredValue("seniorFade");
        Logger2.log("PictureData", "fade: " + photoInfoBean.fade);
        photoInfoBean.vignette = postEffectFragment.getStoredValue("seniorVignette");
        Logger2.log("PictureData", "vignette: " + photoInfoBean.vignette);
        photoInfoBean.sharpen = postEffectFragment.getStoredValue("seniorSharpen");
        Logger2.log("PictureData", "sharpen: " + photoInfoBean.sharpen);
        photoInfoBean.correctHorizontal = postEffectFragment.getStoredValue("seniorCorrectHorizontal");
        Logger2.log("PictureData", "correctHorizontal: " + photoInfoBean.correctHorizontal);
        photoInfoBean.correctVertical = postEffectFragment.getStoredValue("seniorCorrectVertical");
        Logger2.log("PictureData", "correctVertical: " + photoInfoBean.correctVertical);
        photoInfoBean.correctCentral = postEffectFragment.getStoredValue("seniorCorrectCenteral");
        Logger2.log("PictureData", "correctCentral: " + photoInfoBean.correctCentral);
        photoInfoBean.blurParams = imageEditor.getBlurParams();
        Logger2.log("PictureData", "blurParams: " + photoInfoBean.blurParams);


        // This local shadows the field. The crop panel is looked up through the editor's own
        // controller manager, not through this activity's.
        UIControllerManager uiControllerManager = imageEditor.getUIControllerManager();
        if (uiControllerManager != null) {
            CropPanel cropPanel = (CropPanel) uiControllerManager.findControllerByTag(CropPanel.class.getName());
            // When no crop panel is registered, cutParams keeps its previous value.
            if (cropPanel != null) {
                photoInfoBean.cutParams = cropPanel.getCutParams();
                Logger2.log("PictureData", "cutParams: " + photoInfoBean.cutParams);
            } else {
                Logger2.log("PictureData", "cannot resolve SeniorEditController.");
            }
        } else {
            Logger2.log("PictureData", "uiControllerManager is null.");
        }


        // Returns the same field object that was filled, not a copy.
        return photoInfo;
    }

    /**
     * Finishing with (0, 0) suppresses the exit transition animation.
     */
    private void closeEditor() {
        finish();
        overridePendingTransition(0, 0);
    }


    /**
     * applyLastFilter runs on the background executor and posts its own view updates back to the
     * UI thread.
     */
    private void applySeniorEditOnInit() {
        Logger2.log("PictureData", "applySeniorEditFilterAndSkinCareOnInit");
        BackgroundExecutor.execute(
                this::applyLastFilter
        );
    }

    /**
     * Does nothing unless the save helper, its controller manager and the bean all exist. An
     * unedited picture is reported and the screen closes without saving. Otherwise input is
     * blocked and the helper saves in the background. finishOnSaveResult is scheduled for 7
     * seconds later in both cases of the save: it closes with the result when a path has arrived,
     * or with a failure toast when none has.
     */
    private void saveProcessedImage() {
        if (processController == null || processController.getUIControllerManager() == null || photoInfo == null) {
            return;
        }

        //计算是否编辑过
        boolean hasEdited = MultiPictureSaveController.isEdited(fillPhotoInfo(photoInfo.processedPath), true, true);
        if (!hasEdited) {
            reportEditConfirm();
            closeEditor();
            return;
        }
        setUiEnabled(true);
        getUiHandler().postDelayed(this::finishOnSaveResult, 7000);
        String processedSuffix;
        // comeFrom 5 selects the publish temp suffix; every other source uses the plain temp
        // suffix.
        if (comeFrom == 5) {
            processedSuffix = "_mtxx_processed_publish_tmp.jpg";
        } else {
            processedSuffix = "_mtxx_processed_tmp.jpg";
        }

        processController.saveProcessedImage(
                photoInfo.srcPath,
                photoInfo.processedPath,
                new MultiPictureSaveController.SaveListener() {
                    // Runs on the background executor. The watermark flag is false when no
                    // PostProcessIntentExtra was passed.
                    private void notifyPicker(PhotoInfoBean data) {
                        boolean meituWatermarkEnable = postProcessExtra != null && postProcessExtra.isMeituWatermarkEnable();
                        PickerHelper.refreshPickerProcessed(data, comeFrom, true, true, false, meituWatermarkEnable);
                        EventBus.getDefault().post(new PhotoEvent(data));
                    }

                    // Records the path first, so the delayed finishOnSaveResult takes its success
                    // branch. The bean is filled again with the real output path before it is
                    // reported.
                    @Override
                    public void onResult(String savePath) {
                        savedPicturePath = savePath;
                        Logger2.log("PictureData", "onPicSaveSucceed: " + savePath);
                        final PhotoInfoBean data = fillPhotoInfo(savePath);
                        reportEditConfirm();

                        // A null bean, which happens when there is no effect fragment, skips
                        // saving the filter and notifying the picker.
                        if (data != null) {
                            CameraSticker currentSticker = imageEditor.getCurrentSticker();
                            if (currentSticker != null) {
                                // Stores the chosen beauty level on the sticker before the picker
                                // saves it for this source path.
                                currentSticker.setBeautyAlpha(data.beautyLevel);
                                PickerHelper.saveFilter(data.srcPath, currentSticker);
                            }
                            BackgroundExecutor.execute(() -> notifyPicker(data));
                        }
                    }

                    @Override
                    public void onFinish() {
                        Logger2.log("PictureData", "onReleaseImageFinish");
                    }
                }, processedSuffix);
    }


    /**
     * Hands the source path to the pre-process controller. Without a bean nothing is loaded, and
     * the input block set in onCreate is not released by a load event.
     */
    private void loadSourcePath() {
        if (photoInfo == null) {
            return;
        }
        photoSourceManager.prepareImage(photoInfo.srcPath);
    }

    /**
     * Both buttons fade from alpha 0 to 1 over 600 ms; fill-after keeps them fully visible once
     * the animation ends.
     */
    private void initButtons() {
        completeButton = findViewById(R.id.btn_complete);
        completeButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);

        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(600);
        animation.setFillAfter(true);

        completeButton.startAnimation(animation);
        cancelButton.startAnimation(animation);

        // Adds margin for a display cutout to the top menu bar.
        NotchUtil.applyNotchMargin(findViewById(R.id.real_edit_menu_top));
    }


    /**
     * Reuses fragments found by tag, such as after the activity is recreated, and adds only newly
     * created ones. The listener, editor and callback are bound again on every call because the
     * preview controller is new each time. commitAllowingStateLoss lets the commit go through even
     * after state has been saved.
     */
    private void initFragments() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        postEffectFragment = (MultiPictureEffectFragment) fragmentManager.findFragmentByTag("FragmentMultiPicturePostEffect");
        if (postEffectFragment == null) {
            // Positional flags and ids are passed as given; their meaning lives in
            // MultiPictureEffectFragment.
            postEffectFragment = MultiPictureEffectFragment.newInstance(
                    false,
                    false,
                    true,
                    false,
                    false,
                    0,
                    true,
                    photoInfo,
                    comeFrom
            );
            fragmentTransaction.setCustomAnimations(R.anim.meitu_camera__pictuer_editfragment_in, R.anim.detail_activity_close_exit);
            fragmentTransaction.add(R.id.fl_container_post_filter, postEffectFragment, "FragmentMultiPicturePostEffect");
        }
        postEffectFragment.setListener(effectCallback);
        postEffectFragment.setEditorController(imageEditor);

        subFilterFragment = (FilterSelectorFragment) fragmentManager.findFragmentByTag("FragmentSubFilterSelector");
        if (subFilterFragment == null) {
            subFilterFragment = FilterSelectorFragment.newInstance(photoInfo);
            // For editType 1 the sub-filter fragment is created but never attached, which matches
            // setSubFilterVisible ignoring that type.
            if (editType != 1) {
                fragmentTransaction.replace(R.id.fl_container_sub_filter, subFilterFragment, "FragmentSubFilterSelector");
            }
        }
        subFilterFragment.setCallback(imageEditor);

        fragmentTransaction.commitAllowingStateLoss();

    }

    /**
     * Shows the shared PictureData preview bitmap as the original preview before the source image
     * is prepared.
     */
    private void applyDefaultSetting() {
        imageEditor.setOriginalPreview(PictureData.getInstance().previewBitmap.value);
    }

    /**
     * Must run before initFragments and the other setup steps, because the fragments, the save
     * helper and the pre-process controller all receive the objects created here.
     */
    private void initEditorViews() {

        tagLayout = (TagDragLayout) findViewById(R.id.tag_layout);

        uiControllerManager = new DefaultUIControllerManager(this);
        imageEditor = new PicturePreviewController<>(this, photoInfo, false);
        imageEditor.setShowAfterRender(true);
        imageEditor.setGestureListener(this);
        // Dark grey canvas with RGB 44, 46, 48 and full alpha.
        imageEditor.setBackgroundColor2(44, 46, 48, 0xFF);

        imageEditor.bindTagLayout(tagLayout, tagInfo);

        processController = new PictureSaveHelper(this);
        processController.setProcessor(imageEditor);

        photoSourceManager = new PicturePreProcessController(this);
        photoSourceManager.setPhotoInfo(photoInfo);
    }

    /**
     * Called on the UI thread. An invalid bitmap is ignored, which leaves the face view and the
     * filter bitmap unchanged.
     */
    private void applyOriginalBitmap(final NativeBitmap bitmap) {
        if (BitmapUtil.isBitmapValid(bitmap)) {
            imageEditor.hideFaceView();
            imageEditor.setFilterBitmap(bitmap.getImage());
        }
    }

    private void applyFilterSticker(CameraSticker filter) {
        updateFilterSticker(filter);
    }

    /**
     * Runs on a background thread and chooses the sticker to restore. A missing bean or material
     * id 0 gives the null advanced filter. Otherwise it prefers the filter fragment's current
     * selection; failing that it queries the stored material by category and id. An available
     * material gets its sub-category, alpha, AR index and beauty level back from the bean, and an
     * unavailable one falls back to the null filter.
     */
    private void applyLastFilter() {

        CameraSticker currentSticker;
        if (photoInfo == null) {
            Logger2.log("PictureData", "PhotoInfoBean is null.");
            currentSticker = CameraSticker.getNullAdvancedFilter();
        } else if (photoInfo.filterMaterialId == 0) {
            Logger2.log("PictureData", "material id is 0, apply original filter");
            currentSticker = CameraSticker.getNullAdvancedFilter();
        } else {
            if (postEffectFragment != null) {
                AdvancedFilterSelectorFragment selectorFragment = (AdvancedFilterSelectorFragment) postEffectFragment.getFilterFragment();
                if (selectorFragment != null) {
                    Logger2.log("PictureData", "apply last selected filter");
                    currentSticker = (CameraSticker) selectorFragment.getMaterialSelector().getSelectedMaterial();
                    if (currentSticker == null) {
                        MaterialEntity materialEntity = MaterialDataControl.queryMaterialEntity(Category.getCategory(photoInfo.filterCategoryId), photoInfo.filterMaterialId);
                        // A non-null entity that is not a CameraSticker leaves currentSticker
                        // null. That null is still passed to applyMaterialWithOptions, but it
                        // skips the report and the sub-filter update below.
                        if (materialEntity instanceof CameraSticker) {
                            CameraSticker simpleFilter = (CameraSticker) materialEntity;
                            if (PickerHelper.isMaterialAvailable(simpleFilter)) {
                                simpleFilter.initExtraFieldsIfNeed();
                                simpleFilter.setSubCategoryId(photoInfo.filterSubCategoryId);
                                simpleFilter.setFilterAlpha(photoInfo.filterAlpha);
                                simpleFilter.setCurrentARIndex(photoInfo.filterInnerIndex);
                                simpleFilter.setBeautyAlpha(photoInfo.beautyLevel);
                                currentSticker = simpleFilter;
                            } else {
                                currentSticker = CameraSticker.getNullAdvancedFilter();
                            }
                        }
                    }
                } else {
                    Logger2.log("PictureData", "FragmentPostAdvancedFilterSelector is null, use original filter");
                    currentSticker = CameraSticker.getNullAdvancedFilter();
                }
            } else {
                Logger2.log("PictureData", "FragmentMultiPicturePostEffect is null, use original filter");
                currentSticker = CameraSticker.getNullAdvancedFilter();
            }
        }

        if (imageEditor != null) {
            //应用滤镜效果
            imageEditor.applyMaterialWithOptions(currentSticker, true, false, this::applySeniorParams);
            final NativeBitmap bitmap = NativeBitmapPipeline.getOriginal().getBitmap("tag_image_original");
            if (BitmapUtil.isBitmapValid(bitmap)) {
                // View changes are posted to the UI thread because this method runs off it.
                securelyRunOnUiThread(() -> applyOriginalBitmap(bitmap));
            }
        }
        if (currentSticker != null) {
            long materialId = currentSticker.getMaterialId();
            // Material 2007601000 is reported with the original-picture label. A sticker with sub
            // thumbnails reports id.index with a one-based index, so id 123 at inner index 0 gives
            // "123.1". Any other sticker reports just its id.
            EventReporter.onEvent("camera_filterclickaft", "滤镜", materialId == 2007601000L ? "原图" :
                    (currentSticker.getSubStickerThumbnail().size() > 0 ? String.valueOf(materialId) + "." + (currentSticker.getInnerARIndex() + 1) : String.valueOf(materialId)));
            final CameraSticker selectedSticker = currentSticker;
            securelyRunOnUiThread(() -> applyFilterSticker(selectedSticker));
        }

    }

    /**
     * Blocking creates the barrier if needed and shows it. Unblocking dismisses it once idle, and
     * does nothing if it was never created.
     */
    private void setInteractionBlocked(boolean blocked) {
        if (blocked) {
            if (interactionBarrier == null) {
                interactionBarrier = new WaitingBarrier(this);
            }
            interactionBarrier.show();
        } else {
            if (interactionBarrier != null) {
                interactionBarrier.dismissWhenIdle();
            }
        }
    }


    /**
     * Runs on the executor thread, not the UI thread, even though the runnable is named for the
     * UI. It waits up to 15 seconds for onPostProcessReady. An interrupt restores the thread's
     * interrupt flag and falls through. The runnable is skipped when getSecureContextForUI returns
     * null.
     */
    private void waitForLoadAndRun(Runnable runOnUi) {
        loadLatch = new CountDownLatch(1);
        try {
            loadLatch.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        if (getSecureContextForUI() == null) {
            return;
        }
        if (runOnUi != null) {
            runOnUi.run();
        }
    }

    /**
     * Called on the UI thread: shows the barrier there, then moves the blocking wait onto the
     * background executor so the main thread is not held.
     */
    private void blockWithRunnable(Runnable runOnUi) {
        if (interactionBarrier == null) {
            interactionBarrier = new WaitingBarrier(this);
        }
        interactionBarrier.show();
        BackgroundExecutor.execute(
                () -> waitForLoadAndRun(runOnUi)
        );
    }

    /**
     * Shows the barrier after the given delay instead of at once.
     */
    private void blockInteractionWithDelay(long delayTimeInMillis) {
        if (interactionBarrier == null) {
            interactionBarrier = new WaitingBarrier(this);
        }
        interactionBarrier.showDelayed(delayTimeInMillis);

    }

    /**
     * Posted 7 seconds after a save starts. Without a saved path it closes with a failure toast.
     * Otherwise it fills the bean, reports the edit and posts a PhotoEvent before closing.
     */
    private void finishOnSaveResult() {
        if (savedPicturePath == null || savedPicturePath.equals("")) {
            closeEditor();
            ToastUtil.showResToast(R.string.meitu_camera__video_save_failed);
            return;
        }
        PhotoInfoBean bean = fillPhotoInfo(savedPicturePath);
        reportEditConfirm();
        EventBus.getDefault().post(new PhotoEvent(bean));

        closeEditor();

    }

    /**
     * The seek bar progress is -1 when the view is absent. editType 0 reports the filter event and
     * any other type reports the edit event, and both are followed by the stats event with the
     * beauty-file state added.
     */
    private void reportEditConfirm() {
        ProgressBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        int progress = seekBar != null ? seekBar.getProgress() : -1;
        if (editType == 0) {
            EventReporter.onEvent("editpage_filteryes");
        } else {
            EventReporter.onEvent("editpage_edityes");
        }
        HashMap<String, String> params = MultiPictureSaveController.buildStatParams(photoInfo, progress);
        params.put("美颜档案", BeautyFileManager.getInstance().isAvailable() ? "开" : "关");
        EventReporter.onEvent("camera_picseditconfirm", params);
    }

    /**
     * Returning true marks the touch as handled, so the view never acts on it.
     */
    private static boolean consumeTouch(View view, MotionEvent motionEvent) {
        return true;
    }

    /**
     * Deferred form of the material change used by onSwipe while the first effect is still
     * pending.
     */
    private void applyEntityAfterFirstEffect(MaterialEntity entity) {
        logFirstEffectFinished();
        imageEditor.setMaterial(entity);
    }

    private static void logFirstEffectFinished() {
        Logger2.log("PictureData", "finish processing first time effect, do next process...");
    }

    /**
     * The cancel button's alpha stands for the state of both buttons: showing is a no-op at alpha
     * 1 and hiding is a no-op at alpha 0. Any in-between alpha restarts the fade from the other
     * end. Fading out blocks touches and turns each button INVISIBLE at the end.
     */
    public void setButtonsVisible(boolean visible) {
        if (cancelButton == null || completeButton == null) {
            return;
        }
        if (visible) {
            if (cancelButton.getAlpha() == 1.0f) {
                return;
            }
            cancelButton.setOnTouchListener(null);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setAlpha(0.0f);
            // The ViewPropertyAnimator keeps its listener between animations, so clearing it stops
            // a fade-in from running the hide branch's INVISIBLE callback.
            cancelButton.animate().setInterpolator(new DecelerateInterpolator()).alpha(1.0f).setDuration(200).setListener(null).start();

            completeButton.setOnTouchListener(null);
            completeButton.setVisibility(View.VISIBLE);
            completeButton.setAlpha(0.0f);
            completeButton.animate().setInterpolator(new DecelerateInterpolator()).alpha(1.0f).setDuration(200).setListener(null).start();
        } else {
            if (cancelButton.getAlpha() == 0.0f) {
                return;
            }
            cancelButton.setOnTouchListener(touchBlocker);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setAlpha(1.0f);
            cancelButton.animate().setInterpolator(new DecelerateInterpolator()).alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    cancelButton.setVisibility(View.INVISIBLE);
                }
            }).start();

            completeButton.setOnTouchListener(touchBlocker);
            completeButton.setVisibility(View.VISIBLE);
            completeButton.setAlpha(1.0f);
            completeButton.animate().setInterpolator(new DecelerateInterpolator()).alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    completeButton.setVisibility(View.INVISIBLE);
                }
            }).start();
        }
    }

    /**
     * This and removeController forward to the activity's manager, and do nothing before
     * initEditorViews has created it.
     */
    @Override
    public void addController(@NonNull AbsUIController controller) {
        if (uiControllerManager != null) {
            uiControllerManager.addController(controller);
        }
    }

    @Override
    public void removeController(AbsUIController controller) {
        if (uiControllerManager != null) {
            uiControllerManager.removeController(controller);
        }
    }

    /**
     * May be called from any thread; the barrier work is posted to the UI thread.
     */
    @Override
    public void setUiDelay(long delayTimeInMillis) {
        Logger2.log("FragmentMultiPicturesPostProcess", "blockUserInteractionWithDelay: " + delayTimeInMillis);
        runOnUiThread(() -> blockInteractionWithDelay(delayTimeInMillis));
    }

    /**
     * Passing true blocks input and false dismisses the barrier once idle; the work is always
     * posted to the UI thread.
     */
    @Override
    public void setUiEnabled(boolean enable) {
        Logger2.log("FragmentMultiPicturesPostProcess", "blockUserInteraction: block   " + enable);
        runOnUiThread(() -> setInteractionBlocked(enable));
    }

    /**
     * Blocks input at once. The runnable then runs on a background thread after onPostProcessReady
     * arrives or 15 seconds pass.
     */
    @Override
    public void runOnUi(Runnable runOnUi) {
        Logger2.log("FragmentMultiPicturesPostProcess", "blockUserInteraction with runnable");
        runOnUiThread(() -> blockWithRunnable(runOnUi));
    }

    /**
     * The extra keys written here must match the ones read in onCreate. The result returns to the
     * caller under requestCode.
     */
    public static void launch(@NonNull Activity startFrom, final int requestCode, @Nullable PhotoInfoBean photoInfoBean, TagInfo tagInfo, int editType, int comeFrom, PostProcessIntentExtra postProcessExtra) {
        Intent intent = new Intent(startFrom, ActivityMultiPictureEdit.class);
        intent.putExtra("key_photo_info_bean", photoInfoBean);
        intent.putExtra("key_edit_type", editType);
        intent.putExtra("KEY_COMEFROM", comeFrom);
        intent.putExtra("KEY_TAGSINFO", tagInfo);
        intent.putExtra("PostProcessIntentExtra", postProcessExtra);
        startFrom.startActivityForResult(intent, requestCode);
    }

    /**
     * Works only for editType 0. It moves the filter selection to the previous or next material,
     * and returns when the selection did not change or is empty. A CameraSticker also advances its
     * inner AR index and updates the sub-filter fragment. The material is applied at once unless
     * the first effect is still pending, in which case it waits behind the barrier.
     */
    @Override
    public void onSwipe(boolean isNext) {
        if (editType != 0) {
            return;
        }
        if (imageEditor == null || postEffectFragment == null) {
            return;
        }
        BaseMaterialFragment filterSelector = postEffectFragment.getFilterFragment();
        if (filterSelector == null) {
            return;
        }
        boolean isNewSelection = filterSelector.getMaterialSelector().selectAdjacentMaterial(isNext);
        final MaterialEntity selected = filterSelector.getMaterialSelector().getSelectedMaterial();

        if (selected == null || !isNewSelection) {
            return;
        }
        if (selected instanceof CameraSticker) {
            CameraSticker fastFilterSticker = (CameraSticker) selected;
            fastFilterSticker.updateInnerARIndex(true);

            updateFilterSticker(fastFilterSticker);
        }

        if (imageEditor.isPostProcessPending()) {
            Logger2.log("PictureData", "processing first Time effect...show loading");
            runOnUi(() -> applyEntityAfterFirstEffect(selected));
        } else {
            imageEditor.setMaterial(selected);
        }
    }

    @Override
    public void onGestureEnd() {

    }

    /**
     * Material 2007601000 is treated as the original picture, so the sub-filter selection is
     * cleared; any other sticker becomes the selection.
     */
    public void updateFilterSticker(CameraSticker currentSticker) {
        if (currentSticker == null) {
            return;
        }
        boolean isOrigin = currentSticker.getMaterialId() == 2007601000L;
        if (isOrigin) {
            if (subFilterFragment != null) {
                subFilterFragment.setSelectedSticker(null);
            }
        } else {
            if (subFilterFragment != null) {
                subFilterFragment.setSelectedSticker(currentSticker);
            }
        }
    }

    /**
     * Hides the face view that onLongPressStart shows, so the comparison lasts only while pressed.
     */
    @Override
    public void onTouchRelease() {
        if (imageEditor != null) {
            if (imageEditor.isFaceVisible()) {
                imageEditor.setFaceVisible(false);
            }
        }
    }

    @Override
    public void onDownEvent() {

    }

    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * Each of the three beauty prefs is forwarded to the preview on the background executor, and
     * only when the preview exists. The default layout level is converted by levelToValue before
     * setBeautyLevel. The smooth value goes to setBeautyLevel unchanged, and the skin tune value
     * goes to setPreviewEffectLevel.
     */
    @Override
    public void onOptionChanged(PrefOption option) {
        Logger2.log("PictureData", "onPotionChanged: " + option.key);
        if (option == CameraSettings.defaultLayoutSetting ||
                option == CameraSettings.importBeautySmooth ||
                option == CameraSettings.importSkinTune) {
            if (imageEditor != null) {
                if (option == CameraSettings.defaultLayoutSetting) {
                    BackgroundExecutor.execute(() -> applyBeautyLevelChange(option));
                } else if (option == CameraSettings.importBeautySmooth) {
                    BackgroundExecutor.execute(() -> applySkinCareChange(option));
                } else {
                    BackgroundExecutor.execute(() -> applySkinColorChange(option));
                }
            }
        } else if (option == CameraSettings.meihuaFilter && firstEffectPending) {
            firstEffectPending = false;
        }
    }

    private void applyBeautyLevelChange(PrefOption option) {
        imageEditor.setBeautyLevel(SkinCareLevelPref.levelToValue(option.getInt()));
    }

    private void applySkinCareChange(PrefOption option) {
        imageEditor.setBeautyLevel(option.getInt());
    }

    private void applySkinColorChange(PrefOption option) {
        imageEditor.setPreviewEffectLevel(option.getInt());
    }

    /**
     * Only request code 376 with RESULT_OK is handled: the returned sub-category id and material
     * ids go to the advanced filter selector. data is read without a null check on that path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 376
                && resultCode == Activity.RESULT_OK) {
            if (postEffectFragment == null) {
                return;
            }
            AdvancedFilterSelectorFragment advancedFilterSelector = (AdvancedFilterSelectorFragment) postEffectFragment.getFilterFragment();
            long subCategoryId = data.getLongExtra("extra_function_sub_category_id", 0L);
            long[] selectFirstMaterialIds = data.getLongArrayExtra("extra_function_material_ids");
            if (advancedFilterSelector != null) {
                advancedFilterSelector.canHandleMaterials(subCategoryId, selectFirstMaterialIds);
            }
        }
    }

    /**
     * Short toast with a string resource, shown in this activity's context.
     */
    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * 重写返回键动作
     */
    @Override
    public void onBackPressed() {
        // The effect fragment gets the first chance to consume back. The cancel event is reported
        // after super has handled the press.
        if (postEffectFragment != null && postEffectFragment.handleBackPressed()) {
            return;
        }
        super.onBackPressed();
        EventReporter.onEvent("camera_picseditcancel");
    }

    /**
     * Taps that come too quickly after the last one are dropped. Complete stores the filter
     * progress in the static alpha map under the current sticker key before saving;
     * postEffectFragment is dereferenced there without a check. Cancel reports the event and
     * closes.
     */
    @Override
    public void onClick(View view) {
        if (RapidActionGuard.isRapidTap()) {
            return;
        }

        int id = view.getId();
        if (id == R.id.btn_complete) {
            if (completeClicked) {
                return;
            }
            completeClicked = true;
            FilterSelectorFragment.filterAlphaMap.put(FilterSelectorFragment.currentStickerKey, postEffectFragment.getFilterProgress());
            saveProcessedImage();
        } else if (id == R.id.btn_cancel) {
            discardEdits();
            EventReporter.onEvent("camera_picseditcancel");
            closeEditor();
        }
    }

    /**
     * EventBus registration comes before any loading starts so CountFlagState and
     * ResultPageEditNotifyBean events are received. The listeners registered here are removed in
     * onDestroy.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
        setContentView(R.layout.meitu_camera__fragment_multi_pictures_post_process);
        enableImmersiveMode();

        Intent intent = getIntent();
        if (intent != null) {
            photoInfo = intent.getParcelableExtra("key_photo_info_bean");
            editType = intent.getIntExtra("key_edit_type", 0);
            tagInfo = intent.getParcelableExtra("KEY_TAGSINFO");
            // comeFrom defaults to 1 when the extra is absent; editType defaults to 0.
            comeFrom = intent.getIntExtra("KEY_COMEFROM", 1);
            postProcessExtra = intent.getParcelableExtra("PostProcessIntentExtra");
        }
        final SkinCareLevelPref defaultLayoutSetting = CameraSettings.defaultLayoutSetting;
        defaultLayoutSetting.addListener(this);
        CameraSettings.importBeautySmooth.addListener(this);
        CameraSettings.importSkinTune.addListener(this);

        // Seeds the beauty prefs from the bean without persisting them; onDestroy commits them.
        if (photoInfo != null) {
            defaultLayoutSetting.setWithoutSaveFlag(photoInfo.beautyLevel, false);
            CameraSettings.importRemoveAcne.setWithoutSave(photoInfo.beautyAntiAcneEnable);
            CameraSettings.importBeautyShape.setWithoutSave(photoInfo.beautyShapeEnable);
        }

        initEditorViews();
        // Any edit type other than 0 turns off the preview's name hint.
        if (editType != 0) {
            if (imageEditor != null) {
                imageEditor.disableNameHint();
            }
        }

        // Order matters: fragments and buttons need the controllers from initEditorViews, and the
        // default preview is set before the source path is prepared.
        initFragments();
        initButtons();

        applyDefaultSetting();
        loadSourcePath();

        statePromptHelper = new TipBar<>(this, R.id.state_prompt, true);

        // 不手动释放则禁止用户操作（由大图发来ResultPageEditNotifyBean后释放）
        setUiEnabled(true);
    }

    /**
     * Undoes onCreate: unregisters the bus and pref listeners and commits the seeded prefs when a
     * bean was given. It also resets the image cache, destroys both controllers and clears the
     * static last-selected logo.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        final SkinCareLevelPref defaultLayoutSetting = CameraSettings.defaultLayoutSetting;
        defaultLayoutSetting.removeListener(this);
        CameraSettings.importBeautySmooth.removeListener(this);
        CameraSettings.importSkinTune.removeListener(this);

        if (photoInfo != null) {
            defaultLayoutSetting.commit(false);
            CameraSettings.importRemoveAcne.commit(false);
            CameraSettings.importBeautyShape.commit(false);
        }
        //释放imagecache里面的bitmap
        ImageCache.getInstance().reset();
        if (photoSourceManager != null) {
            photoSourceManager.destroy();
        }
        if (imageEditor != null) {
            imageEditor.destroy();
        }
        LogoPreviewController.lastSelectedLogo = null;//置空上次选中水印
    }

    /**
     * 监听加载bitmap成功的事件
     *
     * @see com.renvozo.app.meitucamera.event.CountFlagState
     */
    @SuppressWarnings ("UnusedDeclaration")
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CountFlagState flagState) {
        Logger2.log("PictureData", "onEventMainThread: LoadBitmapEvent");
        // A null event is ignored.
        if (flagState == null) {
            return;
        }
        if (flagState.getFlag()) {
            Logger2.log("PictureData", "load bitmap success");
            // A success event with count 1 is ignored. Only a pre-processed preview counts as
            // loaded, and only then can the initial filter pass run once processedBitmapReady is
            // also set.
            if (flagState.getCount() == 1) {
                return;
            }
            // 监听图片预处理完成事件
            if (PictureData.getInstance().previewPreProcessed.value) {
                bitmapLoaded = true;
                if (!processedBitmapReady) {
                    return;
                }
                Logger2.log("PictureData", "show processed bitmap");
                if (imageEditor != null) {
                    applySeniorEditOnInit();
                }
                toggleInteractionBarrier(false);
            }
        } else {
            Logger2.log("PictureData", "load bitmap fail");
            toggleInteractionBarrier(false);
            setUiEnabled(false);
            ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.load_pic_failed_restart_app));
        }
    }

    /**
     * 处理返回键按下事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (interactionBarrier != null && interactionBarrier.isAdded()) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (postEffectFragment != null && postEffectFragment.handleBackPressed()) {
                return true;
            }
            closeEditor();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The GL surface is released on every pause; isFinishing tells the preview whether the
     * activity is going away for good.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (imageEditor != null) {
            imageEditor.releaseGlSurface(isFinishing());
        }
    }

    /**
     * Passes each processing state to the state prompt, once that prompt has been created at the
     * end of onCreate.
     */
    @Override
    public void onPostProcessStep(int processingState) {
        if (statePromptHelper != null) {
            statePromptHelper.show(processingState);
        }
    }

    /**
     * Returns null before initEditorViews has created the manager.
     */
    @Override
    @Nullable
    public AbsUIController findControllerByTag(@NonNull String tag) {
        if (uiControllerManager != null) {
            return uiControllerManager.findControllerByTag(tag);
        }
        return null;
    }

    /**
     * Returns the effect fragment's filter fragment, or null when there is no effect fragment.
     */
    @Override
    @Nullable
    public BaseFaceFragment getCaptureController() {
        if (postEffectFragment != null) {
            return postEffectFragment.getFilterFragment();
        }
        return null;
    }

    /**
     * Releases a thread waiting in waitForLoadAndRun. It has no effect before a latch exists.
     */
    @Override
    public void onPostProcessReady() {
        if (loadLatch != null) {
            loadLatch.countDown();
        }
    }


    /**
     * While the first effect is pending, input is blocked until post-processing is ready and the
     * deferred action only logs, so the face view is not shown for that press. Otherwise the face
     * view is shown.
     */
    @Override
    public void onLongPressStart() {
        if (imageEditor == null) {
            return;
        }
        if (imageEditor.isPostProcessPending()) {
            Logger2.log("PictureData", "processing first Time effect...show loading");
            runOnUi(() -> logFirstEffectFinished());
        } else {
            imageEditor.setFaceVisible(true);
        }
    }

    /**
     * Ignored for editType 1, where the fragment was never attached. Show and hide are committed
     * allowing state loss.
     */
    public void setSubFilterVisible(boolean show) {
        if (editType == 1) {
            return;
        }
        if (subFilterFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager != null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if (show) {
                    fragmentTransaction.show(subFilterFragment);
                } else {
                    fragmentTransaction.hide(subFilterFragment);
                }
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Completion action of applyMaterialWithOptions, and it expects photoInfo to be non-null. Each
     * advanced value is applied only when it differs from its neutral value: 100 for most values,
     * 0 for dispersion, fade and sharpen. For example, light 120 is applied and light 100 is
     * skipped. The three correction values go together when any differs from 50, 50 or 30.
     */
    public void applySeniorParams() {
        if (imageEditor != null) {
            if (photoInfo.light != 100) {
                imageEditor.applySeniorParam("seniorLight", photoInfo.light, false);
            }

            if (photoInfo.contrast != 100) {
                imageEditor.applySeniorParam("seniorContrastRatio", photoInfo.contrast, false);
            }

            if (photoInfo.saturation != 100) {
                imageEditor.applySeniorParam("seniorSaturation", photoInfo.saturation, false);
            }

            if (photoInfo.temperature != 100) {
                imageEditor.applySeniorParam("seniorTemperature", photoInfo.temperature, false);
            }

            if (photoInfo.dispersion != 0) {
                imageEditor.applySeniorParam("seniorDispersion", photoInfo.dispersion, false);
            }

            if (photoInfo.highLight != 100) {
                imageEditor.applySeniorParam("seniorHighLight", photoInfo.highLight, false);
            }

            if (photoInfo.shadows != 100) {
                imageEditor.applySeniorParam("seniorShadows", photoInfo.shadows, false);
            }

            if (photoInfo.fade != 0) {
                imageEditor.applySeniorParam("seniorFade", photoInfo.fade, false);
            }

            if (photoInfo.vignette != 100) {
                imageEditor.applySeniorParam("seniorVignette", photoInfo.vignette, false);
            }

            if (photoInfo.sharpen != 0) {
                imageEditor.applySeniorParam("seniorSharpen", photoInfo.sharpen, false);
            }

            if (photoInfo.correctHorizontal != 50 || photoInfo.correctVertical != 50 || photoInfo.correctCentral != 30) {
                imageEditor.applyCorrectParams(new int[]{
                        photoInfo.correctHorizontal,
                        photoInfo.correctVertical,
                        photoInfo.correctCentral
                });
            }

            // Crop state is restored only when the cut params report a change. The viewport is
            // reset first, then angle, progress and the crop rectangle with flip are applied.
            if (photoInfo.cutParams != null && CutParams.hasChanged(photoInfo.cutParams)) {
                imageEditor.resetViewport();
                imageEditor.setRendererAlpha(photoInfo.cutParams.angle);
                imageEditor.setEffectProgress(photoInfo.cutParams.progress);
                imageEditor.setCropRect(photoInfo.cutParams.rectF, photoInfo.cutParams.flipType, photoInfo.cutParams.angle);
                Logger2.log("PictureData", "set crop params on init: " + photoInfo.cutParams.toString());
            }
        }

    }

    /**
     * Waits 300 ms, then cancelTimeoutAndFinish drops any pending save timeout and closes this
     * editor.
     */
    @SuppressWarnings ("UnusedDeclaration")
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ResultPageEditNotifyBean bean) {
        //处理大图发来的编辑事件
        getUiHandler().postDelayed(this::cancelTimeoutAndFinish, 300);
    }

    /**
     * Removing every callback on uiHandler drops the pending 7-second finishOnSaveResult, so the
     * save result path is not also run. Input is then unblocked and the screen closes.
     */
    private void cancelTimeoutAndFinish() {
        getUiHandler().removeCallbacksAndMessages(null);
        setUiEnabled(false);
        closeEditor();
    }

    private void discardEdits() {
    }
}
