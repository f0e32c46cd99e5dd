package com.renvozo.library.uxkit.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import com.renvozo.library.uxkit.util.codingUtil.EssenceDigest;
import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;
import com.renvozo.library.uxkit.util.codingUtil.MethodDimension;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

@EssenceEvaluable(dimensions = "content")
public class BodyDragImageView extends ImageView {
    private final int CORNER_POINT_RADIUS = 10; //控制点的半径
    private final int CORNER_POINT_RADIUS_SELECTED = 30;


    private DragEntitiesChangedListener mDragEntitiesChangedListener;

    private float mLastDist; //用以记录两手指滑动距离
    /**
     * Keys use the entity's identity hash, so a copy made with copy() does not find the source's
     * mask.
     */
    public HashMap<DragImageEntity, Bitmap> mDragImageMaskMaps = new HashMap<>();//保存去除海 马赛克，橡皮擦的蒙版

    /**
     * 橡皮擦
     */
    private Paint mEraserPaint;//橡皮擦画笔
    private Paint mRecoverPaint;//恢复画笔

    private static class PathStroke {
        public final List<EraseStroke> paths = new ArrayList<>();

        public void addStroke(Path path, Paint paint) {
            paths.add(new EraseStroke(path, paint));
        }

        public static class EraseStroke {
            public final Path path;
            public final Paint paint;

            public EraseStroke(Path path, Paint paint) {
                // The path and paint are copied so later edits to the shared path or paint do not
                // change a recorded stroke.
                this.path = new Path(path);
                this.paint = new Paint(paint);
            }
        }
    }

    /**
     * 记录撤销的handler结构
     */
    class HistoryItem {

        LinkedList<PathStroke> strokes;
        private int position = 0;

        public HistoryItem() {
            this.strokes = new LinkedList<>();
        }
    }

    private Paint mDragImagePaint; //动态图层的画笔
    private Paint mEditBorderPaint;
    private Path mPath;
    private List<StickerCompose> mStickerCompose = new ArrayList<>();//用以累加图片 包括擦除

    /**
     * 1为去马赛克  0为橡皮擦
     */
    private int mStickerEraserMode = 0;
    private boolean isEraserStartMode = false;
    public int mCurrentTypeLastPosition = -1;
    public boolean isFirstRun = true;
    private Path mBorderBaselinePath = new Path();
    private boolean isRotateZoomMode = false;
    public boolean isSelectedMode = true;
    private boolean mShowEditableFrameHint = true;

    @FieldDimensions(dimensions = "content")
    public ArrayList<DragImageEntity> dragImageEntities = new ArrayList<>(); //动态图层数据列表

    RectFMoveType mRectFMoveType = RectFMoveType.NORMAL;

    @EssenceEvaluable(customizedDigestDimensions = "content", dimensions = "content")
    public static class DragImageEntity implements Cloneable {
        private RectF[] editBorders;
        /**
         * 缩放，移动后的图片
         */
        public Bitmap mApplyImage;
        /**
         * 当前显示的图片
         */
        public Bitmap mDragImage;
        public Bitmap mDragMask;
        float[] LastTranslateMatrixValue = null;
        float[] LastScaleMatrixValue = null;
        float[] LastPoint = null;
        public DragShapeCache mDragShapeCache;
        public float mEntityToContainerWidthRatio = 1;
        public float mEntityW2HRatio = 1;
        public float mDragImageDegree = 0; //角度
        public float mDragImageShowDegree = 0;
        public float mDragImageScale = 1;
        public float[] mDragImageSrcPoint = null; //记录图片按矩阵变换之前的各点
        public float[] mDragImageDstPoint = null; //记录图片按矩阵变换之后的各点
        public float[] mBorderDstPoint = null;
        public Matrix mDragImageMatrix = null;
        public PointF mDragImageCenterPoint;
        private ContentDimension dragImageLocationInfo;
        private List<float[]> mEditBorderSrcPoint = new ArrayList<>();
        private List<float[]> mEditBorderDstPoint = new ArrayList<>();
        private float mScaleMin;
        private float mScaleMax;
        public int mAlpha = 255;
        public int materialType = -1;
        public boolean mHaveShapeChanged = false;
        public TextEntity mTextEntity;

