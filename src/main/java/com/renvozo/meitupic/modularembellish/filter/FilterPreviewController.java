/*
 * Drives the filter preview screen. A filter request from applyFilter or applyFilterWithPreview
 * runs on a background thread through the procedure's shared image pipeline. The resulting bitmap
 * is shown in the picture view, and the filter's name fades in and out. processPreview rejects
 * overlapping runs with the processing flag. runPipeline builds the needed pipeline states and
 * adds the filter, beauty blend and optional AR steps, then showPreview or sendFilterApplied hands
 * the result to the UI thread and the central controller. currentBitmap and previousBitmap are
 * written from both the worker and UI-thread callbacks, and onShowBitmap lets the view swap
 * between the unfiltered image and the current result.
 */
package com.renvozo.meitupic.modularembellish.filter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renvozo.core.MTExifCore.MTExifUserCommentManager;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.ExifPipelineCallback;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.PipelineCallback;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.filter.widget.GlorifyFlingView;
import com.renvozo.meitupic.modularembellish.filter.widget.PictureNormalView;
import com.renvozo.util.ImageMatrixHelper;

import anim.EmojiPagerAdapter;
import animation.ViewAnimationUtils;

import config.ConfigStore;
import sc.GLRenderHost;
import logging.Logger2;
import ui.BitmapUtils;
import app.async.BackgroundExecutor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/*
 * Renders the filter preview of the edited image and shows the name of the selected filter.
 */

public class FilterPreviewController<ActivityAsCentralController extends Activity & CentralController> extends AbsUIController implements PictureNormalView.OnShowBitmapListener {

    /**
     * Message codes posted to the UI handler when a run ends; each comes from
     * allocateUniqueMessageWhat so handlers can tell them apart from other controllers' codes.
     */
    public static final int MSG_PREVIEW_READY = AbsUIController.allocateUniqueMessageWhat();
    public static final int MSG_FILTER_APPLIED = AbsUIController.allocateUniqueMessageWhat();
    public static final int MSG_PROCESS_FAILED = AbsUIController.allocateUniqueMessageWhat();

    private PictureNormalView pictureView;
    /**
     * Overlay view whose transition animation plays before a new result is applied to pictureView;
     * it is set to GONE when that animation ends.
     */
    private PictureNormalView transitionView;
    private TextView filterNameView;

    /**
     * Sticker whose result was last published; the next request compares material ids with it to
     * decide whether the name hints replay.
     */
    private CameraSticker currentSticker;

    /**
     * One filter step holder reused for every run; setParams refills it each time, and its bitmaps
     * are recycled in destroy.
     */
    private final FaceModuleFilter stateHolder = new FaceModuleFilter();

    /**
     * The bitmap on screen and the one it replaced. onPreviewProcessSuccess recycles
     * previousBitmap after the swap, so a displaced bitmap must not be drawn afterwards.
     */
    private Bitmap currentBitmap = null;
    private Bitmap previousBitmap = null;

    /**
     * Set before a run is queued and cleared in runPipeline's finally block; while set, new
     * requests and original/result swaps are ignored.
     */
    private boolean processing = false;
    /**
     * True only inside showPreviewView, hideView and showView, so onShowBitmap does not swap
     * bitmaps in the middle of an update.
     */
    private boolean updatingView = false;
    /**
     * Becomes true after the first showPreviewView or hideView; until then, a filtered result goes
     * through showPreviewView instead of the transition.
     */
    private boolean previewShown = false;

    private Matrix bitmapMatrix = new Matrix();

    /**
     * The first result gets a fresh fit matrix; later results only swap the bitmap and keep the
     * view's current matrix.
     */
    private boolean firstLayout = true;

    /**
     * Separate timers handed to the fade-in and the fade-out animations of the name label.
     */
    private final EmojiPagerAdapter leftTimer = new EmojiPagerAdapter();
    private final EmojiPagerAdapter rightTimer = new EmojiPagerAdapter();

    //dependencies
    private Handler uiHandler = new Handler();
    private MakeupFilterProcessor filterProcessor;
    private GLRenderHost glHelper = new GLRenderHost();
    private MteDict effectDict;

    /**
     * Weak, so the controller does not keep the procedure alive; every entry point returns early
     * once it has been cleared.
     */
    private WeakReference<ImageProcessProcedure> procedureRef;

