/*
 * Lets the user paint over wrinkles on a photo and shows the retouched result after each stroke.
 * onCreate sets up the views, the listeners and the starting image, which comes from BitmapCache
 * or later from setProcessedImage. Each stroke mask arrives in onMaskUpdated and is added to the
 * ImageProcessProcedure inside a progress-dialog task. The task then posts message 1 to
 * RefreshHandler, which reloads the shared bitmap field and refreshes the undo and contrast
 * buttons. The contrast button shows the original image while held, undo steps the procedure back,
 * OK commits the result and closes, and cancel or back closes. The progressDialog6, processing and
 * finishing fields, read through isBusy, keep these actions from overlapping.
 */
package com.renvozo.meitupic.modularbeautify;

import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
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
import com.renvozo.event.TimeEvent;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.PipelineCallback;
import com.renvozo.image_process.TempBitmapStore;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.util.BitmapRecycler;
import com.renvozo.util.ButtonLayoutHelper;
import com.renvozo.util.ImageMatrixHelper;
import com.renvozo.view.ChooseThumbView;
import com.renvozo.view.DrawMaskView;
import com.mt.mtxx.mtxx.beauty.BeautyModularAdHelper;

import constants.FileConstants;
import org.greenrobot.eventbus.EventBus;
import screen.ScreenConfig;
import app.ui.handler.WeakActivityHandler;
import processor.ProcessorState;
import app.stats.ReplaceStatItem;
import app.launch.TipsLauncher;
import ui.BitmapUtils;

import java.util.UUID;

/**
 * 去皱纹
 */
