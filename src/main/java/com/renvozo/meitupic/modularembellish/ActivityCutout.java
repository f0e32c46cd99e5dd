/*
 * Lets the user cut a sticker out of a photo and passes the cut pieces on to the sticker editor.
 * onCreate checks the image path, builds the processing procedure and views, then loads the image
 * on a progress-dialog worker. The worker posts messages to CutoutHandler and blocks on waitLock.
 * A background job then builds a person mask and posts it back, and the UI thread clears waitLock
 * when the mask arrives, when loading fails, or when the activity pauses while finishing or is
 * destroyed. The confirm button saves three PNGs under CutoutView.MASK_DIR, and onDestroy deletes
 * that directory.
 */
package com.renvozo.meitupic.modularembellish;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.async.BackgroundExecutor;
import ui.BitmapUtils;
import image.cache.QualityCache;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.core.MTFilterGLRender;
import com.renvozo.core.processor.FilterProcessor;
import com.renvozo.core.processor.ImageSegment;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.framework.pushagent.helper.CustomizedStickerHelper;
import com.renvozo.meitupic.meltenor.module.ModuleDownloadManager;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;
import com.renvozo.mtxx.global.config.ImageSizes;
import com.renvozo.util.ButtonLayoutHelper;
import com.renvozo.view.CutoutView;
import screen.ScreenConfig;
import constants.FileConstants;
import display.DensityUtils;
import files.FileUtils;
import app.ui.handler.WeakActivityHandler;
import app.launch.TipsLauncher;
import logging.Logger2;
import notch.ActivityCallbacks;
import processor.ProcessorState;
import app.sticker.CutoutFragment;
import toast.ToastUtil;

import java.io.File;
import java.util.HashMap;

/**
 * 抠图Activity
 */
