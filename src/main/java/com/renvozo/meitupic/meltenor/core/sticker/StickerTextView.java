/*
 * A view that keeps a list of text-sticker entities, renders each one to a bitmap, shows those
 * bitmaps as draggable images and bakes them into a processed image or a plain bitmap at save
 * time. Adding goes through addOrReplaceEntity: it stores a clone, either replacing the newest
 * entity that has editable pieces or appending. It then carries over the text typed into the
 * replaced entity and refreshes the drag image from the current entity. The methods share
 * currentEntity, the inherited textEntities list, bitmapCache and userInput, and entity i must
 * line up with drag image i. ComposeCodec maps a JSON placement string to and from the first drag
 * image.
 */
package com.renvozo.meitupic.meltenor.core.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.core.processor.MteDrawTextProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.widget.DragImageView;
import com.renvozo.meitupic.meltenor.core.baseentities.TopicEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.util.LanguageUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.async.BackgroundExecutor;
import logging.Logger2;
import ui.BitmapUtils;

/**
 * 文字贴图
 */
public class StickerTextView extends StickerBaseView {

    /**
     * Entity being edited. It is set by addOrReplaceEntity (as a clone), getProcessedTextEntity,
     * selectEntity and setTextEntity, and read by updateDragImage, drawPreview and
     * getPreviewBitmap; getEntityBitmap swaps it only for the length of one draw.
     */
    private TextEntity currentEntity = null;
    /**
     * Restored from the saved state only when the language is Chinese, and written back only when
     * true.
     */
    private boolean hasPinyin = false;
    /**
     * Text the user typed into the first editable piece of the entity being replaced. It is passed
     * to applyTextEntity so a new template keeps that text; it is blank when the typed text was
     * empty or still equal to the default text.
     */
    private String userInput = "";
    /**
     * Read only by addOrReplaceEntity, and only while isStickerText is false.
     */
    private boolean useDefaultText = true;

    /**
     * When false, addOrReplaceEntity clears the default text of the first editable piece before
     * storing the entity.
     */
    private boolean isStickerText = false;

    public StickerTextView(Context context) {
        super(context);
    }

    public StickerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 判断是否有emoji表情
     */
    private boolean containsEmoji(String string) {

        // Null or empty text returns false without matching. String.matches must match the whole
        // string, so each of the three alternatives is wrapped in .* to accept one in-range
        // character anywhere.
        if (!TextUtils.isEmpty(string)) {
            final String COMPLEX_EMOJI_REGEX = ".*[\uD83C\uDC00-\uD83C\uDFFF].*|.*[\uD83D\uDC00-\uD83D\uDFFF].*|.*[\u2600-\u27ff].*";
            return string.matches(COMPLEX_EMOJI_REGEX);
        }
        return false;
    }

    /**
     * Runs on the UI thread; it is reached through the post in addTextEntityLater.
     */
    private void addTextEntityNow(TextEntity textEntity, boolean newTextMode) {
        addTextEntity(textEntity, newTextMode);
    }

