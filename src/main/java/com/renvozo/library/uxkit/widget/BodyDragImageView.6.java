package com.renvozo.library.uxkit.widget;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import androidx.annotation.Nullable;
import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;
import com.renvozo.pug.core.PugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import util.DimenUtil;

@EssenceEvaluable(dimensions = "content")
public class BodyDragImageView extends ImageView {

    public Matrix bitmapMatrix;
    protected Bitmap displayBitmap;
    private boolean hasTriggeredLongPress;
    private Paint mBorderPaint;
    private PathEffect mBorderPathEffect;
    private Bitmap mBottomRightControlImage;
    private Context mContext;
    CopyListener mCopyListener;
    private DragEntitiesChangedListener mDragEntitiesChangedListener;
    private EraserDrawListener mEraserDrawListener;
    private float mLastDegree;
    private float mLastDist;
    private Bitmap mOriginMaskBitmap;
    private int mPicPaddingBottom;
    private ScaleListener mScaleListener;
    @Nullable
    public RectF srcImageRect;
    float startX;
    float startY;
    private Matrix tempBitmapMatrix;
    private boolean mIsStickerEraserPage = false;
    public HashMap<DragImageEntity, Bitmap> mDragImageMaskMaps = new HashMap<>();
    private List<StickerCompose> mStickerCompose = new ArrayList<>();
    private float userScale = 1.0f;
    private RectF tempSrcImageRect = new RectF();
    private List<Matrix> tempStickerMatrix = new ArrayList<>();
    private List<PointF> tempStickerDstPoint = new ArrayList<>();
    public int mCurrentTypeLastPosition = -1;
    public boolean isFirstRun = true;
    private boolean mCanRotate = true;
    private boolean mVisible = true;
    private float ANGLE_SLOP = 3.0f;
    private PointF mLastTouchPoint = new PointF();
    private boolean isRotateZoomMode = false;
    private boolean hasActionTouch = false;
    public boolean isSelectedMode = true;
    public boolean isAlwaysInSelectedMode = false;
    /**
     * White at alpha 0x4F, roughly 31% opacity.
     */
    private int mBorderColor = 0x4FFFFFFF;
    private int mBorderHvColor = DEFAULT_BORDER_HV_COLOR;
    private float mBorderStrokeWidth = 4.0f;
    private float mInitialCenterOffsetX = 0.5f;
    protected RECT_POINT mCurrentShapePotition = RECT_POINT.NONE;
    private int paddingSize = 50;
    private boolean mTouchInteractive = true;
    private boolean mCanChangeMatrix = true;
    private boolean mConsumeTouchEventOutsideDragImage = true;
    protected boolean isGuideLineEnabled = false;
    protected boolean showGuideLine = false;
    public DragImageListener mListener = null;
    @FieldDimensions(dimensions = "content")
    public ArrayList<DragImageEntity> dragImageEntities = new ArrayList<>();
    protected boolean mIsCopy = false;
    protected float mHeightScale = 0.4f;
    private int absoluteCopyOffsetInPixels = DimenUtil.dpToPx(15.0f);
    private boolean mBUseHardLayer = true;
    /**
     * The third argument makes this access-ordered: every get or put moves that entry to the end.
     * Iteration in redo therefore follows the least recently touched entry, not insertion order.
     */
    public LinkedHashMap<DragImageEntity, HistoryItem> mHistoryItemMaps = new LinkedHashMap<>(15, 0.75f, true);
    private boolean isInUndoOperate = false;

