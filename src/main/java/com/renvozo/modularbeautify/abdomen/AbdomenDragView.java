/*
 * Shows text stickers over a dark background; the user can drag, stretch, copy, rotate and delete
 * them, and they are composed into a result bitmap. An entity enters through addTextIfAllowed,
 * then addTextWhenReady, addText and addTextEntity. That path stores a clone as the current
 * entity, appends it to textEntities and asks the base view for a matching drag image.
 * composeResultBitmap walks dragImageEntities and, for each one, has renderTextBitmap look up
 * textEntities at the same index, so deletions remove the same index from both lists. The mode
 * field picks between moving stickers (value 2) and drawing a touch circle with stickers frozen.
 */
package com.renvozo.modularbeautify.abdomen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ui.BitmapUtils;
import clickutil.RapidActionGuard;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.core.processor.MteDrawTextProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.widget.BodyDragImageView;
import com.renvozo.meitupic.meltenor.core.entities.BodyLineStickEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.sticker.BodyLineBaseView;
import com.renvozo.meitupic.modularbeautify.R;
import com.renvozo.modularbeautify.BodyMainActivity;
import com.renvozo.pug.core.PugLog;
import display.DensityUtils;
import logging.Logger2;
import app.material.feedback.TipBar;
import screen.ScreenConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AbdomenDragView extends BodyLineBaseView {
    /**
     * True from ACTION_DOWN or ACTION_MOVE until ACTION_UP or ACTION_CANCEL; while true and mode
     * is not 2, onDraw draws the touch circle.
     */
    private boolean touchActive;

    /**
     * Starts at 2, the value in which stickers can be moved and selected; onTouchEvent and onDraw
     * both test it.
     */
    private int mode = 2;

    /**
     * Last touch position in view coordinates and the centre of the circle drawn by
     * drawTouchCircle.
     */
    private PointF touchPoint = new PointF();

    /**
     * Current entity. addTextEntity sets it to a clone, removeCurrentText resets it to the last
     * remaining entity or null, and setTextEntity stores its argument as is.
     */
    private TextEntity textEntity;

    /**
     * Created lazily on the first drawTouchCircle call; the same goes for strokePaint.
     */
    protected Paint fillPaint;

    /**
     * When false, onDraw paints only the background and skips the base view's drawing.
     */
    protected boolean dragEntitiesVisible = true;

    protected Paint strokePaint;

    public void setSurfaceView(AbdomenMTSurfaceView mNativeGLSurfaceView) {
    }

    /**
     * May be null; the too-many-entities tip is then never shown.
     */
    private TipBar promptController;

    public AbdomenDragView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initControls();
    }

    /**
     * Records only the flag and position, then redraws. getX and getY without an index read the
     * first pointer, and ACTION_POINTER_DOWN is ignored, so a second finger does not move the
     * circle.
     */
    private void handleTouch(MotionEvent motionEvent) {
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchActive = true;
                touchPoint.set(motionEvent.getX(), motionEvent.getY());
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                touchActive = true;
                touchPoint.set(motionEvent.getX(), motionEvent.getY());
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchActive = false;
                invalidate();
                break;
            default:
                break;
        }
    }

    @SuppressLint("MissingPermission")
    private void initControls() {
        // Semi-transparent white, used for both border colours.
        int whiteColor = Color.parseColor("#CCFFFFFF");
        setBorderColor(whiteColor, whiteColor);
        setBorderStrokeWidth(DensityUtils.dpToPx(1.0F));
        setLimitBoundary(true);
        setNeedHorizontalFlipControlImage(true);

        // Sets up four corner controls. Top-left stretches, bottom-left copies and top-right
        // deletes; bottom-right zooms and rotates, and its listener only reports the analytics
        // event.
        setTopLeftImage(BitmapFactory.decodeResource(getResources(), R.drawable.meitu_body_resize_icon));
        setOnTopLeftImageTouchListener(this::stretchShape);
        setNeedLeftBottomControlImage(true);
        setLeftBottomImage(BitmapFactory.decodeResource(getResources(), R.drawable.meitu_velnedor__text_copy));
        setOnBottomLeftImageTouchListener(this::copyText);
        setTopRightImage(BitmapFactory.decodeResource(getResources(), R.drawable.meitu_beauty_abdomen_delete));
        setOnTopRightImageTouchListener(this::deleteText);
        setNeedZoomRotateControlImage(true);

        setBottomRightImage(BitmapFactory.decodeResource(getResources(), R.drawable.meitu_beauty_body__rorate_icon));
        setScaleListener(AbdomenDragView::onZoomRotateClicked);
    }

    /**
     * Caches the current drag image's shape before switching the move type to SHAPE_CHANGE.
     * postInvalidate queues the redraw, so it can also be called off the UI thread.
     */
    private void stretchShape() {
        getCurrentDragImage().cacheShape();

        setRectFMoveType(BodyDragImageView.RectFMoveType.SHAPE_CHANGE);
        postInvalidate();
        // Each of the four control handlers reports the same event id with a different category
        // value.
        HashMap<String, String> eventMap = new HashMap<String, String>(1);
        eventMap.put("分类", "拉伸");
        EventReporter.onEvent("mr_mouldcurve_editclick", eventMap);
    }

    private void copyText() {
        // Goes through addTextIfAllowed, so copies count toward the five-entity limit;
        // addTextEntity stores a clone of the current entity rather than the entity itself.
        this.addTextIfAllowed(getCurrentTextEntity(), true, false);
        HashMap<String, String> eventMap = new HashMap<String, String>(1);
        eventMap.put("分类", "复制");
        EventReporter.onEvent("mr_mouldcurve_editclick", eventMap);
    }

    private void deleteText() {
        // A 10 ms vibration is tried first; a missing vibrator service only skips it.
        Vibrator vib = (Vibrator) BaseApplication.getBaseApplication().getSystemService(Context.VIBRATOR_SERVICE);
        if (vib != null) {
            vib.vibrate(10);
        }
        removeCurrentText();
        HashMap<String, String> eventMap = new HashMap<String, String>(1);
        eventMap.put("分类", "删除");
        EventReporter.onEvent("mr_mouldcurve_editclick", eventMap);
    }

    private static void onZoomRotateClicked() {
        HashMap<String, String> eventMap = new HashMap<String, String>(1);
        eventMap.put("分类", "缩放/旋转");
        EventReporter.onEvent("mr_mouldcurve_editclick", eventMap);
    }

    private void drawTouchCircle(Canvas canvas) {
        float touchX = touchPoint.x, touchY = touchPoint.y;
        // The radius is half the eraser size, e.g. a size of 40 gives a circle of radius 20.
        float radius = mStickerEraserSize / 2.0f;

        if (strokePaint == null) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setAntiAlias(true);
            // One density-independent pixel, scaled by the screen density.
            strokePaint.setStrokeWidth(ScreenConfig.density * 1.0F);
        }
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.WHITE);
            // 152 of 255, roughly 60 % opaque.
            fillPaint.setAlpha(152);
        }
        // Fill is drawn before the outline so the outline stays on top.
        canvas.drawCircle(touchX, touchY, radius, fillPaint);
        canvas.drawCircle(touchX, touchY, radius, strokePaint);
    }

    /**
     * Needs a current entity: ensureBackgroundBitmap dereferences it, so a null textEntity throws.
     */
    public Bitmap getBitmap() {
        return ensureBackgroundBitmap(textEntity, true);
    }

    public TextEntity getProcessedTextEntity() {
        return textEntity;
    }

    /**
     * At most 5 entities are allowed. At the limit the tip is skipped for taps within 600 ms of
     * each other, so rapid taps do not stack prompts.
     */
    public void addTextIfAllowed(TextEntity textEntity, boolean isCopy, boolean replace) {
        if (textEntity == null) {
            return;
        }
        // A null list counts as zero entities.
        int count = (getDragImageEntities() == null) ? 0 : getDragImageEntities().size();
        // Five or more entities blocks the add; only the tip may be shown.
        if (count >= 5) {
            if ((this.promptController != null) && !RapidActionGuard.isRapidTapWithin(600)) {
                this.promptController.show(R.string.meitu_body__abdom_text_too_many);
            }
        } else {
            // Always passes shouldAdd true and resetInitialScreenPosition false.
            addTextWhenReady(true, textEntity, false, isCopy, replace);
        }
    }

    public void addText(TextEntity textEntity, boolean resetInitialScreenPosition, boolean isCopy, boolean replace) {
        // forceVisible is false here, so visibility is left unchanged.
        addTextEntity(textEntity, resetInitialScreenPosition, false, isCopy, replace);
    }


    /**
     * Stores the object returned by clone(), not the argument, as the current entity.
     */
    public void addTextEntity(TextEntity textEntity, boolean resetInitialScreenPosition, boolean forceVisible, boolean isCopy, boolean replace) {
        // The argument must not be null; clone is called on it directly.
        this.textEntity = (TextEntity) textEntity.clone();
        // The clone is listed only when its background bitmap is valid. addDragImageForText checks
        // the bitmap again and returns without adding a drag image if it is still invalid.
        if (BitmapUtils.isValid(ensureBackgroundBitmap(this.textEntity, true))) {
            this.textEntities.add(this.textEntity);
        }
        setIsCopy(isCopy);
        this.addDragImageForText(replace, resetInitialScreenPosition);
        if (forceVisible) {
            setVisibility(View.VISIBLE);
        }
        // After the first add, setDragImageTranparentcy stops using mCurrentTypeLastPosition and
        // targets the last entity instead.
        isFirstRun = false;
    }

    /**
     * Draws every sticker onto a native copy of displayBitmap. It returns null if that copy is
     * invalid, or as soon as any sticker fails to render, in which case the stickers already drawn
     * are discarded.
     */
    public NativeBitmap composeResultBitmap() {
        NativeBitmap composedResult = NativeBitmap.createBitmap(displayBitmap);
        if (BitmapUtil.isBitmapValid(composedResult)) {
            int width = composedResult.getWidth(), height = composedResult.getHeight();
            // Reused for every entity as the output centre of renderTextBitmap; the cast to int
            // truncates, e.g. 120.7 becomes 120.
            float[] array = new float[2];
            for (int i = 0; i < dragImageEntities.size(); ++i) {
                DragImageEntity entity = dragImageEntities.get(i);
                float scaleX = this.getScale(entity, width);
                float degreeD = this.getDegree(entity);
                int alpha = this.getAlpha(entity);
                Bitmap renderTextBitmap = this.renderTextBitmap(entity, i, scaleX, degreeD, alpha, array);
                if (renderTextBitmap == null) {
                    Logger2.logError("AbdomenDragView", "saveDragText method return null Bitmap , return false");
                    return null;
                }
                // The overlay asset is opened and decoded again for every entity and closed by
                // try-with-resources. A failure here is only logged, so that sticker is skipped
                // and the loop continues.
                try (InputStream assetStream = BaseApplication.getApplication().getAssets().open("abdomen/resultImagePath")) {
                    Bitmap decodeStream = BitmapFactory.decodeStream(assetStream);
                    MteDrawTextProcessor.drawTextWithOverlay(composedResult, mSkinMaskBitmap, renderTextBitmap, decodeStream, (int) array[0], (int) array[1], 1.0f, 0.0f);
                } catch (Throwable th) {
                    Logger2.logThrowable(th);
                }
                // Runs even when drawing threw, because the catch swallows the error.
                renderTextBitmap.recycle();
            }
            return composedResult;
        }
        return null;
    }

    /**
     * Builds the background bitmap only when it is missing or invalid. The result can still be
     * invalid, so callers check it with isValid. The recalculate flag is not read.
     */
    public Bitmap ensureBackgroundBitmap(TextEntity textEntity, boolean recalculate) {
        if (!BitmapUtils.isValid(textEntity.backgroundBitmap)) {
            textEntity.initBackgroundImage();
        }
        return textEntity.backgroundBitmap;
    }

    public boolean isDragEntitiesVisible() {
        return this.dragEntitiesVisible;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // An opaque dark grey fill is painted every frame, so nothing from earlier frames shows
        // through.
        canvas.drawColor(Color.argb(255, 44, 46, 48));
        if (this.dragEntitiesVisible) {
            super.onDraw(canvas);
        }
        // outside mode 2 the touch point is shown as a brush circle
        if (this.touchActive && mode != 2) {
            drawTouchCircle(canvas);
        }
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Outside mode 2, every event freezes the matrix and clears selection, so stickers cannot
        // be moved or picked while the circle is drawn.
        if (mode != 2) {
            setNonChangeMatrix();
            isSelectedMode = false;
        } else {
            setCanChangeMatrix();
        }
        handleTouch(motionEvent);
        // The base view receives every event in all modes, after the local touch state is updated.
        return super.onTouchEvent(motionEvent);
    }

    public void setDragEntitiesVisible(boolean visible) {
        this.dragEntitiesVisible = visible;
    }

    @Override
    public void setDragImageTranparentcy(int alpha) {
        // With no drag images there is nothing to change.
        if (this.dragImageEntities.size() < 1) {
            return;
        }
        // During the first run, the alpha goes to the entity at mCurrentTypeLastPosition. Later it
        // goes only to the last entity, and only when that entity belongs to the current type.
        if (this.isFirstRun && this.mCurrentTypeLastPosition >= 0) {
            this.dragImageEntities.get(this.mCurrentTypeLastPosition).mAlpha = alpha;
            invalidate();
        } else if (isCurrentTypeEntity(this.dragImageEntities.get(this.dragImageEntities.size() - 1))) {
            this.dragImageEntities.get(this.dragImageEntities.size() - 1).mAlpha = alpha;
            invalidate();
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
        // Leaving mode 2 also drops any selection right away, not just on the next touch.
        if (mode != 2) {
            this.setSelectedMode(false);
        }
    }

    public void setPromptController(TipBar promptController) {
        this.promptController = promptController;
    }

    public void setTextEntity(TextEntity textEntity) {
        // Unlike addTextEntity, this keeps the caller's object without cloning it.
        this.textEntity = textEntity;
    }

    public void removeCurrentText() {
        // Both maps are keyed by the current drag image, so their entries are removed before
        // deleteImage runs.
        mHistoryItemMaps.remove(getCurrentDragImage());
        mDragImageMaskMaps.remove(getCurrentDragImage());
        if (this.textEntities.size() > 0) {
            // deleteImage gives the removed index, or a negative value when nothing was removed.
            // The same index is then removed from textEntities to keep both lists aligned.
            int deleteImage = deleteImage();
            if (deleteImage >= 0) {
                if (this.textEntities != null && this.textEntities.size() > deleteImage) {
                    textEntities.remove(deleteImage);
                }
            }
            // The last remaining entity becomes current, or null when none are left.
            textEntity = this.textEntities.size() > 0 ? this.textEntities.get(this.textEntities.size() - 1) : null;
        }

        // The abdomen toolbar and material list are refreshed only when the host is a
        // BodyMainActivity whose abdomenFragment is set.
        final Activity activity = getSecureContextForUI();
        if (activity instanceof BodyMainActivity) {
            final BodyMainActivity bodyLineActivity = (BodyMainActivity) activity;
            if (null != bodyLineActivity.abdomenFragment) {
                bodyLineActivity.abdomenFragment.refreshToolbarState();
                bodyLineActivity.abdomenFragment.refreshMaterialAdapter();
            }

        }
    }

    /**
     * index points into textEntities, and null is returned when it is out of range. On success,
     * outCenter[0] and outCenter[1] receive the entity centre in bitmap coordinates.
     */
    public Bitmap renderTextBitmap(DragImageEntity dragImageEntity, int index, float scale, float degrees, int alpha, float[] outCenter) {
        TextEntity stickerEntity = (this.textEntities.size() <= 0 || index >= this.textEntities.size()) ? null : this.textEntities.get(index);
        if (stickerEntity != null) {
            // Returns null when there is neither a background bitmap nor any editable text piece.
            if (stickerEntity.backgroundBitmap == null && (stickerEntity.userOptEditableTextPieces == null || stickerEntity.userOptEditableTextPieces.size() <= 0)) {
                return null;
            }
            if (!BitmapUtils.isValid(ensureBackgroundBitmap(stickerEntity, true))) {
                return null;
            }
            // The first four point pairs map the source quad onto the destination quad mapped into
            // drag-image space. Source points 8 and 9 are the pivot for the extra scale and
            // rotation.
            Matrix matrix = BodyDragImageView.getScreenToDragImageCoordinate(dragImageEntity);
            float[] dstPoints = new float[10];
            matrix.mapPoints(dstPoints, dragImageEntity.mDragImageDstPoint);
            Matrix transformMatrix = new Matrix();
            transformMatrix.setPolyToPoly(dragImageEntity.mDragImageSrcPoint, 0, dstPoints, 0, 4);
            transformMatrix.postScale(scale, scale, dragImageEntity.mDragImageSrcPoint[8], dragImageEntity.mDragImageSrcPoint[9]);
            transformMatrix.postRotate(degrees, dragImageEntity.mDragImageSrcPoint[8], dragImageEntity.mDragImageSrcPoint[9]);
            // Index and alpha are passed through, so the composed sticker already carries the
            // entity's transparency.
            Bitmap composedLineEntities = getComposeSticker(index, dragImageEntity.mApplyImage, true, alpha);
            // The crop is the smaller of the two widths and the smaller of the two heights, e.g. a
            // 300-wide background and a 280-wide composed sticker crop 280 wide. The matrix is
            // applied with filtering.
            Bitmap transformedBitmap = Bitmap.createBitmap(composedLineEntities, 0, 0, stickerEntity.backgroundBitmap.getWidth() > composedLineEntities.getWidth() ? composedLineEntities.getWidth() : stickerEntity.backgroundBitmap.getWidth(), stickerEntity.backgroundBitmap.getHeight() > composedLineEntities.getHeight() ? composedLineEntities.getHeight() : stickerEntity.backgroundBitmap.getHeight(), transformMatrix, true);
            // A mutable copy is made only when createBitmap returned an immutable bitmap.
            Bitmap mutableTransformedBitmap = transformedBitmap.isMutable() ? transformedBitmap : transformedBitmap.copy(transformedBitmap.getConfig(), true);
            // The bounds of the four border corners give the sticker centre on screen.
            Path selectionPath = new Path();
            selectionPath.moveTo(dragImageEntity.mBorderDstPoint[0], dragImageEntity.mBorderDstPoint[1]);
            selectionPath.lineTo(dragImageEntity.mBorderDstPoint[2], dragImageEntity.mBorderDstPoint[3]);
            selectionPath.lineTo(dragImageEntity.mBorderDstPoint[4], dragImageEntity.mBorderDstPoint[5]);
            selectionPath.lineTo(dragImageEntity.mBorderDstPoint[6], dragImageEntity.mBorderDstPoint[7]);
            selectionPath.close();
            RectF selectionRect = new RectF();
            selectionPath.computeBounds(selectionRect, true);
            Matrix invertMatrix = new Matrix();
            // If bitmapMatrix cannot be inverted, invert returns false and invertMatrix stays
            // identity, so the screen centre is used as is.
            bitmapMatrix.invert(invertMatrix);
            float[] center = new float[]{selectionRect.centerX(), selectionRect.centerY()};
            invertMatrix.mapPoints(center);
            outCenter[0] = center[0];
            outCenter[1] = center[1];
            return mutableTransformedBitmap;
        }
        return null;
    }

    @Override
    public void updateMatrix(DragImageEntity dragImageEntity) {
        super.updateMatrix(dragImageEntity);
    }

    public void addTextWhenReady(boolean shouldAdd, TextEntity textEntity, boolean resetInitialScreenPosition, boolean isCopy, boolean replace) {
        // Nothing is added unless shouldAdd is true and a host activity is available.
        if (getSecureContextForUI() != null && shouldAdd) {
            this.addText(textEntity, resetInitialScreenPosition, isCopy, replace);
        }
    }

    /**
     * Works on the current textEntity, so addTextEntity must set it first.
     */
    public void addDragImageForText(boolean replace, boolean resetInitialScreenPosition) {
        Bitmap previewImage = ensureBackgroundBitmap(this.textEntity, true);
        if (!BitmapUtils.isValid(previewImage)) {
            PugLog.recordLevel1("AbdomenDragView", "getPreviewImage Bitmap null return false");
            return;
        }
        TextEntity processedTextEntity = getProcessedTextEntity();
        getInitialLocation();
        // Casts the entity to BodyLineStickEntity for its apply bitmap, so any other TextEntity
        // subclass throws here. The entity's horizontal flip flag is passed along.
        addDragImage(processedTextEntity, replace, previewImage, ((BodyLineStickEntity) processedTextEntity).getApplyBitmap(), null, resetInitialScreenPosition, processedTextEntity.isUserOptHorizontalFlip);
    }

    private BodyDragImageView.ContentDimension getInitialLocation() {
        return null;
    }
}
