package com.renvozo.library.uxkit.widget;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import androidx.annotation.Nullable;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;
import com.renvozo.pug.core.PugLog;
import log.Logger2;
import display.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 可拖拽、缩放、旋转的抠图贴纸视图
 */
@EssenceEvaluable(dimensions = "content")
public class BodyDragImageView extends ImageView {

    public static final int MODE_ERASER = 0;
    public static final int MODE_PAINT = 1;
    /**
     * ARGB white with alpha 0x4F, about 31% opaque.
     */
    private static final int DEFAULT_BORDER_COLOR = 0x4FFFFFFF;
    /**
     * Resolved when the class loads, so the application and its resources must exist before this
     * class is first used.
     */
    private static final int DEFAULT_BORDER_HV_COLOR = BaseApplication.getApplication().getResources().getColor(R
            .color.colorPrimary);
    private static final String TAG = BodyDragImageView.class.getSimpleName();
    private static final int MAX_HISTORY_COUNT = 10;
    private static final float CONTROL_OFFSET_SCALE = 0.2f;
    /**
     * 最大最小缩放
     */
    private static final float SCALE_MAX = 2.0F;
    private static final float SCALE_MIN = 0.01F;
    private static final float USER_SCALE_MAX = 50f;
    private static final float USER_SCALE_MIN = 0.5f;
    /**
     * 正常的缩放
     */
    private static final float SCALE_NORMAL_WIDTH = 0.5F;
    private static final float SCALE_NORMAL_HEIGHT = 0.4F;
    protected Bitmap displayBitmap;
    /**
     * 缩放矩阵
     */
    public Matrix bitmapMatrix;

    private Context mContext;

    private Paint mRecoverPaint, mPaint, mClearPaint, mDragImagePaint, mBorderPaint, mBorderPaintForEraser;
    private Paint mEditBorderPaint;
    private Paint mCornerPointPaint;
    private Paint mShapeChangeCornerPointPaint;
    private Paint mEraserPaint;
    private Path mPath;
    private int mPicPaddingBottom;

    private Bitmap mTopRightControlImage;
    private Bitmap mTopLeftControlImage;
    private Bitmap mBottomRightControlImage;

    private Bitmap mShapeLeftBottomControlImage;
    private Bitmap mShapeRightBottomControlImage;

    /**
     * 左下角按钮(默认不需要)
     */
    private Rect mLeftBottomControlRect;
    private Bitmap mLeftBottomControlImage;
    private Bitmap mMaskBitmap, mOriginMaskBitmap;
    public Bitmap mSkinMaskBitmap;
    private Bitmap mWhiteBitmap;
    private Canvas mWhiteCanvas;
    private Canvas mResultCanvas;
    private Bitmap mResultBitmap;
    private float mStickerMaskSize;
    public float mStickerEraserSize;
    private boolean mIsNeedChangeAlpha, mNeedLeftBottomControlImage;
    private boolean mIsScrawl;
    private Rect mTopLeftControlRect, mTopRightControlRect, mBottomRightControlRect;
    private PathEffect mBorderPathEffect;
    private PaintFlagsDrawFilter drawFilter;
    private Matrix horizontalFlipMatrix;
    private boolean hasTriggeredLongPress;
    private boolean mIsStickerEraserPage = false;
    /**
     * Keyed by entity, so lookups depend on DragImageEntity's equals and hashCode.
     */
    public HashMap<DragImageEntity, Bitmap> mDragImageMaskMaps = new HashMap<>();
    /**
     * Kept in the same order as dragImageEntities; getComposeSticker is given an entity's list
     * position.
     */
    private List<StickerCompose> mStickerCompose = new ArrayList<>();

    public class StickerCompose {
        public Bitmap bitmap;
        public Canvas canvas;
        public boolean isCopy;
        public boolean enabled = false;