        public void cacheShape() {
            // A snapshot is taken only when none exists, so repeated calls keep the earliest one.
            // LastPoint and mDragImageCenterPoint must be non-null here.
            if (mDragShapeCache == null) {
                mDragShapeCache = new DragShapeCache();
                mDragShapeCache.pointValues = Arrays.copyOf(LastPoint, LastPoint.length);
                mDragShapeCache.scaleValues = (LastScaleMatrixValue == null) ? null : Arrays.copyOf(LastScaleMatrixValue, LastScaleMatrixValue.length);
                mDragShapeCache.translateValues = (LastTranslateMatrixValue == null) ? null : Arrays.copyOf(LastTranslateMatrixValue, LastTranslateMatrixValue.length);
                mDragShapeCache.matrix = new Matrix(mDragImageMatrix);
                mDragShapeCache.degree = mDragImageDegree;
                mDragShapeCache.scale = mDragImageScale;
                mDragShapeCache.centerPoint = new PointF(mDragImageCenterPoint.x, mDragImageCenterPoint.y);
            }
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        public DragImageEntity copy() {
            DragImageEntity dragImageEntity = null;
            try {
                // Shallow clone first, then fresh copies of the geometry below. Bitmaps, the shape
                // cache, the text entity, the Last* arrays and editBorders' contents beyond each
                // RectF stay shared with the source.
                dragImageEntity = (DragImageEntity) super.clone();
                if (mDragImageCenterPoint != null) {
                    dragImageEntity.mDragImageCenterPoint = new PointF(mDragImageCenterPoint.x, mDragImageCenterPoint.y);
                }
                if (mDragImageMatrix != null) {
                    dragImageEntity.mDragImageMatrix = new Matrix(mDragImageMatrix);
                }
                if (mDragImageSrcPoint != null) {
                    dragImageEntity.mDragImageSrcPoint = new float[mDragImageSrcPoint.length];
                    System.arraycopy(mDragImageSrcPoint, 0, dragImageEntity.mDragImageSrcPoint, 0, mDragImageSrcPoint.length);
                }
                if (mDragImageDstPoint != null) {
                    dragImageEntity.mDragImageDstPoint = new float[mDragImageDstPoint.length];
                    System.arraycopy(mDragImageDstPoint, 0, dragImageEntity.mDragImageDstPoint, 0, mDragImageDstPoint.length);
                }
                if (mBorderDstPoint != null) {
                    dragImageEntity.mBorderDstPoint = new float[mBorderDstPoint.length];
                    System.arraycopy(mBorderDstPoint, 0, dragImageEntity.mBorderDstPoint, 0, mBorderDstPoint.length);
                }
                if (editBorders != null) {
                    dragImageEntity.editBorders = new RectF[editBorders.length];
                    for (int i = 0; i < editBorders.length; i++) {
                        dragImageEntity.editBorders[i] = new RectF(editBorders[i]);
                    }
                }

                if (mEditBorderSrcPoint != null) {
                    dragImageEntity.mEditBorderSrcPoint = new ArrayList<float[]>();
                    for (float[] edits : mEditBorderSrcPoint) {
                        float[] copy = new float[edits.length];
                        System.arraycopy(edits, 0, copy, 0, edits.length);
                        dragImageEntity.mEditBorderSrcPoint.add(copy);
                    }
                }
                if (mEditBorderDstPoint != null) {
                    dragImageEntity.mEditBorderDstPoint = new ArrayList<float[]>();
                    for (float[] edits : mEditBorderDstPoint) {
                        float[] copy = new float[edits.length];
                        System.arraycopy(edits, 0, copy, 0, edits.length);
                        dragImageEntity.mEditBorderDstPoint.add(copy);
                    }
                }
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            // Null only if the clone throws.
            return dragImageEntity;
        }

        @MethodDimension(dimension = "content")
        public int getContentEssenceDigest() {
            // hashCode is not overridden here, so the digest depends on object identity as well as
            // on the matrix; a copy with an equal matrix still gives a different digest.
            return new StringBuilder().append(hashCode())
                    .append((mDragImageMatrix == null) ? EssenceDigest.NULL_DIGEST : mDragImageMatrix.toShortString().hashCode())
                    .toString().hashCode();
        }

        void rollbackCache() {
            if (mDragShapeCache != null) {
                // Only the matrix and the Last* arrays are restored here; the cached degree, scale
                // and center are not applied.
                mDragImageMatrix = new Matrix(mDragShapeCache.matrix);
                // Arrays are copied out of the cache so the same snapshot can be rolled back to
                // again.
                LastPoint = (mDragShapeCache.pointValues == null) ? null : Arrays.copyOf(mDragShapeCache.pointValues, mDragShapeCache.pointValues.length);
                LastScaleMatrixValue = (mDragShapeCache.scaleValues == null) ? null : Arrays.copyOf(mDragShapeCache.scaleValues, mDragShapeCache.scaleValues.length);
                LastTranslateMatrixValue = (mDragShapeCache.translateValues == null) ? null : Arrays.copyOf(mDragShapeCache.translateValues, mDragShapeCache.translateValues.length);
                mHaveShapeChanged = false;
            }
        }

        public ContentDimension getDragImageLocationInfo() {
            return null;
        }
    }

    public static class DragShapeCache {
        float[] translateValues = null;
        float[] scaleValues = null;
        float[] pointValues = null;
        public Matrix matrix = null;
        public PointF centerPoint;
        public float degree = 0;
        public float scale = 1;
    }

    public void setDragImage(DragImageEntity entity, Bitmap dragImage, RectF[] dragArea) {
        // Points are recomputed only when an earlier image and source points exist and the height
        // changes; a width-only change skips this. It runs before the assignment, so the entity
        // still holds the old bitmap.
        if (entity.mDragImage != null && entity.mDragImageSrcPoint != null && entity.mDragImage.getHeight() != dragImage.getHeight()) {
            resetBitmapPoints(entity, dragImage);
        }
        entity.mDragImage = dragImage;
        // The array is stored as given, not copied.
        entity.editBorders = dragArea;
    }

    public void setDragImage(boolean reset, Bitmap dragImageBmp, ContentDimension info, RectF[] dragArea, boolean isLayerBroad) {
        setDragImage(reset, dragImageBmp, info, dragArea, isLayerBroad, true);
    }

    public BodyDragImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BodyDragImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
    }

