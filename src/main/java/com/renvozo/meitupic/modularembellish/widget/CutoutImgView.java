/*
 * Provides a zoomable view for painting, erasing and auto-segmenting a cutout mask over a source
 * image, and for exporting the result. Touches are mapped through the inverse of the display
 * matrix into bitmap pixels, drawn as paths into workBitmap (the full-size mask), and mirrored
 * into maskBitmap, an overlay that refreshMaskBitmap rebuilds from workBitmap. Each finished
 * stroke is committed on a background thread: its before and after mask states are saved as PNGs
 * in a ring of eleven cache files, and it is recorded as a step on the UI thread, which undo and
 * redo replay by reloading those files. setSourceBitmap must run before loadMaskBitmap, which
 * creates the overlay canvas that drawing and refreshing need. exportMaskFiles finally cuts the
 * source by the mask, crops it and writes the sticker, mask and source preview files.
 */
package com.renvozo.meitupic.modularembellish.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.MainThread;
import androidx.core.content.ContextCompat;

import app.async.BackgroundExecutor;
import ui.BitmapUtils;
import com.renvozo.core.processor.FilterProcessor;
import com.renvozo.core.processor.ImageSegment;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.widget.DragImageView;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.framework.pushagent.helper.CustomizedStickerHelper;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.pug.core.PugLog;
import com.renvozo.view.CutoutView;
import com.renvozo.view.MultiFaceBaseView;
import display.DensityUtils;
import app.file.FileUtils;
import storage.StorageUtil;

import java.io.File;
import java.util.ArrayList;

public class CutoutImgView extends MultiFaceBaseView {

    private static final String TAG = "CutoutImgView";
    /**
     * Directory for the ring of per-step mask snapshots named 0.png to 10.png; clearCacheDir
     * strips the trailing slash again.
     */
    public static final String CACHE_DIR = StorageUtil.getCacheDirectory(BaseApplication.getApplication()) + "/cutoutmasks/";
    /**
     * SRC replaces destination pixels including alpha, so a path drawn with a transparent colour
     * clears mask pixels instead of leaving them untouched.
     */
    private static final Xfermode SRC_XFERMODE = new PorterDuffXfermode(PorterDuff.Mode.SRC);
    /**
     * SRC_IN keeps the source only where the destination already has alpha; it clips the source
     * image, or a tint, to the mask.
     */
    private static final Xfermode SRC_IN_XFERMODE = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    private boolean isDragging;
    /**
     * Absolute paths written by exportMaskFiles, in the order sticker, black-and-white mask, raw
     * source crop.
     */
    public String[] resultPaths;
    /**
     * Scratch result of hasPendingSteps: the number of steps not marked committed.
     */
    int pendingCount;
    /**
     * When set, hasPendingSteps lets one uncommitted step pass, the seed step added by
     * loadMaskBitmap.
     */
    boolean includeMaskBitmapIn;
    private Bitmap sourceBitmap;
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Zoom factor accumulated from pinch gestures relative to the fitted layout; initBitmapLayout
     * sets it to 1.
     */
    private float viewScale;
    /**
     * Bitmap pixels per view pixel when the image is fitted, from computeFitScale.
     */
    private float bitmapScale;
    /**
     * Bitmap bounds in bitmap coordinates; onDraw maps them through baseMatrix to place the mosaic
     * backdrop.
     */
    private RectF bitmapRect;
    /**
     * Display overlay drawn through maskCanvas; each loadMaskBitmap call replaces it.
     */
    public Bitmap maskBitmap;
    private Canvas maskCanvas;
    /**
     * 返回操作图像的真实大小的bitmap
     */
    private Bitmap workBitmap;
    /**
     * Canvas on workBitmap; it is recreated whenever workBitmap is swapped for a decoded file.
     */
    private Canvas workCanvas;
    /**
     * Stays false until initBitmapLayout runs with a non-zero view size, so layout is retried on
     * later touches and size changes.
     */
    private boolean sizeInitialized = false;
    /**
     * Pen diameter in view pixels; setPenSize converts it into a stroke width in bitmap pixels.
     */
    private int penSize = 15;
    private CutoutCallback cutoutCallback;
    /**
     * Last touch position in bitmap coordinates, used as the control point of the next smoothing
     * curve.
     */
    private float lastX;
    private float lastY;
    // 抠图通知监听器
    private StepListener stepListener;
    /**
     * Checked on ACTION_UP; while true, a finished stroke is not sent for commit.
     */
    private volatile boolean processing = false;

    private boolean hasBrushed;
    private boolean hasErased;

    /**
     * While true, onDraw draws neither the overlay nor the cursor.
     */
    private volatile boolean generatingMode = false;

    // 原始mask的颜色
    private int maskBgColor = 0xff000000;
    // 修改mask的颜色
    private int maskPathColor = 0xffffffff;

    private Point centerPoint = new Point(0, 0);

    private final RectF maskRect = new RectF();
    private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private boolean maskVisible = false;

    /**
     * Optional bitmap that drawFrame merges into the cutout preview through extraMaskMatrix.
     */
    private Bitmap extraMask = null;
    /**
     * True when this view owns extraMask and may recycle it once it is cleared.
     */
    private boolean extraMaskOwned = false;
    private Matrix extraMaskMatrix = null;
    /**
     * Selects what a committed stroke does: BRUSH paints the mask, the other modes erase it.
     */
    private DRAWING_MODE drawingMode = DRAWING_MODE.BRUSH;

    /**
     * Full-size bitmap that imageSegment writes auto-segmentation results into; after each auto
     * stroke it is drawn onto the work mask.
     */
    private Bitmap processMaskBitmap;
    /**
     * Mask passed to loadMaskBitmap with a non-empty rect; it seeds workBitmap and the first undo
     * step.
     */
    private Bitmap originMaskBitmap;

    /**
     * Inverse of baseMatrix, refreshed on each ACTION_DOWN, mapping touch points into bitmap
     * pixels.
     */
    private Matrix inverseMatrix = new Matrix();

    /**
     * Slot of the most recent cache file, cycling 0 to 10; a single step can use two slots when no
     * earlier saved path exists.
     */
    private int fileIndex = 0;

    private boolean showCursor = false;
    private CursorPaints cursorPaints = new CursorPaints();

    /**
     * Undo history, oldest first; recordStep trims it to ten entries. redoSteps holds undone
     * steps, most recently undone first.
     */
    private ArrayList<MaskStep> undoSteps = new ArrayList<MaskStep>();
    private ArrayList<MaskStep> redoSteps = new ArrayList<MaskStep>();
    private boolean autoMode;
    private ImageSegment imageSegment;
    /**
     * maskPath is drawn into the mask on commit; historyPath holds the same curve and is drawn
     * only as the on-screen trail.
     */
    private Path maskPath;
    private Path historyPath;
    private Paint maskPaint;
    private Paint movingPaint;
    private boolean showPath;
    private Drawable mosaicDrawable;
    private WaitingDialog waitingDialog;

    public CutoutImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout preview has no application cache or resources, so initialisation stops here.
        if (isInEditMode()) {
            return;
        }
        sizeInitialized = false;

        maskPath = new Path();
        historyPath = new Path();

        // Touch input goes through TouchHandler, which turns gestures into strokes and pinch zoom.
        setOnTouchListener(new TouchHandler(this));
        setFocusable(true);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setDither(false);// 防抖动
        maskPaint.setColor(maskPathColor);
        maskPaint.setStyle(Paint.Style.STROKE);
        maskPaint.setStrokeJoin(Paint.Join.ROUND);
        maskPaint.setStrokeCap(Paint.Cap.ROUND);
        // The initial width is the raw pen size; setPenSize later rescales it into bitmap pixels.
        maskPaint.setStrokeWidth(penSize);
        // With SRC, the transparent eraser colour writes alpha zero, clearing the mask wherever
        // the path runs.
        maskPaint.setXfermode(SRC_XFERMODE);