        public StickerCompose(Bitmap bitmap, Canvas canvas, boolean isCopy) {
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

    /**
     * 每个贴纸的操作历史
     */
    class HistoryStack {
        LinkedList<HistoryItem> items = new LinkedList<>();
        private int position = 0;
    }

    private Matrix mDragImageMaskMatrix;
    float[] relativePoint = new float[2];
    float[] srcPoint = new float[2];
    private int mStickerEraserMode = MODE_ERASER;

    private boolean isEraserStartMode = false;

    /**
     * 用于双指缩放旋转平移的矩阵
     */
    private Matrix userScaleMatrix;
    /**
     * 双指缩放比例
     */
    private float userScale = 1.0f;

    private float transX = 0, transY = 0;
    private float mTotalX = 0, mTotalY = 0;
    private ValueAnimator mAnimator, mMoveAnimator;
    /**
     * 动画时长，默认300ms
     */
    public long mAnimationDuration = 300;

    private RectF tempSrcImageRect = new RectF();
    private PointF mDownMidPoint = new PointF();
    private PointF dragPoint = new PointF();
    private Matrix tempBitmapMatrix;
    private List<Matrix> tempStickerMatrix = new ArrayList<>();
    private List<PointF> tempStickerDstPoint = new ArrayList<>();
    private boolean mIsMoving = false;
    private boolean isDrawPath;
    private boolean isDrawPathBefore = false;
    Matrix mCommonMatrix = new Matrix();

    public int mCurrentTypeLastPosition = -1;
    public boolean isFirstRun = true;
    private boolean mIsNeedShowCurrentType = true;

    /**
     * 边框
     */
    private Path mBorderBaselinePath = new Path();
    private Paint mGuideLineDashPaint = null;
    private Paint mGuideLinePaint = null;
    /**
     * 是否可以旋转
     */
    private boolean mCanRotate = true;

    /**
     * 扣出的图片是否需要边框
     */
    private boolean isNeedBorder = true;
    /**
     * 显示状态
     */
    private boolean mVisible = true;
    /**
     * 是否一直处于选中状态
     */
    public boolean isAlwaysInSelectedMode = false;
    /**
     * 选择状态，初始化需要选中
     */
    public boolean isSelectedMode = true;
    public boolean lastSelectedMode;
    /**
     * 边框颜色
     */
    private int mBorderColor = DEFAULT_BORDER_COLOR;
    private int mBorderHvColor = DEFAULT_BORDER_HV_COLOR;
    /**
     * 边框描边宽度,默认宽度是4
     */
    private float mBorderStrokeWidth = 4f;

    /**
     * 旋转的角度
     **/
    private float mLastDegree;
    private float mLastDist, mLastDistForScale;
    private float mLastX, mLastY;
    private float ANGLE_SLOP = 3;

    private PointF mLastTouchPoint = new PointF();
    /**
     * 记录父布局大小
     */
    protected int mLeft, mTop, mRight, mBottom;

    /**
     * 是否是旋转缩放模型
     **/
    private boolean isRotateZoomMode = false;
    /**
     * 左右按钮点击区域外扩大小
     */
    private int paddingSize = 50;
    /**
     * 是否接受触摸事件
     */
    private boolean mTouchInteractive = true;
    private boolean hasActionTouch = false;
    /**
     * 是否可以改变matrix
     */
    private boolean mCanChangeMatrix = true;
    /**
     * 拖拽图片外的触摸事件是否消费掉
     */
    private boolean mConsumeTouchEventOutsideDragImage = true;
    /**
     * 是否展示边框虚线框
     */
    private boolean mShowFrameHint = true;
    /**
     * 是否展示边框代旋转点提示
     */
    private boolean mShowEditableFrameHint = true;
    /**
     * 监听
     */
    public BottomLeftListener mBottomLeftListener;
    public TopLeftListener mTopLeftListener;
    public TopRightListener mTopRightListener;
    public BottomRightListener mBottomRightListener;
    private EraserDrawListener mEraserDrawListener;
    private ScaleListener mScaleListener;
    private DragEntitiesChangedListener mDragEntitiesChangedListener;
    CopyListener mCopyListener;
    /**
     * 是否开启参考线
     */
    protected boolean isGuideLineEnabled = false;
    /**
     * 是否展示参考线
     */
    protected boolean showGuideLine = false;
    /**
     * 是否仅仅显示中心点的参考线
     */
    private boolean isOnlyCenterGuideLine = false;
    private Path mDashGuidLinePath = null;
    private Path mSolidGuildLinePath = null;
    /**
     * 事件监听器
     */
    public DragImageListener mListener = null;
    /**
     * 表情包图片数据
     */
    @FieldDimensions(dimensions = "content")
    public ArrayList<DragImageEntity> dragImageEntities = new ArrayList<>();
    float startX, startY;
    /**
     * 源bitmap的Rect
     */
    @Nullable
    public RectF srcImageRect;
    /**
     * 是否限制边界
     */
    private boolean isLimitBoundary = false;
    private boolean mNeedBottomRightControlImage = true;
    public boolean mNeedTopRightControlImage = true;
    public boolean mNeedTopLeftControlImage;
    protected boolean mIsCopy = false;
    /**
     * 裁剪图片宽高缩放比例
     */
    protected float mWidthScale = SCALE_NORMAL_WIDTH;
    protected float mHeightScale = SCALE_NORMAL_HEIGHT;
    /**
     * 会按照比例来设置
     */
    private float mInitialCenterOffsetX = 0.5F, mInitialCenterOffsetY = 0.5F;
    private int maxOffset = 30;
    /**
     * 绝对复制偏移量
     */
    private int absoluteCopyOffsetInPixels = DensityUtils.dip2px(15f);
    /**
     * 相对偏移量：图片宽高不同，复制按钮偏移量不同
     */
    private boolean useRelativeCopyOffset = false;

    PorterDuffXfermode mXfermode = new PorterDuffXfermode(PorterDuff.Mode.OVERLAY);
    private final int CORNER_POINT_RADIUS = 10;
    private final int CORNER_POINT_RADIUS_SELECTED = 30;
    protected RECT_POINT mCurrentShapePotition = RECT_POINT.NONE;

    private RectF mShapeLeftBottomControlRect = new RectF();
    private RectF mShapeRightBottomControlRect = new RectF();
    private boolean mBUseHardLayer = true;

    /**
     * 每个贴纸对应的操作历史，按访问顺序排列
     */
    public LinkedHashMap<DragImageEntity, HistoryStack> mHistoryItemMaps = new LinkedHashMap<>(15, 0.75F, true);
    private boolean isInUndoOperate = false;

    /**
     * Built in a field initializer, which runs after the super constructor has returned, so
     * getContext() is already set here.
     */
    GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
        /**
         * 按下时已切换选中状态，抬起时不再处理单击
         */
        boolean selectionChangedOnDown;

        @Override
        public boolean onDown(MotionEvent event) {
            // Cleared on every down so a flag left by an earlier gesture cannot swallow this
            // gesture's tap.
            selectionChangedOnDown = false;
            // A negative index means the touch hit no sticker; otherwise it is the sticker's
            // position in dragImageEntities.
            int index = isInDragViewRect(isSelectedMode, event.getX(), event.getY());
            if (index < 0 && mListener != null) {
                mListener.onTouchBegan();
            }
            boolean changed = false;
            if (!isSelectedMode && index >= 0) {
                selectionChangedOnDown = true;
                isSelectedMode = true;
                changed = true;
            }
            if (index >= 0) {
                if (mListener != null) {
                    mListener.onDragImageSelected(index);
                }
                mIsNeedShowCurrentType = false;
                // The last entity is drawn last and so sits on top; the reorder only runs when the
                // touched sticker is below it.
                if (index < dragImageEntities.size() - 1) {
                    // 将点中的贴纸移到最上层
                    DragImageEntity entity = dragImageEntities.remove(index);
                    // mStickerCompose is read by the same position as dragImageEntities, so its
                    // entry moves to the end together with the entity. This happens only when
                    // masks exist.
                    if (mDragImageMaskMaps.size() > 0) {
                        Bitmap mask = mDragImageMaskMaps.remove(entity);
                        StickerCompose compose = mStickerCompose.remove(index);
                        mDragImageMaskMaps.put(entity, mask);
                        mStickerCompose.add(compose);
                    }
                    updateBorder(entity);
                    dragImageEntities.add(entity);
                    lastSelectedMode = false;
                    // Counts as a selection change, so onSingleTapUp will not also run singleTaps
                    // for this gesture.
                    selectionChangedOnDown = true;
                    isFirstRun = false;
                    changed = true;
                }
            }
            if (changed && mDragEntitiesChangedListener != null) {
                mDragEntitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), isSelectedMode);
            }
            // Returning true marks every down as handled, even one outside all stickers.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event, MotionEvent event1, float velocityX, float velocityY) {
            Logger2.debug(TAG, "onFling");
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            // The detector passes the original down event, so this check holds for a normal long
            // press.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                Logger2.debug(TAG, "onLongPress   down");
                hasTriggeredLongPress = true;
                if (mListener != null) {
                    mListener.onLongPress();
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent event, MotionEvent event1, float distanceX, float distanceY) {
            Logger2.debug(TAG, "onScroll");
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // The down already selected or raised a sticker; treating the lift as a tap would act
            // on it a second time.
            if (selectionChangedOnDown) {
                return true;
            }
            singleTaps(event);
            return true;
        }

