package com.renvozo.library.uxkit.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import logging.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

@EssenceEvaluable(dimensions = {"content"})
public class BodyDragImageView extends ImageView {

    private static final String TAG = BodyDragImageView.class.getSimpleName();

    //保存所有可拖动的人物角色
    @FieldDimensions(dimensions = "content")
    public ArrayList<DragImageEntity> dragImageEntities = new ArrayList<>();
    public HashMap<DragImageEntity, Bitmap> mDragImageMaskMaps = new HashMap<>();
    private List<StickerCompose> mStickerCompose = new ArrayList<>();
    private int mStickerEraserMode = 0;
    // Access order is true, so iteration runs from least to most recently used, and a get() moves
    // its entry to the end.
    public LinkedHashMap<DragImageEntity, HistoryItem> mHistoryItemMaps = new LinkedHashMap<>(15, 0.75f, true);

    public Matrix bitmapMatrix;
    float[] relativePoint = new float[2];
    float[] srcPoint = new float[2];

    public enum RectFMoveType {
        NORMAL,
        SHAPE_CHANGE//形状变换
    }

    //底图可移动区域坐标
    @Nullable
    public RectF srcImageRect;

    //上下左右偏移量
    protected int mTop;
    protected int mBottom;
    protected int mLeft;
    protected int mRight;
    private float transX = 0;
    private float transY = 0;
    private RectF tempSrcImageRect = new RectF();
    private List<PointF> tempStickerDstPoint = new ArrayList<>();

    //角色索引
    public int mCurrentTypeLastPosition = -1;
    public boolean isFirstRun = true;
    private PointF mLastTouchPoint = new PointF();

    //手势相关
    private boolean isRotateZoomMode = false;    // 是否处于图片缩放 或者旋转的状态
    public boolean isSelectedMode = true;

    //边框颜色
    private Paint mBorderPaint;
    private PathEffect mBorderPathEffect;
    private int mBorderColor = 0x4fffffff;
    private int mBorderHvColor = DEFAULT_BORDER_HV_COLOR;

    private float mBorderStrokeWidth = 4;

    private Paint mEditBorderPaint;

    //起始padding
    private int paddingSize = 50;

    //监听
    public DragImageListener mListener = null;
    private DragEntitiesChangedListener mDragEntitiesChangedListener;
    private float mLastDegree;

    public interface DragImageListener {

        void onDragBegan(float[] points);

        void onDragMove(float[] points);

        void onDragEnd();

        void onDelete(int pColorPosition);

        void onTouchBegan();

        void onEditBorderTouched(int position);

        void onCopy();

        void onDragStart();

        void onDragMoved(float[] points);

        void onScaleEnd();
    }

    public interface DragEntitiesChangedListener {
        void onEntitiesChanged(int size, boolean actionDown);
    }

    ///////////////旋转//////////////////////
    private void rotate(DragImageEntity drapImageEntity, MotionEvent event) {

        float degree = 0f;
        if (event.getPointerCount() >= 2) {
            final PointF point1 = new PointF(event.getX(0), event.getY(0));
            final PointF point2 = new PointF(event.getX(1), event.getY(1));
            degree = computeDegree(point1, point2);

        } else if (isRotateZoomMode) {
            //单指操作时围绕中心点旋转
            PointF centerPoint1 = new PointF(event.getX(), event.getY());
            // Slots 8 and 9 of the destination points hold the entity centre.
            PointF centerPoint2 = new PointF(drapImageEntity.mDragImageDstPoint[8], drapImageEntity.mDragImageDstPoint[9]);
            degree = computeDegree(centerPoint1, centerPoint2);
        }

        // A reading of exactly 0 is treated as no reading: nothing rotates and mLastDegree keeps
        // its old value.
        if (degree == 0f) {
            return;
        }

        float delta_temp = 0f;
        // The angle reading jumps by 360 when it crosses the ±180 seam, so a step over 180 is
        // taken the short way round. For example, last 170 and now -175 gives -345, and adding 360
        // turns it into a 15-degree turn.
        if (Math.abs(degree - mLastDegree) > 180) {
            if (degree >= mLastDegree) {
                delta_temp = degree - mLastDegree - 360;
            } else {
                delta_temp = degree - mLastDegree + 360;
            }
        } else{
            delta_temp = degree - mLastDegree;
        }

        rotateByDelta(drapImageEntity, delta_temp);
        mLastDegree = degree;
    }

