/*
 * Shows text stickers as draggable images over a photo, places them next to detected face
 * landmarks, and can draw them all into the procedure's processed image. An entity arrives through
 * addEntityAsync, addTextEntity or addTextEntityInternal, and addEntityAsync first waits off the
 * UI thread. addTextEntityInternal sets processedTextEntity to a clone of the entity, then
 * addPreviewDragImage renders a bitmap, works out its location and adds a drag image. Only when
 * that succeeds is the entity appended to textEntities and the listener told. Index i in
 * textEntities is read alongside drag image i, so adds and deletes touch both lists in step.
 */
package com.renvozo.meitupic.meltenor.core.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import com.renvozo.core.face.InterPoint;
import com.renvozo.core.processor.MteDrawTextProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.widget.DragImageLocationInfo;
import com.renvozo.library.uxkit.widget.DragImageView;
import com.renvozo.meitupic.meltenor.core.baseentities.TopicEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.pug.core.PugLog;

import app.async.BackgroundExecutor;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Relies on inherited state used below: nativeBitmap, procedureRef, textEntities, bitmapCache,
 * matrix, mIsCopy and isFirstRun.
 */
public class StickerImageView extends StickerBaseView {

    /**
     * The entity being previewed or edited; render and flip calls read it, addTextEntityInternal
     * and getCurrentTextEntity replace it, and setTextEntity sets it directly.
     */
    private TextEntity processedTextEntity;

    /**
     * Null means landmarks have not been worked out yet; an empty list means no face was found.
     * This class never sets it back to null, so the first successful detection is reused for every
     * later placement.
     */
    private ArrayList<PointF> landmarks = null;
    /**
     * Written only when a face is found, so with no face it keeps its default of 0f and is passed
     * on as such.
     */
    private float detectWidth;
    /**
     * Read as given in the bitmap branch of calculateDragLocation; the other branch loads it from
     * the procedure's pipeline.
     */
    private MTFaceData faceData;
    private StickerListener stickerListener = null;