    /**
     * Runs on a background thread started by postUpdateDragImage. Unless immediately is true, it
     * first calls awaitCondition with a 10000 ms limit on the image-initialized condition, so the
     * add does not happen before the display image exists.
     */
    private void addTextEntityLater(boolean immediately, AbsUIController.ConditionCheck ready, final TextEntity textEntity, final boolean newTextMode) {
        if (!immediately) {
            awaitCondition(ready, "condition__display_image_initialized", 10000L, TimeUnit.MILLISECONDS);
        }
        // Posting moves the entity change and the bitmap rendering back onto the view's UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                addTextEntityNow(textEntity, newTextMode);
            }
        });
    }

    //删掉选中的
    public void removeCurrentEntity() {
        // deleteImage returns the index of the removed drag image, or a negative value when none
        // was removed. The entity at that same index is dropped so the two lists stay aligned, and
        // currentEntity is cleared only in that case.
        int currIndex = deleteImage();
        if (currIndex >= 0 && (textEntities != null && textEntities.size() > currIndex)) {
            textEntities.remove(currIndex);
            currentEntity = null;
        }
    }

    public void removeEntityAt(int index) {
        // The entity is removed only for an in-range index, but deleteImage(index) is called in
        // every case.
        if (index >= 0 && (textEntities != null && textEntities.size() > index)) {
            textEntities.remove(index);
        }
        deleteImage(index);
    }

    /**
     * 按缩放和旋转重新绘制entity的文字图层
     */
    public Bitmap renderEntityWithoutBackground(float scale, float degree, TextEntity entity) {
        // Builds an overlay at the save scale by redrawing the text rather than scaling a bitmap.
        // The matrix first scales and then rotates, and is used to size the output.
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(degree);
        Bitmap bitmap = null;
        // Without a background only the first editable piece is drawn, so that list must be
        // non-empty. The piece is copied so that moving its frame to the origin leaves the
        // entity's own frame unchanged.
        if (entity.backgroundBitmap == null) {
            final TextEntity.AreaTextEntity innerPiece = entity.userOptEditableTextPieces.get(0).copy();
            innerPiece.contentFrame.offsetTo(0, 0);
            Bitmap whiteBitmap = Bitmap.createBitmap((int) innerPiece.contentFrame.width(), (int) innerPiece.contentFrame.height(), Bitmap.Config.ARGB_8888);
            // createBitmap with a matrix sizes the result to the bounds of the transformed
            // rectangle. Example: a 100x40 frame at scale 2 and 90 degrees gives a transparent
            // 80x200 bitmap.
            bitmap = Bitmap.createBitmap(whiteBitmap, 0, 0, whiteBitmap.getWidth(), whiteBitmap.getHeight(), matrix,
                    true);
            Canvas cv = new Canvas(bitmap);
            // The canvas matrix is rebuilt so that text drawn in frame coordinates lands where the
            // transformed frame sits. In the 80x200 example, the translate is (40-50, 100-20) =
            // (-10, 80), which moves the frame centre (50,20) onto the output centre (40,100). The
            // scale and rotation then pivot around that point.
            matrix.reset();
            matrix.postTranslate(bitmap.getWidth() / 2 - whiteBitmap.getWidth() / 2f,
                    bitmap.getHeight() / 2 - whiteBitmap.getHeight() / 2f);
            matrix.postScale(scale, scale, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            matrix.postRotate(degree, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            cv.setMatrix(matrix);
            cv.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG
                    | Paint.ANTI_ALIAS_FLAG));
            // Empty editable content leaves the bitmap transparent at its full transformed size.
            if (!entity.isEditableContentEmpty()) {
                if (innerPiece.mIsNeedShowPinyin) {
                    StickerTextUtils.getInstance().drawPinyinPiece(cv, entity.scenario == StickerEntity.SCENARIO.PICTURE_VELNEDOR, innerPiece);
                } else {
                    StickerTextUtils.getInstance().drawTextPiece(cv, entity, innerPiece);
                }
            }
        } else {
            // A flipped entity mirrors only the background; the canvas matrix built below carries
            // no flip, so the pieces are drawn unmirrored on top of it.
            if (entity.isUserOptHorizontalFlip) {
                matrix.preScale(-1, 1);
                matrix.preTranslate(entity.backgroundBitmap.getWidth(), 0);
            }
            bitmap = Bitmap.createBitmap(entity.backgroundBitmap, 0, 0, entity.backgroundBitmap.getWidth(),
                    entity.backgroundBitmap.getHeight(), matrix, true);
            // createBitmap with a matrix can return an immutable bitmap, and a Canvas needs a
            // mutable one, so the result is copied in that case.
            if (!bitmap.isMutable()) {
                bitmap = bitmap.copy(bitmap.getConfig(), true);
            }
            Canvas cv = new Canvas(bitmap);
            matrix.reset();
            // Same centring, scaling and rotation as the branch above, but based on the background
            // size, so drawPieces lines every piece up with the transformed background.
            matrix.postTranslate(bitmap.getWidth() / 2 - entity.backgroundBitmap.getWidth() / 2f,
                    bitmap.getHeight() / 2 - entity.backgroundBitmap.getHeight() / 2f);
            matrix.postScale(scale, scale, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            matrix.postRotate(degree, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            cv.setMatrix(matrix);
            cv.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG
                    | Paint.ANTI_ALIAS_FLAG));
            StickerTextUtils.getInstance().drawPieces(entity, cv);
        }
        return bitmap;
    }


    /**
     * 按缩放和旋转生成指定位置文字贴图的图片
     */
    public Bitmap renderDragBitmap(int index, float scale, float degree) {
        // 绘制后图片
        Bitmap mergedBitmap = null;
        // index must be valid for textEntities; get is outside the try, so a bad index throws to
        // the caller. An entity with neither a background nor editable pieces yields null.
        TextEntity currentEntity1 = textEntities.get(index);
        if (currentEntity1 != null
                && ((currentEntity1.backgroundBitmap != null)
                || (currentEntity1.userOptEditableTextPieces != null && currentEntity1.userOptEditableTextPieces.size() > 0))) {
            // Uneditable pieces are scanned first and editable ones only when none matched. Both
            // the default text and the current text of each piece are tested, and the loop stops
            // at the first hit.
            boolean flag = false;
            if (null != currentEntity1.userOptUneditableTextPieces) {
                for (TextEntity.AreaTextEntity areaTextEntityUneditable : currentEntity1.userOptUneditableTextPieces) {
                    flag = containsEmoji(areaTextEntityUneditable.getDefaultShowText()) | containsEmoji(areaTextEntityUneditable.text); //注意⚠️是位运算符 |
                    if (flag) {
                        break;
                    }
                }
            }
            if (!flag) {
                //检测textEditable 是否有Emoji表情
                if (null != currentEntity1.userOptEditableTextPieces) {
                    for (TextEntity.AreaTextEntity areaTextEntityEditable : currentEntity1.userOptEditableTextPieces) {
                        flag = containsEmoji(areaTextEntityEditable.getDefaultShowText()) | containsEmoji(areaTextEntityEditable.text); //注意⚠️是位运算符 |
                        if (flag) {
                            break;
                        }
                    }
                }
            }
            Logger2.debug("gwtest", "scale:" + scale);
            try {
                // If any piece has emoji, the overlay is the uncached bitmap of the entity at
                // index, scaled and rotated as a whole. Otherwise the text is redrawn at the
                // target scale.
                if (flag) {
                    //含 Emoji 时改用预览图绘制
                    Bitmap textUnion = renderEntityBitmap(currentEntity1, false);
                    // renderEntityBitmap with useCache false always draws a fresh bitmap. It
                    // returns null only when the entity has nothing to draw.
                    if (textUnion == null) {
                        Logger2.debug("StickerTextView", "getPreviewImage Bitmap null return null");
                        return null;
                    }
                    Matrix drawMatrix = new Matrix();
                    drawMatrix.postScale(scale, scale);
                    drawMatrix.postRotate(degree);
                    // The whole entity bitmap is scaled and rotated as a raster, so here the text
                    // is resampled rather than redrawn at the target size.
                    mergedBitmap = Bitmap.createBitmap(textUnion, 0, 0, textUnion.getWidth(), textUnion.getHeight(), drawMatrix, true);
                } else {
                    mergedBitmap = renderEntityWithoutBackground(scale, degree, currentEntity1);
                }
            } catch (OutOfMemoryError ignore) {
                Logger2.error("StickerTextView", "内存已满");
                Logger2.logThrowable("StickerTextView", ignore);
                mergedBitmap = null;
            } catch (Exception ex) {
                Logger2.error("StickerTextView", "异常");
                Logger2.logThrowable("StickerTextView", ex);
                mergedBitmap = null;
            }
        }
        return mergedBitmap;
    }

    /**
     * Defers addOrReplaceEntity to the UI thread. reCreateBitmap is passed as its newTextMode
     * argument.
     */
    public void postUpdateEntity(final TextEntity textEntity, final boolean reCreateBitmap, final boolean hideOthers, final boolean show) {
        post(new Runnable() {
            @Override
            public void run() {
                addOrReplaceEntity(textEntity, reCreateBitmap, hideOthers, show);
            }
        });
    }

    public void postUpdateDragImage(final boolean immediately, @NonNull final AbsUIController.ConditionCheck ready, final TextEntity textEntity, final boolean newTextMode) {
        // Does nothing when getSecureContextForUI returns null.
        if (getSecureContextForUI() == null) {
            return;
        }
        // The wait in addTextEntityLater runs on the background executor so that it never blocks
        // the UI thread.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                addTextEntityLater(immediately, ready, textEntity, newTextMode);
            }
        });
    }

    /**
     * toUpdate is keyed by entity index. Drag image i is assumed to belong to entity i, so the
     * drag list must be at least as long as textEntities.
     */
    public void refreshDragImages(SparseBooleanArray toUpdate) {
        int dataSize = textEntities.size();
        ArrayList<DragImageView.DragImageEntity> dragImageEntities = getDragImageEntities();
        for (int i = 0; i < dataSize; i++) {
            if (toUpdate.get(i)) {
                TextEntity currentEntity = textEntities.get(i);
                DragImageView.DragImageEntity dragImageEntity = dragImageEntities.get(i);
                Bitmap bitmap = null;
                // Entities with editable pieces use the cached text render; the others get an
                // uncached background-only preview from getEntityBitmap.
                if (currentEntity.userOptEditableTextPieces != null && currentEntity.userOptEditableTextPieces.size() > 0) {
                    bitmap = renderEntityBitmap(currentEntity, true);
                } else {
                    bitmap = getEntityBitmap(currentEntity, false);
                }
                if (bitmap != null) {
                    // Touch rects: a bare text entity gets one rect covering the whole bitmap; an
                    // entity with a background gets per-piece rects that StickerTextUtils scales
                    // to the bitmap size.
                    setDragImage(dragImageEntity, bitmap, (currentEntity.backgroundBitmap == null && currentEntity.userOptEditableTextPieces.size() > 0)
                            ? new RectF[]{new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight())}
                            : StickerTextUtils.getInstance().getPieceRects(currentEntity, bitmap.getWidth(), bitmap.getHeight()));
                }
            }
        }
        // postInvalidate is used, so this method can be called off the UI thread.
        postInvalidate();
    }

    /**
     * Refreshes the current drag image without matching the sticker configuration.
     */
    public boolean updatePreviewImage(boolean hideOthers) {
        return updateDragImage(false, hideOthers);
    }

    /**
     * Returns false when there is no current entity or nothing could be rendered. The bitmap is
     * built the same way as in refreshDragImages.
     */
    public boolean updateDragImage(boolean matchStickerConfig, boolean hideOthers) {
        if (currentEntity == null) {
            return false;
        }
        Bitmap bitmap = null;
        if (currentEntity.userOptEditableTextPieces != null && currentEntity.userOptEditableTextPieces.size() > 0) {
            bitmap = renderEntityBitmap(currentEntity, true);
        } else {
            bitmap = getEntityBitmap(currentEntity, false);
        }
        if (bitmap == null) {
            Logger2.debug("StickerTextView", "getPreviewImage Bitmap null return false");
            return false;
        }
        // The choice between one whole-bitmap rect and per-piece rects reads the last entity in
        // the list, while the per-piece rects are computed from currentEntity. An empty list
        // passes null rects.
        TextEntity latestEntry = null;
        if (textEntities.size() > 0) {
            latestEntry = textEntities.get(textEntities.size() - 1);
        }

        setDragImage(matchStickerConfig, bitmap, null, latestEntry != null ? ((latestEntry.backgroundBitmap == null && latestEntry.userOptEditableTextPieces.size() > 0)
                ? new RectF[]{
                new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight())
        }
                : StickerTextUtils.getInstance()
                .getPieceRects(currentEntity, bitmap.getWidth(), bitmap.getHeight()))
                : null, hideOthers);
        return true;
    }

    /**
     * Writes into the piece at lastEditingTextPieceIndex, treating a negative index as 0; an index
     * past the end of the list throws from get. Color and text are always replaced, while font
     * path and name change only when non-null. The entity is then re-added on the UI thread
     * through postUpdateEntity.
     */
    public void setEditableText(@Nullable TextEntity target, int textColor, String text, @Nullable String fontPath, @Nullable String fontName) {
        if (target == null) {
            return;
        }
        int lastEditIndex = target.lastEditingTextPieceIndex;
        if (lastEditIndex < 0) {
            lastEditIndex = 0;
        }
        TextEntity.AreaTextEntity piece = target.userOptEditableTextPieces.get(lastEditIndex);
        if (piece == null) {
            return;
        }
        piece.textColor = textColor;
        piece.text = text;
        if (fontPath != null) {
            piece.fontPath = fontPath;
        }
        if (fontName != null) {
            piece.fontName = fontName;
        }
        postUpdateEntity(target, false, true, true);
    }

    @Override
    public TextEntity getCurrentTextEntity() {
        return getProcessedTextEntity();
    }

    /**
     * Walks back from the last entity to the newest one that has editable pieces, stopping at
     * index 0, and stores the result in currentEntity. Example: [A editable, B none, C none]
     * selects A; [B none, C none] sets currentEntity to null.
     */
    public TextEntity getProcessedTextEntity() {

        int currentIndex = textEntities.size() - 1;
        if (currentIndex < 0) {
            return null;
        }
        TextEntity tempCurrentEntity = textEntities.get(currentIndex);
        while (currentIndex > 0) {
            if (tempCurrentEntity.userOptEditableTextPieces == null || tempCurrentEntity.userOptEditableTextPieces.size() == 0) {
                --currentIndex;
                tempCurrentEntity = textEntities.get(currentIndex);
            } else {
                break;
            }
        }
        if (tempCurrentEntity.userOptEditableTextPieces == null || tempCurrentEntity.userOptEditableTextPieces.size() == 0) {
            currentEntity = null;
        } else {
            currentEntity = textEntities.get(currentIndex);
        }
        return currentEntity;
    }

    /**
     * Returns currentEntity as it stands, without the scan done by getProcessedTextEntity.
     */
    public TextEntity getTextEntity() {
        return currentEntity;
    }

    @Override
    public void clearTextEntities(boolean forceClear) {
        super.clearTextEntities(forceClear);
        if (currentEntity != null && !forceClear) {
            currentEntity.recycleUserOptTempParams();
            currentEntity = null;
        }
        StickerTextUtils.getInstance().reset();
    }

    /**
     * Hides the other drag images and leaves visibility unchanged.
     */
    public void addTextEntity(TextEntity textEntity, boolean newTextMode) {
        addOrReplaceEntity(textEntity, newTextMode, true, false);
    }

    /**
     * A null entity is ignored. The stored entity is a clone of the argument, so currentEntity and
     * the list entry are the same object, separate from the caller's.
     */
    public void addOrReplaceEntity(TextEntity textEntity, boolean newTextMode, boolean hideOthers, boolean show) {
        if (textEntity == null) {
            return;
        }
       if(!isStickerText){
           if (textEntity.userOptEditableTextPieces != null && textEntity.userOptEditableTextPieces.size() > 0) {
               if(useDefaultText){
                   textEntity.userOptEditableTextPieces.get(0).defaultText = "";
               }else {
                   textEntity.userOptEditableTextPieces.get(0).defaultText = "";
               }
           }
       }
        currentEntity = (TextEntity) textEntity.clone();

        boolean needReCreateBitmap = true;
        // Computed before any insertion, so it is true only when the list was empty on entry.
        boolean newEffectEntity = textEntities.size() <= 0; //新建时 entity
        // Outside copy mode, the newest entity with editable pieces is replaced in place and its
        // typed text is kept in userInput. Example: [A editable "Hi", B background only] plus X
        // gives [X, B], userInput "Hi" and mCurrentTypeLastPosition 0. If no entity has editable
        // pieces, X is appended.
        if (!mIsCopy && (textEntities.size() >= 1)) {
            int currIndex = textEntities.size() - 1;
            TextEntity tempCurrentEntity = textEntities.get(currIndex);
            while (currIndex > 0) {
                if (tempCurrentEntity.userOptEditableTextPieces == null || tempCurrentEntity.userOptEditableTextPieces.size() <= 0) {
                    --currIndex;
                    tempCurrentEntity = textEntities.get(currIndex);
                } else {
                    break;
                }
            }

            // Typed text equal to the default text counts as no input, so a template's sample text
            // is not carried over.
            if (tempCurrentEntity.userOptEditableTextPieces != null && tempCurrentEntity.userOptEditableTextPieces.size() > 0) {
                userInput = tempCurrentEntity.userOptEditableTextPieces.get(0).text;
                if (TextUtils.isEmpty(userInput) || userInput.equals(tempCurrentEntity.userOptEditableTextPieces.get(0).defaultText)) {
                    userInput = "";
                }
                textEntities.set(currIndex, currentEntity); //新文字图层替换旧的图层
                mCurrentTypeLastPosition = currIndex;
                // A replacement reuses the existing drag image slot, so updateDragImage receives
                // false for matchStickerConfig.
                needReCreateBitmap = false;
            } else {
                textEntities.add(currentEntity);
            }
        } else {
            textEntities.add(currentEntity);
        }

        // The first entity added never inherits stale typed text.
        if (newEffectEntity) {
            userInput = "";
        }
        // Must run before updateDragImage so the rendered bitmap shows the applied text and the
        // carried-over input.
        StickerTextUtils.getInstance().applyTextEntity(currentEntity, userInput, mIsCopy, true);
        updateDragImage(needReCreateBitmap, hideOthers);
        if (show) {
            setVisibility(VISIBLE);
        }
        // Cleared after the first add or replace.
        isFirstRun = false;
    }

    public boolean saveToProcedure(MaterialEntity topicEntity) {
        // The procedure is held weakly; false is returned when it is missing or already collected.
        if (procedureRef == null) {
            return false;
        }
        ImageProcessProcedure procedure = procedureRef.get();
        if (procedure == null) {
            return false;
        }
        ArrayList<DragImageView.DragImageEntity> dragImageEntities = getDragImageEntities();
        NativeBitmap saveImage = procedure.getProcessedImage();
        // An invalid processed image fails the save before anything is drawn.
        if (!BitmapUtil.isBitmapValid(saveImage)) {
            return false;
        }
        int saveImageWidth = saveImage.getWidth(), saveImageHeight = saveImage.getHeight();
        // Drag image i is rendered from entity i. The scale is derived from the drag image and the
        // output width, so the text is redrawn at output resolution.
        for (int i = 0; i < dragImageEntities.size(); i++) {
            DragImageView.DragImageEntity dragImageEntity = dragImageEntities.get(i);
            float scale = getScale(dragImageEntity, saveImageWidth);
            float degree = getDegree(dragImageEntity);
            /** todo:优化 文字最终多次render 如果文字不大的话 render方法图片申请内存大小 下面方法优化 */
            Bitmap overlayBitmap = renderDragBitmap(i, scale, degree);
            // Returns at the first failure; overlays drawn into saveImage before it stay there.
            if (overlayBitmap == null) {
                Logger2.debug("StickerTextView", "saveDragText method return null Bitmap , return false");
                return false;
            }
            MteDrawTextProcessor.drawTextWithMultiply(saveImage, overlayBitmap, getCenterX(dragImageEntity, saveImageWidth),
                    getCenterY(dragImageEntity, saveImageHeight), 1f, 0);
            // Each overlay is freed right after it is drawn, so overlays do not pile up across the
            // loop.
            overlayBitmap.recycle();
        }

        // Records the material's topic scheme on the procedure alongside the drawn text.
        Bundle extraData = new Bundle(1);
        extraData.putSerializable("image_process_extra__material", new TopicEntity().processTopicScheme(topicEntity.getTopicScheme()));
        procedure.appendExtraData(extraData);
        ImageProcessPipeline processPipeline = procedure.mProcessPipeline;
        if (processPipeline != null) {
            // 文字叠加了，处理管线需要更新人脸数据
            processPipeline.markFaceDataCouldBeDirty();
        }
        return true;
    }

    /**
     * Same draw loop as saveToProcedure, but drawing into a caller-owned bitmap and adding no
     * extra data or face-data update.
     */
    public boolean saveToBitmap(Bitmap bitmap) {
        ArrayList<DragImageView.DragImageEntity> dragImageEntities = getDragImageEntities();
        if (!BitmapUtils.isValid(bitmap)) {
            return false;
        }
        int saveImageWidth = bitmap.getWidth(), saveImageHeight = bitmap.getHeight();
        for (int i = 0; i < dragImageEntities.size(); i++) {
            DragImageView.DragImageEntity dragImageEntity = dragImageEntities.get(i);
            // A null drag image entry fails the whole save.
            if (dragImageEntity == null) {
                return false;
            }
            float scale = getScale(dragImageEntity, saveImageWidth);
            float degree = getDegree(dragImageEntity);
            /** todo:优化 文字最终多次render 如果文字不大的话 render方法图片申请内存大小 下面方法优化 */
            Bitmap overlayBitmap = renderDragBitmap(i, scale, degree);
            if (overlayBitmap == null) {
                Logger2.debug("StickerTextView", "saveDragText method return null Bitmap , return false");
                return false;
            }
            MteDrawTextProcessor.drawTextWithMultiply(bitmap, overlayBitmap, getCenterX(dragImageEntity, saveImageWidth),
                    getCenterY(dragImageEntity, saveImageHeight), 1f, 0);
            overlayBitmap.recycle();
        }
        return true;
    }

    /**
     * Fits the entity into width x height while keeping its aspect ratio, then draws only the
     * background bitmap; text pieces are not drawn here. Example: a 200x100 entity in 400x400
     * gives scale min(2, 4) = 2 around (200,200) and a translate of (100,150), which puts the
     * entity centre at the canvas centre.
     */
    public void drawPreview(Canvas cv, int width, int height) {
        if (currentEntity == null) {
            return;
        }
        int saved = cv.save();
        float scale = Math.min((1f * width / currentEntity.width), (1f * height / currentEntity.height));
        cv.scale(scale, scale, width / 2f, height / 2f);
        Logger2.debug("gwtest", "viewWidth:" + width + ",viewHeight:" + height);
        cv.translate((width - currentEntity.width) / 2f, (height - currentEntity.height) / 2f);

        // A recycled or missing background draws nothing.
        if (currentEntity.backgroundBitmap != null && !currentEntity.backgroundBitmap.isRecycled()) {
            if (currentEntity.isUserOptHorizontalFlip) {
                // The matrix is created lazily and reused. Scaling by -1 and then moving right by
                // the width maps x to width - x, which mirrors the bitmap inside its own bounds.
                if (matrix == null) {
                    matrix = new Matrix();
                }
                matrix.reset();
                matrix.setScale(-1, 1);
                matrix.postTranslate(currentEntity.backgroundBitmap.getWidth(), 0);
                cv.drawBitmap(currentEntity.backgroundBitmap, matrix, null);
            } else {
                cv.drawBitmap(currentEntity.backgroundBitmap, 0f, 0f, null);
            }
        }
        // Restores the canvas to the state it had when the method began, undoing the scale and
        // translate.
        cv.restoreToCount(saved);
    }

    /**
     * 生成entity的文字贴图图片，可使用缓存
     */
    public Bitmap renderEntityBitmap(TextEntity entity, boolean useCache) {
        // Returns null when the entity is null or has no background and no pieces of either kind.
        // Cache entries are weak references, so a collected or recycled bitmap counts as a miss
        // and is drawn again.
        Bitmap bitmap = null;
        if (entity != null && ((entity.backgroundBitmap != null) || (entity.userOptEditableTextPieces != null && entity.userOptEditableTextPieces.size() > 0)
                || (entity.userOptUneditableTextPieces != null && entity.userOptUneditableTextPieces.size() > 0))) {
            int key = -1;
            if (useCache) {
                // bitmapCache and buildCacheKey are shared with getPreviewBitmap and
                // getEntityBitmap, so a hit returns whatever any of them stored under that key.
                key = StickerBaseView.buildCacheKey(entity);
                WeakReference<Bitmap> ref = bitmapCache.get(key);
                if (ref != null && ref.get() != null && !ref.get().isRecycled()) {
                    return ref.get();
                }
            }
            // Without a background only one piece is drawn: the first editable piece, or the first
            // uneditable piece when there are no editable ones. The piece is copied so that moving
            // its frame to the origin does not change the entity. A missing piece or frame returns
            // null.
            if (entity.backgroundBitmap == null) {
                TextEntity.AreaTextEntity innerPiece = null;
                if (entity.userOptEditableTextPieces.size() > 0) {
                    innerPiece = entity.userOptEditableTextPieces.get(0).copy();
                } else {
                    innerPiece = entity.userOptUneditableTextPieces.get(0).copy();
                }
                if (null == innerPiece) {
                    return null;
                }
                if (null == innerPiece.contentFrame) {
                    return null;
                }
                innerPiece.contentFrame.offsetTo(0, 0);
                bitmap = Bitmap.createBitmap((int) innerPiece.contentFrame.width(), (int) innerPiece.contentFrame.height(), Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(bitmap);
                cv.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG
                        | Paint.ANTI_ALIAS_FLAG));
                if (innerPiece.mIsNeedShowPinyin) {
                    StickerTextUtils.getInstance().drawPinyinPiece(cv, entity.scenario == StickerEntity.SCENARIO.PICTURE_VELNEDOR, innerPiece);
                } else {
                    StickerTextUtils.getInstance().drawTextPiece(cv, entity, innerPiece);
                }
            } else {
                // With a background the bitmap matches the entity size, and StickerTextUtils.draw
                // renders the whole entity into it. Exceptions from this method are not caught
                // here.
                bitmap = Bitmap.createBitmap((int) entity.width, (int) entity.height, Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(bitmap);
                cv.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG
                        | Paint.ANTI_ALIAS_FLAG));
                StickerTextUtils.getInstance().draw(entity, cv, (int) entity.width, (int) entity.height);
            }
            if (useCache) {
                bitmapCache.put(key, new WeakReference<>(bitmap));
            }
        }
        return bitmap;
    }

    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {
        // Bundle.getString returns null for a missing key, so userInput can become null; the
        // TextUtils.isEmpty checks accept that.
        if (savedInstanceState != null) {
            userInput = savedInstanceState.getString("key_user_input");
            if (LanguageUtils.isChinese()) {
                hasPinyin = savedInstanceState.getBoolean("key_has_pinyin");
            }
        }
    }

    /**
     * 生成当前entity的预览图片，可使用缓存
     */
    public Bitmap getPreviewBitmap(boolean useCache) {

        // Same rendering as renderEntityBitmap, but for currentEntity. Out-of-memory and other
        // exceptions are logged and give null, and nothing is cached for a failed draw.
        if (currentEntity != null && ((currentEntity.backgroundBitmap != null) || (currentEntity.userOptEditableTextPieces != null && currentEntity.userOptEditableTextPieces.size() > 0)
                || (currentEntity.userOptUneditableTextPieces != null && currentEntity.userOptUneditableTextPieces.size() > 0))) {
            int key = -1;
            if (useCache) {
                key = StickerBaseView.buildCacheKey(currentEntity);
                WeakReference<Bitmap> ref = bitmapCache.get(key);
                if (ref != null && ref.get() != null && !ref.get().isRecycled()) {
                    return ref.get();
                }
            }
            Bitmap bitmap;
            try {
                if (currentEntity.backgroundBitmap == null) {
                    TextEntity.AreaTextEntity innerPiece;
                    if (currentEntity.userOptEditableTextPieces.size() > 0) {
                        innerPiece = currentEntity.userOptEditableTextPieces.get(0).copy();
                    } else {
                        innerPiece = currentEntity.userOptUneditableTextPieces.get(0).copy();
                    }
                    innerPiece.contentFrame.offsetTo(0, 0);
                    bitmap = Bitmap.createBitmap((int) innerPiece.contentFrame.width(), (int) innerPiece.contentFrame.height(), Bitmap.Config.ARGB_8888);
                    Canvas cv = new Canvas(bitmap);
                    cv.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG
                            | Paint.ANTI_ALIAS_FLAG));
                    if (innerPiece.mIsNeedShowPinyin) {
                        StickerTextUtils.getInstance().drawPinyinPiece(cv, currentEntity.scenario == StickerEntity.SCENARIO.PICTURE_VELNEDOR, innerPiece);
                    } else {
                        StickerTextUtils.getInstance().drawTextPiece(cv, currentEntity, innerPiece);
                    }
                } else {
                    bitmap = Bitmap.createBitmap((int) currentEntity.width, (int) currentEntity.height, Bitmap.Config.ARGB_8888);
                    Canvas cv = new Canvas(bitmap);
                    cv.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG
                            | Paint.ANTI_ALIAS_FLAG));
                    StickerTextUtils.getInstance().draw(currentEntity, cv,
                            (int) currentEntity.width, (int) currentEntity.height);
                }
                if (useCache) {
                    bitmapCache.put(key, new WeakReference<>(bitmap));
                }
            } catch (OutOfMemoryError ignore) {
                Logger2.error("StickerTextView", "内存已满");
                Logger2.logThrowable("StickerTextView", ignore);
                bitmap = null;
            } catch (Exception ex) {
                Logger2.error("StickerTextView", "异常");
                Logger2.logThrowable("StickerTextView", ex);
                bitmap = null;
            }
            return bitmap;
        }
        return null;
    }

    /**
     * Replaces currentEntity without touching textEntities or the drag images.
     */
    public void setTextEntity(TextEntity entity) {
        this.currentEntity = entity;
    }

    public void setUseDefaultText(boolean isDefault) {
        this.useDefaultText = isDefault;
    }

    /**
     * True keeps the first editable piece's default text in addOrReplaceEntity; false makes it
     * clear that text.
     */
    public void setmIsStickerText(boolean isSameStickerText) {
        this.isStickerText = isSameStickerText;
    }

    /**
     * Renders the background-only preview through drawPreview by swapping currentEntity in for one
     * draw. Because the target size equals the entity size, drawPreview uses scale 1 and a zero
     * translate; for example, a 300x200 entity gives min(1, 1) = 1.
     */
    public Bitmap getEntityBitmap(TextEntity entity, boolean useCache) {
        if (entity == null) {
            return null;
        }
        // A zero or negative size returns null before createBitmap, which would throw on it. The
        // size and the drawn preview both come from entity.
        if (entity.width <= 0 || entity.height <= 0) {
            return null;
        }
        if (entity != null && ((entity.backgroundBitmap != null) || (entity.userOptEditableTextPieces != null && entity.userOptEditableTextPieces.size() > 0)
                || (entity.userOptUneditableTextPieces != null && entity.userOptUneditableTextPieces.size() > 0))) {
            int key = -1;
            if (useCache) {
                key = StickerBaseView.buildCacheKey(entity);
                WeakReference<Bitmap> ref = bitmapCache.get(key);
                if (ref != null && ref.get() != null && !ref.get().isRecycled()) {
                    return ref.get();
                }
            }
            Bitmap bitmap = Bitmap.createBitmap((int) entity.width, (int) entity.height, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bitmap);
            cv.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG
                    | Paint.ANTI_ALIAS_FLAG));
            // The finally block puts the previous current entity back even if drawing throws.
            TextEntity savedEntity = currentEntity;
            currentEntity = entity;
            try {
                drawPreview(cv, (int) entity.width, (int) entity.height);
            } finally {
                currentEntity = savedEntity;
            }
            if (useCache) {
                bitmapCache.put(key, new WeakReference<>(bitmap));
            }
            return bitmap;
        }
        return null;
    }

    /**
     * The chosen entity becomes currentEntity and is moved to the end of textEntities, where
     * getProcessedTextEntity and updateDragImage look first. Example: [A, B, C] with index 0
     * becomes [B, C, A]. Only textEntities is reordered here. An out-of-range index returns null
     * and changes nothing.
     */
    public TextEntity selectEntity(int index) {
        if (index >= 0 && index < textEntities.size()) {
            currentEntity = textEntities.get(index);
            if (index < textEntities.size() - 1) {
                TextEntity entity = textEntities.remove(index);
                textEntities.add(entity);
            }
            return currentEntity;
        }
        return null;
    }

    /**
     * currentEntity must be non-null. The flag is read by drawPreview and by the background branch
     * of renderEntityWithoutBackground.
     */
    public void toggleHorizontalFlip(boolean hideOthers) {
        currentEntity.isUserOptHorizontalFlip = !currentEntity.isUserOptHorizontalFlip;
        updatePreviewImage(hideOthers);
    }

    /**
     * Only non-empty input and a true pinyin flag are written; restoreInstanceState reads missing
     * keys as null and false.
     */
    public void saveInstanceState(Bundle outState) {
        if (!TextUtils.isEmpty(userInput)) {
            outState.putString("key_user_input", userInput);
        }
        if (hasPinyin) {
            outState.putBoolean("key_has_pinyin", true);
        }
    }

    /**
     * Converts between a JSON placement string and the first drag image. Centre and size are
     * brace-wrapped number pairs, the angle is in radians, and the color is a brace-wrapped list
     * of red, green, blue and alpha components in 0 to 1.
     */
    public static class ComposeCodec {

        /**
         * @param srcSize 演算的宽高.因为需要确保Json的Text能够按比率摆在绘制框的中是按照一个绘制的框大小演算出来的.
         *                数组含义：0为宽，1为高.
         *                如果为{videoWidth,videoHeight}说明是针对视频的演算,
         *                如果为{0,0}则针对View大小演算.
         *                如果{0,videoHeight},则针对View的宽度进行演算.
         */
        public static void applyComposeJson(String json, StickerTextView view, int[] srcSize, @Nullable ComposeState composeState) {
            // Null or empty JSON, or a null view, returns without changes.
            if (TextUtils.isEmpty(json)) {
                return;
            }
            if (view == null) {
                return;
            }
            try {
                // A size value of zero or less falls back to the view's own width or height.
                int videoWidth = srcSize[0];
                if (videoWidth <= 0) {
                    videoWidth = view.getWidth();
                }
                int videoHeight = srcSize[1];
                if (videoHeight <= 0) {
                    videoHeight = view.getHeight();
                }

                JSONObject jsonObject = new JSONObject(json);
                String center = jsonObject.getString("center");
                // Braces are stripped and the text is split on commas. Float.parseFloat ignores
                // surrounding whitespace, so "{540, 960}" works. With a 1080x1920 frame this gives
                // normalized centre 0.5, 0.5.
                String[] centerArray = center.replace("{", "").replace("}", "").split(",");
                float normalizedCenterX = (Float.parseFloat(centerArray[0]) / videoWidth);
                float normalizedCenterY = (Float.parseFloat(centerArray[1]) / videoHeight);

                String size = jsonObject.getString("size");
                String[] sizeArray = size.replace("{", "").replace("}", "").split(",");
                // Only the width in size is read, so it is normalized against the frame width.
                // Example: 270 over 1080 gives 0.25.
                float normalizedSize = (Float.parseFloat(sizeArray[0]) / videoWidth);

                float angleDegree = (float) Math.toDegrees(jsonObject.getDouble("angle"));

                String color = jsonObject.getString("color");
                String[] colorArray = color.replace("{", "").replace("}", "").split(",");
                float alpha = Float.parseFloat(colorArray[3]);
                float red = Float.parseFloat(colorArray[0]);
                float green = Float.parseFloat(colorArray[1]);
                float blue = Float.parseFloat(colorArray[2]);
                // Components are scaled by 255 and truncated. Example: "{1.0, 0.5, 0.0, 1.0}"
                // gives argb(255, 127, 0, 255).
                int realColor = Color.argb((int) (alpha * 255), (int) (red * 255), (int) (green * 255), (int) (blue * 255));

                Logger2.debug("StickerTextView", "## Decoded compose: width: " + videoWidth + " normalized offset x： " + normalizedCenterX);

                //只更新第一个文字图层
                DragImageView.DragImageEntity dragImageEntity = view.getFirstDragImageEntity();
                if (dragImageEntity != null) {
                    view.updateDragInfo(dragImageEntity, normalizedCenterX, normalizedCenterY,
                            normalizedSize, angleDegree);
                    String text = "";
                    // A missing text key is logged and leaves text empty. The color is then not
                    // applied either, since it only reaches the view through setEditableText.
                    try {
                        text = jsonObject.getString("text");
                    } catch (Exception e) {
                        Logger2.logThrowable("StickerTextView", e);
                    }

                    if (!TextUtils.isEmpty(text)) {
                        // setEditableText posts the change, so the new text and color appear after
                        // this method returns.
                        view.setEditableText(view.getCurrentTextEntity(), realColor, text, null, null);
                    }

                    // The state receives the decoded values only when a drag image was updated.
                    if (composeState != null) {
                        composeState.normalizedX = normalizedCenterX;
                        composeState.normalizedY = normalizedCenterY;
                        composeState.normalizedSize = normalizedSize;
                        composeState.angleDegrees = angleDegree;
                        composeState.composeText = text;
                        composeState.composeColor = realColor;
                    }
                }
            } catch (Exception e) {
                Logger2.logThrowable("StickerTextView", e);
                e.printStackTrace();
            }
        }

        /**
         * Inverse of applyComposeJson: the angle is converted to radians and the color is written
         * in red, green, blue, alpha order, matching the reader's use of index 3 for alpha.
         * Example: opaque red gives "{1.0, 0.0, 0.0, 1.0}". The height is written but
         * applyComposeJson does not read it. A JSONException gives null.
         */
        public static String buildComposeJson(String text, float centerX, float centerY, float width, float height, float angleInDegrees, int composeColor) {
            JSONObject tempJsonObject = new JSONObject();
            try {
                tempJsonObject.put("text", text);
                tempJsonObject.put("center", "{" + centerX + ", " + centerY + "}");
                tempJsonObject.put("size", "{" + width + "," + height + "}");
                tempJsonObject.put("angle", Math.toRadians(angleInDegrees));
                tempJsonObject.put("color", "{" + (Color.red(composeColor) / 255f) + ", "
                        + (Color.green(composeColor) / 255f) + ", " + (Color.blue(composeColor) / 255f)
                        + ", " + (Color.alpha(composeColor) / 255f) + "}");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return tempJsonObject.toString();
        }

        /**
         * Output holder that applyComposeJson fills only when a drag image was updated.
         * normalizedSize is the width fraction of the frame.
         */
        public static class ComposeState {
            //归一化中心点值
            public float normalizedX;
            public float normalizedY;
            //size归一化
            public float normalizedSize;
            //角度
            public float angleDegrees;
            //文本内容
            public String composeText;
            //颜色
            public int composeColor;
        }

    }
}
