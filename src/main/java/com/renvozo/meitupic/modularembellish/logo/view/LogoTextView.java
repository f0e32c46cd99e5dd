/*
 * Edits a logo built from several stickers. A loaded material is split into one text or image
 * entity per piece and laid out to match its source board. The result is kept as two parallel
 * lists: text entities, and the base view's drag entities. Touch input goes to the base view to
 * drag one sticker. Outside its selected mode, a touch instead draws a rubber-band rectangle that
 * selects stickers by their centers, moves them as a group, or deletes them through a close
 * button. Each gesture that changes geometry pushes the touch-down snapshot onto a capped history,
 * and switching materials caches the lists and both stacks per material id. Export renders each
 * entity at its real scale and rotation and draws it centered onto a target bitmap.
 */
package com.renvozo.meitupic.modularembellish.logo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LongSparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.widget.DragImageView.DragImageEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.sticker.StickerBaseView;
import com.renvozo.meitupic.meltenor.core.sticker.StickerTextUtils;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.util.LanguageUtils;
import com.renvozo.util.ListUtils;
import logging.Logger2;
import ui.BitmapUtils;
import display.DensityUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Extends the base sticker view and reads and changes its textEntities, dragImageEntities,
 * bitmapCache and isSelectedMode fields directly.
 */
public class LogoTextView extends StickerBaseView {

    /**
     * Receives undo and redo availability, rotate and scale notices, removals and the selected
     * index. Every call site checks it for null, so the view also works without one.
     */
    private OnUpdateButtonListener buttonListener;

    /**
     * The entity most recently added, selected or returned by getProcessedTextEntity.
     * flipHorizontal, showEntityPreview, drawEntity and getPreviewBitmap all act on it.
     */
    private TextEntity currentEntity = null;

    /**
     * Restored from saved state only when the locale is Chinese.
     */
    private boolean hasPinyin = false;

    /**
     * Text the user typed into the last text entity. addTextEntity carries it over when a new
     * style replaces that entity, and resets it to empty when the list was empty before the add.
     */
    private String userInput = "";
    private boolean clearDefaultText = true;

    /**
     * When false, addTextEntity blanks the default text of the first editable piece before cloning
     * the entity.
     */
    private boolean isStickerText = false;
    /**
     * True only while loadTextEntity adds the split children. This makes addTextEntity append each
     * child instead of replacing the last text entity.
     */
    public volatile boolean isLoading = false;

    /**
     * Host callbacks. updateButtons receives whether each history stack is non-empty, and
     * getCurrentMaterialId tags every snapshot taken.
     */
    public interface OnUpdateButtonListener {
        void updateButtons(boolean undoEnable, boolean redoEnable);
        void onRotated();
        void onScaled();

        /**
         * 获取当前素材的 materialId
         * @return 素材的 materialId
         */
        int getCurrentMaterialId();

        void removeMaterial(long categoryId);

        /**
         * 设置选中项
         */
        void setSelectedIndex(int Id);
    }

    /**
     * Receives the drag-list indices of stickers deleted through the selection close button. The
     * history push after a deletion runs only when this listener is set.
     */
    private OnRemoveSelectMaterialListener removeListener;

    public interface OnRemoveSelectMaterialListener {
        void onSelectionRemoved(List<Integer> removedIndex);
    }

    /** 框选的多个sticker */
    private List<DragImageEntity> selectedEntities = new ArrayList<>();
    /**
     * True while a rubber-band rectangle is shown. It is set on ACTION_MOVE outside the base
     * selected mode. It is cleared by a press outside the rectangle, a second pointer, a tap on
     * the close button, or a finished rectangle that catches no sticker.
     */
    private boolean hasSelection;
    /**
     * The touch-down point, which is the fixed corner that expandSelectionRect stretches from.
     */
    private float downX, downY;
    /**
     * Set at ACTION_DOWN when the press lands on an existing selection, so ACTION_MOVE drags the
     * group instead of redrawing the rectangle.
     */
    private boolean isMovingSelection;

    /**
     * Recomputed in every onDraw from the selection's top-left corner and read by the tap handler,
     * so a tap is tested against what was last drawn.
     */
    private RectF closeButtonRect = new RectF();
    private RectF selectionRect = new RectF();
    private Bitmap closeBitmap;
    private Paint borderPaint;
    private Paint fillPaint;
    /**
     * The previous move position. moveSelectedEntities turns the gap between it and the new point
     * into the per-event delta.
     */
    private float lastTouchX, lastTouchY;

    /**
     * Both stacks hold Snapshot objects. pushHistory pushes the touch-down snapshot onto undoStack
     * and redo2 pops from it, while undo2 pops from redoStack. While a material is cached, these
     * stack objects are shared with its stateCache entry.
     */
    private Stack<Snapshot> undoStack = new Stack<>();
    private Stack<Snapshot> redoStack = new Stack<>();
    /**
     * Set by translate, rotate, scale or a group move during the current gesture. It is reset at
     * ACTION_DOWN and checked at ACTION_UP to decide whether to push history.
     */
    private boolean isChanged = false;

    /**
     * Per-material state keyed by material id, so leaving a material and returning restores its
     * layout and its history.
     */
    private LongSparseArray<CachedState> stateCache = new LongSparseArray<>();

    /**
     * Holds references to the stacks, not copies. loadTextEntity installs new stack objects
     * instead of clearing the old ones, so a later load does not empty a cached entry.
     */
    class CachedState {
        Snapshot snapshot;
        Stack<Snapshot> undoStack;
        Stack<Snapshot> redoStack;

        CachedState(Snapshot snapshot, Stack<Snapshot> undoStack,
                    Stack<Snapshot> redoStack) {
            this.snapshot = snapshot;
            this.undoStack = undoStack;
            this.redoStack = redoStack;
        }
    }

    /**
     * Taken at every ACTION_DOWN so pushHistory can record the state from before the gesture's
     * change.
     */
    private Snapshot touchDownSnapshot;

    /**
     * When false, the next material switch drops the cache of the outgoing material if it holds a
     * category 2400 entity. The switch then sets the flag back to true, so it affects one switch
     * only.
     */
    private boolean isNeedHandWriteRecord = true;

    public LogoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LogoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set by the rotate and scale overrides during a gesture, so ACTION_UP can call onRotated and
     * onScaled at most once each.
     */
    private boolean isRotated = false, isScaled = false;

    /**
     * True when the string has at least one character from the ranges in the pattern. An empty or
     * null string returns false without running the regex. renderEntityPreview uses the result to
     * choose the on-view rendering.
     */
    private boolean containsEmoji(String string) {
        return !TextUtils.isEmpty(string)
                && string.matches("(?s).*[\ud83c\udc00-\ud83c\udfff].*|.*[\ud83d\udc00-\ud83d\udfff].*|.*[\u2600-\u27ff].*");
    }

    /**
     * 是否包含 categoryId 为 2400 的素材
     */
    private boolean containsSuitCategory(){
        // Returns true at the first text entity whose category id is 2400, and false for an empty
        // list.
        for(TextEntity entity : textEntities){
            if(entity.getCategoryId() == 2400L){
                return true;
            }
        }
        return false;
    }