    public void scaleView(Matrix matrix) {
    }

    public void onSaveInstance(Bundle bundle) {
    }

    public void restoreInstanceState(Bundle bundle) {
    }

    /**
     * 处理动态图层的缩放
     *
     * @param dragImageEntity 动态图层数据
     * @param event           手势事件
     */
    public void scale(DragImageEntity dragImageEntity, MotionEvent event) {
        float movedDist;
        if (event.getPointerCount() >= 2) {
            PointF pointA = new PointF(event.getX(0), event.getY(0));
            PointF pointB = new PointF(event.getX(1), event.getY(1));
            movedDist = spacing(pointA, pointB);
        } else if (isRotateZoomMode) {
            PointF pointA = new PointF(event.getX(), event.getY());
            // With one finger, distance is measured to the point at indices 8 and 9, the pivot the
            // border is rotated about when drawn.
            PointF pointB = new PointF(dragImageEntity.mDragImageDstPoint[8], dragImageEntity.mDragImageDstPoint[9]);
            movedDist = spacing(pointA, pointB);
        } else {
            return;
        }

        // Each pixel of change in finger distance scales by 1/300. Example: a spread from 300 to
        // 330 px gives shiftFactor 1.1, so a scale of 1.0 becomes 1.1.
        float speedFactor = 1.0f / 300;
        float shiftFactor = 1.0f;
        shiftFactor += (movedDist - mLastDist) * speedFactor;
        float maxScale = getDragEntityScaleMax(dragImageEntity);
        float minScale = getDragEntityScaleMin(dragImageEntity);
        if (dragImageEntity.mDragImageScale * shiftFactor > maxScale) {
            dragImageEntity.mDragImageScale = maxScale;
        } else if (dragImageEntity.mDragImageScale * shiftFactor < minScale) {
            dragImageEntity.mDragImageScale = minScale;
        } else {
            dragImageEntity.mDragImageScale = dragImageEntity.mDragImageScale * shiftFactor;
        }
        // After the per-entity limits, the scale is always held within 0.3 to 1.7.
        if (dragImageEntity.mDragImageScale > 1.7) {
            dragImageEntity.mDragImageScale = 1.7f;
        }
        if (dragImageEntity.mDragImageScale < .3f) {
            dragImageEntity.mDragImageScale = .3f;
        }
        // The next call measures its change from this distance, so it must be updated on every
        // handled move.
        mLastDist = movedDist;
    }

