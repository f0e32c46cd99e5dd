package com.renvozo.library.uxkit.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import androidx.annotation.Nullable;
import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.TouchGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * ImageView that shows draggable image entities with per-entity erase masks, pinch zoom and corner
 * reshaping.
 */
@EssenceEvaluable(dimensions = "content")
public class BodyDragImageView extends ImageView {
    private static final String TAG = BodyDragImageView.class.getSimpleName();
    public float mStickerEraserSize;
    private Paint mClearPaint;
    private Matrix tempBitmapMatrix;
    private Paint mRecoverPaint;
    @Nullable
    public RectF srcImageRect;
    private Matrix horizontalFlipMatrix;
    public HashMap<DragImageEntity, Bitmap> mDragImageMaskMaps = new HashMap<>();
    private Path mPath;
    public long mAnimationDuration = 300L;
    private Paint mBorderPaintForEraser;
    private Paint mEraserPaint;  //橡皮擦贴纸画笔
    private ValueAnimator mAnimator;//橡皮擦贴纸平抬后边框颜色渐变动画
    private ValueAnimator mMoveAnimator;//用户主动平抬后，回到原始位置动画
    private Matrix userScaleMatrix;
    /**
     * 1 means no user zoom; handleUserAction keeps it within 0.5..50.
     */
    private float userScale = 1;
    private float transX = 0;
    private float transY = 0;
    private float mTotalX = 0;
    private float mTotalY = 0;
    private Rect mBottomRightControlRect;
    private Context mContext;
    private Matrix mDragImageMaskMatrix;
    private float mLastDistForScale;
    private Rect mLeftBottomControlRect;
    private Bitmap mMaskBitmap;
    private Paint mPaint;
    private boolean isEraserStartMode = false;
    private PointF mDownMidPoint = new PointF();
    private PointF dragPoint = new PointF();
    public int mCurrentTypeLastPosition = -1;
    private float mBorderStrokeWidth = 4.0f;
    protected RECT_POINT mCurrentShapePotition = RECT_POINT.NONE;
    @FieldDimensions(dimensions = "content")
    public ArrayList<DragImageEntity> dragImageEntities = new ArrayList<>();
    private boolean isLimitBoundary = false;
    RectFMoveType mRectFMoveType = RectFMoveType.NORMAL;
    private boolean isInUndoOperate = false;

    private static class PathStroke {
        public final List<EraseStroke> paths = new ArrayList<>();

        public void addStroke(Path path, Paint paint) {
            paths.add(new EraseStroke(path, paint));
        }

        public static class EraseStroke {
            public final Path path;
            public final Paint paint;

            public EraseStroke(Path path, Paint paint) {
                // Copies, so later edits to the live path and paint do not change recorded
                // strokes.
                this.path = new Path(path);
                this.paint = new Paint(paint);
            }
        }
    }

    /**
     * Per-entity erase history; position is the index of the group that new strokes go to.
     */
    class EraseHistoryItem {
        LinkedList<PathStroke> strokes = new LinkedList<>();
        private int position = 0;
    }

    enum RECT_POINT {
        NONE,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_RIGHT,
        BOTTOM_LEFT
    }

    public enum RectFMoveType {
        NORMAL,
        SHAPE_CHANGE
    }