    /**
     * 载入贴纸
     */
    private void loadTextEntity(TextEntity textEntity, boolean isFirstRun, boolean shouldSave,
            boolean isUserTouched) {
        // New stack objects are created rather than calling clear(), so stacks handed to
        // stateCache by loadTextEntityFromMaterial keep their contents.
        undoStack = new Stack<>();
        redoStack = new Stack<>();

        textEntities.clear();
        dragImageEntities.clear();
        hasSelection = false;
        isMovingSelection = false;
        selectedEntities.clear();
        // Starts from the source board size. This width and height later drive fitEntityScale and
        // the first child's position.
        textEntity.width = textEntity.srcWidth;
        textEntity.height = textEntity.srcHeight;
        ArrayList<TextEntity> entities = new ArrayList<>();
        // Creates one child per editable text piece that has a frame. Each clone keeps only a copy
        // of that piece, moved to the origin, on a blank bitmap the size of the frame.
        if (textEntity.userOptEditableTextPieces != null) {
            for (TextEntity.AreaTextEntity border : textEntity.userOptEditableTextPieces) {
                if (border.contentFrame == null) {
                    continue;
                }
                TextEntity entityChild = (TextEntity)textEntity.clone();
                entityChild.userOptEditableTextPieces = new ArrayList<>();
                entityChild.userOptEditableTextPieces.add(border.copy());
                if(entityChild.userOptImagePieces != null){
                    entityChild.userOptImagePieces.clear();
                }
                entityChild.backgroundImagePath = "logo_child_material";
                // 将 offset 归零
                entityChild.userOptEditableTextPieces.get(0).contentFrame.offsetTo(0.0F, 0.0F);
                // The frame size is truncated to whole pixels. A frame under one pixel on either
                // side makes createBitmap throw.
                entityChild.backgroundBitmap = Bitmap
                        .createBitmap((int)border.contentFrame.width(), (int)border.contentFrame.height(),
                                Bitmap.Config.ARGB_8888);
                //将画板大小作为 entityChild 的画板大小
                entityChild.width = entityChild.backgroundBitmap.getWidth();
                entityChild.height = entityChild.backgroundBitmap.getHeight();
                entities.add(entityChild);
            }
        }
        // Creates one child per image piece, using the piece's own bitmap and no text pieces.
        // Pieces marked canChangeImageColor allow color edits on their child.
        if(textEntity.userOptImagePieces != null){
            for(TextEntity.AreaStickerEntity border : textEntity.userOptImagePieces){
                TextEntity entityChild = (TextEntity)textEntity.clone();
                entityChild.backgroundImagePath = "logo_child_material";
                entityChild.userOptEditableTextPieces = new ArrayList<>();
                entityChild.userOptImagePieces = null;
                entityChild.backgroundBitmap = border.stickerBitmap;
                entityChild.width = entityChild.backgroundBitmap.getWidth();
                entityChild.height = entityChild.backgroundBitmap.getHeight();
                if(border.canChangeImageColor){
                    entityChild.modifyImageColorEnable = true;
                }
                entities.add(entityChild);
            }
        }
        // A LOGO_SUIT material, or one with no background, is represented only by its children.
        // Otherwise the whole entity is also added after the children, as a background-only
        // sticker.
        if (textEntity.getCategoryId() == Category.LOGO_SUIT.getCategoryId() || textEntity.backgroundBitmap== null) {
            //LOGO_SUIT 已分解，不用载入
        } else {
            //是个完整的 TextEntity
            //设置 bitmap
            textEntity.backgroundImagePath = "logo_child_material";
            textEntity.userOptEditableTextPieces = new ArrayList<>();
            textEntity.userOptImagePieces = null;
            textEntity.width = textEntity.backgroundBitmap.getWidth();
            textEntity.height = textEntity.backgroundBitmap.getHeight();
            entities.add(textEntity);
            setNeedHorizontalFlipControlImage(false);
        }
        // Category 2400 materials hide the left-bottom and top-right controls; all others show
        // them.
        if(textEntity.getCategoryId() == 2400L){
            setNeedLeftBottomControlImage(false);
            setNeedTopRightControlImage(false);
        } else {
            setNeedLeftBottomControlImage(true);
            setNeedTopRightControlImage(true);
        }

        // While this is set, addTextEntity appends every child. It is cleared after the loop.
        isLoading = true;
        float maxArea = -1.0F;
        int maxIndex = -1;
        RectF preRect = null;
        RectF rect;
        // 已经处理过 editable 和 sticker 的数中
        int editableIndex = 0;
        // Editable children come before image children, so once the editable ones are done,
        // stickerIndex - editableIndex indexes userOptImagePieces. Example: two text pieces and
        // one image piece take rects at editable indices 0 and 1, then image index 2 - 2 = 0.
        int stickerIndex = 0;
        boolean isEditable = false;
        for (TextEntity child : entities){
            // A suit child with no editable piece is an image child and takes its rect from the
            // parent's image pieces. A child of a non-suit material, or the whole entity itself,
            // uses a rect at the origin the size of its bitmap.
            if (child.getCategoryId() == Category.LOGO_SUIT.getCategoryId()) {
                // 是素材，先处理 editableTextPieces，再处理 imagePieces
                if(child.userOptEditableTextPieces.size() == 0 && textEntity.userOptImagePieces != null){
                    rect = textEntity.userOptImagePieces.get(stickerIndex - editableIndex).contentFrame;
                    isEditable = false;
                } else if(textEntity.userOptEditableTextPieces != null){
                    rect = textEntity.userOptEditableTextPieces.get(editableIndex).contentFrame;;
                    isEditable = true;
                    editableIndex ++;
                } else {
                    continue;
                }
            } else {
                // child 在 其 backgroundBitmap 中
                rect = new RectF(0.0F, 0.0F, child.backgroundBitmap.getWidth(), child.backgroundBitmap.getHeight());
                isEditable = false;
            }
            // The code then reads the newest drag entity as belonging to this child.
            addTextEntity(child, isFirstRun, shouldSave, isUserTouched);
            DragImageEntity img = dragImageEntities.get(dragImageEntities.size() - 1);
            // The scale is fitted to the whole board rather than to the child, so all children
            // share one scale and keep their relative sizes.
            fitEntityScale(img, textEntity.width, textEntity.height);
            // Every child after the first is placed relative to the previous child, using the
            // difference between their rect centers.
            if(stickerIndex > 0){
                alignEntityPosition(preRect, rect);
            } else {
                DragImageEntity node = dragImageEntities.get(dragImageEntities.size() - 1);
                // Maps the rect center from board coordinates into the view, with the board
                // centered. Example: view 1080x1080, board 600x400 and rect center (150, 100) give
                // (540 - 300 + 150, 540 - 200 + 100) = (390, 440).
                if (node.mDragImageCenterPoint != null) {
                    // textEntity 在 LogoTextView 中位于中点
                    // 其对应的 DragImageEntity 也在 LogoTextView 中位于中点
                    node.mDragImageCenterPoint.x =
                            getWidth() / 2.0f - textEntity.width / 2.0f + rect.centerX();
                    node.mDragImageCenterPoint.y =
                            getHeight() / 2.0f - textEntity.height / 2.0f + rect.centerY();
                }
            }
            updateMatrix(dragImageEntities.get(dragImageEntities.size() - 1));
            stickerIndex ++;
            // Only editable children compete for the largest area. Because the comparison is
            // strict, a tie keeps the earlier child.
            if(isEditable){
                // 找各个 rect 中面积最大 rect，将其所在的 TextEntity 置于队尾
                float area = rect.width() * rect.height();
                if(area > maxArea){
                    maxArea = area;
                    maxIndex = dragImageEntities.size() - 1;
                }
            }
            preRect = rect;
        }
        if(maxIndex >= 0){
            // 若存在最大编辑框，将其对应的 entity 置于队尾
            TextEntity tmpText = textEntities.remove(maxIndex);
            textEntities.add(tmpText);
            DragImageEntity tmpDrag = dragImageEntities.remove(maxIndex);
            dragImageEntities.add(tmpDrag);
        }
        TextEntity textEntity1 = null;
        if(textEntities.size() > 0){
            textEntity1 = textEntities.get(textEntities.size() - 1);
        }
        // The flip control is shown when the last entity is category 2400 or has no editable text.
        // It is hidden otherwise, and when the list is empty.
        if(textEntity1 != null) {
            if (textEntity1.getCategoryId() == 2400L
                    || textEntity1.userOptEditableTextPieces == null
                    || textEntity1.userOptEditableTextPieces.size() == 0) {
                setNeedHorizontalFlipControlImage(true);
                postInvalidate();
            } else {
                setNeedHorizontalFlipControlImage(false);
                postInvalidate();
            }
        } else {
            setNeedHorizontalFlipControlImage(false);
            postInvalidate();
        }
        isLoading = false;
    }

