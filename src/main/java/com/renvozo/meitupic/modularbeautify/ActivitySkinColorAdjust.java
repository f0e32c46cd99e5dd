/*
 * Lets the user tune whitening and skin tone of the current image with two seek bars, showing each
 * change as a preview and saving it on confirm. When a bar is released, its value goes into
 * adjustValues. applyAdjustment then runs SkinColorProcessor through the procedure's pipeline
 * inside a progress dialog and posts message 1 to ViewUpdateHandler, which draws the new bitmap in
 * the face view. Pressing the contrast control, or touching the bitmap, swaps in the original
 * image loaded with Glide until release. The applying and exiting flags, read by isBusy, block new
 * adjustments, saves and exits while one is under way.
 */
package com.renvozo.meitupic.modularbeautify;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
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
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.core.util.MixingUtil;
import com.renvozo.event.TimeEvent;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.PipelineCallback;

import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.framework.pushagent.widget.OperateAdDialog;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.util.BitmapRecycler;
import com.renvozo.util.ButtonLayoutHelper;
import com.renvozo.util.ImageMatrixHelper;
import com.renvozo.view.MultiFaceView;
import com.mt.mtxx.mtxx.beauty.BeautyModularAdHelper;

import app.bitmap.BitmapUtil;
import app.stats.MergeStatItem;
import app.stats.StatGroup;
import app.stats.StatItem;
import events.EventDispatcher;
import logging.Logger2;
import ui.BitmapUtils;
import screen.ScreenConfig;
import constants.FileConstants;
import config.ConfigStore;
import processor.ProcessorState;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.UUID;

/**
 * Extends MTImageProcessActivity, whose processProcedure, createProcedure and setProcessedImage
 * drive the image work here. It takes ad dialog callbacks through reportEvent, shouldSkip and
 * isAutoCloseActivity.
 */
