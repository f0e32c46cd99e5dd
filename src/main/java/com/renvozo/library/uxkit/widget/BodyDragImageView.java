/*
 * Draws a fitted background bitmap and stacks movable, scalable, rotatable sticker entities on top
 * of it, each with its own matrix, optional erase mask and compose buffer. Touches go through
 * onTouchEvent. On the eraser page they go to handleEraserTouch, which strokes the current
 * entity's mask and records undo history. Otherwise down, move and up events translate, rotate,
 * scale or reshape the last entity in dragImageEntities, and the GestureDetector then handles
 * selection and control-button taps. The order of dragImageEntities is the drawing order, so the
 * last entity is the topmost and is the one the handles act on; mStickerCompose is kept in that
 * same order, and mDragImageMaskMaps is keyed by entity. After any change, updateMatrix and
 * updateBorder must run so that the dst and border points used for drawing and hit testing match.
 * Nothing can be placed or drawn until updateDrawImageRect has built srcImageRect from
 * displayBitmap and the view size.
 */
package com.renvozo.library.uxkit.widget;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.renvozo.debug.Logger;
import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.uxkit.util.codingUtil.EssenceDigest;
import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;
import com.renvozo.library.uxkit.util.codingUtil.MethodDimension;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ListUtils;
import com.renvozo.util.TouchGeometry;
import display.DensityUtils;
import logging.Logger2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * 可拖拽、缩放、旋转的抠图贴纸视图
 */
@EssenceEvaluable(dimensions = "content")
public class BodyDragImageView extends ImageView {

    /**
     * Values for mStickerEraserMode. In eraser mode drawPath strokes with mEraserPaint, which adds
     * to the mask and so hides sticker pixels. Any other value strokes with mRecoverPaint, which
     * removes mask pixels and brings the sticker back. shouldApplyBitmap compares against the
     * literal 0, which matches this constant.
     */
    public static final int MODE_ERASER = 0;
    public static final int MODE_PAINT = 1;
    /**
     * Border colour for entities that are not exactly axis-aligned, and the colour of the dashed
     * edit-border paint.
     */
    private static final int DEFAULT_BORDER_COLOR = 0x4FFFFFFF;
    /**
     * Read from the application resources when the class loads. updateBorder uses it only when the
     * show degree is exactly 0, 90, 180 or 270, and then also makes the stroke 1.5 times as wide.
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
    /**
     * handleUserAction clamps userScale to these same bounds, but writes them as the literals 50
     * and 0.5.
     */
    private static final float USER_SCALE_MAX = 50f;
    private static final float USER_SCALE_MIN = 0.5f;
    /**
     * 正常的缩放
     */
    private static final float SCALE_NORMAL_WIDTH = 0.5F;
    /**
     * Default for mHeightScale. updateDragImageInitMatrix uses the height fraction for portrait
     * stickers and SCALE_NORMAL_WIDTH for landscape or square ones.
     */
    private static final float SCALE_NORMAL_HEIGHT = 0.4F;
    /**
     * Background image. It is set only through setImageBitmap or setImageDrawable, and it is drawn
     * by onDraw through bitmapMatrix rather than by ImageView.
     */
    protected Bitmap displayBitmap;
    /**
     * 缩放矩阵
     */
    public Matrix bitmapMatrix;

    /**
     * Kept so the touch slop can be read from ViewConfiguration during moves.
     */
    private Context mContext;

    /**
     * mPaint (DST_OUT) punches the mask out of the compose buffer, mClearPaint (CLEAR) wipes that
     * buffer, mDragImagePaint is created lazily, mBorderPaint is created in updateBorder, and
     * mBorderPaintForEraser is created in initAnimator.
     */
    private Paint mRecoverPaint, mPaint, mClearPaint, mDragImagePaint, mBorderPaint, mBorderPaintForEraser;
    private Paint mEditBorderPaint;
    private Paint mCornerPointPaint;
    private Paint mShapeChangeCornerPointPaint;
    private Paint mEraserPaint;
    /**
     * The eraser stroke being drawn, in mask pixel coordinates. It is reset on each down and grown
     * with quadTo on each move.
     */
    private Path mPath;
    /**
     * Bottom inset used by updateDrawImageRect in place of the view's bottom padding when fitting
     * the background.
     */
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
    /**
     * Copy-button image. It is drawn at the bottom-left border corner only when
     * mNeedLeftBottomControlImage is also set.
     */
    private Bitmap mLeftBottomControlImage;
    /**
     * mMaskBitmap is the current entity's mask, looked up again each time the eraser page opens.
     * mOriginMaskBitmap is a snapshot copy of it taken at that moment, and it is recycled before
     * it is replaced.
     */
    private Bitmap mMaskBitmap, mOriginMaskBitmap;
    /**
     * When set, onDraw builds an off-screen layer that keeps only the pixels covered by this mask,
     * drawn through the same bitmapMatrix as the background.
     */
    public Bitmap mSkinMaskBitmap;
    /**
     * Off-screen layer for the skin-mask path. It is created at the view size on first use and
     * then reused, so it keeps that first size.
     */
    private Bitmap mWhiteBitmap;
    private Canvas mWhiteCanvas;
    /**
     * The compose canvas and buffer created most recently. Each is also stored in a StickerCompose
     * entry, which is where drawing reads them.
     */
    private Canvas mResultCanvas;
    private Bitmap mResultBitmap;
    /**
     * mStickerMaskSize sets the blur feathering and the alpha of the brush. mStickerEraserSize is
     * the brush width in screen pixels, before conversion to mask pixels.
     */
    private float mStickerMaskSize;
    public float mStickerEraserSize;
    /**
     * mIsNeedChangeAlpha is true only while a stroke is being drawn over the background rect.
     * mNeedLeftBottomControlImage gates the copy button.
     */
    private boolean mIsNeedChangeAlpha, mNeedLeftBottomControlImage;
    /**
     * Set once an eraser stroke has moved, so that a bare tap does not fire onCopy on release.
     */
    private boolean mIsScrawl;
    /**
     * Hit rects for the flip, top-right and rotate/zoom buttons. They are refreshed each time the
     * button is drawn, and the hit tests ignore a rect while it is null or empty.
     */
    private Rect mTopLeftControlRect, mTopRightControlRect, mBottomRightControlRect;
    private PathEffect mBorderPathEffect;
    private PaintFlagsDrawFilter drawFilter;
    /**
     * Reused by getBitmapByDraw for the mirror transform.
     */
    private Matrix horizontalFlipMatrix;
    /**
     * Set by the long-press callback and cleared on the next up or cancel, which also fires
     * onDragEnd.
     */
    private boolean hasTriggeredLongPress;
    private boolean mIsStickerEraserPage = false;
    /**
     * One mask per entity. DragImageEntity does not override equals or hashCode, so an entry is
     * found only with the same entity instance.
     */
    public HashMap<DragImageEntity, Bitmap> mDragImageMaskMaps = new HashMap<>();
    /**
     * Compose buffers with the same indices as dragImageEntities. Every reorder, insert or delete
     * must move both lists together, or a sticker would be drawn through another sticker's buffer.
     */
    private List<StickerCompose> mStickerCompose = new ArrayList<>();

    /**
     * Reusable off-screen buffer in which a sticker and its mask are combined before drawing.
     * isCopy records which orientation the stored mask is laid out for: addDragImage mirrors the
     * mask when the sticker type flips it, and getComposeSticker mirrors it when asked to apply.
     * enabled becomes true once any stroke has been drawn into it.
     */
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

    /**
     * Maps screen touch points to the current entity's mask pixels. It is the inverse of the
     * entity matrix followed by its display rotation about the center.
     */
    private Matrix mDragImageMaskMatrix;
    /**
     * Scratch arrays shared by handleEraserTouch and the user pan/zoom code. They are overwritten
     * on every use, so their values never outlive a call.
     */
    float[] relativePoint = new float[2];
    float[] srcPoint = new float[2];
    /**
     * Selects between adding to the mask and removing from it; see MODE_ERASER.
     */
    private int mStickerEraserMode = MODE_ERASER;

    /**
     * While true, the current entity gets a red border that fades out through mAnimator; the
     * animation end clears the flag.
     */
    private boolean isEraserStartMode = false;

    /**
     * 用于双指缩放旋转平移的矩阵
     */
    private Matrix userScaleMatrix;
    /**
     * 双指缩放比例
     */
    private float userScale = 1.0f;

    /**
     * transX and transY hold the pan delta of the current step. During the snap-back animation
     * they hold the part of the total already applied. mTotalX and mTotalY hold the full snap-back
     * distance.
     */
    private float transX = 0, transY = 0;
    private float mTotalX = 0, mTotalY = 0;
    /**
     * mAnimator fades the eraser border. mMoveAnimator slides the panned canvas back into view
     * after a two-finger release.
     */
    private ValueAnimator mAnimator, mMoveAnimator;
    /**
     * 动画时长，默认300ms
     */
    public long mAnimationDuration = 300;

    /**
     * Background rect as it was when the eraser page opened. userScaleMatrix maps it to get the
     * current srcImageRect, so each zoom is measured from this snapshot.
     */
    private RectF tempSrcImageRect = new RectF();
    /**
     * Finger midpoint at the previous two-finger step. It is also the pivot for that step's
     * scaling.
     */
    private PointF mDownMidPoint = new PointF();
    private PointF dragPoint = new PointF();
    /**
     * Snapshots of bitmapMatrix, every entity matrix and every entity center, taken on entering
     * the eraser page. recoverParamForUserScale restores them, and the two list entries line up
     * with dragImageEntities indices.
     */
    private Matrix tempBitmapMatrix;
    private List<Matrix> tempStickerMatrix = new ArrayList<>();
    private List<PointF> tempStickerDstPoint = new ArrayList<>();
    /**
     * mIsMoving is true between the first move and the up. isDrawPath is true while one finger
     * draws and false once a second finger turns the gesture into a pan. isDrawPathBefore marks
     * that the stroke reached the mask.
     */
    private boolean mIsMoving = false;
    private boolean isDrawPath;
    private boolean isDrawPathBefore = false;
    /**
     * Scratch matrix, reset before and after each use in drawShapeChangeCorner.
     */
    Matrix mCommonMatrix = new Matrix();

    /**
     * Index of the entity being edited, or -1 for none. It is set by initCurrentTypeLastPosition
     * and the copy paths, and read by the eraser, the transparency setter and getCurrentDragImage.
     */
    public int mCurrentTypeLastPosition = -1;
    /**
     * Until the first reorder or delete, the current entity is the one at mCurrentTypeLastPosition
     * rather than the topmost one; onDown, updateImage and deleteImage clear it.
     */
    public boolean isFirstRun = true;
    /**
     * Lets dragEntityClicked frame the entity at mCurrentTypeLastPosition during the first run. It
     * is cleared as soon as an entity is touched.
     */
    private boolean mIsNeedShowCurrentType = true;

    /**
     * 边框
     */
    private Path mBorderBaselinePath = new Path();
    /**
     * Created on the first guideline draw together with their paths. Later draws reuse both, so
     * the lines keep the rect passed on that first call.
     */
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
    /**
     * Selection state before the current tap. singleTaps compares against it so that control
     * buttons respond only when the entity was already selected.
     */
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
    /**
     * mLastDist is the previous finger spacing, or the distance from the finger to the center, and
     * scale() compares against it. mLastDistForScale is the eraser-page pinch baseline.
     */
    private float mLastDist, mLastDistForScale;
    /**
     * Previous eraser point, in mask coordinates, used as the quadTo control point.
     */
    private float mLastX, mLastY;
    private float ANGLE_SLOP = 3;

    /**
     * Touch point from the previous event, or the finger midpoint during multi-touch. translate()
     * measures the drag delta from it, and it is updated at the end of every matrix-changing touch
     * event.
     */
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
    /**
     * True from down until up or cancel while the matrix can change.
     */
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
    /**
     * Callbacks for the corner buttons and gestures. Each is guarded against null before use, and
     * clearListeners drops all of them except mCopyListener.
     */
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
    /**
     * Cached guideline geometry; see mGuideLineDashPaint.
     */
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
    /**
     * Position of the down event. Single-finger moves within the touch slop of it are ignored.
     */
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
    /**
     * Per-button visibility switches for the rotate/zoom, top-right and flip controls. They are
     * checked before the matching image is drawn or hit-tested.
     */
    private boolean mNeedBottomRightControlImage = true;
    public boolean mNeedTopRightControlImage = true;
    public boolean mNeedTopLeftControlImage;
    /**
     * When set, the next setDragImage or addDragImage duplicates the current entity instead of
     * creating a blank one, then clears the flag.
     */
    protected boolean mIsCopy = false;
    /**
     * 裁剪图片宽高缩放比例
     */
    protected float mWidthScale = SCALE_NORMAL_WIDTH;
    /**
     * Fractions of the control size that a newly placed sticker's longer side is fitted to.
     */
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

    /**
     * Blend mode for drawing an entity's apply image over the background.
     */
    PorterDuffXfermode mXfermode = new PorterDuffXfermode(PorterDuff.Mode.OVERLAY);
    private final int CORNER_POINT_RADIUS = 10;
    private final int CORNER_POINT_RADIUS_SELECTED = 30;
    /**
     * Corner picked on down by checkIfChange. It drives the shape dragging in SHAPE_CHANGE mode,
     * and the up event resets it to NONE.
     */
    protected RECT_POINT mCurrentShapePotition = RECT_POINT.NONE;

    /**
     * Hit rects for the reset and OK buttons shown during shape change. drawShapeChangeCorner sets
     * them to the bounding box of each rotated button.
     */
    private RectF mShapeLeftBottomControlRect = new RectF();
    private RectF mShapeRightBottomControlRect = new RectF();
    /**
     * When true, a down switches the view to a hardware layer for the gesture. The up or cancel
     * always switches back to software.
     */
    private boolean mBUseHardLayer = true;

    /**
     * 每个贴纸对应的操作历史，按访问顺序排列
     */
    public LinkedHashMap<DragImageEntity, HistoryItem> mHistoryItemMaps = new LinkedHashMap<>(15, 0.75F, true);
    /**
     * Set by undo and redo. The next recorded stroke then discards the history entries beyond the
     * current position.
     */
    private boolean isInUndoOperate = false;

    /**
     * Field initialisers run after the ImageView super constructor, so getContext() already
     * returns the real context here. onTouchEvent feeds every event to this detector after its own
     * handling.
     */
    GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
        /**
         * 按下时已切换选中状态，抬起时不再处理单击
         */
        boolean selectionChangedOnDown;