    /**
     * 绘制控制框
     *
     * @param canvas           保存图片的画布
     * @param lastDraggedIndex 上一个点击过的图层的位置
     * @param pos              当前图层的位置
     * @param dragEntityEntity 再点击要绘制控制点的图层
     * @param saveCount2       画布暂存的序号
     */
    private void drawEntityBorder(Canvas canvas, int lastDraggedIndex, int pos, DragImageEntity dragEntityEntity, int saveCount2) {
        if (dragEntityClicked(dragEntityEntity, lastDraggedIndex, pos)) {
            canvas.save();
            // The border is drawn rotated by the shown degree about the pivot at indices 8 and 9;
            // the save/restore pair keeps that rotation off everything drawn after it.
            canvas.rotate(dragEntityEntity.mDragImageShowDegree, dragEntityEntity.mDragImageDstPoint[8], dragEntityEntity.mDragImageDstPoint[9]);
            /**
             * 绘制边框
             */
            drawBorder(dragEntityEntity, canvas);
            canvas.restore();
        }
        if (isEraserStartMode && lastDraggedIndex - 1 == mCurrentTypeLastPosition) {
            drawBorderForEraser(dragEntityEntity, canvas);
        }

        drawDragEntity(dragEntityEntity, canvas);
        // Clears any transfer mode so later draws with this paint use normal blending.
        mDragImagePaint.setXfermode(null);
        // Pops back to the caller's saved level, so the frames and controls below are drawn
        // without the entity's canvas transforms.
        canvas.restoreToCount(saveCount2);

        if (dragEntityClicked(dragEntityEntity, lastDraggedIndex, pos)) {
            if(mShowEditableFrameHint) {
                for (float[] pts : dragEntityEntity.mEditBorderDstPoint) {
                    // One path is reused for every frame; each array holds four corners as x,y
                    // pairs and the outline is closed back to the first corner.
                    mBorderBaselinePath.reset();
                    mBorderBaselinePath.moveTo(pts[0], pts[1]);
                    mBorderBaselinePath.lineTo(pts[2], pts[3]);
                    mBorderBaselinePath.lineTo(pts[4], pts[5]);
                    mBorderBaselinePath.lineTo(pts[6], pts[7]);
                    mBorderBaselinePath.lineTo(pts[0], pts[1]);
                    canvas.drawPath(mBorderBaselinePath, mEditBorderPaint);
                }
            }
            // Control buttons are hidden while the shape is being changed.
            if (mRectFMoveType != RectFMoveType.SHAPE_CHANGE) {
                /**
                 * 镜像翻转
                 * 右上角按钮
                 * 旋转缩放
                 * 复制按钮
                 */
                drawHorizontalFlipControlImage(dragEntityEntity, canvas);
                drawTopRightControlImage(dragEntityEntity, canvas);
                drawZoomRotateControlImage(dragEntityEntity, canvas);
                drawCopyControlImage(dragEntityEntity, canvas);
            }
        }
        if (mRectFMoveType == RectFMoveType.SHAPE_CHANGE && lastDraggedIndex == pos) {
            if (isSelectedMode) {
                // Alpha is reset to full so the corners are drawn opaque whatever alpha the entity
                // left on the paint.
                mDragImagePaint.setAlpha(255);
                drawShapeChangeCorner(dragEntityEntity, canvas);
            }

        }
    }

    /**
     * draw the path (erase while painting) on the mask bitmap of the entity
     *
     * @param dragImageEntity    图片数据
     */
    private void drawPath(DragImageEntity dragImageEntity) {
        Paint paint;

        // Mode 0 erases the mask, any other value restores it.
        paint = mStickerEraserMode == 0 ? mEraserPaint : mRecoverPaint;
        Bitmap tempBitmap = mDragImageMaskMaps.get(dragImageEntity);
        // Without a mask for this entity nothing is drawn and no redraw is requested.
        if (tempBitmap != null) {
            Canvas tempCanvas = new Canvas(tempBitmap);
            drawPath(tempCanvas, dragImageEntity, mPath, paint, true);
            invalidate();
        }
    }

