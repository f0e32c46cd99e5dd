/*
 * Provides an Android view for editing a cut-out mask over an image with a brush or an eraser. The
 * mask has three layers: resultBitmap holds the mask at bitmap resolution, maskBitmap is the
 * tinted overlay drawn on screen, and processMaskBitmap receives output from the segmentation
 * engine. TouchHandler maps each touch from screen to bitmap coordinates and draws a live preview
 * into the overlay. When the finger lifts, a background task holding the view's monitor applies
 * the stroke to resultBitmap and saves a PNG snapshot. It then posts back to the UI thread to
 * record an undo step. Undo and redo reload those snapshots on a background thread. setImage must
 * run before setMask, because setMask draws into the canvas that setImage creates.
 */
package com.renvozo.view;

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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.annotation.MainThread;

import app.async.BackgroundExecutor;
import app.bitmap.BitmapUtil;
import com.renvozo.core.processor.FilterProcessor;
import com.renvozo.core.processor.ImageSegment;
import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.framework.pushagent.helper.CustomizedStickerHelper;
import com.renvozo.pug.core.PugLog;
import screen.ScreenConfig;
import ui.BitmapUtils;
import display.DensityUtils;
import storage.StorageUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Uses the base class for baseMatrix (the bitmap-to-view transform), isAnimating, getFitScale,
 * fitToView, updateScale, setFocusPoint, isOutside and the image drawing done in super.drawFrame.
 */
public class CutoutView extends MultiFaceBaseView {

    /**
     * Holds the stroke snapshots, named by maskIndex as 0.png to 10.png and overwritten in a
     * cycle. The constructor creates the directory when it is missing.
     */
    public static final String MASK_DIR = StorageUtil.getCacheDirectory(BaseApplication.getApplication()) + "/masks/";

    /**
     * SRC replaces destination pixels outright, so a stroke in Color.TRANSPARENT clears pixels
     * instead of leaving them unchanged. The eraser depends on this.
     */
    private static final Xfermode SRC_XFERMODE = new PorterDuffXfermode(PorterDuff.Mode.SRC);

    /**
     * SRC_IN keeps the source only where the destination already has alpha. It clips the source
     * image to the mask in compare mode and on export.
     */
    private static final Xfermode SRC_IN_XFERMODE = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    /**
     * The image being cut out. setImage also hands it to the magnifier.
     */
    private Bitmap sourceBitmap;

    /**
     * The zoom factor built up since initLayout reset it to 1, multiplied in zoomAt and
     * onScaleUpdated. drawStroke divides by it, so the brush keeps the same on-screen width at any
     * zoom.
     */
    private float scale6;

    /**
     * The ratio of bitmap pixels to view pixels at fit size, from computeFitScale.
     */
    private float fitScale3;

    /**
     * The bitmap bounds in bitmap coordinates. It stays null until initLayout runs, and onDraw and
     * drawFrame draw nothing of the mask until then.
     */
    private RectF bitmapRect;

    /**
     * The overlay bitmap passed to setMask, used as given rather than copied. redrawMask rebuilds
     * it from resultBitmap, and compare mode overwrites it with cut-out pixels.
     */
    private Bitmap maskBitmap;

    private Canvas maskCanvas;

    /**
     * The previous touch point in bitmap coordinates. It is the control point of the next
     * quadratic segment and the point where a committed path is closed.
     */
    private float lastX;

    private float lastY;

    /**
     * brushUsed and eraserUsed become true after the first saved step in that mode, and
     * exportResult reports them.
     */
    private boolean eraserUsed;

    private boolean brushUsed;

    private CutoutListener listener;

    /**
     * The segmentation engine. Brush strokes send it normalised points, and undo and redo step its
     * state on processMaskBitmap.
     */
    private ImageSegment imageSegment;

    /**
     * Same size as the source. addPoints writes into it, and processMaskAsync composites it over
     * resultBitmap after each brush stroke.
     */
    private Bitmap processMaskBitmap;

    /**
     * A mutable copy of the mask given to setMask, kept only when the bounding box is not empty.
     * It backs the first undo step.
     */
    private Bitmap initialMaskBitmap;

    private Canvas resultCanvas;

    /**
     * The mask at bitmap resolution that every edit ends up in. Each stroke saves it to a
     * snapshot, loadStepImage replaces it on undo and redo, and exportResult uses it as the final
     * mask.
     */
    private Bitmap resultBitmap;

    /**
     * True while a brush finger is down. drawStroke draws the maskStrokePath preview only while it
     * holds.
     */
    private boolean hasPendingPath;

    private boolean dragging;

    /**
     * Guards initLayout so that its body runs once per view instance. Nothing in this class sets
     * it back to false after construction.
     */
    private boolean initialized = false;

    /**
     * The pen diameter in screen pixels. drawStroke converts it to bitmap pixels, and drawCursor
     * uses it directly.
     */
    private int penSize = 15;

    /**
     * Volatile because the background thread in processMaskAsync reads it. release sets it before
     * taking the lock.
     */
    private volatile boolean released = false;

    /**
     * While true, onDraw returns after the base drawing and adds no overlay or cursor.
     */
    private volatile boolean generating = false;

    /**
     * maskBgColor and maskPathColor are the colours put back on brushPaint after each stroke draw.
     * During the draw, drawStroke forces white for the brush and transparent for the eraser.
     */
    private int maskBgColor = Color.BLACK;

    private int maskPathColor = Color.WHITE;

    private Point cursorPoint = new Point(0, 0);

    /**
     * The screen rectangle of the bitmap. It is refilled on each onDraw rather than allocated.
     */
    private final RectF mappedRect = new RectF();

    private Paint bitmapPaint7 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private boolean compareMode = false;

    private DRAWING_MODE drawingMode = DRAWING_MODE.BRUSH;

    /**
     * Refreshed from baseMatrix by TouchHandler on ACTION_DOWN, before onTouchDown maps the first
     * point with it. onTouchMove builds its own inverse each time instead.
     */
    private Matrix inverseMatrix = new Matrix();

    /**
     * The number of the newest snapshot file, always kept in 0..10 by taking it modulo 11.
     */
    private int maskIndex = 0;

    private boolean cursorVisible = false;

    private CursorPaints cursorPaints = new CursorPaints();

    /**
     * Oldest step at index 0, limited to 10 entries by saveStep. redoStack holds the next step to
     * redo at index 0.
     */
    private ArrayList<HistoryStep> undoStack = new ArrayList<>();

    private ArrayList<HistoryStep> redoStack = new ArrayList<>();

    /**
     * The current stroke in bitmap coordinates, later drawn into resultBitmap. maskStrokePath
     * follows the same points and is used only for the on-screen brush preview.
     */
    private Path strokePath;

    private Path maskStrokePath;

    private TouchHandler touchHandler;

    private Paint brushPaint;

    private Paint maskPaint;

    /**
     * Drawn behind the cut-out in compare mode. onDraw keeps its bounds on the screen rectangle of
     * the bitmap.
     */
    private Drawable tilesDrawable;