    @Override
    @SuppressLint("NewApi")
    public boolean onTouchEvent(MotionEvent event) {
        // With no entities nothing is handled, even on the eraser page.
        if (dragImageEntities.size() <= 0) return false;

        // The eraser page takes every event before the normal path. The gesture detector, guide
        // line and last touch point are never updated for it.
        if (mIsStickerEraserPage && mTouchInteractive) {
            return handleEraserTouch(event);
        }

        // Every event counts as handled except a down outside all drag images
        boolean handled = true;

        if (!mTouchInteractive) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();


        // With two or more fingers, the tracked point is the midpoint of pointers 0 and 1. Any
        // further pointers are ignored.
        if (event.getPointerCount() >= 2) {
            float x1 = event.getX(1);
            float y1 = event.getY(1);
            x = (x + x1) / 2;
            y = (y + y1) / 2;
        }

        // Cleared on every event; only a move that drags, rotates or scales turns it back on.
        showGuideLine = false;

        if (mCanChangeMatrix) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        if (mBUseHardLayer) {
                            setLayerType(LAYER_TYPE_HARDWARE, null);
                        }
                        hasActionTouch = true;
                    // The result here only matters when outside touches are not consumed. A down
                    // that misses every entity is then returned as unhandled, so the event can
                    // pass to views below.
                    handled = isAlwaysInSelectedMode || isInDragViewRect(false, x, y) != -1;

                    if (isSelectedMode) {
                        if (isInRotateZoomRect(x, y)) {
                            isRotateZoomMode = true;
                            if (mListener != null) {
                                mListener.onEditBorderTouched();
                            }
                            // The last entity in the list is always the one being edited. Points 8
                            // and 9 of its destination array act as the pivot: distance is
                            // measured from it to the first finger, and angle from it to the
                            // primary pointer.
                            DragImageEntity entity = dragImageEntities.get(dragImageEntities.size() - 1);
                            mLastDist = spacing(
                                    new PointF(event.getX(0), event.getY(0)),
                                    new PointF(entity.mDragImageDstPoint[8], entity.mDragImageDstPoint[9]));
                            mLastDegree = computeDegree(
                                    new PointF(event.getX(), event.getY()),
                                    new PointF(entity.mDragImageDstPoint[8], entity.mDragImageDstPoint[9]));
                            if (mScaleListener != null) {
                                mScaleListener.onDragFinish();
                            }
                        }
                    }


                    if (isSelectedMode) {
                        if (mListener != null) {
                            DragImageEntity entity = dragImageEntities.get(dragImageEntities.size() - 1);
                            mListener.onDragBegan(entity.mBorderDstPoint);
                        }
                    }

                    checkIfChange(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (getVisibility() != GONE && getVisibility() != INVISIBLE) {
                        // A single finger still within touch slop of the down position is ignored,
                        // so a tap does not nudge the image. Two or more fingers always get
                        // through.
                        if (event.getPointerCount() == 1 &&
                                Math.abs(event.getX() - startX) <= ViewConfiguration.get(mContext).getScaledTouchSlop() &&
                                Math.abs(event.getY() - startY) <= ViewConfiguration.get(mContext).getScaledTouchSlop()
                                ) {

                            // do nothing
                        } else {
                            // A corner shape change in progress takes priority over translate,
                            // rotate and scale, and marks the entity as reshaped.
                            if (ifInPointChange()) {
                                dragImageEntities.get(dragImageEntities.size() - 1).mHaveShapeChanged = true;
                                interceptShapeChange(x, y);
                            } else {
                                showGuideLine = true;
                                if (isSelectedMode) {
                                    DragImageEntity entity = dragImageEntities.get(dragImageEntities.size() - 1);
                                    if (this.getAlpha() != 0) {
                                        // While the bottom-right handle is dragged, translation is
                                        // skipped, so the gesture only rotates and scales about
                                        // the pivot.
                                        if (!isRotateZoomMode) {
                                            translate(entity, x, y);
                                        }
                                        if (mCanRotate) {
                                            rotate(entity, event);
                                        }
                                        scale(entity, event);
                                        updateMatrix(entity);

                                        if (mListener != null) {
                                            mListener.onDragMoved(entity.mBorderDstPoint);
                                        }
                                    }
                                } else {
                                    onUnselectedTouch();
                                }
                            }
                        }
                    } else {
                        // Moves on a hidden view are claimed but skip the gesture detector and
                        // redraw.
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger cancels handle mode. Distance and angle are re-based between
                    // the two fingers so the first two-finger move does not jump in scale or
                    // rotation.
                    isRotateZoomMode = false;
                    if (isSelectedMode && event.getPointerCount() == 2) {
                        mLastDist = spacing(
                                new PointF(event.getX(0), event.getY(0)),
                                new PointF(event.getX(1), event.getY(1))
                        );
                        mLastDegree = computeDegree(
                                new PointF(event.getX(0), event.getY(0)),
                                new PointF(event.getX(1), event.getY(1)));
                        if (mScaleListener != null) {
                            mScaleListener.onDragFinish();
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // During ACTION_POINTER_UP the lifting pointer is still counted, so a count of
                    // 2 means one finger remains. Taking that finger's position instead of the
                    // midpoint keeps the next single-finger translate from jumping.
                    if (event.getPointerCount() == 2) {
                        int locationFirstPointer = event.getActionIndex() == 0 ? 1 : 0;
                        x = event.getX(locationFirstPointer);
                        y = event.getY(locationFirstPointer);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if( mCurrentShapePotition != RECT_POINT.NONE){
                        mCurrentShapePotition = RECT_POINT.NONE;
                    }
                    // The hardware layer lives only for the length of a gesture and is dropped on
                    // up or cancel.
                    setLayerType(LAYER_TYPE_SOFTWARE, null);
                    isRotateZoomMode = false;
                    hasActionTouch = false;
                    // onDragEnd fires only for gestures that triggered a long press.
                    if (hasTriggeredLongPress) {
                        hasTriggeredLongPress = false;
                        if (mListener != null) {
                            mListener.onDragEnd();
                        }
                    }

                    if (isSelectedMode && this.mListener != null) {
                        DragImageEntity entity = dragImageEntities.get(dragImageEntities.size() - 1);
                        this.mListener.onScaleEnd(entity.mBorderDstPoint);
                    }
                    break;
            }
        } else {
            // With the matrix locked, only the down hit test and the long-press end are tracked.
            // Nothing moves.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    handled = isAlwaysInSelectedMode || isInDragViewRect(false, x, y) != -1;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (hasTriggeredLongPress) {
                        hasTriggeredLongPress = false;
                        if (mListener != null) {
                            mListener.onDragEnd();
                        }
                    }
                    break;
            }
        }

        mGestureDetector.onTouchEvent(event);

        // The last touch point is stored only when the matrix may change.
        if (mCanChangeMatrix) {
            mLastTouchPoint.x = x;
            mLastTouchPoint.y = y;
            invalidate();
        }

        return mConsumeTouchEventOutsideDragImage || handled;
    }

    protected void onUnselectedTouch() {
        PugLog.recordLevel1("dev", "onUnselectedTouch");
    }

    /**
     * The saved lists are read by index, so tempStickerMatrix and tempStickerDstPoint need at
     * least one entry per entity, in the same order. tempBitmapMatrix must be set whenever
     * userScale is not 1.
     */
    public void recoverParamForUserScale() {
        if (userScale != 1.0f) {
            if (srcImageRect != null) {
                srcImageRect.set(tempSrcImageRect);
            }
            bitmapMatrix.set(tempBitmapMatrix);

            for (int i = 0; i < dragImageEntities.size(); i++) {
                DragImageEntity entity = dragImageEntities.get(i);
                entity.mDragImageMatrix.set(tempStickerMatrix.get(i));
                PointF pointF = tempStickerDstPoint.get(i);
                entity.mDragImageDstPoint[8] = pointF.x;
                entity.mDragImageDstPoint[9] = pointF.y;
            }
            userScale = 1.0f;
        }
    }

    public void redo() {
        // Only one step is redone per call: the first entry in access order that still has strokes
        // past its position.
        for (Map.Entry<DragImageEntity, HistoryItem> entry : mHistoryItemMaps.entrySet()) {
            DragImageEntity dragImageEntity = entry.getKey();
            HistoryItem historyItem = entry.getValue();
            int position = historyItem.position;
            if (historyItem.strokes.size() > position) {
                redoDragImageEntity(dragImageEntity, historyItem);
                break;
            }
        }

        invalidate();
    }

    public void redoDragImageEntity(DragImageEntity dragImageEntity, HistoryItem historyItem) {
        // position counts the strokes already applied, so strokes.get(position) is the next one to
        // replay. After one redo of a three-stroke item at position 1, position becomes 2.
        int position = historyItem.position;
        if (historyItem.strokes.size() > position) {
            isInUndoOperate = true;
            PathStroke pathSet = historyItem.strokes.get(position);
            Bitmap maskBitmap = mDragImageMaskMaps.get(dragImageEntity);
            // The entity must already have a mask in mDragImageMaskMaps, and that mask must be
            // mutable, because Canvas rejects an immutable bitmap.
            Canvas canvas = new Canvas(maskBitmap);
            for (PathStroke.EraseStroke eraseStroke : pathSet.paths) {
                drawPath(canvas, dragImageEntity, eraseStroke.path, eraseStroke.paint, false);
            }
            historyItem.position = position + 1;
        }
    }

    public void releaseMaskBitamp() {
        for (Map.Entry<DragImageEntity, Bitmap> entry : mDragImageMaskMaps.entrySet()) {
            entry.getValue().recycle();
        }
        mDragImageMaskMaps.clear();

        for (StickerCompose stickerCompose : mStickerCompose) {
            stickerCompose.bitmap.recycle();
            stickerCompose.canvas = null;
        }
        mStickerCompose.clear();

        if (mOriginMaskBitmap != null) {
            mOriginMaskBitmap.recycle();
        }
    }

    public void rotateByDelta(DragImageEntity dragImageEntity, float deltaDegree) {
        float afterDegree = dragImageEntity.mDragImageDegree + deltaDegree;
        // Java's remainder keeps the sign, so the degree stays between -360 and 360 exclusive. For
        // example, 350 + 20 gives 10, and -10 - 355 gives -5.
        dragImageEntity.mDragImageDegree = afterDegree % 360;
    }

    public void scale(DragImageEntity dragImageEntity, float scale) {
        // Scales compound. Applying 2 and then 0.5 returns to the starting size.
        dragImageEntity.mDragImageScale *= scale;
    }

    public void setAbsoluteCopyOffsetInPixels(int absoluteCopyOffsetInPixels) {
        this.absoluteCopyOffsetInPixels = absoluteCopyOffsetInPixels;
    }

    public void setAngleSlop(float angleSlop) {
        this.ANGLE_SLOP = angleSlop;
    }

    public void setBorderColor(int borderColor, int borderHvColor) {
        mBorderColor = borderColor;
        mBorderHvColor = borderHvColor;
    }

    public void setBorderPathEffect(PathEffect borderPathEffect) {
        mBorderPathEffect = borderPathEffect;
    }

    public void setBorderPlacedCenterPoint(DragImageEntity dragImageEntity, NinePatchPosition position) {
        // The returned point is relative to srcImageRect, hence the left and top offsets added
        // below.
        PointF newPoint = getBorderPlacedCenterPoint(dragImageEntity, position);
        int entityNum = dragImageEntities.size();
        if (entityNum > 1) {
            // The previously added entity refreshes its border points before the new one is
            // placed.
            DragImageEntity historyEntity = dragImageEntities.get(entityNum - 2);
            historyEntity.updateBorderDstPoint();
        }

        if (dragImageEntity.mDragImageCenterPoint != null && srcImageRect != null) {
            dragImageEntity.mDragImageCenterPoint.x = srcImageRect.left + newPoint.x;
            dragImageEntity.mDragImageCenterPoint.y = srcImageRect.top + newPoint.y;
        }

        dealOutOfBounds(dragImageEntity);
    }

    public void setBorderStrokeWidth(float borderStrokeWidth) {
        this.mBorderStrokeWidth = borderStrokeWidth;
        if (mBorderPaint != null) {
            mBorderPaint.setStrokeWidth(mBorderStrokeWidth);
        }
    }

    public void setBorderVisible(boolean visible) {
        mVisible = visible;
    }

    public void setBottomHie(int bottomDis) {
        mPicPaddingBottom = bottomDis;
    }

    public void setBottomRightImage(Bitmap bottomRightImage) {
        if (bottomRightImage != null && !bottomRightImage.isRecycled()) {
            mBottomRightControlImage = bottomRightImage;
            // Padding follows the larger side of the handle. A 48×60 image gives 60. A null or
            // recycled image leaves the old handle and padding in place.
            paddingSize = Math.max(mBottomRightControlImage.getWidth(), bottomRightImage.getHeight());
        }
    }

    public void setCanChangeMatrix() {
        mCanChangeMatrix = true;
    }

    public void setCanRotate(boolean canRotate) {
        mCanRotate = canRotate;
    }

    public void setConsumeTouchEventOutsideDragImage(boolean consumeTouchEventOutsideDragImage) {
        mConsumeTouchEventOutsideDragImage = consumeTouchEventOutsideDragImage;
    }

    public void setCopyListener(CopyListener copyListener) {
        mCopyListener = copyListener;
    }

    public void setDragImage(boolean isCreate, Bitmap dragImage, ContentDimension
            ignoredWidthHeightRatio, RectF[] editBorders, boolean reset, boolean invalidate) {
        if (dragImage == null || dragImage.isRecycled()) {
            return;
        }

        // The copy flag is read before it is cleared below, so updateDragImageInitMatrix still
        // sees that this call made a copy.
        boolean isCopy = mIsCopy;

        boolean isCreateDragEntity = false;
        DragImageEntity entity;
        if (isCreate || isCopy || dragImageEntities.size() <= 0) {
            if (dragImageEntities.size() < 1) {
                entity = new DragImageEntity();
                dragImageEntities.add(entity);
            } else {
                entity = new DragImageEntity();
                if (mIsCopy) {
                    if (isFirstRun) {
                        initCurrentTypeLastPosition();
                    } else {
                        mCurrentTypeLastPosition = dragImageEntities.size() - 1;
                    }

                    // A copy inherits degree, scale, alpha, source points and centre from the
                    // current-type entity. Points and centre are duplicated, so moving the copy
                    // leaves the original where it is.
                    DragImageEntity historyEntity = dragImageEntities.get(mCurrentTypeLastPosition);
                    entity.mDragImageDegree = historyEntity.mDragImageDegree;
                    entity.mDragImageScale = historyEntity.mDragImageScale;

                    if (historyEntity.mDragImageSrcPoint != null) {
                        entity.mDragImageSrcPoint = historyEntity.mDragImageSrcPoint.clone();
                    }

                    historyEntity.updateBorderDstPoint();
                    if (historyEntity.mDragImageCenterPoint != null) {
                        entity.mDragImageCenterPoint = new PointF(historyEntity.mDragImageCenterPoint.x, historyEntity.mDragImageCenterPoint.y);
                    }

                    entity.mAlpha = historyEntity.mAlpha;
                }
                mIsCopy = false;
                dragImageEntities.add(entity);
            }
            isCreateDragEntity = true;
        } else {
            // Without create or copy, the image on the current-type entity is replaced and no
            // entity is added.
            initCurrentTypeLastPosition();
            entity = dragImageEntities.get(mCurrentTypeLastPosition);
        }

        isSelectedMode = true;

        // Points are rebuilt only when the new bitmap's height differs from the old one. A change
        // in width alone keeps the old points.
        if (entity.mDragImage != null && entity.mDragImageSrcPoint != null &&
                entity.mDragImage.getHeight() != dragImage.getHeight()) {
            resetBitmapPoints(entity, dragImage);
        }

        entity.mDragImage = dragImage;
        entity.editBorders = editBorders;
        entity.updateBorderDstPoint();

        if (isCreateDragEntity && mDragEntitiesChangedListener != null) {
            mDragEntitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), isSelectedMode);
        }