    /**
     * Creates the GL-backed makeup processor on glHelper and binds the views, which must exist in
     * the activity layout. Then it loads the effect dictionary that EyeRepairStep reads its
     * parameters from.
     */
    public FilterPreviewController(@NonNull ActivityAsCentralController activity, @NonNull ImageProcessProcedure procedure) {
        super(activity);
        filterProcessor = new MakeupFilterProcessor(activity, glHelper);
        procedureRef = new WeakReference<>(procedure);
        initViews();
        effectDict = ConfigStore.loadDict("美化-特效");
    }

    @Override
    public void destroy() {
        super.destroy();
        if (stateHolder != null) {
            // Recycles the bitmaps held by the filter step after the base teardown.
            stateHolder.recycleBitmaps();
        }
    }

    /**
     * Applies to the final image without an on-screen preview; a successful run ends with
     * MSG_FILTER_APPLIED.
     */
    public void applyFilter(CameraSticker filter) {
        processPreview(filter, false);
    }

    /**
     * Produces a preview result and shows it in pictureView; a successful run ends with
     * MSG_PREVIEW_READY.
     */
    public void applyFilterWithPreview(CameraSticker filter) {
        processPreview(filter, true);
    }

    public CameraSticker getCurrentSticker() {
        return currentSticker;
    }

    /**
     * Publishes a finished preview. Without a live activity, the bitmaps are swapped but nothing
     * is drawn and no message is sent. Otherwise the swap and the display happen together on the
     * UI thread. The UI flag and the ready message are sent from the calling thread without
     * waiting for that posted work.
     */
    private void showPreview(Bitmap b, CameraSticker currentFilter, boolean playAnimation) {
        currentSticker = currentFilter;
        final Activity activity = getSecureContextForUI();
        if (activity == null) {
            previousBitmap = currentBitmap;
            currentBitmap = b;
            return;
        }
        activity.runOnUiThread(() -> {
            previousBitmap = currentBitmap;
            currentBitmap = b;
            onPreviewProcessSuccess(currentFilter, playAnimation);
        });
        if (getCentralController() != null) {
            getCentralController().setUiEnabled(false);
        }
        if (getUiHandler() != null) {
            getUiHandler().obtainMessage(MSG_PREVIEW_READY).sendToTarget();
        }
    }

    /**
     * Shows a bitmap directly, outside any filter run; unusable bitmaps are ignored. Posting to
     * pictureView defers onLayoutReady to the UI thread, where the view's size is read for the fit
     * matrix.
     */
    public void onBitmapReady(Bitmap b) {
        if (pictureView != null && BitmapUtils.isUsable(b)) {
            pictureView.post(() -> onLayoutReady(b));
        }
    }

    /**
     * Ends an apply run. The sticker travels as message.obj of MSG_FILTER_APPLIED, so the handler
     * knows which filter was applied.
     */
    private void sendFilterApplied(CameraSticker currentFilter) {
        Message message = Message.obtain();
        message.what = MSG_FILTER_APPLIED;
        message.obj = currentFilter;
        if (getCentralController() != null) {
            getCentralController().setUiEnabled(false);
        }
        if (getUiHandler() != null) {
            getUiHandler().sendMessage(message);
        }
    }

    private void hideFilterNameSafely(CameraSticker currentFilter) {
        // Goes through securelyRunOnUiThread so the label is touched on the UI thread.
        securelyRunOnUiThread(this::hideFilterName);
    }

    private void scheduleHints() {
        // Fades the filter name in and then out, passing uiHandler and 300 for the show animation
        // and 1300 for the hide animation as the final arguments.
        ViewAnimationUtils.playAnimation(filterNameView, R.anim.meitu_filters__anim_fade_in_short_time, ViewAnimationUtils.SHOW, null, leftTimer, uiHandler, 300);
        ViewAnimationUtils.playAnimation(filterNameView, R.anim.meitu_filters__anim_fade_out_medium_time, ViewAnimationUtils.HIDE, null, rightTimer, uiHandler, 1300);
    }

