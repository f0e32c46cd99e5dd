package com.renvozo.library.uxkit.widget;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;
import com.renvozo.util.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * 可拖动、缩放、旋转、复制的DragImageView
 */
@EssenceEvaluable(dimensions = "content")
public class BodyDragImageView extends ImageView {

    /**
     * history operation record for eraser
     */
    private static class PathStroke {
        /**
         * One history entry can hold several strokes. undo removes them together.
         */
        public final List<EraseStroke> paths = new ArrayList<>();

        public void addStroke(Path path, Paint paint) {
            paths.add(new EraseStroke(path, paint));
        }

        public static class EraseStroke {
            public final Path path;
            public final Paint paint;

            public EraseStroke(Path path, Paint paint) {
                // Copying the path and paint keeps this record fixed when the live eraser path or
                // paint changes later, for example a new stroke width or alpha.
                this.path = new Path(path);
                this.paint = new Paint(paint);
            }
        }
    }

    // 每个贴纸的擦除历史：笔画列表与当前撤销位置
    class HistoryItem {
        LinkedList<PathStroke> strokes = new LinkedList<>();
        private int position = 0;
    }

    public Bitmap mSkinMaskBitmap;

    private Matrix mDragImageMaskMatrix;

    private Paint mEraserPaint;

    private Paint mRecoverPaint;

    private Bitmap mMaskBitmap;

    private Bitmap mOriginMaskBitmap;

    public HashMap<DragImageEntity, Bitmap> mDragImageMaskMaps = new HashMap<>();

    private int mStickerEraserMode = 0;

    private boolean isEraserStartMode = false;

    private ValueAnimator mAnimator;

    private ValueAnimator mMoveAnimator;

    private float mStickerMaskSize;

    private boolean mIsStickerEraserPage = false;

    private float userScale = 1.0f;

    private RectF tempSrcImageRect = new RectF();

    @Nullable
    public RectF srcImageRect;

    private Matrix tempBitmapMatrix;

    private Bitmap mTopLeftControlImage;
    private Bitmap mTopRightControlImage;
    private Bitmap mLeftBottomControlImage;

    public Matrix bitmapMatrix;

    private Matrix userScaleMatrix;

    private List<Matrix> tempStickerMatrix = new ArrayList<>();

    private List<PointF> tempStickerDstPoint = new ArrayList<>();

    public int mCurrentTypeLastPosition = -1;

    public TopLeftListener mTopLeftListener;
    public TopRightListener mTopRightListener;
    public BottomLeftListener mBottomLeftListener;
    public BottomRightListener mBottomRightListener;

    private boolean isNeedBorder = true;
    public boolean isSelectedMode = true;
    public boolean isAlwaysInSelectedMode = false;

    /**
     * "旋转"功能开关。true表示需要功能生效；false表示不需要。
     */
    private boolean mNeedBottomRightControlImage = true;

    /**
     * "水平翻转"功能开关。true表示需要功能生效；false表示不需要。
     */
    public boolean mNeedTopLeftControlImage;

    public boolean mNeedTopRightControlImage = true;
    private boolean mNeedLeftBottomControlImage;

    public float mStickerEraserSize;

    protected int mLeft;
    protected int mTop;
    protected int mRight;
    protected int mBottom;

    private int paddingSize = 50;


    private boolean mTouchInteractive = true;//外部是否可以和贴纸做交互操作

    private boolean mCanChangeMatrix = true;//外部是否可以改变贴纸的矩阵

    RectFMoveType mRectFMoveType = RectFMoveType.NORMAL;
    private boolean mShowFrameHint = true;
    private boolean mShowEditableFrameHint = true;
    private boolean isOnlyCenterGuideLine = false;
    public DragImageListener mListener = null;

    @FieldDimensions(dimensions = "content")
    public ArrayList<DragImageEntity> dragImageEntities = new ArrayList<>();
    public boolean lastSelectedMode;
    private DragEntitiesChangedListener mDragEntitiesChangedListener;
    private ScaleListener mScaleListener;

    private boolean isLimitBoundary = false;
    protected boolean mIsCopy = false;
    protected float mWidthScale = 0.5f;
    private boolean useRelativeCopyOffset = false;

    private boolean mBUseHardLayer = true;

    private boolean isInUndoOperate = false;

    @SuppressWarnings({"WeakerAccess", "unused"})
    public void setUseHardLayer(boolean useHardLayer) {
        mBUseHardLayer = useHardLayer;
    }