    ////////////平移///////////////
    private void translate(@NonNull DragImageEntity drapImageEntity, float moveX, float moveY) {

        // The delta is measured from mLastTouchPoint, which callers must advance after each move.
        float offset_x = moveX - mLastTouchPoint.x;
        float offset_y = moveY - mLastTouchPoint.y;

        float transSpeed = 1;
        translateByDelta(drapImageEntity, transSpeed * offset_x, transSpeed * offset_y);
    }

    ////////////////////缩放//////////////////////
    private void setLocationForUserMove(float deltaScale, float pivotX, float pivotY) {
        // Translate and then scale about the pivot, in the same order on every matrix, so the
        // bitmap, user matrix and each entity stay aligned.
        bitmapMatrix.postTranslate(transX, transY);
        bitmapMatrix.postScale(deltaScale, deltaScale, pivotX, pivotY);
        userScaleMatrix.postTranslate(transX, transY);
        userScaleMatrix.postScale(deltaScale, deltaScale, pivotX, pivotY);

        if (srcImageRect != null) {
            // srcImageRect is always rebuilt from the untouched tempSrcImageRect, so the
            // transforms do not compound on an already-mapped rectangle.
            userScaleMatrix.mapRect(srcImageRect, tempSrcImageRect);
            for (int i = 0; i < dragImageEntities.size(); i++) {
                final DragImageEntity dragImageEntity = dragImageEntities.get(i);
                dragImageEntity.mDragImageMatrix.postTranslate(transX, transY);
                dragImageEntity.mDragImageMatrix.postScale(deltaScale, deltaScale, pivotX, pivotY);

                // tempStickerDstPoint is read by the same index as dragImageEntities and must hold
                // at least as many entries.
                srcPoint[0] = tempStickerDstPoint.get(i).x;
                srcPoint[1] = tempStickerDstPoint.get(i).y;
                userScaleMatrix.mapPoints(relativePoint, srcPoint);

                //根据用户缩放的矩阵 重新确定当前人物的中心点坐标
                dragImageEntity.mDragImageDstPoint[8] = relativePoint[0];
                dragImageEntity.mDragImageDstPoint[9] = relativePoint[1];
            }
        }
    }

    private void setLocationForUserUp(float translateX, float translateY) {
        bitmapMatrix.postTranslate(translateX, translateY);

        userScaleMatrix.postTranslate(translateX, translateY);

        if (srcImageRect != null) {
            userScaleMatrix.mapRect(srcImageRect, tempSrcImageRect);

            for (int i = 0; i < dragImageEntities.size(); i++) {
                final DragImageEntity dragImageEntity = dragImageEntities.get(i);
                dragImageEntity.mDragImageMatrix.postTranslate(translateX, translateY);

                srcPoint[0] = tempStickerDstPoint.get(i).x;
                srcPoint[1] = tempStickerDstPoint.get(i).y;
                userScaleMatrix.mapPoints(relativePoint, srcPoint);
                //根据用户缩放的矩阵 重新确定当前人物的中心点坐标
                dragImageEntity.mDragImageDstPoint[8] = relativePoint[0];
                dragImageEntity.mDragImageDstPoint[9] = relativePoint[1];
            }
        }
    }

    private void setRandomCenterPoint(DragImageEntity newEntity) {
        float scaledWidth = newEntity.mDragImageScale * newEntity.mDragImage.getWidth();
        float scaledHeight = newEntity.mDragImageScale * newEntity.mDragImage.getHeight();
        // The scaled size above already dereferences mDragImage, so only the centre point and rect
        // may be null here.
        if (newEntity.mDragImageCenterPoint == null || srcImageRect == null) {
            return;
        }

        float offsetX = (float) (Math.random() * srcImageRect.width());
        float offsetY = (float) (Math.random() * srcImageRect.height());
        // The padding clamp only applies when the rect is larger than the scaled image. For
        // example, width 1000, scaled 200 and padding 50 keep the offset within [125, 875].
        if (srcImageRect.width() > scaledWidth) {
            offsetX = Math.max(offsetX, (paddingSize + scaledWidth) / 2);
            offsetX = Math.min(offsetX, srcImageRect.width() - (scaledWidth + paddingSize) / 2);
        }

        if (srcImageRect.height() > scaledHeight) {
            offsetY = Math.max(offsetY, (paddingSize + scaledHeight) / 2);
            offsetY = Math.min(offsetY, srcImageRect.height() - (scaledHeight + paddingSize) / 2);
        }

        newEntity.mDragImageCenterPoint.x = srcImageRect.left + offsetX;
        newEntity.mDragImageCenterPoint.y = srcImageRect.top + offsetY;

        dealOutOfBounds(newEntity);
    }

