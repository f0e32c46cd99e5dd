/*
 * Runs the face-slimming editor. An image from BitmapCache, or else from processProcedure, is
 * drawn in an OpenGL view, and each edit is appended to processProcedure's pipeline as a PROCESSED
 * state. In manual mode, drags reach onTouchMove, which appends a warp from a start point to an
 * end point with a radius taken from the pen size. In auto mode, a seek bar stores a per-face
 * intensity in intensityMap, and applyEffect reruns the auto slim for every stored face; when a
 * matched beauty profile exists, it instead renders through resultView and blocks on latches until
 * the capture returns. The order of calls matters: onCreate binds views, loads data, installs
 * listeners and then picks a mode, and setProcessedImage later supplies the face data that decides
 * which auto path runs. Saving reads the GL result, appends it with an EXIF slim flag, commits and
 * finishes.
 */
package com.renvozo.meitupic.modularbeautify;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import analytics.AnalyticsUtil;
import app.async.BackgroundExecutor;
import app.bitmap.BitmapUtil;
import app.bridge.ModuleBridge;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.bean.BeautyFileBean;
import com.renvozo.common.BitmapCache;
import com.renvozo.core.MTExifCore.MTExifUserCommentManager;
import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.core.openglView.MTSurfaceView;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.gl.basis.GLGestureHandler;
import com.renvozo.gl.basis.GLImageProcessor;
import com.renvozo.gl.basis.GLTransformController;
import com.renvozo.library.opengl.MTGLSurfaceView;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.PipelineCallback;
import com.renvozo.image_process.TempBitmapStore;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.util.codingUtil.Matrix4Util;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.entities.FaceEntity;
import com.renvozo.meitupic.modularbeautify.remold.FaceChooseDialog;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.util.BeautyFileManager;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.util.BitmapRecycler;
import com.renvozo.util.ButtonLayoutHelper;
import com.renvozo.util.CpuInfo;
import com.renvozo.util.FaceDataManager;
import com.renvozo.util.ImageMatrixHelper;
import com.renvozo.view.ChooseThumbView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import config.ConfigStore;
import constants.FileConstants;
import app.launch.TipsLauncher;
import com.renvozo.debug.Logger;
import app.material.MaterialDataControl;
import beauty.render.BeautyEffect;
import screen.ScreenConfig;
import app.stats.StackStatGroup;
import toast.ToastUtil;

/**
 * Implements OnFaceTouchListener because the FaceTouchRenderer built with this activity is
 * installed as the photo view's filter and reports each drag back through onTouchMove.
 */
public class GLSlimFaceActivity extends MTImageProcessActivity implements View.OnClickListener, FaceTouchRenderer.OnFaceTouchListener {

    /**
     * Time of the last "auto failed" toast. Together with toastIntervalMillis it throttles that
     * toast: with a 3500 ms interval, a second failed tap 2000 ms later shows nothing, and one
     * 4000 ms later shows it again.
     */
    private long lastToastTime = 0L;
    public long toastIntervalMillis = 3500;
    /**
     * True while setOperating is showing the original image. The long-press end handler restores
     * the processed view only when this is set.
     */
    private boolean isMagnifying = false;

    /**
     * Brush diameter in pixels. It is static so it can be read without a reference to this screen;
     * only setPenSize changes it.
     */
    public static int getPenSize() {
        return sPenSize;
    }

    /**
     * Receives touches on the photo view and calls onTouchMove. It is created in initData and
     * installed in initListeners.
     */
    private FaceTouchRenderer slimFaceFilter;
    /**
     * Owns photoView's 4x4 view matrix. applyViewTransform writes it, animateTo zooms it toward a
     * face or back to scale 1, and onPause reads it back.
     */
    private GLTransformController slimFaceProcessor;

    private MTGLSurfaceView photoView;
    private MTGLSlimFaceShowGestureView gestureView;
    private MTGLMagnifierFrameView magnifierView;
    private ChooseThumbView penSizeChooser;
    private ImageView chooseFaceButton;
    private TextView nameText;
    private SeekBar intensitySeekBar;
    private RadioGroup modeGroup;
    private RadioButton manualRadio;
    private RadioButton autoRadio;
    private BeautyEffect previewRenderer;

    private ViewGroup manualLayout;
    private ViewGroup autoLayout;
    private View undoButton;
    private View contrastButton;

    /**
     * Pixel size of the loaded image. Both stay 0 until loadImage runs, and onFaceSelected refuses
     * to zoom while either is 0.
     */
    private int originWidth;
    private int originHeight;
    /**
     * Size of the detection image once fitted into photoView. detectFaces sets it, and
     * onFaceSelected uses it to limit panning.
     */
    private float displayWidth;
    private float displayHeight;
    private Bitmap originBitmap;

    /**
     * Set once saveImage starts. Together with isExiting and isFinishing(), it makes
     * isFinishedOrBusy reject further edits, saves and exits.
     */
    private boolean isSaving = false;
    private boolean isExiting = false;
    private boolean needResetProgress = false;
    private int currentIntensity = 0;
    private PopupWindow seekBarPopup;
    private TextView popupText = null;
    private boolean hasShownTip = false;
    /**
     * Becomes true after initDefaultIntensity has set the first seek-bar value. Until then, the
     * dialog cancel, the zoom-end listener and showFaceChooser each call initDefaultIntensity
     * instead.
     */
    private boolean isIntensityReady = false;
    /**
     * True when the image came from BitmapCache. setProcessedImage loads the procedure's image
     * only while this is false.
     */
    private boolean hasOriginBitmap = false;

    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener touchInterceptor = (view, event) -> true;
    /**
     * Maps a face index to seek-bar progress. The non-profile path of applyEffect applies auto
     * slim once per entry, and both undo and a manual stroke clear the map.
     */
    private HashMap<Integer, Integer> intensityMap;
    /**
     * Face rectangles in photoView screen coordinates. detectFaces rebuilds the list, and
     * onFaceSelected indexes it by face id.
     */
    private ArrayList<RectF> faceRects = new ArrayList<>();
    /**
     * Face whose intensity currentIntensity holds. onFaceSelected writes currentIntensity back
     * under this id before switching to another face.
     */
    private int currentFaceId = 0;
    private FaceChooseDialog faceChooserDialog;
    private MTSurfaceView resultView;
    private MTFaceData faceData;