    /**
     * In SHAPE_CHANGE mode, the OK and reset areas take priority. A tap outside every sticker
     * leaves that mode and reports a negative index through onDelete.
     */
    public void singleTaps(MotionEvent event) {
        if (mRectFMoveType == RectFMoveType.SHAPE_CHANGE) {
            int index = isInDragViewRect(lastSelectedMode, event.getX(), event.getY());
            if (isInChangeOkRect(event.getX(), event.getY())) {
                shapeSave();
            } else if (isInChangeRestRect(event.getX(), event.getY())) {
                shapeReset();
            } else if (index < 0) {
                setRectFMoveType(RectFMoveType.NORMAL);
                if (null != mListener) {
                    mListener.onDelete(index);
                }
                if (!isAlwaysInSelectedMode) {
                    isSelectedMode = false;
                }
            }
        } else {
            // The previous selection is kept in lastSelectedMode so corner controls only react
            // when the frame was already showing.
            boolean wasSelectedMode = isSelectedMode;
            lastSelectedMode = wasSelectedMode;
            isSelectedMode = true;
            if (wasSelectedMode && mNeedTopLeftControlImage && isInTopLeftRect(event.getX(), event.getY())) {
                if (mTopLeftListener != null) {
                    mTopLeftListener.onTopLeftClick();
                    if (null != mListener) {
                        mListener.onScaleEnd();
                    }
                }
            } else if (lastSelectedMode && (mTopRightControlImage != null || mNeedTopRightControlImage) && isInTopRightRect(event.getX(), event.getY())) {
                // When a top-right image is set, onSelect fires only while stickers exist, and it
                // clears the selection unless isAlwaysInSelectedMode is set. Without an image, the
                // flag alone enables the corner.
                if (mTopRightControlImage != null) {
                    if (dragImageEntities != null && dragImageEntities.size() > 0) {
                        if (!isAlwaysInSelectedMode) {
                            isSelectedMode = false;
                        }
                        if (mTopRightListener != null) {
                            mTopRightListener.onSelect();
                        }
                    } else {
                        if (null != mListener) {
                            mListener.onScaleEnd();
                        }
                    }
                } else {
                    if (mTopRightListener != null) {
                        mTopRightListener.onSelect();
                        if (null != mListener) {
                            mListener.onScaleEnd();
                        }
                    }
                }
            } else if (lastSelectedMode && (mLeftBottomControlImage != null || mNeedLeftBottomControlImage) && isInCopyRect(event.getX(), event.getY())) {
                if (mLeftBottomControlImage != null && dragImageEntities != null && dragImageEntities.size() > 0) {
                    if (!isAlwaysInSelectedMode) {
                        isSelectedMode = false;
                    }
                    if (mBottomLeftListener != null) {
                        mBottomLeftListener.onBottomLeftClick();
                    }
                }
            } else {
                int index = isInDragViewRect(lastSelectedMode, event.getX(), event.getY());

                if (index < 0) {
                    if (null != mListener) {
                        mListener.onDelete(index);
                    }
                }

                if (index >= 0) {
                    // A tap on the last entry of dragImageEntities while it was selected reports
                    // the edit border. A tap on any other sticker goes to updateImage.
                    if (lastSelectedMode && index == dragImageEntities.size() - 1) {
                        if (null != mListener) {
                            mListener.onEditBorderTouched(isInEditBorderRect(event.getX(), event.getY()));
                        }
                    } else {
                        updateImage(event);
                    }
                } else {
                    if (!isAlwaysInSelectedMode) {
                        isSelectedMode = false;
                    }
                }

                // Listeners hear only actual selection changes.
                if (wasSelectedMode != isSelectedMode && mDragEntitiesChangedListener != null) {
                    mDragEntitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), isSelectedMode);
                }
            }
        }
    }

    public void stopAnimator() {
        // Only running animators are cancelled.
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
        if (mMoveAnimator != null && mMoveAnimator.isRunning()) {
            mMoveAnimator.cancel();
        }
    }

    public enum RectFMoveType {
        NORMAL, SHAPE_CHANGE
    }

    public interface TopLeftListener {
        void onTopLeftClick();
    }

    public interface TopRightListener {
        void onSelect();
    }

    public interface DragEntitiesChangedListener {
        void onEntitiesChanged(final int count, boolean tempSelected);
    }

    public interface ScaleListener {
        void onDragFinish();
    }

    public interface BottomLeftListener {
        void onBottomLeftClick();
    }

    public interface BottomRightListener {
    }

    public interface DragImageListener {
        void onScaleEnd();

        void onDragBegan(final float centerPoint[]);

        void onDragEnd();

        void onDragMoved(float[] mCenterPointFs);

        void onDragMove(float[] dstPoint);

        void onCopy();

        void onDelete(int index);

        void onDragStart();

        void onTouchBegan();

        void onEditBorderTouched(int index);
    }

    public void setLeftBottomImage(@Nullable Bitmap leftBottomImage) {
        if (leftBottomImage != null && !leftBottomImage.isRecycled()) {
            mLeftBottomControlImage = leftBottomImage;
            // Each control-image setter overwrites paddingSize, so the last image set wins.
            paddingSize = Math.max(leftBottomImage.getWidth(), leftBottomImage.getHeight());
        }
    }

    public void setOnBottomLeftImageTouchListener(@Nullable BottomLeftListener simpleListener) {
        mBottomLeftListener = simpleListener;
    }

    public void setOnBottomRightImageTouchListener(@Nullable BottomRightListener simpleListener) {
        mBottomRightListener = simpleListener;
    }

    public void setOnDragEntitiesChangedListener(DragEntitiesChangedListener listener) {
        mDragEntitiesChangedListener = listener;
    }

    public void setOnDragViewTouchListener(@Nullable DragImageListener simpleListener) {
        mListener = simpleListener;
    }

    public void setNonChangeMatrix() {
        mCanChangeMatrix = false;
    }

    /**
     * Hides every control and frame hint but forces selected mode on.
     */
    public void setNonInteractive() {
        mTouchInteractive = false;
        this.setNeedHorizontalFlipControlImage(false);
        this.setNeedZoomRotateControlImage(false);
        this.setNeedTopRightControlImage(false);
        this.setNeedLeftBottomControlImage(false);
        this.setShowFrameHint(false);
        this.setShowEditableFrameHint(false);
        this.setIsAlwaysInSelectedMode(true);
    }

    public void setTopLeftImage(@Nullable Bitmap topLeftImage) {
        if (topLeftImage != null && !topLeftImage.isRecycled()) {
            mTopLeftControlImage = topLeftImage;
            paddingSize = Math.max(topLeftImage.getWidth(), topLeftImage.getHeight());
        }
    }

    public void setTopRightImage(@Nullable Bitmap topRightImage) {
        if (topRightImage != null && !topRightImage.isRecycled()) {
            mTopRightControlImage = topRightImage;
            paddingSize = Math.max(topRightImage.getWidth(), topRightImage.getHeight());
        }
    }

    public void setOnTopLeftImageTouchListener(@Nullable TopLeftListener simpleListener) {
        mTopLeftListener = simpleListener;
    }

    public void setOnTopRightImageTouchListener(@Nullable TopRightListener simpleListener) {
        mTopRightListener = simpleListener;
    }

    public void setShowEditableFrameHint(boolean isShow) {
        mShowEditableFrameHint = isShow;
    }


    public void setShowFrameHint(boolean isShow) {
        mShowFrameHint = isShow;
    }


    public void setSkinMaskBitmap(Bitmap skinMaskBitmap) {
        mSkinMaskBitmap = skinMaskBitmap;
    }

    public void setStickerEraserMode(int stickerEraserMode) {
        mStickerEraserMode = stickerEraserMode;
    }

    public void setStickerEraserPage(boolean isStickerEraserPage) {
        mIsStickerEraserPage = isStickerEraserPage;

        // Entering the eraser page drops the edit frame, starts the transition animator and
        // snapshots the mask and the matrices. The snapshot is what recoverParamForUserScale can
        // later return to.
        if (mIsStickerEraserPage) {

            // 强制退出贴纸编辑框模式
            isSelectedMode = false;
            isEraserStartMode = true;

            // With no sticker masks, nothing is snapshotted and the animator does not start.
            if (mDragImageMaskMaps.size() <= 0) {
                return;
            }

            if (mAnimator == null) {
                initAnimator();
            }
            mAnimator.start();

            initMaskBitmap();

            // The previous snapshot is recycled before being replaced so its pixel memory is
            // released.
            if (mOriginMaskBitmap != null)
                mOriginMaskBitmap.recycle();

            mOriginMaskBitmap = Bitmap.createBitmap(mMaskBitmap);

            DragImageEntity dragImageEntity = null;
            if (dragImageEntities.size() > 0) {
                dragImageEntity = dragImageEntities.get(mCurrentTypeLastPosition);
            }

            if (dragImageEntity != null) {
                // The sticker's matrix plus its rotation about the centre (dst points 8 and 9) is
                // inverted in place. This maps screen touches into sticker mask space.
                mDragImageMaskMatrix.set(dragImageEntity.mDragImageMatrix);
                mDragImageMaskMatrix.postRotate(dragImageEntity.mDragImageShowDegree, dragImageEntity.mDragImageDstPoint[8], dragImageEntity.mDragImageDstPoint[9]);
                mDragImageMaskMatrix.invert(mDragImageMaskMatrix);
            }


            if (srcImageRect != null) {
                tempSrcImageRect.set(srcImageRect);
                tempBitmapMatrix.set(bitmapMatrix);
            }

            userScaleMatrix.reset();

            tempStickerMatrix.clear();
            tempStickerDstPoint.clear();

            // Keeps a copy of each sticker's matrix and centre, in list order, so positions can be
            // restored after user zoom.
            for (DragImageEntity imageEntity : dragImageEntities) {
                tempStickerMatrix.add(new Matrix(imageEntity.mDragImageMatrix));
                tempStickerDstPoint.add(new PointF(imageEntity.mDragImageDstPoint[8], imageEntity.mDragImageDstPoint[9]));
            }

        } else {
            recoverParamForUserScale();

            //退出擦除
            isEraserStartMode = true;

            if (mAnimator == null) {
                initAnimator();
            }
            mAnimator.start();

        }
        postInvalidate();
    }

    public void setStickerEraserSize(float stickerEraserSize) {

        mStickerEraserSize = stickerEraserSize;

        if (ListUtils.isValidIndex(dragImageEntities, mCurrentTypeLastPosition)) {
            DragImageEntity dragImageEntity = dragImageEntities.get(mCurrentTypeLastPosition);
            if (dragImageEntity != null) {
                // Converts the on-screen brush size into mask space by undoing the user zoom and
                // the sticker scale. For example, 60 / 2 / 1.5 = 20.
                float size = (stickerEraserSize / userScale) / dragImageEntity.mDragImageScale;
                mEraserPaint.setStrokeWidth(size);
                mRecoverPaint.setStrokeWidth(size);
            }
        }

        // The blur radius depends on the stroke width, so the mask filters are rebuilt after every
        // size change.
        setStickerMaskSize(mStickerMaskSize);
    }

    public void setStickerMaskSize(float stickerMaskSize) {

        mStickerMaskSize = stickerMaskSize;

        // BlurMaskFilter needs a radius above 0. The extra 0.01 keeps it valid when the mask size
        // or width is 0. For example, width 20 with mask size 0.5 gives 5.01.
        float radius = mEraserPaint.getStrokeWidth() * mStickerMaskSize / 2 + 0.01f;
        mEraserPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));

        mRecoverPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));

        // For a mask size from 0 to 1, alpha runs from 255 down to 45. A mask size of 0.5 gives
        // 150.
        int alpha = (int) (45 + (210 * (1 - mStickerMaskSize)));
        mEraserPaint.setAlpha(alpha);
        mRecoverPaint.setAlpha(alpha);
    }

    public void setIsAlwaysInSelectedMode(boolean isAlways) {
        isAlwaysInSelectedMode = isAlways;
        // Turning this off leaves isSelectedMode as it is.
        if (isAlwaysInSelectedMode) {
            isSelectedMode = true;
            invalidate();
        }
    }

    public void setIsCopy(boolean isCopy) {
        mIsCopy = isCopy;
    }

    public void setLimitBoundary(boolean isLimit) {
        isLimitBoundary = isLimit;
    }

    public void setMovingRegion(int top, int left, int bottom, int right) {
        mTop = top;
        mLeft = left;
        mBottom = bottom;
        mRight = right;
    }

    public void setNeedBorder(boolean needBorder) {
        isNeedBorder = needBorder;
    }

    public void setNeedHorizontalFlipControlImage(boolean need) {
        mNeedTopLeftControlImage = need;
    }

    public void setNeedLeftBottomControlImage(boolean need) {
        mNeedLeftBottomControlImage = need;
    }


    public void setNeedTopRightControlImage(boolean need) {
        mNeedTopRightControlImage = need;
    }

    public void setNeedZoomRotateControlImage(boolean need) {
        mNeedBottomRightControlImage = need;
    }

    public void setOnlyCenterGuideLine(boolean isOnlyCenterGuideLine) {
        this.isOnlyCenterGuideLine = isOnlyCenterGuideLine;
    }

    public void setRectFMoveType(RectFMoveType type) {
        mRectFMoveType = type;
    }

    public void setScaleListener(@Nullable ScaleListener simpleListener) {
        mScaleListener = simpleListener;
    }

    public void setSelectedMode(boolean selectedMode) {
        // Redraws only when the value actually changes.
        if (isSelectedMode != selectedMode) {
            isSelectedMode = selectedMode;
            invalidate();
        }
    }

    public void setUseRelativeCopyOffset(boolean useRelativeCopyOffset) {
        this.useRelativeCopyOffset = useRelativeCopyOffset;
    }

    public void setWidthScale(float mWidthScale) {
        this.mWidthScale = mWidthScale;
    }

    public void translateByDelta(@NonNull DragImageEntity entity, float dx, float dy) {
        PointF center = entity.mDragImageCenterPoint;
        if (center == null || srcImageRect == null) {
            return;
        }
        // Clamps the centre (dst points 8 and 9) inside srcImageRect, inset by the moving region
        // margins. For example, with left 100, mLeft 20, centre x 130 and dx -40, dx becomes -10.
        if ((entity.mDragImageDstPoint[8] + dx) < srcImageRect.left + mLeft) {
            dx = srcImageRect.left - entity.mDragImageDstPoint[8] + mLeft;
        } else if ((entity.mDragImageDstPoint[8] + dx) > srcImageRect.right - mRight) {
            dx = srcImageRect.right - entity.mDragImageDstPoint[8] - mRight;
        }
        if ((entity.mDragImageDstPoint[9] + dy) < srcImageRect.top + mTop) {
            dy = srcImageRect.top - entity.mDragImageDstPoint[9] + mTop;
        } else if ((entity.mDragImageDstPoint[9] + dy) > srcImageRect.bottom - mBottom) {
            dy = srcImageRect.bottom - entity.mDragImageDstPoint[9] - mBottom;
        }
        // Nothing moves when both deltas end up 0 after clamping.
        if (dx == 0 && dy == 0) {
            return;
        }
        center.x += dx;
        center.y += dy;
    }

    //key：DragImageEntity，value：操作痕迹相关都存在HistoryItem中
    public LinkedHashMap<DragImageEntity, HistoryItem> mHistoryItemMaps = new LinkedHashMap<>(15, 0.75f, true);

    /**
     * Rebuilds the sticker's mask from scratch. It clears the mask to transparent, then replays
     * the first i history entries. For example, position 3 gives i = 2, so entries 0 and 1 are
     * redrawn. It returns false, leaving position unchanged, when the sticker has no mask or i is
     * negative.
     */
    public boolean undoDragImageEntity(int i, DragImageEntity etity, HistoryItem item) {
        isInUndoOperate = true;
        Bitmap mMaskBitmap = mDragImageMaskMaps.get(etity);
        if (mMaskBitmap == null || i < 0) return false;
        Canvas backCanvas = new Canvas(mMaskBitmap);
        // CLEAR mode wipes every pixel, so strokes past i are dropped rather than drawn over.
        backCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        List<PathStroke> undoStrokes = new ArrayList<>();
        if (i > 0) {
            undoStrokes.addAll(item.strokes.subList(0, i));
        }
        for (PathStroke stroke : undoStrokes) {
            for (PathStroke.EraseStroke eraseStroke : stroke.paths) {
                drawPath(backCanvas, etity, eraseStroke.path, eraseStroke.paint, false);
            }
        }
        item.position = i;
        if (item.position < 0) {
            item.position = 0;
        }
        return true;
    }

    public void undo() {
        // Undo walks a snapshot of the history entries from the tail. Because mHistoryItemMaps
        // keeps access order, the tail is the sticker whose history was put or fetched most
        // recently. The loop stops at the first sticker that can actually step back.
        ListIterator<Map.Entry<DragImageEntity, BodyDragImageView.HistoryItem>> listIterator = new ArrayList<>(mHistoryItemMaps.entrySet()).listIterator(mHistoryItemMaps.size());//从链表尾部开始遍历
        while (listIterator.hasPrevious()) {//倒序遍历
            Map.Entry<DragImageEntity, BodyDragImageView.HistoryItem> entry = listIterator.previous();
            System.out.println(entry.getKey() + ":" + entry.getValue());//从后向前输出
            DragImageEntity etity = entry.getKey();
            HistoryItem item = entry.getValue();
            // position counts the strokes currently applied, so undo replays one fewer. At
            // position 0, i is -1 and undoDragImageEntity returns false, so the loop moves on to
            // the previous sticker.
            int i = item.position - 1;
            if (item.strokes.size() <= i) {
                continue;
            }
            if (undoDragImageEntity(i, etity, item)) {
                break;
            }
        }
        invalidate();
    }
}
