/*
 * Runs the collage editor for a chosen set of photos and videos. It reads the media list from the
 * launch intent or saved state and waits for storage permission. It then builds a
 * PuzzlePreviewController for the canvas and a PuzzleFragmentsController for the material
 * selectors, and loads the sources into an image warehouse on a background thread. Selector
 * callbacks swap the previewed layout, record patchedWorldEntity and backgroundEntity, and resize
 * the music range. Saving branches on isVideoMode: video goes through a confirm screen that
 * returns with request 256, while still images are re-rendered only when the DigestTracker
 * snapshots report a change. Replace, crop and background picks come back through onActivityResult
 * by request code.
 */
package com.renvozo.puzzle;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.album2.ui.AlbumActivity;
import com.renvozo.album2.util.MediaUtil;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.analyticswrapper.PageStatisticsObserver;
import com.renvozo.app.meitucamera.BaseActivity;
import com.renvozo.bean.ImageStatus;
import com.renvozo.bean.VideoNotClickBean;
import com.renvozo.image_process.ExifHelper;
import com.renvozo.image_process.FailureRecorder;
import com.renvozo.image_process.ImageProcessCallback;
import com.renvozo.image_process.PipelineCallback;
import com.renvozo.image_process.ProcessItem;
import com.renvozo.image_process.VideoPuzzleModel;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.context.SimplePermissionResultAdapter;
import com.renvozo.library.uxkit.util.codingUtil.DigestTracker;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.library.uxkit.widget.DotRadioButton;
import com.renvozo.meitupic.framework.pushagent.helper.PopIconBanner;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.TopicEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.NewPuzzleBackgroundEntity;
import com.renvozo.meitupic.meltenor.core.entities.NewPuzzleFreeEntity;
import com.renvozo.meitupic.meltenor.core.entities.NewPuzzleJointEntity;
import com.renvozo.meitupic.meltenor.core.entities.NewPuzzlePosterEntity;
import com.renvozo.meitupic.meltenor.core.entities.NewPuzzleTemplateEntity;
import com.renvozo.meitupic.meltenor.core.entities.PatchedWorldEntity;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.ImagePatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PatchView;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PatchedWorld;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PatchedWorldListener;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PatchedWorldView;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PosterPhotoPatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.TextPatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.VisualPatch;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.ViewStateCache;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.music.MusicDownloader;
import com.renvozo.music.MusicItemEntity;
import com.renvozo.music.MusicSelectFragment;
import com.renvozo.pug.core.PugLog;
import com.renvozo.pushagent.bean.PopIcon;
import com.renvozo.puzzle.core.ImagePipelineWarehouse;
import com.renvozo.puzzle.core.PuzzleFragmentsController;
import com.renvozo.puzzle.core.PuzzleFrame;
import com.renvozo.puzzle.core.PuzzlePreviewController;
import com.renvozo.puzzle.entity.PuzzleConfigGroup;
import com.renvozo.puzzle.entity.VideoDurationEntity;
import com.renvozo.util.AudioFocusHelper;
import com.renvozo.util.LanguageUtils;
import com.renvozo.util.ListUtils;
import com.mt.mtxx.mtxx.share.MeipaiInstallDialog;
import com.mt.mtxx.mtxx.share.MeipaiShareHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.utils.VipChecker;
import media.selection.SelectedImageStore;
import analytics.AnalyticsUtil;
import app.async.BackgroundExecutor;
import app.bridge.ModuleBridge;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import camera.effect.CameraPrefs;
import app.util3.AppTools;
import display.DensityUtils;
import app.weather.WeatherEvent;
import app.bitmap.BitmapUtil;
import app.ui.handler.WeakActivityHandler;
import ui.BitmapUtils;
import app.location.LocationProvider;
import app.material.MaterialDataControl;
import app.media.MediaScanner;
import notch.ActivityCallbacks;
import constants.FileConstants;
import puzzle.util.PuzzleEntities;
import puzzle.util.TipsPopup;
import report2.EditDetailReporter;
import app.state.SharedBitmap;
import app.stats.StatItem;
import am.StickerEditListener;
import storage.FileUtils;
import storage.StorageUtil;
import util.UriPathResolver;
import toast.ToastUtil;
import app.xml.WeatherFormatter;

import org.greenrobot.eventbus.ThreadMode;

public class ActivityPuzzle extends BaseActivity implements CentralController, ImageProcessCallback, PatchedWorldListener, PuzzleFragmentsController.PuzzleFragmentCallback, TextPatch.TextPatchPredicate, View.OnClickListener, PatchedWorldView.OnCheckedChangeListener, StickerEditListener, ActivityCallbacks {
    /**
     * Output folder used only on the fromXiaomiAlbum save path; saveAndShare creates it on demand
     * and writes IMG_yyyyMMdd_HHmmss.jpg files into it.
     */
    public static final String creativeDirectory = StorageUtil.getStorageRoot() + "/DCIM/Creative/";
    // 拼图默认使用的 Tab
    private static final int defaultTabId = R.id.rb_puzzle_template;
    /**
     * Install prompt built lazily on the first handleMeipaiScheme call when the share target is
     * not installed, then reused for later calls.
     */
    private MeipaiInstallDialog shareDialog;
    /**
     * 相框颜色等变化监测
     */
    private DigestTracker imageHueHelper;
    /**
     * 图片内容缓存变化监测
     */
    private DigestTracker contentHelper;
    /**
     * UI 帮助类
     */
    private PuzzlePreviewController previewController;
    /**
     * Created in initPreview, which runs only after storage permission is granted, so code
     * reachable earlier has to check it for null.
     */
    private PuzzleFragmentsController uiHelper;
    /**
     * 最多加入照片
     */
    private int maxPhotoCount;
    /**
     * 已经加入照片的数量
     */
    private int photoCount;
    /**
     * 图片仓库是否已初始化完成
     */
    private volatile boolean warehouseInitialized;
    /**
     * Tab group whose check state follows onRedirectCategory; the three radio fields below carry
     * the small new-content dots set in onPanelToggled.
     */
    private RadioGroup bottomMenu;
    private DotRadioButton posterRadio;
    private DotRadioButton freeRadio;
    private DotRadioButton jointRadio;
    /**
     * Current media list in slot order; type 1 marks a video. handleReplaceResult overwrites
     * entries in place and writes the list back into the launch intent, and onSaveInstanceState
     * stores it for restore.
     */
    private ArrayList<ImageInfo> imageInfos;
    /**
     * One PuzzleConfigGroup per source item, index-aligned with imageInfos; a slot's group is
     * cleared on replace, and reportEditStatistics appends all groups to the edit-report events.
     */
    private List<PuzzleConfigGroup> puzzleItems;
    /**
     * Kept from onCreate because startPuzzle runs later, inside the permission callback, and
     * initData must still tell a fresh launch from a restore.
     */
    private Bundle savedState;
    /**
     * Layout most recently applied by a selector callback; its subclass decides getPuzzleMode, and
     * in free mode it is set together with backgroundEntity.
     */
    private PatchedWorldEntity patchedWorldEntity;
    /**
     * Free-mode background, set only by onBackgroundApplied and reset to null when a template,
     * poster or joint layout is applied.
     */
    private NewPuzzleBackgroundEntity backgroundEntity;
    private TextView previewText;
    private TextView musicText;
    private MusicSelectFragment musicFragment;
    /**
     * Filled from the video confirm screen's result (request 256) and forwarded to the share page
     * by goToResult together with coverPath.
     */
    private String savedVideoPath;
    private String coverPath;
    /**
     * First entry of materialIds captured in startPuzzle; while loading, onCategoryChecked only
     * defers a fragment whose category matches it, and onInitFinishedUi resets it to 0.
     */
    private long pendingMaterialId;
    private boolean fromXiaomiAlbum;
    /**
     * Set by a successful download or onMusicApplied, cleared on download error and by
     * resetMusicIfNeeded; saveVideoPuzzle copies its path, start time and duration into the video
     * model.
     */
    private MusicItemEntity selectedMusic;
    /**
     * Selector whose material is applied in onInitFinishedUi once the warehouse is ready; set by
     * onCategoryChecked while loading and by onRedirectCategory.
     */
    private BaseMaterialFragment selectedFragment;
    /**
     * Last id passed to onPatchCheckedChanged, with -1 for no selection; putVideoNotClickBean
     * reads it to tell whether the slot being replaced already holds a video.
     */
    private int selectedPatchIndex;
    private MeipaiShareHelper shareHelper;
    private int currentTabId = defaultTabId;
    private PuzzleFrame puzzleFrame = PuzzleFrame.NONE;
    /**
     * Holds the activity only weakly through WeakActivityHandler; getUiHandler returns it so the
     * preview controller can post its process and load status messages.
     */
    private final Handler uiHandler = new PuzzleHandler(this);
    /**
     * Crop ranges returned by the crop screen under request 5, one per video in list order;
     * getVideoDurationEntity reads it by index.
     */
    private List<VideoDurationEntity> videoDurations = new ArrayList<>();
    // 音频焦点
    private AudioFocusHelper audioFocus = null;
    /**
     * Package that the saved image or video is opened in on the fromXiaomiAlbum path, via
     * ACTION_VIEW or the review action.
     */
    private final String galleryPackage;
    private final String fileProviderAuthority;
    /**
     * Passed to every loadMusic call from applyMusic, so all material-bundled music downloads
     * report through this single callback.
     */
    private MusicDownloader.DownloadCallback musicListener;

    /**
     * Builds the download callback once per activity instance; its methods reach the enclosing
     * activity's fields, so they run against this screen's musicText and selectedMusic.
     */
    public ActivityPuzzle() {
        galleryPackage = "com.miui.gallery";
        fileProviderAuthority = "com.renvozo.toolcollection.videoeditor.fileProvider";
        musicListener = new MusicDownloader.DownloadCallback() {
            @Override
            public void onDownloadError(boolean byUser) {
                selectedMusic = null;
                updateMusicIcon(false);
            }

            @Override
            public void onDownloadSuccess(MusicItemEntity entity) {
                selectedMusic = entity;
                updateMusicIcon(true);
            }

            @Override
            public void onDownloadStart() {
            }

            @Override
            public void onDownloadProgress(MusicItemEntity entity, int progress) {
            }
        };
    }

    /**
     * Empty handler given to the back-confirm dialog's cancel button, so cancelling only closes
     * the dialog.
     */
    private static void noopDialogClick(DialogInterface dialog, int which) {
    }

    /**
     * Empty dismiss handler for the same dialog.
     */
    private static void noopDialogDismiss(DialogInterface dialog) {
    }