    /**
     * Returns the index of the topmost entity whose border contains the point, or -1.
     * With checkControls set, a hit on a control button of the topmost entity counts too.
     */
    public int isInDragViewRect(boolean checkControls, float x, float y) {
        int lastIndex = dragImageEntities.size() - 1;
        // Walks from the end of the list so the entity drawn last, on top, wins the hit.
        for (int i = lastIndex; i >= 0; i--) {
            DragImageEntity dragImageEntity = dragImageEntities.get(i);
            float[] pts = dragImageEntity.mBorderDstPoint;
            if (pts != null) {
                // the point lies between two opposite edges in both directions
                if (isPointUpLine(pts[4], pts[5], pts[6], pts[7], x, y)
                        ^ isPointUpLine(pts[0], pts[1], pts[2], pts[3], x, y)) {
                    // Same test for the other pair of edges, corners 3-0 and 2-1, with x and y
                    // swapped so that "above" becomes "left of". Edges that are steep on screen
                    // then stay off the vertical-line branch.
                    if (isPointUpLine(pts[7], pts[6], pts[1], pts[0], y, x)
                            ^ isPointUpLine(pts[5], pts[4], pts[3], pts[2], y, x)) {
                        return i;
                    }
                }
                // Control buttons count only for the last entity, only when its border points
                // exist, and only after the body test has missed.
                if (checkControls && i == lastIndex && (isInTopLeftRect(x, y) || isInTopRightRect(x, y)
                        || isInRotateZoomRect(x, y) || isInCopyRect(x, y))) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int deleteImage() {
        int position;
        // The first deletion removes mCurrentTypeLastPosition; later ones remove the last entity.
        if (isFirstRun) {
            position = mCurrentTypeLastPosition;
        } else {
            position = dragImageEntities.size() - 1;
        }
        if (position >= 0 && dragImageEntities.size() - 1 >= position) {
            dragImageEntities.remove(position);
            isFirstRun = false;
            DragImageEntity dragImageEntity = getDragImage(position);
            if (dragImageEntity != null && mDragImageMaskMaps.containsKey(dragImageEntity)) {
                mDragImageMaskMaps.remove(dragImageEntity).recycle();
                mStickerCompose.remove(position).bitmap.recycle();
            }
            if (mDragEntitiesChangedListener != null) {
                // The listener receives the size after removal.
                mDragEntitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), isSelectedMode);
            }
            return position;
        }
        // 0 is returned when nothing was removed.
        return 0;
    }

    /**
     * 判断点 (x, y) 是否在经过 (x1, y1)、(x2, y2) 的直线上方（y 值更小）；竖直线时判断是否在其左侧
     */
    private boolean isPointUpLine(float x1, float y1, float x2, float y2, float x, float y) {
        if (x1 == x2) {
            // For a vertical line, "above" means on or left of the line.
            return x <= x1;
        }
        // Computes the line's y at the point's x and returns true when the point has a smaller y.
        // Example: for the line through (0,0) and (10,10) and the point (5,2), the line's y is 5 >
        // 2, so the result is true.
        return y1 - (x1 - x) * (y1 - y2) / (x1 - x2) > y;
    }

    protected void drawDragEntity(DragImageEntity dragImageEntity, Canvas canvas) {
    }


    public interface DragEntitiesChangedListener {
        void onEntitiesChanged(int entitySize, boolean isEdit);
    }

    public interface DragImageListener {
        void onDragStart();

        void onDragEnd();

        void onScaleEnd();

        void onDragMoved(float[] coordinates);

        void onDragBegan(float[] coordinates);

        void onTouchBegan();

        void onDragMove(float[] coordinates);

        void onEditBorderTouched(int index);

        void onDelete(int editType);

        void onCopy();
    }

    public interface ScaleListener {
        void onDragFinish();
    }

    public interface CopyListener {
        void onCopied(DragImageEntity second, DragImageEntity third);
    }

    public interface TopRightListener {
        void onSelect();
    }

    public interface BottomRightListener {
    }

    public interface TopLeftListener {
        void onTopLeftClick();
    }

    public interface BottomLeftListener {
        void onBottomLeftClick();
    }

    public interface EraserDrawListener {
        void onEraseEnd();
        void onEraseMove();
        void onEraseEnd2();
    }

    public class StickerCompose {
        public boolean enabled = false;
        public Bitmap bitmap;
        public Canvas canvas;
        public boolean isCopy;

        public StickerCompose(Bitmap newBitmap, Canvas newCanvas, boolean newIsBroad) {
            bitmap = newBitmap;
            canvas = newCanvas;
            isCopy = newIsBroad;
        }

        public StickerCompose(Bitmap newBitmap, Canvas newCanvas, boolean newIsBroad, boolean newEnabled) {
            bitmap = newBitmap;
            canvas = newCanvas;
            isCopy = newIsBroad;
            enabled = newEnabled;
        }
    }

    enum RECT_POINT {
        NONE,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_RIGHT,
        BOTTOM_LEFT
    }

    public enum NinePatchPosition {
        LEFT_EDGE(0),
        LEFT_TOP_CORNER(1),
        TOP_EDGE(2),
        RIGHT_TOP_CORNER(3),
        RIGHT_EDGE(4),
        RIGHT_BOTTOM_CORNER(5),
        BOTTOM_EDGE(6),
        LEFT_BOTTOM_CORNER(7),
        CENTER(8);
        /**
         * The numbers follow declaration order from 0 to 8.
         */
        final int positionInt;

        NinePatchPosition(int i) {
            positionInt = i;
        }
    }

    public static class ContentDimension {
    }

    public enum RectFMoveType {
        NORMAL,
        SHAPE_CHANGE
    }


}