    /**
     * Rebuilds the selection from scratch. A sticker counts when its center lies inside the
     * rectangle, and the rectangle is then reset to the union of the chosen stickers' rotated
     * bounds.
     */
    private void updateSelectionRect(){
        selectedEntities.clear();
        RectF tempRect = new RectF();
        RectF selectedRect = new RectF();
        Matrix m = new Matrix();
        for(DragImageEntity entity : dragImageEntities){
            if(selectionRect.contains(entity.mDragImageCenterPoint.x, entity.mDragImageCenterPoint.y)){
                selectedEntities.add(entity);
                // The points at indices 0/1 and 4/5 span the unrotated box. That box is rotated by
                // the entity's degree about the point at 8/9, then mapped to its axis-aligned
                // bounds.
                tempRect.set(
                        entity.mDragImageDstPoint[0], entity.mDragImageDstPoint[1],
                        entity.mDragImageDstPoint[4], entity.mDragImageDstPoint[5]
                );
                m.reset();
                m.postRotate(entity.mDragImageDegree, entity.mDragImageDstPoint[8], entity.mDragImageDstPoint[9]);
                m.mapRect(tempRect);
                // union on an empty RectF takes the other rect, so the first selected sticker
                // seeds the result.
                selectedRect.union(tempRect);
            }
        }
        // With nothing selected, this leaves an empty rect at the origin, and ACTION_UP then
        // clears hasSelection.
        selectionRect.set(selectedRect);
    }

    /**
     * Copies the snapshot's elements into the live lists, so the snapshot's own ArrayLists stay
     * intact. Any selection and the base selected mode are dropped.
     */
    private void restoreSnapshot(Snapshot snapshot) {
        textEntities.clear();
        textEntities.addAll(snapshot.textEntities);
        dragImageEntities.clear();
        dragImageEntities.addAll(snapshot.dragEntities);
        hasSelection = false;
        isMovingSelection = false;
        selectedEntities.clear();
        isSelectedMode = false;
        postInvalidate();
    }

    /**
     * Moves the selected stickers as one group. Each entity is first moved by translateByDelta,
     * which may move it by a different amount than asked. The delta it actually moved is recorded
     * and the entity is put back. Then the delta of smallest magnitude on each axis is applied to
     * every entity, so the group keeps its relative layout.
     */
    private void moveSelectedEntities(float touchX, float touchY) {
        float dx = touchX - lastTouchX;
        float dy = touchY - lastTouchY;

        if (isMovingSelection && selectedEntities.size() > 0) {
            // Example: with dx = 10, one sticker that moves 10 and another that translateByDelta
            // holds to 4 give minDeltaX = 4, so both move 4. Starting from Integer.MAX_VALUE lets
            // the first entity's delta always win the first comparison.
            float minDeltaX = Integer.MAX_VALUE, minDeltaY = Integer.MAX_VALUE;
            float oldX, oldY;
            for (DragImageEntity entity : selectedEntities) {
                oldX = entity.mDragImageCenterPoint.x;
                oldY = entity.mDragImageCenterPoint.y;

                translateByDelta(entity, dx, dy);

                float deltaX = entity.mDragImageCenterPoint.x - oldX;
                float deltaY = entity.mDragImageCenterPoint.y - oldY;
                if (Math.abs(deltaX) < Math.abs(minDeltaX)) {
                    minDeltaX = deltaX;
                }
                if (Math.abs(deltaY) < Math.abs(minDeltaY)) {
                    minDeltaY = deltaY;
                }
                // Puts the entity back, so the probe leaves no movement behind. The real move
                // happens in the next loop.
                entity.mDragImageCenterPoint.x = oldX;
                entity.mDragImageCenterPoint.y = oldY;
            }

            for (DragImageEntity entity : selectedEntities) {
                entity.mDragImageCenterPoint.x += minDeltaX;
                entity.mDragImageCenterPoint.y += minDeltaY;
                updateMatrix(entity);
            }

            if (minDeltaX != 0F || minDeltaY != 0F) {
                isChanged = true;
            }

            // The rectangle moves by the same applied delta, so it stays around the group.
            selectionRect.left += minDeltaX;
            selectionRect.right += minDeltaX;
            selectionRect.top += minDeltaY;
            selectionRect.bottom += minDeltaY;
        }
    }

    /**
     * Normalizes the rectangle so left <= right and top <= bottom, whichever way the finger went.
     * Example: down at (100, 50) and now at (60, 80) give left 60, right 100, top 50, bottom 80.
     */
    private void expandSelectionRect(float touchX, float touchY) {
        if (touchX >= downX) {
            selectionRect.left = downX;
            selectionRect.right = touchX;
        } else {
            selectionRect.left = touchX;
            selectionRect.right = downX;
        }

        if (touchY >= downY) {
            selectionRect.top = downY;
            selectionRect.bottom = touchY;
        } else {
            selectionRect.top = touchY;
            selectionRect.bottom = downY;
        }
    }