        // Paint for the live trail shown while a brush stroke is in progress.
        movingPaint = new Paint();
        movingPaint.setAntiAlias(true);
        movingPaint.setDither(false);// 防抖动
        movingPaint.setColor(ContextCompat.getColor(context, R.color.cutout_view_moving_color));
        movingPaint.setStyle(Paint.Style.STROKE);
        movingPaint.setStrokeJoin(Paint.Join.ROUND);
        movingPaint.setStrokeCap(Paint.Cap.ROUND);
        movingPaint.setStrokeWidth(penSize);

        mosaicDrawable = context.getResources().getDrawable(com.renvozo.framework.R.drawable.meitu_stickers__mosaic_tiles);

        // The cache directory is created up front because step commits write into it from
        // background threads.
        File cacheDir = new File(CACHE_DIR);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // Waiting dialog shown while undo and redo load files; the back key cancels it, outside
        // touches do not.
        waitingDialog = new WaitingDialog(context);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.setCancelable(true);
        waitingDialog.setOnCancelListener(dialog -> CutoutImgView.onCancelDialog(dialog));
        waitingDialog.setOnKeyListener((dialog, keyCode, event)
                -> CutoutImgView.this.onDialogKey(dialog, keyCode, event));
    }

    /**
     * Runs on a background thread. It writes the updated mask as the step's after file, records
     * the step, then recycles the before snapshot taken by saveDraggedSticker.
     */
    private void saveMaskFile(File maskFile, String imagePath, Bitmap bg) {
        CustomizedStickerHelper.saveBitmap(workBitmap, maskFile);
        recordStep(imagePath, maskFile.getPath());
        bg.recycle();
    }

    /**
     * UI-thread half of a sticker placement: stamps the sticker into workBitmap with the
     * bitmap-space matrix, notifies the step listener, rebuilds the overlay, and hands the file
     * write and step recording to a background thread.
     */
    private void drawAndSaveAsync(Bitmap dragFinalImage, Matrix drawMatrix, File maskFile, String imagePath, Bitmap bg) {
        workCanvas.drawBitmap(dragFinalImage, drawMatrix, null);
        workCanvas.drawBitmap(workBitmap, 0, 0, bitmapPaint);
        if (stepListener != null) {
            stepListener.onStepChanged();
        }
        refreshMaskBitmap();

        BackgroundExecutor.submit(() -> CutoutImgView.this.saveMaskFile(maskFile, imagePath, bg));
    }

    private void saveDraggedSticker(Bitmap image, DragImageView.DragImageEntity dragEntity) {
        // Snapshot of the mask before the sticker is applied; it becomes the before file when no
        // earlier saved path exists, and is recycled after saving.
        Bitmap bg = workBitmap.copy(workBitmap.getConfig(), true);
        Matrix drawMatrix = new Matrix();
        // Centres the sticker on the origin so rotation and scale pivot around its middle.
        drawMatrix.setTranslate(-image.getWidth() / 2, -image.getHeight() / 2);
        drawMatrix.postRotate(dragEntity.mDragImageDegree, 0, 0);
        PointF position = dragEntity.mDragImageCenterPoint;
        float dragImageScale = dragEntity.mDragImageScale;
        // Converts the sticker's on-screen scale into bitmap pixels. Example: bitmapScale 2, drag
        // scale 1.5 and viewScale 3 give 2 * 1.5 / 3 = 1.
        float scale = (bitmapScale * dragImageScale) / viewScale;
        PugLog.debug(TAG, "dragImageScale:" + dragImageScale + " bmpScale:" + bitmapScale + " mScale:" + viewScale);
        PugLog.debug(TAG, "mask图片在画布上显示的真实缩放比:" + scale);
        drawMatrix.postScale(scale, scale, 0, 0);
        Matrix invertMatrix = new Matrix();
        // The drag centre is in view coordinates; the inverse display matrix moves it into bitmap
        // pixels before the final translate.
        baseMatrix.invert(invertMatrix);
        float[] loc = new float[]{position.x, position.y};
        invertMatrix.mapPoints(loc);
        drawMatrix.postTranslate(loc[0], loc[1]);

        // The before file is the previous step's after file. With no steps, or with only the seed
        // step, which has no saved path, the current mask is saved into the next ring slot
        // instead.
        String imagePath = "";
        if (undoSteps.size() > 0) {
            imagePath = undoSteps.get(undoSteps.size() - 1).savedPath;
        }
        if (TextUtils.isEmpty(imagePath)) {
            fileIndex = (fileIndex + 1) % 11;
            File maskFile = new File(CACHE_DIR, fileIndex + ".png");
            CustomizedStickerHelper.saveBitmap(bg, maskFile);
            imagePath = maskFile.getPath();
        }
        // The after file takes the next slot; slots wrap, so a fileIndex of 10 becomes 0.
        fileIndex = (fileIndex + 1) % 11;
        File maskFile = new File(CACHE_DIR, fileIndex + ".png");
        final String finalImagePath = imagePath;
        cutoutCallback.runOnUiThread(() -> CutoutImgView.this.drawAndSaveAsync(image, drawMatrix, maskFile, finalImagePath, bg));
    }

    /**
     * Back cancels the visible waiting dialog; returning false also leaves the key to the dialog's
     * default handling.
     */
    private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && waitingDialog.isShowing()) {
            try {
                waitingDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Completes redo's file load on the UI thread: rebuilds the overlay from the reloaded mask and
     * closes the waiting dialog.
     */
    private void finishGenerating() {
        refreshMaskBitmap();
        invalidate();
        waitingDialog.dismiss();
    }

    /**
     * Completes undo's file load on the UI thread; it does the same work as finishGenerating.
     */
    private void finishProcessing() {
        refreshMaskBitmap();
        invalidate();
        waitingDialog.dismiss();
    }

    /**
     * Runs on a background thread for undo and replaces workBitmap with the decoded before file.
     * If decoding yields null, the current mask stays, but the dialog is still closed.
     */
    private void loadStickerBitmap(String imagePath) {
        Bitmap bg = CustomizedStickerHelper.decodeBitmap(imagePath);
        if (bg != null) {
            workBitmap.recycle();
            workBitmap = bg;
            // Canvas requires a mutable bitmap, so an immutable decode is copied and the decoded
            // one recycled.
            if (!workBitmap.isMutable()) {
                bg = workBitmap.copy(workBitmap.getConfig(), true);
                workBitmap.recycle();
                workBitmap = bg;
            }
            workCanvas = new Canvas(workBitmap);
        }
        cutoutCallback.runOnUiThread(() -> CutoutImgView.this.finishProcessing());
    }

    /**
     * Drops an unfinished stroke, for instance when a second finger starts a pinch, and rebuilds
     * the overlay so its preview disappears; with no path it does nothing.
     */
    private void clearTouchPath() {
        if (maskPath.isEmpty()) {
            return;
        }
        maskPath.reset();
        historyPath.reset();
        refreshMaskBitmap();
    }

    /**
     * Starts both paths at the touch point in bitmap pixels; inverseMatrix must already match the
     * current baseMatrix.
     */
    private void startTouchPath(float x, float y) {
        float[] trans = new float[2];
        trans[0] = x;
        trans[1] = y;
        inverseMatrix.mapPoints(trans);
        x = trans[0];
        y = trans[1];
        maskPath.reset();
        maskPath.moveTo(x, y);
        historyPath.reset();
        historyPath.moveTo(x, y);
        drawTouchMask(false);
        lastX = x;
        lastY = y;
        invalidate();
    }

    private void moveTouchPath(float x, float y) {
        float[] trans = new float[2];
        trans[0] = x;
        trans[1] = y;
        inverseMatrix.mapPoints(trans);
        x = trans[0];
        y = trans[1];
        // Each segment curves from the previous midpoint through the last point to the midpoint
        // with the new point, which smooths the stroke. Example: last (10,10) and new (20,30) give
        // control (10,10) and end (15,20).
        maskPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        historyPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        // Moving only updates the overlay preview; workBitmap changes when the stroke is
        // committed.
        drawTouchMask(false);
        lastX = x;
        lastY = y;
    }

    /**
     * Pushes a committed step whose first argument becomes its before path and whose second
     * becomes its after path, clears redo, and re-enables touch. It runs on the UI thread after
     * strokes and on a background thread after sticker placement.
     */
    private void recordStep(String maskFile, String rawfile) {
        isDragging = false;
        if (cutoutCallback != null) {
            // The path is copied because maskPath is reset below.
            Path mPath = new Path(maskPath);
            undoSteps.add(new MaskStep(mPath, maskPaint.getStrokeWidth(), drawingMode, maskFile, rawfile, true, autoMode));
            // When an add makes the stack 11 long, the oldest entry is dropped, so at most ten
            // steps remain.
            if (undoSteps.size() >= 11) {
                undoSteps.remove(0);
            }
            redoSteps.clear();
            cutoutCallback.onStepAdded();
        }
        maskPath.reset();
        historyPath.reset();
        postInvalidate();
        // Only the first brush step and the first eraser step flip these flags; exportMaskFiles
        // reports them through hadDeal.
        if (!hasBrushed && drawingMode == DRAWING_MODE.BRUSH) {
            hasBrushed = true;
        } else if (!hasErased && drawingMode == DRAWING_MODE.ERASER) {
            hasErased = true;
        }

        // Clears the lock set on ACTION_UP so the next stroke can begin.
        TouchHandler.ignoreTouch = false;
        if (waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
        if (stepListener != null) {
            stepListener.onModeChanged(drawingMode);
        }
    }

    /**
     * Rebuilds the overlay: it clears it, copies the mask, then fills a fixed tint under SRC_IN,
     * so only pixels with mask alpha show the tint. It needs the maskCanvas created by
     * loadMaskBitmap.
     */
    private void refreshMaskBitmap() {
        PugLog.debug(TAG, "refreshMaskBitmap");
        maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        maskCanvas.drawBitmap(workBitmap, 0, 0, bitmapPaint);
        maskCanvas.drawColor(0x4dfd3960, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Zooms around (px, py) and rolls the change back when the result would fall below half of the
     * base view's fit scale. Example: fit scale 1, current scale 0.6 and factor 0.8 give 0.48,
     * which is undone.
     */
    private void scaleView(float px, float py, float factor) {
        PugLog.debug(TAG, "---------scale:" + factor);
        viewScale *= factor;
        baseMatrix.postScale(factor, factor, px, py);
        float[] values = new float[9];
        baseMatrix.getValues(values);
        float scale2 = values[Matrix.MSCALE_X];
        float checkedScale = scale2 / getFitScale();
        if (checkedScale < 0.5) {
            viewScale *= (1.0f / factor);
            baseMatrix.postScale(1.0f / factor, 1.0f / factor, px, py);
        }
    }

    private void translateView(float deltaX, float deltaY) {
        baseMatrix.postTranslate(deltaX, deltaY);
        invalidate();
    }

    private static void onCancelDialog(DialogInterface dialog) {

    }

    /**
     * Bitmap pixels per view pixel when the image fits inside the view, with the limiting side
     * chosen by aspect ratio. Example: for a 1080x1920 view and a 3000x2000 image, 0.5625 < 1.5,
     * so the result is 3000/1080 ≈ 2.78.
     */
    private float computeFitScale(int w, int h, int wRes, int hRes) {
        return w / (float) h < wRes / (float) hRes ? wRes / (float) w : hRes / (float) h;
    }

    /**
     * Need to make sure the view's size and bitmap are valid.
     */
    private void initBitmapLayout() {
        // Runs only once; a zero view size leaves sizeInitialized false, so later calls try again.
        if (sizeInitialized) {
            return;
        }
        int viewW = getWidth();
        int viewH = getHeight();

        // The mosaic starts at bitmap size; onDraw later moves it to the bitmap's on-screen
        // rectangle.
        mosaicDrawable.setBounds(0, 0, bitmapWidth, bitmapHeight);
        bitmapScale = computeFitScale(viewW, viewH, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        PugLog.debug(TAG, "bmpScale =  " + bitmapScale);
        int mBitmapScaleWidth = (int) (bitmapWidth / bitmapScale);
        PugLog.debug(TAG, "mBitmapWidth =  " + bitmapWidth + "mBitmapScaleWidth = " + mBitmapScaleWidth);
        bitmapRect = new RectF(0, 0, bitmapWidth, bitmapHeight);
        viewScale = 1.0f;
        if (getWidth() != 0 && getHeight() != 0) {
            sizeInitialized = true;
        }
    }

    /**
     * true writes the path into the real mask; false only updates the overlay preview.
     */
    private void drawTouchMask(boolean move) {
        if (move) {
            drawPathToMask();
        } else {
            drawTouchPathPreview();
        }
    }

    /**
     * Writes maskPath into workBitmap: opaque white for BRUSH, and for every other mode a
     * transparent colour that erases under the SRC mode.
     */
    private void drawPathToMask() {
        PugLog.debug(TAG, "drawOnTouchMask#isShowPath:" + showPath);
        if (DRAWING_MODE.BRUSH == drawingMode) {
            maskPaint.setColor(0xffffffff);
            workCanvas.drawPath(maskPath, maskPaint);
        } else {
            maskPaint.setColor(Color.TRANSPARENT);
            workCanvas.drawPath(maskPath, maskPaint);
        }
    }

    /**
     * Replaces the extra mask and its matrix; the previous bitmap is recycled only when owned and
     * the new value is null. Hiding the preview rebuilds the tinted overlay, since drawFrame
     * leaves the composited cutout in maskBitmap.
     */
    public void setExtraMaskState(boolean visible, Bitmap bp, Matrix matrix, boolean isNewBitmap) {
        maskVisible = visible;
        if (extraMask != null && bp == null && extraMaskOwned) {
            extraMask.recycle();
        }
        extraMask = bp;
        extraMaskMatrix = matrix;
        extraMaskOwned = isNewBitmap;
        if (!maskVisible) {
            refreshMaskBitmap();
        }
        invalidate();
    }

    /**
     * Invalid bitmaps are ignored. Otherwise the source size sets the size of processMaskBitmap
     * and of a new blank workBitmap, so any earlier mask is discarded; the overlay comes later
     * from loadMaskBitmap.
     */
    public void setSourceBitmap(Bitmap bitmap, boolean refresh) {
        if (BitmapUtils.isValidBitmap(bitmap)) {
            sourceBitmap = bitmap;
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = sourceBitmap.getHeight();
            PugLog.debug(TAG, "位图大小:原始图片大小w:" + sourceBitmap.getWidth() + " h" + sourceBitmap.getHeight());
            setBitmapAndInvalidate(sourceBitmap, refresh);
            initBitmapLayout();
            processMaskBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            workBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            workCanvas = new Canvas(workBitmap);
        }
    }

    private void setIsDragging(boolean isDragging) {
        this.isDragging = isDragging;
        invalidate();
    }

    /**
     * For the brush, rebuilds the overlay from the committed mask and then draws the full trail
     * over it. For the other modes, clears the path's pixels from the overlay, previewing the
     * erase.
     */
    private void drawTouchPathPreview() {
        if (DRAWING_MODE.BRUSH == drawingMode) {
            maskPaint.setColor(maskPathColor);
            refreshMaskBitmap();
            PugLog.debug(TAG, "drawOnTouchPath#isShowPath:" + showPath);
            if (showPath) {
                // 将轨迹绘制到显示图层上
                maskCanvas.drawPath(historyPath, movingPaint);
            }
        } else {
            maskPaint.setColor(Color.TRANSPARENT);
            maskCanvas.drawPath(maskPath, maskPaint);
        }
    }

    /**
     * Draws the pen-size cursor at the centre of the canvas.
     *
     * @param bounds the canvas to draw on.
     */
    private void drawCursor(Canvas bounds) {
        // The circle uses the raw pen size in view pixels at the canvas centre, drawn as a fill
        // plus an outline.
        if (showCursor) {
            centerPoint.x = bounds.getWidth() / 2;
            centerPoint.y = bounds.getHeight() / 2;

            float radius = penSize / 2f;

            bounds.drawCircle(centerPoint.x, centerPoint.y, radius, cursorPaints.fillPaint);
            bounds.drawCircle(centerPoint.x, centerPoint.y, radius, cursorPaints.strokePaint);
        }
    }

    /**
     * Crops rawImage and the source to rawImageRect, optionally adding a 25 dp margin on every
     * side, and writes three PNGs into the shared mask directory. Returns their absolute paths as
     * sticker, black-and-white mask, source crop.
     */
    private String[] saveResultFiles(Bitmap rawImage, Bitmap mask, Bitmap[] preview, Rect rawImageRect, boolean isAdjustParams) {
        final Rect src = rawImageRect;
        final int[] resultSize;
        final Rect dst;
        if (isAdjustParams) {
            int padding = DensityUtils.dp2px(25.0f);
            // Example: a 400x300 crop with 50 px of padding gives a 500x400 canvas with the crop
            // placed at (50,50)-(450,350).
            resultSize = new int[]{src.width() + 2 * padding, src.height() + 2 * padding};
            dst = new Rect(padding, padding, padding + src.width(), padding + src.height());
        } else {
            resultSize = new int[]{src.width(), src.height()};
            dst = new Rect(0, 0, resultSize[0], resultSize[1]);
        }
        File dir = new File(CutoutView.MASK_DIR);
        File stickerFile = new File(dir, "rawsticker.png");
        File bgFile = new File(dir, "bwmask.png");
        File srcFile = new File(dir, "srcrawimage.png");
        Bitmap stickerLarge = null;
        Bitmap rawImageLarge = null;
        try {
            stickerLarge = Bitmap.createBitmap(resultSize[0], resultSize[1], Bitmap.Config.ARGB_8888);
            Canvas canvasSticker = new Canvas(stickerLarge);
            canvasSticker.drawBitmap(rawImage, src, dst, null);

            // 保存未抠图src预览图
            rawImageLarge = Bitmap.createBitmap(stickerLarge.getWidth(), stickerLarge.getHeight(), stickerLarge.getConfig());
            final Canvas canvasImage = new Canvas(rawImageLarge);
            canvasImage.drawBitmap(sourceBitmap, src, dst, null);
            preview[2] = rawImageLarge;
            final boolean rawImageSaved = CustomizedStickerHelper.saveBitmap(rawImageLarge, srcFile);
            if (!rawImageSaved) {
                PugLog.debug(TAG, "save src small picture for image failed! " + srcFile.getAbsolutePath());
            }
            if (rawImageLarge != null && !rawImageLarge.isRecycled()) {
                rawImageLarge.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bitmap bgLarge;
        // Without a mask, the whole crop counts as selected: a white rectangle over dst on a black
        // background.
        if (mask == null || mask.isRecycled()) {
            bgLarge = Bitmap.createBitmap(resultSize[0], resultSize[1], Bitmap.Config.ARGB_8888);
            Canvas canvasBg = new Canvas(bgLarge);
            Paint paint = new Paint();
            paint.setColor(0xffffffff);
            canvasBg.drawColor(0xff000000, PorterDuff.Mode.SRC);
            canvasBg.drawRect(dst, paint);
        } else {
            // With a mask, its pixels are drawn over black, so the padding and unselected areas
            // stay black and the mask's white pixels show white.
            bgLarge = Bitmap.createBitmap(resultSize[0], resultSize[1], Bitmap.Config.ARGB_8888);
            Canvas canvasBg = new Canvas(bgLarge);
            canvasBg.drawColor(0xff000000, PorterDuff.Mode.SRC);
            canvasBg.drawBitmap(mask, src, dst, null);
        }
        preview[0] = stickerLarge;
        preview[1] = bgLarge;
        final boolean rstPreviewSaved = CustomizedStickerHelper.saveBitmap(stickerLarge, stickerFile);
        if (!rstPreviewSaved) {
            PugLog.debug(TAG, "save sticker small picture for image failed! " + srcFile.getAbsolutePath());
        }
        if (stickerLarge != null && !stickerLarge.isRecycled()) {
            stickerLarge.recycle();
        }
        if (preview[1] != null) {
            final boolean maskPreviewSaved = CustomizedStickerHelper.saveBitmap(preview[1], bgFile);
            if (!maskPreviewSaved) {
                PugLog.debug(TAG, "save bg small picture for image failed! " + srcFile.getAbsolutePath());
            }
        }

        return new String[]{stickerFile.getAbsolutePath(), bgFile.getAbsolutePath(), srcFile.getAbsolutePath()};
    }

    /**
     * Rolls imageSegment back once per recorded step, then allocates fresh blank segmentation and
     * work bitmaps and drops originMaskBitmap.
     */
    void resetMasks() {
        for (int i = 0; i < undoSteps.size(); i++) {
            imageSegment.undo(processMaskBitmap, 1);
        }
        processMaskBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        workBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        workCanvas = new Canvas(workBitmap);
        originMaskBitmap = null;
    }

    /**
     * Unlike initBitmapLayout, recomputes the fit scale and resets the zoom on every call.
     */
    public void resetScaleForNewImage() {
        initBitmapLayout();
        bitmapScale = computeFitScale(getWidth(), getHeight(), sourceBitmap.getWidth(), sourceBitmap.getHeight());
        PugLog.debug(TAG, "bmpScale =  " + bitmapScale);
        int mBitmapScaleWidth = (int) (bitmapWidth / bitmapScale);
        PugLog.debug(TAG, "mBitmapWidth =  " + bitmapWidth + "mBitmapScaleWidth = " + mBitmapScaleWidth);
        bitmapRect = new RectF(0, 0, bitmapWidth, bitmapHeight);
        viewScale = 1.0f;

        baseMatrix.postScale(1.0f, 1.0f);
    }

    public void copyDisplayMatrix(Matrix matrix) {
        matrix.set(baseMatrix);
    }

    public boolean invertViewMatrix(Matrix matrix) {
        return baseMatrix.invert(matrix);
    }

    /**
     * True only for a committed brush step recorded with autoMode off; the seed step never counts
     * because it is not committed.
     */
    public boolean hasBrushSteps() {
        for (MaskStep step : undoSteps) {
            if (step.committed && step.mode == DRAWING_MODE.BRUSH) {
                if (!step.erased) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts the steps not marked committed. File-backed steps are created committed, so only the
     * seed step from loadMaskBitmap is counted; includeMaskBitmapIn lets that one pass.
     */
    public boolean hasPendingSteps() {
        pendingCount = 0;
        for (MaskStep step : undoSteps) {
            if (!step.committed) {
                pendingCount++;
            }
        }
        if (includeMaskBitmapIn) {
            return pendingCount > 1;
        } else {
            return pendingCount > 0;
        }
    }

    public boolean isMaskVisible() {
        return this.maskVisible;
    }

    /**
     * erased is set from autoMode when a step is recorded, so this reports whether any kept step
     * was recorded in auto mode.
     */
    public boolean hasErasedSteps() {
        for (MaskStep step : undoSteps) {
            if (step.erased) {
                return true;
            }
        }
        return false;
    }

    @Override
    public float getScale() {
        return viewScale;
    }

    /**
     * Bitmap pixels per view pixel at the current zoom. Example: 2.78 / 2 ≈ 1.39.
     */
    public float getTotalScale() {
        return bitmapScale / viewScale;
    }

    /**
     * When the cutout preview is on, draws the mosaic backdrop and then the source clipped to the
     * mask and extra mask, using maskBitmap as scratch; otherwise the base class draws.
     */
    @Override
    public void drawFrame(Canvas canvas, boolean showMask) {
        if (maskVisible && !isAnimating && showMask && bitmapRect != null) {
            CutoutImgView.this.mosaicDrawable.draw(canvas);

            // The mask and extra mask are merged first; SRC_IN then keeps source pixels only where
            // that union has alpha.
            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
            maskCanvas.drawBitmap(workBitmap, 0, 0, bitmapPaint);
            if (extraMask != null && !extraMask.isRecycled() && extraMaskMatrix != null) {
                //添加抠图
                maskCanvas.drawBitmap(extraMask, extraMaskMatrix, bitmapPaint);
            }
            bitmapPaint.setXfermode(SRC_IN_XFERMODE);
            maskCanvas.drawBitmap(sourceBitmap, 0, 0, bitmapPaint);
            // The xfermode is reset because bitmapPaint is shared with the overlay and work-mask
            // draws.
            bitmapPaint.setXfermode(null);

            canvas.drawBitmap(maskBitmap, baseMatrix, bitmapPaint);
        } else {
            super.drawFrame(canvas, showMask);
        }
    }

    /**
     * A null entity only re-announces the mode; otherwise placement runs on a background thread
     * and ends as a new step.
     */
    public void applyDraggedSticker(Bitmap cropBitmap, int[] cropRect, DragImageView.DragImageEntity dragEntity) {
        if (dragEntity == null) {
            if (stepListener != null) {
                stepListener.onModeChanged(drawingMode);
            }
            return;
        }
        BackgroundExecutor.execute(() -> CutoutImgView.this.saveDraggedSticker(cropBitmap, dragEntity));
    }

    public boolean hasRedoSteps() {
        return redoSteps.size() > 0;
    }

    /**
     * Undo is also refused once ten steps sit in the redo list.
     */
    public boolean hasUndoSteps() {
        return (undoSteps.size() > 0) && (redoSteps.size() < 10);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            return;
        }
        if (!BitmapUtils.isAvailable(sourceBitmap)) {
            return;
        }
        // Nothing of the overlay is drawn while generating, before layout, or before
        // loadMaskBitmap.
        if (generatingMode || bitmapRect == null || maskBitmap == null) {
            return;
        }
        // During animation, drawExtra draws the overlay with the animated matrix instead.
        if (!isAnimating && !maskBitmap.isRecycled()) {
            canvas.drawBitmap(maskBitmap, baseMatrix, bitmapPaint);
        }
        // Keeps the mosaic aligned with the bitmap's on-screen rectangle for the next drawFrame.
        maskRect.setEmpty();
        baseMatrix.mapRect(maskRect, bitmapRect);
        mosaicDrawable.setBounds((int) maskRect.left, (int) maskRect.top, (int) maskRect.right, (int) maskRect.bottom);
        drawCursor(canvas);
    }

    @Override
    protected void drawExtra(Canvas canvas, Matrix currentMaskMatrix) {
        if (isAnimating) {
            canvas.drawBitmap(maskBitmap, currentMaskMatrix, bitmapPaint);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isInEditMode()) {
            return;
        }
        // Layout needs the source size, so it waits until a bitmap has been set.
        if (!BitmapUtils.isAvailable(sourceBitmap)) {
            return;
        }
        initBitmapLayout();
    }

    public void clearCacheDir() {
        // Passes the cache path without its trailing slash.
        String str = CACHE_DIR.substring(0, CACHE_DIR.length() - 1);
        FileUtils.deleteExceptImages(str);
    }

    /**
     * Hit test against the displayed bitmap rectangle, widened on every side by half the current
     * stroke width.
     */
    @Override
    public boolean isOutside(float x, float y) {
        RectF bmpRect = new RectF(0, 0, getBitmapWidth(), getBitmapHeight());
        baseMatrix.mapRect(bmpRect);
        float radius = maskPaint.getStrokeWidth() / 2;
        return x < (bmpRect.left - radius) || x > (bmpRect.right + radius) || y > (bmpRect.bottom + radius) || y < (bmpRect.top - radius);
    }

    /**
     * Loads a new mask on a background thread; null is ignored.
     */
    @MainThread
    public void postMaskBitmap(Bitmap bitmap, Rect rect) {
        if (bitmap == null) {
            return;
        }
        BackgroundExecutor.execute(new MaskLoadTask(bitmap, rect));
    }

    /**
     * Synchronized, so overlapping loads run one after another. It resets the ring and the
     * bitmaps, makes a mutable copy as the new overlay and, for a non-empty rect, seeds the work
     * mask and the history with the given mask.
     */
    public synchronized void loadMaskBitmap(Bitmap mask, Rect rect) {
        PugLog.debug(TAG, "位图大小:初始MaskBitmap大小w:" + mask.getWidth() + " h" + mask.getHeight());
        fileIndex = 0;
        resetMasks();
        Bitmap bitmap = null;
        try {
            // A copy that runs out of memory is reported through the callback and the load is
            // abandoned.
            bitmap = mask.copy(mask.getConfig(), true);
        } catch (OutOfMemoryError e) {
            PugLog.error(TAG, "failed to create mask bitmap with config ARGB_8888, oom, quit...");
            if (cutoutCallback != null) {
                cutoutCallback.onOutOfMemory();
            }
            return;
        }
        if (bitmap == null) {
            return;
        }

        // An empty rect means no initial mask; the overlay is then cleared and the history starts
        // empty.
        if (!rect.isEmpty()) {
            originMaskBitmap = mask;
        }

        this.maskBitmap = bitmap;
        maskCanvas = new Canvas(this.maskBitmap);
        PugLog.debug(TAG, "redmask width:" + this.maskBitmap.getWidth() + "   hight:" + this.maskBitmap.getWidth());
        // History is cleared before the seed step is added, so after a seeded load the undo list
        // holds exactly one bitmap step.
        undoSteps.clear();
        redoSteps.clear();
        if (originMaskBitmap != null) {
            PugLog.debug(TAG, "origin width:" + originMaskBitmap.getWidth() + "   hight:" + originMaskBitmap.getWidth());
            workCanvas.drawBitmap(originMaskBitmap, 0, 0, null);
            refreshMaskBitmap();
            // The seed step keeps its own copy of the mask; undoing it clears workBitmap instead
            // of loading a file.
            undoSteps.add(new MaskStep(originMaskBitmap.copy(mask.getConfig(), true), rect));
        } else {
            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        }

        postInvalidate();
        if (stepListener != null) {
            stepListener.onModeChanged(DRAWING_MODE.BRUSH);
        }
    }

    @MainThread
    public boolean[] undo() {
        int stackSize = undoSteps.size();
        if (hasUndoSteps()) {
            MaskStep maskStep = undoSteps.remove(stackSize - 1);
            stackSize--;
            if (DRAWING_MODE.BRUSH == maskStep.mode) {
                // Steps the ring index back with wrap-around: 0 becomes -1, then 11 + -1 = 10.
                fileIndex = (--fileIndex < 0) ? 11 + fileIndex : fileIndex;
            }
            String imagePath = maskStep.imagePath;
            if (maskStep.bitmap == null) {
                waitingDialog.show();
                if (DRAWING_MODE.BRUSH == maskStep.mode) {
                    imageSegment.undo(processMaskBitmap, 1);
                }
                BackgroundExecutor.execute(() -> CutoutImgView.this.loadStickerBitmap(imagePath));
            } else {
                workCanvas = new Canvas(workBitmap);
                workCanvas.drawColor(0, PorterDuff.Mode.SRC);
                refreshMaskBitmap();
            }
            redoSteps.add(0, maskStep);
            invalidate();
        }
        return new boolean[]{hasUndoSteps(), hasRedoSteps(), stackSize > 0, true};
    }

    @MainThread
    public boolean[] redo() {
        if (hasRedoSteps()) {
            MaskStep maskStep = redoSteps.remove(0);
            if (DRAWING_MODE.BRUSH == maskStep.mode) {
                // Advances the ring index with wrap-around, so 10 becomes 0.
                fileIndex++;
                fileIndex = fileIndex % 11;
            }
            Bitmap bitmap = maskStep.bitmap;
            if (bitmap == null) {
                waitingDialog.show();
                if (DRAWING_MODE.BRUSH == maskStep.mode) {
                    imageSegment.redo(processMaskBitmap, 1);
                }
                Bitmap bg = CustomizedStickerHelper.decodeBitmap(maskStep.savedPath);
                if (bg != null) {
                    workBitmap.recycle();
                    workBitmap = bg;
                    // Immutable decodes are copied so that a Canvas can be created on them.
                    if (!workBitmap.isMutable()) {
                        bg = workBitmap.copy(workBitmap.getConfig(), true);
                        workBitmap.recycle();
                        workBitmap = bg;
                    }
                    workCanvas = new Canvas(workBitmap);
                }
                cutoutCallback.runOnUiThread(() -> CutoutImgView.this.finishGenerating());
            } else {
                workCanvas.drawBitmap(bitmap, 0, 0, null);
                refreshMaskBitmap();
            }
            undoSteps.add(maskStep);
            invalidate();
        }
        return new boolean[]{hasUndoSteps(), hasRedoSteps(), undoSteps.size() > 0, true};
    }

    public void setAutoMode(boolean autoMode) {
        this.autoMode = autoMode;
    }

    public void setCutoutListener(CutoutCallback listener) {
        this.cutoutCallback = listener;
    }

    public void setDrawingMode(DRAWING_MODE drawingMode) {
        this.drawingMode = drawingMode;
    }

    @MainThread
    public void setGeneratingMode(boolean generatingMode) {
        this.generatingMode = generatingMode;
    }

    public void setImageSegment(ImageSegment imageSegment) {
        this.imageSegment = imageSegment;
    }

    public void setIncludeMaskBitmapIn(boolean includeMaskBitmapIn) {
        this.includeMaskBitmapIn = includeMaskBitmapIn;
    }

    // 设置原始
    public void setMaskBgColor(int color) {
        this.maskBgColor = color;
    }

    // 设置修改
    public void setMaskPathColor(int color) {
        this.maskPathColor = color;
    }

    public void setOnStepListener(StepListener stepListener) {
        this.stepListener = stepListener;
    }

    /**
     * The stroke width is in bitmap pixels, so lines keep their on-screen size at any zoom.
     * Example: size 15, bitmapScale 2.78 and viewScale 2 give about 20.9.
     */
    public void setPenSize(int size) {
        penSize = size;
        if (maskPaint != null && movingPaint != null) {
            float strokeWidth = (size * bitmapScale / viewScale);
            PugLog.debug(TAG, "penSize:" + size + "  bmpScale:" + bitmapScale + " mScale:" + viewScale + "  ===" + strokeWidth);
            maskPaint.setStrokeWidth(strokeWidth);
            movingPaint.setStrokeWidth(strokeWidth);
        }
    }

    /**
     * pixelCopy must hold at least width * height ints. Returns true at the 101st non-zero pixel;
     * a false result needs a full scan.
     */
    public boolean hasManyPixels(Bitmap dragBitmap, int[] pixelCopy) {
        long start = System.currentTimeMillis();
        dragBitmap.getPixels(pixelCopy, 0, dragBitmap.getWidth(), 0, 0, dragBitmap.getWidth(), dragBitmap.getHeight());
        for (int i = 0, count = 0; i < pixelCopy.length; i++) {
            if (pixelCopy[i] != 0) {
                if (++count > 100) {
                    PugLog.debug(TAG, "time:" + (System.currentTimeMillis() - start));
                    PugLog.debug(TAG, "isFullVelnedorColori:" + i + "color:" + ColorChoosePopWindow.formatColor(pixelCopy[i]));
                    return true;
                }
            }
        }
        PugLog.debug(TAG, "time:" + (System.currentTimeMillis() - start));
        return false;
    }

    /**
     * Reports through hadDeal whether any brush or erase step happened, then writes the result
     * files. With no steps or an empty crop, the whole source is written; otherwise it writes the
     * source cut by the work mask and cropped. After a step-based export, fileIndex restarts at 0.
     */
    public void exportMaskFiles(Bitmap[] resultBitmap, boolean[] hadDeal, boolean isAdjustParams) {
        hadDeal[0] = hasBrushed;
        hadDeal[1] = hasErased;
        if (undoSteps.size() == 0) {
            resultPaths = saveResultFiles(sourceBitmap, null, resultBitmap, new Rect(0, 0, bitmapWidth, bitmapHeight), isAdjustParams);
            return;
        } else {
            Rect cropRect = new Rect();
            if (isAdjustParams) {
                // 按蒙版内容计算裁剪区域
                int[] bounds =
                        FilterProcessor.renderCutoutProc(maskBitmap);
                // Bounds arrive as left, top, right, bottom and are clamped to the bitmap.
                cropRect.left = Math.max(0, bounds[0]);
                cropRect.top = Math.max(0, bounds[1]);
                cropRect.right = Math.min(bitmapWidth, bounds[2]);
                cropRect.bottom = Math.min(bitmapHeight, bounds[3]);
            } else {
                cropRect.left = 0;
                cropRect.top = 0;
                cropRect.right = workBitmap.getWidth();
                cropRect.bottom = workBitmap.getHeight();
            }
            if (cropRect.width() > 0 && cropRect.height() > 0) {
                //只做裁剪并保留蒙板外透明度
                Bitmap maskResultBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, maskBitmap.getConfig());
                Canvas maskCanvas = new Canvas(maskResultBitmap);
                maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
                maskCanvas.drawBitmap(workBitmap, 0, 0, bitmapPaint);
                bitmapPaint.setXfermode(SRC_IN_XFERMODE);
                maskCanvas.drawBitmap(sourceBitmap, 0, 0, bitmapPaint);
                bitmapPaint.setXfermode(null);
                resultPaths = saveResultFiles(maskResultBitmap, workBitmap, resultBitmap, cropRect, isAdjustParams);
                maskResultBitmap.recycle();
            } else {
                resultPaths = saveResultFiles(sourceBitmap, null, resultBitmap, new Rect(0, 0, bitmapWidth, bitmapHeight), isAdjustParams);
            }
        }
        final Bitmap resultMask = resultBitmap[1];
        PugLog.debug(TAG, "位图大小:返回MaskBitmap大小w:" + resultMask.getWidth() + " h" + resultMask.getHeight());
        fileIndex = 0;
    }

    /**
     * Same ownership rule as setExtraMaskState, without changing visibility or matrix.
     */
    public void setExtraMask(Bitmap extraMask, boolean isNewBitmap) {
        if (this.extraMask != null && extraMask == null && this.extraMaskOwned) {
            this.extraMask.recycle();
        }
        this.extraMask = extraMask;
        this.extraMaskOwned = isNewBitmap;
        invalidate();
    }

    public boolean getAutoMode() {
        return this.autoMode;
    }

    public DRAWING_MODE getDrawMode() {
        return this.drawingMode;
    }

    public boolean getIncludeMaskBitmapIn() {
        return includeMaskBitmapIn;
    }

    public boolean getMaskHadDeal() {
        // True once any step exists, including the seed step.
        return undoSteps.size() > 0;
    }

    public void hideCursor() {
        showCursor = false;
        invalidate();
    }

    @Override
    public void onScaleUpdated(float _mScale) {
        // Keeps viewScale in step with zoom changes applied by the base view.
        viewScale *= _mScale;
    }

    public void showCursor() {
        showCursor = true;
        invalidate();
    }

    /**
     * Touch never extends or commits SHAPE strokes; on commit, every mode other than BRUSH erases.
     */
    public enum DRAWING_MODE {
        BRUSH,
        SHAPE,
        ERASER,
        AUTO
    }

    public interface StepListener {
        void onModeChanged(DRAWING_MODE mode);

        void onStepChanged();
    }

    /**
     * Host callbacks; runOnUiThread is how background work returns to the UI thread.
     */
    public interface CutoutCallback {
        void onTouchBegin();

        void onTouchEnd();

        void onOutOfMemory();

        void onStepAdded();

        void runOnUiThread(Runnable r);
    }

    /**
     * Paints for the pen-size cursor: a partly transparent fill with a thin white outline.
     */
    private static class CursorPaints {
        Paint fillPaint;
        Paint strokePaint;

        CursorPaints() {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setAntiAlias(true);
            strokePaint.setStrokeWidth(2);

            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(0x7fFFFFFF);
            fillPaint.setAntiAlias(true);
        }
    }

    /**
     * One undo entry: either the seed bitmap from loadMaskBitmap, or a file-backed step whose
     * imagePath is the mask before it and whose savedPath is the mask after it.
     */
    private static class MaskStep {
        public Path path;
        DRAWING_MODE mode;
        float strokeWidth;
        Bitmap bitmap;
        Rect rect;
        String imagePath;
        String savedPath;
        boolean committed;
        boolean erased;

        /**
         * Seed step: not committed and without files; undo clears the mask and redo redraws this
         * bitmap.
         */
        MaskStep(Bitmap bitmap, Rect rect) {
            this.mode = DRAWING_MODE.BRUSH;
            this.bitmap = bitmap;
            this.rect = rect;
            this.path = null;
        }

        MaskStep(Path path, float strokeWidth, DRAWING_MODE drawingMode, String imagePath, String savedPath, boolean committed, boolean autoMode) {
            this.strokeWidth = strokeWidth;
            this.mode = drawingMode;
            this.path = path;
            this.imagePath = imagePath;
            this.savedPath = savedPath;
            this.bitmap = null;
            this.rect = null;
            this.committed = committed;
            // erased records whether auto mode was on.
            this.erased = autoMode;
        }
    }

    /**
     * Turns touches into strokes and two-finger zoom. A single finger runs DOWN, MOVE, UP, and the
     * finished stroke is committed on a background thread.
     */
    private static class TouchHandler implements View.OnTouchListener {

        /**
         * Shared across instances; it is set while a stroke is committed and cleared by
         * recordStep, so a new ACTION_DOWN is refused until the step is recorded.
         */
        static boolean ignoreTouch;

        /**
         * Last finger distance; each move scales by the new distance over this one.
         */
        private float pinchDistance = 1.0f;
        private PointF firstPoint = new PointF();
        private PointF midPoint = new PointF();
        private float[] mapBuffer = new float[2];
        float downX;
        float downY;
        private Mode touchMode = Mode.UNDEFINED;
        private int screenX;
        private int screenY;
        private boolean moved;
        // 双指缩放平移的状态：0 为初始，2 为双指按下
        protected int pointerState = 0;
        /**
         * Brush points normalised to the bitmap size, handed to imageSegment in auto mode.
         */
        private ArrayList<PointF> points;
        private CutoutImgView view;

        TouchHandler(CutoutImgView view) {
            this.view = view;
            points = new ArrayList<>();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                int location[] = new int[2];
                v.getLocationOnScreen(location);
                this.screenX = location[0];
                this.screenY = location[1];
                int touchX = (int) event.getX();
                int touchY = (int) event.getY();

                // handle touch events here
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        PugLog.debug(TAG, "touch-DOWN");
                        if (ignoreTouch) {
                            return false;
                        }

                        // Layout may still be pending if the view had no size earlier.
                        view.initBitmapLayout();
                        downX = touchX;
                        downY = touchY;

                        touchMode = Mode.DRAW;
                        // Refreshes the inverse now, so this stroke maps with the zoom left by any
                        // earlier pinch.
                        view.baseMatrix.invert(view.inverseMatrix);
                        view.startTouchPath(downX, downY);
                        if (DRAWING_MODE.BRUSH == view.drawingMode) {
                            view.showPath = true;
                            view.postInvalidate();
                            points.clear();
                            mapBuffer[0] = event.getX();
                            mapBuffer[1] = event.getY();
                            view.inverseMatrix.mapPoints(mapBuffer);
                            // Example: a point mapping to (500, 300) on a 1000x600 bitmap is
                            // stored as (0.5, 0.5).
                            points.add(new PointF(mapBuffer[0] / view.bitmapWidth,
                                    mapBuffer[1] / view.bitmapHeight));
                        }
                        // A stroke counts only if some point falls within the widened bitmap
                        // bounds; otherwise ACTION_UP discards it.
                        if (!view.isOutside(downX, downY)) {
                            moved = true;
                        }

                        if (view.cutoutCallback != null) {
                            view.cutoutCallback.runOnUiThread(() -> TouchHandler.this.notifyTouchDown());
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // A second finger cancels drawing: the partial stroke is dropped and, if
                        // the fingers are more than 10 px apart, pinch zoom starts about their
                        // midpoint.
                        TouchHandler.this.pointerState = 2;
                        view.showPath = false;
                        if (touchMode == Mode.DRAW) {
                            view.clearTouchPath();
                        }
                        pinchDistance = pointerDistance(event);
                        if (pinchDistance > 10f) {
                            midPoint(midPoint, event);
                            view.setFocusPoint(midPoint);
                            touchMode = Mode.PINCHZOOM;
                        } else {
                            touchMode = Mode.UNDEFINED;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchMode == Mode.PINCHZOOM) {
                            float newDist = pointerDistance(event);
                            PugLog.debug(TAG, "newDist:" + newDist);
                            if (newDist > 10f) {
                                view.setIsDragging(true);
                                float scale = newDist / pinchDistance;
                                PugLog.debug(TAG, "newDist:" + scale);
                                // firstPoint gets the new midpoint, while midPoint still holds the
                                // previous one until it is reset below.
                                midPoint(firstPoint, event);//两指缩放的中心点
                                //缩放 平移
                                float px = midPoint.x, py = midPoint.y;
                                float newx = firstPoint.x, newy = firstPoint.y;
                                midPoint(midPoint, event);
                                // Scale pivots halfway between the old and new midpoints, and the
                                // view follows the midpoint's shift. Example: midpoints (100,100)
                                // to (110,120) and distance 200 to 220 give a scale of 1.1 about
                                // (105,110), then a translate of (10,20).
                                view.scaleView((px + newx) / 2, (py + newy) / 2, scale);
                                view.translateView(newx - px, newy - py);
                                pinchDistance = newDist;
                                midPoint.set(firstPoint);
                            }
                        } else if (touchMode == Mode.DRAW) {
                            view.setIsDragging(false);

                            float x = touchX;
                            float y = touchY;
                            if (!view.isOutside(x, y)) {
                                moved = true;
                            }

                            if (DRAWING_MODE.BRUSH == view.drawingMode) {
                                mapBuffer[0] = x;
                                mapBuffer[1] = y;
                                view.inverseMatrix.mapPoints(mapBuffer);
                                points.add(new PointF(mapBuffer[0] / view.bitmapWidth, mapBuffer[1] / view.bitmapHeight));
                                view.showPath = true;
                            }
                            // SHAPE mode does not extend the path.
                            if (DRAWING_MODE.SHAPE != view.drawingMode) {
                                PugLog.debug(TAG, "drawing----x:" + touchX + "    y:" + touchY);
                                view.moveTouchPath(x, y);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        if (TouchHandler.this.pointerState == 2) {
                            // The pen width is recomputed for the new zoom, then the base view
                            // settles the scale and fit.
                            view.setPenSize(view.penSize);
                            view.updateScale();
                            view.fitToView(false, false, 0f, true);
                        }
                        TouchHandler.this.pointerState = 0;
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (TouchHandler.this.pointerState == 2) {
                            view.updateScale();
                            view.fitToView(false, false, 0f, true);
                        }
                        view.showPath = false;
                        TouchHandler.this.pointerState = 0;
                        if (DRAWING_MODE.SHAPE != view.drawingMode) {
                            if (touchMode == Mode.DRAW && moved) {
                                DRAWING_MODE mode = view.drawingMode;
                                // Blocks new strokes until recordStep runs; the path is closed at
                                // the last point and the point list copied for the background
                                // commit.
                                ignoreTouch = true;
                                view.maskPath.lineTo(view.lastX, view.lastY);
                                view.historyPath.lineTo(view.lastX, view.lastY);
                                final ArrayList<PointF> pointsCopy = new ArrayList<>(points);
                                if (view.processing) {
                                    return true;
                                }
                                BackgroundExecutor.execute(() -> TouchHandler.this.commitStroke(pointsCopy));
                            } else {
                                // Strokes that never touched the bitmap, or that a pinch
                                // interrupted, are discarded.
                                view.clearTouchPath();
                            }
                            moved = false;
                            touchMode = Mode.UNDEFINED;
                            Runnable r = () -> TouchHandler.this.notifyTouchUp();
                            view.cutoutCallback.runOnUiThread(r);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (TouchHandler.this.pointerState == 2) {
                            view.updateScale();
                            view.fitToView(false, false, 0f, true);
                        }
                        TouchHandler.this.pointerState = 0;
                        view.invalidate();
                    // CANCEL falls through to default, which only breaks.
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception ends handling of this event and returns false.
                return false;
            }
            return true;
        }

        /**
         * Runs on a background thread and picks the before file the same way saveDraggedSticker
         * does, then claims the next ring slot for the after file. For BRUSH it writes the stroke
         * into workBitmap, merges the segmentation result in auto mode, and returns to the UI
         * thread; other modes draw in finishShape on the UI thread. Example: fileIndex 0 with no
         * steps saves 1.png as before and names 2.png as after.
         */
        private void commitStroke(ArrayList<PointF> points) {
            String imagePath = "";
            if (view.undoSteps.size() > 0) {
                imagePath = view.undoSteps.get(view.undoSteps.size() - 1).savedPath;
            }
            if (TextUtils.isEmpty(imagePath)) {
                view.fileIndex = ((view.fileIndex + 1) % 11);
                File maskFile = new File(CACHE_DIR, view.fileIndex + ".png");
                CustomizedStickerHelper.saveBitmap(view.workBitmap, maskFile);
                imagePath = maskFile.getPath();
            }
            view.fileIndex = ((view.fileIndex + 1) % 11);
            File maskFile = new File(CACHE_DIR, view.fileIndex + ".png");
            final String finalImagePath = imagePath;
            Runnable r;

            if (DRAWING_MODE.BRUSH == view.drawingMode) {
                view.drawTouchMask(true);
                if (view.autoMode) {
                    // Segmentation needs a live target bitmap; without one, the stroke is not
                    // recorded.
                    if (view.processMaskBitmap == null || view.processMaskBitmap.isRecycled()) {
                        if (view.processMaskBitmap != null) {
                            PugLog.debug(TAG, "mProcessMaskBitmap is recycled, guess memory high caused");
                        } else {
                            PugLog.debug(TAG, "mProcessMaskBitmap is null");
                        }
                        return;
                    }
                    // Normalised brush points go to the segmenter, which writes into
                    // processMaskBitmap.
                    view.imageSegment.addPoints(points, false, false, view.processMaskBitmap, null);
                    if (view.processMaskBitmap == null || view.processMaskBitmap.isRecycled()) {
                        if (view.processMaskBitmap != null) {
                            PugLog.debug(TAG, "addPoints mProcessMaskBitmap is recycled, guess memory high caused");
                        } else {
                            PugLog.debug(TAG, "addPoints mProcessMaskBitmap is null");
                        }
                        return;
                    }
                    // The segmentation result is drawn over the work mask with normal blending,
                    // adding to it.
                    view.workCanvas.drawBitmap(view.processMaskBitmap, 0, 0, view.bitmapPaint);
                }
                r = () -> TouchHandler.this.saveAndRecord(maskFile, finalImagePath);
            } else {
                r = () -> TouchHandler.this.finishShape(finalImagePath, maskFile);
            }
            view.cutoutCallback.runOnUiThread(r);
        }

        /**
         * On the UI thread, starts writing the after file in the background, refreshes the
         * overlay, and posts recordStep to run after the current message.
         */
        private void saveAndRecord(File maskFile, String imagePath) {
            Runnable saver = () -> TouchHandler.this.saveMaskCopy(maskFile);
            BackgroundExecutor.submit(saver);
            view.refreshMaskBitmap();
            Runnable r = () -> TouchHandler.this.onSaveDone(imagePath, maskFile);
            view.cutoutCallback.runOnUiThread(r);
        }

        private void saveMaskCopy(File maskFile) {
            CustomizedStickerHelper.saveBitmap(view.workBitmap, maskFile);
        }

        private void onSaveDone(String imagePath, File maskFile) {
            view.recordStep(imagePath, maskFile.getPath());
        }

        /**
         * UI-thread commit for the non-brush modes: closes the path, erases it from workBitmap,
         * refreshes the overlay, saves the after file in the background and records the step.
         */
        private void finishShape(String imagePath, File maskFile) {
            view.maskPath.lineTo(view.lastX, view.lastY);
            view.drawTouchMask(true);
            view.refreshMaskBitmap();
            BackgroundExecutor.submit(() -> TouchHandler.this.saveShapeMask(maskFile));
            view.recordStep(imagePath, maskFile.getPath());
        }

        private void saveShapeMask(File maskFile) {
            CustomizedStickerHelper.saveBitmap(view.workBitmap, maskFile);
        }

        private void notifyTouchDown() {
            view.cutoutCallback.onTouchBegin();
        }

        private void notifyTouchUp() {
            view.cutoutCallback.onTouchEnd();
        }

        /**
         * Distance between the first two pointers, or 0 with fewer than two.
         */
        private float pointerDistance(MotionEvent event) {
            if (event.getPointerCount() >= 2) {
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                return (float) Math.sqrt(x * x + y * y);
            }
            return 0;
        }

        /**
         * Needs at least two pointers.
         */
        private void midPoint(PointF point, MotionEvent event) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }

        private enum Mode {
            UNDEFINED, DRAW, PINCHZOOM
        }
    }

    /**
     * Background wrapper that calls loadMaskBitmap with the bitmap and rect given to
     * postMaskBitmap.
     */
    class MaskLoadTask implements Runnable {
        private Bitmap bitmap;
        private Rect rect;

        public MaskLoadTask(Bitmap bitmap, Rect rect) {
            this.bitmap = bitmap;
            this.rect = rect;
        }

        @Override
        public void run() {
            loadMaskBitmap(bitmap, rect);
        }
    }
}
