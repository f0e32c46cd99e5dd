/*
 * Drives a frame-editing preview and the save of its result. The caller hands in a source bitmap
 * first, because every later step reads originalBitmap. Each apply request is run by runProcessing
 * on a background thread. That thread builds or refreshes the entity's patched world from the
 * source bitmap, filters, frame colors, weather and extracted colors. It then swaps the world into
 * the PatchedWorldView and posts completion work and handler messages back to the UI thread. A
 * shared isApplying flag lets one run at a time proceed. A popup toggles the checked photo patch
 * between the original and filtered bitmaps cached by the last preview run. A color list recolors
 * the root background, and EventBus weather events refresh location-based patches until destroy
 * unregisters them.
 */
package com.renvozo.meitupic.modularembellish.frame;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import analytics.AnalyticsUtil;

import app.async.BackgroundExecutor;

import app.bitmap.BitmapUtil;

import app.material.MaterialDataControl;

import app.weather.WeatherEvent;

import colorpicker.ColorListBase;
import colorpicker.RectColorList;

import com.renvozo.core.processor.FilterProcessor;
import com.renvozo.core.processor.ImageInfoProcessor;
import com.renvozo.core.processor.MteImageFrameProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.util.weather.Weather;
import com.renvozo.library.uxkit.widget.color.AbsColorBean;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.entities.FilterEntity;
import com.renvozo.meitupic.meltenor.core.entities.PatchedWorldEntity;
import com.renvozo.meitupic.meltenor.core.entities.PosterEntity;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.ImagePatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PatchedWorld;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PatchedWorldView;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PosterPhotoPatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.VisualPatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PatchView;
import com.renvozo.meitupic.meltenor.core.frame.simple_frame.BorderFrame;
import com.renvozo.meitupic.meltenor.core.frame.simple_frame.SimpleFrame;
import com.renvozo.meitupic.modularembellish.R;

import com.renvozo.pug.core.PugLog;

import screen.ScreenConfig;

import image.cache.QualityCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;

import org.greenrobot.eventbus.Subscribe;

import display.DensityUtils;