    /**
     * Puts currentBitmap into pictureView with a fit matrix computed from the view's current width
     * and height, replacing any earlier matrix. Does nothing if the view is missing or the bitmap
     * is unusable.
     */
    private void applyBitmapToView() {
        if (pictureView != null && BitmapUtils.isUsable(currentBitmap)) {
            pictureView.setBitmapAndWatermark(currentBitmap, true, false);
            pictureView.setOriginalBitmap(currentBitmap);
            bitmapMatrix.set(ImageMatrixHelper.getInstance().computeFitMatrix(pictureView.getWidth(), pictureView.getHeight(), currentBitmap.getWidth(), currentBitmap.getHeight()));
            pictureView.setBitmapMatrix(bitmapMatrix);
            pictureView.updateFromMatrix();
            pictureView.adjustBounds(false, false, 0, true);
            pictureView.setAnimating(false);
            pictureView.invalidate();
        }
    }

    /**
     * Applies currentBitmap only when the transition animation ends, so the new result appears
     * after it. With no live activity, nothing happens and the bitmap is not applied here.
     */
    private void playTransitionOut() {
        final Activity activity = getSecureContextForUI();
        if (activity == null) {
            return;
        }
        Animation animationX = AnimationUtils.loadAnimation(activity, R.anim.meitu_filters__edit_img_transition);
        animationX.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                applyBitmapToView();
                transitionView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        transitionView.startAnimation(animationX);
    }