    public void clearHistory() {
        mHistoryItemMaps.clear();
    }


    public float dp2px(float dp) {
        final float scale = getResources().getDisplayMetrics().density;
        // The 0.5 rounds once the caller truncates to int; for example, 10 dp at density 3 gives
        // 30.5.
        return dp * scale + 0.5f;
    }

    private void shapeReset() {
        //重置当前角色的形态
        final DragImageEntity dragImageEntity = getCurrentDragImage();
        dragImageEntity.rollbackCache();
        updateMatrix(dragImageEntity);
        postInvalidate();
    }

    private void shapeSave() {
        // Leave shape-change mode before deselecting.
        setRectFMoveType(RectFMoveType.NORMAL);
        clickNoDragView();
    }

    public void clickNoDragView() {
        if (mListener != null) {
            mListener.onEditBorderTouched(-1);
        }
        // -1 marks that no entity is selected.
        mCurrentTypeLastPosition = -1;
        isSelectedMode = false;
        postInvalidate();
    }

    // 把中心点限制在底图区域（含偏移量）内
    public void dealOutOfBounds(DragImageEntity drapImageEntity) {
        PointF centerPoint = drapImageEntity.mDragImageCenterPoint;
        if (centerPoint.x < srcImageRect.left + mLeft) {
            centerPoint.x = srcImageRect.left + mLeft;
        } else if (centerPoint.x > srcImageRect.right - mRight) {
            centerPoint.x = srcImageRect.right - mRight;
        }
        if (centerPoint.y < srcImageRect.top + mTop) {
            centerPoint.y = srcImageRect.top + mTop;
        } else if (centerPoint.y > srcImageRect.bottom - mBottom) {
            centerPoint.y = srcImageRect.bottom - mBottom;
        }
    }