    private WaitingDialog waitingDialog;

    /**
     * The source size cached by setImage. TouchHandler divides bitmap coordinates by it to
     * normalise points.
     */
    private int bitmapWidth7;

    private int bitmapHeight7;

    public CutoutView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The layout editor preview skips all setup; onDraw and onSizeChanged check isInEditMode
        // for the same reason.
        if (isInEditMode()) {
            return;
        }
        initialized = false;

        strokePath = new Path();
        maskStrokePath = new Path();

        touchHandler = new TouchHandler(this);
        // Passes the same Matrix instance, not a copy, so the magnifier follows every pan and zoom
        // applied to baseMatrix without further updates.
        touchHandler.setDisplayMatrix(baseMatrix);

        setOnTouchListener(touchHandler);
        setFocusable(true);

        brushPaint = new Paint();
        brushPaint.setAntiAlias(true);
        brushPaint.setDither(false);
        brushPaint.setColor(maskPathColor);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeWidth(penSize);
        // With SRC, drawing in Color.TRANSPARENT in eraser mode writes transparent pixels instead
        // of blending to no effect.
        brushPaint.setXfermode(SRC_XFERMODE);

        // The preview paint has no xfermode, so the preview blends over the tinted overlay rather
        // than replacing it.
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setDither(false);
        maskPaint.setColor(0x7F172B58);
        maskPaint.setStyle(Paint.Style.STROKE);
        maskPaint.setStrokeJoin(Paint.Join.ROUND);
        maskPaint.setStrokeCap(Paint.Cap.ROUND);
        maskPaint.setStrokeWidth(penSize);
        tilesDrawable = context.getResources().getDrawable(R.drawable.meitu_stickers__mosaic_tiles);

        File maskDir = new File(MASK_DIR);

        // mkdirs failing is ignored, in which case later snapshot saves go to a directory that
        // does not exist.
        if (!maskDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            maskDir.mkdirs();
        }

