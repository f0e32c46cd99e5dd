package com.renvozo.library.uxkit.widget;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.renvozo.framework.R;
import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;
import com.renvozo.util.TouchGeometry;
import display.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 拖动图片view
 */
@EssenceEvaluable(dimensions = "content")
public class BodyDragImageView extends ImageView {
    private List<StickerItem> mStickerCompose = new ArrayList<>();

    private float mLastDistForScale;
    float[] relativePoint = new float[2];
    float[] srcPoint = new float[2];
    private PointF mDownMidPoint = new PointF();

    private float mLastX, mLastY;
    private boolean mIsMoving = false;
    private boolean isDrawPath;
    private boolean isDrawPathBefore = false;
    private boolean mIsScrawl;
    private Path mPath;
    private Paint mDragImagePaint;

    /**
     * -1 means no selection. Eraser touches are ignored and drawPath draws nothing.
     */
    public int mCurrentTypeLastPosition = -1;
    private boolean mIsNeedChangeAlpha;
    private Paint mGuideLineDashPaint = null;
    private Paint mGuideLinePaint = null;

    public DragImageListener mListener = null;
    private EraserDrawListener mEraserDrawListener;

    private Bitmap mBottomRightControlImage;
    private Rect mBottomRightControlRect;
    public boolean mNeedTopLeftControlImage;
    private Bitmap mTopLeftControlImage;
    private Rect mTopLeftControlRect;
    private Bitmap mTopRightControlImage;
    private Rect mTopRightControlRect;

    //形状路径变形左下角的
    private Bitmap mShapeLeftBottomControlImage;

    enum RECT_POINT {
        NONE,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_RIGHT,
        BOTTOM_LEFT
    }

    /**
     * NONE means no corner is active, so every corner dot uses the small radius.
     */
    protected RECT_POINT mCurrentShapePotition = RECT_POINT.NONE;

    private boolean mNeedBottomRightControlImage = true;
    public boolean mNeedTopRightControlImage = true;
    //水平镜像矩阵
    private Matrix horizontalFlipMatrix;

    private boolean isOnlyCenterGuideLine = false;

    private Paint mCornerPointPaint;
    private Bitmap mShapeRightBottomControlImage;
    private RectF mShapeLeftBottomControlRect = new RectF();
    private RectF mShapeRightBottomControlRect = new RectF();
    private Rect mLeftBottomControlRect;
    private Path mDashGuidLinePath = null;
    private Path mSolidGuildLinePath = null;
    Matrix mCommonMatrix = new Matrix();

    private Bitmap mLeftBottomControlImage;

    @FieldDimensions(dimensions = "content")
    public ArrayList<DragImageEntity> dragImageEntities = new ArrayList<>();
    private Matrix mDragImageMaskMatrix;

    public interface EraserDrawListener{
        void onEraseEnd();

        void onEraseMove();

        void onEraseEnd2();
    }