public class RemoveWrinkleActivity extends MTImageProcessActivity implements
        View.OnClickListener, DrawMaskView.MaskListener {
    private TextView nameText;

    private DrawMaskView maskView;

    private ChooseThumbView penSizeView;

    /**
     * Non-null while a processing task is pending; isBusy treats that as busy, and both runTask
     * bodies set it back to null in their finally blocks.
     */
    private MtprogressDialog progressDialog6;

    /**
     * The edited image shown when the original is not being shown; replaced after each stroke, on
     * undo and in setProcessedImage, and recycled in onDestroy.
     */
    private Bitmap bitmap;

    private View undoButton;
    private ViewGroup manualLayout;
    private View contrastButton;

    /**
     * Read again inside the Glide callback, so an original image that finishes loading after the
     * finger is lifted is not shown.
     */
    private boolean showingOriginal = false;

    private boolean processing = false;

    private boolean finishing = false;

    private boolean toastShown = false;
    /**
     * When true, setProcessedImage keeps the cached image instead of replacing it with the
     * procedure's image.
     */
    private boolean fromCache = false;

    private ZoomHandler zoomHandler = new ZoomHandler(this);

    /**
     * Returning true consumes every touch on manualLayout, so the layout itself takes its touches.
     */
    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener blockTouchListener = (v, event) -> true;

    /**
     * RefreshHandler only acts on what 0 and 1; what 1 is sent after each stroke and after a
     * successful undo.
     */
    private Handler handler = new RefreshHandler(this);

    /**
     * One instance is reused for every stroke; setBitmap swaps in the new mask before each
     * appendProcess call.
     */
    private WrinkleProcessor wrinkleProcessor = new WrinkleProcessor();
    /**
     * Built in createProcedure; while it is null, showOriginal(true) falls through to showing the
     * current bitmap.
     */
    private ProcessorState originalImageState;

    private BeautyModularAdHelper adHelper;


    /**
     * Pen diameter in dp is 10 + 16 * ratio, converted to pixels by the screen density; for
     * example, ratio 0.5 gives 18 dp, which is 54 px at density 3 after truncation.
     */
    private void setBrushSize(float ratio) {
        float r = ratio * 16 + 10;
        float penSize = r * ScreenConfig.density;
        maskView.penSize = (int) penSize;
        maskView.invalidate();
    }

    /**
     * The original image is loaded asynchronously by Glide with no disk cache; releasing the
     * button, or a missing original state, reloads the edited bitmap straight away.
     */
    private void showOriginal(boolean showOriginal) {
        showingOriginal = showOriginal;
        if (showOriginal && originalImageState != null) {
            Glide.with(this).load(originalImageState)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                            // Checked again because the user may have released the button before
                            // the load finished.
                            if (resource instanceof BitmapDrawable && showingOriginal){
                                maskView.loadBitmap(((BitmapDrawable) resource).getBitmap(), false);
                                maskView.invalidate();
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            super.onLoadCleared(placeholder);
                            // Clears the view's bitmap when Glide releases the drawable, so the
                            // view does not keep drawing a resource Glide has let go.
                            maskView.setBitmapSilently(null, false);
                        }
                    });
        } else if (BitmapUtils.isAvailable(bitmap)) {
            maskView.loadBitmap(bitmap, false);
            maskView.invalidate();
        }
    }


    public void onProcessedReady() {
    }

    /**
     * Prefers the image in BitmapCache. Fitting waits for the first layout, because the view's
     * width and height are zero before then.
     */
    private void initData() {
        if (BitmapCache.getImage() != null) {
            bitmap = BitmapCache.getImage();
            fromCache = true;
        }

        if (BitmapUtils.isAvailable(bitmap)) {
            maskView.loadBitmap(bitmap, true);
            maskView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removed at once, so the fit runs only for the first layout pass.
                            maskView.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);

                            Matrix matrix = ImageMatrixHelper.getInstance()
                                    .computeFitMatrix(maskView.getWidth(), maskView.getHeight(), bitmap.getWidth(), bitmap.getHeight());

                            if (matrix != null) {
                                float[] values = new float[9];
                                float originScale = maskView.getFitScale();
                                // A zero fit scale would make the division below meaningless, so
                                // the view keeps its current matrix.
                                if (originScale == 0) {
                                    return;
                                }

                                matrix.getValues(values);
                                maskView.setBitmapMatrix(matrix);

                                // Passes the fit matrix's scale relative to the view's own fit
                                // scale; for example, 0.5 / 0.5 gives 1.
                                maskView.onScaleUpdated(values[Matrix.MSCALE_X] / originScale);
                            }
                        }
                    });
        }

        nameText.setText(getResources().getString(R.string.meitu_firm__remove_wrinkle_pen));
        // 0.5 matches the default slider position 2, which onPositionSelected turns into 2 / 4 =
        // 0.5.
        setBrushSize(0.5f);

        updateUndoState();
    }

    private void initView() {
        Message msg = handler.obtainMessage(2);
        handler.sendMessage(msg);
    }

    /**
     * Any one of the four conditions blocks cancel, apply and stroke processing.
     */
    private boolean isBusy() {
        return isFinishing() || progressDialog6 != null || processing || finishing;
    }

    private void cancelEdit() {
        if (isBusy()) {
            return;
        }

        if (!finishing) {
            finishing = true;
            finish();
        }
    }

    private void showHelp() {
        TipsLauncher.openTipsActivity(this, 1608, 7);
    }

    /**
     * Commits only when the procedure has valid processing from the original. The finally block
     * always dismisses the dialog and finishes, so pressing OK with no strokes still closes the
     * screen.
     */
    private void applyEdit() {
        if (isBusy()) {
            return;
        }
        progressDialog6 = new MtprogressDialog(RemoveWrinkleActivity.this,
                false) {

            @Override
            public void runTask() {
                if (!processing) {
                    // Recorded before the commit; recordAction in the finally block runs even when
                    // no commit happened or the commit threw.
                    ImageProcessMonitor.Companion.getInstance().recordProcessedSize("祛皱", processProcedure);
                    try {
                        if (processProcedure != null && processProcedure.hasValidProcessFromOriginal()) {
                            processing = true;
                            processProcedure.appendImageProcessedState(512);
                            commitResult(null);

                            new ReplaceStatItem("03023", "ok").report();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        ImageProcessMonitor.Companion.getInstance().recordAction("祛皱", null, null, processProcedure);
                        progressDialog6.dismissDialog();
                        progressDialog6 = null;
                        EventReporter.onEvent("mr_antiwrinkleyes");

                        finish();
                        // Cleared only after finish, so isBusy stays true for the whole commit.
                        processing = false;
                    }
                }
            }
        };
        progressDialog6.show();
    }

    /**
     * Does nothing unless the procedure actually undid a step. A bitmap cached in TempBitmapStore
     * under the result's hashCode is preferred over result.getImage(), and message 1 then
     * refreshes the view and the buttons.
     */
    private void undo() {
        if (processProcedure != null && processProcedure.undo()) {
            NativeBitmap result = processProcedure.mProcessPipeline.processed();

            if (BitmapUtil.isBitmapValid(result)) {
                // 使用缓存图片，若图片不存在，则使用其API拿到的image
                Bitmap lastBmp = TempBitmapStore.getInstance().takeBitmap(result.hashCode());
                if (BitmapUtils.isAvailable(lastBmp)) {
                    bitmap = lastBmp;
                } else {
                    bitmap = result.getImage();
                }

                Message msg = Message.obtain();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * A selected position is divided by 4 to give the ratio, while a scroll value is used as the
     * ratio directly; both turn on the centre circle that previews the pen size.
     */
    private class PenSizeListener implements ChooseThumbView.PositionChangeListener {
        @Override
        public void onPositionSelected(int pos) {
            if (maskView != null) {
                maskView.showCenterCircle = true;
                setBrushSize(pos / 4.f);
            }
        }

        @Override
        public void onPositionScrolled(float pos) {
            if (maskView != null) {
                maskView.showCenterCircle = true;
                setBrushSize(pos);
            }
        }

        @Override
        public void onStop() {
            if (maskView != null) {
                // Hides the size preview 100 ms after the slider stops, so the final size stays
                // visible briefly.
                maskView.postDelayed(this::hidePreview, 100);
            }
        }

        private void hidePreview() {
            if (maskView != null) {
                maskView.showCenterCircle = false;
                maskView.invalidate();
            }
        }
    }

    private class ContrastTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns false so the contrast button still gets the rest of the gesture. Only
            // ACTION_DOWN, ACTION_UP and ACTION_CANCEL switch the image.
            v.performClick();

            // Nothing is switched until the procedure exists.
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
     * Looks up the views and shows the hint toast once, guarded by toastShown.
     */
    private void initViews() {
        nameText = findViewById(R.id.txt_name);

        maskView = findViewById(R.id.img_photo);
        // Any zoom or scale change of the image hides the ad through hidePreviewHelper.
        maskView.setScaleCallback(() -> hidePreviewHelper());

        penSizeView = findViewById(R.id.sb_penSize);
        penSizeView.setPosition(2);

        undoButton = findViewById(R.id.btn_undo);
        manualLayout = findViewById(R.id.layout_manual);
        contrastButton = findViewById(R.id.pic_contrast);

        if (!toastShown) {
            showCenterToast(getString(R.string.meitu_firm__can_be_remove_wrinkle));
            toastShown = true;
        }

        ((TextView) findViewById(R.id.tv_tab)).setText(getString(R.string.meitu_beauty__main_remove_wrinkle));
    }

    private void hidePreviewHelper() {
        if (adHelper != null) {
            adHelper.hideAd();
        }
    }

    /**
     * initViews must run before initData and bindListeners, because both use the views it looks
     * up. adHelper is attached last, which is why hidePreviewHelper checks it for null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.meitu_firm__activity_remove_wrinkle);
        ButtonLayoutHelper.applyFullLayout(getWindow().getDecorView());
        initViews();
        initData();
        bindListeners();
        initView();

        adHelper = BeautyModularAdHelper.attach(this);
    }

    /**
     * Reports the view's current size to onSizeChanged first, then fits the newly loaded bitmap
     * with the same scale handling that initData uses.
     */
    private void fitImageToView() {
        maskView.onSizeChanged(maskView.getWidth(), maskView.getHeight(), 0, 0);
        Matrix fitScreenMatrix = ImageMatrixHelper.getInstance().computeFitMatrix(
                maskView.getWidth(), maskView.getHeight(), bitmap.getWidth(), bitmap.getHeight());
        if (fitScreenMatrix != null) {
            float[] values = new float[9];
            fitScreenMatrix.getValues(values);
            float originScale = maskView.getFitScale();
            if (originScale == 0) {
                return;
            }

            maskView.setBitmapMatrix(fitScreenMatrix);
            maskView.onScaleUpdated(values[Matrix.MSCALE_X] / originScale);
        }

        // Invalidated even when no fit matrix was produced, so the new bitmap is still redrawn.
        maskView.invalidate();
    }

    private void bindListeners() {
        undoButton.setOnClickListener(RemoveWrinkleActivity.this);
        findViewById(R.id.btn_ok).setOnClickListener(RemoveWrinkleActivity.this);
        findViewById(R.id.btn_cancel).setOnClickListener(RemoveWrinkleActivity.this);
        findViewById(R.id.btn_help).setOnClickListener(RemoveWrinkleActivity.this);

        maskView.setOnRemoveBlackEyesListener(this);
        findViewById(R.id.pic_contrast).setOnTouchListener(
                new ContrastTouchListener());

        penSizeView.setOnCheckedPositionListener(new PenSizeListener());

        manualLayout.setOnTouchListener(blockTouchListener);
    }

    /**
     * Undo is enabled only while the procedure can undo. Contrast is enabled when undo is
     * possible, or otherwise when the procedure exists but cannot undo to the original.
     */
    private void updateUndoState() {
        if (processProcedure != null && processProcedure.canUndo()) {
            contrastButton.setEnabled(true);
            undoButton.setEnabled(true);
        } else {
            contrastButton.setEnabled(processProcedure != null && !processProcedure.canUndoToOriginal());
            undoButton.setEnabled(false);
        }
    }

    @Override
    protected void setProcessedImage(Bitmap bitmap) {
        super.setProcessedImage(bitmap);

        onProcessedReady();

        if (fromCache) {
            return;
        }

        if (processProcedure != null
                && BitmapUtil.isBitmapValid(processProcedure.getProcessedImage())) {
            this.bitmap = processProcedure.getProcessedImage().getImage();
            maskView.loadBitmap(this.bitmap, true);
            maskView.post(this::fitImageToView);
        }
    }

    /**
     * Runs after each finished stroke with its mask. When appendProcess returns true, the
     * pipeline's processed image becomes the displayed bitmap. The finally block always sends
     * message 1 and clears progressDialog6, so the view and buttons refresh and the next stroke is
     * accepted even after a failure.
     */
    @Override
    public void onMaskUpdated(final Bitmap maskBitmap) {
        if (isBusy()) {
            return;
        }
        progressDialog6 = new MtprogressDialog(RemoveWrinkleActivity.this,
                false) {
            @Override
            public void runTask() {
                try {
                    if (processProcedure != null && processProcedure
                            .appendProcess(wrinkleProcessor.setBitmap(maskBitmap))) {
                        bitmap = processProcedure.mProcessPipeline.processed().getImage();
                    }
                    // Cleared after every stroke, so the next mask holds only that stroke.
                    maskView.clearMaskCanvas();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                    dismissDialog();
                    progressDialog6 = null;
                }
            }
        };
        progressDialog6.show();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_ok) {
            applyEdit();
            // A TimeEvent with id 207 is posted on the EventBus after applyEdit is called.
            EventBus.getDefault().post(new TimeEvent(207L));
        } else if (i == R.id.btn_cancel) {
            cancelEdit();
            EventReporter.onEvent("mr_antiwrinkleno");
        } else if (i == R.id.btn_help) {
            showHelp();
        } else if (i == R.id.btn_undo) {
            undo();
        }
    }

    /**
     * Nulling maskView makes both handlers ignore any messages that arrive after destruction. The
     * procedure is told whether the activity is finishing, and the shared cache and temp store are
     * cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        maskView.loadBitmap(null, false);
        maskView = null;
        BitmapCache.setImage(null);
        BitmapRecycler.recycle(bitmap);

        if (processProcedure != null) {
            processProcedure.destroy(isFinishing());
        }

        if (progressDialog6 != null) {
            progressDialog6.dismissDialog();
            progressDialog6 = null;
        }

        TempBitmapStore.getInstance().clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves exactly like the cancel button and is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelEdit();
            EventReporter.onEvent("mr_antiwrinkleno");
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the current view matrix in the shared ImageMatrixHelper when the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Matrix matrix = maskView.getBitmapMatrix();
        if (matrix != null) {
            ImageMatrixHelper.getInstance().setMatrix(matrix);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag set by cancelEdit, so cancel and the other busy-checked actions work
        // again after the screen resumes.
        finishing = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the procedure add its own state to the saved bundle.
        if (processProcedure != null) {
            processProcedure.saveInstanceState(outState);
        }
    }

    /**
     * Holds the activity through WeakActivityHandler and returns early once onDestroy has nulled
     * maskView. Message 0 only reloads and redraws, while message 1 also refreshes the undo and
     * contrast buttons.
     */
    private static class RefreshHandler extends WeakActivityHandler<RemoveWrinkleActivity> {

        RefreshHandler(RemoveWrinkleActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(RemoveWrinkleActivity activity, Message msg) {
            if (activity.maskView == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    activity.maskView.loadBitmap(activity.bitmap, false);
                    activity.maskView.invalidate();
                    break;
                case 1:
                    activity.maskView.loadBitmap(activity.bitmap, false);
                    activity.maskView.invalidate();
                    activity.updateUndoState();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Callback given to appendProcess. configure adds the wrinkle-removal step with the stored
     * mask and the value 50, and does nothing when the mask bitmap is unusable.
     */
    private class WrinkleProcessor implements PipelineCallback {
        Bitmap bitmap = null;

        @Override
        public void configure(ImageProcessPipeline pipeline) {
            if (pipeline != null && BitmapUtils.isAvailable(bitmap)) {
                pipeline.pipeline_removeWrinkle(bitmap, 50);
            }
        }

        WrinkleProcessor setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }
    }

    @Override
    public ImageProcessProcedure createProcedure() {
        String originPath = FileConstants.imagePath;
        // The type bits gain 2048 for a GIF source, so a GIF gives 2048 | 0x85 = 2181 and any
        // other source gives 133.
        final int imagetype = FileConstants.isGif(originPath) ? 2048 : 0;

        ImageProcessProcedure procedure = new ImageProcessProcedure("美容-祛皱",
                originPath, imagetype | 0x85,
                5, true);

        // The original-image state is tied to this procedure's pipeline and gets a fresh random id
        // each time a procedure is created.
        originalImageState = new ProcessorState(procedure.mProcessPipeline, ImageState.ORIGINAL, UUID.randomUUID().toString());
        return procedure;

    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    /**
     * Message 10 turns zoom off and message 11 turns it on, each only while maskView still exists.
     */
    private static class ZoomHandler extends WeakActivityHandler<RemoveWrinkleActivity> {

        public ZoomHandler(RemoveWrinkleActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(RemoveWrinkleActivity activity, Message msg) {
            switch (msg.what) {
                case 10:
                    if (activity.maskView != null) {
                        activity.maskView.setZoomEnable(false);
                    }
                    break;
                case 11:
                    if (activity.maskView != null) {
                        activity.maskView.setZoomEnable(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
