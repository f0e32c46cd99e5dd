/*
 * Runs the dark-circle removal screen: the user either paints a mask by hand or lets the pipeline
 * apply an automatic effect with one seek-bar intensity per detected face. Each effect is run
 * inside a blocking progress dialog by the ImageProcessProcedure, and the resulting bitmap is
 * handed to ResultHandler, which reloads the DrawMaskView and refreshes the undo and compare
 * buttons. The non-null progress dialog, together with the processing and finishing flags, works
 * as a busy lock that stops a second effect, save or exit from starting while one runs. Per-face
 * intensities live in intensityMap and are replayed from a stashed pipeline state on every
 * adjustment.
 */
package com.renvozo.meitupic.modularbeautify;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.common.BitmapCache;
import com.renvozo.core.MTExifCore.MTExifUserCommentManager;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.event.TimeEvent;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.PipelineCallback;
import com.renvozo.image_process.TempBitmapStore;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.modularbeautify.remold.FaceChooseDialog;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.util.BitmapUtil;
import com.renvozo.util.FaceDataManager;
import com.renvozo.util.ImageMatrixHelper;
import com.renvozo.util.ButtonLayoutHelper;
import com.renvozo.view.ChooseThumbView;
import com.renvozo.view.DrawMaskView;
import com.renvozo.view.RemoveBlackEyesListener;
import com.mt.mtxx.mtxx.beauty.BeautyModularAdHelper;

import config.ConfigStore;
import org.greenrobot.eventbus.EventBus;
import processor.ProcessorState;
import constants.FileConstants;
import app.ui.handler.WeakActivityHandler;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import app.stats.StackStatGroup;
import app.launch.TipsLauncher;
import toast.ToastUtil;

import ui.BitmapUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 祛黑眼圈
 */
public class RemoveBlackEyesActivity extends MTImageProcessActivity implements View.OnClickListener, DrawMaskView.MaskListener {

    /**
     * What ResultHandler does on this code: reload the view with the current bitmap, then refresh
     * the undo and compare buttons.
     */
    private static final int MSG_RESET_BITMAP = 1;
    /**
     * Handled by ResultHandler by reloading the bitmap with loadBitmap's second argument set to
     * true and skipping the button refresh.
     */
    private static final int MSG_REFINE_BITMAP = 0;

    /**
     * Time of the last "auto failed" toast, used with toastIntervalMs so repeated taps on the auto
     * tab show at most one toast per 3500 ms.
     */
    private long lastToastTime = 0;
    public long toastIntervalMs = 3500;

    /**
     * Points at the pipeline's ORIGINAL image; it is created in createProcedure and loaded through
     * Glide while the compare button or a long press is held.
     */
    private ProcessorState originProcessState;
    private ChooseThumbView thumbView;

    private DrawMaskView maskView;

    private RadioGroup modeGroup;
    private ViewGroup manualLayout;
    private ViewGroup autoLayout;

    private TextView sizeLabel;
    private TextView popText;
    private PopupWindow tipPopup;

    private SeekBar intensitySeekBar;
    private View undoButton;
    private View contrastButton;

    private FaceChooseDialog faceChooser;
    private MtprogressDialog progressDialog5;
    private ImageView chooseFaceButton;

    /**
     * Seek-bar progress saved per face index, so switching faces restores each face's own
     * intensity and reapplyManualOperations can replay the other faces.
     */
    private HashMap<Integer, Integer> intensityMap;

    private boolean hasAutoPreview = false;
    private BeautyModularAdHelper adHelper;
    private boolean previewing = false;
    /**
     * Set only while a save that has a valid result is being committed; part of the isBusy check.
     */
    private boolean processing = false;  // 正在保存
    /**
     * Set by cancelAndExit before finish() so a second back press is ignored; cleared again in
     * onResume.
     */
    private boolean finishing = false;   // 已经按下返回键,处于finish过程中.
    /**
     * Set after a manual stroke clears the per-face intensities, so the next switch to the auto
     * tab puts the seek bar back to 0.
     */
    private boolean resetPending = false;
    private int currentProgress = 0;
    private boolean tipShown = false;    // 手动模式提示是否已显示
    /**
     * Becomes true once an auto intensity has been applied or a face picked; until then entering
     * auto mode applies the default intensity.
     */
    private boolean intensityAdjusted = false;  // 强度被调整
    /**
     * 当前是否是手动调整模式
     */
    private OperateMode operateMode;

    /**
     * True when the image came from BitmapCache, in which case setProcessedImage keeps that bitmap
     * instead of the procedure's processed image.
     */
    private boolean bitmapFromCache = false;

    /**
     * Face rectangles in bitmap coordinates, given to the face chooser; filled once by
     * buildFaceRects.
     */
    private ArrayList<RectF> faceRects = new ArrayList<>();

    /**
     * Index of the face whose intensity the seek bar currently shows and edits, and that the auto
     * effect is applied to.
     */
    private int currentFaceIndex = 0;
    private int faceCount = 0;
    /**
     * The first switch to the auto tab with faces goes through chooseFace (which may open the
     * chooser); later switches only refresh the face data.
     */
    private boolean firstAutoRun = true;
    /**
     * True while the face chooser dialog is open, so entering auto mode does not apply the default
     * intensity behind it.
     */
    private boolean chooserShowing = false;


