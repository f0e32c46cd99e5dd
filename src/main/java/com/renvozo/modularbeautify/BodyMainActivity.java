/*
 * Runs a body-reshaping editor screen for the image held in BitmapCache. Body segmentation, skin
 * segmentation and 14-point pose estimation run off the main thread. Their results (mask, face
 * points, pose points) go into the GL pose effect behind photoView, and the effect's capability
 * flags then tell the fragments which sliders to enable. Three tabs swap fragments: legs, shape,
 * and a line-sticker abdomen mode whose stickers get baked into a new preview when the user leaves
 * it. Work is routed through workHandler message codes, and a CountDownLatch makes the landmark
 * upload wait for pose parsing on BackgroundExecutor. Saving either renders the final effect into
 * the image pipeline or composes the drag view's bitmap, then finishes.
 */
package com.renvozo.modularbeautify;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RadioButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.common.BitmapCache;
import com.renvozo.core.bodypose.MT14PointsPose;
import com.renvozo.core.bodypose.MTPoseEstimate;
import com.renvozo.core.bodypose.MTPosePoint2D;
import com.renvozo.core.openglEffect.MTPoseEffect;
import com.renvozo.core.openglEffect.MTPoseEffectParam;
import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.core.openglView.MTSurfaceView;
import com.renvozo.core.photosegment.MTPhotoSegment;
import com.renvozo.core.processor.FilterProcessor;
import com.renvozo.core.processor.MteDrawTextProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.event.TimeEvent;
import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.FaceManagerReflector;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.widget.BodyDragImageView;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.meltenor.core.entities.BodyLineStickEntity;
import com.renvozo.meitupic.meltenor.core.utils.ARFeatureSwitch;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;
import com.renvozo.meitupic.modularbeautify.R;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.modularbeautify.abdomen.AbdomenDragView;
import com.renvozo.modularbeautify.abdomen.ManualRadioGroup;
import com.renvozo.modularbeautify.abdomen.PenSizeView;
import com.renvozo.modularbeautify.bodyutils.BodyMTSurfaceView;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.FaceDataManager;
import com.renvozo.util.ImageMatrixHelper;
import com.renvozo.view.MultiFaceView;
import com.mt.mtxx.mtxx.beauty.BeautyMainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.async.BackgroundExecutor;
import app.body.AbdomenFragment;
import app.body.BaseFragment;
import app.body.BodyCurveFragment;
import app.body.LegFragment;
import constants.FileConstants;
import screen.ScreenConfig;
import events.EventDispatcher;
import app.file.FileUtils;
import app.bitmap.BitmapUtil;
import app.prefs.PreferenceUtils;
import image.cache.QualityCache;
import app.stats.ListStatItem;
import app.stats.StatGroup;
import app.stats.StatItem;
import app.face2.BodyHandlerThread;
import toast.ToastUtil;
import ui.BitmapUtils;

/**
 * Serves as the callback host for the fragments and as the surface view's touch listener. Through
 * these interfaces, callers read getPoseParam, getFaceStatus and getFaceCount, and they trigger
 * commitEdit, setTouchBusy and setUiEnabled.
 */