    /**
     * Returns the placement for a sticker, or null when the entity is null, the procedure is gone,
     * or stickPosition matches no case below.
     */
    private DragImageLocationInfo calculateDragLocation(TextEntity textEntity) {
        if (textEntity == null) {
            return null;
        }
        // The landmarks come from one of two sources: the view's own bitmap when it is valid,
        // otherwise the pipeline of the referenced procedure.
        if (BitmapUtil.isBitmapValid(nativeBitmap)) {
            // image is available: detect the landmarks on it
            if (landmarks == null) {
                // If detection throws, the trace is printed and landmarks stays null, so the next
                // call tries again.
                try {
                    InterPoint interPoint;
                    if (faceData != null && faceData.getFaceCounts() > 0) {
                        interPoint = new InterPoint();
                        interPoint.run(nativeBitmap, FaceUtil.toEffectFaceData(faceData));
                    } else {
                        interPoint = null;
                    }
                    if (interPoint == null || faceData == null || faceData.getFaceCounts() <= 0) {
                        landmarks = new ArrayList<>();
                    } else {
                        // Only face index 0 is used, in the TYPE_171 point layout, even when
                        // faceData reports several faces.
                        landmarks = interPoint.getLandmarks(0, InterPoint.PointType.TYPE_171);
                        detectWidth = faceData.getDetectWidth();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // no image: take the face data from the procedure's pipeline
            if (procedureRef == null) {
                return null;
            }
            ImageProcessProcedure imageProcessProcedure = procedureRef.get();
            if (imageProcessProcedure == null) {
                return null;
            }
            if (landmarks == null) {
                // Reuses the face data and InterPoint the pipeline already holds rather than
                // running detection again.
                faceData = imageProcessProcedure.mProcessPipeline.getFaceData();
                InterPoint interPoint = imageProcessProcedure.mProcessPipeline.getInterPoint();
                if (interPoint == null || faceData == null || faceData.getFaceCounts() <= 0) {
                    landmarks = new ArrayList<>();
                } else {
                    landmarks = interPoint.getLandmarks(0, InterPoint.PointType.TYPE_171);
                    detectWidth = faceData.getDetectWidth();
                }
            }
        }

        DragImageLocationInfo ret = null;
        // Cases 1 to 8 and 12 to 15 pass the landmark list in both list arguments, plus
        // detectWidth. Cases 9 to 11 ignore landmarks and pass the position value itself to
        // locateFixed. For example, stickPosition 7 with no face calls locateBottom with an empty
        // list and a width of 0f.
        switch (textEntity.stickPosition) {
            case 1:
                ret = StickerLayoutHelper.getInstance().locateBottomLeft(textEntity.stickLeftOrRight, landmarks,
                        landmarks, detectWidth);
                break;
            case 2:
                ret = StickerLayoutHelper.getInstance().locateBottomRight(textEntity.stickLeftOrRight, landmarks,
                        landmarks, detectWidth);
                break;
            case 3:
                ret = StickerLayoutHelper.getInstance().locateTopLeft(textEntity.stickLeftOrRight, landmarks,
                        landmarks, detectWidth);
                break;
            case 4:
                ret = StickerLayoutHelper.getInstance().locateTopRight(textEntity.stickLeftOrRight, landmarks,
                        landmarks, detectWidth);
                break;
            case 5:
                ret = StickerLayoutHelper.getInstance().locateRight(landmarks, landmarks, detectWidth);
                break;
            case 6:
                ret = StickerLayoutHelper.getInstance().locateCenterLeft(textEntity.stickLeftOrRight, landmarks,
                        landmarks, detectWidth);
                break;
            case 7:
                ret = StickerLayoutHelper.getInstance().locateBottom(landmarks, landmarks, detectWidth);
                break;
            case 8:
                ret = StickerLayoutHelper.getInstance().locateTop(landmarks, landmarks, detectWidth);
                break;
            case 9:
                ret = StickerLayoutHelper.getInstance()
                        .locateFixed(textEntity.stickPosition, textEntity.stickLeftOrRight);
                break;
            case 10:
                ret = StickerLayoutHelper.getInstance()
                        .locateFixed(textEntity.stickPosition, textEntity.stickLeftOrRight);
                break;
            case 11:
                ret = StickerLayoutHelper.getInstance()
                        .locateFixed(textEntity.stickPosition, textEntity.stickLeftOrRight);
                break;
            case 12:
                ret = StickerLayoutHelper.getInstance().locateCenterRight(textEntity.stickLeftOrRight, landmarks,
                        landmarks, detectWidth);
                break;
            case 13:
                ret = StickerLayoutHelper.getInstance().locateForehead(landmarks, landmarks, detectWidth);
                break;
            case 14:
                ret = StickerLayoutHelper.getInstance().locateCenter(landmarks, landmarks, detectWidth);
                break;
            case 15:
                ret = StickerLayoutHelper.getInstance().locateLeft(textEntity.stickLeftOrRight, landmarks, landmarks,
                        detectWidth);
                break;
        }
        return ret;
    }

    /**
     * Runs on the UI thread via the post in addEntityWhenReady.
     */
    private void addTextEntityOnUi(TextEntity textEntity, boolean recordHistory) {
        addTextEntity(textEntity, recordHistory);
    }

    /**
     * Does nothing when no UI context is available; otherwise moves the wait to a background
     * thread so the UI thread is not blocked.
     */
    public void addEntityAsync(boolean isNeedLoadProcedure, @NonNull final AbsUIController.ConditionCheck conditionCheck,
            final TextEntity textEntity, final boolean recordHistory) {
        final Context context = getSecureContextForUI();
        if (context == null) {
            return;
        }

        BackgroundExecutor.execute(() -> {
            StickerImageView.this.addEntityWhenReady(isNeedLoadProcedure, conditionCheck, textEntity, recordHistory);
        });
    }

    /**
     * When isNeedLoadProcedure is false, blocks this background thread for up to 10000 ms on the
     * display-image condition. The add is then posted with View.post, so it runs on the UI thread.
     */
    private void addEntityWhenReady(boolean isNeedLoadProcedure, AbsUIController.ConditionCheck conditionCheck,
            TextEntity textEntity, boolean recordHistory) {
        // wait until the display image is initialized
        if (!isNeedLoadProcedure) {
            StickerImageView.this
                    .awaitCondition(conditionCheck, "condition__display_image_initialized", 10000L,
                            TimeUnit.MILLISECONDS);
        }
        post(() -> StickerImageView.this.addTextEntityOnUi(textEntity, recordHistory));
    }

    public StickerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StickerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Re-renders the current processedTextEntity and passes false for newEntity to addDragImage.
     */
    public boolean refreshPreview(boolean recordHistory) {
        return addPreviewDragImage(false, recordHistory);
    }

    /**
     * Returns false when there is no processed entity or rendering yields null. An entity with
     * editable text pieces is drawn by createTextPieceBitmap with caching on; any other entity is
     * drawn by createEntityBitmap with caching off. History is recorded only when recordHistory is
     * true and mIsCopy is false.
     */
    public boolean addPreviewDragImage(boolean newEntity, boolean recordHistory) {
        TextEntity entity = getProcessedTextEntity();
        if (entity == null) {
            return false;
        }
        Bitmap bitmap = null;
        if (processedTextEntity.userOptEditableTextPieces != null && processedTextEntity.userOptEditableTextPieces.size() > 0) {
            bitmap = createTextPieceBitmap(processedTextEntity, true);
        } else {
            bitmap = createEntityBitmap(processedTextEntity, false);
        }
        if (bitmap == null) {
            PugLog.recordLevel1("StickerImageView", "getPreviewImage Bitmap null return false");
            return false;
        }
        // Location is worked out after the bitmap so a null bitmap returns before any landmark
        // detection.
        final DragImageLocationInfo dragImageLocationInfo = calculateDragLocation(entity);
        final TextEntity processedTextEntity = getProcessedTextEntity();
        addDragImage(newEntity, bitmap, dragImageLocationInfo, recordHistory && !mIsCopy,
                processedTextEntity.isUserOptHorizontalFlip);
        return true;
    }

    /**
     * Walks back from the last entry, skipping entries with editable pieces, and stops at index 0.
     * For [A plain, B pieces, C pieces] it steps 2 to 1 to 0 and sets processedTextEntity to A;
     * for [B pieces] it sets it to null. It overwrites processedTextEntity as a side effect.
     */
    @Override
    public TextEntity getCurrentTextEntity() {
        int last = textEntities.size() - 1;
        if (last < 0) {
            return null;
        }
        TextEntity currentEntity = textEntities.get(last);
        while (last > 0 && currentEntity.userOptEditableTextPieces != null && currentEntity.userOptEditableTextPieces.size() > 0) {
            last--;
            currentEntity = textEntities.get(last);
        }
        if (currentEntity.userOptEditableTextPieces != null && currentEntity.userOptEditableTextPieces.size() > 0) {
            processedTextEntity = null;
        } else {
            processedTextEntity = textEntities.get(last);
        }
        return processedTextEntity;
    }

    public TextEntity getProcessedTextEntity() {
        return processedTextEntity;
    }

    @Override
    public ArrayList<TextEntity> getTextEntities() {
        return super.getTextEntities();
    }

    /**
     * Counts with the same rule getCurrentTextEntity uses: only entries without editable pieces
     * count, and a null list gives 0.
     */
    public int getTextEntityNum() {
        int count = 0;
        if (textEntities != null) {
            for (final TextEntity textEntity : textEntities) {
                if (textEntity.userOptEditableTextPieces == null || textEntity.userOptEditableTextPieces.size() <= 0) {
                    count++;
                }
            }
        }
        return count;
    }

    public void addTextEntity(TextEntity textEntity, boolean recordHistory) {
        addTextEntityInternal(textEntity, recordHistory, true, false);
    }

    /**
     * processedTextEntity must be set to the clone before addPreviewDragImage runs, since that
     * method renders from the field. On failure the previous entity is put back and nothing is
     * appended or announced. addTextEntity passes notifyEntityAdded true and setVisibility false;
     * notifyEntityAdded is not read here.
     */
    public void addTextEntityInternal(TextEntity textEntity, boolean recordHistory, boolean notifyEntityAdded,
            boolean setVisibility) {
        final TextEntity old = processedTextEntity;
        processedTextEntity = (TextEntity) textEntity.clone();
        if (addPreviewDragImage(true, recordHistory)) {
            // The entity is appended only after its drag image exists, so the entity list stays in
            // the same order as the drag images.
            textEntities.add(processedTextEntity);
            //notify
            StickerListener stickerListener = this.stickerListener;
            if (stickerListener != null) {
                stickerListener.onStickerAdded(processedTextEntity);
            }
            if (setVisibility) {
                setVisibility(View.VISIBLE);
            }
            isFirstRun = false;
        } else {
            processedTextEntity = old;//restore old entity
        }
    }

    /**
     * Draws every drag image into the procedure's processed NativeBitmap at its centre, scaled to
     * the image's width and height. It returns false when the procedure is gone, the image is
     * invalid, or a sticker renders null; the last case stops the loop before the material data is
     * appended.
     */
    public boolean applyStickersToImage(MaterialEntity materialEntity) {
        if (procedureRef == null) {
            return false;
        }
        ImageProcessProcedure imageProcessProcedure = procedureRef.get();
        if (imageProcessProcedure == null) {
            return false;
        }
        ArrayList<DragImageView.DragImageEntity> dragImageEntities = getDragImageEntities();
        NativeBitmap bitmap = imageProcessProcedure.getProcessedImage();
        if (!BitmapUtil.isBitmapValid(bitmap)) {
            return false;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap copyedBitmap = null;
        for (int i = 0; i < dragImageEntities.size(); i++) {
            DragImageView.DragImageEntity dragImageEntity = dragImageEntities.get(i);
            // Index i reads both drag image i and textEntities entry i, which relies on the two
            // lists sharing order.
            copyedBitmap = createDragImageBitmap(i, getScale(dragImageEntity, width),
                    getDegree(dragImageEntity), getAlpha(dragImageEntity));
            if (copyedBitmap == null) {
                PugLog.recordLevel1("StickerImageView", "saveDragText method return null Bitmap , return false");
                return false;
            }
            MteDrawTextProcessor.drawTextWithMultiply(bitmap, copyedBitmap, getCenterX(dragImageEntity, width),
                    getCenterY(dragImageEntity, height), 1.0f, 0);
            // Each sticker bitmap is recycled as soon as it is drawn, so at most one is held at a
            // time.
            copyedBitmap.recycle();
        }
        // Stores the processed topic scheme of the material under the
        // "image_process_extra__material" key in the procedure's extra data.
        Bundle memento = new Bundle(1);
        memento.putSerializable("image_process_extra__material",
                new TopicEntity().processTopicScheme(materialEntity.getTopicScheme()));
        imageProcessProcedure.appendExtraData(memento);
        ImageProcessPipeline imageProcessPipeline = imageProcessProcedure.mProcessPipeline;
        if (imageProcessPipeline != null) {
            // The pixels have just changed, so the pipeline is told its stored face data may no
            // longer match the image.
            imageProcessPipeline.markFaceDataCouldBeDirty();
        }
        return true;

    }

    /**
     * onStickerAdded fires after an entity is appended to textEntities; onStickerRemoved fires
     * after one is removed from it.
     */
    public interface StickerListener {

        void onStickerAdded(TextEntity entity);

        void onStickerRemoved(TextEntity entity);
    }

    /**
     * Fits processedTextEntity's background into the target size. Scale is the smaller ratio,
     * applied about the centre, and the translate centres the entity box. For a 200x100 target and
     * a 400x100 entity the ratios are 0.5 and 1, so the scale is 0.5 and the shift is (-100, 0).
     * When the target equals the entity size, both steps do nothing.
     */
    public void drawStickerBackground(Canvas canvas, int mainBitmapWidth, int mainBitmapHeight) {
        if (processedTextEntity == null) {
            return;
        }
        // Saving and restoring to this count stops the scale and translate from leaking into later
        // drawing on the caller's canvas.
        int layerId = canvas.save();
        float scaleX = mainBitmapWidth * 1.0f / processedTextEntity.width;
        float scaleY = mainBitmapHeight * 1.0f / processedTextEntity.height;

        float scale = Math.min(scaleX, scaleY);
        canvas.scale(scale, scale, mainBitmapWidth / 2.0f, mainBitmapHeight / 2.0f);
        PugLog.recordLevel1("gwtest", "viewWidth:" + mainBitmapWidth + ",viewHeight:" + mainBitmapHeight);
        canvas.translate((mainBitmapWidth - processedTextEntity.width) / 2.0f,
                (mainBitmapHeight - processedTextEntity.height) / 2.0f);
        if (processedTextEntity.backgroundBitmap != null && !processedTextEntity.backgroundBitmap.isRecycled()) {
            if (processedTextEntity.isUserOptHorizontalFlip) {
                if (matrix == null) {
                    matrix = new Matrix();
                }
                matrix.reset();
                // Mirroring about x=0 and then shifting right by the bitmap width flips the image
                // in place instead of drawing it off to the left.
                matrix.setScale(-1, 1);
                matrix.postTranslate(processedTextEntity.backgroundBitmap.getWidth(), 0);
                canvas.drawBitmap(processedTextEntity.backgroundBitmap, matrix, null);
            } else {
                canvas.drawBitmap(processedTextEntity.backgroundBitmap, 0, 0, null);
            }
        }
        canvas.restoreToCount(layerId);

    }

    /**
     * Returns null for a null entity, a zero width or height, or an entity with no background and
     * no text pieces. With isCache true the bitmap is looked up and stored under buildCacheKey
     * through a WeakReference, so the garbage collector may clear it; a recycled or cleared entry
     * is drawn again.
     */
    public Bitmap createEntityBitmap(TextEntity entity, boolean isCache) {
        if (entity == null) {
            return null;
        }
        if (entity.width == 0 || entity.height == 0) {
            return null;
        }
        if (entity.backgroundBitmap == null && (entity.userOptEditableTextPieces == null || entity.userOptEditableTextPieces
                .size() <= 0) && (entity.userOptUneditableTextPieces == null || entity.userOptUneditableTextPieces
                .size() <= 0)) {
            return null;
        }
        int key = -1;
        if (isCache) {
            key = buildCacheKey(entity);
            Reference<Bitmap> bitmap = bitmapCache.get(key);
            if (bitmap != null && bitmap.get() != null && !bitmap.get().isRecycled()) {
                return bitmap.get();
            }
        }
        // Float sizes are cast to int, so 120.9 becomes 120 pixels.
        Bitmap bitmap = Bitmap.createBitmap((int) entity.width, (int) entity.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Clears no flags and sets flags 1 and 2 of Paint, anti-aliasing and bitmap filtering, for
        // smoother scaled drawing.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
        drawStickerBackground(canvas, (int) entity.width, (int) entity.height);
        if (isCache) {
            bitmapCache.put(key, new WeakReference<>(bitmap));
        }
        return bitmap;
    }

    /**
     * Returns null under the same nothing-to-draw test as createEntityBitmap and uses the same
     * weak cache. Without a background it draws only the first piece, editable ones first, at the
     * size of the piece's content frame. With a background it draws the whole entity at full size.
     */
    public Bitmap createTextPieceBitmap(TextEntity entity, boolean isCache) {
        Bitmap bitmap = null;
        if (entity != null) {
            if (entity.backgroundBitmap == null && (entity.userOptEditableTextPieces == null || entity.userOptEditableTextPieces
                    .size() <= 0) && (entity.userOptUneditableTextPieces == null || entity.userOptUneditableTextPieces
                    .size() <= 0)) {
                return bitmap;
            }
            int key = -1;
            if (isCache) {
                key = buildCacheKey(entity);
                Reference<Bitmap> bitmapReference = bitmapCache.get(key);
                if (bitmapReference != null && bitmapReference.get() != null && !bitmapReference.get()
                        .isRecycled()) {
                    return bitmapReference.get();
                }
            }
            if (entity.backgroundBitmap == null) {
                TextEntity.AreaTextEntity areaTextEntity;
                if (entity.userOptEditableTextPieces.size() > 0) {
                    // Works on copy() of the piece, so the offset below is applied to that result
                    // rather than to the list entry.
                    areaTextEntity = entity.userOptEditableTextPieces.get(0).copy();
                } else {
                    areaTextEntity = entity.userOptUneditableTextPieces.get(0).copy();
                }
                if (areaTextEntity == null) {
                    return null;
                }
                if (areaTextEntity.contentFrame == null) {
                    return null;
                }
                // Moving the frame to the origin makes its width and height size the bitmap and
                // puts its top-left at the bitmap's corner.
                areaTextEntity.contentFrame.offsetTo(0, 0);
                bitmap = Bitmap.createBitmap((int) areaTextEntity.contentFrame.width(),
                        (int) areaTextEntity.contentFrame.height(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
                if (areaTextEntity.mIsNeedShowPinyin) {
                    // The pinyin path is told whether the entity's scenario is PICTURE_VELNEDOR.
                    StickerTextUtils.getInstance().drawPinyinPiece(canvas,
                            entity.scenario == StickerEntity.SCENARIO.PICTURE_VELNEDOR, areaTextEntity);
                } else {
                    StickerTextUtils.getInstance().drawTextPiece(canvas, entity, areaTextEntity);
                }
            } else {
                bitmap = Bitmap.createBitmap((int) entity.width, (int) entity.height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
                StickerTextUtils.getInstance()
                        .draw(processedTextEntity, canvas, (int) entity.width, (int) entity.height);
            }

            if (isCache) {
                bitmapCache.put(key, new WeakReference<>(bitmap));
            }
        }
        return bitmap;
    }

    public void setStickerListener(final StickerListener stickerListener) {
        this.stickerListener = stickerListener;
    }

    /**
     * Sets the field directly, with no clone, no change to textEntities and no listener call.
     */
    public void setTextEntity(TextEntity textEntity) {
        this.processedTextEntity = textEntity;
    }

    /**
     * processedTextEntity must be non-null here. The flip flag is toggled first, then the preview
     * is re-rendered so the new bitmap reflects it.
     */
    public void flipHorizontal(boolean recordHistory) {
        processedTextEntity.isUserOptHorizontalFlip = !processedTextEntity.isUserOptHorizontalFlip;
        refreshPreview(recordHistory);
    }

    /**
     * deleteImage gives the index of the drag image it removed. The entity at that index is
     * removed and announced only when the index is within textEntities.
     */
    public void deleteCurrentImage() {
        int index = deleteImage();
        TextEntity entity = null;
        StickerListener stickerListener;
        if (index >= 0 && textEntities != null && textEntities.size() > index) {
            entity = textEntities.remove(index);
            stickerListener = this.stickerListener;
            if (stickerListener != null) {
                stickerListener.onStickerRemoved(entity);
            }

        }
    }

    /**
     * The entity is removed before the drag image at the same index, and the listener hears only
     * when an entity was actually removed.
     */
    public void deleteImageAt(int index) {
        TextEntity entity = null;
        if (index >= 0 && textEntities != null && textEntities.size() > index) {
            entity = textEntities.remove(index);
        }
        deleteImage(index);
        StickerListener stickerListener;
        if (entity != null) {
            stickerListener = this.stickerListener;
            if (stickerListener != null) {
                stickerListener.onStickerRemoved(entity);
            }
        }
    }

    /**
     * Returns null when the index is past the end of textEntities or the entity has no background
     * bitmap.
     */
    public Bitmap createDragImageBitmap(int dragEntityIndex, float scale, float degree, int alpha) {
        TextEntity entity = null;
        if (textEntities.size() > 0 && dragEntityIndex < textEntities.size()) {
            entity = textEntities.get(dragEntityIndex);
        }
        if (entity == null) {
            return null;
        }
        if (entity.backgroundBitmap == null) {
            return null;
        }
        // Scale is applied and then rotation. With flip, the mirror is prepended so it acts on the
        // source pixels first. createBitmap sizes its result to the bounds of the transformed
        // image, so a 100x50 background at scale 2 and 90 degrees gives a 100x200 bitmap.
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(degree);
        if (entity.isUserOptHorizontalFlip) {
            matrix.preScale(-1, 1);
            matrix.preTranslate(entity.backgroundBitmap.getWidth(), 0);
        }
        Bitmap draw = getComposeSticker(dragEntityIndex, entity.backgroundBitmap, true, alpha);
        // The source rectangle runs from the origin to the background bitmap's width and height,
        // whatever size the composed bitmap has.
        Bitmap textBitmap = Bitmap
                .createBitmap(draw, 0, 0, entity.backgroundBitmap.getWidth(), entity.backgroundBitmap.getHeight(),
                        matrix, true);
        // Hands the caller a mutable bitmap, copying when createBitmap returned an immutable one.
        if (!textBitmap.isMutable()) {
            return textBitmap.copy(textBitmap.getConfig(), true);
        }
        return textBitmap;
    }

    @Override
    public void restoreInstanceState(Bundle memento) {

    }

    public void restoreFromBundle(Bundle memento) {

    }
}
