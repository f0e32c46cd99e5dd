/*
 * Runs an eye-enlarging screen over an image-process pipeline, with two modes. In auto mode a seek
 * bar strength, rounded to one decimal, is applied to the selected face. In manual mode a point,
 * scale and pen size sent by the magnifier view become a pipeline step. Each edit runs in a
 * progress dialog's runTask, stores the processed image in currentBitmap and sends message 1 to a
 * weak-reference handler, which reloads that bitmap into the view and refreshes the undo and
 * contrast buttons. Per-face auto strengths live in zoomValues, and before each auto edit
 * replayManualOps rebuilds the other faces' strengths on the manual-edit stash. onCreate must call
 * initViews, initData, bindListeners and initView in that order, because each later step uses
 * views found earlier; holding the contrast button, or long-pressing in auto mode, shows the
 * original state through Glide.
 */
package com.renvozo.meitupic.modularbeautify;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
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
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.PipelineCallback;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.modularbeautify.remold.FaceChooseDialog;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.util.FaceDataManager;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.util.ImageMatrixHelper;
import com.renvozo.util.ButtonLayoutHelper;
import com.renvozo.util.BitmapRecycleUtil;
import com.renvozo.view.ChooseThumbView;
import com.mt.mtxx.mtxx.beauty.BeautyModularAdHelper;

import config.ConfigStore;
import processor.ProcessorState;

import screen.ScreenConfig;
import app.launch.TipsLauncher;
import app.bitmap.BitmapUtil;
import ui.BitmapUtils;
import constants.FileConstants;
import events.EventCenter;
import com.renvozo.event.TimeEvent;
import app.stats.StackStatGroup;
import app.ui.handler.WeakActivityHandler;
import toast.ToastUtil;
import com.renvozo.image_process.TempBitmapStore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 美容-眼睛放大
 */
public class ZoomEyesActivity extends MTImageProcessActivity implements View.OnClickListener, MagnifierView.ZoomEyesListener {

    /**
     * Handle on the pipeline's ORIGINAL state, built in createProcedure; showPreview hands it to
     * Glide to show the unedited picture.
     */
    private ProcessorState processorState;
    /**
     * Settings looked up in onCreate; AutoZoomEyeProcess reads its "自动" entry and skips the
     * pipeline call while this is null.
     */
    private MteDict configDict;
    /**
     * Bitmap shown in the magnifier view; replaced after each successful edit, undo or
     * processed-image update, and recycled in onDestroy.
     */
    private Bitmap currentBitmap;

    private BeautyModularAdHelper adHelper;

    private PopupWindow popupWindow;

    private MtprogressDialog progressDialog;
    private ViewGroup manualLayout;
    private ViewGroup autoLayout;
    private RadioGroup modeGroup;
    private SeekBar intensitySeekBar;
    private OperateMode operateMode;

    private MagnifierView magnifierView;
    private View undoButton;
    private View contrastButton;
    /**
     * Minimum gap in milliseconds between two "auto failed" toasts; with 3500, a second failed
     * pick 1000 ms after a toast shows none, while one 4000 ms later shows it again.
     */
    public long toastInterval = 3500l;
    private long lastToastTime = 0l;
    /**
     * True while the view shows the original loaded for comparison instead of currentBitmap;
     * onTouchEnd uses it to know that a restore is needed.
     */
    private boolean hasChangedBitmap = false;

    /**
     * True from a comparison press until release; a Glide result that arrives after release is
     * dropped because this is false by then.
     */
    private boolean pressing = false;

    /**
     * 选择的笔刷大小
     */

    private ChooseThumbView thumbView;

    /**
     * Set only while confirmAndFinish is saving; isTaskBlocked reads it to refuse new edits and a
     * second save.
     */
    private boolean saving = false;

    /**
     * Set by cancelAndFinish so no new edit starts while the screen closes; onResume clears it
     * again.
     */
    private boolean finishRequested = false;
    /**
     * Set by a manual edit so that the next switch to auto mode zeroes the seek bar instead of
     * keeping the old strength.
     */
    private boolean resetProgressPending = false;

    /**
     * Last seek bar progress applied to the selected face, from 0 to the seek bar max;
     * applyProgress writes it and clearZoomValues sets it back to 0.
     */
    private int intensity = 0;

    /**
     * True once auto mode has a strength, from the default or from picking a face; re-entering
     * auto mode then keeps the current progress instead of applying the default again.
     */
    private boolean intensityChosen = false;
    //为true时使用缓存图片，不再用处理结果刷新
    private boolean hasCachedBitmap = false;

    /**
     * Face rectangles mapped to bitmap space for the face chooser; collectFaceRects fills it only
     * while it is empty.
     */
    private ArrayList<RectF> faceRects = new ArrayList<>();
    /**
     * Index of the face auto edits go to; also the key in zoomValues whose strength
     * replayManualOps leaves out.
     */
    private int selectedFaceIndex = 0;
    private int faceCount = 0;
    //是否是第一次进入界面
    private boolean firstAutoRun = true;
    private TextView titleText;
    private TextView popupText = null;

    /**
     * 记录每一个脸部的眼睛放大的值
     */
    private HashMap<Integer, Integer> zoomValues;