    private OperateMode operateMode;
    /**
     * Only the first switch to auto mode zooms out and opens the face chooser; later switches skip
     * that step.
     */
    private boolean firstAutoRun = true;
    /**
     * Last scale passed to setPenSize. switchToManualMode reapplies it so the brush keeps its
     * size.
     */
    private float penScale = 2.0f;
    /**
     * Set when the activity is recreated from saved state. The first auto-radio event is then
     * turned back into manual mode instead of running the auto flow.
     */
    boolean restoredFromState = false;

    private void showProgress() {
        showProgress(true);
    }

    private void hideProgress() {
        showProgress(false);
    }

    private void setButtonsEnabled(boolean undoEnabled, boolean contrastEnabled) {
        undoButton.setEnabled(undoEnabled);
        contrastButton.setEnabled(contrastEnabled);
    }

    /**
     * Posts to the UI thread because View setters must run there. It is registered as photoView's
     * render listener in initListeners.
     */
    private void setButtonsEnabledOnUi(boolean undoEnabled, boolean contrastEnabled) {
        securelyRunOnUiThread(() -> setButtonsEnabled(undoEnabled, contrastEnabled));
    }

    /**
     * Turns the matrix that fits the image into photoView into the GL transform. Scale is divided
     * by the helper's scale, and the pixel offset becomes normalized device coordinates spanning
     * -1..1 across the view, with Y negated because GL's Y axis points up. Example: a 1000 px wide
     * view showing a 500 px image at scale 1 with offset 250 gives tranIndexX = |500-1000|/2 =
     * 250, so tranX = (250-250)*2/1000 = 0. loadImage queues this through photoView.queueTask.
     */
    private void applyViewTransform() {
        if (photoView == null) {
            return;
        }
        android.graphics.Matrix viewportConfig = ImageMatrixHelper.getInstance()
                .computeFitMatrix(photoView.getWidth(), photoView.getHeight(), originWidth, originHeight);
        // When computeFitMatrix returns null, or no controller exists yet, the GL matrix is left
        // unchanged.
        if (viewportConfig == null || slimFaceProcessor == null) {
            return;
        }

        float ratio = ImageMatrixHelper.getInstance().getScale();
        float[] values = new float[9];
        viewportConfig.getValues(values);

        // Centering margin on each axis, which is half the gap between the scaled image and the
        // view size.
        float tranIndexX = Math.abs(values[0] * originWidth - photoView.getWidth()) / 2f;
        float tranIndexY = Math.abs(values[4] * originHeight - photoView.getHeight()) / 2f;

        float tranX = (tranIndexX - Math.abs(values[2])) * 2 / photoView.getWidth();
        float tranY = -(tranIndexY - Math.abs(values[5])) * 2 / photoView.getHeight();
        Logger.debug("tranX", "" + tranX);
        Matrix4Util.setScaleX(slimFaceProcessor.getMatrix(), values[0] / ratio);
        Matrix4Util.setScaleY(slimFaceProcessor.getMatrix(), values[4] / ratio);
        Matrix4Util.setTranslateX(slimFaceProcessor.getMatrix(), tranX);
        Matrix4Util.setTranslateY(slimFaceProcessor.getMatrix(), tranY);
        slimFaceProcessor.applyMatrix();
    }

    /**
     * Stores the bar's progress for the current face and reruns the effect. With no detected
     * faces, nothing is stored or rendered.
     */
    private void saveIntensity(SeekBar seekBar) {
        if (!hasFaces()) {
            return;
        }
        currentIntensity = seekBar.getProgress();
        intensityMap.put(currentFaceId, currentIntensity);
        applyEffect();
    }

    /**
     * push records one value per edit (the intensity, or -1 for manual), pop drops the latest on
     * undo, and flush sends the collected values once on confirm.
     */
    private StackStatGroup statistics = new StackStatGroup("03020033", "03020032");

    private void endStatistics() {
        statistics.flush();
    }

    /**
     * Must run after bindViews and initData. It builds the transform controller on photoView and
     * installs slimFaceFilter, which initData creates.
     */
    private void initListeners() {
        slimFaceProcessor = new GLTransformController(photoView);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_help).setOnClickListener(this);
        findViewById(R.id.btn_undo).setOnClickListener(this);
        findViewById(R.id.pic_contrast).setOnTouchListener(new PicContrastTouchListener());