    /**
     * Created in a field initializer, which runs after the super constructor, so getContext() is
     * already set. Only the tap handler acts; the other callbacks return defaults and leave
     * movement to onTouchEvent.
     */
    GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap removes the selection only when it lands on the close button drawn by the last
            // onDraw.
            if (hasSelection && selectedEntities.size() > 0 && closeButtonRect.contains(e.getX(), e.getY())) {
                hasSelection = false;

                if (removeListener != null) {
                    List<Integer> removeList = new ArrayList<>();
                    int i;
                    for (DragImageEntity entity : selectedEntities) {
                        i = dragImageEntities.indexOf(entity);
                        if (i >= 0) {
                            removeList.add(i);
                        }
                    }
                    removeListener.onSelectionRemoved(removeList);
                    // Records the snapshot taken at this gesture's ACTION_DOWN as the state before
                    // the deletion.
                    pushHistory();
                }

                selectedEntities.clear();
                postInvalidate();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Logger2.debug("LogoTextView","onScroll");
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Logger2.debug("LogoTextView","onFling");
            return false;
        }
    });

    /**
     * 根据偏移情况，调整 DragImageEntity 的 scale
     * @param boardWidth DragImageEntity 偏移所在的原始画板的宽度
     * @param boardHeight DragImageEntity 偏移所在的原始画板的高度
     */
    private void fitEntityScale(DragImageEntity dragImageEntity, float boardWidth, float boardHeight){
        // Scales the board's longer side to the view's matching side times mWidthScale or
        // mHeightScale. Example: view width 1000, mWidthScale 0.8 and a 400x200 board give 800 /
        // 400 = 2. A null entity is ignored.
        if(dragImageEntity == null){
            return;
        }
        if(boardWidth > boardHeight){
            // 以 getWidth() 为基准缩放
            float widthBaseGet = getWidth() * mWidthScale;
            dragImageEntity.mDragImageScale =
                    widthBaseGet / boardWidth;
            if(dragImageEntity.mDragImageScale * boardHeight > widthBaseGet){
                // 高度超出时改以高度为基准
                dragImageEntity.mDragImageScale =
                        widthBaseGet / boardHeight;
            }
        } else {
            float heightBaseGet = getHeight() * mHeightScale;
            dragImageEntity.mDragImageScale =
                    heightBaseGet / boardHeight;
            if(dragImageEntity.mDragImageScale * boardWidth > heightBaseGet){
                // 宽度超出时改以宽度为基准
                dragImageEntity.mDragImageScale =
                        heightBaseGet / boardWidth;
            }
        }
    }

    /**
     * Places the newest drag entity relative to the one before it. The rect-center offset on the
     * board is multiplied by the previous entity's scale and added to its center. Example: rect
     * centers 100 px apart on x with scale 2 put the child 200 px to the right. Does nothing with
     * fewer than two entities.
     */
    private void alignEntityPosition(RectF preRect, RectF rect){
        if(dragImageEntities.size() > 1){
            PointF offsets = new PointF();
            offsets.x = rect.centerX() - preRect.centerX();
            offsets.y = rect.centerY() - preRect.centerY();
            int size = dragImageEntities.size();
            DragImageEntity parent = dragImageEntities.get(size - 2);
            DragImageEntity child = dragImageEntities.get(size - 1);
            if (parent.mDragImageCenterPoint != null) {
                // 调整后对齐
                child.mDragImageCenterPoint.x = parent.mDragImageCenterPoint.x + offsets.x * parent.mDragImageScale;
                child.mDragImageCenterPoint.y = parent.mDragImageCenterPoint.y + offsets.y * parent.mDragImageScale;
            }
        }
    }

    /**
     * Returns null when there is nothing to draw. The content comes from currentEntity through
     * drawEntity, while textEntity supplies the bitmap size and cache key. Cached bitmaps are held
     * weakly and reused only while still alive and not recycled.
     */
    public Bitmap createEntityBitmap(TextEntity textEntity, boolean isCache) {
        if (textEntity == null ||
                (textEntity.backgroundBitmap == null
                        && (textEntity.userOptEditableTextPieces == null
                        || textEntity.userOptEditableTextPieces.size() <= 0)
                        && (textEntity.userOptUneditableTextPieces == null
                        || textEntity.userOptUneditableTextPieces.size() <= 0))) {
            return null;
        }
        int cacheKey = -1;
        if (isCache) {
            cacheKey = buildCacheKey(textEntity);
            Reference<Bitmap> bitmapRef = bitmapCache.get(cacheKey);
            if (bitmapRef != null && bitmapRef.get() != null && !bitmapRef.get().isRecycled()) {
                return bitmapRef.get();
            }
        }
        Bitmap bitmap = Bitmap.createBitmap((int)textEntity.width, (int)textEntity.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // 图像增加锯齿处理
        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(pfd);
        drawEntity(canvas, (int)textEntity.width, (int)textEntity.height);
        if (isCache) {
            bitmapCache.put(cacheKey, new WeakReference<>(bitmap));
        }
        return bitmap;
    }

    /**
     * Returns null for an out-of-range index. The chosen entity becomes current and is moved to
     * the end of textEntities, where getProcessedTextEntity looks.
     */
    public TextEntity selectTextEntity(int location){
        TextEntity tmp;
        if (location < 0 || location >= textEntities.size()) {
            return null;
        }
        currentEntity = textEntities.get(location);
        if (location < textEntities.size() - 1) {
            tmp = textEntities.remove(location);
            textEntities.add(tmp);
        }
        return currentEntity;
    }

    /**
     * Toggles the flip flag on the current entity and rebuilds its preview. currentEntity must be
     * set before calling.
     */
    public void flipHorizontal(boolean text) {
        currentEntity.isUserOptHorizontalFlip = !currentEntity.isUserOptHorizontalFlip;
        showPreview(text);
    }

    /**
     * True only when a cache entry exists for the material and its snapshot was marked as changed.
     */
    public boolean isHandWriteCached(long materialId) {
        return stateCache.get(materialId) != null && stateCache.get(materialId).snapshot.hasChanges;
    }

    public boolean isSelected() {
        return hasSelection;
    }

    /**
     * Pops redoStack, so redoStack must be non-empty or Stack.pop throws. The live lists are
     * pushed onto undoStack by reference before restoreSnapshot refills them. This works because
     * Snapshot copies the elements into its own lists.
     */
    public void undo2() {
        Snapshot snapshot = redoStack.pop();
        undoStack.push(new Snapshot(textEntities, dragImageEntities, false, false,
                buttonListener != null ? buttonListener.getCurrentMaterialId() : -1));
        isSelectedMode = false;
        hasSelection = false;
        isMovingSelection = false;
        restoreSnapshot(snapshot);

        if (buttonListener != null) {
            buttonListener.updateButtons(undoStack.size() > 0, redoStack.size() > 0);
            // Lets the host reselect the material that the restored snapshot was taken under.
            buttonListener.setSelectedIndex(snapshot.materialId);
        }
    }

    /**
     * One history state: its own lists of text and drag entities, whether the material has
     * changes, and the host's material id at that time. With deepCopy, each entry is replaced by
     * its clone() or copy() result. Without it, the lists hold the same objects as the live lists.
     */
    class Snapshot {
        List<TextEntity> textEntities = new ArrayList<>();
        List<DragImageEntity> dragEntities = new ArrayList<>();
        boolean hasChanges;
        int materialId;

        Snapshot(List<TextEntity> entities, List<DragImageEntity> drags,
                 boolean hasChanges, boolean deepCopy, int materialId) {
            if (deepCopy) {
                for (TextEntity entity : entities) {
                    textEntities.add((TextEntity)entity.clone());
                }
                for (DragImageEntity entity : drags) {
                    dragEntities.add(entity.copy());
                }
            } else {
                textEntities.addAll(entities);
                dragEntities.addAll(drags);
            }
            this.hasChanges = hasChanges;
            this.materialId = materialId;
        }
    }

    /**
     * Mirror of undo2. It pops undoStack, which pushHistory fills with touch-down snapshots, so
     * undoStack must be non-empty. The current state is pushed onto redoStack.
     */
    public void redo2() {
        Snapshot snapshot = undoStack.pop();
        redoStack.push(new Snapshot(textEntities, dragImageEntities, false, false,
                buttonListener != null ? buttonListener.getCurrentMaterialId() : -1));
        isSelectedMode = false;
        hasSelection = false;
        isMovingSelection = false;
        restoreSnapshot(snapshot);

        if (buttonListener != null) {
            buttonListener.updateButtons(undoStack.size() > 0, redoStack.size() > 0);
            buttonListener.setSelectedIndex(snapshot.materialId);
        }
    }

    /**
     * Besides clearing the entities, it frees the current entity's temporary data, drops every
     * cached material state and the touch-down snapshot, and resets the shared text renderer.
     */
    public void release() {
        clearTextEntities(false);
        if(currentEntity != null) {
            currentEntity.recycleUserOptTempParams();
            currentEntity = null;
        }
        //clear history states
        stateCache.clear();
        touchDownSnapshot = null;

        StickerTextUtils.getInstance().reset();
    }

    /**
     * The code treats a negative result from the base deleteImage as nothing removed. Otherwise
     * the text entity at the same index is removed, keeping the lists parallel, and the touch-down
     * snapshot is pushed.
     */
    public void deleteCurrentEntity(){
        int selectedIndex = deleteImage();
        if (selectedIndex >= 0 && textEntities != null && textEntities.size() > selectedIndex) {
            textEntities.remove(selectedIndex);
            currentEntity = null;
            pushHistory();
        }

    }

    /**
     * For category 2400 entities the host is given 99999L instead of the material id.
     */
    public void removeEntity(int index) {
        TextEntity textEntity = null;
        if (index >= 0 && textEntities != null && textEntities.size() > index) {
            textEntity = textEntities.remove(index);
            if (buttonListener != null) {
                buttonListener.removeMaterial(textEntity.getCategoryId() == 2400L ? 99999L : textEntity.getMaterialId());
            }
        }
        deleteImage(index);
    }

    /**
     * 从传入的 textEntity 包含的 原始 LogoTextView 画布 中
     * 获取对应 区域 的 bitmap 和 其中涉及到的 areaEntity
     * @param textEntity 与 areaEntity 在 LogoTextView 原始画布中的 位置相对应
     */
    public Bitmap renderEntity(float realScaled, float realDegree, TextEntity textEntity) {
        // The matrix applies scale, then rotation. createBitmap with this matrix returns a bitmap
        // sized to the transformed bounds, which becomes the output canvas.
        Bitmap resultBitmap2 = null;
        TextEntity.AreaTextEntity areaEntity;
        Matrix matrix2 = new Matrix();
        matrix2.postScale(realScaled, realScaled);
        matrix2.postRotate(realDegree);
        // Text-only entity: a blank bitmap the size of its first editable piece is transformed
        // only to size the output. The piece is then drawn directly under the target scale and
        // rotation.
        if (textEntity.backgroundBitmap == null) {
            // textEntity 只包含一个 areaEntity
            areaEntity = textEntity.userOptEditableTextPieces.get(0).copy();

            areaEntity.contentFrame.offsetTo(0.0F, 0.0F);
            Bitmap backgroundBitmap = Bitmap
                    .createBitmap((int) areaEntity.contentFrame.width(),
                            (int) areaEntity.contentFrame.height(),
                            Bitmap.Config.ARGB_8888);

            resultBitmap2 = Bitmap.createBitmap(backgroundBitmap, 0, 0,
                    backgroundBitmap.getWidth(),
                    backgroundBitmap.getHeight(), matrix2, true);

            Canvas canvas = new Canvas(resultBitmap2);
            // The second matrix centers the untransformed content in the larger output, then
            // scales and rotates it about the output center. Example: 100x50 content at scale 2
            // with no rotation gives a 200x100 output; translating by (50, 25) and scaling 2 about
            // (100, 50) fills it exactly.
            matrix2.reset();
            matrix2.postTranslate(
                    resultBitmap2.getWidth() / 2 - backgroundBitmap.getWidth() / 2.0F,
                    resultBitmap2.getHeight() / 2 - backgroundBitmap.getHeight() / 2.0F);
            matrix2.postScale(realScaled, realScaled,
                    resultBitmap2.getWidth() / 2,
                    resultBitmap2.getHeight() / 2);
            matrix2.postRotate(realDegree, resultBitmap2.getWidth() / 2,
                    resultBitmap2.getHeight() / 2);
            canvas.setMatrix(matrix2);
            // 图像增加锯齿处理
            PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.setDrawFilter(pfd);
            // Skipped when the editable content is empty, which leaves a transparent bitmap of the
            // right size.
            if (!textEntity.isEditableContentEmpty()) {
                if (areaEntity.mIsNeedShowPinyin) {
                    StickerTextUtils
                            .getInstance()
                            .drawPinyinPiece(canvas, textEntity.scenario == StickerEntity.SCENARIO.PICTURE_VELNEDOR, areaEntity);
                } else {
                    StickerTextUtils.getInstance().drawTextPiece(canvas, textEntity, areaEntity);
                }
            }
        } else {
            // Mirrors the background horizontally ahead of the scale and rotation.
            if (textEntity.isUserOptHorizontalFlip) {
                matrix2.preScale(-1, 1);
                matrix2.preTranslate(textEntity.backgroundBitmap.getWidth(), 0);
            }
            resultBitmap2 = Bitmap.createBitmap(textEntity.backgroundBitmap, 0, 0,
                    textEntity.backgroundBitmap.getWidth(),
                    textEntity.backgroundBitmap.getHeight(), matrix2, true);
            // Canvas needs a mutable bitmap, and createBitmap may return an immutable one, so in
            // that case it is copied first.
            if (!resultBitmap2.isMutable()){
                resultBitmap2 = resultBitmap2.copy(resultBitmap2.getConfig(), true);
            }
            Canvas canvas = new Canvas(resultBitmap2);
            matrix2.reset();
            matrix2.postTranslate(
                    resultBitmap2.getWidth() / 2 - textEntity.backgroundBitmap.getWidth() / 2.0f,
                    resultBitmap2.getHeight() / 2 - textEntity.backgroundBitmap.getHeight() / 2.0f);
            matrix2.postScale(realScaled, realScaled, resultBitmap2.getWidth() / 2, resultBitmap2.getHeight() / 2);
            matrix2.postRotate(realDegree, resultBitmap2.getWidth() / 2, resultBitmap2.getHeight() / 2);
            canvas.setMatrix(matrix2);
            // 图像增加锯齿处理
            PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.setDrawFilter(pfd);
            // Draws the pieces over the transformed background using the same centering matrix.
            StickerTextUtils.getInstance().drawPieces(textEntity, canvas);
        }
        return resultBitmap2;
    }

    /**
     *
     * @param index 在 logo 中对应的 TextBitmap 所在索引
     * @param realScaled 实际 拉伸倍率
     * @param realDegree 实际 旋转角度
     */
    public Bitmap renderEntityPreview(int index, float realScaled, float realDegree) {

        // index must be valid for textEntities. The get() call sits outside the try block, so a
        // bad index throws to the caller.
        TextEntity textEntity = textEntities.get(index);
        List<TextEntity.AreaTextEntity> areaEntities;
        if (textEntity == null ||
                (textEntity.backgroundBitmap == null
                        && (textEntity.userOptEditableTextPieces == null
                        || textEntity.userOptEditableTextPieces.size() <= 0))) {
            return null;
        }
        boolean hasChinese = false;

        // hasChinese ends up true if any uneditable piece, and then any editable piece, has
        // default or typed text that containsEmoji matches. The single | runs both checks every
        // time.
        if (textEntity.userOptUneditableTextPieces != null) {
            areaEntities = textEntity.userOptUneditableTextPieces;
            for (TextEntity.AreaTextEntity areaEntity : areaEntities) {
                hasChinese = containsEmoji(areaEntity.getDefaultShowText())| containsEmoji(areaEntity.text);

                if (hasChinese) {
                    break;
                }
            }
        }

        if (!hasChinese) {
            if (textEntity.userOptEditableTextPieces != null) {
                areaEntities = textEntity.userOptEditableTextPieces;
                for (TextEntity.AreaTextEntity areaEntity : areaEntities) {
                    hasChinese = containsEmoji(areaEntity.getDefaultShowText())|containsEmoji(areaEntity.text);

                    if (hasChinese) {
                        break;
                    }
                }

            }
        }
        Logger2.debug("gwtest", "scale:" +realScaled);
        try {
            // Such entities reuse createStickerBitmap and are scaled and rotated as a bitmap. All
            // others go through renderEntity, which draws at the target transform.
            if (hasChinese) {// 含 emoji 时直接使用 view 上的效果
                Bitmap t = createStickerBitmap(textEntity, false);

                if (t == null) {
                    Logger2.debug("LogoTextView", "getPreviewImage Bitmap null return null");
                    return null;
                }
                Matrix matrix = new Matrix();
                matrix.postScale(realScaled, realScaled);
                matrix.postRotate(realDegree);
                return Bitmap.createBitmap(t, 0, 0, t.getWidth(), t.getHeight(), matrix, true);
            }else {
                return renderEntity(realScaled, realDegree, textEntities.get(index));
            }

        } catch (OutOfMemoryError e) {
            // Out-of-memory errors and other failures are logged and end in null, which
            // drawTextsOnto treats as a failed export.
            Logger2.error("LogoTextView", "内存已满");

            Logger2.exception("LogoTextView", e);

        } catch (Exception e) {
            Logger2.error("LogoTextView", "异常");

            Logger2.exception("LogoTextView", e);

        }

        return null;
    }

    /**
     * Switching materials. It first saves the outgoing material's lists and stacks into
     * stateCache. It then restores the incoming material's cache or, if there is none, loads the
     * material fresh on the view's message queue. The buttons are disabled first, until a restore
     * sets them again.
     */
    public void loadTextEntityFromMaterial(TextEntity textEntity, boolean isFirstRun, boolean shouldSave,
            boolean isUserTouched) {

        if (buttonListener != null) {
            buttonListener.updateButtons(false, false);
        }

        if (buttonListener != null && dragImageEntities.size() > 0
                && ListUtils.isNotEmpty(textEntities)) {
            // The cache key is the first entity's material id, the same id that is read from
            // textEntity on restore.
            long categoryId = textEntities.get(0).getMaterialId();

            if (!isNeedHandWriteRecord && containsSuitCategory()) {
                // 不缓存，清理之前的缓存
                stateCache.remove(categoryId);
                isNeedHandWriteRecord = true;
            } else {
                int selectedIndex = buttonListener.getCurrentMaterialId();
                // 缓存当前的状态
                boolean hasChanges = false;
                if (stateCache.get(categoryId) != null) {
                    // A recorded change is never lost: an entry that already had hasChanges keeps
                    // it, even when the current undo stack is empty.
                    hasChanges = stateCache.get(categoryId).snapshot.hasChanges || undoStack.size() > 0;
                } else {
                    hasChanges = undoStack.size() > 0;
                }
                // The snapshot shares the live entities, and the stacks are stored by reference.
                // The restore branch or loadTextEntity then installs other stack objects.
                stateCache.put(categoryId, new CachedState(new Snapshot(textEntities, dragImageEntities,
                        hasChanges, false, selectedIndex), undoStack, redoStack));
            }
        }

        // Restoring skips loadTextEntity, so the controls are set here by the same rules. Category
        // 2400 hides two controls and shows flip; otherwise flip shows only when the last entity
        // has no editable text.
        if (stateCache.get(textEntity.getMaterialId()) != null) {
            // 恢复缓存的状态
            restoreSnapshot(stateCache.get(textEntity.getMaterialId()).snapshot);

            undoStack = stateCache.get(textEntity.getMaterialId()).undoStack;
            redoStack = stateCache.get(textEntity.getMaterialId()).redoStack;

            if (buttonListener != null) {
                buttonListener.updateButtons(undoStack.size() > 0, redoStack.size() > 0);
            }

            if (textEntity.getCategoryId() == 2400L) {
                setNeedLeftBottomControlImage(false);
                setNeedHorizontalFlipControlImage(true);
                setNeedTopRightControlImage(false);
            } else {
                setNeedLeftBottomControlImage(true);
                TextEntity lastEntity = null;
                if(textEntities.size() > 0){
                    lastEntity = textEntities.get(textEntities.size() - 1);
                }
                if(lastEntity != null) {
                    if (lastEntity.userOptEditableTextPieces == null
                            || lastEntity.userOptEditableTextPieces.size() == 0) {
                        setNeedHorizontalFlipControlImage(true);
                    } else {
                        setNeedHorizontalFlipControlImage(false);
                    }
                } else {
                    setNeedHorizontalFlipControlImage(false);
                }
                setNeedTopRightControlImage(true);
            }
        } else {
            // 无缓存，重新载入
            post(() -> {
                // Deferred with post, so loading runs later on the view's thread. This matters
                // because the layout code in loadTextEntity reads getWidth and getHeight.
                loadTextEntity(
                        textEntity, isFirstRun, shouldSave, isUserTouched);
            });
        }
    }

    /**
     * Rebuilds the current entity's sticker with isFirstRun false.
     */
    public boolean showPreview(boolean shouldSave) {
        return showEntityPreview(false, shouldSave);
    }

    /**
     * Returns false when there is no current entity or its bitmap cannot be built. Entities with
     * editable pieces render through createStickerBitmap and others through createEntityBitmap,
     * uncached either way.
     */
    public boolean showEntityPreview(boolean isFirstRun, boolean shouldSave) {
        if (currentEntity == null) {
            return false;
        }
        Bitmap preview;
        if (currentEntity.userOptEditableTextPieces != null && currentEntity.userOptEditableTextPieces.size() > 0) {
            preview = createStickerBitmap(currentEntity, false);
        } else {
            preview = createEntityBitmap(currentEntity, false);
        }
        if (preview == null) {
            Logger2.debug("LogoTextView", "getPreviewImage Bitmap null return false");
            return false;
        }
        RectF[] rects = null;
        TextEntity lastTextEntity = null;
        if(textEntities.size() > 0){
            lastTextEntity = textEntities.get(textEntities.size() - 1);
        }
        // A text-only last entity gets one rect covering the whole preview. Otherwise
        // StickerTextUtils gives piece rects for the preview size. rects stays null when the list
        // is empty.
        if (lastTextEntity != null) {
            if (lastTextEntity.backgroundBitmap == null && lastTextEntity.userOptEditableTextPieces.size() > 0) {
                rects = new RectF[]{new RectF(0, 0, preview.getWidth(), preview.getHeight())};
            } else {
                rects = StickerTextUtils.getInstance().getPieceRects(currentEntity, preview.getWidth(), preview.getHeight());
            }
        }
        setDragImage(isFirstRun, preview, null, rects, shouldSave);
        return true;
    }

    @Override
    public TextEntity getCurrentTextEntity() {
        return getProcessedTextEntity();
    }

    /**
     * Treats the last text entity as the processed one and makes it current. Returns null when the
     * list is empty.
     */
    public TextEntity getProcessedTextEntity(){
        int currentPosition = textEntities.size() - 1;
        if(currentPosition < 0){
            return null;
        }
        TextEntity textEntity = textEntities.get(currentPosition);
        currentEntity = textEntity;
        return textEntity;
    }

    public TextEntity getTextEntity() {
        return currentEntity;
    }

    /**
     * The base stickers draw first and the selection overlay goes on top. Its paints and close
     * icon are created once, on the first frame that has a selection.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (hasSelection) {
            if (borderPaint == null) {
                borderPaint = new Paint();
                borderPaint.setAntiAlias(true);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(4);
                borderPaint.setColor(Color.parseColor("#FD4965"));
            }

            if (fillPaint == null) {
                fillPaint = new Paint();
                fillPaint.setAntiAlias(true);
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(Color.parseColor("#99FD4965"));
            }

            if (closeBitmap == null) {
                closeBitmap = BitmapFactory.decodeResource(
                        BaseApplication.getApplication().getResources(),
                        R.drawable.meitu_velnedor__text_close);
            }

            canvas.drawRect(selectionRect, fillPaint);
            canvas.drawRect(selectionRect, borderPaint);

            // The close button is a square with a 16 dp half-size, centered on the rectangle's
            // top-left corner. Each sticker whose center is inside gets its border drawn in its
            // own rotated frame, and save/restore undoes that rotation.
            if (selectedEntities.size() > 0) {
                float size = DensityUtils.dp2px(16f);
                closeButtonRect.set(
                        selectionRect.left - size, selectionRect.top - size,
                        selectionRect.left + size, selectionRect.top + size);
                canvas.drawBitmap(closeBitmap, null, closeButtonRect, null);

                for (DragImageEntity entity : dragImageEntities) {
                    if (selectionRect.contains(entity.mDragImageCenterPoint.x, entity.mDragImageCenterPoint.y)) {
                        canvas.save();
                        /**
                         * 蒙版紧跟着sticker旋转
                         */
                        canvas.rotate(entity.mDragImageShowDegree, entity.mDragImageDstPoint[8], entity.mDragImageDstPoint[9]);
                        drawBorder(entity, canvas);
                        canvas.restore();
                    }
                }
            }
        }
    }

    /**
     * Sets a blank bitmap one fifth of the view size as the base image. Example: 1080x1920 gives
     * 216x384. Zero sizes are skipped because createBitmap rejects them.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(w > 0 && h > 0){
            setImageBitmap(
                    Bitmap.createBitmap(
                            (int)(w * 0.2f), (int)(h * 0.2f), Bitmap.Config.ARGB_8888));
        }
    }

    /**
     * Base handling runs first and may set isSelectedMode for a single sticker. The gesture
     * detector sees each event before the switch, so a close-button tap is handled before the
     * ACTION_UP case runs. Always returns true so the view keeps receiving the gesture.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        super.onTouchEvent(e);

        gestureDetector.onTouchEvent(e);

        // While a rectangle is shown, the base selected mode is turned off so moves go to the
        // group.
        if (hasSelection) {
            isSelectedMode = false;
        }

        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                downX = e.getX();
                downY = e.getY();
                lastTouchX = e.getX();
                lastTouchY = e.getY();
                isChanged = false;
                isScaled = false;
                isRotated = false;
                // Takes the snapshot before any change, so pushHistory at ACTION_UP can record the
                // prior state.
                saveTouchSnapshot();

                // A press inside the rectangle or on its close button keeps the selection; a press
                // anywhere else drops it.
                if (!selectionRect.contains(downX, downY) &&
                        !closeButtonRect.contains(downX, downY)) {
                    hasSelection = false;
                    selectedEntities.clear();
                }

                isMovingSelection = hasSelection;

                postInvalidate();

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // A finished rubber band selects stickers by their centers and is fitted around
                // them. An empty result removes the rectangle.
                if (hasSelection && !isMovingSelection) {
                    expandSelectionRect(e.getX(), e.getY());
                    updateSelectionRect();
                    if (selectedEntities.size() == 0) {
                        hasSelection = false;
                    }
                    postInvalidate();
                }

                if (isChanged) {
                    pushHistory();
                }

                if (buttonListener != null) {
                    if (isRotated) {
                        buttonListener.onRotated();
                    }
                    if (isScaled) {
                        buttonListener.onScaled();
                    }
                }
                break;
            // A second finger cancels any selection or group move.
            case MotionEvent.ACTION_POINTER_DOWN:
                hasSelection = false;
                isMovingSelection = false;
                postInvalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                // Acts only outside the base selected mode: it either stretches the rectangle from
                // the down point or moves the group.
                if (!isSelectedMode) {
                    if (!isMovingSelection) {
                        expandSelectionRect(e.getX(), e.getY());
                    } else {
                        moveSelectedEntities(e.getX(), e.getY());
                        lastTouchX = e.getX();
                        lastTouchY = e.getY();
                    }
                    hasSelection = true;
                    postInvalidate();
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Keeps at most 10 entries. At 10, the oldest entry (the bottom of the Stack) is removed
     * before the push, so the size stays at 10. Without a touch-down snapshot nothing is pushed,
     * but redo is still cleared and the buttons are updated.
     */
    public void pushHistory() {
        if (undoStack.size() >= 10) {
            undoStack.remove(0);
        }
        if(touchDownSnapshot != null) {
            // 更新撤销快照的 logo TextView 中各部分的 bitmap
            for (TextEntity entity : touchDownSnapshot.textEntities) {
                StickerTextUtils.getInstance().applyTextEntity(entity, "", mIsCopy, true);
            }
            undoStack.push(touchDownSnapshot);
        }
        redoStack.clear();
        if (buttonListener != null) {
            buttonListener.updateButtons(undoStack.size() > 0, redoStack.size() > 0);
        }
    }

    @Override
    public void restoreInstanceState(Bundle state) {
        // A null bundle leaves both fields unchanged.
        if (state != null) {
            userInput = state.getString("key_user_input");
            if (LanguageUtils.isChinese()) {
                hasPinyin = state.getBoolean("key_has_pinyin");
            }
        }
    }

    /**
     * Marks the gesture as changed only for a non-zero rotation.
     */
    @Override
    public void rotateByDelta(DragImageEntity dragImageEntity, float deltaDegree) {
        super.rotateByDelta(dragImageEntity, deltaDegree);
        if (deltaDegree != 0f) {
            isChanged = true;
            isRotated = true;
        }
    }

    /**
     * Compares the scale before and after the base call, so a scale event that changes nothing
     * records no history.
     */
    @Override
    public void scale(DragImageEntity dragImageEntity, MotionEvent event) {
        float scaleBefore = dragImageEntity.mDragImageScale;
        super.scale(dragImageEntity, event);
        if (scaleBefore != dragImageEntity.mDragImageScale) {
            isChanged = true;
            isScaled = true;
        }
    }

    public void setIsNeedHandWriteRecord(boolean isNeedHandWriteRecord){
        this.isNeedHandWriteRecord = isNeedHandWriteRecord;
    }

    public void setOnRemoveSelectMaterialListener(OnRemoveSelectMaterialListener listener) {
        removeListener = listener;
    }

    public void setOnUpdateButtonListener(OnUpdateButtonListener listener) {
        buttonListener = listener;
    }

    public void setTextEntity(TextEntity textEntity) {
        currentEntity = textEntity;
    }

    /**
     * @param mIsStickerText 是否是创建贴纸文字
     */
    public void setmIsStickerText(boolean mIsStickerText) {
        this.isStickerText = mIsStickerText;
    }

    /**
     * Outside sticker-text mode, the first editable piece's default text is cleared, then a clone
     * becomes current. During loading, while copying, or on an empty list, the clone is appended.
     * Otherwise it replaces the most recent entity that has editable text, carrying over what the
     * user typed. The text is then drawn and the preview built.
     */
    public void addTextEntity(TextEntity textEntity, boolean isFirstRun, boolean shouldSave,
            boolean isUserTouched) {
        if (!this.isStickerText) {
            if (textEntity.userOptEditableTextPieces != null && textEntity.userOptEditableTextPieces.size() > 0) {
                if (clearDefaultText) {
                    textEntity.userOptEditableTextPieces.get(0).defaultText = "";
                } else {
                    textEntity.userOptEditableTextPieces.get(0).defaultText = "";
                }
            }
        }

        currentEntity = (TextEntity)textEntity.clone();
        boolean addNew = true;
        TextEntity lastEntity;

        boolean wasEmpty = textEntities.size() <= 0;

        if (!isLoading && !mIsCopy && textEntities.size() >= 1) {
            int lastPosition = textEntities.size() - 1;
            lastEntity = textEntities.get(lastPosition);

            //find last TEXT sticker
            while (true) {
                // Walks back from the end to the nearest entity with editable text, stopping at
                // index 0. Example: [text A, image B] checks B, then A, and replaces A in place;
                // [image B, image C] reaches index 0 with no text and appends.
                if ((lastEntity.userOptEditableTextPieces == null
                        || lastEntity.userOptEditableTextPieces.size() <= 0) && lastPosition > 0) {
                    lastPosition--;
                    lastEntity = textEntities.get(lastPosition);
                    continue;
                }

                if (lastEntity.userOptEditableTextPieces != null
                        && lastEntity.userOptEditableTextPieces.size() > 0) {
                    // user input
                    userInput = lastEntity.userOptEditableTextPieces.get(0).text;
                    // Text equal to the default counts as no input, so the default is not carried
                    // into the new style.
                    if (TextUtils.isEmpty(userInput) || userInput.equals(lastEntity.userOptEditableTextPieces.get(0).defaultText)) {
                        userInput = "";
                    }
                    // replace background
                    textEntities.set(lastPosition, currentEntity);
                    mCurrentTypeLastPosition = lastPosition;
                    addNew = false;
                } else {
                    // new text
                    addNew = true;
                    textEntities.add(currentEntity);
                }
                break;

            }
        } else {
            textEntities.add(currentEntity);
        }
        // reset text input
        if (wasEmpty) {
            // A list that was empty before this add drops any text left from earlier.
            userInput = "";
        }
        //draw text
        StickerTextUtils.getInstance().applyTextEntity(currentEntity, userInput, mIsCopy, true);
        showEntityPreview(addNew, isFirstRun);
        if (isUserTouched) {
            setVisibility(View.VISIBLE);
        }
        // Clears the base view's first-run flag after the first add.
        this.isFirstRun = false;
    }

    /**
     * Any non-zero requested delta marks the gesture as changed, even when the base class limits
     * the move.
     */
    @Override
    public void translateByDelta(@NonNull DragImageEntity dragImageEntity, float deltaX, float deltaY) {
        super.translateByDelta(dragImageEntity, deltaX, deltaY);
        if (deltaX != 0F || deltaY != 0F) {
            isChanged = true;
        }
    }

    /**
     * Takes clone() or copy() results of every entry, tagged with the host's current material id,
     * or -1 when there is no listener.
     */
    public void saveTouchSnapshot() {
        touchDownSnapshot = new Snapshot(textEntities, dragImageEntities, false, true,
                buttonListener != null ? buttonListener.getCurrentMaterialId() : -1);
    }

    /**
     * Empties redo and refreshes the buttons; undo is left as it is.
     */
    public void clearRedo() {
        redoStack.clear();
        if (buttonListener != null) {
            buttonListener.updateButtons(undoStack.size() > 0, redoStack.size() > 0);
        }
    }

    /**
     * Draws each sticker onto dst at its real size. Drag entity i gives the scale, rotation and
     * center for dst's size, and text entity i is rendered with them, so the two lists must stay
     * index-aligned. Each rendered bitmap is drawn centered on its point and then recycled.
     * Returns false for an unusable dst, a null entity or a failed render, possibly after earlier
     * stickers were drawn.
     */
    public boolean drawTextsOnto(Bitmap dst) {

        ArrayList<DragImageEntity> entities = getDragImageEntities();
        float realScaled;
        float realDegree;
        float centerX;
        float centerY;
        Bitmap resultBitmap2;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG |
                Paint.FILTER_BITMAP_FLAG);
        paint.setFilterBitmap(true);
        Canvas canvas = new Canvas(dst);
        if (BitmapUtils.isAvailable(dst)) {
            int width = dst.getWidth();
            int height = dst.getHeight();
            for (int i = 0; i < entities.size(); i++) {
                DragImageEntity e = entities.get(i);
                if (e == null) {
                    return false;
                }
                realScaled = getScale(e, width);
                realDegree = getDegree(e);
                centerX = getCenterX(e, width);
                centerY = getCenterY(e, height);
                resultBitmap2 = renderEntityPreview(i, realScaled, realDegree);
                if (resultBitmap2 == null) {
                    Logger2.debug("LogoTextView", "saveDragText method return null Bitmap , return false");
                    return false;
                }
                canvas.drawBitmap(resultBitmap2, centerX - resultBitmap2.getWidth() / 2, centerY - resultBitmap2
                        .getHeight() / 2, paint);
                resultBitmap2.recycle();

            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Fits the current entity into the given size, centered, keeping its aspect ratio. Example: a
     * 200x100 entity in 400x400 gives scales 2 and 4, so 2 is used. Only the background bitmap is
     * drawn, mirrored through the shared matrix when flipped, and the canvas state is restored at
     * the end.
     */
    public void drawEntity(Canvas startCanvas, int viewSizeWidth, int viewSizeHeight) {
        if (currentEntity == null) {
            return;
        }
        int canvasSaveCount = startCanvas.save();
        float scaleX = viewSizeWidth * 1.0f / currentEntity.width;
        float scaleY = viewSizeHeight * 1.0f / currentEntity.height;
        float scale = Math.min(scaleX, scaleY);
        startCanvas.scale(scale, scale, viewSizeWidth / 2f, viewSizeHeight / 2f);
        Logger2.debug("gwtest","viewWidth:"+viewSizeWidth+",viewHeight:"+viewSizeHeight);
        startCanvas.translate((viewSizeWidth - currentEntity.width) / 2F,
                (viewSizeHeight - currentEntity.height) / 2F);
        if (currentEntity.backgroundBitmap != null &&
                !currentEntity.backgroundBitmap.isRecycled()) {
            if (currentEntity.isUserOptHorizontalFlip) {
                if (matrix == null) {
                    matrix = new Matrix();
                }
                matrix.reset();
                matrix.setScale(-1f, 1f);
                matrix.postTranslate(currentEntity.backgroundBitmap.getWidth(), 0);
                startCanvas.drawBitmap(currentEntity.backgroundBitmap, matrix, null);
            } else {
                startCanvas.drawBitmap(currentEntity.backgroundBitmap, 0, 0, null);
            }
        }
        startCanvas.restoreToCount(canvasSaveCount);
    }

    /**
     * 创建贴纸sticker的Bitmap
     */
    public Bitmap createStickerBitmap(TextEntity textEntity, boolean isCache) {
        // Uses the same emptiness rule as createEntityBitmap, checked before any cache lookup.
        if (textEntity == null ||
                (textEntity.backgroundBitmap == null
                        && (textEntity.userOptEditableTextPieces == null
                        || textEntity.userOptEditableTextPieces.size() <= 0)
                        && (textEntity.userOptUneditableTextPieces == null
                        || textEntity.userOptUneditableTextPieces.size() <= 0))) {
            return null;
        }

        int cacheKey = -1;
        if (isCache) {
            cacheKey = buildCacheKey(textEntity);
            // reuse
            Reference<Bitmap> bitmapRef = bitmapCache.get(cacheKey);
            if (bitmapRef != null && bitmapRef.get() != null && !bitmapRef.get().isRecycled()) {
                return bitmapRef.get();
            }
        }
        TextEntity.AreaTextEntity border = null;
        Bitmap bitmap =null;
        // Without a background, the first editable piece (or else the first uneditable one) is
        // copied, moved to the origin and drawn alone on a bitmap the size of its frame. With a
        // background, the whole entity is drawn at its width and height.
        if(textEntity.backgroundBitmap == null) {
            if (textEntity.userOptEditableTextPieces != null
                    && textEntity.userOptEditableTextPieces.size() > 0) {
                border = textEntity.userOptEditableTextPieces.get(0).copy();
            } else {
                border = textEntity.userOptUneditableTextPieces.get(0).copy();
            }

            if(border == null || border.contentFrame == null) {
                return null;
            }

            border.contentFrame.offsetTo(0.0F, 0.0F);
            Bitmap backgroundBitmap = Bitmap
                    .createBitmap((int) border.contentFrame.width(),
                            (int) border.contentFrame.height(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(backgroundBitmap);
            // 图像增加锯齿处理
            PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.setDrawFilter(pfd);
            // Pinyin pieces use the pinyin drawer, which is told whether the scenario is
            // PICTURE_VELNEDOR.
            if (border.mIsNeedShowPinyin) {
                StickerTextUtils
                        .getInstance()
                        .drawPinyinPiece(canvas, textEntity.scenario == StickerEntity.SCENARIO.PICTURE_VELNEDOR, border);
            } else {
                StickerTextUtils.getInstance().drawTextPiece(canvas, textEntity, border);
            }
            bitmap = backgroundBitmap;
        } else {
            bitmap = Bitmap.createBitmap((int)textEntity.width, (int)textEntity.height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // 图像增加锯齿处理
            PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.setDrawFilter(pfd);
            StickerTextUtils.getInstance().draw(textEntity, canvas, (int)textEntity.width, (int)textEntity.height);
        }
        // Stored weakly, so a cached bitmap may disappear once nothing else holds it; the lookup
        // above checks for that case.
        if (isCache) {
            bitmapCache.put(cacheKey, new WeakReference<>(bitmap));
        }
        return bitmap;
    }

    /**
     * Renders the same way as createStickerBitmap but always for currentEntity. Any error or
     * out-of-memory is logged and returns null instead of propagating.
     */
    public Bitmap getPreviewBitmap(boolean isCache) {
        if (currentEntity == null ||
                (currentEntity.backgroundBitmap == null
                        && (currentEntity.userOptEditableTextPieces == null
                        || currentEntity.userOptEditableTextPieces.size() <= 0)
                        && (currentEntity.userOptUneditableTextPieces == null
                        || currentEntity.userOptUneditableTextPieces.size() <= 0))) {
            return null;
        }

        int cacheKey = -1;
        if (isCache) {
            cacheKey = buildCacheKey(currentEntity);
            // reuse
            Reference<Bitmap> bitmapRef = bitmapCache.get(cacheKey);
            if (bitmapRef != null && bitmapRef.get() != null && !bitmapRef.get().isRecycled()) {
                return bitmapRef.get();
            }
        }
        TextEntity.AreaTextEntity border = null;
        Bitmap bitmap =  null;
        try {
            if (currentEntity.backgroundBitmap == null) {
                if (currentEntity.userOptEditableTextPieces != null
                        && currentEntity.userOptEditableTextPieces.size() > 0) {
                    border = currentEntity.userOptEditableTextPieces.get(0).copy();
                } else {
                    border = currentEntity.userOptUneditableTextPieces.get(0).copy();
                }
                border.contentFrame.offsetTo(0.0F, 0.0F);
                Bitmap backgroundBitmap = Bitmap
                        .createBitmap((int) border.contentFrame.width(),
                                (int) border.contentFrame.height(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(backgroundBitmap);
                // 图像增加锯齿处理
                PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,
                        Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                canvas.setDrawFilter(pfd);
                if (border.mIsNeedShowPinyin) {
                    StickerTextUtils
                            .getInstance()
                            .drawPinyinPiece(canvas, currentEntity.scenario == StickerEntity.SCENARIO.PICTURE_VELNEDOR, border);
                } else {
                    StickerTextUtils.getInstance().drawTextPiece(canvas, currentEntity, border);
                }
                bitmap = backgroundBitmap;
            } else {
                bitmap = Bitmap.createBitmap((int)currentEntity.width, (int)currentEntity.height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // 图像增加锯齿处理
                PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,
                        Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                canvas.setDrawFilter(pfd);

                StickerTextUtils.getInstance().draw(currentEntity, canvas, (int)currentEntity.width, (int)currentEntity.height);
            }
            if (isCache) {
                bitmapCache.put(cacheKey, new WeakReference<>(bitmap));
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            Logger2.error("LogoTextView", "内存已满");
            Logger2.exception("LogoTextView", e);
            return null;
        } catch (Exception e) {
            Logger2.error(  "LogoTextView", "异常");
            Logger2.exception("LogoTextView", e);
            return null;
        }
    }
}