    @Override
    public void runOnUi(Runnable task) {
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    /**
     * Builds the warehouse config on the calling thread and checks that every source file exists
     * before any background work is queued. A null list or any missing file ends the activity
     * through onLoadImageFailed, so no partial warehouse is ever built. setUiEnabled(true) shows
     * the loading indicator here, and onInitFinishedUi hides it after the background load
     * completes.
     */
    private void initWarehouseData() {
        try {
            setUiEnabled(true);
            PugLog.recordLevel1("ActivityPuzzle", "initWarehouseStart: ");
            final long start = System.currentTimeMillis();
            ImagePipelineWarehouse.WarehouseConfig config = new ImagePipelineWarehouse.WarehouseConfig();
            // 读取原始图片进行预览
            int memoryLevel = ImagePipelineWarehouse.getMemoryLevel();
            // Preview edge shrinks as the memory level rises: level 2 gives 640, level 1 gives
            // 720, and any other level gives 1080.
            config.maxPreviewSize = memoryLevel == 2 ? 640 : memoryLevel == 1 ? 720 : 1080;
            config.cacheDir = FileConstants.PUZZLE_CACHE_DIR;
            config.isSingleSource = false;
            config.tempDir = "拼图";
            config.multiThreadLoad = false;
            config.useMemoryCopy = true;

            if (imageInfos == null) {
                onLoadImageFailed();
                return;
            }

            photoCount = imageInfos.size();
            List<ImageInfo> imageInfoList = new ArrayList<>();
            ImageInfo imageInfo;
            // With a single chosen item the same ImageInfo is added nine times, so the warehouse
            // can fill up to nine slots from one source; maxPhotoCount is 9 in this case too.
            // Example: one photo yields a nine-entry list in which every entry points at the same
            // path.
            if (photoCount == 1) {
                for (int i = 0; i < 9; i++) {
                    imageInfo = imageInfos.get(0);
                    if (FileUtils.exists(imageInfo.getImagePath())) {
                        imageInfoList.add(imageInfo);
                    } else {
                        onLoadImageFailed();
                        return;
                    }
                }
            } else {
                // With several items each path is checked in order, and the first missing one
                // aborts the whole load.
                for (int i = 0; i < photoCount; i++) {
                    imageInfo = imageInfos.get(i);
                    if (FileUtils.exists(imageInfo.getImagePath())) {
                        imageInfoList.add(imageInfo);
                    } else {
                        onLoadImageFailed();
                        return;
                    }
                }
            }


            config.imageInfos = imageInfoList;

            // Heavy decoding runs off the main thread; completion flows back through
            // initPreviewWarehouse, onWarehouseReady and onInitFinishedUi on the UI thread.
            BackgroundExecutor.execute(() -> {
                initPreviewWarehouse(config, start);
            });
        } catch (Exception exception) {
            exception.printStackTrace();
            PugLog.recordLevel4("ActivityPuzzle", "initWarehouseData error!");
            onImageState(null);
        }
    }

    /**
     * Runs from the storage-permission callback. The order matters: initData fills imageInfos,
     * photoCount and puzzleItems that initPreview and initWarehouseData read, and initPreview
     * creates previewController, which the warehouse load and initMusicFragment's
     * getTotalVideoDuration both use.
     */
    private void startPuzzle(Bundle savedInstanceState) {
        initData();
        // 找到涉及的view
        findViews();
        // 初始化预览界面控制器
        initPreview();
        // 在后台初始化底层拼图模块
        initWarehouseData();
        // The push icon banner is not shown on the fromXiaomiAlbum entry path.
        if (!fromXiaomiAlbum) {
            initPushIcon();
        }
        initMusicFragment();
        pendingMaterialId = materialIds != null && materialIds.length > 0 ? materialIds[0] : 0L;
    }

    /**
     * 当前素材是否是动态素材
     */
    private boolean isDynamicMaterial() {
        // True when either the layout or the free background carries an isDynamic flag above zero;
        // a null flag counts as static.
        if (patchedWorldEntity != null && patchedWorldEntity.getIsDynamic() != null && patchedWorldEntity.getIsDynamic() > 0) {
            return true;
        }
        return backgroundEntity != null && backgroundEntity.getIsDynamic() != null && backgroundEntity.getIsDynamic() > 0;
    }

    /**
     * Shares the current sources to the target app when it is installed; otherwise shows the
     * lazily built install dialog, whose download button launches with the url query parameter
     * taken from the scheme.
     */
    private void handleMeipaiScheme(final Uri uri) {
        final String url = uri.getQueryParameter("url");
        if (shareHelper == null) {
            shareHelper = new MeipaiShareHelper(this);
        }
        if (!shareHelper.isMeipaiInstalled()) {
            // 展示下载对话框
            if (shareDialog == null) {
                shareDialog = new MeipaiInstallDialog(getSecureContextForUI());
                shareDialog.setListener(new MeipaiInstallDialog.MeipaiDialogListener() {
                    @Override
                    public void onDownloadClick() {
                        PugLog.recordLevel1("ActivityPuzzle", "onOkPressed");
                        MeipaiShareHelper.launchMeipaiWithUrl(getSecureContextForUI(), url);
                    }

                    @Override
                    public void onCloseClick() {
                        PugLog.recordLevel1("ActivityPuzzle", "onDialogDismiss");
                    }
                });
            }
            shareDialog.show();
            return;
        }
        // Only the first photoCount warehouse entries are joined, so in single-source mode the
        // nine copies collapse to one path. Example: paths a and b give the string a,b.
        final List<ImageInfo> preloadImagePath = previewController.getNativeBitmapWarehouse().getWarehouseConfig().imageInfos;
        if (ListUtils.isNotEmpty(preloadImagePath)) {
            StringBuilder appendUrl = null;
            for (int i = 0; i < photoCount; i++) {
                final String path = preloadImagePath.get(i).getImagePath();
                if (appendUrl == null) {
                    appendUrl = new StringBuilder(path);
                } else {
                    appendUrl.append(",").append(path);
                }
            }
            shareHelper.shareImagesToMeipai(appendUrl == null ? null : appendUrl.toString(), null);
        }
    }

    /**
     * Thin UI-thread target for setUiEnabled; true shows the loading indicator.
     */
    private void showLoadingOnUi(boolean loading) {
        setLoadingVisible(loading);
    }

    /**
     * UI-thread target for setUiDelay, forwarding the delay to showLoadingWithDelay.
     */
    private void updateProgressOnUi(long progress) {
        showLoadingWithDelay(progress);
    }

    /**
     * Runs on BackgroundExecutor from previewVideo. It captures the current layout as a
     * VideoPuzzleModel and fills in the content folder, the video paths, the total duration and
     * the selected music with the music fragment's volume. It then opens the confirm screen, whose
     * result returns under request 256, and hides the loading indicator.
     */
    private void saveVideoPuzzle(boolean saveDirect) {
        if (previewController != null) {
            final VideoPuzzleModel model = previewController.saveCurrentPatchedWorld();
            if (model != null) {
                if (previewController.getPatchedWorldEntity() != null) {
                    // In free mode the background's content folder wins; otherwise the layout
                    // entity's folder is used.
                    if (backgroundEntity != null) {
                        model.setContentDir(backgroundEntity.getContentDir());
                    } else {
                        model.setContentDir(patchedWorldEntity.getContentDir());
                    }
                }
                List<String> videoPathList = new ArrayList<>();
                // Only type 1 items are videos; photos are not listed in the model's video paths.
                for (ImageInfo info : imageInfos) {
                    if (info.getType() == 1) {
                        videoPathList.add(info.getImagePath());
                    }
                }
                if (ListUtils.isNotEmpty(videoPathList)) {
                    model.setVideoPathList(videoPathList.toArray(new String[0]));
                }

                // getTotalVideoDuration is the longest clip, not the sum, and is capped at 20000
                // ms.
                long videoDuration = getTotalVideoDuration();
                model.setTotalDuration(videoDuration);
                if (musicFragment != null) {
                    if (selectedMusic != null) {
                        String path = selectedMusic.getDownloadPath();
                        int volume = musicFragment.getColorProgress();
                        model.setMusicPath(path);
                        model.setMusicVolume(volume);
                        model.setMusicStartTime(selectedMusic.getStartTime());
                        model.setMusicDuration(selectedMusic.getVideoDuration());
                    }
                    // The try report is sent only for a preview run, not when saveDirect is set by
                    // the save button.
                    if (!saveDirect) {
                        musicFragment.reportTemplateTry(selectedMusic, false);
                    }
                }
                model.setSaveDirect(saveDirect);
                VideoPuzzleConfirmActivity.start(this, model, fromXiaomiAlbum, selectedMusic);
                setUiEnabled(false);
            }
        }
    }

    /**
     * In single-source mode the warehouse is addressed with Integer.MAX_VALUE instead of the slot,
     * matching the convention onImageReplaced uses for the patch view. The callback continues in
     * onReplaceFinished.
     */
    private void replaceImageInWarehouse(final int targetIndex, final ImageInfo info, final int replaceId) {
        int index = targetIndex;
        if (photoCount == 1) {
            index = Integer.MAX_VALUE;
        }
        previewController.getNativeBitmapWarehouse().replaceImage(index, info, imagePipelineWarehouse -> {
            onReplaceFinished(replaceId, info, imagePipelineWarehouse);
        });
    }

    /**
     * UI-thread end of a replacement. It redraws the affected patch, resets the photo-edit panel
     * and hides the loading indicator shown by handleReplaceResult. It then tells the template
     * selector about the new item and recomputes the music range. Example: only photos and a
     * layout duration of 15000 ms give a music range of 15000 ms.
     */
    private void onImageReplaced(int patchIndex, ImageInfo info) {
        if (previewController != null) {
            previewController.replaceBitmapOnPhotoPatchView(photoCount == 1 ? Integer.MAX_VALUE : patchIndex);
        }
        if (uiHelper != null) {
            uiHelper.resetPhotoEdit();
            final ImagePatch imagePatch = previewController.getPhotoPatchByPatchIndex(patchIndex);
            if (imagePatch != null) {
                // A replaced photo has its filter set to the fixed id 1010201000 while the edit
                // panel is reset.
                imagePatch.setFilterMaterialId(1010201000L);
            }
        }
        if (uiHelper != null) {
            uiHelper.refreshPhotoEdit();
        }
        setUiEnabled(false);
        final TemplateSelectorFragment fragment = (TemplateSelectorFragment) uiHelper.getSelectorByCategory(3001L);
        if (fragment != null) {
            fragment.updateMaterialList(info);
        }
        long maxVideoDuration = getTotalVideoDuration();
        long duration = getEntityDuration();
        if (maxVideoDuration == 0) {
            maxVideoDuration = duration;
        }
        // With no video, getTotalVideoDuration returns 0, so the layout's own duration is used for
        // the music range.
        musicFragment.setDuration(maxVideoDuration);
        if (selectedMusic != null) {
            selectedMusic.setVideoDuration((int) maxVideoDuration);
        }
    }

    /**
     * Moves the warehouse completion onto the UI thread before any view is touched.
     */
    private void onReplaceFinished(final int patchIndex, final ImageInfo info, ImagePipelineWarehouse warehouse) {
        PugLog.recordLevel1("ActivityPuzzle", "replace image finished.");
        runOnUiThread(() -> {
            onImageReplaced(patchIndex, info);
        });
    }

    /**
     * 处理推送 Icon 的跳转
     */
    private boolean handleRedirectIcon(PopIcon data) {
        Uri uri = null;
        if (data != null && !TextUtils.isEmpty(data.scheme)) {
            uri = Uri.parse(data.scheme);
        }
        if (uri != null && "meituxiuxiu://goto_meipai".equals(uri.getQueryParameter("scheme"))) {
            handleMeipaiScheme(uri);
            return true;
        }
        return false;
    }

    /**
     * Finish action of the push banner. It renders the layout to a bitmap and writes it as a JPEG
     * to save-path slot 2. A media scan runs only after a successful write; a null path or an
     * invalid bitmap skips silently.
     */
    private void shareCurrentBitmap() {
        if (previewController != null) {
            final Bitmap bitmap = previewController.saveCurrentPatchedWorldToBitmap();
            if (BitmapUtils.isValidBitmap(bitmap)) {
                final String savePath = ModuleBridge.getSavePath(2);
                boolean result = savePath != null && BitmapUtils.saveBitmap(bitmap, savePath, Bitmap.CompressFormat.JPEG);
                if (result) {
                    MediaScanner.scanFile(savePath, BaseApplication.getApplication());
                }
            }
        }
    }

    /**
     * Marks the warehouse as ready, then applies the selector deferred by onCategoryChecked while
     * loading. It clears pendingMaterialId so later category checks are no longer filtered, logs
     * the load time in ms and hides the loading indicator.
     */
    private void onInitFinishedUi(long start) {
        warehouseInitialized = true;
        if (selectedFragment != null) {
            selectedFragment.applySelectedMaterial();
        }
        pendingMaterialId = 0;
        PugLog.recordLevel1("ActivityPuzzle", "init Duration: " + (System.currentTimeMillis() - start));
        setUiEnabled(false);
    }

    /**
     * Warehouse completion callback; hands control to onInitFinishedUi on the UI thread.
     */
    private void onWarehouseReady(final long start, ImagePipelineWarehouse warehouse) {
        PugLog.recordLevel1("ActivityPuzzle", "init photos finished...");
        runOnUiThread(() -> {
            onInitFinishedUi(start);
        });
    }

    /**
     * Runs on the background thread queued by initWarehouseData.
     */
    private void initPreviewWarehouse(final ImagePipelineWarehouse.WarehouseConfig config, final long start) {
        previewController.initWarehouse(config, imagePipelineWarehouse -> {
            onWarehouseReady(start, imagePipelineWarehouse);
        });
    }

    /**
     * Second stage of a fresh switch into free mode: the background is applied only after the free
     * layout has finished applying on the preview.
     */
    private void applyFreeBackground(NewPuzzleBackgroundEntity materialEntity, boolean isPreview) {
        previewController.applyBackgroundOnPreview(materialEntity, isPreview);
        if (isPreview) {
            uiHelper.notifySelectorShown("FragmentPuzzleFreeSelector");
        }
    }

    /**
     * Checked id -1 means no patch. Deselecting hides the photo-edit panel and, in video mode,
     * shows the edit layout again. Selecting a photo patch loads its filter id and alpha into the
     * panel, then opens or refreshes it, and hides the edit layout in video mode.
     */
    private void onPatchCheckedChanged(int checkedId) {
        if (previewController != null && uiHelper != null) {
            previewController.setSelectedPatchIndex(checkedId);
            this.selectedPatchIndex = checkedId;
            if (checkedId == -1) {
                if (uiHelper.isPhotoEditShowing()) {
                    uiHelper.hidePhotoEdit();
                    if (isVideoMode()) {
                        uiHelper.setEditLayoutVisible(true);
                    }
                }
            } else {
                final ImagePatch imagePatch = previewController.getPhotoPatchByPatchIndex(checkedId);
                if (imagePatch != null) {
                    long filterId = imagePatch.getFilterMaterialId();
                    float alpha = imagePatch.getFilterAlpha();
                    PugLog.recordLevel1("ActivityPuzzle", "onCheckedChanged: filterMaterialId: " + filterId + " ;" +
                            "alphaRatio: " + alpha);
                    uiHelper.setPhotoEditProgress(filterId, alpha);
                    if (!uiHelper.isPhotoEditShowing()) {
                        // 一屏大图不可编辑
                        uiHelper.showPhotoEdit(!(previewController.getPatchedWorldEntity() instanceof NewPuzzleJointEntity));
                    } else {
                        uiHelper.refreshPhotoEdit();
                    }
                    if (uiHelper != null) {
                        uiHelper.refreshPhotoEdit();
                        if (isVideoMode()) {
                            uiHelper.setEditLayoutVisible(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Callback target for onPatchFrameApplied, so the insets are adjusted only after the new
     * layout is on the preview.
     */
    private void applyFrame(PuzzleFrame puzzleFrame) {
        onFrameSelected(puzzleFrame);
    }

    /**
     * Final step of a still-image save, reached after the layout has been re-applied on the
     * originals. On the fromXiaomiAlbum path it writes SharedBitmap.bitmap to creativeDirectory,
     * scans it, copies the EXIF date and GPS from the first source, opens the file in the gallery
     * and finishes with RESULT_OK. A failed write finishes with RESULT_CANCELED. Other entries go
     * to the share page.
     */
    private void saveAndShare(final PatchedWorldEntity entity) {

        reportFilterChoices(entity);
        if (fromXiaomiAlbum) {
            Date date = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            boolean result = files.FileUtils.ensureDirectory(creativeDirectory);
            final String filePath = creativeDirectory + "IMG_" + dateFormat.format(date) + ".jpg";
            // When the folder cannot be created or the shared bitmap is invalid, nothing is saved
            // and the activity stays open.
            if (result && BitmapUtil.isValid(SharedBitmap.bitmap)) {
                result = BitmapUtils.saveBitmap(SharedBitmap.bitmap, filePath, Bitmap.CompressFormat.JPEG);
                if (result) {
                    MediaScanner.scanFileWithCallback(filePath, BaseApplication.getApplication(), new MediaScannerConnection.MediaScannerConnectionClient() {
                        @Override
                        public void onMediaScannerConnected() {
                        }

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // The bitmap is released only once the scan has completed and a
                            // content uri exists.
                            CameraPrefs prefs = CameraPrefs.getInstance();
                            prefs.setSavePathExternal(filePath);
                            SharedBitmap.bitmap = null;
                            if (imageInfos != null && imageInfos.size() != 0) {
                                // 取第一张源图作为 EXIF 的参考
                                ImageInfo firstSrc = imageInfos.get(0);
                                if (firstSrc != null) {
                                    ExifHelper.copyDateAndGpsTags(firstSrc.getImagePath(), filePath);
                                }
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // From API 24 the intent gets the read-uri grant flag; on older
                            // versions it gets FLAG_ACTIVITY_NEW_TASK instead. setFlags replaces
                            // all flags, so only one of them is present. Both branches set
                            // RESULT_OK and finish.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setPackage(galleryPackage);
                                intent.setData(uri);
                                setResult(RESULT_OK);
                                startActivity(intent);
                                finish();
                            } else {
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setPackage(galleryPackage);
                                setResult(RESULT_OK);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        } else {
            // 进入分享页面
            goToResult(entity);
        }
    }

    /**
     * OK button of the back-confirm dialog: returns to the album for a new pick, drops the shared
     * bitmap and releases the preview's video.
     */
    private void onBackConfirmed(DialogInterface dialog, int which) {
        openAlbumForAdd();
        SharedBitmap.bitmap = null;
        if (previewController != null) {
            previewController.recycleVideo();
        }
    }

    /**
     * Runs after a video save returns under request 256. It returns early when the list is empty
     * or no material id can be resolved, which happens in free mode without a background.
     * Otherwise it counts photos, videos, sound-on and loop-on videos and sends a mode-specific
     * event map plus single stat items.
     */
    private void reportSaveStatistics(List<ImageInfo> imageInfos) {
        int type = getPuzzleMode();
        if (type == -1) {
            return;
        }
        if (ListUtils.isEmpty(imageInfos)) {
            return;
        }
        // Free mode reports the background's material id; every other mode reports the layout's.
        String materialId = null;
        if (patchedWorldEntity != null) {
            if (patchedWorldEntity instanceof NewPuzzleFreeEntity) {
                if (backgroundEntity != null) {
                    materialId = String.valueOf(backgroundEntity.getMaterialId());
                }
            } else {
                materialId = String.valueOf(patchedWorldEntity.getMaterialId());
            }
        }
        if (materialId == null) {
            return;
        }
        // 基础统计信息
        reportEditStatistics();
        // 照片
        int photoCount = 0;
        // 视频数量
        int videoCount = 0;
        // 开启原声的视频数量
        int videoSound = 0;
        // 循环的数量
        int loopSum = 0;
        // Type 0 counts as a photo; every other type counts as a video.
        for (ImageInfo info : imageInfos) {
            if (info.getType() == 0) {
                photoCount++;
            } else {
                videoCount++;
                if (info.isOriginalSoundOpen) {
                    videoSound++;
                }
                if (info.isLoopOpen) {
                    loopSum++;
                }
            }
        }
        // 音乐
        String music = "无音乐";
        if (selectedMusic != null) {
            long musicId = selectedMusic.getMaterialId();
            // Music ids 20039000 and 0 are both reported as no music.
            if (selectedMusic.getMaterialId() == 20039000L || selectedMusic.getMaterialId() == 0L) {
                music = "无音乐";
            } else {
                music = String.valueOf(musicId);
            }
        }
        // 视频原声
        String soundResult = "全关";
        // Example: three videos with sound on two gives 部分开, sound on all three gives 全开, and none
        // leaves 全关.
        if (videoCount > 0 && videoSound != 0) {
            if (videoCount == videoSound) {
                soundResult = "全开";
            } else {
                soundResult = "部分开";
            }
        }
        // 循环方式
        String loopResult = "全单次";
        // Loop results use the same rule: all looping gives 全多次, some gives 组合, none keeps 全单次.
        if (videoCount > 0 && loopSum != 0) {
            if (videoCount == loopSum) {
                loopResult = "全多次";
            } else {
                loopResult = "组合";
            }
        }
        String saveFormat = isVideoMode() ? "视频" : "图片";
        // 使用照片张数
        HashMap<String, String> map = new HashMap<>(10);
        String photoWrap = String.valueOf(photoCount);
        map.put("使用图片张数", photoWrap);
        if (photoCount > 0) {
            new StatItem("04043", photoWrap).report();
        }
        // 音乐
        map.put("音乐", music);
        if (!"无音乐".equals(music)) {
            new StatItem("04029", music).report();
        }
        if (videoCount > 0) {
            map.put("视频原声", soundResult);
            map.put("循环方式", loopResult);
            new StatItem("04045062", soundResult).report();
            if (!TextUtils.isEmpty(loopResult) && !"全单次".equals(loopResult)) {
                new StatItem("04045059", "ok").report();
            }
        }
        // 保存格式 视频或者图片
        map.put("保存格式", saveFormat);
        // 视频数
        String videoWrap = String.valueOf(videoCount);
        map.put("使用视频数", videoWrap);
        if (videoCount > 0) {
            new StatItem("04044", videoWrap).report();
        }
        // 视频时长
        long duration = getTotalVideoDuration();
        long maxVideoDuration = getEntityDuration();
        // Milliseconds are rounded to whole seconds, falling back to the layout duration when
        // there is no video. Example: 14600 ms gives 15.
        int seconds = Math.round((duration == 0 ? maxVideoDuration : duration) / (float) 1000);
        String second_wrap = String.valueOf(seconds);
        map.put("视频时长", second_wrap);
        if (isVideoMode()) {
            new StatItem("07042", second_wrap).report();
        }
        // Modes follow getPuzzleMode: 0 template (also reports the frame style), 1 free, 2 poster,
        // 3 joint.
        switch (type) {
            case 0:
                map.put("模板素材使用量", materialId); // 模板使用
                // 样式
                map.put("边框样式", getFrameStyleName());
                EventReporter.onEvent("pt_templatesave", map);
                break;
            case 1:
                map.put("背景素材使用量", materialId); // 背景使用量
                EventReporter.onEvent("pt_freestylesave", map);
                if (!TextUtils.isEmpty(materialId) && !"0".equals(materialId)) {
                }
                break;
            case 2:
                map.put("海报素材使用量", materialId); // 海报使用量
                EventReporter.onEvent("pt_postersave", map);
                break;
            case 3:
                map.put("拼接素材使用量", materialId); // 拼图使用量
                EventReporter.onEvent("pt_picstripsave", map);
                break;
        }
        EditDetailReporter.getInstance().report(isVideoMode());
    }

    /**
     * Reports one event per poster photo patch whose filter differs from the default. It holds the
     * PatchedWorld's lock while walking the layered patches, which blocks other code synchronized
     * on the same object during the walk.
     */
    private void reportFilterChoices(PatchedWorldEntity patchedWorldEntity) {
        if (patchedWorldEntity == null) {
            return;
        }
        final PatchedWorld patchedWorld = patchedWorldEntity.getPatchedWorld();
        if (patchedWorld != null) {
            synchronized (patchedWorldEntity.getPatchedWorld()) {
                for (VisualPatch visualPatch : patchedWorld.getLayeredPatches()) {
                    if (visualPatch instanceof PosterPhotoPatch) {
                        ImagePatch photoPatch = (PosterPhotoPatch) visualPatch;
                        if (photoPatch.filterDifferFromDefault()) {
                            long filterId = photoPatch.getFilterMaterialId();
                            if (filterId == 2007601000L) {
                                // 原图选择统计为 0
                                filterId = 0L;
                            }
                            EventReporter.onEvent("pt_picsfilterchoose", "滤镜", String.format(Locale
                                                                                                 .getDefault(), "%d", filterId));
                        }
                    }
                }
            }
        }
    }

    /**
     * 加载素材自带的音乐
     *
     * @param startTime 起始时间
     */
    private void applyMusic(long materialId, int startTime) {
        // 加载音乐
        if (musicFragment != null) {
            musicFragment.loadMusic(materialId, startTime, musicListener);
        }
    }

    /**
     * Agree button of the network tip: stores the checkbox as the user's network choice, enables
     * requests and continues to the storage-permission step, as onCreate does when the choice is
     * already recorded.
     */
    private void onNetTipAgreed(CheckBox checkBox, DialogInterface dialog, int which) {
        AppConfig.setNetworkAllowedByUser(checkBox.isChecked());
        ModuleBridge.enableAllRequest();
        checkStoragePermission();
    }

    /**
     * Clears the edit-detail reporter and takes its event collection, adds every PuzzleConfigGroup
     * to it, then sends one mode-specific stat. It resolves the material id the same way as
     * reportSaveStatistics and sends nothing when none is found.
     */
    private void reportEditStatistics() {
        final AbstractCollection messages = EditDetailReporter.getInstance().clear().getEvents();
        String materialId = null;
        if (patchedWorldEntity != null) {
            if (patchedWorldEntity instanceof NewPuzzleFreeEntity) {
                if (backgroundEntity != null) {
                    materialId = String.valueOf(backgroundEntity.getMaterialId());
                }
            } else {
                materialId = String.valueOf(patchedWorldEntity.getMaterialId());
            }
        }
        if (materialId == null) {
            return;
        }
        final String materialId0 = materialId;
        if (puzzleItems != null) {
            messages.addAll(puzzleItems);
        }
        int type = getPuzzleMode();
        switch (type) {
            case 0: {
                String frameStyle = getFrameStyleName();
                // The template stat joins material id and frame style with a backspace character,
                // for example id 42 and 小边框 become 42\b小边框.
                new StatItem("04037", materialId0 + "\b" + frameStyle).report();
                break;
            }
            case 2:
                new StatItem("04038", materialId0).report();
                break;
            case 1:
                boolean hasMaterial = !TextUtils.isEmpty(materialId0) && !"0".equals(materialId0);
                // In free mode an empty id or "0" is reported as 9999.
                new StatItem("04039", hasMaterial ? materialId0 : "9999").report();
                break;
            case 3:
                new StatItem("04040", materialId0).report();
                break;
        }
    }

    /**
     * 退出应用
     */
    private void exitProcess(DialogInterface dialog, int which) {
        onBackAction();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 取视频中的最长时间
     */
    private long getTotalVideoDuration() {
        long maxDuration = 0;
        if (ListUtils.isNotEmpty(imageInfos)) {
            for (ImageInfo info : imageInfos) {
                if (info.getType() == 1) {
                    // 图片没有时长
                    if (info.getCropDuration() > maxDuration) {
                        maxDuration = info.getCropDuration();
                    }
                }
            }
        }
        //是否视频背景
        ProcessItem bgVideo = getBackgroundVideo();
        if (bgVideo != null) {
            final long endTime = bgVideo.getEndTime();
            PugLog.recordLevel1("ActivityPuzzle", "calcVideoTotalDuration bgVideoDuration = " + endTime);
            maxDuration = (endTime > maxDuration) ? endTime : maxDuration;
        }
        PugLog.recordLevel1("ActivityPuzzle", "calcVideoTotalDuration = " + maxDuration);
        if (maxDuration > 20000L) {
            PugLog.recordLevel4("ActivityPuzzle", "calcVideoTotalDuration ERROR");
            maxDuration = 20000L;
        }
        return maxDuration;
    }

    /**
     * Negative offsets centre the popup horizontally on the anchor and raise it above the anchor
     * with a 5 dp gap. Example: content width 200 and anchor width 100 give x = -50.
     */
    private static void showPreviewTips(TipsPopup popup, View anchor) {
        int posX = -(popup.getContentWidth() - anchor.getMeasuredWidth()) / 2;
        int posY = -(popup.getContentHeight() + anchor.getMeasuredHeight() + DensityUtils.dpToPx(5.0F));
        popup.show(anchor, posX, posY, 3000);
    }

    /**
     * A null fragment is never shown; the music fragment is always allowed; any other fragment
     * only while the music fragment is missing or hidden.
     */
    private boolean canShowFragment(Object fragment) {
        if (fragment == null) {
            return false;
        }
        return fragment == musicFragment || (musicFragment == null || musicFragment.isHidden());
    }

    /**
     * 记录海报的二级分类被选中
     */
    private void recordPosterCategory() {
        // Category id is 3010 plus the photo count, for example 3012 for two photos, which lies in
        // the 3011 to 3019 poster range used by getTabIdForMaterial.
        int position = photoCount + 3010;
        MaterialDataControl.setCategoryNewFlag(position, false);
    }

    /**
     * startPuzzle runs only when write-storage access is granted; otherwise the editor never
     * starts.
     */
    private void checkStoragePermission() {
        checkPermission(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new SimplePermissionResultAdapter() {
            @Override
            public void onAllGranted(@NonNull String[] permissions) {
                if (permissions[0].equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    startPuzzle(savedState);
                }
            }
        });
    }

    /**
     * 进入自由拼图后记录分类 flag
     */
    private static void recordFreeCategory() {
        MaterialDataControl.setCategoryNewFlag(Category.NEW_PUZZLE_FREE_BACKGROUND.getCategoryId(), false);
    }

    /**
     * ViewStateCache.states is static, so the selection state is cleared in onDestroy rather than
     * left for the next editor instance.
     */
    private void clearMaterialSelections() {
        ViewStateCache.states.clear();
    }

    /**
     * 记录拼接的二级分类被选中
     */
    private static void recordJointCategory() {
        MaterialDataControl.setCategoryNewFlag(Category.NEW_PUZZLE_JOINT.getCategoryId(), false);
    }

    /**
     * Clears the selected music only while the music fragment reports it is playing.
     */
    private void resetMusicIfNeeded() {
        if (musicFragment.isPlaying()) {
            this.selectedMusic = null;
            updateMusicIcon(false);
        }
    }

    /**
     * The fromXiaomiAlbum entry simply cancels. Otherwise unsaved changes raise a confirm dialog,
     * and an unchanged editor goes straight back to the album.
     */
    private void onBackAction() {
        if (fromXiaomiAlbum) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            if (checkNeedSave()) {
                showBackConfirm();
            } else {
                openAlbumForAdd();
                SharedBitmap.bitmap = null;
            }
        }
    }

    /**
     * 进入照片选择器, 选择添加照片
     */
    private void openAlbumForAdd() {
        Intent intent = new Intent();
        intent.setClass(this, AlbumActivity.class);
        intent.putExtras(getIntent());
        intent.putExtra("isMultipleSelected", true);
        intent.putExtra("extra_key_puzzle_images_uris", imageInfos);
        intent.putExtra("FromTo", 5);
        intent.putExtra("NeedShowVideo", true);
        if (!TextUtils.isEmpty(SelectedImageStore.pendingSelectionTag)) {
            intent.putExtra("DefaultBucketPath", SelectedImageStore.pendingSelectionTag);
        }
        startActivityForResult(intent, 2);
        overridePendingTransition(R.anim.slide_in_left, android.R.anim.fade_out);
    }

    /**
     * Skipped while the preview is still processing; a null entity ends the screen through
     * onDataLost. Otherwise it reports edit stats and builds the share intent with mode, photo
     * count, frame style, material id, topic share texts and, in video mode, the saved video,
     * cover and music.
     */
    private void goToResult(@Nullable PatchedWorldEntity entity) {
        if (previewController != null && previewController.isProcessing()) {
            return;
        }
        if (entity == null) {
            onDataLost();
            return;
        }
        final Intent intent = new Intent();
        intent.putExtra("from_model", 2);
        intent.putExtra("puzzle_mode", getPuzzleMode());

        final Bundle bundle = new Bundle();
        //拍照操作编码
        bundle.putInt("PicOperateType", 2);

        reportEditStatistics();

        // 保存统计信息
        final String photoCount = String.valueOf(this.photoCount);
        String insetStyle = getFrameStyleName();

        bundle.putString("extra_key_photo_amount", photoCount);
        bundle.putString("extra_key_photo_inset_style", insetStyle);
        new StatItem("04043", photoCount).report();

        if (patchedWorldEntity != null) {
            if (patchedWorldEntity instanceof NewPuzzleFreeEntity) {
                // 自由拼图特殊处理
                if (backgroundEntity != null) {
                    bundle.putString("extra_applied_material_id", String.valueOf(backgroundEntity.getMaterialId()));
                }
            } else {
                bundle.putString("extra_applied_material_id", String.valueOf(patchedWorldEntity.getMaterialId()));
            }
        }

        // Topic texts come from the background in free mode and from the layout otherwise, and
        // only when that entity is online.
        TopicEntity topicEntity = null;
        if (backgroundEntity != null) {
            if (backgroundEntity.isOnline()) {
                topicEntity = new TopicEntity().processTopicScheme(backgroundEntity.getTopicScheme());
            }
        } else {
            if (entity.isOnline()) {
                topicEntity = new TopicEntity().processTopicScheme(entity.getTopicScheme());
            }
        }

        intent.putExtra("extra_material_share_text_for_qzone", topicEntity == null ? null : topicEntity.getTopicQzone());
        intent.putExtra("extra_material_share_text_for_weibo", topicEntity == null ? null : topicEntity.getTopicSina());
        intent.putExtra("extra_material_share_text_for_meipai", topicEntity == null ? null : topicEntity.getTopicMeipai());
        boolean isVideoMode = isVideoMode();
        intent.putExtra("extra_share_is_video", isVideoMode);
        if (isVideoMode) {
            intent.putExtra("mSavePicPath", savedVideoPath);
            intent.putExtra("extra_video_cover_path", coverPath);

            intent.putExtra("extra_music_entity", selectedMusic);
        }
        intent.putExtras(bundle);
        ModuleBridge.startSaveAndShareActivityForResult(this, intent, 2);
    }

    /**
     * Shows the loading indicator and runs saveVideoPuzzle on a background thread; isSave becomes
     * the model's saveDirect flag.
     */
    private void previewVideo(boolean isSave) {
        // 只有在没有进行存储和拼图的情况下才会进入预览页面
        if (previewController != null && !previewController.isProcessing()) {
            if (!isVideoMode()) {
                ToastUtil.showResToast(R.string.meitu_puzzle_video_nonsupport_preview);
                return;
            }
            setUiEnabled(true);
            BackgroundExecutor.execute(() -> saveVideoPuzzle(isSave));
        }
    }

    private void onLoadImageFailed() {
        ToastUtil.showLongToast(getString(R.string.load_pic_failed_restart_app));
        finish();
    }

    /**
     * 按下标取返回的视频时长信息
     */
    private VideoDurationEntity getVideoDurationEntity(int index) {
        if (videoDurations != null && index < videoDurations.size()) {
            return videoDurations.get(index);
        }
        return null;
    }

    private void onDataLost() {
        ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(com.renvozo.framework.R
                                                                                                                        .string.native_data_lose));
        finish();
    }

    /**
     * Pauses every patch video; called from onPause.
     */
    private void releasePatchViews() {
        if (previewController == null) {
            return;
        }
        final PatchedWorldView worldView = previewController.getPuzzleView();
        if (worldView == null) {
            return;
        }
        SparseArray<PatchView> patchViews = worldView.getPatchViews();
        for (int i = 0; i < patchViews.size(); i++) {
            patchViews.valueAt(i).pauseVideo();
        }
    }

    @NonNull
    private String getFrameStyleName() {
        final String frameStyle;
        switch (puzzleFrame) {
            case SMALL:
                frameStyle = "小边框";
                break;
            case MEDIUM:
                frameStyle = "中边框";
                break;
            case LARGE:
                frameStyle = "大边框";
                break;
            default:
                frameStyle = "无边框";
                break;
        }
        return frameStyle;
    }

    /**
     * Only videos get a crop range. Example: a 35000 ms clip is cropped to 0 to 20000, a 12000 ms
     * clip keeps 0 to 12000.
     */
    private void initCropRange(ImageInfo info) {
        if (info.getType() == 1) {
            // 裁剪起点置零，长度为最大可用长度和20S的最小值
            info.setCropStart(0);
            if (info.getDuration() > 20000L) {
                info.setCropDuration(20000L);
            } else {
                info.setCropDuration(info.getDuration());
            }
        }
    }

    /**
     * A fresh launch reads the list from the intent and initialises crop ranges. A restore reads
     * the saved list, falling back to the intent, and keeps the crop values already stored. Items
     * passed as uris on the fromXiaomiAlbum path are converted, and unresolvable ones are dropped.
     */
    private void initData() {
        // 是否是xiaomi相册过来
        if (savedState == null) {
            fromXiaomiAlbum = getIntent().getBooleanExtra("edit_from_xiaomi_album", false);
            if (fromXiaomiAlbum) {
                imageInfos = convertUrisToInfos(getIntent().getParcelableArrayListExtra("extra_key_out_puzzle_image_info"));
                AnalyticsUtil.reportXiaomiPictureIn("拼图");
            } else {
                imageInfos = getIntent().getParcelableArrayListExtra("extra_key_puzzle_image_info");
            }
            initVideoCrop();
        } else {
            fromXiaomiAlbum = savedState.getBoolean("edit_from_xiaomi_album");
            imageInfos = savedState.getParcelableArrayList("extra_key_puzzle_image_info");
            if (imageInfos == null) {
                if (fromXiaomiAlbum) {
                    imageInfos = convertUrisToInfos(getIntent().getParcelableArrayListExtra("extra_key_out_puzzle_image_info"));
                } else {
                    imageInfos = getIntent().getParcelableArrayListExtra("extra_key_puzzle_image_info");
                }
            }
        }

        if (imageInfos == null) {
            // A null list finishes the activity, leaving photoCount and puzzleItems unset.
            onLoadImageFailed();
        } else {
            photoCount = imageInfos.size();
            maxPhotoCount = photoCount == 1 ? 9 : photoCount;
            puzzleItems = new ArrayList<>(photoCount);
            for (int i = 0; i < photoCount; i++) {
                puzzleItems.add(new PuzzleConfigGroup());
                AnalyticsUtil.reportPictureResolution("拼图", imageInfos.get(i).getImagePath());
            }
        }
    }

    /**
     * In free mode both entities are set, so the layout's duration wins over the background's.
     */
    private long getEntityDuration() {
        if (patchedWorldEntity != null) {
            return patchedWorldEntity.getDuration();
        } else if (backgroundEntity != null) {
            return backgroundEntity.getDuration();
        } else {
            return 0;
        }
    }

    /**
     * Seeks every patch video back to its start after the crop ranges change.
     */
    private void refreshPatchViews() {
        if (previewController == null) {
            return;
        }
        final PatchedWorldView worldView = previewController.getPuzzleView();
        if (worldView == null) {
            return;
        }
        SparseArray<PatchView> patchViews = worldView.getPatchViews();
        for (int i = 0; i < patchViews.size(); i++) {
            patchViews.valueAt(i).seekVideoToStart();
        }
    }

    /**
     * Save path for still images. Both trackers are compared with the current state; on a change
     * the layout is re-applied on the original images and saveAndShare runs in the callback. With
     * no change the share page opens directly, except on the fromXiaomiAlbum path, where nothing
     * happens.
     */
    private void saveOrFinish() {
        if (uiHelper == null || previewController == null) {
            return;
        }
        final PatchedWorldEntity entity = patchedWorldEntity;
        if (entity == null) {
            return;
        }
        final long calcStart = System.currentTimeMillis();
        final boolean contentChanged = contentHelper.update(previewController, true);
        final boolean hueChanged = imageHueHelper.update(previewController, true);
        if (contentChanged || hueChanged) {
            PugLog.recordLevel1("Essence", "## 需要再次保存, 测算耗时: " + (System.currentTimeMillis() - calcStart));
            previewController.applyPatchedWorldOnOriginal(entity, () -> {
                saveAndShare(entity);
            });
            AnalyticsUtil.ignoreFlag(false);
        } else {
            PugLog.recordLevel1("Essence", "## 不需要再次保存，测算耗时: " + (System.currentTimeMillis() - calcStart));
            if (!fromXiaomiAlbum) {
                // 无修改的情况下, 仍然需要进行编辑统计上报
                goToResult(entity);
            }
        }
    }

    /**
     * A null or unknown entity falls back to 0, the template mode.
     */
    private int getPuzzleMode() {
        if (patchedWorldEntity instanceof NewPuzzleTemplateEntity) {
            return 0;
        } else if (patchedWorldEntity instanceof NewPuzzlePosterEntity) {
            return 2;
        } else if (patchedWorldEntity instanceof NewPuzzleFreeEntity) {
            return 1;
        } else if (patchedWorldEntity instanceof NewPuzzleJointEntity) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * The icon sits above the label; true picks the selected artwork.
     */
    private void updateMusicIcon(boolean useSelected) {
        Drawable drawable;
        if (useSelected) {
            drawable = getResources().getDrawable(R.drawable.meitu_puzzle__edit_music_selected);
            musicText.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        } else {
            drawable = getResources().getDrawable(R.drawable.meitu_puzzle__edit_music);
            musicText.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
    }

    /**
     * Maps a material category id to its bottom tab. 0 gives the default tab, 3011 to 3019 are
     * posters, and unknown ids give -1, which onRedirectCategory treats as leave the tabs alone.
     */
    private int getTabIdForMaterial(final long materialId) {
        if (materialId == 0) {
            return defaultTabId;
        }
        if (materialId == 3001L) {
            // 模板
            return R.id.rb_puzzle_template;
        } else if (materialId >= 3011L && materialId <= 3019L) {
            // 海报
            return R.id.rb_puzzle_poster;
        } else if (materialId == 3003L) {
            // 自由拼图
            return R.id.rb_puzzle_free;
        } else if (materialId == 3004L) {
            // 拼接
            return R.id.rb_puzzle_joint;
        } else {
            // 没有处理
            return -1;
        }
    }

    private void showBackConfirm() {
        AppTools.createAlertDialog(this,
                                   null,
                                   getString(R.string.meitu_text_pic_back_confirm_message),
                                   getString(R.string.ok),
                                   (d, which) -> onBackConfirmed(d, which),
                                   getString(R.string.meitu_cancel),
                                   (d, which) -> noopDialogClick(d, which),
                                   d -> noopDialogDismiss(d),
                                   false);
    }

    /**
     * Walks controller, view, patched world, root patch and video info, returning null at the
     * first missing link.
     */
    private ProcessItem getBackgroundVideo() {
        if (previewController != null && previewController.getPuzzleView() != null &&
                previewController.getPuzzleView().getPatchedWorld() != null
                && previewController.getPuzzleView().getPatchedWorld().getRootPatch() != null
                && previewController.getPuzzleView().getPatchedWorld().getRootPatch()
                    .getVideoInfo() != null) {
            return previewController.getPuzzleView().getPatchedWorld()
                .getRootPatch().getVideoInfo();
        }
        return null;
    }

    /**
     * The music fragment slides in from the bottom. commitAllowingStateLoss lets the transaction
     * run even after state has been saved, at the cost of that change being lost on restore.
     */
    private void showFragment(Fragment fragment) {
        if (!canShowFragment(fragment)) {
            return;
        }
        FragmentActivity activity = (FragmentActivity) getSecureContextForUI();
        if (activity == null) {
            return;
        }
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        if (fragment instanceof MusicSelectFragment) {
            ft.setCustomAnimations(R.anim.slide_in_from_bottom_with_accelerate, 0);
        }
        ft.show(fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * The dialog cannot be cancelled, so the user must agree or disagree.
     */
    private void showNetTipDialog() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        View netTipView = View.inflate(this, com.renvozo.framework.R.layout.layout_net_tip, null);
        final CheckBox checkBox = (CheckBox) netTipView.findViewById(com.renvozo.framework.R.id.checkBox);
        build.setCancelable(false);
        build.setView(netTipView);
        build.setPositiveButton(com.renvozo.framework.R.string.agree, (d, which) -> onNetTipAgreed(checkBox, d, which));
        build.setNegativeButton(com.renvozo.framework.R.string.disagree, (d, which) -> exitProcess(d, which));
        AlertDialog dialog = build.create();
        dialog.show();
    }

    /**
     * Shown only for dynamic material and only while TipsPopup allows it; onShow marks the tip as
     * shown. The popup is posted 500 ms later on the preview view, and showPreviewTips reads that
     * view's measured size.
     */
    private void showVideoPreviewTips() {
        if (isDynamicMaterial() && TipsPopup.shouldShowTips()) {
            final TipsPopup popup = new TipsPopup(this, R.string.meitu_puzzle__video_preiview_tips);
            popup.setListener(new TipsPopup.TipsListener() {
                @Override
                public void onShow() {
                    PugLog.recordLevel1("ActivityPuzzle", "onShow");
                    TipsPopup.markTipsShown();
                }

                @Override
                public void onDismiss() {
                    PugLog.recordLevel1("ActivityPuzzle", "onDismiss");
                }
            });
            final View previewView = findViewById(R.id.edit_preview);
            if (previewView != null) {
                previewView.postDelayed(() -> showPreviewTips(popup, previewView), 500L);
            }
        }
    }

    /**
     * 放入选中素材和点击状态
     */
    private void putVideoNotClickBean(Intent intent) {
        BaseMaterialFragment fragment = uiHelper.getSelectorByCategory(3001L);
        VideoNotClickBean bean = new VideoNotClickBean();
        // 选中的是不是视频图片
        boolean selectedPatchIsVideo = false;
        VisualPatch visualPatch = previewController.getPhotoPatchByPatchIndex(selectedPatchIndex);
        if (visualPatch != null && visualPatch.isVideoPatch()) {
            selectedPatchIsVideo = true;
        }
        if (!selectedPatchIsVideo && countVideos() == 3 && !VipChecker.isVip()) {
            bean.imageStatus = ImageStatus.NEED_LOGIN;
            bean.videoNotClick = false;
            intent.putExtra("VideoNotClickBean", bean);
        } else {
            if (countVideos() == 5 && !selectedPatchIsVideo) {
                bean.imageStatus = ImageStatus.VIDEO_MAX;
                intent.putExtra("VideoNotClickBean", bean);
            } else {
                if (getPuzzleMode() == 3) {
                    bean.imageStatus = ImageStatus.PIN_NOT_SUPPORT;
                    intent.putExtra("VideoNotClickBean", bean);
                } else {
                    //如果当前模板处于9图模板那么选中的素材不能是视频
                    if ((imageInfos.size() == 1 && !imageInfos.get(0).isVideo())
                            && fragment instanceof TemplateSelectorFragment) {
                        MaterialEntity materialEntity = ((TemplateSelectorFragment) fragment)
                            .getCurrentTemplate();
                        if (materialEntity != null && materialEntity.getMaterialId() == 3001901007L) {
                            bean.imageStatus = ImageStatus.TEMPLATE_9_NO_VIDEO;
                            intent.putExtra("VideoNotClickBean", bean);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a replacement picked in the album. It finds the slot, clears its config group and
     * reads the new item, as a uri on the fromXiaomiAlbum path and a parcelable otherwise. The
     * item then gets its crop range and the old slot's sound flag. The list and launch intent are
     * updated before the warehouse swap runs in the background.
     */
    private void handleReplaceResult(Intent data) {
        if (previewController == null) {
            return;
        }
        int isReplaceId = data.getIntExtra("isReplaceId", -1);
        // In single-source mode any positive replace id collapses to 0, because all slots show the
        // same source.
        if (photoCount == 1 && isReplaceId > 0) {
            isReplaceId = 0;
        }
        // 从xiaomi相册进入
        boolean replaceFromXiaomiAlbum = false;
        if (fromXiaomiAlbum && data.getData() != null) {
            replaceFromXiaomiAlbum = true;
        }
        // && binds tighter than ||, so this reads as (item extra present and id not -1) or a
        // fromXiaomiAlbum result carrying a uri.
        if (data.hasExtra("extra_key_puzzle_image_item_info") && isReplaceId != -1 || replaceFromXiaomiAlbum) {
            int selectedPatchIndex;
            if (fromXiaomiAlbum) {
                selectedPatchIndex = previewController.getSelectedPatchIndex();
            } else {
                selectedPatchIndex = previewController.getPhotoIndexByPatchIndex(isReplaceId);
            }
            if (ListUtils.isValidIndex(puzzleItems, selectedPatchIndex)) {
                puzzleItems.get(selectedPatchIndex).clearValues();
            }

            if (selectedPatchIndex != -1) {
                ImageInfo imageInfo;
                if (fromXiaomiAlbum) {
                    Uri uri = data.getData();
                    if (uri == null) {
                        PugLog.recordLevel4("ActivityPuzzle", "handleReplaceMediaFromAlbum data.getData null");
                        return;
                    }
                    imageInfo = MediaUtil.getImageInfo(this, uri);
                    if (imageInfo == null) {
                        PugLog.recordLevel4("ActivityPuzzle", "handleReplaceMediaFromAlbum imageInfo null");
                        return;
                    }
                } else {
                    imageInfo = (ImageInfo) data.getParcelableExtra("extra_key_puzzle_image_item_info");
                }
                AnalyticsUtil.reportPictureResolution("拼图", imageInfo.getImagePath());
                initCropRange(imageInfo);
                final Intent intent = getIntent();
                int size = imageInfos.size();
                // The slot is clamped to the last list index. Example: four items and slot 6 give
                // slot 3, as happens in single-source mode where slots outnumber items.
                if (size > 0) {
                    int pathSize = size - 1;
                    if (selectedPatchIndex > pathSize) {
                        selectedPatchIndex = pathSize;
                    }
                }
                ImageInfo replaceInfo = imageInfos.get(selectedPatchIndex);
                imageInfo.isOriginalSoundOpen = replaceInfo.isOriginalSoundOpen;

                AnalyticsUtil.touchImageTypes(replaceInfo, imageInfo);
                AnalyticsUtil.reportImageInfo(imageInfo);
                imageInfos.set(selectedPatchIndex, imageInfo);
                // Writing the list back into the launch intent lets the crop screen, which is
                // started with getIntent, see the new item.
                intent.putParcelableArrayListExtra("extra_key_puzzle_image_info", imageInfos);

                uiHelper.updateJointTab(isVideoMode(), true);

                setUiEnabled(true);

                final int targetIndex = selectedPatchIndex;
                final int replaceId = isReplaceId;
                // The warehouse swap runs off the main thread; loading stays shown until
                // onImageReplaced hides it.
                BackgroundExecutor.execute(() -> replaceImageInWarehouse(targetIndex, imageInfo, replaceId));
            }
        }
    }

    /**
     * Compares both trackers with the current preview state; either one changing means there is
     * something to save.
     */
    private boolean checkNeedSave() {
        final boolean contentChanged = contentHelper.update(previewController, false);
        final boolean hueChanged = imageHueHelper.update(previewController, false);
        return contentChanged || hueChanged;
    }

    @ExportedMethod
    public static boolean startPuzzleActivity(Context context, Intent intent) {
        final Intent launchIntent = new Intent(context, ActivityPuzzle.class);
        launchIntent.putExtras(intent);
        context.startActivity(launchIntent);
        return true;
    }

    /**
     * True as soon as any item has type 1.
     */
    private boolean hasVideo() {
        List<ImageInfo> infoList = imageInfos;
        if (ListUtils.isNotEmpty(infoList)) {
            for (ImageInfo info : infoList) {
                if (info.getType() == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null in gives null out; uris that MediaUtil cannot resolve are dropped, so the result can be
     * shorter than the input or empty.
     */
    private ArrayList<ImageInfo> convertUrisToInfos(List<Uri> uris) {
        if (uris == null) {
            return null;
        }
        ArrayList<ImageInfo> infos = new ArrayList<>();
        for (Uri uri : uris) {
            ImageInfo info = MediaUtil.getImageInfo(this, uri);
            if (info != null) {
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * For Chinese or English the preview label shows its icon above the text; for other languages
     * it shows the icon on the left with no text.
     */
    private void findViews() {
        findViewById(R.id.edit_crop).setOnClickListener(this);
        findViewById(R.id.edit_music).setOnClickListener(this);
        findViewById(R.id.edit_preview).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_return).setOnClickListener(this);

        previewText = findViewById(R.id.edit_preview);
        bottomMenu = findViewById(R.id.bottom_menu);
        posterRadio = findViewById(R.id.rb_puzzle_poster);
        freeRadio = findViewById(R.id.rb_puzzle_free);
        jointRadio = findViewById(R.id.rb_puzzle_joint);
        musicText = findViewById(R.id.edit_music);
        if (LanguageUtils.isChineseOrEnglish()) {
            Drawable drawable = getResources().getDrawable(R.drawable.meitu_puzzle__edit_preview);
            previewText.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            previewText.setText(R.string.meitu_cutout__preview);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.meitu_puzzle__edit_preview);
            previewText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            previewText.setText("");
        }
    }

    /**
     * Both trackers store their baseline right after the controller is built, so later comparisons
     * measure changes made since the editor opened. The controller is handed to uiHelper before
     * initSelectors so the selectors can reach it.
     */
    private void initPreview() {
        previewController = new PuzzlePreviewController(this, maxPhotoCount, photoCount, puzzleItems);
        previewController.setTextEditOnClickListener(this);
        previewController.setOnCheckedChangeListener(this);

        uiHelper = new PuzzleFragmentsController(this, new WrappedUi("ActivityPuzzle")
            .wrapUi(R.id.fl_material_container, findViewById(R.id.fl_material_container))
            .wrapUi(R.id.divider_material_fragment_top, findViewById(R.id.divider_material_fragment_top))
            .wrapUi(R.id.fl_fragment_switch, findViewById(R.id.fl_fragment_switch), true)
            .wrapUi(R.id.ly_edit, findViewById(R.id.ly_edit), true)
            .wrapUi(R.id.view_tab_bottom_line, findViewById(R.id.view_tab_bottom_line))
            .wrapUi(R.id.bottom_menu, findViewById(R.id.bottom_menu), true)
            .wrapUi(R.id.puzzle_text_preview, findViewById(R.id.puzzle_text_preview))
            .wrapUi(R.id.root_view, findViewById(R.id.root_view)
            ), maxPhotoCount, photoCount, isVideoMode(), imageInfos);
        imageHueHelper = new DigestTracker(PuzzlePreviewController.class, "image_hue");
        imageHueHelper.store(previewController);

        contentHelper = new DigestTracker(PuzzlePreviewController.class, "content");
        contentHelper.store(previewController);
        uiHelper.setPreviewController(previewController);
        uiHelper.initSelectors();
    }

    private void initMusicFragment() {
        FragmentActivity activity = (FragmentActivity) getSecureContextForUI();
        if (activity == null) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A restored fragment has no listener, so a new one with the listener below always
        // replaces it.
        {
            // The initial music range comes from the videos present at start, cast to int.
            final int maxDuration = (int) getTotalVideoDuration();
            musicFragment = MusicSelectFragment.newInstance(3, maxDuration, new MusicSelectFragment.MusicSelectListener() {
                @Override
                public void onMusicPlay(MusicItemEntity musicItemEntity, MusicSelectFragment.VolumeTimeSource source) {
                }

                @Override
                public void onNoMusic() {
                }

                @Override
                public void onMusicApplied(MusicItemEntity musicItemEntity) {
                    // Material ids 20039000 and 0 keep the plain icon, matching the no-music rule
                    // in reportSaveStatistics.
                    if (musicItemEntity.getMaterialId() == 20039000L || musicItemEntity.getMaterialId() == 0L) {
                        updateMusicIcon(false);
                    } else {
                        updateMusicIcon(true);
                    }
                    selectedMusic = musicItemEntity;
                }

                @Override
                public void onMusicCleared(@Nullable MusicItemEntity entity) {
                }

                @Override
                public void onClose() {
                }

                @Override
                public FragmentManager getFragmentManager() {
                    return getSupportFragmentManager();
                }

                @Override
                public void onVolumeChanged(int progress, int newProgress) {
                    // Ends the page tracking that onClick started when the music panel was opened.
                    PageStatisticsObserver.stopTrackingPage(ActivityPuzzle.this, "music_choice_hw");
                }

                @Override
                public void onPositionChanged(MusicSelectFragment.VolumeTimeSource source) {
                }
            });
        }
        // The fragment is added hidden; showFragment reveals it from the music button, and
        // onBackPressed dismisses it.
        ft.replace(R.id.fl_container_music_selector, musicFragment, "MusicSelectFragment").hide(musicFragment);
        ft.commitAllowingStateLoss();
    }

    private void initPushIcon() {
        final PopIconBanner iconBanner = new PopIconBanner(this, (ImageView) findViewById(R.id.iv_redirect_icon), 5);
        iconBanner.setInterceptor(icon -> handleRedirectIcon(icon));
        iconBanner.loadIcon(1);
        // After the banner finishes, the current layout is saved to storage through
        // shareCurrentBitmap.
        iconBanner.setFinishAction(() -> {
            shareCurrentBitmap();
        });
    }

    /**
     * Gives every video an initial crop of at most 20000 ms from its start.
     */
    private void initVideoCrop() {
        List<ImageInfo> infoList = imageInfos;
        if (ListUtils.isNotEmpty(infoList)) {
            for (ImageInfo info : infoList) {
                initCropRange(info);
            }
        }
    }

    @Override
    public void onWorldViewAttached(@NonNull PatchedWorldView worldView) {
        uiHelper.checkGuideTip();
    }

    /**
     * True when any item is a video or the current material is dynamic.
     */
    public boolean isVideoMode() {
        //如果已经加入视频那么证明支持视频保存
        if (hasVideo()) {
            return true;
        }
        return isDynamicMaterial();
    }

    @Override
    public void onRedirectCategory(long materialId) {
        int checkId = getTabIdForMaterial(materialId);
        if (checkId != -1) {
            if (checkId != currentTabId) {
                currentTabId = checkId;
            }
            if (bottomMenu != null) {
                bottomMenu.check(checkId);
            }
        }
        if (uiHelper == null) {
            return;
        }
        BaseMaterialFragment fragment = uiHelper.getSelectorByCategory(materialId);
        selectedFragment = fragment;
    }

    @Override
    public void onImageState(ImageState imageState) {
        onLoadImageFailed();
    }

    @Override
    public void setUiDelay(final long time) {
        runOnUiThread(() -> {
            updateProgressOnUi(time);
        });
    }

    @Override
    public void setUiEnabled(boolean loading) {
        runOnUiThread(() -> {
            showLoadingOnUi(loading);
        });
    }

    @Override
    public void onPanelToggled(boolean poster, boolean free, boolean joint) {
        posterRadio.setShowSmallDot(poster && !posterRadio.isChecked());
        freeRadio.setShowSmallDot(free && !freeRadio.isChecked());
        jointRadio.setShowSmallDot(!isVideoMode() && joint && !jointRadio.isChecked());
        if (poster && posterRadio.isChecked()) {
            BackgroundExecutor.execute(this::recordPosterCategory);
        } else if (free && freeRadio.isChecked()) {
            BackgroundExecutor.execute(ActivityPuzzle::recordFreeCategory);
        } else if (joint && jointRadio.isChecked()) {
            BackgroundExecutor.execute(ActivityPuzzle::recordJointCategory);
        }
    }

    @Override
    public void onBackgroundApplied(@NonNull PatchedWorldEntity patchedWorldEntity, @NonNull NewPuzzleBackgroundEntity backgroundEntity, boolean isPreview) {
        PugLog.recordLevel1("ActivityPuzzle", "onBackgroundAppliedOnPreview");
        if (previewController != null) {
            if (previewController.newlySwitchToPuzzleFreeBackground()) {
                final NewPuzzleBackgroundEntity backgroundEntityParam = backgroundEntity;
                final boolean previewParam = isPreview;
                previewController.applyPatchedWorldOnPreview(patchedWorldEntity, () -> {
                    applyFreeBackground(backgroundEntityParam, previewParam);
                });
            } else {
                previewController.applyBackgroundOnPreview(backgroundEntity, isPreview);
                if (isPreview) {
                    uiHelper.notifySelectorShown("FragmentPuzzleFreeSelector");
                }
            }
        }
        if (uiHelper != null) {
            uiHelper.switchToSelector("FragmentPuzzleFreeSelector");
        }
        this.patchedWorldEntity = patchedWorldEntity;
        this.backgroundEntity = backgroundEntity;
        if (backgroundEntity.getMusicId() != 0) {
            applyMusic(backgroundEntity.getMusicId(), backgroundEntity.getMusicStartAt());
            musicFragment.setDuration(backgroundEntity.getDuration());
        } else {
            long duration = getTotalVideoDuration();
            resetMusicIfNeeded();
            musicFragment.setDuration(duration == 0 ? backgroundEntity.getDuration() : duration);
        }
    }

    @Override
    public boolean matches(@NonNull TextPatch patch) {
        PugLog.recordLevel1("ActivityPuzzle", "onTextPatchClick");
        return false;
    }

    @Override
    public void onFrameSelected(@NonNull PuzzleFrame puzzleFrame) {
        if (previewController != null) {
            float insetRatio = 0f;
            switch (puzzleFrame) {
                case SMALL:
                    insetRatio = 0.012f;
                    break;
                case MEDIUM:
                    insetRatio = 0.025f;
                    break;
                case LARGE:
                    insetRatio = 0.035f;
                    break;
            }
            this.puzzleFrame = puzzleFrame;
            previewController.updatePatchedWorldByAdjustPatchInsets(insetRatio);
        }
    }

    @Override
    public void onPatchFrameApplied(@NonNull PatchedWorldEntity patchedWorldEntity, @NonNull PuzzleFrame puzzleFrame) {
        final PuzzleFrame frame = puzzleFrame;
        if (previewController != null) {
            previewController.applyPatchedWorldOnPreview(patchedWorldEntity, () -> {
                applyFrame(frame);
            });
        }
        if (uiHelper != null) {
            uiHelper.switchToSelector("FragmentPuzzleTemplateSelector");
        }
        this.patchedWorldEntity = patchedWorldEntity;
        this.backgroundEntity = null;
    }

    @Override
    public void onPipelineReady(@Nullable PipelineCallback pipelineCallback, @Nullable FailureRecorder failureRecorder) {
        onDataLost();
    }

    @Override
    public PosterPhotoPatch getPosterPhotoPatch() {
        if (previewController != null && previewController.getSelectedPatchIndex() != -1) {
            return previewController.getPhotoPatchByPatchIndex(previewController.getSelectedPatchIndex());
        } else {
            return null;
        }
    }

    @Override
    public void onCheckedChanged(@NonNull PatchedWorldView patchedWorldView, int checkedId) {
        PugLog.recordLevel1("ActivityPuzzle", "onCheckedChanged: " + checkedId);
        runOnUiThread(() -> {
            onPatchCheckedChanged(checkedId);
        });
    }

    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }

    public PuzzleFragmentsController getUiHelper() {
        return uiHelper;
    }

    @Override
    public boolean onCategoryChecked(BaseMaterialFragment fragment, long materialId) {
        if (!warehouseInitialized && (pendingMaterialId == 0 || materialId == pendingMaterialId)) {
            // 图片没有初始化好才将该 Fragment 置为待初始 Fragment
            selectedFragment = fragment;
        }
        return warehouseInitialized;
    }

    @Override
    public void onPatchTouched(@Nullable PatchView patchView, @NonNull MotionEvent event) {
        if (patchView != null && patchView.getPatch() != null
                // Y 轴坐标大于素材区域时
                && event.getRawY() > (DensityUtils.getScreenHeight() - getResources().getDimension(R.dimen.meitu_puzzle__fragments_height))) {
            uiHelper.hidePhotoEdit();
            uiHelper.collapseIfExpanded();
            patchView.setTouchInteractingIntentionAware(true);
            previewController.clearPreviewEditFocus();
        }
    }

    public PuzzlePreviewController getPreviewController() {
        return previewController;
    }

    @Override
    public void onFragmentReset() {
        if (fromXiaomiAlbum) {
            ComponentName componentName = new ComponentName("com.miui.gallery", "com.miui.gallery.picker.PickGalleryActivity");
            Intent intent = new Intent();
            intent.setComponent(componentName);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.putExtra("isReplace", true);
            intent.putExtra("NeedShowVideo", true);
            intent.putExtra("back_enable", false);
            intent.putExtra("FromTo", 5);
            startActivityForResult(intent, 6);
        } else {
            Intent intent = new Intent();
            intent.putExtra("isReplace", true);
            intent.putExtra("extra_key_puzzle_images_uris", imageInfos);
            putVideoNotClickBean(intent);
            intent.putExtra("NeedShowVideo", true);
            intent.putExtra("back_enable", false);
            intent.putExtra("isReplaceId", previewController.getSelectedPatchIndex());
            intent.putExtra("FromTo", 5);
            if (!TextUtils.isEmpty(SelectedImageStore.pendingSelectionTag)) {
                intent.putExtra("DefaultBucketPath", SelectedImageStore.pendingSelectionTag);
            }
            intent.setClass(BaseApplication.getApplication(), AlbumActivity.class);
            startActivityForResult(intent, 3);
        }
    }

    public ArrayList<ImageInfo> getImageInfos() {
        return imageInfos;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 3:
                case 6:
                    // 处理替换图片
                    handleReplaceResult(data);
                    break;
                case 4:
                    // The picked image becomes a new free layout and background, applied as if
                    // chosen in the background selector.
                    Uri selectedUri = data.getData();
                    String path = UriPathResolver.getPathFromUri(BaseApplication.getApplication(), selectedUri);
                    onBackgroundApplied(PuzzleEntities.createFreeEntity(photoCount),
                                        PuzzleEntities.createBackgroundEntity(path), true);
                    break;
                case 5:
                    // Durations are paired by order with the video items only, so the j-th range
                    // goes to the j-th video.
                    videoDurations = data.getParcelableArrayListExtra("key_video_duration");
                    // 按返回的时长设置各视频的裁剪区间
                    List<ImageInfo> imageInfoList = new ArrayList<>();
                    if (ListUtils.isNotEmpty(imageInfos)) {
                        for (ImageInfo info : imageInfos) {
                            if (info.getType() == 1) {
                                imageInfoList.add(info);
                            }
                        }
                    }
                    if (ListUtils.isNotEmpty(videoDurations) && ListUtils.isNotEmpty(imageInfoList)) {
                        VideoDurationEntity videoDurationEntity;
                        for (int j = 0; j < videoDurations.size(); j++) {
                            videoDurationEntity = getVideoDurationEntity(j);
                            ImageInfo imageInfo = imageInfoList.get(j);
                            if (videoDurationEntity != null) {
                                imageInfo.setCropStart(videoDurationEntity.startTime);
                                // Example: a range of 2000 to 9000 gives crop start 2000 and
                                // duration 7000.
                                imageInfo.setCropDuration(videoDurationEntity.endTime - videoDurationEntity.startTime);
                            }
                        }
                        if (previewController != null && previewController.getNativeBitmapWarehouse() != null) {
                            previewController.getNativeBitmapWarehouse().updateVideoInfoCropInfo();
                            refreshPatchViews();
                        }
                    }
                    // 更新长度
                    long videoTotalDuration = getTotalVideoDuration();
                    if (musicFragment != null) {
                        musicFragment.setDuration(videoTotalDuration);
                        if (selectedMusic != null) {
                            selectedMusic.setVideoDuration((int) videoTotalDuration);
                        }
                    }
                    // 初始化图片裁剪编辑item
                    if (ListUtils.isNotEmpty(imageInfos) && ListUtils.isNotEmpty(puzzleItems)
                            && imageInfos.size() == puzzleItems.size()) {
                        ImageInfo imageInfo;
                        PuzzleConfigGroup puzzleConfigGroup;
                        for (int j = 0; j < imageInfos.size(); j++) {
                            imageInfo = imageInfos.get(j);
                            if (imageInfo.isVideo()) {
                                puzzleConfigGroup = puzzleItems.get(j);
                                puzzleConfigGroup
                                    .setValue("04045063", imageInfo.getCropDuration() > 0 ? "ok" : null);
                            }
                        }
                    }
                    break;
                case 256:
                    // The saved paths are stored before goToResult reads them. On the
                    // fromXiaomiAlbum path with a uri, the video opens in the gallery's review
                    // action and the editor finishes.
                    savedVideoPath = data.getStringExtra("result_puzzle_video_path");
                    coverPath = data.getStringExtra("result_puzzle_cover_path");
                    Uri videoUri = data.getParcelableExtra("result_puzzle_video_uri");
                    if (uiHelper != null && previewController != null) {
                        final PatchedWorldEntity entity = patchedWorldEntity;
                        if (entity != null) {
                            reportFilterChoices(entity);
                            if (fromXiaomiAlbum && videoUri != null) {
                                Intent reviewIntent = new Intent("com.android.camera.action.REVIEW");
                                reviewIntent.setPackage(galleryPackage);
                                reviewIntent.setData(videoUri);
                                setResult(RESULT_OK);
                                startActivity(reviewIntent);
                                finish();
                            } else {
                                // 进入分享页面
                                goToResult(entity);
                            }
                        }
                    }

                    //上报音乐的使用
                    if (musicFragment != null) {
                        MusicSelectFragment.reportMusicSave(selectedMusic, 3);
                    }

                    AnalyticsUtil.reportVideoTryInfo(imageInfos);
                    // 上报统计
                    reportSaveStatistics(imageInfos);
                    AnalyticsUtil.ignoreFlag(true);
                    break;
            }
        } else if (resultCode == 48 && requestCode == 2) {
            finish();
        }

        // After the location request returns, a fresh location is requested and the poster
        // selector re-applies its material.
        if (requestCode == 1028 && uiHelper != null) {
            // 发出定位请求
            LocationProvider.getInstance().requestLocation(null);
            PugLog.recordLevel1("mtlocation", "resultCode == WeatherManager.REQUESTCODE_LOCATION");
            BaseMaterialFragment fragment = uiHelper.getSelectorByCategory(3011L);
            if (fragment instanceof PuzzlePosterMaterialFragment) {
                PuzzlePosterMaterialFragment highlightFragment = (PuzzlePosterMaterialFragment) fragment;
                highlightFragment.reapplySelectedMaterial(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (musicFragment != null && !musicFragment.isHidden()) {
            musicFragment.dismissAndApply();
            return;
        }
        if (uiHelper != null && uiHelper.handleBack()) {
            return;
        }
        onBackAction();
    }

    @Override
    public void onClick(View view) {
        if (BaseActivity.isWithinClickInterval(500L)) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.btn_save) {
            if (isVideoMode()) {
                previewVideo(true);
            } else {
                saveOrFinish();
            }
        } else if (id == R.id.btn_return) {
            onBackAction();
        } else if (id == R.id.edit_crop) {
            // Cropping needs at least one video; otherwise a toast explains it.
            if (hasVideo()) {
                ActivityVideoCrop.start(this, getIntent());
                AnalyticsUtil.ignoreString("裁剪");
            } else {
                ToastUtil.showResToast(R.string.meitu_puzzle_nonsupport_crop);
            }
        } else if (id == R.id.edit_music) {
            PageStatisticsObserver.startTrackingPage(this, "music_choice_hw", 0);
            showFragment(musicFragment);
            AnalyticsUtil.ignoreString("音乐");
        } else if (id == R.id.edit_preview) {
            previewVideo(false);
            AnalyticsUtil.ignoreString("预览");
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        if (savedInstanceState == null) {
            EventReporter.onEvent("pt_enter");
        }
        setContentView(R.layout.meitu_puzzle__activity_puzzle);
        if (savedState == null) {
            fromXiaomiAlbum = getIntent().getBooleanExtra("edit_from_xiaomi_album", false);
        } else {
            fromXiaomiAlbum = savedState.getBoolean("edit_from_xiaomi_album");
        }
        EditDetailReporter.getInstance().clear();
        if (fromXiaomiAlbum) {
            // 该渠道下用户尚未允许网络请求时先弹出提示
            if (AppConfig.isMeitumiuiChannel() && !AppConfig.isNetworkAllowedByUser()) {
                showNetTipDialog();
            } else {
                ModuleBridge.enableAllRequest();
                checkStoragePermission();
            }
        } else {
            checkStoragePermission();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearMaterialSelections();
        if (previewController != null) {
            previewController.destroy();
        }
        if (uiHelper != null) {
            uiHelper.destroy();
        }
        if (audioFocus != null) {
            audioFocus.release();
            audioFocus = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WeatherEvent event) {
        if (event == null || event.weather == null) {
            return;
        }
        PugLog.recordLevel1("mtlocation", "onWeatherEvent callback event = " + event.weather);
        // 更新天气数据
        WeatherFormatter.getInstance().setWeather(event.weather);
        if (uiHelper != null) {
            BaseMaterialFragment fragment = uiHelper.getSelectorByCategory(3011L);
            if (fragment instanceof PuzzlePosterMaterialFragment) {
                PugLog.recordLevel1("mtlocation", "applyLocationMaterialEntity");
                PuzzlePosterMaterialFragment highlightFragment = (PuzzlePosterMaterialFragment) fragment;
                highlightFragment.reapplySelectedMaterial(false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // 暂停各 patch 的视频
        releasePatchViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("extra_key_puzzle_image_info", imageInfos);
        outState.putBoolean("edit_from_xiaomi_album", fromXiaomiAlbum);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (audioFocus == null) {
            audioFocus = new AudioFocusHelper(this);
        }
        if (previewController != null) {
            previewController.setAudioFocus(audioFocus);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (audioFocus != null) {
            audioFocus.abandonFocus();
        }
    }

    /**
     * Counts items by isVideo, used by putVideoNotClickBean's limits of three and five videos.
     */
    public int countVideos() {
        List<ImageInfo> infoList = imageInfos;
        int videoCount = 0;
        if (ListUtils.isNotEmpty(infoList)) {
            for (ImageInfo info : infoList) {
                if (info.isVideo()) {
                    videoCount++;
                }
            }
        }
        return videoCount;
    }

    /**
     * With a patch checked, the edit layout is hidden; otherwise it shows only in video mode,
     * together with the preview tip.
     */
    public void refreshCheckedState() {
        if (uiHelper == null || previewController == null) {
            return;
        }
        if (previewController.getPuzzleView().getCheckedId() != -1) {
            uiHelper.setEditLayoutVisible(false);
        } else {
            boolean videoMode = isVideoMode();
            uiHelper.setEditLayoutVisible(videoMode);
            if (videoMode) {
                showVideoPreviewTips();
            }
        }
    }

    @Override
    public void onWorldViewDetached(@NonNull PatchedWorldView patchedWorldView) {
        uiHelper.hidePhotoEdit();
        uiHelper.collapseIfExpanded();
        previewController.clearPreviewEditFocus();
    }

    @Override
    public void onEditCancelled() {
        final Intent intent = new Intent();
        intent.putExtra("isReplace", true);
        intent.putExtra("back_enable", false);
        intent.putExtra("NeedShowVideo", false);
        intent.putExtra("FromTo", 5);
        intent.putExtra("extra_select_photo_min_side", 360);
        if (!TextUtils.isEmpty(SelectedImageStore.pendingSelectionTag)) {
            intent.putExtra("DefaultBucketPath", SelectedImageStore.pendingSelectionTag);
        }
        intent.setClass(BaseApplication.getApplication(), AlbumActivity.class);
        startActivityForResult(intent, 4);
    }

    @Override
    public void onPatchSelected(@NonNull PatchedWorldEntity patchedWorldEntity) {
        PugLog.recordLevel1("ActivityPuzzle", "onPuzzleAppliedOnPreview");
        if (previewController != null) {
            previewController.applyPatchedWorldOnPreview(patchedWorldEntity);
        }
        if (uiHelper != null) {
            uiHelper.switchToSelector(patchedWorldEntity instanceof NewPuzzlePosterEntity ? "FragmentPuzzlePosterSelector" : "FragmentPuzzleJointSelector");
        }
        this.patchedWorldEntity = patchedWorldEntity;
        this.backgroundEntity = null;

        // 素材自带音乐时加载音乐
        if (patchedWorldEntity.getMusicId() != 0) {
            applyMusic(patchedWorldEntity.getMusicId(), patchedWorldEntity.getMusicStartAt());
            musicFragment.setDuration(patchedWorldEntity.getDuration());
        } else {
            // 清除已选音乐
            resetMusicIfNeeded();
            final long musicTotalTime = getTotalVideoDuration();
            musicFragment.setDuration(musicTotalTime == 0 ? patchedWorldEntity.getDuration() : musicTotalTime);
        }
    }

    /**
     * Maps the preview controller's status messages to activity actions: a process failure ends
     * via onDataLost, a load failure via onLoadImageFailed, and a finished preview refreshes the
     * checked state; the handler is reached only while the weakly held activity is still alive.
     */
    private static class PuzzleHandler extends WeakActivityHandler<ActivityPuzzle> {
        PuzzleHandler(ActivityPuzzle owner) {
            super(owner);
        }

        @Override
        protected void handleActivityMessage(ActivityPuzzle puzzle, Message msg) {
            if (msg.what == PuzzlePreviewController.MSG_PUZZLE_PROCESS_FAILED) {
                puzzle.onDataLost();
            } else if (msg.what == PuzzlePreviewController.MSG_PUZZLE_LOAD_IMAGE_FAILED) {
                puzzle.onLoadImageFailed();
            } else if (msg.what == PuzzlePreviewController.MSG_PUZZLE_PROCESS_SUCCESS) {
                PugLog.recordLevel1("ActivityPuzzle", "Puzzle process successfully");
            } else if (msg.what == PuzzlePreviewController.MSG_PUZZLE_PREVIEW_PROCESS_SUCCESS) {
                PugLog.recordLevel1("ActivityPuzzle", "Message not cared.");
                puzzle.refreshCheckedState();
            }
        }
    }
}