public class BodyMainActivity extends
        MTImageProcessActivity implements BaseFragment.FragmentCallback,
        BodyMTSurfaceView.OnBitmapTouchListener, View.OnClickListener, CentralController {
    private static String TAG = "BodyMainActivity";
    /**
     * Caps the longer side of any bitmap fed to segmentation or pose estimation. scaleToMaxSize
     * shrinks larger inputs to this size, and segmentation output is scaled back up to the input
     * size afterwards.
     */
    private static int MAX_DETECT_SIZE = 1080;

    /**
     * These are static, so loaded models outlive one activity instance. loadSegmentModels creates
     * them and releaseSegments nulls them; the shown uses check for null before touching them.
     */
    public static MTPhotoSegment bodySegment;
    public static MTPhotoSegment skinSegment;
    private static String POSE_MODULE_PATH = ModuleEnum.MODULE_POSE_DETECT.getModulePath();
    private static String BODY_MODULE_PATH = ModuleEnum.MODULE_BODY.getModulePath();
    private static String SKIN_MODULE_PATH = ModuleEnum.MODULE_SKIN_DETECT.getModulePath();
    /**
     * Static for the process: once the abdomen leave-tip has been shown, it stays hidden until the
     * process restarts. This applies on top of the three-show limit kept in preferences.
     */
    private static boolean abdomenTipShown = false;
    /**
     * Set in onCreate from ARFeatureSwitch before initView runs. It picks which view stub is
     * inflated and which tab is the default.
     */
    boolean useAlternateLayout;
    public AbdomenFragment abdomenFragment;
    private MultiFaceView faceView;
    private ManualRadioGroup radioGroup;
    private PenSizeView penSizeView;
    private AbdomenDragView dragView;
    private BodyMTSurfaceView photoView;
    private Bitmap currentBitmap;
    private int imageWidth;
    private int imageHeight;
    private View contrastButton;
    /**
     * These are nanoTime stamps for the detection chain. Each debug log divides a difference by
     * 1000 twice, so 25,000,000 ns is logged as 25 ms.
     */
    long detectStartTime;
    long maskDoneTime;
    long poseDoneTime;
    long maskLoadTime;
    long poseSetTime;
    long capacityTime;
    private boolean contrastEnabled;
    /**
     * Holds per-feature availability read from the pose effect after the landmarks are set. It is
     * indexed by BaseFragment.indexThick, indexShoulder and indexExtra, where 1 means the feature
     * is usable. It stays null until onPoseCapacityReady runs, and until then buildStatParams
     * fills nothing.
     */
    private int[] effectCapacity;
    /**
     * Set once a source image has been shown, so that setProcessedImage only starts the preview
     * pipeline when initFromBundle did not already do so.
     */
    private boolean processedLoaded;
    private String currentFragmentTag;
    /**
     * Bundle keys for the three parameter arrays kept across recreation. onSaveInstanceState
     * writes all three together.
     */
    private String shoulderKey = "key_pose_param_shoulder";
    private String waistKey = "key_pose_param_waist";
    private String legKey = "key_pose_param_leg";

    /**
     * The latch starts at one and is never recreated. Only the first await blocks; later passes
     * read whatever poseLandmarks holds at that moment.
     */
    private CountDownLatch landmarkLatch = new CountDownLatch(1); // released once the pose landmarks are parsed
    /**
     * Guards detectAndLoadMask so that each image is masked once. onModeChecked clears it when it
     * bakes stickers, so the new image gets its own mask.
     */
    private boolean maskDetected = false;
    /**
     * Statistics flags written by parsePoseResults, and only when at least one pose was found.
     */
    private boolean hasShoulderPoints = false;
    private boolean hasWaistPoints = false;
    private boolean hasLegPoints = false;
    /**
     * While true, hasAdjustments reports a change even with every slider at zero. It is set when
     * abdomen stickers are baked into the image, or through setEffectEnabled, so that saving still
     * writes that image.
     */
    private boolean effectForced = false;
    /**
     * Number of poses from the last estimate. It is 0 when nothing was found or the pose model
     * file is missing.
     */
    private int personCount;
    /**
     * Body mask cached only by checkMaskBitmaps; detectAndLoadMask passes its own mask straight to
     * the GL effect instead.
     */
    private Bitmap maskBitmap = null;
    /**
     * Skin mask: computed once per screen unless a caller forces a recompute, and shared with the
     * drag view.
     */
    private Bitmap skinMaskBitmap = null;

    /**
     * Always holds 28 floats, an x/y pair for each of 14 points. It is written on the executor
     * thread before the latch counts down and read after await.
     */
    private float[] poseLandmarks;

    private BodyCurveFragment curveFragment;
    private LegFragment legFragment;
    /**
     * These two flags make isExiting true, so exitPage runs at most once and stays quiet while a
     * save is rendering.
     */
    private boolean finishRequested;
    private boolean saveRequested;

    /**
     * Assigned in the field initializer, so the thread already exists when workHandler below is
     * built on its looper.
     */
    private HandlerThread workerThread = BodyHandlerThread.getThread();

    /**
     * Every case runs on the worker looper, in the order the messages were sent. The codes are: 0
     * load models then mask and skin, 1 pose plus mask and skin, 2 release models, 3 mask checks,
     * 4 forced skin mask.
     */
    private Handler workHandler = new Handler(workerThread.getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Initial load. The models must exist before masking, because runBodySegmentation
                // returns a blank bitmap when bodySegment is null.
                case 0:
                    ensureSegmentsLoaded();

                    if (!maskDetected && currentBitmap != null) {
                        maskDetected = true;
                        detectAndLoadMask(currentBitmap);
                    }

                    computeSkinMask(currentBitmap, false);
                    break;

                // Sent by setBitmapAndShow for each new preview. Pose parsing goes to
                // BackgroundExecutor so it overlaps the mask, which runs here only if the models
                // are already loaded. From initFromBundle, a message 0 follows that loads the
                // models and masks.
                case 1:
                    detectPoseAsync(currentBitmap);

                    if (bodySegment != null) {
                        if (!maskDetected) {
                            maskDetected = true;
                            detectAndLoadMask(currentBitmap);
                        }
                    }
                    computeSkinMask(currentBitmap, false);
                    break;

                // Sent from initFromBundle on recreation, so that the message 0 queued after it
                // builds fresh models.
                case 2:
                    releaseSegments();
                    break;

                // The cast is unchecked: msg.obj must be a List of MaskResult, and any other
                // object is ignored. Senders reach this handler through getUiHandler.
                case 3:
                    ensureSegmentsLoaded();

                    if (msg.obj instanceof List) {
                        for (MaskResult result : (List<MaskResult>) msg.obj) {
                            checkMaskBitmaps(result);
                        }
                    }
                    break;

                // Sent from onPreviewResult so that the skin mask follows the newly rendered
                // preview bitmap.
                case 4:
                    computeSkinMask(currentBitmap, true);
                    break;

            }
        }
    };
    private MTPoseEffectParam effectParam;

    /**
     * Counts one showing in preferences. shouldShowAbdomenTips stops offering the tip once the
     * stored count reaches 3.
     */
    private void markAbdomenTipShown() {
        abdomenTipShown = true;
        int showTimes = PreferenceUtils.getIntWithDefault(this, abdomenTipKey, 0);
        showTimes++;
        PreferenceUtils.putInt2(this, abdomenTipKey, showTimes);
    }

    private boolean isExiting() {
        return isFinishing() || saveRequested || finishRequested;
    }

    /**
     * Runs parsePoseResults off the worker looper. That method ends by counting down
     * landmarkLatch, which applyBasePoseLandmarks blocks on.
     */
    private void detectPoseAsync(final Bitmap bitmap) {
        BackgroundExecutor.execute(() -> parsePoseResults(bitmap));
    }

    /**
     * With showCancel true (the back key or the return button), it also reports the cancel event
     * with the current stat params. The save paths pass false.
     */
    private void exitPage(boolean showCancel) {
        if (isExiting()) {
            return;
        }

        if (!finishRequested) {
            finishRequested = true;
            finish();
        }

        if (showCancel) {
            EventReporter.onEvent("mr_mouldno", buildStatParams());
        }
    }

    /**
     * First step of the GL chain. After the mask, loadMaskTexture calls back into
     * setupBackgroundAndResize, then uploadFaceLandmarks, applyBasePoseLandmarks, onPoseSet and
     * onPoseCapacityReady. A null mask (the scaling failed) hides the progress and stops the
     * chain, so no capacity is read.
     */
    private void detectAndLoadMask(Bitmap bitmap) {
        detectStartTime = System.nanoTime();
        Debug.debug(TAG, "start detect");
        Bitmap mask = runBodySegmentation(bitmap, 0, true);
        maskDoneTime = System.nanoTime();
        Debug.debug(TAG, "get mask bitmap cost " + (maskDoneTime - detectStartTime) / 1000 / 1000 + " ms");
        if (mask == null) {
            setUiEnabled(false);
            return;
        }
        poseDoneTime = System.nanoTime();
        Debug.debug(TAG, "get pose point cost " + (poseDoneTime - maskDoneTime) / 1000 / 1000 + " ms");

        ((MTPoseEffect) photoView.mProcessor).loadMaskTexture(mask, () -> setupBackgroundAndResize());
    }

    /**
     * Save entry from the OK button. It records the processed size and reports the save event,
     * with one extra event per line sticker.
     */
    private void onSaveClick() {
        ImageProcessMonitor.Companion
                .getInstance()
                .recordProcessedSize("增高塑形", processProcedure);
        EventReporter.onEvent("mr_mouldyes", buildStatParams());
        // Each sticker is reported under its analytics key with its material id as the value. A
        // sticker without a text entity is reported with an empty map.
        if (abdomenFragment != null && dragView.getDragImageEntities().size() > 0) {

            for (BodyDragImageView.DragImageEntity entity : dragView.getDragImageEntities()) {

                HashMap<String, String> statparams = new HashMap<>(1);
                BodyLineStickEntity textEntity = (BodyLineStickEntity) entity.mTextEntity;
                if (textEntity != null) {
                    statparams.put(textEntity.getAnaKey(), textEntity.getMaterialId() + "");
                }
                EventReporter.onEvent("mr_mouldcurve_save", statparams);
            }

        }

        // Line stickers alone do not count in hasAdjustments. Unless effectForced is set, a save
        // with no slider change exits without writing.
        if (!hasAdjustments()) {
            exitPage(false);
            return;
        }
        reportAnalytics();
        // 腰腹模式不预览，直接存储
        if (BodyMainActivity.abdomenFragmentTag.equals(currentFragmentTag)) {
            saveWithProgress();
        } else {
            // saveRequested makes isExiting true, so a back press during the render does not run
            // exitPage.
            if (!saveRequested) {
                saveRequested = true;
            }
            // Shows the progress indicator, since true shows it here. It then renders with the
            // final flag set; fetchBodyResult reads the frame back, and applyResultBitmap stores
            // it and finishes.
            setUiEnabled(true);
            ((MTPoseEffect) photoView.mProcessor).applyEffectTexture(0, effectParam, 0,
                    true, () -> fetchBodyResult());
        }
    }

    /**
     * The background is given as 0–255 RGBA (44, 46, 48, 255). setupBackgroundAndResize later sets
     * the same colour in normalized floats.
     */
    private void initPhotoView() {
        photoView = (BodyMTSurfaceView) findViewById(R.id.img_photo);
        photoView.setViewType(MTSurfaceView.ViewType.MT_POSE_VIEW);
        photoView.setBackgroundColor(44, 46, 48, 255);
        photoView.setOnTouchBitmapInterface(this);
        // Cleared so that the next message 0 or 1 runs the body mask for this view.
        maskDetected = false;

    }

    /**
     * Renders the current parameters and reads the frame back. onPreviewResult then swaps
     * currentBitmap and forces a skin mask, so the abdomen tab works on the reshaped image.
     */
    private void applyEffectForPreview() {
        ((MTPoseEffect) photoView.mProcessor).applyEffectTexture(0, effectParam, 0,
                true, () -> fetchPreviewResult());
    }

    /**
     * A single shared map reused for every report. initFromBundle stores the gender entry in it,
     * and buildStatParams overwrites the other keys on each call.
     */
    private HashMap<String, String> statMap = new HashMap<>(1);

    /**
     * Builds the report map for the save and cancel events. Before effectCapacity is available, it
     * returns the map unchanged, holding at most the gender entry.
     */
    private HashMap<String, String> buildStatParams() {
        String waist;
        String shoulder;
        String leg;
        String legHeight;
        if (effectCapacity != null) {

            // A capability flag of 1 means the feature is available. The feature is then marked
            // adjusted when its slider value is non-zero, unadjusted at zero, and absent when the
            // flag is anything else.
            if (effectCapacity[BaseFragment.indexThick] == 1) {
                waist = (effectParam.waistParam[MTPoseEffectParam.WaistWidth] != 0 ? "调整" : "未调整");
            } else {
                waist = "无";
            }
            if (effectCapacity[BaseFragment.indexShoulder] == 1) {
                shoulder = (effectParam.shoulderWidthParam[MTPoseEffectParam.ShoulderWidth] != 0 ? "调整" : "未调整");
            } else {
                shoulder = "无";
            }
            if (effectCapacity[BaseFragment.indexExtra] == 1) {
                leg = (effectParam.thighParam[MTPoseEffectParam.ThighWidth] != 0 ? "调整" : "未调整");
            } else {
                leg = "无";
            }

            // Height counts as changed if the leg fragment saw slider movement, even when the
            // increase value is back at zero.
            if ((legFragment != null && legFragment.progressChanged) || effectParam.increasedParam[MTPoseEffectParam.IncreasedLength] != 0) {
                legHeight = "调整";
            } else {
                legHeight = "未调整";
            }

            // Counts above one collapse to ">1". For example, 3 people gives ">1" and 0 gives "0".
            // The face count below follows the same rule.
            String bodyCount = "";
            if (personCount > 1) {
                bodyCount = ">1";
            } else {
                bodyCount = personCount + "";
            }

            String faceCount;
            if (getFaceData() == null) {
                faceCount = "0";
            } else {
                if (getFaceData().getFaceCounts() <= 1) {
                    faceCount = getFaceData().getFaceCounts() + "";
                } else {
                    faceCount = ">1";
                }
            }

            statMap.put("美形-身形", waist);
            statMap.put("美形-肩部", shoulder);
            statMap.put("美腿-瘦腿", leg);
            statMap.put("美腿-增高", legHeight);
            statMap.put("识别到的肢体数", bodyCount);
            statMap.put("识别到的人脸数", faceCount);
            // Skeleton flags are reported positive only with exactly one person, because
            // parsePoseResults checks only the first pose.
            statMap.put("是否识别到肩膀骨骼点", hasShoulderPoints && personCount == 1 ? "是" : "否");
            statMap.put("是否识别到身形骨骼点", hasWaistPoints && personCount == 1 ? "是" : "否");
            statMap.put("是否识别到瘦腿骨骼点", hasLegPoints && personCount == 1 ? "是" : "否");
            if (dragView.getDragImageEntities() != null && dragView.getDragImageEntities().size() > 0) {
                statMap.put("线条使用", "是");
            } else {
                statMap.put("线条使用", "否");
            }

        }

        return statMap;
    }

    /**
     * Sets up the parameters and the preview image. It must run after initView, because faceView
     * and the views used by setBitmapAndShow are needed here.
     */
    private void initFromBundle(Bundle savedInstance) {
        effectParam = new MTPoseEffectParam();
        // Only the shoulder key is checked, and the waist and leg arrays are read alongside it.
        // The increase-length array is not saved, so it keeps what new MTPoseEffectParam() gave
        // it.
        if (savedInstance != null
                && savedInstance.getFloatArray(shoulderKey) != null) {

            effectParam.shoulderWidthParam = savedInstance.getFloatArray(shoulderKey);
            effectParam.waistParam = savedInstance.getFloatArray(waistKey);
            effectParam.thighParam = savedInstance.getFloatArray(legKey);

            // Messages run in send order. This release comes before the preview's message 1 and
            // before the message 0 below, which rebuilds the models.
            if (bodySegment != null) {
                workHandler.sendEmptyMessage(2);
            }

        }

        if (BitmapUtil.isValid(BitmapCache.getImage())) {
            currentBitmap = BitmapCache.getImage();
            NativeBitmap nativeBitmap = NativeBitmap.createBitmap(currentBitmap);
            // Face detection here only feeds the gender statistic. The native copy is recycled
            // right after, and currentBitmap itself is kept.
            MTFaceData faceData = FaceManagerReflector.detectGender(nativeBitmap,
                    MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_IMAGE_FD_FA);
            // 识别性别
            if (faceData != null) {
                // More than one face is reported as multi-person. Otherwise the first feature's
                // gender is used, and it is unknown when there are no features or no face data.
                if (faceData.getFaceCounts() > 1) {
                    statMap.put("识别性别", "多人");
                } else {
                    if (faceData.getFaceFeautures() != null && faceData.getFaceFeautures().size() > 0) {
                        FaceUtil.MTGender gender = FaceUtil.getGender(faceData.getFaceFeautures().get(0));
                        if (gender == FaceUtil.MTGender.MALE) {
                            statMap.put("识别性别", "男");
                        } else if (gender == FaceUtil.MTGender.FEMALE) {
                            statMap.put("识别性别", "女");
                        } else {
                            statMap.put("识别性别", "未知");
                        }
                    } else {
                        statMap.put("识别性别", "未知");
                    }
                }
            } else {
                statMap.put("识别性别", "未知");
            }
            nativeBitmap.recycle();
            // faceView holds the unedited image that is shown while the contrast button is
            // pressed.
            faceView.setBitmap(currentBitmap, false, true);

            // This re-reads the same cache as the outer check, so processedLoaded is set whenever
            // a cached image exists and setProcessedImage will not start the preview a second
            // time.
            if (BitmapUtil.isValid(BitmapCache.getImage())) {
                currentBitmap = BitmapCache.getImage();
                processedLoaded = true;
                setBitmapAndShow(currentBitmap);
            }
            // Queued after setBitmapAndShow's message 1. It loads the models and runs the mask if
            // message 1 skipped it because the models were not loaded yet.
            if (bodySegment == null || savedInstance != null) {
                workHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Creates each fragment only if it is missing. The abdomen fragment is bound to the drag view,
     * pen size view and undo/redo container, so initView must run first. On recreation,
     * restoreFragments later replaces these fields with the fragments the manager found by tag.
     */
    private void initFragments() {

        if (legFragment == null) {
            legFragment = new LegFragment();
        }

        if (curveFragment == null) {
            curveFragment = new BodyCurveFragment();
        }

        if (abdomenFragment == null) {
            abdomenFragment = AbdomenFragment.newInstance();
            abdomenFragment.bindDragView(dragView, penSizeView,
                    (ViewGroup) findViewById(R.id.body_redo_undo_container));

        }
    }

    /**
     * A new mask is kept only when AnalyseSkinImage accepts it. Otherwise skinMaskBitmap keeps its
     * old value, and a later unforced call retries if that value is null. renderAlphaProc
     * processes the accepted mask before it goes to the drag view.
     */
    private void computeSkinMask(Bitmap effectBitmap, boolean forceComputed) {
        if (skinMaskBitmap == null || forceComputed) {
            //同步的建立皮肤识别模型
            ensureSegmentsLoaded();

            if (BitmapUtil.isValid(effectBitmap)) {
                Bitmap bmp = runSkinSegmentation(effectBitmap, 0, true);
                if (MteDrawTextProcessor.AnalyseSkinImage(bmp)) {
                    skinMaskBitmap = bmp;
                    FilterProcessor.renderAlphaProc(skinMaskBitmap);
                    if (dragView != null && skinMaskBitmap != null) {
                        dragView.setSkinMaskBitmap(skinMaskBitmap);
                    }
                }
            }
        }
    }

    /**
     * GL callback that runs after the base pose landmarks are set. Reading the capacity touches
     * fragments and views, so it is posted to the UI thread.
     */
    private void onPoseSet() {
        poseSetTime = System.nanoTime();
        Debug.debug(TAG, "set pose point cost " + (poseSetTime - maskLoadTime) / 1000 / 1000 + " ms");
        postPoseCapacityUpdate();
    }

    /**
     * Runs on the UI thread. It reads the capacity flags, lets the visible fragment refresh which
     * sliders are enabled, and re-renders any existing adjustments (restored from a bundle or from
     * a baked sticker image). It also shows the contrast button and hides the progress that
     * setBitmapAndShow opened.
     */
    private void onPoseCapacityReady() {
        effectCapacity = ((MTPoseEffect) photoView.mProcessor).nGetPoseEffectCapacity(
                0, MTPoseEffectParam.Type.ET_Number.ordinal());
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.mainmenu_scrollview);
        if (f instanceof BaseFragment) {
            ((BaseFragment) f).updateSeekBarsEnabled();
        }

        boolean enable = hasAdjustments();
        if (enable) {
            contrastEnabled = true;
            ((MTPoseEffect) photoView.mProcessor).applyEffectTexture(0, effectParam, 0, false, null);
            updateContrastButton();
        }

        // setupIndicators runs only when the visible fragment is the leg one and the mode is 2,
        // the leg mode.
        if (f instanceof LegFragment && currentMode == 2) {
            ((LegFragment) f).setupIndicators();
        }
        setUiEnabled(false);

        capacityTime = System.nanoTime();
        Debug.debug(TAG, "get pose effect capacity bitmap cost " + (capacityTime - poseSetTime) / 1000 / 1000 + " ms");
    }

    /**
     * showProgress receives the flag unchanged, so true shows the progress and false hides it.
     * setUiEnabled goes through this method.
     */
    private void setLoading(boolean loading) {
        showProgress(loading);
    }

    private void updateProgress(long delay) {
        showProgressWithDelay(delay);
    }

    private void fetchBodyResult() {
        ((MTPoseEffect) photoView.mProcessor).getResultBitmap(o ->
                applyResultBitmap(o));
    }

    private void fetchPreviewResult() {
        ((MTPoseEffect) photoView.mProcessor).getResultBitmap(o ->
                onPreviewResult(o));
    }

    /**
     * A null read-back leaves currentBitmap as it was and does not request a skin mask.
     */
    private void onPreviewResult(NativeBitmap o) {
        if (o != null) {
            currentBitmap = o.getImage();

            workHandler.sendEmptyMessage(4);
        }
    }

    /**
     * Runs 100 ms after onModeChecked through dragView.postDelayed. It records tab 2 for the
     * preference saved in onDestroy and drops the drag view's history. It reports a click only
     * when not restoring and the button is checked.
     */
    private void onModeOneSwitched(boolean restore, RadioButton button) {
        mainHandler = 2;

        if (dragView != null) {
            dragView.clearHistory();
        }
        showLegFragment(!restore && button.isChecked());

        updateViewVisibility();
    }

    /**
     * Same as the leg switch but for tab 1, the shape fragment. The drag view's history is not
     * cleared here.
     */
    private void onModeTwoSwitched(boolean restore, RadioButton button) {
        mainHandler = 1;

        showCurveFragment(!restore && button.isChecked());

        updateViewVisibility();
    }

    /**
     * Runs on the UI thread once the preview read-back arrives. It hides the progress that
     * onModeChecked showed and gives the drag view the rendered image, falling back to
     * currentBitmap when the read-back is empty.
     */
    private void onModeThreeSwitched(boolean restore, RadioButton button, NativeBitmap result) {

        setUiEnabled(false);

        showAbdomenFragment(!restore && button.isChecked());

        // 需要和预览图一致，这里使用预览图
        if (result != null && result.getImage() != null) {
            if (dragView != null) {
                dragView.setImageBitmap(result.getImage());
            }

            if (abdomenFragment != null) {
                abdomenFragment.updateUndoRedo();
            }

        } else {
            if (BitmapUtil.isValid(currentBitmap)) {
                if (dragView != null) {
                    dragView.setImageBitmap(currentBitmap);
                }
            }
        }
        // currentMode becomes 3 only here, after the read-back, so updateViewVisibility then shows
        // the drag view over photoView.
        currentMode = 3;

        updateViewVisibility();
    }

    private void postModeThreeSwitched(boolean restore, RadioButton newRb, NativeBitmap o) {
        runOnUiThread(() -> onModeThreeSwitched(restore, newRb, o));
    }

    /**
     * Runs on a BackgroundExecutor thread. It estimates poses, builds the 28-float landmark array,
     * sets the skeleton statistics flags, and finally releases landmarkLatch.
     */
    private void parsePoseResults(Bitmap bitmap) {
        MT14PointsPose[] poses = estimatePoses(bitmap, BeautyMainActivity.supportsSegmentation);

        if (poses == null) {
            personCount = 0;
        } else {
            personCount = poses.length;
        }

        float[] result = null;
        // Only a single detected person yields real landmarks. With one pose, result stays null
        // here and is filled below with 1 × 14 × 2 = 28 floats; with no pose or with several, it
        // is 28 zeros.
        if (poses != null && poses.length == 1) {

        } else {
            result = new float[28];
        }

        if (result == null) {
            result = new float[(int) (poses.length * 14 * 2)];
            int i = 0;
            for (MT14PointsPose per : poses) {
                for (int j = 0; j < 14; j++) {
                    result[i++] = per.point_array[j].x;
                    result[i++] = per.point_array[j].y;
                }
            }
        }

        // The flags look only at the first pose, and a point counts as missing when both x and y
        // are exactly 0. With no poses, the flags keep their previous values.
        if (poses != null && poses.length > 0) {

            MTPosePoint2D[] posePoint2DS = poses[0].point_array;

            int[] shoulder = new int[4];// 肩胸
            shoulder[0] = MTPoseEffectParam.MTPosePointIndex.PP_LeftShoulder_2.ordinal();
            shoulder[1] = MTPoseEffectParam.MTPosePointIndex.PP_RightShoulder_3.ordinal();
            shoulder[2] = MTPoseEffectParam.MTPosePointIndex.PP_LeftElbow_4.ordinal();
            shoulder[3] = MTPoseEffectParam.MTPosePointIndex.PP_RightElbow_5.ordinal();

            int[] waist = new int[2];// 身形
            waist[0] = MTPoseEffectParam.MTPosePointIndex.PP_LeftShoulder_2.ordinal();
            waist[1] = MTPoseEffectParam.MTPosePointIndex.PP_RightShoulder_3.ordinal();

            int[] leg = new int[8];// 瘦腿
            leg[0] = MTPoseEffectParam.MTPosePointIndex.PP_LeftShoulder_2.ordinal();
            leg[1] = MTPoseEffectParam.MTPosePointIndex.PP_RightShoulder_3.ordinal();
            leg[2] = MTPoseEffectParam.MTPosePointIndex.PP_LeftHips_8.ordinal();
            leg[3] = MTPoseEffectParam.MTPosePointIndex.PP_RightHips_9.ordinal();

            leg[4] = MTPoseEffectParam.MTPosePointIndex.PP_LeftKnees_10.ordinal();
            leg[5] = MTPoseEffectParam.MTPosePointIndex.PP_RightKnees_11.ordinal();
            leg[6] = MTPoseEffectParam.MTPosePointIndex.PP_LeftAnkle_12.ordinal();
            leg[7] = MTPoseEffectParam.MTPosePointIndex.PP_RightAnkle_13.ordinal();

            // 用于统计数据
            hasShoulderPoints = true;
            hasWaistPoints = true;
            hasLegPoints = true;

            // 肩胸
            for (int i = 0; i < 4; i++) {
                if (posePoint2DS[shoulder[i]].x == 0 && posePoint2DS[shoulder[i]].y == 0) {
                    hasShoulderPoints = false;
                    break;
                }
            }

            for (int i = 0; i < 2; i++) {
                if (posePoint2DS[waist[i]].x == 0 && posePoint2DS[waist[i]].y == 0) {
                    hasWaistPoints = false;
                    break;
                }
            }

            for (int i = 0; i < 8; i++) {
                if (posePoint2DS[leg[i]].x == 0 && posePoint2DS[leg[i]].y == 0) {
                    hasLegPoints = false;
                    break;
                }
            }

        }

        // The array is published before countDown. The latch guarantees that the thread returning
        // from await in applyBasePoseLandmarks sees it.
        poseLandmarks = result;

        landmarkLatch.countDown();
    }

    /**
     * GL callback from the texture resize. It passes the first face's 106 points and then always
     * continues to the pose landmarks, with or without a face.
     */
    private void uploadFaceLandmarks() {
        maskLoadTime = System.nanoTime();
        Debug.debug(TAG, "load mask bitmap cost " + (maskLoadTime - poseDoneTime) / 1000 / 1000 + " ms");

        MTFaceData faceData = processProcedure.mProcessPipeline.getFaceData();
        if (faceData != null && faceData.getFaceCounts() > 0) {
            MTFaceFeature feature = faceData.getFaceFeautures().get(0);
            List<PointF> facePoints = new ArrayList<>(Arrays.asList(feature.facePoints));
            // The first face must have at least 106 points. The 848 passed below is 212 × 4, the
            // same length-times-four form that applyBasePoseLandmarks uses.
            float[] flandmarks = new float[212];
            int i = 0;

            // the first 106 face points, as x/y pairs
            for (int j = 0; j < 106; j++) {
                PointF pointF = facePoints.get(j);
                flandmarks[i++] = pointF.x;
                flandmarks[i++] = pointF.y;
            }

            ((MTPoseEffect) photoView.mProcessor).nSetFaceLandmarks(flandmarks, 848, faceData.getFaceCounts());
        }

        applyBasePoseLandmarks();
    }

    /**
     * 44f / 255 ≈ 0.173 (likewise 46 and 48), which is the 0–255 colour from initPhotoView in
     * normalized form. Resizing calls back into uploadFaceLandmarks.
     */
    private void setupBackgroundAndResize() {
        ((MTPoseEffect) photoView.mProcessor).setBackgroundColor(
                44f / 255, 46f / 255, 48f / 255, 1f);
        ((MTPoseEffect) photoView.mProcessor).resizeInTextureByOutputTexSize(() -> uploadFaceLandmarks());
    }

    /**
     * Without a model, this returns a blank ARGB_8888 bitmap of the input size rather than null.
     * The input is capped by scaleToMaxSize, and the model's textures are created and deleted
     * around each Run. The output is then resized without filtering: a 4000×3000 input runs at
     * 1080×810, and its mask is stretched back to 4000×3000.
     */
    private Bitmap runBodySegmentation(Bitmap input, int imagetype, boolean converge) {
        // prevent null ptr exception.
        if (bodySegment == null) {
            return Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Bitmap scaledInput = scaleToMaxSize(input, MAX_DETECT_SIZE);
        if (scaledInput == null) {
            return null;
        }

        bodySegment.GenerateTextures();
        Bitmap result = bodySegment.Run(scaledInput,imagetype,converge);
        bodySegment.DeleteTextures();

        if (result.getWidth() != input.getWidth() || result.getHeight() != input.getHeight()) {
            result = Bitmap.createScaledBitmap(result, input.getWidth(), input.getHeight(), false);
        }
        return result;
    }

    /**
     * 对输入bitmap进行皮肤识别，返回结果。
     *
     * @param input 须保证非空
     */
    private Bitmap runSkinSegmentation(Bitmap input, int imagetype, boolean converge) {
        // prevent null ptr exception.
        if (skinSegment == null) {
            return Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Bitmap scaledInput = scaleToMaxSize(input, MAX_DETECT_SIZE);
        if (scaledInput == null) {
            return null;
        }

        skinSegment.GenerateTextures();
        Bitmap result = skinSegment.Run(scaledInput,imagetype,converge);

        skinSegment.DeleteTextures();

        if (result.getWidth() != input.getWidth() || result.getHeight() != input.getHeight()) {

            result = Bitmap.createScaledBitmap(result, input.getWidth(), input.getHeight(), false);
        }
        return result;
    }

    /**
     * Returns null when the pose model file is missing, which parsePoseResults reads as zero
     * people. A fresh estimator is built and released for each call.
     */
    private MT14PointsPose[] estimatePoses(Bitmap bitmap, boolean supportsSegmentation) {
        if (!FileUtils.fileExists(POSE_MODULE_PATH)) {
            PugLog.recordLevel4Detail(TAG, "%s not found.", POSE_MODULE_PATH);
            return null;
        }

        // GL is used only when segmentation support is on and EglInit succeeds. EglUninit below is
        // keyed only on the support flag.
        int glSupport = 1;
        if (!supportsSegmentation || !MTPoseEstimate.EglInit()) {
            glSupport = 0;
        }
        MTPoseEstimate poseEstimate = new MTPoseEstimate(POSE_MODULE_PATH, glSupport
                , BaseApplication.getApplication().getAssets(),
                BaseApplication.getApplication().getBaseContext());

        // Falls back to the unscaled bitmap when scaling returns null.
        Bitmap scaledBitmap = scaleToMaxSize(bitmap, MAX_DETECT_SIZE);
        MT14PointsPose[] poses = poseEstimate.Run_14Points(scaledBitmap != null ? scaledBitmap : bitmap);
        poseEstimate.release();

        if (supportsSegmentation) {
            MTPoseEstimate.EglUninit();
        }
        return poses;
    }

    /**
     * Reloads when either model is missing. Called on the worker looper before every mask or skin
     * run.
     */
    public void ensureSegmentsLoaded() {
        if (bodySegment == null || skinSegment == null) {
            loadSegmentModels();
        }
    }

    /**
     * Both model files must exist; otherwise it logs and returns, leaving the static fields
     * unchanged. The body and skin models share one GL-support decision.
     */
    public static void loadSegmentModels() {
        boolean foundBody = FileUtils.fileExists(BODY_MODULE_PATH);
        boolean foundSkin = FileUtils.fileExists(SKIN_MODULE_PATH);
        if (!foundBody || !foundSkin) {
            PugLog.recordLevel4Format(TAG, "%s found: %s.", POSE_MODULE_PATH, foundBody ? "true" : "false");
            PugLog.recordLevel4Format(TAG, "%s found: %s.", SKIN_MODULE_PATH, foundSkin ? "true" : "false");
            return;
        }

        int glSupport = 1;
        if (!BeautyMainActivity.supportsSegmentation || !MTPhotoSegment.EglInit()) {
            glSupport = 0;
        }
        bodySegment = new MTPhotoSegment(BODY_MODULE_PATH, glSupport,
                BaseApplication.getApplication().getAssets(), BaseApplication.getApplication().getBaseContext());
        skinSegment = new MTPhotoSegment(SKIN_MODULE_PATH, glSupport,
                BaseApplication.getApplication().getAssets(), BaseApplication.getApplication().getBaseContext());
    }

    /**
     * Loads the models ahead of time on the BodyHandlerThread looper, the same call that supplies
     * workerThread. It does nothing unless all three modules report usable.
     */
    public static void preloadModels() {
        if (!ModuleEnum.MODULE_BODY.isUsable()
                || !ModuleEnum.MODULE_POSE_DETECT.isUsable()
                || !ModuleEnum.MODULE_SKIN_DETECT.isUsable()) {
            return;
        }
        new Handler(BodyHandlerThread.getThread().getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                loadSegmentModels();
            }
        }.sendEmptyMessage(-1);
    }

    /**
     * Looks up the fragments the manager restored, by the tags used in showFragmentByTag, so the
     * fields point to the attached instances.
     */
    private void restoreFragments() {
        abdomenFragment
                = (AbdomenFragment) getSupportFragmentManager().findFragmentByTag(abdomenFragmentTag);
        curveFragment
                = (BodyCurveFragment) getSupportFragmentManager().findFragmentByTag(curveFragmentTag);

        legFragment
                = (LegFragment) getSupportFragmentManager().findFragmentByTag(legFragmentTag);

    }

    /**
     * The button is visible only while it is enabled, so it stays hidden until an adjustment
     * exists.
     */
    private void updateContrastButton() {
        contrastButton.setEnabled(contrastEnabled);
        contrastButton.setVisibility(contrastButton.isEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Only one of the two stubs is inflated, chosen by useAlternateLayout, which onCreate sets
     * before calling here.
     */
    private void initView() {
        faceView = (MultiFaceView) findViewById(R.id.img_source);
        faceView.setIsCanTouch(false);

        if (useAlternateLayout) {
            ((ViewStub) findViewById(R.id.view_stub_3)).inflate();
        } else {
            ((ViewStub) findViewById(R.id.view_stub_2)).inflate();
        }

        radioGroup = (ManualRadioGroup) findViewById(R.id.radiogroup);
        radioGroup.setOnChildRadioButtonClickedListener(radioClickListener);

        dragView = (AbdomenDragView) findViewById(R.id.abdomen_drag_view);
        dragView.bindProcedure(getProcessProcedure(), 1002);
        contrastButton = findViewById(R.id.btn_contrast);
        contrastButton.setOnTouchListener(new ContrastTouchListener());
        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        penSizeView = (PenSizeView) findViewById(R.id.pen_size_view);
        initPhotoView();
    }

    /**
     * Modes 1 and 2 hide the drag view, and mode 3 shows it above photoView. The undo/redo
     * container is hidden in every mode. Nothing happens before both views exist.
     */
    private void updateViewVisibility() {
        if (dragView == null || photoView == null) {
            return;
        }

        switch (currentMode) {
            case 1:
            case 2:
                dragView.setVisibility(View.INVISIBLE);
                photoView.setVisibility(View.VISIBLE);
                break;
            case 3:
                dragView.setVisibility(View.VISIBLE);
                photoView.setVisibility(View.VISIBLE);
                break;
        }
        findViewById(R.id.body_redo_undo_container).setVisibility(View.GONE);
    }

    /**
     * Called from onDestroy. It releases the models on the looper and then asks BodyHandlerThread
     * to quit, after this instance's pending messages have been removed.
     */
    public static void releaseSegmentsAsync() {
        new Handler(BodyHandlerThread.getThread().getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                releaseSegments();
                BodyHandlerThread.quitThread();
            }
        }.sendEmptyMessage(-1);
    }

    /**
     * EglUninit depends only on the segmentation support flag, matching how loadSegmentModels and
     * estimatePoses decide on GL.
     */
    private static void releaseSegments() {
        if (bodySegment != null) {
            bodySegment.release();
            bodySegment = null;
        }
        if (skinSegment != null) {
            skinSegment.release();
            skinSegment = null;
        }
        if (BeautyMainActivity.supportsSegmentation) {
            MTPhotoSegment.EglUninit();
        }
    }

    /**
     * Releases the models and then loads them again, in that order, on the BodyHandlerThread
     * looper.
     */
    public static void reloadSegmentsAsync() {
        new Handler(BodyHandlerThread.getThread().getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                releaseSegments();
                loadSegmentModels();
            }
        }.sendEmptyMessage(-1);
    }

    /**
     * commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after the
     * state has been saved, which can happen by the time onDestroy runs.
     */
    private void removeFragments() {
        FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
        tran.remove(legFragment);
        tran.remove(curveFragment);
        tran.remove(abdomenFragment);
        tran.commitAllowingStateLoss();
    }

    /**
     * Pressing shows the unedited image through onBitmapTouch. In abdomen mode it also hides the
     * drag view, so stickers do not cover the comparison. Returning false leaves the event
     * unconsumed.
     */
    private class ContrastTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.performClick();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onBitmapTouch(true);
                    if (abdomenFragmentTag.equals(currentFragmentTag)) {
                        dragView.setVisibility(View.INVISIBLE);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    onBitmapTouch(false);
                    if (abdomenFragmentTag.equals(currentFragmentTag)) {
                        dragView.setVisibility(View.VISIBLE);
                    }
                    break;

            }
            return false;
        }
    }

    /**
     * Puts the four slider values, truncated to int, into a stat group. It adds visible stickers
     * (alpha above 0) joined as key, a backspace character and material id.
     */
    private void reportAnalytics() {
        StatGroup group = new StatGroup("03024039018");
        group.initBuffer();
        List<StatItem> itemList = group.getChildren();
        ListStatItem increased = new ListStatItem("03024039018");
        increased.addValue((int) effectParam.increasedParam[MTPoseEffectParam.IncreasedLength]);
        itemList.add(increased);

        ListStatItem thigh = new ListStatItem("03024039019");
        thigh.addValue((int) effectParam.thighParam[MTPoseEffectParam.ThighWidth]);
        itemList.add(thigh);

        ListStatItem waist = new ListStatItem("03024039020");
        waist.addValue((int) effectParam.waistParam[MTPoseEffectParam.WaistWidth]);
        itemList.add(waist);

        ListStatItem sh = new ListStatItem("03024039021");
        sh.addValue((int) effectParam.shoulderWidthParam[MTPoseEffectParam.ShoulderWidth]);
        itemList.add(sh);

        ListStatItem item = new ListStatItem("03024045");

        if (abdomenFragment != null && dragView.getDragImageEntities().size() > 0) {
            for (BodyDragImageView.DragImageEntity entity : dragView.getDragImageEntities()) {
                BodyLineStickEntity textEntity = (BodyLineStickEntity) entity.mTextEntity;
                if (textEntity != null && entity.mAlpha > 0) {
                    item.getItems().add(textEntity.getAnaKey() + "\b" + textEntity.getMaterialId());
                }

            }
        }

        itemList.add(item);


    }

    /**
     * The finally block runs for valid input, invalid input and exceptions alike. It records the
     * action, hides the progress and finishes, so a failed render still closes the screen without
     * committing.
     */
    private void applyResultBitmap(NativeBitmap bitmap) {
        try {

            if (com.renvozo.image_process.BitmapUtil.isBitmapValid(bitmap)) {
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();

                ImageProcessPipeline pipeline = processProcedure.mProcessPipeline;
                // Moves the pipeline to the processed state and appends the result there. Face
                // data is then refreshed at the new image size.
                pipeline.pipeline_to_state(ImageState.PROCESSED);
                pipeline.pipeline_append(ImageState.PROCESSED,
                        bitmap, null, null, null);

                if (pipeline.getFaceData() != null) {
                    FaceDataManager.getInstance().updateFaceData(pipeline.getFaceData(), imageWidth, imageHeight);

                }

                commitResult(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ImageProcessMonitor.Companion
                    .getInstance().recordAction("增高塑形",
                    null,null,processProcedure);
            setUiEnabled(false);
            finish();
        }
    }

    /**
     * Keeps the aspect ratio and caps the longer side. For example, 2160×1440 gives scale
     * 1080/2160 = 0.5 and an output of 1080×720, while 800×600 is returned unchanged. Zero sizes
     * and a bad scale return the input; a null input or a failed scale returns null.
     */
    private Bitmap scaleToMaxSize(Bitmap bitmap, int maxSize) {
        if (bitmap == null) {
            PugLog.recordLevel4(TAG, "param error.");
            return null;
        }

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        if (bitmapWidth <= 0 || bitmapHeight <= 0) {
            PugLog.recordLevel4(TAG, "param error.");
            return bitmap;
        }

        if (bitmapWidth <= maxSize && bitmapHeight <= maxSize) {
            return bitmap;
        }

        float scale = maxSize * 1.0f / ((bitmapWidth >= bitmapHeight) ? bitmapWidth : bitmapHeight);
        int width = (int) (bitmapWidth * scale);
        int height = (int) (bitmapHeight * scale);
        if (width <= 0 || height <= 0) {
            PugLog.recordLevel4Format(TAG, "cal error scale %0.3f.", scale);
            return bitmap;
        }

        Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        if (scaleBitmap == null) {
            PugLog.recordLevel4(TAG, "create scale bitmap error.");
        }
        return scaleBitmap;
    }

    /**
     * Automatic face-data updates on the pipeline let getFaceData and applyResultBitmap read
     * current face data from it.
     */
    @Nullable
    @Override
    public ImageProcessProcedure createProcedure() {
        ImageProcessProcedure procedure =new ImageProcessProcedure("肢体整形",
                FileConstants.PROCESS_DIR, 130, 0, true);
        procedure.setPipelineAutoUpdateFaceData(true);
        return procedure;
    }

    /**
     * Stores the image size that onPause and the first-frame matrix use. The drag view gets the
     * image only in mode 3.
     */
    private void setPreviewBitmap(Bitmap previewBitmap) {
        if (currentMode == 3) {
            dragView.setImageBitmap(previewBitmap);
        }
        imageWidth = previewBitmap.getWidth();
        imageHeight = previewBitmap.getHeight();
        photoView.setBitmap(previewBitmap, null);
        photoView.setRenderComplete(renderCompleteListener);
    }

    @Override
    public boolean isPreviewReady() {
        return currentBitmap != null;
    }

    /**
     * With counts stored as 0, 1 and 2 the tip is offered, so it appears at most three times, and
     * once per process because of abdomenTipShown.
     */
    private boolean shouldShowAbdomenTips() {

        if (abdomenTipShown) {
            return false;
        }

        int showTimes = PreferenceUtils.getInt(this, abdomenTipKey);

        if (showTimes < 3) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * The OK button posts a TimeEvent after the save starts. The return button goes through
     * exitPage with the cancel report.
     */
    private void handleClick(int id) {
        if (id == R.id.btn_return) {
            exitPage(true);
        } else if (id == R.id.btn_ok) {

            onSaveClick();
            EventDispatcher.getDefault().post(new TimeEvent(215L));
        } else if (id == R.id.body_adjust_btn) {
            onBodyAdjust(true);
        }
    }

    public void onBodyAdjust(boolean contract) {
    }

    /** The tab last chosen (2 legs, 1 shape, 3 abdomen), -1 before one is. */
    private int mainHandler = -1;
    private int currentMode = 2;// 1->美形,2->美腿,3->腰腹
    private ManualRadioGroup.OnChildRadioButtonClickedListener radioClickListener = new ManualRadioGroup.OnChildRadioButtonClickedListener() {
        @Override
        public void onSameChildClicked(RadioButton view) {
        }

        @Override
        public void onChildSelected(RadioButton selectedView) {
            selectedView.setChecked(true);
        }


        // Leaving the abdomen tab with stickers placed, while tips remain, asks first. Confirming
        // switches tabs; otherwise the new button is checked and the mode applied right away.
        @Override
        public void onChildSwitched(final RadioButton selectedView, final RadioButton previousView) {
            if (abdomenFragment != null) {
                int previousId = previousView.getId();
                if (previousId == R.id.radio_three && dragView.getDragImageEntities().size() > 0 && shouldShowAbdomenTips()) {
                    abdomenTipShown = true;
                    markAbdomenTipShown(); // 显示一次
                    EventReporter.onEvent("mr_mouldcurve_switchshow", EventType.AUTO);

                    new CommonAlertDialog.Builder(BodyMainActivity.this)
                            .setMessage(R.string.meitu_beauty_abdom_save_tips_tile)
                            .setCanceledOnTouchOutside(true)
                            .setShowCloseButton(false)
                            .setPositiveButton(R.string.meitu_beauty_abdom_save_tips_change, (dialog, which) -> confirmChange(selectedView, dialog, which))
                            .setNegativeButton(R.string.meitu_app__alert_dialog_cancel, (dialog, which) -> ignoreClick(dialog, which)).create().show();
                } else {
                    selectedView.setChecked(true);
                    onModeChecked(selectedView, false);
                }
            } else {
                selectedView.setChecked(true);
                onModeChecked(selectedView, false);
            }
        }

        private void confirmChange(final RadioButton selectedView, DialogInterface dialog, int which) {

            selectedView.setChecked(true);
            onModeChecked(selectedView, false);
            EventReporter.onEvent("mr_mouldcurve_switchclickok");

        }

        // Cancelling does nothing, so selectedView is never checked and onModeChecked does not
        // run.
        private static void ignoreClick(DialogInterface dialog, int which) {

        }

    };

    /**
     * Applies a tab choice. Leaving the abdomen tab with stickers bakes the drag view's composed
     * image in as the new preview: it forces the effect, resets the sliders and clears
     * maskDetected so detection reruns. The fragment swap follows 100 ms later.
     */
    private void onModeChecked(RadioButton newRb, boolean restore) {
        final int code = newRb.getId();

        if (code == R.id.radio_one) {
            currentMode = 2;// 先set值，要不然fragment中获取不到当前的模式
            NativeBitmap result = dragView.composeResultBitmap();
            Bitmap resultImage = result == null ? null : result.getImage();

            if (resultImage != null) {
                // Baking happens only when the last tab was abdomen (mainHandler 3) and at least
                // one sticker exists. Otherwise the current preview stays.
                if (mainHandler == 3 && dragView.getDragImageEntities().size() > 0) {
                    effectForced = true;
                    contrastEnabled = true;
                    maskDetected = false;
                    if (legFragment != null) {
                        legFragment.resetProgress();
                    }
                    if (curveFragment != null) {
                        curveFragment.resetProgress();
                    }
                    setBitmapAndShow(resultImage);
                }

            }
            dragView.postDelayed(() -> {
                onModeOneSwitched(restore, newRb);
            }, 100);

            if (result != null) {
                result.recycle();
            }

        } else if (code == R.id.radio_two) {
            currentMode = 1;
            NativeBitmap result = dragView.composeResultBitmap();
            Bitmap resultImage = result == null ? null : result.getImage();

            if (resultImage != null) {
                if (mainHandler == 3 && dragView.getDragImageEntities().size() > 0) {
                    maskDetected = false;
                    effectForced = true;
                    contrastEnabled = true;
                    if (dragView != null) {
                        dragView.clearHistory();
                    }
                    if (legFragment != null) {
                        legFragment.resetProgress();
                    }
                    if (curveFragment != null) {
                        curveFragment.resetProgress();
                    }
                    setBitmapAndShow(resultImage);
                }

            }

            dragView.postDelayed(() -> onModeTwoSwitched(restore, newRb), 100);


            if (result != null) {
                result.recycle();
            }

        } else if (code == R.id.radio_three) {
            // The preview render is started first. The read-back below then hands its image to
            // onModeThreeSwitched on the UI thread, and the progress shown here is hidden there.
            applyEffectForPreview();
            mainHandler = 3;

            if (abdomenFragment != null) {
                abdomenFragment.clearAll();
            }

            setUiEnabled(true);

            if (dragView != null) {
                dragView.bindProcedure(getProcessProcedure(), 1002);
            }

            if (photoView != null && photoView.mProcessor != null) {
                ((MTPoseEffect) photoView.mProcessor).getResultBitmap(o
                        -> postModeThreeSwitched(restore, newRb, o));
            }

        }
    }

    /**
     * Starts the preview from the procedure's processed image, but only when no cached image was
     * found in initFromBundle.
     */
    @Override
    protected void setProcessedImage(Bitmap bitmap) {
        super.setProcessedImage(bitmap);
        if (!processedLoaded) {
            ImageProcessProcedure procedure = processProcedure;
            if (procedure != null
                    && com.renvozo.image_process.BitmapUtil.isBitmapValid(procedure.getProcessedImage())) {
                currentBitmap = processProcedure.getProcessedImage().getImage();
                faceView.setBitmap(currentBitmap, false, true);
                processedLoaded = true;
                setBitmapAndShow(currentBitmap);
            }
        }
    }

    /**
     * Ignores busy and re-renders the current parameters without the final flag.
     */
    @Override
    public void setTouchBusy(boolean busy) {
        ((MTPoseEffect) photoView.mProcessor).applyEffectTexture(0, effectParam, 0, false, null);
    }

    /**
     * Returns the capability flags. The result is null until onPoseCapacityReady has run.
     */
    @Override
    public int[] getFaceStatus() {
        return effectCapacity;
    }

    /**
     * Posts to the UI thread so that callers on other threads can ask for a delayed progress
     * indicator.
     */
    @Override
    public void setUiDelay(long delay) {
        runOnUiThread(() -> updateProgress(delay));
    }

    /**
     * Tags used both when adding fragments and when restoreFragments looks them up.
     */
    private static final String curveFragmentTag = "curve_fragment_tag";
    private static final String legFragmentTag = "leg_fragment_tag";
    private static final String abdomenFragmentTag = "abdomen_fragment_tag";
    private final String abdomenTipKey = "SP_KEY_ABDOM_CHANGE_TIPS";


    /**
     * Shows one fragment and hides the other two, adding it on first use. Nothing changes unless
     * all three fragments exist, but currentFragmentTag is updated regardless, and the contrast
     * listener and save path read it.
     */
    public void showFragmentByTag(String tag) {

        currentFragmentTag = tag;

        FragmentTransaction transation = getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.meitu_body__bottom_in, R.anim.meitu_body__top_out);

        if (tag.equalsIgnoreCase(legFragmentTag)) {

            if (abdomenFragment != null && legFragment != null && curveFragment != null) {
                if (!legFragment.isAdded()) {
                    transation.add(R.id.mainmenu_scrollview, legFragment, legFragmentTag);
                }
                transation.show(legFragment);
                transation.hide(curveFragment).hide(abdomenFragment);
            }

        } else if (tag.equalsIgnoreCase(curveFragmentTag)) {

            if (abdomenFragment != null && legFragment != null && curveFragment != null) {
                if (!curveFragment.isAdded()) {
                    transation.add(R.id.mainmenu_scrollview, curveFragment, curveFragmentTag);
                }
                transation.show(curveFragment);
                transation.hide(abdomenFragment).hide(legFragment);
            }

        } else if (tag.equalsIgnoreCase(abdomenFragmentTag)) {

            if (abdomenFragment != null && legFragment != null && curveFragment != null) {
                if (!abdomenFragment.isAdded()) {
                    transation.add(R.id.mainmenu_scrollview, abdomenFragment, abdomenFragmentTag);
                }
                transation.show(abdomenFragment);
                transation.hide(legFragment).hide(curveFragment);
            }
        }
        transation.commitAllowingStateLoss();
    }

    public void showLegFragment(boolean isclick) {

        showFragmentByTag(legFragmentTag);

        if (isclick) {
            java.util.HashMap<String, String> statparams = new java.util.HashMap<String, String>(1);
            statparams.put("点击", "美腿");
            EventReporter.onEvent("mr_mouldclick", statparams);
        }

    }

    public void showCurveFragment(boolean isclick) {
        showFragmentByTag(curveFragmentTag);

        if (isclick) {
            java.util.HashMap<String, String> statparams = new java.util.HashMap<String, String>(1);
            statparams.put("点击", "美形");
            EventReporter.onEvent("mr_mouldclick", statparams);
        }

        // Shape edits get a warning toast when more than one person or more than one face was
        // detected.
        if (personCount > 1 || (getFaceData() != null && getFaceData().getFaceCounts() > 1)) {
            java.lang.String msg = getString(R.string.meitu_body__face_uncorrect_tips);
            ToastUtil.showToastWithContext(BaseApplication.getApplication(), msg);
        }


    }

    public void showAbdomenFragment(boolean isclick) {
        showPoseView();

        showFragmentByTag(abdomenFragmentTag);

        if (isclick) {
            java.util.HashMap<String, String> statparams = new java.util.HashMap<String, String>(1);
            statparams.put("点击", "线条");
            EventReporter.onEvent("mr_mouldclick", statparams);
        }


    }

    public void showPoseView() {

        photoView.setVisibility(View.VISIBLE);
        updateContrastButton();
    }

    @Override
    public int getFaceCount() {
        return personCount;
    }

    /**
     * Posts to the UI thread, so it is safe to call from the worker and GL callbacks. true shows
     * the progress and false hides it.
     */
    @Override
    public void setUiEnabled(boolean enable) {
        runOnUiThread(() -> setLoading(enable));
    }

    /**
     * Checks each parameter array up to its declared count, and also the leg slider flag. Stickers
     * in the drag view do not count unless effectForced is set.
     */
    public boolean hasAdjustments() {
        if (effectForced) {
            return true;
        }

        for (int i = 0; i < MTPoseEffectParam.ShoulderWidthMax; i++) {
            if (effectParam.shoulderWidthParam[i] != 0) {
                return true;
            }
        }
        for (int i = 0; i < MTPoseEffectParam.WaistMax; i++) {
            if (effectParam.waistParam[i] != 0) {
                return true;
            }
        }
        for (int i = 0; i < MTPoseEffectParam.ThighMax; i++) {
            if (effectParam.thighParam[i] != 0) {
                return true;
            }
        }
        for (int i = 0; i < MTPoseEffectParam.IncreasedMax; i++) {
            if (effectParam.increasedParam[i] != 0) {
                return true;
            }
        }
        if (legFragment != null && legFragment.progressChanged) {
            return true;
        }
        return false;
    }

    @Override
    public MTPoseEffectParam getPoseParam() {
        return effectParam;
    }

    /**
     * Pressing lays faceView, which holds the unedited image, over the preview. Releasing hides it
     * and tells photoView to show its edited texture.
     */
    @Override
    public void onBitmapTouch(boolean down) {
        if (down) {
            faceView.setVisibility(View.VISIBLE);
            contrastButton.setPressed(true);
        } else {
            faceView.setVisibility(View.GONE);
            contrastButton.setPressed(false);
            photoView.showOrgTexture(down);
        }
    }

    /**
     * Reads from the pipeline on every call and may return null; callers check before counting
     * faces.
     */
    @Override
    public MTFaceData getFaceData() {
        return processProcedure.mProcessPipeline.getFaceData();
    }

    /**
     * Renders with the final flag set. The contrast button is then shown only if some adjustment
     * remains.
     */
    @Override
    public void commitEdit() {
        ((MTPoseEffect) photoView.mProcessor).applyEffectTexture(0, effectParam, 0,
                true, null);
        contrastEnabled = hasAdjustments();
        updateContrastButton();
    }

    /**
     * Blocks the calling thread until parsePoseResults has counted down. With 28 floats, the size
     * passed is 28 × 4 = 112 and the count is always 1. An interrupt hides the progress and ends
     * the chain.
     */
    public void applyBasePoseLandmarks() {
        try {
            landmarkLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            setUiEnabled(false);
            return;
        }

        ((MTPoseEffect) photoView.mProcessor).nSetBasePoseLandmarks(poseLandmarks,
                poseLandmarks.length * 4, 1, () -> onPoseSet());
    }

    /**
     * Computes and caches the body mask once for the current bitmap. It only logs when any of the
     * three masks is invalid.
     */
    public void checkMaskBitmaps(final MaskResult result) {
        if (!BitmapUtils.isValid(maskBitmap)) {
            detectStartTime = System.nanoTime();
            Debug.debug(TAG, "start detect");
            Bitmap bitmap = runBodySegmentation(currentBitmap, 0, true);
            maskDoneTime = System.nanoTime();
            Debug.debug(TAG, "get mask bitmap cost " + (maskDoneTime - detectStartTime) / 1000 / 1000 + " ms");
            maskBitmap = bitmap;
        }
        if (!BitmapUtils.isValid(result.maskBitmap) || !BitmapUtil.isValid(result.blendBitmap) || !BitmapUtils.isValid(maskBitmap)) {
            Debug.error("mask bitmap or blend bitmap、bodyMaksBitmap is invalid!!! ");
        }
    }

    public void postPoseCapacityUpdate() {
        securelyRunOnUiThread(() -> onPoseCapacityReady());
    }

    /**
     * Returns the worker-looper handler, not a main-thread one. Messages sent through it run the
     * switch in workHandler.
     */
    @Override
    public Handler getUiHandler() {
        return workHandler;
    }

    @Override
    public void onClick(View view) {
        handleClick(view.getId());
    }

    /**
     * Order matters. The layout comes first, and the stub choice is set before initView. Fragments
     * need the views, and initFromBundle needs faceView. Restored fragments replace the new ones
     * only after that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.meitu_body__activity_main);
        useAlternateLayout = ARFeatureSwitch.isEnabled();
        initView();

        initFragments();

        initFromBundle(savedInstanceState);
        updateContrastButton();
        if (savedInstanceState != null) {
            restoreFragments();
        }

        Debug.debug(TAG, "start ");

        // mainHandler is still -1 here on every creation, so the last tab is read from
        // preferences, defaulting to 1 with the alternate layout and 2 otherwise.
        if (mainHandler == -1) {
            if (useAlternateLayout) {
                mainHandler = PreferenceUtils.getIntWithDefault(this,
                        "sp_body_tab_key", 1);
            } else {
                mainHandler
                        = PreferenceUtils.getIntWithDefault(this, "sp_body_tab_key", 2);
            }
        }
        // A stored 2 selects radio_one (legs), 1 selects radio_two only with the alternate layout,
        // and 3 selects radio_three. Anything else falls back to radio_one. Restoring passes true,
        // so no click event is reported.
        if (mainHandler != -1) {
            if (mainHandler == 2) {
                final RadioButton rb1 = (RadioButton) findViewById(R.id.radio_one);
                rb1.setChecked(true);
                onModeChecked(rb1, true);
            } else if (mainHandler == 1 && useAlternateLayout) {
                RadioButton rb2 = (RadioButton) findViewById(R.id.radio_two);
                if (rb2 != null) {
                    rb2.setChecked(true);
                    onModeChecked(rb2, true);
                }
            } else if (mainHandler == 3) {
                RadioButton rb3 = (RadioButton) findViewById(R.id.radio_three);
                rb3.setChecked(true);
                onModeChecked(rb3, true);
            } else {
                final RadioButton rb1 = (RadioButton) findViewById(R.id.radio_one);
                rb1.setChecked(true);
                onModeChecked(rb1, true);
            }
        } else {
            final RadioButton rb1 = (RadioButton) findViewById(R.id.radio_one);
            rb1.setChecked(true);
            onModeChecked(rb1, true);
        }

    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    @Override
    public void runOnUi(Runnable r) {
    }

    /**
     * Tears down in order: fragments, listeners, pending worker messages, then model release and
     * thread quit. The last tab is saved before super.onDestroy, and the cached image is cleared
     * after it.
     */
    @Override
    protected void onDestroy() {
        Debug.debug(TAG, "BodyMainActivity onDestroy");
        removeFragments();

        if (radioGroup != null) {
            radioGroup.setOnChildRadioButtonClickedListener(null);
        }

        if (contrastButton != null) {
            contrastButton.setOnTouchListener(null);
        }

        if (radioClickListener != null) {
            radioClickListener = null;
        }

        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
            workHandler = null;
        }

        releaseSegmentsAsync();

        if (dragView != null) {
            dragView.clearListeners();
            dragView.releaseMaskBitamp();
            dragView = null;
        }
        // Stored under the key that onCreate reads to pick the starting tab.
        PreferenceUtils.putInt2(this, "sp_body_tab_key", mainHandler);
        super.onDestroy();
        BitmapCache.setImage(null);
        try {
            System.gc();
        } catch (Exception e) {
            Debug.error(e);
        }
    }

    /**
     * Runs exitPage for the back key, which reports the cancel event at most once, then lets the
     * default handling proceed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitPage(true);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Passes a fit matrix built from photoView's current transform and image size on through
     * setMatrix. GL resources are released only when finishing.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Matrix matrix = new Matrix();
        ImageMatrixHelper.getInstance().computeFitMatrixFromValues(matrix, photoView.getHandleChangeMatrix(),
                photoView.getWidth(), photoView.getHeight(), imageWidth, imageHeight).setMatrix(matrix);

        if (isFinishing() && photoView != null) {
            photoView.releaseGL();
        }
    }

    /**
     * The increase-length array is not written; only the three arrays initFromBundle reads are
     * stored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloatArray(shoulderKey, effectParam.shoulderWidthParam);
        outState.putFloatArray(waistKey, effectParam.waistParam);
        outState.putFloatArray(legKey, effectParam.thighParam);
    }

    public interface OnResultListener {

        void onResult();
    }

    /**
     * Used in abdomen mode, where no preview render is needed. It composes the drag view's image
     * with its stickers and stores it through applyResultBitmap. The dialog is dismissed and the
     * activity finished even if that throws.
     */
    public void saveWithProgress() {
        new MtprogressDialog(this, false) {

            @Override
            public void runTask() {
                try {
                    NativeBitmap resultBitmap = dragView.composeResultBitmap();
                    applyResultBitmap(resultBitmap);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {

                    ImageProcessMonitor.Companion
                            .getInstance().recordAction("增高塑形",
                            null, null, processProcedure);

                    dismissDialog();
                    finish();
                }
            }


        }.show();
    }

    /**
     * Entry point for each new preview image. It sets the bitmap, shows the progress, and queues
     * message 1 to start pose, mask and skin detection.
     */
    public void setBitmapAndShow(Bitmap previewBitmap) {
        setPreviewBitmap(previewBitmap);
        setUiEnabled(true);
        workHandler.sendEmptyMessage(1);
    }

    /**
     * Sets both flags to the same value, so enabling it also makes hasAdjustments report a change.
     */
    public void setEffectEnabled(boolean contrastEnabled) {
        this.contrastEnabled = contrastEnabled;
        this.effectForced = contrastEnabled;
        updateContrastButton();
    }


    /**
     * Set on photoView by each setPreviewBitmap call. It sizes the textures when the surface is
     * created and aligns faceView with the first drawn frame.
     */
    private final MTRenderer.RenderComplete renderCompleteListener = new MTRenderer.RenderComplete() {
        @Override
        public void onSurfaceCreated() {
            QualityCache cache = new QualityCache(ScreenConfig.screenWidth, ScreenConfig.screenHeight,
                    ScreenConfig.screenDensity);
            // The same limit is used for both width and height. A non-positive size leaves the
            // processor's default.
            int textureSize = cache.maxSize();
            if (textureSize > 0) {
                ((MTPoseEffect) photoView.mProcessor).setMaxTexWHInfo(textureSize, textureSize);
            }
        }

        @Override
        public void onSurfaceDestroyed() {

        }

        // Fits faceView's matrix to photoView's transform and image size, then hides the overlay
        // until the contrast button is pressed.
        private void updateBitmapMatrix() {
            Matrix matrix = new Matrix();
            ImageMatrixHelper imageMatrixHelper = ImageMatrixHelper.getInstance();
            imageMatrixHelper.computeFitMatrixFromValues(matrix, photoView.getHandleChangeMatrix(),
                    photoView.getWidth(), photoView.getHeight(), imageWidth, imageHeight);
            faceView.setBitmapMatrix(matrix);

            faceView.invalidate();
            faceView.setVisibility(View.GONE);

        }

        // One listener instance serves every preview, so only the very first frame drawn triggers
        // the alignment. The field is volatile so the flag set in the draw callback is seen across
        // threads.
        private volatile boolean renderDone = false;

        @Override
        public void onDrawFrame() {
            if (!renderDone) {
                renderDone = true;
                photoView.post(() -> updateBitmapMatrix());
            }
        }
    };

    /**
     * Pair of bitmaps that message 3 passes to checkMaskBitmaps, which only checks that they are
     * valid.
     */
    class MaskResult {
        Bitmap maskBitmap;
        Bitmap blendBitmap;

    }

}