        // The initial matrix and redraw wait until srcImageRect is known.
        if (srcImageRect != null) {
            updateDragImageInitMatrix(entity, reset, isCopy);
            if (invalidate) {
                postInvalidate();
            }
        }
    }

    public void setDragImageTranparentcy(int transparency) {
        if (dragImageEntities.size() < 1) {
            return;
        }
        // On first run the remembered position is used. After that, only the last entity changes,
        // and only if it is of the current type.
        if (isFirstRun && mCurrentTypeLastPosition >= 0) {
            DragImageEntity entity = dragImageEntities.get(mCurrentTypeLastPosition);
            entity.mAlpha = transparency;
            invalidate();
            return;
        }
        if (isCurrentTypeEntity(dragImageEntities.get(dragImageEntities.size() - 1))) {
            dragImageEntities.get(dragImageEntities.size() - 1).mAlpha = transparency;
            invalidate();
        }
    }

    public void setEraserDrawListener(EraserDrawListener eraserDrawListener) {
        mEraserDrawListener = eraserDrawListener;
    }

    public void setGuideLineEnable(boolean enable) {
        isGuideLineEnabled = enable;
    }

    public void setHeightScale(float heightScale) {
        mHeightScale = heightScale;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        displayBitmap = bitmap;
        updateDrawImageRect();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Only a BitmapDrawable is accepted; any other drawable fails this cast.
        displayBitmap = ((BitmapDrawable) drawable).getBitmap();
        updateDrawImageRect();
    }

    public void setInitialCenterOffset(float offsetX, float offsetY) {
        mInitialCenterOffsetX = offsetX;
        mInitialCenterOffsetY = offsetY;
    }

    public interface ScaleListener {
        void onDragFinish();
    }

    public class StickerCompose {
        public boolean enabled;
        public Bitmap bitmap;
        public Canvas canvas;
        public boolean isCopy;

        /**
         * This form always starts disabled.
         */
        public StickerCompose(Bitmap bitmap, Canvas canvas, boolean isCopy) {
            this.enabled = false;
            this.bitmap = bitmap;
            this.canvas = canvas;
            this.isCopy = isCopy;
        }

        public StickerCompose(Bitmap bitmap, Canvas canvas, boolean isCopy, boolean enabled) {
            this.bitmap = bitmap;
            this.canvas = canvas;
            this.isCopy = isCopy;
            this.enabled = enabled;
        }

    }

    private static class PathStroke {

        public final List<EraseStroke> paths = new ArrayList<>();

        public void addStroke(Path path, Paint paint) {
            paths.add(new EraseStroke(path, paint));
        }

        public static class EraseStroke {

            public final Path path;
            public final Paint paint;

            /**
             * Path and paint are copied, so later edits to the caller's objects do not change
             * recorded history.
             */
            public EraseStroke(Path path, Paint paint) {
                this.path = new Path(path);
                this.paint = new Paint(paint);
            }
        }
    }

    class HistoryItem {
        LinkedList<PathStroke> strokes = new LinkedList<>();
        /**
         * Number of strokes already applied. Strokes at this index and beyond can be redone.
         */
        private int position = 0;
    }

    enum RECT_POINT {
        NONE,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_RIGHT,
        BOTTOM_LEFT
    }

    public interface CopyListener {
        void onCopied(DragImageEntity source, DragImageEntity dest);
    }

    public enum NinePatchPosition {
        LEFT_EDGE(0), LEFT_TOP_CORNER(1), TOP_EDGE(2), RIGHT_TOP_CORNER(3)
        , RIGHT_EDGE(4), RIGHT_BOTTOM_CORNER(5), BOTTOM_EDGE(6), LEFT_BOTTOM_CORNER(7)
        , CENTER(8);

        final int positionInt;

        NinePatchPosition(int positionInt) {
            this.positionInt = positionInt;
        }
    }

    public static class ContentDimension {
    }

    public interface DragImageListener {
        void onDragEnd();

        void onCopy();

        void onDragMoved(float[] borderDstPoint);

        void onScaleEnd(float[] borderDstPoint);

        void onEditBorderTouched();

        void onDelete(int index);

        void onSelectionCleared();

        void onEntitySelected(int index);

        public void onDragBegan(float[] borderDstPoint);

        void onTouchBegan();
    }

    public interface DragEntitiesChangedListener {
        public void onEntitiesChanged(int entityCounts, boolean isSelected);
    }

    public interface EraserDrawListener {
        public void onEraseMove();

        public void onEraseEnd();

        public void onEraseEnd2();
    }
}