        // Picks the entity under the finger and brings it to the top. Because this runs after
        // onTouchEvent's own ACTION_DOWN code, that code still measures the entity that was
        // topmost before the tap.
        @Override
        public boolean onDown(MotionEvent event) {
            selectionChangedOnDown = false;
            // When selection is on, a hit on any control button of the topmost entity counts as a
            // hit on that entity, even outside its border.
            int index = isInDragViewRect(isSelectedMode, event.getX(), event.getY());
            if (index < 0 && mListener != null) {
                mListener.onTouchBegan();
            }
            boolean changed = false;
            // A tap on an entity while nothing is selected only turns selection on. The flag stops
            // the matching onSingleTapUp from also acting on the tap.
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
                // The topmost entity is already last, so only a lower one is moved.
                if (index < dragImageEntities.size() - 1) {
                    // 将点中的贴纸移到最上层
                    DragImageEntity entity = dragImageEntities.remove(index);
                    // The compose buffer moves to the end in step with the entity, which keeps
                    // mStickerCompose index-aligned with dragImageEntities.
                    if (mDragImageMaskMaps.size() > 0) {
                        Bitmap mask = mDragImageMaskMaps.remove(entity);
                        StickerCompose compose = mStickerCompose.remove(index);
                        mDragImageMaskMaps.put(entity, mask);
                        mStickerCompose.add(compose);
                    }
                    // Border points are recomputed before the entity is appended, so hit tests on
                    // the next event see its current frame.
                    updateBorder(entity);
                    dragImageEntities.add(entity);
                    // The tap that raised this entity must not be read as a hit on the previous
                    // entity's control buttons.
                    lastSelectedMode = false;
                    selectionChangedOnDown = true;
                    isFirstRun = false;
                    changed = true;
                }
            }
            if (changed && mDragEntitiesChangedListener != null) {
                mDragEntitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), isSelectedMode);
            }
            // Returning true keeps the detector receiving the rest of the gesture, so long press
            // and single tap can still fire.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event, MotionEvent event1, float velocityX, float velocityY) {
            Logger2.debug(TAG, "onFling");
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            // The detector passes the original down event here. The flag it sets is consumed by
            // onTouchEvent on up or cancel, which fires onDragEnd.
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
            // The down already changed selection or z-order, so the tap is not processed a second
            // time.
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
        /**
         * In rectFChange these corners write mDragImageDstPoint slots 0-1, 2-3, 4-5 and 6-7 in
         * that order. Their control rects sit on mBorderDstPoint slots 4-5, 6-7, 0-1 and 2-3.
         */
        TOP_LEFT,       //左上
        TOP_RIGHT,      //右上
        BOTTOM_RIGHT,   //右下
        BOTTOM_LEFT     //左下
    }

    /**
     * NORMAL moves the whole sticker. SHAPE_CHANGE lets single corners be dragged to skew the
     * sticker into a free quadrilateral.
     */
    RectFMoveType mRectFMoveType = RectFMoveType.NORMAL;

    public enum RectFMoveType {
        NORMAL, SHAPE_CHANGE
    }

    /**
     * Code-only constructor. Like the XML constructors, it goes through init, which sets the layer
     * type, the scale type and the paints.
     */
    public BodyDragImageView(Context context) {
        super(context);
        init(context);
    }

    /**
     * 判断是否点中四个角的按钮，并记录点中的角
     */
    private boolean checkIfChange(float x, float y) {
        // The checks run in this order, so where rects overlap the top-left corner wins, then
        // top-right, then the copy rect, then rotate/zoom.
        if (isInTopLeftRect(x, y)) {
            PugLog.debug(TAG, "Go top left rect change.");
            mCurrentShapePotition = RECT_POINT.TOP_LEFT;
            return true;
        }
        if (isInTopRightRect(x, y)) {
            PugLog.debug(TAG, "Go top right rect change.");
            mCurrentShapePotition = RECT_POINT.TOP_RIGHT;
            return true;
        }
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
        // The raw angle is asin of dx over the distance, which is only -90 to 90; the sign
        // branches below map it onto a fuller range by quadrant. For p1=(10,0), p2=(0,0): dx=10,
        // dy=0, asin gives 90, and the first branch returns -180. For p1=(0,10): degree 0, dy>0,
        // and the result is -90. Coincident points give 0/0, which is NaN, so 0 is returned.
        // rotate() treats 0 as "no reading".
        float dx = p1.x - p2.x;
        float dy = p1.y - p2.y;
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

    /**
     * Decides whether an entity shows its selected frame and handles. index is 1-based, so index
     * == size means the topmost entity. The alternative, which && binds tighter than ||, frames
     * the entity at mCurrentTypeLastPosition during the first run.
     */
    private boolean dragEntityClicked(DragImageEntity entity, int index, int size) {
        return isNeedBorder && isSelectedMode && mShowFrameHint && mVisible
                && (index == size || mIsNeedShowCurrentType && isFirstRun && index - 1 == mCurrentTypeLastPosition)
                && isCurrentTypeEntity(entity);
    }

    private void drawBorderForEraser(DragImageEntity mDragImageEntity, Canvas mCanvas) {
        // Each edge is lengthened by half the stroke width so the corners close. With a stroke of
        // 4, every line extends 2 px past its two endpoints along its direction.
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
        // The copy button is centred on mBorderDstPoint slots 2-3, which after updateBorder's swap
        // are the bottom-left corner of the rotated frame.
        if (mNeedLeftBottomControlImage && mLeftBottomControlImage != null) {
            if (mLeftBottomControlRect == null) {
                mLeftBottomControlRect = new Rect();
            }
            // Integer division halves the bitmap size, so an odd width places the rect half a
            // pixel off centre.
            mLeftBottomControlRect.set((int) (entity.mBorderDstPoint[2] - mLeftBottomControlImage.getWidth() / 2),
                    (int) (entity.mBorderDstPoint[3] - mLeftBottomControlImage.getHeight() / 2),
                    (int) (entity.mBorderDstPoint[2] + mLeftBottomControlImage.getWidth() / 2),
                    (int) (entity.mBorderDstPoint[3] + mLeftBottomControlImage.getHeight() / 2));
            // getComposeSticker may leave the paint at an entity's alpha, so the buttons reset it
            // to opaque.
            mDragImagePaint.setAlpha(255);
            canvas.drawBitmap(mLeftBottomControlImage, mLeftBottomControlRect.left, mLeftBottomControlRect.top,
                    mDragImagePaint);
        }
    }

    /**
     * 绘制所有贴纸；有皮肤蒙版时按 filterApplied 只绘制对应的一类贴纸
     */
    private void drawEntitry(Canvas canvas, boolean filterApplied) {
        // The 1-based index passes to dragEntityClicked and shouldApplyBitmap, and
        // getComposeSticker turns it back into a 0-based compose index.
        int size = dragImageEntities.size();
        float[] values = new float[9];
        bitmapMatrix.getValues(values);
        int index = 0;
        for (DragImageEntity entity : dragImageEntities) {
            try {
                canvas.save();
                index++;
                // The canvas rotates about the entity's center (dst slots 8-9) because the entity
                // matrix holds no rotation; the display degree is applied only here.
                canvas.rotate(entity.mDragImageShowDegree, entity.mDragImageDstPoint[8], entity.mDragImageDstPoint[9]);
                // With a skin mask, onDraw calls this twice. The false pass draws, into the
                // off-screen layer, only the entities that use their blended apply image. The true
                // pass draws the rest straight onto the view.
                if (mSkinMaskBitmap != null) {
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

    /**
     * Draws either the sticker itself or its apply image, each composited with its mask. The apply
     * image is drawn with the OVERLAY blend so it mixes with the pixels beneath; the plain sticker
     * clears the blend first.
     */
    private void drawEntityBitmapNormal(Canvas canvas, int index, int size, DragImageEntity entity) {
        int alpha = entity.mAlpha;
        if (shouldApplyBitmap(index, size, entity)) {
            mDragImagePaint.setXfermode(null);
            canvas.drawBitmap(getComposeSticker(index - 1, entity.mDragImage, false, alpha), entity.mDragImageMatrix,
                    mDragImagePaint);
        } else {
            try {
                Bitmap composeSticker = getComposeSticker(index - 1, entity.mApplyImage, false, alpha);
                mDragImagePaint.setXfermode(mXfermode);
                canvas.drawBitmap(composeSticker, entity.mDragImageMatrix, mDragImagePaint);
            } catch (Throwable e) {
                Logger2.logThrowable(e);
            }
        }
    }

    private void drawEntityBitmapSkinMask(Canvas canvas, Paint paint, int index, int size, DragImageEntity entity) {
        int alpha = entity.mAlpha;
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
                    Logger2.logThrowable(e);
                    return;
                }
            }
        }
        canvas.drawBitmap(getComposeSticker(index - 1, entity.mDragImage, false, alpha), entity.mDragImageMatrix, paint);
    }

    /**
     * Each entity's save count is passed down, so drawEntityBorder can unwind every save it makes
     * with restoreToCount.
     */
    private void drawEntityBorder(Canvas canvas) {
        int size = dragImageEntities.size();
        int index = 0;
        for (DragImageEntity entity : dragImageEntities) {
            index++;
            drawEntityBorder(canvas, index, size, entity, canvas.save());
        }
    }

    /**
     * Eraser-page events. onEraseEnd2 fires on each finger down, onEraseMove when a drawn stroke
     * is released, and onEraseEnd when a two-finger pan is released.
     */
    public interface EraserDrawListener {
        void onEraseEnd();

        void onEraseMove();

        void onEraseEnd2();
    }

    /**
     * Fired when a rotate/zoom gesture starts, either by a down on the corner handle or by a
     * second finger.
     */
    public interface ScaleListener {
        void onDragFinish();
    }

    /**
     * Fired by a tap on the top-left flip button of an entity that was already selected.
     */
    public interface TopLeftListener {
        void onTopLeftClick();
    }

    /**
     * Stored by setOnBottomRightImageTouchListener, but it declares no callbacks.
     */
    public interface BottomRightListener {
    }

    /**
     * Fired by a tap on the copy button of an already selected entity when a copy image is set.
     * The tap also clears selection unless it is locked on.
     */
    public interface BottomLeftListener {
        void onBottomLeftClick();
    }

    /**
     * Fired by a tap on the top-right button of an already selected entity.
     */
    public interface TopRightListener {
        void onSelect();
    }

    /**
     * Gets the entity count and the selection state after entities are added, deleted, raised to
     * the top, or selected.
     */
    public interface DragEntitiesChangedListener {
        void onEntitiesChanged(int entityCounts, boolean isSelected);
    }

    /**
     * addDragImage calls onCopied while duplicating, after the new entity is created and before it
     * takes the source's transform.
     */
    public interface CopyListener {
        default void onCopy(DragImageEntity source, DragImageEntity copy) {
        }

        void onCopied(DragImageEntity source, DragImageEntity dest);
    }

    /**
     * The touch events of the view. Implementers give the ten abstract events; the others, which
     * only some forms of the view send, default to doing nothing.
     */
    public interface DragImageListener {
        default void onDragImageDeleted() {
        }

        default void onLongPress() {
        }

        default void onDragImageMoved(float[] points) {
        }

        default void onDragImageScaled(float[] points) {
        }

        default void onTouchEnded() {
        }

        default void onDragImageCopied(int index) {
        }

        default void onEmptyAreaClicked() {
        }

        default void onDragImageSelected(int index) {
        }

        default void onDragImageRotated(float[] points) {
        }

        /**
         * Fired from onDown when the touch misses every entity and every control.
         */
        void onTouchBegan();

        void onDragStart();

        void onDragMove(float[] pos);

        /**
         * Fired on up or cancel only if a long press happened during that gesture.
         */
        void onDragEnd();

        /**
         * Taps outside every entity call this with -1.
         */
        void onDelete(int position);

        /**
         * Gets the index of the edit border under a tap on the selected topmost entity, or -1 from
         * clickNoDragView.
         */
        void onEditBorderTouched(int position);

        /**
         * Fired on the eraser page when a stroke that moved is released.
         */
        void onCopy();

        /**
         * Gets the topmost entity's border corners on each down while selection is on.
         */
        void onDragBegan(float[] pos);

        /**
         * Gets the topmost entity's border corners after each move step that changed it.
         */
        void onDragMoved(float[] dragImageRelativeMatrix);

        /**
         * Fired after taps on the top-left or top-right buttons.
         */
        void onScaleEnd();

        /**
         * Fired on every up or cancel while selected, with the topmost entity's border corners.
         */
        default void onScaleEnd(float[] borderDstPoint) {
        }

        /**
         * Fired when a down lands on the rotate/zoom handle.
         */
        default void onEditBorderTouched() {
        }

        default void onSelectionCleared() {
        }

        default void onEntitySelected(int index) {
        }
    }


    /**
     * Darkens the whole canvas, then draws a dashed centre cross and, unless only the centre is
     * wanted, a solid rule-of-thirds grid. isOnlyCenterGuideLine is read only when the paints are
     * first built, so changing it later does not change the dash or the grid.
     */
    private void drawGuildLine(Canvas canvas, float width, float height, float leftX, float topY) {
        canvas.drawColor(Color.parseColor("#33000000"));
        if (mGuideLineDashPaint == null) {
            mGuideLineDashPaint = new Paint();
            mGuideLineDashPaint.setColor(Color.parseColor("#A5FAFAFA"));
            if (!isOnlyCenterGuideLine) {
                mGuideLineDashPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
            }
            mGuideLineDashPaint.setStrokeWidth(DensityUtils.dpToPx(0.5f));
            mGuideLineDashPaint.setStyle(Paint.Style.STROKE);

            //画虚线参考线
            mDashGuidLinePath = new Path();
            // Horizontal centre line, then vertical centre line. Each moveTo starts a separate
            // subpath, so the two lines are not joined.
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
            mSolidGuildLinePath.moveTo(leftX, topY + height / 3);
            mSolidGuildLinePath.lineTo(leftX + width, topY + height / 3);

            mSolidGuildLinePath.moveTo(leftX, topY + height * 2 / 3);
            mSolidGuildLinePath.lineTo(leftX + width, topY + height * 2 / 3);

            mSolidGuildLinePath.moveTo(leftX + width / 3, topY);
            mSolidGuildLinePath.lineTo(leftX + width / 3, topY + height);

            mSolidGuildLinePath.moveTo(leftX + width * 2 / 3, topY);
            mSolidGuildLinePath.lineTo(leftX + width * 2 / 3, topY + height);
        }

        if (mGuideLinePaint != null && !isOnlyCenterGuideLine) {
            canvas.drawPath(mSolidGuildLinePath, mGuideLinePaint);
        }

    }


    /**
     * The flip button is centred on mBorderDstPoint slots 4-5, the top-left corner of the rotated
     * frame.
     */
    private void drawHorizontalFlipControlImage(DragImageEntity dragImageEntity, Canvas canvas) {
        if (mNeedTopLeftControlImage && mTopLeftControlImage != null) {
            if (mTopLeftControlRect == null) {
                mTopLeftControlRect = new Rect();
            }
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
        // The stroke lands only while mCurrentTypeLastPosition indexes a compose buffer. Marking
        // that buffer enabled records that its sticker has been edited, and addDragImage carries
        // the flag to copies. isFromOuter is true for live strokes and false when undo or redo
        // replays history, so replays are not recorded again.
        if (canvas == null) {
            return;
        }
        if (mCurrentTypeLastPosition <= mStickerCompose.size() - 1 && mCurrentTypeLastPosition >= 0) {
            canvas.drawPath(path, paint);
            mStickerCompose.get(mCurrentTypeLastPosition).enabled = true;
            if (isFromOuter) {
                insertToHistory(entity, path, paint);
            }
        }
    }


    /**
     * 画形变的四个角小点
     */
    @SuppressLint("DefaultLocale")
    private void drawShapeChangeCorner(DragImageEntity dragImageEntity, Canvas canvas) {
        // Shape-change mode shows a white dot on each frame corner and reuses the four control
        // rects as the corner hit areas. Their sizes come from the four control images, so all
        // four must be set. The reset and OK buttons are placed under the bottom-left and
        // bottom-right corners and rotated with the sticker.
        if (mCornerPointPaint == null) {
            mCornerPointPaint = new Paint();
            mCornerPointPaint.setAntiAlias(true);
            mCornerPointPaint.setStyle(Paint.Style.FILL);
            mCornerPointPaint.setColor(Color.WHITE);
        }

        mTopLeftControlRect = mTopLeftControlRect == null ? new Rect() : mTopLeftControlRect;
        drawShapeCorner(canvas, dragImageEntity, mTopLeftControlImage, mTopLeftControlRect, 4, 5, RECT_POINT.TOP_LEFT);
        mTopRightControlRect = mTopRightControlRect == null ? new Rect() : mTopRightControlRect;
        drawShapeCorner(canvas, dragImageEntity, mTopRightControlImage, mTopRightControlRect, 6, 7, RECT_POINT.TOP_RIGHT);

        mBottomRightControlRect = mBottomRightControlRect == null ? new Rect() : mBottomRightControlRect;
        drawShapeCorner(canvas, dragImageEntity, mBottomRightControlImage, mBottomRightControlRect, 0, 1, RECT_POINT.BOTTOM_RIGHT);
        mLeftBottomControlRect = mLeftBottomControlRect == null ? new Rect() : mLeftBottomControlRect;
        drawShapeCorner(canvas, dragImageEntity, mLeftBottomControlImage, mLeftBottomControlRect, 2, 3, RECT_POINT.BOTTOM_LEFT);

        mDragImagePaint.setAlpha(255);
        if (mShapeRightBottomControlImage == null) {
            // The button images are decoded once and kept for later draws.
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
        // Rotating a rect and mapping it gives its axis-aligned bounding box, so the hit rect
        // covers the turned button.
        mCommonMatrix.reset();
        mCommonMatrix.postRotate(dragImageEntity.mDragImageShowDegree, mLeftBottomControlRect.centerX(), mLeftBottomControlRect.centerY());
        mCommonMatrix.mapRect(mShapeLeftBottomControlRect);

        mCommonMatrix.reset();
        mCommonMatrix.postRotate(dragImageEntity.mDragImageShowDegree, mBottomRightControlRect.centerX(), mBottomRightControlRect.centerY());
        mCommonMatrix.mapRect(mShapeRightBottomControlRect);
        mCommonMatrix.reset();
        // Reset is offered only after a corner has been dragged; OK is always shown.
        if (dragImageEntity.mHaveShapeChanged) {
            canvas.drawBitmap(mShapeLeftBottomControlImage, mShapeLeftBottomControlRect.left, mShapeLeftBottomControlRect.top, mDragImagePaint);
        }
        canvas.drawBitmap(mShapeRightBottomControlImage, mShapeRightBottomControlRect.left, mShapeRightBottomControlRect.top, mDragImagePaint);

    }


    private void drawShapeCorner(Canvas canvas, DragImageEntity dragImageEntity, Bitmap color, Rect rect, int indexX, int indexY, RECT_POINT topLeft) {
        // Centres the hit rect on border point (indexX, indexY), sized by the given bitmap. The
        // dot is drawn with radius 10, or 30 while the finger holds this corner.
        rect.set((int) (dragImageEntity.mBorderDstPoint[indexX] - color.getWidth() / 2),
                (int) (dragImageEntity.mBorderDstPoint[indexY] - color.getHeight() / 2),
                (int) (dragImageEntity.mBorderDstPoint[indexX] + color.getWidth() / 2),
                (int) (dragImageEntity.mBorderDstPoint[indexY] + color.getHeight() / 2));
        float radius = 10;
        if (mCurrentShapePotition == topLeft) {
            radius = 30;
        }
        canvas.drawCircle(rect.centerX(), rect.centerY(), radius, mCornerPointPaint);
    }


    private void drawTopRightControlImage(DragImageEntity dragImageEntity, Canvas canvas) {
        // The top-right button is centred on mBorderDstPoint slots 6-7.
        if (mNeedTopRightControlImage && mTopRightControlImage != null) {
            if (mTopRightControlRect == null) {
                mTopRightControlRect = new Rect();
            }
            mTopRightControlRect.set((int) (dragImageEntity.mBorderDstPoint[6] - mTopRightControlImage.getWidth() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[7] - mTopRightControlImage.getHeight() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[6] + mTopRightControlImage.getWidth() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[7] + mTopRightControlImage.getHeight() / 2));
            mDragImagePaint.setAlpha(255);
            canvas.drawBitmap(mTopRightControlImage, mTopRightControlRect.left, mTopRightControlRect.top, mDragImagePaint);
        }
    }


    private void drawZoomRotateControlImage(DragImageEntity dragImageEntity, Canvas canvas) {
        // The rotate/zoom handle is centred on mBorderDstPoint slots 0-1, the bottom-right corner
        // of the rotated frame.
        if (mNeedBottomRightControlImage && mBottomRightControlImage != null) {
            if (mBottomRightControlRect == null) {
                mBottomRightControlRect = new Rect();
            }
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
        // Returns a new bitmap of the same size and config. The flip maps x to width minus x, so
        // on a 100 px wide image the pixel at x=10 lands at x=90. Only the flip branch recycles
        // the input, so without the flip the caller still owns both bitmaps.
        Bitmap bitmap2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas2 = new Canvas(bitmap2);
        canvas2.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Bitmap bitmap3;
        if (isFlip) {
            horizontalFlipMatrix.reset();
            horizontalFlipMatrix.setScale(-1, 1);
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


    /**
     * 根据当前显示画布中的位置逆推原图缩略图的矩阵
     */
    public static Matrix getScreenToDragImageCoordinate(DragImageEntity dragImage) {
        // Rebuilds the plain placement matrix (bitmap centred on the center point, then scaled
        // about that center) and inverts it, so screen points map back to bitmap pixels. It
        // includes neither rotation nor corner reshaping.
        Matrix mCanvas2Screen = new Matrix();
        float posOnScreen[] = new float[2];
        mCanvas2Screen.postTranslate(
                dragImage.mDragImageCenterPoint.x - dragImage.mDragImage.getWidth() / 2.f,
                dragImage.mDragImageCenterPoint.y - dragImage.mDragImage.getHeight() / 2.f);
        float[] borderTopSrc = new float[2];
        borderTopSrc[0] = dragImage.mDragImageSrcPoint[8];
        borderTopSrc[1] = dragImage.mDragImageSrcPoint[9];
        mCanvas2Screen.mapPoints(posOnScreen, borderTopSrc);
        mCanvas2Screen.postScale(
                dragImage.mDragImageScale, dragImage.mDragImageScale,
                posOnScreen[0], posOnScreen[1]);
        Matrix screenToCanvas = new Matrix();
        mCanvas2Screen.invert(screenToCanvas);
        return screenToCanvas;
    }


    private boolean handleEraserTouch(MotionEvent event) {
        // Without a current entity the touch is not consumed.
        if (mCurrentTypeLastPosition < 0) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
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

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Every down starts a fresh path at the mapped point and assumes drawing until a
                // second finger lands.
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
                // A second finger turns the gesture into a pan and zoom. The finger spacing and
                // midpoint become the baselines for handleUserAction.
                isDrawPath = false;
                mLastDistForScale = TouchGeometry.spacing(event);
                TouchGeometry.midPoint(mDownMidPoint, event);
                break;

            case MotionEvent.ACTION_MOVE:
                mIsNeedChangeAlpha = isDrawPath && isInSrcImageRect(event.getX(), event.getY());
                // The previous point is the control point and the new point is the end, so the
                // path is a chain of short curves through the samples.
                mPath.quadTo(mLastX, mLastY, x, y);
                mLastX = x;
                mLastY = y;
                if (!isDrawPath) {
                    handleUserAction(event, false);
                    invalidate();
                } else {
                    mIsScrawl = true;
                    isDrawPathBefore = true;
                    // Each move draws the whole path accumulated since the down onto the mask, and
                    // records that draw in the history group at the current position.
                    drawPath(dragImageEntity);
                }
                mIsMoving = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsMoving = false;
                mIsNeedChangeAlpha = false;
                // onCopy fires only for a stroke that actually moved; a tap without movement
                // leaves it silent.
                if (mIsScrawl && mListener != null) {
                    mListener.onCopy();
                }
                // Releasing a pan starts the snap-back animation, which then recomputes the mask
                // matrix.
                if (!isDrawPath) {
                    handleUserAction(event, true);
                    if(mEraserDrawListener != null){
                        mEraserDrawListener.onEraseEnd();
                    }
                } else {
                    // All draws of one stroke were recorded into the group at the current
                    // position. Advancing the position once per finished stroke makes that stroke
                    // a single undo step.
                    if (isDrawPathBefore) {
                        getEraseHistoryItem(getCurrentDragImage()).position++;
                    }

                    if(mEraserDrawListener != null){
                        mEraserDrawListener.onEraseMove();
                    }
                }

                isDrawPathBefore = false;
                invalidate();
                break;
        }
        return true;
    }




    /**
     * One undo step: every path and paint drawn during a single finger stroke. EraseStroke copies
     * both, so later resets of mPath or changes to the brush do not alter recorded history.
     */
    private static class PathStroke {
        public final List<EraseStroke> paths = new ArrayList<>();

        public void addStroke(Path path, Paint paint) {
            paths.add(new EraseStroke(path, paint));
        }

        public static class EraseStroke {
            public final Path path;
            public final Paint paint;

            public EraseStroke(Path path, Paint paint) {
                this.path = new Path(path);
                this.paint = new Paint(paint);
            }
        }
    }


    class EraseHistoryItem {
        LinkedList<PathStroke> strokes = new LinkedList<>();
        private int position = 0;
    }


    // Two-finger move scales and drags; on release the image is animated back inside the view bounds
    private void handleUserAction(MotionEvent event, boolean isUp) {
        // A new pan step stops any snap-back still running, so the two motions do not add up.
        if (mMoveAnimator.isRunning()) {
            mMoveAnimator.cancel();
        }
        if (event.getPointerCount() >= 2 && !isUp) {
            float dist = TouchGeometry.distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
            // The zoom is clamped to 0.5 to 50. With userScale 40 and a pinch ratio of 1.5, the
            // product 60 is too large, so scale becomes 50/40 = 1.25 and userScale becomes 50.
            float scale = dist / mLastDistForScale;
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
            // The midpoint delta is applied as a pan, then scaling is done about the previous
            // midpoint, and the new midpoint becomes the next baseline.
            transX = dragPoint.x - mDownMidPoint.x;
            transY = dragPoint.y - mDownMidPoint.y;
            setLocationForUserMove(scale, mDownMidPoint.x, mDownMidPoint.y);
            mDownMidPoint.set(dragPoint);
        } else if (srcImageRect != null && isUp) {
            transX = 0;
            transY = 0;
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            // When zoomed in, each axis is settled separately. If the image is smaller than the
            // view on that axis, it is centred. Otherwise the edge showing a gap is pulled back.
            // With a view 1000 wide, an image 1500 wide and left 100, dx is -100. With left -600
            // the right edge is at 900, so dx is 100.
            if (userScale > 1) {
                float width = srcImageRect.width();
                float height = srcImageRect.height();
                float left = srcImageRect.left;
                float top = srcImageRect.top;
                if (left > 0 && top < 0) {
                    float dy = height < viewHeight ? -(top + (height - viewHeight) / 2.0f) : Math.max(viewHeight - (top + height), 0);
                    float dx = width < viewWidth ? -(left + (width - viewWidth) / 2.0f) : -left;
                    transX += dx;
                    transY += dy;
                } else if (left > 0 && top >= 0) {
                    float dy = height < viewHeight ? -(top + (height - viewHeight) / 2.0f) : -top;
                    float dx = width < viewWidth ? -(left + (width - viewWidth) / 2.0f) : -left;
                    transX += dx;
                    transY += dy;
                } else if (left <= 0 && top < 0) {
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
                // At zoom 1 or below the image is simply centred. With a view 1000 wide and
                // centreX 400, transX is 100.
                transX = viewWidth / 2 - srcImageRect.centerX();
                transY = viewHeight / 2 - srcImageRect.centerY();
            }
            // The full distance is stored and transX and transY are reset to zero, because the
            // animator uses them to track how much of the distance it has applied so far.
            mTotalX = transX;
            mTotalY = transY;
            transX = 0;
            transY = 0;
            mMoveAnimator.start();
        }
    }


    private boolean ifInPointChange() {
        // Outside shape-change mode a corner picked on down is ignored; inside it, only a picked
        // corner counts.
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
        // The view starts in a software layer. onTouchEvent may switch to hardware for the length
        // of a gesture and always switches back to software on up.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The override of setScaleType ignores every call, so FIT_CENTER is set through super,
        // once.
        if (getScaleType() != ScaleType.FIT_CENTER) {
            super.setScaleType(ScaleType.FIT_CENTER);
        }

        initPaint();
    }


    private void initAnimator() {
        // Fades the red eraser border from opaque to clear over one second. When the fade ends,
        // the border is no longer drawn.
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
        mMoveAnimator.setDuration(mAnimationDuration);
        // Each frame moves by the target fraction minus what was applied already. With mTotalX
        // 100, fractions 0.3 and then 0.5 move 30 px and then 20 px. Setting transX afterwards
        // records the new applied amount.
        mMoveAnimator.addUpdateListener(animation -> {
            setLocationForUserUp(mTotalX * animation.getAnimatedFraction() - transX, mTotalY * animation.getAnimatedFraction() - transY);
            transX = mTotalX * animation.getAnimatedFraction();
            transY = mTotalY * animation.getAnimatedFraction();
            invalidate();
        });
        mMoveAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Once the canvas has settled, the mask matrix and brush width are recomputed,
                // because both depend on the entity matrix and on userScale.
                initMatrixAndSize();
            }
        });
        // Created here rather than in initPaint, so the eraser border can only be drawn after
        // initAnimator has run; setStickerEraserPage calls initAnimator before turning that border
        // on.
        mBorderPaintForEraser = new Paint();
        mBorderPaintForEraser.setAntiAlias(true);
        mBorderPaintForEraser.setStyle(Paint.Style.STROKE);
        mBorderPaintForEraser.setStrokeWidth(mBorderStrokeWidth);
        mBorderPaintForEraser.setColor(Color.parseColor("#ff0000"));
    }


    private void initMaskBitmap() {
        // Looked up again each time, because the current entity can change between eraser
        // sessions.
        mMaskBitmap = mDragImageMaskMaps.get(getCurrentDragImage());
    }


    private void initMatrixAndSize() {
        DragImageEntity entity = null;
        if (dragImageEntities.size() > 0) {
            // On the eraser page, mCurrentTypeLastPosition must index an entity whenever entities
            // exist.
            entity = dragImageEntities.get(mCurrentTypeLastPosition);
        }
        if (entity != null) {
            // Same mapping as setStickerEraserPage builds: entity matrix, then display rotation
            // about the center, then inverted to go from screen to mask pixels.
            mDragImageMaskMatrix.set(entity.mDragImageMatrix);
            mDragImageMaskMatrix.postRotate(entity.mDragImageShowDegree, entity.mDragImageDstPoint[8], entity.mDragImageDstPoint[9]);
            mDragImageMaskMatrix.invert(mDragImageMaskMatrix);
        }
        setStickerEraserSize(mStickerEraserSize);
    }


    private void initPaint() {
        // In getComposeSticker the mask is drawn over the sticker with this DST_OUT paint, so
        // opaque mask pixels remove sticker pixels. Painting the mask therefore erases the
        // sticker.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mPaint.setFilterBitmap(true);
        //设置画笔与图层的混合模式
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        mPath = new Path();
        mDragImageMaskMatrix = new Matrix();

        // The eraser brush has no blend mode, so its strokes add opaque pixels to the mask, and
        // those pixels hide the sticker once composited.
        mEraserPaint = new Paint();
        mEraserPaint.setAntiAlias(true);
        mEraserPaint.setDither(true);
        mEraserPaint.setFilterBitmap(true);
        mEraserPaint.setStyle(Paint.Style.STROKE);
        mEraserPaint.setStrokeJoin(Paint.Join.ROUND);
        mEraserPaint.setStrokeCap(Paint.Cap.ROUND);

        // The blur radius and the width of 30 are starting values only. setStickerEraserSize and
        // setStickerMaskSize replace them for the current entity and zoom.
        mEraserPaint.setMaskFilter(new BlurMaskFilter(3.0f, BlurMaskFilter.Blur.NORMAL));
        mEraserPaint.setStrokeWidth(30);

        // Uses DST_OUT on the mask itself: its strokes clear mask pixels, which makes the sticker
        // visible again.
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
        // Wipes a compose buffer to fully transparent before each rebuild.
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }


    private void insertToHistory(DragImageEntity d, Path path, Paint paint) {
        // Called for every live stroke draw. The first draw after an undo or redo cuts the history
        // back to the current position, so a new stroke replaces the undone steps. With 5 groups
        // and position 3, groups 0 to 2 are kept and the new draw opens group 3.
        HistoryItem item = getEraseHistoryItem(d);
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
        // Draws of the same unfinished stroke join the group at the current position, and a new
        // group is appended when none exists there yet.
        if (item.strokes.size() > item.position) {
            stroke = item.strokes.get(item.position);
        } else {
            stroke = new PathStroke();
            item.strokes.addLast(stroke);
        }

        stroke.addStroke(path, paint);
    }


    private boolean interceptShapeChange(float distX, float distY) {
        // Applies the move only to the corner picked on down; with no corner picked the move is
        // left to the normal drag code.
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
        // Coordinates are truncated to int for Rect.contains, and a null or empty rect never
        // counts as a hit.
        return (mLeftBottomControlRect != null && !mLeftBottomControlRect.isEmpty() && mLeftBottomControlRect.contains((int) distX, (int) distY));
    }


    private boolean isInRotateZoomRect(float distX, float distY) {
        return (mBottomRightControlRect != null && !mBottomRightControlRect.isEmpty() && mBottomRightControlRect.contains((int) distX, (int) distY));
    }


    private boolean isInSrcImageRect(float distX, float distY) {
        return (srcImageRect != null && !srcImageRect.isEmpty() && srcImageRect.contains((int) distX, (int) distY));
    }


    private boolean isRectChangeValid(DragImageEntity entity, float chagedX, float changedY, RECT_POINT currentPoint) {
        // Keeps a dragged corner on its own side of the diagonal through its two neighbours, so
        // the quad cannot fold over. With corners (0,0), (100,0), (100,100), (0,100) and TOP_LEFT
        // moving, the neighbours are (0,100) and (100,0). The point (0,0) gives k1 = -1, which is
        // accepted. The point (100,100) gives k1 = 1, which is rejected.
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
        // When the neighbours share an x or a y, this division gives an infinity or NaN. A NaN k1
        // fails both comparisons, so the move is rejected.
        float k1 = (chagedX - x1) / (x2 - x1) - (changedY - y1) / (y2 - y1);
        if (currentPoint == RECT_POINT.BOTTOM_LEFT || currentPoint == RECT_POINT.TOP_RIGHT) {
            return k1 > 0;
        } else {
            return k1 < 0;
        }
    }


    private void rectFChange(float distX, float distY, RECT_POINT currentPoint) {
        // Shape changes always act on the topmost entity, the one whose corners were drawn.
        DragImageEntity changedDragImage = dragImageEntities.get(dragImageEntities.size() - 1);
        Matrix matrix = changedDragImage.mDragImageMatrix;
        isLimitBoundary = true;

        // The touch is rotated back about the center into the sticker's unrotated frame, the frame
        // in which dst points are stored.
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

        // LastPoint keeps the reshaped corners, so updateMatrix carries them through later moves
        // and scales instead of snapping back to a rectangle.
        System.arraycopy(changedDragImage.mDragImageDstPoint, 0, changedDragImage.LastPoint, 0, 10);

        // Four point pairs give a perspective mapping of the bitmap rectangle onto the dragged
        // quadrilateral.
        matrix.setPolyToPoly(changedDragImage.mDragImageSrcPoint, 0, changedDragImage.mDragImageDstPoint, 0, 4);

        Matrix rotateDegreeMatrix = new Matrix(matrix);
        rotateDegreeMatrix.postRotate(changedDragImage.mDragImageShowDegree, changedDragImage.mDragImageDstPoint[8], changedDragImage.mDragImageDstPoint[9]);
        // Border points take the display rotation, and the loop below swaps them into border
        // order.
        rotateDegreeMatrix.mapPoints(changedDragImage.mBorderDstPoint, changedDragImage.mDragImageSrcPoint);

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
        // Layout of a point array: four corners clockwise from the top-left of the bitmap, then
        // its centre in slots 8-9.
        entity.mDragImageSrcPoint = new float[]{
                0, 0,
                targetEntity.getWidth(), 0,
                targetEntity.getWidth(), targetEntity.getHeight(),
                0, targetEntity.getHeight(),
                (float) targetEntity.getWidth() / 2.0f, (float) targetEntity.getHeight() / 2.0f
        };
    }


    ///////////////旋转//////////////////////
    private void rotate(DragImageEntity drapImageEntity, MotionEvent event) {

        // Two fingers measure the angle of the line between them. A single finger on the rotate
        // handle measures its angle to the sticker's center.
        float degree = 0f;
        if (event.getPointerCount() >= 2) {
            final PointF point1 = new PointF(event.getX(0), event.getY(0));
            final PointF point2 = new PointF(event.getX(1), event.getY(1));
            degree = computeDegree(point1, point2);

        } else if (isRotateZoomMode) {
            //单指操作时围绕中心点旋转
            PointF centerPoint1 = new PointF(event.getX(), event.getY());
            PointF centerPoint2 = new PointF(drapImageEntity.mDragImageDstPoint[8], drapImageEntity.mDragImageDstPoint[9]);
            degree = computeDegree(centerPoint1, centerPoint2);
        }

        if (degree == 0f) {
            return;
        }

        float delta_temp = 0f;
        // Deltas are unwrapped across the ±180 seam. With mLastDegree 85 and degree -265, the raw
        // difference is -350, so 360 is added to get a 10 degree step.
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

        // mLastTouchPoint is the previous event's point, or its finger midpoint, so each call
        // moves by one event's worth of motion.
        float offset_x = moveX - mLastTouchPoint.x;
        float offset_y = moveY - mLastTouchPoint.y;

        float transSpeed = 1;
        translateByDelta(drapImageEntity, transSpeed * offset_x, transSpeed * offset_y);
    }


    ////////////////////缩放//////////////////////
    private void setLocationForUserMove(float deltaScale, float pivotX, float pivotY) {
        // Pans and zooms the whole scene. The background matrix, the accumulated userScaleMatrix
        // and every entity matrix get the same translate-then-scale, and srcImageRect and each
        // center are re-derived from the snapshots taken on entering the eraser page.
        bitmapMatrix.postTranslate(transX, transY);
        bitmapMatrix.postScale(deltaScale, deltaScale, pivotX, pivotY);
        userScaleMatrix.postTranslate(transX, transY);
        userScaleMatrix.postScale(deltaScale, deltaScale, pivotX, pivotY);

        if (srcImageRect != null) {
            userScaleMatrix.mapRect(srcImageRect, tempSrcImageRect);
            for (int i = 0; i < dragImageEntities.size(); i++) {
                final DragImageEntity dragImageEntity = dragImageEntities.get(i);
                dragImageEntity.mDragImageMatrix.postTranslate(transX, transY);
                dragImageEntity.mDragImageMatrix.postScale(deltaScale, deltaScale, pivotX, pivotY);

                // tempStickerDstPoint must hold one point per entity in list order, which
                // setStickerEraserPage ensures.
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
        // The same update as setLocationForUserMove, with translation only, used by the snap-back
        // animation.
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
        // Chooses a random spot in the background rect, kept at least half the scaled size plus
        // half the padding from each edge when the sticker fits. With a rect 1000 wide, scaled
        // width 200 and padding 50, x stays within 125 to 875. The result is then clamped to the
        // moving region.
        float scaledWidth = newEntity.mDragImageScale * newEntity.mDragImage.getWidth();
        float scaledHeight = newEntity.mDragImageScale * newEntity.mDragImage.getHeight();
        if (newEntity.mDragImageCenterPoint == null || srcImageRect == null) {
            return;
        }

        float offsetX = (float) (Math.random() * srcImageRect.width());
        float offsetY = (float) (Math.random() * srcImageRect.height());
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
        // Drops the undo and redo history of every entity. Masks keep their current pixels.
        mHistoryItemMaps.clear();
    }



    public float dp2px(float dp) {
        // The 0.5 is added for rounding when a caller casts to int. At density 3, 10 dp gives
        // 30.5.
        final float scale = getResources().getDisplayMetrics().density;
        return dp * scale + 0.5f;
    }


    /**
     * Puts back the shape cached by cacheShape, via rollbackCache, and rebuilds the matrix. A
     * current entity must exist.
     */
    private void shapeReset() {
        //重置当前角色的形态
        final DragImageEntity dragImageEntity = getCurrentDragImage();
        dragImageEntity.rollbackCache();
        updateMatrix(dragImageEntity);
        postInvalidate();
    }


    /**
     * Leaves shape-change mode and clears selection, which hides the corner dots and the reset and
     * OK buttons.
     */
    private void shapeSave() {
        setRectFMoveType(RectFMoveType.NORMAL);
        clickNoDragView();
    }


    public void clickNoDragView() {
        // Reports -1 as "no edit border" and forgets the current entity.
        if (mListener != null) {
            mListener.onEditBorderTouched(-1);
        }
        mCurrentTypeLastPosition = -1;
        isSelectedMode = false;
        postInvalidate();
    }


    // 把中心点限制在底图区域（含偏移量）内
    public void dealOutOfBounds(DragImageEntity drapImageEntity) {
        // Clamps the center into srcImageRect shrunk by the moving-region margins. With left 100
        // and mLeft 20, a center x of 50 becomes 120. srcImageRect must be set.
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


    /**
     * Removes one entity with its mask and compose buffer, recycling both bitmaps. The compose
     * list is touched only when masks exist, the same condition under which addDragImage fills
     * both.
     */
    public void deleteImage(int position) {
        isFirstRun = false;
        DragImageEntity removedEntity = dragImageEntities.remove(position);
        getCurrentDragImage();
        if (mDragImageMaskMaps.size() > 0) {
            Bitmap mask = mDragImageMaskMaps.remove(removedEntity);
            if (mask != null) {
                mask.recycle();
            }
            mStickerCompose.remove(position).bitmap.recycle();
        }
        if (mDragEntitiesChangedListener != null) {
            mDragEntitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), isSelectedMode);
        }
    }


    protected void drawBorder(DragImageEntity drapImageEntity, Canvas canvas) {
        // Same half-stroke corner closing as drawBorderForEraser, drawn with the selection border
        // paint.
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
        // Maps the signed degree into 0 to 360. For example -30 becomes 330.
        drapImageEntity.mDragImageShowDegree = drapImageEntity.mDragImageDegree >= 0 ? drapImageEntity.mDragImageDegree : drapImageEntity.mDragImageDegree + 360;
    }


    public void clearListeners() {
        // mCopyListener is not cleared here.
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
        CENTER(8);

        final int positionInt;

        NinePatchPosition(int position) {
            this.positionInt = position;
        }
    }


    /**
     * Returns a center relative to srcImageRect's top-left. The halfWidth and halfHeight values
     * are the full scaled sizes, halved together with the padding. With a rect 1000 wide, scaled
     * width 200 and padding 50, LEFT_EDGE gives x=125 and RIGHT_EDGE gives x=875. Without a rect
     * the result is (0,0).
     */
    public PointF getBorderPlacedCenterPoint(DragImageEntity drapImageEntity, NinePatchPosition position) {
        float resultX = 0, resultY = 0;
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


    /**
     * Maps the displayed center into a container of another width, in proportion. With a rect left
     * 100 and width 800, center x 500 and container 400, the result is 200. It returns 0 when
     * there is no rect.
     */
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
        if (this.mBorderPaint == null) {
            this.mBorderPaint = new Paint();
            this.mBorderPaint.setAntiAlias(true);
            this.mBorderPaint.setStyle(Paint.Style.STROKE);
            this.mBorderPaint.setStrokeWidth(mBorderStrokeWidth);
        }
        // Exact float equality: only degrees that are exactly axis-aligned get the highlight
        // colour and the thicker stroke.
        if (drapImageEntity.mDragImageShowDegree == 0 || drapImageEntity.mDragImageShowDegree == 90 || drapImageEntity.mDragImageShowDegree == 180 || drapImageEntity.mDragImageShowDegree == 270) {
            this.mBorderPaint.setColor(mBorderHvColor);
            this.mBorderPaint.setStrokeWidth(mBorderStrokeWidth * 1.5f);
        } else {
            mBorderPaint.setColor(mBorderColor);
            this.mBorderPaint.setStrokeWidth(mBorderStrokeWidth);

        }
        if (mBorderPathEffect != null) {
            this.mBorderPaint.setPathEffect(mBorderPathEffect);
        }

        Matrix currentMatrix = new Matrix(drapImageEntity.mDragImageMatrix);
        // Enlarges the frame by one stroke width so the border sits just outside the sticker. A
        // 200 px wide sticker with a stroke of 4 gets a factor of 1.02.
        float scaleWidth = mBorderPaint.getStrokeWidth() / (drapImageEntity.mDragImage.getWidth() * drapImageEntity.mDragImageScale) + 1f;
        float scaleHeight = mBorderPaint.getStrokeWidth() / (drapImageEntity.mDragImage.getHeight() * drapImageEntity.mDragImageScale) + 1f;
        float viewWidthTemp = drapImageEntity.mDragImage.getWidth() * drapImageEntity.mDragImageScale;
        float viewHeightTemp = drapImageEntity.mDragImage.getHeight() * drapImageEntity.mDragImageScale;

        // Very small stickers get a frame of at least this size so the handles stay usable. With
        // padding 50 the minimum is 40. A 20 x 60 sticker is then scaled 2 on both axes.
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
        currentMatrix.postScale(scaleWidth, scaleHeight, drapImageEntity.mDragImageDstPoint[8], drapImageEntity.mDragImageDstPoint[9]);
        // The dst points are the enlarged, unrotated frame, and hit tests and border drawing read
        // them. Slots 8-9 stay at the center, because the scaling pivots there.
        currentMatrix.mapPoints(drapImageEntity.mDragImageDstPoint, drapImageEntity.mDragImageSrcPoint);

        //激活可控制的状态边框
        if (this.mEditBorderPaint == null) {
            this.mEditBorderPaint = new Paint();
            this.mEditBorderPaint.setAntiAlias(true);
            this.mEditBorderPaint.setStyle(Paint.Style.STROKE);
            this.mEditBorderPaint.setStrokeWidth(3.0F);
            this.mEditBorderPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 5));
            this.mEditBorderPaint.setColor(mBorderColor);
        }

        currentMatrix.postRotate(drapImageEntity.mDragImageShowDegree, drapImageEntity.mDragImageDstPoint[8], drapImageEntity.mDragImageDstPoint[9]);
        // Border points are rotated on top of that, then reordered so slots 0-1 are bottom-right,
        // 2-3 bottom-left, 4-5 top-left and 6-7 top-right. An unrotated 100 x 50 frame gives
        // (100,50), (0,50), (0,0), (100,0).
        currentMatrix.mapPoints(drapImageEntity.mBorderDstPoint, drapImageEntity.mDragImageSrcPoint);

        for (int i = 0; i < 4; i += 2) {
            float x1, y1;
            x1 = drapImageEntity.mBorderDstPoint[i];
            y1 = drapImageEntity.mBorderDstPoint[i + 1];
            drapImageEntity.mBorderDstPoint[i] = drapImageEntity.mBorderDstPoint[i + 4];
            drapImageEntity.mBorderDstPoint[i + 1] = drapImageEntity.mBorderDstPoint[i + 5];
            drapImageEntity.mBorderDstPoint[i + 4] = x1;
            drapImageEntity.mBorderDstPoint[i + 5] = y1;
        }


        // Edit borders use the plain entity matrix plus rotation, without the frame enlargement.
        Matrix mRotateMatrix = new Matrix(drapImageEntity.mDragImageMatrix);
        mRotateMatrix.postRotate(drapImageEntity.mDragImageShowDegree, drapImageEntity.mDragImageDstPoint[8], drapImageEntity.mDragImageDstPoint[9]);

        // Edit-border mapping is skipped when either list is missing or their sizes differ.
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

            // Width and height of the first edit border after mapping. updateDragInfo divides by
            // the width-to-view ratio to turn a relative scale into a sticker scale.
            float width = (float) Math.sqrt((pointX1 - pointX2) * (pointX1 - pointX2) + (pointY1 - pointY2) * (pointY1 - pointY2));
            float height = (float) Math.sqrt((pointX3 - pointX2) * (pointX3 - pointX2) + (pointY3 - pointY2) * (pointY3 - pointY2));

            drapImageEntity.mEntityToContainerWidthRatio = width / getWidth();
            drapImageEntity.mEntityW2HRatio = width / height;

            Logger2.log(TAG, "## Text fill ratio: " + drapImageEntity.mEntityToContainerWidthRatio);
        }
    }


    public void addDragImage(TextEntity textEntity, boolean needWatermark, Bitmap dragImage, ContentDimension before, boolean is, boolean isReInit) {
        // Same as the full form with no apply image.
        addDragImage(textEntity, needWatermark, dragImage, null, before, is, isReInit);
    }



    private boolean shouldApplyBitmap(int x, int y, DragImageEntity dragImageEntity) {
        // The plain sticker is drawn when the entity is framed, when it is the current entity in
        // eraser mode (so the erase shows on the sticker itself), or when it has no apply image.
        // Otherwise the blended apply image is used.
        return dragEntityClicked(dragImageEntity, x, y) ||
                (mStickerEraserMode == 0 && dragImageEntity == getCurrentDragImage()) ||
                dragImageEntity.mApplyImage == null;
    }


    /**
     * Euclidean distance between two points.
     */
    public static float spacing(PointF pointA, PointF pointB) {
        float x = pointA.x - pointB.x;
        float y = pointA.y - pointB.y;
        return (float) Math.sqrt(x * x + y * y);
    }


    public int getAlpha(@NonNull DragImageEntity entity) {
        return entity.mAlpha;
    }


    public static class ContentDimension {

    }


    protected Bitmap getComposeSticker(int position, Bitmap bitmap, boolean apply, int alpah) {
        // Rebuilds the sticker's compose buffer each time it is drawn. The buffer is cleared, the
        // sticker is drawn at the given alpha, and the mask is punched out with DST_OUT; the
        // buffer is returned. position is 0-based and must index both mStickerCompose and
        // dragImageEntities. Without any masks the bitmap itself is returned and the shared paint
        // keeps the alpha.
        Bitmap b;
        if (mStickerCompose.size() != 0 && mDragImageMaskMaps.size() != 0) {
            StickerCompose s = mStickerCompose.get(position);
            b = mDragImageMaskMaps.get(getDragImage(position));
            // Only when apply is set does a buffer flagged isCopy get its mask mirrored and stored
            // back, replacing the old mask.
            if (apply && s.isCopy) {
                b = getBitmapByDraw(b, true);
                mDragImageMaskMaps.put(getDragImage(position), b);
            }

            Canvas canvas = s.canvas;
            canvas.drawPaint(mClearPaint);
            if (drawFilter == null) {
                drawFilter = new PaintFlagsDrawFilter(0,
                        Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            }
            canvas.setDrawFilter(drawFilter);
            mDragImagePaint.setAlpha(alpah);
            canvas.drawBitmap(bitmap, 0, 0, mDragImagePaint);

            // The mask is drawn at the origin, so it must match the sticker's size, which is how
            // addDragImage creates it.
            if (b != null) {
                canvas.drawBitmap(b, 0, 0, mPaint);
            }
            // The buffer already carries the alpha, so the paint goes back to opaque before the
            // caller draws the buffer.
            mDragImagePaint.setAlpha(255);

            return s.bitmap;
        }
        mDragImagePaint.setAlpha(alpah);
        return bitmap;
    }


    /**
     * 获取[最近]的TypeEntity/Metarial
     */
    public DragImageEntity getCurrentDragImage() {
        // During the first run the recorded index is used. After that it is the topmost entity, if
        // its material type qualifies, and null otherwise.
        if (isFirstRun && mCurrentTypeLastPosition >= 0) {
            return getDragImage(mCurrentTypeLastPosition);
        } else if (dragImageEntities.size() > 0) {
            if (isCurrentTypeEntity(dragImageEntities.get(dragImageEntities.size() - 1))) {
                return getDragImage(dragImageEntities.size() - 1);
            }
        }

        return null;
    }


    /**
     * 获取degree
     *
     * @param dragImageEntity Drag Entity
     */
    public float getDegree(@NonNull DragImageEntity dragImageEntity) {
        return dragImageEntity.mDragImageShowDegree;
    }


    public Bitmap getDisplayBitmap() {
        return this.displayBitmap;
    }


    /**
     * dragImage最大缩放比
     */
    protected float getDragEntityScaleMax(DragImageEntity typeEntity) {
        return typeEntity.mScaleMax;
    }


    /**
     * DragImage最小缩放比
     */
    protected float getDragEntityScaleMin(DragImageEntity typeEntity) {
        return typeEntity.mScaleMin;
    }


    public DragImageEntity getDragImage(int index) {
        // Returns null rather than throwing for an index out of range.
        if (index < 0 || dragImageEntities.size() <= index) {
            return null;
        }
        return dragImageEntities.get(index);
    }


    public ArrayList<DragImageEntity> getDragImageEntities() {
        return dragImageEntities;
    }


    public Bitmap getDragImageMask(DragImageEntity material) {
        return mDragImageMaskMaps.get(material);
    }


    public Paint getDragImagePaint() {
        return mDragImagePaint;
    }


    public float[] getDragImagePointsWithoutBorder(DragImageEntity dragImageEntity) {
        // Recomputes the corners from center, scale and degree alone, ignoring corner reshaping
        // and the frame enlargement. The first mapping gives the translated center, which then
        // serves as the scale and rotation pivot.
        Matrix matrix = new Matrix();
        float[] points = new float[10];
        matrix.postTranslate(dragImageEntity.mDragImageCenterPoint.x - dragImageEntity.mDragImage.getWidth() / 2,
                dragImageEntity.mDragImageCenterPoint.y - dragImageEntity.mDragImage.getHeight() / 2);
        matrix.mapPoints(points, dragImageEntity.mDragImageSrcPoint);
        float scale = dragImageEntity.mDragImageScale;
        // points[8], points[9] 为中心点
        matrix.postScale(scale, scale, points[8], points[9]);
        matrix.postRotate(dragImageEntity.mDragImageShowDegree, points[8], points[9]);
        matrix.mapPoints(points, dragImageEntity.mDragImageSrcPoint);
        return points;
    }


    /**
     * 获取最近的typeEntity的透明度
     */
    public int getDragImageTransparency() {
        // Reads the topmost entity, whatever its type; returns 0 with no entities.
        if (dragImageEntities.size() < 1) {
            return 0;
        }

        return dragImageEntities.get(dragImageEntities.size() - 1).mAlpha;
    }


    public HistoryItem getEraseHistoryItem(DragImageEntity typeEntity) {
        // The history map keeps access order, so each get moves the entity to the end. Undo then
        // starts from the entity touched most recently. A null entity gets a temporary, unstored
        // item.
        HistoryItem historyItem = mHistoryItemMaps.get(typeEntity);
        if (historyItem == null) {
            historyItem = new HistoryItem();
            if (typeEntity != null) {
                mHistoryItemMaps.put(typeEntity, historyItem);
            }
        }
        return historyItem;
    }


    @Nullable
    public DragImageEntity getFirstDragImageEntity() {
        if (dragImageEntities == null || dragImageEntities.size() <= 0) {
            return null;
        }
        return dragImageEntities.get(0);
    }


    public float getHeightScale() {
        return this.mHeightScale;
    }


    /**
     * 以 srcImageRect 的宽度换算 drag img 的缩放比例
     *
     * @param dragImageEntity drag img
     * @return 缩放百分比, srcImageRect 为空时为 1
     */
    public float getScale(@NonNull DragImageEntity dragImageEntity, int flag) {
        // The display scale relative to the rect width, times flag. With scale 0.5, width 1000 and
        // flag 100, the result is 0.05.
        return srcImageRect == null ? 1f
                : dragImageEntity.mDragImageScale / srcImageRect.width() * flag;
    }


    public List<StickerCompose> getStickerComposes() {
        return this.mStickerCompose;
    }


    public float getWidthScale() {
        return this.mWidthScale;
    }


    public int initCurrentTypeLastPosition() {

        // Searches from the top down and records the topmost qualifying entity, or -1 if there is
        // none.
        int index = -1;
        if (dragImageEntities.size() > 0) {
            for (int i = dragImageEntities.size() - 1; i >= 0; i--) {
                if (isCurrentTypeEntity(dragImageEntities.get(i))) {
                    index = i;
                    break;
                }
            }
        }

        mCurrentTypeLastPosition = index;
        return index;
    }


    /**
     * 判断是否是当前[正确]的TypeEntity类型
     */
    public boolean isCurrentTypeEntity(DragImageEntity dragImageEntity) {
        // Rejects materialType 2 and 3. The default of -1 passes.
        return dragImageEntity.materialType != 2
                && dragImageEntity.materialType != 3;
    }


    public boolean isInChangeOkRect(float x, float y) {
        // Hit test for the OK button of shape change. Its rect is empty until
        // drawShapeChangeCorner first runs.
        if (this.mShapeRightBottomControlRect == null || this.mShapeRightBottomControlRect.isEmpty()) {
            return false;
        }
        return this.mShapeRightBottomControlRect.contains((int) x, (int) y);
    }


    public boolean isInChangeRestRect(float x, float y) {
        if (this.mShapeLeftBottomControlRect == null || this.mShapeLeftBottomControlRect.isEmpty()) {
            return false;
        }
        return this.mShapeLeftBottomControlRect.contains((int) x, (int) y);
    }


    protected boolean isInDragViewRect(DragImageEntity dragImageEntity, float x, float y) {
        // Like the public index variant, but it maps the dst points through userScaleMatrix first,
        // so it follows the eraser-page pan and zoom.
        if (dragImageEntity == null || dragImageEntity.mDragImageDstPoint == null) {
            return false;
        }
        boolean inside = false;
        float[] points = new float[dragImageEntity.mDragImageDstPoint.length];
        userScaleMatrix.mapPoints(points, dragImageEntity.mDragImageDstPoint);
        // 点位于两组对边之间时即在四边形内
        if (isPointUpLine(points[0], points[1], points[2], points[3], x, y) ^
                isPointUpLine(points[4], points[5], points[6], points[7], x, y)) {
            if (isPointUpLine(points[2], points[3], points[4], points[5], x, y) ^
                    isPointUpLine(points[6], points[7], points[0], points[1], x, y)) {
                inside = true;
            }
        }
        return inside;
    }


    public int isInEditBorderRect(float x, float y) {
        int index = -1;
        // Tests only the topmost entity. If edit borders overlap, the last one matching wins.
        DragImageEntity currentDragImage = dragImageEntities.size() > 0 ? dragImageEntities.get(dragImageEntities.size() - 1)
                : null;
        if (currentDragImage == null) {
            return -1;
        }
        for (int borderIndex = 0; borderIndex < currentDragImage.mEditBorderDstPoint.size(); borderIndex++) {
            float[] points = currentDragImage.mEditBorderDstPoint.get(borderIndex);
            if (isPointUpLine(points[0], points[1], points[2], points[3], x, y) ^
                    isPointUpLine(points[4], points[5], points[6], points[7], x, y)) {
                if (isPointUpLine(points[2], points[3], points[4], points[5], x, y)
                        ^ isPointUpLine(
                        points[6], points[7], points[0], points[1], x, y)) {
                    index = borderIndex;
                }
            }
        }
        return index;
    }


    public boolean isInTopLeftRect(float x, float y) {
        if (this.mTopLeftControlRect == null || this.mTopLeftControlRect.isEmpty()) {
            return false;
        }
        return this.mTopLeftControlRect.contains((int) x, (int) y);
    }


    public boolean isInTopRightRect(float x, float y) {
        if (this.mTopRightControlRect == null || this.mTopRightControlRect.isEmpty()) {
            return false;
        }
        return this.mTopRightControlRect.contains((int) x, (int) y);
    }


    public boolean isRedoEnabled() {
        // True if any entity has undone groups that can be reapplied.
        for (Map.Entry<DragImageEntity, HistoryItem> next : mHistoryItemMaps.entrySet()) {
            HistoryItem value = next.getValue();
            if (value.strokes.size() > value.position) {
                return true;
            }
        }

        return false;
    }


    public boolean isSelectedMode() {
        return this.isSelectedMode;
    }


    public boolean isUndoEnabled() {
        List<Map.Entry<DragImageEntity, HistoryItem>> list = new ArrayList<>(mHistoryItemMaps.entrySet());
        ListIterator<Map.Entry<DragImageEntity, HistoryItem>> listIterator = list.listIterator(mHistoryItemMaps.size());
        for (Map.Entry<DragImageEntity, HistoryItem> next : mHistoryItemMaps.entrySet()) {
            HistoryItem value = next.getValue();
            // Undo is allowed only while fewer than 10 groups beyond the position have been undone
            // already. With 15 groups at position 5 the gap is 10, so the entity is not counted.
            if (value.position > 0
                    && value.strokes.size() >= value.position
                    && value.strokes.size() - value.position < 10) {
                return true;
            }
        }

        return false;
    }


    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        // Drawing order: the background clipped to srcImageRect, the guidelines, the stickers
        // (through the skin-mask layer when one is set), and then the frames and handles above
        // everything.
        super.onDraw(canvas);
        if (this.drawFilter == null) {
            this.drawFilter = new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        }
        // Nothing is drawn until updateDrawImageRect has built srcImageRect, which also means
        // displayBitmap is set.
        if (srcImageRect == null) {
            return;
        }
        canvas.save();
        canvas.setDrawFilter(this.drawFilter);
        canvas.clipRect(this.srcImageRect.left, this.srcImageRect.top,
                this.srcImageRect.right, this.srcImageRect.bottom);

        if (mDragImagePaint == null) {
            mDragImagePaint = new Paint();
            mDragImagePaint.setAntiAlias(true);
            mDragImagePaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            mDragImagePaint.setFilterBitmap(true);
        }

        // The background is always drawn opaque, and the paint's previous alpha is restored
        // afterwards.
        int alpha = mDragImagePaint.getAlpha();
        mDragImagePaint.setAlpha(255);
        canvas.drawBitmap(displayBitmap, bitmapMatrix, mDragImagePaint);
        mDragImagePaint.setAlpha(alpha);

        canvas.restore();
        if (isGuideLineEnabled) {
            if (showGuideLine) {
                drawGuildLine(canvas, this.srcImageRect.width(),
                        this.srcImageRect.height(), this.srcImageRect.left, this.srcImageRect.top);
            }
        }

        // Skin-mask path. The background and the blended stickers are drawn into the off-screen
        // layer, DST_IN then keeps only the pixels the skin mask covers, and that layer is laid
        // over the view. Finally the plain stickers are drawn on top.
        if (mSkinMaskBitmap != null) {
            Matrix matrix = new Matrix();
            if (mWhiteBitmap == null) {
                mWhiteBitmap = Bitmap.createBitmap(this.getWidth(), getHeight(), displayBitmap.getConfig());
                mWhiteCanvas = new Canvas(mWhiteBitmap);
            }
            mWhiteCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mWhiteCanvas.drawBitmap(displayBitmap,
                    bitmapMatrix, mDragImagePaint);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setFilterBitmap(true);
            drawEntitry(mWhiteCanvas, false);
            // 只保留皮肤蒙版覆盖的部分
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            mWhiteCanvas.drawBitmap(mSkinMaskBitmap,
                    bitmapMatrix, paint);
            matrix.reset();
            mDragImagePaint.setXfermode(null);
            canvas.drawBitmap(mWhiteBitmap,
                    matrix, mDragImagePaint);
            drawEntitry(canvas, true);
        } else {
            drawEntitry(canvas, false);
        }
        // Frames and handles are drawn last, over every sticker.
        drawEntityBorder(canvas);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size refits the background and re-places every entity.
        updateDrawImageRect();
    }


    /**
     * Undo history of one entity. strokes holds one PathStroke per finished stroke, and position
     * counts how many of them are applied to the mask. Undo lowers it, redo raises it, and new
     * strokes after an undo truncate at it.
     */
    class HistoryItem {
        LinkedList<PathStroke> strokes;
        private int position;

        HistoryItem() {
            this.strokes = new LinkedList<>();
            this.position = 0;
        }
    }


    @Override
    @SuppressLint("NewApi")
    public boolean onTouchEvent(MotionEvent event) {
        // With no entities every touch passes through to the views below.
        if (dragImageEntities.size() <= 0) return false;

        // The eraser page takes every touch and bypasses selection and the gesture detector.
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


        // With two fingers the working point is their midpoint, so a pinch also pans by the
        // midpoint's motion.
        if (event.getPointerCount() >= 2) {
            float x1 = event.getX(1);
            float y1 = event.getY(1);
            x = (x + x1) / 2;
            y = (y + y1) / 2;
        }

        // Guidelines show only during a move step and are hidden by every other event.
        showGuideLine = false;

        if (mCanChangeMatrix) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        // A hardware layer for the gesture's duration; the up or cancel always
                        // reverts to software.
                        if (mBUseHardLayer) {
                            setLayerType(LAYER_TYPE_HARDWARE, null);
                        }
                        hasActionTouch = true;
                    // A down counts as handled when selection is locked on or the point hits an
                    // entity. Control buttons are not checked here.
                    handled = isAlwaysInSelectedMode || isInDragViewRect(false, x, y) != -1;

                    if (isSelectedMode) {
                        // A down on the rotate/zoom handle records the finger's distance and angle
                        // to the center as baselines for scale() and rotate().
                        if (isInRotateZoomRect(x, y)) {
                            isRotateZoomMode = true;
                            if (mListener != null) {
                                mListener.onEditBorderTouched();
                            }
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

                    // Records any corner under the finger. In NORMAL mode the record is ignored,
                    // because ifInPointChange returns false there.
                    checkIfChange(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (getVisibility() != GONE && getVisibility() != INVISIBLE) {
                        // Single-finger moves inside the touch slop of the down are ignored, so a
                        // tap does not nudge the sticker.
                        if (event.getPointerCount() == 1 &&
                                Math.abs(event.getX() - startX) <= ViewConfiguration.get(mContext).getScaledTouchSlop() &&
                                Math.abs(event.getY() - startY) <= ViewConfiguration.get(mContext).getScaledTouchSlop()
                                ) {

                            // do nothing
                        } else {
                            if (ifInPointChange()) {
                                dragImageEntities.get(dragImageEntities.size() - 1).mHaveShapeChanged = true;
                                interceptShapeChange(x, y);
                            } else {
                                showGuideLine = true;
                                if (isSelectedMode) {
                                    DragImageEntity entity = dragImageEntities.get(dragImageEntities.size() - 1);
                                    // A view with alpha 0 never moves its sticker.
                                    if (this.getAlpha() != 0) {
                                        // On the rotate handle the sticker stays in place and only
                                        // turns and scales about its center.
                                        if (!isRotateZoomMode) {
                                            translate(entity, x, y);
                                        }
                                        if (mCanRotate) {
                                            rotate(entity, event);
                                        }
                                        scale(entity, event);
                                        // Rebuilds the matrix from the new center, scale and
                                        // degree. This must follow all three changes.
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
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger ends handle mode and resets the distance and angle baselines
                    // to the finger pair, so the scale and the angle do not jump.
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
                    if (event.getPointerCount() == 2) {
                        // Switches to the finger that stays down. If pointer 0 lifts, pointer 1's
                        // position becomes the last touch point, which keeps the next drag step
                        // from jumping.
                        int locationFirstPointer = event.getActionIndex() == 0 ? 1 : 0;
                        x = event.getX(locationFirstPointer);
                        y = event.getY(locationFirstPointer);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Releases any corner held during shape change.
                    if( mCurrentShapePotition != RECT_POINT.NONE){
                        mCurrentShapePotition = RECT_POINT.NONE;
                    }
                    setLayerType(LAYER_TYPE_SOFTWARE, null);
                    isRotateZoomMode = false;
                    hasActionTouch = false;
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

        // The detector runs after the code above, so a down's z-order change happens after that
        // code has used the old topmost entity.
        mGestureDetector.onTouchEvent(event);

        if (mCanChangeMatrix) {
            // Saved only when the matrix can change, as the baseline for the next translate step.
            mLastTouchPoint.x = x;
            mLastTouchPoint.y = y;
            invalidate();
        }

        // With outside consumption off, a down outside every entity returns false, so the parent
        // gets the rest of that gesture.
        return mConsumeTouchEventOutsideDragImage || handled;
    }


    /**
     * Hook called on each move step while nothing is selected; here it only logs.
     */
    protected void onUnselectedTouch() {
        PugLog.recordLevel1("dev", "onUnselectedTouch");
    }


    public void recoverParamForUserScale() {
        // Restores the pre-eraser-page background, rect, entity matrices and centers from their
        // snapshots, if any zoom or pan happened. The snapshot lists must still match the entity
        // count.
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
        // Reapplies one group, for the entity first in access order that has something to redo.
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
        // Replays the group at the position onto the mask without recording it, then advances the
        // position. isInUndoOperate makes the next live stroke discard the groups after that
        // position.
        int position = historyItem.position;
        if (historyItem.strokes.size() > position) {
            isInUndoOperate = true;
            PathStroke pathSet = historyItem.strokes.get(position);
            Bitmap maskBitmap = mDragImageMaskMaps.get(dragImageEntity);
            Canvas canvas = new Canvas(maskBitmap);
            for (PathStroke.EraseStroke eraseStroke : pathSet.paths) {
                drawPath(canvas, dragImageEntity, eraseStroke.path, eraseStroke.paint, false);
            }
            historyItem.position = position + 1;
        }
    }


    public void releaseMaskBitamp() {
        // Recycles and forgets every mask and compose bitmap, and the eraser snapshot. Entities
        // remain, so addDragImage must create masks again before compositing can resume.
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
        // Java's % keeps the sign. 350 + 20 gives 10, and -350 - 20 gives -10.
        // updateDragImageShowDegree later turns negatives into 0 to 360.
        float afterDegree = dragImageEntity.mDragImageDegree + deltaDegree;
        dragImageEntity.mDragImageDegree = afterDegree % 360;
    }


    public void scale(DragImageEntity dragImageEntity, float scale) {
        // Multiplies the current scale with no clamping, unlike the gesture variant.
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
        // The previous entity's frame is refreshed before the new placement. The position is
        // relative to srcImageRect and is then clamped to the moving region.
        PointF newPoint = getBorderPlacedCenterPoint(dragImageEntity, position);
        int entityNum = dragImageEntities.size();
        if (entityNum > 1) {
            DragImageEntity historyEntity = dragImageEntities.get(entityNum - 2);
            updateBorder(historyEntity);
        }

        if (dragImageEntity.mDragImageCenterPoint != null && srcImageRect != null) {
            dragImageEntity.mDragImageCenterPoint.x = srcImageRect.left + newPoint.x;
            dragImageEntity.mDragImageCenterPoint.y = srcImageRect.top + newPoint.y;
        }

        dealOutOfBounds(dragImageEntity);
    }


    public void setBorderStrokeWidth(float borderStrokeWidth) {
        // A paint that already exists takes the new width at once. updateBorder later reapplies
        // this width, or 1.5 times it for axis-aligned stickers.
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
        // Setting any control image also sets paddingSize to that image's larger side, so the
        // image set last decides the handle padding used in placement and frame sizing.
        if (bottomRightImage != null && !bottomRightImage.isRecycled()) {
            mBottomRightControlImage = bottomRightImage;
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

        // mIsCopy is captured first, because the copy branch clears it before
        // updateDragImageInitMatrix needs the value.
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

                    DragImageEntity historyEntity = dragImageEntities.get(mCurrentTypeLastPosition);
                    entity.mDragImageDegree = historyEntity.mDragImageDegree;
                    entity.mDragImageScale = historyEntity.mDragImageScale;

                    if (historyEntity.mDragImageSrcPoint != null) {
                        entity.mDragImageSrcPoint = historyEntity.mDragImageSrcPoint.clone();
                    }

                    updateBorder(historyEntity);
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
            initCurrentTypeLastPosition();
            entity = dragImageEntities.get(mCurrentTypeLastPosition);
        }

        isSelectedMode = true;

        // If the new bitmap's height differs, the source points are rebuilt so the polygon mapping
        // matches the new pixels.
        if (entity.mDragImage != null && entity.mDragImageSrcPoint != null &&
                entity.mDragImage.getHeight() != dragImage.getHeight()) {
            resetBitmapPoints(entity, dragImage);
        }

        entity.mDragImage = dragImage;
        entity.editBorders = editBorders;
        updateBorder(entity);

        if (isCreateDragEntity && mDragEntitiesChangedListener != null) {
            mDragEntitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), isSelectedMode);
        }

        if (srcImageRect != null) {
            updateDragImageInitMatrix(entity, reset, isCopy);
            if (invalidate) {
                postInvalidate();
            }
        }
    }


    public void setDragImageTranparentcy(int transparency) {
        // Uses the same choice of entity as getCurrentDragImage: the recorded index during the
        // first run, the topmost qualifying entity after that.
        if (dragImageEntities.size() < 1) {
            return;
        }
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
        // The bitmap is kept here and not handed to ImageView. onDraw draws it through
        // bitmapMatrix.
        displayBitmap = bitmap;
        updateDrawImageRect();
    }


    @Override
    public void setImageDrawable(Drawable drawable) {
        // Only a BitmapDrawable is accepted; any other drawable type fails the cast with an
        // exception.
        displayBitmap = ((BitmapDrawable) drawable).getBitmap();
        updateDrawImageRect();
    }


    public void setInitialCenterOffset(float offsetX, float offsetY) {
        // Fractions of srcImageRect at which the first entity's center is placed. The default puts
        // it in the middle.
        mInitialCenterOffsetX = offsetX;
        mInitialCenterOffsetY = offsetY;
    }


    @SuppressWarnings({"WeakerAccess", "unused"})
    public void setUseHardLayer(boolean useHardLayer) {
        mBUseHardLayer = useHardLayer;
    }


    public void singleTaps(MotionEvent event) {
        // Shape-change mode: OK saves, reset restores, and a tap off the sticker leaves the mode
        // and reports onDelete(-1).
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
            // Control buttons count only if the entity was selected before this tap.
            // isSelectedMode is set on first, so a tap on an unselected entity selects it.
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
                // Not on a control: find the entity under the tap. Outside all entities the tap
                // reports onDelete(-1) and clears selection unless it is locked on.
                int index = isInDragViewRect(lastSelectedMode, event.getX(), event.getY());

                if (index < 0) {
                    if (null != mListener) {
                        mListener.onDelete(index);
                    }
                }

                if (index >= 0) {
                    // A tap on the already selected topmost entity reports which edit border it
                    // hit. A tap on any other entity brings that entity to the top.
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

                // The count listener fires only when this tap changed the selection state.
                if (wasSelectedMode != isSelectedMode && mDragEntitiesChangedListener != null) {
                    mDragEntitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), isSelectedMode);
                }
            }
        }
    }


    public void stopAnimator() {
        // Cancelling the move animator skips the rest of the slide, and its end listener still
        // recomputes the mask matrix.
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
        if (mMoveAnimator != null && mMoveAnimator.isRunning()) {
            mMoveAnimator.cancel();
        }
    }


    public void setLeftBottomImage(@Nullable Bitmap leftBottomImage) {
        if (leftBottomImage != null && !leftBottomImage.isRecycled()) {
            mLeftBottomControlImage = leftBottomImage;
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


    public void setNonInteractive() {
        // Turns the view into a display-only layer: touches are refused, every handle and frame
        // hint is hidden, and selection is locked on.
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
        // Entering the page clears selection, starts the border fade, snapshots the current mask,
        // builds the screen-to-mask matrix, and records the matrices that pan and zoom are
        // measured from. Leaving it restores those matrices and fades the border again.
        mIsStickerEraserPage = isStickerEraserPage;

        if (mIsStickerEraserPage) {

            // 强制退出贴纸编辑框模式
            isSelectedMode = false;
            isEraserStartMode = true;

            if (mAnimator == null) {
                initAnimator();
            }
            mAnimator.start();

            // With no sticker masks, nothing is snapshotted.
            if (mDragImageMaskMaps.size() <= 0) {
                return;
            }

            initMaskBitmap();

            if (mOriginMaskBitmap != null)
                mOriginMaskBitmap.recycle();

            mOriginMaskBitmap = Bitmap.createBitmap(mMaskBitmap);

            DragImageEntity dragImageEntity = null;
            if (dragImageEntities.size() > 0) {
                // mCurrentTypeLastPosition must be a valid index here, normally set by the add or
                // copy call that created the masks.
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

            // Pan and zoom restart from identity, relative to the snapshots taken below.
            userScaleMatrix.reset();

            tempStickerMatrix.clear();
            tempStickerDstPoint.clear();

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

        // The brush width is converted from screen pixels to mask pixels by dividing by the user
        // zoom and by the sticker's scale. A 60 px brush at zoom 2 on a sticker scaled 0.5 becomes
        // 60 mask pixels.
        mStickerEraserSize = stickerEraserSize;

        if (ListUtils.isValidIndex(dragImageEntities, mCurrentTypeLastPosition)) {
            DragImageEntity dragImageEntity = dragImageEntities.get(mCurrentTypeLastPosition);
            if (dragImageEntity != null) {
                float size = (stickerEraserSize / userScale) / dragImageEntity.mDragImageScale;
                mEraserPaint.setStrokeWidth(size);
                mRecoverPaint.setStrokeWidth(size);
            }
        }

        // The blur radius depends on the new width, so the mask size is applied again.
        setStickerMaskSize(mStickerMaskSize);
    }


    public void setStickerMaskSize(float stickerMaskSize) {

        mStickerMaskSize = stickerMaskSize;

        // Blur radius is half the brush width times the feather factor. The 0.01 keeps the radius
        // above zero when the factor is 0.
        float radius = mEraserPaint.getStrokeWidth() * mStickerMaskSize / 2 + 0.01f;
        mEraserPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));

        mRecoverPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));

        // Alpha falls from 255 at factor 0 to 45 at factor 1; a factor of 0.5 gives 150.
        int alpha = (int) (45 + (210 * (1 - mStickerMaskSize)));
        mEraserPaint.setAlpha(alpha);
        mRecoverPaint.setAlpha(alpha);
    }


    public void setIsAlwaysInSelectedMode(boolean isAlways) {
        // Locking selection on selects at once. Unlocking leaves the current state as it is.
        isAlwaysInSelectedMode = isAlways;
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


    /**
     * The argument order is top, left, bottom, right. These margins shrink srcImageRect when
     * centers are clamped.
     */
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
        // Redraws only when the state actually changes.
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
        // The clamp is checked against the displayed center in dst slots 8-9, but the move is
        // applied to the stored center. With the rect left at 100, mLeft 0, center x 110 and dx
        // -30, dx is cut to -10.
        PointF center = entity.mDragImageCenterPoint;
        if (center == null || srcImageRect == null) {
            return;
        }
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
        if (dx == 0 && dy == 0) {
            return;
        }
        center.x += dx;
        center.y += dy;
    }


    public boolean undoDragImageEntity(int i, DragImageEntity etity, HistoryItem item) {
        // Rebuilds the mask from nothing by clearing it and replaying the first i groups without
        // recording them, then sets the position to i. isInUndoOperate is set even when there is
        // no mask or i is negative, and those cases return false so the caller tries another
        // entity.
        isInUndoOperate = true;
        Bitmap mMaskBitmap = mDragImageMaskMaps.get(etity);
        if (mMaskBitmap == null || i < 0) return false;
        Canvas backCanvas = new Canvas(mMaskBitmap);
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
        // Walks entities from the most recently accessed backwards and undoes one group on the
        // first entity that can go back. An entity at position 0 gives i=-1, which is rejected, so
        // the walk moves on.
        ListIterator<Map.Entry<DragImageEntity, BodyDragImageView.HistoryItem>> listIterator = new ArrayList<>(mHistoryItemMaps.entrySet()).listIterator(mHistoryItemMaps.size());//从链表尾部开始遍历
        while (listIterator.hasPrevious()) {//倒序遍历
            Map.Entry<DragImageEntity, BodyDragImageView.HistoryItem> entry = listIterator.previous();
            System.out.println(entry.getKey() + ":" + entry.getValue());//从后向前输出
            DragImageEntity etity = entry.getKey();
            HistoryItem item = entry.getValue();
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


 //设定的全局缩放比例参数[0,1]

    public void updateDragImageInitMatrix(DragImageEntity entity, boolean update, boolean createNew) {
        // Sets the scale bounds and the initial or refitted scale, chooses a center, resets all
        // point arrays to the new bitmap, and rebuilds the matrix. Scale is measured along the
        // control's width for landscape or square bitmaps and along its height for portrait ones.
        if (mDragImagePaint == null) {
            mDragImagePaint = new Paint();
            mDragImagePaint.setAntiAlias(true);
            mDragImagePaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            mDragImagePaint.setFilterBitmap(true);
        }

        if (entity.mDragImageMatrix == null) {
            entity.mDragImageMatrix = new Matrix();
        }
        if (entity.mDragImageCenterPoint == null) {
            entity.mDragImageCenterPoint = new PointF();
        }

        if(update) {
            entity.rollbackCache();
        }
        if (entity.mDragImage.getWidth() >= entity.mDragImage.getHeight()){

            float controlWidth = getWidth() - getPaddingLeft()-getPaddingRight();

            // The bounds run from 1% to 200% of the control size. For a 400 px wide bitmap in a
            // 1000 px control, the maximum is 5 and the minimum is 0.025.
            entity.mScaleMax = controlWidth * 2.0F / entity.mDragImage.getWidth();
            entity.mScaleMin = 0.01F * controlWidth / entity.mDragImage.getWidth();
            if (update || entity.mDragImageSrcPoint == null) {
                // On a fresh fit the longer side fills the width fraction. With control 1000,
                // fraction 0.5 and a 400 x 300 bitmap, the scale is 1.25; the height of 375 stays
                // under 500, so the scale is kept.
                entity.mDragImageScale = controlWidth * mWidthScale / entity.mDragImage.getWidth();
                if (entity.mDragImage.getHeight() * entity.mDragImageScale > controlWidth * mWidthScale) {
                    entity.mDragImageScale = controlWidth * mWidthScale / entity.mDragImage.getHeight();
                }
            } else {
                // When only the bitmap changes, the previous scale is adjusted so the displayed
                // width stays the same. At scale 1.25, an old width of 400 and a new width of 800
                // give 0.625, which is then clamped to the bounds.
                entity.mDragImageScale = entity.mDragImageScale * entity.mDragImageSrcPoint[4] / entity.mDragImage.getWidth();
                if (entity.mDragImageScale > entity.mScaleMax) {
                    entity.mDragImageScale = entity.mScaleMax;
                } else if (entity.mDragImageScale < entity.mScaleMin) {
                    entity.mDragImageScale = entity.mScaleMin;
                }
            }
        }else{
            float controlHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            entity.mScaleMax = controlHeight * 2.0F / entity.mDragImage.getHeight();
            entity.mScaleMin = 0.01F * controlHeight / entity.mDragImage.getHeight();
            if (update || entity.mDragImageSrcPoint == null) {
                entity.mDragImageScale = controlHeight * mHeightScale / entity.mDragImage.getHeight();
                if (entity.mDragImage.getWidth() * entity.mDragImageScale > controlHeight * mHeightScale) {
                    entity.mDragImageScale = controlHeight * mHeightScale / entity.mDragImage.getWidth();
                }
            } else {
                entity.mDragImageScale = entity.mDragImageScale * entity.mDragImageSrcPoint[5] / entity.mDragImage.getHeight();
                if (entity.mDragImageScale > entity.mScaleMax) {
                    entity.mDragImageScale = entity.mScaleMax;
                } else if (entity.mDragImageScale < entity.mScaleMin) {
                    entity.mDragImageScale = entity.mScaleMin;
                }
            }
        }
        if (update) {
            entity.rollbackCache();
        }
        // An entity already placed keeps its displayed center, clamped. A new one goes to the
        // initial offset if it is alone, is offset from the source if it is a copy, and is
        // otherwise placed at random.
        if (entity.mDragImageDstPoint != null) {
            entity.mDragImageCenterPoint.x = entity.mDragImageDstPoint[8];
            entity.mDragImageCenterPoint.y = entity.mDragImageDstPoint[9];
            dealOutOfBounds(entity);
        } else {
            float displayWidth = entity.mDragImage.getWidth() * entity.mDragImageScale;
            float displayHeight = entity.mDragImage.getHeight() * entity.mDragImageScale;
            if (!createNew) {
                entity.rollbackCache();
            }
            if (dragImageEntities.size() == 1) {
                entity.mDragImageCenterPoint.x = srcImageRect.left + srcImageRect.width() * mInitialCenterOffsetX;
                entity.mDragImageCenterPoint.y = srcImageRect.top + srcImageRect.height() * mInitialCenterOffsetY;
                dealOutOfBounds(entity);
            } else if (createNew && dragImageEntities.size() > 1) {
                // a copy is shifted away from the original's center
                dragImageEntities.get(dragImageEntities.size() - 1).rollbackCache();
                // A relative offset steps by the shorter displayed side. A 200 x 100 copy moves 50
                // right and 100 down. Otherwise both axes move by the fixed pixel offset.
                float absoluteOffset = Math.min(displayWidth, displayHeight);
                if (useRelativeCopyOffset && absoluteOffset > 0) {
                    if (displayHeight <= displayWidth) {
                        entity.mDragImageCenterPoint.x += absoluteOffset / 2;
                        entity.mDragImageCenterPoint.y += absoluteOffset;
                    } else {
                        entity.mDragImageCenterPoint.x += absoluteOffset;
                        entity.mDragImageCenterPoint.y += absoluteOffset / 2;
                    }
                } else {
                    entity.mDragImageCenterPoint.x += absoluteCopyOffsetInPixels;
                    entity.mDragImageCenterPoint.y += absoluteCopyOffsetInPixels;
                }
                dealOutOfBounds(entity);
            } else {
                setRandomCenterPoint(entity);
            }
        }
        if (update) {
            entity.rollbackCache();
        }
        // Points restart as the bare bitmap rectangle, and the border gets the same swap as
        // updateBorder until updateMatrix recomputes it.
        entity.mDragImageSrcPoint = new float[]{0, 0, entity.mDragImage.getWidth(), 0, entity.mDragImage.getWidth(), entity.mDragImage.getHeight(), 0, entity.mDragImage.getHeight(),
                entity.mDragImage.getWidth() / 2f, entity.mDragImage.getHeight() / 2f};
        entity.mDragImageDstPoint = entity.mDragImageSrcPoint.clone();
        entity.mBorderDstPoint = entity.mDragImageSrcPoint.clone();
        for (int i = 0; i < 4; i += 2) {
            float tempX = entity.mBorderDstPoint[i];
            float tempY = entity.mBorderDstPoint[i + 1];
            entity.mBorderDstPoint[i] = entity.mBorderDstPoint[i + 4];
            entity.mBorderDstPoint[i + 1] = entity.mBorderDstPoint[i + 5];
            entity.mBorderDstPoint[i + 4] = tempX;
            entity.mBorderDstPoint[i + 5] = tempY;
        }
        //刷新编辑framerect所在的src，dst点
        if (entity.editBorders != null) {
            entity.mEditBorderSrcPoint.clear();
            entity.mEditBorderDstPoint.clear();
            for (RectF rectF : entity.editBorders) {
                //边框四个点
                float[] points = new float[10];
                points[0] = rectF.left;
                points[1] = rectF.top;
                points[2] = rectF.right;
                points[3] = rectF.top;
                points[4] = rectF.right;
                points[5] = rectF.bottom;
                points[6] = rectF.left;
                points[7] = rectF.bottom;
                points[8] = rectF.width() / 2;
                points[9] = rectF.height() / 2;
                entity.mEditBorderSrcPoint.add(points);
                entity.mEditBorderDstPoint.add(points.clone());
            }
        }

        updateMatrix(entity);
    }


    public void updateDragInfo(@NonNull DragImageEntity entity, float relativeX, float relativeY, float scale, float degree) {
        // The relative position is scaled by the view size and offset by the rect's top-left. With
        // relativeX 0.5, width 1080 and left 0, the target x is 540. The degree is set by its
        // difference from the current one, and the scale is divided by the width ratio from
        // updateBorder.
        if (entity == null || entity.mDragImageCenterPoint == null || srcImageRect == null) {
            return;
        }

        float absoluteX = relativeX * getWidth() + srcImageRect.left;
        float absoluteY = relativeY * getHeight() + srcImageRect.top;
        translateByDelta(entity, absoluteX - entity.mDragImageCenterPoint.x, absoluteY - entity.mDragImageCenterPoint.y);
        rotateByDelta(entity, (degree % 360) - entity.mDragImageDegree);
        scale(entity, scale / entity.mEntityToContainerWidthRatio);
        updateMatrix(entity);
        postInvalidate();
    }


    public void updateDrawImageRect() {
        // Fits the background centred inside the padded area, using mPicPaddingBottom for the
        // bottom. It does nothing until the bitmap and a positive size both exist.
        if (displayBitmap == null) {
            return;
        }
        if (bitmapMatrix == null) {
            bitmapMatrix = new Matrix();
        }
        bitmapMatrix.reset();
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - mPicPaddingBottom;
        int sourceImageWidth = displayBitmap != null ? displayBitmap.getWidth() : availableWidth;
        int sourceImageHeight = displayBitmap != null ? displayBitmap.getHeight() : availableHeight;

        if(availableHeight <= 0 || availableWidth <=0 || sourceImageWidth <= 0 || sourceImageHeight <=0) {
            return;
        }

        if (srcImageRect == null) {
            srcImageRect = new RectF();
        }


        float scale;

        // Cross-multiplication compares aspect ratios without division. With 1000 x 1500 available
        // and a 2000 x 1000 image, the image is wider, so the scale is 0.5, the displayed height
        // 500 and the top 500 plus the padding.
        if (sourceImageWidth * availableHeight > sourceImageHeight * availableWidth) {
            scale = availableWidth * 1.f / sourceImageWidth;
            float displayImageHeight = sourceImageHeight * scale;
            srcImageRect.set(getPaddingLeft(), (availableHeight - displayImageHeight) / 2 + getPaddingTop(),
                    availableWidth + getPaddingLeft(), (availableHeight + displayImageHeight) / 2 + getPaddingTop());
        } else {
            scale = availableHeight * 1.f / sourceImageHeight;
            float displayImageWidth = sourceImageWidth * scale;
            srcImageRect.set((availableWidth - displayImageWidth) / 2 + getPaddingLeft(), getPaddingTop(),
                    (availableWidth + displayImageWidth) / 2 + getPaddingLeft(), availableHeight + getPaddingTop());
        }
        bitmapMatrix.postScale(scale, scale);
        bitmapMatrix.postTranslate(srcImageRect.centerX() - sourceImageWidth * scale / 2, srcImageRect.centerY() - sourceImageHeight * scale / 2);

        // Every entity is placed again against the new rect without resetting its size.
        for (DragImageEntity entity : dragImageEntities) {
            updateDragImageInitMatrix(entity, false, false);
        }
        invalidate();
    }



    /**
     * 更新选择框
     */
    public void updateImage(MotionEvent event) {
        // Brings the entity under the tap to the top, moving its compose buffer too. The tap must
        // hit an entity, because an index of -1 would fail the removal.
        float x = event.getX();
        float y = event.getY();

        int i = isInDragViewRect(lastSelectedMode, x, y);
        DragImageEntity tempDragImageEntity = dragImageEntities.remove(i);
        isFirstRun = false;
        if (mDragImageMaskMaps.size() > 0) {
            Bitmap mbitmap = mDragImageMaskMaps.remove(tempDragImageEntity);
            StickerCompose stickerCompose = mStickerCompose.remove(i);
            mDragImageMaskMaps.put(tempDragImageEntity, mbitmap);
            mStickerCompose.add(stickerCompose);
        }
        updateBorder(tempDragImageEntity);
        dragImageEntities.add(tempDragImageEntity);
        if (mDragEntitiesChangedListener != null) {
            mDragEntitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), isSelectedMode);
        }
    }


    public void updateMatrix(DragImageEntity entity) {
        // The first call seeds LastPoint with the bitmap rectangle and the last matrix values with
        // the matrix as it was. Later calls compare against those values.
        if (entity.LastPoint == null) {
            entity.LastPoint = new float[10];
            System.arraycopy(entity.mDragImageSrcPoint, 0, entity.LastPoint, 0, 10);
        }
        if (entity.LastTranslateMatrixValue == null) {
            entity.LastTranslateMatrixValue = new float[9];
            entity.LastScaleMatrixValue = new float[9];
            entity.mDragImageMatrix.getValues(entity.LastTranslateMatrixValue);
            entity.mDragImageMatrix.getValues(entity.LastScaleMatrixValue);
        }
        // The new matrix centres the bitmap on the center point and scales it about that point;
        // rotation is applied only at draw time.
        entity.mDragImageMatrix.reset();
        entity.mDragImageMatrix.postTranslate(entity.mDragImageCenterPoint.x - entity.mDragImage.getWidth() / 2, entity.mDragImageCenterPoint.y - entity.mDragImage.getHeight() / 2);
        float[] newTranslateMatrixValue = new float[9];
        entity.mDragImageMatrix.getValues(newTranslateMatrixValue);
        entity.mDragImageMatrix.mapPoints(entity.mDragImageDstPoint, entity.mDragImageSrcPoint);
        entity.mDragImageMatrix.postScale(entity.mDragImageScale, entity.mDragImageScale, entity.mDragImageDstPoint[8], entity.mDragImageDstPoint[9]);
        float[] newScaleMatrixValue = new float[9];
        entity.mDragImageMatrix.getValues(newScaleMatrixValue);
        Matrix tempMatrix = new Matrix();
        // The change since the last call, a translation delta and a scale ratio, is applied to
        // LastPoint, so reshaped corners follow moves and zooms. On a first call with identity
        // stored, center (500,400), a 200 x 100 bitmap and scale 1.5, corner (0,0) goes to
        // (400,350) and then (350,325).
        tempMatrix.postTranslate(newTranslateMatrixValue[2] - entity.LastTranslateMatrixValue[2], newTranslateMatrixValue[5] - entity.LastTranslateMatrixValue[5]);
        tempMatrix.postScale(newScaleMatrixValue[0] / entity.LastScaleMatrixValue[0],
                newScaleMatrixValue[4] / entity.LastScaleMatrixValue[4],
                entity.mDragImageDstPoint[8], entity.mDragImageDstPoint[9]);
        tempMatrix.mapPoints(entity.LastPoint);
        System.arraycopy(newTranslateMatrixValue, 0, entity.LastTranslateMatrixValue, 0, 9);
        System.arraycopy(newScaleMatrixValue, 0, entity.LastScaleMatrixValue, 0, 9);
        // The final matrix maps the bitmap rectangle onto LastPoint, which keeps any corner
        // reshaping.
        entity.mDragImageMatrix.setPolyToPoly(entity.mDragImageSrcPoint, 0, entity.LastPoint, 0, 4);
        updateDragImageShowDegree(entity);
        updateBorder(entity);
    }



    public void addDragImage(TextEntity textEntity, boolean replace, Bitmap bmp, Bitmap applyImage, ContentDimension contentDimension, boolean resetInitialScreenPosition, boolean isAddSticker) {
        // Full add: creates a first entity with a new mask and compose buffer, appends a new or
        // copied entity with its own pair, or replaces the current entity's bitmap. Placement and
        // redraw follow only once srcImageRect exists.
        if (bmp == null || bmp.isRecycled()) {
            return;
        }

        DragImageEntity tempDragImageEntity;
        boolean addEntity = false;
        boolean isCopy = mIsCopy;
        StickerCompose stickerCompose = null;
        if (replace || mIsCopy || dragImageEntities.size() < 1) {
            if (dragImageEntities.size() < 1) {
                tempDragImageEntity = new DragImageEntity();
                tempDragImageEntity.mTextEntity = textEntity;
                dragImageEntities.add(tempDragImageEntity);
                Bitmap mbitmap;
                try {
                    mbitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
                    mResultBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
                } catch (OutOfMemoryError e) {
                    // When memory runs out, the mask and compose buffer are created in ARGB_4444.
                    Logger.warn(TAG, "failed to create bitmap with config ARGB_8888, trying to recreate mask bitmap with config RGB_565...");
                    mbitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_4444);
                    mResultBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_4444);
                }
                mDragImageMaskMaps.put(tempDragImageEntity, mbitmap);
                mResultCanvas = new Canvas(mResultBitmap);
                mStickerCompose.add(new StickerCompose(mResultBitmap, mResultCanvas, isAddSticker));
            } else {
                tempDragImageEntity = new DragImageEntity();
                tempDragImageEntity.mTextEntity = textEntity;
                Bitmap mbitmap;
                boolean isCopyEnabled = false;
                // A copy takes the source's rotation, scale, shape state, center and alpha, a
                // duplicate of its mask and its enabled flag. The source is rolled back to its
                // cached shape.
                if (this.mIsCopy) {
                    if (isFirstRun) {
                        initCurrentTypeLastPosition();
                    } else
                        mCurrentTypeLastPosition = dragImageEntities.size() - 1;
                    DragImageEntity tempCurrentEntity = dragImageEntities.get(mCurrentTypeLastPosition);
                    if (mCopyListener != null) {
                        mCopyListener.onCopied(tempCurrentEntity, tempDragImageEntity);
                    }
                    tempDragImageEntity.mDragImageDegree = tempCurrentEntity.mDragImageDegree;
                    tempDragImageEntity.mDragImageScale = tempCurrentEntity.mDragImageScale;
                    tempDragImageEntity.LastPoint = tempCurrentEntity.LastPoint;
                    tempDragImageEntity.LastScaleMatrixValue = tempCurrentEntity.LastScaleMatrixValue;
                    tempDragImageEntity.LastTranslateMatrixValue = tempCurrentEntity.LastTranslateMatrixValue;
                    tempDragImageEntity.mDragShapeCache = tempCurrentEntity.mDragShapeCache;
                    tempDragImageEntity.mHaveShapeChanged = tempCurrentEntity.mHaveShapeChanged;
                    if (tempCurrentEntity.mDragImageSrcPoint != null) {
                        tempDragImageEntity.mDragImageSrcPoint = tempCurrentEntity.mDragImageSrcPoint.clone();
                    }


                    tempCurrentEntity.rollbackCache();
                    if (tempCurrentEntity.mDragImageCenterPoint != null) {
                        tempDragImageEntity.mDragImageCenterPoint = new PointF(tempCurrentEntity.mDragImageCenterPoint.x, tempCurrentEntity.mDragImageCenterPoint.y);
                    }
                    tempDragImageEntity.mAlpha = tempCurrentEntity.mAlpha;
                    mbitmap = getBitmapByDraw(mDragImageMaskMaps.get(tempCurrentEntity), false);
                    isCopyEnabled = mStickerCompose.get(mCurrentTypeLastPosition).enabled;
                    mDragImageMaskMaps.put(tempDragImageEntity, mbitmap);
                } else {
                    mbitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
                }
                this.mIsCopy = false;
                dragImageEntities.add(tempDragImageEntity);

                mDragImageMaskMaps.put(tempDragImageEntity, mbitmap);
                // Each appended entity gets its own compose buffer, keeping mStickerCompose
                // aligned with the entity list.
                mResultBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
                if (mResultBitmap != null) {
                    mResultCanvas = new Canvas(mResultBitmap);
                    mStickerCompose.add(new StickerCompose(mResultBitmap, mResultCanvas, isAddSticker,isCopyEnabled));
                }

            }
            addEntity = true;
        } else {
            // Replace path: the current entity gets a fresh blank mask sized to the new bitmap,
            // and every entity's history is cleared, since old strokes would not fit the new
            // pixels.
            initCurrentTypeLastPosition();
            tempDragImageEntity = dragImageEntities.get(mCurrentTypeLastPosition);
            tempDragImageEntity.mTextEntity = textEntity;
            Bitmap mbitmap = mDragImageMaskMaps.get(tempDragImageEntity);
            mbitmap.recycle();
            mbitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
            mDragImageMaskMaps.put(tempDragImageEntity, mbitmap);
            clearHistory();
            // Slots 8-9 are synced to the stored center, so updateDragImageInitMatrix keeps the
            // sticker where it is.
            tempDragImageEntity.mDragImageDstPoint[8] = tempDragImageEntity.mDragImageCenterPoint.x;
            tempDragImageEntity.mDragImageDstPoint[9] = tempDragImageEntity.mDragImageCenterPoint.y;
            stickerCompose = mStickerCompose.get(mCurrentTypeLastPosition);
        }
        isSelectedMode = true;

        // on replace, keep the mask in step with the sticker type
        if (stickerCompose != null)
        {
            // check if it's same type, if not, regenerate mask bitmap
            if(isAddSticker && !stickerCompose.isCopy || !isAddSticker && stickerCompose.isCopy) {
                Bitmap mBitmap = getBitmapByDraw(mDragImageMaskMaps.get(tempDragImageEntity), true);
                mDragImageMaskMaps.put(tempDragImageEntity, mBitmap);
            }
            stickerCompose.isCopy = isAddSticker;
        }

        Bitmap originBitmap = tempDragImageEntity.mDragImage;
        if (originBitmap != null && tempDragImageEntity.mDragImageSrcPoint != null && originBitmap.getHeight() != bmp.getHeight()) {
            resetBitmapPoints(tempDragImageEntity, bmp);
        }
        tempDragImageEntity.mDragImage = bmp;
        if (applyImage != null) {
            tempDragImageEntity.mApplyImage = applyImage;
        }
        // Any cached shape is reapplied, so a reshaped sticker keeps its corners across the bitmap
        // change.
        tempDragImageEntity.rollbackCache();
        if (addEntity) {
            if (mDragEntitiesChangedListener != null) {
                mDragEntitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), isSelectedMode);
            }
        }
        if (srcImageRect != null) {
            updateDragImageInitMatrix(tempDragImageEntity, resetInitialScreenPosition, isCopy);
            postInvalidate();
        }
    }


    @EssenceEvaluable(customizedDigestDimensions = "content", dimensions = "content")
    public static class DragImageEntity implements Cloneable {
        /**
         * Edit areas in bitmap pixels, turned into point arrays by updateDragImageInitMatrix.
         */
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
        /**
         * Matrix values and corner points from the previous updateMatrix call. Corner reshaping is
         * carried by LastPoint.
         */
        float[] LastTranslateMatrixValue = null;
        float[] LastScaleMatrixValue = null;
        float[] LastPoint = null;
        public DragShapeCache mDragShapeCache;
        /**
         * Width of the first edit border relative to the view width, and its width-to-height
         * ratio. Both default to 1 until updateBorder measures them.
         */
        public float mEntityToContainerWidthRatio = 1;
        public float mEntityW2HRatio = 1;
        /**
         * Accumulated rotation kept within ±360 by rotateByDelta. The show degree is the same
         * value mapped to 0 to 360 and used for drawing.
         */
        public float mDragImageDegree = 0; //角度
        public float mDragImageShowDegree = 0;
        public float mDragImageScale = 1;
        /**
         * Each point array holds 10 floats: four corners and then the center.
         */
        public float[] mDragImageSrcPoint = null; //记录图片按矩阵变换之前的各点
        public float[] mDragImageDstPoint = null; //记录图片按矩阵变换之后的各点
        /**
         * Rotated frame corners in handle order (bottom-right, bottom-left, top-left, top-right)
         * and the center.
         */
        public float[] mBorderDstPoint = null;
        public Matrix mDragImageMatrix = null;
        public PointF mDragImageCenterPoint;
        private ContentDimension dragImageLocationInfo;
        private List<float[]> mEditBorderSrcPoint = new ArrayList<>();
        private List<float[]> mEditBorderDstPoint = new ArrayList<>();
        /**
         * Scale bounds set by updateDragImageInitMatrix from the control size; the gesture scale()
         * also caps the scale at 0.3 and 1.7.
         */
        private float mScaleMin;
        private float mScaleMax;
        /**
         * 0 to 255, applied to the paint when the compose buffer is built.
         */
        public int mAlpha = 255;
        public int materialType = -1;
        public boolean mHaveShapeChanged = false;
        public TextEntity mTextEntity;

        /**
         * Only the first call stores a snapshot, and later calls keep it. LastPoint and the center
         * must be set.
         */
        public void cacheShape() {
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

        /**
         * super.clone copies references, so the arrays and lists copied below are independent.
         * Bitmaps, LastPoint, the matrix value arrays, the shape cache and the text entity stay
         * shared with the source.
         */
        public DragImageEntity copy() {
            DragImageEntity dragImageEntity = null;
            try {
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
            return dragImageEntity;
        }

        @MethodDimension(dimension = "content")
        public int getContentEssenceDigest() {
            // Combines the identity hash with the matrix's text form, so the digest changes when
            // the transform changes.
            return new StringBuilder().append(hashCode())
                    .append((mDragImageMatrix == null) ? EssenceDigest.NULL_DIGEST : mDragImageMatrix.toShortString().hashCode())
                    .toString().hashCode();
        }

        void rollbackCache() {
            // Without a cache nothing happens. The cached degree, scale and center are not
            // restored, only the matrix and the shape arrays.
            if (mDragShapeCache != null) {
                mDragImageMatrix = new Matrix(mDragShapeCache.matrix);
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


    /**
     * Snapshot of one entity's shape: matrix, corner points, matrix values, degree, scale and
     * center.
     */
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
        // Swaps the bitmap and edit areas only. The caller must place it and redraw.
        if (entity.mDragImage != null && entity.mDragImageSrcPoint != null && entity.mDragImage.getHeight() != dragImage.getHeight()) {
            resetBitmapPoints(entity, dragImage);
        }
        entity.mDragImage = dragImage;
        entity.editBorders = dragArea;
    }


    public void setDragImage(boolean reset, Bitmap dragImageBmp, ContentDimension info, RectF[] dragArea, boolean isLayerBroad) {
        // The arguments go to isCreate, dragImage, ignoredWidthHeightRatio, editBorders and reset
        // of the six-argument form, and that form always redraws.
        setDragImage(reset, dragImageBmp, info, dragArea, isLayerBroad, true);
    }


    public BodyDragImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * XML constructor with style; the two-argument form passes 0 here.
     */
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
        // Scale step: 1 plus the change in distance divided by 300. From a distance of 200 to 260
        // the factor is 1.2. The result is clamped to the entity's bounds and then hard-capped at
        // 0.3 to 1.7.
        float movedDist;
        if (event.getPointerCount() >= 2) {
            PointF pointA = new PointF(event.getX(0), event.getY(0));
            PointF pointB = new PointF(event.getX(1), event.getY(1));
            movedDist = spacing(pointA, pointB);
        } else if (isRotateZoomMode) {
            PointF pointA = new PointF(event.getX(), event.getY());
            PointF pointB = new PointF(dragImageEntity.mDragImageDstPoint[8], dragImageEntity.mDragImageDstPoint[9]);
            movedDist = spacing(pointA, pointB);
        } else {
            return;
        }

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
        if (dragImageEntity.mDragImageScale > 1.7) {
            dragImageEntity.mDragImageScale = 1.7f;
        }
        if (dragImageEntity.mDragImageScale < .3f) {
            dragImageEntity.mDragImageScale = .3f;
        }
        // The new distance becomes the baseline, so each move scales only by its own change.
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
        // Border lines use unrotated dst points, so they are drawn on a canvas rotated about the
        // center.
        if (dragEntityClicked(dragEntityEntity, lastDraggedIndex, pos)) {
            canvas.save();
            canvas.rotate(dragEntityEntity.mDragImageShowDegree, dragEntityEntity.mDragImageDstPoint[8], dragEntityEntity.mDragImageDstPoint[9]);
            /**
             * 绘制边框
             */
            drawBorder(dragEntityEntity, canvas);
            canvas.restore();
        }
        // Draws the fading red frame on the current entity while entering or leaving the eraser
        // page.
        if (isEraserStartMode && lastDraggedIndex - 1 == mCurrentTypeLastPosition) {
            drawBorderForEraser(dragEntityEntity, canvas);
        }

        // Subclass hook, drawn while the canvas save from drawEntityBorder(Canvas) is still open.
        drawDragEntity(dragEntityEntity, canvas);
        mDragImagePaint.setXfermode(null);
        // Unwinds everything saved for this entity, including the save taken by the caller.
        canvas.restoreToCount(saveCount2);

        // Edit borders and handles use points that are already rotated, so they are drawn on the
        // restored, unrotated canvas.
        if (dragEntityClicked(dragEntityEntity, lastDraggedIndex, pos)) {
            if(mShowEditableFrameHint) {
                for (float[] pts : dragEntityEntity.mEditBorderDstPoint) {
                    mBorderBaselinePath.reset();
                    mBorderBaselinePath.moveTo(pts[0], pts[1]);
                    mBorderBaselinePath.lineTo(pts[2], pts[3]);
                    mBorderBaselinePath.lineTo(pts[4], pts[5]);
                    mBorderBaselinePath.lineTo(pts[6], pts[7]);
                    mBorderBaselinePath.lineTo(pts[0], pts[1]);
                    canvas.drawPath(mBorderBaselinePath, mEditBorderPaint);
                }
            }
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
        // Corner dots appear only on the topmost entity and only while it is selected.
        if (mRectFMoveType == RectFMoveType.SHAPE_CHANGE && lastDraggedIndex == pos) {
            if (isSelectedMode) {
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

        // Eraser mode adds to the mask with mEraserPaint; any other mode clears it with
        // mRecoverPaint.
        paint = mStickerEraserMode == 0 ? mEraserPaint : mRecoverPaint;
        Bitmap tempBitmap = mDragImageMaskMaps.get(dragImageEntity);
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
        // Searches from the top down, so overlapping stickers resolve to the upper one.
        int lastIndex = dragImageEntities.size() - 1;
        for (int i = lastIndex; i >= 0; i--) {
            DragImageEntity dragImageEntity = dragImageEntities.get(i);
            float[] pts = dragImageEntity.mBorderDstPoint;
            if (pts != null) {
                // the point lies between two opposite edges in both directions
                if (isPointUpLine(pts[4], pts[5], pts[6], pts[7], x, y)
                        ^ isPointUpLine(pts[0], pts[1], pts[2], pts[3], x, y)) {
                    // Here x and y are swapped in the call, so the side edges are tested as lines
                    // x = f(y). Near-vertical edges then need no special case.
                    if (isPointUpLine(pts[7], pts[6], pts[1], pts[0], y, x)
                            ^ isPointUpLine(pts[5], pts[4], pts[3], pts[2], y, x)) {
                        return i;
                    }
                }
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
        // During the first run the recorded entity is removed, after that the topmost one. The
        // index is returned, or 0 when nothing was removed.
        if (isFirstRun) {
            position = mCurrentTypeLastPosition;
        } else {
            position = dragImageEntities.size() - 1;
        }
        if (position >= 0 && dragImageEntities.size() - 1 >= position) {
            DragImageEntity dragImageEntity = dragImageEntities.remove(position);
            isFirstRun = false;
            if (dragImageEntity != null && mDragImageMaskMaps.containsKey(dragImageEntity)) {
                mDragImageMaskMaps.remove(dragImageEntity).recycle();
                mStickerCompose.remove(position).bitmap.recycle();
            }
            if (mDragEntitiesChangedListener != null) {
                mDragEntitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), isSelectedMode);
            }
            return position;
        }
        return 0;
    }


    /**
     * 判断点 (x, y) 是否在经过 (x1, y1)、(x2, y2) 的直线上方（y 值更小）；竖直线时判断是否在其左侧
     */
    private boolean isPointUpLine(float x1, float y1, float x2, float y2, float x, float y) {
        // For a vertical line, "above" means on or left of it. Otherwise the line's y at x is
        // compared with the point's. For the line through (0,0) and (10,10), the point (5,2) is
        // compared with 5 and counts as above.
        if (x1 == x2) {
            return x <= x1;
        }
        return y1 - (x1 - x) * (y1 - y2) / (x1 - x2) > y;
    }


    /**
     * Empty hook that subclasses can override to draw extra content per entity.
     */
    protected void drawDragEntity(DragImageEntity dragImageEntity, Canvas canvas) {
    }
}
