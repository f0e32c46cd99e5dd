/*
 * Runs a photo picker that swaps a bucket (folder) list, a thumbnail grid and a full-size gallery
 * in one container, with a selector strip for multi-select and a bottom tips panel (used only when
 * fromTo is 7) in containers of their own. The integer currentFragmentFlag records the visible
 * page (0 bucket list, 1 grid, 2 gallery), survives recreation and drives back navigation. A
 * picked image passes existence, format and size checks and then either returns to the caller as
 * an Intent result, optionally through a reflectively created AlbumResultCallback, or, when fromTo
 * is 7, enters a face-detection chain that ends in another editor screen. Slow work is handed to
 * BackgroundExecutor and comes back through AlbumHandler messages, while static fields in
 * ZaldeMexConfig, ZaldeMexPaths, SelectedImageStore and FaceDataHolder carry data between steps.
 * No fragment is built until the storage permission requested in onCreate is reported granted.
 */
package com.renvozo.album2.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.album2.purecolor.PureColorActivity;
import com.renvozo.album2.util.AlbumResultCallback;
import com.renvozo.album2.util.ZaldeMexFaceChecker;
import com.renvozo.album2.util.FaceDetectCallback;
import com.renvozo.album2.util.ImageSelectChecker;
import com.renvozo.album2.util.ImageUtils;
import com.renvozo.album2.util.MediaUtil;
import com.renvozo.album2.util.PlainImageChecker;
import com.renvozo.album2.util.ResultCallback;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.bean.VideoNotClickBean;
import com.renvozo.business.ads.core.MtbDataManager;
import com.renvozo.common.MeiyanMatrixHelper;
import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.framework.R;
import com.renvozo.image_process.ExifHelper2;
import com.renvozo.image_process.FaceManagerReflector;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.library.uxkit.context.SimplePermissionResultAdapter;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;
import com.renvozo.meitupic.camera.configurable.contract.CameraFeature;
import com.renvozo.mtcommunity.publish.PublishStore;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.AiCloudAgreementDialog;

import analytics.AnalyticsUtil;
import app.async.BackgroundExecutor;
import app.async.CameraLauncher;
import app.bridge.ZaldeMexBridge;
import app.bridge.JalroTroLauncher;
import camera.options.CameraOptions;
import cloud.evvelor.ZaldeMexAnalytics;
import cloud.evvelor.ZaldeMexConfig;
import cloud.evvelor.ZaldeMexPaths;
import cloud.evvelor.FaceCropper;
import cloud.evvelor.PhotoRatioChecker;
import display.DensityUtils;
import files.FileUtils;
import frame.GlideRequestsFactory;
import app.ui.handler.WeakActivityHandler;
import notch.ActivityCallbacks;
import ui.BitmapUtils;
import postprocess.FaceDataHolder;
import report.ClickReporter;
import app.router.model.RedirectInfo;
import media.selection.SelectedImageStore;
import stats.StatsCollector;
import toast.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives callbacks from the grid, bucket list, gallery and selector fragments; each callback
 * either switches pages with one FragmentTransaction or ends the pick by setting a result and
 * finishing.
 */