    /**
     * Switches between auto (radio_one) and manual (radio_two) mode and sets up faces, panels and
     * seek bar for the chosen one.
     */
    private RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Ignores the event unless the button with this id is now checked.
            RadioButton radioButton = group.findViewById(checkedId);
            if (radioButton != null && !radioButton.isChecked()) {
                return;
            }
            if (checkedId == R.id.radio_one) {
                // With no detected face, auto mode has nothing to work on, so a throttled toast is
                // shown and the group falls back to manual mode.
                if (!hasFaces()) {
                    long current = System.currentTimeMillis();
                    if (current - lastToastTime > toastInterval) {
                        ToastUtil.showToastWithContext(BaseApplication.getApplication(), getString(R.string.meitu_beauty__auto_fail));
                        lastToastTime = current;
                    }
                    // Checking the manual tab fires this listener again and runs the radio_two
                    // branch, which enters manual mode.
                    group.check(R.id.radio_two);
                    chooseFaceButton.setVisibility(View.GONE);
                    return;
                }
                // The first auto entry runs the full face setup, which may fit the view and open
                // the face chooser; later entries only refresh face data and the chooser button.
                if (firstAutoRun) {
                    detectFaces();
                    firstAutoRun = false;
                } else {
                    // Later entries read the face count from FaceDataManager and show the chooser
                    // button only when there is more than one face.
                    MTFaceData faceData = FaceDataManager.getInstance().getFaceData();
                    if (faceData == null) {
                        chooseFaceButton.setVisibility(View.GONE);
                        return;
                    }
                    faceCount = faceData.getFaceCounts();

                    if (faceCount > 1) {
                        chooseFaceButton.setVisibility(View.VISIBLE);
                    } else {
                        chooseFaceButton.setVisibility(View.GONE);
                    }
                    refreshFaceData();
                }

                // Auto mode turns off touch editing on the view and shows the seek bar panel.
                operateMode = OperateMode.AUTO;
                magnifierView.setOperateEnable(false);
                manualLayout.setVisibility(View.GONE);
                autoLayout.setVisibility(View.VISIBLE);

                // 检查是否已经在Intensity区间内拖动过,保存新脸的之前数据，不去改变原永远保存的数据。
                if (!intensityChosen && !faceDialogShowing) {
                    applyDefaultIntensity();
                } else { //已经拖动过
                    // Re-enables the seek bar, which keeps its progress unless a manual edit asked
                    // for a reset.
                    intensitySeekBar.setEnabled(true);//恢复seek bar
                    if (resetProgressPending) {
                        //有参数重置的操作，进度条归零
                        intensitySeekBar.setProgress(0);
                        resetProgressPending = false;
                    }
                }
            } else if (checkedId == R.id.radio_two) {
                // Manual edits have no per-face choice, so the chooser button is hidden.
                chooseFaceButton.setVisibility(View.GONE);
                enterManualMode();
            }
        }
    };
    /**
     * Keeps the manual-mode hint toast to the first time manual mode is entered.
     */
    private boolean manualTipShown = false;
    /**
     * Both bottom panels get this listener; it calls performClick and returns true, so the panels
     * consume every touch.
     */
    private View.OnTouchListener touchListener = (v, ev) -> consumeTouch(v, ev);

    private static boolean consumeTouch(View v, android.view.MotionEvent ev) {
        v.performClick();
        return true;
    }

    /**
     * Recomputes the matrix fitting currentBitmap into the view and sets it on bitmap and mask.
     * The scale passed on is the matrix's x scale over the view's fit scale: 0.5 over 0.5 gives 1.
     * It returns before that when the fit scale is 0, so no division by zero happens.
     * setProcessedImage posts it so that the view has its size.
     */
    private void refreshMagnifierMatrix() {
        if (magnifierView != null) {
            magnifierView.onSizeChanged(magnifierView.getWidth(), magnifierView.getHeight(), 0, 0);
            Matrix matrix = ImageMatrixHelper.getInstance().computeFitMatrix(magnifierView.getWidth(), magnifierView.getHeight(),
                    currentBitmap.getWidth(), currentBitmap.getHeight());
            if (matrix != null) {
                float[] values = new float[9];
                matrix.getValues(values);
                float fitScale = magnifierView.getFitScale();
                if (fitScale == 0) {
                    return;
                }
                magnifierView.setBitmapMatrix(matrix);
                magnifierView.setMaskMatrix(matrix);
                magnifierView.onScaleUpdated(values[0] / fitScale);
            }
            magnifierView.invalidate();
        }
    }

    /**
     * Shows the value popup while the user drags and applies the edit only when the finger lifts,
     * so one drag adds one pipeline step.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                BeautySeekBarUtils.showProgressPopupValue(popupWindow, popupText, seekBar);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar buffingSeekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            applyProgress(seekBar);
            BeautySeekBarUtils.dismissPopup(popupWindow);
        }
    };

    private void resetProgress() {
        intensitySeekBar.setProgress(0);
    }

    /**
     * Weak-reference handler; ZoomEyeHandler handles the what codes 0, 1 and 2 that this class
     * sends.
     */
    private Handler handler = new ZoomEyeHandler(this);
    /**
     * One shared callback object; setParams overwrites its strength and face index before each use
     * by the pipeline.
     */
    private AutoZoomEyeProcess autoProcess = new AutoZoomEyeProcess();
    private FaceChooseDialog
            .FaceChooseCallback
            faceChooseCallback = new FaceChooseDialog.FaceChooseCallback() {
        @Override
        public void onCancel() {
            // Closing the chooser without a pick shows the button again and applies the default
            // strength if none was set yet.
            chooseFaceButton.setVisibility(View.VISIBLE);
            faceDialogShowing = false;
            if (!intensityChosen) { //弹框选择前没操作过滑动
                applyDefaultIntensity();
            }
        }

        @Override
        public void onFaceSelected(int position) {
            // When no strength was set yet, the picked face becomes selected and gets the default:
            // 30 if the original's EXIF marks a prior eye enlargement, else 50.
            if (!intensityChosen) { //弹框选择前没操作过滑动
                selectedFaceIndex = position;
                intensityChosen = true;
                boolean hasPriorZoom = hasPriorZoom();
                intensity = hasPriorZoom ? 30 : 50;
            }
            FaceDataManager.getInstance().setSelectedFace(position);
            // Saves the current strength under the previously selected face and loads the picked
            // face's stored value, 0 if it had none. With face 0 at 40 and face 1 new, zoomValues
            // becomes {0:40, 1:0} and the seek bar shows 0; in the first-pick case both keys are
            // the picked face, so it keeps the default.
            if (zoomValues.get(position) == null) {
                zoomValues.put(position, 0);
            }
            zoomValues.put(selectedFaceIndex, intensity);
            intensity = zoomValues.get(position);
            intensitySeekBar.setProgress(intensity);
            // Zooms the view to the picked face's rectangle.
            loadFaceRect(position);
            chooseFaceButton.setVisibility(View.VISIBLE);
            faceDialogShowing = false;
            //刷新position
            selectedFaceIndex = position;
            // 是否已有强度值有的话直接创建效果
            if (hasZoomValues()) {
                applyProgress(intensitySeekBar);
            }
            // dismissAllowingStateLoss lets the chooser close even after the activity's state has
            // been saved.
            faceChooseDialog.dismissAllowingStateLoss();
        }
    };
    private boolean faceDialogShowing = false;
    private ImageView chooseFaceButton;
    private FaceChooseDialog faceChooseDialog;

    /**
     * Stack of strengths: reportStat pushes one value per edit, undoLast pops one, and flushStat
     * is called when the result is saved.
     */
    private StackStatGroup statGroup = new StackStatGroup("03025033", "03025032");

    /**
     * Reads the progress into intensity and turns it into a 0–1 fraction rounded half up to one
     * decimal. For example, progress 37 of max 100 gives 0.37 and is sent as 0.4. It does nothing
     * when FaceDataManager has no face.
     */
    private void applyProgress(SeekBar seekBar) {

        if (hasFaces()) {

            float newIntensity = (float) (intensity = seekBar.getProgress()) / seekBar.getMax();
            startZoomTask(new BigDecimal(newIntensity).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue());
        }
    }

    /**
     * Calls fromStash with the manual-edit tag, then re-applies the stored strength of every face
     * except the selected one, converted to a fraction as in applyProgress. The caller's auto edit
     * for the selected face is appended after these.
     */
    private void replayManualOps() {
        if (processProcedure != null) {
            processProcedure.mProcessPipeline.fromStash("process_tag_shape_manual_zoom_eye");
            for (Map.Entry<Integer, Integer> item : zoomValues.entrySet()) {
                if (item.getKey() != selectedFaceIndex) {
                    float newIntensity = (float) item.getValue() / intensitySeekBar.getMax();
                    BigDecimal bigDecimal = new BigDecimal(newIntensity).setScale(1, BigDecimal.ROUND_HALF_UP);
                    autoProcess.setParams(bigDecimal.floatValue(), item.getKey()).configure(processProcedure.mProcessPipeline);
                }
            }
        }
    }

    private void flushStat() {
        statGroup.flush();
    }

    /**
     * Does the same face setup as detectFaces but without fitting the view or opening the chooser,
     * and collects face rectangles when there is more than one face.
     */
    private void refreshFaceData() {
        MTFaceData faceData = processProcedure.mProcessPipeline.getFaceData();
        if (faceData == null) {
            return;
        }
        Bitmap bitmap = currentBitmap;
        // Without a valid bitmap the face data can't be sized, so this only shows the chooser
        // button for several faces and zeroes the seek bar on a later handler turn.
        if (!BitmapUtils.isValid(bitmap)) {
            if (faceData.getFaceCounts() > 1) {
                chooseFaceButton.setVisibility(View.VISIBLE);
                handler.post(this::resetProgress);
            }
            return;
        }
        int imgWidth = BitmapUtils.isValid(bitmap) ? bitmap.getWidth() : 1;
        int imgHeight = BitmapUtils.isValid(bitmap) ? bitmap.getHeight() : 1;
        /**
         * 初始化脸部信息
         */
        faceCount = faceData.getFaceCounts();
        FaceDataManager.getInstance().initFaceData(faceData, imgWidth, imgHeight);
        FaceDataManager.getInstance().applyFaceData();
        if (faceCount > 1) {
            collectFaceRects();
        }
    }

    /**
     * Maps the pen size slider to the brush size; magnifierView.centered is set while the slider
     * moves and cleared 100 ms after it stops.
     */
    private class PenSizeChangeListener implements ChooseThumbView.PositionChangeListener {
        private void resetCentered() {
            // The delayed reset can run after the screen starts finishing, so it stops there.
            if (isFinishing()) {
                return;
            }
            if (magnifierView != null) {
                magnifierView.centered = false;
                magnifierView.invalidate();
            }
        }

        @Override
        public void onPositionSelected(int position) {
            if (magnifierView != null) {
                magnifierView.centered = true;
            }
            // Discrete slider positions are divided by 4, so position 1 gives 0.25, the same value
            // initData starts with.
            applyPenSize(position / 4f);
        }

        @Override
        public void onPositionScrolled(float persent) {
            if (magnifierView != null) {
                magnifierView.centered = true;
            }
            applyPenSize(persent);
        }

        @Override
        public void onStop() {
            magnifierView.postDelayed(this::resetCentered, 100);
        }
    }

    /**
     * Wires the buttons, slider, contrast button, magnifier callbacks, mode tabs, seek bar and
     * panel touch blockers; it needs the views from initViews.
     */
    private void bindListeners() {
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_help).setOnClickListener(this);
        undoButton.setOnClickListener(this);
        thumbView.setOnCheckedPositionListener(new PenSizeChangeListener());
        findViewById(R.id.pic_contrast).setOnTouchListener(new PicContrastTouchListener());

        magnifierView.setOnZoomEyesListener(this);
        magnifierView.setLongPressCallback(new MagnifierListener.MagnifierCallback() {
            @Override
            public void onLongPress() {
                // Long-pressing the photo compares with the original only in auto mode; in manual
                // mode touches are edits.
                if (operateMode == OperateMode.AUTO) {
                    if (contrastButton != null) {
                        contrastButton.setPressed(true);
                    }
                    showPreview(true);
                }
            }

            @Override
            public void onTouchEnd() {
                // Restores the current image if the long press swapped in the original or its load
                // is still pending.
                if (operateMode == OperateMode.AUTO && (hasChangedBitmap || pressing)) {
                    if (contrastButton != null) {
                        contrastButton.setPressed(false);
                    }
                    /**
                     * 恢复上一张图片
                     */
                    showPreview(false);

                }
            }

        });

        if (modeGroup != null) {
            modeGroup.setOnCheckedChangeListener(radioListener);
        }
        intensitySeekBar.setOnSeekBarChangeListener(seekListener);

        manualLayout.setOnTouchListener(touchListener);
        autoLayout.setOnTouchListener(touchListener);
    }

    /**
     * Undo is enabled only when the procedure can undo. Contrast is enabled then too, and
     * otherwise stays on only while the procedure can't undo back to the original.
     */
    private void updateUndoState() {
        boolean mIsUndoAble = (processProcedure != null) && processProcedure.canUndo();//防止空指针
        if (mIsUndoAble) {
            contrastButton.setEnabled(true);
            undoButton.setEnabled(true);
        } else {
            contrastButton.setEnabled(processProcedure != null && !processProcedure.canUndoToOriginal());//防止空指针
            undoButton.setEnabled(false);
        }
    }

    /**
     * Reuses a chooser fragment found by tag and builds a new one from faceRects only when none
     * exists; the callback is set on both paths.
     */
    private void showFaceDialog() {
        faceDialogShowing = true;
        collectFaceRects();
        // 添加人脸切换的窗口
        if (faceChooseDialog == null) {
            faceChooseDialog = (FaceChooseDialog) getSupportFragmentManager()
                    .findFragmentByTag("MultiFacesChooseDialogFragment");
        }

        if (faceChooseDialog != null) {
            faceChooseDialog.show(getSupportFragmentManager(), "MultiFacesChooseDialogFragment");
            faceChooseDialog.setListener(faceChooseCallback);
        } else {
            faceChooseDialog = FaceChooseDialog.newInstance(faceRects);
            faceChooseDialog.setListener(faceChooseCallback);
            faceChooseDialog.show(getSupportFragmentManager(), "MultiFacesChooseDialogFragment");
        }
    }

    /**
     * Manual edits are recorded as -1 and auto edits as the current progress.
     */
    private void reportStat() {
        int value = operateMode == OperateMode.MANUAL ? -1 : intensity;
        statGroup.push(value);
    }

    /**
     * Brush size grows linearly from 20 to 60 times the screen density as penValue goes from 0 to
     * 1, and the view gets half: at 0.25 and density 2, (20 + 10) × 2 = 60, so penSize is 30.
     */
    private void applyPenSize(float penValue) {
        float newPenSize = (20 + 40f * penValue) * ScreenConfig.density;
        magnifierView.penSize = (int) newPenSize / 2;
        magnifierView.invalidate();
    }


    /**
     * With showOld, loads the original state through Glide with no disk cache and shows it only if
     * the press is still held when the result arrives. Otherwise it reloads currentBitmap and
     * clears hasChangedBitmap.
     */
    private void showPreview(boolean showOld) {
        pressing = showOld;
        if (showOld && processorState != null) {
            Glide.with(this)
                    .load(processorState)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                            if (resource instanceof BitmapDrawable) {
                                if (pressing) {
                                    magnifierView.loadBitmap(((BitmapDrawable) resource).getBitmap(), false);
                                    magnifierView.invalidate();
                                    hasChangedBitmap = true;
                                }
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            super.onLoadCleared(placeholder);
                            magnifierView.setBitmapSilently(null, false);
                        }
                    });
        } else {
            if (BitmapUtils.isValid(currentBitmap)) {
                magnifierView.loadBitmap(currentBitmap, false);
                magnifierView.invalidate();
                hasChangedBitmap = false;
            }
        }
    }

    /**
     * A bitmap from BitmapCache comes first and sets hasCachedBitmap, which stops
     * setProcessedImage from replacing it. The fit matrix waits for the first layout, because the
     * view has no size before then, and the listener removes itself so it runs once.
     */
    private void initData() {
        zoomValues = new HashMap<>();
        if (BitmapCache.getImage() != null) {
            currentBitmap = BitmapCache.getImage();
            hasCachedBitmap = true;
        }
        if (BitmapUtils.isValid(currentBitmap)) {
            magnifierView.loadBitmap(currentBitmap, true);
            magnifierView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    magnifierView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    Matrix matrix = ImageMatrixHelper.getInstance().computeFitMatrix(magnifierView.getWidth(), magnifierView.getHeight(),
                            currentBitmap.getWidth(), currentBitmap.getHeight());
                    if (matrix != null) {
                        float[] values = new float[9];
                        float fitScale = magnifierView.getFitScale();
                        if (fitScale == 0) {
                            return;
                        }
                        matrix.getValues(values);
                        magnifierView.setBitmapMatrix(matrix);
                        magnifierView.setMaskMatrix(matrix);
                        magnifierView.onScaleUpdated(values[0] / fitScale);
                    }
                }
            });
        }
        titleText.setText(getResources().getString(R.string.meitu_enlarger__main_zoomeye_rect));
        // Starts the brush at 0.25, matching slider position 1 set on the next line.
        applyPenSize(0.250f);
        thumbView.setPosition(1);
        updateUndoState();

        // The seek bar popup is built once and reused.
        if (popupWindow == null) {
            View content = View.inflate(this, R.layout.seekbar_tip_content, null);
            popupText = content.findViewById(R.id.pop_text);
            popupWindow = new SecurePopupWindow(content, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        }
    }

    /**
     * With the two-tab bar, message 2 checks the manual tab on a later handler turn, after setup
     * ends; without it, manual mode is entered directly.
     */
    private void initView() {
        if (modeGroup != null) {
            Message msg = handler.obtainMessage(2);
            handler.sendMessage(msg);
        } else {
            enterManualMode();
        }
    }

    /**
     * Runs an auto edit of the given strength for the selected face: other faces' strengths are
     * replayed first, then the new step is appended with appendProcessForAdjust. The finally block
     * sends message 1 whether or not it worked, so the view and undo buttons refresh either way.
     */
    private void startZoomTask(final float percent) {
        if (isTaskBlocked()) {
            return;
        }
        progressDialog = new MtprogressDialog(ZoomEyesActivity.this, false) {
            @Override
            public void runTask() {
                try {
                    if (processProcedure != null) {
                        replayManualOps();
                        boolean result = processProcedure.appendProcessForAdjust(autoProcess.setParams(percent, selectedFaceIndex));
                        if (result) {
                            reportStat();
                            currentBitmap = processProcedure.mProcessPipeline.processed().getImage();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                    progressDialog.dismissDialog();
                    progressDialog = null;
                }

            }
        };
        progressDialog.show();
    }

    /**
     * True while finishing, saving or after a cancel request; edits, cancel and confirm check this
     * first.
     */
    private boolean isTaskBlocked() {
        return isFinishing() || saving || finishRequested;
    }

    /**
     * Marks the finish, shows a masking progress dialog whose task also finishes, and finishes at
     * once.
     */
    private void cancelAndFinish() {
        if (isTaskBlocked()) {
            return;
        }
        if (!finishRequested) {
            finishRequested = true;
            //遮罩层
            new MtprogressDialog(this, false)
                {
                @Override
                public void runTask() {
                    dismissDialog();
                    finish();
                }
            }.show();
            finish();
        }
    }

    private void openHelp() {
        TipsLauncher.showTips(this, 1603);
    }

    /**
     * Saves inside a progress dialog. It returns without saving when the procedure has no valid
     * edit from the original; otherwise it sets the eye-enlarge flag in the processed state's EXIF
     * comment, flushes stats and commits. The finally block reports the seek bar value (0 if no
     * strength was chosen), finishes and clears saving, so the screen closes whether the save ran,
     * was skipped or failed.
     */
    private void confirmAndFinish() {
        if (isTaskBlocked()) {
            return;
        }
        new MtprogressDialog(this, false) {
            @Override
            public void runTask() {
                if (saving) {
                    return;
                }

                ImageProcessMonitor.Companion.getInstance().recordProcessedSize("眼睛放大", processProcedure);
                try {
                    if (processProcedure == null || !processProcedure.hasValidProcessFromOriginal()) {
                        return;
                    }
                    saving = true;

                    MTExifUserCommentManager newComment = new MTExifUserCommentManager();
                    newComment.setIsChangeEyeLift(true);
                    processProcedure.mProcessPipeline.pipeline_comment(ImageState.PROCESSED, newComment, true);

                    flushStat();
                    commitResult(null);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ImageProcessMonitor.Companion.getInstance().recordAction("眼睛放大", null, null, processProcedure);
                    dismissDialog();
                    EventReporter.onEvent("mr_enlargeryes", "滑竿值", String.valueOf(intensityChosen ? intensitySeekBar.getProgress() : 0));
                    finish();
                    saving = false;
                }
            }
        }.show();
    }

    /**
     * After a successful undo, pops the matching stat, applies the manual-edit stash and takes the
     * processed bitmap from TempBitmapStore by its hash, falling back to getImage. All per-face
     * strengths are dropped and the seek bar set to 0, so auto mode starts from zero.
     */
    private void undoLast() {
        if (processProcedure != null && processProcedure.undo()) {
            statGroup.pop();
            NativeBitmap renderBitmap = processProcedure.mProcessPipeline.processed();
            processProcedure.mProcessPipeline.pipeline_stash_apply("process_tag_shape_manual_zoom_eye");
            if (com.renvozo.image_process.BitmapUtil.isValid(renderBitmap)) {
                currentBitmap = TempBitmapStore.getInstance().takeBitmap(renderBitmap.hashCode());
                if (!BitmapUtil.isValid(currentBitmap)) {
                    currentBitmap = renderBitmap.getImage();
                }
                clearZoomValues();
                intensitySeekBar.setProgress(0);
                Message message = Message.obtain();
                message.what = 1;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Fits the view to the face rectangle that FaceDataManager holds for this position.
     */
    private void loadFaceRect(int position) {
        magnifierView.fitRect(FaceDataManager.getInstance().getFaceRect(position));
        magnifierView.invalidate();
    }

    /**
     * The bottom bar is a ViewStub, so it is inflated before the tabs, seek bar and panels are
     * looked up; before that they don't exist in the layout.
     */
    private void initViews() {
        titleText = findViewById(R.id.txt_name);
        magnifierView = findViewById(R.id.img_photo);
        magnifierView.setScaleCallback(() -> hideAdOnZoom());
        thumbView = findViewById(R.id.sb_penSize);
        undoButton = findViewById(R.id.btn_undo);
        chooseFaceButton = findViewById(R.id.btn_choose_face);
        chooseFaceButton.setOnClickListener(this);
        ViewStub container = findViewById(R.id.layout_bottom_operation_two_tab);
        container.inflate();
        modeGroup = findViewById(R.id.radiogroup);
        intensitySeekBar = findViewById(R.id.seekbar_intensity);
        manualLayout = (ViewGroup) findViewById(R.id.layout_manual);
        autoLayout = (ViewGroup) findViewById(R.id.layout_auto);
        contrastButton = findViewById(R.id.pic_contrast);
    }

    /**
     * Sets the default strength, checks the auto tab when faces exist, applies the edit at once
     * and marks a strength as chosen.
     */
    private void applyDefaultIntensity() {
        intensitySeekBar.setProgress(hasPriorZoom() ? 30 : 50);// 判断是否在exif中记录过眼睛放大，如果之前记录过默认为30，否则为50
        modeGroup.check(hasFaces() ? R.id.radio_one : R.id.radio_two);
        applyProgress(intensitySeekBar);
        intensityChosen = true;
        resetProgressPending = false;
    }

    /**
     * Manual mode enables touch edits on the view and swaps the panels.
     */
    private void enterManualMode() {
        if (!manualTipShown) {
            showCenterToast(getString(R.string.meitu_enlarger__can_be_zoom_eyes));
            manualTipShown = true;
        }
        operateMode = OperateMode.MANUAL;
        magnifierView.setOperateEnable(true);
        autoLayout.setVisibility(View.GONE);
        manualLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Fills faceRects only while it is empty, so later calls keep the first rectangles; each face
     * rectangle is mapped to bitmap space and null ones are skipped.
     */
    private void collectFaceRects() {
        //补拿一次faceRect
        if (faceRects == null || faceRects.isEmpty()) {
            for (int i = 0; i < faceCount; i++) {
                RectF rectF = FaceDataManager.getInstance().getFaceRect(i);
                if (rectF != null) {
                    faceRects.add(magnifierView.scaleRectToBitmap(rectF));
                }
            }
        }

    }

    /**
     * Loads the pipeline's face data into FaceDataManager, sized to currentBitmap. With more than
     * one face it fits the whole image into the view and opens the chooser; the button stays
     * hidden until a pick or cancel shows it.
     */
    private void detectFaces() {
        chooseFaceButton.setVisibility(View.GONE);
        MTFaceData faceData = processProcedure.mProcessPipeline.getFaceData();
        if (faceData == null) {
            return;
        }
        Bitmap bitmap = currentBitmap;
        if (!BitmapUtils.isValid(bitmap)) {
            if (faceData.getFaceCounts() > 1) {
                chooseFaceButton.setVisibility(View.VISIBLE);
                handler.post(() -> resetProgressLater());
            }
            return;
        }
        int imgWidth = BitmapUtils.isValid(bitmap) ? bitmap.getWidth() : 1;
        int imgHeight = BitmapUtils.isValid(bitmap) ? bitmap.getHeight() : 1;
        /**
         * 初始化脸部信息
         */
        faceCount = faceData.getFaceCounts();
        FaceDataManager.getInstance().initFaceData(faceData, imgWidth, imgHeight);
        FaceDataManager.getInstance().applyFaceData();
        if (faceCount > 1) {

            magnifierView.fitToView(false, true, 0, false);
            magnifierView.invalidate();

            showFaceDialog();
        }
    }

    /**
     * Reads the JSON user comment of the original state; true when it carries the eye-enlarge
     * flag, the same flag confirmAndFinish sets on save. Choosing between the defaults 30 and 50
     * depends on this.
     */
    private boolean hasPriorZoom() {
        MTExifUserCommentManager info = MTExifUserCommentManager.readExifUserCommentInfoFromJson(processProcedure.mProcessPipeline.fetchComment(ImageState.ORIGINAL));
        return info != null && info.getIsChangeEyeLift();
    }

    /**
     * Auto mode and applyProgress depend on this; with zero faces, auto edits are refused.
     */
    private boolean hasFaces() {
        return FaceDataManager.getInstance().getFaceCount() >= 1;
    }

    /**
     * Press shows the original and release or cancel restores currentBitmap; it returns false so
     * the button still handles the touch itself and shows its pressed state.
     */
    private class PicContrastTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.performClick();
            if (processProcedure != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showPreview(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    showPreview(false);
                }
            }
            return false;
        }
    }

    /**
     * Hides the ad when the user zooms the photo; until onCreate attaches the helper it does
     * nothing.
     */
    private void hideAdOnZoom() {
        BeautyModularAdHelper helper = adHelper;
        if (helper != null) {
            helper.hideAd();
        }
    }

    private void resetProgressLater() {
        intensitySeekBar.setProgress(0);
    }

    /**
     * Unless a cached bitmap is in use, takes the procedure's processed image as currentBitmap and
     * refits the view after layout with post. The manual-edit stash is applied whenever a
     * procedure exists.
     */
    @Override
    protected void setProcessedImage(Bitmap bitmap) {
        super.setProcessedImage(bitmap);
        if (!hasCachedBitmap && processProcedure != null) {
            if (com.renvozo.image_process.BitmapUtil.isValid(processProcedure.getProcessedImage())) {
                currentBitmap = processProcedure.getProcessedImage().getImage();
                if (magnifierView != null) {
                    magnifierView.loadBitmap(currentBitmap, true);
                    magnifierView.post(this::refreshMagnifierMatrix);
                }
            }
        }
        if (null != processProcedure) {
            processProcedure.mProcessPipeline.pipeline_stash_apply("process_tag_shape_manual_zoom_eye");
        }
    }

    /**
     * True when any face has a stored strength above 0; false for a null or empty map.
     */
    public boolean hasZoomValues() {
        if (zoomValues != null) {
            Collection<Integer> values = zoomValues.values();
            for (int item : values) {
                if (item > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * values holds normalized x and y, which must each lie from 0 to 1, then scale and pen size.
     * Out-of-range points are dropped before any dialog opens.
     */
    @Override
    public void onZoomEyes(final float[] values) {
        if (values[0] < 0 || values[1] < 0 || values[0] > 1 || values[1] > 1) {
            return;
        }
        if (isTaskBlocked()) {
            return;
        }
        progressDialog = new MtprogressDialog(this, false) {
            @Override
            public void runTask() {
                try {
                    if (processProcedure != null) {
                        boolean result = processProcedure.appendProcess(manualProcess.setParams(new PointF(values[0], values[1]), values[2], values[3]));
                        if (result) {
                            currentBitmap = processProcedure.mProcessPipeline.processed().getImage();
                            processProcedure.mProcessPipeline.pipeline_stash_apply("process_tag_shape_manual_zoom_eye");
                        }
                    }
                    // A manual edit voids the per-face auto strengths, so they are cleared and the
                    // seek bar is flagged for reset on the next auto entry.
                    if (operateMode == OperateMode.MANUAL) {
                        resetProgressPending = true;
                        clearZoomValues();
                        reportStat();
                    }
                    dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                    progressDialog.dismissDialog();
                    progressDialog = null;
                }


            }
        };
        progressDialog.show();
    }

    /**
     * Reused for each manual edit; setParams overwrites its values before use.
     */
    private ManualZoomEyeProcess manualProcess = new ManualZoomEyeProcess();

    /**
     * Drops every face's stored strength and the current one.
     */
    public void clearZoomValues() {
        zoomValues.clear();
        intensity = 0;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            confirmAndFinish();
            EventCenter.getInstance().post(new TimeEvent(206));
        } else if (id == R.id.btn_cancel) {
            EventReporter.onEvent("mr_enlargerno");
            cancelAndFinish();
        } else if (id == R.id.btn_help) {
            openHelp();
        } else if (id == R.id.btn_undo) {
            undoLast();
        } else if (id == R.id.btn_choose_face) {
            EventReporter.onEvent("mr_facechangeclic", "分类", "眼睛放大");
            // The chooser button reruns the full face setup, which opens the chooser for several
            // faces.
            detectFaces();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * 基本配置初始化
         */
        configDict = ConfigStore.get("美容-眼睛放大");
        setContentView(R.layout.meitu_enlarger__activity_enlargeeyes);
        ButtonLayoutHelper.applyFullLayout(getWindow().getDecorView());
        initViews();
        initData();
        bindListeners();
        initView();
        // Attached last; until then hideAdOnZoom finds no helper and does nothing.
        adHelper = BeautyModularAdHelper.attach(this);
    }

    @Override
    protected void onDestroy() {
        // Releases the view's bitmap, the cache entry, currentBitmap, the procedure and any open
        // dialog, and sets the shared selected face back to 0.
        super.onDestroy();
        magnifierView.loadBitmap(null, false);
        magnifierView = null;
        BitmapCache.setImage(null);
        BitmapRecycleUtil.recycle(currentBitmap);
        //如果图像处理procedure没有销毁，要销毁
        if (processProcedure != null) {
            processProcedure.destroy(isFinishing());
        }
        if (progressDialog != null) {
            progressDialog.dismissDialog();
            progressDialog = null;
        }
        TempBitmapStore.getInstance().clear();
        FaceDataManager.getInstance().setSelectedFace(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the cancel button and is consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelAndFinish();
            EventReporter.onEvent("mr_enlargerno");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the current view matrix in the shared ImageMatrixHelper.
        Matrix bitmapMatrix = magnifierView.getBitmapMatrix();
        if (bitmapMatrix != null) {
            ImageMatrixHelper.getInstance().setMatrix(bitmapMatrix);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag set by cancelAndFinish so edits work again after the screen returns.
        finishRequested = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the procedure store its own state in the same bundle.
        if (processProcedure != null) {
            processProcedure.saveInstanceState(outState);
        }
    }

    @Override
    public ImageProcessProcedure createProcedure() {
        // Adds 2048 to the flags when GPU support is reported for the path; the other arguments
        // are passed as written. Also builds processorState on the new pipeline's ORIGINAL state
        // with a random id.
        String path = FileConstants.path;
        int procedureFlag = FileConstants.isGpuSupport(path) ? 2048 : 0;
        ImageProcessProcedure procedure = new ImageProcessProcedure(
                "美容-眼睛放大",
                path,
                procedureFlag | 0x85,
                5,
                true);
        processorState = new ProcessorState(procedure.mProcessPipeline, ImageState.ORIGINAL, UUID.randomUUID().toString());
        return procedure;
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    /**
     * 主要执行自动眼睛放大的图像处理工作
     */
    private class AutoZoomEyeProcess implements PipelineCallback {
        /**
         * -1 means no strength was set; configure skips the pipeline call until setParams sets
         * one.
         */
        float value = -1;
        int faceIndex = 0;

        @Override
        public void configure(ImageProcessPipeline pipeline) {
            if (pipeline != null && value != -1 && configDict != null) {
                pipeline.pipeline_autoZoomEye(configDict.dictForKey("自动"), value, faceIndex);
            }
        }


        /**
         * Returns this so the caller can pass the object straight to the pipeline.
         */
        AutoZoomEyeProcess setParams(float value, int faceIndex) {
            this.value = value;
            this.faceIndex = faceIndex;
            return this;
        }
    }

    /**
     * Holds the activity weakly. Code 0 loads currentBitmap passing true, code 1 loads it passing
     * false and refreshes undo state after an edit, and code 2 checks the manual tab; the first
     * two do nothing without a view or a valid bitmap.
     */
    private static final class ZoomEyeHandler extends WeakActivityHandler<ZoomEyesActivity> {

        public ZoomEyeHandler(ZoomEyesActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ZoomEyesActivity activity, Message msg) {

            switch (msg.what) {
                case 0:
                    if (activity.magnifierView != null && BitmapUtils.isValid(activity.currentBitmap)) {
                        activity.magnifierView.loadBitmap(activity.currentBitmap, true);
                        activity.magnifierView.invalidate();
                    }
                    break;
                case 1:
                    if (activity.magnifierView != null && BitmapUtils.isValid(activity.currentBitmap)) {
                        activity.magnifierView.loadBitmap(activity.currentBitmap, false);
                        activity.magnifierView.invalidate();
                        activity.updateUndoState();
                    }
                    break;
                case 2:
                    if (activity.modeGroup != null) {
                        activity.modeGroup.check(R.id.radio_two);
                    }
                    break;
            }

        }
    }

    private class ManualZoomEyeProcess implements PipelineCallback {

        /**
         * Fields start as null or -1, and configure skips the pipeline call until setParams has
         * filled all of them.
         */
        PointF point = null;
        float scale = -1;
        float penSize = -1;


        @Override
        public void configure(ImageProcessPipeline pipeline) {
            if (pipeline != null && point != null && scale != -1 && penSize != -1) {
                // penSize is truncated to an int here, so 30.7 is passed as 30.
                pipeline.pipeline_manualZoomEye(point, scale, (int) penSize);
            }
        }

        ManualZoomEyeProcess setParams(PointF point, float scale, float penSize) {
            this.point = point;
            this.scale = scale;
            this.penSize = penSize;
            return this;
        }
    }
}