    /**
     * Returns the configuration file path of the sticker's active filter. If any step throws, for
     * example on a null directory or camera filter, it returns an empty string.
     */
    private String getFilterPath(CameraSticker bf) {
        try {
            String filterFolder;
            String filterParentFolder;
            if (bf.getContentDir().endsWith("/")) {
                filterFolder = bf.getContentDir() + "configuration_filter.plist";
                filterParentFolder = bf.getContentDir().substring(0, bf.getContentDir().length() - 1);
            } else {
                filterFolder = bf.getContentDir() + File.separator + "configuration_filter.plist";
                filterParentFolder = bf.getContentDir();
            }
            if (!TextUtils.isEmpty(filterFolder)) {
                filterFolder.replaceAll("assets/", "");
            }
            if (!TextUtils.isEmpty(filterParentFolder)) {
                filterParentFolder.replaceAll("assets/", "");
            }

            // Built from the camera filter at the sticker's inner AR index: a content directory of
            // "/f/a" yields "/f/a/configuration_filter.plist".
            return bf.getCameraFilter(bf.getInnerARIndex(), false).getContentDir() + File.separator + "configuration_filter.plist";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * All three ids must be in the layout. pictureView reports press changes back to onShowBitmap,
     * and the central controller receives fling gestures only when it implements the listener.
     * transitionView has touch disabled so it takes no gestures.
     */
    private void initViews() {
        pictureView = (PictureNormalView) findViewById(R.id.photoView_picture);
        if (getCentralController() instanceof GlorifyFlingView.FlingGestureListener) {
            pictureView.setOnFlingGestureListener((GlorifyFlingView.FlingGestureListener) getCentralController());
        }
        pictureView.setOnShowBitmapListener(this);
        transitionView = (PictureNormalView) findViewById(R.id.imgTransition);
        transitionView.disableTouch();
        filterNameView = (TextView) findViewById(R.id.tv_show_filter_name);
    }

    /**
     * Only clears the controller UI flag; unlike onFilterProcessFailed, it posts no message.
     */
    private void onFilterConfigMissed() {
        if (getCentralController() != null) {
            getCentralController().setUiEnabled(false);
        }
    }

    /**
     * Shared failure exit: clears the UI flag and posts MSG_PROCESS_FAILED.
     */
    private void onFilterProcessFailed() {
        if (getCentralController() != null) {
            getCentralController().setUiEnabled(false);
        }
        if (getUiHandler() != null) {
            getUiHandler().obtainMessage(MSG_PROCESS_FAILED).sendToTarget();
        }
    }

    /**
     * Entry for both modes. It returns without effect if the activity, procedure, sticker or
     * central controller is missing, and it silently drops the request while an earlier run is
     * still in progress. A preview run asks the controller for a 400 ms UI delay; an apply run
     * calls setUiEnabled(true). The finishing paths of runPipeline call setUiEnabled(false),
     * except showPreview when the activity is gone.
     */
    private void processPreview(CameraSticker bf, final boolean showOriImg) {
        final ImageProcessProcedure procedure = procedureRef != null ? procedureRef.get() : null;
        final Activity activity = getSecureContextForUI();
        final CentralController centralController = getCentralController();
        if (activity == null || procedure == null || bf == null || centralController == null) {
            return;
        }

        if (!processing) {
            if (showOriImg) {
                centralController.setUiDelay(400);
            } else {
                centralController.setUiEnabled(true);
            }

            hideFilterNameSafely(bf);

            // Set on the calling thread before the task is queued, so a second request arriving
            // before the worker starts is already rejected.
            processing = true;

            BackgroundExecutor.execute(() -> runPipeline(activity, procedure, showOriImg, bf));
        }
    }

    /**
     * Worker-thread body with three modes. An apply run has showOriImg false. A fit-preview run
     * (showOriImg true, useHalfPreview false) works on the PREVIEW_* states. A preview run with
     * useHalfPreview true goes through the ORIGINAL/PROCESSED states. Any exit from the main try
     * block, including early returns and caught exceptions, clears processing in finally.
     */
    private void runPipeline(Activity activity, ImageProcessProcedure procedure, boolean showOriImg, CameraSticker bf) {
        {
            //wait for initialization
            if (activity instanceof MTImageProcessActivity && procedure.isModeAsyncInitialize()) {
                MTImageProcessActivity imageProcessActivity = (MTImageProcessActivity) activity;
                if (!imageProcessActivity.isPreviewReady()) {
                    // Blocks for up to 10000 ms until the activity reports the displayed image
                    // initialized; the result is not checked, so the run continues after a
                    // timeout.
                    waitCondition(imageProcessActivity.getDivideUxChecker(), "condition__display_image_initialized", 10000, TimeUnit.MILLISECONDS);
                }
            }
            try {
                // Short fixed pause before touching the pipeline; an interrupt is only logged and
                // the run goes on.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Logger2.error("FilterPreviewController", e);
            }
        }

        // False whenever the procedure ignores preview cost; otherwise it is true exactly when no
        // preview was explicitly generated. For example, ignorePreviewCost false and
        // isPreviewExplicitlyGenerated false give true, so a preview run uses ORIGINAL/PROCESSED
        // instead of the PREVIEW_* states.
        final boolean useHalfPreview = procedure.ignorePreviewCost() ? false : !procedure.isPreviewExplicitlyGenerated();
        // Both steps work on the same pipeline. ExifCommentBuilder repeats the eye repair and also
        // supplies an EXIF comment manager for the PRE_PROCESSED branch.
        EyeRepairStep eyeRepairStep = new EyeRepairStep(procedure.mProcessPipeline);
        ExifCommentBuilder exifBuilder = new ExifCommentBuilder(procedure.mProcessPipeline);
        // Fit-preview runs need the skin-care preview state. It is built only when missing, by the
        // fast path to FIT_PREVIEW and a branch through the eye-repair step.
        if (showOriImg && !useHalfPreview) {
            if (!BitmapUtil.isBitmapValid(procedure.mProcessPipeline.fetch(ImageState.PREVIEW_SKIN_CARE))) {
                procedure.mProcessPipeline.pipeline_to_state__fast(ImageState.FIT_PREVIEW);
                procedure.mProcessPipeline.branch(ImageState.FIT_PREVIEW, ImageState.PREVIEW_SKIN_CARE, eyeRepairStep);
            }
        }
        // The pre-processed state is built only when missing and reused afterwards; FIT_PREVIEW is
        // also produced here unless useHalfPreview is set.
        if (!BitmapUtil.isBitmapValid(procedure.mProcessPipeline.fetch(ImageState.PRE_PROCESSED))) {
            procedure.mProcessPipeline.pipeline_to_state(ImageState.ORIGINAL);
            procedure.mProcessPipeline.branch(ImageState.ORIGINAL, ImageState.PRE_PROCESSED, exifBuilder);
            if (!useHalfPreview) {
                procedure.mProcessPipeline.pipeline_to_state(ImageState.FIT_PREVIEW);
            }
        }

        try {
            int index = bf.getInnerARIndex();
            Logger2.debug("FilterPreviewController", "inner filter index: " + index);
            // this material applies no filter
            if (bf.getMaterialId() == 2007601000L) {
                // A fit-preview run clears the steps appended to the preview. Other runs copy
                // ORIGINAL unchanged into PROCESSED, and a preview run also sets the preview
                // process state to false.
                if (showOriImg && !useHalfPreview) {
                    procedure.resetProcessOnPreview();
                } else {
                    procedure.mProcessPipeline.pipeline_to_state(ImageState.ORIGINAL).pipeline_copyTo(ImageState.PROCESSED).pipeline_to_state__fast(ImageState.PROCESSED);
                    if (showOriImg) {
                        procedure.setPreviewProcessState(false);
                    }
                }
            } else {
                final String filterPath;
                String aRpath;
                try {
                    filterPath = getFilterPath(bf);
                    // aRpath stays null unless the sticker forces AR and has a non-empty directory
                    // at its inner AR index.
                    aRpath = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger2.error("FilterPreviewController", e);
                    onFilterConfigMissed();
                    return;
                }

                if (showOriImg && !useHalfPreview) {
                    // Waits up to 7000 ms for the skin-care preview; an invalid result ends the
                    // run as a failure.
                    if (BitmapUtil.isBitmapValid(procedure.mProcessPipeline.wait(ImageState.PREVIEW_SKIN_CARE, 7000))) {
                        // Beauty alpha is a percentage: 70 becomes 0.7f, the factor passed to
                        // pipeline_alphaMix along with the FIT_PREVIEW image.
                        float whitenAlpha = bf.getBeautyAlpha() / 100.0f;
                        procedure.mProcessPipeline.pipeline_to_state__fast(ImageState.PREVIEW_SKIN_CARE)
                                .pipeline_copyTo(ImageState.PREVIEW_PROCESSED)
                                .pipeline_to_state__fast(ImageState.PREVIEW_PROCESSED)
                                .pipeline_alphaMix(procedure.mProcessPipeline.fetch(ImageState.FIT_PREVIEW), whitenAlpha);
                        // In a fit-preview run, the filter step is appended to the procedure's
                        // preview steps rather than configured directly; setParams gets true here
                        // and false in the other branch.
                        procedure.appendProcessOnPreview(stateHolder.setParams(index, bf.getFilterAlpha() / 100.0f, filterPath, !bf.isOnline(), bf.getMaterialFeature(), true));
                        bf.setBeautyAlpha(bf.getBeautyAlpha());
                        // The AR makeup step is added only for stickers that force AR and whose
                        // inner AR index is not a movie filter. A failing directory lookup is
                        // logged and the step is skipped.
                        if (bf.isForceUseAR() && !bf.isMovieFilter(bf.getInnerARIndex())) {
                            try {
                                if (!TextUtils.isEmpty(bf.getInnerARDirs().get(bf.getInnerARIndex()))) {
                                    aRpath = bf.getInnerARDirs().get(bf.getInnerARIndex()) + File.separator + "configuration.plist";
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger2.debug("FilterPreviewController", "no make up files specified.");
                            }
                            if (!TextUtils.isEmpty(aRpath)) {
                                procedure.appendProcessOnPreview(filterProcessor.setup(procedure, bf, aRpath, true));
                            }
                        }
                    } else {
                        onFilterProcessFailed();
                        return;
                    }
                } else {
                    // Apply and full-state preview branch: waits up to 7000 ms for PRE_PROCESSED,
                    // copies it to PROCESSED and mixes in ORIGINAL by the beauty factor.
                    if (BitmapUtil.isBitmapValid(procedure.mProcessPipeline.wait(ImageState.PRE_PROCESSED, 7000))) {
                        float whitenAlpha = bf.getBeautyAlpha() / 100.0f;
                        procedure.mProcessPipeline.pipeline_to_state(ImageState.PRE_PROCESSED)
                                .pipeline_copyTo(ImageState.PROCESSED)
                                .pipeline_to_state__fast(ImageState.PROCESSED)
                                .pipeline_alphaMix(procedure.mProcessPipeline.fetch(ImageState.ORIGINAL), whitenAlpha);
                        // EXIF user comments are written only in apply runs and only for a
                        // non-zero weight, so a beauty alpha of 0 adds no beauty comment.
                        if (whitenAlpha > 0 && !showOriImg) {
                            MTExifUserCommentManager manager = new MTExifUserCommentManager();
                            manager.setIsOldBeauty(true);
                            manager.setOldBeautyValue(whitenAlpha);
                            manager.setOldBeautyCount(1);
                            procedure.mProcessPipeline.pipeline_comment(manager, true);
                        }
                        float filterAlpha = bf.getFilterAlpha() / 100.0f;
                        // Here the filter step is configured onto the pipeline itself instead of
                        // being appended to the preview steps.
                        stateHolder.setParams(index, filterAlpha, filterPath, !bf.isOnline(), bf.getMaterialFeature(), false).configure(procedure.mProcessPipeline);
                        // Records on the sticker the beauty percentage that was actually applied.
                        bf.setActuallyUsedBeautyIntensity(bf.getBeautyAlpha());
                        if (showOriImg) {
                            procedure.setPreviewProcessState(true);
                        }
                        if (bf.isForceUseAR() && !bf.isMovieFilter(bf.getInnerARIndex())) {
                            try {
                                if (!TextUtils.isEmpty(bf.getInnerARDirs().get(bf.getInnerARIndex()))) {
                                    aRpath = bf.getInnerARDirs().get(bf.getInnerARIndex()) + File.separator + "configuration.plist";
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger2.debug("FilterPreviewController", "no make up files specified.");
                            }
                            if (!TextUtils.isEmpty(aRpath)) {
                                filterProcessor.setup(procedure, bf, aRpath, false).configure(procedure.mProcessPipeline);
                            }
                        }
                        // Filter comment for apply runs, holding the scaled weight; a filter alpha
                        // of 80 is stored as 0.8f.
                        if (filterAlpha > 0 && !showOriImg) {
                            MTExifUserCommentManager manager1 = new MTExifUserCommentManager();
                            manager1.setIsUseFilter(true);
                            manager1.setFilterCount(1);
                            manager1.setFilterValue(filterAlpha);
                            procedure.mProcessPipeline.pipeline_comment(manager1, true);
                        }
                    } else {
                        onFilterProcessFailed();
                        return;
                    }
                }
            }

            // Fit-preview runs read the preview-processed image, and other runs read the processed
            // image. Preview runs then go to showPreview, while apply runs post
            // MSG_FILTER_APPLIED. Hints are requested only when nothing was published yet or the
            // material id differs from the last one, so re-applying the same material skips them.
            if (showOriImg && !useHalfPreview) {
                Bitmap showBitmap;
                final NativeBitmap previewProcessedImage = procedure.getPreviewProcessedImage();
                if (BitmapUtil.isBitmapValid(previewProcessedImage)) {
                    showBitmap = previewProcessedImage.getImage();
                    showPreview(showBitmap, bf, currentSticker == null || currentSticker.getMaterialId() != bf.getMaterialId());
                } else {
                    onFilterProcessFailed();
                }
            } else {
                Bitmap showBitmap;
                final NativeBitmap processedImage = procedure.getProcessedImage();
                if (BitmapUtil.isBitmapValid(processedImage)) {
                    showBitmap = processedImage.getImage();
                    if (showOriImg) {
                        showPreview(showBitmap, bf, currentSticker == null || currentSticker.getMaterialId() != bf.getMaterialId());
                    } else {
                        sendFilterApplied(bf);
                    }
                } else {
                    onFilterProcessFailed();
                }
            }
        } catch (Exception e) {
            Logger2.error("FilterPreviewController", e);
            onFilterProcessFailed();
        } finally {
            // Cleared on the worker thread; processPreview starts a new run only once this is
            // false.
            processing = false;
        }
    }

    /**
     * Shows the bitmap with a fit matrix computed from the view's size when the posted task runs;
     * skipped when the activity is gone.
     */
    private void onLayoutReady(Bitmap b) {
        if (getSecureContextForUI() == null) {
            return;
        }
        Logger2.debug("mainPreview", "onGlobalLayout");
        pictureView.setBitmap(b, true);
        bitmapMatrix.set(ImageMatrixHelper.getInstance().computeFitMatrix(pictureView.getWidth(), pictureView.getHeight(), b.getWidth(), b.getHeight()));
        if (bitmapMatrix != null) {
            pictureView.setBitmapMatrix(bitmapMatrix);
            pictureView.updateFromMatrix();
            pictureView.adjustBounds(false, false, 0, true);
            pictureView.setAnimating(false);
            pictureView.invalidate();
        }
    }

    /**
     * Runs on the UI thread right after the bitmap swap. The first result sets a fit matrix, and
     * later results keep the view's current matrix. The replaced bitmap is recycled afterwards.
     */
    private void onPreviewProcessSuccess(CameraSticker mUsedMode, boolean playAnimation) {
        Logger2.debug("mainPreview", "onFilterPreviewProcessSuccess");
        if (firstLayout) {
            pictureView.setBitmapAndWatermark(currentBitmap, true, false);
            bitmapMatrix.set(ImageMatrixHelper.getInstance().computeFitMatrix(pictureView.getWidth(), pictureView.getHeight(), currentBitmap.getWidth(), currentBitmap.getHeight()));
            if (bitmapMatrix != null) {
                pictureView.setBitmapMatrix(bitmapMatrix);
                pictureView.updateFromMatrix();
                pictureView.adjustBounds(false, false, 0, true);
                pictureView.setAnimating(false);
                pictureView.invalidate();
            }
            firstLayout = false;
        } else {
            pictureView.setBitmapAndWatermark(currentBitmap, false, false);
        }

        BitmapUtils.recycle(previousBitmap);

        if (mUsedMode instanceof CameraSticker) {
            CameraSticker bf = mUsedMode;
            if (!TextUtils.isEmpty(bf.getCodeName())) {
                if (!TextUtils.isEmpty(bf.getMaterialName())) {
                    // Two-line label with the material name shrunk to 0.38 of the text size. With
                    // code name "F1" and material "Rose", the text is "F1\nRose" and the span
                    // covers indexes 2 to 7, newline included.
                    SpannableString ss = new SpannableString(bf.getCodeName() + "\n" + bf.getMaterialName());
                    RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.38f);
                    ss.setSpan(sizeSpan, bf.getCodeName().length(), ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    filterNameView.setText(ss);
                } else {
                    filterNameView.setText(bf.getCodeName());
                }
            } else {
                // Without a code name, only the material name is shown, and it may itself be
                // empty.
                filterNameView.setText(bf.getMaterialName());
            }
        }

        // The first filtered result goes through showPreviewView, which applies the bitmap
        // directly and always schedules the hints. After that, and for the no-filter material, the
        // transition plays and hints run only when playAnimation is set.
        if (!previewShown && mUsedMode.getMaterialId() != 2007601000L) {
            showPreviewView(true);
        } else {
            playTransitionOut();
            if (playAnimation) {
                scheduleHints();
            }
        }
    }

    private void hideFilterName() {
        if (filterNameView != null) {
            // Cancels any running fade on the label before it is made invisible.
            filterNameView.clearAnimation();
            filterNameView.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * When isCopyMake is set, GL resources are released first. In every case, the picture view's
     * current matrix, if any, is stored in the shared ImageMatrixHelper instance. initViews must
     * have run, since pictureView is used without a check.
     */
    public void releaseResources(boolean isCopyMake) {
        if (isCopyMake && filterProcessor != null) {
            releaseGL();
        }
        Matrix matrix = pictureView.getBitmapMatrix();
        if (matrix != null) {
            ImageMatrixHelper.getInstance().setMatrix(matrix);
        }
    }

    public void releaseGL() {
        // filterProcessor.release is handed to glHelper.releaseGL as a callback rather than called
        // here.
        glHelper.releaseGL(new Runnable() {
            @Override
            public void run() {
                if (filterProcessor != null) {
                    filterProcessor.release();
                }
            }
        });
    }

    public void setFilterName(SpannableString ss) {
        if (filterNameView != null) {
            filterNameView.setText(ss);
        }
    }

    public void setFlingListener(GlorifyFlingView.FlingGestureListener listener) {
        if (pictureView != null) {
            pictureView.setOnFlingGestureListener(listener);
        }
    }

    /**
     * When b is true, currentBitmap is applied with a fresh fit matrix. Either way the name hints
     * are scheduled and previewShown becomes true, so later results take the transition path.
     */
    public void showPreviewView(boolean b) {
        updatingView = true;
        scheduleHints();
        if (b) {
            applyBitmapToView();
        }
        previewShown = true;
        updatingView = false;
    }

    public void hideView() {
        updatingView = true;
        if (filterNameView != null) {
            filterNameView.setVisibility(View.INVISIBLE);
        }
        // Setting previewShown here means a later first result uses the transition instead of
        // showPreviewView.
        previewShown = true;
        updatingView = false;
    }

    /**
     * Unlike hideView, this leaves previewShown unchanged.
     */
    public void showView() {
        updatingView = true;
        if (filterNameView != null) {
            filterNameView.setVisibility(View.VISIBLE);
            filterNameView.setAlpha(1);
        }
        updatingView = false;
    }

    /**
     * Swaps pictureView between the unfiltered image and currentBitmap. It does nothing during a
     * view update or a run, or when the procedure is gone. The unfiltered source is ORIGINAL when
     * useHalfPreview is true and FIT_PREVIEW otherwise.
     */
    @Override
    public void onShowBitmap(boolean isOriginal) {
        final ImageProcessProcedure procedure = procedureRef != null ? procedureRef.get() : null;

        if (updatingView || pictureView == null || processing || procedure == null) {
            return;
        }
        if (isOriginal) {
            final boolean useHalfPreview = procedure.ignorePreviewCost() ? false : !procedure.isPreviewExplicitlyGenerated();
            NativeBitmap original = procedure.mProcessPipeline.fetch(useHalfPreview ? ImageState.ORIGINAL : ImageState.FIT_PREVIEW);
            if (BitmapUtil.isBitmapValid(original)) {
                pictureView.setBitmapAndWatermark(original.getImage(), false, true);
            }
        } else {
            if (BitmapUtils.isUsable(currentBitmap)) {
                pictureView.setBitmapAndWatermark(currentBitmap, false, false);
            }
        }
    }

    public boolean isProcessing() {
        return processing;
    }

    /**
     * Pipeline step that adds automatic eye effects and a fixed whitening pass. Each eye effect
     * runs only when the image has a face and the ORIGINAL comment does not already record it. For
     * example, with two faces and bright eyes recorded, only the dark-circle step runs. The flags
     * keep the last configure outcome and start as true.
     */
    private class EyeRepairStep implements PipelineCallback {

        boolean brightEyesNeeded = true;
        boolean reduceBlackEyesNeeded = true;
        ImageProcessPipeline ownerPipeline;

        EyeRepairStep(@NonNull ImageProcessPipeline pp) {
            ownerPipeline = pp;
        }

        @Override
        public void configure(ImageProcessPipeline pp) {
            // The comment is read from ownerPipeline captured at construction; a null manager
            // counts as nothing recorded.
            MTExifUserCommentManager filterCommentManger = MTExifUserCommentManager.readExifUserCommentInfoFromJson(ownerPipeline.fetchComment(ImageState.ORIGINAL));
            int faceCount = pp.getFaceCount();
            brightEyesNeeded = faceCount > 0 && (filterCommentManger == null || !filterCommentManger.getIsBrightEyes());
            reduceBlackEyesNeeded = faceCount > 0 && (filterCommentManger == null || !filterCommentManger.getIsReduceBlackEyes());
            if (brightEyesNeeded) {
                // Effect parameters come from the dictionary loaded in the constructor; the
                // strengths are fixed at 0.6 and 0.5.
                pp.pipeline_autoBrightEye(effectDict.dictForKey("亮眼"), (float) 0.6);
            }
            if (reduceBlackEyesNeeded) {
                pp.pipeline_autoRemoveBlackEye(effectDict.dictForKey("祛黑眼圈"), (float) 0.5);
            }

            // Short-lived whitening processor at level 30, released right after it configures the
            // pipeline.
            BeautyFilterProcessor t = new BeautyFilterProcessor(glHelper);
            t.setWhiteLevel(30);
            t.configure(pp);
            t.release();
        }
    }

    /**
     * The same eye-repair step, plus an EXIF comment manager marking each eye effect the last
     * configure chose to apply. Before configure runs, both flags are true, so both effects would
     * be marked.
     */
    private class ExifCommentBuilder extends EyeRepairStep implements ExifPipelineCallback {
        ExifCommentBuilder(@NonNull ImageProcessPipeline pp) {
            super(pp);
        }

        @Override
        public MTExifUserCommentManager createExifCommentManager(ImageProcessPipeline pp) {
            MTExifUserCommentManager manager = new MTExifUserCommentManager();
            if (brightEyesNeeded) {
                manager.setIsBrightEyes(true);
            }
            if (reduceBlackEyesNeeded) {
                manager.setIsReduceBlackEyes(true);
            }
            return manager;
        }
    }

}