    private void drawGuildLine(Canvas canvas, float width, float height, float leftX, float topY) {
        // Dims the whole canvas before the guide lines are drawn on top.
        canvas.drawColor(Color.parseColor("#33000000"));
        // The paths are built only on the first call, using that call's bounds. Later calls with
        // other bounds still draw the first lines, and isOnlyCenterGuideLine is read for the dash
        // only here.
        if (mGuideLineDashPaint == null) {
            mGuideLineDashPaint = new Paint();
            mGuideLineDashPaint.setColor(Color.parseColor("#A5FAFAFA"));
            if (!isOnlyCenterGuideLine) {
                // 10 px dash, 10 px gap.
                mGuideLineDashPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
            }
            mGuideLineDashPaint.setStrokeWidth(DensityUtils.dpToPx(0.5f));
            mGuideLineDashPaint.setStyle(Paint.Style.STROKE);

            //画虚线参考线
            mDashGuidLinePath = new Path();
            mDashGuidLinePath.moveTo(leftX, topY + height / 2);
            mDashGuidLinePath.lineTo(leftX + width, topY + height / 2);

            mDashGuidLinePath.moveTo(leftX + width / 2, topY);
            mDashGuidLinePath.lineTo(leftX + width / 2, topY + height);
        }
        canvas.drawPath(mDashGuidLinePath, mGuideLineDashPaint);

        //画九宫格
        if (mGuideLinePaint == null && !isOnlyCenterGuideLine) {
            mGuideLinePaint = new Paint();
            mGuideLinePaint.setColor(Color.parseColor("#A5FAFAFA"));
            mGuideLinePaint.setStyle(Paint.Style.STROKE);
            mGuideLinePaint.setStrokeWidth(DensityUtils.dpToPx(0.5f));

            mSolidGuildLinePath = new Path();
            // Nine-grid lines at thirds. With width 300, the vertical lines sit 100 and 200 past
            // leftX.
            mSolidGuildLinePath.moveTo(leftX, topY + height / 3);
            mSolidGuildLinePath.lineTo(leftX + width, topY + height / 3);

            mSolidGuildLinePath.moveTo(leftX, topY + height * 2 / 3);
            mSolidGuildLinePath.lineTo(leftX + width, topY + height * 2 / 3);

            mSolidGuildLinePath.moveTo(leftX + width / 3, topY);
            mSolidGuildLinePath.lineTo(leftX + width / 3, topY + height);

            mSolidGuildLinePath.moveTo(leftX + width * 2 / 3, topY);
            mSolidGuildLinePath.lineTo(leftX + width * 2 / 3, topY + height);
        }

        // When only center lines are shown, the solid path is never built, so this check keeps it
        // from being drawn.
        if (mGuideLinePaint != null && !isOnlyCenterGuideLine) {
            canvas.drawPath(mSolidGuildLinePath, mGuideLinePaint);
        }

    }

    private void drawHorizontalFlipControlImage(DragImageEntity dragImageEntity, Canvas canvas) {
        if (mNeedTopLeftControlImage && mTopLeftControlImage != null) {
            if (mTopLeftControlRect == null) {
                mTopLeftControlRect = new Rect();
            }
            // Centered on the top-left border point (4/5).
            mTopLeftControlRect.set((int) (dragImageEntity.mBorderDstPoint[4] - mTopLeftControlImage.getWidth() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[5] - mTopLeftControlImage.getHeight() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[4] + mTopLeftControlImage.getWidth() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[5] + mTopLeftControlImage.getHeight() / 2));
            mDragImagePaint.setAlpha(255);
            canvas.drawBitmap(mTopLeftControlImage, mTopLeftControlRect.left, mTopLeftControlRect.top, mDragImagePaint);
        }
    }

    /**
     * 将路径绘制到画布上，标记当前合成项已修改，需要时记入历史
     */
    private void drawPath(Canvas canvas, DragImageEntity entity, Path path, Paint paint, boolean isFromOuter) {
        if (canvas == null) {
            return;
        }
        // Draws only while the selected index lies within mStickerCompose. An out-of-range or -1
        // index draws nothing and marks nothing.
        if (mCurrentTypeLastPosition <= mStickerCompose.size() - 1 && mCurrentTypeLastPosition >= 0) {
            canvas.drawPath(path, paint);
            mStickerCompose.get(mCurrentTypeLastPosition).modified = true;
            if (isFromOuter) {
                // Only outer calls are recorded in history.
                insertToHistory(entity, path, paint);
            }
        }
    }