    // Two-finger move scales and drags; on release the image is animated back inside the view bounds
    private void handleUserAction(MotionEvent event, boolean isUp) {
        // A new touch stops the snap-back so the two motions do not add up.
        if (mMoveAnimator.isRunning()) {
            mMoveAnimator.cancel();
        }
        if (event.getPointerCount() >= 2 && !isUp) {
            float dist = TouchGeometry.distance(event);
            // Ratio of the current finger spread to the previous one. A zero mLastDistForScale
            // gives an infinite ratio, which the clamp below turns into the maximum scale.
            float scale = dist / mLastDistForScale;
            // Total user scale stays within 0.5..50. The step is trimmed to land exactly on the
            // limit: userScale 40 with a ratio of 1.5 becomes a step of 1.25.
            if (userScale * scale > 50.0f) {
                scale = 50.0f / userScale;
                userScale = 50.0f;
            } else if (userScale * scale < 0.5f) {
                scale = 0.5f / userScale;
                userScale = 0.5f;
            } else {
                userScale = userScale * scale;
            }
            mLastDistForScale = dist;
            TouchGeometry.midPoint(dragPoint, event);
            transX = dragPoint.x - mDownMidPoint.x;
            transY = dragPoint.y - mDownMidPoint.y;
            setLocationForUserMove(scale, mDownMidPoint.x, mDownMidPoint.y);
            mDownMidPoint.set(dragPoint);
        } else if (srcImageRect != null && isUp) {
            transX = 0;
            transY = 0;
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            if (userScale > 1) {
                float width = srcImageRect.width();
                float height = srcImageRect.height();
                float left = srcImageRect.left;
                float top = srcImageRect.top;
                if (left > 0 && top < 0) {
                    // A taller image keeps its top above the view, but any gap under its bottom is
                    // closed.
                    float dy = height < viewHeight ? -(top + (height - viewHeight) / 2.0f) : Math.max(viewHeight - (top + height), 0);
                    // A narrower image is centred: viewWidth 1000, width 800 and left 300 give dx
                    // = -200, so left ends at 100. A wider one has its left edge pulled to 0.
                    float dx = width < viewWidth ? -(left + (width - viewWidth) / 2.0f) : -left;
                    transX += dx;
                    transY += dy;
                } else if (left > 0 && top >= 0) {
                    float dy = height < viewHeight ? -(top + (height - viewHeight) / 2.0f) : -top;
                    float dx = width < viewWidth ? -(left + (width - viewWidth) / 2.0f) : -left;
                    transX += dx;
                    transY += dy;
                } else if (left <= 0 && top < 0) {
                    // Closes only a gap on the right; an image that already covers the right edge
                    // is not moved.
                    float maxX = Math.max(viewWidth - (left + width), 0);
                    float maxY = Math.max(viewHeight - (top + height), 0);
                    float dy = height < viewHeight ? -(top + (height - viewHeight) / 2.0f) : maxY;
                    float dx = width < viewWidth ? -(left + (width - viewWidth) / 2.0f) : maxX;
                    transX += dx;
                    transY += dy;
                } else if (left <= 0 && top >= 0) {
                    float maxX = Math.max(viewWidth - (left + width), 0);
                    float dy = height < viewHeight ? -(top + (height - viewHeight) / 2.0f) : -top;
                    float dx = width < viewWidth ? -(left + (width - viewWidth) / 2.0f) : maxX;
                    transX += dx;
                    transY += dy;
                }
            } else {
                // At scale 1 or below the image is simply centred; integer division drops half a
                // pixel on odd sizes.
                transX = viewWidth / 2 - srcImageRect.centerX();
                transY = viewHeight / 2 - srcImageRect.centerY();
            }
            // The full offset is handed to mMoveAnimator, which applies it frame by frame.
            mTotalX = transX;
            mTotalY = transY;
            transX = 0;
            transY = 0;
            mMoveAnimator.start();
        }
    }

    /**
     * The same corner checks as interceptShapeChange, without moving anything.
     */
    private boolean ifInPointChange() {
        if (RectFMoveType.SHAPE_CHANGE != mRectFMoveType) {
            return false;
        }
        if (mCurrentShapePotition == RECT_POINT.TOP_LEFT) {
            PugLog.recordLevel1(TAG, "Go top left rect change.");
            return true;
        } else if (mCurrentShapePotition == RECT_POINT.TOP_RIGHT) {
            PugLog.recordLevel1(TAG, "Go top right rect change.");
            return true;
        } else if (mCurrentShapePotition == RECT_POINT.BOTTOM_LEFT) {
            PugLog.recordLevel1(TAG, "Go bottom left rect change.");
            return true;
        } else if (mCurrentShapePotition == RECT_POINT.BOTTOM_RIGHT) {
            PugLog.recordLevel1(TAG, "Go bottom right rect change.");
            return true;
        }
        return false;
    }

    @SuppressLint("NewApi")
    private void init(Context context) {
        mContext = context;
        // BlurMaskFilter, used by the eraser paints, is not drawn by hardware-accelerated
        // canvases.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (getScaleType() != ScaleType.FIT_CENTER) {
            super.setScaleType(ScaleType.FIT_CENTER);
        }