    private Bitmap currentBitmap;
    /**
     * Carries results of the dialog tasks back to the view; the activity is held by
     * WeakActivityHandler, a type named by the code.
     */
    private Handler handler = new ResultHandler(this);

    private RadioGroup.OnCheckedChangeListener modeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // RadioGroup can report a change for a button that is no longer checked; such
            // callbacks are dropped so only the newly checked tab is handled.
            RadioButton button = group.findViewById(checkedId);
            if (button != null && !button.isChecked()) {
                return;
            }
            // radio_one is the auto tab and needs at least one detected face; radio_two is the
            // manual painting tab.
            if (checkedId == R.id.radio_one) {
                if (hasFaces()) {
                    //有脸
                    if (firstAutoRun) {
                        chooseFace();
                        firstAutoRun = false;
                    } else {
                        //非第一次
                        MTFaceData data = FaceDataManager.getInstance().getFaceData();
                        if (data == null) {
                            //无脸数据
                            chooseFaceButton.setVisibility(View.GONE);
                            return;
                        }
                        // The face-choice button is offered only when there is more than one face;
                        // with one face there is nothing to choose.
                        faceCount = data.getFaceCounts();
                        if (faceCount > 1) {
                            chooseFaceButton.setVisibility(View.VISIBLE);
                        } else {
                            chooseFaceButton.setVisibility(View.GONE);
                        }

                        detectFaces();
                    }
                    operateMode = OperateMode.AUTO;
                    maskView.setOperateEnable(false);
                    manualLayout.setVisibility(View.GONE);
                    autoLayout.setVisibility(View.VISIBLE);

                    // Default auto strength is applied only if the user has not adjusted it yet
                    // and the chooser is not waiting for a pick; otherwise the existing intensity
                    // is kept.
                    if (!intensityAdjusted && !chooserShowing) {
                        selectAutoMode();
                    } else {
                        intensitySeekBar.setEnabled(true);
                        if (resetPending) {
                            intensitySeekBar.setProgress(0);
                            resetPending = false;
                        }
                    }
                } else {
                    //无脸
                    long currTime = System.currentTimeMillis();
                    // Throttle: with toastIntervalMs at 3500, taps at 0 ms and 2000 ms give one
                    // toast, a tap at 4000 ms gives another.
                    if ((currTime - lastToastTime) > toastIntervalMs) {
                        ToastUtil.showToastWithContext(BaseApplication.getApplication(),
                                getString(R.string.meitu_beauty__auto_fail));
                        lastToastTime = currTime;
                    }
                    //切换到 two
                    group.check(R.id.radio_two);
                    chooseFaceButton.setVisibility(View.GONE);
                }

            } else if (checkedId == R.id.radio_two) {
                chooseFaceButton.setVisibility(View.GONE);
                selectManualMode();

            }
        }
    };

    /**
     * Returning true consumes every touch on the bottom panels so they are not passed on;
     * performClick keeps accessibility click handling working.
     */
    private View.OnTouchListener touchListener = (v, event) -> {
        v.performClick();
        // 消耗掉所有的按键
        return true;
    };

    /**
     * The popup value is updated only for user drags; the effect itself runs once, when the drag
     * ends, because each run is a full pipeline pass behind a dialog.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                BeautySeekBarUtils.showProgressPopupValue(tipPopup, popText, seekBar);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            applySeekBarIntensity(seekBar);
            BeautySeekBarUtils.dismissPopup(tipPopup);
        }
    };
    /**
     * Single shared holders reused as pipeline callbacks; their setters change and return the same
     * instance, so parameters must be set right before each use.
     */
    private AutoEffectHolder autoEffect = new AutoEffectHolder();
    private ManualEffectHolder manualEffect = new ManualEffectHolder();

    private FaceChooseDialog.FaceChooseCallback chooserCallback = new FaceChooseDialog.FaceChooseCallback() {
        @Override
        public void onFaceSelected(int selectedIdx) {
            // On the first pick, the chosen face is made current and given the default progress
            // (10 if the image is already marked as treated, else 60), which is then saved and
            // loaded back for it below.
            if (!intensityAdjusted) {
                //第一次是否使用自动效果
                currentFaceIndex = selectedIdx;
                intensityAdjusted = true;
                currentProgress = isBlackEyesReduced() ? 10 : 60;

            }

            FaceDataManager.getInstance().selectFace(selectedIdx);

            // A face seen for the first time starts at 0, so the load below never reads null.
            if (intensityMap.get(selectedIdx) == null) {
                intensityMap.put(selectedIdx, 0);
            }
            //save
            intensityMap.put(currentFaceIndex, currentProgress);
            //load
            currentProgress = intensityMap.get(selectedIdx);
            intensitySeekBar.setProgress(currentProgress);

            showFaceRect(selectedIdx);
            chooseFaceButton.setVisibility(View.VISIBLE);
            chooserShowing = false;
            currentFaceIndex = selectedIdx;
            // Re-run the effect only if some face has a non-zero intensity; otherwise the image
            // has no auto effect to redo.
            if (hasManualEdits()) {
                applySeekBarIntensity(intensitySeekBar);
            }
            faceChooser.dismissAllowingStateLoss();
        }

        @Override
        public void onCancel() {
            chooseFaceButton.setVisibility(View.VISIBLE);
            chooserShowing = false;
            // Cancelling before any adjustment still applies the default auto strength, using the
            // current face index.
            if (!intensityAdjusted) {
                selectAutoMode();
            }
        }
    };


    /**
     * Stack of adjustment statistics: recordAdjustment pushes one entry per applied effect, undo
     * pops one, and a save flushes them.
     */
    StackStatGroup statistics = new StackStatGroup("03026033", "03026032");

    /**
     * Views must be bound before initImage, which uses maskView, sizeLabel and the undo buttons;
     * the ad helper is attached last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_darkcircle__activity_removeblackeye);
        ButtonLayoutHelper.applyFullLayout(getWindow().getDecorView());
        initViews();
        initImage();
        adHelper = BeautyModularAdHelper.attach(this);
    }

    /**
     * Releases everything this screen holds: the view's bitmap, the shared BitmapCache image, the
     * working bitmap, the procedure, a still-open dialog and TempBitmapStore. The shared
     * FaceDataManager is reset to face 0 so a later screen does not start on the face chosen here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (maskView != null) {
            maskView.loadBitmap(null, false);
        }
        maskView = null;
        BitmapCache.setImage(null);
        BitmapUtil.recycleBitmap(currentBitmap);
        if (processProcedure != null) {
            processProcedure.destroy(isFinishing());
        }

        if (progressDialog5 != null) {
            progressDialog5.dismissDialog();
            progressDialog5 = null;
        }
        TempBitmapStore.getInstance().clear();
        FaceDataManager.getInstance().selectFace(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through cancelAndExit so it is ignored while an effect or save is running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            EventReporter.onEvent("mr_darkcircleno");
            cancelAndExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the current view matrix in the shared ImageMatrixHelper so the zoom and pan can be
     * read elsewhere.
     */
    @Override
    protected void onPause() {
        super.onPause();
        final Matrix matrix = maskView.getBitmapMatrix();
        if (matrix != null) {
            ImageMatrixHelper.getInstance().setMatrix(matrix);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag set by cancelAndExit so the screen does not stay locked when it becomes
        // active again.
        finishing = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (processProcedure != null) {
            processProcedure.saveInstanceState(outState);
        }
    }

    private void recordOperationStart() {
        // 统计事件
        statistics.flush();
    }

    private void initViews() {
        // The overlay stays blank until the bitmap is loaded; long-press compare and
        // onEditFinished are wired first so they work as soon as an image is shown.
        sizeLabel = findViewById(R.id.txt_name);

        maskView = findViewById(R.id.img_photo);
        maskView.setOnRemoveBlackEyesListener(RemoveBlackEyesActivity.this);
        maskView.setScaleCallback(this::dismissAdHelper);

        maskView.setLongPressCallback(new RemoveBlackEyesListener.TouchCallback() {
            @Override
            public void onLongPressed() {
                // Long-press comparison applies only in auto mode; onEditFinished restores the
                // edited image only while a preview is active.
                if (operateMode == OperateMode.AUTO) {
                    if (contrastButton != null) {
                        contrastButton.setPressed(true);
                    }
                    setAutoPreviewing(true);
                }
            }

            @Override
            public void onEditFinished() {
                if (operateMode == OperateMode.AUTO && previewing) {
                    if (contrastButton != null) {
                        contrastButton.setPressed(false);
                    }
                    setAutoPreviewing(false);
                }
            }
        });
        intensitySeekBar = findViewById(R.id.seekbar_intensity);
        intensitySeekBar.setOnSeekBarChangeListener(seekListener);

        manualLayout = findViewById(R.id.layout_manual);
        manualLayout.setOnTouchListener(touchListener);

        autoLayout = findViewById(R.id.layout_auto);
        autoLayout.setOnTouchListener(touchListener);

        contrastButton = findViewById(R.id.pic_contrast);

        thumbView = findViewById(R.id.sb_penSize);
        // Position 1 of the thumb matches the initial setBrushSize(0.25f) in initImage, since
        // positions are mapped as position / 4.
        thumbView.setPosition(1);
        thumbView.setOnCheckedPositionListener(new ThumbPositionListener());

        undoButton = findViewById(R.id.btn_undo);
        undoButton.setOnClickListener(RemoveBlackEyesActivity.this);

        chooseFaceButton = findViewById(R.id.btn_choose_face);
        chooseFaceButton.setOnClickListener(RemoveBlackEyesActivity.this);

        ((ViewStub) findViewById(R.id.layout_bottom_operation_two_tab)).inflate();

        modeGroup = findViewById(R.id.radiogroup);
        modeGroup.setOnCheckedChangeListener(modeListener);
        // Checking radio_two fires modeListener right away, so the listener, both layouts,
        // maskView and chooseFaceButton must already be set; the screen starts in manual mode.
        modeGroup.check(R.id.radio_two);

        findViewById(R.id.btn_ok).setOnClickListener(RemoveBlackEyesActivity.this);
        findViewById(R.id.btn_cancel).setOnClickListener(RemoveBlackEyesActivity.this);
        findViewById(R.id.btn_help).setOnClickListener(RemoveBlackEyesActivity.this);

        contrastButton.setOnTouchListener(new ContrastTouchListener());
    }

    /**
     * Reads the user-comment EXIF of the ORIGINAL image; confirmAndSave writes the same flag as
     * true, so an image treated before starts at intensity 10 instead of 60. No comment gives
     * false.
     */
    private boolean isBlackEyesReduced() {
        final boolean[] e = new boolean[1];
        MTExifUserCommentManager manager = MTExifUserCommentManager.readExifUserCommentInfoFromJson(processProcedure.mProcessPipeline
                .fetchComment(ImageState.ORIGINAL));
        if (manager != null) {
            e[0] = manager.getIsReduceBlackEyes();
        }
        return e[0];
    }

    private boolean hasFaces() {
        return FaceDataManager.getInstance().getFaceCount() >= 1;
    }

    /**
     * The cached image, if any, wins over the procedure's output; see bitmapFromCache.
     */
    private void initImage() {
        intensityMap = new HashMap<>();
        if (BitmapCache.getImage() != null) {
            currentBitmap = BitmapCache.getImage();
            bitmapFromCache = true;
        }

        if (BitmapUtils.isValid(currentBitmap)) {
            maskView.loadBitmap(currentBitmap, true);
            maskView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removed on the first callback so the fit runs once, after the view
                            // has real width and height.
                            maskView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            Matrix matrix = ImageMatrixHelper.getInstance().computeFitMatrix(maskView.getWidth(),
                                    maskView.getHeight(),
                                    currentBitmap.getWidth(), currentBitmap.getHeight());
                            if (matrix != null) {
                                float[] e = new float[9];
                                float scale = maskView.getFitScale();
                                // A zero fit scale would make the scale ratio below divide by
                                // zero, so the fit is skipped.
                                if (scale == 0) {
                                    return;
                                }
                                matrix.getValues(e);
                                maskView.setBitmapMatrix(matrix);
                                // Passes the matrix scale relative to the fit scale; for example a
                                // matrix scale of 0.5 with a fit scale of 0.5 gives 1.0.
                                maskView.onScaleUpdated(e[Matrix.MSCALE_X] / scale);
                            }
                        }
                    });
        }

        sizeLabel.setText(getResources().getString(R.string.meitu_darkcircle__removeblackeye_size));
        // Starts at a quarter of the brush range: (0.25 × 16 + 10) = 14 dp worth of pixels.
        setBrushSize(0.25f);

        updateUndoButtons();

        // The seek-bar value popup is created once and reused by seekListener for every drag.
        if (tipPopup == null) {
            View popupContent = View.inflate(this, R.layout.seekbar_tip_content, null);
            popText = popupContent.findViewById(R.id.pop_text);
            tipPopup = new SecurePopupWindow(popupContent, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        }
    }


    private void dismissAdHelper() {
        if (adHelper != null) {
            adHelper.hideAd();
        }
    }

    // 视图尺寸确定后重新计算图片的显示矩阵
    private void refitBitmap() {
        // Runs the view's size handling with its current size so it recomputes its layout for the
        // new bitmap before the fit matrix is applied.
        maskView.onSizeChanged(maskView.getWidth(), maskView.getHeight(), 0, 0);
        Matrix matrix = ImageMatrixHelper.getInstance().computeFitMatrix(maskView.getWidth(), maskView.getHeight(),
                currentBitmap.getWidth(), currentBitmap.getHeight());
        if (matrix != null) {
            float[] e = new float[9];
            matrix.getValues(e);
            float scale = maskView.getFitScale();
            if (scale == 0) {
                return;
            }
            maskView.setBitmapMatrix(matrix);
            maskView.onScaleUpdated(e[Matrix.MSCALE_X] / scale);
        }
        maskView.invalidate();
    }

    /**
     * Shows the procedure's processed image unless a cached image is already in use, and refits it
     * once the view has handled the new bitmap. The pipeline is then marked with the tag that
     * reapplyManualOperations passes to fromStash, so intensity changes start from this state.
     */
    @Override
    protected void setProcessedImage(Bitmap img) {
        super.setProcessedImage(img);
        if (!bitmapFromCache && (processProcedure != null && com.renvozo.image_process.BitmapUtil.isValid(processProcedure.getProcessedImage()))) {
            currentBitmap = processProcedure.getProcessedImage().getImage();
            maskView.loadBitmap(currentBitmap, true);
            maskView.post(this::refitBitmap);
        }
        if (processProcedure != null) {
            processProcedure.mProcessPipeline.pipeline_stash_apply(
                    "process_tag_shape_manual_remove_black_eyes");
        }
    }

    /**
     * Undo drops one step from the procedure and one statistics entry. Per-face intensities and
     * the seek bar are cleared since they described the undone state. The bitmap kept in
     * TempBitmapStore under the NativeBitmap's hash code is preferred, with the native image as
     * fallback. The view is reloaded through ResultHandler, which also refreshes the buttons.
     */
    private void undoLastOperation() {
        if (processProcedure != null && processProcedure.undo()) {
            statistics.pop();
            NativeBitmap processed = processProcedure.mProcessPipeline.processed();
            // Re-marks the pipeline after the undo so later intensity changes replay from the
            // undone state.
            processProcedure.mProcessPipeline.pipeline_stash_apply("process_tag_shape_manual_remove_black_eyes");
            if (com.renvozo.image_process.BitmapUtil.isValid(processed)) {
                currentBitmap = TempBitmapStore.getInstance().takeBitmap(processed.hashCode());
                if (!app.bitmap.BitmapUtil.isValid(currentBitmap)) {
                    currentBitmap = processed.getImage();
                }
                clearManualEdits();
                intensitySeekBar.setProgress(0);

                Message msg = Message.obtain();
                msg.what = MSG_RESET_BITMAP;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Undo is enabled only while the procedure can undo. When it cannot, compare still stays
     * enabled if a procedure exists and it cannot undo to the original.
     */
    private void updateUndoButtons() {
        if (processProcedure != null && processProcedure.canUndo()) {
            contrastButton.setEnabled(true);
            undoButton.setEnabled(true);
        } else {
            contrastButton.setEnabled(processProcedure != null && !processProcedure.canUndoToOriginal());
            undoButton.setEnabled(false);
        }
    }

    /**
     * Registers the pipeline's face data with the shared FaceDataManager, scaled to the working
     * bitmap's size, and builds chooser rectangles when there are several faces. Without face data
     * nothing changes.
     */
    private void detectFaces() {
        MTFaceData faceData = processProcedure.mProcessPipeline.getFaceData();
        if (faceData == null) {
            return; // 未检测到人脸
        }
        final Bitmap srcBitmap = currentBitmap;
        // With no usable bitmap the sizes cannot be set; for several faces the choice button is
        // still shown and the seek bar reset on the handler.
        if (!BitmapUtils.isValid(srcBitmap)) {
            if (faceData.getFaceCounts() > 1) {
                chooseFaceButton.setVisibility(View.VISIBLE);
                handler.post(this::resetProgress);
            }
            return;
        }
        final int srcWidth = BitmapUtils.isValid(srcBitmap) ? srcBitmap.getWidth() : 1;
        final int srcHeight = BitmapUtils.isValid(srcBitmap) ? srcBitmap.getHeight() : 1;
        faceCount = faceData.getFaceCounts();
        FaceDataManager.getInstance().setFaceData(faceData, srcWidth, srcHeight);
        FaceDataManager.getInstance().calculateFaceRects();

        if (faceCount > 1) {
            buildFaceRects();
        }
    }

    private void resetProgress() {
        intensitySeekBar.setProgress(0);
    }

    /**
     * Zooms the view onto the chosen face's rectangle from FaceDataManager.
     */
    private void showFaceRect(int index) {
        RectF rect = FaceDataManager.getInstance().getFaceRect(index);
        maskView.fitRect(rect);
        maskView.invalidate();
    }

    /**
     * Applies the default auto intensity: 10 if the image is already marked as treated, else 60.
     * With max 100, 60 becomes 0.6 in applySeekBarIntensity. The tab check keeps the mode
     * consistent with face detection.
     */
    private void selectAutoMode() {
        intensitySeekBar.setProgress(isBlackEyesReduced() ? 10 : 60);
        modeGroup.check(hasFaces() ? R.id.radio_one : R.id.radio_two);
        applySeekBarIntensity(intensitySeekBar);
        intensityAdjusted = true;
        resetPending = false;
    }

    /**
     * The hint toast shows only the first time manual mode is entered. Painting is enabled on the
     * view and the activity is set again as its mask listener.
     */
    private void selectManualMode() {
        if (!tipShown) {
            showCenterToast(getString(R.string.meitu_darkcircle__can_be_remove_black_eyes));
            tipShown = true;
        }
        operateMode = OperateMode.MANUAL;
        maskView.setOperateEnable(true);
        maskView.setOnRemoveBlackEyesListener(RemoveBlackEyesActivity.this);

        autoLayout.setVisibility(View.GONE);
        manualLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Fills faceRects once; later calls keep the existing list, so the rectangles reflect the face
     * data at their first build.
     */
    private void buildFaceRects() {
        if (faceRects == null || faceRects.isEmpty()) {
            for (int i = 0; i < faceCount; ++i) {
                RectF rect = FaceDataManager.getInstance().getFaceRect(i);
                if (rect != null) {
                    faceRects.add(i, maskView.scaleRectToBitmap(rect));
                }
            }
        }
    }

    /**
     * Refreshes face data like detectFaces, then for more than one face fits the whole image in
     * the view and opens the chooser. The choice button is hidden while this runs; with a single
     * face it stays hidden and no dialog opens.
     */
    private void chooseFace() {
        chooseFaceButton.setVisibility(View.GONE);
        MTFaceData faceData = processProcedure.mProcessPipeline.getFaceData();
        if (faceData == null) {
            return; // 未检测到人脸
        }
        final Bitmap srcBitmap = currentBitmap;
        if (!BitmapUtils.isValid(srcBitmap)) {
            if (faceData.getFaceCounts() > 1) {
                chooseFaceButton.setVisibility(View.VISIBLE);
                handler.post(this::resetProgressDelayed);
            }
            return;
        }
        final int srcWidth = BitmapUtils.isValid(srcBitmap) ? srcBitmap.getWidth() : 1;
        final int srcHeight = BitmapUtils.isValid(srcBitmap) ? srcBitmap.getHeight() : 1;
        faceCount = faceData.getFaceCounts();
        FaceDataManager.getInstance().setFaceData(faceData, srcWidth, srcHeight);
        FaceDataManager.getInstance().calculateFaceRects();

        if (faceCount > 1) {
            maskView.fitToView(false, true, 0, false);
            maskView.invalidate();
            showFaceChooser();
        }
    }

    private void resetProgressDelayed() {
        intensitySeekBar.setProgress(0);
    }

    /**
     * An existing dialog is looked up by tag, as it may have been restored by the fragment
     * manager; either way the callback is attached again.
     */
    private void showFaceChooser() {
        chooserShowing = true;
        buildFaceRects();
        if (faceChooser == null) {
            faceChooser = (FaceChooseDialog) getSupportFragmentManager().findFragmentByTag("MultiFacesChooseDialogFragment");
        }

        if (faceChooser != null) {
            faceChooser.show(getSupportFragmentManager(), "MultiFacesChooseDialogFragment");
            faceChooser.setListener(chooserCallback);
        } else {
            faceChooser = FaceChooseDialog.newInstance(faceRects);
            faceChooser.setListener(chooserCallback);
            faceChooser.show(getSupportFragmentManager(), "MultiFacesChooseDialogFragment");
        }
    }

    /**
     * Brush diameter in pixels = (fraction × 16 + 10) × density; fraction 0 gives 10 dp, fraction
     * 1 gives 26 dp, e.g. fraction 0.25 at density 3 gives 42 px.
     */
    private void setBrushSize(float fraction) {
        final float strokeSize = (fraction * 16 + 10) * ScreenInfo.density;
        maskView.penSize = (int) strokeSize;
        maskView.invalidate();
    }

    /**
     * While previewing, the original image is loaded through Glide without disk caching and shown
     * in place of the working bitmap; releasing shows the working bitmap again.
     */
    private void setAutoPreviewing(boolean isPreview) {
        previewing = isPreview;
        if (previewing && originProcessState != null) {
            Glide.with(this)
                    .load(originProcessState)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable bitmap, Transition<? super Drawable> transition) {
                            // The previewing check drops a load that finishes after the user has
                            // already released the button.
                            if (bitmap instanceof BitmapDrawable && previewing) {
                                maskView.loadBitmap(((BitmapDrawable) bitmap).getBitmap(), false);
                                maskView.invalidate();
                                hasAutoPreview = true;
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            super.onLoadCleared(placeholder);
                            // When Glide clears the resource, the view lets go of its bitmap so it
                            // no longer draws it.
                            maskView.setBitmapSilently(null, false);
                        }
                    });
        } else if (BitmapUtils.isValid(currentBitmap)) {
            maskView.loadBitmap(currentBitmap, false);
            maskView.invalidate();
            hasAutoPreview = false;
        }
    }

    /**
     * Turns progress into an intensity with one decimal, rounded half-up: with max 100, progress
     * 37 gives 0.4 and 25 gives 0.3. Without faces no auto effect is run.
     */
    private void applySeekBarIntensity(SeekBar seekBar) {
        if (!hasFaces()) {
            return;
        }
        currentProgress = seekBar.getProgress();
        BigDecimal b = new BigDecimal((float) currentProgress / seekBar.getMax());
        float intensity = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        applyIntensityAsync(intensity);
    }

    /**
     * 应用祛黑眼圈权重
     */
    //region 1 权重
    private void applyIntensityAsync(final float intensity) {
        // Each run restores the marked pipeline state and replays every other face at its stored
        // intensity. The current face is then added at the new intensity, so one face changes
        // while the others keep theirs. The finally block always reloads the view and clears the
        // dialog reference, which ends the busy lock.
        if (isBusy()) {
            return;
        }
        progressDialog5 = new MtprogressDialog(RemoveBlackEyesActivity.this, false) {
            @Override
            public void runTask() {
                try {
                    if (processProcedure != null) {
                        reapplyManualOperations();
                        // setParams runs after the replay loop, so the shared AutoEffectHolder
                        // carries the current face's values when it is appended.
                        boolean b = processProcedure.appendProcessForAdjust(autoEffect.setParams(intensity, currentFaceIndex));
                        if (b) {
                            recordAdjustment();
                            currentBitmap = processProcedure.mProcessPipeline.processed().getImage();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Message msg = new Message();
                    msg.what = MSG_RESET_BITMAP;
                    handler.sendMessage(msg);
                    progressDialog5.dismissDialog();
                    progressDialog5 = null;
                }
            }
        };
        progressDialog5.show();
    }

    /**
     * Every face except the current one is configured straight away, one after another, on the
     * same shared holder. Example: map {0: 40, 1: 70} with current face 1 replays face 0 at 0.4
     * only.
     */
    private void reapplyManualOperations() {
        if (processProcedure != null) {
            processProcedure.mProcessPipeline.fromStash("process_tag_shape_manual_remove_black_eyes");
            for (Map.Entry<Integer, Integer> item : intensityMap.entrySet()) {
                if (item.getKey() != currentFaceIndex) {
                    BigDecimal b = new BigDecimal((float) item.getValue() / intensitySeekBar.getMax());
                    final float intensity = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                    autoEffect.setParams(intensity, item.getKey()).configure(processProcedure.mProcessPipeline);
                }
            }
        }
    }

    //endregion

    /**
     * 取消并退出
     */
    private void cancelAndExit() {
        // Leaves without saving; ignored while a task or save is running, or after a first press.
        if (isBusy() || finishing) {
            return;
        }
        finishing = true;
        finish();
    }

    /**
     * Opens the help tips screen with the id this screen passes.
     */
    private void showHelp() {
        TipsLauncher.showTips(this, 1604);
    }

    /**
     * 确认并保存
     */
    //region 2 保存
    private void confirmAndSave() {
        // Commits only when the procedure holds a valid change from the original. It first stores
        // the reduce-black-eyes EXIF flag, which isBlackEyesReduced reads on a later visit. The
        // screen finishes in all cases, also when nothing changed or an exception was thrown.
        if (isBusy()) {
            return;
        }

        progressDialog5 = new MtprogressDialog(RemoveBlackEyesActivity.this, false) {
            @Override
            public void runTask() {
                if (!processing) {
                    ImageProcessMonitor.Companion.getInstance().recordProcessedSize("祛黑眼圈", processProcedure);
                    try {
                        if (processProcedure != null && processProcedure.hasValidProcessFromOriginal()) {
                            processing = true;
                            MTExifUserCommentManager manager = new MTExifUserCommentManager();
                            manager.setIsReduceBlackEyes(true);
                            processProcedure.mProcessPipeline.pipeline_comment(ImageState.PROCESSED, manager, true);
                            processProcedure.appendImageProcessedState(2);
                            commitResult(null);
                            recordOperationStart();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        ImageProcessMonitor.Companion.getInstance().recordAction("祛黑眼圈", null, null, processProcedure);
                        progressDialog5.dismissDialog();
                        progressDialog5 = null;
                        // Reports the seek-bar value only if an intensity was ever adjusted,
                        // otherwise 0.
                        EventReporter.onEvent("mr_darkcircleyes", "滑竿值", String.valueOf(intensityAdjusted ? intensitySeekBar.getProgress() : 0));
                        finish();
                        processing = false;
                    }
                }
            }
        };
        progressDialog5.show();
    }

    /**
     * True when any face has a stored intensity above 0; an empty map gives false.
     */
    public boolean hasManualEdits() {
        if (intensityMap != null) {
            for (Integer item : intensityMap.values()) {
                if (item > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public void clearManualEdits() {
        intensityMap.clear();
        currentProgress = 0;
    }

    /**
     * Any of these blocks a new effect, save or exit; progressDialog5 being non-null means a task
     * is still running.
     */
    private boolean isBusy() {
        return isFinishing() || progressDialog5 != null || processing || finishing;
    }

    /**
     * Called by DrawMaskView with the painted mask. The manual effect is added to the pipeline and
     * the pipeline marked again, so later auto adjustments replay on top of the stroke. The mask
     * is cleared afterwards. In manual mode the per-face intensities are reset and resetPending
     * set, so the auto seek bar restarts at 0.
     */
    @Override
    public void onMaskUpdated(final Bitmap mask) {
        if (isBusy()) {
            return;
        }
        PugLog.recordLevel1("gwtest", "开始处理效果");
        progressDialog5 = new MtprogressDialog(RemoveBlackEyesActivity.this, false) {
            @Override
            public void runTask() {
                try {
                    PugLog.recordLevel1("gwtest", "异步处理效果中");
                    if (processProcedure != null && processProcedure.appendProcess(manualEffect.setBitmap(mask))) {
                        currentBitmap = processProcedure.mProcessPipeline.processed().getImage();
                        processProcedure.mProcessPipeline.pipeline_stash_apply(
                                "process_tag_shape_manual_remove_black_eyes");
                        recordAdjustment();
                    }
                    PugLog.recordLevel1("gwtest", "清理蒙层图片数据");
                    maskView.clearMask();
                    if (operateMode == OperateMode.MANUAL) {
                        clearManualEdits();
                        resetPending = true;
                    }
                } catch (Exception e) {
                    PugLog.recordLevel1("gwtest", "处理效果中出现异常:" + e.getMessage());
                    e.printStackTrace();
                } finally {
                    PugLog.recordLevel1("gwtest", "处理效果结束");
                    Message msg = new Message();
                    msg.what = MSG_RESET_BITMAP;
                    handler.sendMessage(msg);
                    PugLog.recordLevel1("gwtest", "关闭弹窗" + progressDialog5.toString());
                    progressDialog5.dismissDialog();
                    progressDialog5 = null;
                }
            }
        };
        progressDialog5.show();
    }

    private void recordAdjustment() {
        // The statistics entry is -1 for manual strokes and the current seek-bar progress for auto
        // adjustments.
        int faceIndex = operateMode == OperateMode.MANUAL ? -1 : currentProgress;
        statistics.push(faceIndex);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_ok) {
            confirmAndSave();
            EventBus.getDefault().post(new TimeEvent(208L));
        } else if (id == R.id.btn_cancel) {
            EventReporter.onEvent("mr_darkcircleno");
            cancelAndExit();
        } else if (id == R.id.btn_help) {
            showHelp();
        } else if (id == R.id.btn_undo) {
            undoLastOperation();
        } else if (id == R.id.btn_choose_face) {
            EventReporter.onEvent("mr_facechangeclic", "分类", "祛黑眼圈");
            chooseFace();
        }
    }

    /**
     * Builds the procedure with flags 0x85, plus 2048 when the source key is experimental. It also
     * creates the ORIGINAL-state handle used for the compare preview.
     */
    @Override
    public ImageProcessProcedure createProcedure() {
        int flags = 0;
        if (FileConstants.isExperimental(FileConstants.SOURCE_KEY)) {
            flags |= 2048;
        }
        ImageProcessProcedure ipp = new ImageProcessProcedure("美容-祛黑眼圈",
                FileConstants.SOURCE_KEY, flags | 0x85, 5, true);
        originProcessState = new ProcessorState(ipp.mProcessPipeline, ImageState.ORIGINAL, UUID.randomUUID().toString());
        return ipp;
    }
    //endregion

    @Override
    public boolean isAutoCloseActivity() {
        // Returns true for this screen; the base activity uses the value.
        return true;
    }

    private class ThumbPositionListener implements ChooseThumbView.PositionChangeListener {

        public ThumbPositionListener() {
            super();
        }

        /**
         * Thumb positions map to quarter steps: position 2 gives fraction 0.5, (0.5 × 16 + 10) =
         * 18 dp.
         */
        @Override
        public void onPositionSelected(int currentCirclePosition) {
            PugLog.recordLevel1("beauty", "position = " + currentCirclePosition);
            if (maskView == null) {
                return;
            }
            maskView.showCenterCircle = true;
            setBrushSize(currentCirclePosition / 4f);
        }

        @Override
        public void onPositionScrolled(float fraction) {
            PugLog.recordLevel1("beauty", "value = " + fraction);
            if (maskView == null) {
                return;
            }
            maskView.showCenterCircle = true;
            setBrushSize(fraction);
        }

        /**
         * The brush preview circle stays for 100 ms after the drag so the user sees the final
         * size; the view may already be gone when the delayed call runs, hence the null checks.
         */
        @Override
        public void onStop() {
            if (maskView == null) {
                return;
            }
            // 延迟隐藏画笔预览圆圈
            maskView.postDelayed(this::resetMaskVisibility, 100);
        }

        private void resetMaskVisibility() {
            if (maskView == null) {
                return;
            }
            maskView.showCenterCircle = false;
            maskView.invalidate();
        }

    }

    /**
     * Pipeline callback for a manual stroke; does nothing until a valid mask bitmap is set.
     */
    private class ManualEffectHolder implements PipelineCallback {
        Bitmap maskBitmap = null;

        ManualEffectHolder() {

        }

        @Override
        public void configure(ImageProcessPipeline pipeline) {
            if (pipeline != null && BitmapUtils.isValid(maskBitmap)) {
                pipeline.pipeline_manualRemoveBlackEye(maskBitmap);
            }
        }

        ManualEffectHolder setBitmap(Bitmap mask) {
            this.maskBitmap = mask;
            return this;
        }
    }

    private class AutoEffectHolder implements PipelineCallback {
        /**
         * -1 marks "not set", and configure does nothing while it holds; faceIndex selects which
         * detected face gets the effect.
         */
        float intensity = -1;
        int faceIndex = 0;

        AutoEffectHolder() {

        }

        @Override
        public void configure(ImageProcessPipeline pipeline) {
            // Reads the effect parameters from the "自动" entry of the screen's config and applies
            // them at the given intensity to one face.
            if (pipeline != null && intensity != -1) {
                pipeline.pipeline_autoRemoveBlackEyeExper(
                        ConfigStore.getConfig("美容-祛黑眼圈").dictForKey("自动"),
                        intensity, faceIndex);
            }
        }

        AutoEffectHolder setParams(float intensity, int faceIndex) {
            this.faceIndex = faceIndex;
            this.intensity = intensity;
            return this;
        }
    }

    private static final class ResultHandler extends WeakActivityHandler<RemoveBlackEyesActivity> {

        public ResultHandler(RemoveBlackEyesActivity host) {
            super(host);
        }

        @Override
        protected void handleActivityMessage(RemoveBlackEyesActivity host, Message bundle) {
            // Runs with the activity taken from the weak reference; both cases swap the working
            // bitmap into the view. Only the reset case also refreshes the undo and compare
            // buttons.
            switch (bundle.what) {
                case MSG_REFINE_BITMAP:
                    host.maskView.loadBitmap(host.currentBitmap, true);
                    host.maskView.invalidate();
                    break;
                case MSG_RESET_BITMAP:
                    host.maskView.loadBitmap(host.currentBitmap, false);
                    host.maskView.invalidate();
                    host.updateUndoButtons(); // 更新ui
                    break;
            }
        }
    }

    private class ContrastTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Press shows the original image, release or cancel shows the working one again.
            // Returning false lets the button's own touch handling, such as the pressed state,
            // still run.
            v.performClick();
            if (processProcedure != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setAutoPreviewing(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    setAutoPreviewing(false);
                }
            }
            return false;
        }
    }

}
