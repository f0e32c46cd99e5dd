/*
 * Runs a brush-based remover screen: the user paints a mask over the photo, and each finished
 * stroke is added as a remover step to the image process procedure, whose processed output then
 * becomes the displayed bitmap. The starting bitmap comes from BitmapCache. If that bitmap is not
 * valid, it comes from the procedure's processed image once the base class delivers it through
 * setProcessedImage. Strokes and the confirm action run as progress dialog tasks, and the dialog
 * field together with the processing and finishRequested flags makes isBusy reject overlapping
 * actions. View refreshes after undo and after each stroke go through a message handler, and
 * holding the compare view shows the procedure's original state, loaded through Glide.
 */
package com.renvozo.meitupic.modularembellish;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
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
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.PipelineCallback;
import com.renvozo.image_process.TempBitmapStore;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.util.ButtonLayoutHelper;
import com.renvozo.util.ImageMatrixHelper;
import com.renvozo.view.ChooseThumbView;
import com.renvozo.view.DrawMaskView;

import java.util.UUID;

import app.bitmap.BitmapUtil;
import constants.FileConstants;
import screen.ScreenConfig;
import app.ui.handler.WeakActivityHandler;
import ui.BitmapUtils;
import processor.ProcessorState;
import app.stats.ReplaceStatItem;
import app.launch.TipsLauncher;

public class ActivityRemover extends MTImageProcessActivity implements View.OnClickListener, DrawMaskView.MaskListener {
    private DrawMaskView maskView;
    private View undoButton;
    private View eraseTouchView;
    /**
     * Describes the procedure's original image state; it is built in createProcedure and loaded
     * through Glide while the compare view is held down.
     */
    private ProcessorState originalState;
    /**
     * The bitmap the mask view shows when the original is not being previewed; it is replaced
     * after each applied stroke and each undo.
     */
    private Bitmap currentBitmap;
    /**
     * Routes view refreshes through messages: what 1 reloads currentBitmap into the mask view and
     * refreshes the undo and compare buttons, while what 0 only reloads the bitmap.
     */
    private final Handler handler = new RemoverHandler(this);

    private static class RemoverHandler extends WeakActivityHandler<ActivityRemover> {

        public RemoverHandler(ActivityRemover activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ActivityRemover activity, Message msg) {
            switch (msg.what) {
                case 1:
                    activity.maskView.loadBitmap(activity.currentBitmap, false);
                    activity.maskView.invalidate();
                    activity.updateUndoButtons();
                    break;

                case 0:
                    activity.maskView.loadBitmap(activity.currentBitmap, false);
                    activity.maskView.invalidate();
                    break;
            }
        }
    }

    /**
     * A single shared instance; setBitmap swaps in the latest stroke's mask right before each
     * appendProcess call, so it holds only the most recent mask.
     */
    private final RemoverPipelineProcessor maskProcessor = new RemoverPipelineProcessor();

    /**
     * Applies the remover effect to the pipeline using the drawn mask.
     */
    private class RemoverPipelineProcessor implements PipelineCallback {

        /**
         * The mask for the current stroke; configure adds no remover step while this is null or
         * not usable.
         */
        Bitmap bitmap = null;

        @Override
        public void configure(ImageProcessPipeline pipeline) {
            if (pipeline != null && BitmapUtils.isUsable(bitmap)) {
                pipeline.pipeline_remover(bitmap);
            }
        }