    public void deleteImage(int position) {
        isFirstRun = false;
        DragImageEntity removedEntity = dragImageEntities.remove(position);
        getCurrentDragImage();
        if (mDragImageMaskMaps.size() > 0) {
            Bitmap mask = mDragImageMaskMaps.remove(removedEntity);
            if (mask != null) {
                mask.recycle();
            }
            // mStickerCompose is indexed in parallel with dragImageEntities and is only trimmed
            // while mask maps exist.
            mStickerCompose.remove(position).bitmap.recycle();
        }
        if (mDragEntitiesChangedListener != null) {
            // Reports the size after removal.
            mDragEntitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), isSelectedMode);
        }
    }

    protected void drawBorder(DragImageEntity drapImageEntity, Canvas canvas) {
        // Each line runs half a stroke past its corners so adjacent strokes meet without a notch.
        // Slots 0 to 7 are four corners in drawing order.
        float diff = this.mBorderPaint.getStrokeWidth() / 2.0F;
        canvas.drawLine(drapImageEntity.mDragImageDstPoint[0] - diff, drapImageEntity.mDragImageDstPoint[1], drapImageEntity.mDragImageDstPoint[2] + diff, drapImageEntity.mDragImageDstPoint[3], this.mBorderPaint);
        canvas.drawLine(drapImageEntity.mDragImageDstPoint[2], drapImageEntity.mDragImageDstPoint[3] + diff, drapImageEntity.mDragImageDstPoint[4], drapImageEntity.mDragImageDstPoint[5] - diff, this.mBorderPaint);
        canvas.drawLine(drapImageEntity.mDragImageDstPoint[4] + diff, drapImageEntity.mDragImageDstPoint[5], drapImageEntity.mDragImageDstPoint[6] - diff, drapImageEntity.mDragImageDstPoint[7], this.mBorderPaint);
        canvas.drawLine(drapImageEntity.mDragImageDstPoint[6], drapImageEntity.mDragImageDstPoint[7] - diff, drapImageEntity.mDragImageDstPoint[0], drapImageEntity.mDragImageDstPoint[1] + diff, this.mBorderPaint);
    }

    public Paint getBorderPaint() {
        return mBorderPaint;
    }

    private void updateDragImageShowDegree(DragImageEntity drapImageEntity) {
        // Maps negative degrees into the positive range; for example, -30 becomes 330.
        drapImageEntity.mDragImageShowDegree = drapImageEntity.mDragImageDegree >= 0 ? drapImageEntity.mDragImageDegree : drapImageEntity.mDragImageDegree + 360;
    }

    public void clearListeners() {
        mListener = null;
        mBottomRightListener = null;
        mBottomLeftListener = null;
        mTopRightListener = null;
        mTopLeftListener = null;
        mEraserDrawListener = null;
        mDragEntitiesChangedListener = null;
        mScaleListener = null;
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
        /**
         * CENTER uses 8, matching the centre slots 8 and 9 in the point arrays.
         */
        CENTER(8);

        final int positionInt;

        NinePatchPosition(int position) {
            this.positionInt = position;
        }
    }

    // Results are offsets from srcImageRect's top-left, not view coordinates. For example, width
    // 1000, scaled width 200 and padding 50 give x = 125 for the left positions and 875 for the
    // right ones. The result is (0, 0) without a rect.
    public PointF getBorderPlacedCenterPoint(DragImageEntity drapImageEntity, NinePatchPosition position) {
        float resultX = 0, resultY = 0;
        // Despite the names, these hold the full scaled width and height.
        float halfWidth = drapImageEntity.mDragImageScale * drapImageEntity.mDragImage.getWidth();
        float halfHeight = drapImageEntity.mDragImageScale * drapImageEntity.mDragImage.getHeight();
        if (srcImageRect != null) {
            float tempWidth = srcImageRect.width() / 2;
            float tempHeight = srcImageRect.height() / 2;
            resultX = tempWidth;
            resultY = tempHeight;
            switch (position) {
                case CENTER:
                    resultX = srcImageRect.width() / 2;
                    resultY = srcImageRect.height() / 2;
                    break;
                case LEFT_BOTTOM_CORNER:
                    resultX = (halfWidth + paddingSize) / 2;
                    resultY = srcImageRect.height() - (halfHeight + paddingSize) / 2;
                    break;
                case LEFT_TOP_CORNER:
                    resultX = (halfWidth + paddingSize) / 2;
                    resultY = (halfHeight + paddingSize) / 2;
                    break;
                case TOP_EDGE:
                    resultX = srcImageRect.width() / 2;
                    resultY = (halfHeight + paddingSize) / 2;
                    break;
                case LEFT_EDGE:
                    resultX = (halfWidth + paddingSize) / 2;
                    resultY = srcImageRect.height() / 2;
                    break;
                case RIGHT_EDGE:
                    resultX = srcImageRect.width() - (halfWidth + paddingSize) / 2;
                    resultY = srcImageRect.height() / 2;
                    break;
                case BOTTOM_EDGE:
                    resultX = srcImageRect.width() / 2;
                    resultY = srcImageRect.height() - (halfHeight + paddingSize) / 2;
                    break;
                case RIGHT_BOTTOM_CORNER:
                    resultX = srcImageRect.width() - (halfWidth + paddingSize) / 2;
                    resultY = srcImageRect.height() - (halfHeight + paddingSize) / 2;
                    break;
                case RIGHT_TOP_CORNER:
                    resultX = srcImageRect.width() - (halfWidth + paddingSize) / 2;
                    resultY = (halfHeight + paddingSize) / 2;
                    break;
            }
        }
        return new PointF(resultX, resultY);
    }

    // Maps the centre into container pixels, truncated. For example, rect left 100, width 800,
    // centre x 500 and container 400 give 200.
    public int getCenterX(@NonNull DragImageEntity drapImageEntity, int containerWidth) {
        PointF centerPoint;
        if (srcImageRect != null) {
            centerPoint = new PointF(drapImageEntity.mDragImageDstPoint[8],
                    drapImageEntity.mDragImageDstPoint[9]);
            int pixelX = (int) ((centerPoint.x - srcImageRect.left)
                    / srcImageRect.width() * containerWidth);
            return pixelX;
        } else {
            return 0;
        }
    }

    public int getCenterY(@NonNull DragImageEntity drapImageEntity, int containerHeight) {
        PointF centerPoint;
        if (srcImageRect != null) {
            centerPoint = new PointF(drapImageEntity.mDragImageDstPoint[8],
                    drapImageEntity.mDragImageDstPoint[9]);
            int pixelY = (int) ((centerPoint.y - srcImageRect.top)
                    / srcImageRect.height() * containerHeight);
            return pixelY;
        } else {
            return 0;
        }
    }

    private void updateBorder(DragImageEntity drapImageEntity) {
        // The paint is created lazily here, so drawBorder and getBorderPaint rely on updateBorder
        // having run first.
        if (this.mBorderPaint == null) {
            this.mBorderPaint = new Paint();
            this.mBorderPaint.setAntiAlias(true);
            this.mBorderPaint.setStyle(Paint.Style.STROKE);
            this.mBorderPaint.setStrokeWidth(mBorderStrokeWidth);
        }
        // Only exact right angles get the highlight colour and 1.5 times the stroke.
        if (drapImageEntity.mDragImageShowDegree == 0 || drapImageEntity.mDragImageShowDegree == 90 || drapImageEntity.mDragImageShowDegree == 180 || drapImageEntity.mDragImageShowDegree == 270) {
            this.mBorderPaint.setColor(mBorderHvColor);
            this.mBorderPaint.setStrokeWidth(mBorderStrokeWidth * 1.5f);
        } else {
            mBorderPaint.setColor(mBorderColor);
            this.mBorderPaint.setStrokeWidth(mBorderStrokeWidth);

        }
        // A path effect is set only when present; a null value leaves any earlier effect on the
        // paint.
        if (mBorderPathEffect != null) {
            this.mBorderPaint.setPathEffect(mBorderPathEffect);
        }

        Matrix currentMatrix = new Matrix(drapImageEntity.mDragImageMatrix);
        // Growing by stroke/size + 1 widens the border by one stroke width overall, so the stroke
        // sits outside the image. For example, a width of 200 with stroke 4 gives 1.02, or 204 px.
        float scaleWidth = mBorderPaint.getStrokeWidth() / (drapImageEntity.mDragImage.getWidth() * drapImageEntity.mDragImageScale) + 1f;
        float scaleHeight = mBorderPaint.getStrokeWidth() / (drapImageEntity.mDragImage.getHeight() * drapImageEntity.mDragImageScale) + 1f;
        float viewWidthTemp = drapImageEntity.mDragImage.getWidth() * drapImageEntity.mDragImageScale;
        float viewHeightTemp = drapImageEntity.mDragImage.getHeight() * drapImageEntity.mDragImageScale;

        // The minimum border side is 50 * 1.2 * 2 / 3 = 40. If either side is 40 or less, a
        // uniform scale lifts the shorter side to 40; for example, 20x100 becomes 40x200.
        float viewSizeTemp = paddingSize * 1.2f * 2 / 3;
        if (viewWidthTemp <= viewSizeTemp || viewHeightTemp <= viewSizeTemp) {
            if (viewWidthTemp < viewHeightTemp) {
                scaleWidth = viewSizeTemp / viewWidthTemp;
                scaleHeight = scaleWidth;
            } else {
                scaleHeight = viewSizeTemp / viewHeightTemp;
                scaleWidth = scaleHeight;
            }

        }
        // The pivot is the centre in slots 8 and 9, so the centre maps to itself while corners 0
        // to 7 are rewritten.
        currentMatrix.postScale(scaleWidth, scaleHeight, drapImageEntity.mDragImageDstPoint[8], drapImageEntity.mDragImageDstPoint[9]);
        currentMatrix.mapPoints(drapImageEntity.mDragImageDstPoint, drapImageEntity.mDragImageSrcPoint);

        //激活可控制的状态边框
        if (this.mEditBorderPaint == null) {
            this.mEditBorderPaint = new Paint();
            this.mEditBorderPaint.setAntiAlias(true);
            this.mEditBorderPaint.setStyle(Paint.Style.STROKE);
            this.mEditBorderPaint.setStrokeWidth(3.0F);
            this.mEditBorderPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 5));
            // The dashed paint takes mBorderColor once, at creation.
            this.mEditBorderPaint.setColor(mBorderColor);
        }

        currentMatrix.postRotate(drapImageEntity.mDragImageShowDegree, drapImageEntity.mDragImageDstPoint[8], drapImageEntity.mDragImageDstPoint[9]);
        currentMatrix.mapPoints(drapImageEntity.mBorderDstPoint, drapImageEntity.mDragImageSrcPoint);

        // Swaps point pairs 0↔2 and 1↔3 (array slots 0,1↔4,5 and 2,3↔6,7), so each border corner
        // ends up diagonally opposite where the source order put it.
        for (int i = 0; i < 4; i += 2) {
            float x1, y1;
            x1 = drapImageEntity.mBorderDstPoint[i];
            y1 = drapImageEntity.mBorderDstPoint[i + 1];
            drapImageEntity.mBorderDstPoint[i] = drapImageEntity.mBorderDstPoint[i + 4];
            drapImageEntity.mBorderDstPoint[i + 1] = drapImageEntity.mBorderDstPoint[i + 5];
            drapImageEntity.mBorderDstPoint[i + 4] = x1;
            drapImageEntity.mBorderDstPoint[i + 5] = y1;
        }


        // The edit border uses the unscaled entity matrix, so it ignores the stroke padding and
        // the minimum-size growth applied above.
        Matrix mRotateMatrix = new Matrix(drapImageEntity.mDragImageMatrix);
        mRotateMatrix.postRotate(drapImageEntity.mDragImageShowDegree, drapImageEntity.mDragImageDstPoint[8], drapImageEntity.mDragImageDstPoint[9]);

        if (drapImageEntity.mEditBorderDstPoint == null
                || drapImageEntity.mEditBorderSrcPoint == null
                || drapImageEntity.mEditBorderDstPoint.size() != drapImageEntity.mEditBorderSrcPoint.size())
            return;

        int count = drapImageEntity.mEditBorderDstPoint.size();
        for (int i = 0; i < count; i++) {
            mRotateMatrix.mapPoints(drapImageEntity.mEditBorderDstPoint.get(i), drapImageEntity.mEditBorderSrcPoint.get(i));
        }

        if (drapImageEntity.mEditBorderDstPoint != null && drapImageEntity.mEditBorderDstPoint.size() > 0) {
            float pointX1 = drapImageEntity.mEditBorderDstPoint.get(0)[0];
            float pointY1 = drapImageEntity.mEditBorderDstPoint.get(0)[1];

            float pointX2 = drapImageEntity.mEditBorderDstPoint.get(0)[2];
            float pointY2 = drapImageEntity.mEditBorderDstPoint.get(0)[3];

            float pointX3 = drapImageEntity.mEditBorderDstPoint.get(0)[4];
            float pointY3 = drapImageEntity.mEditBorderDstPoint.get(0)[5];

            // The width is measured from edit point 0 to 1 and the height from point 1 to 2, so
            // this assumes the first array lists corners in order around the rectangle.
            float width = (float) Math.sqrt((pointX1 - pointX2) * (pointX1 - pointX2) + (pointY1 - pointY2) * (pointY1 - pointY2));
            float height = (float) Math.sqrt((pointX3 - pointX2) * (pointX3 - pointX2) + (pointY3 - pointY2) * (pointY3 - pointY2));

            drapImageEntity.mEntityToContainerWidthRatio = width / getWidth();
            drapImageEntity.mEntityW2HRatio = width / height;

            Logger2.log(TAG, "## Text fill ratio: " + drapImageEntity.mEntityToContainerWidthRatio);
        }
    }

    private EraserDrawListener mEraserDrawListener;

    public void addDragImage(TextEntity textEntity, boolean needWatermark, Bitmap dragImage, ContentDimension before, boolean is, boolean isReInit) {
        addDragImage(textEntity, needWatermark, dragImage, null, before, is, isReInit);
    }

    private ScaleListener mScaleListener;

    public BottomLeftListener mBottomLeftListener;
    public BottomRightListener mBottomRightListener;
    public TopRightListener mTopRightListener;
    public TopLeftListener mTopLeftListener;


    private boolean shouldApplyBitmap(int x, int y, DragImageEntity dragImageEntity) {
        // Applies when the entity is hit, when eraser mode is 0 and it is the current entity, or
        // when it has no applied image yet.
        return dragEntityClicked(dragImageEntity, x, y) ||
                (mStickerEraserMode == 0 && dragImageEntity == getCurrentDragImage()) ||
                dragImageEntity.mApplyImage == null;
    }

    public static float spacing(PointF pointA, PointF pointB) {
        // Straight-line distance between the two points.
        float x = pointA.x - pointB.x;
        float y = pointA.y - pointB.y;
        return (float) Math.sqrt(x * x + y * y);
    }

    public int getAlpha(@NonNull DragImageEntity entity) {
        return entity.mAlpha;
    }

    public static class ContentDimension {

    }
    private Matrix userScaleMatrix;
}