public class AlbumActivity extends PermissionCompatActivity
        implements ImageFragment.ImageFragmentCallback,
        BucketFragment.BucketListener,
        GalleryFragment.GalleryListener,
        BaseFragment.GalleryHost,
        AlbumSelectorFragment.OnSelectorClickListener,
        ActivityCallbacks {

    /**
     * Static, so it is shared by every instance; isFastDoubleClick rewrites it on each call,
     * including calls it rejects.
     */
    private static long lastClickTime;
    public ImageFragment thumbFragment;
    public AlbumSelectorFragment selectorFragment;
    /**
     * Visible page as laid out in setupFragments: 0 bucket list, 1 grid, 2 gallery. onBackPressed
     * walks it 2 to 1 to 0 and finishes on 0.
     */
    private int currentFragmentFlag = 1;
    /**
     * Caller-supplied mode from the "FromTo" extra, default 1; most branches compare it with fixed
     * values, and 7 sends picks into the face-detection chain instead of a plain result.
     */
    private int fromTo = 1;
    /**
     * Little-program mode: a pick is rescaled, saved to ZaldeMexPaths.cutEffectBitmapPath, and
     * only that path is returned.
     */
    private boolean littleProgramVersion1 = false;
    private boolean showAlbumTips;
    private boolean fullScreen;
    private boolean fromCameraForCommunity = false;
    /**
     * Holds at most one entry, rebuilt by saveAnalyticsSource, and is sent as the parameters of
     * the "album_picenter" event.
     */
    private final HashMap<String, String> analyticsParams = new HashMap<>(8);
    private boolean pictureLimit = false;
    /**
     * Picks the back result code, 48 when true and 0 when false, and also gates the extra back
     * handling in onKeyDown and the start-puzzle event in onConfirmSelection.
     */
    private boolean backEnable = true;
    private boolean needShowGif = true;
    /**
     * Created lazily in several methods; startFaceQuickTake replaces it with a fresh instance on
     * every call.
     */
    private WaitingDialog waitingDialog;
    private ZaldeMexFaceChecker faceDetector;
    /**
     * Images picked in multi-select or replace mode; onConfirmSelection returns them and onDestroy
     * empties it.
     */
    private final SelectedImageStore puzzleSelector = new SelectedImageStore();
    /**
     * Built by reflection in readIntentExtras only when the caller sends a non-negative request
     * code and a class name; while null, results go out through setResult alone.
     */
    private AlbumResultCallback resultCallback = null;
    private int requestCode;
    public boolean multipleSelected = false;
    /**
     * In replace mode a single tap returns at once through onImageSelectedResult instead of adding
     * to the selector.
     */
    private boolean replaceMode = false;
    /**
     * Exact number of images onConfirmSelection requires; -1 accepts any count.
     */
    private int amountToSelect = -1;
    /**
     * Debounce flag for bucket taps: cleared in onBucketSelected and set again by AlbumHandler
     * after DELAY_MILLIS_RESPONSE_BUCKET_ITEM_CLICK.
     */
    private boolean canRespondToBucketClick = true;
    private final Handler handler = new AlbumHandler(this);

    /**
     * Minimum width and height an image needs to be picked; -1 becomes a 1 x 1 threshold at each
     * use.
     */
    private int minSidePixels = -1;

    private PlainImageChecker bitmapSaver;
    /**
     * Kept so the permission callback in onCreate, which runs later, can hand the restored bundle
     * to setupFragments.
     */
    private Bundle savedState;
    private BucketFragment bucketFragment;
    private GalleryFragment galleryFragment;
    private ZaldeMexTipsFragment bottomTipsFragment;

    /**
     * Synchronized on the class, so concurrent callers read and write lastClickTime one at a time.
     * Taps at 1000 ms and 1300 ms: 300 < 500, so the second returns true; the time is stored
     * either way, so a third tap at 1700 ms (400 after the last) is rejected too.
     */
    private static synchronized boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        // 两次点击的间隔小于500毫秒时判定为连点操作
        boolean fastDoubleClick = time - lastClickTime < 500;
        lastClickTime = System.currentTimeMillis();
        return fastDoubleClick;
    }

    /**
     * Maps fromTo to one analytics key and stores uxInfo under it, e.g. fromTo 5 with "点击开始拼图"
     * gives {"拼图": "点击开始拼图"}. Modes not listed leave the map empty, and the clear runs first so no
     * earlier entry is sent with the next event.
     */
    private void saveAnalyticsSource(String uxInfo) {
        analyticsParams.clear();
        switch (fromTo) {
            case 0:
            case 9:
                analyticsParams.put("相机", uxInfo);
                break;
            case 1:
            case 11:
                analyticsParams.put("美化", uxInfo);
                break;
            case 2:
                analyticsParams.put("美容", uxInfo);
                break;
            case 3:
            case 5:
                analyticsParams.put("拼图", uxInfo);
                break;
            case 7:
                analyticsParams.put("云特效", uxInfo);
                break;
            case 12:
                analyticsParams.put("使用同款", uxInfo);
                break;
        }
    }

    /**
     * Reached from MSG_CAPTURE_IMAGE_SAVED; builds the result and finishes through
     * finishWithCaptureResult on BackgroundExecutor.
     */
    private void scheduleFinishWithResult() {
        BackgroundExecutor.execute(this::finishWithCaptureResult);
    }

    /**
     * Three exits for a chosen image: little-program mode saves a rescaled copy and returns its
     * path, fromTo 7 starts face detection, and every other mode returns the image URI together
     * with all of the launching intent's extras and the ImageInfo under
     * "extra_key_puzzle_image_item_info".
     */
    private void onImageSelectedResult(ImageInfo info) {
        if (littleProgramVersion1) {
            saveLittleProgramBitmap(info.getImagePath());
        } else {
            if (fromTo == 7) {
                detectFaceFromPath(info.getImagePath());
            } else {
                PugLog.recordLevel1("AlbumActivity", "setOnResult:");
                Intent data = new Intent();
                data.setData(info.getImageUri());
                // The caller's extras are copied first, so the returned intent holds whatever the
                // caller sent plus the picked image.
                if (getIntent() != null) {
                    data.putExtras(getIntent());
                }
                data.putExtra("extra_key_puzzle_image_item_info", info);
                setResult(RESULT_OK, data);
                boolean needFinish = true;
                //如果需要自定义返回的Intent，需要在类AlbumResultCallback中自己finish
                if (resultCallback != null) {
                    // "FromTo" is re-read from the intent with default 0, while the fromTo field
                    // defaults to 1.
                    data.putExtra("FromTo", this.getIntent().getIntExtra("FromTo", 0));
                    needFinish = resultCallback.onAlbumResult(this, requestCode, RESULT_OK, data);
                }
                if (needFinish) {
                    finish();
                }
            }
        }
    }

    /**
     * Camera-shot variant of onImageSelectedResult: the path travels in
     * "key_take_photo_in_album_result_path" with "key_take_photo_in_album" set, and finish runs
     * whatever the callback returns.
     */
    private void returnTakenPhotoPath(String filePath) {
        if (fromTo == 7) {
            detectFaceFromPath(filePath);
        } else {
            PugLog.recordLevel1("AlbumActivity", "setOnResult: filePath: " + filePath + "; KEY_TAKE_PHOTO_IN_ALBUM: " + true);
            Intent data = new Intent();
            if (getIntent() != null) {
                data.putExtras(getIntent());
            }
            data.putExtra("key_take_photo_in_album_result_path", filePath);
            data.putExtra("key_take_photo_in_album", true);
            setResult(RESULT_OK, data);
            if (resultCallback != null) {
                data.putExtra("FromTo", this.getIntent().getIntExtra("FromTo", 0));
                resultCallback.onAlbumResult(this, requestCode, RESULT_OK, data);
            }
            finish();
        }
    }

    /**
     * Pure-colour variant of returnTakenPhotoPath; it reuses the taken-photo keys for the path and
     * adds "key_pure_color_type".
     */
    private void returnPureColorResult(String filePath, String purColorType) {
        if (fromTo == 7) {
            detectFaceFromPath(filePath);
        } else {
            PugLog.recordLevel1("AlbumActivity", "setOnResult: filePath: " + filePath + "; purColorType: " + purColorType);
            Intent data = new Intent();
            if (getIntent() != null) {
                data.putExtras(getIntent());
            }
            data.putExtra("key_take_photo_in_album_result_path", filePath);
            data.putExtra("key_take_photo_in_album", true);
            data.putExtra("key_pure_color_type", purColorType);
            setResult(RESULT_OK, data);
            if (resultCallback != null) {
                data.putExtra("FromTo", this.getIntent().getIntExtra("FromTo", 0));
                resultCallback.onAlbumResult(this, requestCode, RESULT_OK, data);
            }
            finish();
        }
    }

    /**
     * Starts the fromTo 7 chain: ZaldeMexFaceChecker.processImage, then runFaceResult, then
     * saveAndReturnFaceResult on BackgroundExecutor, then MSG_CHECK_FACE_FINISH, then
     * startZaldeMexProcess. The waiting dialog shown here is dismissed by the checker's cancel or
     * by AlbumHandler.
     */
    private void detectFaceFromPath(final String path) {
        if (isFastDoubleClick()) {
            return;
        }
        // For fromTo 7 this is where the "album_picenter" event is sent; the callers only fill
        // analyticsParams.
        EventReporter.onEvent("album_picenter", analyticsParams);
        // The dialog and the checker are created once and reused for later picks.
        if (waitingDialog == null) {
            waitingDialog = new WaitingDialog(this);
        }
        waitingDialog.setCancelable(true);
        waitingDialog.show();

        if (faceDetector == null) {
            faceDetector = new ZaldeMexFaceChecker(this);
        }

        // Written into static FaceState before processing starts; the EXIF data is read from the
        // file at path, not from the scaled NativeBitmap.
        ZaldeMexConfig.FaceState.exifInfo = ExifHelper2.createExifInterface(path);
        ZaldeMexConfig.FaceState.faceLimit = 3;
        int viewSize = -1;
        //根据云特效分类压制图片尺寸
        if (3100 != ZaldeMexConfig.CategoryState.categoryId) {
            //屏幕尺寸的两倍与 1280 中较大的一个，即为展示图片的大小
            viewSize = Math.max(DensityUtils.getScreenWidth() << 1, 1280);
        }
        // viewSize is -1 for category 3100 and goes to the loader unchanged; otherwise a 1080 px
        // wide screen gives max(2160, 1280) = 2160 and a 540 px one gives max(1080, 1280) = 1280.
        NativeBitmap loadedImage = MteImageLoader.loadImageFromFileToNativeBitmap(path, viewSize, true, false);
        faceDetector.processImage(loadedImage, new FaceDetectCallback() {
            @Override
            public void onFaceDetected(NativeBitmap bitmap, MTFaceData data) {
                runFaceResult(path, bitmap, data);
            }

            @Override
            public void cancel() {
                if (waitingDialog != null && waitingDialog.isShowing()) {
                    waitingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Little-program path: loads at max(2 x screen width, 1280), runs PlainImageChecker, saves the
     * result at quality 100 to ZaldeMexPaths.cutEffectBitmapPath on BackgroundExecutor and posts
     * MSG_CAPTURE_IMAGE_SAVED, which leads to finishWithCaptureResult returning that path.
     */
    private void saveLittleProgramBitmap(final String path) {
        if (isFastDoubleClick()) {
            return;
        }
        int viewSize = Math.max(DensityUtils.getScreenWidth() << 1, 1280);
        NativeBitmap loadedImage = MteImageLoader.loadImageFromFileToNativeBitmap(path, viewSize, true, false);

        if (bitmapSaver == null) {
            bitmapSaver = new PlainImageChecker(this);
        }
        bitmapSaver.processImage(loadedImage, new FaceDetectCallback() {
            @Override
            public void onFaceDetected(final NativeBitmap bitmap, MTFaceData facedata) {
                // The disk write is moved onto BackgroundExecutor instead of running inside the
                // checker callback.
                BackgroundExecutor.execute(() -> saveBitmap(bitmap));
            }

            private void saveBitmap(NativeBitmap bitmap) {
                // 创建目录
                File dir = new File(ZaldeMexPaths.cacheDir);
                // A failed mkdirs is only logged; the save is still attempted.
                if (!dir.exists()) {
                    boolean succeededToMkdirs = dir.mkdirs();
                    if (!succeededToMkdirs) {
                        PugLog.recordLevel4("AlbumActivity", "checkBitmapFromLittleProgram justGo create folder failed!");
                    }
                }
                MteImageLoader.saveImageToDisk(bitmap, ZaldeMexPaths.cutEffectBitmapPath, 100);

                // Routing through AlbumHandler brings the follow-up back to the activity's
                // Handler, which dismisses the dialog before the finish is scheduled.
                Message msg = handler.obtainMessage(AlbumHandler.MSG_CAPTURE_IMAGE_SAVED);
                handler.sendMessage(msg);
            }

            @Override
            public void cancel() {
                if (waitingDialog != null && waitingDialog.isShowing()) {
                    waitingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Moves the file copy and size check for the detected face onto BackgroundExecutor.
     */
    private void runFaceResult(final String path, final NativeBitmap bitmap, final MTFaceData data) {
        BackgroundExecutor.execute(() -> saveAndReturnFaceResult(path, data, bitmap));
    }

    /**
     * True for fromTo 3 or 5; canSelectPuzzleImage adds a format check on top.
     */
    public boolean isPuzzleMode() {
        return fromTo == 3 || fromTo == 5;
    }

    private boolean isSplicePuzzleMode() {
        return fromTo == 3 || fromTo == 5;
    }

    private boolean isMode11() {
        return fromTo == 11;
    }


    /**
     * Lets the grid absorb one back press: true when ImageFragment hid its hollow guide, false
     * when it did not or no grid exists.
     */
    private boolean canHandleBackInFragment() {
        if (thumbFragment != null) {
            return thumbFragment.hideHollowGuide();
        }
        return false;
    }

    /**
     * Preloads earlier picks from "extra_key_puzzle_image_info". In replace mode the entry named
     * by "isReplaceId" is removed; without that id a toast is shown and the activity finishes. A
     * missing list leaves the selector as it was.
     */
    private void loadPuzzleImageInfos() {
        ArrayList<ImageInfo> infoList = getIntent().getParcelableArrayListExtra("extra_key_puzzle_image_info");
        if (infoList != null) {
            puzzleSelector.setValidImages(infoList);
            if (replaceMode) {
                int replaceId = getIntent().getIntExtra("isReplaceId", -1);
                if (replaceId != -1) {
                    puzzleSelector.removeImage(replaceId);
                } else {
                    ToastUtil.showToastWithContext(getApplicationContext(), this.getString(R.string.choosen_pic_null));
                    this.finish();
                }
            }
        }
    }

    /**
     * Saved state wins over the intent, so a recreated activity keeps its page and modes, while
     * requestCode and the callback always come from the intent. The twelve keys match
     * onSaveInstanceState one to one, so a new key has to be added in both places.
     */
    private void readIntentExtras(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            currentFragmentFlag = savedInstanceState.getInt("CurrentFragmentFlag", 1);
            fromTo = savedInstanceState.getInt("FromTo", 1);
            fromCameraForCommunity = savedInstanceState.getBoolean("from_camera_for_community", false);
            multipleSelected = savedInstanceState.getBoolean("isMultipleSelected", false);
            replaceMode = savedInstanceState.getBoolean("isReplace", false);
            backEnable = savedInstanceState.getBoolean("back_enable", true);
            pictureLimit = savedInstanceState.getBoolean("PICTURE_LIMIT", false);
            needShowGif = savedInstanceState.getBoolean("IS_NEED_SHOW_GIF", true);
            amountToSelect = savedInstanceState.getInt("key_amount_of_photos_to_select", -1);
            minSidePixels = savedInstanceState.getInt("extra_select_photo_min_side", -1);
            littleProgramVersion1 = savedInstanceState.getBoolean("EXTRA_LITTLE_PROGRAM_VERSION_1", false);
            showAlbumTips = savedInstanceState.getBoolean("EXTRA_LITTLE_PROGRAM_SHOW_ALBUM_TIPS", false);
        } else {
            currentFragmentFlag = 1;
            fromTo = getIntent().getIntExtra("FromTo", 1);
            fromCameraForCommunity = getIntent().getBooleanExtra("from_camera_for_community", false);
            multipleSelected = getIntent().getBooleanExtra("isMultipleSelected", false);
            replaceMode = getIntent().getBooleanExtra("isReplace", false);
            backEnable = getIntent().getBooleanExtra("back_enable", true);
            pictureLimit = getIntent().getBooleanExtra("PICTURE_LIMIT", false);
            needShowGif = getIntent().getBooleanExtra("IS_NEED_SHOW_GIF", true);
            amountToSelect = getIntent().getIntExtra("key_amount_of_photos_to_select", -1);
            minSidePixels = getIntent().getIntExtra("extra_select_photo_min_side", -1);
            littleProgramVersion1 = getIntent().getBooleanExtra("EXTRA_LITTLE_PROGRAM_VERSION_1", false);
            showAlbumTips = getIntent().getBooleanExtra("EXTRA_LITTLE_PROGRAM_SHOW_ALBUM_TIPS", false);
        }
        requestCode = getIntent().getIntExtra("EXTRA_REQUEST_CODE", -1);
        if (requestCode >= 0) {
            String className = getIntent().getStringExtra("EXTRA_ALBUM_RESULT_CALLBACK_CLASS_NAME");
            if (className != null) {
                try {
                    // Class.forName plus newInstance needs a public no-argument constructor; any
                    // failure, including a class of the wrong type, is printed and leaves
                    // resultCallback null.
                    resultCallback = (AlbumResultCallback) Class.forName(className).newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * On restore, fragments are looked up by tag, the selector follows multipleSelected and the
     * other panels are shown or hidden to match currentFragmentFlag. On a fresh start only the
     * grid, plus the selector in multi-select, is added; bucket and gallery fragments are created
     * later by their show methods.
     */
    private void setupFragments(Bundle savedInstanceState) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        //从保存的状态中恢复已有的Fragment
        if (savedInstanceState != null) {
            thumbFragment = (ImageFragment) manager.findFragmentByTag("ThumbFragment");
            bucketFragment = (BucketFragment) manager.findFragmentByTag("BucketFragment");
            galleryFragment = (GalleryFragment) manager.findFragmentByTag("GalleryFragment");
            selectorFragment = (AlbumSelectorFragment) manager.findFragmentByTag("SelectorFragment");
            if (selectorFragment != null) {
                if (multipleSelected) {
                    transaction.show(selectorFragment);
                } else {
                    transaction.hide(selectorFragment);
                }
            }
            switch (currentFragmentFlag) {
                case 1: {
                    showBucketFragment(false, transaction);
                    showGalleryFragment(false, transaction);
                    transaction.show(thumbFragment);
                    showBottomTipsFragment(true, transaction);
                    break;
                }
                case 2: {
                    showBucketFragment(false, transaction);
                    showGalleryFragment(true, transaction);
                    transaction.hide(thumbFragment);
                    showBottomTipsFragment(false, transaction);
                    break;
                }
                case 0: {
                    showBucketFragment(true, transaction);
                    showGalleryFragment(false, transaction);
                    transaction.hide(thumbFragment);
                    showBottomTipsFragment(false, transaction);
                    break;
                }
            }
            transaction.commitAllowingStateLoss();
        } else {
            BucketInfo bucketInfo = getDefaultBucket();
            // The ImageFragment factory depends on mode: fromTo 17 gets the camera-tips variant,
            // little-program mode a cancel-button variant with "enable_cancel_button" put on the
            // intent, modes 3, 5, 10, 11 and 16 pass false as the fourth argument, and all others
            // pass true.
            if (fromTo == 17) {
                thumbFragment = ImageFragment.newInstanceWithCameraTips(bucketInfo, fromTo, false, true, true, true);
            } else {
                if (littleProgramVersion1) {
                    Intent intent = getIntent();
                    if (intent != null) {
                        intent.putExtra("enable_cancel_button", true);
                    }
                    thumbFragment = ImageFragment.newInstanceFromActivityWithCancel(this, bucketInfo, fromTo, false, true, true);
                } else if (isSplicePuzzleMode() || isMode11() || fromTo == 10 || fromTo == 16) {
                    thumbFragment = ImageFragment.newInstanceFromActivity(this, bucketInfo, fromTo, false, true);
                } else {
                    thumbFragment = ImageFragment.newInstanceFromActivity(this, bucketInfo, fromTo, true, true);
                }
            }
            transaction.add(R.id.album_content, thumbFragment, "ThumbFragment");
            if (multipleSelected) {
                showSelectorFragment(true, transaction);
            }
            showBottomTipsFragment(true, transaction);
            transaction.commitAllowingStateLoss();
        }
        // The community notice is posted through the handler 100 ms later instead of during setup.
        if (fromTo == 0 && fromCameraForCommunity) {
            handler.postDelayed(this::showCommunityDisabledTips, 100L);
        }
    }

    /**
     * 判断选中图片的合法性<br>
     * 加入对删除的图片的判断
     */
    private boolean isValidImagePath(String imagePath) {
        // A missing file and one that does not decode get the same choosen_pic_del_retry toast.
        if (!FileUtils.isFileExists(imagePath)) {
            showImageDeletedTip();
            return false;
        }

        // 图片当做文件存在，同时若图片损坏之类，也返回false
        if (!BitmapUtils.isImageValid(imagePath)) {
            showImageDeletedTip();
            return false;
        }
        return true;
    }

    /**
     * 只将图片显示在GalleryFragment上
     */
    private void showGalleryFragment(boolean show, FragmentTransaction transaction) {
        // Creates the fragment the first time it is shown and only toggles visibility afterwards;
        // hiding before it exists does nothing. showBucketFragment and showSelectorFragment follow
        // the same pattern.
        if (show) {
            if (galleryFragment == null) {
                galleryFragment = GalleryFragment.newInstanceFromActivity(this, fromTo, false);
                transaction.add(R.id.album_content, galleryFragment, "GalleryFragment");
            } else {
                transaction.show(galleryFragment);
            }
        } else {
            if (galleryFragment != null) {
                transaction.hide(galleryFragment);
            }
        }
    }


    private void showBucketFragment(boolean show, FragmentTransaction transaction) {
        if (show) {
            if (bucketFragment == null) {
                bucketFragment = BucketFragment.newInstanceFromActivity(this, getDefaultBucket(), fromTo, false);
                transaction.add(R.id.album_content, bucketFragment, "BucketFragment");
            } else {
                transaction.show(bucketFragment);
            }
        } else {
            if (bucketFragment != null) {
                transaction.hide(bucketFragment);
            }
        }
    }

    /**
     * A new selector gets the required count, a tips flag from isVideoClickable and the grid as
     * its listener, and goes into R.id.album_selector rather than the main content area.
     */
    private void showSelectorFragment(boolean show, FragmentTransaction transaction) {
        if (show) {
            if (selectorFragment == null) {
                selectorFragment = AlbumSelectorFragment.newInstance(amountToSelect, fromTo);
                selectorFragment.setShowTips(isVideoClickable());
                selectorFragment.setActivityListener(thumbFragment);
                transaction.add(R.id.album_selector, selectorFragment, "SelectorFragment");
            } else {
                transaction.show(selectorFragment);
            }
        } else {
            if (selectorFragment != null) {
                transaction.hide(selectorFragment);
            }
        }
    }

    /**
     * 根据 {@link com.renvozo.bean.VideoNotClickBean} 判断是否可点击
     *
     * @return true 表示可点击，false表示不可点击
     */
    private boolean isVideoClickable() {
        VideoNotClickBean bean = null;
        if (getIntent() != null) {
            bean = (VideoNotClickBean) getIntent().getSerializableExtra("VideoNotClickBean");
        }
        if (bean == null) {
            // 默认可点击
            return true;
        } else {
            return !(bean.videoNotClick);
        }
    }

    /**
     * Resolves the starting folder: a parcelable "DefaultBucket" wins, then "DefaultBucketPath",
     * then the app's save directory. The path loses one trailing slash and is looked up through
     * MediaUtil; with no match, a BucketInfo is built from the path alone, e.g.
     * "/storage/DCIM/Camera/" becomes "/storage/DCIM/Camera" with name "Camera".
     */
    public BucketInfo getDefaultBucket() {
        BucketInfo bucket = getIntent().getParcelableExtra("DefaultBucket");
        if (bucket != null) {
            return bucket;
        }

        String defaultBucketPath = getIntent().getStringExtra("DefaultBucketPath");

        if (TextUtils.isEmpty(defaultBucketPath)) {
            //清空选中图片标签
            SelectedImageStore.pendingSelectionTag = null;
            SelectedImageStore.gridStateParcelable = null;
            defaultBucketPath = AppConfig.getInstance().getSaveDirectory(getApplicationContext());
        }

        // If the save directory is also null, null is returned and setupFragments passes it on to
        // the fragments.
        if (defaultBucketPath == null) {
            return null;
        }

        if (defaultBucketPath.endsWith("/")) {
            defaultBucketPath = defaultBucketPath.substring(0, defaultBucketPath.length() - 1);
        }

        bucket = MediaUtil.findBucketByPath(this, defaultBucketPath, false);
        if (bucket != null) {
            return bucket;
        }

        bucket = new BucketInfo(
                null,
                null,
                0L,
                defaultBucketPath.substring(defaultBucketPath.lastIndexOf("/") + 1),
                defaultBucketPath,
                0);

        return bucket;
    }

    /**
     * Shaped like a DialogInterface.OnClickListener so it can be passed as a method reference to
     * the agreement dialog.
     */
    private void onDialogFinish(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Continues to onProcessMenuClick, which checks the image and, unless an ad was opened,
     * reopens it through onImageThumbItemOpen.
     */
    private void onDialogGotoAdvance(ImageInfo info, DialogInterface dialogInterface, int i) {
        onProcessMenuClick(info);
    }

    /**
     * 显示AI云服务协议弹窗
     */
    private void showVideoPermissionDialog(ImageInfo info) {
        // One listener finishes the activity; the other continues with the same image through
        // onProcessMenuClick.
        AiCloudAgreementDialog.showCloudAgreementDialog(this, this::onDialogFinish, (dialogInterface, i) -> onDialogGotoAdvance(info, dialogInterface, i));
    }

    /**
     * Runs on BackgroundExecutor. Copies the picked file to ZaldeMexPaths.originBitmapPath,
     * creating the cache directory first, then sends FaceCropper.checkMinSize's result as arg1 of
     * MSG_CHECK_FACE_FINISH. A copy failure is only printed, so the check and the message still go
     * out.
     */
    private void saveAndReturnFaceResult(String path, MTFaceData data, NativeBitmap loadedImage) {
        try {
            // 创建目录
            File dir = new File(ZaldeMexPaths.cacheDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            FileUtils.copyFile(path, ZaldeMexPaths.originBitmapPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int result = FaceCropper.checkMinSize(data, loadedImage);
        Message msg = new Message();
        msg.what = AlbumHandler.MSG_CHECK_FACE_FINISH;
        msg.arg1 = result;
        handler.sendMessage(msg);
    }

    private void showCommunityDisabledTips() {
        ToastUtil.showToastWithContext(BaseApplication.getApplication(), this.getString(R.string.mt_community_disable_tips));
    }

    /**
     * Result of ImageSelectChecker: when no ad was opened the image goes back through
     * onImageThumbItemOpen, which repeats all its checks; when one was, nothing more happens here.
     */
    private void onAdvanceProcessDone(ImageInfo info, boolean isAd) {
        if (!isAd) {
            onImageThumbItemOpen(info);
        }
    }

    /**
     * Returns only the cut-effect path, without the caller's extras, after clearing the beautify
     * cache.
     */
    private void finishWithCaptureResult() {
        ZaldeMexBridge.clearBeautifyCache();

        Intent intent = new Intent();
        intent.putExtra("key_take_photo_in_album_result_path", ZaldeMexPaths.cutEffectBitmapPath);
        this.setResult(RESULT_OK, intent);

        this.finish();
    }

    /**
     * Runs on BackgroundExecutor after the size check. Little-program mode returns the cut-effect
     * path the same way finishWithCaptureResult does; otherwise the editor page for the current
     * categoryId is opened through ZaldeMexBridge.
     */
    private void launchZaldeMexEditor() {
        ZaldeMexBridge.clearBeautifyCache();

        if (littleProgramVersion1) {
            Intent intent = new Intent();
            intent.putExtra("key_take_photo_in_album_result_path", ZaldeMexPaths.cutEffectBitmapPath);
            this.setResult(RESULT_OK, intent);

            this.finish();
        } else {
            final String filePath = ZaldeMexPaths.getHtmlPath(ZaldeMexConfig.CategoryState.categoryId);
            Intent intent = ZaldeMexBridge.getProcessIntent(false, filePath);
            if (waitingDialog != null) {
                waitingDialog.dismiss();
            }
            // When ZaldeMexBridge gives no intent, a fallback action is started with SINGLE_TOP
            // and CLEAR_TOP. These flags bring an existing instance of that screen to the top
            // instead of stacking a new one.
            if (intent != null) {
                startActivity(intent);
            } else {
                intent = new Intent("com.renvozo.mtxx.action.cloud_evvelor");
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    /**
     * Shows again the dialog AlbumHandler dismissed before branching on arg1, logs the entry and
     * moves the rest onto BackgroundExecutor.
     */
    private void startZaldeMexProcess() {
        if (waitingDialog != null && !waitingDialog.isShowing()) {
            waitingDialog.show();
        }
        ZaldeMexAnalytics.logPicCenter(true);
        BackgroundExecutor.execute(this::launchZaldeMexEditor);
    }

    /**
     * This and the two handlers below run through runOnUiThread from checkImageForZaldeMex and use
     * the dialog startFaceQuickTake created.
     */
    private void showPicSizeError() {
        ZaldeMexAnalytics.logPicCenterFail("图片尺寸");
        waitingDialog.dismiss();
        ToastUtil.showResToast(R.string.cloud_evvelor_error_pic_size);
    }

    private void showNoFaceError() {
        ZaldeMexAnalytics.logPicCenterFail("无人脸");
        waitingDialog.dismiss();
        ToastUtil.showResToast(R.string.no_face);
    }

    /**
     * A single face goes straight to the analysis page with the original path.
     */
    private void handleSingleFace(String path) {
        waitingDialog.dismiss();
        JalroTroLauncher.openJalroTroAnalyze(this, path);
    }

    private void handleMultipleFaces(MTFaceData data, String path) {
        waitingDialog.dismiss();

        // Face data is handed over through static FaceDataHolder.faceData, not through the launch
        // call, so it is set before openJalroTroMultiFacesChoose.
        FaceDataHolder.faceData = data;
        JalroTroLauncher.openJalroTroMultiFacesChoose(this, path, null);
    }

    /**
     * Runs on BackgroundExecutor from startFaceQuickTake, so every UI step goes through
     * runOnUiThread. Checks run in order: aspect ratio, any face, then one face versus several.
     */
    private void checkImageForZaldeMex(String path) {
        if (ZaldeMexConfig.featureEnabled) {
            EventReporter.onEvent("album_picenter", "云特效", "相机大图点击进入");
        } else {
            EventReporter.onEvent("album_picenter", "云特效", "大图点击进入");
        }
        ZaldeMexConfig.FaceState.exifInfo = ExifHelper2.createExifInterface(path);
        ZaldeMexConfig.FaceState.faceLimit = 3;
        // A 720 px wide screen gives max(1440, 1280) = 1440; a 600 px one gives 1280.
        int viewSize = Math.max(DensityUtils.getScreenWidth() << 1, 1280);
        NativeBitmap loadedImage = MteImageLoader.loadImageFromFileToNativeBitmap(path, viewSize, true, false);

        // 检测图片尺寸
        if (!PhotoRatioChecker.isRatioAllowed(loadedImage.getWidth(), loadedImage.getHeight())) {
            runOnUiThread(this::showPicSizeError);
            return;
        }
        // 检测是否存在人脸
        final MTFaceData data = FaceManagerReflector
                .detectFace(loadedImage, MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_IMAGE_FD_FA);

        // A null result and a zero count both end in the no-face toast.
        if (data == null || data.getFaceCounts() < 1) {
            runOnUiThread(this::showNoFaceError);
            return;
        }

        if (data.getFaceCounts() == 1) {
            //单人
            runOnUiThread(() -> handleSingleFace(path));

        } else if (data.getFaceCounts() > 1) {
            //多张人脸
            runOnUiThread(() -> handleMultipleFaces(data, path));

        } else {
            waitingDialog.dismiss();
        }
    }

    private void showImageDeletedTip() {
        ToastUtil.showToastWithContext(getApplicationContext(), this.getString(R.string.choosen_pic_del_retry));
    }

    /**
     * Used by onNewIntent for intents other than fromTo 7: refreshes the grid's default bucket,
     * then shows the bucket list with selector, gallery and tips hidden, and records page 0.
     */
    private void showAlbumList() {
        thumbFragment.refreshDefaultBucket();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in_quick, R.anim.fade_out_quick);
        transaction.hide(thumbFragment);
        showBucketFragment(true, transaction);
        showSelectorFragment(false, transaction);
        showGalleryFragment(false, transaction);
        showBottomTipsFragment(false, transaction);
        transaction.commitAllowingStateLoss();
        currentFragmentFlag = 0;
    }

    /**
     * Does nothing unless the tips fragment exists and fromTo is 7. Showing is skipped once the
     * fragment reports it was dismissed, so a closed panel stays hidden as pages switch.
     */
    protected void showBottomTipsFragment(boolean show, FragmentTransaction transaction) {
        if (bottomTipsFragment == null || fromTo != 7) {
            return;
        }

        if (show) {
            if (!bottomTipsFragment.isDismissed()) {
                transaction.show(bottomTipsFragment);
            }
        } else {
            transaction.hide(bottomTipsFragment);
        }
    }

    /**
     * Grid tap on an image. Returns true only when the item went to multi-select; single picks
     * that finish the activity and all rejections return false. Checks run as: null, fromTo 19
     * limits, file exists, then either the video branch (puzzle modes only) or the image branch
     * (no GIF, minimum size).
     */
    @Override
    public boolean onAddToPuzzle(BucketInfo bucketInfo, ImageInfo info, int uiLocation) {
        ClickReporter.getInstance().clear();
        if (info == null) {
            PugLog.recordLevel4("AlbumActivity", "onImageThumbItemClick imageInfo null~");
            return false;
        }
        // Aspect ratio width / height. For fromTo 19, 500 x 2000 passes the 480 px side check but
        // gives 0.25 < 0.3 and is rejected; 2000 x 500 gives 4.0 > 3.33 and is rejected too.
        float scale = info.getWidth() / (float) (info.getHeight() * 1.0f);
        if (fromTo == 19) {
            if (Math.min(info.getWidth(), info.getHeight()) < 480) {
                ToastUtil.showToastWithContext(this, BaseApplication.getApplication().getString(R.string.cutout_img_diy_min));
                return false;
            }
            if (scale < 0.3f || scale > 3.33f) {
                ToastUtil.showToastWithContext(this, BaseApplication.getApplication().getString(R.string.cutout_img_diy_scale));
                return false;
            }
        }
        if (FileUtils.isFileExists(info.getImagePath())) {
            if (info.isVideo()) {//本身是视频，如果可以拼图的话，拼图
                // Videos are taken only in puzzle modes with a supported format; otherwise false
                // is returned with no toast.
                if (canSelectPuzzleImage(info)) {
                    // In multi-select the selector takes the item, and true is returned even when
                    // no selector exists yet.
                    if (multipleSelected) {
                        if (selectorFragment != null) {
                            selectorFragment.setActivityListener(thumbFragment);
                            selectorFragment.onPhotoSelected(info);
                            return true;
                        } else {
                            return true;
                        }
                    } else {
                        // Replace mode needs only the format check before returning through
                        // onImageSelectedResult.
                        if (replaceMode) {
                            if (ImageUtils.isSupportedImage(info)) {
                                onImageSelectedResult(info);
                            } else {
                                ToastUtil.showToastWithContext(this.getApplicationContext(), this.getString(R.string.unsurport_pic_ratio));
                            }
                        } else {
                            if (pictureLimit && !ImageUtils.isSupportedImagePath(info.getImagePath())) {
                                ToastUtil.showToastWithContext(this.getApplicationContext(), this.getString(R.string.unsurport_pic_ratio));
                                return false;
                            } else {
                                // For fromTo 7 only the map is filled here; detectFaceFromPath,
                                // reached through onImageSelectedResult, sends the event.
                                if (fromTo == 1 || fromTo == 2 || fromTo == 0 || fromTo == 7 || fromTo == 9 || fromTo == 12) {
                                    if (fromTo != 7) {
                                        saveAnalyticsSource("点击照片导入");
                                        EventReporter.onEvent("album_picenter", this.analyticsParams);
                                    } else {
                                        saveAnalyticsSource(!ZaldeMexConfig.featureActive ? "点击照片导入" : "点击相机照片导入");
                                    }
                                }
                                onImageSelectedResult(info);
                            }
                        }
                    }
                }
            } else {
                BitmapFactory.Options options = app.image2.ImageUtils.decodeBounds(info.getImagePath());
                // GIFs are rejected by MIME type before the size check runs.
                if (options != null && "image/gif".equalsIgnoreCase(options.outMimeType)) {
                    ToastUtil.showToastWithContext(getApplicationContext(), this.getString(R.string.meitu_album__toast_gif_not_supported));
                    return false;
                }
                // With minSidePixels at -1 both limits passed to isLargeEnough become 1.
                if (ImageUtils.isLargeEnough(info.getImagePath(), minSidePixels == -1 ? 1 : minSidePixels, minSidePixels == -1 ? 1 : minSidePixels)) {
                    if (multipleSelected) {
                        if (selectorFragment != null) {
                            selectorFragment.onPhotoSelected(info);
                            return true;
                        } else {
                            return true;
                        }
                    } else {
                        if (replaceMode) {
                            if (ImageUtils.isSupportedImage(info)) {
                                onImageSelectedResult(info);
                            } else {
                                ToastUtil.showToastWithContext(this.getApplicationContext(), this.getString(R.string.unsurport_pic_ratio));
                            }
                        } else {
                            if (pictureLimit && !ImageUtils.isSupportedImagePath(info.getImagePath())) {
                                ToastUtil.showToastWithContext(this.getApplicationContext(), this.getString(R.string.unsurport_pic_ratio));
                                return false;
                            } else {
                                if (fromTo == 1 || fromTo == 2 || fromTo == 0 || fromTo == 7 || fromTo == 9 || fromTo == 12) {
                                    if (fromTo != 7) {
                                        saveAnalyticsSource("点击照片导入");
                                        EventReporter.onEvent("album_picenter", this.analyticsParams);
                                    } else {
                                        saveAnalyticsSource(!ZaldeMexConfig.featureActive ? "点击照片导入" : "点击相机照片导入");
                                    }
                                }
                                onImageSelectedResult(info);
                            }
                        }
                    }

                } else {
                    ToastUtil.showToastWithContext(getApplicationContext(), this.getString(R.string.image_too_small));
                }
            }
        } else {
            ToastUtil.showToastWithContext(getApplicationContext(), this.getString(R.string.choosen_pic_del_retry));
            return false;
        }
        return false;
    }

    /**
     * Keeps the grid scrolled to the item the gallery is showing.
     */
    @Override
    public void onPageChanged(ImageInfo info, int position, int count) {
        if (thumbFragment != null) {
            thumbFragment.scrollToPosition(info, position, count);
        }
    }

    /**
     * An empty path is ignored without a toast; a missing or undecodable file gets one from
     * isValidImagePath.
     */
    public void onTakePhotoResult(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        if (!isValidImagePath(filePath)) {
            return;
        }

        returnTakenPhotoPath(filePath);
    }

    /**
     * 全屏显示
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void enterFullScreen() {
        // Recorded so onWindowFocusChanged applies the flags again each time focus returns.
        fullScreen = true;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        // Hides both bars while laying content out behind them; IMMERSIVE_STICKY lets a swipe show
        // the bars briefly without clearing these flags.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Swaps the grid for the bucket list and records page 0, the same layout onBack produces.
     */
    @Override
    public void onBucketEmpty() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in_quick, R.anim.fade_out_quick);
        transaction.hide(thumbFragment);
        showBucketFragment(true, transaction);
        showGalleryFragment(false, transaction);
        showBottomTipsFragment(false, transaction);
        transaction.commitAllowingStateLoss();
        currentFragmentFlag = 0;
    }

    /**
     * Creates a cancelable dialog on first use; hiding before one exists does nothing.
     */
    public void setWaitingVisible(boolean visible) {
        if (visible) {
            if (waitingDialog == null) {
                waitingDialog = new WaitingDialog(this);
                waitingDialog.setCancelable(true);
            }
            waitingDialog.show();
        } else {
            if (waitingDialog != null) {
                waitingDialog.dismiss();
            }
        }
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    @Override
    public void onImageEdit(BucketInfo bucketInfo, ImageInfo info, int uiLocation) {

    }

    /**
     * Opens the gallery at the tapped position. galleryFragment is non-null when
     * setBucketAndPosition is called because showGalleryFragment creates it if needed.
     */
    @Override
    public void onImagePreview(BucketInfo bucketInfo, ImageInfo info,
                               int uiLocation) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in_quick, R.anim.fade_out_quick);
        transaction.hide(thumbFragment);
        showGalleryFragment(true, transaction);
        showBucketFragment(false, transaction);
        showBottomTipsFragment(false, transaction);
        transaction.commitAllowingStateLoss();
        galleryFragment.setBucketAndPosition(bucketInfo, uiLocation);
        currentFragmentFlag = 2;
    }

    /**
     * Sets 48 when back is enabled and 0 otherwise, then runs the usual page-by-page back;
     * onBackPressed sets the result again only on page 0.
     */
    @Override
    public void onBackClick() {
        if (backEnable) {
            setResult(48, null);
        } else {
            setResult(0, null);
        }
        onBackPressed();
    }

    /**
     * Top-right button. For fromTo 0 or 7 with featureEnabled it cancels and finishes; otherwise
     * it opens a camera, using the internal-photo intent when the caller's camera configuration
     * turns on FACE_Q_TAKE_PHOTO. Only the final branch for other modes starts for result (646),
     * so only that photo comes back through onActivityResult.
     */
    @Override
    public void onRightNaviClick() {
        final CameraConfiguration cameraConfig = getIntent().getParcelableExtra("extra_camera_configuration");
        if (fromTo == 0 || fromTo == 7) {
            if (ZaldeMexConfig.featureEnabled) {
                saveAnalyticsSource("拍照进入");
                EventReporter.onEvent("album_picenter", this.analyticsParams);
                setResult(RESULT_CANCELED);
                if (resultCallback != null) {
                    resultCallback.onAlbumResult(this, requestCode, RESULT_CANCELED, null);
                }
                finish();
            } else {
                if (cameraConfig != null && cameraConfig.isFeatureOn(CameraFeature.FACE_Q_TAKE_PHOTO)) {
                    final Intent intentJalroTro = CameraLauncher.buildInternalPhotoIntent(null);
                    if (intentJalroTro != null) {
                        startActivity(intentJalroTro);
                        overridePendingTransition(0, 0);
                    }
                } else {
                    Intent intent = CameraLauncher.buildZaldeMexIntent(null);
                    if (null != intent) {
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                }
            }
        } else {
            if (cameraConfig != null && cameraConfig.isFeatureOn(CameraFeature.FACE_Q_TAKE_PHOTO)) {
                final Intent backCameraIntent = CameraLauncher.buildInternalPhotoIntent(null);
                if (backCameraIntent != null) {
                    startActivity(backCameraIntent);
                    overridePendingTransition(0, 0);
                }
            } else {
                try {
                    Intent backCameraIntent = CameraLauncher.createBaseIntent(null);
                    if (backCameraIntent != null) {
                        // Default camera setup with the flags listed inline; the switch then sets
                        // a CameraOptions.trigger control per fromTo, or for fromTo 14 turns
                        // CAMERA_SINGLE_INSTANCE off instead. Modes not listed keep the defaults.
                        CameraConfiguration.Builder config = CameraConfiguration.Builder.createDefault()
                                .setFeature(CameraFeature.PHOTO_FOR_INTERNAL_PURPOSE, true) //后置拍照
                                .setFeature(CameraFeature.STATE_TAB_ALBUM, false)      //不显示相册
                                .setFeature(CameraFeature.PUBLISH_PHOTO_TO_COMMUNITY, false)//在拍照过程中不显示发布到社区按钮
                                .setFeature(CameraFeature.SHARE_PHOTO_TO_SNS, false)       //在拍照过程中不显示分享按钮
                                .setFeature(CameraFeature.SHOOT_VIDEO, false)             //不拍视频
                                .setFeature(CameraFeature.WATERMARK_FREE_PHOTO, true);   //拍无水印照片
                        switch (fromTo) {
                            case 0:
                                config.putControl(CameraOptions.trigger, 0, true);
                                break;
                            case 1:
                                config.putControl(CameraOptions.trigger, 4, true);
                                break;
                            case 2:
                                config.putControl(CameraOptions.trigger, 3, true);
                                break;
                            case 7:
                                config.putControl(CameraOptions.trigger, 5, true);
                                break;
                            case 8:
                                config.putControl(CameraOptions.trigger, 7, true);
                                break;
                            case 12:
                                config.putControl(CameraOptions.trigger, 14, true);
                                break;
                            case 14:
                                config.setFeature(CameraFeature.CAMERA_SINGLE_INSTANCE, false);
                                break;
                            case 19:
                                config.putControl(CameraOptions.trigger, 4, true);
                                break;
                            case 20:
                                config.putControl(CameraOptions.trigger, 4, true);
                                break;
                        }
                        backCameraIntent.putExtra("extra_camera_configuration", config.build());
                        backCameraIntent.putExtra("key_take_photo_in_album", true);
                        // 646 is the request code onActivityResult checks before reading
                        // "key_take_photo_in_album_result_path".
                        startActivityForResult(backCameraIntent, 646);
                        overridePendingTransition(0, 0);
                    }
                } catch (ActivityNotFoundException e) {
                    PugLog.recordLevel4("AlbumActivity", "未找到能够匹配action为com.meitu.mtxx.action.image_capture的Activity");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Debounced: after one handled tap, further bucket taps are ignored until AlbumHandler
     * restores the flag 450 ms later. Taps at 0 ms and 200 ms: the second is ignored; one at 500
     * ms is handled.
     */
    @Override
    public void onBucketSelected(BucketInfo bucket) {
        PugLog.recordLevel1("AlbumActivity", "onBucketThumbItemClick[mCanResponseToBucketItemClick:]" + canRespondToBucketClick);
        if (!canRespondToBucketClick) {
            return;
        }
        canRespondToBucketClick = false;
        handler.sendEmptyMessageDelayed(AlbumHandler.MSG_RECOVER_BUCKET_ITEM_CLICK_RESPONSE, AlbumHandler.DELAY_MILLIS_RESPONSE_BUCKET_ITEM_CLICK);

        // The grid is pointed at the new bucket before it is shown; the selector comes back only
        // in multi-select, since showAlbumList hides it.
        thumbFragment.setCurrentBucket(bucket);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in_quick, R.anim.fade_out_quick);
        transaction.show(thumbFragment);
        showBucketFragment(false, transaction);
        showGalleryFragment(false, transaction);
        showBottomTipsFragment(true, transaction);
        currentFragmentFlag = 1;
        if (multipleSelected) {
            showSelectorFragment(true, transaction);
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onPureColorClick() {
        Intent intent = new Intent(this, PureColorActivity.class);
        // 647 is matched in onActivityResult, which reads
        // "key_pick_pure_color_in_album_result_path" and "key_pure_color_type".
        startActivityForResult(intent, 647);
    }

    @Override
    public void onCameraBackgroundClick() {
        PugLog.recordLevel1("AlbumActivity", "onSuperCameraClick: ");
        // Passes "meirong" for fromTo 2 and "meihua" for every other mode.
        MeiyanMatrixHelper.openCamera(this, fromTo == 2 ? "meirong" : "meihua");
    }

    public boolean isMultipleSelected() {
        return multipleSelected;
    }

    /**
     * Decides in onAddToPuzzle whether a video can be taken.
     */
    public boolean canSelectPuzzleImage(ImageInfo info) {
        return isPuzzleMode() && ImageUtils.isSupportedImage(info);
    }

    /**
     * Open from the grid or gallery. Non-video files must exist and decode. For fromTo 7 the cloud
     * agreement dialog may come first, after which onProcessMenuClick and onAdvanceProcessDone can
     * lead back here. Then GIFs are rejected, FACE_Q_TAKE_PHOTO sends the image to
     * startFaceQuickTake, and otherwise size and format checks lead to onImageSelectedResult.
     */
    public void onImageThumbItemOpen(ImageInfo info) {
        String path = info.getImagePath();

        if (!info.isVideo() && !isValidImagePath(path)) {
            return;
        }

        if (fromTo == 7 && AiCloudAgreementDialog.shouldShowCloudAgreement(this)) {
            runOnUiThread(() -> showVideoPermissionDialog(info));
        } else {
            BitmapFactory.Options options = app.image2.ImageUtils.decodeBounds(info.getImagePath());
            if (options != null && "image/gif".equalsIgnoreCase(options.outMimeType)) {
                ToastUtil.showResToast(R.string.meitu_album__toast_gif_not_supported);
            } else {
                CameraConfiguration cameraConfig = getIntent().getParcelableExtra("extra_camera_configuration");
                if (cameraConfig != null && cameraConfig.isFeatureOn(CameraFeature.FACE_Q_TAKE_PHOTO)) {
                    startFaceQuickTake(info);
                } else {
                    // Videos skip the size check; both limits fall back to 1 when minSidePixels is
                    // -1.
                    if (ImageUtils.isLargeEnough(path, minSidePixels == -1 ? 1 : minSidePixels, minSidePixels == -1 ? 1 : minSidePixels) || info.isVideo()) {
                        if (!info.isVideo() && (multipleSelected || replaceMode) && !ImageUtils.isSupportedImagePath(info.getImagePath())) {
                            // The toast text comes from checking existence again: an existing file
                            // gets unsurport_pic_ratio, one that is gone gets
                            // choosen_pic_del_retry.
                            ToastUtil.showToastWithContext(getApplicationContext(), this.getString(FileUtils.isFileExists(info.getImagePath()) ? R.string.unsurport_pic_ratio : R.string.choosen_pic_del_retry));
                        } else {
                            if (fromTo == 1 || fromTo == 2 || fromTo == 0 || fromTo == 7 || fromTo == 9 || fromTo == 12) {
                                if (fromTo != 7) {
                                    saveAnalyticsSource("大图点击进入");
                                    EventReporter.onEvent("album_picenter", this.analyticsParams);
                                } else {
                                    saveAnalyticsSource(ZaldeMexConfig.featureActive ? "相机大图点击进入" : "大图点击进入");
                                }
                            }
                            onImageSelectedResult(info);
                        }
                    } else {
                        ToastUtil.showToastWithContext(getApplicationContext(), this.getString(R.string.image_too_small));
                    }
                }
            }
        }
    }

    /**
     * Always builds a new dialog, which the error and face handlers then dismiss.
     */
    private void startFaceQuickTake(ImageInfo info) {
        final String path = info.getImagePath();
        waitingDialog = new WaitingDialog(this);
        waitingDialog.setCancelable(true);
        waitingDialog.show();
        BackgroundExecutor.execute(() -> checkImageForZaldeMex(path));
    }

    /**
     * Confirms multi-select. Ad prefetching runs before the count check. With amountToSelect 3 and
     * two picks, nothing is returned and the toast formats 3 into material_support_n_photos_only;
     * with -1 any count is returned.
     */
    @Override
    public void onConfirmSelection() {
        if (!AppConfig.isTestingEnabled()) {
            MtbDataManager.Prefetch.prefetchAdByConfigId("save_share_page_banner");
        }
        MtbDataManager.Prefetch.prefetchAdByConfigId("save_share_page_interstitial");

        if (amountToSelect == -1 || puzzleSelector.getSelectedCount() == amountToSelect) {
            Intent data = new Intent();
            if (getIntent() != null) {
                data.putExtras(getIntent());
            }
            // When StatsCollector has a record, its status code and material ids are attached to
            // the result.
            RedirectInfo record = StatsCollector.getRecord();
            if (record != null) {
                long[] siteIds = record.materialIds;
                StatsCollector.attachToIntent(data, record.statusCode, siteIds);
            }
            data.putParcelableArrayListExtra("extra_key_puzzle_image_info", puzzleSelector.getSelectedImages());
            setResult(RESULT_OK, data);
            AnalyticsUtil.reportPictureIn(puzzleSelector.getSelectedImages());
            if (resultCallback != null) {
                data.putExtra("FromTo", this.getIntent().getIntExtra("FromTo", 0));
                resultCallback.onAlbumResult(this, requestCode, RESULT_OK, data);
            }

            // The start-puzzle event is sent only for non-replace, back-enabled picks from fromTo
            // 3, 5, 0 or 9, after the result and callback.
            if (!replaceMode && backEnable && (fromTo == 3 || fromTo == 5 || fromTo == 0 || fromTo == 9)) {
                saveAnalyticsSource("点击开始拼图");
                EventReporter.onEvent("album_picenter", this.analyticsParams);
            }
            finish();
        } else {
            ToastUtil.showToastWithContext(getApplicationContext(), String.format(BaseApplication.getApplication().getString(R.string.material_support_n_photos_only), amountToSelect));
        }
    }

    public SelectedImageStore getPuzzleSelector() {
        return puzzleSelector;
    }

    /**
     * Category for "album_enterfunction", sent once on a fresh onCreate; modes not listed map to
     * "其他", so a non-empty string is returned for every mode.
     */
    @Nullable
    public String getAnalyticsCategory() {
        switch (fromTo) {
            case 0:
            case 9:
                return "相机";
            case 1:
                return "美化";
            case 2:
                return "美容";
            case 3:
            case 5:
                return "拼图";
            case 7:
                return "黑科技";
            case 12:
                return "使用同款";
            default:
                return "其他";
        }
    }

    @Override
    public void displayImage(final String imagePath, final ImageView imageView) {
        int imageSize = (int) getResources().getDimension(R.dimen.album_img_thumbnail_size);

        // Square thumbnail sized by album_img_thumbnail_size, with no disk cache and the same
        // empty-photo drawable as placeholder and error image.
        GlideRequestsFactory.with(this)
                .load(imagePath)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.meitu_empty_photo)
                .error(R.drawable.meitu_empty_photo)
                .override(imageSize, imageSize)
                .into(imageView);
    }

    @Override
    public AbsListView.OnScrollListener createScrollListener() {
        return null;
    }

    @Override
    public boolean canLoadImages() {
        // Answers with needShowGif, from "IS_NEED_SHOW_GIF" with default true.
        return needShowGif;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onCancelClick() {
        // Cancel returns RESULT_CANCELED without notifying resultCallback.
        setResult(RESULT_CANCELED, null);
        finish();
    }

    /**
     * Gallery back: turns off the gallery's thumbnails, returns to the grid and records page 1.
     */
    @Override
    public void onBackPressed2() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in_quick, R.anim.fade_out_quick);
        if (galleryFragment != null) {
            galleryFragment.setThumbnailEnabled(false);
        }
        transaction.show(thumbFragment);
        showBucketFragment(false, transaction);
        showGalleryFragment(false, transaction);
        showBottomTipsFragment(true, transaction);
        transaction.commitAllowingStateLoss();
        currentFragmentFlag = 1;
    }

    /**
     * Grid back: hides the grid, shows the bucket list and records page 0; isLoadFinish is not
     * read.
     */
    @Override
    public void onBack(boolean isLoadFinish) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in_quick, R.anim.fade_out_quick);
        transaction.hide(thumbFragment);
        showBucketFragment(true, transaction);
        showGalleryFragment(false, transaction);
        showBottomTipsFragment(false, transaction);
        transaction.commitAllowingStateLoss();
        currentFragmentFlag = 0;
    }

    @Override
    public void onUriPicked(Uri uri) {
        if (thumbFragment != null) {
            thumbFragment.setAdUri(uri);
        }
    }

    /**
     * Only RESULT_OK from the camera (646) or the pure-colour screen (647) is handled. Both fill
     * analyticsParams and send the event here, except for fromTo 7, where detectFaceFromPath sends
     * it later.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PugLog.recordLevel1("AlbumActivity", "onActivityResult: " + "requestCode :" + requestCode + "resultCode :" + resultCode);
        if (requestCode == 646 && resultCode == RESULT_OK) {
            saveAnalyticsSource("拍照进入");
            if (fromTo != 7) {
                EventReporter.onEvent("album_picenter", this.analyticsParams);
            }
            onTakePhotoResult(data.getStringExtra("key_take_photo_in_album_result_path"));
        } else if (requestCode == 647 && resultCode == RESULT_OK) {
            saveAnalyticsSource("纯色背景大图");
            if (fromTo != 7) {
                EventReporter.onEvent("album_picenter", this.analyticsParams);
            }
            String resultPath = data.getStringExtra("key_pick_pure_color_in_album_result_path");
            String purColorType = data.getStringExtra("key_pure_color_type");
            // An empty path returns with no toast; a missing or broken file gets one from
            // isValidImagePath.
            if (TextUtils.isEmpty(resultPath)) {
                return;
            }

            if (!isValidImagePath(resultPath)) {
                return;
            }

            returnPureColorResult(resultPath, purColorType);
        }
    }

    /**
     * Walks pages backwards: gallery (2), grid (1), bucket list (0), then finish. On page 0 the
     * result is 48 when back is enabled and 0 otherwise, and resultCallback receives the same code
     * before finish.
     */
    @Override
    public void onBackPressed() {
        switch (currentFragmentFlag) {
            case 1: {
                onBack(false);
                break;
            }
            case 2: {
                onBackPressed2();
                break;
            }
            case 0: {
                if (backEnable) {
                    setResult(48, null);
                    if (resultCallback != null) {
                        resultCallback.onAlbumResult(this, requestCode, 48, null);
                    }
                } else {
                    setResult(0, null);
                    if (resultCallback != null) {
                        resultCallback.onAlbumResult(this, requestCode, 0, null);
                    }
                }
                finish();
                break;
            }
        }
    }

    /**
     * Order matters: extras are read before analytics and fragments, the tips fragment is added
     * hidden for fromTo 7, earlier picks load before the grid exists, and setupFragments waits for
     * the storage permission.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If the superclass fails during creation, the activity finishes at once and skips the
        // rest.
        try{
            super.onCreate(savedInstanceState);
        } catch (Exception e){
            finish();
            return;
        }
        enterFullScreen();
        this.savedState = savedInstanceState;
        setContentView(R.layout.album_main);
        readIntentExtras(savedInstanceState);

        // The entry event fires only on a fresh start, not after recreation.
        if (savedInstanceState == null) {
            String category = getAnalyticsCategory();
            if (!TextUtils.isEmpty(category)) {
                EventReporter.onEvent("album_enterfunction", "分类", category);
            } else {
                EventReporter.onEvent("album_enterfunction");
            }
        }

        if (fromTo == 7) {
            // Tips are set up unless little-program mode is on without showAlbumTips; on
            // recreation the existing fragment is found by tag instead of being added again.
            if (!littleProgramVersion1 || showAlbumTips) {
                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                if (savedInstanceState == null) {
                    bottomTipsFragment = new ZaldeMexTipsFragment();
                    transaction.add(R.id.album_bottom_tips, bottomTipsFragment, "BottomTipsFragment").hide(bottomTipsFragment);
                    transaction.commitAllowingStateLoss();
                } else {
                    bottomTipsFragment = (ZaldeMexTipsFragment) manager.findFragmentByTag("BottomTipsFragment");
                }
            }
        }

        if (multipleSelected || replaceMode) {
            loadPuzzleImageInfos();
        }

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        checkPermission(new String[]{permission}, new SimplePermissionResultAdapter() {
            @Override
            public void onAllGranted(@NonNull String[] permissions) {
                // setupFragments is called only from here, so without the grant no fragment is
                // created.
                if (permissions[0].equals(permission)) {
                    //sd卡可读
                    setupFragments(savedState);
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the picks so they do not outlive this screen.
        puzzleSelector.clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Runs after the superclass has handled the key. This applies only to the back key, with
        // backEnable and an empty back stack. On the grid, a visible hollow guide is hidden and
        // false is returned. On the other pages, result 48 is set and the callback is told.
        boolean result = super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK && backEnable && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (currentFragmentFlag == 1) {
                boolean handle = canHandleBackInFragment();
                if (handle) {
                    return false;
                }
            } else {
                setResult(48, null);
                if (resultCallback != null) {
                    resultCallback.onAlbumResult(this, requestCode, 48, null);
                }
            }
        }
        return result;
    }

    /**
     * A fromTo 7 intent returns to the grid with every other panel hidden, tips included; any
     * other intent goes to the bucket list through showAlbumList.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && intent.getIntExtra("FromTo", 0) == 7) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.setCustomAnimations(R.anim.fade_in_quick, R.anim.fade_out_quick);
            transaction.show(thumbFragment);
            showBucketFragment(false, transaction);
            showSelectorFragment(false, transaction);
            showGalleryFragment(false, transaction);
            showBottomTipsFragment(false, transaction);
            transaction.commitAllowingStateLoss();
        } else {
            showAlbumList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The gallery's thumbnails are turned off each time the activity pauses.
        if (galleryFragment != null) {
            galleryFragment.setThumbnailEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets PublishStore's entry type to 0 each time the screen comes back.
        PublishStore.INSTANCE.setEntryType(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // requestCode is not saved; readIntentExtras always reads it again from the intent.
        outState.putInt("CurrentFragmentFlag", currentFragmentFlag);
        outState.putInt("FromTo", fromTo);
        outState.putBoolean("isMultipleSelected", multipleSelected);
        outState.putBoolean("isReplace", replaceMode);
        outState.putBoolean("back_enable", backEnable);
        outState.putBoolean("PICTURE_LIMIT", pictureLimit);
        outState.putBoolean("IS_NEED_SHOW_GIF", needShowGif);
        outState.putInt("key_amount_of_photos_to_select", amountToSelect);
        outState.putInt("extra_select_photo_min_side", minSidePixels);
        outState.putBoolean("from_camera_for_community", fromCameraForCommunity);
        outState.putBoolean("EXTRA_LITTLE_PROGRAM_VERSION_1", littleProgramVersion1);
        outState.putBoolean("EXTRA_LITTLE_PROGRAM_SHOW_ALBUM_TIPS", showAlbumTips);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applies the immersive flags again on each focus gain once enterFullScreen has run.
        if (hasFocus) {
            if (fullScreen) {
                enterFullScreen();
            }
        }
        PugLog.recordLevel1("AlbumActivity", "onWindowFocusChanged " + hasFocus);
    }

    /**
     * Passes the caller's "VideoNotClickBean" imageStatus, or null when absent, to
     * ImageSelectChecker, whose answer comes back to onAdvanceProcessDone.
     */
    @Override
    public void onProcessMenuClick(final ImageInfo info) {
        PugLog.recordLevel1("AlbumActivity", "onGotoAdvanceProcess");
        if (info == null) {
            return;
        }
        final Serializable bean = getIntent().getSerializableExtra("VideoNotClickBean");
        final ImageSelectChecker checker = new ImageSelectChecker(this);
        ResultCallback callback = isAdOpen -> onAdvanceProcessDone(info, isAdOpen);

        if (bean != null) {
            checker.check(info, ((VideoNotClickBean) bean).imageStatus, callback, fromTo);
        } else {
            checker.check(info, null, callback, fromTo);
        }
    }

    @Override
    public void onItemSelectChanged(BucketInfo bucket, final ImageInfo info, int imageCountInGallery, boolean isSelected) {

    }

    @Override
    public void onHiddenChanged2(BucketInfo bucket, final ImageInfo info, boolean isHidden) {

    }

    /**
     * Turns background results into UI steps. It extends WeakActivityHandler and receives the
     * activity as mActivity with each message: code 1 re-enables bucket taps, 2 acts on the
     * face-size check, 4 finishes after the little-program save.
     */
    private static class AlbumHandler extends WeakActivityHandler<AlbumActivity> {
        private static final int MSG_RECOVER_BUCKET_ITEM_CLICK_RESPONSE = 1;
        private static final int MSG_CHECK_FACE_FINISH = 2;
        private static final int MSG_CAPTURE_IMAGE_SAVED = 4;

        /**
         * Length of the bucket-tap debounce started in onBucketSelected.
         */
        private static final long DELAY_MILLIS_RESPONSE_BUCKET_ITEM_CLICK = 450L;

        AlbumHandler(AlbumActivity album) {
            super(album);
        }

        @Override
        protected void handleActivityMessage(final AlbumActivity mActivity, Message msg) {
            switch (msg.what) {
                case MSG_RECOVER_BUCKET_ITEM_CLICK_RESPONSE: {
                    PugLog.recordLevel1("AlbumActivity", "onBucketThumbItemClick[MSG_RECOVER_BUCKET_ITEM_CLICK_RESPONSE]");
                    mActivity.canRespondToBucketClick = true;
                }
                break;

                case MSG_CHECK_FACE_FINISH: {
                    // The dialog is dismissed before branching; startZaldeMexProcess shows it
                    // again if the flow goes on.
                    if (mActivity.waitingDialog != null && mActivity.waitingDialog.isShowing()) {
                        mActivity.waitingDialog.dismiss();
                    }
                    // arg1 of 1 asks for confirmation first (OK starts the process, cancel or
                    // dismiss logs a cancel), -1 stops with the dialog already gone, and any other
                    // value starts the process directly.
                    switch (msg.arg1) {
                        case 1:
                            CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(mActivity);
                            builder.setMessage(mActivity.getString(R.string.check_pic_size));
                            builder.setNegativeButton(R.string.check_cancel, (dialog, which) -> ZaldeMexAnalytics.logSizeCancel());
                            builder.setPositiveButton(R.string.check_ok, (dialog, which) -> mActivity.startZaldeMexProcess());
                            builder.setDismissListener(ZaldeMexAnalytics::logSizeCancel);
                            builder.createWithStyle(2).show();
                            break;
                        case -1:
                            break;
                        default:
                            mActivity.startZaldeMexProcess();
                            break;
                    }
                }
                break;

                case MSG_CAPTURE_IMAGE_SAVED: {
                    // Dismisses the dialog before the finish is scheduled on BackgroundExecutor.
                    if (mActivity.waitingDialog != null && mActivity.waitingDialog.isShowing()) {
                        mActivity.waitingDialog.dismiss();
                    }
                    mActivity.scheduleFinishWithResult();
                }
                break;
            }
        }
    }
}