        RemoverPipelineProcessor setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }
    }

    /**
     * True while the compare view is pressed; the Glide callback checks it, so a load that
     * finishes after release cannot replace the processed image.
     */
    private boolean showingOriginal = false;
    /**
     * Set during the commit in confirmEdit and cleared in its finally block; isBusy reads it so no
     * new action starts in the meantime.
     */
    private volatile boolean processing;
    /**
     * Set once cancelAndFinish calls finish and reset in onResume, so a screen that comes back
     * into the foreground accepts actions again.
     */
    private volatile boolean finishRequested;
    /**
     * Non-null from the creation of a stroke or confirm dialog until that task's finally block;
     * isBusy treats it as a lock against starting another task.
     */
    private MtprogressDialog progressDialog10;
    /**
     * Lets the usage tip toast appear only the first time the window gains focus.
     */
    private boolean firstFocus = true;
    /**
     * True when initViews loaded the cached bitmap; setProcessedImage then skips its own load, so
     * the view is not reset.
     */
    private boolean bitmapReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_eraser__activity_remover);
        ButtonLayoutHelper.applyFullLayout(getWindow().getDecorView());
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (processProcedure != null) {
            processProcedure.saveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the view's bitmap before the reference is dropped; the shared BitmapCache image
        // and TempBitmapStore entries are cleared at the end, so this screen's bitmaps are not
        // left in those shared stores.
        maskView.loadBitmap(null, false);
        maskView = null;
        if (processProcedure != null) {
            processProcedure.destroy(isFinishing());
        }
        if (progressDialog10 != null) {
            progressDialog10.dismissDialog();
            progressDialog10 = null;
        }
        BitmapCache.setImage(null);
        TempBitmapStore.getInstance().clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        finishRequested = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the current zoom and pan matrix in the shared ImageMatrixHelper when the screen
        // is left; a null matrix leaves the stored one unchanged.
        Matrix matrix = maskView.getBitmapMatrix();
        if (matrix != null) {
            ImageMatrixHelper.getInstance().setMatrix(matrix);
        }
    }

    /**
     * Pressing the compare view shows the original image, and lifting or cancelling the touch
     * switches back; returning false leaves the event to the view's other handling.
     */
    private class TouchPreviewListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.performClick();
            if (processProcedure != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setShowingOriginal(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    setShowingOriginal(false);
                }
            }
            return false;
        }
    }

    /**
     * In preview mode the original state is loaded asynchronously through Glide with disk caching
     * turned off; otherwise the current processed bitmap is put back right away if it is usable.
     */
    private void setShowingOriginal(boolean showingOriginal) {
        this.showingOriginal = showingOriginal;
        if (showingOriginal && originalState != null) {
            Glide.with(ActivityRemover.this)
                .load(originalState)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                        // The flag is checked again because the finger may have been lifted before
                        // the load finished.
                        if (resource instanceof BitmapDrawable && ActivityRemover.this.showingOriginal) {
                            maskView.loadBitmap(((BitmapDrawable) resource).getBitmap(), false);
                            maskView.invalidate();
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        super.onLoadCleared(placeholder);
                        // After Glide clears a load, the resource's bitmap may be recycled, so the
                        // view stops holding it.
                        maskView.setBitmapSilently(null, false);
                    }
                });
        } else {
            if (BitmapUtils.isUsable(currentBitmap)) {
                maskView.loadBitmap(currentBitmap, false);
                maskView.invalidate();
            }
        }
    }

    /**
     * Any one of these conditions blocks strokes, confirm and cancel, so a second task cannot
     * start while one runs or after the screen is closing.
     */
    private boolean isBusy() {
        return isFinishing()
            || progressDialog10 != null
            || processing
            || finishRequested;
    }

    private void cancelAndFinish() {
        if (isBusy()) {
            return;
        }
        if (!finishRequested) {
            finishRequested = true;
            finish();
        }
    }

    private void showHelpTips() {
        TipsLauncher.openTipsActivity(this, 1511, R.string.edit_beauty_tips_title);
    }

    private void confirmEdit() {
        if (isBusy()) {
            return;
        }

        // The commit happens only when the procedure has a valid process from the original. The
        // finally block always dismisses the dialog. The screen finishes after a commit or when
        // there was nothing to commit, and stays open if the commit fails.
        progressDialog10 = new MtprogressDialog(this, false) {
            @Override
            public void runTask() {
                // If a commit is already under way, a second run returns at once without
                // committing again.
                if (processing) {
                    return;
                }
                // Records the processed size before the commit, and the finally block records the
                // action, so the action is logged even if the commit throws.
                ImageProcessMonitor.Companion.getInstance().recordProcessedSize("\u6d88\u9664\u7b14", processProcedure);
                try {
                    if (processProcedure != null && processProcedure.hasValidProcessFromOriginal()) {
                        processing = true;
                        commitResult(null);
                    }
                    ActivityRemover.this.finish();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ImageProcessMonitor.Companion.getInstance().recordAction("\u6d88\u9664\u7b14", null, null, processProcedure);
                    dismissDialog();
                    progressDialog10 = null;
                    processing = false;
                }
            }
        };
        progressDialog10.show();
    }

    /**
     * Undo acts only when the procedure actually reverts a step. The restored output is looked up
     * in TempBitmapStore by the NativeBitmap's hash code, and the native bitmap's own image is
     * used when no valid stored bitmap is found.
     */
    private void undo() {
        if (processProcedure != null && processProcedure.undo()) {
            NativeBitmap mOutputBitmap = processProcedure.mProcessPipeline.processed();
            if (com.renvozo.image_process.BitmapUtil.isBitmapValid(mOutputBitmap)) {
                currentBitmap = TempBitmapStore.getInstance().takeBitmap(mOutputBitmap.hashCode());
                if (!BitmapUtil.isValid(currentBitmap)) {
                    currentBitmap = mOutputBitmap.getImage();
                }
                Message message = Message.obtain();
                message.what = 1;
                handler.sendMessage(message);
            }
        }
    }

    private void initViews() {
        TextView tvTab = findViewById(R.id.tv_tab);
        tvTab.setText(R.string.meitu_velnedor__mainmenu_remover);

        TextView brushSizeTxtView = findViewById(R.id.txt_name);
        brushSizeTxtView.setText(R.string.brush);
        int space = getResources().getDimensionPixelSize(R.dimen.meitu_eraser__txt_brush_size_padding_left);
        brushSizeTxtView.setPadding(space, 0, 0, 0);
        brushSizeTxtView.setGravity(Gravity.CENTER);

        maskView = findViewById(R.id.img_photo);
        maskView.setMaskBgColor(Color.BLACK);
        maskView.setMaskPathColor(Color.WHITE);
        maskView.setOnRemoveBlackEyesListener(this);

        eraseTouchView = findViewById(R.id.pic_contrast);

        ChooseThumbView mPenSizeView = findViewById(R.id.sb_penSize);
        // Position 2 maps to 2 / 4 = 0.5 in PenSizeListener, which matches the setBrushSize(0.5F)
        // call below.
        mPenSizeView.setPosition(2);
        mPenSizeView.setOnCheckedPositionListener(new PenSizeListener());
        setBrushSize(0.5F);

        undoButton = findViewById(R.id.btn_undo);
        undoButton.setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_help).setOnClickListener(this);
        findViewById(R.id.pic_contrast).setOnTouchListener(new TouchPreviewListener());

        // BitmapCache is the first source of the image; when it holds no valid bitmap,
        // currentBitmap stays null here and setProcessedImage loads the image later.
        if (BitmapUtil.isValid(BitmapCache.getImage())) {
            currentBitmap = BitmapCache.getImage();
        }
        if (BitmapUtils.isUsable(currentBitmap)) {
            maskView.loadBitmap(currentBitmap, true);
            // The fit matrix needs the view's measured size, so it is computed on the first global
            // layout; the listener removes itself first, so this runs only once.
            maskView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        maskView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        Matrix matrix = ImageMatrixHelper.getInstance()
                                .computeFitMatrix(
                                        maskView.getWidth(),
                                        maskView.getHeight(),
                                        currentBitmap.getWidth(),
                                        currentBitmap.getHeight());
                        if (matrix != null) {
                            float[] v = new float[9];
                            float fitScale = maskView.getFitScale();
                            // A zero fit scale would make the ratio below divide by zero, so in
                            // that case the matrix is not applied.
                            if (fitScale == 0F) {
                                return;
                            }
                            matrix.getValues(v);
                            maskView.setBitmapMatrix(matrix);
                            // Reports the zoom relative to the fit: for example, a matrix x scale
                            // of 1.5 with a fit scale of 0.75 gives 2.0.
                            maskView.onScaleUpdated(v[Matrix.MSCALE_X] / fitScale);
                        }
                    }
                });
            bitmapReady = true;
        }
        updateUndoButtons();
    }

    /**
     * Does the same fitting as the layout listener in initViews. It reads currentBitmap without a
     * check and is only posted after setProcessedImage has assigned that field.
     */
    private void fitBitmapToView() {
        if (maskView == null) {
            return;
        }
        maskView.onSizeChanged(maskView.getWidth(), maskView.getHeight(), 0, 0);
        Matrix matrix = ImageMatrixHelper.getInstance().computeFitMatrix(
                maskView.getWidth(),
                maskView.getHeight(),
                currentBitmap.getWidth(),
                currentBitmap.getHeight());
        if (matrix != null) {
            float[] v = new float[9];
            matrix.getValues(v);
            float fitScale = maskView.getFitScale();
            if (fitScale == 0F) {
                return;
            }
            maskView.setBitmapMatrix(matrix);
            maskView.onScaleUpdated(v[Matrix.MSCALE_X] / fitScale);
        }
        maskView.invalidate();
    }

    private void reportConfirmStat() {
        // Runs before confirmEdit, so canUndo still reflects the strokes applied in this session.
        if (processProcedure.canUndo()) {
            // Report that the user saved after making edits
            new ReplaceStatItem("02013", "ok").report();
        }
    }

    /**
     * Confirm and cancel send their analytics events first, and both actions are then ignored
     * while isBusy is true.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            EventReporter.onEvent("mh_eraserbrushyes");
            reportConfirmStat();
            confirmEdit();
        } else if (id == R.id.btn_cancel) {
            EventReporter.onEvent("mh_eraserbrushno");
            cancelAndFinish();
        } else if (id == R.id.btn_help) {
            showHelpTips();
        } else if (id == R.id.btn_undo) {
            undo();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled like the cancel button and consumed by returning true, so the default
        // back handling does not run as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            EventReporter.onEvent("mh_eraserbrushno");
            cancelAndFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Loads the image only when initViews found no cached bitmap: the procedure's processed image
     * becomes currentBitmap, and fitting is posted to the view's queue.
     */
    @Override
    protected void setProcessedImage(@Nullable Bitmap bitmap) {
        super.setProcessedImage(bitmap);
        if (!bitmapReady && processProcedure != null && com.renvozo.image_process.BitmapUtil.isBitmapValid(processProcedure.getProcessedImage())) {
            currentBitmap = processProcedure.getProcessedImage().getImage();
            maskView.loadBitmap(currentBitmap, true);
            maskView.post(this::fitBitmapToView);
        }
    }

    /**
     * Undo is enabled only when the procedure can undo, and the compare view is enabled in that
     * case too. Otherwise the compare view is enabled only if the procedure cannot undo to the
     * original, and with no procedure both are disabled.
     */
    private void updateUndoButtons() {
        if (processProcedure != null && processProcedure.canUndo()) {
            eraseTouchView.setEnabled(true);
            undoButton.setEnabled(true);
        } else {
            eraseTouchView.setEnabled(processProcedure != null && !processProcedure.canUndoToOriginal());
            undoButton.setEnabled(false);
        }
    }

    /**
     * Mask listener callback registered in initViews, given the drawn mask bitmap. Only a
     * successful appendProcess replaces currentBitmap. The mask canvas is cleared afterwards
     * unless an exception is thrown before that point.
     */
    @Override
    public void onMaskUpdated(final Bitmap bitmap) {
        if (isBusy()) {
            return;
        }
        EventReporter.onEvent("mh_eraserbrushtry");

        progressDialog10 = new MtprogressDialog(this, false) {
            @Override
            public void runTask() {
                try {
                    if (processProcedure != null) {
                        if (processProcedure.appendProcess(maskProcessor.setBitmap(bitmap))) {
                            currentBitmap = processProcedure.mProcessPipeline.processed().getImage();
                        }
                    }
                    maskView.clearMaskCanvas();
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    // The refresh message is sent in finally, so even after a failure the view and
                    // the button states are reloaded from whatever the procedure holds.
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                    dismissDialog();
                    progressDialog10 = null;
                }
            }
        };
        progressDialog10.show();
    }


    /**
     * Maps progress linearly from 10 dp at 0 to 35 dp at 1, then to pixels: for example, 0.5 gives
     * 22.5 dp, which at density 2 is 45 px after truncation to int.
     */
    private void setBrushSize(float progress) {
        float penSize = progress * 25 + 10;
        penSize = penSize * ScreenConfig.density;
        maskView.penSize = (int) penSize;
        maskView.invalidate();
    }

    /**
     * Shows the centre circle while the size thumb is moved or selected, and hides it 100 ms after
     * scrolling stops.
     */
    private class PenSizeListener implements ChooseThumbView.PositionChangeListener {

        @Override
        public void onPositionSelected(int pos) {
            if (maskView == null) {
                return;
            }
            maskView.showCenterCircle = true;
            // Positions are divided by four, so position 4 gives progress 1.0, the largest brush.
            setBrushSize(pos / 4.0f);
        }

        @Override
        public void onPositionScrolled(float scrolledPercent) {
            if (maskView == null) {
                return;
            }
            maskView.showCenterCircle = true;
            setBrushSize(scrolledPercent);
        }

        @Override
        public void onStop() {
            if (maskView == null) {
                return;
            }
            maskView.postDelayed(this::resetPreview, 100);
        }

        private void resetPreview() {
            // The view may have been released in onDestroy before the delayed call runs.
            if (maskView != null) {
                maskView.showCenterCircle = false;
                maskView.invalidate();
            }
        }
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (firstFocus && hasFocus) {
            firstFocus = false;
            showCenterToast(getResources().getString(R.string.meitu_eraser__remover_function_tips));
        }
    }

    @Override
    public ImageProcessProcedure createProcedure() {
        // Builds the procedure, and from its pipeline builds the original-state descriptor used
        // for compare previews; the random UUID gives each created procedure a distinct state id.
        ImageProcessProcedure procedure = new ImageProcessProcedure("\u7f8e\u5316-\u6d88\u9664\u7b14", FileConstants.PROCESS_TEMP_DIR, 133, 10, false);
        originalState = new ProcessorState(procedure.mProcessPipeline, ImageState.ORIGINAL, UUID.randomUUID().toString());
        return procedure;
    }
}
