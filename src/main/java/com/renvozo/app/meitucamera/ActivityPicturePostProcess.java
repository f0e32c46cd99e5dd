package com.renvozo.app.meitucamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.app.meitucamera.controller.postprocess.picture.PictureMenuAnimController;
import com.renvozo.app.meitucamera.controller.postprocess.picture.PictureSaveController;
import com.renvozo.app.meitucamera.controller.postprocess.picture.PicturePostProcessController;
import com.renvozo.app.meitucamera.event.CameraFlags;
import com.renvozo.app.meitucamera.event.CountFlagState;
import com.renvozo.app.meitucamera.event.CountHolder;
import com.renvozo.app.meitucamera.event.PoiEvent;
import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.core.MTExifCore.MTExifUserCommentManager;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.maps.search.common.Poi;
import com.renvozo.library.uxkit.util.codingUtil.DurationTracker;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.util.divideUX.DefaultUIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.UIControllerUtils;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.library.uxkit.widget.FlingImageView;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.library.uxkit.widget.WaitingBarrier;
import com.renvozo.meitupic.camera.BaseIntentExtra;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;
import com.renvozo.meitupic.camera.configurable.contract.CameraFeature;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.TopicEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.framework.share.ShareHelper;
import com.renvozo.mtcommunity.publish.PublishStore;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;
import com.renvozo.pushagent.bean.ModelAdaptStrategy;
import com.renvozo.util.StoragePaths;
import com.renvozo.view.MultiFaceView;
import com.renvozo.common.ImageCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import callback.PostProcessCallback;

import camera.effect.PictureData;

import app.picture.preview.LogoPreviewController;
import app.picture.preview.PicturePreviewController;

import app.material.AddressableMaterial;
import app.material.MaterialDataControl;

import app.font.TypefaceLoader;

import app.material.observer.PrefOption;

import app.material.feedback.TipBar;

import click.ClickGuard;

import app.bridge.CommunityLauncher;

import toast.ToastUtil;

import nativeprocess.NativeBitmapPipeline;

import app.async.BackgroundExecutor;

import ui.BitmapUtils;

import app.camera.settings.CameraSettings;
import app.camera.settings.SkinCareLevelPref;

import camera.options.CameraOption;
import camera.options.CameraOptions;

import logo2.LogoHelper;

import app.ui.handler.WeakActivityHandler;

import utils.NetworkUtils;

import cloud.evvelor.ZaldeMexConfig;

import app.router.model.RedirectInfo;