        initPaint();
    }

    private void initAnimator() {
        // Border alpha fades from 255 to 0 over one second; at the end the eraser-start border
        // state is cleared.
        mAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.setDuration(1000);
        mAnimator.addUpdateListener(animation -> {
            float alpha = (float) animation.getAnimatedValue();
            mBorderPaintForEraser.setAlpha((int) (alpha * 255));
            postInvalidate();
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isEraserStartMode = false;
                postInvalidate();
            }
        });

        mMoveAnimator = ValueAnimator.ofFloat(0, 1f);
        mMoveAnimator.setInterpolator(new LinearInterpolator());
        // The duration is read only here; changing mAnimationDuration later has no effect on this
        // animator.
        mMoveAnimator.setDuration(mAnimationDuration);
        mMoveAnimator.addUpdateListener(animation -> {
            // Applies only the step since the last frame. With mTotalX = 100, fractions 0.3 then
            // 0.5 move 30 and then 20, summing to 100 at the end. This is why transX and transY
            // must be zero when the animator starts.
            setLocationForUserUp(mTotalX * animation.getAnimatedFraction() - transX, mTotalY * animation.getAnimatedFraction() - transY);
            transX = mTotalX * animation.getAnimatedFraction();
            transY = mTotalY * animation.getAnimatedFraction();
            invalidate();
        });
        mMoveAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                initMatrixAndSize();
            }
        });
        mBorderPaintForEraser = new Paint();
        mBorderPaintForEraser.setAntiAlias(true);
        mBorderPaintForEraser.setStyle(Paint.Style.STROKE);
        mBorderPaintForEraser.setStrokeWidth(mBorderStrokeWidth);
        mBorderPaintForEraser.setColor(Color.parseColor("#ff0000"));
    }

    private void initMaskBitmap() {
        // Null when no mask has been stored for the current entity.
        mMaskBitmap = mDragImageMaskMaps.get(getCurrentDragImage());
    }

    private void initMatrixAndSize() {
        DragImageEntity entity = null;
        if (dragImageEntities.size() > 0) {
            // mCurrentTypeLastPosition must be a valid index whenever the list is non-empty; its
            // initial -1 would throw.
            entity = dragImageEntities.get(mCurrentTypeLastPosition);
        }
        if (entity != null) {
            mDragImageMaskMatrix.set(entity.mDragImageMatrix);
            // The entity matrix plus its rotation, inverted, maps view coordinates back into
            // bitmap coordinates for the mask.
            mDragImageMaskMatrix.postRotate(entity.mDragImageShowDegree, entity.mDragImageDstPoint[8], entity.mDragImageDstPoint[9]);
            mDragImageMaskMatrix.invert(mDragImageMaskMatrix);
        }
        setStickerEraserSize(mStickerEraserSize);
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mPaint.setFilterBitmap(true);
        //设置画笔与图层的混合模式
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        mPath = new Path();
        mDragImageMaskMatrix = new Matrix();

        mEraserPaint = new Paint();
        mEraserPaint.setAntiAlias(true);
        mEraserPaint.setDither(true);
        mEraserPaint.setFilterBitmap(true);
        mEraserPaint.setStyle(Paint.Style.STROKE);
        mEraserPaint.setStrokeJoin(Paint.Join.ROUND);
        mEraserPaint.setStrokeCap(Paint.Cap.ROUND);

        mEraserPaint.setMaskFilter(new BlurMaskFilter(3.0f, BlurMaskFilter.Blur.NORMAL));
        mEraserPaint.setStrokeWidth(30);

        mRecoverPaint = new Paint();
        mRecoverPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mRecoverPaint.setAntiAlias(true);
        mRecoverPaint.setDither(true);
        mRecoverPaint.setFilterBitmap(true);
        mRecoverPaint.setStyle(Paint.Style.STROKE);
        mRecoverPaint.setStrokeJoin(Paint.Join.ROUND);
        mRecoverPaint.setStrokeCap(Paint.Cap.ROUND);

        mRecoverPaint.setMaskFilter(new BlurMaskFilter(3.0f, BlurMaskFilter.Blur.NORMAL));
        mRecoverPaint.setStrokeWidth(30);

        horizontalFlipMatrix = new Matrix();
        tempBitmapMatrix = new Matrix();
        userScaleMatrix = new Matrix();

        mClearPaint = new Paint();
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    private void insertToHistory(DragImageEntity d, Path path, Paint paint) {
        EraseHistoryItem item = getEraseHistoryItem(d);
        // After an undo, the next stroke discards the redo tail. Only groups before position are
        // kept, so the new stroke starts a fresh group at that index.
        if (isInUndoOperate) {
            isInUndoOperate = false;
            if (item.position > 0) {
                LinkedList<PathStroke> tmp = new LinkedList<>();
                int count = Math.min(item.position, item.strokes.size());
                for (int i = 0; i < count; ++i) {
                    tmp.add(item.strokes.get(i));
                }
                item.strokes.clear();
                item.strokes.addAll(tmp);
            } else {
                item.strokes.clear();
            }
        }
        PathStroke stroke;
        // Strokes recorded at the same position join one group and are undone together.
        if (item.strokes.size() > item.position) {
            stroke = item.strokes.get(item.position);
        } else {
            stroke = new PathStroke();
            item.strokes.addLast(stroke);
        }

        stroke.addStroke(path, paint);
    }

    private boolean interceptShapeChange(float distX, float distY) {
        if (RectFMoveType.SHAPE_CHANGE != mRectFMoveType) {
            return false;
        }
        if (mCurrentShapePotition == RECT_POINT.TOP_LEFT) {
            PugLog.recordLevel1(TAG, "Go top left rect change.");
            rectFChange(distX, distY, RECT_POINT.TOP_LEFT);
            return true;
        } else if (mCurrentShapePotition == RECT_POINT.TOP_RIGHT) {
            PugLog.recordLevel1(TAG, "Go top right rect change.");
            rectFChange(distX, distY, RECT_POINT.TOP_RIGHT);
            return true;
        } else if (mCurrentShapePotition == RECT_POINT.BOTTOM_LEFT) {
            PugLog.recordLevel1(TAG, "Go bottom left rect change.");
            rectFChange(distX, distY, RECT_POINT.BOTTOM_LEFT);
            return true;
        } else if (mCurrentShapePotition == RECT_POINT.BOTTOM_RIGHT) {
            PugLog.recordLevel1(TAG, "Go bottom right rect change.");
            rectFChange(distX, distY, RECT_POINT.BOTTOM_RIGHT);
            return true;
        }
        return false;
    }


    private boolean isInCopyRect(float distX, float distY) {
        return (mLeftBottomControlRect != null && !mLeftBottomControlRect.isEmpty() && mLeftBottomControlRect.contains((int) distX, (int) distY));
    }

    private boolean isInRotateZoomRect(float distX, float distY) {
        return (mBottomRightControlRect != null && !mBottomRightControlRect.isEmpty() && mBottomRightControlRect.contains((int) distX, (int) distY));
    }

    private boolean isInSrcImageRect(float distX, float distY) {
        // Coordinates are truncated toward zero before the test, so 10.9 counts as 10.
        return (srcImageRect != null && !srcImageRect.isEmpty() && srcImageRect.contains((int) distX, (int) distY));
    }

    private boolean isRectChangeValid(DragImageEntity entity, float chagedX, float changedY, RECT_POINT currentPoint) {
        float x1 = 0, y1 = 0, x2 = 0, y2 = 0;
        switch (currentPoint) {
            case TOP_LEFT:
                x1 = entity.mDragImageDstPoint[6];
                y1 = entity.mDragImageDstPoint[7];
                x2 = entity.mDragImageDstPoint[2];
                y2 = entity.mDragImageDstPoint[3];
                break;
            case TOP_RIGHT:
                x1 = entity.mDragImageDstPoint[0];
                y1 = entity.mDragImageDstPoint[1];
                x2 = entity.mDragImageDstPoint[4];
                y2 = entity.mDragImageDstPoint[5];
                break;
            case BOTTOM_LEFT:
                x1 = entity.mDragImageDstPoint[4];
                y1 = entity.mDragImageDstPoint[5];
                x2 = entity.mDragImageDstPoint[0];
                y2 = entity.mDragImageDstPoint[1];
                break;
            case BOTTOM_RIGHT:
                x1 = entity.mDragImageDstPoint[2];
                y1 = entity.mDragImageDstPoint[3];
                x2 = entity.mDragImageDstPoint[6];
                y2 = entity.mDragImageDstPoint[7];
                break;
            case NONE:
                break;
        }
        // Zero on the line through the dragged corner's two neighbouring corners; its sign tells
        // which side of that line the point lies. Keeping the sign fixed stops the corner crossing
        // its neighbours' diagonal, so the shape cannot fold over. With NONE every coordinate is
        // zero, 0/0 gives NaN, and both comparisons below fail.
        float k1 = (chagedX - x1) / (x2 - x1) - (changedY - y1) / (y2 - y1);
        if (currentPoint == RECT_POINT.BOTTOM_LEFT || currentPoint == RECT_POINT.TOP_RIGHT) {
            return k1 > 0;
        } else {
            return k1 < 0;
        }
    }

    private void rectFChange(float distX, float distY, RECT_POINT currentPoint) {
        // Always edits the last entity in the list.
        DragImageEntity changedDragImage = dragImageEntities.get(dragImageEntities.size() - 1);
        Matrix matrix = changedDragImage.mDragImageMatrix;
        // Set before the validity check, so it stays true even when the move is rejected.
        isLimitBoundary = true;

        // Undoes the display rotation about the centre point, so the corner is stored in unrotated
        // coordinates, the same space as mDragImageDstPoint.
        Matrix reverseMatrix = new Matrix();
        reverseMatrix.postRotate(changedDragImage.mDragImageShowDegree, changedDragImage.mDragImageDstPoint[8], changedDragImage.mDragImageDstPoint[9]);
        Matrix invertMatrix = new Matrix();
        reverseMatrix.invert(invertMatrix);
        float[] dst = new float[2];
        float[] chagerdPoint = new float[2];
        chagerdPoint[0] = distX;
        chagerdPoint[1] = distY;
        invertMatrix.mapPoints(dst, chagerdPoint);
        float changedX = dst[0];
        float changedY = dst[1];
        if (!isRectChangeValid(changedDragImage, changedX, changedY, currentPoint)) {
            PugLog.recordLevel3("DragImageView", "User rect position invalid!");
            return;
        }
        switch (currentPoint) {
            case TOP_LEFT:
                changedDragImage.mDragImageDstPoint[0] = changedX;
                changedDragImage.mDragImageDstPoint[1] = changedY;
                break;
            case TOP_RIGHT:
                changedDragImage.mDragImageDstPoint[2] = changedX;
                changedDragImage.mDragImageDstPoint[3] = changedY;
                break;
            case BOTTOM_LEFT:
                changedDragImage.mDragImageDstPoint[6] = changedX;
                changedDragImage.mDragImageDstPoint[7] = changedY;
                break;
            case BOTTOM_RIGHT:
                changedDragImage.mDragImageDstPoint[4] = changedX;
                changedDragImage.mDragImageDstPoint[5] = changedY;
                break;
            case NONE:
            default:
                break;
        }

        if (null == changedDragImage.LastPoint) {
            changedDragImage.LastPoint = new float[10];
        }

        // LastPoint keeps a full 10-value copy, centre included.
        System.arraycopy(changedDragImage.mDragImageDstPoint, 0, changedDragImage.LastPoint, 0, 10);

        // Rebuilds the perspective matrix from the four corners; the centre pair at 8..9 is not
        // part of the mapping.
        matrix.setPolyToPoly(changedDragImage.mDragImageSrcPoint, 0, changedDragImage.mDragImageDstPoint, 0, 4);

        Matrix rotateDegreeMatrix = new Matrix(matrix);
        rotateDegreeMatrix.postRotate(changedDragImage.mDragImageShowDegree, changedDragImage.mDragImageDstPoint[8], changedDragImage.mDragImageDstPoint[9]);
        rotateDegreeMatrix.mapPoints(changedDragImage.mBorderDstPoint, changedDragImage.mDragImageSrcPoint);

        // Swaps corners 0-1 with 4-5 and 2-3 with 6-7, so the border list starts from the corner
        // opposite the image's first corner.
        for (int i = 0; i < 4; i = i + 2) {
            float tempX = changedDragImage.mBorderDstPoint[i];
            float tempY = changedDragImage.mBorderDstPoint[i + 1];
            changedDragImage.mBorderDstPoint[i] = changedDragImage.mBorderDstPoint[i + 4];
            changedDragImage.mBorderDstPoint[i + 1] = changedDragImage.mBorderDstPoint[i + 5];
            changedDragImage.mBorderDstPoint[i + 4] = tempX;
            changedDragImage.mBorderDstPoint[i + 5] = tempY;
        }
        postInvalidate();
    }

    private void resetBitmapPoints(DragImageEntity entity, Bitmap targetEntity) {
        // Corner order is top-left, top-right, bottom-right, bottom-left, then the centre; a
        // 200x100 bitmap gives the centre (100, 50). Indices into mDragImageDstPoint follow the
        // same order.
        entity.mDragImageSrcPoint = new float[]{
                0, 0,
                targetEntity.getWidth(), 0,
                targetEntity.getWidth(), targetEntity.getHeight(),
                0, targetEntity.getHeight(),
                (float) targetEntity.getWidth() / 2.0f, (float) targetEntity.getHeight() / 2.0f
        };
    }
}