        penSizeChooser.setOnCheckedPositionListener(new ThumbChangeListener());
        photoView.setFilter(slimFaceFilter);
        photoView.addGestureHandler(slimFaceProcessor);
        photoView.addGestureHandler(new SlimFaceGestureListener(gestureView));
        photoView.setRenderListener(this::setButtonsEnabledOnUi);
        // In auto mode, a long press acts like holding the contrast button: the original image is
        // shown until the press ends.
        photoView.setLongPressCallback(new GLGestureHandler.LongPressCallback() {
            @Override
            public void onLongPressEnd() {
                // 结束长按
                if (operateMode == OperateMode.AUTO && isMagnifying) {
                    if (contrastButton != null) {
                        contrastButton.setPressed(false);
                    }
                    setOperating(false);
                }
            }

            @Override
            public void onLongPressStart() {
                // 开始长按
                if (operateMode == OperateMode.AUTO) {
                    if (contrastButton != null) {
                        contrastButton.setPressed(true);
                    }
                    setOperating(true);
                }
            }
        });
        if (modeGroup != null) {
            modeGroup.setOnCheckedChangeListener(modeChangeListener);
        }
        // Rendering is tied to stop-tracking in seekBarListener, so one drag causes one effect
        // pass.
        intensitySeekBar.setOnSeekBarChangeListener(seekBarListener);
        manualLayout.setOnTouchListener(touchInterceptor);
        autoLayout.setOnTouchListener(touchInterceptor);
    }

    /**
     * Records the image size that applyViewTransform, onFaceSelected and onPause depend on. It
     * then hands the bitmap to the GL view and queues the matrix setup before requesting a frame.
     */
    private void loadImage(Bitmap bitmap) {
        originBitmap = bitmap;
        originWidth = bitmap.getWidth();
        originHeight = originBitmap.getHeight();
        photoView.setOriginBitmap(originBitmap);
        photoView.queueTask(this::applyViewTransform);
        photoView.requestRender();
    }

    /**
     * Picks one of three button states. If an undo step exists, both buttons are on. If there is
     * no procedure or canUndoToOriginal is true, both are off. Otherwise contrast stays on and
     * undo is off.
     */
    private void updateButtonState() {
        if (processProcedure != null && processProcedure.canUndo()) {
            contrastButton.setEnabled(true);
            undoButton.setEnabled(true);
        } else if (processProcedure == null || processProcedure.canUndoToOriginal()) {
            contrastButton.setEnabled(false);
            undoButton.setEnabled(false);
        } else {
            contrastButton.setEnabled(true);
            undoButton.setEnabled(false);
        }
    }


    /**
     * Returns early when the reported button exists but is not checked, so only a real selection
     * switches the mode.
     */
    private RadioGroup.OnCheckedChangeListener modeChangeListener = (group, checkedId) -> {
        RadioButton rb = group.findViewById(checkedId);
        if (rb != null && !rb.isChecked()) {
            return;
        }
        if (checkedId == R.id.radio_one) {
            // After a state restore, the first auto event is rerouted by checking the manual
            // radio. That check fires this listener again for radio_two, which runs
            // switchToManualMode.
            if (restoredFromState) {
                restoredFromState = false;
                if (modeGroup != null) {
                    manualRadio.setChecked(true);
                }
                return;
            }
            // Set to AUTO before the face check. If no faces are found, checking manualRadio below
            // fires this listener again, and switchToManualMode sets MANUAL back.
            operateMode = OperateMode.AUTO;
            if (!hasFaces()) {
                long now = System.currentTimeMillis();
                // Example: a failed tap at 10000 ms after one at 8000 ms gives 2000, which is not
                // above 3500, so no toast is shown.
                if (now - lastToastTime > toastIntervalMillis) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(), getString(R.string.meitu_beauty__auto_fail));
                    lastToastTime = now;
                }
                if (modeGroup != null) {
                    manualRadio.setChecked(true);
                }
                return;
            }
            // With several faces, the view first animates back to the origin at scale 1, and
            // faceChooserCloseListener opens the chooser once that animation ends. With one face,
            // showFaceChooser runs at once; detectFaces then returns false, so only the default
            // intensity is applied.
            if (firstAutoRun) {
                if (faceData != null && faceData.getFaceCounts() > 1) {
                    slimFaceProcessor.animateTo(0, 0, 1, this.faceChooserCloseListener, true);
                } else {
                    showFaceChooser();
                }
                firstAutoRun = false;
            }
            // Disables drag editing on both views so that touches in auto mode do not warp the
            // image.
            gestureView.setOperateEnable(false);
            photoView.setOperateEnable(false);
            manualLayout.setVisibility(View.GONE);
            autoLayout.setVisibility(View.VISIBLE);
            // The face-switch button appears only when there is more than one face to pick from.
            if (faceData != null && faceData.getFaceCounts() > 1) {
                chooseFaceButton.setVisibility(View.VISIBLE);
            }
        } else if (checkedId == R.id.radio_two) {
            switchToManualMode();
            photoView.refreshDisplay();
        }

    };

    /**
     * detectFaces returns true only for two or more faces, so the dialog opens only then. The
     * default intensity is applied here only when no dialog exists or it is hidden; otherwise it
     * waits for the dialog's cancel or for the zoom that follows a selection.
     */
    private void showFaceChooser() {
        if (detectFaces()) {
            faceChooserDialog = FaceChooseDialog.newInstance(faceRects);
            faceChooserDialog.show(getSupportFragmentManager(), "MultiFacesChooseDialogFragment");
            faceChooserDialog.setListener(faceChooseListener);
        }
        if (!isIntensityReady) {
            if (faceChooserDialog == null || faceChooserDialog.isHidden()) {
                initDefaultIntensity();
            }
        } else {
            intensitySeekBar.setEnabled(true);
            if (needResetProgress) {
                intensitySeekBar.setProgress(0);
                needResetProgress = false;
            }
        }
    }

    private FaceChooseDialog.FaceChooseCallback faceChooseListener = new FaceChooseDialog.FaceChooseCallback() {
        @Override
        public void onCancel() {
            chooseFaceButton.setVisibility(View.VISIBLE);
            // Cancelling before any default exists falls back to face index 0 for the first
            // default intensity.
            if (!isIntensityReady) {
                FaceDataManager.getInstance().setCurrentFaceIndex(0);
                initDefaultIntensity();
            }
        }

        @Override
        public void onFaceSelected(int faceId) {
            Logger.debug("GLSlimFaceActivity", "onFaceChosen faceId" + faceId);
            // Zooms to the chosen face through the activity method. When that animation ends,
            // defaultProgressListener applies the default intensity if it is still missing.
            GLSlimFaceActivity.this.onFaceSelected(faceId);
            faceChooserDialog.dismissAllowingStateLoss();
            chooseFaceButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Records -1 for manual strokes so the statistics can tell them apart from auto intensities.
     */
    private void reportManualParams() {
        int report = currentIntensity;
        if (operateMode == OperateMode.MANUAL) {
            report = -1;
        }
        statistics.push(report);
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags show the popup value; calls to setProgress from code do not.
            if (fromUser) {
                BeautySeekBarUtils.showProgressPopupValue(seekBarPopup, popupText, seekBar);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            saveIntensity(seekBar);
            BeautySeekBarUtils.dismissPopup(seekBarPopup);
        }
    };

    /**
     * The profile path needs a live pipeline, exactly one detected face, a matched beauty file and
     * a status of "1". Any other case returns false, including two or more faces.
     */
    private boolean isFaceDataValid() {
        if (processProcedure == null || processProcedure.mProcessPipeline == null) {
            return false;
        }
        return faceData != null && faceData.getFaceCounts() == 1
                && BeautyFileManager.getInstance().isFaceMatched()
                && (BeautyFileManager.getInstance().getBeautyFileBean() != null)
                && ("1".equals(BeautyFileManager.getInstance().getBeautyFileBean().getStatus()));
    }

    private static int sPenSize = 50;

    /**
     * Converts a pen scale to a diameter of (20 + 15·f) dp in pixels, and gives the magnifier half
     * of it. Example: f = 2 at density 3 gives (20+30)·3 = 150 px, so the magnifier gets 75.
     * onPositionScrolled passes its value multiplied by 4.
     */
    private void setPenSize(float f) {
        sPenSize = (int) ((20 + 15f * f) * ScreenConfig.density);
        Logger.debug("gwtest", "f:" + f + ",sPenSize:" + sPenSize);
        gestureView.invalidate();
        penScale = f;
        magnifierView.setPenSize(sPenSize / 2);
    }

    /**
     * Shows the original image when true and the processed image when false. Both the contrast
     * button and the auto-mode long press use it.
     */
    private void setOperating(boolean operating) {
        if (photoView == null) {
            return;
        }
        photoView.showOriginal(operating);
        isMagnifying = operating;
    }


    /**
     * Re-renders the auto slim on the frame that photoView passes to process. On the profile path,
     * previewRenderer draws the frame in resultView with the face entity at currentIntensity/100;
     * the capture is appended as PROCESSED and auto slim is applied on top. Otherwise, auto slim
     * is applied once per face in intensityMap. Both paths read processed() and then recycle the
     * pipeline.
     */
    private void applyEffect() {
        if (isFinishedOrBusy()) {
            return;
        }
        showProgress();
        reportManualParams();

        try {
            long startTime = System.currentTimeMillis();
            if (processProcedure != null) {
                photoView.process(true, new GLImageProcessor.ProcessCallback() {

                    private void hideProgressOnDone() {
                        showProgress(false);
                    }


                    @Override
                    public Bitmap process(final Bitmap processPipeline) {
                        // One-element array so the capture callback, which runs on another thread,
                        // can hand its bitmap back to this method.
                        final Bitmap[] resultBitmap = {null};

                        // append一个processed state
                        NativeBitmap previewProcessedNativeBitmap = NativeBitmap.createBitmap(processPipeline);
                        // The incoming frame becomes the newest PROCESSED state, and the configure
                        // calls below edit that state.
                        processProcedure.mProcessPipeline.pipeline_append(ImageState.PROCESSED, previewProcessedNativeBitmap);

                        // Preview path: the frame is shown in resultView and captured through its
                        // callback. This thread waits for the UI-thread work and then for the
                        // capture callback to finish before returning.
                        if (autoFaceAvailable) {
                            // Two latches are used. shown waits for the UI thread to give the
                            // frame to resultView, and captured waits for the capture callback.
                            // The second wait ends only after resultBitmap[0] is set, or after the
                            // callback throws, because the countdown is in a finally block.
                            final CountDownLatch shown = new CountDownLatch(1);
                            final CountDownLatch captured = new CountDownLatch(1);
                            securelyRunOnUiThread(() -> {
                                previewRenderer.setBitmapSource(processPipeline);
                                resultView.setVisibility(View.VISIBLE);
                                resultView.requestChange();
                                shown.countDown();
                            });
                            try {
                                awaitWhileShown(shown);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Passing a callback makes AutoSlimFaceOperation.configure call
                            // applyFaceEffect instead of pipeline_autoSlimFace. The intensity is
                            // currentIntensity/100, so 50 becomes 0.5, and the face index is 0.
                            autoOperation.setAutoParams(currentIntensity / 100F, 0, new MTRenderer.SaveNativeBitmapComplete() {
                                @Override
                                public void complete(NativeBitmap nativeBitmap) {
                                    try {
                                        securelyRunOnUiThread(() -> {
                                            resultView.setVisibility(View.GONE);
                                        });
                                        processProcedure.mProcessPipeline.pipeline_append(ImageState.PROCESSED, nativeBitmap);
                                        // The last argument is !autoFaceAvailable, which is false
                                        // on this path.
                                        processProcedure.mProcessPipeline.pipeline_autoSlimFace(slimDict.dictForKey("自动"),
                                                (float) currentIntensity / 100, true, 0, !autoFaceAvailable);

                                        NativeBitmap processedNativeBitmap = processProcedure.mProcessPipeline.processed();
                                        resultBitmap[0] = processedNativeBitmap.getImage();
                                        processProcedure.mProcessPipeline.pipeline_recycle();
                                    } finally {
                                        // Counting down in finally makes sure a failing append or
                                        // render still releases the waiting thread.
                                        captured.countDown();
                                    }
                                }
                            }).configure(processProcedure.mProcessPipeline);
                            try {
                                awaitWhileShown(captured);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // Each face's progress is divided by the bar's max and rounded half-up
                            // to one decimal place. With max 100, 37 becomes 0.37 and then 0.4,
                            // and 24 becomes 0.2. Each configure call adds one auto slim for that
                            // face to the same pipeline before processed() is read.
                            for (Map.Entry<Integer, Integer> entry : intensityMap.entrySet()) {
                                float intensityFactor = (float) entry.getValue() / intensitySeekBar.getMax();
                                BigDecimal bd = new BigDecimal(intensityFactor);
                                bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
                                autoOperation.setAutoParams(bd.floatValue(), entry.getKey(), null)
                                        .configure(processProcedure.mProcessPipeline);
                            }

                            NativeBitmap processedNativeBitmap = processProcedure.mProcessPipeline.processed();
                            resultBitmap[0] = processedNativeBitmap.getImage();
                            processProcedure.mProcessPipeline.pipeline_recycle();
                        }
                        return resultBitmap[0];
                    }

                    @Override
                    public void onFinished() {
                        Logger.debug("gwtest", "duration:" + (System.currentTimeMillis() - startTime));
                        securelyRunOnUiThread(this::hideProgressOnDone);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            securelyRunOnUiThread(this::hideProgressOnError);
        }
    }

    /**
     * Returns false so that the button still runs its own touch handling, such as its pressed
     * state.
     */
    private class PicContrastTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (processProcedure != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setOperating(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    setOperating(false);
                }
            }
            return false;
        }
    }

    /**
     * Waits for latch while the screen lives: once it is left, its UI and GL threads run no more of
     * the work that counts the latch down.
     */
    private void awaitWhileShown(CountDownLatch latch) throws InterruptedException {
        // Waiting in 100 ms slices instead of one blocking await lets the loop end once
        // getSecureContextForUI returns null.
        while (getSecureContextForUI() != null && !latch.await(100, TimeUnit.MILLISECONDS)) {
            // the capture runs on a later GL frame
        }
    }

    private boolean isFinishedOrBusy() {
        return isFinishing() || isSaving || isExiting;
    }

    /**
     * isExiting stops a second finish() from repeated back or cancel presses, and onResume clears
     * it again.
     */
    private void cancelAndFinish() {
        if (isFinishedOrBusy()) {
            return;
        }
        if (!isExiting) {
            isExiting = true;
            finish();
        }
    }

    private void showHelp() {
        TipsLauncher.openTipsActivity(this, 1602, 4);
    }

    /**
     * Reports the confirmation with the bar value, or 0 before any default was set, and flushes
     * the statistics. The save itself then runs on a background thread.
     */
    private void confirmAndSave() {
        if (isFinishedOrBusy()) {
            return;
        }

        ModuleBridge.appsFlyerStatistics(this, "mr_slimmingyes");
        showProgress();

        AnalyticsUtil.reportSlimmingYes(BeautyFileManager.getInstance().isAvailable(), isIntensityReady ? intensitySeekBar.getProgress() : 0L);
        endStatistics();

        BackgroundExecutor.execute(this::saveImage);
    }

    /**
     * isSaving lets only the first call request the result. getResultBitmap delivers the bitmap to
     * onResultBitmap.
     */
    private void saveImage() {
        if (!isSaving) {
            isSaving = true;
            ImageProcessMonitor.Companion.getInstance().recordProcessedSize("瘦脸瘦身-GL", processProcedure);
            try {
                photoView.getResultBitmap(this::onResultBitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewinds the pipeline to the PROCESSED state and appends the rendered bitmap with the EXIF
     * comment. It then sets the thin-face flag, which hasThinFaceComment reads on later visits to
     * lower the default to 30, records the processed state and commits. A null bitmap skips all of
     * this but still finishes the screen.
     */
    private void onResultBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            NativeBitmap resultNativeBitmap = NativeBitmap.createBitmap(bitmap);
            ImageProcessPipeline pipeline = processProcedure.mProcessPipeline;
            ImageState state = ImageState.PROCESSED;
            pipeline.pipeline_to_state(state);
            processProcedure.mProcessPipeline.pipeline_append(state, resultNativeBitmap, null, null, getExifComment());
            // 标记图片已做过瘦脸
            MTExifUserCommentManager commentManager = new MTExifUserCommentManager();
            commentManager.setIsChangeThinFace(true);
            processProcedure.mProcessPipeline.pipeline_comment(state, commentManager, true);
            processProcedure.appendImageProcessedState(256);
            commitResult(null);
        }
        securelyRunOnUiThread(this::onSaveFinished);
    }

    private void onSaveFinished() {
        ImageProcessMonitor.Companion.getInstance().recordAction("瘦脸瘦身-GL", null, null, processProcedure);
        showProgress(false);
        finish();
    }

    /**
     * Runs when the zoom to a chosen face ends, and sets the first default intensity if none has
     * been set yet.
     */
    private Animator.AnimatorListener defaultProgressListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!isIntensityReady) {
                initDefaultIntensity();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };
    /**
     * Runs when the zoom-out to scale 1 ends. The chooser's rectangles are computed for the
     * unzoomed fit, so they line up with what is shown.
     */
    private Animator.AnimatorListener faceChooserCloseListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            showFaceChooser();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * showCenter makes the gesture view draw the brush at its center while the size changes.
     * onStop clears it 100 ms after the user lets go.
     */
    private class ThumbChangeListener implements ChooseThumbView.PositionChangeListener {

        @Override
        public void onPositionSelected(int i) {
            if (gestureView != null) {
                gestureView.showCenter = true;
                setPenSize(i);
            }
        }

        @Override
        public void onPositionScrolled(float f) {
            if (gestureView != null) {
                gestureView.showCenter = true;
                setPenSize(f * 4);
            }
        }

        @Override
        public void onStop() {
            if (!GLSlimFaceActivity.this.isFinishing() && gestureView != null) {
                gestureView.postDelayed(this::resetGestureFlag, 100);
            }
        }

        private void resetGestureFlag() {
            if (gestureView != null) {
                gestureView.showCenter = false;
                gestureView.invalidate();
            }
        }
    }


    /**
     * Must run before initListeners because it creates slimFaceFilter. It starts the brush at
     * scale 2, which is (20+15·2) = 50 dp. The popup's size comes from BeautySeekBarUtils.
     */
    private void initData() {
        intensityMap = new HashMap<>();
        // If the cache holds no valid bitmap, setProcessedImage loads the procedure's image later
        // instead.
        if (BitmapUtil.isValid(BitmapCache.getImage())) {
            loadImage(BitmapCache.getImage());
            hasOriginBitmap = true;
        }
        updateButtonState();

        nameText.setText(getResources().getString(R.string.meitu_slim__main_shoulian_rect));
        slimFaceFilter = new FaceTouchRenderer(this);
        setPenSize(2);
        penSizeChooser.setPosition(2);
        if (seekBarPopup == null) {
            View inflate = View.inflate(this, R.layout.seekbar_tip_content, null);
            popupText = inflate.findViewById(R.id.pop_text);
            int width = BeautySeekBarUtils.thumbWidth; //宽度
            int height = BeautySeekBarUtils.popupOffsetY;//高度
            seekBarPopup = new SecurePopupWindow(inflate, width, height);
        }
    }

    /**
     * Checking the manual radio fires modeChangeListener, which runs switchToManualMode. Without a
     * radio group, switchToManualMode is called directly.
     */
    private void initView() {
        if (modeGroup != null) {
            manualRadio.setChecked(true);
        } else {
            switchToManualMode();
        }
    }


    /**
     * Undo clears every GL edit, sets all face intensities to zero and drops the latest statistics
     * entry.
     */
    private void resetAll() {
        photoView.clearProcess();
        currentIntensity = 0;
        intensitySeekBar.setProgress(0);
        intensityMap.clear();
        statistics.pop();
    }

    /**
     * Loaded in onCreate. AutoSlimFaceOperation does nothing while this is null.
     */
    private MteDict slimDict;

    /**
     * The bottom tabs come from a ViewStub, so modeGroup and its radios can be found only after
     * inflate().
     */
    private void bindViews() {
        resultView = findViewById(R.id.img_surface);
        previewRenderer = new BeautyEffect(resultView,false,false,false,true);
        nameText = findViewById(R.id.txt_name);
        gestureView = findViewById(R.id.imageview_shoulian);
        undoButton = findViewById(R.id.btn_undo);
        penSizeChooser = findViewById(R.id.sb_penSize);
        intensitySeekBar = findViewById(R.id.seekbar_intensity);
        manualLayout = findViewById(R.id.layout_manual);
        autoLayout = findViewById(R.id.layout_auto);
        contrastButton = findViewById(R.id.pic_contrast);
        photoView = findViewById(R.id.img_photo);
        magnifierView = findViewById(R.id.magnifier_frame_view);

        ViewStub beautyTwoTabView = findViewById(R.id.layout_bottom_operation_two_tab);
        beautyTwoTabView.inflate();
        modeGroup = findViewById(R.id.radiogroup);
        autoRadio = findViewById(R.id.radio_one);
        manualRadio = findViewById(R.id.radio_two);
        chooseFaceButton = findViewById(R.id.btn_choose_face);
        chooseFaceButton.setOnClickListener(this);
    }

    /**
     * The starting value is 50. With a valid profile it is face_value ×100, so 0.6 gives 60. It is
     * forced to 30 if the original's EXIF already marks a slim. The method then checks the auto
     * radio when faces exist, which runs the auto branch of modeChangeListener, and saves the
     * value for the current face, which triggers applyEffect.
     */
    private void initDefaultIntensity() {
        boolean hasNoFaceData = !isFaceDataValid();
        int value = 50;
        if (!hasNoFaceData) {
            BeautyFileBean beauty = BeautyFileManager.getInstance().getBeautyFileBean();
            if (beauty != null) {
                String type = beauty.getFace_value();
                value = (int) (Float.parseFloat(type) * 100);
            } else {
                value = 50;
            }
        }
        value = hasThinFaceComment() ? 30 : value;
        intensitySeekBar.setProgress(value);

        if (modeGroup != null) {
            if (hasFaces()) {
                autoRadio.setChecked(true);
            } else {
                manualRadio.setChecked(true);
            }
        }
        saveIntensity(intensitySeekBar);
        isIntensityReady = true;
        needResetProgress = false;
    }

    /**
     * Shows the hint once per screen. Reapplying penScale keeps the magnifier and the cursor at
     * the remembered brush size.
     */
    private void switchToManualMode() {
        if (!hasShownTip) {
            showCenterToast(this.getString(R.string.meitu_slim__can_be_slim_face));
            hasShownTip = true;
        }
        operateMode = OperateMode.MANUAL;
        gestureView.setOperateEnable(true);
        photoView.setOperateEnable(true);
        chooseFaceButton.setVisibility(View.GONE);
        autoLayout.setVisibility(View.GONE);
        manualLayout.setVisibility(View.VISIBLE);
        chooseFaceButton.setVisibility(View.GONE);
        setPenSize(penScale);
    }

    /**
     * Fits the detection image into photoView along the limiting axis and centers it on the other
     * axis. Example: for a 1080×2000 view and a 720×1280 detection, 1080/720·1280 = 1920 is less
     * than 2000, so scale = 1.5, displayHeight = 1920 and y = 40. The rectangles from
     * FaceDataManager are mapped in place into screen space. Returns true only for two or more
     * faces.
     */
    private boolean detectFaces() {
        faceRects.clear();
        Matrix matrix = new Matrix();
        if (faceData != null && faceData.getFaceCounts() > 1) {
            //根据缩放值平移屏幕坐标
            float scale;
            if (photoView.getWidth() * 1.0f / faceData.getDetectWidth() * faceData.getDetectHeight() < photoView.getHeight()) {
                scale = photoView.getWidth() * 1.0f / faceData.getDetectWidth();
                displayWidth = photoView.getWidth();
                displayHeight = scale * faceData.getDetectHeight();

                float y = (photoView.getHeight() - displayHeight) / 2;
                matrix.setScale(scale, scale);
                matrix.postTranslate(0, y);
            } else {
                scale = photoView.getHeight() * 1.0f / faceData.getDetectHeight();
                displayWidth = scale * faceData.getDetectWidth();
                displayHeight = photoView.getHeight();

                float x = (photoView.getWidth() - displayWidth) / 2;
                matrix.setScale(scale, scale);
                matrix.postTranslate(x, 0);
            }
            List<RectF> origin = FaceDataManager.getInstance().getFaceRects();
            for (RectF rectF : origin) {
                faceRects.add(rectF);
                matrix.mapRect(rectF);
            }
            return true;
        }
        return false;
    }

    /**
     * Decides for this processed image whether applyEffect takes the profile preview path. If it
     * does, the preview renderer also gets the pipeline's face data.
     */
    private void initFaceFeature() {
        autoFaceAvailable = isFaceDataValid();
        if (autoFaceAvailable) {
            previewRenderer.setFaceData(processProcedure.mProcessPipeline.getFaceData());
        }
    }

    private void loadFaceData() {
        faceData = processProcedure.mProcessPipeline.getFaceData();
    }

    /**
     * Reads the EXIF user comment of the ORIGINAL state. It returns true only if a previous save
     * set the thin-face flag there.
     */
    private boolean hasThinFaceComment() {
        MTExifUserCommentManager commentManager = MTExifUserCommentManager.readExifUserCommentInfoFromJson(
                processProcedure.mProcessPipeline.fetchComment(ImageState.ORIGINAL));

        return commentManager != null && commentManager.getIsChangeThinFace();
    }

    /**
     * True for heights above 1920 px or on low-end CPUs. A height of exactly 1920 counts as large
     * only on a low-end CPU.
     */
    public static boolean isLargeImage(final int height) {
        boolean isTooLarge = height > 1920;
        return CpuInfo.isLowEnd() || isTooLarge;
    }

    private boolean hasFaces() {
        return FaceDataManager.getInstance().getFaceCount() >= 1;
    }

    /**
     * The steps must run in this order: views are bound, then data and the filter are created,
     * then listeners are attached, and only then is the initial mode chosen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("SlimFaceActivity", "GLSlimFaceActivity onCreate");
        if (savedInstanceState != null) {
            restoredFromState = true;
        }
        slimDict = ConfigStore.loadDict("美容-瘦脸瘦身");
        setContentView(R.layout.meitu_gl_slim__activity_slim_face);
        //初始化位置
        ButtonLayoutHelper.applyFullLayout(getWindow().getDecorView());
        bindViews();
        initData();
        initListeners();
        initView();
    }

    /**
     * Clears the shared BitmapCache and the current face index so later screens do not see this
     * screen's state. It passes isFinishing() to the procedure's destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        photoView = null;
        gestureView = null;
        BitmapCache.setImage(null);
        BitmapRecycler.recycleBitmap(originBitmap);
        if (processProcedure != null) {
            processProcedure.destroy(isFinishing());
        }
        TempBitmapStore.getInstance().clear();
        FaceDataManager.getInstance().setCurrentFaceIndex(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelAndFinish();
            EventReporter.onEvent("mr_slimmingno");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Drags whose start lies outside the normalized 0..1 image area are ignored. The radius is the
     * pen diameter divided by the displayed bitmap width, which puts it in the same normalized
     * units as the points, and the strength is fixed at 10.
     */
    @Override
    public void onTouchMove(float originX, float originY, float currentX, float currentY) {
        if (isFinishedOrBusy()) {
            return;
        }
        if (originX < 0f || originY < 0f || originX > 1f || originY > 1f) {
            return;
        }
        // The values are captured in a final array when the touch happens, so the callback that
        // runs later uses this stroke's numbers.
        final float[] params = new float[]{originX, originY, currentX, currentY, sPenSize / photoView.getCurrentBitmapWidth(), 10f};
        securelyRunOnUiThread(this::showProgress);

        if (operateMode == OperateMode.MANUAL) {
            reportManualParams();
        }

        try {
            final long startTime = System.currentTimeMillis();
            if (processProcedure != null) {
                photoView.process(false, new GLImageProcessor.ProcessCallback() {

                    private void hideProgressOnDone() {
                        hideProgress();
                    }



                    @Override
                    public Bitmap process(final Bitmap originBitmap) {
                        // append一个processed state
                        NativeBitmap processedNativeBitmap = NativeBitmap.createBitmap(originBitmap);
                        // Each stroke appends the incoming frame as PROCESSED and warps from the
                        // start point to the end point. It then reloads faceData and clears every
                        // per-face auto intensity.
                        processProcedure.mProcessPipeline.pipeline_append(ImageState.PROCESSED, processedNativeBitmap);

                            PointF startPoint = new PointF(params[0], params[1]);
                            PointF endPoint = new PointF(params[2], params[3]);

                            manualOperation.setManualParams(startPoint, endPoint, params[4], params[5])
                                    .configure(processProcedure.mProcessPipeline);
                            faceData = processProcedure.mProcessPipeline.getFaceData();
                            currentIntensity = 0;
                            intensitySeekBar.setProgress(0);
                            intensityMap.clear();

                        Bitmap resultBitmap = null;
                        NativeBitmap processedNativeBitmap1 = processProcedure.mProcessPipeline.processed();
                        if (com.renvozo.image_process.BitmapUtil.isBitmapValid(processedNativeBitmap1)) {
                            resultBitmap = processedNativeBitmap1.getImage();
                        }
                        processProcedure.mProcessPipeline.pipeline_recycle();
                        return resultBitmap;

                    }

                    @Override
                    public void onFinished() {
                        Logger.debug("gwtest", "duration:" + (System.currentTimeMillis() - startTime));
                        securelyRunOnUiThread(this::hideProgressOnDone);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            securelyRunOnUiThread(this::hideProgress);
        }
    }

    /**
     * Each instance is reused: every set*Params call overwrites the previous values before
     * configure runs.
     */
    private ManualSlimFaceOperation manualOperation = new ManualSlimFaceOperation();
    private AutoSlimFaceOperation autoOperation = new AutoSlimFaceOperation();

    private void hideProgressOnError() {
        showProgress(false);
    }

    /**
     * configure does nothing until both points are set.
     */
    private class ManualSlimFaceOperation implements PipelineCallback {
        PointF startPoint = null;
        PointF endPoint = null;
        float radius = -1;
        float intensity = -1;

        @Override
        public void configure(ImageProcessPipeline pipeline) {
            if (pipeline != null && startPoint != null && endPoint != null) {
                pipeline.pipeline_manualSlimFace(startPoint, endPoint, radius, intensity);
            }

        }

        ManualSlimFaceOperation setManualParams(PointF startPoint, PointF endPoint, float radius, float intensity) {
            this.startPoint = startPoint;
            this.endPoint = endPoint;
            this.radius = radius;
            this.intensity = intensity;
            return this;
        }
    }

    /**
     * configure needs an intensity other than -1 and a loaded slimDict. With a callback it hands
     * over to applyFaceEffect; otherwise it applies auto slim directly for faceIndex.
     */
    private class AutoSlimFaceOperation implements PipelineCallback {
        float intensity = -1;
        int faceIndex = 0;
        MTRenderer.SaveNativeBitmapComplete callback;

        @Override
        public void configure(ImageProcessPipeline pipeline) {
            if (pipeline != null) {
                if (intensity != -1 && slimDict != null) {
                    if (callback != null) {
                        applyFaceEffect(intensity, callback);
                    } else {
                        pipeline.pipeline_autoSlimFace(slimDict.dictForKey("自动"),
                                intensity, true, faceIndex, !autoFaceAvailable);
                    }
                }
            }
        }

        AutoSlimFaceOperation setAutoParams(float intensity,
                                            int faceIndex, MTRenderer.SaveNativeBitmapComplete callback) {
            this.faceIndex = faceIndex;
            this.intensity = intensity;
            this.callback = callback;
            return this;
        }
    }

    private FaceEntity faceEntity = null;

    /**
     * Synchronized on the activity. If a matched profile has status "1", the face entity is loaded
     * once by its id, all its alphas are set to value, and previewRenderer gets either the shape
     * values or, on the first call, the whole entity before a frame is requested. Every path ends
     * by asking resultView for its current bitmap, which goes to the callback.
     */
    public void applyFaceEffect(float value, MTRenderer.SaveNativeBitmapComplete context) {
        synchronized (this) {
            BeautyFileBean beautyFileBean = BeautyFileManager.getInstance().getBeautyFileBean();
            if (BeautyFileManager.getInstance().isFaceMatched() && beautyFileBean != null) {
                if ("1".equals(beautyFileBean.getStatus())) {
                    int entityId = Integer.parseInt(beautyFileBean.getFace_object());
                    if (faceEntity == null) {
                        faceEntity = (FaceEntity) MaterialDataControl.queryMaterialEntity(Category.CAMERA_FACE, entityId);
                    }
                    if (faceEntity == null) {
                        resultView.getNativeBitmap(context);
                        return;
                    }
                    faceEntity.initExtraFieldsIfNeed();
                    faceEntity.setAllAlpha("" + value);
                    // The first call installs the entity on the renderer, and later calls send
                    // only the updated shape values.
                    if (entityInitialized) {
                        previewRenderer.applyFaceShapeValues(
                                faceEntity == null ? 0f : faceEntity.getEnlargeEyeValue(),
                                faceEntity == null ? 0f : faceEntity.getSlimNoseValue(),
                                faceEntity == null ? 0f : faceEntity.getSmallFaceValue(),
                                faceEntity == null ? 0f : faceEntity.getChinValue(),
                                faceEntity == null ? 0f : faceEntity.getMouthTypeValue(),
                                faceEntity == null ? 0f : faceEntity.getNarrowFaceValue(),
                                faceEntity == null ? 0f : faceEntity.getShortFaceValue(),
                                faceEntity == null ? 0f : faceEntity.getForeheadValue(),
                                faceEntity == null ? 0f : faceEntity.getHumerusValue()
                        );
                    } else {
                        previewRenderer.setFaceEntity(faceEntity);
                        entityInitialized = true;
                    }
                    previewRenderer.requestFrame();
                }
            }
            resultView.getNativeBitmap(context);
        }

    }

    private boolean entityInitialized = false;
    private boolean autoFaceAvailable = false;

    /**
     * Saves the outgoing face's intensity and loads the chosen face's value, or 0 if the face is
     * new. It then zooms so the face's larger side fills half the view, with the scale clamped to
     * 1..8. Panning is limited to half of the scaled overflow. Example: a view 1000 wide, a
     * rectangle 250 wide centered at x = 300, and displayWidth 1000 give scale 2. The shift
     * (500-300)·2 = 400 is within (2000-1000)/2 = 500, so tranX becomes 0.8 in NDC.
     */
    public void onFaceSelected(int faceId) {
        if (originWidth == 0 || originHeight == 0) {
            Logger.debug("GLSlimFaceActivity", "### The bitmap is no used");
            return;
        }
        FaceDataManager.getInstance().setCurrentFaceIndex(faceId);

        if (intensityMap.get(faceId) == null) {
            intensityMap.put(faceId, 0);
        }
        intensityMap.put(currentFaceId, currentIntensity);
        currentIntensity = intensityMap.get(faceId);

        intensitySeekBar.setProgress(currentIntensity);
        currentFaceId = faceId;

        RectF rect = faceRects.get(faceId);

        float scale;
        if (rect.width() > rect.height()) {
            scale = photoView.getWidth() * 2.0f / 4.0f / (rect.width());
        } else {
            scale = photoView.getHeight() * 2.0f / 4.0f / (rect.height());
        }
        scale = Math.max(scale, 1);
        scale = Math.min(scale, 8);
        float tranX = (float) photoView.getWidth() / 2 - rect.centerX();
        float tranY = (float) photoView.getHeight() / 2 - rect.centerY();
        if (tranX > 0) {
            tranX = Math.min(tranX * scale,
                    Math.max(0, Math.min(displayWidth, photoView.getWidth()) * scale - photoView.getWidth()) / 2);
        } else {
            tranX = Math.max(tranX * scale,
                    -Math.max(0, Math.min(displayWidth, photoView.getWidth()) * scale - photoView.getWidth()) / 2);
        }
        if (tranY > 0) {
            tranY = Math.min(tranY * scale,
                    Math.max(0, Math.min(displayHeight, photoView.getHeight()) * scale - photoView.getHeight()) / 2);
        } else {
            tranY = Math.max(tranY * scale,
                    -Math.max(0, Math.min(displayHeight, photoView.getHeight()) * scale - photoView.getHeight()) / 2);
        }

        tranX = tranX * 2 / photoView.getWidth();
        tranY = -tranY * 2 / photoView.getHeight();
        slimFaceProcessor.animateTo(tranX, tranY, scale, defaultProgressListener, true);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_ok) {
            confirmAndSave();

        } else if (i == R.id.btn_cancel) {
            cancelAndFinish();
            EventReporter.onEvent("mr_slimmingno");

        } else if (i == R.id.btn_help) {
            showHelp();

        } else if (i == R.id.btn_undo) {
            resetAll();

        } else if (i == R.id.btn_choose_face) {
            // Zooms back to scale 1 first, and faceChooserCloseListener opens the chooser when the
            // animation ends.
            EventReporter.onEvent("mr_facechangeclic", "分类", "瘦脸瘦身");
            if (hasFaces()) {
                slimFaceProcessor.animateTo(0, 0, 1, faceChooserCloseListener, true);
            }
        }
    }

    /**
     * Converts the current GL transform back into an Android Matrix and stores it in
     * ImageMatrixHelper.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Matrix matrix = new Matrix();
        ImageMatrixHelper.getInstance()
                .computeFitMatrixFromValues(matrix, slimFaceProcessor.getMatrix(), photoView.getWidth(), photoView.getHeight(), originWidth, originHeight)
                .setMatrix(matrix);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears isExiting so that editing and exiting work again after returning to the screen.
        isExiting = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (processProcedure != null) {
            processProcedure.saveInstanceState(outState);
        }
    }

    @Override
    public ImageProcessProcedure createProcedure() {
        return new ImageProcessProcedure("美容-瘦脸瘦身",
                FileConstants.PROCESS_DIR,
                135, 5, true);
    }

    /**
     * Loads the procedure's image into the GL view when BitmapCache had none, reapplies the
     * stashed manual-slim tag and reloads faceData. It then decides the auto path on the UI
     * thread.
     */
    @Override
    protected void setProcessedImage(Bitmap bitmap) {
        super.setProcessedImage(bitmap);
        if (!hasOriginBitmap && processProcedure != null && com.renvozo.image_process.BitmapUtil.isBitmapValid(processProcedure.getProcessedImage())) {
            loadImage(processProcedure.getProcessedImage().getImage());
            // Posted so the gesture view rebuilds its size-dependent state from its measured width
            // and height.
            gestureView.post(this::refreshGestureView);
        }
        if (processProcedure != null) {
            processProcedure.mProcessPipeline.pipeline_stash_apply("process_tag_shape_manual_slim_face");
            loadFaceData();
        }

        securelyRunOnUiThread(this::initFaceFeature);
    }

    private void refreshGestureView() {
        gestureView.onSizeChanged(gestureView.getWidth(), gestureView.getHeight(), 0, 0);
        gestureView.invalidate();
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }
}
