package com.renvozo.library.uxkit.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.codingUtil.EssenceDigest;
import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;
import com.renvozo.library.uxkit.util.codingUtil.MethodDimension;
import com.renvozo.meitupic.meltenor.core.sticker.StickerImageView;
import com.renvozo.meitupic.meltenor.core.sticker.StickerTextView;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ListUtils;
import com.renvozo.util.TouchGeometry;
import display.DensityUtils;
import ui.BitmapUtils;
import com.renvozo.debug.Logger;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * 能够拖动(缩放、旋转)的（贴） view（自定义 dragImageEntities 集合保存需要的图像）
 */
@EssenceEvaluable(dimensions = "content")
public class DragImageView extends ImageView {

    private static final float CONTROL_OFFSET_SCALE = 0.2f;
    /**
     * Border color for entities whose shown angle is not snapped to a multiple of 90 degrees;
     * setBorderColor replaces it through mBorderColor.
     */
    private static final int DEFAULT_BORDER_COLOR = 0x4FFFFFFF;
    /**
     * Read only by isUndoEnabled: undo is refused once this many or more history items lie beyond
     * mOperationIndex.
     */
    private static final int MAX_HISTORY_COUNT = 10;
    public static final int MODE_ERASER = 0; // 橡皮擦
    public static final int MODE_PAINT = 1;  // 恢复画笔
    /**
     * Upper scale bound as a multiple of content width over bitmap width, so a 200 px wide sticker
     * in a 1000 px wide view may grow to scale 10, twice the view width; portrait bitmaps use
     * heights instead.
     */
    private static final float SCALE_MAX = 2f;
    /**
     * Lower scale bound in the same terms: the same 200 px sticker in a 1000 px view may shrink to
     * scale 0.05.
     */
    private static final float SCALE_MIN = 0.01f;
    /**
     * Default fraction of content height that a new portrait sticker's height takes; it seeds
     * mHeightScale.
     */
    private static final float SCALE_NORMAL_HEIGHT = 0.4f;
    /**
     * Default fraction of content width that a new landscape or square sticker's width takes; it
     * seeds mWidthScale.
     */
    private static final float SCALE_NORMAL_WIDTH = 0.5f;

    //水印贴纸缩放尺寸最大值
    private static final float USER_SCALE_MAX = 50f;

    //水印贴纸缩放尺寸最小值
    private static final float USER_SCALE_MIN = 0.5f;

    private static final String TAG = DragImageView.class.getSimpleName();
    /**
     * Resolved from application resources when the class is first loaded, so BaseApplication must
     * already hold an application; it colors the border of an entity snapped to 0, 90, 180 or 270
     * degrees.
     */
    private static final int DEFAULT_BORDER_HV_COLOR = BaseApplication.getApplication().getResources().getColor(R.color.colorPrimary);

    //整个view的换算原点 相对于左上角 equal "translate" in canvas
    private Matrix bitmapMatrix;
    /**
     * Background drawn through bitmapMatrix; its size decides srcImageRect, and while it is null
     * updateDrawImageRect uses the content size instead, so the rect fills the padded view.
     */
    protected Bitmap displayBitmap; //显示图片
    /**
     * Created on the first onDraw and reused by getComposeSticker and the mask canvas so bitmaps
     * are drawn with anti-aliasing and filtering.
     */
    private PaintFlagsDrawFilter drawFilter; //画图的过滤器
    /**
     * Set by onLongPress and cleared on the next up or cancel, which is when onLongPressEnd fires.
     */
    private boolean hasTriggeredLongPress;
    private Matrix horizontalFlipMatrix; //贴图水平翻转matrix
    /**
     * Eraser mode only: true from a one-finger down until a second finger lands, while moves paint
     * into the mask; false means moves pan and zoom the scene instead.
     */
    private boolean isDrawPath;
    /**
     * Selection state just before the latest tap, captured by singleTaps and reused by updateImage
     * for its hit test; onDown clears it when it brings an entity to the top.
     */
    public boolean lastSelectedMode;
    /**
     * Fades the eraser-page border from opaque to clear over one second; created lazily by
     * initAnimator.
     */
    private ValueAnimator mAnimator; //渐变的动画
    private Paint mBorderPaint;
    private Paint mBorderPaintForEraser;
    /**
     * Applied to mBorderPaint in updateBorder only when non-null, so setting null leaves an effect
     * already on the paint.
     */
    private PathEffect mBorderPathEffect;

    // 移动贴纸或水印的边距 avoid sticker or watermark moved to the edge
    protected int mBottom;
    /**
     * Corner-control callbacks, all fired from singleTaps when a tap lands in the rect computed at
     * the last draw.
     */
    public BottomLeftTouchListener mBottomLeftListener;
    /**
     * Drawn on the bottom-right border corner; a drag that starts on it rotates and scales around
     * the entity center instead of moving it.
     */
    private Bitmap mBottomRightControlImage; //缩放旋转控制点
    private Rect mBottomRightControlRect;
    public BottomRightTouchListener mBottomRightListener;
    /**
     * CLEAR xfermode: wipes a compose canvas to transparent before each recomposition.
     */
    private Paint mClearPaint;
    private Context mContext;
    /**
     * Told the entity count and selection state after adds, deletes, reorders and selection
     * changes.
     */
    private EntitiesChangedListener mDragEntitiesChangedListener;
    private Matrix mDragImageMaskMatrix;//水印/贴纸对应的mask bitmap在画布坐标系上的变换的逆矩阵
    private Paint mDragImagePaint;//画笔
    private Paint mEditBorderPaint;//编辑贴纸框的画笔
    /**
     * Receives eraser-page stroke start, stroke end and pan end events from handleEraserTouch.
     */
    private EraserDrawListener mEraserDrawListener;
    /**
     * Paint for erase strokes: it has no xfermode, so strokes add coverage to the mask, and
     * composing the mask with DST_OUT then removes that much of the sticker.
     */
    private Paint mEraserPaint;
    /**
     * While a stroke is being painted inside srcImageRect, onDraw draws the current entity at 70
     * percent of its alpha.
     */
    private boolean mIsNeedChangeAlpha;
    /**
     * Set once an eraser stroke has moved, so the up event reports onEraserPathFinished.
     */
    private boolean mIsScrawl;
    private float mLastDegree; // 上次旋转角度
    /**
     * Baseline distance for scale(): between two fingers, or between the finger and the entity
     * center when dragging the rotate-zoom control.
     */
    private float mLastDist;
    private float mLastDistForScale; // 缩放时上次的两指距离
    /**
     * Previous stroke point in mask coordinates, used as the control point of the next quadTo.
     */
    private float mLastX;
    private float mLastY;
    /**
     * Margins inside srcImageRect that the entity center must keep; set together by
     * setMovingRegion and read by dealOutOfBounds and translateByDelta.
     */
    protected int mLeft;
    private Bitmap mLeftBottomControlImage;
    private Rect mLeftBottomControlRect;
    private Bitmap mMaskBitmap;//橡皮擦操作mask bitmap
    /**
     * Canvas over the current entity's mask; non-null only while the eraser page is open, and
     * drawPath does nothing while it is null.
     */
    private Canvas mMaskCanvas;
    private ValueAnimator mMoveAnimator; // 移动动画
    /**
     * Off by default, unlike the bottom-right and top-right controls.
     */
    private boolean mNeedLeftBottomControlImage;
    public boolean mNeedTopLeftControlImage;  //控制点的显隐
    private Bitmap mOriginMaskBitmap; // 用于保存原始的 mask bitmap，用于 undo 操作
    private Paint mPaint;
    /**
     * Stroke of the current eraser gesture in mask coordinates, reset on each down.
     */
    private Path mPath;
    /**
     * Paint for restore strokes: DST_OUT on the mask itself removes mask coverage, so the sticker
     * shows again where the stroke passes.
     */
    private Paint mRecoverPaint;
    /**
     * Latest composition target; each entity's StickerCompose keeps its own reference, so this
     * field only follows the most recent add.
     */
    private Bitmap mResultBitmap;
    private Canvas mResultCanvas; //画布
    protected int mRight;
    /**
     * Brush width in screen pixels, converted to mask pixels by setStickerEraserSize.
     */
    private float mStickerEraserSize;
    /**
     * Brush softness, expected in 0 to 1: it widens the blur and lowers the stroke alpha, from 255
     * at 0 down to 45 at 1.
     */
    private float mStickerMaskSize;
    protected int mTop;
    private Bitmap mTopLeftControlImage;
    public Rect mTopLeftControlRect;
    public TopLeftTouchListener mTopLeftListener;
    private Bitmap mTopRightControlImage;
    private Rect mTopRightControlRect;
    public TopRightTouchListener mTopRightListener;
    /**
     * Screen rect the background occupies after fitting; null until the view has a positive
     * content size, and onDraw draws nothing until then.
     */
    @Nullable
    public RectF srcImageRect;
    /**
     * Down position used for the touch-slop check in onTouchEvent.
     */
    float startX;
    float startY;
    //临时matrix，用户在进入水印贴纸时缓存bitmapMatrix的信息
    private Matrix tempBitmapMatrix;
    //用户缩放时的matrix
    private Matrix userScaleMatrix;
    /**
     * When true, onTouchEvent hands every event to handleEraserTouch instead of the drag logic.
     */
    private boolean mIsStickerEraserPage = false;
    /**
     * Erase masks, one per entity at the same index, each the size of that entity's bitmap; empty
     * when entities were added only through setDragImage.
     */
    private List<Bitmap> mDragImageMask = new ArrayList<>();
    /**
     * Composition caches kept in step with mDragImageMask.
     */
    private List<StickerCompose> mStickerCompose = new ArrayList<>();
    /**
     * Scratch arrays for single-point mapping, shared by handleEraserTouch and the user-zoom
     * helpers.
     */
    float[] relativePoint = new float[2];
    float[] srcPoint = new float[2];
    private int mStickerEraserMode = MODE_ERASER;//水印/贴纸的擦写操作模式
    private boolean isEraserStartMode = false;//橡皮擦模式开始
    /**
     * Accumulated eraser-page zoom, kept within 0.5 to 50 by handleUserAction; 1 means no zoom.
     */
    private float userScale = 1f;     //用户缩放倍数
    /**
     * During a pinch, the midpoint movement since the last event; during the settle animation, the
     * part of the total already applied.
     */
    private float transX = 0f;
    private float transY = 0f;
    /**
     * Full settle offsets that mMoveAnimator spreads over its run.
     */
    private float mTotalX = 0f;
    private float mTotalY = 0f;
    /**
     * Read only when initAnimator builds mMoveAnimator, so changes after the first eraser-page
     * entry have no effect.
     */
    public long mAnimationDuration = 300;
    /**
     * srcImageRect as it was on entering the eraser page; user zoom always maps this snapshot
     * through userScaleMatrix, so rounding does not pile up across events.
     */
    private RectF tempSrcImageRect = new RectF(); // 临时src图像矩形
    /**
     * Pinch midpoint from the previous event, used as the zoom pivot.
     */
    private PointF mDownMidPoint = new PointF(); // 记录移动和缩放的中点
    private PointF dragPoint = new PointF();
    /**
     * Entity matrices and centers as they were on entering the eraser page, index-aligned with
     * dragImageEntities and used to rebuild and restore positions.
     */
    private List<Matrix> tempStickerMatrix = new ArrayList<>();
    private List<PointF> tempStickerDstPoint = new ArrayList<>();
    /**
     * True between the first move and the up in eraser mode; while moving in pan mode, touch
     * points stay in screen coordinates.
     */
    private boolean mIsMoving = false;
    /**
     * Marks that the current stroke drew at least once inside the entity, so the up closes a
     * history step.
     */
    private boolean isDrawPathBefore = false;
    /**
     * Index of the topmost entity that passes isCurrentTypeEntity, set by
     * initCurrentTypeLastPosition or by a copy; the eraser, alpha and delete paths work on it.
     */
    public int mCurrentTypeLastPosition = -1;//当前模式最后一个位置
    /**
     * True until the user reorders or deletes; while true, the border and alpha setters target
     * mCurrentTypeLastPosition instead of the last entity.
     */
    public boolean isFirstRun = true;
    /**
     * Lets onDraw show the border on mCurrentTypeLastPosition on first run; cleared once onDown
     * hits an entity.
     */
    private boolean mIsNeedShowCurrentType = true;
    /**
     * Reused for every edit border so onDraw allocates no Path per frame.
     */
    private Path mBorderBaselinePath = new Path();
    /**
     * Both guide paints are created lazily on the first guide draw.
     */
    private Paint mGuideLineDashPaint = null; //辅助线画笔
    private Paint mGuideLineSolidPaint = null;
    private int bisectorEmphaseColor = Color.parseColor("#A5FAFAFA"); // 中线的颜色
    private int edgeEmphaseColor = bisectorEmphaseColor;// 边缘的颜色
    private int trisectorColor = Color.parseColor("#A5FAFAFA"); // 三等分线颜色
    //是否可以旋转
    private boolean mCanRotate = true;
    //是否支持绘制边框
    private boolean isNeedBorder = true;
    /**
     * Set by setBorderVisible; only gates the solid border, not the controls or edit frames.
     */
    private boolean mIsBorderVisible = true;
    /**
     * Snap window in degrees for updateDragImageShowDegree; mutable through setAngleSlop despite
     * its constant-style name.
     */
    private float ANGLE_SLOP = 3.0f;
    private PointF mLastTouchPoint = new PointF();//上次触碰点
    private boolean isRotateZoomMode = false;//拖动监听标志
    /**
     * True from down to up in normal mode; onDraw hides controls and edit frames meanwhile.
     */
    private boolean hasActionTouch = false;
    /**
     * Whether the last entity shows as selected; moves act on it only while this holds.
     */
    public boolean isSelectedMode = true;
    /**
     * When true, taps outside entities and control callbacks no longer clear isSelectedMode.
     */
    public boolean isAlwaysInSelectedMode = false;
    private int mBorderColor = DEFAULT_BORDER_COLOR;
    private int mBorderHvColor = DEFAULT_BORDER_HV_COLOR;
    /**
     * Base border width; updateBorder uses 1.5 times it for axis-aligned entities.
     */
    private float mBorderStrokeWidth = 4f;
    /**
     * Center of the first entity as fractions of srcImageRect; 0.5 and 0.5 put it in the middle.
     */
    private float mInitialCenterOffsetX = 0.5f;
    private float mInitialCenterOffsetY = 0.5f;
    private boolean mNeedBottomRightControlImage = true;
    public boolean mNeedTopRightControlImage = true;
    /**
     * Space kept between a placed sticker and the rect edge and used for the minimum border size;
     * each corner-image setter replaces it with that image's larger side.
     */
    private int paddingSize = 50;
    /**
     * When false, onTouchEvent returns false at once, so touches pass to views beneath.
     */
    private boolean mTouchInteractive = true; //互动属性
    /**
     * When false, touches only hit-test and feed the gesture detector; no entity moves.
     */
    private boolean mCanChangeMatrix = true;
    /**
     * When false, a down outside every entity is reported as not consumed, so the platform sends
     * the rest of that gesture elsewhere.
     */
    private boolean mConsumeTouchEventOutsideDragImage = true;
    /**
     * Gates the solid border drawn by drawBorder.
     */
    private boolean mShowFrameHint = true;
    //编辑状态提示框隐藏显示
    private boolean mShowEditableFrameHint = true;

    protected boolean isGuideLineEnabled = false; // 是否支持辅助线
    private boolean isBisectionAndEegeDetectionEnabled = false; // 是否在有辅助线的情况下，也支持等分线和边缘检测功能（实现“自动对齐”吸附功能）

    /**
     * Set when the entity's center x snaps to the rect's horizontal midpoint; it gates
     * mHorizontalBisectorLinePath, which updateBisectionGuidelines builds as the vertical line
     * through that midpoint.
     */
    private boolean isHorizontalBisectionDetected = false; // 是否检测中线
    /**
     * Set when the center y snaps to the rect's vertical midpoint; it gates
     * mVerticalBisectorLinePath, the horizontal line through it.
     */
    private boolean isVerticalBisectionDetected = false;
    /**
     * Snap distance in pixels, 2 dp converted to pixels plus 0.5: about 6.5 px at density 3.
     */
    private float bisectionDetectionSlop = 0.5f + DensityUtils.dp2px(2f);

    private boolean isEdgeCrossingDetectionEnabled = false; // 是否检测到边缘
    /**
     * Set by detectEdgeCrossing from the first entity's border corners; each one shows the
     * matching edge guide.
     */
    private boolean isTopEdgeCrossed = false;
    private boolean isLeftEdgeCrossed = false;
    private boolean isRightEdgeCrossed = false;
    private boolean isBottomEdgeCrossed = false;

    /**
     * Set by detectBisectionAndEdge when a side of the entity snaps to an edge; cleared when a
     * rotate-zoom drag or a second finger starts.
     */
    private boolean isTopEdgeSnapped = false;
    private boolean isLeftEdgeSnapped = false;
    private boolean isBottomEdgeSnapped = false;
    private boolean isRightEdgeSnapped = false;

    /**
     * Cleared at the start of every normal-mode touch event and set only by a move past the touch
     * slop, so guides show only mid-drag.
     */
    protected boolean showGuideLine = false;
    private boolean isOnlyCenterGuideLine = false;
    /**
     * Guide paths, built lazily in drawGuildLine and kept up to date by updateDrawImageRect.
     */
    private Path mHorizontalBisectorLinePath = null;
    private Path mVerticalBisectorLinePath = null;
    private Path mSolidGuildLinePath = null;
    private Path mTopEdgeLinePath = null;
    private Path mLeftEdgeLinePath = null;
    private Path mRightEdgeLinePath = null;
    private Path mBottomEdgeLinePath = null;
    public DragViewTouchListener mListener = null;
    /**
     * Z-order from bottom to top; the last entry is the one drawn on top, dragged by touch and
     * treated as selected.
     */
    @FieldDimensions(dimensions = "content")
    public ArrayList<DragImageEntity> dragImageEntities = new ArrayList<>();
    /**
     * False wraps the srcImageRect clip in save and restore so only the background is clipped;
     * true leaves the clip on for stickers and guides too.
     */
    private boolean isLimitBoundary = false;
    /**
     * One-shot copy flag read and cleared by the next setDragImage or addDragImage.
     */
    protected boolean mIsCopy = false;
    //水印贴纸缩放固定比率
    protected float mWidthScale = SCALE_NORMAL_WIDTH;
    /**
     * Read only when an entity is sized from scratch.
     */
    protected float mHeightScale = SCALE_NORMAL_HEIGHT;
    /**
     * Random jitter range: nextInt gives 0 to 29 pixels on each axis.
     */
    private int maxOffset = 30;  //贴纸位移量
    /**
     * Copy offset on both axes when useRelativeCopyOffset is off: 15 dp.
     */
    private int absoluteCopyOffsetInPixels = DensityUtils.dp2px(15f); // 绝对像素值复制偏移量
    private boolean useRelativeCopyOffset = false; // 是否使用相对偏移量
    /**
     * Makes scale() and rotate() return at once, leaving only translation.
     */
    protected boolean disableScaleAndRotate = false;
    /**
     * Eraser strokes grouped per gesture; items from mOperationIndex on form the redo tail.
     */
    private LinkedList<HistoryItem> mHistoryItems = new LinkedList<>(); //撤销重做的操作历史
    /**
     * Number of history items applied to the mask; undo lowers it, redo and a finished stroke
     * raise it.
     */
    private int mOperationIndex = 0;
    /**
     * Set by undo or redo so the next recorded stroke first drops the redo tail.
     */
    private boolean isInUndoOperate = false;