public class ActivitySkinColorAdjust extends MTImageProcessActivity
    implements OperateAdDialog.OperateAdEventCallback {

    private View okButton;
    private View cancelButton;
    private MultiFaceView faceView;
    private View contrastView;
    private Bitmap currentBitmap;
    /**
     * True only while saveAdjust commits; while it is set, isBusy turns away slider changes,
     * saves, cancel and back.
     */
    private boolean applying = false;
    /**
     * Set once cancel or back starts finishing, so a second press does nothing; onResume clears
     * it.
     */
    private boolean exiting = false;
    private PopupWindow tipPopup = null;
    private TextView tipText = null;

    /**
     * A no-argument Handler binds to the Looper of the thread building the activity, so message 1
     * from the dialog task is handled on that thread.
     */
    private final Handler handler = new ViewUpdateHandler(this);

    /**
     * True when initData took its bitmap from BitmapCache; setProcessedImage then leaves the face
     * view's bitmap as it is.
     */
    private boolean usingCachedImage = false;

    /**
     * Records whether the original should still be shown, so a Glide load that finishes after
     * release does not cover the adjusted image.
     */
    private boolean pressed = false;

    private BeautyModularAdHelper adHelper;

    private void dismissAd() {
        if (adHelper != null) {
            adHelper.hideAd();
        }
    }

    /**
     * Fits currentBitmap to the face view's current width and height with the shared helper's
     * computeFitMatrix, then redraws.
     */
    private void applyBitmapMatrix() {
        if (faceView == null) {
            return;
        }
        Matrix onnxMatrix = ImageMatrixHelper
            .getInstance()
            .computeFitMatrix(faceView.getWidth(),
                faceView.getHeight(), currentBitmap.getWidth(),
                currentBitmap.getHeight());
        if (onnxMatrix != null) {
            float[] values = new float[9];
            onnxMatrix.getValues(values);
            // A zero fit scale keeps the view's existing matrix and skips the redraw as well.
            if (faceView.getFitScale() == 0) {
                return;
            }
            faceView.setBitmapMatrix(onnxMatrix);
        }
        faceView.invalidate();
    }
    /**
     * Holds the activity weakly so a queued message does not keep it alive; messages that arrive
     * once it is finishing or destroyed are dropped.
     */
    private static class ViewUpdateHandler extends Handler {
        private WeakReference<ActivitySkinColorAdjust> activityRef;

        public ViewUpdateHandler(ActivitySkinColorAdjust activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ActivitySkinColorAdjust activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (activity.isDestroyed()) {
                return;
            }
            switch (msg.what) {
                // Shows the newly processed bitmap.
                case 1: {
                    if (activity.faceView != null && BitmapUtils.isValidBitmap(activity.currentBitmap)) {
                        activity.faceView.setBitmap(activity.currentBitmap, false, false);
                        activity.faceView.invalidate();
                    }
                    Logger2.log("fsl", "is change view");
                    // changePending is static; onCreate sets it and the first shown result clears
                    // it.
                    if (changePending) {
                        changePending = false;
                    }
                    break;
                }
            }
        }
    }

    private class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Cancel is ignored while busy, so the activity cannot finish in the middle of a
            // commit.
            if (ActivitySkinColorAdjust.this.isBusy()) {
                return;
            }
            if (!exiting) {
                exiting = true;
                EventReporter.onEvent("mr_toneno");
                ActivitySkinColorAdjust.this.finish();
            }
        }
    }

    /**
     * Must run after initData has found both seek bars; both share one listener that tells them
     * apart by view id.
     */
    private void bindListeners() {
        okButton.setOnClickListener(new ConfirmClickListener());
        cancelButton.setOnClickListener(new CancelClickListener());

        fuseSeekBar.setOnSeekBarChangeListener(seekBarListener);
        whiteSeekBar.setOnSeekBarChangeListener(seekBarListener);
    }

    /**
     * Values reach the pipeline only when a drag ends; during a drag, only the tip popup text
     * changes.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // activeIndex is taken from the released bar, so the value lands in the slot of the
            // bar that was touched.
            activeIndex = seekBar.getId() == R.id.seekbar_fuse ? 1 : 0;
            // Progress is stored raw and applyAdjustment divides it by 100, so progress 80 becomes
            // 0.8.
            adjustValues[activeIndex] = seekBar.getProgress();
            applyAdjustment();
            // tipPopup is created in initData, before bindListeners attaches this listener.
            tipPopup.dismiss();
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int p, boolean isUser) {
            // Progress set from code, not by the user, shows no tip.
            if (isFinishing() || !isUser) {
                return;
            }
            BeautySeekBarUtils.showProgressPopupValue(tipPopup, tipText, seekBar);

            activeIndex = seekBar.getId() == R.id.seekbar_fuse ? 1 : 0;
            // The skin tone bar is shown centred on zero.
            if (activeIndex == 1) {
                if (tipText != null) {
                    // For example, progress 30 on the skin tone bar reads -20, and 50 reads 0.
                    tipText.setText(String.valueOf(p - 50 + ""));
                }
            } else {
                if (tipText != null) {
                    tipText.setText(String.valueOf(p + ""));
                }
            }
        }
    };

    private SeekBar fuseSeekBar;
    private SeekBar whiteSeekBar;
    private int activeIndex = 0;
    /**
     * Slot 0 holds whitening (seekbar_white) and slot 1 holds skin tone (seekbar_fuse); both start
     * at 50, which the tone display and stats treat as zero.
     */
    private int[] adjustValues = new int[] { 50, 50 };
    private class ConfirmClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            EventDispatcher.getInstance().post(new TimeEvent(212L));
            // Stats are reported before confirmAdjust, so they record the slider values as they
            // stand at the press.
            reportAdjustStats();
            confirmAdjust();
        }
    }

    /**
     * applyAdjustment, saveAdjust, cancel and back all check this first and do nothing while it is
     * true.
     */
    private boolean isBusy() {
        return isFinishing() || applying || exiting;
    }

    /**
     * On press, loads originalImage with Glide, with disk caching off, and shows it; on release,
     * shows currentBitmap again if it is valid.
     */
    private void showOriginal(boolean show) {
        pressed = show;
        if (show && originalImage != null) {
            Glide.with(this)
                .load(originalImage)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .into(
                    new SimpleTarget<Drawable>() {

                        @Override
                        public void onResourceReady(@NonNull Drawable resource,
                            Transition<? super Drawable> transition) {
                            // The load is asynchronous, so if the press ended before it completes,
                            // the result is dropped.
                            if (pressed) {
                                Bitmap original = ((BitmapDrawable) resource).getBitmap();
                                // Scaled to currentBitmap's width and height, so swapping between
                                // original and adjusted keeps the same pixel size under the view's
                                // matrix.
                                original = BitmapUtils.fitBitmap(original, currentBitmap.getWidth(),
                                    currentBitmap.getHeight(), true, false);
                                faceView.setBitmap(original, false, false);
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            super.onLoadCleared(placeholder);
                            // When Glide clears the drawable, the view's bitmap is cleared too, so
                            // the view no longer holds the cleared drawable's bitmap.
                            faceView.setBitmapSilently(null, false);
                        }
                    });
        } else if (BitmapUtils.isValidBitmap(currentBitmap)) {
            faceView.setBitmap(currentBitmap, false, false);
        }
    }

    /**
     * Static, so it is shared by every instance of this activity.
     */
    private static boolean changePending;
    /**
     * Set in createProcedure to a state for the pipeline's ORIGINAL image at screen size;
     * showOriginal hands it to Glide.
     */
    private ProcessorState originalImage;
    private MteDict dict;

    /**
     * The procedure's adjustProcess passes the pipeline to this callback. setValues must be called
     * first, because configure does nothing while either value is still -1.
     */
    private final class SkinColorProcessor implements PipelineCallback {


        float skinColor = -1f;
        float whitening = -1f;

        @Override
        public void configure(ImageProcessPipeline pipeline) {
            if (pipeline == null || skinColor == -1f || whitening == -1f) {
                return;
            }
            if (dict == null) {
                return;
            }
            // Copies the image before whitening and tone changes; after both run, mixWithSkinMask
            // combines the result with this copy under a mask built from the face data.
            NativeBitmap channelsCopy = pipeline.current().copy();
            pipeline.pipeline_skinWhitening(whitening)
                .pipeline_skinColorAdjust(skinColor);

            // A failure in the mix is printed and ignored, leaving the whitened, tone-shifted
            // image as it is; the copy is recycled in either case.
            try {
                MixingUtil.mixWithSkinMask(pipeline.current(), channelsCopy,
                    FaceUtil.toEffectFaceData(pipeline.getFaceData()));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            channelsCopy.recycle();
        }

        /**
         * Takes whitening first and skin tone second, the order in which applyAdjustment passes
         * adjustValues[0] and adjustValues[1].
         */
        SkinColorProcessor setValues(float whitening, float skinColor) {
            this.skinColor = skinColor;
            this.whitening = whitening;
            return this;
        }
    }

    private SkinColorProcessor processor = new SkinColorProcessor();

    /**
     * Does the work inside an MtprogressDialog task; the view is updated by sending message 1 to
     * the handler, not directly from the task.
     */
    private void applyAdjustment() {
        if (isBusy()) {
            return;
        }
        new MtprogressDialog(this, false) {

            @Override
            public void runTask() {
                try {
                    boolean ret = false;
                    if (processProcedure != null) {
                        // For example, whitening 70 and tone 40 give setValues(0.7f, 0.4f).
                        ret = processProcedure.adjustProcess(processor.setValues(adjustValues[0] / 100f,
                            adjustValues[1] / 100f));
                        if (ret) {
                            // currentBitmap is replaced only when adjustProcess succeeds; on
                            // failure, the previous preview stays.
                            currentBitmap = processProcedure.mProcessPipeline.processed()
                                .getImage();
                            handler.obtainMessage(1)
                                .sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    Logger2.logException(e);
                }
            }
        }.show();
    }

    /**
     * Order matters: initViews finds faceView before initData sets its bitmap, and initData finds
     * the seek bars and creates the tip popup before bindListeners uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SkinColorProcessor.configure does nothing when this lookup returns null.
        dict = ConfigStore.get("美容-磨皮美白");
        setContentView(R.layout.meitu_skin__activity_skin_color_adjust);
        ButtonLayoutHelper.applyDeviceLayout(getWindow().getDecorView());
        initViews();
        changePending = true;
        initData();
        bindListeners();
        adHelper = BeautyModularAdHelper.attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the view's bitmap and the shared BitmapCache image before recycling
        // currentBitmap, so neither keeps a reference to a recycled bitmap.
        faceView.setBitmap(null, false, false);
        faceView = null;
        BitmapCache.setImage(null);
        BitmapRecycler.recycleBitmap(currentBitmap);
        if (progressDialog2 != null) {
            progressDialog2.dismissDialog();
            progressDialog2 = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the cancel button and is consumed even while busy; menu is consumed
        // and ignored.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (isBusy()) {
                return true;
            } else if (!exiting) {
                exiting = true;
                EventReporter.onEvent("mr_toneno");
                finish();
            }
            return true;
        } else if (KeyEvent.KEYCODE_MENU == keyCode) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the view's matrix in the shared helper; setProcessedImage checks the helper's
        // isIdentity before refitting.
        Matrix matrix = faceView.getBitmapMatrix();
        if (matrix != null) {
            ImageMatrixHelper.getInstance()
                .setMatrix(matrix);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears exiting, so cancel and back work again after returning to this screen.
        exiting = false;
    }

    private void initViews() {
        TextView tvTab = findViewById(R.id.tv_tab);
        tvTab.setText(R.string.meitu_beauty__main_skin_color_adjust);
        View contrastView = findViewById(R.id.pic_contrast);
        contrastView.setOnTouchListener(new ContrastTouchListener());
        this.contrastView = contrastView;
        final ActivitySkinColorAdjust activity = this;
        faceView = findViewById(R.id.img_photo);
        // Zooming the image hides the ad.
        faceView.setScaleCallback(() -> activity.dismissAd());
        faceView.setDoubleTapZoomEnabled(false);

        // Touching the bitmap shows the original, just as pressing the contrast control does.
        faceView.setOnTouchBitmapInterface(this::setContrastPressed);
        okButton = findViewById(R.id.btn_ok);
        cancelButton = findViewById(R.id.btn_cancel);
    }

    private void setContrastPressed(boolean down) {
        if (down) {
            this.showOriginal(true);
            if (this.contrastView != null) {
                this.contrastView.setPressed(true);
            }
        } else {
            this.showOriginal(false);
            if (this.contrastView != null) {
                this.contrastView.setPressed(false);
            }
        }
    }

    private class ContrastTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches are ignored until a procedure exists; returning false leaves the event
            // unconsumed.
            if (processProcedure != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showOriginal(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    showOriginal(false);
                }
            }
            return false;
        }
    }

    /**
     * Builds the procedure over FileConstants.currentPath. Flag 0x80 is always set and 2048 is
     * added only for special paths, so a special path gives 0x880; face data auto-update is turned
     * off.
     */
    @Override
    public ImageProcessProcedure createProcedure() {
        int defaultProcedureFlags = 0;
        String currentPath = FileConstants.currentPath;
        if (FileConstants.isSpecialPath(currentPath)) {
            defaultProcedureFlags |= 2048;
        }
        defaultProcedureFlags |= 0x80;
        ImageProcessProcedure processProcedure = new ImageProcessProcedure("美容-肤色美白",
            currentPath, defaultProcedureFlags
            , 0, true, true);
        processProcedure.setPipelineAutoUpdateFaceData(false);
        this.originalImage = new ProcessorState(processProcedure.mProcessPipeline,
            ImageState.ORIGINAL,
            UUID.randomUUID()
                .toString(), ScreenConfig.width, ScreenConfig.height);
        return processProcedure;
    }

    /**
     * Uses a valid image from BitmapCache for the first preview when there is one; otherwise
     * faceView stays empty until setProcessedImage supplies an image.
     */
    private void initData() {
        if (BitmapUtil.isValid(BitmapCache.getImage())) {
            currentBitmap = BitmapCache.getImage();
            usingCachedImage = true;
        }
        if (BitmapUtils.isValidBitmap(currentBitmap)) {
            faceView.setBitmap(currentBitmap, false, true);
            // The fit needs the view's measured size, so it runs on the first layout pass; the
            // listener removes itself so it runs only once.
            faceView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        faceView.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                        Matrix matrix = ImageMatrixHelper.getInstance()
                            .computeFitMatrix(faceView.getWidth(),
                                faceView.getHeight(), currentBitmap.getWidth(),
                                currentBitmap.getHeight());
                        if (matrix != null) {
                            faceView.setBitmapMatrix(matrix);
                            faceView.invalidate();
                        }
                    }
                });
        }

        fuseSeekBar = findViewById(R.id.seekbar_fuse);
        whiteSeekBar = findViewById(R.id.seekbar_white);

        // The popup is built once and shows the slider value while dragging.
        if (tipPopup == null) {
            View v = View.inflate(this, R.layout.seekbar_tip_content, null);
            tipText = v.findViewById(R.id.pop_text);
            tipPopup = new SecurePopupWindow(v, BeautySeekBarUtils.thumbWidth,
                BeautySeekBarUtils.popupOffsetY);
        }
    }

    /**
     * Saves with no result intent, so finishing sets no result.
     */
    public void confirmAdjust() {
        saveAdjust(null);
    }

    private MtprogressDialog progressDialog2;

    private void reportAdjustStats() {
        HashMap<String, String> map = new HashMap<String, String>(2);

        map.put("美白滑竿值", String.valueOf(adjustValues[0]));
        // Tone is reported relative to 50, so progress 35 reports -15; whitening is reported raw.
        final int skinToneValue = adjustValues[1] - 50;
        map.put("肤色滑竿值", String.valueOf(skinToneValue));
        EventReporter.onEvent("mr_toneyes", map);

        StatGroup group = new StatGroup("03018042");
        StatItem statColor = new MergeStatItem("03018043", null);
        StatItem statTone = new MergeStatItem("03018042", null);
        group.getChildren().add(statColor);
        group.getChildren().add(statTone);
        int whiteningValue = adjustValues[0];
        // An item gets a value only when it is nonzero, so whitening at 0 or tone at progress 50
        // leaves its item without a value.
        if (whiteningValue != 0) {
            statColor.setValue(String.valueOf(whiteningValue));
        }

        if (skinToneValue != 0) {
            statTone.setValue(String.valueOf(skinToneValue));
        }

        group.report();
    }

    /**
     * The commit runs only if hasValidProcessFromOriginal is true. Either way, the finally block
     * dismisses the dialog, sets RESULT_OK with the intent if one was given, and finishes.
     */
    public void saveAdjust(final Intent intent) {
        if (isBusy()) {
            return;
        }
        progressDialog2 = new MtprogressDialog(this, false) {
            @Override
            public void runTask() {
                if (!applying) {
                    ImageProcessMonitor.Companion.getInstance().recordProcessedSize("肤色美白", processProcedure);
                    try {
                        if (processProcedure != null && processProcedure.hasValidProcessFromOriginal()) {
                            // Makes isBusy true for the commit; it is cleared only after finish
                            // has been called.
                            applying = true;
                            processProcedure.appendImageProcessedState(16);
                            commitResult(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        ImageProcessMonitor.Companion.getInstance().recordAction("肤色美白", null, null, processProcedure);
                        progressDialog2.dismissDialog();
                        progressDialog2 = null;
                        if (intent != null) {
                            ActivitySkinColorAdjust.this.setResult(RESULT_OK, intent);
                        }
                        ActivitySkinColorAdjust.this.finish();
                        applying = false;
                    }
                }
            }
        };
        progressDialog2.show();
    }

    /**
     * Unless the cached image is already shown, takes the procedure's processed image as
     * currentBitmap and refits it when the helper's matrix is not identity. It then calls
     * applyAdjustment, so the preview reflects the current slider values.
     */
    @Override
    protected void setProcessedImage(Bitmap bitmap) {
        super.setProcessedImage(bitmap);

        if (!usingCachedImage) {
            ImageProcessProcedure procedure = processProcedure;
            if (procedure != null) {
                if (com.renvozo.image_process.BitmapUtil.isBitmapValid(procedure.getProcessedImage())
                    && BitmapUtil.isValid(currentBitmap = procedure.getProcessedImage()
                    .getImage())) {
                    faceView.setBitmap(currentBitmap, false, true);
                    if (!ImageMatrixHelper.getInstance()
                        .isIdentity()) {
                        // Posted to the view's queue, so the fit runs after the new bitmap has
                        // been set.
                        faceView.post(() -> {
                            applyBitmapMatrix();
                        });
                    }
                }
            }
        }
        applyAdjustment();
    }

    /**
     * Ad dialog callback: pose 12 with material 212 is ignored; any other ids go on the launching
     * intent, or on a new one, and saveAdjust returns them as the result.
     */
    @Override
    public void reportEvent(long poseId, long materialId) {
        if (poseId == 12L && materialId == 212L) {
            return;
        }
        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra("modular_id", poseId);
        intent.putExtra("sub_modular_id", materialId);
        saveAdjust(intent);
    }

    @Override
    public boolean shouldSkip(long modularId) {
        // Modules 11 and 12 are skipped.
        return modularId == 11L || modularId == 12L;
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }
}