    /**
     * 画形变的四个角小点
     */
    @SuppressLint("DefaultLocale")
    private void drawShapeChangeCorner(DragImageEntity dragImageEntity, Canvas canvas) {
        if (mCornerPointPaint == null) {
            mCornerPointPaint = new Paint();
            mCornerPointPaint.setAntiAlias(true);
            mCornerPointPaint.setStyle(Paint.Style.FILL);
            mCornerPointPaint.setColor(Color.WHITE);
        }

        // Corner rects must be positioned before the reset and confirm buttons below, since those
        // buttons are placed from them. Border points are 0/1 bottom-right, 2/3 bottom-left, 4/5
        // top-left and 6/7 top-right. All four corner bitmaps must be non-null here.
        mTopLeftControlRect = mTopLeftControlRect == null ? new Rect() : mTopLeftControlRect;
        drawShapeCorner(canvas, dragImageEntity, mTopLeftControlImage, mTopLeftControlRect, 4, 5, RECT_POINT.TOP_LEFT);
        mTopRightControlRect = mTopRightControlRect == null ? new Rect() : mTopRightControlRect;
        drawShapeCorner(canvas, dragImageEntity, mTopRightControlImage, mTopRightControlRect, 6, 7, RECT_POINT.TOP_RIGHT);

        mBottomRightControlRect = mBottomRightControlRect == null ? new Rect() : mBottomRightControlRect;
        drawShapeCorner(canvas, dragImageEntity, mBottomRightControlImage, mBottomRightControlRect, 0, 1, RECT_POINT.BOTTOM_RIGHT);
        mLeftBottomControlRect = mLeftBottomControlRect == null ? new Rect() : mLeftBottomControlRect;
        drawShapeCorner(canvas, dragImageEntity, mLeftBottomControlImage, mLeftBottomControlRect, 2, 3, RECT_POINT.BOTTOM_LEFT);

        // Reset because the paint is shared with drawing that changes its alpha.
        mDragImagePaint.setAlpha(255);
        if (mShapeRightBottomControlImage == null) {
            mShapeRightBottomControlImage = BitmapFactory.decodeResource(getResources(), R.drawable.meitu_beauty__line_shape_ok);
        }
        if (mShapeLeftBottomControlImage == null) {
            mShapeLeftBottomControlImage = BitmapFactory.decodeResource(getResources(), R.drawable.meitu_beauty__shape_line_reset);
        }
        //重置按钮
        mShapeLeftBottomControlRect.set(
                mLeftBottomControlRect.left - mShapeLeftBottomControlImage.getWidth() / 2,
                mLeftBottomControlRect.bottom,
                mLeftBottomControlRect.left - mShapeLeftBottomControlImage.getWidth() / 2 + mShapeLeftBottomControlImage.getWidth(),
                mLeftBottomControlRect.bottom + mShapeLeftBottomControlImage.getHeight());

        //确定按钮
        mShapeRightBottomControlRect.set(
                mBottomRightControlRect.left + mShapeLeftBottomControlImage.getWidth() / 2,
                mBottomRightControlRect.bottom,
                mBottomRightControlRect.left + mShapeLeftBottomControlImage.getWidth() / 2 + mShapeLeftBottomControlImage.getWidth(),
                mBottomRightControlRect.bottom + mShapeLeftBottomControlImage.getHeight());
        // Rotates each button rect about its corner's center by the display angle. mapRect keeps
        // the bounding box, so the bitmap is repositioned, not rotated.
        mCommonMatrix.reset();
        mCommonMatrix.postRotate(dragImageEntity.mDragImageShowDegree, mLeftBottomControlRect.centerX(), mLeftBottomControlRect.centerY());
        mCommonMatrix.mapRect(mShapeLeftBottomControlRect);

        mCommonMatrix.reset();
        mCommonMatrix.postRotate(dragImageEntity.mDragImageShowDegree, mBottomRightControlRect.centerX(), mBottomRightControlRect.centerY());
        mCommonMatrix.mapRect(mShapeRightBottomControlRect);
        mCommonMatrix.reset();
        // The reset button appears only after the shape has been changed, while the confirm button
        // always appears.
        if (dragImageEntity.mHaveShapeChanged) {
            canvas.drawBitmap(mShapeLeftBottomControlImage, mShapeLeftBottomControlRect.left, mShapeLeftBottomControlRect.top, mDragImagePaint);
        }
        canvas.drawBitmap(mShapeRightBottomControlImage, mShapeRightBottomControlRect.left, mShapeRightBottomControlRect.top, mDragImagePaint);

    }

    private void drawShapeCorner(Canvas canvas, DragImageEntity dragImageEntity, Bitmap color, Rect rect, int indexX, int indexY, RECT_POINT topLeft) {
        // Only the bitmap's size is used, to center the rect on the border point. Integer halving
        // makes odd sizes one pixel narrower.
        rect.set((int) (dragImageEntity.mBorderDstPoint[indexX] - color.getWidth() / 2),
                (int) (dragImageEntity.mBorderDstPoint[indexY] - color.getHeight() / 2),
                (int) (dragImageEntity.mBorderDstPoint[indexX] + color.getWidth() / 2),
                (int) (dragImageEntity.mBorderDstPoint[indexY] + color.getHeight() / 2));
        float radius = 10;
        // The corner being dragged is drawn larger: radius 30 instead of 10.
        if (mCurrentShapePotition == topLeft) {
            radius = 30;
        }
        canvas.drawCircle(rect.centerX(), rect.centerY(), radius, mCornerPointPaint);
    }