    /**
     * Built as a field initializer, which runs after the ImageView constructor, so getContext() is
     * already set; onTouchEvent feeds it every event in normal mode.
     */
    GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {

        // True when this down selected an entity or brought one to the top, so the matching single
        // tap is not processed again by singleTaps.
        boolean hasSelectedOnDown;

        @Override
        public boolean onDown(MotionEvent e) {

            hasSelectedOnDown = false;
            // The hit test uses the current selection state, so when selected the top entity's
            // control rects count as hits too.
            int position = isInDragViewRect(isSelectedMode, e.getX(), e.getY());
            if (position < 0) {
                // A down that misses every entity and control notifies the listener.
                if (mListener != null) {
                    mListener.onTouchBegan();
                }
            }
            boolean needRefresh = false;
            // A down on an entity while nothing is selected selects it.
            if (!isSelectedMode && position >= 0) {
                hasSelectedOnDown = true;
                isSelectedMode = true; //点击屏幕 单击、双击触发，选中
                needRefresh = true;
            }

            if (position >= 0) {
                if (null != mListener) {
                    mListener.onDragImageSelected(position);
                }
                mIsNeedShowCurrentType = false;
                // Not already on top: move it to the end of every index-aligned list so it is
                // drawn last and becomes the one touch acts on.
                if (position < (dragImageEntities.size() - 1)) {
                    // 把点中的贴纸移到最上层
                    DragImageEntity touchEntity = dragImageEntities.remove(position);
                    // Masks and compose caches exist only for entities added through addDragImage;
                    // when present they move with the entity.
                    if (mDragImageMask.size() > 0) {
                        Bitmap bitmap = mDragImageMask.remove(position);
                        StickerCompose stickerCompose = mStickerCompose.remove(position);
                        mDragImageMask.add(bitmap);
                        mStickerCompose.add(stickerCompose);
                    }
                    // Recomputes border corners, which also resets mBorderPaint's color and width
                    // for this entity's angle.
                    updateBorder(touchEntity);
                    dragImageEntities.add(touchEntity);
                    lastSelectedMode = false;
                    hasSelectedOnDown = true;
                    isFirstRun = false;
                    needRefresh = true;
                }
            }

            if (needRefresh) {
                if (null != mDragEntitiesChangedListener) {
                    mDragEntitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), isSelectedMode);
                }
            }
            // Returning true from onDown keeps the detector tracking the gesture so taps and long
            // presses are reported.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Logger.debug(TAG, "onFling");
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            //just deal with action down
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                Logger.debug(TAG, "onLongPress   down");
                // Remembered so the next up or cancel fires onLongPressEnd.
                hasTriggeredLongPress = true;
                if (mListener != null) {
                    mListener.onLongPress();
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Logger.debug(TAG, "onScroll");
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The down already handled selection or reordering for this tap.
            if (hasSelectedOnDown) {
                return true;
            }
            singleTaps(e);
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }
    });

    /**
     * Programmatic constructor; the view starts with no background and no entities.
     */
    public DragImageView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Inflation constructor; forwards with no default style.
     */
    public DragImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Starts in a software layer, which onTouchEvent swaps to a hardware layer for the length of
     * each touch; FIT_CENTER is forced through super because this class's setScaleType ignores
     * callers.
     */
    @SuppressLint("NewApi")
    private void init(Context context) {
        mContext = context;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        if (getScaleType() != ScaleType.FIT_CENTER) {
            super.setScaleType(ScaleType.FIT_CENTER);
        }
        initPaint();
    }

    /**
     * 初始化所需的画笔
     */
    private void initPaint() {
        // Composes masks onto stickers: DST_OUT keeps the sticker only where the mask is
        // transparent.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);//抗锯齿
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mPaint.setFilterBitmap(true);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        mPath = new Path();
        mDragImageMaskMatrix = new Matrix();

        // Round joins and caps with a small blur give soft stroke ends; width and blur are
        // replaced by setStickerEraserSize and setStickerMaskSize.
        mEraserPaint = new Paint();
        mEraserPaint.setAntiAlias(true);//抗锯齿
        mEraserPaint.setDither(true);
        mEraserPaint.setFilterBitmap(true);
        mEraserPaint.setStyle(Paint.Style.STROKE);
        mEraserPaint.setStrokeJoin(Paint.Join.ROUND);
        mEraserPaint.setStrokeCap(Paint.Cap.ROUND);
        mEraserPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));
        mEraserPaint.setStrokeWidth(30);

        // Same stroke shape as the eraser paint but with DST_OUT, since it draws on the mask
        // itself.
        mRecoverPaint = new Paint();
        mRecoverPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mRecoverPaint.setAntiAlias(true);//抗锯齿
        mRecoverPaint.setDither(true);
        mRecoverPaint.setFilterBitmap(true);
        mRecoverPaint.setStyle(Paint.Style.STROKE);
        mRecoverPaint.setStrokeJoin(Paint.Join.ROUND);
        mRecoverPaint.setStrokeCap(Paint.Cap.ROUND);
        mRecoverPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));
        mRecoverPaint.setStrokeWidth(30);

        // Reused by getBitmapByDraw for mirroring masks.
        horizontalFlipMatrix = new Matrix();
        tempBitmapMatrix = new Matrix();
        //缓存初始矩阵信息
        userScaleMatrix = new Matrix();
        mClearPaint = new Paint();
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * 初始化自定义的动画
     */
    private void initAnimator() {
        // Going from 1 to 0 over one second drives the eraser border alpha from 255 down to 0; at
        // the end isEraserStartMode drops so onDraw stops drawing that border.
        mAnimator = ValueAnimator.ofFloat(1f, 0f);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.setDuration(1000);
        mAnimator.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            mBorderPaintForEraser.setAlpha((int) (progress * 255));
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

        // Applies the settle offset in increments: each frame moves by fraction times total minus
        // what transX and transY say was already applied. With a total of 100 and frames at 0.3
        // and 0.7, it moves 30 then 40, so the sum lands exactly on the total.
        mMoveAnimator = ValueAnimator.ofFloat(0f, 1f);
        mMoveAnimator.setInterpolator(new LinearInterpolator());
        mMoveAnimator.setDuration(mAnimationDuration);
        mMoveAnimator.addUpdateListener(animation -> {
            setLocationForUserUp(animation.getAnimatedFraction() * mTotalX - transX,
                    animation.getAnimatedFraction() * mTotalY - transY);
            transX = animation.getAnimatedFraction() * mTotalX;
            transY = animation.getAnimatedFraction() * mTotalY;
            invalidate();
        });
        mMoveAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Once settled, the inverse mask matrix and brush size are recomputed for the new
                // zoom and position.
                initMatrixAndSize();
            }
        });
        // Exists only after initAnimator, which every path that sets isEraserStartMode runs first.
        mBorderPaintForEraser = new Paint();
        mBorderPaintForEraser.setAntiAlias(true);
        mBorderPaintForEraser.setStyle(Paint.Style.STROKE);
        mBorderPaintForEraser.setStrokeWidth(mBorderStrokeWidth);
        mBorderPaintForEraser.setColor(Color.parseColor("#ff0000"));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits the background and re-places entities for the new size.
        updateDrawImageRect();
    }

    /**
     * 水印(贴图)边框的绘制
     */
    protected void drawBorder(DragImageEntity dragImageEntity, Canvas canvas) {

        // mDragImageDstPoint holds the stroke-inflated corners before rotation, in the order
        // top-left, top-right, bottom-right, bottom-left, and onDraw has already rotated the
        // canvas. Each line is stretched by half the stroke width so adjacent strokes overlap at
        // the corners instead of leaving notches.
        float offset = mBorderPaint.getStrokeWidth() / 2f;

        float[] pts = dragImageEntity.mDragImageDstPoint;
        if (pts == null || pts.length <= 0) {
            return;
        }
        canvas.drawLine(pts[0] - offset, pts[1], pts[2] + offset, pts[3], mBorderPaint);
        canvas.drawLine(pts[2], pts[3] + offset, pts[4], pts[5] - offset, mBorderPaint);
        canvas.drawLine(pts[4] + offset, pts[5], pts[6] - offset, pts[7], mBorderPaint);
        canvas.drawLine(pts[6], pts[7] - offset, pts[0], pts[1] + offset, mBorderPaint);
    }

    /**
     * Hook called for every entity while the canvas is still rotated about that entity's center,
     * after its bitmap and border.
     */
    protected void drawDragEntity(DragImageEntity entity, Canvas canvas) {

    }

    /**
     * Eraser-page border in the same corner layout as drawBorder, using the fading red paint from
     * initAnimator.
     */
    private void drawBorderForEraser(DragImageEntity dragImageEntity, Canvas canvas) {

        float offset = mBorderPaintForEraser.getStrokeWidth() / 2f;
        float[] pts = dragImageEntity.mDragImageDstPoint;

        canvas.drawLine(pts[0] - offset, pts[1], pts[2] + offset, pts[3], mBorderPaintForEraser);
        canvas.drawLine(pts[2], pts[3] + offset, pts[4], pts[5] - offset, mBorderPaintForEraser);
        canvas.drawLine(pts[4] + offset, pts[5], pts[6] - offset, pts[7], mBorderPaintForEraser);
        canvas.drawLine(pts[6], pts[7] - offset, pts[0], pts[1] + offset, mBorderPaintForEraser);
    }

    /**
     * 左上角（水平翻转）控制点的绘制
     */
    private void drawHorizontalFlipControlImage(DragImageEntity dragImageEntity, Canvas canvas) {

        // After updateBorder swaps corners, mBorderDstPoint slots 4 and 5 hold the rotated
        // top-left corner; the control image is centered on it.
        if (mNeedTopLeftControlImage && mTopLeftControlImage != null) {
            if (mTopLeftControlRect == null) {
                mTopLeftControlRect = new Rect();
            }
            if (dragImageEntity != null && dragImageEntity.mBorderDstPoint != null && dragImageEntity.mBorderDstPoint.length > 0) {
                //topleft
                mTopLeftControlRect.set((int) (dragImageEntity.mBorderDstPoint[4] - mTopLeftControlImage.getWidth() / 2),
                        (int) (dragImageEntity.mBorderDstPoint[5] - mTopLeftControlImage.getHeight() / 2),
                        (int) (dragImageEntity.mBorderDstPoint[4] + mTopLeftControlImage.getWidth() / 2),
                        (int) (dragImageEntity.mBorderDstPoint[5] + mTopLeftControlImage.getHeight() / 2));
                // Subclasses may move the rect; the moved rect is also what isInTopLeftRect tests,
                // so the touch target follows.
                resetCornerDrawRect(mTopLeftControlRect, dragImageEntity);
                // getComposeSticker can leave the shared paint at the sticker's alpha, so controls
                // reset it to opaque.
                mDragImagePaint.setAlpha(255);
                canvas.drawBitmap(mTopLeftControlImage, mTopLeftControlRect.left, mTopLeftControlRect.top, mDragImagePaint);
            }

        }

    }

    /**
     * 预留接口用于重置控制点的位置
     */
    protected void resetCornerDrawRect(Rect outRect, DragImageEntity dragImageEntity) {

    }

    /**
     * Top-right control, centered on mBorderDstPoint slots 6 and 7, the rotated top-right corner
     * after updateBorder's swap.
     */
    private void drawTopRightControlImage(DragImageEntity dragImageEntity, Canvas canvas) {

        if (mNeedTopRightControlImage && mTopRightControlImage != null && dragImageEntity != null) {

            if (mTopRightControlRect == null) {
                mTopRightControlRect = new Rect();
            }
            float[] dst = dragImageEntity.mBorderDstPoint;
            if (dst == null) {
                return;
            }
            //topRight
            mTopRightControlRect.set((int) (dst[6] - (mTopRightControlImage.getWidth() / 2)),
                    (int) (dst[7] - (mTopRightControlImage.getHeight() / 2)),
                    (int) (dst[6] + (mTopRightControlImage.getWidth() / 2)),
                    (int) (dst[7] + (mTopRightControlImage.getHeight() / 2)));


            resetCornerDrawRect(mTopRightControlRect, dragImageEntity);
            mDragImagePaint.setAlpha(255);
            canvas.drawBitmap(mTopRightControlImage, mTopRightControlRect.left, mTopRightControlRect.top, mDragImagePaint);
        }

    }

    /**
     * Copy control, centered on slots 2 and 3, the rotated bottom-left corner.
     */
    private void drawCopyControlImage(DragImageEntity dragImageEntity, Canvas canvas) {
        if (mNeedLeftBottomControlImage && mLeftBottomControlImage != null && dragImageEntity.mBorderDstPoint != null) {
            if (mLeftBottomControlRect == null) {
                mLeftBottomControlRect = new Rect();
            }
            //bottomleft
            mLeftBottomControlRect.set((int) (dragImageEntity.mBorderDstPoint[2] - mLeftBottomControlImage.getWidth() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[3] - mLeftBottomControlImage.getHeight() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[2] + mLeftBottomControlImage.getWidth() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[3] + mLeftBottomControlImage.getHeight() / 2));
            resetCornerDrawRect(mLeftBottomControlRect, dragImageEntity);
            mDragImagePaint.setAlpha(255);
            canvas.drawBitmap(mLeftBottomControlImage, mLeftBottomControlRect.left, mLeftBottomControlRect.top, mDragImagePaint);
        }
    }


    /**
     * Rotate-zoom control, centered on slots 0 and 1, the rotated bottom-right corner.
     */
    private void drawZoomRotateControlImage(DragImageEntity dragImageEntity, Canvas canvas) {

        if (mNeedBottomRightControlImage && mBottomRightControlImage != null && dragImageEntity.mBorderDstPoint != null) {
            if (mBottomRightControlRect == null) {
                mBottomRightControlRect = new Rect();
            }
            //bottomRight
            mBottomRightControlRect.set((int) (dragImageEntity.mBorderDstPoint[0] - mBottomRightControlImage.getWidth() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[1] - mBottomRightControlImage.getHeight() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[0] + mBottomRightControlImage.getWidth() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[1] + mBottomRightControlImage.getHeight() / 2));
            resetCornerDrawRect(mBottomRightControlRect, dragImageEntity);
            mDragImagePaint.setAlpha(255);
            canvas.drawBitmap(mBottomRightControlImage, mBottomRightControlRect.left, mBottomRightControlRect.top, mDragImagePaint);
        }
    }

    /**
     * 辅助线（分割线、边缘）的绘制
     */
    private void drawGuildLine(Canvas canvas, float imageTotalWidth, float imageTotalHeight, float offsetX, float offsetY) {

        //背景色
        canvas.drawColor(Color.parseColor("#33000000"));

        //中线
        if (mGuideLineDashPaint == null) {
            // The canvas is first filled with a background color. Paint and paths are built on the
            // first guide draw; the dash choice follows isOnlyCenterGuideLine at that moment, and
            // edge paths exist only if a detection flag was on then.
            Paint paint = new Paint();
            paint.setColor(bisectorEmphaseColor);
            if (!isOnlyCenterGuideLine) {
                paint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
            }
            paint.setStrokeWidth(DensityUtils.dp2px(0.5f));
            paint.setStyle(Paint.Style.STROKE);
            this.mGuideLineDashPaint = paint;
            this.mVerticalBisectorLinePath = new Path();
            this.mHorizontalBisectorLinePath = new Path();
            updateBisectionGuidelines(imageTotalWidth, imageTotalHeight, offsetX, offsetY);

            if (isEdgeCrossingDetectionEnabled || isBisectionAndEegeDetectionEnabled) {
                this.mTopEdgeLinePath = new Path();
                this.mLeftEdgeLinePath = new Path();
                this.mBottomEdgeLinePath = new Path();
                this.mRightEdgeLinePath = new Path();
                updateEdgeGuidelines(imageTotalWidth, imageTotalHeight, offsetX, offsetY);
            }
        }

        // With snapping on, each center line shows only while the entity is snapped to it;
        // otherwise both always show.
        if (isBisectionAndEegeDetectionEnabled) {
            if (isHorizontalBisectionDetected) {
                canvas.drawPath(mHorizontalBisectorLinePath, mGuideLineDashPaint);
            }
            if (isVerticalBisectionDetected) {
                canvas.drawPath(mVerticalBisectorLinePath, mGuideLineDashPaint);
            }
        } else {
            canvas.drawPath(mHorizontalBisectorLinePath, mGuideLineDashPaint);
            canvas.drawPath(mVerticalBisectorLinePath, mGuideLineDashPaint);
        }

        //三等分线
        if (this.mGuideLineSolidPaint == null && !isOnlyCenterGuideLine) {
            // Third lines are built once, and never when only the center lines are wanted.
            Paint solidPaint = new Paint();
            solidPaint.setColor(trisectorColor);
            solidPaint.setStyle(Paint.Style.STROKE);
            solidPaint.setStrokeWidth(DensityUtils.dp2px(0.5f));
            this.mGuideLineSolidPaint = solidPaint;
            this.mSolidGuildLinePath = new Path();
            updateTrisectionGuidelines(imageTotalWidth, imageTotalHeight, offsetX, offsetY);
        }

        // 如果只有中间的辅助线，不绘制三等分线
        if (this.mGuideLineSolidPaint != null && !isOnlyCenterGuideLine) {
            canvas.drawPath(mSolidGuildLinePath, mGuideLineSolidPaint);
        }

        // 在边缘检测功能打开时，才绘制边缘辅助线
        if (isEdgeCrossingDetectionEnabled || isBisectionAndEegeDetectionEnabled) {
            // An edge line shows while the first entity crosses it or while the dragged entity is
            // snapped to it.
            if (isTopEdgeCrossed || isTopEdgeSnapped) {
                canvas.drawPath(mTopEdgeLinePath, mGuideLineDashPaint);
            }

            if (isBottomEdgeCrossed || isBottomEdgeSnapped) {
                canvas.drawPath(mBottomEdgeLinePath, mGuideLineDashPaint);
            }

            if (isLeftEdgeCrossed || isLeftEdgeSnapped) {
                canvas.drawPath(mLeftEdgeLinePath, mGuideLineDashPaint);
            }

            if (isRightEdgeCrossed || isRightEdgeSnapped) {
                canvas.drawPath(mRightEdgeLinePath, mGuideLineDashPaint);
            }
        }
    }

    /**
     * mVerticalBisectorLinePath is the horizontal line through the rect's mid height and
     * mHorizontalBisectorLinePath the vertical line through its mid width, matching the flags that
     * gate them. Paths are null until the first guide draw, so calls before then do nothing.
     */
    protected void updateBisectionGuidelines(float imageTotalWidth, float imageTotalHeight, float offsetX, float offsetY) {
        // 绘制中心水平线
        if (mVerticalBisectorLinePath != null) {
            mVerticalBisectorLinePath.reset();
            mVerticalBisectorLinePath.moveTo(offsetX, imageTotalHeight / 2 + offsetY);
            mVerticalBisectorLinePath.lineTo(offsetX + imageTotalWidth, imageTotalHeight / 2 + offsetY);
        }

        // 绘制中心垂直线
        if (mHorizontalBisectorLinePath != null) {
            mHorizontalBisectorLinePath.reset();
            mHorizontalBisectorLinePath.moveTo(offsetX + imageTotalWidth / 2, offsetY);
            mHorizontalBisectorLinePath.lineTo(offsetX + imageTotalWidth / 2, offsetY + imageTotalHeight);
        }
    }

    /**
     * For a 900 by 600 rect at offset (0, 100), horizontal lines fall at y 300 and 500 and
     * vertical lines at x 300 and 600.
     */
    protected void updateTrisectionGuidelines(float imageTotalWidth, float imageTotalHeight, float offsetX, float offsetY) {
        if (mSolidGuildLinePath != null) {
            mSolidGuildLinePath.reset();
            // 绘制水平三等分线
            float horizontalThird = imageTotalHeight / 3;
            mSolidGuildLinePath.moveTo(offsetX, offsetY + horizontalThird);
            mSolidGuildLinePath.lineTo(offsetX + imageTotalWidth, offsetY + horizontalThird);
            mSolidGuildLinePath.moveTo(offsetX, horizontalThird * 2 + offsetY);
            mSolidGuildLinePath.lineTo(offsetX + imageTotalWidth, horizontalThird * 2 + offsetY);

            // 绘制垂直三等分线
            float verticalThird = imageTotalWidth / 3;
            mSolidGuildLinePath.moveTo(offsetX + verticalThird, offsetY);
            mSolidGuildLinePath.lineTo(offsetX + verticalThird, imageTotalHeight + offsetY);
            mSolidGuildLinePath.moveTo(offsetX + verticalThird * 2, offsetY);
            mSolidGuildLinePath.lineTo(offsetX + verticalThird * 2, imageTotalHeight + offsetY);
        }


    }

    /**
     * Traces the four sides of the rect; each path is null unless edge detection was on at the
     * first guide draw.
     */
    protected void updateEdgeGuidelines(float imageTotalWidth, float imageTotalHeight, float offsetX, float offsetY) {
        if (mTopEdgeLinePath != null) {
            mTopEdgeLinePath.reset();
            mTopEdgeLinePath.moveTo(offsetX, offsetY);
            mTopEdgeLinePath.lineTo(offsetX + imageTotalWidth, offsetY);
        }
        if (mLeftEdgeLinePath != null) {
            mLeftEdgeLinePath.reset();
            mLeftEdgeLinePath.moveTo(offsetX, offsetY);
            mLeftEdgeLinePath.lineTo(offsetX, offsetY + imageTotalHeight);
        }
        if (mRightEdgeLinePath != null) {
            mRightEdgeLinePath.reset();
            mRightEdgeLinePath.moveTo(offsetX + imageTotalWidth, offsetY);
            mRightEdgeLinePath.lineTo(offsetX + imageTotalWidth, offsetY + imageTotalHeight);
        }
        if (mBottomEdgeLinePath != null) {
            mBottomEdgeLinePath.reset();
            mBottomEdgeLinePath.moveTo(offsetX, offsetY + imageTotalHeight);
            mBottomEdgeLinePath.lineTo(offsetX + imageTotalWidth, offsetY + imageTotalHeight);
        }
    }

    /**
     * Undoes eraser-page zoom on exit: puts back srcImageRect, bitmapMatrix and every entity
     * matrix and center from the snapshots taken on entry. It needs one snapshot per entity, and
     * it skips all of this when userScale is exactly 1.
     */
    public void recoverParamForUserScale() {
        if (userScale != 1.0f) {

            if (srcImageRect != null) {
                srcImageRect.set(tempSrcImageRect);
            }
            bitmapMatrix.set(tempBitmapMatrix);
            for (int i = 0; i < dragImageEntities.size(); i++) {
                DragImageEntity dragImageEntity = dragImageEntities.get(i);
                dragImageEntity.mDragImageMatrix.set(tempStickerMatrix.get(i));
                PointF pointF = tempStickerDstPoint.get(i);
                dragImageEntity.mDragImageDstPoint[8] = pointF.x;
                dragImageEntity.mDragImageDstPoint[9] = pointF.y;
            }
            userScale = 1.0f;
        }
    }

    /**
     * 设置是否总是在选中状态(true 为总是选中 false为允许取消选中)
     */
    public void setIsAlwaysInSelectedMode(boolean isAlwaysInSelectedMode) {
        // Turning it on also forces selection and redraws; turning it off leaves the current
        // selection alone.
        this.isAlwaysInSelectedMode = isAlwaysInSelectedMode;
        if (isAlwaysInSelectedMode) {
            isSelectedMode = true;
            invalidate();
        }
    }

    /**
     * Draws in layers: the background clipped to srcImageRect, the guides, then each entity from
     * bottom to top. Entity matrices hold only translation and scale, so each entity is drawn on a
     * canvas rotated about its center, and its border and hook go on that rotated canvas. Corner
     * controls and edit frames are drawn after the restore, because their points were already
     * rotated by updateBorder.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Lazy, so the filter exists before getComposeSticker and the mask canvas use it.
        if (drawFilter == null) {
            drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        }
        if (srcImageRect == null) {
            return;
        }

        // Without the boundary limit, the clip below is undone right after the background.
        if (!isLimitBoundary) {
            canvas.save();
        }

        canvas.setDrawFilter(drawFilter);
        //缩放拖动时的边界矫正
        canvas.clipRect(srcImageRect.left, srcImageRect.top, srcImageRect.right, srcImageRect.bottom);

        //绘制背景图、图片
        if (BitmapUtils.isAvailable(this.displayBitmap)) {
            canvas.drawBitmap(this.displayBitmap, bitmapMatrix, null);
        }

        if (!isLimitBoundary) {
            canvas.restore();
        }

        // showGuideLine绘制分割线
        if (isGuideLineEnabled && showGuideLine) {
            drawGuildLine(canvas, srcImageRect.width(), srcImageRect.height(), srcImageRect.left, srcImageRect.top);
        }

        int dragImageEntitiesSize = dragImageEntities.size();//水印/贴纸数量
        int i = 0;
        for (DragImageEntity dragImageEntity : dragImageEntities) {
            i++;

            int csave = canvas.save();
            if (dragImageEntity.mDragImageDstPoint != null) {
                // Rotation lives in mDragImageShowDegree and is applied here around the center
                // held in slots 8 and 9.
                canvas.rotate(dragImageEntity.mDragImageShowDegree,
                        dragImageEntity.mDragImageDstPoint[8], dragImageEntity.mDragImageDstPoint[9]);
            }

            //擦除的时候 cover layer 变透明
            int alpha = mIsNeedChangeAlpha && i - 1 == mCurrentTypeLastPosition
                    ? dragImageEntity.mAlpha * 70 / 100 : dragImageEntity.mAlpha;

            // A subclass may draw the entity itself; otherwise the mask-composed bitmap is drawn.
            // While a stroke is being painted, the current entity's alpha drops to 70 percent, so
            // 255 becomes 178.
            if (!drawComposedSticker(canvas, i - 1, dragImageEntity.mDragImageMatrix, mDragImagePaint)) {
                Bitmap temp = getComposeSticker(i - 1, dragImageEntity.mDragImage, false, alpha);

                if (BitmapUtils.isValid(temp)) {
                    canvas.drawBitmap(temp, dragImageEntity.mDragImageMatrix, mDragImagePaint);
                }
            }

            // The solid border goes on the top entity, or on first run on
            // mCurrentTypeLastPosition, and only for entities of this view's type.
            if (isNeedBorder && isSelectedMode && mShowFrameHint && mIsBorderVisible
                    && ((i == dragImageEntitiesSize) || (mIsNeedShowCurrentType && isFirstRun && i - 1 == mCurrentTypeLastPosition))
                    && isCurrentTypeEntity(dragImageEntity)) {
                drawBorder(dragImageEntity, canvas);
            }
            //水印（贴纸）擦除时画出框框
            if (isEraserStartMode && i - 1 == mCurrentTypeLastPosition) {
                drawBorderForEraser(dragImageEntity, canvas);
            }

            drawDragEntity(dragImageEntity, canvas);
            canvas.restoreToCount(csave);

            // Controls and edit frames follow the same entity choice as the border but hide while
            // a finger is down.
            if (isSelectedMode && !hasActionTouch
                    && ((i == dragImageEntitiesSize) || (mIsNeedShowCurrentType && isFirstRun && i - 1 == mCurrentTypeLastPosition))
                    && isCurrentTypeEntity(dragImageEntity)) {
                if (mShowEditableFrameHint) {
                    // Edit borders are already rotated by updateBorder, so they are drawn on the
                    // unrotated canvas as closed quads.
                    for (float[] tempF : dragImageEntity.mEditBorderDstPoint) {
                        mBorderBaselinePath.reset();
                        mBorderBaselinePath.moveTo(tempF[0], tempF[1]);
                        mBorderBaselinePath.lineTo(tempF[2], tempF[3]);
                        mBorderBaselinePath.lineTo(tempF[4], tempF[5]);
                        mBorderBaselinePath.lineTo(tempF[6], tempF[7]);
                        mBorderBaselinePath.lineTo(tempF[0], tempF[1]);
                        canvas.drawPath(mBorderBaselinePath, mEditBorderPaint);
                    }
                }
                drawHorizontalFlipControlImage(dragImageEntity, canvas);//水印(贴图)左上角控制点的绘制
                drawTopRightControlImage(dragImageEntity, canvas);
                drawZoomRotateControlImage(dragImageEntity, canvas);
                drawCopyControlImage(dragImageEntity, canvas);
            }
        }
    }

    /**
     * Hook: return true after drawing entity index with the given matrix and paint to skip the
     * default drawing.
     */
    protected boolean drawComposedSticker(Canvas canvas, int index, Matrix matrix, Paint paint) {
        return false;
    }

    /**
     * Returns the bitmap onDraw should draw, leaving mDragImagePaint at the alpha to draw it with.
     * With no masks, or no stroke yet on this entity, it returns the sticker unchanged with the
     * paint at alpha. Otherwise it clears the entity's compose canvas, draws the sticker at alpha,
     * then the mask with DST_OUT, and returns the composed bitmap with the paint back at 255,
     * since alpha is already baked in.
     */
    protected Bitmap getComposeSticker(int index, Bitmap temp, boolean genNewBitmap, int alpha) {
        if (mStickerCompose.size() == 0 || mDragImageMask.size() == 0) {
            //如果没有绘制缓存 则返回原图
            mDragImagePaint.setAlpha(alpha);
            return temp;
        }
        StickerCompose stickerCompose = mStickerCompose.get(index);

        if (!stickerCompose.hasDrawn && !genNewBitmap) {
            mDragImagePaint.setAlpha(alpha);
            return temp;
        }

        Bitmap temp2 = mDragImageMask.get(index);

        // Regenerating for a flipped entity mirrors the mask first; getBitmapByDraw recycles the
        // old mask, so the list slot is replaced at once.
        if (genNewBitmap && stickerCompose.isFlipped) {
            temp2 = getBitmapByDraw(temp2, true);
            mDragImageMask.set(index, temp2);
        }

        Canvas mComposeCanvas = stickerCompose.composeCanvas;
        //清理画布
        mComposeCanvas.drawPaint(mClearPaint);
        if (drawFilter == null) {
            drawFilter = new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        }
        mComposeCanvas.setDrawFilter(drawFilter);
        mDragImagePaint.setAlpha(alpha);
        mComposeCanvas.drawBitmap(temp, 0, 0, mDragImagePaint);

        if (temp2 != null) {
            mComposeCanvas.drawBitmap(temp2, 0, 0, mPaint);
        }
        mDragImagePaint.setAlpha(255);
        return stickerCompose.composedBitmap;
    }

    public void scaleView(Matrix matrix) {
    }

    /**
     * Hit-tests only the top entity's edit borders with the same two-pair side test as
     * isInDragViewRect; when rects overlap the last matching index wins, and -1 means none.
     */
    public int isInEditBorderRect(float x, float y) {
        DragImageEntity dragImageEntitiesLast = null;
        if (this.dragImageEntities.size() > 0) {
            dragImageEntitiesLast = this.dragImageEntities.get(this.dragImageEntities.size() - 1);
        }
        int POS = -1;
        if (dragImageEntitiesLast != null) {
            List<float[]> rectFs = dragImageEntitiesLast.mEditBorderDstPoint;
            for (int i = 0; i < rectFs.size(); i++) {
                float[] dstPs = rectFs.get(i);
                boolean isLeftFlag = isPointUpLine(dstPs[0], dstPs[1], dstPs[2], dstPs[3], x, y);
                boolean isRightFlag = isPointUpLine(dstPs[4], dstPs[5], dstPs[6], dstPs[7], x, y);
                if (isLeftFlag ^ isRightFlag) {
                    boolean isTopFlag = isPointUpLine(dstPs[2], dstPs[3], dstPs[4], dstPs[5], x, y);
                    boolean isBottomFlag = isPointUpLine(dstPs[6], dstPs[7], dstPs[0], dstPs[1], x, y);
                    if (isTopFlag ^ isBottomFlag) {
                        POS = i;
                    }
                }
            }
        }
        return POS;
    }

    /**
     * Ignores callers so the FIT_CENTER set in init stays; the background is fitted by
     * updateDrawImageRect in any case.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
    }

    public Paint getDragImagePaint() {
        return mDragImagePaint;
    }

    /**
     * Gives an entity its starting scale and center, then rebuilds its corner arrays and matrix.
     * Scale comes from saved location info on recovery, from a fraction of the view for new
     * entities, or from the old source size to keep on-screen size when the bitmap is swapped;
     * every path clamps to limits set from the view size. mDragImagePaint is first created here,
     * so onDraw needs an entity to have passed through here before it runs.
     */
    public void updateDragImageInitMatrix(DragImageEntity dragImageEntity, boolean isLoadRecovery, boolean isCopy) {
        if (mDragImagePaint == null) {
            mDragImagePaint = new Paint();
            mDragImagePaint.setAntiAlias(true);//抗锯齿
            mDragImagePaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            mDragImagePaint.setFilterBitmap(true);
        }
        if (dragImageEntity.mDragImageMatrix == null) {
            dragImageEntity.mDragImageMatrix = new Matrix();
        }

        if (dragImageEntity.mDragImageCenterPoint == null) {
            dragImageEntity.mDragImageCenterPoint = new PointF();
        }

        // Recovery rescales the saved width from the old base width to the current rect: saved
        // width 300 on base 600, rect width 900 and a 150 px bitmap give 300 * 900 / 600 / 150 =
        // 3, then clamped.
        if (isLoadRecovery && dragImageEntity.dragImageLocationInfo != null && dragImageEntity.dragImageLocationInfo.getMInitialWidth() > 0 && dragImageEntity.dragImageLocationInfo.getMBaseWidth() > 0 && srcImageRect != null) {
            float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            dragImageEntity.mScaleMax = SCALE_MAX * viewWidth / dragImageEntity.mDragImage.getWidth();
            dragImageEntity.mScaleMin = SCALE_MIN * viewWidth / dragImageEntity.mDragImage.getWidth();

            dragImageEntity.mDragImageScale = dragImageEntity.dragImageLocationInfo.getMInitialWidth() * srcImageRect.width() / dragImageEntity.dragImageLocationInfo.getMBaseWidth() / dragImageEntity.mDragImage.getWidth();
            if (dragImageEntity.mDragImageScale > dragImageEntity.mScaleMax) {
                dragImageEntity.mDragImageScale = dragImageEntity.mScaleMax;
            } else if (dragImageEntity.mDragImageScale < dragImageEntity.mScaleMin) {
                dragImageEntity.mDragImageScale = dragImageEntity.mScaleMin;
            }
        } else {
            // Landscape or square bitmaps are sized by width, portrait ones by height.
            if (dragImageEntity.mDragImage.getWidth() >= dragImageEntity.mDragImage.getHeight()) {
                float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
                dragImageEntity.mScaleMax = SCALE_MAX * viewWidth / dragImageEntity.mDragImage.getWidth();
                dragImageEntity.mScaleMin = SCALE_MIN * viewWidth / dragImageEntity.mDragImage.getWidth();

                if (isLoadRecovery || dragImageEntity.mDragImageSrcPoint == null) {
                    // A new sticker's width takes mWidthScale of the content width: 1000 px at 0.5
                    // over a 250 px bitmap gives scale 2.
                    float mWidth = viewWidth * mWidthScale;
                    dragImageEntity.mDragImageScale = mWidth / dragImageEntity.mDragImage.getWidth();
                    if (dragImageEntity.mDragImage.getHeight() * dragImageEntity.mDragImageScale > mWidth) {
                        dragImageEntity.mDragImageScale = mWidth / dragImageEntity.mDragImage.getHeight();
                    }

                } else {
                    // Slot 4 is the width the src points were built for; multiplying by the old
                    // scale and dividing by the current width keeps the on-screen width, so a 200
                    // px bitmap at 1.5 replaced by a 300 px one gets scale 1.
                    dragImageEntity.mDragImageScale = dragImageEntity.mDragImageSrcPoint[4] * dragImageEntity.mDragImageScale / dragImageEntity.mDragImage.getWidth();
                    if (dragImageEntity.mDragImageScale > dragImageEntity.mScaleMax) {
                        dragImageEntity.mDragImageScale = dragImageEntity.mScaleMax;
                    } else if (dragImageEntity.mDragImageScale < dragImageEntity.mScaleMin) {
                        dragImageEntity.mDragImageScale = dragImageEntity.mScaleMin;
                    }
                }
            } else {
                // Mirror of the width branch for portrait bitmaps, using content height,
                // mHeightScale and slot 5.
                float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
                dragImageEntity.mScaleMax = SCALE_MAX * viewHeight / dragImageEntity.mDragImage.getHeight();
                dragImageEntity.mScaleMin = SCALE_MIN * viewHeight / dragImageEntity.mDragImage.getHeight();

                if (isLoadRecovery || dragImageEntity.mDragImageSrcPoint == null) {
                    float mHeight = viewHeight * mHeightScale;
                    dragImageEntity.mDragImageScale = mHeight / dragImageEntity.mDragImage.getHeight();
                    if (dragImageEntity.mDragImage.getWidth() * dragImageEntity.mDragImageScale > mHeight) {
                        dragImageEntity.mDragImageScale = mHeight / dragImageEntity.mDragImage.getWidth();
                    }
                } else {
                    dragImageEntity.mDragImageScale = dragImageEntity.mDragImageSrcPoint[5] * dragImageEntity.mDragImageScale / dragImageEntity.mDragImage.getHeight();
                    if (dragImageEntity.mDragImageScale > dragImageEntity.mScaleMax) {
                        dragImageEntity.mDragImageScale = dragImageEntity.mScaleMax;
                    } else if (dragImageEntity.mDragImageScale < dragImageEntity.mScaleMin) {
                        dragImageEntity.mDragImageScale = dragImageEntity.mScaleMin;
                    }
                }
            }
        }
        if (isLoadRecovery && dragImageEntity.dragImageLocationInfo != null && dragImageEntity.dragImageLocationInfo.getMInitialCenterPoint() != null && dragImageEntity.dragImageLocationInfo.getMBaseWidth() > 0) {
            // Saved centers scale by the same base-to-rect ratio; a zero or negative saved
            // coordinate falls back to the rect's left or top.
            float ratio = srcImageRect.width() / dragImageEntity.dragImageLocationInfo.getMBaseWidth();
            dragImageEntity.mDragImageCenterPoint.x = dragImageEntity.dragImageLocationInfo.getMInitialCenterPoint().x > 0 ? srcImageRect.left + dragImageEntity.dragImageLocationInfo.getMInitialCenterPoint().x * ratio : this.srcImageRect.left;
            dragImageEntity.mDragImageCenterPoint.y = dragImageEntity.dragImageLocationInfo.getMInitialCenterPoint().y > 0 ? srcImageRect.top + dragImageEntity.dragImageLocationInfo.getMInitialCenterPoint().y * ratio : this.srcImageRect.top;
            int count = dragImageEntities.size();
            // When this entity's saved center equals the one before it, it is nudged by a random 0
            // to 29 px per axis and not clamped; otherwise it is clamped to the margins.
            if (count > 1) {
                DragImageLocationInfo lastInfo = dragImageEntities.get(count - 2).dragImageLocationInfo;
                if (lastInfo != null && lastInfo.getMInitialCenterPoint() != null) {
                    PointF lastCenterPoint = lastInfo.getMInitialCenterPoint();
                    if (dragImageEntity.dragImageLocationInfo.getMInitialCenterPoint().equals(lastCenterPoint.x, lastCenterPoint.y)) {
                        Random random = new Random();
                        int randomX = random.nextInt(maxOffset);
                        int randomY = random.nextInt(maxOffset);
                        dragImageEntity.mDragImageCenterPoint.x += randomX;
                        dragImageEntity.mDragImageCenterPoint.y += randomY;
                    } else {
                        dealOutOfBounds(dragImageEntity);
                    }
                } else {
                    dealOutOfBounds(dragImageEntity);
                }
            } else {
                dealOutOfBounds(dragImageEntity);
            }
        } else {
            if (dragImageEntity.mDragImageDstPoint != null) {
                // Entities that already have points keep their current screen center, as happens
                // when updateDrawImageRect re-places them after a resize.
                dragImageEntity.mDragImageCenterPoint.x = dragImageEntity.mDragImageDstPoint[8];
                dragImageEntity.mDragImageCenterPoint.y = dragImageEntity.mDragImageDstPoint[9];
                dealOutOfBounds(dragImageEntity);
            } else {
                float width = dragImageEntity.mDragImageScale * dragImageEntity.mDragImage.getWidth();
                float height = dragImageEntity.mDragImageScale * dragImageEntity.mDragImage.getHeight();
                // A preset nine-grid position is used only when the scaled sticker fits strictly
                // inside the rect and this is not a copy.
                if (!isCopy && dragImageEntity.dragImageLocationInfo != null && dragImageEntity.dragImageLocationInfo.getMInitialBorderPosition() != null && width < this.srcImageRect.width() && height < this.srcImageRect.height()) {
                    NinePatchPosition borderPosition = dragImageEntity.dragImageLocationInfo.getMInitialBorderPosition();
                    setBorderPlacedCenterPoint(dragImageEntity, borderPosition);
                } else {
                    if (dragImageEntities.size() == 1) {
                        // The only entity starts at the configured fractions of the rect.
                        dragImageEntity.mDragImageCenterPoint.x = srcImageRect.left + srcImageRect.width() * mInitialCenterOffsetX;
                        dragImageEntity.mDragImageCenterPoint.y = srcImageRect.top + srcImageRect.height() * mInitialCenterOffsetY;
                        dealOutOfBounds(dragImageEntity);
                    } else {
                        if (isCopy && dragImageEntities.size() > 1) {
                            // When called from setDragImage or addDragImage the last entry is the
                            // entity just appended, whose location info was copied from the
                            // source.
                            DragImageLocationInfo lastInfo = dragImageEntities.get(dragImageEntities.size() - 1).dragImageLocationInfo;
                            if (lastInfo != null && lastInfo.getMInitialCenterPoint() != null) {
                                PointF lastCenterPoint = lastInfo.getMInitialCenterPoint();
                                if (dragImageEntity.dragImageLocationInfo.getMInitialCenterPoint().equals(lastCenterPoint.x, lastCenterPoint.y)) {
                                    Random random = new Random();
                                    int randomX = random.nextInt(maxOffset);
                                    int randomY = random.nextInt(maxOffset);
                                    dragImageEntity.mDragImageCenterPoint.x += randomX;
                                    dragImageEntity.mDragImageCenterPoint.y += randomY;
                                } else {
                                    dealOutOfBounds(dragImageEntity);
                                }
                            } else {
                                // Without location info the copy moves away from the copied
                                // center: relatively, a 200 by 100 sticker shifts 50 right and 100
                                // down; otherwise both axes move by absoluteCopyOffsetInPixels.
                                float baseStickSize = Math.min(width, height);
                                if (useRelativeCopyOffset && baseStickSize > 0) {
                                    if (height <= width) {
                                        dragImageEntity.mDragImageCenterPoint.x += (baseStickSize / 2);
                                        dragImageEntity.mDragImageCenterPoint.y += baseStickSize;
                                    } else {
                                        dragImageEntity.mDragImageCenterPoint.x += baseStickSize;
                                        dragImageEntity.mDragImageCenterPoint.y += baseStickSize / 2;
                                    }
                                } else {
                                    dragImageEntity.mDragImageCenterPoint.x += absoluteCopyOffsetInPixels;
                                    dragImageEntity.mDragImageCenterPoint.y += absoluteCopyOffsetInPixels;
                                }
                                dealOutOfBounds(dragImageEntity);
                            }
                        } else {
                            // Further new stickers land at a random spot.
                            setRandomCenterPoint(dragImageEntity);
                        }
                    }
                }
            }
        }
        if (isLoadRecovery && dragImageEntity.dragImageLocationInfo != null) {
            // Recovery restores the saved rotation; other paths keep mDragImageDegree as it is,
            // which is how a copy inherits its source's angle.
            dragImageEntity.mDragImageDegree = dragImageEntity.dragImageLocationInfo.getMInitialDegree();
        }
        // Corners in order top-left, top-right, bottom-right, bottom-left, then the center in
        // slots 8 and 9. The destination and border arrays start as copies and are overwritten by
        // updateMatrix and updateBorder.
        dragImageEntity.mDragImageSrcPoint = new float[]{0, 0,
                dragImageEntity.mDragImage.getWidth(), 0,
                dragImageEntity.mDragImage.getWidth(), dragImageEntity.mDragImage.getHeight(),
                0, dragImageEntity.mDragImage.getHeight(),
                dragImageEntity.mDragImage.getWidth() / 2f,
                dragImageEntity.mDragImage.getHeight() / 2f
        };

        dragImageEntity.mDragImageDstPoint = dragImageEntity.mDragImageSrcPoint.clone();

        dragImageEntity.mBorderDstPoint = dragImageEntity.mDragImageSrcPoint.clone();

        // Each edit rect, in the sticker's own pixel space, becomes a 10-float array with the same
        // corner order, plus a destination copy that updateBorder maps.
        if (dragImageEntity.editBorders != null) {
            dragImageEntity.mEditBorderSrcPoint.clear();
            dragImageEntity.mEditBorderDstPoint.clear();
            for (RectF tempRect : dragImageEntity.editBorders) {
                float[] tempF = new float[10];
                tempF[0] = tempRect.left;
                tempF[1] = tempRect.top;
                tempF[2] = tempRect.right;
                tempF[3] = tempRect.top;
                tempF[4] = tempRect.right;
                tempF[5] = tempRect.bottom;
                tempF[6] = tempRect.left;
                tempF[7] = tempRect.bottom;
                tempF[8] = tempRect.width() / 2f;
                tempF[9] = tempRect.height() / 2f;
                dragImageEntity.mEditBorderSrcPoint.add(tempF);
                dragImageEntity.mEditBorderDstPoint.add(tempF.clone());

            }
        }

        updateMatrix(dragImageEntity);
    }

    /**
     * Picks a uniform random point in the rect, then pulls it in so the sticker plus half the
     * padding stays inside on any axis where the rect is larger: with width 1000, sticker 200 and
     * padding 50, x is kept between 125 and 875.
     */
    private void setRandomCenterPoint(DragImageEntity dragImageEntity) {
        float width = dragImageEntity.mDragImageScale * dragImageEntity.mDragImage.getWidth();
        float height = dragImageEntity.mDragImageScale * dragImageEntity.mDragImage.getHeight();
        if (dragImageEntity.mDragImageCenterPoint == null || srcImageRect == null) {
            return;
        }
        float randomX = (float) (Math.random() * srcImageRect.width());
        float randomY = (float) (Math.random() * srcImageRect.height());

        if (srcImageRect.width() > width) {
            randomX = Math.min(Math.max(randomX, (paddingSize + width) / 2), srcImageRect.width() - (width + paddingSize) / 2);
        }
        if (srcImageRect.height() > height) {
            randomY = Math.min(Math.max(randomY, (paddingSize + height) / 2), srcImageRect.height() - (height + paddingSize) / 2);
        }
        dragImageEntity.mDragImageCenterPoint.x = srcImageRect.left + randomX;
        dragImageEntity.mDragImageCenterPoint.y = srcImageRect.top + randomY;
        dealOutOfBounds(dragImageEntity);
    }

    /**
     * Clamps only the center, not the edges, into srcImageRect shrunk by the moving-region
     * margins: with left 0 and mLeft 20, a center x of 5 becomes 20. Needs srcImageRect and the
     * center to be non-null.
     */
    public void dealOutOfBounds(DragImageEntity dragImageEntity) {
        if (dragImageEntity.mDragImageCenterPoint.x < srcImageRect.left + mLeft) {
            dragImageEntity.mDragImageCenterPoint.x = srcImageRect.left + mLeft;
        } else if (dragImageEntity.mDragImageCenterPoint.x > srcImageRect.right - mRight) {
            dragImageEntity.mDragImageCenterPoint.x = srcImageRect.right - mRight;
        }

        if (dragImageEntity.mDragImageCenterPoint.y < srcImageRect.top + mTop) {
            dragImageEntity.mDragImageCenterPoint.y = srcImageRect.top + mTop;
        } else if (dragImageEntity.mDragImageCenterPoint.y > srcImageRect.bottom - mBottom) {
            dragImageEntity.mDragImageCenterPoint.y = srcImageRect.bottom - mBottom;
        }
    }

    /**
     * 更新dragEntity的matrix矩阵
     */
    public void updateMatrix(DragImageEntity dragImageEntity) {
        // Builds translation and scale only: translate so the bitmap's center lands on
        // mDragImageCenterPoint, map the source points so slots 8 and 9 hold that center, then
        // scale around it. Rotation stays outside the matrix in mDragImageShowDegree, which is
        // refreshed here before updateBorder rewrites the destination and border corners.
        if (dragImageEntity.mDragImageMatrix == null) {
            return;
        }
        dragImageEntity.mDragImageMatrix.reset();
        dragImageEntity.mDragImageMatrix.postTranslate(dragImageEntity.mDragImageCenterPoint.x - (dragImageEntity.mDragImage.getWidth() / 2), dragImageEntity.mDragImageCenterPoint.y - (dragImageEntity.mDragImage.getHeight() / 2));


        // This first mapping is unscaled; it only fixes the pivot, and updateBorder overwrites the
        // corners.
        dragImageEntity.mDragImageMatrix.mapPoints(dragImageEntity.mDragImageDstPoint, dragImageEntity.mDragImageSrcPoint);

        dragImageEntity.mDragImageMatrix.postScale(dragImageEntity.mDragImageScale, dragImageEntity.mDragImageScale,
                dragImageEntity.mDragImageDstPoint[8],
                dragImageEntity.mDragImageDstPoint[9]);
        updateDragImageShowDegree(dragImageEntity);
        updateBorder(dragImageEntity);
    }

    public void setIsCopy(boolean isCopy) {
        mIsCopy = isCopy;
    }

    /**
     * Not View.getAlpha(): this overload returns the entity's 0 to 255 alpha.
     */
    public int getAlpha(@NonNull DragImageEntity dragImageEntity) {
        return dragImageEntity.mAlpha;
    }

    /**
     * Rebuilds blur and alpha of both stroke paints from the current stroke width, so it must run
     * after the width is set, as setStickerEraserSize does. A width of 20 at softness 0.5 gives
     * blur radius 5.01 and alpha 150; the extra 0.01 keeps the radius above zero, which
     * BlurMaskFilter needs.
     */
    public void setStickerMaskSize(float stickerMaskSize) {
        mStickerMaskSize = stickerMaskSize;
        float blurRadius = mEraserPaint.getStrokeWidth() * mStickerMaskSize / 2f + 0.01f;
        mEraserPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
        mRecoverPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
        //根据强度设置画笔的透明度
        int alpha = (int) ((1f - mStickerMaskSize) * 210f + 45f);
        mEraserPaint.setAlpha(alpha);
        mRecoverPaint.setAlpha(alpha);
    }

    /**
     * 设置橡皮擦画笔大小（换算到贴纸坐标系）
     */
    public void setStickerEraserSize(float stickerSize) {
        // Converts the screen brush into mask pixels by dividing out the eraser zoom and the
        // entity scale: 30 px at zoom 1.5 on a sticker at scale 2 becomes 10.
        mStickerEraserSize = stickerSize;
        if (ListUtils.isValidIndex(dragImageEntities, mCurrentTypeLastPosition)) {
            DragImageEntity dragImageEntity = dragImageEntities.get(mCurrentTypeLastPosition);
            if (dragImageEntity != null) {
                float size = stickerSize / userScale / dragImageEntity.mDragImageScale;
                mEraserPaint.setStrokeWidth(size);
                mRecoverPaint.setStrokeWidth(size);
            }
        }
        setStickerMaskSize(mStickerMaskSize);
    }

    /**
     * Entity scale relative to the rect width, multiplied by maxEdge: scale 0.5 in a 1000 px wide
     * rect with maxEdge 4000 gives 2; 1 before layout.
     */
    public float getScale(@NonNull DragImageEntity dragImageEntity, int maxEdge) {
        float scale = 1;
        if (srcImageRect != null) {
            scale = dragImageEntity.mDragImageScale / srcImageRect.width() * maxEdge;
        }
        return scale;
    }

    /**
     * The listener setters store the reference only; null turns that callback off.
     */
    public void setOnTopLeftImageTouchListener(TopLeftTouchListener listener) {
        this.mTopLeftListener = listener;
    }

    public void setOnTopRightImageTouchListener(TopRightTouchListener listener) {
        this.mTopRightListener = listener;

    }

    public void setOnBottomRightImageTouchListener(BottomRightTouchListener listener) {
        this.mBottomRightListener = listener;
    }

    public void setOnBottomLeftImageTouchListener(BottomLeftTouchListener listener) {
        this.mBottomLeftListener = listener;
    }

    public void setOnDragViewTouchListener(DragViewTouchListener listener) {
        this.mListener = listener;
    }

    public void setOnDragEntitiesChangedListener(EntitiesChangedListener listener) {
        this.mDragEntitiesChangedListener = listener;
    }

    public void setEraserDrawListener(EraserDrawListener listener) {
        this.mEraserDrawListener = listener;
    }

    /**
     * 更新图片显示区域矩形
     */
    public void updateDrawImageRect() {

        // Fits the background into the padded content area like FIT_CENTER and writes the result
        // to srcImageRect and bitmapMatrix, then re-places every entity, rebuilds guide paths and
        // redraws. On a zero size it returns with bitmapMatrix reset and srcImageRect unchanged.
        if (bitmapMatrix == null) {
            bitmapMatrix = new Matrix();
        }
        bitmapMatrix.reset();
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        int dw = displayBitmap != null ? displayBitmap.getWidth() : w;
        int dh = displayBitmap != null ? displayBitmap.getHeight() : h;
        if (h <= 0 || w <= 0 || dw <= 0 || dh <= 0) {
            return;
        }

        if (srcImageRect == null) {
            srcImageRect = new RectF();
        }
        float scale;//比例
        // Cross-multiplied aspect comparison: a 2000 by 1000 bitmap in a 1000 by 1500 view gives
        // 3,000,000 > 1,000,000, so scale 0.5, height 500 and rect (0, 500, 1000, 1000).
        if (dw * h > dh * w) { // 更适合水平挤满屏幕
            scale = w * 1.0f / dw;
            float tempH = dh * scale;
            srcImageRect.set(getPaddingLeft(), (h - tempH) / 2 + getPaddingTop(), w + getPaddingLeft(), (h + tempH) / 2 + getPaddingTop());
        } else { // 更适合上下铺满整屏
            scale = h * 1.0f / dh;
            float tempW = dw * scale;
            srcImageRect.set((w - tempW) / 2 + getPaddingLeft(), getPaddingTop(), (w + tempW) / 2 + getPaddingLeft(), h + getPaddingTop());
        }
        //计算当前Matrix为中心scale坐标系  距离左上角的位移坐标
        bitmapMatrix.postScale(scale, scale);
        // Moves the scaled bitmap so its center meets the rect's center.
        bitmapMatrix.postTranslate(srcImageRect.centerX() - dw * scale / 2,
                srcImageRect.centerY() - dh * scale / 2);

        for (DragImageEntity dragImageEntity : dragImageEntities) {
            // Not a recovery, so entities with points keep their screen centers and get fresh
            // clamps and limits.
            updateDragImageInitMatrix(dragImageEntity, false, false);
        }

        if (isGuideLineEnabled) {
            updateBisectionGuidelines(srcImageRect.width(), srcImageRect.height(), srcImageRect.left, srcImageRect.top);
            updateTrisectionGuidelines(srcImageRect.width(), srcImageRect.height(), srcImageRect.left, srcImageRect.top);
            if (isEdgeCrossingDetectionEnabled || isBisectionAndEegeDetectionEnabled) {
                updateEdgeGuidelines(srcImageRect.width(), srcImageRect.height(), srcImageRect.left, srcImageRect.top);
            }
        }

        invalidate();
    }

    /**
     * 计算贴纸放在九宫格某个位置时的中心点（相对于图片显示区域）
     */
    public PointF getBorderPlacedCenterPoint(DragImageEntity dragImageEntity, NinePatchPosition position) {

        // Positions are relative to the rect's top-left; edge positions keep the sticker plus half
        // the padding inside, so a 200 px wide sticker with padding 50 on the left edge gets x
        // 125, leaving 25 px. Returns (0, 0) before layout.
        float width = dragImageEntity.mDragImageScale * dragImageEntity.mDragImage.getWidth();
        float height = dragImageEntity.mDragImageScale * dragImageEntity.mDragImage.getHeight();
        float x = 0f, y = 0f;
        if (srcImageRect != null) {
            x = srcImageRect.width() / 2;
            y = srcImageRect.height() / 2;
            switch (position) {
                case LEFT_EDGE:
                    x = (width + paddingSize) / 2;
                    y = srcImageRect.height() / 2;
                    break;

                case LEFT_TOP_CORNER:
                    x = (width + paddingSize) / 2;
                    y = (height + paddingSize) / 2;
                    break;

                case TOP_EDGE:
                    x = srcImageRect.width() / 2;
                    y = (height + paddingSize) / 2;
                    break;

                case RIGHT_TOP_CORNER:
                    x = srcImageRect.width() - (width + paddingSize) / 2;
                    y = (height + paddingSize) / 2;
                    break;

                case RIGHT_EDGE:
                    x = srcImageRect.width() - (width + paddingSize) / 2;
                    y = srcImageRect.height() / 2;
                    break;

                case RIGHT_BOTTOM_CORNER:
                    x = srcImageRect.width() - (width + paddingSize) / 2;
                    y = srcImageRect.height() - (height + paddingSize) / 2;
                    break;

                case CENTER:
                    x = srcImageRect.width() / 2;
                    y = srcImageRect.height() / 2;
                    break;

                case BOTTOM_EDGE:
                    x = srcImageRect.width() / 2;
                    y = srcImageRect.height() - (height + paddingSize) / 2;
                    break;

                case LEFT_BOTTOM_CORNER:
                    x = (width + paddingSize) / 2;
                    y = srcImageRect.height() - (height + paddingSize) / 2;
                    break;

                default:
                    break;
            }
        }

        return new PointF(x, y);
    }

    /**
     * Shown angle after normalization and snapping, in 0 to 360.
     */
    public float getDegree(@NonNull DragImageEntity dragImageEntity) {
        return dragImageEntity.mDragImageShowDegree;
    }

    /**
     * 按上次触摸点到目标点的位移移动贴纸
     */
    private void translate(@NonNull DragImageEntity dragImageEntity, float target_X, float target_Y) {

        // mLastTouchPoint is updated at the end of every onTouchEvent, so each move shifts by the
        // distance since the previous event.
        this.translateByDelta(dragImageEntity, (target_X - mLastTouchPoint.x) * 1, (target_Y - mLastTouchPoint.y) * 1);
    }

    /**
     * Shrinks the delta so the center stays inside the margin rect, measured from slots 8 and 9,
     * which updateMatrix keeps equal to the center: center x 30, margin 20 and delta -50 become
     * -10. It then snaps when guides and snapping are both on; the caller must run updateMatrix to
     * show the move.
     */
    public void translateByDelta(@NonNull DragImageEntity dragImageEntity, float delta_X, float delta_Y) {
        if (dragImageEntity.mDragImageCenterPoint == null || srcImageRect == null) {
            return;
        }
        if (dragImageEntity.mDragImageDstPoint[8] + delta_X < srcImageRect.left + mLeft) {
            delta_X = srcImageRect.left - dragImageEntity.mDragImageDstPoint[8] + mLeft;
        } else if (dragImageEntity.mDragImageDstPoint[8] + delta_X > srcImageRect.right - mRight) {
            delta_X = srcImageRect.right - dragImageEntity.mDragImageDstPoint[8] - mRight;
        }

        if (dragImageEntity.mDragImageDstPoint[9] + delta_Y < srcImageRect.top + mTop) {
            delta_Y = srcImageRect.top - dragImageEntity.mDragImageDstPoint[9] + mTop;
        } else if (dragImageEntity.mDragImageDstPoint[9] + delta_Y > srcImageRect.bottom - mBottom) {
            delta_Y = srcImageRect.bottom - dragImageEntity.mDragImageDstPoint[9] - mBottom;
        }
        // Nothing to move, so snap state is left unchanged.
        if (delta_X == 0 && delta_Y == 0) {
            return;
        }

        dragImageEntity.mDragImageCenterPoint.x = dragImageEntity.mDragImageCenterPoint.x + delta_X;
        dragImageEntity.mDragImageCenterPoint.y = dragImageEntity.mDragImageCenterPoint.y + delta_Y;

        if (isGuideLineEnabled && isBisectionAndEegeDetectionEnabled) {
            detectBisectionAndEdge(dragImageEntity);

        }
    }

    /**
     * Snaps the center to the rect's midlines within the slop, vibrating once when a snap starts,
     * then snaps one side to an edge. Edge snapping runs only for angles that are exact multiples
     * of 90, which updateDragImageShowDegree produces by snapping; other angles return after the
     * midline check. Only the first match in the order top, bottom, left, right snaps per call.
     */
    protected void detectBisectionAndEdge(DragImageEntity dragImageEntity) {
        // 中线检测
        if (Math.abs(dragImageEntity.mDragImageCenterPoint.x - srcImageRect.centerX()) <= bisectionDetectionSlop) {
            if (!isHorizontalBisectionDetected) {
                doVibrate(10);
            }
            dragImageEntity.mDragImageCenterPoint.x = srcImageRect.centerX();
            isHorizontalBisectionDetected = true;
        } else {
            isHorizontalBisectionDetected = false;
        }

        if (Math.abs(dragImageEntity.mDragImageCenterPoint.y - srcImageRect.centerY()) <= bisectionDetectionSlop) {
            if (!isVerticalBisectionDetected) {
                doVibrate(10);
            }
            dragImageEntity.mDragImageCenterPoint.y = srcImageRect.centerY();
            isVerticalBisectionDetected = true;
        } else {
            isVerticalBisectionDetected = false;
        }

        // 边缘检测 - 中心点距离边缘的距离为水印宽/高的一半
        float[] borderDstPoints = dragImageEntity.mBorderDstPoint;
        float degree = dragImageEntity.mDragImageShowDegree;
        // A quarter turn swaps width and height, so the corner pairs measured differ from the
        // upright case; 180 is handled as upright.
        if (dragImageEntity.mDragImageShowDegree != 0
                && dragImageEntity.mDragImageShowDegree % 360 != 0
                && dragImageEntity.mDragImageShowDegree % 180 != 0) {

            if (degree % 270 != 0 && degree % 90 != 0) {
                return;
            }
            // After a quarter turn the sticker's right edge lies flat and its bottom edge stands
            // upright, so their spans give the on-screen width and height.
            float borderW = Math.abs(borderDstPoints[6] - borderDstPoints[0]);
            float borderH = Math.abs(borderDstPoints[1] - borderDstPoints[3]);
            float dragImageCenterW = borderW / 2;
            float dragImageCenterH = borderH / 2;
            float topEdge = srcImageRect.top + dragImageCenterH;
            float bottomEdge = srcImageRect.bottom - dragImageCenterH;
            float leftEdge = srcImageRect.left + dragImageCenterW;
            float rightEdge = srcImageRect.right - dragImageCenterW;
            // Snapped when the entity's top side is within the slop of the rect's top; the center
            // then moves so that side sits exactly on it, for example 100 px below the rect top
            // for a 200 px tall border.
            isTopEdgeSnapped = Math.abs(dragImageEntity.mDragImageCenterPoint.y - dragImageCenterH - srcImageRect.top) <= bisectionDetectionSlop;
            if (isTopEdgeSnapped) {
                dragImageEntity.mDragImageCenterPoint.y = topEdge;
            } else {
                isBottomEdgeSnapped = Math.abs(dragImageEntity.mDragImageCenterPoint.y + dragImageCenterH - srcImageRect.bottom) < bisectionDetectionSlop;
                if (isBottomEdgeSnapped) {
                    dragImageEntity.mDragImageCenterPoint.y = bottomEdge;
                } else {
                    isLeftEdgeSnapped = Math.abs(dragImageEntity.mDragImageCenterPoint.x - dragImageCenterW - srcImageRect.left) < bisectionDetectionSlop;
                    if (isLeftEdgeSnapped) {
                        dragImageEntity.mDragImageCenterPoint.x = leftEdge;
                    } else {
                        isRightEdgeSnapped = Math.abs(dragImageEntity.mDragImageCenterPoint.x + dragImageCenterW - srcImageRect.right) < bisectionDetectionSlop;
                        if (isRightEdgeSnapped) {
                            dragImageEntity.mDragImageCenterPoint.x = rightEdge;
                        }
                    }
                }
            }
        } else {
            // Upright or at 180: width spans the top side and height the right side.
            float borderW = Math.abs(borderDstPoints[6] - borderDstPoints[4]);
            float borderH = Math.abs(borderDstPoints[1] - borderDstPoints[7]);
            float dragImageCenterW = borderW / 2;
            float dragImageCenterH = borderH / 2;
            float topEdge = srcImageRect.top + dragImageCenterH;
            float bottomEdge = srcImageRect.bottom - dragImageCenterH;
            float leftEdge = srcImageRect.left + dragImageCenterW;
            float rightEdge = srcImageRect.right - dragImageCenterW;
            isTopEdgeSnapped = Math.abs(dragImageEntity.mDragImageCenterPoint.y - dragImageCenterH - srcImageRect.top) <= bisectionDetectionSlop;
            if (isTopEdgeSnapped) {
                dragImageEntity.mDragImageCenterPoint.y = topEdge;
            } else {
                isBottomEdgeSnapped = Math.abs(dragImageEntity.mDragImageCenterPoint.y + dragImageCenterH - srcImageRect.bottom) < bisectionDetectionSlop;
                if (isBottomEdgeSnapped) {
                    dragImageEntity.mDragImageCenterPoint.y = bottomEdge;
                } else {
                    isLeftEdgeSnapped = Math.abs(dragImageEntity.mDragImageCenterPoint.x - dragImageCenterW - srcImageRect.left) < bisectionDetectionSlop;
                    if (isLeftEdgeSnapped) {
                        dragImageEntity.mDragImageCenterPoint.x = leftEdge;
                    } else {
                        isRightEdgeSnapped = Math.abs(dragImageEntity.mDragImageCenterPoint.x + dragImageCenterW - srcImageRect.right) < bisectionDetectionSlop;
                        if (isRightEdgeSnapped) {
                            dragImageEntity.mDragImageCenterPoint.x = rightEdge;
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks only the first entity in the list, flagging an edge when any border corner lies on or
     * beyond it; with no entity or no border every flag clears.
     */
    protected void detectEdgeCrossing() {
        DragImageEntity firstDragImageEntity = getFirstDragImageEntity();
        if (firstDragImageEntity == null || firstDragImageEntity.mBorderDstPoint == null) {
            isTopEdgeCrossed = false;
            isLeftEdgeCrossed = false;
            isRightEdgeCrossed = false;
            isBottomEdgeCrossed = false;
            return;
        }

        float[] pts = firstDragImageEntity.mBorderDstPoint;

        isTopEdgeCrossed = pts[1] <= srcImageRect.top
                || pts[3] <= srcImageRect.top
                || pts[5] <= srcImageRect.top
                || pts[7] <= srcImageRect.top;

        isBottomEdgeCrossed = pts[1] >= srcImageRect.bottom
                || pts[3] >= srcImageRect.bottom
                || pts[5] >= srcImageRect.bottom
                || pts[7] >= srcImageRect.bottom;

        isLeftEdgeCrossed = pts[0] <= srcImageRect.left
                || pts[2] <= srcImageRect.left
                || pts[4] <= srcImageRect.left
                || pts[6] <= srcImageRect.left;

        isRightEdgeCrossed = pts[0] >= srcImageRect.right
                || pts[2] >= srcImageRect.right
                || pts[4] >= srcImageRect.right
                || pts[6] >= srcImageRect.right;

    }

    /**
     * Uses the platform vibrator, which needs the VIBRATE permission; does nothing if the service
     * is absent.
     */
    private static void doVibrate(long milliseconds) {
        Vibrator vibrator = (Vibrator) BaseApplication.getBaseApplication().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }

    /**
     * 累加dragEntity的旋转角度
     *
     * @param delta_degree 相对于上次旋转的delta值
     */
    public void rotateByDelta(DragImageEntity dragImageEntity, float delta_degree) {
        // Java's remainder keeps the sign, so the angle stays within -360 to 360: 350 + 20 gives
        // 10, and -350 - 20 gives -10.
        dragImageEntity.mDragImageDegree = (dragImageEntity.mDragImageDegree + delta_degree) % 360;
    }

    /**
     * 更新dragEntity的显示角度，接近0/90/180/270度时吸附
     */
    private void updateDragImageShowDegree(DragImageEntity dragImageEntity) {
        // Maps negative angles into 0 to 360, so -10 becomes 350, then snaps within ANGLE_SLOP:
        // with the default 3, 88 becomes 90 and 1.5 becomes 0.
        dragImageEntity.mDragImageShowDegree = dragImageEntity.mDragImageDegree >= 0 ? dragImageEntity.mDragImageDegree : 360 + dragImageEntity.mDragImageDegree;
        if (Math.abs(dragImageEntity.mDragImageShowDegree) < ANGLE_SLOP) {
            dragImageEntity.mDragImageShowDegree = 0;
        } else if (Math.abs(dragImageEntity.mDragImageShowDegree - 90) < ANGLE_SLOP) {
            dragImageEntity.mDragImageShowDegree = 90;
        } else if (Math.abs(dragImageEntity.mDragImageShowDegree - 180) < ANGLE_SLOP) {
            dragImageEntity.mDragImageShowDegree = 180;
        } else if (Math.abs(dragImageEntity.mDragImageShowDegree - 270) < ANGLE_SLOP) {
            dragImageEntity.mDragImageShowDegree = 270;
        }
    }

    /**
     * Derives from the entity matrix: mDragImageDstPoint as the stroke-inflated unrotated box,
     * mBorderDstPoint as that box rotated and reordered for the controls, and the rotated edit
     * borders with their width ratios. mBorderPaint is shared by all entities, so its color and
     * width follow the entity this ran on last.
     */
    protected void updateBorder(DragImageEntity dragImageEntity) {
        if (mBorderPaint == null) {
            mBorderPaint = new Paint();
            mBorderPaint.setAntiAlias(true);//抗锯齿
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setStrokeWidth(mBorderStrokeWidth);
            mBorderPaint.setShadowLayer(0.2f, 0.5f, 0.5f, getResources().getColor(R.color.black_15));
        }
        // Axis-aligned angles get the highlight color and a 1.5 times stroke, so 4 becomes 6.
        if (dragImageEntity.mDragImageShowDegree == 0 || dragImageEntity.mDragImageShowDegree == 90 || dragImageEntity.mDragImageShowDegree == 180 || dragImageEntity.mDragImageShowDegree == 270) {
            mBorderPaint.setColor(mBorderHvColor);
            mBorderPaint.setStrokeWidth(mBorderStrokeWidth * 1.5f);
        } else {
            mBorderPaint.setColor(mBorderColor);
            mBorderPaint.setStrokeWidth(mBorderStrokeWidth);
        }

        if (mBorderPathEffect != null) {
            mBorderPaint.setPathEffect(mBorderPathEffect);
        }

        Matrix tempMatrix = new Matrix(dragImageEntity.mDragImageMatrix);
        // Grows the box by one stroke width in total, half on each side: a 200 px wide sticker
        // with stroke 4 scales by 1.02 to 204.
        float scaleX = 1 + (mBorderPaint.getStrokeWidth() / (dragImageEntity.mDragImage.getWidth() * dragImageEntity.mDragImageScale));
        float scaleY = 1 + (mBorderPaint.getStrokeWidth() / (dragImageEntity.mDragImage.getHeight() * dragImageEntity.mDragImageScale));
        float adapateWidth = dragImageEntity.mDragImage.getWidth() * dragImageEntity.mDragImageScale;
        float adapateHeight = dragImageEntity.mDragImage.getHeight() * dragImageEntity.mDragImageScale;

        // Small stickers get a minimum frame with equal scale on both axes: with padding 50 the
        // limit is 40, so a 20 by 60 sticker scales by 2 to a 40 by 120 border.
        float squaredAdapateW = paddingSize * 1.2f * 2f / 3f;
        if (adapateWidth <= squaredAdapateW || adapateHeight <= squaredAdapateW) {
            if (adapateWidth < adapateHeight) {
                scaleX = squaredAdapateW / adapateWidth;
            } else {
                scaleX = squaredAdapateW / adapateHeight;
            }
            scaleY = scaleX;
        }

        tempMatrix.postScale(scaleX, scaleY, dragImageEntity.mDragImageDstPoint[8], dragImageEntity.mDragImageDstPoint[9]);
        // Unrotated box, since onDraw draws the border on a rotated canvas.
        tempMatrix.mapPoints(dragImageEntity.mDragImageDstPoint, dragImageEntity.mDragImageSrcPoint);

        if (mEditBorderPaint == null) {
            mEditBorderPaint = new Paint();
            mEditBorderPaint.setAntiAlias(true);//抗锯齿
            mEditBorderPaint.setStyle(Paint.Style.STROKE);
            mEditBorderPaint.setStrokeWidth(3f);
            mEditBorderPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 5));
            mEditBorderPaint.setColor(mBorderColor);
        }
        // Rotated copy for controls and hit tests, which work on the unrotated canvas.
        tempMatrix.postRotate(dragImageEntity.mDragImageShowDegree, dragImageEntity.mDragImageDstPoint[8], dragImageEntity.mDragImageDstPoint[9]);
        tempMatrix.mapPoints(dragImageEntity.mBorderDstPoint, dragImageEntity.mDragImageSrcPoint);


        // Edit borders use the plain entity matrix plus rotation, without the border inflation.
        tempMatrix = new Matrix(dragImageEntity.mDragImageMatrix);
        tempMatrix.postRotate(dragImageEntity.mDragImageShowDegree, dragImageEntity.mDragImageDstPoint[8], dragImageEntity.mDragImageDstPoint[9]);
        if (dragImageEntity.mEditBorderDstPoint != null && dragImageEntity.mEditBorderSrcPoint != null && dragImageEntity.mEditBorderDstPoint.size() == dragImageEntity.mEditBorderSrcPoint.size()) {
            for (int i = 0; i < dragImageEntity.mEditBorderDstPoint.size(); i++) {
                tempMatrix.mapPoints(dragImageEntity.mEditBorderDstPoint.get(i), dragImageEntity.mEditBorderSrcPoint.get(i));
            }

            // 交换对角的边框点
            for (int i = 0; i < 4; i += 2) {
                // Swaps opposite corners, so slots 0-1 hold the bottom-right, 2-3 the bottom-left,
                // 4-5 the top-left and 6-7 the top-right; every control and side test depends on
                // this order, and it happens only inside the size check above.
                float leftX = dragImageEntity.mBorderDstPoint[i];
                float leftY = dragImageEntity.mBorderDstPoint[i + 1];
                dragImageEntity.mBorderDstPoint[i] = dragImageEntity.mBorderDstPoint[i + 4];
                dragImageEntity.mBorderDstPoint[i + 1] = dragImageEntity.mBorderDstPoint[i + 5];
                dragImageEntity.mBorderDstPoint[i + 4] = leftX;
                dragImageEntity.mBorderDstPoint[i + 5] = leftY;
            }

            //计算当前水印的宽度与容器宽度的比例
            if (dragImageEntity.mEditBorderDstPoint != null && dragImageEntity.mEditBorderDstPoint.size() > 0) {
                // Measures the first edit border's top side and right side on screen; the width
                // over the full view width, padding included, is the ratio updateDragInfo divides
                // by.
                float leftX = dragImageEntity.mEditBorderDstPoint.get(0)[0];
                float leftY = dragImageEntity.mEditBorderDstPoint.get(0)[1];
                float rightX = dragImageEntity.mEditBorderDstPoint.get(0)[2];
                float rightY = dragImageEntity.mEditBorderDstPoint.get(0)[3];
                float bottomX = dragImageEntity.mEditBorderDstPoint.get(0)[4];
                float bottomY = dragImageEntity.mEditBorderDstPoint.get(0)[5];
                float entityWidth = (float) Math.sqrt((leftX - rightX) * (leftX - rightX) + (leftY - rightY) * (leftY - rightY));
                float entityHeight = (float) Math.sqrt((bottomX - rightX) * (bottomX - rightX) + (bottomY - rightY) * (bottomY - rightY));

                float viewWidth = getWidth();

                dragImageEntity.mEntityToContainerWidthRatio = entityWidth / viewWidth;
                dragImageEntity.mEntityW2HRatio = entityWidth / entityHeight;
                Logger.debug(TAG, "## Text fill ratio: " + dragImageEntity.mEntityToContainerWidthRatio);
            }
        }
    }

    /**
     * False only for type 2 in a StickerImageView and type 3 in a StickerTextView; every other
     * entity, including the default type -1, counts as this view's type.
     */
    public boolean isCurrentTypeEntity(DragImageEntity entity) {
        return !((entity.materialType == 2 && this instanceof StickerImageView)
                || (entity.materialType == 3 && this instanceof StickerTextView));
    }

    /**
     * 判断目标点是否位于直线的上方
     *
     * @param linePx     线起点x
     * @param linePy     线起点y
     * @param linePtx    线终点x
     * @param linePty    线终点y
     * @param targetPosX 目标点x
     * @param targetPosY 目标点y
     */
    private boolean isPointUpLine(float linePx, float linePy, float linePtx, float linePty, float targetPosX, float targetPosY) {

        // In screen coordinates, where y grows downward, returns whether the line at the point's x
        // lies below the point; for a vertical line, whether the point is left of or on it. Two
        // opposite sides give different answers exactly when the point lies between them, which
        // callers test with XOR: in the square (0,0)-(10,10), point (5,5) gets false and true for
        // top and bottom, false and true for left and right, so it is inside.
        float x = targetPosX;
        float y = targetPosY;

        if (linePx == linePtx) {
            return x <= linePx;
        }
        float temp = (linePx - x) * (linePy - linePty) / (linePx - linePtx);
        float testY = linePy - temp;
        return testY > y;

    }

    /**
     * 判断是否点击到左上角按钮
     */
    public boolean isInTopLeftRect(float x, float y) {
        // Touch coordinates are truncated to ints; an empty or never drawn rect never matches.
        return mTopLeftControlRect != null && !mTopLeftControlRect.isEmpty() && mTopLeftControlRect.contains((int) x, (int) y);
    }

    public boolean isInTopRightRect(float x, float y) {

        return mTopRightControlRect != null && !mTopRightControlRect.isEmpty() && mTopRightControlRect.contains((int) x, (int) y);
    }


    /**
     * 判断是否点击到复制按钮
     */
    protected boolean isInCopyRect(float x, float y) {
        return mLeftBottomControlRect != null && !mLeftBottomControlRect.isEmpty()
                && mLeftBottomControlRect.contains((int) x, (int) y);
    }

    /**
     * 判断是否点击到旋转放大按钮
     */
    protected boolean isInRotateZoomRect(float x, float y) {
        return mBottomRightControlRect != null && !mBottomRightControlRect.isEmpty()
                && mBottomRightControlRect.contains((int) x, (int) y);
    }

    /**
     * 判断点是否位于指定dragEntity中（考虑用户缩放）
     */
    protected boolean isInDragViewRect(DragImageEntity dragImageEntity, float x, float y) {
        // Eraser-page hit test: mDragImageDstPoint still holds the unrotated box from before any
        // eraser zoom, so userScaleMatrix maps it to where it is now shown.
        if (dragImageEntity == null || dragImageEntity.mDragImageDstPoint == null) {
            return false;
        }
        float[] pts = new float[dragImageEntity.mDragImageDstPoint.length];
        userScaleMatrix.mapPoints(pts, dragImageEntity.mDragImageDstPoint);
        boolean isLeftFlag = isPointUpLine(pts[0], pts[1], pts[2], pts[3], x, y);
        boolean isRightFlag = isPointUpLine(pts[4], pts[5], pts[6], pts[7], x, y);
        if (isLeftFlag ^ isRightFlag) {
            boolean isTopFlag = isPointUpLine(pts[2], pts[3], pts[4], pts[5], x, y);
            boolean isBottomFlag = isPointUpLine(pts[6], pts[7], pts[0], pts[1], x, y);
            if (isTopFlag ^ isBottomFlag) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断点是否位于某一个dragEntity中
     *
     * @return dragEntity的位置，不在任何dragEntity中时返回-1
     */
    public int isInDragViewRect(boolean isFocusMode, float x, float y) {

        // Searches from the top entity down, so overlapping entities resolve to the one drawn
        // above; entities without border points are skipped. In focus mode the top entity also
        // claims touches on its control rects, which sit outside its border.
        int size = dragImageEntities.size();
        int last = size - 1;

        for (int i = size - 1; i >= 0; i--) {
            DragImageEntity dragImageEntity = dragImageEntities.get(i);
            if (dragImageEntity.mBorderDstPoint == null) {
                continue;
            }

            boolean isLeftFlag = isPointUpLine(dragImageEntity.mBorderDstPoint[0], dragImageEntity.mBorderDstPoint[1],
                    dragImageEntity.mBorderDstPoint[2], dragImageEntity.mBorderDstPoint[3],
                    x, y);
            boolean isRightFlag = isPointUpLine(dragImageEntity.mBorderDstPoint[4], dragImageEntity.mBorderDstPoint[5],
                    dragImageEntity.mBorderDstPoint[6], dragImageEntity.mBorderDstPoint[7],
                    x, y);
            if (isLeftFlag ^ isRightFlag) {

                boolean isTopFlag = isPointUpLine(dragImageEntity.mBorderDstPoint[2], dragImageEntity.mBorderDstPoint[3],
                        dragImageEntity.mBorderDstPoint[4], dragImageEntity.mBorderDstPoint[5],
                        x, y);

                boolean isBottomFlag = isPointUpLine(dragImageEntity.mBorderDstPoint[6], dragImageEntity.mBorderDstPoint[7],
                        dragImageEntity.mBorderDstPoint[0], dragImageEntity.mBorderDstPoint[1],
                        x, y);

                if (isTopFlag ^ isBottomFlag) {
                    return i;
                }
            }

            if (isFocusMode && i == last) {
                if (isInTopLeftRect(x, y) || isInTopRightRect(x, y) || isInRotateZoomRect(x, y) || isInCopyRect(x, y)) {
                    return i;
                }
            }

        }

        return -1;
    }

    /**
     * Normal-mode touch: with two or more fingers the point used is the midpoint of the first two,
     * so a pinch also translates. Down records start state and, on the rotate-zoom control, the
     * baselines; moves translate, rotate, scale and rebuild the top entity; up and cancel reset
     * state and report the release. The gesture detector sees every event afterwards, and
     * mLastTouchPoint advances last so translate measures from this event.
     */
    @Override
    @SuppressLint("NewApi")
    public boolean onTouchEvent(MotionEvent event) {

        int dragImageEntitiesSize = dragImageEntities.size();
        if (dragImageEntitiesSize <= 0 || !mTouchInteractive) {

            // No entities or interaction off: only reset touch flags and let the event pass
            // through.
            int action = event.getAction() & 0xff;
            switch (action) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    isRotateZoomMode = false;
                    hasActionTouch = false;
                    break;
            }
            return false;
        }

        if (mIsStickerEraserPage) {
            // The eraser page takes over entirely; the gesture detector gets none of these events.
            return handleEraserTouch(event);
        }
        float eventX = event.getX();
        float eventY = event.getY();
        if (event.getPointerCount() >= 2) {
            float px = event.getX(1);
            float py = event.getY(1);
            eventX = (eventX + px) / 2.0f;
            eventY = (eventY + py) / 2.0f;
        }

        showGuideLine = false;

        boolean hasTouchOnEntity = true;

        if (mCanChangeMatrix) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:

                    setStartXAndY(event);

                    // Hardware layer only while a finger is down; up and cancel go back to
                    // software.
                    setLayerType(LAYER_TYPE_HARDWARE, null);
                    hasActionTouch = true;
                    // Only a down computes whether the gesture started on an entity; other events
                    // keep the default true.
                    hasTouchOnEntity = isAlwaysInSelectedMode || this.isInDragViewRect(false, eventX, eventY) != -1;

                    if (isSelectedMode && isInRotateZoomRect(eventX, eventY)) {
                        // Dragging the bottom-right control turns one finger into rotate and scale
                        // around the top entity's center, starting from the finger's current
                        // distance and angle.
                        isRotateZoomMode = true;

                        if (mListener != null) {
                            mListener.onControlTouched();
                        }

                        DragImageEntity dragPathEntity = dragImageEntities.get(dragImageEntities.size() - 1);
                        mLastDist = spacing(new PointF(event.getX(0), event.getY(0)), new PointF(dragPathEntity.mDragImageDstPoint[8], dragPathEntity.mDragImageDstPoint[9]));
                        mLastDegree = computeDegree(new PointF(event.getX(), event.getY()), new PointF(dragPathEntity.mDragImageDstPoint[8], dragPathEntity.mDragImageDstPoint[9]));

                        if (isBisectionAndEegeDetectionEnabled) {
                            isTopEdgeSnapped = false;
                            isBottomEdgeSnapped = false;
                            isLeftEdgeSnapped = false;
                            isRightEdgeSnapped = false;
                        }
                    }
                    if (isSelectedMode && mListener != null) {
                        DragImageEntity tmpDragImageEntity = dragImageEntities.get(dragImageEntities.size() - 1);
                        mListener.onTouchDown(eventX, eventY, tmpDragImageEntity.mBorderDstPoint);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (getVisibility() == GONE || getVisibility() == INVISIBLE) {
                        return true;
                    }
                    // One finger within the touch slop of the down does nothing; mLastTouchPoint
                    // still advances below, so that distance is dropped rather than applied later.
                    if (event.getPointerCount() == 1 && Math.abs(event.getX() - startX) <= ViewConfiguration.get(mContext).getScaledTouchSlop() && Math.abs(event.getY() - startY) <= ViewConfiguration.get(mContext).getScaledTouchSlop()) {
                        break;
                    }
                    showGuideLine = true;
                    if (isSelectedMode && !this.dragImageEntities.isEmpty()) {
                        DragImageEntity dragImageEntity = dragImageEntities.get(dragImageEntities.size() - 1);
                        // View.getAlpha(): a fully transparent view does not move its entity.
                        if (getAlpha() != 0f) {
                            if (!isRotateZoomMode) {
                                this.translate(dragImageEntity, eventX, eventY);
                            }
                            if (mCanRotate) {
                                this.rotate(dragImageEntity, event);
                            }
                            // scale runs for pinches and for the control drag; with one plain
                            // finger it returns at once.
                            this.scale(dragImageEntity, event);
                            // Matrix and corners are rebuilt once, after all three changes.
                            this.updateMatrix(dragImageEntity);
                            if (isGuideLineEnabled && isEdgeCrossingDetectionEnabled) {
                                detectEdgeCrossing();
                            }
                            if (mListener != null) {
                                mListener.onDragImageMoved(dragImageEntity.mBorderDstPoint);
                            }
                        }
                    } else {
                        onUnselectedTouch();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setLayerType(LAYER_TYPE_SOFTWARE, null);
                    isRotateZoomMode = false;
                    hasActionTouch = false;
                    if (hasTriggeredLongPress) {
                        hasTriggeredLongPress = false;

                        if (null != mListener) {
                            mListener.onLongPressEnd();
                        }

                    }
                    // Reports the top entity's rotated corners after the gesture.
                    if (isSelectedMode && mListener != null) {
                        DragImageEntity tmpDragImageEntity = dragImageEntities.get(dragImageEntities.size() - 1);
                        mListener.onDragImageReleased(tmpDragImageEntity.mBorderDstPoint);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // When one of two fingers lifts, the point becomes the remaining finger, so
                    // the next move does not jump from the midpoint.
                    if (event.getPointerCount() == 2) {
                        if (event.getActionIndex() == 0) {
                            eventX = event.getX(1);
                            eventY = event.getY(1);
                        } else {
                            eventX = event.getX();
                            eventY = event.getY();
                        }
                    }

                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger ends control-drag mode and resets the pinch baselines to the
                    // two fingers.
                    isRotateZoomMode = false;
                    if (isSelectedMode && event.getPointerCount() == 2) {
                        mLastDist = spacing(new PointF(event.getX(0), event.getY(0)),
                                new PointF(event.getX(1), event.getY(1)));
                        mLastDegree = computeDegree(new PointF(event.getX(0), event.getY(0)), new PointF(event.getX(1), event.getY(1)));
                    }
                    if (isBisectionAndEegeDetectionEnabled) {
                        isTopEdgeSnapped = false;
                        isBottomEdgeSnapped = false;
                        isLeftEdgeSnapped = false;
                        isRightEdgeSnapped = false;
                    }
                    break;
            }
        } else {
            int action = event.getAction() & 0xff;
            if (action == MotionEvent.ACTION_DOWN) {
                // Matrix changes off: only hit-test for the return value and close a long press.
                hasTouchOnEntity = isAlwaysInSelectedMode || this.isInDragViewRect(false, eventX, eventY) != -1;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (hasTriggeredLongPress) {
                    hasTriggeredLongPress = false;

                    if (null != mListener) {
                        mListener.onLongPressEnd();
                    }

                }
            }
        }


        // Fed after the drag handling, so a reorder done in onDown takes effect from the next
        // event.
        mGestureDetector.onTouchEvent(event);

        if (mCanChangeMatrix) {
            mLastTouchPoint.x = eventX;
            mLastTouchPoint.y = eventY;
            invalidate();
        }

        // Consumed unless outside consumption is off and the down missed every entity.
        return mConsumeTouchEventOutsideDragImage || hasTouchOnEntity;
    }

    /**
     * 未选中的情况下触摸监听在派生类实现
     */
    protected void onUnselectedTouch() {
        // Hook for moves while nothing is selected.
        PugLog.i("dev", "onUnselectedTouch");
    }

    public void setConsumeTouchEventOutsideDragImage(boolean consumeTouchEventOutsideDragImage) {
        mConsumeTouchEventOutsideDragImage = consumeTouchEventOutsideDragImage;
    }

    protected void setStartXAndY(MotionEvent event) {
        startX = event.getX();
        startY = event.getY();
    }


    /**
     * 更新touch事件的位置点
     */
    protected void updateLastTouchPoint(MotionEvent event) {
        // Sets the translate baseline with the same midpoint rule as onTouchEvent.
        float px = event.getX();
        float py = event.getY();

        if (event.getPointerCount() >= 2) {
            float x_1 = event.getX(1);
            float y_1 = event.getY(1);
            px = (px + x_1) / 2.0f;
            py = (py + y_1) / 2.0f;
        }

        mLastTouchPoint.x = px;
        mLastTouchPoint.y = py;
    }

    /**
     * Incremental: each event multiplies by (current distance - previous distance) / 300 + 1, then
     * makes the current distance the baseline, so spreading from 200 to 230 px gives 1.1. Results
     * beyond the entity's limits snap to the limit.
     */
    public void scale(DragImageEntity dragImageEntity, MotionEvent event) {
        if (disableScaleAndRotate) {
            return;
        }
        float curDist;
        if (event.getPointerCount() >= 2) {
            curDist = spacing(
                    new PointF(event.getX(0), event.getY(0)),
                    new PointF(event.getX(1), event.getY(1)));
        } else if (isRotateZoomMode) {
            curDist = spacing(new PointF(event.getX(), event.getY()), new PointF(dragImageEntity.mDragImageDstPoint[8], dragImageEntity.mDragImageDstPoint[9]));
        } else {
            return;
        }
        float scale = (curDist - mLastDist) / 300 + 1;

        if (dragImageEntity.mDragImageScale * scale > dragImageEntity.mScaleMax) {
            dragImageEntity.mDragImageScale = dragImageEntity.mScaleMax;
        } else if (dragImageEntity.mDragImageScale * scale < dragImageEntity.mScaleMin) {
            dragImageEntity.mDragImageScale = dragImageEntity.mScaleMin;
        } else {
            dragImageEntity.mDragImageScale *= scale;
        }
        mLastDist = curDist;
    }

    /**
     * Turns the angle change since the last event into a delta; jumps over 180 degrees are taken
     * the short way, so 170 to -170 gives 360 - 170 - 170 = 20. An angle of exactly 0 skips the
     * event without moving the baseline.
     */
    private void rotate(DragImageEntity dragImageEntity, MotionEvent event) {
        if (disableScaleAndRotate) {
            return;
        }
        float curDegree;
        if (event.getPointerCount() >= 2) {
            curDegree = computeDegree(new PointF(event.getX(0), event.getY(0)), new PointF(event.getX(1), event.getY(1)));
        } else if (isRotateZoomMode) {
            curDegree = computeDegree(new PointF(event.getX(), event.getY()), new PointF(dragImageEntity.mDragImageDstPoint[8], dragImageEntity.mDragImageDstPoint[9]));
        } else {
            return;
        }
        if (curDegree == 0.0f) {
            return;
        }
        float deltaDegree;
        if (Math.abs(curDegree - mLastDegree) > 180) {
            deltaDegree = (curDegree >= mLastDegree) ? (curDegree - mLastDegree - 360) : (360 + curDegree - mLastDegree);
        } else {
            deltaDegree = curDegree - mLastDegree;
        }
        this.rotateByDelta(dragImageEntity, deltaDegree);
        mLastDegree = curDegree;
    }

    /**
     * Unclamped multiply, used by updateDragInfo.
     */
    public void scale(DragImageEntity dragImageEntity, float delta_scale) {
        dragImageEntity.mDragImageScale *= delta_scale;
    }

    public static float spacing(PointF point1, PointF point2) {
        float x = point1.x - point2.x;
        float y = point1.y - point2.y;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Angle of pt1 around pt2, from asin of the x offset then shifted per quadrant into roughly
     * -270 to 90: left gives 0, below -90, right -180, up-left 45. Coincident points make asin NaN
     * and return 0.
     */
    public static float computeDegree(PointF pt1, PointF pt2) {
        float deltaX = pt1.x - pt2.x;
        float deltaY = pt1.y - pt2.y;

        float degree = (float) (Math.asin(deltaX / Math.sqrt(deltaX * deltaX + deltaY * deltaY)) * 180.0 / Math.PI);

        if (Float.isNaN(degree)) {
            return 0.0f;
        }

        if (deltaX >= 0 && deltaY <= 0) {
            return degree - 270;
        }
        if (deltaX < 0 && deltaY <= 0) {
            return degree + 90;
        }
        if ((deltaX < 0 && deltaY > 0) || (deltaX >= 0 && deltaY > 0)) {
            return -90 - degree;
        }
        return 0.0f;
    }

    /**
     * Needs at least one applied item, a count within the list, and fewer than MAX_HISTORY_COUNT
     * items beyond it: with 12 items, index 3 allows undo but index 2 does not.
     */
    public boolean isUndoEnabled() {
        return mOperationIndex > 0 && mHistoryItems.size() >= mOperationIndex && (mHistoryItems.size() - mOperationIndex) < MAX_HISTORY_COUNT;
    }

    /**
     * Redo is possible whenever items exist beyond the applied count.
     */
    public boolean isRedoEnabled() {
        return mHistoryItems.size() > mOperationIndex;
    }

    /**
     * Rebuilds the mask from scratch: clears it, draws back mOriginMaskBitmap, then replays every
     * item before the new index. It needs the eraser page open so mMaskCanvas exists. With nothing
     * applied the index goes to -1, the mask is reset to the entry state and the count stays 0.
     */
    public void undo() {
        int index = mOperationIndex - 1;
        if (mHistoryItems.size() > index) {
            isInUndoOperate = true;
            mMaskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mMaskCanvas.drawBitmap(mOriginMaskBitmap, 0, 0, null);

            List<HistoryItem> items = new ArrayList<>();
            if (index > 0) {
                items.addAll(mHistoryItems.subList(0, index));
            }
            for (HistoryItem historyItem : items) {
                for (HistoryItem.PathPaint pathPaint : historyItem.pathPaints) {
                    drawPath(pathPaint.path, pathPaint.paint, false);
                }
            }
            mOperationIndex = index;
            if (index < 0) {
                mOperationIndex = 0;
            }
        }
        invalidate();
    }

    /**
     * Replays just the next item on top of the current mask, which already holds every earlier
     * item.
     */
    public void redo() {
        int index = mOperationIndex;
        if (mHistoryItems.size() > index) {
            isInUndoOperate = true;
            HistoryItem historyItem = mHistoryItems.get(index);
            for (HistoryItem.PathPaint pathPaint : historyItem.pathPaints) {
                drawPath(pathPaint.path, pathPaint.paint, false);
            }
            mOperationIndex = index + 1;
            invalidate();
        }
    }

    public void clearHistory() {
        mHistoryItems.clear();
        mOperationIndex = 0;
    }

    /**
     * Adds a path to the item at mOperationIndex, creating it if needed; that item collects every
     * path of one gesture until the up raises mOperationIndex. After undo or redo, the first new
     * stroke cuts the list back to the applied items, dropping the redo tail.
     */
    private void insertToHistory(Path path, Paint paint) {
        if (isInUndoOperate) {
            isInUndoOperate = false;
            if (mOperationIndex > 0) {
                LinkedList<HistoryItem> historyItems = new LinkedList<>();
                int size = Math.min(mOperationIndex, mHistoryItems.size());
                for (int i = 0; i < size; i++) {
                    historyItems.add(mHistoryItems.get(i));
                }
                mHistoryItems.clear();
                mHistoryItems.addAll(historyItems);
            } else {
                mHistoryItems.clear();
            }
        }
        HistoryItem historyItem;
        if (mHistoryItems.size() > mOperationIndex) {
            historyItem = mHistoryItems.get(mOperationIndex);
        } else {
            historyItem = new HistoryItem();
            mHistoryItems.addLast(historyItem);
        }
        historyItem.addPath(path, paint);
    }

    /**
     * Marks the entity's cache as drawn so getComposeSticker starts composing it; user strokes are
     * also recorded, replays are not.
     */
    private void drawPath(Path path, Paint paint, boolean isDrawInUser) {
        if (null == mMaskCanvas) {
            return;
        }
        mMaskCanvas.drawPath(path, paint);
        // Uses mCurrentTypeLastPosition, so the mask canvas and the marked cache must belong to
        // the same entity.
        mStickerCompose.get(mCurrentTypeLastPosition).hasDrawn = true;

        if (isDrawInUser) {
            insertToHistory(path, paint);
        }
    }

    /**
     * Binds mMaskCanvas to the current entity's mask; drawing on it changes that mask bitmap
     * directly.
     */
    private void initMaskBitmap() {
        mMaskBitmap = mDragImageMask.get(mCurrentTypeLastPosition);

        if (null != mMaskBitmap) {
            mMaskCanvas = new Canvas(mMaskBitmap);
            mMaskCanvas.setDrawFilter(drawFilter);
        }
    }

    /**
     * Draws the whole path so far, not just the new segment; history stores the same growing
     * snapshots, so replay reproduces what was painted live.
     */
    private void drawPath() {
        Paint paint = mStickerEraserMode == MODE_ERASER ? mEraserPaint : mRecoverPaint;
        drawPath(mPath, paint, true);

        invalidate();
    }

    /**
     * Eraser-page pan and zoom. With two fingers it zooms by the change in finger spread around
     * the previous midpoint and pans by the midpoint's movement; on the up it computes the offset
     * that settles the image and animates it.
     */
    private void handleUserAction(MotionEvent event, boolean isUp) {

        // A running settle is cancelled first; cancel still fires its end listener, so the mask
        // matrix is recomputed before the new step.
        if (mMoveAnimator.isRunning()) {
            mMoveAnimator.cancel();
        }

        if (event.getPointerCount() >= 2 && !isUp) {
            //缩放
            float dist = TouchGeometry.spacing(event);
            float scale = dist / mLastDistForScale;

            //控制缩放比例
            //比例为0.5-50倍
            if (userScale * scale > USER_SCALE_MAX) {
                // The step is cut so the total stays in 0.5 to 50: at 40, a 1.5 step would reach
                // 60, so the step becomes 1.25 and the total 50.
                scale = USER_SCALE_MAX / userScale;
                userScale = USER_SCALE_MAX;
            } else if (userScale * scale < USER_SCALE_MIN) {
                scale = USER_SCALE_MIN / userScale;
                userScale = USER_SCALE_MIN;
            } else {
                userScale = userScale * scale;
            }
            mLastDistForScale = dist;
            TouchGeometry.midPoint(dragPoint, event);
            // Pan by how far the midpoint moved since the last event; it is applied before the
            // zoom.
            transX = dragPoint.x - mDownMidPoint.x;
            transY = dragPoint.y - mDownMidPoint.y;

            setLocationForUserMove(scale, mDownMidPoint.x, mDownMidPoint.y);

            mDownMidPoint.set(dragPoint);
        } else {
            if (srcImageRect != null && isUp) {
                //回位动画
                transX = 0f;
                transY = 0f;

                int width = getWidth() - getPaddingLeft() - getPaddingRight();
                int height = getHeight() - getPaddingTop() - getPaddingBottom();

                //回位处理，四种情况
                if (userScale > 1f) {
                    // Zoomed in: per axis, a side shorter than the view is centered; otherwise a
                    // gap at the near side is closed by moving that edge to 0, or a gap at the far
                    // side by moving that edge to the view size. A 2000 px wide rect with left at
                    // 100 moves -100; with left -1500 and right 500 in a 1000 px view it moves
                    // 500.
                    float tempWidth = srcImageRect.width();
                    float tempHeight = srcImageRect.height();
                    float tempX = srcImageRect.left;
                    float tempY = srcImageRect.top;
                    if (tempX > 0 && tempY < 0) {
                        float bottomOffset = Math.max(height - (tempY + tempHeight), 0);
                        if (tempHeight < height) {
                            //整个图不够一屏的高
                            bottomOffset = -(tempY + (tempHeight - height) / 2f);
                        }
                        float leftOffset = -tempX;
                        if (tempWidth < width) {
                            leftOffset = -(tempX + (tempWidth - width) / 2f);
                        }
                        transX += leftOffset;
                        transY += bottomOffset;
                    } else if (tempX > 0 && tempY >= 0) {
                        float bottomOffset = -tempY;
                        if (tempHeight < height) {
                            bottomOffset = -(tempY + (tempHeight - height) / 2f);
                        }
                        float leftOffset = -tempX;

                        if (tempWidth < width) {
                            leftOffset = -(tempX + (tempWidth - width) / 2f);
                        }
                        transX += leftOffset;
                        transY += bottomOffset;
                    } else if (tempX <= 0 && tempY < 0) {
                        float topOffset = Math.max(height - (tempY + tempHeight), 0);
                        if (tempHeight < height) {
                            topOffset = -(tempY + (tempHeight - height) / 2f);
                        }
                        float rightOffset = Math.max(width - (tempX + tempWidth), 0);
                        if (tempWidth < width) {
                            rightOffset = -(tempX + (tempWidth - width) / 2f);
                        }
                        transX += rightOffset;
                        transY += topOffset;
                    } else if (tempX <= 0 && tempY >= 0) {
                        float rightOffset = Math.max(width - (tempX + tempWidth), 0);
                        if (tempWidth < width) {
                            rightOffset = -(tempX + (tempWidth - width) / 2f);
                        }
                        float topOffset = -tempY;
                        if (tempHeight < height) {
                            topOffset = -(tempY + (tempHeight - height) / 2f);
                        }
                        transX += rightOffset;
                        transY += topOffset;
                    }


                } else {
                    //直接回中
                    transX = width / 2 - srcImageRect.centerX();
                    // At zoom 1 or less it simply recenters: view width 1000 and rect center 600
                    // give -100 on x.
                    transY = height / 2 - srcImageRect.centerY();
                }
                // The animator reads transX and transY as the part already applied, so they
                // restart at 0.
                mTotalX = transX;
                mTotalY = transY;
                transX = 0f;
                transY = 0f;
                mMoveAnimator.start();

            }
        }

    }

    /**
     * Recomputes the map from screen to mask pixels: entity matrix, then rotation about the
     * center, inverted; then rescales the brush for the current zoom.
     */
    private void initMatrixAndSize() {
        DragImageEntity dragImageEntity = null;
        if (dragImageEntities.size() > 0) {
            dragImageEntity = dragImageEntities.get(mCurrentTypeLastPosition);
        }
        if (dragImageEntity != null) {
            mDragImageMaskMatrix.set(dragImageEntity.mDragImageMatrix);
            mDragImageMaskMatrix.postRotate(dragImageEntity.mDragImageShowDegree, dragImageEntity.mDragImageDstPoint[8], dragImageEntity.mDragImageDstPoint[9]);
            mDragImageMaskMatrix.invert(mDragImageMaskMatrix);
        }
        setStickerEraserSize(mStickerEraserSize);

    }

    /**
     * Eraser-page touch on the current entity: one finger paints a stroke into its mask, a second
     * finger switches the rest of the gesture to pan and zoom. Always consumes the event.
     */
    private boolean handleEraserTouch(MotionEvent event) {

        DragImageEntity dragImageEntity = null;
        if (dragImageEntities.size() > 0) {
            dragImageEntity = dragImageEntities.get(mCurrentTypeLastPosition);
        }
        if (dragImageEntity == null) {
            return true;
        }
        float px;
        float py;

        px = event.getX();
        py = event.getY();

        srcPoint[0] = px;
        srcPoint[1] = py;

        // 非移动缩放状态下，把触摸点换算到贴纸mask坐标系
        if (!mIsMoving || isDrawPath) {
            // Paint mode converts the touch into mask pixels; while panning, points stay on screen
            // because the mask matrix is only refreshed when the settle ends.
            mDragImageMaskMatrix.mapPoints(relativePoint, srcPoint);

            px = relativePoint[0];
            py = relativePoint[1];
        }

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                mPath.reset();
                mLastX = px;
                mLastY = py;

                mIsScrawl = false;

                mPath.moveTo(px, py);
                isDrawPath = true;

                if (mEraserDrawListener != null) {
                    mEraserDrawListener.onEraseStart();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:

                // From here on moves pan and zoom; painting returns only with the next
                // first-finger down.
                isDrawPath = false;

                mLastDistForScale = TouchGeometry.spacing(event);
                TouchGeometry.midPoint(mDownMidPoint, event);

                break;

            case MotionEvent.ACTION_MOVE:
                mIsNeedChangeAlpha = isDrawPath && isInSrcImageRect(event.getX(), event.getY());

                // Each move adds a curve from the previous point, used as control, to the new one.
                mPath.quadTo(mLastX, mLastY, px, py);
                mLastX = px;
                mLastY = py;
                if (!isDrawPath) {
                    handleUserAction(event, false);
                    invalidate();

                } else {

                    mIsScrawl = true;

                    // Painting happens only while the finger is over the entity's shown box.
                    if (isInDragViewRect(dragImageEntity, event.getX(), event.getY())) {
                        isDrawPathBefore = true;
                        drawPath();
                    }
                }
                mIsMoving = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                mIsMoving = false;
                mIsNeedChangeAlpha = false;
                if (mIsScrawl) {
                    if (mListener != null) {
                        mListener.onEraserPathFinished();
                    }
                }
                if (!isDrawPath) {
                    handleUserAction(event, true);
                    if (mEraserDrawListener != null) {
                        mEraserDrawListener.onMoveEnd();
                    }
                } else {

                    if (isDrawPathBefore) {
                        // A gesture that painted closes its history item.
                        mOperationIndex++;
                    }
                    if (mEraserDrawListener != null) {
                        mEraserDrawListener.onEraseEnd();
                    }

                }
                isDrawPathBefore = false;
                invalidate();

                break;
        }
        return true;
    }

    private boolean isInSrcImageRect(float x, float y) {
        return srcImageRect != null && !srcImageRect.isEmpty() && srcImageRect.contains((int) x, (int) y);

    }

    /**
     * Deletes the current-type entity on first run, otherwise the top one, along with its mask and
     * compose cache, whose bitmaps are recycled; returns the index removed. The list must not be
     * empty.
     */
    public int deleteImage() {
        int position;
        if (isFirstRun) {
            position = mCurrentTypeLastPosition;
        } else {
            position = (dragImageEntities.size() - 1);

        }
        dragImageEntities.remove(position);
        isFirstRun = false;
        if (mDragImageMask.size() > 0) {
            mDragImageMask.remove(position).recycle();
            mStickerCompose.remove(position).composedBitmap.recycle();
        }

        if (null != mDragEntitiesChangedListener) {
            mDragEntitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), isSelectedMode);
        }
        return position;
    }

    /**
     * Deletes by index, keeping masks aligned; the index must be valid.
     */
    public void deleteImage(int position) {
        isFirstRun = false;
        dragImageEntities.remove(position);
        if (mDragImageMask.size() > 0) {
            mDragImageMask.remove(position).recycle();
            mStickerCompose.remove(position).composedBitmap.recycle();
        }
        if (null != mDragEntitiesChangedListener) {
            mDragEntitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), isSelectedMode);
        }
    }

    public boolean isSelectedMode() {
        return isSelectedMode;
    }

    public void setSelectedMode(boolean mode) {
        if (isSelectedMode != mode) {
            isSelectedMode = mode;
            invalidate();
        }
    }

    /**
     * Returns the live list; changing it changes what is drawn.
     */
    public ArrayList<DragImageEntity> getDragImageEntities() {
        return dragImageEntities;
    }

    public List<Bitmap> getDragImageMasks() {
        return mDragImageMask;
    }

    public List<StickerCompose> getStickerComposes() {
        return mStickerCompose;
    }

    @Nullable
    public DragImageEntity getFirstDragImageEntity() {
        if (dragImageEntities != null && dragImageEntities.size() > 0) {
            return dragImageEntities.get(0);
        }
        return null;
    }

    //当图片更换的情况下，更新一下镜像图的高度
    private void resetBitmapPoints(DragImageEntity dragImageEntity, Bitmap inDragImage) {
        // Rebuilds the source corners for a bitmap of a new size, in the same order as
        // updateDragImageInitMatrix.
        dragImageEntity.mDragImageSrcPoint = new float[]{0, 0,
                inDragImage.getWidth(), 0,
                inDragImage.getWidth(), inDragImage.getHeight(),
                0, inDragImage.getHeight(),
                inDragImage.getWidth() / 2f,
                inDragImage.getHeight() / 2f,
        };

    }

    /**
     * Color for the next updateBorder; the edit-frame paint keeps the color it had when first
     * created.
     */
    public void setBorderColor(int borderColor, int CriticalPointBorderColor) {
        this.mBorderColor = borderColor;
        mBorderHvColor = CriticalPointBorderColor;
    }

    /**
     * Takes effect now for the existing paint, though updateBorder resets the width by angle on
     * its next run.
     */
    public void setBorderStrokeWidth(float width) {
        mBorderStrokeWidth = width;
        if (mBorderPaint != null) {
            mBorderPaint.setStrokeWidth(width);
        }
    }

    public void setBorderPathEffect(PathEffect pathEffect) {
        mBorderPathEffect = pathEffect;
    }

    /**
     * 初始化拖动model中的位置信息
     */
    public void setDragImage(boolean isAdapter,
                             final Bitmap inDragImage,
                             DragImageLocationInfo dragImageLocationInfo,
                             RectF[] editBorders,
                             boolean isLoadRecovery) {

        setDragImage(isAdapter, inDragImage, dragImageLocationInfo, editBorders, isLoadRecovery, true);
    }

    /**
     * Only swaps the bitmap and edit rects; no geometry is recomputed.
     */
    public void setDragImage(DragImageEntity dragImageEntity, final Bitmap inDragImage, RectF[] editBorders) {
        if (dragImageEntity.mDragImage != null && dragImageEntity.mDragImageSrcPoint != null
                && dragImageEntity.mDragImage.getHeight() != inDragImage.getHeight()) {
            resetBitmapPoints(dragImageEntity, inDragImage);
        }
        dragImageEntity.mDragImage = inDragImage;
        dragImageEntity.editBorders = editBorders;
    }


    /**
     * 初始化拖动model中的位置信息
     */
    public void setDragImage(boolean isAdapter,
                             final Bitmap inDragImage,
                             DragImageLocationInfo dragImageLocationInfo,
                             RectF[] editBorders,
                             boolean isLoadRecovery,
                             boolean invalidate) {
        // Edits the current-type entity, or adds a new or copied one, then sizes and places it.
        // Unlike addDragImage it creates no mask or compose cache.
        if (inDragImage == null || inDragImage.isRecycled()) {
            return;
        }
        DragImageEntity dragImageEntity = null;
        boolean isCopy = mIsCopy;
        boolean isNewAdded = false;
        if (!isAdapter && !isCopy && dragImageEntities.size() > 0) {
            // 在原水印图像的基础上编辑
            initCurrentTypeLastPosition();
            // No entity of this view's type leaves dragImageEntity null, and the call returns
            // after forcing selection.
            if (ListUtils.isValidIndex(dragImageEntities, mCurrentTypeLastPosition)) {
                dragImageEntity = dragImageEntities.get(mCurrentTypeLastPosition);
            }
        } else {
            // 新增水印
            if (dragImageEntities.size() < 1) {
                dragImageEntity = new DragImageEntity();
                dragImageEntities.add(dragImageEntity);
            } else {
                dragImageEntity = new DragImageEntity();
                // A copy takes angle, scale, source points, location info, center and alpha from
                // the source, which updateDragImageInitMatrix then offsets.
                if (mIsCopy) {
                    if (isFirstRun) {
                        initCurrentTypeLastPosition();
                    } else {
                        // After a reorder the source is the top entity.
                        mCurrentTypeLastPosition = dragImageEntities.size() - 1;
                    }
                    DragImageEntity temp = dragImageEntities.get(mCurrentTypeLastPosition);
                    dragImageEntity.mDragImageDegree = temp.mDragImageDegree;
                    dragImageEntity.mDragImageScale = temp.mDragImageScale;
                    if (temp.mDragImageSrcPoint != null) {
                        dragImageEntity.mDragImageSrcPoint = temp.mDragImageSrcPoint.clone();
                    }

                    if (temp.dragImageLocationInfo != null) {
                        dragImageEntity.dragImageLocationInfo = temp.dragImageLocationInfo.copy();
                    }

                    if (temp.mDragImageCenterPoint != null) {
                        dragImageEntity.mDragImageCenterPoint = new PointF(temp.mDragImageCenterPoint.x,
                                temp.mDragImageCenterPoint.y);
                    }
                    dragImageEntity.mAlpha = temp.mAlpha;
                }
                mIsCopy = false;
                dragImageEntities.add(dragImageEntity);
            }
            isNewAdded = true;
        }

        isSelectedMode = true;
        if (dragImageEntity == null) {
            return;
        }

        // Outside recovery, a changed height rebuilds the source points first, so
        // updateDragImageInitMatrix divides the new size by itself and keeps the current scale.
        if (dragImageEntity.mDragImage != null && dragImageEntity.mDragImageSrcPoint != null && dragImageEntity.mDragImage.getHeight() != inDragImage.getHeight()) {
            resetBitmapPoints(dragImageEntity, inDragImage);
        }

        dragImageEntity.mDragImage = inDragImage;
        dragImageEntity.editBorders = editBorders;
        if (dragImageEntity.dragImageLocationInfo == null && dragImageLocationInfo != null) {
            // Saved location info is only filled in, never replaced.
            dragImageEntity.dragImageLocationInfo = dragImageLocationInfo;
        }

        if (isNewAdded && null != mDragEntitiesChangedListener) {
            mDragEntitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), isSelectedMode);
        }

        //更新显示时的初始化 选中的资源
        if (srcImageRect != null) {
            // Before layout this waits; updateDrawImageRect places every entity once the view has
            // a size.
            updateDragImageInitMatrix(dragImageEntity, isLoadRecovery, isCopy);
            if (invalidate) {
                postInvalidate();
            }
        }

    }

    /**
     * 新增或更新可拖动的图像，同时维护对应的擦除mask与合成缓存
     */
    public void addDragImage(boolean isAdd,
                             Bitmap inDragImage,
                             DragImageLocationInfo dragImageLocationInfo,
                             boolean isLoadRecovery,
                             boolean isFlipped) {
        // Same add, edit and copy choices as setDragImage, but each new entity also gets a mask
        // bitmap and a compose cache of the bitmap's size, keeping the three lists aligned. A copy
        // gets its own copy of the source's mask and drawn flag, so erasing carries over; editing
        // an existing entity mirrors its mask when the flip state changes.
        if (inDragImage == null || inDragImage.isRecycled()) {
            return;
        }
        StickerCompose currentCompose = null;
        boolean isCopy = mIsCopy;
        boolean isNewAdded = false;
        DragImageEntity dragImageEntity;
        if (!isAdd && !isCopy && dragImageEntities.size() > 0) {
            // 在原水印图像的基础上编辑
            initCurrentTypeLastPosition();
            // Assumes a current-type entity exists at the index initCurrentTypeLastPosition finds.
            dragImageEntity = dragImageEntities.get(mCurrentTypeLastPosition);
            currentCompose = mStickerCompose.get(mCurrentTypeLastPosition);
        } else {
            // 新增水印
            if (dragImageEntities.size() < 1) {
                dragImageEntity = new DragImageEntity();
                dragImageEntities.add(dragImageEntity);

                // 将dragbitmap 和 resultbitmap 分开
                Bitmap maskBitmap;
                try {
                    // Same size and config as the sticker, so the mask lines up pixel for pixel
                    // when drawn at 0, 0.
                    maskBitmap = Bitmap.createBitmap(inDragImage.getWidth(), inDragImage.getHeight(), inDragImage.getConfig());
                    mResultBitmap = Bitmap.createBitmap(inDragImage.getWidth(), inDragImage.getHeight(), inDragImage.getConfig());
                } catch (OutOfMemoryError oom) {
                    Logger.debug(TAG, "failed to create bitmap with config ARGB_8888, trying to recreate mask bitmap with config RGB_565...");
                    // On memory failure both retry as ARGB_4444, half the bytes per pixel of
                    // ARGB_8888.
                    maskBitmap = Bitmap.createBitmap(inDragImage.getWidth(), inDragImage.getHeight(), Bitmap.Config.ARGB_4444);
                    mResultBitmap = Bitmap.createBitmap(inDragImage.getWidth(), inDragImage.getHeight(), Bitmap.Config.ARGB_4444);
                }
                mDragImageMask.add(maskBitmap);
                mResultCanvas = new Canvas(mResultBitmap);
                mStickerCompose.add(new StickerCompose(mResultBitmap, mResultCanvas, isFlipped));

            } else {
                dragImageEntity = new DragImageEntity();
                Bitmap mComposeBitmap;
                boolean isHasDrawn;
                if (mIsCopy) {
                    if (isFirstRun) {
                        initCurrentTypeLastPosition();
                    } else {
                        mCurrentTypeLastPosition = dragImageEntities.size() - 1;
                    }
                    DragImageEntity temp = dragImageEntities.get(mCurrentTypeLastPosition);
                    dragImageEntity.mDragImageDegree = temp.mDragImageDegree;
                    dragImageEntity.mDragImageScale = temp.mDragImageScale;
                    if (temp.mDragImageSrcPoint != null) {
                        dragImageEntity.mDragImageSrcPoint = temp.mDragImageSrcPoint.clone();
                    }

                    if (temp.dragImageLocationInfo != null) {
                        dragImageEntity.dragImageLocationInfo = temp.dragImageLocationInfo.copy();
                    }

                    if (temp.mDragImageCenterPoint != null) {
                        dragImageEntity.mDragImageCenterPoint = new PointF(temp.mDragImageCenterPoint.x,
                                temp.mDragImageCenterPoint.y);
                    }
                    dragImageEntity.mAlpha = temp.mAlpha;

                    // Independent copy of the source mask; the source stays intact.
                    mComposeBitmap = getBitmapByDraw(mDragImageMask.get(mCurrentTypeLastPosition), false);
                    isHasDrawn = mStickerCompose.get(mCurrentTypeLastPosition).hasDrawn;

                } else {
                    mComposeBitmap = Bitmap.createBitmap(inDragImage.getWidth(), inDragImage.getHeight(), inDragImage.getConfig());
                    isHasDrawn = false;
                }
                mIsCopy = false;
                dragImageEntities.add(dragImageEntity);
                mDragImageMask.add(mComposeBitmap);

                mResultBitmap = Bitmap.createBitmap(inDragImage.getWidth(), inDragImage.getHeight(), inDragImage.getConfig());
                if (mResultBitmap != null) {
                    mResultCanvas = new Canvas(mResultBitmap);
                    mStickerCompose.add(new StickerCompose(mResultBitmap, mResultCanvas, isFlipped, isHasDrawn));
                }
            }
            isNewAdded = true;
        }

        isSelectedMode = true;

        // 翻转状态改变时，同步翻转擦除mask
        if (currentCompose != null) {
            // The mask is in the sticker's pixel space, so a flip change mirrors it;
            // getBitmapByDraw recycles the old mask, and the list slot is replaced with the new
            // one.
            boolean wasFlipped = currentCompose.isFlipped;
            if ((wasFlipped && !isFlipped) || (!wasFlipped && isFlipped)) {
                int lastIndex = mCurrentTypeLastPosition;
                mDragImageMask.set(lastIndex, getBitmapByDraw(mDragImageMask.get(lastIndex), true));
            }
            currentCompose.isFlipped = isFlipped;
        }

        if (dragImageEntity.mDragImage != null && dragImageEntity.mDragImageSrcPoint != null && dragImageEntity.mDragImage.getHeight() != inDragImage.getHeight()) {
            resetBitmapPoints(dragImageEntity, inDragImage);
        }

        dragImageEntity.mDragImage = inDragImage;
        if (dragImageEntity.dragImageLocationInfo == null && dragImageLocationInfo != null) {
            dragImageEntity.dragImageLocationInfo = dragImageLocationInfo;
        }

        if (isNewAdded && null != mDragEntitiesChangedListener) {
            mDragEntitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), isSelectedMode);
        }

        if (srcImageRect != null) {
            updateDragImageInitMatrix(dragImageEntity, isLoadRecovery, isCopy);
            postInvalidate();
        }
    }

    public void setLimitBoundary(boolean isLimitBoundary) {
        this.isLimitBoundary = isLimitBoundary;
    }

    /**
     * 设置贴纸移动时离图片区域上左下右的边距
     */
    public void setMovingRegion(int top, int left, int bottom, int right) {
        // Argument order is top, left, bottom, right.
        this.mTop = top;
        this.mLeft = left;
        this.mBottom = bottom;
        this.mRight = right;
    }

    /**
     * 根据相对位置、缩放比例和角度更新贴纸
     */
    public void updateDragInfo(@NonNull DragImageEntity dragImageEntity, float ratioX, float ratioY, float ratioScale, float degree) {
        //将相对位置点,根据比例换算成绝对真实的位置坐标
        if (dragImageEntity == null) {
            return;
        }
        if (dragImageEntity.mDragImageCenterPoint == null || srcImageRect == null) {
            return;
        }
        // Ratios multiply the full view size, padding included, then shift by the rect's origin:
        // 0.5 of 1080 with left 0 gives 540. Translation is clamped, the rotation delta sets the
        // angle to degree modulo 360, and the scale factor is ratioScale over the current width
        // ratio, so 0.5 over 0.25 doubles the size; updateMatrix then refreshes that ratio.
        float targetX = ratioX * getWidth() + srcImageRect.left;
        float targetY = ratioY * getHeight() + srcImageRect.top;
        this.translateByDelta(dragImageEntity, targetX - dragImageEntity.mDragImageCenterPoint.x, targetY - dragImageEntity.mDragImageCenterPoint.y);
        this.rotateByDelta(dragImageEntity, degree % 360 - dragImageEntity.mDragImageDegree);
        this.scale(dragImageEntity, ratioScale / dragImageEntity.mEntityToContainerWidthRatio);
        this.updateMatrix(dragImageEntity);
        postInvalidate();
    }

    public void setAbsoluteCopyOffsetInPixels(int absoluteCopyOffsetInPixels) {
        this.absoluteCopyOffsetInPixels = absoluteCopyOffsetInPixels;
    }

    public void setUseRelativeCopyOffset(boolean useRelativeCopyOffset) {
        this.useRelativeCopyOffset = useRelativeCopyOffset;
    }

    public float getWidthScale() {
        return mWidthScale;
    }

    /**
     * Read only when an entity is sized from scratch.
     */
    public void setWidthScale(float mWidthScale) {
        this.mWidthScale = mWidthScale;
    }

    public float getHeightScale() {
        return mHeightScale;
    }

    public void setHeightScale(float mHeightScale) {
        this.mHeightScale = mHeightScale;
    }

    /**
     * Returns a new bitmap of the same size and config holding the source, or its mirror when
     * isReverse: scale -1 then shift by the width, so pixel x lands at width - x. Only the mirror
     * path recycles the source.
     */
    private Bitmap getBitmapByDraw(Bitmap bitmap, boolean isReverse) {

        Bitmap alphaBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas alphaCanvas = new Canvas(alphaBitmap);
        alphaCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        if (isReverse) {
            horizontalFlipMatrix.reset();
            horizontalFlipMatrix.setScale(-1, 1);
            horizontalFlipMatrix.postTranslate(bitmap.getWidth(), 0);
            alphaCanvas.drawBitmap(bitmap, horizontalFlipMatrix, null);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } else {
            alphaCanvas.drawBitmap(bitmap, 0, 0, null);
        }
        return alphaBitmap;
    }

    /**
     * Applies one pinch step to the background, userScaleMatrix and every entity matrix, pan
     * before zoom. srcImageRect and entity centers are rebuilt from the entry snapshots through
     * the accumulated userScaleMatrix, so they follow the image exactly; the snapshot lists must
     * have one entry per entity.
     */
    private void setLocationForUserMove(float scale, float pivotX, float pivotY) {
        bitmapMatrix.postTranslate(transX, transY);
        bitmapMatrix.postScale(scale, scale, pivotX, pivotY);
        userScaleMatrix.postTranslate(transX, transY);
        userScaleMatrix.postScale(scale, scale, pivotX, pivotY);
        if (srcImageRect != null) {
            userScaleMatrix.mapRect(srcImageRect, tempSrcImageRect);
            for (int i = 0; i < dragImageEntities.size(); i++) {
                DragImageEntity dragImageEntity = dragImageEntities.get(i);
                dragImageEntity.mDragImageMatrix.postTranslate(transX, transY);
                dragImageEntity.mDragImageMatrix.postScale(scale, scale, pivotX, pivotY);
                srcPoint[0] = tempStickerDstPoint.get(i).x;
                srcPoint[1] = tempStickerDstPoint.get(i).y;
                userScaleMatrix.mapPoints(relativePoint, srcPoint);
                dragImageEntity.mDragImageDstPoint[8] = relativePoint[0];
                dragImageEntity.mDragImageDstPoint[9] = relativePoint[1];
            }
        }
    }

    /**
     * Translation-only form of the pinch step, used by the settle animation.
     */
    private void setLocationForUserUp(float dx, float dy) {
        bitmapMatrix.postTranslate(dx, dy);
        userScaleMatrix.postTranslate(dx, dy);
        if (srcImageRect != null) {
            userScaleMatrix.mapRect(srcImageRect, tempSrcImageRect);
            for (int i = 0; i < dragImageEntities.size(); i++) {
                DragImageEntity dragImageEntity = dragImageEntities.get(i);
                dragImageEntity.mDragImageMatrix.postTranslate(dx, dy);
                srcPoint[0] = tempStickerDstPoint.get(i).x;
                srcPoint[1] = tempStickerDstPoint.get(i).y;
                userScaleMatrix.mapPoints(relativePoint, srcPoint);
                dragImageEntity.mDragImageDstPoint[8] = relativePoint[0];
                dragImageEntity.mDragImageDstPoint[9] = relativePoint[1];
            }
        }
    }

    public void setNonChangeMatrix() {
        mCanChangeMatrix = false;
    }

    public void setCanChangeMatrix() {
        mCanChangeMatrix = true;
    }

    public Paint getBorderPaint() {
        return mBorderPaint;
    }

    public Bitmap getDisplayBitmap() {
        return displayBitmap;
    }

    /**
     * Keeps the bitmap only here and never passes it to ImageView, so ImageView's own drawing
     * shows nothing; the fit is redone at once.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.displayBitmap = bitmap;
        updateDrawImageRect();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Expects a BitmapDrawable; its bitmap is used the same way as in setImageBitmap.
        displayBitmap = ((BitmapDrawable) drawable).getBitmap();
        updateDrawImageRect();
    }

    /**
     * Fractions of srcImageRect for the first entity's center; read when it is placed.
     */
    public void setInitialCenterOffset(float x, float y) {
        this.mInitialCenterOffsetX = x;
        this.mInitialCenterOffsetY = y;
    }

    /**
     * 把贴纸放到九宫格中的某个位置，和上一个贴纸位置相同时做随机偏移
     */
    public void setBorderPlacedCenterPoint(DragImageEntity dragImageEntity, NinePatchPosition position) {
        // Places the entity on a nine-grid spot; if the entity added before it sits on the same
        // computed spot, a random 0 to 29 px offset per axis separates them, then the center is
        // clamped.
        PointF targetPoint = getBorderPlacedCenterPoint(dragImageEntity, position);

        int baseSize = dragImageEntities.size();
        if (baseSize > 1) {
            DragImageLocationInfo lastInfo = dragImageEntities.get(baseSize - 2).dragImageLocationInfo;
            if (lastInfo != null && lastInfo.getMInitialBorderPosition() != null) {
                PointF lastPointF = getBorderPlacedCenterPoint(dragImageEntities.get(baseSize - 2), lastInfo.getMInitialBorderPosition());
                //坐标点相同时才做偏移
                if (targetPoint.equals(lastPointF.x, lastPointF.y)) {
                    Random random = new Random();
                    int randomX = random.nextInt(maxOffset);
                    int randomY = random.nextInt(maxOffset);
                    targetPoint.x = targetPoint.x + randomX;
                    targetPoint.y = targetPoint.y + randomY;
                }
            }
        }


        if (dragImageEntity.mDragImageCenterPoint != null && srcImageRect != null) {
            dragImageEntity.mDragImageCenterPoint.x = srcImageRect.left + targetPoint.x;
            dragImageEntity.mDragImageCenterPoint.y = srcImageRect.top + targetPoint.y;

        }
        dealOutOfBounds(dragImageEntity);
    }


    /**
     * Maps the center into a target width: center 540 in a rect from 0 to 1080 with dragWidth 3000
     * gives 1500; 0 before layout.
     */
    public int getCenterX(@NonNull DragImageEntity dragImageEntity, int dragWidth) {
        if (srcImageRect != null) {
            return (int) ((dragImageEntity.mDragImageDstPoint[8] - srcImageRect.left) / srcImageRect.width() * dragWidth);
        }
        return 0;
    }

    public int getCenterY(@NonNull DragImageEntity dragImageEntity, int dragHeight) {
        if (srcImageRect != null) {
            return (int) ((dragImageEntity.mDragImageDstPoint[9] - srcImageRect.top) / srcImageRect.height() * dragHeight);
        }
        return 0;
    }

    public void setBorderVisible(boolean visible) {
        mIsBorderVisible = visible;
    }

    public void setCanRotate(boolean canRotate) {
        this.mCanRotate = canRotate;
    }

    public void setAngleSlop(float angleSlop) {
        ANGLE_SLOP = angleSlop;
    }

    public void setBisectionAndEdgeDetectionEnabled(boolean enabled) {
        this.isBisectionAndEegeDetectionEnabled = enabled;
    }

    public void setBisectorEmphaseColor(int color) {
        this.bisectorEmphaseColor = color;
        edgeEmphaseColor = color;
    }

    public void setEdgeCrossingDetectionEnabled(boolean enabled) {
        this.isEdgeCrossingDetectionEnabled = enabled;
    }

    public void setGuideLineEnable(boolean enabled) {
        this.isGuideLineEnabled = enabled;
    }

    public void setOnlyCenterGuideLine(boolean isOnlyCenterGuideLine) {
        this.isOnlyCenterGuideLine = isOnlyCenterGuideLine;
    }

    public void setTrisectorColor(int trisectorColor) {
        this.trisectorColor = trisectorColor;
    }

    public void setStickerEraserMode(int stickerEraserMode) {
        this.mStickerEraserMode = stickerEraserMode;
    }

    /**
     * The larger side of the newest corner image becomes paddingSize, which affects placement,
     * random spots and the minimum border.
     */
    public void setTopLeftImage(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            this.mTopLeftControlImage = bitmap;
            paddingSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    public void setTopRightImage(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            this.mTopRightControlImage = bitmap;
            paddingSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    public void setBottomRightImage(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            this.mBottomRightControlImage = bitmap;
            paddingSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    public void setLeftBottomImage(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            this.mLeftBottomControlImage = bitmap;
            paddingSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    public void setNeedHorizontalFlipControlImage(boolean need) {
        this.mNeedTopLeftControlImage = need;
    }

    public void setNeedLeftBottomControlImage(boolean need) {
        this.mNeedLeftBottomControlImage = need;
    }

    public void setNeedTopRightControlImage(boolean need) {
        this.mNeedTopRightControlImage = need;
    }

    public void setNeedZoomRotateControlImage(boolean need) {
        this.mNeedBottomRightControlImage = need;
    }

    /**
     * 进入或退出贴纸擦除页面
     */
    public void setStickerEraserPage(boolean isStickerEraserPage) {
        // Entering deselects, starts the border fade, binds the mask canvas, keeps the entry mask
        // for undo, computes the screen-to-mask matrix and snapshots geometry for zoom; with no
        // masks it stops after the fade starts. Leaving restores zoomed geometry, drops the mask
        // canvas so strokes stop, and fades again.
        this.mIsStickerEraserPage = isStickerEraserPage;
        DragImageEntity dragImageEntity = null;
        if (isStickerEraserPage) {
            isSelectedMode = false;
            isEraserStartMode = true;
            if (mAnimator == null) {
                initAnimator();
            }
            mAnimator.start();
            if (mDragImageMask.size() <= 0) {
                return;
            }
            initMaskBitmap();
            if (mOriginMaskBitmap != null && !mOriginMaskBitmap.isRecycled()) {
                mOriginMaskBitmap.recycle();
            }
            // The bitmap Bitmap.createBitmap returns for the mask on entry is what undo draws back
            // before replaying.
            mOriginMaskBitmap = Bitmap.createBitmap(mMaskBitmap);
            if (dragImageEntities.size() > 0) {
                dragImageEntity = dragImageEntities.get(mCurrentTypeLastPosition);
            }
            if (dragImageEntity != null) {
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
            //缓存进入擦除页面时的贴纸矩阵和中心点
            for (DragImageEntity entity : dragImageEntities) {
                tempStickerMatrix.add(new Matrix(entity.mDragImageMatrix));
                tempStickerDstPoint.add(new PointF(entity.mDragImageDstPoint[8], entity.mDragImageDstPoint[9]));
            }
        } else {
            recoverParamForUserScale();
            mMaskCanvas = null;
            isEraserStartMode = true;
            if (mAnimator == null) {
                initAnimator();
            }
            mAnimator.start();
        }
        postInvalidate();
    }

    /**
     * Recycles every mask, compose bitmap and the entry mask and empties both lists; entities
     * stay. mOriginMaskBitmap keeps its recycled reference, which the next entry checks with
     * isRecycled.
     */
    public void releaseMaskBitamp() {
        for (Bitmap bitmap : mDragImageMask) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        mDragImageMask.clear();
        for (StickerCompose stickerCompose : mStickerCompose) {
            if (!stickerCompose.composedBitmap.isRecycled()) {
                stickerCompose.composedBitmap.recycle();
            }
            stickerCompose.composeCanvas = null;
        }
        mStickerCompose.clear();
        if (mOriginMaskBitmap != null && !mOriginMaskBitmap.isRecycled()) {
            mOriginMaskBitmap.recycle();
        }
    }

    /**
     * Cancels both animators if running; cancelling the settle also fires its end, which
     * recomputes the mask matrix.
     */
    public void stopAnimator() {
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
        if (mMoveAnimator != null && mMoveAnimator.isRunning()) {
            mMoveAnimator.cancel();
        }
    }

    /**
     * Scans from the top down for the first entity of this view's type: types 1, 2, 2 in a
     * StickerImageView give index 0; -1 when none match or the list is empty.
     */
    public int initCurrentTypeLastPosition() {
        int position;
        if (dragImageEntities.size() > 0) {
            for (position = dragImageEntities.size() - 1; position >= 0 && !isCurrentTypeEntity(dragImageEntities.get(position)); position--) {
            }
        } else {
            position = -1;
        }
        mCurrentTypeLastPosition = position;
        return position;
    }

    /**
     * Hides every control and frame, stops touch handling and keeps the view selected.
     */
    public void setNonInteractive() {
        mTouchInteractive = false;
        // 控制点和提示框都隐藏
        setNeedHorizontalFlipControlImage(false);
        setNeedZoomRotateControlImage(false);
        setNeedTopRightControlImage(false);
        setNeedLeftBottomControlImage(false);

        setShowFrameHint(false);
        setShowEditableFrameHint(false);

        setIsAlwaysInSelectedMode(true);
    }

    /**
     * Handles a tap that onDown did not already claim. It selects first, then checks in order the
     * flip control, the top-right control, the copy control, the rotate-zoom control and finally
     * the entities; each control reacts only if the view was already selected before the tap.
     */
    public void singleTaps(MotionEvent event) {
        boolean isSelectedModeBefore = isSelectedMode;
        lastSelectedMode = isSelectedModeBefore;
        isSelectedMode = true; // 点击屏幕，基本为单击、双击触发，更新选中状态
        if (isSelectedModeBefore && mNeedTopLeftControlImage && isInTopLeftRect(event.getX(), event.getY())) {
            if (null != mTopLeftListener) {
                mTopLeftListener.onTopLeftTouched(mTopLeftControlRect);
                if (mListener != null) {
                    mListener.onControlTouched();
                }
            }
        } else if (lastSelectedMode && (mTopRightControlImage != null || mNeedTopRightControlImage) &&
                isInTopRightRect(event.getX(), event.getY())) {
            if (mTopRightControlImage != null) {
                // With an image, a top-right tap deselects unless always selected and calls the
                // listener; without entities it only reports onControlTouched.
                if (dragImageEntities != null && dragImageEntities.size() > 0) {
                    if (!isAlwaysInSelectedMode) {
                        isSelectedMode = false;
                    }
                    if (mTopRightListener != null) {
                        mTopRightListener.onTopRightTouched();
                    }
                } else {
                    if (mListener != null) {
                        mListener.onControlTouched();
                    }
                }
            } else {
                if (mTopRightListener != null) {
                    mTopRightListener.onTopRightTouched();

                    if (mListener != null) {
                        mListener.onControlTouched();
                    }
                }
            }
        } else if (lastSelectedMode && (mLeftBottomControlImage != null || mNeedLeftBottomControlImage) && isInCopyRect(event.getX(), event.getY())) {
            //复制
            if (mLeftBottomControlImage != null) {
                if (dragImageEntities != null && dragImageEntities.size() > 0) {
                    if (!isAlwaysInSelectedMode) {
                        isSelectedMode = false;
                    }
                    if (mBottomLeftListener != null) {
                        mBottomLeftListener.onBottomLeftTouched();
                    }
                }
            }
        } else {
            //旋转缩放
            if (lastSelectedMode && mBottomRightControlImage != null && isInRotateZoomRect(event.getX(), event.getY())) {
                // With a listener the rotate-zoom tap stops here; without one it falls through to
                // the entity test.
                if (mBottomRightListener != null) {
                    mBottomRightListener.onBottomRightTouched();
                    return;
                }
            }
            int delete_pos = isInDragViewRect(lastSelectedMode, event.getX(), event.getY());
            // A miss deselects and reports -1 as the selected index.
            if (delete_pos < 0) {
                if (!isAlwaysInSelectedMode) {
                    isSelectedMode = false;
                }

                if (null != mListener) {
                    mListener.onDragImageSelected(delete_pos);
                }
            }
            if (delete_pos >= 0) {
                // Tapping the top entity again reports which edit border was hit; tapping another
                // entity brings it to the top.
                if (lastSelectedMode && (delete_pos == dragImageEntities.size() - 1)) {
                    if (null != mListener) {
                        int posInBorder = isInEditBorderRect(event.getX(), event.getY());
                        mListener.onEditBorderTouched(posInBorder);
                    }
                } else {
                    updateImage(event);

                }
            } else {
                if (!isAlwaysInSelectedMode) {
                    isSelectedMode = false;
                }
            }

            // Listeners hear of selection changes only from this last branch.
            if (isSelectedModeBefore != isSelectedMode) {
                if (null != mDragEntitiesChangedListener) {
                    mDragEntitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), isSelectedMode);
                }
            }
        }
    }

    /**
     * 把点中的贴纸移到最上层
     */
    public void updateImage(MotionEvent e) {

        // Re-runs the hit test and assumes it finds an entity, as singleTaps checks before
        // calling; the entity and its mask and cache move to the end of their lists.
        int updatePosition = isInDragViewRect(lastSelectedMode, e.getX(), e.getY());
        DragImageEntity touchEntity = dragImageEntities.remove(updatePosition);
        isFirstRun = false;
        if (mDragImageMask.size() > 0) {
            Bitmap bitmap = mDragImageMask.remove(updatePosition);
            StickerCompose stickerCompose = mStickerCompose.remove(updatePosition);
            mDragImageMask.add(bitmap);
            mStickerCompose.add(stickerCompose);
        }
        updateBorder(touchEntity);
        dragImageEntities.add(touchEntity);
        if (null != mDragEntitiesChangedListener) {
            mDragEntitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), isSelectedMode);
        }
    }

    /**
     * 外框编辑提示
     */
    public void setShowFrameHint(boolean result) {
        mShowFrameHint = result;
    }

    /**
     * Alpha of the top entity, 0 when empty.
     */
    public int getDragImageTransparency() {
        if (dragImageEntities.size() < 1) {
            return 0;
        }
        return dragImageEntities.get(dragImageEntities.size() - 1).mAlpha;
    }

    /**
     * On first run sets the current-type entity; afterwards sets the top entity only if it is of
     * this view's type.
     */
    public void setDragImageTranparentcy(int alpha) {
        if (dragImageEntities.size() < 1) {
            return;
        }
        if (isFirstRun &&
                mCurrentTypeLastPosition >= 0) {

            DragImageEntity currentActivePathEntity = dragImageEntities.get(mCurrentTypeLastPosition);
            currentActivePathEntity.mAlpha = alpha;
            invalidate();
        } else {
            DragImageEntity mActivePathEntity = dragImageEntities.get(dragImageEntities.size() - 1);
            if (isCurrentTypeEntity(mActivePathEntity)) {
                mActivePathEntity.mAlpha = alpha;
                invalidate();
            }
        }
    }

    public void setNeedBorder(boolean visible) {
        isNeedBorder = visible;
    }

    public void setShowEditableFrameHint(boolean showEditableFrameHint) {
        this.mShowEditableFrameHint = showEditableFrameHint;
    }

    /**
     * Empty state hooks.
     */
    public void onSaveInstance(Bundle bundle) {
    }

    public void restoreInstanceState(Bundle bundle) {
    }

    /**
     * 贴纸与其擦除mask的合成缓存
     */
    public class StickerCompose {
        /**
         * Per-entity composition cache, index-aligned with mDragImageMask: composedBitmap is
         * redrawn from sticker and mask by getComposeSticker, hasDrawn turns on at the first
         * stroke so composition is skipped until then, and isFlipped records the mask's mirror
         * state for addDragImage.
         */
        public boolean hasDrawn;  //是否被绘制过
        public Bitmap composedBitmap;
        public Canvas composeCanvas;
        public boolean isFlipped;

        public StickerCompose(Bitmap composedBitmap, Canvas composeCanvas, boolean isFlipped) {
            this.hasDrawn = false;
            this.composedBitmap = composedBitmap;
            this.composeCanvas = composeCanvas;
            this.isFlipped = isFlipped;
        }

        public StickerCompose(Bitmap composedBitmap, Canvas composeCanvas, boolean isFlipped, boolean isHasDrawn) {
            this.composedBitmap = composedBitmap;
            this.composeCanvas = composeCanvas;
            this.isFlipped = isFlipped;
            this.hasDrawn = isHasDrawn;
        }
    }

    /**
     * One history step: every path recorded during one eraser gesture, in drawing order.
     */
    private static class HistoryItem {

        public final List<PathPaint> pathPaints = new ArrayList<>();

        public void addPath(Path path, Paint paint) {
            pathPaints.add(new PathPaint(path, paint));
        }

        public static class PathPaint {

            public final Path path;
            public final Paint paint;

            /**
             * Copies both, so mPath.reset and later brush changes do not alter recorded steps.
             */
            public PathPaint(Path path, Paint paint) {
                this.path = new Path(path);
                this.paint = new Paint(paint);
            }
        }
    }

    /**
     * One sticker: its bitmap, placement, angle, scale, alpha and derived corner arrays. The
     * 10-float arrays hold four corners and then a center; mDragImageSrcPoint is in bitmap pixels,
     * mDragImageDstPoint and mBorderDstPoint are on screen.
     */
    @EssenceEvaluable(customizedDigestDimensions = "content", dimensions = "content")
    public static class DragImageEntity implements Cloneable {
        private DragImageLocationInfo dragImageLocationInfo; //贴图的位置信息
        private RectF[] editBorders;
        public boolean isFlip;
        public Bitmap mDragImage; // 水印图像
        public PointF mDragImageCenterPoint; //水印中心点
        public Bitmap mDragMask;
        /**
         * Scale limits from updateDragImageInitMatrix, based on the view size.
         */
        private float mScaleMax;//图片缩放最大值
        private float mScaleMin;//图片缩放最小值
        /**
         * Width of the first edit border over the view width, set by updateBorder; stays 1 for
         * entities without edit borders.
         */
        public float mEntityToContainerWidthRatio = 1;//拖动图片相对于容器的比例
        public float mEntityW2HRatio = 1;//拖动图片的宽高比
        /**
         * Raw accumulated angle, kept within -360 to 360 by rotateByDelta.
         */
        public float mDragImageDegree = 0; //旋转角度
        /**
         * Angle actually drawn: mDragImageDegree moved into 0 to 360 and snapped near right
         * angles.
         */
        public float mDragImageShowDegree = 0; //显示旋转角度
        /**
         * Factor from bitmap pixels to screen pixels, separate from eraser-page zoom.
         */
        public float mDragImageScale = 1; //缩放比例
        public float[] mDragImageSrcPoint = null;
        /**
         * After updateBorder: the stroke-inflated box before rotation, with the center in slots 8
         * and 9.
         */
        public float[] mDragImageDstPoint = null;
        /**
         * The inflated box rotated and reordered bottom-right, bottom-left, top-left, top-right;
         * used for controls and tap tests.
         */
        private float[] mBorderDstPoint = null; //边框的换算
        /**
         * Translation and scale only; rotation is applied separately.
         */
        public Matrix mDragImageMatrix = null;

        // 用于保存多点矩阵，适用于有多条边框的贴纸（如文字贴纸、带气泡框的贴纸）
        private List<float[]> mEditBorderSrcPoint = new ArrayList<>();
        /**
         * Screen corners of each edit rect, rotated, filled by updateBorder.
         */
        private List<float[]> mEditBorderDstPoint = new ArrayList<>();
        public int mAlpha = 255; //图片的透明度
        /**
         * Compared by isCurrentTypeEntity; -1 by default.
         */
        public int materialType = -1;

        /**
         * Shallow clone; Lombok's SneakyThrows lets the checked exception escape unchecked, though
         * implementing Cloneable means it is not thrown here.
         */
        @SneakyThrows
        @Override
        protected Object clone() {
            return super.clone();
        }

        /**
         * 实现转入参数的深拷贝，尤其是DragImageLocationInfo
         *
         * @return 深拷贝出来的当前对象
         */
        public DragImageEntity copy() {
            // Deep-copies the geometry, location info and border lists so edits to the copy leave
            // this entity alone; bitmaps stay shared. Returns null if cloning fails.
            DragImageEntity dragImageEntity = null;
            try {
                dragImageEntity = (DragImageEntity) super.clone();
                if (mDragImageCenterPoint != null) {
                    dragImageEntity.mDragImageCenterPoint = new PointF(mDragImageCenterPoint.x,
                            mDragImageCenterPoint.y);
                }
                if (dragImageLocationInfo != null) {
                    dragImageEntity.dragImageLocationInfo = dragImageLocationInfo.copy();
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
                    dragImageEntity.mEditBorderSrcPoint = new ArrayList<>();
                    for (float[] ints : mEditBorderSrcPoint) {
                        float[] tempArray = new float[ints.length];
                        System.arraycopy(ints, 0, tempArray, 0, ints.length);
                        dragImageEntity.mEditBorderSrcPoint.add(tempArray);
                    }
                }
                if (mEditBorderDstPoint != null) {
                    dragImageEntity.mEditBorderDstPoint = new ArrayList<>();
                    for (float[] ints : mEditBorderDstPoint) {
                        float[] tempArray = new float[ints.length];
                        System.arraycopy(ints, 0, tempArray, 0, ints.length);
                        dragImageEntity.mEditBorderDstPoint.add(tempArray);
                    }
                }
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return dragImageEntity;
        }

        /**
         * add quickly judge the init matrix
         *
         * @return digest code
         */
        @MethodDimension(dimension = "content")
        public int getContentEssenceDigest() {
            // Combines hashCode, which this class does not override and so identifies the object,
            // with the matrix's text form, so the digest changes when the matrix does.
            return new StringBuilder().append(hashCode())
                    .append(mDragImageMatrix != null ? mDragImageMatrix.toShortString().hashCode() : EssenceDigest.NULL_DIGEST)
                    .toString().hashCode();
        }

        public DragImageLocationInfo getDragImageLocationInfo() {
            return dragImageLocationInfo;
        }
    }

    /**
     * Nine spots of a three by three grid inside srcImageRect, resolved by
     * getBorderPlacedCenterPoint.
     */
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

        final int positionInt;

        NinePatchPosition(int i) {
            positionInt = i;
        }
    }

    /**
     * Lets listeners skip onEraserPathFinished.
     */
    public static abstract class DragViewTouchAdapter implements DragViewTouchListener {
        @Override
        public void onEraserPathFinished() {

        }
    }

    /**
     * Normal-mode touch events for the host.
     */
    public interface DragViewTouchListener {

        /**
         * After a long-pressed gesture ends with up or cancel.
         */
        void onLongPressEnd();

        void onLongPress();

        /**
         * During a drag, with the top entity's rotated border corners.
         */
        void onDragImageMoved(float[] borderPoints);

        void onDragImageReleased(float[] borderPoints);

        void onControlTouched(); // 控制按钮点击(旋转、缩放（文字贴纸是水平翻转）、删除等)

        /**
         * On down while selected, with the touch point and the top entity's corners.
         */
        void onTouchDown(float x, float y, float[] borderPoints);

        /**
         * Index from isInEditBorderRect, or -1.
         */
        void onEditBorderTouched(int position);

        /**
         * Eraser page: a painting gesture that moved has ended.
         */
        void onEraserPathFinished();

        /**
         * Entity index from onDown, or -1 from singleTaps on a miss.
         */
        void onDragImageSelected(int position);

        /**
         * On a down that misses every entity and control.
         */
        void onTouchBegan();
    }

    public interface EntitiesChangedListener {
        void onEntitiesChanged(int entitiesSize, boolean isSelectedMode);
    }

    /**
     * Eraser-page events: start and end of a painting gesture, and end of a pan or zoom.
     */
    public interface EraserDrawListener {
        void onMoveEnd();

        void onEraseEnd();

        void onEraseStart();
    }

    /**
     * Corner taps from singleTaps: copy at bottom-left, rotate-zoom at bottom-right, then
     * top-right, and top-left with its rect.
     */
    public interface BottomLeftTouchListener {
        void onBottomLeftTouched();
    }

    public interface BottomRightTouchListener {
        void onBottomRightTouched();
    }

    public interface TopRightTouchListener {
        void onTopRightTouched();
    }

    public interface TopLeftTouchListener {
        /**
         * Receives the rect actually drawn, after any resetCornerDrawRect change.
         */
        void onTopLeftTouched(Rect rect);
    }
}