@SuppressWarnings("unchecked")
public class FramePreviewController<ActivityAsCentralController extends Activity & CentralController> extends AbsUIController implements PatchedWorldView.OnCheckedChangeListener {
    private static final String TAG = "FramePreviewController";
    /**
     * Message codes sent to the UI handler. The first tells it a preview world is ready, the
     * second carries the saved entity in obj, and the third reports a failed run.
     */
    public static final int MSG_UPDATE_PREVIEW = allocateUniqueMessageWhat();
    public static final int MSG_SAVE_BITMAP = allocateUniqueMessageWhat();
    public static final int MSG_PROCESS_FAILED = allocateUniqueMessageWhat();
    /**
     * Loaded once from the application context and shared by every instance. setFilterSwitchState
     * swaps these onto the original and filter toggle halves.
     */
    private static final Drawable filterToggleBackground = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_frames__filter_toggle_bg);
    private static final Drawable originalToggleBackground = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_frames__original_toggle_bg);
    private static final Drawable whiteTextSafeBackground = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_frames__white_text_safe_bg);
    /**
     * Pixel sizes converted from dp. POPUP_WIDTH centers the filter popup over its anchor, and the
     * two gaps set its vertical spacing in computePopupOffset.
     */
    public static final int POPUP_WIDTH = DensityUtils.dip2px(102f);
    public static final int POPUP_GAP_LARGE = DensityUtils.dip2px(56);
    public static final int POPUP_GAP_SMALL = DensityUtils.dip2px(4);

    private PatchedWorldView patchedWorldView;
    private Bitmap originalBitmap;
    private Weather weather = null;
    /**
     * Filtered copies of originalBitmap, keyed by filter file path and filled during a preview
     * run. Each preview run clears the map first. The toggle handlers and the popup read it and
     * fall back to the original when an entry is missing or not valid.
     */
    private HashMap<String, Bitmap> filterBitmapCache = new HashMap<>(8);

    /**
     * The color list is seeded from the first valid source bitmap only; later bitmaps keep the
     * existing palette.
     */
    private boolean colorsInitialized = false;
    private RectColorList<AbsColorBean> colorAdapter;
    private RecyclerView colorRecyclerView;
    /**
     * 滤镜图片切换控制面板
     */
    private PopupWindow filterPopup;
    private ImageView originalImageView;
    private ViewGroup originalSelector;
    private View.OnClickListener onOriginalClick = this::onOriginalSelected;
    private ImageView filterImageView;
    private ViewGroup filterSelector;
    private View.OnClickListener onFilterClick = this::onFilterSelected;
    private PatchedWorldEntity currentEntity;
    /**
     * Held weakly, so runProcessing and the quality save path skip their work once the procedure
     * has been collected.
     */
    private WeakReference<ImageProcessProcedure> procedureRef;
    /**
     * Set on the UI thread before a background run starts. While it is true, runProcessing drops
     * new requests without any callback. The preview path clears it through a UI-thread post; the
     * save path clears it directly on the worker thread.
     */
    private boolean isApplying = false;

    /**
     * Baseline entity holding the plain world built from the source bitmap. isModified compares
     * against it, and restoreSavedWorld returns to it.
     */
    private PatchedWorldEntity savedEntity;

    private PopupWindow tipPopup = null;

    /**
     * Posted elsewhere through the UI handler; cancelHideTask removes it by this same instance,
     * which is why it is a final field and not a fresh lambda.
     */
    private final Runnable hideAreaTask = () -> dismissTipPopup();

    private final WeatherEventListener weatherListener = new WeatherEventListener();

    /**
     * The weak reference and savedEntity are set before views are built. The listener registered
     * here is unregistered in destroy.
     */
    public FramePreviewController(@NonNull ActivityAsCentralController divideUXActivity, @NonNull ImageProcessProcedure procedure) {
        super(divideUXActivity);
        procedureRef = new WeakReference<>(procedure);
        savedEntity = new PatchedWorldEntity();
        initViews();
        //获取天气数据
        EventBus.getDefault().register(weatherListener);
    }

    /**
     * Counts only ImagePatch layers of the DYNAMIC_IMAGE type. The preview uses the count to
     * choose gray-sorted color extraction when it is above 2.
     */
    private int countDynamicImagePatches(PatchedWorld world) {
        LinkedList<VisualPatch> layeredPatches = world.getLayeredPatches();
        int dynamicImagePatchCount = 0;
        for (VisualPatch visualPatch : layeredPatches) {
            if (visualPatch instanceof ImagePatch) {
                ImagePatch temp = (ImagePatch) visualPatch;
                if (temp.getImageType() == ImagePatch.ImageType.DYNAMIC_IMAGE) {
                    dynamicImagePatchCount++;
                }
            }
        }
        return dynamicImagePatchCount;
    }

    private static boolean initialized = false;

    /**
     * Null-safe, and does nothing when the popup is already hidden.
     */
    private void dismissFilterPopup() {
        if (filterPopup != null && filterPopup.isShowing()) {
            filterPopup.dismiss();
        }
    }

    /**
     * Runs on the BackgroundExecutor thread. For an async-initializing procedure in an
     * MTImageProcessActivity whose preview is not ready, it first waits on the display-initialized
     * condition with a 10000 ms limit. After a short fixed pause, onlyPreview picks one of two
     * branches. The preview branch rebuilds and swaps in the entity's world. The save branch
     * renders the current world and appends it to the procedure pipeline.
     */
    private void runPatchedWorldProcessing(Activity activity, ImageProcessProcedure procedure, boolean onlyPreview, PatchedWorldEntity currentEntity) {
        if (activity instanceof MTImageProcessActivity) {
            if (procedure.isModeAsyncInitialize()) {
                MTImageProcessActivity imageProcessActivity = (MTImageProcessActivity) activity;
                if (!imageProcessActivity.isPreviewReady()) {
                    waitCondition(imageProcessActivity.getDivideUxChecker(), "condition__display_image_initialized", 10000, TimeUnit.MILLISECONDS);
                }
            }
        }
        try {
            // An interrupt during this 50 ms pause is only logged, and processing goes on.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            PugLog.recordLevel4(TAG, e.toString());
        }
        if (onlyPreview) {
            try {
                // Drops entries from the previous world so lookups by filter path only find
                // bitmaps made in this run.
                filterBitmapCache.clear();
                PatchedWorld patchedWorld = currentEntity.getPatchedWorld();
                // An entity without a world yet gets it built lazily by initExtraFieldsIfNeed
                // before use.
                if (patchedWorld == null) {
                    currentEntity.initExtraFieldsIfNeed();
                    patchedWorld = currentEntity.getPatchedWorld();
                }
                if (patchedWorld instanceof SimpleFrame) {
                    SimpleFrame simpleFrame = (SimpleFrame) patchedWorld;
                    // If attach returns false, no photo is drawn, but the world is still swapped
                    // in below.
                    if (simpleFrame.attach()) {
                        Bitmap resultBitmap = null;
                        final int dimmingLevel = 1;

                        // For a BorderFrame the title is used as a filter path. The photo stays
                        // the shared original unless that path is non-empty and the frame is
                        // enabled. In that case a mutable ARGB_8888 copy is filtered and cached
                        // under the path.
                        if (patchedWorld instanceof BorderFrame) {
                            resultBitmap = this.originalBitmap;
                            String filterPath = simpleFrame.getTitle();
                            if (!TextUtils.isEmpty(filterPath) && simpleFrame.isEnabled()) {
                                resultBitmap = this.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                FilterProcessor.renderProc_online(resultBitmap, filterPath, !currentEntity.isOnline(), dimmingLevel);
                                filterBitmapCache.put(filterPath, resultBitmap);
                            }
                        } else {
                            // Other simple frames always draw onto a copy. For entities not marked
                            // online, the multiply image path is rebuilt as an asset path; for
                            // example "x" becomes "assets/x.jpg". The last argument is 1 when
                            // rotateMultiplyImageIfNeed returns true, and 2 otherwise.
                            resultBitmap = this.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                            String imagePath = simpleFrame.getImagePatch().getMultiplyImagePath();
                            imagePath = !currentEntity.isOnline() ? "assets/" + imagePath + ".jpg" : imagePath;
                            MteImageFrameProcessor.drawColorFrame(resultBitmap, imagePath, simpleFrame.getImagePatch().rotateMultiplyImageIfNeed() ? 1 : 2);
                        }
                        simpleFrame.applyPhoto(resultBitmap);
                    }
                } else {
                    // weather stays null until the first WeatherEvent arrives, so these updates
                    // can run without weather data.
                    patchedWorld.updateTextPatchByLocationInfo(getSecureContextForUI(), weather);
                    patchedWorld.updateImagePatchByLocationInfo(getSecureContextForUI(), weather);
                    // Eight colors are requested. More than 2 dynamic image patches selects
                    // gray-sorted order (sortedType 1); for example, 3 patches sort and 2 do not.
                    if (countDynamicImagePatches(patchedWorld) > 2) {
                        patchedWorld.updateImagePatchByColorInfo(getSecureContextForUI(), extractColors(8, 1));
                    } else {
                        patchedWorld.updateImagePatchByColorInfo(getSecureContextForUI(), extractColors(8, 0));
                    }
                    VisualPatch rootPatch_backup = patchedWorld.getRootPatch();
                    rootPatch_backup.setDelegatedImage(this.originalBitmap);

                    // Only background type 2 gets a prepared background bitmap, chosen in this
                    // order: a gauss blur config path, then a filter material id above 0, then a
                    // plain copy. If the filter entity is not found or gives no config path, the
                    // background stays the shared original.
                    if (rootPatch_backup.getBackgroundType() == 2) {
                        Bitmap bitmap = this.originalBitmap;
                        long filterId = rootPatch_backup.getBackgroundFilterMaterialId();
                        if (!TextUtils.isEmpty(rootPatch_backup.getBackgroundGaussBlurConfigPath())) {
                            bitmap = this.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                            FilterProcessor.renderProc_online(bitmap, rootPatch_backup.getBackgroundGaussBlurConfigPath(), false, 1.0f);
                        } else if (filterId > 0) {
                            FilterEntity filterEntity = (FilterEntity) MaterialDataControl.queryMaterialEntity(Category.FILTER, filterId);
                            if (filterEntity != null) {
                                filterEntity.initExtraFieldsIfNeed();
                                String configJsonPath = null;
                                try {
                                    // getEffectDict(0) may throw. The throwable is logged and
                                    // configJsonPath stays null, so no filtered copy is made.
                                    configJsonPath = filterEntity.getEffectDict(0).getConfigPath();
                                } catch (Throwable throwable) {
                                    PugLog.recordThrowable(TAG, throwable);
                                }

                                if (!TextUtils.isEmpty(configJsonPath)) {
                                    bitmap = this.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                    FilterProcessor.renderProc_online(bitmap, configJsonPath, !filterEntity.isOnline(), 1.0f);
                                }
                            }
                        } else {
                            bitmap = this.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        }

                        rootPatch_backup.setBackgroundImage(bitmap);
                    }

                    LinkedList<VisualPatch> visualPatches = patchedWorld.getLayeredPatches();
                    // Every layer gets the original as its delegated image. Poster photo patches
                    // with a non-empty, enabled filter get a filtered copy, cached by path so the
                    // toggle can reuse it without filtering again.
                    for (int i = 0; i < visualPatches.size(); ++i) {
                        VisualPatch curPatch = visualPatches.get(i);
                        curPatch.setDelegatedImage(this.originalBitmap);
                        if (curPatch instanceof PosterPhotoPatch) {
                            PosterPhotoPatch posterPhotoPatch = (PosterPhotoPatch) curPatch;
                            Bitmap bitmap = originalBitmap;
                            String filterPath = posterPhotoPatch.getFilterFilePath();
                            if (!TextUtils.isEmpty(filterPath) && posterPhotoPatch.isFilterEnabled()) {
                                bitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                FilterProcessor.renderProc_online(bitmap, filterPath, !currentEntity.isOnline(), 1.0f);
                                filterBitmapCache.put(filterPath, bitmap);
                            }
                            posterPhotoPatch.setPhoto(bitmap);
                        }
                    }
                }
                // swapWorld hands back the world that was showing. Its bitmaps are released on the
                // UI thread only after the new world has been laid out, so the view never draws a
                // released world.
                final PatchedWorld temp = patchedWorldView.swapWorld(patchedWorld);
                securelyRunOnUiThread(() -> applyPatchedWorld(temp, currentEntity));
            } catch (Throwable throwable) {
                // Any throwable from building the world is printed and turned into a
                // MSG_PROCESS_FAILED message.
                throwable.printStackTrace();
                notifyProcessFailed();
            } finally {
                // Cleared on the UI thread after the applyPatchedWorld posted above, so OK cannot
                // see the run finished while currentEntity still holds the previous world.
                securelyRunOnUiThread(() -> isApplying = false);
            }
        } else {
            // The rendered bitmap is not added to the pipeline here. It is captured in a process
            // step that procedure.appendProcess receives, then MSG_SAVE_BITMAP carries the entity
            // passed to this method. A null render reports failure instead.
            Bitmap bitmap = saveCurrentPatchedWorldToBitmap();
            if (bitmap != null) {
                procedure.appendProcess((imageProcessPipeline) -> appendBitmapToPipeline(bitmap, imageProcessPipeline));
                sendSaveMessage(currentEntity);
            } else {
                notifyProcessFailed();
            }
            isApplying = false;
        }
    }

    /**
     * Runs on the UI thread after a preview run. The new world is laid out first, then the old
     * world's bitmaps are freed, and last the entity becomes current and the handler is told.
     */
    private void applyPatchedWorld(PatchedWorld patchedWorld, PatchedWorldEntity currentEntity) {
        patchedWorldView.animateEditableIcons();
        patchedWorldView.reloadFitted(true);
        releaseWorldBitmaps(patchedWorld);
        onPatchedWorldReady(currentEntity);
    }

    /**
     * Wraps the rendered pixels in a NativeBitmap of the same width and height and appends it to
     * the pipeline in the PROCESSED state.
     */
    private static void appendBitmapToPipeline(Bitmap bitmap, ImageProcessPipeline imageProcessPipeline) {
        //创建新图
        NativeBitmap newImage = NativeBitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight());
        //设置新图数据
        newImage.setImage(bitmap);
        //将新图设置到自动释放队列中
        imageProcessPipeline.pipeline_append(ImageState.PROCESSED, newImage);
    }

    /**
     * Recolors the current world's root background, then reports the selection as a six-digit hex
     * string.
     */
    private void onColorSelected(AbsColorBean colorBean, int index) {
        applyBackgroundColor(colorBean.getColor());
        AnalyticsUtil.reportFrameColorTry(getSelectedColorHex());
    }

    /**
     * Static entry point that lets color.binding.ColorSelectListener reach the private onColorSelected.
     */
    public static void forwardColorSelection(FramePreviewController<?> owner, AbsColorBean colorBean, int index) {
        owner.onColorSelected(colorBean, index);
    }

    /**
     * Disables the filter on the checked photo patch and shows the shared original. Only the
     * checked patch view is redrawn. The toggle UI switches to original even when no photo patch
     * matches the checked index.
     */
    private void onOriginalSelected(View view) {
        if (patchedWorldView != null) {
            int selectedPatchIndex = patchedWorldView.getCheckedId();
            PosterPhotoPatch posterPhotoPatch = getPhotoPatchByPatchIndex(selectedPatchIndex);
            if (posterPhotoPatch != null) {
                posterPhotoPatch.enableFilter(false);
                posterPhotoPatch.setPhoto(originalBitmap);
                View checkedPatchView = patchedWorldView.getCheckedPatchView();
                if (checkedPatchView != null) {
                    checkedPatchView.invalidate();
                }
            }
            setFilterSwitchState(false);
        }
    }

    /**
     * Shows the cached filtered bitmap for the patch's filter path. If no valid entry exists, for
     * example because a newer preview run cleared the cache, it shows the original while the patch
     * still stays marked as filtered.
     */
    private void onFilterSelected(View view) {
        if (patchedWorldView != null) {
            int selectedPatchIndex = patchedWorldView.getCheckedId();
            PosterPhotoPatch posterPhotoPatch = getPhotoPatchByPatchIndex(selectedPatchIndex);
            if (posterPhotoPatch != null) {
                posterPhotoPatch.enableFilter(true);
                Bitmap filterBitmap = filterBitmapCache.get(posterPhotoPatch.getFilterFilePath());
                posterPhotoPatch.setPhoto(!BitmapUtil.isValid(filterBitmap) ? originalBitmap : filterBitmap);
                View checkedPatchView = patchedWorldView.getCheckedPatchView();
                if (checkedPatchView != null) {
                    checkedPatchView.invalidate();
                }
            }
            setFilterSwitchState(true);
        }
    }

    private void dismissTipPopup() {
        if (tipPopup != null && tipPopup.isShowing()) {
            tipPopup.dismiss();
        }
    }

    /**
     * A target index of -1 means nothing is checked, and a patch without a filter path has nothing
     * to toggle; both cases hide the popup. Otherwise the thumbnail shows the cached filtered
     * bitmap or the patch's current image. The popup is centered horizontally on the anchor; for
     * example, a 300 px wide patch and a 306 px popup give an x offset of 150 - 153 = -3.
     */
    private void showFilterPopup(int targetIndex, PatchedWorldView patchedWorldView) {
        if (targetIndex == -1) {
            dismissFilterPopup();
        } else {
            ImagePatch imagePatch = getPhotoPatchByPatchIndex(targetIndex);
            if (imagePatch == null || TextUtils.isEmpty(imagePatch.getFilterFilePath())) {
                dismissFilterPopup();
            } else {
                PatchView targetPatchView = patchedWorldView.getCheckedPatchView();
                if (targetPatchView != null && filterPopup != null) {
                    Bitmap filterBitmap = filterBitmapCache.get(imagePatch.getFilterFilePath());
                    filterImageView.setImageBitmap(!BitmapUtil.isValid(filterBitmap) ? imagePatch.getImage() : filterBitmap);
                    setFilterSwitchState(imagePatch.isFilterEnabled());
                    int popupOffset = computePopupOffset(targetPatchView);
                    filterPopup.showAsDropDown(targetPatchView, targetPatchView.getWidth() / 2 - POPUP_WIDTH / 2, popupOffset);
                }
            }
        }
    }

    /**
     * Runs on the UI thread, and this is the only place a preview run makes its entity current.
     * After that, MSG_UPDATE_PREVIEW is posted when a handler exists.
     */
    private void onPatchedWorldReady(final PatchedWorldEntity worldEntity) {
        this.currentEntity = worldEntity;
        if (getCentralController() != null) {
            getCentralController().setUiEnabled(false);
        }
        if (getUiHandler() != null) {
            getUiHandler().obtainMessage(MSG_UPDATE_PREVIEW).sendToTarget();
        }
    }

    /**
     * Same controller call as the success path, but it posts MSG_PROCESS_FAILED instead of an
     * update.
     */
    private void notifyProcessFailed() {
        if (getCentralController() != null) {
            getCentralController().setUiEnabled(false);
        }
        if (getUiHandler() != null) {
            getUiHandler().obtainMessage(MSG_PROCESS_FAILED).sendToTarget();
        }
    }

    /**
     * The entity travels in msg.obj so the handler of MSG_SAVE_BITMAP knows which entity was
     * saved.
     */
    private void sendSaveMessage(PatchedWorldEntity entity) {
        Message msg = Message.obtain();
        msg.what = MSG_SAVE_BITMAP;
        msg.obj = entity;
        if (getUiHandler() != null) {
            getUiHandler().sendMessage(msg);
        }
    }

    /**
     * Frees the bitmaps and drawables managed by the world's child patches; a null world is
     * ignored.
     */
    private void releaseWorldBitmaps(PatchedWorld world) {
        //清理旧的资源
        if (world != null) {
            world.unloadChildPatchManagedBitmapAndDrawables();
        }
    }

    /**
     * The chosen half gets its toggle background and a visible check mark. The other half loses
     * its background, its label gets the white-text-safe background, and its check mark becomes
     * INVISIBLE so the layout keeps its size.
     */
    private void setFilterSwitchState(boolean filterState) {
        if (filterState) {
            originalSelector.setBackgroundDrawable(null);
            originalSelector.findViewById(R.id.original_label).setBackgroundDrawable(whiteTextSafeBackground);
            originalSelector.findViewById(R.id.original_checked).setVisibility(View.INVISIBLE);

            filterSelector.setBackgroundDrawable(filterToggleBackground);
            filterSelector.findViewById(R.id.filter_label).setBackgroundDrawable(null);
            filterSelector.findViewById(R.id.filter_checked).setVisibility(View.VISIBLE);

        } else {
            originalSelector.setBackgroundDrawable(originalToggleBackground);
            originalSelector.findViewById(R.id.original_label).setBackgroundDrawable(null);
            originalSelector.findViewById(R.id.original_checked).setVisibility(View.VISIBLE);

            filterSelector.setBackgroundDrawable(null);
            filterSelector.findViewById(R.id.filter_label).setBackgroundDrawable(whiteTextSafeBackground);
            filterSelector.findViewById(R.id.filter_checked).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The color callback accepts every pick. The world view is limited to one photo and one
     * expression, with photo swapping off and the mask view on. The toggle panel and popup are
     * built only when a secure context is available; otherwise those fields stay null, and
     * showFilterPopup checks filterPopup before use.
     */
    private void initViews() {
        colorRecyclerView = (RecyclerView) findViewById(R.id.rv_color_picker);
        colorAdapter = new RectColorList<>(colorRecyclerView, new ColorListBase.ColorCallback<AbsColorBean>() {
            @Override
            public void onColorPicked(AbsColorBean color, int position) {
                onColorSelected(color, position);
            }

            @Override
            public boolean shouldPick(AbsColorBean color, int position) {
                return true;
            }
        });
        patchedWorldView = (PatchedWorldView) findViewById(R.id.img_photo);
        patchedWorldView.setSupportSwapPatchPhoto(false);
        patchedWorldView.setExpressionAmount(1);
        patchedWorldView.setUseWorldMaskView(true);
        //防止复合相框

        patchedWorldView.setPhotoAmount(1);
        patchedWorldView.setOnCheckedChangeListener(this);
        Activity securedContext = getSecureContextForUI();
        if (securedContext != null) {
            View filterSwitchPanel = View.inflate(securedContext, R.layout.meitu_frames__filter_switch_panel, null);
            originalImageView = filterSwitchPanel.findViewById(R.id.original_image);
            originalSelector = filterSwitchPanel.findViewById(R.id.original_image_selector);
            originalSelector.setOnClickListener(onOriginalClick);

            filterImageView = filterSwitchPanel.findViewById(R.id.filter_image);
            filterSelector = filterSwitchPanel.findViewById(R.id.filter_image_selector);
            filterSelector.setOnClickListener(onFilterClick);

            filterPopup = new SecurePopupWindow(securedContext, null, R.style.meitu_alertdialog);
            filterPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            filterPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            filterPopup.setContentView(filterSwitchPanel);
            filterPopup.setAnimationStyle(R.style.animationFadeFast);
            // Non-focusable and outside-touchable, with a white background set so the window has a
            // drawable and shows its elevation.
            filterPopup.setFocusable(false);
            filterPopup.setElevation(DensityUtils.dip2px(2));
            filterPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            filterPopup.setOutsideTouchable(true);
        }
    }

    /**
     * 运行最终的处理
     *
     * @param patchedWorldEntity 需要被处理的目标对象，在<code>patchedWorldEntity</code>中包含了所有需要叠加的效果
     * @param onlyPreview        指定本次处理是否只为预览, 如果是, 则值为<code>true</code>. 否则,<code>false</code>
     */
    private void runProcessing(PatchedWorldEntity patchedWorldEntity, boolean onlyPreview) {
        // All four of entity, procedure, context and controller must be present, and no run may be
        // in progress; otherwise the request is dropped. A preview sets a 200 ms UI delay, while a
        // save calls setUiEnabled(true). isApplying is raised here, before the task is queued, so
        // a second tap cannot slip in.
        ImageProcessProcedure procedure = procedureRef != null ? procedureRef.get() : null;
        Activity securedContext = getSecureContextForUI();
        CentralController centralController = getCentralController();
        if (patchedWorldEntity != null && procedure != null && securedContext != null && centralController != null && !isApplying) {
            if (onlyPreview) {
                centralController.setUiDelay(200);
            } else {
                centralController.setUiEnabled(true);
            }
            isApplying = true;
            BackgroundExecutor.execute(() -> runPatchedWorldProcessing(securedContext, procedure, onlyPreview, patchedWorldEntity));
        }
    }

    /**
     * Scales the original to at most 720 px on its longest edge and extracts targetColorAmount
     * colors against 5 reference slots. A null result yields a single near-black color. Channels
     * are clamped only when all three pass the limit: (2,3,4) becomes (5,5,5), (252,255,251)
     * becomes (250,250,250), and (2,100,4) is unchanged.
     */
    private List<AbsColorBean> extractColors(int targetColorAmount, int sortedType) {
        List<AbsColorBean> colors = new ArrayList<>();
        colors.clear();
        ArrayList<ImageInfoProcessor.ImageColor> refColors = new ArrayList<>();
        final int shrinkSize = 720;
        int refColorAmount = 5;
        List<ImageInfoProcessor.ImageColor> imageColorList = ImageInfoProcessor.imageInfoProcessorColor(BitmapUtil.scaleDownToMaxEdge(originalBitmap, shrinkSize), refColors, refColorAmount, targetColorAmount, 1, 0, 1, 0);
        if (imageColorList == null) {
            float[] grayColor = new float[] { 5, 5, 5 };
            colors.add(new AbsColorBean(grayColor));
        } else {
            imageColorList = (sortedType == 1) ? (ImageInfoProcessor.sortByGray(imageColorList)) : imageColorList;
            for (ImageInfoProcessor.ImageColor imageColor : imageColorList) {
                if (imageColor.mR < 5 && imageColor.mG < 5 && imageColor.mB < 5) {
                    imageColor.mR = 5;
                    imageColor.mG = 5;
                    imageColor.mB = 5;
                }
                if (imageColor.mR > 250 && imageColor.mG > 250 && imageColor.mB > 250) {
                    imageColor.mR = 250;
                    imageColor.mG = 250;
                    imageColor.mB = 250;
                }
                colors.add(new AbsColorBean(new float[] { imageColor.mR, imageColor.mG, imageColor.mB }));
            }
        }
        return colors;
    }

    /**
     * Returns the y offset for showAsDropDown, measured from the anchor's bottom edge. A patch is
     * tall when half its height exceeds 0.618 of the view height; tall patches prefer the space
     * above, others prefer below. Example at 3x density, with gaps of 168 and 12 px: in a 1500 px
     * view, a patch from 300 to 900 is not tall. Its room below is 1500 - (900 + 168 + 12) = 420,
     * which is above 0, so the offset is 12.
     */
    private int computePopupOffset(@NonNull PatchView checkedPatchView) {
        int gapWithAnchor = 0;
        if (patchedWorldView != null) {
            int patchViewTop = checkedPatchView.getTop();
            int patchViewBottom = checkedPatchView.getBottom();
            // The half height uses integer division before it is compared with the float
            // threshold.
            boolean ratioOrientation = (patchViewBottom - patchViewTop) / 2 > patchedWorldView.getHeight() * 0.618f;
            final int expectedGap = POPUP_GAP_LARGE;
            /* Popup 与 anchor 之间的间隙值. */
            final int freeze = POPUP_GAP_SMALL;

            final int topOverflow = patchViewTop - expectedGap - freeze;
            final int bottomOverflow = patchedWorldView.getHeight() - (patchViewBottom + expectedGap + freeze);
            if (ratioOrientation) {
                if (topOverflow > 0) {
                    //在目标图形的顶部
                    gapWithAnchor = -checkedPatchView.getHeight() - expectedGap - freeze;
                } else {
                    if (bottomOverflow > 0) {
                        //在目标图形的底部
                        gapWithAnchor = freeze;
                    } else {
                        //完全重合
                        gapWithAnchor = -freeze - expectedGap;
                    }
                }
            } else {
                if (bottomOverflow > 0) {
                    //在目标图形的底部
                    gapWithAnchor = freeze;
                } else {
                    if (topOverflow > 0) {
                        //在目标图形的顶部
                        gapWithAnchor = -checkedPatchView.getHeight() - expectedGap - freeze;
                    } else {
                        //完全重合
                        gapWithAnchor = -checkedPatchView.getHeight() + freeze;
                    }
                }
            }
        }
        return gapWithAnchor;
    }

    @Nullable
    public String getSelectedColorHex() {
        AbsColorBean selected = colorAdapter.getSelected();
        // Keeps only the low 24 bits and prints six uppercase hex digits; for example, 0xFF12AB34
        // gives "#12AB34". It returns null when nothing is selected.
        return selected == null ? null : String.format("#%06X", 0xFFFFFF & selected.getColor());
    }

    public boolean isModified() {
        // False until some entity has been made current. After restoreSavedWorld, both fields
        // refer to the same object.
        return currentEntity != null && !currentEntity.equals(savedEntity);
    }

    public void hideColorPicker() {
        if (colorRecyclerView != null && colorRecyclerView.getVisibility() == View.VISIBLE) {
            animateColorPicker(false);
        }
    }

    /**
     * An invalid bitmap is ignored entirely. A valid one recycles the previous original and
     * becomes the new original. A plain world of the same size, with the bitmap as its type-2
     * background and delegated image, becomes the saved baseline and is shown at once.
     */
    public void setSourceBitmap(Bitmap sourceBitmap) {
        if (BitmapUtil.isValid(sourceBitmap)) {
            if (BitmapUtil.isValid(originalBitmap)) {
                originalBitmap.recycle();
            }
            this.originalBitmap = sourceBitmap;
            if (originalImageView != null) {
                originalImageView.setImageBitmap(sourceBitmap);
            }

            PatchedWorld patchedWorld = new PatchedWorld(originalBitmap.getWidth(), originalBitmap.getHeight());
            patchedWorld.getRootPatch().setBackgroundType(2).setBackgroundImage(originalBitmap);
            patchedWorld.getRootPatch().setDelegatedImage(originalBitmap);

            savedEntity.setPatchedWorld(patchedWorld);

            patchedWorldView.swapWorld(patchedWorld);

            // The default palette becomes reference colors with alpha 255. Its element at index 1
            // is the reference background color, so the palette needs at least two entries. If
            // extraction returns null, the default palette is used. A negative default index
            // leaves the list with no selection.
            if (!colorsInitialized) {
                List<ImageInfoProcessor.ImageColor> refImageColors = new ArrayList<>();
                List<AbsColorBean> picked = colorAdapter.getDefaultColors();
                for (AbsColorBean pickedColor : picked) {
                    ImageInfoProcessor.ImageColor temp = new ImageInfoProcessor.ImageColor();
                    temp.mR = (int) pickedColor.color[0];
                    temp.mG = (int) pickedColor.color[1];
                    temp.mB = (int) pickedColor.color[2];
                    temp.mA = 255;
                    refImageColors.add(temp);
                }

                final ImageInfoProcessor.ImageColor refBgColor = refImageColors.get(1);
                List<ImageInfoProcessor.ImageColor> result = ImageInfoProcessor.imageInfoProcessorColor(BitmapUtil.scaleDownToMaxEdge(originalBitmap, 720), refImageColors);

                List<AbsColorBean> bitmapExtractedColors = new ArrayList<>();
                if (result != null) {
                    for (ImageInfoProcessor.ImageColor imageColor : result) {
                        bitmapExtractedColors.add(new AbsColorBean(new float[] { imageColor.mR, imageColor.mG, imageColor.mB }));
                    }
                } else {
                    bitmapExtractedColors = picked;
                }
                int defaultSelection = ImageInfoProcessor.imageInfoProcessorDstColorIndex(result, refBgColor);

                if (defaultSelection >= 0) {
                    colorAdapter.setColorsAndSelect(bitmapExtractedColors, defaultSelection);
                } else {
                    colorAdapter.setColors(bitmapExtractedColors);
                }
                colorsInitialized = true;
            }
        }
    }

    public boolean isApplying() {
        return isApplying;
    }

    public void cancelHideTask() {
        Handler uiHandler = getUiHandler();
        if (uiHandler != null) {
            uiHandler.removeCallbacks(hideAreaTask);
        }
    }

    @Override
    public void onCheckedChanged(@NonNull PatchedWorldView patchedWorldView, final int selectedPatchIndex) {
        // Forwarded through securelyRunOnUiThread so the popup is shown and updated on the UI
        // thread.
        securelyRunOnUiThread(() -> showFilterPopup(selectedPatchIndex, patchedWorldView));
    }

    public PatchedWorldEntity getPatchedWorldEntity() {
        return currentEntity;
    }

    /**
     * Needs a current entity with a world, because both branches dereference it. Without quality
     * saving, it renders at the root patch's intrinsic size. With quality saving, the size follows
     * the frame's aspect ratio and the larger of the source and frame sizes, then is capped at the
     * QualityCache maximum. Example: source 3000x4000 and frame 1000x1000 give ratios 1.0 and
     * 0.75, so height = 4000 and width = 4000; with a cap of 3000 both become 3000.
     */
    public Bitmap saveCurrentPatchedWorldToBitmap() {
        Bitmap bitmap = null;
        if (patchedWorldView != null) {
            if (!currentEntity.getPatchedWorld().getRootPatch().isSaveAccordingToQuality()) {
                int width = currentEntity.getPatchedWorld().getRootPatch().getIntrinsicWidth();
                int height = currentEntity.getPatchedWorld().getRootPatch().getIntrinsicHeight();
                return patchedWorldView.renderToBitmap(width, height);
            } else {
                WeakReference<ImageProcessProcedure> procedureRef;
                procedureRef = this.procedureRef;
                ImageProcessProcedure procedure = procedureRef != null ? procedureRef.get() : null;
                if (procedure != null) {
                    int originalWidth = procedure.getOriginalImage().getWidth();
                    int originalHeight = procedure.getOriginalImage().getHeight();
                    int frameWidth = currentEntity.getPatchedWorld().getRootPatch().getIntrinsicWidth();
                    int frameHeight = currentEntity.getPatchedWorld().getRootPatch().getIntrinsicHeight();
                    float ratioFrame = (float) frameWidth / frameHeight;
                    float ratioSrc = (float) originalWidth / originalHeight;
                    int width, height;

                    QualityCache qualityCache = new QualityCache(ScreenConfig.screenWidth, ScreenConfig.screenHeight, ScreenConfig.screenDensity);
                    int maxSize = qualityCache.maxSize();

                    if (ratioFrame > ratioSrc) {
                        height = Math.max(originalHeight, frameHeight);
                        width = (int) (height * ratioFrame);
                    } else {
                        width = Math.max(originalWidth, frameWidth);
                        height = (int) (width / ratioFrame);
                    }

                    if (Math.max(width, height) > maxSize) {
                        if (width > height) {
                            width = maxSize;
                            height = (int) (width / ratioFrame);
                        } else {
                            height = maxSize;
                            width = (int) (height * ratioFrame);
                        }
                    }
                    PugLog.recordLevel1(TAG, "width: " + width + " ;height: " + height);
                    // From here on, originalBitmap refers to the procedure's original image, so
                    // later preview runs also start from it.
                    this.originalBitmap = procedure.getOriginalImage().getImage();

                    LinkedList<VisualPatch> visualPatches = currentEntity.getPatchedWorld().getLayeredPatches();
                    // Photo patches are rebuilt from the full image, and a filtered copy is made
                    // whenever the patch has a filter path. Nothing is cached, because the cache
                    // holds preview-sized bitmaps.
                    for (int i = 0; i < visualPatches.size(); ++i) {
                        VisualPatch curPatch = visualPatches.get(i);
                        curPatch.setDelegatedImage(this.originalBitmap);
                        if (curPatch instanceof PosterPhotoPatch) {
                            PosterPhotoPatch posterPhotoPatch = (PosterPhotoPatch) curPatch;
                            Bitmap bitmapTemp = originalBitmap;
                            String filterPath = posterPhotoPatch.getFilterFilePath();
                            if (!TextUtils.isEmpty(filterPath)) {
                                bitmapTemp = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                FilterProcessor.renderProc_online(bitmapTemp, filterPath, !currentEntity.isOnline(), 1.0f);
                            }
                            posterPhotoPatch.setPhoto(bitmapTemp);
                        }
                    }
                    bitmap = patchedWorldView.renderToBitmap(width, height);
                }
            }
        }
        return bitmap;
    }

    /**
     * Puts the baseline world back in the view and frees the world it replaced. It then makes
     * savedEntity current and sends it through the preview path, which is still subject to the
     * isApplying gate.
     */
    public void restoreSavedWorld() {
        if (savedEntity != null) {
            PatchedWorld patchedWorld = patchedWorldView.swapWorld(savedEntity.getPatchedWorld());
            patchedWorldView.reloadFitted(true);
            releaseWorldBitmaps(patchedWorld);
            applyPatchedWorldOnPreview(currentEntity = savedEntity);
        }
    }

    /**
     * Changes only the current world's root background. postInvalidate allows the redraw request
     * to come from any thread.
     */
    public void applyBackgroundColor(int color) {
        if (currentEntity != null && patchedWorldView != null) {
            PatchedWorld patchedWorld = currentEntity.getPatchedWorld();
            if (patchedWorld != null) {
                patchedWorld.getRootPatch()
                        .setBackgroundColor(color);
                patchedWorldView.postInvalidate();
            }
        }
    }

    void showPatchedWorldEditableArea() {
        if (null != patchedWorldView) {
            patchedWorldView.animateEditableIcons();
        }
    }

    /**
     * 用来快速预览当前相框的展示效果
     *
     * @param PatchedWorldEntity 待预览的相框实体，用来构造PatchedWorld, 获知图层信息
     */
    void applyPatchedWorldOnPreview(PatchedWorldEntity PatchedWorldEntity) {
        runProcessing(PatchedWorldEntity, true);
    }

    /**
     * The pixels come from the current entity's world. The entity passed here is only carried in
     * the MSG_SAVE_BITMAP message.
     */
    void save(PatchedWorldEntity PatchedWorldEntity) {
        runProcessing(PatchedWorldEntity, false);
    }

    /**
     * Copies the adapter's selected color onto another entity's root background without redrawing
     * the view. Nothing changes when no color is selected.
     */
    void applyPickedBackgroundColor(@Nullable PatchedWorldEntity world) {
        if (world != null && colorAdapter != null) {
            PatchedWorld patchedWorld = world.getPatchedWorld();
            if (patchedWorld != null) {
                AbsColorBean selected = colorAdapter.getSelected();
                if (selected != null) {
                    patchedWorld.getRootPatch().setBackgroundColor(selected.getColor());
                }
            }
        }
    }

    public void showColorPickerIfNeeded() {
        if (currentEntity != null) {
            // The picker is shown only for the single material id checked here, and only if it is
            // not already visible.
            if (currentEntity.getMaterialId() == 10099000L && colorRecyclerView != null && colorRecyclerView.getVisibility() != View.VISIBLE) {
                animateColorPicker(true);
            }
        }
    }

    /**
     * Fades over 200 ms. When showing, the view becomes VISIBLE at the start so the fade-in can be
     * seen. When hiding, it becomes INVISIBLE only at the end so the fade-out can be seen. The
     * listener replaces any set by an earlier call on the same animator.
     */
    public void animateColorPicker(final boolean show) {
        if (colorRecyclerView != null) {
            colorRecyclerView.animate()
                    .alpha(show ? 1 : 0)
                    .setInterpolator(new DecelerateInterpolator(2))
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            if (show) {
                                colorRecyclerView.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!show) {
                                colorRecyclerView.setVisibility(View.INVISIBLE);
                            }
                        }
                    })
                    .start();
        }
    }

    /**
     * Delivered on the main thread. Events are ignored once the UI context is gone or the event
     * has no weather. The weather is stored for the next preview run. For a poster entity that
     * already has a world, the text and image patches are updated right away and the view is
     * redrawn.
     */
    private class WeatherEventListener {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(WeatherEvent weatherEvent) {
            Activity securedContext = getSecureContextForUI();
            if (securedContext == null) {
                //页面已经销毁
                return;
            }

            if (weatherEvent != null && weatherEvent.weather != null) {
                Weather weather = weatherEvent.weather;
                FramePreviewController.this.weather = weather;
                if (currentEntity instanceof PosterEntity && currentEntity.getPatchedWorld() != null) {
                    currentEntity.getPatchedWorld().updateTextPatchByLocationInfo(securedContext, FramePreviewController.this.weather);
                    currentEntity.getPatchedWorld().updateImagePatchByLocationInfo(securedContext, FramePreviewController.this.weather);
                    patchedWorldView.postInvalidate();
                }
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        dismissFilterPopup();
        cancelHideTask();
        EventBus.getDefault().unregister(weatherListener);
        if (currentEntity != null) {
            releaseWorldBitmaps(currentEntity.getPatchedWorld());
        }
    }


    @Nullable
    public PosterPhotoPatch getPhotoPatchByPatchIndex(int index) {
        if (currentEntity != null) {
            PatchedWorld patchedWorld = currentEntity.getPatchedWorld();
            if (patchedWorld != null) {
                return patchedWorld.getPhotoPatchByPatchIndex(index);
            }
        }
        return null;
    }
}