import com.renvozo.app.meitucamera.event.CameraEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityPicturePostProcess extends BasePicturePostProcessActivity
        implements View.OnClickListener,
        CentralController,
        PrefOption.OptionListener,
        FlingImageView.GestureListener,
        UIControllerManager,
        PostProcessCallback {

    /**
     * 标识是从哪个页面进来的
     */
    public static String comeFromKey = "KEY_COMEFROM_PIC_POSTPROCESS";
    /** Extra naming the page that opened this one; FROM_SHARE_PAGE when it was the share page. */
    public static final String EXTRA_FROM_WHICH_PAGE = "extra_from_which_page";
    public static final String FROM_SHARE_PAGE = "from_share_page";
    /**
     * CAMERA: 从照相机进来的.
     * ALBUM : 从相册进来的.
     */
    public static String cameraSourceValue = "CAMERA";
    /**
     * The only comeFromKey value that sends the saved draft straight to openPublishPage.
     */
    public static String albumSourceValue = "ALBUM";
    /**
     * Created lazily by whichever barrier helper runs first; while it reports isAdded,
     * onBackPressed ignores the back key.
     */
    private WaitingBarrier interactionBarrier = null;
    /**
     * Tracks an outstanding reserveOnce on the barrier so toggleInteractionBarrier reserves once
     * and releases only what it reserved.
     */
    private boolean barrierReserved = false;
    /**
     * ui操作管理
     */
    private UIControllerManager uiManager;
    /**
     * Tip bar for short prompts, used by onPostProcessStep, the volume-key exit hint,
     * missing-material messages and the save controller.
     */
    private TipBar tipController;
    /**
     * 效果处理组件
     */
    private volatile PicturePreviewController processController;
    /**
     * Owns the right-hand menu, the material fragments and the share fragment; many callbacks test
     * it for null because onDestroy clears it.
     */
    private PicturePostProcessController filterController;
    /**
     * 拍照模式
     */
    @NonNull
    private CameraConfiguration cameraConfig;

    /**
     * Non-null once onCreate has run, since a default extra is used when the intent has none;
     * imageSource 1 marks an album photo, and showPublishFragment mutates it before forwarding it
     * to the multi-picture page.
     */
    private PostProcessIntentExtra postProcessExtra;
    /**
     * 保存组件
     */
    private PictureSaveController pictureSaveController;
    /**
     * Created only when communityBottomPending is false at controller setup, so every use is
     * null-checked.
     */
    private LogoPreviewController logoController;

    /**
     * Set when an album photo resets the filter setting without saving it; the first meihuaFilter
     * change notification clears it, and if it is still set in onDestroy, that unsaved setting and
     * the filter alpha are committed.
     */
    private volatile boolean filterInitPending;
    /**
     * True when the trigger option is a valid mode; it keeps the community bottom stub and the
     * logo controller from being built and makes back a no-op until dismissCommunityBottom clears
     * it.
     */
    private boolean communityBottomPending;
    /**
     * 延迟的条件
     * <p>
     * 在第一次效果渲染完成执行的多线程通知处理.根据第一次效果进行回复阻塞
     * <p>
     * 处理方式: 阻塞下一步.等第一次通知进行唤醒重新可操作.
     */
    private CountDownLatch firstProcessLatch;
    /**
     * Path reported by the save callback of the publish flow; forwarded as the single image to the
     * multi-picture page.
     */
    private String savedImagePath;
    /**
     * Guards stateCondition; signalFirstProcessDone signals the condition only while holding this
     * lock, as ReentrantLock conditions require.
     */
    private final Lock stateLock = new ReentrantLock();
    private final Condition stateCondition = stateLock.newCondition();
    /**
     * Static weak-reference handler for controller messages and the 15 second barrier timeout;
     * onDestroy removes all its pending callbacks.
     */
    private final ProcessMessageHandler uiHandler = new ProcessMessageHandler(this);
    private View pictureLayout;
    /**
     * Restored from the saved bundle on recreation, otherwise derived from imageSource == 1; read
     * from background paths, hence volatile.
     */
    public volatile boolean isFromAlbum = false;
    /**
     * Computed in onCreate: true for album photos and for camera photos whose imageSource is not
     * 3, e.g. imageSource 3 from the camera gives false. onTouchRelease does nothing while it is
     * false.
     */
    private boolean showLoadingOnEffect = true;
    /**
     * Set by onSwipe so that the gesture end following a fling does not also toggle the menu;
     * onGestureEnd resets it every time.
     */
    private boolean filterSwitchSkipped = false;
    /**
     * Makes onWindowFocusChanged show the community publish tip only on the first focus gain.
     */
    private boolean firstWindowFocus = true;
    private View overlayView = null;
    /**
     * Mirrors the last setFilterMenuVisibility call; while true, menu toggling, tap-to-dismiss and
     * the back key are all suppressed.
     */
    private boolean filterMenuHidden = false;
    /**
     * Time of the last volume-key press that showed the exit tip; zero initially, so the first
     * press always shows the tip.
     */
    private long lastBackPressTime = 0L;
    /**
     * Window in milliseconds within which a second volume-key press discards the photo.
     */
    private static final int CAMERA_KEY_LONG_PRESS_THRESHOLD = 2000;
    /**
     * One-shot guard: applyFilterOnInit runs its body only the first time, whether it is reached
     * from initControllers or from a later bitmap-loaded event.
     */
    private boolean filterAppliedOnInit = false;
    /**
     * 封装的各种数据{@link PictureData}
     */
    private HashMap<String, String> sharedParamMap;

    /**
     * Runs on a BackgroundExecutor thread for importBeautySmooth changes and passes the raw option
     * value as the beauty level, unlike applyNewFilterResult, which converts it first.
     */
    private void applySelectedFilter(PrefOption option) {
        if (processController != null)
            processController.setBeautyLevel(option.getInt());
    }

    /**
     * Runs on a background thread for importSkinTune changes and passes the raw option value to
     * the preview effect level.
     */
    private void applyRemovedFilter(PrefOption option) {
        if (processController != null)
            processController.setPreviewEffectLevel(option.getInt());
    }

    /**
     * Posted to the main looper by dismissCommunityBottom so the save bar refreshes on the UI
     * thread whatever thread dismissed the bottom.
     */
    private void refreshSaveController() {
        if (getPictureSaveController() != null)
            getPictureSaveController().refreshSaveBar();
    }

    /**
     * 大图分享的数据处理: 拼接成话题
     */
    private void shareTopicScheme() {
        // Album photos take the topic only from the explicitly selected advanced filter, and only
        // while the preview controller exists. Camera photos prefer that filter's topic and
        // otherwise use the applied galtaRen sticker unless it is a wild material.
        String topicScheme = null;
        if (isFromAlbum) {
            if (processController != null) {
                MaterialEntity materialEntity = PictureData.getInstance().explicitlySelectedAdvancedFilter.value;
                if (materialEntity != null) {
                    topicScheme = materialEntity.getTopicScheme();
                }
            }
        } else {
            CameraSticker advancedEntity = PictureData.getInstance().galtaRenApplied.value;
            MaterialEntity materialEntity = PictureData.getInstance().explicitlySelectedAdvancedFilter.value;
            if (materialEntity != null) {
                topicScheme = materialEntity.getTopicScheme();
            } else {
                if (advancedEntity != null) {
                    if (!advancedEntity.isWildMaterial) {
                        topicScheme = advancedEntity.getTopicScheme();

                    }
                }
            }
            // Also covers a selected filter whose topic scheme is empty: the non-wild sticker's
            // topic is then tried.
            if (TextUtils.isEmpty(topicScheme) && advancedEntity != null) {
                if (!advancedEntity.isWildMaterial) {
                    topicScheme = advancedEntity.getTopicScheme();

                }
            }
        }
        // A null scheme is passed when nothing matched; only a non-empty Sina topic from the
        // parsed entity is stored in PublishStore.
        TopicEntity topicEntity = new TopicEntity().processTopicScheme(topicScheme);
        if (topicEntity != null) {
            if (!TextUtils.isEmpty(topicEntity.getTopicSina())) {
                PublishStore.INSTANCE.setTopic(topicEntity.getTopicSina());
            }
        }
    }

    /**
     * 检查相机功能是否开启
     *
     * @return true if the camera features are enabled, false otherwise
     */
    private boolean isCameraFeatureEnabled() {
        // False only when a configuration extra exists and both the AR and the FILTER features are
        // off; a missing extra or either feature on gives true.
        CameraConfiguration cameraConfiguration = getIntent().getParcelableExtra("extra_camera_configuration");
        return cameraConfiguration == null
                || !cameraConfiguration.isFeatureOff(CameraFeature.AR)
                || !cameraConfiguration.isFeatureOff(CameraFeature.FILTER);
    }

    /**
     * Save, share and discard use a 1000 ms repeat window; every other id uses 400 ms.
     */
    private boolean shouldBlockClick(int viewId) {
        if (viewId == R.id.btn_discard || viewId == R.id.btn_save || viewId == R.id.btn_share) {
            return ClickGuard.isRapidClickWithin(1000);
        } else {
            return ClickGuard.isRapidClickWithin(400);
        }
    }

    private void openPublishPage(String next) {
        CommunityLauncher.openPublishForImage(this, next, null);
    }

    /**
     * The barrier is reserved only when enable is true and nothing is reserved yet; any other call
     * releases it if a reservation is outstanding and otherwise does nothing.
     */
    private void toggleInteractionBarrier(boolean enable) {
        PugLog.log("ActivityPicturePostProcess", "toggleInteractionBarrierReserveAndRelease: " + enable);
        if (interactionBarrier == null) {
            interactionBarrier = new WaitingBarrier(this);
        }
        if (enable && !barrierReserved) {
            interactionBarrier.reserveOnce(1);
            barrierReserved = true;
        } else if (barrierReserved) {
            interactionBarrier.release(2);
            barrierReserved = false;
        }
    }

    /**
     * The 76 dp top margin is converted to pixels with the display density, e.g. density 3 gives
     * 228 px; requestLayout is needed because the layout params are changed in place.
     */
    private void styleFilterNameView() {
        TextView filterNameTextView = findViewById(R.id.tv_show_filter_name);
        filterNameTextView.setTextColor(getResources().getColor(R.color.color_white_80));
        filterNameTextView.setTextSize(36f);
        filterNameTextView.setTypeface(TypefaceLoader.getTypefaceOrDefault("invite_font/DINCondensedBold.ttf"));
        RelativeLayout.LayoutParams tempLp = (RelativeLayout.LayoutParams) filterNameTextView.getLayoutParams();
        tempLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        tempLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        tempLp.topMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 76f, getResources().getDisplayMetrics());

        filterNameTextView.requestLayout();
    }

    /**
     * Only album photos whose EXIF user comment says a filter was used get a starting intensity:
     * 30 when the comment's filter count is above 1, otherwise 50.
     */
    private void applyFilterAlphaFromUser() {
        if (!isFromAlbum) {
            return;
        }
        MTExifUserCommentManager mtExifUserCommentManager = PictureData.getInstance().albumFileExifComment.value;
        if (mtExifUserCommentManager == null) {
            return;
        }
        if (mtExifUserCommentManager.getIsUseFilter()) {
            int count = mtExifUserCommentManager.getFilterCount();
            if (count > 1) {
                PictureData.getInstance().initialFilterIntensity.value = 30;
            } else {
                PictureData.getInstance().initialFilterIntensity.value = 50;
            }

            // The intensity is pushed onto the explicitly selected filter only when one exists;
            // otherwise it stays in PictureData for later readers.
            if (PictureData.getInstance().explicitlySelectedFilter.value != null) {
                PictureData.getInstance().explicitlySelectedFilter.value.setFilterAlphaByUser(PictureData.getInstance().initialFilterIntensity.value, true);
            }
        }

    }

    /**
     * Sets the face preview view's will-not-cache-drawing flag to false.
     */
    private void disableFacePreviewCache() {
        ((MultiFaceView) findViewById(R.id.photo_preview_view_with_filter))
                .setWillNotCacheDrawing(false);
    }

    private void initFilterNameView() {
        styleFilterNameView();
    }

    /**
     * Reports a sticker as used only for camera photos whose applied galtaRen sticker exists and
     * is not a wild material; album photos always report none.
     */
    private void reportPhotoDiscard() {
        HashMap<String, String> args = new HashMap<>();
        boolean stickerUsed = PictureData.getInstance().galtaRenApplied.value != null
                && !PictureData.getInstance().galtaRenApplied.value.isWildMaterial && !isFromAlbum;
        args.put("是否使用贴纸", stickerUsed ? "有" : "无");
        EventReporter.onEvent("camera_photodiscard", args);
    }

    /**
     * The preview pipeline is always recycled, but the original only when PictureData says it was
     * loaded. Reached from load failures, filter failures and capture-time errors.
     */
    private void finishWithDataLost() {
        ToastUtil.showResToast(R.string.meitu_camera__selfie_data_lost);
        NativeBitmapPipeline.getPreview().recycleAll();
        if (PictureData.getInstance().originalLoaded.value) {
            NativeBitmapPipeline.getOriginal().recycleAll();
        }
        finish();
    }

    /**
     * The filter comes from the explicit selection only for camera photos with AR or FILTER
     * enabled; album photos and disabled features get the null advanced filter.
     */
    private void applyFilterOnInit() {
        if (!filterAppliedOnInit) {
            filterAppliedOnInit = true;
            PugLog.log("PictureData", "applyAdvancedFilterAndSkinCareOnInit");
            // set filter
            CameraSticker advancedFilter = (postProcessExtra.imageSource != 1 && isCameraFeatureEnabled())
                    ? PictureData.getInstance().explicitlySelectedAdvancedFilter.value
                    : CameraSticker.getNullAdvancedFilter();
            if (advancedFilter != null) {
                long categoryId = advancedFilter.getMaterialId();
                // The report label is "原图" for material 2007601000L; materials with sub-sticker
                // thumbnails report id and 1-based inner index, e.g. id 42 at index 0 gives
                // "42.1"; others report the id alone.
                EventReporter.onEvent("camera_filterclickaft",
                        "滤镜",
                        categoryId == 2007601000L
                                ? "原图"
                                : (advancedFilter.getSubStickerThumbnail() != null && advancedFilter.getSubStickerThumbnail().size() > 0) ?
                                (categoryId + "." + (advancedFilter.getInnerARIndex() + 1)) : String.valueOf(categoryId));
                if (processController != null) {
                    // The preview render runs on a background thread while the menu controller is
                    // updated on the calling thread.
                    BackgroundExecutor.execute(() -> applyStickerAsync(advancedFilter));
                }
                if (filterController != null) {
                    filterController.applyStickerFilter(advancedFilter);
                }
            }
        } else {
            PugLog.log("PictureData", "applyAdvancedFilterAndSkinCareOnInit has been called, return..");
        }
    }

    /**
     * 初始化view
     */
    private void initViews() {
        // The community bottom is inflated only when the feature is on and no trigger mode
        // deferred it; when deferred, no bottom stub is inflated here.
        findViewById(R.id.rl_adjust_music).setVisibility(View.GONE);
        pictureLayout = findViewById(R.id.layout_picture);
        if (cameraConfig.isFeatureOn(CameraFeature.PUBLISH_PHOTO_TO_COMMUNITY)) {
            if (!communityBottomPending) {
                ViewStub stub = findViewById(R.id.stub_layout_community_bottom);
                stub.inflate();
            }
        } else {
            ViewStub stub;
            // With SNS sharing off the two-button bar is used, otherwise the full tool bar.
            if (cameraConfig.isFeatureOff(CameraFeature.SHARE_PHOTO_TO_SNS)) {
                stub = findViewById(R.id.stub_layout_tool_two_buttons_bottom);
            } else {
                stub = findViewById(R.id.stub_layout_tool_bottom);
            }
            View defaultBottom = stub.inflate();
            // Whatever stub was inflated, the bar is found by layout_bottom_menu and forced
            // visible.
            defaultBottom = findViewById(R.id.layout_bottom_menu);
            defaultBottom.setVisibility(View.VISIBLE);
        }

        // Looked up after inflation so a discard button in the inflated bar is wired; null when
        // the inflated layout has none.
        View btnDiscard = findViewById(R.id.btn_discard);
        if (btnDiscard != null) {
            btnDiscard.setOnClickListener(this);
        }

        // Taps anywhere on the root collapse the post-process panel via onLayoutTouched.
        findViewById(R.id.layout_root).setOnTouchListener(this::onLayoutTouched);
    }

    /**
     * 初始化各种controller
     */
    private void initControllers(Bundle savedInstanceState) {
        // Order matters: the preview controller is created first because the post-process and save
        // controllers take it and its fullscreen and aspect-ratio values.
        uiManager = new DefaultUIControllerManager(this);
        tipController = new TipBar<>(this, R.id.state_prompt, true);
        processController = new PicturePreviewController<>(this);
        final boolean fullscreen = processController.shouldUseFullscreen();
        final float ratio = processController.getAspectRatio();
        if (!communityBottomPending) {
            logoController = new LogoPreviewController(this, new WrappedUi().wrapUi(R.id.fl_logo_image, findViewById(R.id.fl_logo_image))
                    .wrapUi(R.id.rl_publish, findViewById(R.id.rl_publish))
                    .wrapUi(R.id.ll_logo_list_container, findViewById(R.id.ll_logo_list_container)), getSupportFragmentManager());
            logoController.setIntentExtra(postProcessExtra);
            logoController.bindViews();
        }
        final boolean isShowSave = shouldShowSave();
        float prRatio = CameraSettings.ratioConfig.getFloat();
        // Full-screen layout applies only to camera photos that hide save and were shot with a
        // ratio setting exactly equal to the float nearest 16/9.
        final boolean isFullScreenPR = !isShowSave && !isFromAlbum && prRatio == 1.7777778f;
        // Square mode tolerates 0.01 of drift, e.g. 1.005 counts as square but 1.02 does not.
        final boolean isSquareMode = Math.abs(ratio - 1.0f) < 0.01f;
        filterController = new PicturePostProcessController(this, new WrappedUi().wrapUi(findViewById(R.id.ll_right_menu), true)
                .wrapUi(findViewById(R.id.mask_view))
                .wrapUi(findViewById(R.id.btn_finish))
                .wrapUi(findViewById(R.id.fl_container_sub_filter))
                , cameraConfig,
                (PictureMenuAnimController) new PictureMenuAnimController(isFullScreenPR, isSquareMode).wrapUi(findViewById(R.id.layout_bottom_menu))
                .wrapUi(findViewById(R.id.ll_right_menu), true)
                , postProcessExtra, isPhotoFromCamera(), isShowSave, isFromAlbum, isFullScreenPR, isSquareMode);

        // If the preview bitmap is not ready yet, capture time is reported later by
        // showOriginalOnInit when the first load event arrives.
        if (BitmapUtils.isAvailable(PictureData.getInstance().previewBitmap.value)) {
            reportCaptureTime();
        }
        // apply filter + skin care effect on init
        if (savedInstanceState != null) {
            if (!postProcessExtra.hueEffectLocked && PictureData.getInstance().effectEnabled.value) {
                CameraSticker advancedFilter;
                advancedFilter = (postProcessExtra.imageSource == 1 && AppConfig.skipAlbumFilter())
                        ? CameraSticker.getNullAdvancedFilter()
                        : PictureData.getInstance().explicitlySelectedAdvancedFilter.value;
                BackgroundExecutor.execute(() -> applySticker(advancedFilter));
            }
        } else {
            if (!postProcessExtra.hueEffectLocked && PictureData.getInstance().effectEnabled.value) {
                applyFilterOnInit();
            } else if (PictureData.getInstance().loadFromAlbumFail.value) {//加载图像失败
                ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.load_pic_failed_restart_app));
                setUiEnabled(false);
                finish();
            } else if (!postProcessExtra.hueEffectLocked) {
                uiHandler.postDelayed(this::onBarrierTimeout, 15 * 1000);
            }
        }
        // Fragments are created before the preview controller is handed to the menu controller.
        filterController.initFragments();
        filterController.setSeniorEditController(processController);

        pictureSaveController = new PictureSaveController(this, new WrappedUi("ActivityPicturePostProcess")
                .wrapUi(findViewById(R.id.white_bg_defender))
                .wrapUi(findViewById(R.id.rl_save), true)
                .wrapUi(findViewById(R.id.rl_publish), true)
                .wrapUi(findViewById(R.id.rl_share), true)
                .wrapUi(findViewById(R.id.rl_return), true)
                , cameraConfig, postProcessExtra, isFromAlbum, fullscreen);
        // The save controller renders through the same preview controller and shows its prompts on
        // the shared tip bar.
        pictureSaveController.setProcessController(processController);
        pictureSaveController.setTipController(tipController);

        filterController.setSaveController(pictureSaveController);
    }

    /**
     * 确保共享参数完成初始化.
     */
    private void ensureSharedParams() {
        // Copies PictureData's shared parameters once; a null there leaves the field null, so a
        // later call tries again.
        if (sharedParamMap != null) {
            return;
        }
        sharedParamMap = PictureData.getInstance().sharedParams.value;
    }

    /**
     * Album photos reset the filter to material 2007601000L at inner index 0 and clear the stored
     * alpha to -1 without saving; onDestroy commits both if no filter change arrived in between.
     */
    private void initMaterialCategories(boolean loadedFromAlbum) {
        //相册来源:恢复默认的美化参数
        if (loadedFromAlbum) {
            CameraSettings.meihuaFilter.setValue(new AddressableMaterial(
                    Category.CAMERA_ADVANCED_FILTER_M.getCategoryId(),
                    Category.CAMERA_ADVANCED_FILTER_M.getDefaultSubCategoryId(),
                    2007601000L,
                    0), false);
            CameraSettings.lastFilterAlpha.setWithoutSave(-1);
            filterInitPending = true;
        }
        // Registers the four settings that onOptionChanged dispatches on.
        registerObserver(CameraSettings.defaultLayoutSetting);
        registerObserver(CameraSettings.importBeautySmooth);
        registerObserver(CameraSettings.importSkinTune);
        registerObserver(CameraSettings.meihuaFilter);
    }

    /**
     * 上报拍照时间,并处理预览图片
     */
    private void reportCaptureTime() {
        // Durations above 2000 ms report "大于2秒"; shorter ones are cut to tens of milliseconds,
        // e.g. 537 ms gives key 53 and "530毫秒", while 9 ms gives key 0 and "<10毫秒". A non-positive
        // duration reports nothing.
        try {
            if (processController != null) {
                long delay = DurationTracker.stop("camera_capture_time");
                if (delay > 0) {
                    HashMap<String, String> args = new HashMap<>();
                    if (delay > 2000) {
                        args.put("时长", "大于2秒");
                    } else {
                        int key = (int) (delay * 0.1f);
                        if (key > 0) {
                            StringBuilder builder = new StringBuilder(10);
                            final Formatter formatter = new Formatter(builder, Locale.US);
                            args.put("时长", formatter.format("%d0毫秒", key).toString());
                        } else {
                            args.put("时长", "<10毫秒");
                        }
                    }
                    args.put("拍照方案", PictureData.getInstance().originalFromCapture.value ? "拍照" : "截屏");
                    EventReporter.onEvent("camera_capture_time", args, EventType.AUTO);

                    // The debug toast appears only when debug toasts are enabled and no galtaRen
                    // sticker is applied.
                    if (AppConfig.isDebugToastEnabled()) {
                        if (PictureData.getInstance().galtaRenApplied.value == null) {
                            boolean screenshotProject = ModelAdaptStrategy.takePicByCaptureOneFrame();
                            String text = screenshotProject ? "截屏方案, " : "拍照方案, ";
                            StringBuilder builder = new StringBuilder(text);
                            final Formatter formatter = new Formatter(builder, Locale.US);
                            text = formatter.format("拍照跳转耗时: %d毫秒", delay).toString();
                            ToastUtil.showLongToast(text);
                        }
                    }
                }
                // The timer is reset even when nothing was reported so a later capture starts
                // fresh.
                DurationTracker.reset("camera_capture_time");

                // The preview controller and, when present, the logo controller both start from
                // the unprocessed preview bitmap.
                processController.setOriginalPreview(PictureData.getInstance().previewBitmap.value);
                if (logoController != null) {
                    logoController.setPreviewBitmap(PictureData.getInstance().previewBitmap.value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishWithDataLost();
        }
    }

    /**
     * Runs on a background thread, so it re-checks the controller that onDestroy may have cleared.
     */
    private void applyStickerAsync(CameraSticker material) {
        if (processController != null) {
            processController.setMaterial(material);
        }
    }

    /**
     * 重要的就是:这个有个锁
     */
    private void waitFirstProcessThenRun(Runnable afterDone) {
        // Runs on a background thread. A fresh latch is published in the field so
        // onPostProcessReady can release it, and the wait gives up after 15 seconds. The runnable
        // then runs on this same thread, unless the activity's context is gone.
        PugLog.log("ActivityPicturePostProcess", "blockUserInteraction wait firstProcess complete lock");
        CountDownLatch latch = firstProcessLatch = new CountDownLatch(1);
        try {
            latch.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag after an interrupted wait; the code still continues to
            // the context check.
            Thread.currentThread().interrupt();
        }
        PugLog.log("ActivityPicturePostProcess", "blockUserInteraction wait lock passed");
        if (getSecureContextForUI() == null) {
            return;
        }
        if (afterDone != null) {
            afterDone.run();
        }
    }

    /**
     * 阻塞交互,在后台等待首次渲染完成后执行
     */
    private void blockInteractionThenRun(Runnable runnable) {
        // Must run on the UI thread since it shows the barrier; runOnUi ensures that before the
        // wait moves to a background thread.
        if (interactionBarrier == null) {
            interactionBarrier = new WaitingBarrier(this);
        }
        interactionBarrier.show();
        BackgroundExecutor.execute(() -> waitFirstProcessThenRun(runnable));
    }

    /**
     * 设置阻塞状态与否
     *
     * @param block 是否阻塞
     */
    private void setInteractionBlocked(boolean block) {
        // true shows the barrier, false dismisses it if it exists; never creates a barrier just to
        // dismiss it.
        if (block) {
            if (interactionBarrier == null) {
                interactionBarrier = new WaitingBarrier(this);
            }
            interactionBarrier.show();
        } else {
            if (interactionBarrier != null) {
                interactionBarrier.dismiss();
            }
        }
    }

    /**
     * 阻塞对应的时间
     *
     * @param delay 阻塞时长(毫秒)
     */
    private void blockInteractionFor(long delay) {
        // Delegates the delayed display of the barrier to WaitingBarrier.showDelayed, passing the
        // delay in milliseconds.
        if (interactionBarrier == null) {
            interactionBarrier = new WaitingBarrier(this);
        }
        interactionBarrier.showDelayed(delay);
    }

    /**
     * 点击空白处时收起后处理面板,不消耗触控事件.
     */
    private boolean onLayoutTouched(View v, MotionEvent e) {
        // performClick keeps click semantics for the touched root; returning false leaves the
        // touch unconsumed so other handlers still see it.
        if(v!=null){
            v.performClick();
        }
        if (filterController != null) {
            if (!filterMenuHidden) {
                filterController.dismissPostProcess();
            }
        }
        return false;
    }

    /**
     * 根据材料应用处理
     *
     * @param material {@link CameraSticker}
     */
    private void applySticker(CameraSticker material) {
        // No null check: reached only from initControllers just after the preview controller is
        // created.
        processController.setMaterial(material);
    }

    /**
     * Fired by the 15 second timeout from initControllers; releases any reservation and then
     * dismisses the barrier in case it was only shown.
     */
    private void onBarrierTimeout() {
        toggleInteractionBarrier(false);
        if (interactionBarrier != null) {
            interactionBarrier.dismiss();
        }
    }

    /**
     * Handles the first successful load event: an unusable preview bitmap ends the page, otherwise
     * the preview is handed over via reportCaptureTime.
     */
    private void showOriginalOnInit() {
        if (!BitmapUtils.isAvailable(PictureData.getInstance().previewBitmap.value)) {
            finishWithDataLost();
            return;
        }

        reportCaptureTime();
    }

    /**
     * Runs on the background thread after the first-effect wait, so the logged completion precedes
     * the new material.
     */
    private void applyFirstTimeEffect(MaterialEntity material) {
        logFirstTimeEffectDone();
        processController.setMaterial(material);
    }

    private static void logFirstTimeEffectDone() {
        PugLog.log("PictureData", "finish processing first time effect, do next process...");
    }

    /**
     * The layout-setting level is converted with levelToValue before it becomes the beauty level.
     */
    private void applyNewFilterResult(PrefOption option) {
        if (processController != null) {
            int val = option.getInt();
            processController.setBeautyLevel(SkinCareLevelPref.levelToValue(val));
        }
    }

    /**
     * 后处理事件响应完成
     */
    @Override
    public void onGestureEnd() {
        // A plain tap toggles the menu unless a fling just switched filters or the menu is hidden;
        // the skip flag covers one gesture only.
        if (filterController != null) {
            if (!filterSwitchSkipped && !filterMenuHidden) {
                filterController.toggleMenu();
            }
        }
        filterSwitchSkipped = false;
    }

    @Override
    public void addController(@NonNull AbsUIController controller) {
        if (uiManager != null) {
            uiManager.addController(controller);
        }
    }

    /**
     * Wakes every thread waiting on stateCondition; it must hold stateLock while signalling.
     */
    public void signalFirstProcessDone() {
        stateLock.lock();
        try {
            this.stateCondition.signalAll();
        } finally {
            stateLock.unlock();
        }

    }

    /** The preview was laid out with a new display matrix: the logo overlay follows the new layout. */
    public void applyCommunityItem(matrix.SurfaceMatrixState item) {
        // The state argument is not read; every call forwards the same ratio-change event.
        applyCommunityItem(CameraEvent.AFTER_CHANGE_RATIO);
    }

    public void applyCommunityItem(CameraEvent item) {
        if (logoController != null) {
            logoController.onCameraEvent(item);
        }
    }

    /** The filter tab shows: its new badge has been seen. */
    public void onFilterTabSelected() {
        View badge = findViewById(R.id.filter_has_new);
        if (badge != null) {
            badge.setVisibility(View.GONE);
        }
    }

    /**
     * Counterpart of onFilterTabSelected; the badge view may be absent, hence the null check.
     */
    public void showFilterNewBadge() {
        View badge = findViewById(R.id.filter_has_new);
        if (badge != null) {
            badge.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setUiDelay(long uiDelay) {
        // Callable from any thread; the delayed barrier is always set up on the UI thread.
        PugLog.log("ActivityPicturePostProcess", "blockUserInteractionWithDelay: " + uiDelay);
        runOnUiThread(() -> blockInteractionFor(uiDelay));
    }

    public void dismissCommunityBottom() {
        // Acts only once: clearing the flag re-enables back handling, and the save bar refresh is
        // posted to the main looper.
        if (!communityBottomPending) {
            return;
        }

        communityBottomPending = false;

        //主线程刷新一下
        new Handler(Looper.getMainLooper()).post(this::refreshSaveController);
    }

    /** Shows or hides the page's top buttons (back, save, share) while a panel covers the page. */
    public void setTopBarVisibility(int visibility) {
        for (int id : new int[]{R.id.rl_return, R.id.rl_save, R.id.rl_share}) {
            View view = findViewById(id);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    public void dismissSaveLoading() {
        if (pictureSaveController != null) {
            pictureSaveController.dismissLoading();
        }
    }

    @Override
    public void setUiEnabled(boolean block) {
        // true blocks input by showing the barrier and false dismisses it; the work is moved to
        // the UI thread for callers on other threads.
        PugLog.log("ActivityPicturePostProcess", "blockUserInteraction: block   " + block);
        runOnUiThread(() -> setInteractionBlocked(block));
    }

    /**
     * Any value other than VISIBLE hides the menu as INVISIBLE, e.g. GONE becomes INVISIBLE;
     * without a menu controller the hidden flag is left unchanged.
     */
    public void setFilterMenuVisibility(int visibility) {
        if (filterController != null) {
            if (visibility == View.VISIBLE) {
                filterController.setRightMenuVisibility(View.VISIBLE);
                filterMenuHidden = false;
            } else {
                filterController.setRightMenuVisibility(View.INVISIBLE);
                filterMenuHidden = true;
            }
        }
    }

    /**
     * Images with an aspect ratio above 5 in either direction are refused, e.g. 1080 by 6000 gives
     * 5.56 and only shows a size toast.
     */
    public void showPublishFragment() {
        PugLog.d("ActivityPicturePostProcess", "kmorgan jumpPage showPublishFragment ");
        if (BitmapUtils.isAvailable(PictureData.getInstance().previewBitmap.value)) {
            Bitmap bitmap = PictureData.getInstance().previewBitmap.value;
            if (bitmap.getHeight() * 1.0f / bitmap.getWidth() > 5f
                    || bitmap.getWidth() * 1.0f / bitmap.getHeight() > 5f) {
                ToastUtil.showResToast(R.string.community_publish_picture_size_limit);
                return;
            }
        }

        shareTopicScheme();
        ensureSharedParams();

        // 保存一张图片到草稿箱
        String bmpPath = StoragePaths.getPublishDraftsDir() + "/" + System.currentTimeMillis() + ".jpg";
        MtprogressDialog dialog = new MtprogressDialog(this, false) {
            // Runs on the UI thread with the saved path. A missing come-from extra stops here,
            // album sources open the publish page, and any other value goes to the multi-picture
            // page.
            private void handleResult(String path, String come) {
                savedImagePath = path;
                if (getIntent() != null) {
                    if (getIntent().getStringExtra(comeFromKey) == null) {
                        return;
                    }

                    if (getIntent().getStringExtra(comeFromKey).equals(albumSourceValue)) {
                        openPublishPage(path);
                    } else {//相机的
                        Intent mutilPicIntent = new Intent(ActivityPicturePostProcess.this, ActivityMultiPicturesPostProcess.class);
                        // Trigger option 2 marks the multi-picture page's come-from as 3; every
                        // other trigger marks it 1.
                        if (getCameraConfiguration().getNonNullControl(CameraOptions.trigger) == 2) {
                            mutilPicIntent.putExtra("EXTRA_USER_SELECTED_COME_FROM", 3);
                        } else {
                            mutilPicIntent.putExtra("EXTRA_USER_SELECTED_COME_FROM", 1);
                        }
                        mutilPicIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The forwarded extra is switched to source 2 with the hue lock cleared,
                        // so the next page treats the draft as unlocked.
                        postProcessExtra.imageSource = 2;
                        postProcessExtra.hueEffectLocked = false;
                        mutilPicIntent.putExtra("PostProcessIntentExtra", postProcessExtra);

                        ImageInfo imageInfo = new ImageInfo();
                        imageInfo.setImagePath(savedImagePath);
                        PugLog.i("LocationExifUtils单图到多图", come + savedImagePath);

                        ArrayList<ImageInfo> list = new ArrayList<>();
                        list.add(imageInfo);
                        mutilPicIntent.putParcelableArrayListExtra("extra_user_selected_image_info_list", list);
                        startActivityForResult(mutilPicIntent, 104);
                        finish();
                    }
                }
            }

            // The save callback may arrive off the UI thread; come receives the draft path, which
            // is only logged.
            private void handleResultOnUi(String come, HashMap map, String path) {
                runOnUiThread(() -> handleResult(path, come));
            }

            @Override
            public void runTask() {
                // Saves with the logo only when a logo controller exists and reports it enabled;
                // the dialog is dismissed as soon as the save call returns.
                pictureSaveController.saveCurrentBitmap(bmpPath, logoController != null && logoController.isLogoEnabled(), (map, path) -> handleResultOnUi(bmpPath, map, path));
                this.dismissDialog();
            }
        };
        dialog.show();

    }

    @Override
    public void runOnUi(Runnable runnable) {
        PugLog.log("ActivityPicturePostProcess", "blockUserInteraction with runnable");
        runOnUiThread(() -> blockInteractionThenRun(runnable));
    }

    @Override
    public void onSwipe(boolean next) {
        // Flings switch filters only when isPhotoFromCamera() is true, that is when imageSource is
        // not 1, and only after both controllers exist.
        if (filterController != null && processController != null && isPhotoFromCamera()) {
            BaseMaterialFragment selectorFragment = filterController.getEffectController();
            if (selectorFragment != null) {
                MaterialSelectorBase selector = selectorFragment.getMaterialSelector();
                // Nothing is applied when no adjacent material was selected; the gesture still
                // marks the fling so the tap toggle is skipped.
                boolean switched = selector.selectAdjacentMaterial(next);
                MaterialEntity material = selectorFragment.getMaterialSelector().getSelectedMaterial();
                if (material != null && switched) {
                    if (material instanceof CameraSticker) {
                        CameraSticker sticker = (CameraSticker) material;
                        long subCategoryId = selector.getSelectedSubCategoryId();
                        long materialId = selector.getSelectedMaterialId();
                        long categoryId = Category.getCategoryBySubCategory(subCategoryId).getCategoryId();
                        PrefOption<AddressableMaterial> filterOption = CameraSettings.meihuaFilter;
                        AddressableMaterial addressableMaterial = new AddressableMaterial(categoryId, subCategoryId, materialId,
                                sticker.isMultipleARPackage() ? sticker.getInnerARIndex() : 0);
                        // The stored address keeps the inner AR index only for multi-package
                        // stickers and uses 0 otherwise.
                        filterOption.updateValue(addressableMaterial, true, !sticker.isMultipleARPackage());
                        if (filterController != null) {
                            sticker.updateInnerARIndex(true);
                            filterController.applyStickerFilter(sticker);
                            // Camera photos remember each material's default sub-filter alpha the
                            // first time it is reached, keyed by material id.
                            FilterAlphaStore.currentKey = materialId;
                            if (!isFromAlbum && FilterAlphaStore.alphaMap.get(FilterAlphaStore.currentKey) == null) {
                                FilterAlphaStore.alphaMap.put(FilterAlphaStore.currentKey, sticker.getSubFilterAlpha());
                            }
                            // Labels follow the same scheme as the initial report, e.g. material
                            // 42 at inner index 1 with thumbnails gives "42.2", and material
                            // 2007601000L gives "原图".
                            int size = sticker.getSubStickerThumbnail().size();
                            String originalLabel = "原图";
                            if (size > 0) {
                                EventReporter.onEvent("camera_filterswitchclicaft", "滤镜",
                                        sticker.getMaterialId() != 2007601000L
                                                ? sticker.getMaterialId() + "." + (sticker.getInnerARIndex() + 1)
                                                : "原图");
                                EventReporter.onEvent("camera_filterclickaft", "滤镜",
                                        sticker.getMaterialId() != 2007601000L
                                                ? sticker.getMaterialId() + "." + (sticker.getInnerARIndex() + 1)
                                                : originalLabel);
                            } else {
                                EventReporter.onEvent("camera_filterswitchclicaft", "滤镜",
                                        sticker.getMaterialId() != 2007601000L
                                                ? String.valueOf(sticker.getMaterialId())
                                                : "原图");
                                EventReporter.onEvent("camera_filterclickaft", "滤镜",
                                        sticker.getMaterialId() != 2007601000L
                                                ? String.valueOf(sticker.getMaterialId())
                                                : originalLabel);
                            }
                        }
                    }
                    // If the first effect is still rendering, the new material waits behind the
                    // barrier; otherwise it goes straight to the preview.
                    if (processController.isPostProcessPending()) {
                        PugLog.log("PictureData", "processing first Time effect...show loading");
                        runOnUi(() -> applyFirstTimeEffect(material));
                    } else {
                        processController.setMaterial(material);
                    }
                }
                filterSwitchSkipped = true;
            }
        }
    }

    @Override
    public void redirectIfAllowed(@NonNull RedirectInfo redirectInfo) {
        // Redirects to sub categories that need a login are dropped here.
        if (MaterialDataControl.needLogin(redirectInfo.subCategoryId)) {
            return;
        }
        super.redirectIfAllowed(redirectInfo);
    }

    public PicturePostProcessController getFilterController() {
        return filterController;
    }

    @Override
    public void onLongPressStart() {
        // Hides the face overlay during a long press; onTouchRelease shows it again.
        if (processController != null) {
            if (processController.isFaceVisible()) {
                processController.setFaceVisible(false);
            }
        }
    }

    public PhotoInfoBean getCurrentPhotoInfo() {
        if (filterController != null) {
            return filterController.collectPhotoInfo();
        }
        return null;
    }

    @Nullable
    public PictureSaveController getPictureSaveController() {
        return pictureSaveController;
    }

    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }

    public void resumeFilterController() {
        if (filterController != null) {
            filterController.hideShareFragment();
        }
    }

    @Override
    public void onOptionChanged(PrefOption option) {
        if (option == CameraSettings.defaultLayoutSetting
                || option == CameraSettings.importBeautySmooth
                || option == CameraSettings.importSkinTune) {
            if (processController != null) {
                if (option == CameraSettings.defaultLayoutSetting) {
                    BackgroundExecutor.execute(() -> applyNewFilterResult(option));
                } else if (option == CameraSettings.importBeautySmooth) {
                    BackgroundExecutor.execute(() -> applySelectedFilter(option));
                } else {
                    BackgroundExecutor.execute(() -> applyRemovedFilter(option));
                }
            }
        } else if (option == CameraSettings.meihuaFilter && filterInitPending) {
            filterInitPending = false;
        }
    }

    public boolean isPhotoFromCamera() {
        // A missing extra counts as not from camera; otherwise every source except 1 is treated as
        // camera.
        if (postProcessExtra == null) {
            return false;
        }
        return postProcessExtra.imageSource != 1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ShareHelper sees every result first, then the base class, then the request-code cases
        // below.
        ShareHelper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 17:
                // Request 17 forwards the returned extras with result code 101, or 101 without
                // data, removes the crop-temp file and finishes.
                Intent intent = new Intent();
                if (data != null) {
                    Bundle extra = data.getExtras();
                    if (extra != null) {
                        intent.putExtras(extra);
                        setResult(101, intent);
                    } else {
                        setResult(101, null);
                    }
                } else {
                    setResult(101, null);
                }

                File file = new File(this.getFileStreamPath("crop-temp") + "");
                boolean isDelete = file.delete();
                // A failed delete is only logged; the page still finishes.
                if (!isDelete) {
                    PugLog.d("ActivityPicturePostProcess", "file delete unsuccessfully");
                }
                this.finish();
                break;
            case 1:
                // Request 1 with RESULT_OK sends the app to its home action inside this package,
                // clearing the stack above it, and finishes this page.
                if (resultCode == RESULT_OK) {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.renvozo.intent.action.GO_HOME");
                    intent1.setPackage(BaseApplication.getApplication().getPackageName());
                    intent1.putExtra("KEY_STATISTIC_ENTER_REAL_PAGE_VALUE", "5");
                    intent1.putExtra("GO_HOME_EXTRA_KEY_REDIRECT_HOT", 1);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent1);
                    finish();
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    Poi poi = null;
                    String addressText = null;
                    if (data != null) {
                        poi = data.getParcelableExtra("extra_selected_poi");
                        addressText = data.getStringExtra("extra_address_display_name");
                    }
                    // Request 2 posts the picked place on the EventBus even when the result
                    // carried no data, in which case both fields are null.
                    PoiEvent event = new PoiEvent(poi, addressText);
                    EventBus.getDefault().post(event);
                }
                break;
            case 376:
                if (resultCode == RESULT_OK) {
                    // Request 376 hands the chosen sub category and material ids to the advanced
                    // filter selector fragment.
                    long subCategoryId = data.getLongExtra("extra_function_sub_category_id", 0);
                    long[] materialIds = data.getLongArrayExtra("extra_function_material_ids");
                    if (filterController != null) {
                        AdvancedFilterSelectorFragment advancedSelectorFragment = (AdvancedFilterSelectorFragment) filterController.getEffectController();
                        if (advancedSelectorFragment != null) {
                            advancedSelectorFragment.canHandleMaterials(subCategoryId, materialIds);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
            overlayView.setVisibility(View.INVISIBLE);
            return;
        }
        if (communityBottomPending) {
            return;
        }
        if (filterController != null && filterController.isEffectFragmentReady()) {
            return;
        }
        if (filterMenuHidden) {
            return;
        }
        if (filterController != null && filterController.dismissPostProcess()) {
            return;
        }

        if (interactionBarrier != null && interactionBarrier.isAdded()) {
            return;
        }

        if (cameraConfig.isFeatureOn(CameraFeature.PHOTO_FOR_EXTERNAL_PURPOSE)) {
            // External-purpose launches report a cancel to their caller.
            setResult(RESULT_CANCELED, null);
        }

        EventReporter.onEvent("camera_confirmbackclick", "分类", "单图");
        reportPhotoDiscard();
        NativeBitmapPipeline.getPreview().recycleAll();
        NativeBitmapPipeline.getOriginal().recycleAll();

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // 屏蔽恶意点击
        if (shouldBlockClick(id)) {
            return;
        }

        if (pictureSaveController == null || pictureSaveController.isProcessing()) {
            return;
        }

        if (id == R.id.btn_discard || id == R.id.btn_cancel_temp) {
            if (cameraConfig.isFeatureOn(CameraFeature.PHOTO_FOR_EXTERNAL_PURPOSE)) {
                setResult(RESULT_CANCELED, null);
            }
            EventReporter.onEvent("camera_confirmbackclick", "分类", "单图");
            reportPhotoDiscard();
            NativeBitmapPipeline.getPreview().recycleAll();
            NativeBitmapPipeline.getOriginal().recycleAll();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved state is restored before the extra is read, so a recreated page keeps its album
        // flag instead of recomputing it.
        super.onCreate(savedInstanceState);

        ShareHelper.onWeiboSsoResult(this, getIntent());
        EventBus.getDefault().register(this);

        if (savedInstanceState != null) {
            isFromAlbum = savedInstanceState.getBoolean("KEY_IMAGE_SOURCE_IS_FROM_ALBUM");
            NativeBitmapPipeline.restoreInstanceState(savedInstanceState);
            PictureData.restore(savedInstanceState);
        }

        // getPostProcessExtra itself falls back to the default extra, so the cast receives a
        // default rather than a missing extra.
        postProcessExtra = (PostProcessIntentExtra) (getPostProcessExtra() != null
                ? getPostProcessExtra() : PostProcessIntentExtra.getDefault());
        if (savedInstanceState == null) {
            isFromAlbum = postProcessExtra.imageSource == 1;
        }
        // Publish type 6 is used for album photos and 5 for camera photos.
        PublishStore.INSTANCE.setPublishType(isFromAlbum ? 6 : 5);

        cameraConfig = getCameraConfiguration();
        showLoadingOnEffect = isFromAlbum || postProcessExtra.imageSource != 3;
        setContentView(R.layout.meitu_camera__activity_picture_post_process);
        initMaterialCategories(isFromAlbum);
        // A valid trigger mode defers the bottom bar and hides it; this must happen before
        // initViews and initControllers, which both read the flag.
        if (CameraOption.TriggerOption.isValidMode(cameraConfig.getNonNullControl(CameraOptions.trigger))) {
            communityBottomPending = true;
            View bottomView = findViewById(R.id.layout_bottom_menu);
            if (bottomView != null) {
                bottomView.setVisibility(View.INVISIBLE);
            }
        }
        // Views are wired before controllers because the controllers look up and wrap those views.
        enableImmersiveMode();
        disableFacePreviewCache();
        initViews();
        initControllers(savedInstanceState);
        initFilterNameView();
        applyFilterAlphaFromUser();
        ensureSharedParams();

        findViewById(R.id.ll_right_menu).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // The logo temp bitmap and the shared PictureData are cleared first, so later steps can no
        // longer rely on them.
        LogoHelper.tempBitmap = null;
        PictureData.clear();
        super.onDestroy();
        // When finishing, the latch reference is dropped, so a later onPostProcessReady has
        // nothing to count down.
        if (isFinishing() && firstProcessLatch != null) {
            firstProcessLatch = null;
        }
        if (filterInitPending) {
            filterInitPending = false;
            CameraSettings.meihuaFilter.commit(false);
            CameraSettings.lastFilterAlpha.commit(false);
        }

        EventBus.getDefault().unregister(this);

        // Controllers are destroyed and cleared so that background tasks still queued see null and
        // skip their work.
        if (processController != null) {
            processController.destroy();
            processController = null;
        }

        if (tipController != null) {
            tipController.destroy();
            tipController = null;
        }

        if (filterController != null) {
            filterController.destroy();
            filterController = null;
        }

        if (pictureSaveController != null) {
            pictureSaveController.destroy();
            pictureSaveController = null;
        }

        ImageCache.getInstance().reset();

        // Drops every pending message and callback, including the 15 second barrier timeout.
        uiHandler.removeCallbacksAndMessages(null);
        if (logoController != null) {
            logoController.releasePreview();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CountHolder holder) {
        if (holder != null) {//返回到首页了。
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first pops the filter help fragment when it is shown; otherwise normal handling
        // applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Fragment skinFragment = getSupportFragmentManager().findFragmentById(R.id.fl_filter_help);
            if (skinFragment != null) {
                getSupportFragmentManager().popBackStack();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            if (cameraConfig.isFeatureOn(CameraFeature.PUBLISH_PHOTO_TO_COMMUNITY)) {
                if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
                    return super.onKeyDown(keyCode, event);
                }
                // With community publishing on, volume keys need two presses within 2000 ms, e.g.
                // presses at 0 and 1500 ms finish the page, while a press at 2500 ms only shows
                // the tip again.
                if (System.currentTimeMillis() - lastBackPressTime > CAMERA_KEY_LONG_PRESS_THRESHOLD) {
                    if (tipController != null) {
                        tipController.show(R.string.meitu_camera__tips_click_again_to_return_preview);
                    }
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    if (cameraConfig.isFeatureOn(CameraFeature.PHOTO_FOR_EXTERNAL_PURPOSE)) {
                        setResult(RESULT_CANCELED, null);
                    }
                    reportPhotoDiscard();
                    NativeBitmapPipeline.getPreview().recycleAll();
                    NativeBitmapPipeline.getOriginal().recycleAll();
                    finish();
                }
                // The volume key is consumed either way, so the system volume does not change.
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Sign-in results delivered to an existing instance go through the same helper as in
        // onCreate.
        ShareHelper.onWeiboSsoResult(this, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (processController != null) {
            // The GL surface is released on every pause, told whether the page is finishing.
            processController.releaseGlSurface(isFinishing());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String fragmentTag = savedInstanceState.getString("key_current_showing_fragment_tag");
        if (!TextUtils.isEmpty(fragmentTag)) {
            filterController.toggleFragment(fragmentTag);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (filterController != null) {
            outState.putString("key_current_showing_fragment_tag",
                    filterController.getVisibleFragmentTag());
        }
        outState.putBoolean("KEY_IMAGE_SOURCE_IS_FROM_ALBUM", isFromAlbum);
        NativeBitmapPipeline.saveInstanceState(outState);
        PictureData.save(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && firstWindowFocus) {
            firstWindowFocus = false;
            if (filterController != null) {
                filterController.showCommunityPublishTip();
            }
        }
    }

    @Override
    public void onPostProcessStep(int what) {
        if (tipController != null) {
            tipController.show(what);
        }
    }

    @Nullable
    @Override
    public AbsUIController findControllerByTag(@NonNull String tag) {
        if (uiManager != null) {
            return uiManager.findControllerByTag(tag);
        }
        return null;
    }

    @Nullable
    @Override
    public BaseFaceFragment getCaptureController() {
        if (filterController != null) {
            return filterController.getEffectController();
        }
        return null;
    }

    @Override
    public BaseIntentExtra getPostProcessExtra() {
        Intent intent = getIntent();
        Parcelable result = intent.getParcelableExtra("PostProcessIntentExtra");
        if (result instanceof PostProcessIntentExtra) {
            return (BaseIntentExtra) result;
        }

        return PostProcessIntentExtra.getDefault();
    }

    @Override
    public PicturePreviewController getPostProcessController() {
        return processController;
    }

    @Override
    public void onPostProcessReady() {
        PugLog.log("ActivityPicturePostProcess", "onFirstProcessRenderComplete mFirstProcessCompleteLock   " + firstProcessLatch);
        CountDownLatch latch = firstProcessLatch;
        if (latch != null) {
            latch.countDown();
        }
    }

    @Override
    public void onTouchRelease() {
        if (showLoadingOnEffect) {//还要显示loading
            if (processController != null) {
                if (processController.isPostProcessPending()) {
                    PugLog.log("PictureData", "processing first Time effect...show loading");
                    runOnUi(() -> {
                        logFirstTimeEffectDone();
                        runOnUiThread(() -> {
                            if (processController != null) {
                                processController.setFaceVisible(true);
                            }
                        });
                    });
                } else {
                    processController.setFaceVisible(true);
                }
            }
        }
    }

    @Override
    public boolean shouldShowSave() {
        if (PictureData.getInstance().oriDimension != null) {
            if (!isFromAlbum) {
                return false;
            }
            if (PictureData.getInstance().oriDimension[0] > PictureData.getInstance().oriDimension[1]) {//横屏
                return true;
            } else {
                return false;
            }
        } else {
            return PictureData.getInstance().exifOrientation.value == 90
                    || PictureData.getInstance().exifOrientation.value == 270;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CountFlagState event) {
        PugLog.log("PictureData", "onEventMainThread: LoadBitmapEvent");
        if (event == null) {
            return;
        }

        if (event.getFlag()) {
            PugLog.log("PictureData", "load bitmap success");
            if (event.getCount() == 1) {
                PugLog.log("PictureData", "show original bitmap on init");
                runOnUiThread(this::showOriginalOnInit);
            } else {
                if (!postProcessExtra.hueEffectLocked && PictureData.getInstance().effectEnabled.value) {
                    PugLog.log("PictureData", "show processed bitmap");
                    if (filterController != null) {
                        if (processController != null) {
                            applyFilterOnInit();
                        }
                        //结束限制
                        toggleInteractionBarrier(false);
                    }
                }
            }
        } else {
            PugLog.log("PictureData", "load bitmap fail");
            toggleInteractionBarrier(false);
            setUiEnabled(false);
            // After a failed load, album photos only get a toast, while camera photos end the page
            // as data lost.
            if (isFromAlbum) {
                ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.load_pic_failed_restart_app));
            } else {
                runOnUiThread(this::finishWithDataLost);
            }
        }
    }

    @Override
    public void onDownEvent() {
        // do nothing.
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }

    @Override
    public void removeController(AbsUIController controller) {
        if (uiManager != null) {
            uiManager.removeController(controller);
        }
    }

    /**
     * Static handler that holds the activity through WeakActivityHandler and receives it as an
     * argument, so it keeps no implicit outer reference.
     */
    private static class ProcessMessageHandler extends WeakActivityHandler<ActivityPicturePostProcess> {

        ProcessMessageHandler(ActivityPicturePostProcess activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ActivityPicturePostProcess activity, Message msg) {
            if (msg.what == PicturePreviewController.filterFailedWhat) {
                activity.finishWithDataLost();
            } else if (msg.what == PicturePreviewController.previewUpdatedWhat) {
                if (activity.cameraConfig.isFeatureOn(CameraFeature.CLOUD_FILTER_PURPOSE)) {
                    if (!NetworkUtils.isAvailable(BaseApplication.getApplication())) {
                        ToastUtil.showResToast(com.renvozo.framework.R.string.feedback_error_network);
                        return;
                    }
                    if (3100 != ZaldeMexConfig.CategoryState.categoryId) {
                        MTFaceData faceData = PictureData.getInstance().faceData.value;
                        if (faceData == null || faceData.getFaceCounts() < 1) {
                            activity.toastOnUIThread(activity.getString(com.renvozo.framework.R.string.no_face));
                        } else if (faceData.getFaceCounts() > 1 && TextUtils.isEmpty(ZaldeMexConfig.MultiFaceInfo.name)) {
                            activity.toastOnUIThread(activity.getString(com.renvozo.framework.R.string.only_one_face));
                        }
                    }
                }

                PugLog.log("ActivityPicturePostProcess", "MSG_FILTER_PREVIEW_PROCESS_SUCCESS.");
                activity.dismissSaveLoading();//show preview here
            } else if (msg.what == 118) {
                NativeBitmapPipeline.getPreview().recycleAll();
                NativeBitmapPipeline.getOriginal().recycleAll();
                Intent intent = new Intent();
                intent.putExtra("key_take_photo_in_album_result_path",
                        activity.getExternalCacheDir() + "/mtxx_album_take_photo_temp.jpg");
                activity.setResult(RESULT_OK, intent);
                activity.finish();
            } else if (msg.what == 116) {
                if (msg.obj instanceof MtprogressDialog) {
                    ((MtprogressDialog) msg.obj).dismissDialog();
                }
                Bundle data = msg.getData();
                if (data != null) {
                    if (data.getBoolean("msg_extra_finish_activity_after_process", false)) {
                        if (activity.postProcessExtra != null && activity.postProcessExtra.imageSource == 1) {
                            CameraFlags event = new CameraFlags();
                            event.flagTwo = true;
                            EventBus.getDefault().post(event);
                        }
                        NativeBitmapPipeline.getPreview().recycleAll();
                        NativeBitmapPipeline.getOriginal().recycleAll();
                        activity.finish();
                    } else {
                        activity.dismissSaveLoading();
                    }
                } else {
                    NativeBitmapPipeline.getPreview().recycleAll();
                    NativeBitmapPipeline.getOriginal().recycleAll();
                }

            } else if (msg.what == 119) {
                // Message 119 opens the share fragment with the saved result path when both
                // controllers exist, then always hides the save loading.
                if (activity.filterController != null) {
                    if (activity.pictureSaveController != null) {
                        activity.filterController.showShareFragment(activity.pictureSaveController.getResultPath());
                    }
                }
                activity.dismissSaveLoading();
            } else if (msg.what == BaseMaterialFragment.UI_MESSAGE_WHAT) {
                // A positive arg1 shows the online-missing text, otherwise the inline-missing one.
                if (activity.tipController != null) {
                    activity.tipController.show(msg.arg1 > 0 ? R.string.material_online_missed : R.string.material_inline_missed);
                }
            }
        }
    }
}
