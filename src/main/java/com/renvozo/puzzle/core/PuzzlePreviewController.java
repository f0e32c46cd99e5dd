/*
 * Drives the puzzle preview screen: it lays out a patched world of photo, text and image patches
 * in a PatchedWorldView, fills the photo patches with bitmaps from an ImagePipelineWarehouse, and
 * applies per-photo filters, flips, rotations and background swaps. Heavy work runs on
 * BackgroundExecutor, and results come back through securelyRunOnUiThread, view posts and the UI
 * handler, which receives the MSG_ codes declared here. The volatile mIsProcessingPuzzle flag
 * makes a new world or filter request return early while one is running. The constructor registers
 * with EventBus for weather updates, so destroy must be called to unregister and clean up the
 * warehouse.
 */
package com.renvozo.puzzle.core;

import app.weather.WeatherLoader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.core.parse.MteDict;
import com.renvozo.core.processor.FilterProcessor;
import com.renvozo.core.processor.ImageEditProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.ImageProcessCallback;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.ProcessItem;
import com.renvozo.image_process.VideoPuzzleModel;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.util.weather.Weather;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.core.entities.NewPuzzleBackgroundEntity;
import com.renvozo.meitupic.meltenor.core.entities.NewPuzzleFreeEntity;
import com.renvozo.meitupic.meltenor.core.entities.NewPuzzleJointEntity;
import com.renvozo.meitupic.meltenor.core.entities.NewPuzzleTemplateEntity;
import com.renvozo.meitupic.meltenor.core.entities.PatchedWorldEntity;
import com.renvozo.meitupic.meltenor.core.entities.PosterEntity;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.ImagePatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PatchView;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PatchedWorld;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PatchedWorldListener;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PatchedWorldView;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PosterPhotoPatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.TextPatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.VisualPatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.VisualPatchFilter;
import com.renvozo.puzzle.R;
import com.renvozo.puzzle.entity.PuzzleConfigGroup;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.AudioFocusHelper;
import com.renvozo.util.ListUtils;

import ui.BitmapUtils;
import app.state.SharedBitmap;
import app.screen.ScreenBucket;
import app.async.BackgroundExecutor;
import app.weather.WeatherEvent;
import imagefilter.BlurFilter;
import imagefilter.DarkCornerFilter;
import imagefilter.OnlineFilter;
import ui.BitmapUtils;
import display.DensityUtils;
import logging.Logger2;
import config.ConfigStore;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 拼图预览相关逻辑控制器
 *
 */