        // A touch outside cannot dismiss the dialog, but the back key can cancel it through
        // onDialogKey. Cancelling only hides the dialog; background work that is already running
        // carries on.
        waitingDialog = new WaitingDialog(context);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.setCancelable(true);
        waitingDialog.setOnCancelListener(CutoutView::onCancelDialog);
        waitingDialog.setOnKeyListener(this::onDialogKey);
    }

    /**
     * Maps the screen point through a fresh inverse of baseMatrix. Each segment uses the previous
     * point as control and the midpoint as end, so the curve passes through the midpoints. For
     * example, last (10,10) and new (20,30) give control (10,10) and end (15,20).
     */
    private void onTouchMove(final float x, final float y) {
        float realX = x, realY = y;
        float[] pos = new float[]{realX, realY};
        Matrix inversMatrix = new Matrix();
        baseMatrix.invert(inversMatrix);
        inversMatrix.mapPoints(pos);
        realX = pos[0];
        realY = pos[1];
        strokePath.quadTo(lastX, lastY, (realX + lastX) / 2, (realY + lastY) / 2);
        maskStrokePath.quadTo(lastX, lastY, (realX + lastX) / 2, (realY + lastY) / 2);
        // Only the preview is drawn here; resultBitmap changes when the stroke is committed on
        // lift.
        drawStroke(false);
        lastX = realX;
        lastY = realY;
        invalidate();
    }

    /**
     * Runs on the UI thread after processMaskAsync has saved the snapshot. It records the step and
     * hides the waiting dialog shown at ACTION_UP.
     */
    private void saveStep(final String previousMaskPath, final String maskPath) {
        dragging = false;
        // An empty undo stack means the initial-mask step, if there was one, has been undone. The
        // redo history is cleared below when a listener is set, so the copy is recycled.
        if (undoStack.size() <= 0) {
            if (initialMaskBitmap != null) {
                if (!initialMaskBitmap.isRecycled()) {
                    initialMaskBitmap.recycle();
                }
                initialMaskBitmap = null;
            }
        }
        // A step is recorded only when a listener is set; without one the stroke is applied but
        // cannot be undone.
        if (listener != null) {
            // The path is copied because strokePath is reset a few lines below.
            final Path path = new Path(strokePath);
            undoStack.add(new HistoryStep(path, brushPaint.getStrokeWidth(), drawingMode, previousMaskPath, maskPath));
            // Pushing an eleventh entry drops the oldest, so the stack holds at most 10 steps.
            if (undoStack.size() >= 11) {
                undoStack.remove(0);
            }
            // A new edit starts a new branch of history, so earlier undone steps can no longer be
            // redone.
            redoStack.clear();
            listener.onStepRecorded();
        }
        strokePath.reset();
        invalidate();
        if (!brushUsed && drawingMode == DRAWING_MODE.BRUSH) {
            brushUsed = true;
        } else if (!eraserUsed && drawingMode == DRAWING_MODE.ERASER) {
            eraserUsed = true;
        }
        if (waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    /**
     * Rebuilds the overlay from resultBitmap. It clears to transparent, copies the mask, then
     * fills with SRC_IN. Every pixel that has alpha takes the fixed colour scaled by its own
     * alpha, and transparent pixels stay transparent.
     */
    private void redrawMask() {
        try {
            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
            maskCanvas.drawBitmap(resultBitmap, 0, 0, bitmapPaint7);
            maskCanvas.drawColor(0x7FFD4965, PorterDuff.Mode.SRC_IN);
            maskCanvas.save();
        } catch (Throwable e) {
            PugLog.recordThrowable("CutoutView", e);
        }
    }

    /**
     * Scales around (cx, cy) and measures the resulting x-scale against the fit scale. Below 0.5
     * the change is undone in both the matrix and scale6. For example, at real scale 0.6 with a
     * pinch factor of 0.8, the result would be 0.48, so the view stays at 0.6. No upper limit is
     * applied here.
     */
    private void zoomAt(final float cx, final float cy, final float scale) {
        scale6 *= scale;
        baseMatrix.postScale(scale, scale, cx, cy);
        final float[] mat = new float[9];
        baseMatrix.getValues(mat);
        final float realScale = mat[Matrix.MSCALE_X] / getFitScale();
        if (realScale < 0.5) {
            scale6 *= 1f / scale;
            baseMatrix.postScale(1f / scale, 1f / scale, cx, cy);
        }
    }

    private void translateView(final float dx, final float dy) {
        baseMatrix.postTranslate(dx, dy);
        invalidate();
    }

    /**
     * Needs sourceBitmap and a measured view. Because of the initialized guard, a later size
     * change or a new image keeps the first fitScale3 and bitmapRect.
     */
    private void initLayout() {
        if (!initialized) {
            final int width = getWidth();
            final int height = getHeight();
            tilesDrawable.setBounds(0, 0, bitmapWidth7, bitmapHeight7);
            fitScale3 = computeFitScale(width, height, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            PugLog.recordLevel1("beauty", "mBitmapWidth =  " + bitmapWidth7 + "mBitmapScaleWidth = " + (int) ((float) bitmapWidth7 / fitScale3));
            bitmapRect = new RectF(0, 0, bitmapWidth7, bitmapHeight7);
            scale6 = 1f;
            initialized = true;
        }
    }

    private void drawStroke(final boolean drawToResult) {
        // Converts the pen size to bitmap pixels. For example, pen 15, fitScale3 2 and scale6 3
        // give a width of 10.
        final float strokeWidth = penSize * fitScale3 / scale6;
        brushPaint.setStrokeWidth(strokeWidth);
        // Brush strokes paint opaque white with SRC. With drawToResult they go into the mask;
        // otherwise the overlay is rebuilt and the preview path is drawn on it.
        if (DRAWING_MODE.BRUSH == drawingMode) {
            brushPaint.setColor(Color.WHITE);
            if (drawToResult) {
                resultCanvas.drawPath(strokePath, brushPaint);
            } else {
                redrawMask();
                if (hasPendingPath) {
                    maskPaint.setStrokeWidth(strokeWidth);
                    maskCanvas.drawPath(maskStrokePath, maskPaint);
                }
            }
            brushPaint.setColor(maskPathColor);
        } else {
            brushPaint.setColor(Color.TRANSPARENT);
            if (drawToResult) {
                resultCanvas.drawPath(strokePath, brushPaint);
            } else {
                maskCanvas.drawPath(strokePath, brushPaint);
            }
            brushPaint.setColor(maskBgColor);
        }
    }

    /**
     * The cursor is drawn at the centre of the canvas, not at the touch point, as a
     * half-transparent disc with an outline of radius penSize/2 in screen pixels.
     */
    private void drawCursor(final Canvas canvas) {
        if (cursorVisible) {
            cursorPoint.x = (canvas.getWidth() / 2);
            cursorPoint.y = (canvas.getHeight() / 2);
            final float radius = penSize / 2f;
            canvas.drawCircle(cursorPoint.x, cursorPoint.y, radius, cursorPaints.fillPaint);
            canvas.drawCircle(cursorPoint.x, cursorPoint.y, radius, cursorPaints.strokePaint);
        }
    }

    /**
     * Compares aspect ratios. When the view is narrower than the bitmap, width limits the fit,
     * otherwise height. For example, view 1080x1920 (0.56) and bitmap 3000x2000 (1.5) give
     * 3000/1080, about 2.78.
     */
    private float computeFitScale(int width, int height, int bitmapWidth, int bitmapHeight) {
        final float scaleX = width / (float) height;
        final float scaleY = bitmapWidth / (float) bitmapHeight;
        return scaleX < scaleY ? bitmapWidth / (float) width : bitmapHeight / (float) height;
    }

    /**
     * Fills outputBitmaps[0] with the region cut from the sourceBitmap parameter, [1] with the
     * matching mask, and [2] with the same region of this.sourceBitmap. All three are scaled to
     * the size computeScaledSize returns for limits of 600 by 600.
     */
    private void buildOutputBitmaps(
            final Bitmap sourceBitmap,
            final Bitmap maskBitmap,
            final Bitmap[] outputBitmaps,
            final Rect maskRect) {
        // Widens the rectangle by 25 dp on every side, so the output keeps a margin around the
        // mask.
        final int padding = DensityUtils.dpToPx(25.0F);
        final Rect _maskRect = new Rect();
        _maskRect.left = maskRect.left - padding;
        _maskRect.top = maskRect.top - padding;
        _maskRect.bottom = maskRect.bottom + padding;
        _maskRect.right = maskRect.right + padding;
        final int[] dim = CustomizedStickerHelper.computeScaledSize(_maskRect.width(), _maskRect.height(), 600, 600);
        Bitmap cutoutBitmap = null;
        // If either allocation fails, the exception is printed. Slot [0] then receives null and
        // slot [2] may stay unset, while the mask below is still built.
        try {
            cutoutBitmap = Bitmap.createBitmap(dim[0], dim[1], Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cutoutBitmap);
            final Rect toRect = new Rect(0, 0, dim[0], dim[1]);
            canvas.drawBitmap(sourceBitmap, _maskRect, toRect, null);

            Bitmap originBitmap = Bitmap.createBitmap(cutoutBitmap.getWidth(), cutoutBitmap.getHeight(), cutoutBitmap.getConfig());
            canvas = new Canvas(originBitmap);
            // Uses the field this.sourceBitmap, not the parameter, so slot [2] always shows the
            // unmasked image.
            canvas.drawBitmap(this.sourceBitmap, _maskRect, toRect, null);
            outputBitmaps[2] = originBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bitmap dstMaskBitmap;
        // With a mask, its region is drawn over opaque black. Without one, the whole output is
        // filled white, which gives a mask that keeps everything.
        if (maskBitmap != null && !maskBitmap.isRecycled()) {
            dstMaskBitmap = Bitmap.createBitmap(dim[0], dim[1], Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(dstMaskBitmap);
            Rect srcRect = new Rect(0, 0, dim[0], dim[1]);
            canvas.drawColor(0xFF000000, PorterDuff.Mode.SRC);
            canvas.drawBitmap(maskBitmap, _maskRect, srcRect, null);
        } else {
            dstMaskBitmap = Bitmap.createBitmap(dim[0], dim[1], Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(dstMaskBitmap);
            final Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawColor(0xFF000000, PorterDuff.Mode.SRC);
            canvas.drawRect(new Rect(0, 0, dim[0], dim[1]), paint);
            canvas.save();
        }
        outputBitmaps[0] = cutoutBitmap;
        outputBitmaps[1] = dstMaskBitmap;
    }

    /**
     * Always returns true.
     */
    public boolean isCutoutEnabled() {
        return true;
    }

    public void onViewStateReset() {

    }

    private void setIsDragging(final boolean dragging) {
        this.dragging = dragging;
        invalidate();
    }

    private static void onCancelDialog(final DialogInterface dialogInterface) {
    }

    /**
     * Back cancels the dialog. Returning false lets the key event continue through its default
     * handling.
     */
    private boolean onDialogKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (waitingDialog.isShowing()) {
                try {
                    waitingDialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Runs on the UI thread after a snapshot load. It rebuilds the overlay from the current mask
     * and hides the waiting dialog.
     */
    private void onStepImageLoaded() {
        redrawMask();
        invalidate();
        waitingDialog.dismiss();
    }

    /**
     * Runs on a background thread. A decoded bitmap that is immutable is copied to a mutable one,
     * because resultCanvas must draw into it.
     */
    private void loadStepImage(final String imagePath) {
        Bitmap image = CustomizedStickerHelper.decodeBitmap(imagePath);
        if (image != null && !image.isMutable()) {
            final Bitmap copy = image.copy(image.getConfig(), true);
            image.recycle();
            image = copy;
        }
        final Bitmap loaded = image;
        // The swap happens on the UI thread, and the old mask is recycled only there. If decoding
        // failed, the current mask stays, but the overlay is still refreshed and the dialog
        // hidden.
        listener.runOnUiThread(() -> {
            if (loaded != null) {
                resultBitmap.recycle();
                resultBitmap = loaded;
                resultCanvas = new Canvas(resultBitmap);
            }
            onStepImageLoaded();
        });
    }

    /**
     * Depends on inverseMatrix having been inverted from baseMatrix just before, in ACTION_DOWN.
     * Both paths start at the mapped point.
     */
    private void onTouchDown(final float x, final float y) {
        float realX = x, realY = y;
        float[] pos = new float[]{realX, realY};
        inverseMatrix.mapPoints(pos);
        realX = pos[0];
        realY = pos[1];
        strokePath.reset();
        strokePath.moveTo(realX, realY);
        maskStrokePath.reset();
        maskStrokePath.moveTo(realX, realY);
        drawStroke(false);
        lastX = realX;
        lastY = realY;
        invalidate();
    }

    /**
     * Discards an uncommitted stroke. It resets the path and rebuilds the overlay from
     * resultBitmap, which wipes the preview. Nothing happens when no stroke is in progress.
     */
    private void clearPendingPath() {
        if (strokePath.isEmpty()) {
            return;
        }
        strokePath.reset();
        redrawMask();
    }

    /**
     * Returns {canUndo, canRedo, undo stack not empty, true} after the change.
     */
    @MainThread
    public boolean[] redo() {
        if (canRedo()) {
            // Takes the step undone most recently, since undo inserts at index 0.
            final HistoryStep step = redoStack.remove(0);
            if (DRAWING_MODE.BRUSH == step.drawMode) {
                // Moves maskIndex forward one place modulo 11, mirroring the decrement in undo.
                maskIndex = (maskIndex + 1) % 11;
            }
            // A stroke step has no bitmap. Its segmentation state is stepped forward and its saved
            // snapshot reloaded in the background. A bitmap step, the initial mask, is painted
            // straight back.
            if (null == step.bitmap) {
                waitingDialog.show();
                if (DRAWING_MODE.BRUSH == step.drawMode) {
                    imageSegment.redo(this.processMaskBitmap, 1);
                }
                final String pathFile = step.maskPath;
                BackgroundExecutor.execute(() -> loadStepImage(pathFile));
            } else {
                resultCanvas.drawBitmap(step.bitmap, 0, 0, null);
                redrawMask();
            }
            undoStack.add(step);
            invalidate();
        }
        return new boolean[]{canUndo(), canRedo(), undoStack.size() > 0, true};
    }

    /**
     * Returns the same four flags as redo, with the third computed from the size after removal.
     */
    @MainThread
    public boolean[] undo() {
        int size = undoStack.size();
        if (canUndo()) {
            final HistoryStep step = undoStack.remove(size - 1);
            size--;
            if (DRAWING_MODE.BRUSH == step.drawMode) {
                // Steps maskIndex back with wrap-around, so 0 becomes 10.
                maskIndex--;
                if (maskIndex < 0) {
                    maskIndex += 11;
                }
            }
            final String current = step.previousMaskPath;
            // A stroke step reloads the snapshot taken before the stroke. Undoing the initial-mask
            // step clears the mask to fully transparent.
            if (null == step.bitmap) {
                waitingDialog.show();
                if (DRAWING_MODE.BRUSH == step.drawMode) {
                    imageSegment.undo(this.processMaskBitmap, 1);
                }
                BackgroundExecutor.execute(() -> loadStepImage(current));
            } else {
                resultCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
                redrawMask();
            }
            redoStack.add(0, step);
            invalidate();
        }
        return new boolean[]{canUndo(), canRedo(), size > 0, true};
    }

    /**
     * Sets released before locking, so a processMaskAsync that starts afterwards returns at once.
     * One that is running keeps the monitor, and the bitmaps are recycled only after it finishes.
     */
    public void release() {
        released = true;
        synchronized (this) {
            if (processMaskBitmap != null && !processMaskBitmap.isRecycled()) {
                processMaskBitmap.recycle();
                processMaskBitmap = null;
            }

            if (initialMaskBitmap != null && !initialMaskBitmap.isRecycled()) {
                initialMaskBitmap.recycle();
                initialMaskBitmap = null;
            }

            if (maskBitmap != null && !maskBitmap.isRecycled()) {
                maskBitmap.recycle();
                maskBitmap = null;
            }

            if (resultBitmap != null && !resultBitmap.isRecycled()) {
                resultBitmap.recycle();
                resultBitmap = null;
            }
        }
    }

    public void setCutoutListener(final CutoutListener listener) {
        this.listener = listener;
    }

    @MainThread
    public void setGeneratingMode(final boolean generatingMode) {
        this.generating = generatingMode;
    }

    /**
     * Invalid bitmaps are ignored. Each accepted image gets a new transparent processMaskBitmap
     * and resultBitmap at the source size, and setMask and undo/redo draw into those.
     */
    public void setImage(final Bitmap bitmap, final boolean alignCenter) {
        if (BitmapUtil.isValid(bitmap)) {
            sourceBitmap = bitmap;
            if (this.touchHandler != null) {
                touchHandler.magnifier.sourceBitmap = this.sourceBitmap;
            }
            bitmapWidth7 = sourceBitmap.getWidth();
            bitmapHeight7 = sourceBitmap.getHeight();
            setBitmapAndInvalidate(sourceBitmap, alignCenter);
            initLayout();
            processMaskBitmap = Bitmap.createBitmap(bitmapWidth7, bitmapHeight7, Bitmap.Config.ARGB_8888);
            resultBitmap = Bitmap.createBitmap(bitmapWidth7, bitmapHeight7, Bitmap.Config.ARGB_8888);
            resultCanvas = new Canvas(resultBitmap);
        }
    }

    /**
     * The bounding box is dereferenced, so it must not be null. A non-empty box keeps a copy as
     * the initial mask, draws it into resultBitmap and makes it the first undo step. An empty box
     * starts with a cleared overlay and no history.
     */
    @MainThread
    public void setMask(final Bitmap bitmap, final Rect boundingBox) {
        if (null == bitmap) {
            return;
        }

        try {
            if (!boundingBox.isEmpty()) {
                initialMaskBitmap = bitmap.copy(bitmap.getConfig(), true);
            } else {
                initialMaskBitmap = null;
            }
            this.maskBitmap = bitmap;
            maskCanvas = new Canvas(this.maskBitmap);
            if (touchHandler != null) {
                touchHandler.magnifier.overlayBitmap = this.maskBitmap;
            }
        } catch (OutOfMemoryError e) {
            PugLog.recordLevel3("CutoutView", "failed to create mask bitmap with config ARGB_8888, oom, quit...");
            if (listener != null) {
                listener.onOutOfMemory();
            }

            return;
        }
        undoStack.clear();
        redoStack.clear();
        if (initialMaskBitmap != null) {
            resultCanvas.drawBitmap(initialMaskBitmap, 0, 0, null);
            redrawMask();
            undoStack.add(new HistoryStep(initialMaskBitmap, boundingBox));
        } else {
            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        }
        invalidate();
    }

    /**
     * The magnifier uses the same value, so its centre circle matches the brush size.
     */
    public void setPenSize(int size) {
        this.penSize = size;
        if (touchHandler != null) {
            touchHandler.magnifier.penSize = size;
        }
    }

    public void showCursor() {
        cursorVisible = true;
        invalidate();
    }

    public void hideCursor() {
        cursorVisible = false;
        invalidate();
    }

    public void setDrawingMode(final DRAWING_MODE mode) {
        drawingMode = mode;
    }

    public void setImageSegment(final ImageSegment imageSegment) {
        this.imageSegment = imageSegment;
    }

    @Override
    public void onScaleUpdated(final float scale) {
        scale6 *= scale;
    }

    @Override
    public float getScale() {
        return scale6;
    }

    public void setMaskBgColor(final int maskBgColor) {
        this.maskBgColor = maskBgColor;
    }

    public void setMaskPathColor(final int maskPathColor) {
        this.maskPathColor = maskPathColor;
    }

    public DRAWING_MODE getDrawMode() {
        return drawingMode;
    }

    /**
     * Leaving compare mode rebuilds the overlay, because drawFrame in compare mode overwrote
     * maskBitmap with cut-out pixels.
     */
    public void setCompareMode(final boolean compareMode) {
        this.compareMode = compareMode;
        if (!compareMode) {
            redrawMask();
        }
        invalidate();
    }

    public boolean canUndo() {
        // Undo also stops once 10 steps are waiting for redo.
        return undoStack.size() > 0 && redoStack.size() < 10;
    }

    public boolean canRedo() {
        return redoStack.size() > 0;
    }

    public boolean hasMaskEdits() {
        return undoStack.size() > 0;
    }

    @Override
    public void drawFrame(final Canvas canvas, final boolean infoOverlayEnabled) {
        if (compareMode && !isAnimating && infoOverlayEnabled && bitmapRect != null) {
            tilesDrawable.draw(canvas);
            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
            maskCanvas.drawBitmap(resultBitmap, 0, 0, bitmapPaint7);
            bitmapPaint7.setXfermode(SRC_IN_XFERMODE);
            maskCanvas.drawBitmap(sourceBitmap, 0, 0, bitmapPaint7);
            bitmapPaint7.setXfermode(null);
            canvas.drawBitmap(maskBitmap, baseMatrix, bitmapPaint7);
        } else {
            super.drawFrame(canvas, infoOverlayEnabled);
        }
    }

    @Override
    protected void drawExtra(final Canvas canvas, final Matrix drawMatrix) {
        if (isAnimating) {
            canvas.drawBitmap(maskBitmap, drawMatrix, bitmapPaint7);
        }
    }

    /**
     * Draws the overlay over the base drawing. It also refreshes the tile bounds and the
     * magnifier's border rectangle from the bitmap's current screen rectangle, and draws the
     * cursor last so it sits on top.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            return;
        }
        if (!BitmapUtils.isAvailable(this.sourceBitmap)) {
            return;
        }
        if (generating) {
            return;
        }
        if (bitmapRect == null || maskBitmap == null) {
            return;
        }
        if (!isAnimating && !maskBitmap.isRecycled()) {
            canvas.drawBitmap(maskBitmap, baseMatrix, bitmapPaint7);
        }
        mappedRect.setEmpty();
        baseMatrix.mapRect(mappedRect, bitmapRect);
        tilesDrawable.setBounds((int) mappedRect.left, (int) mappedRect.top, (int) mappedRect.right, (int) mappedRect.bottom);
        touchHandler.updateBorderRect(mappedRect);
        drawCursor(canvas);
    }

    @Override
    public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isInEditMode()) {
            return;
        }
        if (!BitmapUtils.isAvailable(this.sourceBitmap)) {
            return;
        }
        initLayout();
    }

    /**
     * Needs at least two slots in staticsFlags and three in outputBitmaps. With no history, or
     * when the mask bounds clamp to an empty rectangle, the whole image is exported with an
     * all-white mask.
     */
    public void exportResult(final Bitmap[] outputBitmaps, final boolean[] staticsFlags) {
        staticsFlags[0] = brushUsed;
        staticsFlags[1] = eraserUsed;
        if (undoStack.size() == 0) {
            buildOutputBitmaps(sourceBitmap, null, outputBitmaps, new Rect(0, 0, bitmapWidth7, bitmapHeight7));
        } else {
            // The four values are used as left, top, right and bottom, then clamped to the bitmap
            // size.
            final int[] maskBounds = FilterProcessor.renderCutoutProc(maskBitmap);
            final Rect maskRect = new Rect();
            maskRect.left = Math.max(0, maskBounds[0]);
            maskRect.top = Math.max(0, maskBounds[1]);
            maskRect.right = Math.min(bitmapWidth7, maskBounds[2]);
            maskRect.bottom = Math.min(bitmapHeight7, maskBounds[3]);
            if (maskRect.width() <= 0 || maskRect.height() <= 0) {
                buildOutputBitmaps(sourceBitmap, null, outputBitmaps, new Rect(0, 0, bitmapWidth7, bitmapHeight7));
            } else {
                // Builds the source clipped to the mask with SRC_IN. It is recycled afterwards,
                // once buildOutputBitmaps has drawn it into new bitmaps.
                final Bitmap filteredBitmap = Bitmap.createBitmap(bitmapWidth7, bitmapHeight7, maskBitmap.getConfig());
                final Canvas filterCanvas = new Canvas(filteredBitmap);
                filterCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
                filterCanvas.drawBitmap(resultBitmap, 0, 0, bitmapPaint7);
                bitmapPaint7.setXfermode(SRC_IN_XFERMODE);
                filterCanvas.drawBitmap(sourceBitmap, 0, 0, bitmapPaint7);
                bitmapPaint7.setXfermode(null);
                buildOutputBitmaps(filteredBitmap, resultBitmap, outputBitmaps, maskRect);
                filteredBitmap.recycle();
            }
        }
    }

    public enum DRAWING_MODE {
        BRUSH, ERASER
    }

    /**
     * Two kinds of step exist. A bitmap step holds the initial mask in bitmap, and a stroke step
     * holds previousMaskPath and maskPath, the snapshots taken before and after the stroke.
     */
    private static class HistoryStep {

        String maskPath;

        Bitmap bitmap;

        Rect rect;

        String previousMaskPath;

        DRAWING_MODE drawMode;

        float strokeWidth;

        public Path path;

        HistoryStep(final Bitmap bitmap, final Rect rect) {
            drawMode = DRAWING_MODE.BRUSH;
            this.bitmap = bitmap;
            this.rect = rect;
            this.path = null;
        }

        HistoryStep(
                final Path strokePath,
                final float strokeWidth,
                final DRAWING_MODE drawMode,
                final String previousMaskPath,
                final String maskPath) {
            this.strokeWidth = strokeWidth;
            this.drawMode = drawMode;
            this.path = strokePath;
            this.previousMaskPath = previousMaskPath;
            this.maskPath = maskPath;
            this.bitmap = null;
            this.rect = null;
        }

    }

    /**
     * runOnUiThread is how background work gets back to the UI thread. onDrawStart and onDrawEnd
     * bracket each touch gesture, onStepRecorded follows each recorded stroke step, and setMask
     * calls onOutOfMemory.
     */
    public interface CutoutListener {

        void runOnUiThread(Runnable r);

        void onDrawStart();

        void onDrawEnd();

        void onStepRecorded();

        void onOutOfMemory();

    }

    private static class CursorPaints {

        Paint strokePaint;

        Paint fillPaint;

        CursorPaints() {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setAntiAlias(true);
            strokePaint.setStrokeWidth(2f);
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(0x7FFFFFFF);
            fillPaint.setAntiAlias(true);
        }

    }

    /**
     * Shows the bitmap region under the finger in a pop-up loupe. A centre circle of the pen
     * diameter marks the brush size.
     */
    private static class MagnifierView extends View {

        /**
         * On the loupe, SRC_IN draws the source only where the rounded background is already
         * opaque, and SRC_ATOP keeps the overlay inside that same area.
         */
        private static final Xfermode srcInXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

        private static final Xfermode srcAtopXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

        private Bitmap sourceBitmap;

        private Bitmap overlayBitmap;

        private Matrix displayMatrix;

        /**
         * A square of twice magnifierSize in screen pixels, placed around the finger. onDraw maps
         * it back to bitmap coordinates to choose the source region.
         */
        private RectF focusRect;

        private RectF borderRect = new RectF();

        private int penSize = 15;

        private boolean hidden = false;

        private float touchX;

        private float touchY;

        private final float[] touchPoint = new float[2];

        private final Matrix inverseMatrix = new Matrix();

        private final RectF srcRect = new RectF();

        private final Rect srcIntRect = new Rect();

        private final RectF dstRect = new RectF();

        private final Rect dstIntRect = new Rect();

        private Paint bitmapPaint = new Paint();

        /**
         * Paint for the mask overlay drawn on top of the source.
         */
        private Paint overlayPaint;

        private Paint borderPaint;

        private Paint outlinePaint;

        private Paint centerFillPaint;

        private Paint backgroundPaint;

        private float cornerRadius;

        public MagnifierView(final Context ctx) {
            super(ctx);
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setColor(0xFF008000);
            bitmapPaint.setStyle(Paint.Style.FILL);
            bitmapPaint.setXfermode(srcInXfermode);
            overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            overlayPaint.setXfermode(srcAtopXfermode);
            if (borderPaint == null) {
                borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setColor(android.graphics.Color.WHITE);
                borderPaint.setAntiAlias(true);
                borderPaint.setStrokeWidth(2f);
            }
            if (outlinePaint == null) {
                outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                outlinePaint.setStyle(Paint.Style.STROKE);
                outlinePaint.setColor(android.graphics.Color.WHITE);
                outlinePaint.setAntiAlias(true);
                outlinePaint.setStrokeWidth(2f * ScreenConfig.density);
            }
            if (centerFillPaint == null) {
                centerFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                centerFillPaint.setStyle(Paint.Style.FILL);
                centerFillPaint.setColor(0x7F172B58);
                centerFillPaint.setAntiAlias(true);
            }
            backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(getResources().getColor(R.color.beauty_velnedor_bg));
            cornerRadius = getResources().getDimension(R.dimen.beauty_pop_view_round_coners);
        }

        /**
         * Maps focusRect through the inverse display matrix, then draws that bitmap region and the
         * same overlay region into the square of twice magnifierSize. The outline and the pen
         * circle go on top.
         */
        @Override
        protected void onDraw(final Canvas canvas) {
            if (hidden) {
                return;
            }
            touchPoint[0] = touchX;
            touchPoint[1] = touchY;
            inverseMatrix.reset();
            displayMatrix.invert(inverseMatrix);
            inverseMatrix.mapPoints(touchPoint);
            srcRect.set(0, 0, 0, 0);
            inverseMatrix.mapRect(srcRect, focusRect);
            dstRect.set(0, 0, TouchHandler.magnifierSize * 2, TouchHandler.magnifierSize * 2);
            canvas.drawRoundRect(dstRect, cornerRadius, cornerRadius, backgroundPaint);
            srcIntRect.left = (int) srcRect.left;
            srcIntRect.top = (int) srcRect.top;
            srcIntRect.right = (int) srcRect.right;
            srcIntRect.bottom = (int) srcRect.bottom;
            canvas.drawBitmap(sourceBitmap, srcIntRect, dstRect, bitmapPaint);
            dstIntRect.left = (int) srcRect.left;
            dstIntRect.top = (int) srcRect.top;
            dstIntRect.right = (int) srcRect.right;
            dstIntRect.bottom = (int) srcRect.bottom;
            canvas.drawBitmap(overlayBitmap, dstIntRect, dstRect, overlayPaint);
            canvas.drawRoundRect(dstRect, cornerRadius, cornerRadius, outlinePaint);
            final float cx = getWidth() / 2f;
            final float cy = getHeight() / 2f;
            canvas.drawCircle(cx, cy, penSize / 2f, centerFillPaint);
            canvas.drawCircle(cx, cy, penSize / 2f, borderPaint);
        }

    }

    private static class TouchHandler implements View.OnTouchListener {

        /**
         * magnifierY is the fixed top offset of the loupe, 46 dp. magnifierSize is one sixth of
         * the screen width, so the popup is one third of the screen width on each side.
         */
        private static final int magnifierY = (int) (ScreenConfig.density * 46);

        private static int magnifierSize = ScreenConfig.screenWidth / 6;

        private CutoutView cutoutView;

        private MagnifierView magnifier;

        private PopupWindow magnifierPopup;

        private boolean outOfBounds;

        private float pinchDistance = 1f;

        private PointF midPoint = new PointF();

        private PointF lastMidPoint = new PointF();

        private boolean enabled = true;

        private Point magnifierPos;

        private float[] touchPoint = new float[2];

        private ArrayList<PointF> pathPoints;

        private Mode mode = Mode.UNDEFINED;

        private enum Mode {
            UNDEFINED,
            DRAW,
            PINCHZOOM
        }

        protected int touchState = 0;

        private int viewScreenX;

        private int viewScreenY;

        float downX;

        float downY;

        /**
         * Posted 100 ms after ACTION_DOWN and removed on lift or when a second finger lands. A
         * quick tap or an early pinch therefore never shows the loupe.
         */
        Runnable showMagnifierRunnable = new Runnable() {

            @Override
            public void run() {
                if (!enabled) {
                    return;
                }
                if (magnifierPopup.isShowing()) {
                    magnifierPopup.dismiss();
                }
                try {
                    magnifierPopup.showAtLocation(cutoutView, Gravity.START | Gravity.TOP, magnifierPos.x, magnifierY);
                } catch (Throwable thr) {
                    thr.printStackTrace();
                    PugLog.recordThrowable("CutoutView", thr);
                }
            }

        };

        TouchHandler(final CutoutView cutoutView) {
            this.cutoutView = cutoutView;
            magnifierPos = new Point(0, 0);
            magnifier = new MagnifierView(cutoutView.getContext());
            magnifierPopup = new SecurePopupWindow(magnifier, magnifierSize * 2, magnifierSize * 2);
            magnifierPopup.setAnimationStyle(0);
            magnifier.focusRect = new RectF(0, 0, magnifierSize * 2, magnifierSize * 2);
            pathPoints = new ArrayList<>();
        }

        void updateBorderRect(final RectF borderRect) {
            magnifier.borderRect.set(borderRect);
        }

        public void setDisplayMatrix(final Matrix displayMatrix) {
            magnifier.displayMatrix = displayMatrix;
        }

        /**
         * Averages the first two pointers; the event must have at least two.
         */
        private void computeMidPoint(final PointF outPoint, final MotionEvent event) {
            final float x = (event.getX(0) + event.getX(1)) / 2;
            final float y = (event.getY(0) + event.getY(1)) / 2;
            outPoint.set(x, y);
        }

        /**
         * Returns 0 with fewer than two pointers, which keeps pinch handling below its 10-pixel
         * threshold.
         */
        private float pointerDistance(final MotionEvent event) {
            if (event.getPointerCount() < 2) {
                return 0;
            }
            final float x = event.getX(0) - event.getX(1);
            final float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }

        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
            try {
                int[] locations = new int[2];
                view.getLocationOnScreen(locations);
                viewScreenX = locations[0];
                viewScreenY = locations[1];
                final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
                int eX = (int) event.getX();
                int eY = (int) event.getY();
                // move the magnifier to the opposite side when the finger covers it
                if (eX < 2 * magnifierSize && eY > magnifierY && eY < magnifierY + 2 * magnifierSize) {
                    // For example, with a width of 1080 and magnifierSize 180, a touch at x < 360
                    // in the loupe band moves the loupe to x = 720 plus the view's screen x. Only
                    // the x of magnifierPos is used when showing or updating the popup.
                    magnifierPos.set(view.getWidth() - 2 * magnifierSize + viewScreenX, viewScreenY);
                } else if (eX > view.getWidth() - 2 * magnifierSize && eY > magnifierY && eY < magnifierY + 2 * magnifierSize) {
                    magnifierPos.set(viewScreenX, viewScreenY);
                }

                switch (actionCode) {
                    case MotionEvent.ACTION_DOWN:
                        magnifier.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        downX = eX;
                        downY = eY;
                        magnifier.touchX = eX;
                        magnifier.touchY = eY;
                        resetMagnifierHidden();
                        magnifier.focusRect.offsetTo(eX - magnifierSize, eY - magnifierSize);

                        mode = Mode.DRAW;
                        // Must come before onTouchDown, which maps the point through this inverse.
                        cutoutView.baseMatrix.invert(cutoutView.inverseMatrix);
                        cutoutView.onTouchDown(eX, eY);
                        if (DRAWING_MODE.BRUSH == cutoutView.drawingMode) {
                            cutoutView.hasPendingPath = true;
                            cutoutView.postInvalidate();
                            pathPoints.clear();
                            touchPoint[0] = event.getX();
                            touchPoint[1] = event.getY();
                            cutoutView.inverseMatrix.mapPoints(touchPoint);
                            // Points are normalised by the bitmap size. For example, (540, 960) in
                            // a 1080x1920 bitmap gives (0.5, 0.5).
                            pathPoints.add(new PointF(touchPoint[0] / cutoutView.bitmapWidth7, touchPoint[1] / cutoutView.bitmapHeight7));
                        }
                        // outOfBounds is set when isOutside returns false for the point. On lift,
                        // only strokes with this flag are committed.
                        if (!cutoutView.isOutside(eX, eY)) {
                            outOfBounds = true;
                        }
                        view.removeCallbacks(showMagnifierRunnable);
                        view.postDelayed(showMagnifierRunnable, 100);
                        magnifier.invalidate();
                        if (cutoutView.listener != null) {
                            cutoutView.listener.runOnUiThread(this::notifyDrawStart);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (touchState == 2) {
                            cutoutView.updateScale();
                            cutoutView.fitToView(false, false, 0, true);
                        }
                        cutoutView.hasPendingPath = false;
                        touchState = 0;
                        view.removeCallbacks(showMagnifierRunnable);
                        // The path is closed at the last point. The point list is copied because
                        // the next ACTION_DOWN clears pathPoints. The background task holds the
                        // view's monitor, so commits run one at a time and never overlap release.
                        if (mode == Mode.DRAW && outOfBounds) {
                            cutoutView.waitingDialog.show();

                            cutoutView.strokePath.lineTo(cutoutView.lastX, cutoutView.lastY);
                            cutoutView.maskStrokePath.lineTo(cutoutView.lastX, cutoutView.lastY);

                            ArrayList<PointF> copiedPathPoints = new ArrayList<>(pathPoints);
                            BackgroundExecutor.execute(() -> {
                                synchronized (cutoutView) {
                                    processMaskAsync(copiedPathPoints);
                                }
                            });
                        } else {
                            // Strokes without the flag, and gestures that turned into a pinch, are
                            // dropped and their preview wiped.
                            cutoutView.clearPendingPath();
                        }
                        outOfBounds = false;
                        magnifierPopup.dismiss();
                        mode = Mode.UNDEFINED;
                        cutoutView.listener.runOnUiThread(this::notifyDrawEnd);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mode == Mode.PINCHZOOM) {
                            final float dPinchDist = pointerDistance(event);
                            // The pinch factor is the ratio of the current finger distance to the
                            // previous one. For example, 220/200 gives 1.1, centred between the
                            // old and new midpoints, while the view also pans by the midpoint's
                            // shift.
                            if (dPinchDist > 10) {
                                cutoutView.setIsDragging(true);
                                final float scale = dPinchDist / pinchDistance;
                                computeMidPoint(midPoint, event);
                                final float cx = (lastMidPoint.x + midPoint.x) / 2;
                                final float cy = (lastMidPoint.y + midPoint.y) / 2;
                                final float tdx = midPoint.x - lastMidPoint.x;
                                final float tdy = midPoint.y - lastMidPoint.y;
                                computeMidPoint(lastMidPoint, event);
                                cutoutView.zoomAt(cx, cy, scale);
                                cutoutView.translateView(tdx, tdy);
                                pinchDistance = dPinchDist;
                                lastMidPoint.set(midPoint);
                            }
                        } else if (mode == Mode.DRAW) {
                            magnifier.touchX = eX;
                            magnifier.touchY = eY;
                            cutoutView.setIsDragging(false);
                            // The loupe hides while isOutside returns true, and outOfBounds
                            // latches once any point passes the check.
                            if (!cutoutView.isOutside(magnifier.touchX, magnifier.touchY)) {
                                outOfBounds = true;
                                magnifier.hidden = false;
                            } else {
                                magnifier.hidden = true;
                            }
                            if (DRAWING_MODE.BRUSH == cutoutView.drawingMode) {
                                touchPoint[0] = magnifier.touchX;
                                touchPoint[1] = magnifier.touchY;
                                cutoutView.inverseMatrix.mapPoints(touchPoint);
                                pathPoints.add(new PointF(touchPoint[0] / cutoutView.bitmapWidth7, touchPoint[1] / cutoutView.bitmapHeight7));
                                cutoutView.hasPendingPath = true;
                            }
                            cutoutView.onTouchMove(magnifier.touchX, magnifier.touchY);
                            magnifier.focusRect.offsetTo(eX - magnifierSize, eY - magnifierSize);
                        }
                        // Passing -1 keeps the popup's size and moves it only.
                        magnifierPopup.update(magnifierPos.x, magnifierY, -1, -1);
                        magnifier.invalidate();
                        break;
                    // A second finger ends drawing: the loupe closes and the pending stroke is
                    // discarded. Pinch mode starts only when the fingers are more than 10 pixels
                    // apart. Once one finger lifts, pointerDistance returns 0, so further moves do
                    // nothing until the next ACTION_DOWN.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        touchState = 2;
                        view.removeCallbacks(showMagnifierRunnable);
                        magnifierPopup.dismiss();
                        cutoutView.hasPendingPath = false;
                        if (mode == Mode.DRAW) {
                            cutoutView.clearPendingPath();
                        }
                        pinchDistance = pointerDistance(event);
                        if (pinchDistance > 10) {
                            computeMidPoint(lastMidPoint, event);
                            cutoutView.setFocusPoint(lastMidPoint);
                            mode = Mode.PINCHZOOM;
                        } else {
                            mode = Mode.UNDEFINED;
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        if (touchState == 2) {
                            cutoutView.updateScale();
                            cutoutView.fitToView(false, false, 0, true);
                        }
                        touchState = 0;
                        cutoutView.invalidate();
                        view.removeCallbacks(showMagnifierRunnable);
                        PugLog.recordLevel1("CutoutView", "mBorderRect.height() = " + magnifier.borderRect.height()
                                + "~~mBorderRect.width() = " + magnifier.borderRect.width());
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (touchState == 2) {
                            cutoutView.updateScale();
                            cutoutView.fitToView(false, false, 0, true);
                        }
                        touchState = 0;
                        cutoutView.invalidate();
                        break;
                    default:
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        private void resetMagnifierHidden() {
            magnifier.hidden = false;
        }

        /**
         * Runs on a background thread holding the view's monitor. It writes the snapshot before
         * the stroke if needed, applies the stroke to resultBitmap, saves the snapshot after it,
         * and posts the undo record to the UI thread.
         */
        private void processMaskAsync(final ArrayList<PointF> points) {
            if (cutoutView.released) {
                return;
            }
            String previousMaskPath = "";
            if (cutoutView.undoStack.size() > 0) {
                previousMaskPath = cutoutView.undoStack.get(cutoutView.undoStack.size() - 1).maskPath;
            }
            // Bitmap steps and an empty stack have no snapshot, so the current mask is saved
            // first. For example, with maskIndex 10 this writes 0.png as the previous state and
            // the new step then uses 1.png.
            if (TextUtils.isEmpty(previousMaskPath)) {
                ++cutoutView.maskIndex;
                cutoutView.maskIndex = cutoutView.maskIndex % 11;
                File previousMaskPathFile = new File(CutoutView.MASK_DIR, cutoutView.maskIndex + ".png");
                CustomizedStickerHelper.saveBitmap(cutoutView.resultBitmap, previousMaskPathFile);
                previousMaskPath = previousMaskPathFile.getPath();
            }
            ++cutoutView.maskIndex;
            cutoutView.maskIndex = cutoutView.maskIndex % 11;
            File maskPathFile = new File(CutoutView.MASK_DIR, cutoutView.maskIndex + ".png");
            String finalMaskPath = previousMaskPath;
            if (DRAWING_MODE.BRUSH == cutoutView.drawingMode) {
                // The white stroke goes into resultBitmap first. addPoints then updates
                // processMaskBitmap, which is drawn over the mask with the default blend.
                cutoutView.drawStroke(true);
                if (cutoutView.processMaskBitmap != null && !cutoutView.processMaskBitmap.isRecycled()) {
                    cutoutView.imageSegment.addPoints(points, false, false, cutoutView.processMaskBitmap, null);
                } else {
                    if (cutoutView.processMaskBitmap != null) {
                        PugLog.recordLevel1("CutoutView", "mProcessMaskBitmap is recycled, guess memory high caused");
                    } else {
                        PugLog.recordLevel1("CutoutView", "mProcessMaskBitmap is null");
                    }
                    return;
                }
                if (cutoutView.processMaskBitmap == null || cutoutView.processMaskBitmap.isRecycled()) {
                    if (cutoutView.processMaskBitmap != null) {
                        PugLog.recordLevel1("CutoutView", "addPoints mProcessMaskBitmap is recycled, guess memory high caused");
                    } else {
                        PugLog.recordLevel1("CutoutView", "addPoints mProcessMaskBitmap is null");
                    }
                    return;
                }
                cutoutView.resultCanvas.drawBitmap(cutoutView.processMaskBitmap, 0, 0, cutoutView.bitmapPaint7);
                CustomizedStickerHelper.saveBitmap(cutoutView.resultBitmap, maskPathFile);

                // The brush result can reach beyond the drawn stroke, so the overlay is rebuilt
                // before the step is recorded.
                cutoutView.listener.runOnUiThread(() -> onMaskStepSaved(finalMaskPath, maskPathFile));
            } else {
                // The eraser preview has already cleared the overlay, so only the mask is updated
                // and saved here.
                cutoutView.strokePath.lineTo(cutoutView.lastX, cutoutView.lastY);
                cutoutView.drawStroke(true);
                CustomizedStickerHelper.saveBitmap(cutoutView.resultBitmap, maskPathFile);
                cutoutView.listener.runOnUiThread(() -> onPathStepSaved(finalMaskPath, maskPathFile));
            }
        }

        private void onMaskStepSaved(final String previousMaskPath, final File maskPathFile) {
            cutoutView.redrawMask();
            cutoutView.saveStep(previousMaskPath, maskPathFile.getPath());
        }

        private void onPathStepSaved(final String previousMaskPath, final File maskPathFile) {
            cutoutView.saveStep(previousMaskPath, maskPathFile.getPath());
        }

        private void notifyDrawStart() {
            cutoutView.listener.onDrawStart();
        }

        private void notifyDrawEnd() {
            cutoutView.listener.onDrawEnd();
        }

    }

}