        @Override
        public void onShowPress(MotionEvent event) {
        }
    });

    /**
     * 四个角点
     */
    enum RECT_POINT {
        NONE,
        TOP_LEFT,       //左上
        TOP_RIGHT,      //右上
        BOTTOM_RIGHT,   //右下
        BOTTOM_LEFT     //左下
    }

    RectFMoveType mRectFMoveType = RectFMoveType.NORMAL;

    public enum RectFMoveType {
        NORMAL, SHAPE_CHANGE
    }

    public BodyDragImageView(Context context) {
        super(context);
        init(context);
    }

    /**
     * 判断是否点中四个角的按钮，并记录点中的角
     */
    private boolean checkIfChange(float x, float y) {
        if (isInTopLeftRect(x, y)) {
            PugLog.debug(TAG, "Go top left rect change.");
            // Checks run in a fixed order, so where control rects overlap the earlier corner wins.
            mCurrentShapePotition = RECT_POINT.TOP_LEFT;
            return true;
        }
        if (isInTopRightRect(x, y)) {
            PugLog.debug(TAG, "Go top right rect change.");
            mCurrentShapePotition = RECT_POINT.TOP_RIGHT;
            return true;
        }
        // The copy button counts as the bottom-left corner, and the rotate/zoom button as the
        // bottom-right one.
        if (isInCopyRect(x, y)) {
            PugLog.debug(TAG, "Go bottom left rect change.");
            mCurrentShapePotition = RECT_POINT.BOTTOM_LEFT;
            return true;
        }
        if (isInRotateZoomRect(x, y)) {
            PugLog.debug(TAG, "Go bottom right rect change.");
            mCurrentShapePotition = RECT_POINT.BOTTOM_RIGHT;
            return true;
        }
        return false;
    }

    /**
     * 计算两点连线的角度
     */
    public static float computeDegree(PointF p1, PointF p2) {
        float dx = p1.x - p2.x;
        float dy = p1.y - p2.y;
        // asin only gives -90..90, so the quadrant branches map the result into -270..0. Equal
        // points give 0/0 = NaN, and the result stays 0. For example, p1 - p2 = (1, 0) gives 90 -
        // 270 = -180, (0, -1) gives -270, (-1, 0) gives 0, and (1, 1) gives -90 - 45 = -135.
        float degree = (float) (Math.asin(dx / Math.sqrt(dx * dx + dy * dy)) * 180.0 / Math.PI);
        float result = 0.0F;
        if (!Float.isNaN(degree)) {
            if (dx >= 0.0F && dy <= 0.0F) {
                result = degree - 270.0F;
            } else if (dx < 0.0F && dy <= 0.0F) {
                result = degree + 90.0F;
            } else if (dy > 0.0F) {
                result = -90.0F - degree;
            }
        }
        return result;
    }

    private boolean dragEntityClicked(DragImageEntity entity, int index, int size) {
        // index is 1-based, so index == size means the topmost entity. Because && binds tighter
        // than ||, the first-run case needs all three of its flags, and it compares index - 1 with
        // the 0-based last position.
        return isNeedBorder && isSelectedMode && mShowFrameHint && mVisible
                && (index == size || mIsNeedShowCurrentType && isFirstRun && index - 1 == mCurrentTypeLastPosition)
                && isCurrentTypeEntity(entity);
    }

    private void drawBorderForEraser(DragImageEntity mDragImageEntity, Canvas mCanvas) {
        // mDragImageDstPoint holds the four corners as x,y pairs in [0..7]. With corners running
        // clockwise from top-left, horizontal edges are lengthened and vertical edges trimmed by
        // half the stroke width. The corners then close without overlapping, which matters for
        // translucent border colours.
        float border_width_size = mBorderPaintForEraser.getStrokeWidth() / 2;
        mCanvas.drawLine(mDragImageEntity.mDragImageDstPoint[0] - border_width_size, mDragImageEntity.mDragImageDstPoint[1], mDragImageEntity.mDragImageDstPoint[2] +
                        border_width_size, mDragImageEntity.mDragImageDstPoint[3],
                mBorderPaintForEraser);
        mCanvas.drawLine(mDragImageEntity.mDragImageDstPoint[2], mDragImageEntity
                .mDragImageDstPoint[3] + border_width_size, mDragImageEntity.mDragImageDstPoint[4], mDragImageEntity.mDragImageDstPoint[5] -
                border_width_size, mBorderPaintForEraser);
        mCanvas.drawLine(mDragImageEntity.mDragImageDstPoint[4] + border_width_size, mDragImageEntity
                .mDragImageDstPoint[5], mDragImageEntity.mDragImageDstPoint[6] - border_width_size, mDragImageEntity
                .mDragImageDstPoint[7], mBorderPaintForEraser);
        mCanvas.drawLine(mDragImageEntity.mDragImageDstPoint[6], mDragImageEntity
                .mDragImageDstPoint[7] - border_width_size, mDragImageEntity.mDragImageDstPoint[0], mDragImageEntity.mDragImageDstPoint[1] +
                border_width_size, mBorderPaintForEraser);
    }

    /**
     * 绘制复制按钮
     */
    private void drawCopyControlImage(DragImageEntity entity, Canvas canvas) {
        if (mNeedLeftBottomControlImage && mLeftBottomControlImage != null) {
            if (mLeftBottomControlRect == null) {
                mLeftBottomControlRect = new Rect();
            }
            // The button is centred on the border point at [2],[3]. Half sizes use integer
            // division, so an odd-sized image is off by one pixel. The rect is kept so later
            // touches can be tested against it.
            mLeftBottomControlRect.set((int) (entity.mBorderDstPoint[2] - mLeftBottomControlImage.getWidth() / 2),
                    (int) (entity.mBorderDstPoint[3] - mLeftBottomControlImage.getHeight() / 2),
                    (int) (entity.mBorderDstPoint[2] + mLeftBottomControlImage.getWidth() / 2),
                    (int) (entity.mBorderDstPoint[3] + mLeftBottomControlImage.getHeight() / 2));
            // mDragImagePaint is shared with sticker drawing, which may have left a lower alpha on
            // it.
            mDragImagePaint.setAlpha(255);
            canvas.drawBitmap(mLeftBottomControlImage, mLeftBottomControlRect.left, mLeftBottomControlRect.top,
                    mDragImagePaint);
        }
    }

    /**
     * 绘制所有贴纸；有皮肤蒙版时按 filterApplied 只绘制对应的一类贴纸
     */
    private void drawEntitry(Canvas canvas, boolean filterApplied) {
        int size = dragImageEntities.size();
        float[] values = new float[9];
        bitmapMatrix.getValues(values);
        // index is incremented before use, so it is 1-based inside the loop, and index - 1
        // addresses mStickerCompose.
        int index = 0;
        for (DragImageEntity entity : dragImageEntities) {
            try {
                canvas.save();
                index++;
                // Each sticker is rotated about its centre, stored at [8],[9] of
                // mDragImageDstPoint.
                canvas.rotate(entity.mDragImageShowDegree, entity.mDragImageDstPoint[8], entity.mDragImageDstPoint[9]);
                if (mSkinMaskBitmap != null) {
                    // With a skin mask, one call with filterApplied false and one with true
                    // together draw every entity exactly once, split by shouldApplyBitmap.
                    if (!filterApplied) {
                        if (!shouldApplyBitmap(index, size, entity)) {
                            drawEntityBitmapNormal(canvas, index, size, entity);
                        }
                    } else if (shouldApplyBitmap(index, size, entity)) {
                        drawEntityBitmapNormal(canvas, index, size, entity);
                    }
                } else {
                    drawEntityBitmapNormal(canvas, index, size, entity);
                }
                canvas.restore();
            } catch (Exception e) {
            }
        }
    }

    private void drawEntityBitmapNormal(Canvas canvas, int index, int size, DragImageEntity entity) {
        int alpha = entity.mAlpha;
        if (shouldApplyBitmap(index, size, entity)) {
            // The xfermode lives on the shared paint, so it must be cleared here. The overlay
            // branch leaves it set for whatever draws next with this paint.
            mDragImagePaint.setXfermode(null);
            canvas.drawBitmap(getComposeSticker(index - 1, entity.mDragImage, false, alpha), entity.mDragImageMatrix,
                    mDragImagePaint);
        } else {
            try {
                Bitmap composeSticker = getComposeSticker(index - 1, entity.mApplyImage, false, alpha);
                mDragImagePaint.setXfermode(mXfermode);
                canvas.drawBitmap(composeSticker, entity.mDragImageMatrix, mDragImagePaint);
            } catch (Throwable e) {
                Debug.printStackTrace(e);
            }
        }
    }

    private void drawEntityBitmapSkinMask(Canvas canvas, Paint paint, int index, int size, DragImageEntity entity) {
        int alpha = entity.mAlpha;
        // The apply image is used unless the entity is the clicked one, or is the current sticker
        // while erasing. It is also skipped when it is null; the plain drag image is drawn in all
        // those cases.
        if (!dragEntityClicked(entity, index, size)
                && (mStickerEraserMode != MODE_ERASER || entity != getCurrentDragImage())) {
            Bitmap applyImage = entity.mApplyImage;
            if (applyImage != null) {
                try {
                    Bitmap composeSticker = getComposeSticker(index - 1, applyImage, false, alpha);
                    mDragImagePaint.setXfermode(mXfermode);
                    canvas.drawBitmap(composeSticker, entity.mDragImageMatrix, paint);
                    return;
                } catch (Throwable e) {
                    Debug.printStackTrace(e);
                    return;
                }
            }
        }
        canvas.drawBitmap(getComposeSticker(index - 1, entity.mDragImage, false, alpha), entity.mDragImageMatrix, paint);
    }

    private void drawEntityBorder(Canvas canvas) {
        int size = dragImageEntities.size();
        int index = 0;
        for (DragImageEntity entity : dragImageEntities) {
            // Uses the same 1-based index as drawEntitry so that dragEntityClicked picks the same
            // entity.
            index++;
            drawEntityBorder(canvas, index, size, entity, canvas.save());
        }
    }

    public interface EraserDrawListener {
        void onEraseEnd();

        void onEraseMove();

        void onEraseEnd2();
    }

    public interface ScaleListener {
        void onDragFinish();
    }

    public interface TopLeftListener {
        void onTopLeftClick();
    }

    public interface BottomRightListener {
    }

    public interface BottomLeftListener {
        void onBottomLeftClick();
    }

    public interface TopRightListener {
        void onSelect();
    }

    public interface DragEntitiesChangedListener {
        void onEntitiesChanged(int entityCounts, boolean isSelected);
    }

    public interface CopyListener {
        void onCopy(DragImageEntity source, DragImageEntity copy);
    }

    public interface DragImageListener {
        void onDragImageDeleted();

        void onLongPress();

        void onDragImageMoved(float[] points);

        void onDragImageScaled(float[] points);

        void onTouchEnded();

        void onDragImageCopied(int index);

        void onEmptyAreaClicked();

        void onDragImageSelected(int index);

        void onDragImageRotated(float[] points);

        void onTouchBegan();
    }
}