@EssenceEvaluable(dimensions = {"image_hue", "content"})
public class PuzzlePreviewController<ActivityAsCentralController extends Activity & CentralController>
        extends AbsUIController {

    private static final String TAG = "PuzzlePreviewController";

    public static final String KEY_PUZZLE_SELECTED_PICTURE_NUMBER = "key_puzzle_selected_picture_number";

    // Message what codes sent to the UI handler by the on* callbacks below. When a central
    // controller is present, each callback first calls setUiEnabled(false) on it and then posts
    // its code. Only MSG_PUZZLE_PROCESS_SUCCESS carries an object, which is the applied
    // PatchedWorldEntity.
    public static final int MSG_PUZZLE_PREVIEW_PROCESS_SUCCESS = allocateUniqueMessageWhat();
    public static final int MSG_PUZZLE_PROCESS_SUCCESS = allocateUniqueMessageWhat();
    public static final int MSG_PUZZLE_PROCESS_FAILED = allocateUniqueMessageWhat();
    public static final int MSG_PUZZLE_LOAD_IMAGE_FAILED = allocateUniqueMessageWhat();

    // Material id compared against the filter material ids of photo and root patches. When one
    // matches, the bundled plist at MATERIAL_PATH_V2 is rendered onto a copy of the preview bitmap
    // with the asset flag set to true.
    private static final long MATERIAL_ID_V2 = 20096081095L;
    private static final String MATERIAL_PATH_V2 = "MelteNor/2009/20096081095/filter/configuration_filter.plist";

    // Computed once when the class loads: the full screen width, and the screen height minus the
    // view's top and bottom margin dimensions. applyPatchedWorldImpl uses both to center a tall
    // extendable world vertically.
    private static final int PATCHED_WORLD_VIEW_WIDTH = DensityUtils.getScreenWidth();
    private static final int PATCHED_WORLD_VIEW_HEIGHT = DensityUtils.getScreenHeight()
            - BaseApplication.getApplication().getResources().getDimensionPixelSize(
            R.dimen.meitu_puzzle__patched_world_view_margin_top)
            - BaseApplication.getApplication().getResources().getDimensionPixelSize(
            R.dimen.meitu_puzzle__patched_world_view_margin_bottom);

    // The entity last applied to the preview; it is set only in onPuzzlePreviewProcessSuccess, so
    // it stays null until the first preview apply finishes. The save, background and weather paths
    // return early or skip their work while it is null.
    @FieldDimensions(dimensions = {"content", "image_hue"})
    private PatchedWorldEntity mPatchedWorldEntity;

    private PatchedWorldView mPuzzleView;
    private Weather mCurrentGeoEnvironmentInfo;
    // Set before background work starts and cleared when that work ends or fails; it is read from
    // both the UI thread and BackgroundExecutor threads, hence volatile. While it is true,
    // applyPatchedWorldImpl and applyFilterImpl return without doing anything.
    private volatile boolean mIsProcessingPuzzle;

    // Count passed to filterInvalidVisualPatch for template entities and to the view as its
    // expression amount. mUserChosenPicNum is used the same way for every other entity type and as
    // the view's photo amount.
    private int mPhotoExpressionAmount;
    private int mUserChosenPicNum;
    // Edit records indexed by the selected patch index; updateCheckEditRecord writes a key/value
    // pair only when that index is valid for this list.
    private List<PuzzleConfigGroup> mEditRecords;

    @NonNull
    @FieldDimensions(dimensions = "content")
    private final ImagePipelineWarehouse mImagePipelineWarehouse;

    // Passed to adjustIndent so that inset changes touch only PosterPhotoPatch instances.
    private final VisualPatchFilter mPhotoPatchFilter = patch -> patch != null && patch instanceof PosterPhotoPatch;

    /**
     * 当前选择的照片或视频画框索引，负数标识无选择
     */
    private volatile int mSelectedPatchIndex = -1;

    // Reused for each filter request; applyFilterImpl reconfigures this one instance before
    // appending it to a photo's preview procedure.
    private final OnlineFilter mFilterProcess;
    private final BlurFilter mBlurProcess;
    private final DarkCornerFilter mVignetteProcess;
    private AudioFocusHelper audioFocus = null;

    private MteDict mEffectParam = ConfigStore.load("美化-特效");

    // Run on the UI thread after a world has been applied, in both the preview and the original
    // path; it is not called on failure.
    public interface CompletionCallback {
        void onComplete();
    }

    /**
     * 构造
     *
     * @param centralController 中控
     */
    public PuzzlePreviewController(@NonNull ActivityAsCentralController centralController, int photoExpressionAmount,
            int userChosenPicNum, List<PuzzleConfigGroup> editRecords) {

        // The activity must also implement ImageProcessCallback, because the warehouse is built
        // from that cast, and its layout must contain R.id.frameView, because initViews looks it
        // up. Weather is first read from the cache; later WeatherEvent posts replace it through
        // onEvent. Registration with EventBus happens last and is undone in destroy.
        super(centralController);

        mCurrentGeoEnvironmentInfo = WeatherLoader.getCachedWeather(BaseApplication.getApplication());

        mIsProcessingPuzzle = false;
        mSelectedPatchIndex = -1;
        mPhotoExpressionAmount = photoExpressionAmount;
        mUserChosenPicNum = userChosenPicNum;
        mEditRecords = editRecords;
        mImagePipelineWarehouse = new ImagePipelineWarehouse((ImageProcessCallback) getActivity());

        mFilterProcess = new OnlineFilter();
        mBlurProcess = new BlurFilter();
        mVignetteProcess = new DarkCornerFilter();
        initViews();

        EventBus.getDefault().register(this);
    }

    // Applies an entity to the view in two modes. With useWarehousePreview true, it trims invalid
    // patches, builds the PatchedWorld if needed, fills photos from the warehouse, sizes the
    // world, swaps it into the view and reports preview success. With false, it renders the world
    // already in the view to a bitmap and reports final success. It returns silently on a null
    // argument, a missing activity or controller, or when another request is running.
    private void applyPatchedWorldImpl(@Nullable PatchedWorldEntity patchedWorldEntity,
            boolean useWarehousePreview, @Nullable CompletionCallback completionCallback) {

        final Activity activity = getSecureContextForUI();
        final CentralController centralController = getCentralController();

        if (patchedWorldEntity == null
                || mImagePipelineWarehouse == null
                || activity == null
                || centralController == null) {
            return;
        }

        if (mIsProcessingPuzzle) {
            return;
        }
        centralController.setUiDelay(200L);
        mIsProcessingPuzzle = true;

        // Joint entities scroll vertically, and only free entities let photo patches leave their
        // bounds; onPuzzlePreviewProcessSuccess sets the same flags again after the swap.
        mPuzzleView.setWorldScrollableOnYAxis(patchedWorldEntity instanceof NewPuzzleJointEntity);
        mPuzzleView.setPhotoPatchConfined(!(patchedWorldEntity instanceof NewPuzzleFreeEntity));

        // Everything below runs off the UI thread; view changes are sent back through post or
        // securelyRunOnUiThread.
        BackgroundExecutor.execute(() -> {
            try {
                // A 50 ms pause before the work starts; an interrupt is only logged and the work
                // goes on.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Logger2.error(TAG, e.toString());
            }

            if (useWarehousePreview) {
                try {
                    // Template entities keep as many visual patches as the expression amount
                    // allows; every other entity keeps as many as the user's chosen picture count.
                    if (patchedWorldEntity instanceof NewPuzzleTemplateEntity) {
                        patchedWorldEntity.filterInvalidVisualPatch(mPhotoExpressionAmount);
                    } else {
                        patchedWorldEntity.filterInvalidVisualPatch(mUserChosenPicNum);
                    }
                    PatchedWorld patchedWorld = patchedWorldEntity.getPatchedWorld();

                    // The patched world is created lazily: initExtraFieldsIfNeed runs only when
                    // the entity has no world yet, and getPatchedWorld is read again afterwards.
                    if (patchedWorld == null) {
                        patchedWorldEntity.initExtraFieldsIfNeed();
                        patchedWorld = patchedWorldEntity.getPatchedWorld();
                    }
                    // Text and image patches get the cached weather before photos are set, so
                    // location-based content is in place when the world is swapped in.
                    patchedWorld.updateTextPatchByLocationInfo(getSecureContextForUI(), mCurrentGeoEnvironmentInfo);
                    patchedWorld.updateImagePatchByLocationInfo(getSecureContextForUI(), mCurrentGeoEnvironmentInfo);

                    // Passing true means the warehouse is asked with its second argument false. A
                    // failed load is reported through onLoadImageDataFailed, but the layout, swap
                    // and success steps below still run.
                    boolean success = assignPhotosToPatches(patchedWorld, true);
                    if (!success) {
                        onLoadImageDataFailed();
                    }
                    patchedWorld.resolvePatchesAndWorldBoundary();

                    // World extend mode 3 counts as extendable here. Such a world is scaled to the
                    // view width and, when the scaled height is shorter than the view, moved down
                    // by half the difference. Example: a 1000 by 1200 world in a 1080 wide view
                    // scales by 1.08 to 1296; with a view height of 1800, the extra top margin is
                    // (1800 - 1296) / 2 = 252, added to the base margin.
                    boolean extendable = patchedWorld.getWorldExtendMode() == 3;
                    if (extendable) {
                        // 适配长拼图上下居中
                        int extendedWorldHeight =
                                (int) (patchedWorld.getWorldHeight()
                                        * (PATCHED_WORLD_VIEW_WIDTH * 1.0f / patchedWorld.getWorldWidth()));
                        if (extendedWorldHeight < PATCHED_WORLD_VIEW_HEIGHT) {
                            int extraMarginTop = (PATCHED_WORLD_VIEW_HEIGHT - extendedWorldHeight) / 2;
                            Logger2.debug(TAG, "extra margin top: " + extraMarginTop);
                            View mWorldView = mPuzzleView;
                            if (mWorldView != null) {
                                // The layout parameters are changed inside a post so the view is
                                // updated on the UI thread.
                                mWorldView.post(() -> {
                                    ViewGroup.MarginLayoutParams lp =
                                            (ViewGroup.MarginLayoutParams) mWorldView.getLayoutParams();
                                    lp.topMargin = BaseApplication.getApplication().getResources()
                                            .getDimensionPixelOffset(
                                                    R.dimen.meitu_puzzle__patched_world_view_margin_top)
                                            + extraMarginTop;
                                    mWorldView.setLayoutParams(lp);
                                });
                            }
                        }
                    } else {
                        // Non-extendable worlds get the base top margin back, which removes any
                        // extra margin an earlier extendable world added; the post is skipped when
                        // the margin is already the base value.
                        View mWorldView = mPuzzleView;
                        if (mWorldView != null) {
                            ViewGroup.MarginLayoutParams lp =
                                    (ViewGroup.MarginLayoutParams) mWorldView.getLayoutParams();

                            int marginTopValue = BaseApplication.getApplication().getResources()
                                    .getDimensionPixelOffset(R.dimen.meitu_puzzle__patched_world_view_margin_top);
                            if (lp.topMargin != marginTopValue) {
                                lp.topMargin = marginTopValue;
                                mWorldView.post(() -> {
                                    mWorldView.setLayoutParams(lp);
                                });
                            }
                        }
                    }
                    // swapWorld returns the world that was shown before; its managed bitmaps and
                    // drawables are unloaded here, so only the new world holds them.
                    PatchedWorld oldReplacedPatchedWorld = mPuzzleView.swapWorld(patchedWorld);
                    if (oldReplacedPatchedWorld != null) {
                        oldReplacedPatchedWorld.unloadChildPatchManagedBitmapAndDrawables();
                    }
                    // On the UI thread this shows the editable icons, refits the view, clears the
                    // busy flag, records the entity as current, sends the preview success message
                    // and then runs the callback. When a callback was given, every patch view's
                    // free-tab state is then set to false.
                    securelyRunOnUiThread(() -> {
                        mPuzzleView.animateEditableIcons();
                        mPuzzleView.reloadFitted(true);

                        mIsProcessingPuzzle = false;
                        onPuzzlePreviewProcessSuccess(patchedWorldEntity);
                        if (completionCallback != null) {
                            completionCallback.onComplete();
                            setIsFreeMaterial(false);
                        }
                    });
                } catch (Throwable throwable) {
                    // Any throwable in the preview path clears the flag and reports failure
                    // through the handler; the finally block also clears the flag once the
                    // background work returns.
                    throwable.printStackTrace();
                    mIsProcessingPuzzle = false;
                    onPuzzleProcessFailed();
                    PugLog.recordLevel4(TAG, "PuzzlePreviewController.onPuzzleProcessFailed 1");
                } finally {
                    mIsProcessingPuzzle = false;
                }
            } else {
                // Original path: the world currently in the view is rendered at a memory-dependent
                // scale. saveCurrentPatchedWorldToBitmap returns null while mPatchedWorldEntity is
                // null, so this path needs an earlier successful preview apply and otherwise goes
                // to the failure branch.
                Bitmap previewBitmap = null;
                try {
                    previewBitmap = saveCurrentPatchedWorldToBitmap();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                if (BitmapUtils.isValid(previewBitmap)) {
                    // A valid bitmap is published through the static SharedBitmap.bitmap field,
                    // and the entity travels in the success message's obj.
                    SharedBitmap.bitmap = previewBitmap;
                    mIsProcessingPuzzle = false;
                    securelyRunOnUiThread(() -> {
                        onPuzzleProcessSuccess(patchedWorldEntity);
                        if (completionCallback != null) {
                            completionCallback.onComplete();
                        }
                    });
                } else {
                    mIsProcessingPuzzle = false;
                    securelyRunOnUiThread(this::onPuzzleProcessFailed);
                    PugLog.recordLevel4(TAG, "PuzzlePreviewController.onPuzzleProcessFailed 2");
                }
            }
        });
    }

    // Fills the root patch's background from photo 0 of the warehouse. A root whose background
    // type is not 2 needs no photo and counts as success; a missing bitmap returns false and
    // leaves the background unchanged. The warehouse receives the negation of useWarehousePreview
    // as its second argument.
    private boolean assignPhotoToRootPatch(@NonNull PatchedWorld patchedWorld,
            boolean useWarehousePreview) {
        PugLog.recordLevel1(TAG, "PuzzlePreviewController.assignPhotoToRootPatch");
        VisualPatch rootPatch = patchedWorld.getRootPatch();
        if (rootPatch.getBackgroundType() != 2) {
            return true;
        }

        Bitmap bitmap =
                mImagePipelineWarehouse.getPreviewImageFromPipeline(0,
                        !useWarehousePreview);
        if (BitmapUtils.isAvailable(bitmap)) {
            String configPath = rootPatch.getBackgroundGaussBlurConfigPath();
            if (!TextUtils.isEmpty(configPath)) {
                // A non-empty blur config path is rendered onto a mutable ARGB_8888 copy, so the
                // bitmap returned by the warehouse is not drawn on. The third argument is true
                // when the path does not start with "/".
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                FilterProcessor.renderProc_online(bitmap, configPath, !configPath.startsWith("/"), 1.0f);
            } else {
                // Without a blur config, only a material id equal to MATERIAL_ID_V2 gets a filter;
                // any other id, including zero or a negative id, leaves the bitmap as returned.
                long materialId = rootPatch.getBackgroundFilterMaterialId();
                if (materialId > 0 && materialId == MATERIAL_ID_V2
                        && !TextUtils.isEmpty(MATERIAL_PATH_V2)) {
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    FilterProcessor.renderProc_online(bitmap, MATERIAL_PATH_V2, true, 1.0f);
                }
            }
            rootPatch.setBackgroundImage(bitmap);
        } else {
            return false;
        }
        return true;
    }

    // Fills the root first, then every PosterPhotoPatch in layer order, holding the lock on the
    // layered patch list for the whole loop. It returns false if the root or any photo patch got
    // no valid bitmap, and the loop still goes on through the remaining patches.
    private boolean assignPhotosToPatches(@NonNull PatchedWorld patchedWorld, boolean useWarehousePreview) {
        PugLog.recordLevel1(TAG, "PuzzlePreviewController.assignPhotosToPatches");
        boolean success = assignPhotoToRootPatch(patchedWorld, useWarehousePreview);
        synchronized (patchedWorld.getLayeredPatches()) {
            for (VisualPatch patch : patchedWorld.getLayeredPatches()) {
                if (patch instanceof PosterPhotoPatch) {
                    PosterPhotoPatch posterPhotoPatch = (PosterPhotoPatch) patch;

                    // A photo index of -1 falls back to photo 0.
                    int photoIndex = posterPhotoPatch.getPhotoIndex() == -1 ? 0 : posterPhotoPatch.getPhotoIndex();

                    Bitmap bitmap = mImagePipelineWarehouse.getPreviewImageFromPipeline(photoIndex,
                            !useWarehousePreview);
                    if (BitmapUtils.isValid(bitmap)) {
                        long materialId = posterPhotoPatch.getFilterMaterialId();
                        if (materialId > 0 && materialId == MATERIAL_ID_V2
                                && !TextUtils.isEmpty(MATERIAL_PATH_V2)) {
                            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            FilterProcessor.renderProc_online(bitmap, MATERIAL_PATH_V2, true, 1.0f);
                        }

                        // The photo is set only when the warehouse has a procedure for this index,
                        // and video info is set only when that procedure carries some.
                        ImageProcessProcedure procedure = mImagePipelineWarehouse.getProcedureFor(photoIndex);
                        if (procedure != null) {
                            ProcessItem videoInfo = procedure.mPuzzleVideoInfo;
                            if (videoInfo != null) {
                                posterPhotoPatch.setVideoInfo(videoInfo);
                            }
                            posterPhotoPatch.setPhoto(bitmap);
                        }
                    } else {
                        PugLog.recordLevel4(TAG, "assignPhotosToPatches getPreviewImageFromPipeline ERROR photoIndex "
                                + photoIndex);
                        success = false;
                    }
                }
            }
        }
        return success;
    }

    // The result always comes from the content directory, whatever filterPath was built first: a
    // trailing "/" is dropped, every "assets/" is removed, and
    // "/filter/configuration_filter.plist" is appended. Example: "assets/a/b/" gives
    // "a/b/filter/configuration_filter.plist". Any exception, such as a null content directory,
    // is passed on to the caller.
    private String getFilterPath(CameraSticker mSelectedMaterial) {
        String filterPath = null;
        String filterContentPath = null;
        try {
            if (mSelectedMaterial.getContentDir().endsWith("/")) {
                filterPath = mSelectedMaterial.getContentDir() + "configuration_filter.plist";
                filterContentPath = mSelectedMaterial.getContentDir()
                        .substring(0, (mSelectedMaterial.getContentDir().length() - 1));
            } else {
                filterPath = mSelectedMaterial.getContentDir() + File.separator + "configuration_filter.plist";
                filterContentPath = mSelectedMaterial.getContentDir();
            }
            if (!TextUtils.isEmpty(filterPath)) {
                // replaceAll takes a regular expression, but "assets/" has no special characters,
                // so it matches literally.
                filterPath = filterPath.replaceAll("assets/", "");
            }

            if (!TextUtils.isEmpty(filterContentPath)) {
                filterContentPath = filterContentPath.replaceAll("assets/", "");
            }
            filterPath = filterContentPath + File.separator + "filter/configuration_filter.plist";

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return filterPath;
    }

    // Binds mPuzzleView from the layout and passes it the two counts. The world listener is this
    // controller when its runtime class implements PatchedWorldListener, otherwise the activity
    // when that implements it; if neither does, no listener is set.
    private void initViews() {
        mPuzzleView = (PatchedWorldView) findViewById(R.id.frameView);
        mPuzzleView.setExpressionAmount(mPhotoExpressionAmount);
        mPuzzleView.setPhotoAmount(mUserChosenPicNum);
        mPuzzleView.setUseWorldMaskView(true);

        if (this instanceof PatchedWorldListener) {
            mPuzzleView.setWorldAwareComponent(((PatchedWorldListener) this));
        } else {
            final Activity context = getActivity();
            if (context instanceof PatchedWorldListener) {
                mPuzzleView.setWorldAwareComponent(((PatchedWorldListener) context));
            }
        }
    }

    // Unlike the other failure callbacks, this one sends no handler message; it only calls
    // setUiEnabled(false).
    private void onFilterConfigMissed() {
        if (getCentralController() != null) {
            getCentralController().setUiEnabled(false);
        }
    }

    private void onFilterProcessFailed() {
        if (getCentralController() != null) {
            getCentralController().setUiEnabled(false);
        }

        Handler handler = getUiHandler();
        if (handler != null) {
            handler.obtainMessage(MSG_PUZZLE_PROCESS_FAILED).sendToTarget();
        }
    }

    // Puts the filtered preview into the patch view at mSelectedPatchIndex, which is read when the
    // UI runnable runs, and then redraws that view. The cast requires that view to hold a
    // PosterPhotoPatch. The handler message is sent from the calling thread without waiting for
    // the runnable.
    private void onFilterPreviewProcessSuccess(@NonNull Bitmap previewBitmap) {
        securelyRunOnUiThread(() -> {
            PatchView patchView = mPuzzleView.patchViewAt(mSelectedPatchIndex);
            if (patchView != null) {
                PosterPhotoPatch patch = (PosterPhotoPatch) patchView.getPatch();
                patch.setPhoto(previewBitmap);
                patchView.invalidate();
            }
        });

        if (getCentralController() != null) {
            getCentralController().setUiEnabled(false);
        }

        Handler handler = getUiHandler();
        if (handler != null) {
            handler.obtainMessage(MSG_PUZZLE_PREVIEW_PROCESS_SUCCESS).sendToTarget();
        }
    }

    private void onLoadImageDataFailed() {
        PugLog.recordLevel4(TAG, "PuzzlePreviewController.onLoadImageDataFailed");
        if (getCentralController() != null) {
            getCentralController().setUiEnabled(false);
        }

        Handler handler = getUiHandler();
        if (handler != null) {
            handler.obtainMessage(MSG_PUZZLE_LOAD_IMAGE_FAILED).sendToTarget();
        }
    }

    // Records the entity as current and sets view behaviour from its type: free entities turn off
    // photo swapping and leave photo patches unconfined, and joint entities scroll on the Y axis.
    private void onPuzzlePreviewProcessSuccess(@NonNull PatchedWorldEntity patchedWorldEntity) {
        mPatchedWorldEntity = patchedWorldEntity;
        if (mPuzzleView != null) {
            boolean isNewFreeBg = mPatchedWorldEntity instanceof NewPuzzleFreeEntity;
            if (isNewFreeBg) {
                mPuzzleView.setSupportSwapPatchPhoto(false);
            } else {
                mPuzzleView.setSupportSwapPatchPhoto(true);
            }
            if (mPatchedWorldEntity instanceof NewPuzzleJointEntity) {
                mPuzzleView.setWorldScrollableOnYAxis(true);
            } else {
                mPuzzleView.setWorldScrollableOnYAxis(false);
            }
            mPuzzleView.setPhotoPatchConfined(!isNewFreeBg);
        }

        if (getCentralController() != null) {
            getCentralController().setUiEnabled(false);
        }

        Handler handler = getUiHandler();
        if (handler != null) {
            handler.obtainMessage(MSG_PUZZLE_PREVIEW_PROCESS_SUCCESS).sendToTarget();
        }
    }

    private void onPuzzleProcessFailed() {
        PugLog.recordLevel4(TAG, "PuzzlePreviewController.onPuzzleProcessFailed");
        if (getCentralController() != null) {
            getCentralController().setUiEnabled(false);
        }

        Handler handler = getUiHandler();
        if (handler != null) {
            handler.obtainMessage(MSG_PUZZLE_PROCESS_FAILED).sendToTarget();
        }
    }

    // The message is built by hand because it carries the entity as obj; the other callbacks use
    // obtainMessage without an object.
    private void onPuzzleProcessSuccess(@NonNull PatchedWorldEntity patchedWorldEntity) {
        Message message = Message.obtain();
        message.what = MSG_PUZZLE_PROCESS_SUCCESS;
        message.obj = patchedWorldEntity;

        if (getCentralController() != null) {
            getCentralController().setUiEnabled(false);
        }

        Handler handler = getUiHandler();
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    // Walks the values by position with valueAt, so every patch view is covered whatever its key;
    // mPuzzleView must be non-null.
    private void setIsFreeMaterial(boolean isFree) {
        SparseArray<PatchView> patchViews = getPuzzleView().getPatchViews();
        for (int i = 0; i < patchViews.size(); i++) {
            PatchView value = patchViews.valueAt(i);
            value.setIsFreeTab(isFree);
        }
    }

    // Does nothing when mSelectedPatchIndex is not a valid index of mEditRecords, for example -1
    // when nothing is selected.
    private void updateCheckEditRecord(String id, String value) {

        if (ListUtils.isValidIndex(mEditRecords, mSelectedPatchIndex)) {
            mEditRecords.get(mSelectedPatchIndex).setValue(id, value);
        }

    }

    /**
     * 应用自由拼图背景。
     */
    public void applyBackgroundOnPreview(@NonNull NewPuzzleBackgroundEntity newBackgroundEntity,
            boolean useNativeBitmap) {

        // A preview must have been applied first. The entity is cast to PosterEntity on the
        // background thread, so other entity types fail there.
        if (mPatchedWorldEntity == null) {
            return;
        }

        if (mPuzzleView != null) {
            SparseArray<PatchView> patchViews = mPuzzleView.getPatchViews();
            if (patchViews != null && patchViews.size() > 0) {
                // The patch view under key 0 is checked; if it is the root patch, its video is
                // released before the background is replaced.
                PatchView mPatchView = patchViews.get(0);
                if (mPatchView.isRootPatch()) {
                    mPatchView.releaseVideo();
                }
            }
        }

        // The new size and source are written to the entity, with a video path taking precedence
        // over the image path; reloadPatchedWorldBackground then reloads the root from them, and
        // the elapsed time is logged.
        BackgroundExecutor.execute(() -> {
            long startTime = System.currentTimeMillis();
            getCentralController().setUiDelay(200L);

            PosterEntity posterEntity = (PosterEntity) mPatchedWorldEntity;
            posterEntity.setWorldWidth(newBackgroundEntity.getWidth());
            posterEntity.setWorldHeight(newBackgroundEntity.getHeight());
            if (!TextUtils.isEmpty(newBackgroundEntity.getVideoPath())) {
                posterEntity.setBackgroundVideoPath(newBackgroundEntity.getVideoPath());
            } else {
                posterEntity.setBackgroundImagePath(newBackgroundEntity.getSourcePath());
            }
            reloadPatchedWorldBackground(useNativeBitmap);
            Logger2.debug(TAG, "切换自由拼图背景耗时： " + (System.currentTimeMillis() - startTime));
        });
    }

    // Applies a filter material to the selected photo patch's preview. It returns early when the
    // context, controller, selection, world or photo patch is missing, or while other work runs.
    // The material id and alpha are stored on the patch and in the edit record before the
    // background step starts.
    public void applyFilterImpl(@NonNull CameraSticker selectedMaterial) {
        final Activity activity = getSecureContextForUI();
        final CentralController centralController = getCentralController();
        if (mImagePipelineWarehouse == null
                || activity == null
                || centralController == null) {
            return;
        }

        if (mIsProcessingPuzzle) {
            return;
        }
        if (mSelectedPatchIndex == -1) {
            return;
        }
        if (mPuzzleView.getPatchedWorld() == null) {
            return;
        }

        final PosterPhotoPatch posterPhotoPatch =
                mPuzzleView.getPatchedWorld().getPhotoPatchByPatchIndex(mSelectedPatchIndex);

        if (posterPhotoPatch == null) {
            return;
        }

        // The one material id compared here takes a separate path: the edit record gets null
        // instead of the id, and below it resets the preview procedure instead of loading a filter
        // config.
        String id = (2007601000L == selectedMaterial.getMaterialId() ? null :
                String.valueOf(selectedMaterial.getMaterialId()));
        updateCheckEditRecord("04045019", id);

        posterPhotoPatch.setFilterMaterialId(selectedMaterial.getMaterialId());
        // Alpha is stored as a fraction; for example, 80 becomes 0.8f.
        posterPhotoPatch.setFilterAlpha(selectedMaterial.getFilterAlpha() / 100.0f);
        centralController.setUiDelay(200L);

        mIsProcessingPuzzle = true;
        int innerARIndex = selectedMaterial.getInnerARIndex();
        BackgroundExecutor.execute(() -> {
            final ImageProcessProcedure procedure =
                    mImagePipelineWarehouse.getProcedureFor(posterPhotoPatch.getPhotoIndex());

            // This early return is outside the try, so the flag is cleared by hand here; every
            // later exit, including the return after a missing config, goes through finally.
            if (procedure == null) {
                mIsProcessingPuzzle = false;
                onFilterProcessFailed();
                return;
            }

            try {
                String filterPath = "";
                if (selectedMaterial.getMaterialId() != 2007601000L) {
                    try {
                        filterPath = getFilterPath(selectedMaterial);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFilterConfigMissed();
                        return;
                    }
                    // The pipeline is brought to the fitted preview state, copied into the
                    // processed state and switched there, so the filter appended next starts from
                    // the fitted preview.
                    procedure.mProcessPipeline
                            .pipeline_to_state(ImageState.FIT_PREVIEW)
                            .pipeline_copyTo(ImageState.PREVIEW_PROCESSED)
                            .pipeline_to_state__fast(ImageState.PREVIEW_PROCESSED);

                    // innerARIndex is passed twice, and the fifth argument is the inverse of
                    // isOnline; the last two booleans are fixed.
                    procedure.appendProcessOnPreview(mFilterProcess
                            .configure(innerARIndex,
                                    innerARIndex,
                                    selectedMaterial.getFilterAlpha() / 100.0f,
                                    filterPath,
                                    !selectedMaterial.isOnline(),
                                    false, true));
                } else {
                    procedure.resetProcessOnPreview();
                }

                // An invalid processed image reports failure; a valid one is handed on as a Bitmap
                // for the selected patch.
                NativeBitmap previewProcessedImage = procedure.getPreviewProcessedImage();
                if (!BitmapUtil.isBitmapValid(previewProcessedImage)) {
                    onFilterProcessFailed();
                    return;
                }
                onFilterPreviewProcessSuccess(previewProcessedImage.getImage());
            } catch (Throwable throwable) {
                Logger2.logThrowable(TAG, throwable);
                onFilterProcessFailed();
            } finally {
                mIsProcessingPuzzle = false;
            }
        });
    }

    // Final-output entry point: it renders the world already in the view instead of rebuilding it
    // from the entity.
    public void applyPatchedWorldOnOriginal(@NonNull PatchedWorldEntity patchedWorldEntity,
            @Nullable CompletionCallback completionCallback) {
        applyPatchedWorldImpl(patchedWorldEntity, false, completionCallback);
    }

    public void applyPatchedWorldOnPreview(@NonNull PatchedWorldEntity patchedWorldEntity) {
        applyPatchedWorldOnPreview(patchedWorldEntity, null);
    }

    public void applyPatchedWorldOnPreview(@NonNull PatchedWorldEntity patchedWorldEntity,
            @Nullable CompletionCallback completionCallback) {
        applyPatchedWorldImpl(patchedWorldEntity, true, completionCallback);
    }

    public void clearPreviewEditFocus() {
        if (mPuzzleView != null) {
            mPuzzleView.clearChecked();
        }
    }

    // The finishing state of the activity is passed to cleanUpWarehouse; it is false when the
    // activity is gone or not finishing. EventBus is unregistered to balance the constructor,
    // videos are released and the view's audio focus is cleared.
    @Override
    public void destroy() {
        super.destroy();
        Activity activity = getSecureContextForUI();
        boolean wasStoped = activity != null && activity.isFinishing();
        mImagePipelineWarehouse.cleanUpWarehouse(wasStoped);

        EventBus.getDefault().unregister(this);
        recycleVideo();
        if (mPuzzleView != null) {
            mPuzzleView.setAudioFocus(null);
        }
    }

    @NonNull
    public ImagePipelineWarehouse getNativeBitmapWarehouse() {
        return mImagePipelineWarehouse;
    }

    @Nullable
    public PatchedWorldEntity getPatchedWorldEntity() {
        return mPatchedWorldEntity;
    }

    // Returns -1 when there is no current entity, world or photo patch for that index.
    public int getPhotoIndexByPatchIndex(int patchIndex) {
        PosterPhotoPatch posterPhotoPatch = getPhotoPatchByPatchIndex(patchIndex);
        return posterPhotoPatch != null ? posterPhotoPatch.getPhotoIndex() : -1;
    }

    @Nullable
    public PosterPhotoPatch getPhotoPatchByPatchIndex(int patchIndex) {
        if (mPatchedWorldEntity != null) {
            PatchedWorld patchedWorld = mPatchedWorldEntity.getPatchedWorld();
            if (patchedWorld != null) {
                return patchedWorld.getPhotoPatchByPatchIndex(patchIndex);
            }
        }

        return null;
    }

    public PatchedWorldView getPuzzleView() {
        return mPuzzleView;
    }

    public int getSelectedPatchIndex() {
        return mSelectedPatchIndex;
    }

    // The edit record is written only when a patch is checked, and only ImagePatch content is
    // flipped. After the flip, the viewport transform is applied again when the view has an
    // on-screen transform and the patch must keep its viewport filled; then the view redraws.
    public void horizontalFlipCheckedPatchContent() {
        if (mPuzzleView == null) {
            return;
        }
        PatchView checkedPatchView = mPuzzleView.getCheckedPatchView();

        if (checkedPatchView != null) {
            updateCheckEditRecord("04045060", "ok");
            VisualPatch visualPatch = checkedPatchView.getPatch();
            if (visualPatch instanceof ImagePatch) {
                ((ImagePatch) visualPatch).horizontalFlipImage();
                if (checkedPatchView.getPatchOnScreenContentTransform() != null
                        && visualPatch.shouldKeepViewportFilled()) {
                    checkedPatchView.applyViewportTransform(true, true);
                }
                checkedPatchView.invalidate();
            }
        }
    }

    public void initWarehouse(@NonNull ImagePipelineWarehouse.WarehouseConfig warehouseConfig,
            @Nullable ImagePipelineWarehouse.OnWarehouseReadyListener warehouseReadyListener) {
        mImagePipelineWarehouse.initWarehouse(warehouseConfig, warehouseReadyListener);
    }

    public boolean isProcessing() {
        return mIsProcessingPuzzle;
    }

    // True for any current entity that is not a free entity, including when no entity has been
    // applied yet.
    public boolean newlySwitchToPuzzleFreeBackground() {
        return !(mPatchedWorldEntity instanceof NewPuzzleFreeEntity);
    }

    // Delivered on the main thread. A null activity, event or weather is ignored; otherwise the
    // new weather is kept for later applies and, for a poster entity with a built world, its text
    // and image patches are refreshed and the view redrawn.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WeatherEvent event) {
        Activity activity = getSecureContextForUI();
        if (activity == null) {
            return;
        }
        if (event != null && event.weather != null) {
            mCurrentGeoEnvironmentInfo = event.weather;
            if ((mPatchedWorldEntity instanceof PosterEntity) &&
                    (mPatchedWorldEntity.getPatchedWorld() != null)) {
                mPatchedWorldEntity.getPatchedWorld()
                        .updateTextPatchByLocationInfo(activity, mCurrentGeoEnvironmentInfo);
                mPatchedWorldEntity.getPatchedWorld().updateImagePatchByLocationInfo(activity,
                        mCurrentGeoEnvironmentInfo);
                mPuzzleView.postInvalidate();
            }
        }
    }

    // Releases the video of each patch view found under keys 0 up to size - 1.
    public void recycleVideo() {
        if (mPuzzleView != null) {
            SparseArray<PatchView> patchViews = mPuzzleView.getPatchViews();
            if (patchViews != null) {
                for (int i = 0; i < patchViews.size(); i++) {
                    PatchView patchView = patchViews.get(i);
                    if (patchView != null) {
                        patchView.releaseVideo();
                    }
                }
            }
        }
    }

    // Realigns the patches with the world, reloads the root's bitmaps either through native
    // bitmaps or the regular loader, and sends the preview success message from the calling
    // thread. The refit, the free-tab state of true on every patch view and setUiEnabled(false)
    // are posted to the view, and they run even when the world is null.
    public void reloadPatchedWorldBackground(boolean useNativeBitmap) {
        if (mPuzzleView != null) {
            PatchedWorld patchedWorld = mPuzzleView.getPatchedWorld();

            if (patchedWorld != null) {
                patchedWorld.coincidePatchesWithWorld(null);
                if (useNativeBitmap) {
                    patchedWorld.getRootPatch()
                            .loadManagedBitmapAndDrawablesUsingNativeBitmap(BaseApplication.getApplication());
                } else {
                    patchedWorld.getRootPatch()
                            .loadManagedBitmapAndDrawables(BaseApplication.getApplication(), true);
                }
                Handler handler = getUiHandler();
                if (handler != null) {
                    handler.obtainMessage(MSG_PUZZLE_PREVIEW_PROCESS_SUCCESS).sendToTarget();
                }
            }

            mPuzzleView.post(() -> {
                mPuzzleView.reloadFitted(true);
                setIsFreeMaterial(true);
                CentralController centralController = getCentralController();
                if (centralController != null) {
                    centralController.setUiEnabled(false);
                }
            });
        }
    }

    // Reloads photos from the warehouse into patch views after the pipeline has changed.
    // Integer.MAX_VALUE refreshes views 0 to 8; any other value refreshes only the view at that
    // index. Each refreshed patch gets its flip and rotation reset, the new photo and video info,
    // and then either a reset transform or a refreshed video view.
    public void replaceBitmapOnPhotoPatchView(int photoIndex) {
        PatchedWorld patchedWorld = mPuzzleView.getPatchedWorld();
        if (patchedWorld == null) {
            return;
        }
        boolean extendable = patchedWorld.getWorldExtendMode() == 3;
        boolean needUpDate = true;
        if (photoIndex == Integer.MAX_VALUE) {
            // 这里是用来无效化掉Patch的状态
            for (int i = 0; i < 9; i++) {
                PatchView patchView = mPuzzleView.patchViewAt(i);
                if (patchView != null) {
                    PosterPhotoPatch posterPhotoPatch = (PosterPhotoPatch) patchView.getPatch();
                    Bitmap bitmap =
                            mImagePipelineWarehouse.getPreviewImageFromPipeline(posterPhotoPatch.getPhotoIndex(),
                                    true);
                    if (BitmapUtils.isValid(bitmap)) {
                        posterPhotoPatch.resetFlipAndRotate();
                        posterPhotoPatch.setPhoto(bitmap);


                        ImageProcessProcedure procedure =
                                mImagePipelineWarehouse.getProcedureFor(posterPhotoPatch.getPhotoIndex());
                        if (procedure != null) {
                            posterPhotoPatch.setVideoInfo(procedure.mPuzzleVideoInfo);
                        }

                        if (!posterPhotoPatch.hasInitialContentTransform()) {
                            patchView.resetTransform();
                        } else {
                            patchView.refreshVideoView();
                        }
                        if (!extendable) {
                            patchView.postInvalidate();
                        }
                    }
                } else {
                    // For each of the nine positions that has no view, the warehouse updates its
                    // preview image for that index instead.
                    mImagePipelineWarehouse.updatePreviewImageForPipeline(i);
                }
            }
        } else {
            PatchView patchView = mPuzzleView.patchViewAt(photoIndex);
            if (patchView != null) {
                PosterPhotoPatch posterPhotoPatch = (PosterPhotoPatch) patchView.getPatch();
                Bitmap bitmap =
                        mImagePipelineWarehouse.getPreviewImageFromPipeline(posterPhotoPatch.getPhotoIndex(),
                                true);
                // The root background is rebuilt from photo 0, so for a single index it is
                // refreshed only when this patch shows photo 0; the all-patches case always
                // refreshes it, and a missing view never does.
                needUpDate = posterPhotoPatch.getPhotoIndex() == 0;

                if (BitmapUtils.isValid(bitmap)) {
                    posterPhotoPatch.resetFlipAndRotate();
                    posterPhotoPatch.setPhoto(bitmap);

                    ImageProcessProcedure procedure =
                            mImagePipelineWarehouse.getProcedureFor(posterPhotoPatch.getPhotoIndex());
                    if (procedure != null) {
                        posterPhotoPatch.setVideoInfo(procedure.mPuzzleVideoInfo);
                    }
                    if (!posterPhotoPatch.hasInitialContentTransform()) {
                        patchView.resetTransform();
                    } else {
                        patchView.refreshVideoView();
                    }
                    if (!extendable) {
                        patchView.postInvalidate();
                    }
                }
            } else {
                needUpDate = false;
            }
        }

        // Calling assignPhotoToRootPatch with false asks the warehouse with its second argument
        // true, the same as the photo reads above.
        if (needUpDate) {
            assignPhotoToRootPatch(patchedWorld, false);
            if (!extendable) {
                mPuzzleView.postInvalidate();
            }
        }

        // Extendable worlds skip the per-view invalidation; their boundaries are recomputed and
        // the view is refitted on the UI thread instead.
        if (extendable) {
            patchedWorld.resolvePatchesAndWorldBoundary();
            securelyRunOnUiThread(() -> {
                mPuzzleView.reloadFitted(false);
            });
        }
    }

    // The edit record is written before the checked view is examined, so it is updated even when
    // nothing is checked. A patch with an initial content transform is rotated on its matrix from
    // the intrinsic and on-screen transform states, and only when its content is transformable;
    // any other photo patch has its image turned by a right angle.
    public void rotateCheckedPatchContentToRightAngle(boolean clockwise) {
        if (mPuzzleView == null) {
            return;
        }
        PatchView checkedPatchView = mPuzzleView.getCheckedPatchView();
        updateCheckEditRecord("04045004", "ok");

        if (checkedPatchView != null) {
            VisualPatch visualPatch = checkedPatchView.getPatch();
            if (visualPatch instanceof PosterPhotoPatch) {
                PosterPhotoPatch photoPatch = (PosterPhotoPatch) visualPatch;
                if (photoPatch.hasInitialContentTransform()) {
                    if (photoPatch.isContentTransformable()) {
                        photoPatch.rotateToRightAngleOnMatrix(
                                clockwise,
                                checkedPatchView.getPatchIntrinsicContentTransform().state,
                                checkedPatchView.getPatchOnScreenContentTransform().state);
                    }
                } else {
                    photoPatch.rotateImageRightAngleClockwise();
                }
                checkedPatchView.invalidate();
            }
        }
    }

    /**
     * 保存拼图到VideoPuzzleModel
     */
    public VideoPuzzleModel saveCurrentPatchedWorld() {
        if (mPuzzleView == null || mPatchedWorldEntity == null) {
            return null;
        }
        // Memory level 2 gives 0.4, 1 gives 0.8, 0 gives 1.0 and any other level 1.5. The root's
        // shorter side is scaled by this, bucketed, and the ratio recomputed from the result.
        // Example: a 3000 by 2000 root at level 1 gives 0.8 × 2000 = 1600; whatever size
        // ScreenBucket returns for 1600, the ratio becomes that size divided by 2000. The view
        // must already hold a world.
        float saveRatio;
        int memoryLevel = ImagePipelineWarehouse.getMemoryLevel();
        if (memoryLevel == 2) {
            saveRatio = 0.4f;
        } else if (memoryLevel == 1) {
            saveRatio = 0.8f;
        } else if (memoryLevel == 0) {
            saveRatio = 1.0f;
        } else {
            saveRatio = 1.5f;
        }
        VisualPatch rootPatch = mPuzzleView.getPatchedWorld().getRootPatch();
        if (rootPatch != null) {
            float originSize = Math.min(rootPatch.getIntrinsicWidth(), rootPatch.getIntrinsicHeight());
            int saveSize = (int) (saveRatio * originSize);
            saveSize = ScreenBucket.bucketScreenWidth(saveSize);
            saveRatio = saveSize / originSize;
        }

        Logger2.debug(TAG, "saveCurrentPatchedWorld saveRatio = " + saveRatio);
        return mPuzzleView.buildVideoModel(saveRatio);
    }

    /**
     * 保存拼图到bitmap
     */
    @Nullable
    public Bitmap saveCurrentPatchedWorldToBitmap() {
        if (mPuzzleView == null || mPatchedWorldEntity == null) {
            return null;
        }
        // Uses the same level-to-scale mapping but no bucketing. An available bitmap is sharpened
        // in place with strength 0.1 before it is returned.
        float saveRatio;
        int memoryLevel = ImagePipelineWarehouse.getMemoryLevel();
        if (memoryLevel == 2) {
            saveRatio = 0.4f;
        } else if (memoryLevel == 1) {
            saveRatio = 0.8f;
        } else if (memoryLevel == 0) {
            saveRatio = 1.0f;
        } else {
            saveRatio = 1.5f;
        }
        Bitmap bitmap = mPuzzleView.renderScaledWorld(saveRatio);
        if (BitmapUtils.isAvailable(bitmap)) {
            ImageEditProcessor.smartSharpen(bitmap, 0.1f);
        }

        return bitmap;
    }

    // Keeps the helper and forwards it to the view; destroy later clears the view's helper with
    // null.
    public void setAudioFocus(AudioFocusHelper audioFocus) {
        this.audioFocus = audioFocus;
        if (mPuzzleView != null) {
            mPuzzleView.setAudioFocus(audioFocus);
        }
    }

    public void setOnCheckedChangeListener(@Nullable PatchedWorldView.OnCheckedChangeListener listener) {
        if (mPuzzleView != null) {
            mPuzzleView.setOnCheckedChangeListener(listener);
        }
    }

    // Not range-checked; -1 marks no selection, and applyFilterImpl and updateCheckEditRecord rely
    // on that value.
    public void setSelectedPatchIndex(int selectedPatchIndex) {
        mSelectedPatchIndex = selectedPatchIndex;
    }

    public void setTextEditOnClickListener(@Nullable TextPatch.TextPatchPredicate textEditClickListener) {
        if (mPuzzleView != null) {
            mPuzzleView.setTextEditOnClickListener(textEditClickListener);
        }
    }

    public void showPatchedWorldEditableArea() {
        if (mPuzzleView != null) {
            mPuzzleView.animateEditableIcons();
        }
    }

    // With allPatch true, every patch view found under keys 0 up to size - 1 toggles looping if it
    // holds a PosterPhotoPatch; otherwise only the checked view does. switchOriginalSound below
    // follows the same pattern for sound.
    public void switchLoop(boolean allPatch) {
        if (mPuzzleView == null) {
            return;
        }
        if (allPatch) {
            SparseArray<PatchView> patchViews = mPuzzleView.getPatchViews();
            for (int i = 0; i < patchViews.size(); i++) {
                VisualPatch visualPatch = patchViews.get(i).getPatch();
                if (visualPatch instanceof PosterPhotoPatch) {
                    ((PosterPhotoPatch) visualPatch).switchLoop();
                }
            }
        } else {
            PatchView checkedPatchView = mPuzzleView.getCheckedPatchView();
            if (checkedPatchView != null) {
                VisualPatch visualPatch = checkedPatchView.getPatch();
                if (visualPatch instanceof PosterPhotoPatch) {
                    ((PosterPhotoPatch) visualPatch).switchLoop();
                }
            }
        }
    }

    public void switchOriginalSound(boolean allPatch) {
        if (mPuzzleView == null) {
            return;
        }
        if (allPatch) {
            SparseArray<PatchView> patchViews = mPuzzleView.getPatchViews();
            for (int i = 0; i < patchViews.size(); i++) {
                VisualPatch visualPatch = patchViews.get(i).getPatch();
                if (visualPatch instanceof PosterPhotoPatch) {
                    ((PosterPhotoPatch) visualPatch).switchOriginalSound();
                }
            }
        } else {
            PatchView checkedPatchView = mPuzzleView.getCheckedPatchView();
            if (checkedPatchView != null) {
                VisualPatch visualPatch = checkedPatchView.getPatch();
                if (visualPatch instanceof PosterPhotoPatch) {
                    ((PosterPhotoPatch) visualPatch).switchOriginalSound();
                }
            }
        }
    }

    // Must run on the main thread because it invalidates the view directly; the inset ratio
    // reaches only photo patches through mPhotoPatchFilter.
    @MainThread
    public void updatePatchedWorldByAdjustPatchInsets(float insetsRatio) {
        if (mPuzzleView != null) {
            mPuzzleView.adjustIndent(insetsRatio, mPhotoPatchFilter);
            mPuzzleView.invalidate();
        }
    }

    // Follows the same rules as the horizontal flip, with its own edit record key.
    public void verticalFlipCheckedPatchContent() {
        if (mPuzzleView == null) {
            return;
        }
        PatchView checkedPatchView = mPuzzleView.getCheckedPatchView();
        if (checkedPatchView != null) {
            updateCheckEditRecord("04045061", "ok");
            VisualPatch visualPatch = checkedPatchView.getPatch();
            if (visualPatch instanceof ImagePatch) {
                ((ImagePatch) visualPatch).verticalFlipImage();
                if (checkedPatchView.getPatchOnScreenContentTransform() != null
                        && visualPatch.shouldKeepViewportFilled()) {
                    checkedPatchView.applyViewportTransform(true, true);
                }
                checkedPatchView.invalidate();
            }
        }
    }

}