    private void drawTopRightControlImage(DragImageEntity dragImageEntity, Canvas canvas) {
        if (mNeedTopRightControlImage && mTopRightControlImage != null) {
            if (mTopRightControlRect == null) {
                mTopRightControlRect = new Rect();
            }
            // Centered on the top-right border point (6/7).
            mTopRightControlRect.set((int) (dragImageEntity.mBorderDstPoint[6] - mTopRightControlImage.getWidth() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[7] - mTopRightControlImage.getHeight() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[6] + mTopRightControlImage.getWidth() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[7] + mTopRightControlImage.getHeight() / 2));
            mDragImagePaint.setAlpha(255);
            canvas.drawBitmap(mTopRightControlImage, mTopRightControlRect.left, mTopRightControlRect.top, mDragImagePaint);
        }
    }

    private void drawZoomRotateControlImage(DragImageEntity dragImageEntity, Canvas canvas) {
        if (mNeedBottomRightControlImage && mBottomRightControlImage != null) {
            if (mBottomRightControlRect == null) {
                mBottomRightControlRect = new Rect();
            }
            // Centered on the bottom-right border point (0/1).
            mBottomRightControlRect.set(
                    (int) (dragImageEntity.mBorderDstPoint[0] - mBottomRightControlImage.getWidth() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[1] - mBottomRightControlImage.getHeight() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[0] + mBottomRightControlImage.getWidth() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[1] + mBottomRightControlImage.getHeight() / 2));
            mDragImagePaint.setAlpha(255);
            canvas.drawBitmap(mBottomRightControlImage, mBottomRightControlRect.left, mBottomRightControlRect.top, mDragImagePaint);
        }
    }

    /**
     * 复制bitmap，需要时水平翻转（翻转时回收原图）
     */
    private Bitmap getBitmapByDraw(Bitmap bitmap, boolean isFlip) {
        // The copy keeps the source size and config. When flipped, the source is recycled, so
        // callers must not use it afterwards.
        Bitmap bitmap2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas2 = new Canvas(bitmap2);
        // Clears no flags and adds anti-aliasing and bitmap filtering for the copy.
        canvas2.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Bitmap bitmap3;
        if (isFlip) {
            // horizontalFlipMatrix must be assigned before any call with isFlip true.
            horizontalFlipMatrix.reset();
            horizontalFlipMatrix.setScale(-1, 1);
            // Mirrors x to width - x. With width 100, x=0 lands at 100 and x=100 at 0, which keeps
            // the image inside the bitmap.
            horizontalFlipMatrix.postTranslate(bitmap.getWidth(), 0);
            canvas2.drawBitmap(bitmap, horizontalFlipMatrix, null);
            bitmap.recycle();
            bitmap3 = bitmap2;
        } else {
            canvas2.drawBitmap(bitmap, 0, 0, null);
            bitmap3 = bitmap2;
        }
        return bitmap3;
    }

    public interface DragImageListener {
        void onDragStart();

        void onDragMove(float[] pos);

        void onDragEnd();

        void onDelete(int position);

        void onEditBorderTouched(int position);

        void onCopy();

        void onDragBegan(float[] pos);

        void onDragMoved(float[] dragImageRelativeMatrix);

        void onScaleEnd();

        void onTouchBegan();
    }