public class ActivityCutout extends PermissionCompatActivity implements ActivityCallbacks {
    /**
     * Model module passed to ModuleDownloadManager.extractModuleMask when a person mask is built
     * from the loaded image.
     */
    public static final ModuleEnum personModelModule = ModuleEnum.MODULE_PIC_PERSON_MODEL_V2;
    /**
     * Static, so it is shared by every instance; onCreate overwrites it from the "is_from_picker"
     * extra, and each analytics event uses it to choose its "来源" value.
     */
    public static boolean fromPicker = false;
    private final CutoutHandler handler = new CutoutHandler(this);
    private FrameLayout operationContainer;
    private CutoutFragment operationFragment;
    private FrameLayout loadingLayer;
    private CutoutView cutoutView;
    private View undoButton;
    private View redoButton;
    private View compareButton;
    private ImageView cancelButton;
    private ImageView okButton;
    private boolean flagS = false;
    private boolean firstLoad = true;
    private boolean flagW = false;
    private boolean generating = false;
    /**
     * One-element array that serves as both monitor and flag. The loading worker sets it true and
     * waits while it stays true; the UI thread clears it and calls notifyAll to release the
     * worker.
     */
    private final boolean[] waitLock = {false};
    /**
     * Read from the "extra_target" extra by applyTargetTheme and passed on to the sticker editor.
     */
    private int extraTarget = 0;
    /**
     * Module id handed to CutoutFragment; applyTargetTheme picks it from extraTarget and keeps 11
     * for unknown targets.
     */
    private long moduleId = 11L;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Help, cancel and confirm each log an analytics event with the same "来源" source
            // parameter, which depends on fromPicker.
            if (id == R.id.cutout_btn_help) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("来源", fromPicker ? "相机" : "美化");
                EventReporter.onEvent("mh_stickerdefinedhelp", params);
                TipsLauncher.openTipsActivity(ActivityCutout.this, 
                                              1502,
                                              R.string.edit_beauty_tips_title);
            } else if (id == R.id.cutout_btn_cancel) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("来源", fromPicker ? "相机" : "美化");
                EventReporter.onEvent("mh_stickerdefinedclose", params);
                setResult(RESULT_CANCELED);
                finish();
            } else if (id == R.id.cutout_btn_ok) {
                // Confirm runs saving and the hand-off inside a progress dialog task while the
                // view is in generating mode.
                generating = true;
                cutoutView.setGeneratingMode(true);
                new MtprogressDialog(ActivityCutout.this, false) {
                    @Override
                    public void runTask() {
                        try {
                            // exportResult fills these: index 0 shows whether the brush produced
                            // strokes, index 1 whether the eraser did.
                            final boolean[] flags = new boolean[2];
                            String[] result = saveCutoutFiles(flags);
                            // 添加点击了保存按钮 统计
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("来源", fromPicker ? "相机" : "美化");
                            EventReporter.onEvent("mh_stickerdefinednext", params);

                            HashMap<String, String> drawMode = new HashMap<>();
                            SparseBooleanArray useDrawMode = operationFragment.getUsedModes();
                            if (flags[0]) {
                                // Brush used and its mode marked in the fragment's used-modes
                                // array (keyed by ordinal) gives "调整尺寸"; brush used but not marked
                                // gives "未调整尺寸"; brush unused gives "无".
                                drawMode.put("画笔", useDrawMode.get(CutoutView.DRAWING_MODE.BRUSH.ordinal(), false) ? "调整尺寸" : "未调整尺寸");
                            } else {
                                drawMode.put("画笔", "无");
                            }
                            if (flags[1]) {
                                drawMode.put("橡皮擦", useDrawMode.get(CutoutView.DRAWING_MODE.ERASER.ordinal(), false) ? "调整尺寸" : "未调整尺寸");
                            } else {
                                drawMode.put("橡皮擦", "无");
                            }

                            // Paths go in as source image, raw sticker, then mask, and 1234 is the
                            // request code; a non-cancelled result comes back through
                            // onActivityResult.
                            StickerMaterialEditActivity.startStickerEdit(ActivityCutout.this, result[2], result[0], result[1],
                                                        extraTarget, fromPicker, drawMode, 1234);

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // 结束生成模式
                            handler.obtainMessage(261, 0, 0).sendToTarget();
                        }
                    }
                }.show();

            } else if (id == R.id.cutout_btn_redo) {
                // redo and undo return four flags in this order: undo enabled, redo enabled,
                // compare visible, confirm enabled.
                boolean[] statusFlags = cutoutView.redo();
                undoButton.setEnabled(statusFlags[0]);
                redoButton.setEnabled(statusFlags[1]);
                compareButton.setVisibility(statusFlags[2] ? View.VISIBLE : View.INVISIBLE);
                okButton.setEnabled(statusFlags[3]);
            } else if (id == R.id.cutout_btn_undo) {
                boolean[] statusFlags = cutoutView.undo();
                undoButton.setEnabled(statusFlags[0]);
                redoButton.setEnabled(statusFlags[1]);
                compareButton.setVisibility(statusFlags[2] ? View.VISIBLE : View.INVISIBLE);
                okButton.setEnabled(statusFlags[3]);
            }
        }
    };

    /**
     * Must run before super.onCreate so the chosen theme applies to the window. Targets 0, 2 and 3
     * use the beauty theme with module ids 11, 15 and 526; target 1 uses the video theme with 19.
     * Any other value keeps the default 11 and the manifest theme.
     */
    private void applyTargetTheme() {
        Intent data = getIntent();
        extraTarget = data.getIntExtra("extra_target", 0);
        if (extraTarget == 0) {
            moduleId = 11L;
            setTheme(R.style.beauty_velnedor_theme_customize_sticker);
        } else if (extraTarget == 1) {
            moduleId = 19L;
            setTheme(R.style.video_edit_theme_customize_sticker);
        } else if (extraTarget == 2) {
            moduleId = 15L;
            setTheme(R.style.beauty_velnedor_theme_customize_sticker);
        } else if (extraTarget == 3) {
            moduleId = 526L;
            setTheme(R.style.beauty_velnedor_theme_customize_sticker);
        }
    }

    private ImageProcessProcedure processProcedure;
    private ProcessorState pictureProcessor;
    private String imagePath;
    private Bitmap resultBitmap;
    private ImageSegment imageSegment;

    /**
     * 重新获取图片
     */
    private Bitmap refreshProcessedBitmap() {
        // Returns null when there is no procedure or the processed image fails validation, leaving
        // resultBitmap unchanged; case 256 then finds no usable bitmap and finishes.
        if (processProcedure != null) {
            NativeBitmap bitmap = processProcedure.getProcessedImage();
            //若bitmap有效，则生成resultBitmap并设置给ImageSegment，否则，直接返回null
            if (BitmapUtil.isBitmapValid(bitmap)) {
                resultBitmap = bitmap.getImage();
                // Seeds the segmenter with the processed image, the pipeline's face data converted
                // for effects, its inter points and the image size. CutoutView later receives this
                // same segment in onSegmentReady.
                imageSegment.setImage(
                        bitmap,
                        FaceUtil.toEffectFaceData(processProcedure.mProcessPipeline.getFaceData()),
                        processProcedure.mProcessPipeline.getInterPoint(),
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        40,
                        2,
                        DensityUtils.dip2px(9.0f),
                        true,
                        true
                );
                return resultBitmap;
            }
        }

        return null;
    }

    /**
     * Returns the absolute paths {raw, mask, source}, or null after a toast if the raw sticker or
     * mask is missing or cannot be saved.
     */
    private String[] saveCutoutFiles(boolean[] flags) {
        Bitmap[] bitmaps = new Bitmap[3];
        cutoutView.exportResult(bitmaps, flags);
        // Raw sticker and mask are required; without either there is nothing to hand to the
        // editor.
        if (bitmaps[0] == null || bitmaps[1] == null) {
            ToastUtil.showLongToast(getString(R.string.meitu_cutout__unable_to_cutout));
            return null;
        }
        File rawFile = new File(CutoutView.MASK_DIR, "rawsticker.png");
        File maskFile = new File(CutoutView.MASK_DIR, "bwmask.png");
        if (!CustomizedStickerHelper.saveBitmap(bitmaps[0], rawFile)) {
            ToastUtil.showLongToast(getString(R.string.save_failed));
            return null;
        }
        if (bitmaps[1] != null && !CustomizedStickerHelper.saveBitmap(bitmaps[1], maskFile)) {
            ToastUtil.showLongToast(getString(R.string.save_failed));
            return null;
        }

        File srcFile = new File(CutoutView.MASK_DIR, "srcrawimage.png");

        // The source image is optional. A failed save is only logged, and its path is still
        // returned as the third element.
        if (bitmaps[2] != null && !CustomizedStickerHelper.saveBitmap(bitmaps[2], srcFile)) {
            Logger2.log("save src small picture for image failed! " + srcFile.getAbsolutePath());
        }


        return new String[]{
            rawFile.getAbsolutePath(), maskFile.getAbsolutePath(), srcFile.getAbsolutePath()
        };
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        cutoutView = (CutoutView) findViewById(R.id.cutout_img_photo);
        cutoutView.setMaskBgColor(Color.BLACK);
        cutoutView.setMaskPathColor(Color.WHITE);
        // The mask is drawn white on a black background; the listener keeps the buttons in step
        // with drawing.
        cutoutView.setCutoutListener(cutoutListener);

        undoButton = findViewById(R.id.cutout_btn_undo);
        undoButton.setOnClickListener(clickListener);

        redoButton = findViewById(R.id.cutout_btn_redo);
        redoButton.setOnClickListener(clickListener);

        compareButton = findViewById(R.id.cutout_btn_compare);
        compareButton.setOnTouchListener(compareTouchListener);

        cancelButton = findViewById(R.id.cutout_btn_cancel);
        cancelButton.setOnClickListener(clickListener);

        okButton = findViewById(R.id.cutout_btn_ok);
        okButton.setOnClickListener(clickListener);
        findViewById(R.id.cutout_btn_help).setOnClickListener(clickListener);

        operationContainer = findViewById(R.id.cutout_operation_container);
        loadingLayer = findViewById(R.id.cutout_loading_layer);
        // Clicks on the loading layer reach the shared listener, which matches no id for it, so
        // the layer just swallows touches while visible.
        loadingLayer.setOnClickListener(clickListener);

        addOperationFragment();

        // Waits for the first layout so the view has a size before an image is set; the listener
        // removes itself so this runs once.
        cutoutView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                cutoutView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Not analyzed, so it only sets the image. If loading has not filled resultBitmap
                // yet, applyMaskBitmap returns at once and case 256 sets the image later.
                applyMaskBitmap(resultBitmap, false);
            }
        });
    }

    private void addOperationFragment() {
        // The fragment is created only once and reused, so its used-modes record survives a second
        // call; the commit tolerates state loss.
        operationContainer.removeAllViews();
        if (operationFragment == null) {
            operationFragment = CutoutFragment.newInstance(cutoutView, moduleId);
        }

        getSupportFragmentManager().beginTransaction()
                .add(R.id.cutout_operation_container, operationFragment)
                .commitAllowingStateLoss();

    }

    /**
     * Needs imagePath set first, because the ProcessorState built here records it as the original
     * image sized to the screen.
     */
    private ImageProcessProcedure createProcedure() {
        final ImageProcessProcedure procedure = new ImageProcessProcedure(
            "自定义贴纸（抠图）",
            FileConstants.processCachePath,
            141,
            10,
                true
        );
        pictureProcessor = new ProcessorState(
                procedure.mProcessPipeline,
                ImageState.ORIGINAL,
                imagePath,
                DensityUtils.getScreenWidth(),
                DensityUtils.getScreenHeight());

        return procedure;
    }

    /**
     * Runs every UI-side step of loading and segmentation by message code and drops any message
     * that arrives after the activity starts finishing.
     */
    private static class CutoutHandler extends WeakActivityHandler<ActivityCutout> {
        public CutoutHandler(ActivityCutout activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(final ActivityCutout activity, Message msg) {
            if (activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 256: { // 图片加载成功
                    // Loading reported success but the bitmap is not usable, so the waiting worker
                    // is released before the toast and finish.
                    if (!BitmapUtils.isAvailable(activity.resultBitmap)) {
                        synchronized (activity.waitLock) {
                            if (activity.waitLock[0]) {
                                activity.waitLock[0] = false;
                                activity.waitLock.notifyAll();
                            }
                        }

                        activity.toastOnUIThread(activity.getString(R.string.load_pic_failed_restart_app));
                        activity.finish();
                        return;
                    }

                    // Sets the image as analyzed, which starts mask building in the background;
                    // the worker stays blocked until case 258 arrives.
                    activity.applyMaskBitmap(activity.resultBitmap, true);
                    activity.updateButtonStates();

                    break;
                }
                case 257: { // 图片加载失败
                    synchronized (activity.waitLock) {
                        if (activity.waitLock[0]) {
                            activity.waitLock[0] = false;
                            activity.waitLock.notifyAll();
                        }
                    }

                    activity.finish();
                    activity.toastOnUIThread(activity.getString(R.string.load_pic_failed_restart_app));
                    break;
                }
                case 258: { // 蒙版已生成
                    // The payload is an Object array of the mask Bitmap followed by its bounds
                    // Rect, as built in applyMaskBitmap.
                    Object[] tuple = (Object[]) msg.obj;
                    Bitmap mask = (Bitmap) tuple[0];
                    Rect bounds = (Rect) tuple[1];
                    activity.onSegmentReady(mask, bounds);
                    break;
                }
                case 259: // 内存不足
                    activity.cutoutListener.onOutOfMemory();
                    break;

                case 260: // 显示光标
                    if (activity.cutoutView != null) {
                        activity.cutoutView.showCursor();
                    }
                    break;

                case 261: // 设置生成模式
                    if (activity.cutoutView != null) {
                        // arg1 non-zero turns generating mode on, zero turns it off.
                        activity.cutoutView.setGeneratingMode(msg.arg1 != 0);
                    }
                    break;
            }
        }
    }

    private void startLoadingImage() {
        new MtprogressDialog(this, false) {
            @Override
            @WorkerThread
            public void runTask() {
                // Skips loading when the activity has already started finishing before the task
                // ran.
                if (ActivityCutout.this.isFinishing()) {
                    return;
                }
                boolean success = false;
                try {
                    Logger2.logWithTag("ActivityCutout", "input max dimension: " + ScreenConfig.inputMaxWidth + " ;" + ScreenConfig.inputMaxHeight);
                    long time = System.currentTimeMillis();
                    // Loads the image capped at the QualityCache max size; the
                    // "extra_edit_image_tipsave" extra is passed as the third argument.
                    success = processProcedure.startFromFile(
                            imagePath,
                            new QualityCache(ImageSizes.normalSize, ImageSizes.normalSize, imagePath).maxSize(),
                            ActivityCutout.this.getIntent().getBooleanExtra("extra_edit_image_tipsave", false)
                    );

                    Logger2.logWithTag("ActivityCutout", "start From File: " + (System.currentTimeMillis() - time) + "ms");
                } catch (Exception e) {
                    Logger2.logException(e);
                } finally {
                    // Records the pipeline's original file path whether or not loading succeeded.
                    if (pictureProcessor != null) {
                        pictureProcessor.updateOriginalImagePath(
                                processProcedure.mProcessPipeline.getOriginalImageFilePath()
                        );
                    }

                    Message msg = handler.obtainMessage();
                    if (success) {
                        // Only a successful load refreshes resultBitmap and the segmenter before
                        // message 256 is sent.
                        refreshProcessedBitmap();
                        msg.what = 256;

                    } else {
                        msg.what = 257;

                    }

                    // The flag is set before the message is sent, so the UI thread cannot clear it
                    // before it is raised, which would leave the worker waiting.
                    synchronized (waitLock) {
                        waitLock[0] = true;
                    }
                    handler.sendMessage(msg);
                }

                try {
                    //处于load状态
                    synchronized (waitLock) {
                        // The loop re-checks the flag after each wake-up, so a wait ends only
                        // after a real clear. The progress dialog therefore stays up until the
                        // mask arrives, loading fails, or the activity ends.
                        while (waitLock[0]) {
                            waitLock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.showDelayed(0);

    }

    /**
     * Releases the loading worker first, then installs the mask and segment and hides the loading
     * layer.
     */
    private void onSegmentReady(Bitmap mask, Rect bounds) {
        synchronized (waitLock) {
            if (waitLock[0]) {
                waitLock[0] = false;
                waitLock.notifyAll();
            }
        }

        // A null or empty bounds rectangle means no shape was found; the user is told, but the
        // empty mask is still installed so drawing can start.
        if (bounds == null) bounds = new Rect();
        if (bounds.isEmpty()) {
            ToastUtil.showToastWithContext(this, getString(R.string.meitu_cutout__no_shape_detected));
        }

        cutoutView.setMask(mask, bounds);
        cutoutView.setImageSegment(imageSegment);
        loadingLayer.setVisibility(View.GONE);
        updateButtonStates();

        // 添加一次 选图，统计
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("来源", fromPicker ? "相机" : "美化");
        EventReporter.onEvent("mh_stickerchoosepic", params);
    }

    /**
     * Drawing hides undo, redo and compare until the stroke ends; a finished stroke or recorded
     * step recomputes every button state.
     */
    private CutoutView.CutoutListener cutoutListener = new CutoutView.CutoutListener() {
        @Override
        public void onDrawEnd() {
            updateButtonStates();
        }

        @Override
        public void onDrawStart() {
            redoButton.setVisibility(View.INVISIBLE);
            undoButton.setVisibility(View.INVISIBLE);
            compareButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onStepRecorded() {
            updateButtonStates();
        }

        @Override
        public void onOutOfMemory() {
            ToastUtil.showLongToast(getString(R.string.meitu_app__low_raw));
            finish();
        }

        @Override
        public void runOnUiThread(Runnable runnable) {
            // Goes through securelyRunOnUiThread, which drops the runnable when no UI context is
            // available.
            securelyRunOnUiThread(runnable);
        }
    };

    /**
     * With analyzed false this only shows the image. With analyzed true it also builds the person
     * mask on a background thread and posts it as message 258.
     */
    private void applyMaskBitmap(@Nullable final Bitmap source, final boolean analyzed) { //处理掩膜
        if (!BitmapUtils.isAvailable(source)) {
            return;
        }

        cutoutView.setImage(source, analyzed);

        if (!analyzed) {
            return;
        }

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap maskBitmap = ModuleDownloadManager.extractModuleMask(source, personModelModule);
                // Blurs the extracted mask with a value of 30 before it is checked or measured.
                new MTFilterGLRender().renderCutOutMaskBlurProcessToBitmap(maskBitmap, 30);

                // The procedure is read into a local once, because onDestroy can null the field
                // while this job runs.
                final ImageProcessProcedure procedure = processProcedure;
                if (isFinishing() || procedure == null) {
                    return;
                }

                final MTFaceData faceData = procedure.mProcessPipeline.getFaceData();
                // A mask is kept only when it is valid and the pipeline found at least one face;
                // otherwise a blank mask the size of the source is posted with an empty Rect.
                if (!app.bitmap.BitmapUtil.isValid(maskBitmap) || faceData == null || faceData.getFaceCounts() < 1) {
                    //蒙版无效或小于 1 张人脸，初始化一个空的 Bitmap
                    try {
                        maskBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
                    } catch (Exception | OutOfMemoryError oom) {
                        oom.printStackTrace();
                        // An exception or out-of-memory error while allocating is reported as
                        // 259, which toasts and finishes the activity.
                        handler.sendEmptyMessage(259);
                        return;
                    }
                    handler.obtainMessage(258, new Object[]{maskBitmap, new Rect()}).sendToTarget();
                } else {
                    // The first four ints are taken as left, top, right, bottom; for {10, 20, 110,
                    // 220} the bounds are 100 by 200. A null or shorter array leaves the Rect
                    // empty, which triggers the no-shape toast.
                    final int[] facesRect = FilterProcessor.renderAlphaProc(maskBitmap);
                    Rect bound = new Rect();
                    if (facesRect != null && facesRect.length >= 4) {
                        bound.left = facesRect[0];
                        bound.top = facesRect[1];
                        bound.right = facesRect[2];
                        bound.bottom = facesRect[3];
                    } //left top right bottom
                    handler.obtainMessage(258, new Object[]{maskBitmap, bound}).sendToTarget();
                }
            }
        });
    }

    /**
     * Undo and redo disappear entirely (GONE) when neither is possible. Confirm depends only on
     * whether cutout is enabled, and compare shows only after mask edits.
     */
    private void updateButtonStates() {
        boolean canUndo = cutoutView.canUndo();
        boolean canRedo = cutoutView.canRedo();
        boolean usedDrawMod = cutoutView.hasMaskEdits();
        boolean cutoutEnabled = cutoutView.isCutoutEnabled();

        undoButton.setEnabled(canUndo);
        okButton.setEnabled(cutoutEnabled);
        redoButton.setEnabled(canRedo);

        if (!canRedo && !canUndo) {
            redoButton.setVisibility(View.GONE);
            undoButton.setVisibility(View.GONE);
        } else {
            redoButton.setVisibility(View.VISIBLE);
            undoButton.setVisibility(View.VISIBLE);
        }

        compareButton.setVisibility(usedDrawMod ? View.VISIBLE : View.INVISIBLE);
    }

    private View.OnTouchListener compareTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (cutoutView == null) return false;
            // Compare mode lasts while a finger is down, and both ACTION_UP and ACTION_CANCEL end
            // it, so an interrupted gesture does not leave it on.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    cutoutView.setCompareMode(true);
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("来源", fromPicker ? "相机" : "美化");
                    EventReporter.onEvent("mh_stickerpreview", params);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    cutoutView.setCompareMode(false);
                    break;
            }

            // Returning false leaves the event to the button's own touch handling.
            return false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-cancelled result from the sticker editor is passed back to this activity's
        // caller and ends the cutout; a cancel returns the user to editing.
        if (resultCode != RESULT_CANCELED) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme selection has to happen before super.onCreate.
        applyTargetTheme();
        super.onCreate(savedInstanceState);
        Intent data = getIntent();
        imagePath = data.getStringExtra("EXTRA_IMAGE_PATH");
        fromPicker = data.getBooleanExtra("is_from_picker", false);

        if (TextUtils.isEmpty(imagePath)) {
            ToastUtil.showLongToast(getString(R.string.img_file_not_exist));
            finish();
        } else {
            File img = new File(imagePath);
            // Continues only when the path exists and is a regular file; a directory or missing
            // file ends with the same toast as an empty path.
            if (img.exists() && (!img.exists() || img.isFile())) {
                setContentView(R.layout.meitu_cutout__activity_cutout);
                ButtonLayoutHelper.applyFullLayout(getWindow().getDecorView());

                // Procedure and segmenter must exist before initViews and startLoadingImage, which
                // read them.
                processProcedure = createProcedure();
                imageSegment = new ImageSegment();

                initViews();

                startLoadingImage();

            } else {
                ToastUtil.showLongToast(getString(R.string.img_file_not_exist));
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (processProcedure != null) {
            // Destroys the procedure and nulls the field; a background mask job that reads it
            // afterward sees null and stops.
            processProcedure.destroy(true);
            processProcedure = null;
        }

        if (cutoutView != null) {
            cutoutView.setImage(null, false);
            cutoutView.release();
        }
        // Recursively deletes the directory that holds the saved sticker, mask and source PNGs.
        FileUtils.delete(new File(CutoutView.MASK_DIR), true);
        cutoutView = null;
        // Releases a worker still waiting on waitLock so it does not block after the activity is
        // gone.
        synchronized (waitLock) {
            if (waitLock[0]) {
                waitLock[0] = false;
                waitLock.notifyAll();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        cutoutView.getBitmapMatrix();
        // When pausing because the activity is finishing, the waiting worker is released and the
        // view state is reset.
        if (isFinishing()) {
            synchronized (waitLock) {
                if (waitLock[0]) {
                    waitLock[0] = false;
                    waitLock.notifyAll();
                }
            }
            cutoutView.onViewStateReset();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void securelyRunOnUiThread(Runnable runnable) {
        Activity activity = getSecureContextForUI();
        if (activity != null)
            activity.runOnUiThread(runnable);
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }
}