    /**
     * 根据当前显示画布中的位置逆推原图缩略图的矩阵
     */
    public static Matrix getScreenToDragImageCoordinate(DragImageEntity dragImage) {
        // Builds bitmap-to-screen, then inverts it. If the scale is 0 the matrix cannot be
        // inverted, and Matrix.invert leaves the result as identity.
        Matrix mCanvas2Screen = new Matrix();
        float posOnScreen[] = new float[2];
        // Centers the bitmap on the center point. For example, a 100x50 bitmap centered at (300,
        // 200) is translated by (250, 175).
        mCanvas2Screen.postTranslate(
                dragImage.mDragImageCenterPoint.x - dragImage.mDragImage.getWidth() / 2.f,
                dragImage.mDragImageCenterPoint.y - dragImage.mDragImage.getHeight() / 2.f);
        float[] borderTopSrc = new float[2];
        borderTopSrc[0] = dragImage.mDragImageSrcPoint[8];
        borderTopSrc[1] = dragImage.mDragImageSrcPoint[9];
        mCanvas2Screen.mapPoints(posOnScreen, borderTopSrc);
        // Scales about the screen position of source point 8/9, so that point stays fixed while
        // the scale is applied.
        mCanvas2Screen.postScale(
                dragImage.mDragImageScale, dragImage.mDragImageScale,
                posOnScreen[0], posOnScreen[1]);
        Matrix screenToCanvas = new Matrix();
        mCanvas2Screen.invert(screenToCanvas);
        return screenToCanvas;
    }

    private boolean handleEraserTouch(MotionEvent event) {
        // Negative means nothing is selected, so the event is left unconsumed and passes on to
        // other handlers.
        if (mCurrentTypeLastPosition < 0) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        // Both this list and mStickerCompose are indexed by mCurrentTypeLastPosition, so the two
        // must stay aligned by position.
        DragImageEntity dragImageEntity = dragImageEntities.size() > 0 ? dragImageEntities.get(mCurrentTypeLastPosition) : null;
        if (dragImageEntity == null) {
            return true;
        }
        srcPoint[0] = x;
        srcPoint[1] = y;
        // 涂抹时将触摸点映射到遮罩坐标
        if (!mIsMoving || isDrawPath) {
            mDragImageMaskMatrix.mapPoints(relativePoint, srcPoint);
            x = relativePoint[0];
            y = relativePoint[1];
        }

        // Masking drops the pointer index bits, so a second finger arrives as ACTION_POINTER_DOWN
        // instead of an unmatched code.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mPath.reset();
                mLastX = x;
                mLastY = y;
                mIsScrawl = false;
                mPath.moveTo(x, y);
                isDrawPath = true;
                if(mEraserDrawListener != null){
                    mEraserDrawListener.onEraseEnd2();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger turns the gesture from erasing into move/scale. Distance and
                // midpoint are saved as the baseline for later moves.
                isDrawPath = false;
                mLastDistForScale = TouchGeometry.spacing(event);
                TouchGeometry.midPoint(mDownMidPoint, event);
                break;

            case MotionEvent.ACTION_MOVE:
                // The alpha change applies only while erasing and while the raw touch is inside
                // the source image.
                mIsNeedChangeAlpha = isDrawPath && isInSrcImageRect(event.getX(), event.getY());
                // The previous point is the control point, so consecutive moves give a smoothed
                // curve instead of straight segments.
                mPath.quadTo(mLastX, mLastY, x, y);
                mLastX = x;
                mLastY = y;
                if (!isDrawPath) {
                    handleUserAction(event, false);
                    invalidate();
                } else {
                    mIsScrawl = true;
                    isDrawPathBefore = true;
                    drawPath(dragImageEntity);
                }
                mIsMoving = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsMoving = false;
                mIsNeedChangeAlpha = false;
                if (mIsScrawl && mListener != null) {
                    mListener.onCopy();
                }
                if (!isDrawPath) {
                    handleUserAction(event, true);
                    if(mEraserDrawListener != null){
                        mEraserDrawListener.onEraseEnd();
                    }
                } else {
                    // The history index moves forward only if this gesture actually drew a stroke.
                    // A tap or a pinch adds no step.
                    if (isDrawPathBefore) {
                        getEraseHistoryItem(getCurrentDragImage()).mCurrentHistoryIndex++;
                    }

                    if(mEraserDrawListener != null){
                        mEraserDrawListener.onEraseMove();
                    }
                }

                // Cleared so the next gesture starts without a pending history step.
                isDrawPathBefore = false;
                invalidate();
                break;
        }
        return true;
    }
}
