/*
 * Shows a background bitmap fitted into a centred rectangle and draws a stack of sticker entities
 * over it, each with its own matrix, rotation, alpha, corner control icons and an eraser mask that
 * can cut pixels out of it. Touches are first mapped through the parent CutoutScaleView; a
 * one-finger drag, a drag that starts on the bottom-right icon, or a two-finger pinch then changes
 * the center, degree and scale of the last entity in the list. After each such change
 * updateEntityMatrix rebuilds the matrix and the border geometry that onDraw, the icon rectangles
 * and findEntityAt all read. dragImageEntities, maskBitmaps and stickerComposes are parallel lists
 * kept index-aligned by addDragImage and removeCurrentEntity. Entering the sticker eraser page
 * snapshots every matrix and center so that translateAll can pan the whole scene and
 * resetTransformState can put it back.
 */
package com.renvozo.meitupic.modularembellish.widget;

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
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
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
import com.renvozo.library.uxkit.widget.DragImageLocationInfo;
import com.renvozo.library.uxkit.widget.DragImageView;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ListUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import display.DensityUtils;
import ui.BitmapUtils;
import logging.Logger2;

/**
 * 可拖动图像的 ImageView
 */

public class DragImageViewForCutout extends ImageView {

    /**
     * The tag is built from DragImageView's simple name, so log lines written by this class appear
     * under that name rather than this class's own.
     */
    private static final String TAG = DragImageView.class.getSimpleName();

    /**
     * Resolved once, when the class is initialised, through the application object's resources; it
     * is only the starting value of selectedBorderColor and can be replaced through
     * setBorderColors.
     */
    private static final int DEFAULT_BORDER_COLOR = BaseApplication.getApplication().getResources().getColor(R.color.colorPrimary);
    /**
     * Hit rectangle of the top-left (horizontal flip) icon, rebuilt on every draw by
     * drawTopLeftImage; while it is still null, isInTopLeftImage returns false.
     */
    public RectF topLeftBounds;
    /**
     * Gates drawing of the top-left icon; its rectangle is only refreshed while this flag is on
     * and an icon bitmap is set.
     */
    public boolean needHorizontalFlipControl;
    public OnBottomRightImageTouchListener bottomRightTouchListener;
    public OnBottomLeftImageTouchListener bottomLeftTouchListener;
    public OnTopRightImageTouchListener topRightTouchListener;
    /**
     * Unlike the other corner flags this one starts true, so the top-right icon is drawn as soon
     * as setTopRightImage supplies a bitmap.
     */
    public boolean needTopRightControl = true;

    /**
     * Draw order follows list order, so later entries paint on top, and every touch gesture in
     * onTouchEvent acts on the last entry; index i here matches index i in maskBitmaps and
     * stickerComposes.
     */
    @FieldDimensions(dimensions = "content")
    public ArrayList<DragImageEntity> dragImageEntities = new ArrayList<>();
    public OnTopLeftImageTouchListener topLeftTouchListener;
    public OnDragViewTouchListener dragViewTouchListener = null;
    /**
     * When false, onDraw draws no borders or corner icons, and an ACTION_MOVE calls
     * onUnselectedTouch instead of moving the last entity.
     */
    public boolean selectedMode = true;
    /**
     * When true, ACTION_DOWN counts as handled even when the finger misses every entity.
     */
    public boolean alwaysSelected = false;
    /**
     * Stays -1 until findLastVisibleEntity or the copy path of addDragImage sets it; eraser,
     * transparency and removal code index the parallel lists with it, so it must point at a valid
     * entry before those are used.
     */
    public int currentIndex = -1;
    /**
     * Chooses between currentIndex and the last list entry as the target of removal and
     * transparency changes, and lets onDraw frame the current entity as well as the last one.
     */
    public boolean isCurrentActive = true;

    /**
     * Mapped touch position recorded at ACTION_DOWN; single-finger moves that stay within the
     * touch slop of this point are ignored.
     */
    float touchDownX;
    float touchDownY;
    /**
     * Scratch arrays reused by translateAll so that mapping each entity center does not allocate
     * on every animation frame.
     */
    float[] tmpPoint = new float[2];
    float[] tmpSrcPoint = new float[2];
    private PaintFlagsDrawFilter drawFilter;
    private Context context;
    /**
     * Baselines for incremental gestures: they are set at ACTION_DOWN on the bottom-right icon or
     * at ACTION_POINTER_DOWN, and each rotate or scale step applies only the change from them
     * before overwriting them.
     */
    private float lastAngle;
    private float lastDistance;
    private RectF topRightBounds;
    private RectF leftBottomBounds;
    private RectF bottomRightBounds;
    private Bitmap topRightImage;
    private Bitmap bottomRightImageForScale;
    private Bitmap leftBottomImage;
    /**
     * Turns drawing and hit-testing of the bottom-left icon on or off; it defaults to false.
     */
    private boolean needLeftBottomControl;
    /**
     * When true, onDraw draws the entity at currentIndex at 70 percent of its own alpha.
     */
    private boolean shouldDimSelected;
    private Paint borderPaint;
    private Paint editBorderPaint;
    /**
     * Applied to borderPaint in updateBorderGeometry only when non-null.
     */
    private PathEffect borderPathEffect;
    private boolean canRotate = true;
    private boolean needBorder = true;
    private boolean borderVisible = true;
    private Paint bitmapPaint;
    /**
     * Parent view cached by getCutoutScaleView; every touch coordinate is mapped through it.
     */
    private CutoutScaleView cutoutScaleView;

    /**
     * Insets shrink the rectangle the entity center may occupy in clampCenterToBounds and
     * moveEntityClamped; all four are zero unless a subclass sets them.
     */
    protected int insetLeft;
    protected int insetTop;
    protected int insetRight;
    protected int insetBottom;
    /**
     * Border color used while the shown degree is not snapped to a right angle; editBorderPaint
     * also takes this color when it is first created.
     */
    private int borderColor = 0x4FFFFFFF;
    private int selectedBorderColor = DEFAULT_BORDER_COLOR;
    /**
     * Base stroke width; updateBorderGeometry uses 1.5 times this while the angle is snapped, so
     * the default 4 becomes 6.
     */
    private float borderStrokeWidth = 4.0f;
    /**
     * Fractions of displayRect where a sole entity without a placement preset is centred; 0.5 and
     * 0.5 give the middle of the rectangle.
     */
    private float centerXRatio = 0.5f;
    private float centerYRatio = 0.5f;

    private boolean needZoomRotateControl = true;
    private Bitmap topLeftImage;
    private Bitmap bottomRightImage;
    protected Bitmap displayBitmap;

    /**
     * Size of a corner icon in pixels, 50 until an icon setter replaces it with the larger side of
     * its bitmap; placement margins and the minimum border size in updateBorderGeometry depend on
     * it.
     */
    private int controlImageSize = 50;
    /**
     * Lets the entity at currentIndex get a border and icons too, not only the last one.
     */
    private boolean showFrameOnCurrent = true;
    /**
     * One path reused for every edit border in every frame; it is reset before each outline is
     * built.
     */
    private Path editPath = new Path();
    /**
     * 虚线引导线
     */
    private Paint dashedGuidePaint = null;

    /**
     * 实线引导线
     */
    private Paint solidGuidePaint = null;

    /**
     * When false, onTouchEvent skips all gesture handling and returns false.
     */
    private boolean touchEnabled = true;
    /**
     * Picks between the full gesture branch of onTouchEvent and a reduced branch that only
     * hit-tests and reports the end of a drag.
     */
    private boolean useStrictTouch = true;
    /**
     * When true, onTouchEvent returns true for entity events even when the finger missed every
     * entity.
     */
    private boolean consumeOutsideTouch = true;
    /**
     * Both the frame hint and the editable frame hint must be on for their outlines to draw; the
     * editable one only controls the dashed edit-border paths.
     */
    private boolean showFrameHint = true;
    private boolean showEditableFrameHint = true;
    /**
     * Guides draw only while both this and hasMoved are true; hasMoved is cleared at the start of
     * every touch event and set again only by a move past the slop, so the guides vanish on the
     * next event that does not move.
     */
    protected boolean guideLineEnabled = false;
    protected boolean hasMoved = false;
    /**
     * The dashed paint reads this only when it is first built, so switching it later changes
     * whether the solid third lines draw but not whether the center cross is dashed.
     */
    private boolean onlyCenterGuide = false;
    /**
     * Both guide paths are built once from the displayRect of the first guide draw and are not
     * rebuilt when that rectangle later changes.
     */
    private Path dashedGuidePath = null;
    private Path solidGuidePath = null;

    /**
     * Only stores the flag; the icon appears on the next draw once setLeftBottomImage has supplied
     * a bitmap.
     */
    public void setNeedLeftBottomControlImage(boolean needLeftBottomControl) {
        this.needLeftBottomControl = needLeftBottomControl;
    }

    /**
     * Maps the background bitmap into displayRect; created lazily by updateDisplayMatrix and moved
     * together with the entities by translateAll.
     */
    private Matrix displayMatrix;

    private boolean isDragging;

    /**
     * Default share of the content width (or height, for portrait bitmaps) that a freshly added
     * entity fills; 0.5 with a 1080 px wide content area gives a 540 px wide sticker.
     */
    protected float widthScale = 0.5f;
    protected float heightScale = 0.4f;
    /**
     * When true, a copy without a location preset is shifted by its own smaller side instead of by
     * absoluteCopyOffset.
     */
    private boolean useRelativeCopyOffset;
    /**
     * Converted from 15 dp once at construction; copies are shifted right and down by this many
     * pixels.
     */
    private int absoluteCopyOffset = DensityUtils.dpToPx(15f);
    private PointF tmpPointF = new PointF();
    private PointF tmpPointG = new PointF();
    /**
     * The eraser stroke paint has no transfer mode, so whatever it draws adds coverage to the
     * bitmap it is drawn on.
     */
    private Paint eraserPaint;
    /**
     * Eraser width in screen pixels; setStickerEraserSize converts it into sticker bitmap pixels.
     */
    private float eraserSize;
    private int stickerEraserMode = 0;
    /**
     * Same stroke setup as eraserPaint but with DST_OUT, so whatever it draws removes coverage
     * from the target.
     */
    private Paint eraserBlurPaint;
    private Path eraserPath;
    /**
     * Inverse of the current entity's matrix with its rotation included, mapping screen points
     * into sticker bitmap pixels.
     */
    private Matrix eraserMatrix;
    /**
     * Holds the compose bitmap most recently created by addDragImage; each one is also handed to a
     * StickerCompose.
     */
    private Bitmap maskBitmap;
    /**
     * Copy of the current mask taken on entering the eraser page; the previous one is recycled on
     * the next entry.
     */
    private Bitmap cachedBitmap;
    private Canvas tempCanvas;
    private boolean isStickerEraserPage = false;
    /**
     * Mask of the entity at currentIndex and a canvas drawing into it, set by updateStickerCanvas
     * and cleared on leaving the eraser page.
     */
    private Bitmap currentMaskBitmap;
    private Canvas maskCanvas;
    /**
     * Feathering amount passed to setStickerMaskSize; 0 gives full alpha and a near-zero blur, 1
     * gives alpha 45 and a blur of half the stroke width.
     */
    private float maskSize;

    /**
     * Converts the screen-space size into bitmap pixels by dividing by the pan zoom and the entity
     * scale: size 30 at zoomScale 1 and entity scale 2 gives a 15 px stroke, which shows 30 px
     * wide on screen.
     */
    public void setStickerEraserSize(float size) {
        this.eraserSize = size;
        // With no valid currentIndex the paints keep their previous width, but the mask filter and
        // alpha are still recomputed below.
        if (ListUtils.isValidIndex(dragImageEntities, currentIndex)) {
            DragImageEntity dragImageEntity = dragImageEntities.get(currentIndex);
            if (null != dragImageEntity) {
                float paintSize = eraserSize / zoomScale / dragImageEntity.mDragImageScale;
                eraserPaint.setStrokeWidth(paintSize);
                eraserBlurPaint.setStrokeWidth(paintSize);
            }
        }
        // Reapplied because the blur radius is derived from the stroke width that was just
        // changed.
        setStickerMaskSize(maskSize);
    }

    public void setStickerMaskSize(float maskSize) {
        this.maskSize = maskSize;
        // Blur radius is half the stroke width times maskSize plus 0.01, which keeps it above zero
        // when maskSize is 0: width 20 and maskSize 0.5 give 5.01; the second paint also reads
        // eraserPaint's width.
        eraserPaint.setMaskFilter(new BlurMaskFilter(eraserPaint.getStrokeWidth() * maskSize / 2 + 0.01f, BlurMaskFilter.Blur.NORMAL));
        eraserBlurPaint.setMaskFilter(new BlurMaskFilter(eraserPaint.getStrokeWidth() * maskSize / 2 + 0.01f, BlurMaskFilter.Blur.NORMAL));
        // Alpha falls linearly from 255 at maskSize 0 to 45 at maskSize 1, so maskSize 0.5 gives
        // 150; values outside 0 to 1 leave the 0 to 255 range.
        int alpha = (int) ((1 - maskSize) * 210 + 45);
        eraserPaint.setAlpha(alpha);
        eraserBlurPaint.setAlpha(alpha);
    }

    /**
     * One eraser mask per entity, the same size as that entity's bitmap; opaque mask pixels are
     * cut out of the sticker by composeEraserLayer.
     */
    private List<Bitmap> maskBitmaps = new ArrayList<>();
    /**
     * One scratch bitmap and canvas per entity into which composeEraserLayer merges the sticker
     * and its mask before drawing.
     */
    private List<StickerCompose> stickerComposes = new ArrayList<>();
    /**
     * DST_OUT keeps the destination only where the source is transparent, so the mask punches
     * holes in the already drawn sticker.
     */
    private Paint compositePaint;
    /**
     * CLEAR wipes the reused compose bitmap before each composition.
     */
    private Paint clearPaint;
    /**
     * Reused by flipBitmap to mirror a bitmap around its vertical axis.
     */
    private Matrix flipMatrix;
    private OnEraserDrawListener eraserDrawListener;
    /**
     * Pan zoom while on the eraser page; resetTransformState only restores the snapshot when this
     * differs from 1.
     */
    private float zoomScale = 1.0f;
    /**
     * Upper bound, exclusive, of the random nudge given to entities that would land on the same
     * anchor: nextInt(30) yields 0 to 29 px per axis.
     */
    private int randomOffsetRange = 30;
    /**
     * Part of targetDeltaX and targetDeltaY already applied by moveAnimator, so each frame applies
     * only the remainder.
     */
    private float animTranslateX = 0;
    private float animTranslateY = 0;
    private float targetDeltaX = 0;
    private float targetDeltaY = 0;

    /**
     * Read only when createAnimators builds moveAnimator, so changing it afterwards does not alter
     * an existing animator.
     */
    public long animDuration = 300L;
    /**
     * True while the fade runs after entering or leaving the eraser page; onDraw then outlines the
     * current entity with animatedBorderPaint, and the fade's end listener clears it.
     */
    private boolean isErasing = false;
    private OnEntitiesChangedListener entitiesChangedListener;
    /**
     * Runs from 0 to 1 to pan the scene by targetDeltaX and targetDeltaY, then refreshes the
     * eraser matrix when it ends.
     */
    private ValueAnimator moveAnimator;
    private Paint animatedBorderPaint;
    /**
     * Fades animatedBorderPaint from opaque to transparent over one second.
     */
    private ValueAnimator fadeAnimator;

    /**
     * 判断是否点到了左下角控制图片
     */
    protected boolean isInLeftBottomImage(float x, float y) {
        // Coordinates are truncated to int before the test, and the check fails until the icon has
        // been drawn once or when its rectangle is empty.
        return leftBottomBounds != null && !leftBottomBounds.isEmpty() && leftBottomBounds.contains((int) x, (int) y);
    }

    /**
     * Tells which side of the line through the two points the test point lies on: for a vertical
     * line it is true when px is on or left of it, otherwise it is true when the line's y at px is
     * greater than py, meaning the point is above the line on screen.
     */
    private boolean crossesEdge(float x1, float y1, float x2, float y2, float px, float py) {
        if (x1 == x2) {
            return px <= x1;
        } else {
            return y1 - (x1 - px) * (y1 - y2) / (x1 - x2) > py;
        }
    }

    /**
     * Hook for subclasses to hide entities from hit tests, border drawing and current-entity
     * lookup; here every entity counts.
     */
    public boolean isEntityDrawable(DragImageEntity dragImageEntity) {
        return true;
    }

    /**
     * A point is inside the border quad when it is on opposite sides of edges 0-1 and 2-3 and also
     * on opposite sides of edges 1-2 and 3-0. For corners (0,0),(100,0),(100,100),(0,100) the
     * point (50,50) passes both pairs, while (150,50) fails the vertical pair. The list is scanned
     * from the end so the topmost entity wins.
     */
    public int findEntityAt(boolean isSelectTempEntry, float x, float y) {
        final int entitiesNumber = dragImageEntities.size();

        // Only the topmost entity can be picked through its corner icons, because the icon
        // rectangles hold the positions last drawn.
        final int currEntityNumber = entitiesNumber - 1;

        for (int ix = entitiesNumber - 1; ix >= 0; ix--) {
            DragImageEntity dragImageEntity = dragImageEntities.get(ix);
            // Entities that have not been laid out yet have no border points and cannot be hit.
            if (dragImageEntity.mBorderDstPoint == null) {
                continue;
            }

            // mBorderDstPoint already includes rotation and the stroke padding, so the touchable
            // area matches the drawn frame rather than the raw bitmap.
            if ((crossesEdge(dragImageEntity.mBorderDstPoint[0], dragImageEntity.mBorderDstPoint[1], dragImageEntity.mBorderDstPoint[2], dragImageEntity.mBorderDstPoint[3], x, y) ^
                    crossesEdge(dragImageEntity.mBorderDstPoint[4], dragImageEntity.mBorderDstPoint[5], dragImageEntity.mBorderDstPoint[6], dragImageEntity.mBorderDstPoint[7], x, y)) &&
                    (crossesEdge(dragImageEntity.mBorderDstPoint[2], dragImageEntity.mBorderDstPoint[3], dragImageEntity.mBorderDstPoint[4], dragImageEntity.mBorderDstPoint[5], x, y) ^
                            crossesEdge(dragImageEntity.mBorderDstPoint[6], dragImageEntity.mBorderDstPoint[7], dragImageEntity.mBorderDstPoint[0], dragImageEntity.mBorderDstPoint[1], x, y))) {
                return ix;
            } else if (isSelectTempEntry) {
                if (ix == currEntityNumber) {
                    if (isInTopLeftImage(x, y) || isInTopRightImage(x, y) || isInBottomRightImage(x, y) || isInLeftBottomImage(x, y)) {
                        return ix;
                    }
                }
            }

        }
        // Returned when no quad and no icon contains the point; onTouchEvent then treats
        // ACTION_DOWN as unhandled unless alwaysSelected is set.
        return -1;
    }

    /**
     * 判断是否点到了右下角控制图片
     */
    protected boolean isInBottomRightImage(float x, float y) {
        // Truncates coordinates like the other icon tests; this rectangle is the one that starts
        // rotate-and-scale in onTouchEvent.
        return bottomRightBounds != null && !bottomRightBounds.isEmpty() && bottomRightBounds.contains((int) x, (int) y);
    }

    /**
     * 判断是否点到了左上角控制图片
     */
    public boolean isInTopLeftImage(float x, float y) {
        return topLeftBounds != null && !topLeftBounds.isEmpty() && topLeftBounds.contains((int) x, (int) y);
    }

    /**
     * 判断是否点到了右上角控制图片
     */
    public boolean isInTopRightImage(float x, float y) {
        return topRightBounds != null && !topRightBounds.isEmpty() && topRightBounds.contains((int) x, (int) y);
    }

    /**
     * Hook called for moves while selectedMode is off; the default only writes a log entry.
     */
    protected void onUnselectedTouch() {
        PugLog.recordLevel2("dev", "onUnselectedTouch");
    }

    /**
     * Degrees within which the shown degree snaps to 0, 90, 180 or 270; 3 turns 88 into 90 but
     * leaves 86.
     */
    private float angleSlop = 3.0f;
    /**
     * Touch point, or two-finger midpoint, of the previous event; drag deltas are measured against
     * it and it is refreshed at the end of each strict-mode event.
     */
    private PointF lastTouchCenter = new PointF();
    /**
     * Set when ACTION_DOWN lands on the bottom-right icon; single-finger moves then rotate and
     * scale around the entity center instead of dragging it.
     */
    private boolean isRotating = false;
    /**
     * Hides the corner icons from ACTION_DOWN until ACTION_UP or ACTION_CANCEL so they do not lag
     * behind the moving entity.
     */
    private boolean hideControls = false;

    /**
     * Blocks rotateByTouch and scaleByTouch for subclasses; dragging still works while it is set.
     */
    protected boolean touchLocked = false;

    /**
     * Snapshot taken on entering the eraser page: background matrix, display rectangle, each
     * entity matrix and each entity center, indexed like dragImageEntities.
     */
    private Matrix savedDisplayMatrix;
    private RectF savedDisplayRect = new RectF();
    /**
     * Accumulates every pan applied since the snapshot; translateAll maps the saved rectangle and
     * centers through it.
     */
    private Matrix entityMatrix;
    private List<Matrix> savedEntityMatrices = new ArrayList<>();
    private List<PointF> savedEntityCenters = new ArrayList<>();
    private boolean pendingRotation = false;
    private boolean pendingScale = false;

    private LinkedList<Object> undoStack = new LinkedList<>();

    private int pendingCount = 0;

    private boolean pendingChange = false;

    /**
     * Area covered by the background bitmap after fit-center scaling; it stays null until the view
     * and its content have a positive size, and most layout and drawing returns early until then.
     */
    @Nullable
    public RectF displayRect;

    /**
     * In foreground mode the bottom-right icon uses the scale image, otherwise the zoom-rotate
     * image.
     */
    private Bitmap getBottomRightImage() {
        if (isForegroundMode()) {
            return bottomRightImageForScale;
        }
        return bottomRightImage;
    }

    /**
     * Decided by the first entity alone, so the flag on later entities does not change which icon
     * is shown.
     */
    public boolean isForegroundMode() {
        return !dragImageEntities.isEmpty() && dragImageEntities.get(0).isForegroundLayer;
    }

    /**
     * Lets subclasses move or resize each corner icon's rectangle before it is drawn and used for
     * hit tests; the default leaves it as computed.
     */
    protected void adjustControlRect(RectF rf, DragImageEntity dragImageEntity) {

    }

    public DragImageViewForCutout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initView runs after the superclass constructor, so it sees whatever ImageView set from the
     * layout attributes.
     */
    public DragImageViewForCutout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Calls through this override, including any made while ImageView applies its attributes, are
     * ignored; initView reaches the parent directly to force FIT_CENTER.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        // 不允许直接设置 ScaleType
    }

    /**
     * The animated value falls from 1 to 0, so alpha goes from 255 to 0; postInvalidate allows
     * this to run off the UI thread.
     */
    private void updateBorderAlpha(ValueAnimator animation) {
        final float alpha = (Float) animation.getAnimatedValue();
        animatedBorderPaint.setAlpha((int) (alpha * 255));
        postInvalidate();
    }

    /**
     * Applies only the difference between the target scaled by the current fraction and what was
     * applied before: with a target of 100 px, fractions 0.3 and then 0.5 give steps of 30 and 20
     * px.
     */
    private void updateMoveAnimation(ValueAnimator valueAnimator) {
        final float dx = animTranslateX;
        final float dy = animTranslateY;
        translateAll(targetDeltaX * valueAnimator.getAnimatedFraction() - dx, targetDeltaY * valueAnimator.getAnimatedFraction() - dy);
        animTranslateX = targetDeltaX * valueAnimator.getAnimatedFraction();
        animTranslateY = targetDeltaY * valueAnimator.getAnimatedFraction();
        invalidate();
    }

    /**
     * Ten floats: four corners clockwise from the top-left in bitmap pixels, then the bitmap
     * center in slots 8 and 9.
     */
    private void initSrcPoints(DragImageEntity dragImageEntity, Bitmap bitmap) {
        dragImageEntity.mDragImageSrcPoint = new float[] {0f, 0f, bitmap.getWidth(), 0f, bitmap.getWidth(), bitmap.getHeight(), 0f, bitmap.getHeight(), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
    }

    /**
     * Records the mapped first pointer, not the two-finger midpoint, as the slop origin.
     */
    protected void setStartXAndY(MotionEvent event) {
        final CutoutScaleView cutoutScaleView = getCutoutScaleView();
        float[] mappedTouchPoint = cutoutScaleView.getMappedTouchPoint(event);
        touchDownX = mappedTouchPoint[0];
        touchDownY = mappedTouchPoint[1];
    }

    /**
     * With two fingers the angle is taken from the line between them; with one finger it is the
     * angle of the touch around the entity center, but only after a drag that began on the
     * bottom-right icon.
     */
    private void rotateByTouch(DragImageEntity dragImageEntity, MotionEvent event) {
        if (touchLocked) {
            return;
        }

        float angle;
        if (event.getPointerCount() >= 2) {
            final CutoutScaleView cutoutScaleView = getCutoutScaleView();
            float[] mappedTouchPoint1 = cutoutScaleView.getMappedTouchPointAt(event, 0);
            float[] mappedTouchPoint2 = cutoutScaleView.getMappedTouchPointAt(event, 1);
            angle = angleBetween(new PointF(mappedTouchPoint1[0], mappedTouchPoint1[1]),
                    new PointF(mappedTouchPoint2[0], mappedTouchPoint2[1]));
        } else {
            if (!isRotating) {
                return;
            }
            float[] mappedTouchPoint = getCutoutScaleView().getMappedTouchPoint(event);
            angle = angleBetween(new PointF(mappedTouchPoint[0], mappedTouchPoint[1]),
                    new PointF(dragImageEntity.mDragImageDstPoint[8], dragImageEntity.mDragImageDstPoint[9]));
        }
        // angleBetween returns 0 for coincident points, so a zero angle is skipped rather than
        // read as a real heading.
        if (angle == 0) {
            return;
        }

        float delta;
        // Unwraps across the seam of angleBetween's range: going from 80 to -260 gives a raw step
        // of -340, and since the new angle is smaller the delta becomes 360 - 260 - 80 = 20.
        if (Math.abs(angle - lastAngle) > 180) {
            if (angle >= lastAngle) {
                delta = angle - lastAngle - 360f;
            } else {
                delta = 360f + angle - lastAngle;
            }
        } else {
            delta = angle - lastAngle;
        }
        // Only mDragImageDegree changes here; onTouchEvent rebuilds the matrix afterwards through
        // updateEntityMatrix.
        rotateEntity(dragImageEntity, delta);
        // The baseline moves only when a rotation was applied, so an early return keeps the old
        // reference angle.
        lastAngle = angle;
    }

    /**
     * Pans background and entities by the same amount. displayRect is recomputed from the saved
     * rectangle through the accumulated pan rather than moved directly, and each center comes from
     * its snapshot the same way; savedEntityCenters must therefore hold one entry per entity.
     */
    private void translateAll(float dx, float dy) {
        displayMatrix.postTranslate(dx, dy);
        entityMatrix.postTranslate(dx, dy);
        // Without a display rectangle only the background and the pan accumulator move.
        if (displayRect != null) {
            entityMatrix.mapRect(displayRect, savedDisplayRect);
            for (int i = 0; i < dragImageEntities.size(); i++) {
                DragImageEntity entity = dragImageEntities.get(i);
                entity.mDragImageMatrix.postTranslate(dx, dy);
                tmpSrcPoint[0] = savedEntityCenters.get(i).x;
                tmpSrcPoint[1] = savedEntityCenters.get(i).y;
                entityMatrix.mapPoints(tmpPoint, tmpSrcPoint);
                entity.mDragImageDstPoint[8] = tmpPoint[0];
                entity.mDragImageDstPoint[9] = tmpPoint[1];
            }
        }
    }

    /**
     * Plain Euclidean distance, used as the pinch span and as the finger's radius from the entity
     * center.
     */
    public static float distance(PointF firstPoint, PointF secondPoint) {
        float dx = firstPoint.x - secondPoint.x;
        float dy = firstPoint.y - secondPoint.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Moves by the change since the previous event's touch center; moveEntityClamped only edits
     * the center, and the matrix is rebuilt later in onTouchEvent.
     */
    private void dragEntity(@NonNull DragImageEntity dragImageEntity, float x, float y) {
        float dx = x - lastTouchCenter.x;
        float dy = y - lastTouchCenter.y;
        moveEntityClamped(dragImageEntity, dx * 1, dy * 1);
    }

    /**
     * Shifts negative degrees into 0 to 360 and snaps near right angles into mDragImageShowDegree
     * without changing mDragImageDegree: with a slop of 3, -88 becomes 272 and then 270.
     */
    private void normalizeShowDegree(DragImageEntity dragImageEntity) {
        dragImageEntity.mDragImageShowDegree = dragImageEntity.mDragImageDegree >= 0 ? dragImageEntity.mDragImageDegree : (dragImageEntity.mDragImageDegree + 360);
        if (Math.abs(dragImageEntity.mDragImageShowDegree) < angleSlop) {
            dragImageEntity.mDragImageShowDegree = 0;
        } else if (Math.abs(dragImageEntity.mDragImageShowDegree - 90) < angleSlop) {
            dragImageEntity.mDragImageShowDegree = 90;
        } else if (Math.abs(dragImageEntity.mDragImageShowDegree - 180) < angleSlop) {
            dragImageEntity.mDragImageShowDegree = 180;
        } else if (Math.abs(dragImageEntity.mDragImageShowDegree - 270) < angleSlop) {
            dragImageEntity.mDragImageShowDegree = 270;
        }
    }

    /**
     * asin of dx over the distance gives an angle in -90 to 90 that is then shifted by quadrant.
     * The first point lying right of the second gives -180, below gives -90, left gives 0 and
     * above gives -270, so results lie in -270 to 90 and grow clockwise on screen.
     */
    public static float angleBetween(PointF firstPoint, PointF secondPoint) {
        float dx = firstPoint.x - secondPoint.x;
        float dy = firstPoint.y - secondPoint.y;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // When both points coincide the distance is 0, the division yields NaN and the check below
        // turns it into 0.
        float degrees = (float) (Math.asin(dx / distance) * 180 / Math.PI);
        if (Float.isNaN(degrees)) {
            return 0f;
        } else {
            if (dx >= 0 && dy <= 0) {
                return degrees - 270;
            } else if (dx < 0 && dy <= 0) {
                return degrees + 90;
            } else if ((dx < 0 && dy > 0) || (dx >= 0 && dy > 0)) {
                return -90 - degrees;
            }
        }

        return 0f;
    }

    /**
     * Restores the eraser-page snapshot only when zoomScale differs from 1, and then resets
     * zoomScale to 1; the snapshot lists must still match dragImageEntities index for index.
     */
    public void resetTransformState() {
        if (zoomScale != 1.0f) {
            if (displayRect != null) {
                displayRect.set(savedDisplayRect);
            }
            displayMatrix.set(savedDisplayMatrix);
            for (int i = 0; i < dragImageEntities.size(); i++) {
                DragImageEntity entity = dragImageEntities.get(i);
                entity.mDragImageMatrix.set(savedEntityMatrices.get(i));
                PointF pointF = savedEntityCenters.get(i);
                entity.mDragImageDstPoint[8] = pointF.x;
                entity.mDragImageDstPoint[9] = pointF.y;
            }
            zoomScale = 1;
        }
    }

    /**
     * The remainder keeps the raw degree between -360 and 360 with its sign; normalizeShowDegree
     * later maps it into 0 to 360.
     */
    public void rotateEntity(DragImageEntity dragImageEntity, float delta) {
        dragImageEntity.mDragImageDegree = (dragImageEntity.mDragImageDegree + delta) % 360f;
    }

    /**
     * Uses the padded, unrotated quad because onDraw has already rotated the canvas; horizontal
     * edges are lengthened by half the stroke so the corners join without gaps.
     */
    private void drawStrokeFrame(DragImageEntity dragImageEntity, Canvas canvas) {
        float halfWidth = animatedBorderPaint.getStrokeWidth() / 2;
        canvas.drawLine(dragImageEntity.mDragImageDstPoint[0] - halfWidth, dragImageEntity.mDragImageDstPoint[1], dragImageEntity.mDragImageDstPoint[2] + halfWidth, dragImageEntity.mDragImageDstPoint[3], animatedBorderPaint);
        canvas.drawLine(dragImageEntity.mDragImageDstPoint[2], dragImageEntity.mDragImageDstPoint[3] + halfWidth, dragImageEntity.mDragImageDstPoint[4], dragImageEntity.mDragImageDstPoint[5] - halfWidth, animatedBorderPaint);
        canvas.drawLine(dragImageEntity.mDragImageDstPoint[4] + halfWidth, dragImageEntity.mDragImageDstPoint[5], dragImageEntity.mDragImageDstPoint[6] - halfWidth, dragImageEntity.mDragImageDstPoint[7], animatedBorderPaint);
        canvas.drawLine(dragImageEntity.mDragImageDstPoint[6], dragImageEntity.mDragImageDstPoint[7] - halfWidth, dragImageEntity.mDragImageDstPoint[0], dragImageEntity.mDragImageDstPoint[1] + halfWidth, animatedBorderPaint);
    }

    /**
     * Icons are placed from mBorderDstPoint, which already includes rotation, which is why onDraw
     * calls these after restoring the unrotated canvas.
     */
    private void drawLeftBottomImage(DragImageEntity dragImageEntity, Canvas canvas) {
        if (needLeftBottomControl && leftBottomImage != null) {
            if (leftBottomBounds == null) {
                leftBottomBounds = new RectF();
            }

            // Centred on border point 1, array slots 2 and 3.
            leftBottomBounds.set((int) (dragImageEntity.mBorderDstPoint[2] - leftBottomImage.getWidth() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[3] - leftBottomImage.getHeight() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[2] + leftBottomImage.getWidth() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[3] + leftBottomImage.getHeight() / 2));
            adjustControlRect(leftBottomBounds, dragImageEntity);
            // bitmapPaint can still carry an entity's alpha from composeEraserLayer, so it is
            // reset to draw the icon opaque.
            bitmapPaint.setAlpha(255);
            canvas.drawBitmap(leftBottomImage, leftBottomBounds.left, leftBottomBounds.top, bitmapPaint);
        }
    }

    /**
     * Dims the whole canvas, then draws a center cross and, unless only the center is wanted,
     * lines at one and two thirds of the width and height.
     */
    private void drawGuideLines(Canvas canvas, float displayWidth, float displayHeight, float offsetX, float offsetY) {
        canvas.drawColor(Color.parseColor("#33000000"));
        // Paints and paths are built on the first call only, from the rectangle passed at that
        // time.
        if (dashedGuidePaint == null) {
            dashedGuidePaint = new Paint();
            dashedGuidePaint.setColor(Color.parseColor("#A5FAFAFA"));
            if (!onlyCenterGuide) {
                dashedGuidePaint.setPathEffect(new DashPathEffect(new float[] {10, 10}, 0));
            }
            dashedGuidePaint.setStrokeWidth(DensityUtils.dpToPx(.5f));
            dashedGuidePaint.setStyle(Paint.Style.STROKE);

            dashedGuidePath = new Path();
            dashedGuidePath.moveTo(offsetX, offsetY + displayHeight / 2);
            dashedGuidePath.lineTo(offsetX + displayWidth, offsetY + displayHeight / 2);
            dashedGuidePath.moveTo(offsetX + displayWidth / 2, offsetY);
            dashedGuidePath.lineTo(offsetX + displayWidth / 2, offsetY + displayHeight);
        }

        canvas.drawPath(dashedGuidePath, dashedGuidePaint);

        if (solidGuidePaint == null && !onlyCenterGuide) {
            solidGuidePaint = new Paint();
            solidGuidePaint.setColor(Color.parseColor("#A5FAFAFA"));
            solidGuidePaint.setStyle(Paint.Style.STROKE);
            solidGuidePaint.setStrokeWidth(DensityUtils.dpToPx(.5f));

            solidGuidePath = new Path();
            solidGuidePath.moveTo(offsetX, offsetY + displayHeight / 3);
            solidGuidePath.lineTo(offsetX + displayWidth, offsetY + displayHeight / 3);
            solidGuidePath.moveTo(offsetX, offsetY + displayHeight / 3 * 2);
            solidGuidePath.lineTo(offsetX + displayWidth, offsetY + displayHeight / 3 * 2);

            solidGuidePath.moveTo(offsetX + displayWidth / 3, offsetY);
            solidGuidePath.lineTo(offsetX + displayWidth / 3, offsetY + displayHeight);
            solidGuidePath.moveTo(offsetX + displayWidth / 3 * 2, offsetY);
            solidGuidePath.lineTo(offsetX + displayWidth / 3 * 2, offsetY + displayHeight);
        }
        // Checked on every draw, so the third lines appear or disappear with onlyCenterGuide once
        // their path exists.
        if (solidGuidePaint != null && !onlyCenterGuide) {
            canvas.drawPath(solidGuidePath, solidGuidePaint);
        }
    }

    /**
     * Centred on border point 2, array slots 4 and 5.
     */
    private void drawTopLeftImage(DragImageEntity dragImageEntity, Canvas canvas) {
        if (needHorizontalFlipControl && topLeftImage != null) {
            if (topLeftBounds == null) {
                topLeftBounds = new RectF();
            }

            if (dragImageEntity != null && dragImageEntity.mBorderDstPoint.length > 0) {
                topLeftBounds.set((int) (dragImageEntity.mBorderDstPoint[4] - topLeftImage.getWidth() / 2),
                        (int) (dragImageEntity.mBorderDstPoint[5] - topLeftImage.getHeight() / 2),
                        (int) (dragImageEntity.mBorderDstPoint[4] + topLeftImage.getWidth() / 2),
                        (int) (dragImageEntity.mBorderDstPoint[5] + topLeftImage.getHeight() / 2));
                adjustControlRect(topLeftBounds, dragImageEntity);
                bitmapPaint.setAlpha(255);
                canvas.drawBitmap(topLeftImage, topLeftBounds.left, topLeftBounds.top, bitmapPaint);
            }
        }
    }

    /**
     * Centred on border point 3, array slots 6 and 7.
     */
    private void drawTopRightImage(DragImageEntity dragImageEntity, Canvas canvas) {
        if (needTopRightControl && topRightImage != null) {
            if (topRightBounds == null) {
                topRightBounds = new RectF();
            }

            topRightBounds.set((int) (dragImageEntity.mBorderDstPoint[6] - topRightImage.getWidth() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[7] - topRightImage.getHeight() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[6] + topRightImage.getWidth() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[7] + topRightImage.getHeight() / 2));
            adjustControlRect(topRightBounds, dragImageEntity);
            bitmapPaint.setAlpha(255);
            canvas.drawBitmap(topRightImage, topRightBounds.left, topRightBounds.top, bitmapPaint);
        }
    }

    /**
     * Centred on border point 0, array slots 0 and 1; this is the icon whose rectangle starts
     * rotate-and-scale in onTouchEvent.
     */
    private void drawBottomRightControl(DragImageEntity dragImageEntity, Canvas canvas) {
        if (needZoomRotateControl && getBottomRightImage() != null) {

            if (bottomRightBounds == null) {
                bottomRightBounds = new RectF();
            }

            bottomRightBounds.set((int) (dragImageEntity.mBorderDstPoint[0] - getBottomRightImage().getWidth() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[1] - getBottomRightImage().getHeight() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[0] + getBottomRightImage().getWidth() / 2),
                    (int) (dragImageEntity.mBorderDstPoint[1] + getBottomRightImage().getHeight() / 2));
            adjustControlRect(bottomRightBounds, dragImageEntity);
            bitmapPaint.setAlpha(255);
            canvas.drawBitmap(getBottomRightImage(), bottomRightBounds.left, bottomRightBounds.top, bitmapPaint);
        }
    }

    /**
     * @param flip 是否水平翻转
     */
    private Bitmap flipBitmap(Bitmap bitmap, boolean flip) {
        // Always returns a new bitmap of the same size and config; when flip is true the source is
        // recycled, so callers must swap the returned bitmap into every place that held the old
        // one.
        final Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        final Canvas canvas = new Canvas(result);

        // The filter asks for anti-aliasing and bitmap filtering on everything drawn into the
        // result.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        if (flip) {
            flipMatrix.reset();
            // Scale -1 then translate by the width maps x to width - x, so the left edge lands on
            // the right.
            flipMatrix.setScale(-1, 1);
            flipMatrix.postTranslate(bitmap.getWidth(), 0);
            canvas.drawBitmap(bitmap, flipMatrix, null);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } else {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }

        return result;
    }

    /**
     * Picks a random point in displayRect and, on each axis where the entity fits, keeps it half
     * the entity plus half an icon from both edges: width 1000, entity 200 and icon 50 limit x to
     * 125 through 875 before the final clamp.
     */
    private void setRandomCenterPoint(DragImageEntity dragImageEntity) {
        float w = dragImageEntity.mDragImageScale * dragImageEntity.mDragImage.getWidth();
        float h = dragImageEntity.mDragImageScale * dragImageEntity.mDragImage.getHeight();
        if (dragImageEntity.mDragImageCenterPoint != null && displayRect != null) {

            float x1 = (float) (Math.random() * displayRect.width());
            float y1 = (float) (Math.random() * displayRect.height());
            float x = displayRect.width() > w ?  Math.min(Math.max(x1, (controlImageSize + w) / 2), displayRect.width() - (w + controlImageSize) / 2) : x1;
            float y = displayRect.height() > h ? Math.min(Math.max(y1, (controlImageSize + h) / 2), displayRect.height() - (h + controlImageSize) / 2) : y1;
            dragImageEntity.mDragImageCenterPoint.x = displayRect.left + x;
            dragImageEntity.mDragImageCenterPoint.y = displayRect.top + y;
            clampCenterToBounds(dragImageEntity);

        }
    }

    /**
     * Sets a software layer at rest; onTouchEvent switches to a hardware layer while a finger is
     * down and back to software on release.
     */
    @SuppressLint("NewApi")
    private void initView(Context context) {
        this.context = context;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Goes through the parent because this class's own setScaleType ignores every call.
        if (getScaleType() != ImageView.ScaleType.FIT_CENTER) {
            super.setScaleType(ScaleType.FIT_CENTER);
        }

        initPaints();
    }

    /**
     * Built lazily on the first switch into or out of the eraser page; the red frame paint is made
     * here too and copies borderStrokeWidth at that moment.
     */
    private void createAnimators() {
        fadeAnimator = ValueAnimator.ofFloat(1, 0);
        fadeAnimator.setInterpolator(new DecelerateInterpolator());
        fadeAnimator.setDuration(1000);
        //noinspection Convert2MethodRef
        fadeAnimator.addUpdateListener(animation -> updateBorderAlpha(animation));
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isErasing = false;
                postInvalidate();
            }
        });

        // When the pan animation ends, the eraser inverse matrix is rebuilt so that strokes map
        // into the moved sticker.
        moveAnimator = ValueAnimator.ofFloat(0, 1);
        moveAnimator.setInterpolator(new LinearInterpolator());
        moveAnimator.setDuration(animDuration);
        //noinspection Convert2MethodRef
        moveAnimator.addUpdateListener(valueAnimator -> updateMoveAnimation(valueAnimator));
        moveAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                finishEraserAnimation();
            }
        });
        animatedBorderPaint = new Paint();
        animatedBorderPaint.setAntiAlias(true);
        animatedBorderPaint.setStyle(Paint.Style.STROKE);
        animatedBorderPaint.setStrokeWidth(borderStrokeWidth);
        animatedBorderPaint.setColor(Color.parseColor("#ff0000"));
    }

    /**
     * Requires currentIndex to be a valid index into maskBitmaps; the new canvas draws straight
     * into the mask bitmap.
     */
    private void updateStickerCanvas() {
        currentMaskBitmap = maskBitmaps.get(currentIndex);
        if (null != currentMaskBitmap) {
            maskCanvas = new Canvas(currentMaskBitmap);
            maskCanvas.setDrawFilter(drawFilter);
        }
    }

    /**
     * Rebuilds eraserMatrix as the inverse of the current entity's matrix followed by its shown
     * rotation about its center, then reapplies the eraser size for the current zoom and scale.
     */
    private void finishEraserAnimation() {
        DragImageEntity dragImageEntity = null;
        if (dragImageEntities.size() > 0) {
            dragImageEntity = dragImageEntities.get(currentIndex);
        }

        if (null != dragImageEntity) {
            eraserMatrix.set(dragImageEntity.mDragImageMatrix);
            eraserMatrix.postRotate(dragImageEntity.mDragImageShowDegree, dragImageEntity.mDragImageDstPoint[8],
                    dragImageEntity.mDragImageDstPoint[9]);
            // Inverting turns the sticker-to-screen transform into screen-to-sticker, so screen
            // points can be turned into mask pixel positions.
            eraserMatrix.invert(eraserMatrix);
        }
        setStickerEraserSize(eraserSize);
    }

    /**
     * Creates the compose, eraser and clear paints and the reusable matrices once; both eraser
     * paints start as 30 px round strokes with a radius-3 blur until setStickerEraserSize and
     * setStickerMaskSize replace them.
     */
    private void initPaints() {
        compositePaint = new Paint();
        compositePaint.setAntiAlias(true);
        compositePaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        compositePaint.setFilterBitmap(true);
        compositePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        eraserPath = new Path();
        eraserMatrix = new Matrix();

        eraserPaint = new Paint();
        eraserPaint.setAntiAlias(true);
        eraserPaint.setDither(true);
        eraserPaint.setFilterBitmap(true);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));
        eraserPaint.setStrokeWidth(30);

        eraserBlurPaint = new Paint();
        eraserBlurPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        eraserBlurPaint.setAntiAlias(true);
        eraserBlurPaint.setDither(true);
        eraserBlurPaint.setFilterBitmap(true);
        eraserBlurPaint.setStyle(Paint.Style.STROKE);
        eraserBlurPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserBlurPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserBlurPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));
        eraserBlurPaint.setStrokeWidth(30);
        flipMatrix = new Matrix();

        savedDisplayMatrix = new Matrix();
        entityMatrix = new Matrix();

        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

    }

    /**
     * Return true from a subclass to take over drawing of the entity at entityIndex; the canvas is
     * already rotated about that entity's center.
     */
    protected boolean onDrawEntityOverride(Canvas canvas, int entityIndex, Matrix matrix, Paint paint) {
        return false;
    }

    /**
     * Hook called after the border, still inside the rotated canvas state of that entity.
     */
    protected void drawEntityExtras(DragImageEntity currEntity, Canvas canvas) {
    }

    /**
     * Draws the clipped background, the guides, then for each entity its rotated bitmap, border,
     * eraser frame and extras, and finally, after undoing the rotation, its edit borders and
     * corner icons.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Created once and shared with composeEraserLayer and updateStickerCanvas.
        if (drawFilter == null) {
            drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        }
        // Nothing beyond the ImageView's own drawing happens until updateDisplayMatrix has
        // computed the rectangle.
        if (displayRect == null) {
            return;
        }

        // Without the boundary limit the clip sits inside save and restore and only affects the
        // background; with it the clip stays on and also cuts entities, borders and icons at
        // displayRect.
        if (!limitBoundary) {
            canvas.save();
        }

        canvas.setDrawFilter(drawFilter);
        canvas.clipRect(displayRect.left, displayRect.top, displayRect.right, displayRect.bottom);
        if (BitmapUtils.isAvailable(displayBitmap)) {
            canvas.drawBitmap(displayBitmap, displayMatrix, null);
        }
        if (!limitBoundary) {
            canvas.restore();
        }

        if (guideLineEnabled && hasMoved) {
            drawGuideLines(canvas, displayRect.width(), displayRect.height(), displayRect.left, displayRect.top);
        }

        // Equal to the entity count, so the border and icons always go to the last entity, and
        // also to the current one when showFrameOnCurrent and isCurrentActive allow.
        final int numberOfEntitiesToDrawBorderFor = dragImageEntities.size();

        int currEntityNumber = 0;

        for (DragImageEntity currEntity : dragImageEntities) {
            ++currEntityNumber;

            final int saveCount = canvas.save();

            // Rotation comes from the canvas rather than the matrix, so mDragImageMatrix holds
            // only translation and scale.
            if (currEntity.mDragImageDstPoint != null) {
                canvas.rotate(currEntity.mDragImageShowDegree,
                        currEntity.mDragImageDstPoint[8],
                        currEntity.mDragImageDstPoint[9]);
            }

            int usedAlpha = currEntity.mAlpha;

            // Integer maths: alpha 255 becomes 178.
            if (shouldDimSelected && currEntityNumber - 1 == currentIndex) {
                usedAlpha = usedAlpha * 70 / 100;
            }

            // composeEraserLayer also sets bitmapPaint's alpha, so the entity is drawn at
            // usedAlpha whether or not a mask is applied.
            if (!onDrawEntityOverride(canvas, currEntityNumber - 1, currEntity.mDragImageMatrix, bitmapPaint)) {
                canvas.drawBitmap(composeEraserLayer(currEntityNumber - 1, currEntity.mDragImage, false, usedAlpha), currEntity.mDragImageMatrix, bitmapPaint);
            }

            // needBorder 边框绘制
            if (needBorder && selectedMode && showFrameHint && borderVisible) {
                if ((currEntityNumber == numberOfEntitiesToDrawBorderFor || (showFrameOnCurrent && isCurrentActive && currEntityNumber - 1 == currentIndex)) && isEntityDrawable(currEntity)) {
                    drawBorder(currEntity, canvas);
                }
            }

            // While the fade runs, the entity at currentIndex gets a red outline that fades out.
            if (isErasing && currEntityNumber - 1 == currentIndex) {
                drawStrokeFrame(currEntity, canvas);
            }

            drawEntityExtras(currEntity, canvas);

            // Returns to the unrotated state so the icons, positioned from already rotated points,
            // are not rotated twice.
            canvas.restoreToCount(saveCount);

            // Icons and edit borders are hidden while a gesture is in progress.
            if (selectedMode && !hideControls) {
                if ((currEntityNumber == numberOfEntitiesToDrawBorderFor || (showFrameOnCurrent && isCurrentActive && currEntityNumber - 1 == currentIndex)) && isEntityDrawable(currEntity)) {

                    if (showEditableFrameHint) {
                        // Each edit border is closed back to its first corner; the points already
                        // include the entity's rotation.
                        for (float[] currEditBorderDstPoint : currEntity.mEditBorderDstPoint) {
                            editPath.reset();
                            editPath.moveTo(currEditBorderDstPoint[0], currEditBorderDstPoint[1]);
                            editPath.lineTo(currEditBorderDstPoint[2], currEditBorderDstPoint[3]);
                            editPath.lineTo(currEditBorderDstPoint[4], currEditBorderDstPoint[5]);
                            editPath.lineTo(currEditBorderDstPoint[6], currEditBorderDstPoint[7]);
                            editPath.lineTo(currEditBorderDstPoint[0], currEditBorderDstPoint[1]);

                            canvas.drawPath(editPath, editBorderPaint);
                        }

                    }
                    drawTopLeftImage(currEntity, canvas);
                    drawTopRightImage(currEntity, canvas);
                    drawBottomRightControl(currEntity, canvas);
                    drawLeftBottomImage(currEntity, canvas);
                }
            }
        }
    }

    /**
     * 吸附到 0/90/180/270 度时的角度阈值
     */
    public void setAngleSlop(float angle) {
        // Takes effect the next time normalizeShowDegree runs.
        this.angleSlop = angle;
    }

    /**
     * @param bitmap 左下角控制图片
     */
    public void setLeftBottomImage(Bitmap bitmap) {
        // Every icon setter overwrites controlImageSize, so the last icon set decides the margins
        // and the minimum border size; null or recycled bitmaps are ignored.
        if (null != bitmap && !bitmap.isRecycled()) {
            leftBottomImage = bitmap;
            controlImageSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /**
     * @param consumeTouchEvent 在控制区域外Touch事件的处理
     */
    public void setConsumeTouchEventOutsideDragImage(boolean consumeTouchEvent) {
        // Only read in the entity branch of onTouchEvent; with no entities the view always returns
        // false.
        this.consumeOutsideTouch = consumeTouchEvent;
    }

    /**
     * 是否限制边界
     */
    public void setLimitBoundary(boolean limitBoundary) {
        // Read on every draw, so a change shows on the next frame.
        this.limitBoundary = limitBoundary;
    }

    /**
     * When true, entities, borders and icons are clipped to displayRect as well as the background.
     */
    private boolean limitBoundary = false;

    /**
     * 是否复制mDragImageEntities
     */
    protected boolean isCopy = false;

    /**
     * One-shot flag: the next addDragImage copies the chosen entity and clears the flag.
     */
    public void setIsCopy(boolean isCopy) {
        this.isCopy = isCopy;
    }

    /**
     * 组件初始宽度占视图宽度的比例
     */
    public void setWidthScale(float scale) {
        // Affects only entities laid out afterwards without a stored scale.
        widthScale = scale;
    }

    /**
     * 组件初始高度占视图高度的比例
     */
    public void setHeightScale(float scale) {
        heightScale = scale;
    }

    public float getWidthScale() {
        return widthScale;
    }

    public float getHeightScale() {
        return heightScale;
    }

    /**
     * 在进行复制操作时, 控制复制出来的mDragImageEntities, 是位于绝对位置还是在此基础上进行偏移
     *
     * @param isRelative 复制出来的mDragImageEntities, 是位于原mDragImageEntities的绝对位置(比如左上角)还是在此基础上进行偏移
     */
    public void setUseRelativeCopyOffset(boolean isRelative) {
        // Used only when a copy has no location info with an initial center to compare against.
        useRelativeCopyOffset = isRelative;
    }

    /**
     * 在进行复制操作时, 复制出来的mDragImageEntities的绝对偏移
     *
     * @param pixels 偏移的像素值
     */
    public void setAbsoluteCopyOffsetInPixels(int pixels) {
        // Applied to both axes for copies when relative offsetting is off.
        absoluteCopyOffset = pixels;
    }

    /**
     * Returns the bitmap onDraw should draw. With no masks, or with composition off and alpha
     * unchanged, it is the sticker itself and the alpha stays on bitmapPaint. Otherwise the
     * compose bitmap is cleared, the sticker is drawn into it at the requested alpha, the mask is
     * cut out with DST_OUT, and bitmapPaint goes back to 255 so the alpha is not applied twice.
     */
    protected Bitmap composeEraserLayer(int currentIndex, Bitmap currentStickerBitmap, boolean alphaChanged, int alpha) {
        // Entities added without masks take this path, so masks are only consulted once both lists
        // have entries.
        if (stickerComposes.size() == 0 || maskBitmaps.size() == 0) {
            bitmapPaint.setAlpha(alpha);
            return currentStickerBitmap;
        }
        // The parameter hides the field of the same name; it indexes stickerComposes and
        // maskBitmaps, which must stay aligned with dragImageEntities.
        final StickerCompose stickerCompose = stickerComposes.get(currentIndex);

        if (stickerCompose.composeEnabled || alphaChanged) {
            final Bitmap maskBitmap = maskBitmaps.get(currentIndex);
            Bitmap mask = maskBitmap;
            // flipBitmap recycles the old mask, so the flipped copy has to replace it in the list.
            if (alphaChanged && stickerCompose.flipped) {
                mask = flipBitmap(maskBitmap, true);
                maskBitmaps.set(currentIndex, mask);
            }
            final Canvas c = stickerCompose.composeCanvas;
            // The compose bitmap is reused every frame; without this clear, pixels from earlier
            // frames and earlier masks would remain.
            c.drawPaint(clearPaint);
            if (drawFilter == null) {
                drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            }
            c.setDrawFilter(drawFilter);

            bitmapPaint.setAlpha(alpha);
            c.drawBitmap(currentStickerBitmap, 0, 0, bitmapPaint);

            if (null != mask) {
                c.drawBitmap(mask, 0, 0, compositePaint);
            }
            // Reset so the composed result, which already carries the alpha, is drawn opaque.
            bitmapPaint.setAlpha(255);

            return stickerCompose.composeBitmap;

        } else {
            bitmapPaint.setAlpha(alpha);
            return currentStickerBitmap;
        }

    }

    public Bitmap getDisplayBitmap() {
        return displayBitmap;
    }

    @Override
    public void setImageBitmap(Bitmap imageBitmap) {
        // The superclass is not called, so ImageView does not receive this bitmap as its drawable;
        // onDraw draws it through displayMatrix instead.
        this.displayBitmap = imageBitmap;
        updateDisplayMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Only a BitmapDrawable is accepted; any other drawable type, or null, throws.
        this.displayBitmap = ((BitmapDrawable) drawable).getBitmap();
        updateDisplayMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change recomputes displayRect and re-lays out every entity.
        updateDisplayMatrix();
    }

    /**
     * Maps each event through CutoutScaleView and uses the two-finger midpoint once a second
     * pointer is down. In strict mode it starts rotate-and-scale on the bottom-right icon, resets
     * baselines when a second finger lands, ignores moves within the slop, then drags, rotates and
     * scales the last entity and rebuilds its matrix.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragImageEntities.size() > 0 && touchEnabled) {

            // Requires the parent to be a CutoutScaleView; getCutoutScaleView casts it.
            final CutoutScaleView cutoutScaleView = getCutoutScaleView();
            float[] mappedTouchPoint = cutoutScaleView.getMappedTouchPoint(event);
            float x = mappedTouchPoint[0];
            float y = mappedTouchPoint[1];
            float[] mappedTouchPoint2 = null;

            if (event.getPointerCount() >= 2) {
                mappedTouchPoint2 = cutoutScaleView.getMappedTouchPointAt(event, 1);
                x = (x + mappedTouchPoint2[0]) / 2;
                y = (y + mappedTouchPoint2[1]) / 2;
            }
            // Cleared at the start of every event so the guides only show for frames produced by a
            // real move.
            hasMoved = false;
            boolean handled = false;

            if (useStrictTouch) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        setStartXAndY(event);
                        // Hardware layer while the finger is down; ACTION_UP and ACTION_CANCEL
                        // restore the software layer.
                        setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        hideControls = true;
                        // The hit test uses border quads only, not corner icons, so a touch
                        // landing only on an icon counts as unhandled unless alwaysSelected is
                        // set.
                        handled = alwaysSelected || findEntityAt(false, x, y) != -1;

                        // Baselines are measured from the last entity's center, so the first move
                        // after this applies only the change in angle and distance.
                        if (selectedMode && isInBottomRightImage(x, y)) {
                            isRotating = true;
                            if (dragViewTouchListener != null) {
                                dragViewTouchListener.onTouchStarted();
                            }

                            // Gestures always act on the last list entry, regardless of
                            // currentIndex.
                            DragImageEntity dragImageEntity = dragImageEntities.get(dragImageEntities.size() - 1);
                            lastDistance = distance(new PointF(x, y), new PointF(dragImageEntity.mDragImageDstPoint[8],
                                    dragImageEntity.mDragImageDstPoint[9]));
                            lastAngle = angleBetween(new PointF(x, y), new PointF(dragImageEntity.mDragImageDstPoint[8],
                                    dragImageEntity.mDragImageDstPoint[9]));
                        }
                        if (selectedMode && dragViewTouchListener != null) {
                            DragImageEntity dragImageEntity = dragImageEntities.get(dragImageEntities.size() - 1);
                            dragViewTouchListener.onTouchMoved(x, y, dragImageEntity.mBorderDstPoint);
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        // Any finger lifting or a cancel ends the rotate mode and shows the icons
                        // again.
                        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        isRotating = false;
                        hideControls = false;
                        if (isDragging) {
                            isDragging = false;
                            if (dragViewTouchListener != null) {
                                dragViewTouchListener.onTouchEnded();
                            }
                        }
                        if (selectedMode && dragViewTouchListener != null) {
                            DragImageEntity dragImageEntity = dragImageEntities.get(dragImageEntities.size() - 1);
                            dragViewTouchListener.onEntityReleased(dragImageEntity.mBorderDstPoint);
                        }
                        handled = true;
                        break;
                    }
                    // A second finger switches to pinch: rotate mode is dropped and the baselines
                    // are taken from the two fingers so the first pinch step does not jump.
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        isRotating = false;
                        if (selectedMode && event.getPointerCount() == 2) {
                            float[] firstTouchPoint = cutoutScaleView.getMappedTouchPointAt(event, 0);
                            float[] secondTouchPoint = cutoutScaleView.getMappedTouchPointAt(event, 1);
                            lastDistance = distance(new PointF(firstTouchPoint[0], firstTouchPoint[1]),
                                    new PointF(secondTouchPoint[0], secondTouchPoint[1]));
                            lastAngle = angleBetween(new PointF(firstTouchPoint[0], firstTouchPoint[1]),
                                    new PointF(secondTouchPoint[0], secondTouchPoint[1]));
                        }
                        handled = true;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {

                        // A hidden view consumes moves without changing anything.
                        if (getVisibility() == GONE || getVisibility() == INVISIBLE) {
                            return true;
                        }

                        // 单指移动未超过 touch slop 时忽略
                        if (event.getPointerCount() == 1) {
                            // With a slop of 8 px a move of 5 and 3 px is ignored; lastTouchCenter
                            // still advances below, so that small movement is dropped rather than
                            // applied later.
                            if (Math.abs(mappedTouchPoint[0] - touchDownX) <= ViewConfiguration.get(context).getScaledTouchSlop()
                                    && Math.abs(mappedTouchPoint[1] - touchDownY) <= ViewConfiguration.get(context).getScaledTouchSlop()) {
                                handled = true;
                                break;
                            }
                        }

                        // Any move past the slop, or any multi-finger move, counts as handled and
                        // turns on the guides for this frame.
                        handled = true;
                        hasMoved = true;
                        if (selectedMode && dragImageEntities.isEmpty() == false) {
                            DragImageEntity dragImageEntity = dragImageEntities.get(dragImageEntities.size() - 1);

                            // A fully transparent view moves nothing.
                            if (getAlpha() != 0) {
                                // In rotate mode the center stays fixed and the finger only turns
                                // and resizes the entity.
                                if (isRotating == false) {
                                    dragEntity(dragImageEntity, x, y);
                                }
                                if (canRotate) {
                                    rotateByTouch(dragImageEntity, event);
                                }
                                // Dragging and rotation only change the center and the degree, and
                                // scaling only changes the scale, so the matrix must be rebuilt
                                // afterwards for any of them to show.
                                scaleByTouch(dragImageEntity, event);
                                updateEntityMatrix(dragImageEntity);
                                if (dragViewTouchListener != null) {
                                    dragViewTouchListener.onEntityMoved(dragImageEntity.mBorderDstPoint);
                                }
                            }
                        } else {
                            onUnselectedTouch();
                        }
                        break;
                    }

                    // The drag center jumps to the finger that stays down, so the next
                    // single-finger move measures its delta from that finger and the entity does
                    // not leap.
                    case MotionEvent.ACTION_POINTER_UP:
                        if (event.getPointerCount() == 2) {
                            // Action index 0 means the first pointer lifted, so the second
                            // pointer's point is kept.
                            if (event.getActionIndex() == 0) {
                                x = mappedTouchPoint2[0];
                                y = mappedTouchPoint2[1];
                            } else {
                                x = mappedTouchPoint[0];
                                y = mappedTouchPoint[1];
                            }
                        }
                        handled = true;
                        break;
                    default:
                        handled = true;
                        break;
                }
            } else {
                // Reduced mode only decides whether to consume ACTION_DOWN and reports the end of
                // a drag; nothing moves and lastTouchCenter is not updated.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (alwaysSelected || findEntityAt(false, x, y) != -1) {
                            handled = true;
                        } else {
                            handled = false;
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        if (isDragging) {
                            isDragging = false;
                            if (dragViewTouchListener != null) {
                                dragViewTouchListener.onTouchEnded();
                            }
                        }

                        handled = true;
                        break;
                    }
                    default:
                        handled = true;
                        break;
                }
            }

            // Storing the point here makes it the reference for the next move's drag delta.
            if (useStrictTouch) {
                lastTouchCenter.x = x;
                lastTouchCenter.y = y;
                invalidate();
            }
            // With consumeOutsideTouch on, every event is consumed even when handled is false.
            return consumeOutsideTouch || handled;
        } else {
            // Without entities, or with touch disabled, the rotate and hidden-icon flags are still
            // cleared on release so a later gesture starts clean.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isRotating = false;
                    hideControls = false;
                    break;
            }

            return false;
        }
    }

    /**
     * Computes the anchor point given the required border position and the
     * center point of the entity, in the particular view's coordinate system.
     *
     * @param entity the entity
     * @param pos    initial border position
     * @return a PointF representing the anchor point assuming that the top left
     * corner of the canvas is (0, 0)
     */
    public PointF computeAnchorPoint(DragImageEntity entity, DragImageView.NinePatchPosition pos) {
        // Coordinates are relative to displayRect's top-left and keep half the entity plus half an
        // icon inside each edge: a rectangle of 800 by 600, an entity of 200 by 100 and a 50 px
        // icon put RIGHT_BOTTOM_CORNER at (675, 525). Without displayRect the result is (0, 0).
        float anchorX = 0;
        float anchorY = 0;

        float w = entity.mDragImageScale * entity.mDragImage.getWidth();
        float h = entity.mDragImageScale * entity.mDragImage.getHeight();
        // Positions not listed in the switch fall back to the center set here.
        if (displayRect != null) {
            anchorX = displayRect.width() / 2;
            anchorY = displayRect.height() / 2;
            switch (pos) {
                case CENTER:
                    anchorX = displayRect.width() / 2;
                    anchorY = displayRect.height() / 2;
                    break;
                case LEFT_TOP_CORNER:
                    anchorX = (controlImageSize + w) / 2;
                    anchorY = (controlImageSize + h) / 2;
                    break;
                case TOP_EDGE:
                    anchorX = displayRect.width() / 2;
                    anchorY = (controlImageSize + h) / 2;
                    break;
                case RIGHT_TOP_CORNER:
                    anchorX = displayRect.width() - (w + controlImageSize) / 2;
                    anchorY = (controlImageSize + h) / 2;
                    break;
                case RIGHT_EDGE:
                    anchorX = displayRect.width() - (w + controlImageSize) / 2;
                    anchorY = displayRect.height() / 2;
                    break;
                case RIGHT_BOTTOM_CORNER:
                    anchorX = displayRect.width() - (w + controlImageSize) / 2;
                    anchorY = displayRect.height() - (h + controlImageSize) / 2;
                    break;
                case BOTTOM_EDGE:
                    anchorX = displayRect.width() / 2;
                    anchorY = displayRect.height() - (h + controlImageSize) / 2;
                    break;
                case LEFT_BOTTOM_CORNER:
                    anchorX = (controlImageSize + w) / 2;
                    anchorY = displayRect.height() - (h + controlImageSize) / 2;
                    break;
                case LEFT_EDGE:
                    anchorX = (controlImageSize + w) / 2;
                    anchorY = displayRect.height() / 2;
                    break;
                default:
                    break;
            }

        }
        return new PointF(anchorX, anchorY);
    }

    /**
     * 获取CutoutScaleView
     */
    public CutoutScaleView getCutoutScaleView() {
        // Cached on first use, so the view is expected to keep the same parent afterwards.
        if (cutoutScaleView == null) {
            cutoutScaleView = (CutoutScaleView) getParent();
        }
        return cutoutScaleView;
    }

    /**
     * 设置是否可旋转
     */
    public void setCanRotate(boolean canRotate) {
        // Only affects later moves; the current degree is kept.
        this.canRotate = canRotate;
    }

    public void setShowFrameHint(boolean needHint) {
        this.showFrameHint = needHint;
    }

    public void setShowEditableFrameHint(boolean needEditableFrameHint) {
        this.showEditableFrameHint = needEditableFrameHint;
    }

    /**
     * 设置是否绘制边界
     */
    public void setNeedBorder(boolean needBorder) {
        this.needBorder = needBorder;
    }

    /**
     * 设置是否绘制边界框
     */
    public void setBorderVisible(boolean borderVisible) {
        this.borderVisible = borderVisible;
    }

    public void setBorderPathEffect(PathEffect effect) {
        borderPathEffect = effect;
    }

    /**
     * updateBorderGeometry resets the stroke width on every layout from this value and the snap
     * state, so a change is also picked up there.
     */
    public void setBorderStrokeWidth(float borderStrokeWidth) {
        this.borderStrokeWidth = borderStrokeWidth;
        // The paint is created lazily in updateBorderGeometry, so before the first layout only the
        // field changes.
        if (borderPaint != null) {
            borderPaint.setStrokeWidth(borderStrokeWidth);
        }
    }

    /**
     * 设置边框颜色：未吸附角度时的颜色与吸附到 0/90/180/270 度时的颜色
     */
    public void setBorderColors(int borderColor, int selectedBorderColor) {
        // editBorderPaint keeps the border color it had when it was first created.
        this.borderColor = borderColor;
        this.selectedBorderColor = selectedBorderColor;
    }

    /**
     * Same single-point or midpoint rule as onTouchEvent, for subclasses that need to reset the
     * drag reference.
     */
    protected void recordTouchCenter(MotionEvent event) {
        float[] touchMappedPoint = getCutoutScaleView().getMappedTouchPoint(event);

        float cx = touchMappedPoint[0];
        float cy = touchMappedPoint[1];
        if (event.getPointerCount() >= 2) {
            float[] mappedTouchPoint = getCutoutScaleView().getMappedTouchPointAt(event, 1);
            cx = (cx + mappedTouchPoint[0]) / 2;
            cy = (cy + mappedTouchPoint[1]) / 2;
        }
        lastTouchCenter.x = cx;
        lastTouchCenter.y = cy;
    }

    /**
     * Does nothing for a null point or an empty list.
     */
    public void setFirstEntityCenter(PointF pointF) {
        if (pointF != null && !dragImageEntities.isEmpty()) {
            final DragImageEntity dragImageEntity = dragImageEntities.get(0);
            // The given object is stored, not copied, so later drags that add to the center also
            // change the caller's PointF.
            dragImageEntity.mDragImageCenterPoint = pointF;
            updateEntityMatrix(dragImageEntity);
        }
    }

    /**
     * Places the entity at a preset anchor inside displayRect. If the previous entity was placed
     * from a preset that yields the same anchor, the new one is nudged by 0 to 29 px per axis so
     * the two do not overlap exactly.
     */
    public void placeAtPosition(DragImageEntity dragImageEntity, DragImageView.NinePatchPosition pos) {
        final PointF anchorPoint = computeAnchorPoint(dragImageEntity, pos);
        // 与上一个组件位置相同时随机偏移
        int numberOfEntities = dragImageEntities.size();
        if (numberOfEntities > 1) {
            DragImageLocationInfo dragImageLocationInfo = dragImageEntities.get(numberOfEntities - 2).dragImageLocationInfo;

            if (dragImageLocationInfo != null && dragImageLocationInfo.getMInitialBorderPosition() != null) {
                DragImageView.NinePatchPosition lastLocation = dragImageLocationInfo.getMInitialBorderPosition();
                PointF point = computeAnchorPoint(dragImageEntities.get(numberOfEntities - 2), lastLocation);
                // Exact float equality: anchors that differ by any amount are left alone.
                if (anchorPoint.equals(point.x, point.y)) {
                    Random r = new Random();
                    int x = r.nextInt(randomOffsetRange);
                    int y = r.nextInt(randomOffsetRange);
                    anchorPoint.x += x;
                    anchorPoint.y += y;
                }
            }
        }

        // Converts from rectangle-relative to view coordinates.
        if (dragImageEntity.mDragImageCenterPoint != null && displayRect != null) {
            dragImageEntity.mDragImageCenterPoint.x = displayRect.left + anchorPoint.x;
            dragImageEntity.mDragImageCenterPoint.y = displayRect.top + anchorPoint.y;
        }
        // Called even when the center was not set above, and relies on displayRect being present.
        clampCenterToBounds(dragImageEntity);

    }

    /**
     * 根据基准位置移动，
     * 如果超出可布置区域，则动到完全贴边
     *
     * @param dragImageEntity 组件实体
     * @param dx              需要移动的距离
     * @param dy              需要移动的距离
     */
    public void moveEntityClamped(@NonNull DragImageEntity dragImageEntity, float dx, float dy) {
        // Clamps using the laid-out center in mDragImageDstPoint slots 8 and 9 rather than
        // mDragImageCenterPoint.
        if (dragImageEntity.mDragImageCenterPoint != null && displayRect != null) {
            // A step that would cross an edge is shortened to land exactly on it: center x 10,
            // left edge 0 and dx -30 give dx = -10.
            if (dragImageEntity.mDragImageDstPoint[8] + dx < displayRect.left + insetLeft) {
                dx = insetLeft + (displayRect.left - dragImageEntity.mDragImageDstPoint[8]);
            } else if (dragImageEntity.mDragImageDstPoint[8] + dx > displayRect.right - insetRight) {
                dx = displayRect.right - dragImageEntity.mDragImageDstPoint[8] - insetRight;
            }

            // Same rule on the vertical axis against the top and bottom insets.
            if (dragImageEntity.mDragImageDstPoint[9] + dy < displayRect.top + insetTop) {
                dy = displayRect.top - dragImageEntity.mDragImageDstPoint[9] + insetTop;
            } else if (dragImageEntity.mDragImageDstPoint[9] + dy > displayRect.bottom - insetBottom) {
                dy = displayRect.bottom - dragImageEntity.mDragImageDstPoint[9] - insetBottom;
            }
            //完全贴边

            if (dx == 0 && dy == 0) {
                // Nothing to do once both steps are zero, including when the center already sits
                // on a clamped edge.
                return;
            }
            // Only the center changes; the caller must run updateEntityMatrix for the move to
            // show.
            dragImageEntity.mDragImageCenterPoint.x += dx;
            dragImageEntity.mDragImageCenterPoint.y += dy;
        }

    }

    /**
     * 计算组件的边界和描边点
     */
    protected void updateBorderGeometry(DragImageEntity dragImageEntity) {
        // Creates the border paint lazily and colours and sizes it by snap state. It then maps the
        // unrotated border, padded by half a stroke on each side, into mDragImageDstPoint and the
        // rotated one into mBorderDstPoint, maps any edit borders, and derives the size ratios.
        if (borderPaint == null) {
            borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderStrokeWidth);
            borderPaint.setShadowLayer(0.2f, 0.5f, 0.5f, getResources().getColor(R.color.black_15));
        }

        // Snapped angles get selectedBorderColor and a wider stroke so the user can see the snap.
        float unit = dragImageEntity.mDragImageShowDegree;
        if (unit == 0 || unit == 90 || unit == 180 || unit == 270) {
            borderPaint.setColor(selectedBorderColor);
            borderPaint.setStrokeWidth(borderStrokeWidth * 1.5f);
        } else {
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderStrokeWidth);
        }

        if (borderPathEffect != null) {
            borderPaint.setPathEffect(borderPathEffect);
        }

        Matrix matrix = new Matrix(dragImageEntity.mDragImageMatrix);
        float scaleX;
        float scaleY;

        // Grows each side by the stroke width around the center, putting half a stroke outside
        // each edge: a 200 px wide entity with a 4 px stroke scales by 1.02 to 204 px.
        scaleX = borderPaint.getStrokeWidth() / (dragImageEntity.mDragImage.getWidth() * dragImageEntity.mDragImageScale) + 1f;
        scaleY = borderPaint.getStrokeWidth() / (dragImageEntity.mDragImage.getHeight() * dragImageEntity.mDragImageScale) + 1f;

        final float realW = dragImageEntity.mDragImage.getWidth() * dragImageEntity.mDragImageScale;
        final float realH = dragImageEntity.mDragImage.getHeight() * dragImageEntity.mDragImageScale;

        // 1.2 times two thirds is 0.8, so a 50 px icon gives a 40 px minimum border side.
        final float maxReduceHW = controlImageSize * 1.2f * 2f / 3f;
        // A small entity gets a uniform scale that lifts its shorter side to that minimum: a 20 by
        // 60 entity scales by 2 to a 40 by 120 frame, keeping the icons apart.
        if (realW <= maxReduceHW || realH <= maxReduceHW) {
            if (realW < realH) {
                scaleX = maxReduceHW / realW;
            } else {
                scaleX = maxReduceHW / realH;
            }
            scaleY = scaleX;
        }

        // Scaling about the center leaves slots 8 and 9 unchanged, so the center stays where
        // updateEntityMatrix put it.
        matrix.postScale(scaleX, scaleY, dragImageEntity.mDragImageDstPoint[8], dragImageEntity.mDragImageDstPoint[9]);

        // Overwrites the entity's dst points with the padded, unrotated corners that drawBorder
        // and drawStrokeFrame stroke inside the rotated canvas.
        matrix.mapPoints(dragImageEntity.mDragImageDstPoint, dragImageEntity.mDragImageSrcPoint);

        if (editBorderPaint == null) {
            editBorderPaint = new Paint();
            editBorderPaint.setAntiAlias(true);
            editBorderPaint.setStyle(Paint.Style.STROKE);
            editBorderPaint.setStrokeWidth(3f);
            editBorderPaint.setPathEffect(new DashPathEffect(new float[] {10, 10}, 5));
            editBorderPaint.setColor(borderColor);

        }

        // Rotation is added only after the unrotated corners are stored, so mBorderDstPoint holds
        // the on-screen corners used by hit tests and icons.
        matrix.postRotate(dragImageEntity.mDragImageShowDegree, dragImageEntity.mDragImageDstPoint[8], dragImageEntity.mDragImageDstPoint[9]);
        matrix.mapPoints(dragImageEntity.mBorderDstPoint, dragImageEntity.mDragImageSrcPoint);

        // Edit borders use the unpadded matrix plus rotation, so they follow the bitmap's true
        // size.
        matrix = new Matrix(dragImageEntity.mDragImageMatrix);

        matrix.postRotate(dragImageEntity.mDragImageShowDegree, dragImageEntity.mDragImageDstPoint[8], dragImageEntity.mDragImageDstPoint[9]);

        // Mapping runs only when source and destination lists have the same length.
        if (dragImageEntity.mEditBorderDstPoint != null && dragImageEntity.mEditBorderSrcPoint != null &&
                dragImageEntity.mEditBorderDstPoint.size() == dragImageEntity.mEditBorderSrcPoint.size()) {
            int numberOfEntriesToTransform = dragImageEntity.mEditBorderDstPoint.size();

            for (int ix = 0; ix < numberOfEntriesToTransform; ++ix) {
                matrix.mapPoints(dragImageEntity.mEditBorderDstPoint.get(ix), dragImageEntity.mEditBorderSrcPoint.get(ix));
            }

            float tmpX;
            float tmpY;
            // With two iterations, slots 0-1 swap with 4-5 and slots 2-3 with 6-7, so each corner
            // icon moves to the opposite corner whenever edit borders exist.
            for (int ix = 0; ix < 4; ix += 2) {
                tmpX = dragImageEntity.mBorderDstPoint[ix];
                tmpY = dragImageEntity.mBorderDstPoint[ix + 1];
                dragImageEntity.mBorderDstPoint[ix] = dragImageEntity.mBorderDstPoint[ix + 4];
                dragImageEntity.mBorderDstPoint[ix + 1] = dragImageEntity.mBorderDstPoint[ix + 5];
                dragImageEntity.mBorderDstPoint[ix + 4] = tmpX;
                dragImageEntity.mBorderDstPoint[ix + 5] = tmpY;
            }

            // Edge 0-1 of the first edit border over edge 1-2 gives the aspect ratio, and edge 0-1
            // over the view width gives the fill ratio: 300 and 100 px in a 1000 px view give 0.3
            // and 3.
            if (null != dragImageEntity.mEditBorderDstPoint && dragImageEntity.mEditBorderDstPoint.size() > 0) {
                float x0 = dragImageEntity.mEditBorderDstPoint.get(0)[0];
                float y0 = dragImageEntity.mEditBorderDstPoint.get(0)[1];
                float x1 = dragImageEntity.mEditBorderDstPoint.get(0)[2];
                float y1 = dragImageEntity.mEditBorderDstPoint.get(0)[3];
                float x2 = dragImageEntity.mEditBorderDstPoint.get(0)[4];
                float y2 = dragImageEntity.mEditBorderDstPoint.get(0)[5];
                float distance1 = (float) Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));
                float distance2 = (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
                dragImageEntity.mEntityToContainerWidthRatio = distance1 / (float) getWidth();
                dragImageEntity.mEntityW2HRatio = distance1 / distance2;
                Logger2.debug(TAG, "## Text fill ratio: " + dragImageEntity.mEntityToContainerWidthRatio);
            }

        }

    }

    /**
     * 根据中心点和缩放值重建组件的变换矩阵
     */
    public void updateEntityMatrix(DragImageEntity dragImageEntity) {
        // Entities not yet laid out have no matrix and are skipped.
        if (dragImageEntity.mDragImageMatrix == null) {
            return;
        }
        // The matrix is rebuilt from scratch, so it always reflects only the current center and
        // scale, never earlier steps.
        dragImageEntity.mDragImageMatrix.reset();
        dragImageEntity.mDragImageMatrix.postTranslate(dragImageEntity.mDragImageCenterPoint.x - dragImageEntity.mDragImage.getWidth() / 2,
                dragImageEntity.mDragImageCenterPoint.y - dragImageEntity.mDragImage.getHeight() / 2);
        // After the translation alone, src slots 8 and 9 map to the center point, which becomes
        // the pivot for the scale.
        dragImageEntity.mDragImageMatrix.mapPoints(dragImageEntity.mDragImageDstPoint, dragImageEntity.mDragImageSrcPoint);

        // No rotation is added here; onDraw rotates the canvas by mDragImageShowDegree instead.
        dragImageEntity.mDragImageMatrix.postScale(dragImageEntity.mDragImageScale, dragImageEntity.mDragImageScale,
                dragImageEntity.mDragImageDstPoint[8],
                dragImageEntity.mDragImageDstPoint[9]);

        // Snap before building the border so its color and width match the snapped degree.
        normalizeShowDegree(dragImageEntity);
        updateBorderGeometry(dragImageEntity);
    }

    /**
     * 增加新的组件
     *
     * @param addNew          是否直接添加新组件
     * @param bitmap          组件的贴图
     * @param locationInfo    位置信息，初始化时有用
     * @param isConfigChanged 若真，会影响组件的缩放值是否需要重新计算
     */
    public void addDragImage(boolean addNew, Bitmap bitmap, DragImageLocationInfo locationInfo, boolean isConfigChanged, boolean isFlip,
                             boolean foregroundMode) {
        // Returns without change for a null or recycled bitmap.
        if (null == bitmap || bitmap.isRecycled()) {
            return;
        }

        // 复制分支会重置 isCopy, 布局时需用进入时的值
        final boolean wasCopy = isCopy;
        // Only the two paths that add an entity set this, and only they notify
        // entitiesChangedListener.
        boolean entityInserted = false;
        DragImageEntity currEntity = null;
        StickerCompose stickerCompose = null;
        // Replacing the bitmap of the current entity: with the default isEntityDrawable the target
        // is the last entity, and its mask and compose entry are reused.
        if (!addNew && !wasCopy && dragImageEntities.size() > 0) {
            findLastVisibleEntity();
            currEntity = dragImageEntities.get(currentIndex);
            stickerCompose = stickerComposes.get(currentIndex);
        } else if (dragImageEntities.size() < 1) {

            // The first entity gets a fresh empty mask and a compose bitmap of the bitmap's size,
            // and its foreground flag decides the bottom-right icon.
            currEntity = new DragImageEntity();
            currEntity.isForegroundLayer = foregroundMode;
            dragImageEntities.add(currEntity);
            Bitmap copyMaskBitmap = null;
            // If either allocation runs out of memory, both are retried with ARGB_4444.
            try {
                copyMaskBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                maskBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

            } catch (OutOfMemoryError oom) {
                Logger2.debug(TAG, "failed to create bitmap with config ARGB_8888, trying to recreate mask bitmap with config RGB_565...");
                copyMaskBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
                maskBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
            }

            // The mask goes into maskBitmaps, while maskBitmap becomes the compose target held by
            // the StickerCompose.
            maskBitmaps.add(copyMaskBitmap);

            tempCanvas = new Canvas(maskBitmap);
            stickerComposes.add(new StickerCompose(maskBitmap, tempCanvas, isFlip));

            entityInserted = true;
        } else {
            // Appending: either a copy of an existing entity or a fresh one with an empty mask.
            currEntity = new DragImageEntity();
            Bitmap copyMaskBitmap;
            boolean composeEnabled = false;
            // Copy source is the last drawable entity when the current one is active, otherwise
            // the last entry; flipBitmap with false copies the mask without recycling it.
            if (isCopy) {
                if (isCurrentActive) {
                    findLastVisibleEntity();
                } else {
                    currentIndex = dragImageEntities.size() - 1;
                }
                // currentIndex now points at the copy's source.
                copyMaskBitmap = flipBitmap(maskBitmaps.get(currentIndex), false);
                final DragImageEntity currentEntity = dragImageEntities.get(currentIndex);
                currEntity.mDragImageDegree = currentEntity.mDragImageDegree;
                currEntity.mDragImageScale = currentEntity.mDragImageScale;
                // The copy takes over the degree, scale, source points, location info, center,
                // alpha and compose flag, but not the matrix or dst points, which layoutEntity
                // rebuilds.
                if(currentEntity.mDragImageSrcPoint!=null) {
                    currEntity.mDragImageSrcPoint = currentEntity.mDragImageSrcPoint.clone();
                }
                if (currentEntity.dragImageLocationInfo != null) {
                    currEntity.dragImageLocationInfo = currentEntity.dragImageLocationInfo.copy();
                }

                if (currentEntity.mDragImageCenterPoint != null) {
                    currEntity.mDragImageCenterPoint = new PointF(currentEntity.mDragImageCenterPoint.x, currentEntity.mDragImageCenterPoint.y);
                }
                currEntity.mAlpha = currentEntity.mAlpha;

                StickerCompose currStickerCompose = stickerComposes.get(currentIndex);
                composeEnabled = currStickerCompose.composeEnabled;
            } else {
                copyMaskBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            }
            // The flag is consumed here; wasCopy keeps the entry value for layoutEntity.
            isCopy = false;
            dragImageEntities.add(currEntity);
            maskBitmaps.add(copyMaskBitmap);

            // A new compose bitmap is made on this path whether or not the entity is a copy.
            maskBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            if (null != maskBitmap) {
                tempCanvas = new Canvas(maskBitmap);
                stickerComposes.add(new StickerCompose(maskBitmap, tempCanvas, isFlip, composeEnabled));
            }

            entityInserted = true;
        }

        selectedMode = true;

        // Flips the mask at the last index when the requested flip state differs from the stored
        // one, keeping mask and sticker orientation in step.
        if (stickerCompose != null) {
            if (stickerCompose.flipped && !isFlip || !stickerCompose.flipped && isFlip) {
                int entityIndex = dragImageEntities.size() - 1;
                maskBitmaps.set(entityIndex, flipBitmap(maskBitmaps.get(entityIndex), true));
            }
            stickerCompose.flipped = isFlip;
        }

        // Source points are reset only when the new bitmap's height differs; otherwise the old
        // width stays in slot 4 so layoutEntity can keep the on-screen width.
        if (currEntity.mDragImage != null &&
                currEntity.mDragImageSrcPoint != null &&
                currEntity.mDragImage.getHeight() != bitmap.getHeight()) {
            initSrcPoints(currEntity, bitmap);
        }

        currEntity.mDragImage = bitmap;

        // Location info already on the entity, for example copied from the source, is kept.
        if (currEntity.dragImageLocationInfo == null && locationInfo != null) {
            currEntity.dragImageLocationInfo = locationInfo;
        }

        if (entityInserted && entitiesChangedListener != null) {
            entitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), selectedMode);
        }

        // Without displayRect the entity is laid out later, when updateDisplayMatrix runs.
        if (displayRect != null) {
            layoutEntity(currEntity, isConfigChanged, wasCopy);
            postInvalidate();
        }
    }

    public void setOnTopLeftImageTouchListener(OnTopLeftImageTouchListener l) {
        this.topLeftTouchListener = l;
    }

    public void setOnTopRightImageTouchListener(OnTopRightImageTouchListener topRightTouchListener) {
        this.topRightTouchListener = topRightTouchListener;
    }

    public void setOnBottomRightImageTouchListener(OnBottomRightImageTouchListener l) {
        this.bottomRightTouchListener = l;
    }

    public void setOnDragViewTouchListener(OnDragViewTouchListener listener) {
        this.dragViewTouchListener = listener;
    }

    /**
     * 将组件中心点限制在显示区域内
     */
    public void clampCenterToBounds(DragImageEntity dragImageEntity) {
        // Requires displayRect; only the center is clamped, so up to half the entity can extend
        // past an edge.
        PointF point = dragImageEntity.mDragImageCenterPoint;
        if (point.x < displayRect.left + insetLeft) {
            point.x = displayRect.left + insetLeft;
        } else if (point.x > displayRect.right - insetRight) {
            point.x = displayRect.right - insetRight;
        }

        if (point.y < displayRect.top + insetTop) {
            point.y = displayRect.top + insetTop;
        } else if (point.y > displayRect.bottom - insetBottom) {
            point.y = displayRect.bottom - insetBottom;
        }
    }

    /**
     * 重新计算组件的布局参数
     *
     * @param isConfigChanged 若真，会影响组件的缩放值是否需要重新计算
     * @param isCopy          是否为复制出来的组件
     */
    public void layoutEntity(DragImageEntity dragImageEntity, boolean isConfigChanged, boolean isCopy) {
        // Works out scale limits and scale, chooses a center from stored info, current position,
        // preset or random spot, restores the degree, rebuilds the point arrays and finally the
        // matrix and border.
        if (bitmapPaint == null) {
            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            bitmapPaint.setFilterBitmap(true);
        }
        // Matrix and center are created on first layout and reused afterwards.
        if (dragImageEntity.mDragImageMatrix == null) {
            dragImageEntity.mDragImageMatrix = new Matrix();
        }
        if (dragImageEntity.mDragImageCenterPoint == null) {
            dragImageEntity.mDragImageCenterPoint = new PointF();
        }

        float dw;
        float dh;
        // Restores the scale relative to the saved layout: initial width 300 on a 1000 px base
        // shown in a 500 px rectangle is 150 px, so a 600 px bitmap gets scale 0.25; the result is
        // clamped to the limits.
        if (isConfigChanged && dragImageEntity.dragImageLocationInfo != null && dragImageEntity.dragImageLocationInfo.getMInitialWidth() > 0 &&
                dragImageEntity.dragImageLocationInfo.getMBaseWidth() > 0 && displayRect != null) {

            // Limits allow up to twice the content width and down to 1 percent of it: for 1000 px
            // content and a 500 px bitmap that is 4 and 0.02.
            float screenWidth = getWidth() - (getPaddingLeft() + getPaddingRight());
            dragImageEntity.mScaleMax = screenWidth * 2 / dragImageEntity.mDragImage.getWidth();
            dragImageEntity.mScaleMin = 0.01f * screenWidth / dragImageEntity.mDragImage.getWidth();
            dragImageEntity.mDragImageScale =
                    (dragImageEntity.dragImageLocationInfo.getMInitialWidth() * displayRect.width() / dragImageEntity.dragImageLocationInfo.getMBaseWidth()) / dragImageEntity.mDragImage.getWidth();

            if (dragImageEntity.mDragImageScale > dragImageEntity.mScaleMax) {
                dragImageEntity.mDragImageScale = dragImageEntity.mScaleMax;
            } else if (dragImageEntity.mDragImageScale < dragImageEntity.mScaleMin) {
                dragImageEntity.mDragImageScale = dragImageEntity.mScaleMin;
            }
        } else if (dragImageEntity.mDragImage.getWidth() >= dragImageEntity.mDragImage.getHeight()) {
            float screenWidth = getWidth() - (getPaddingLeft() + getPaddingRight());
            dragImageEntity.mScaleMax = screenWidth * 2 / dragImageEntity.mDragImage.getWidth();
            dragImageEntity.mScaleMin = 0.01f * screenWidth / dragImageEntity.mDragImage.getWidth();

            if (!isConfigChanged && dragImageEntity.mDragImageSrcPoint != null) {
                // Keeps the old on-screen width for a replaced bitmap: source width 200 at scale 1
                // with a new 400 px bitmap gives 200 / 400 = 0.5, still 200 px.
                dw = dragImageEntity.mDragImageSrcPoint[4] * dragImageEntity.mDragImageScale / dragImageEntity.mDragImage.getWidth();
                dragImageEntity.mDragImageScale = dw;

                if (dragImageEntity.mDragImageScale > dragImageEntity.mScaleMax) {
                    dragImageEntity.mDragImageScale = dragImageEntity.mScaleMax;
                } else if (dragImageEntity.mDragImageScale < dragImageEntity.mScaleMin) {
                    dragImageEntity.mDragImageScale = dragImageEntity.mScaleMin;
                }
            } else {
                // A fresh entity fills widthScale of the content width: 1080 px content at 0.5 and
                // an 800 px bitmap give 540 px and scale 0.675.
                dw = screenWidth * widthScale;
                dragImageEntity.mDragImageScale = dw / dragImageEntity.mDragImage.getWidth();
                float height = dragImageEntity.mDragImage.getHeight() * dragImageEntity.mDragImageScale;
                if (height > dw) {// 适应高度处理
                    float scale = dw / dragImageEntity.mDragImage.getHeight();
                    dragImageEntity.mDragImageScale = scale;
                }
            }

        } else {
            // Portrait branch: the same steps use heights and heightScale.
            float screenHeight = getHeight() - (getPaddingTop() + getPaddingBottom());
            dragImageEntity.mScaleMax = screenHeight * 2 / dragImageEntity.mDragImage.getHeight();
            dragImageEntity.mScaleMin = 0.01f * screenHeight / dragImageEntity.mDragImage.getHeight();
            if (!isConfigChanged && dragImageEntity.mDragImageSrcPoint != null) {
                dh = dragImageEntity.mDragImageSrcPoint[5] * dragImageEntity.mDragImageScale / dragImageEntity.mDragImage.getHeight();
                dragImageEntity.mDragImageScale = dh;
                if (dragImageEntity.mDragImageScale > dragImageEntity.mScaleMax) {
                    dragImageEntity.mDragImageScale = dragImageEntity.mScaleMax;
                } else if (dragImageEntity.mDragImageScale < dragImageEntity.mScaleMin) {
                    dragImageEntity.mDragImageScale = dragImageEntity.mScaleMin;
                }
            } else {
                dh = screenHeight * heightScale;
                dragImageEntity.mDragImageScale = dh / dragImageEntity.mDragImage.getHeight();
                float width = dragImageEntity.mDragImage.getWidth() * dragImageEntity.mDragImageScale;
                if (width > dh) {
                    float scale = dh / dragImageEntity.mDragImage.getWidth();
                    dragImageEntity.mDragImageScale = scale;
                }

            }
        }

        // Restores the center from stored coordinates scaled from the base width to displayRect; a
        // stored coordinate of 0 or less puts the center on that edge.
        if (isConfigChanged && dragImageEntity.dragImageLocationInfo != null && dragImageEntity.dragImageLocationInfo.getMInitialCenterPoint() != null &&
                dragImageEntity.dragImageLocationInfo.getMBaseWidth() > 0) {
            float scaleFactor = displayRect.width() / dragImageEntity.dragImageLocationInfo.getMBaseWidth();
            dragImageEntity.mDragImageCenterPoint.x =
                    dragImageEntity.dragImageLocationInfo.getMInitialCenterPoint().x > 0 ? displayRect.left + dragImageEntity.dragImageLocationInfo.getMInitialCenterPoint().x * scaleFactor : displayRect.left;
            dragImageEntity.mDragImageCenterPoint.y =
                    dragImageEntity.dragImageLocationInfo.getMInitialCenterPoint().y > 0 ? displayRect.top + dragImageEntity.dragImageLocationInfo.getMInitialCenterPoint().y * scaleFactor : displayRect.top;

            int numberOfEntities = dragImageEntities.size();
            if (numberOfEntities > 1) {
                DragImageLocationInfo dragImageLocationInfo = dragImageEntities.get(numberOfEntities - 2).dragImageLocationInfo;

                if (dragImageLocationInfo != null && dragImageLocationInfo.getMInitialCenterPoint() != null) {
                    PointF lastLocation = dragImageLocationInfo.getMInitialCenterPoint();
                    // Two entities with the same stored center are separated by a random 0 to 29
                    // px nudge, and that branch skips clamping.
                    if (dragImageEntity.dragImageLocationInfo.getMInitialCenterPoint().equals(lastLocation.x, lastLocation.y)) {
                        Random random = new Random();
                        int offsetX = random.nextInt(randomOffsetRange);
                        int offsetY = random.nextInt(randomOffsetRange);
                        dragImageEntity.mDragImageCenterPoint.x += offsetX;
                        dragImageEntity.mDragImageCenterPoint.y += offsetY;
                    } else {
                        clampCenterToBounds(dragImageEntity);
                    }
                } else {
                    clampCenterToBounds(dragImageEntity);
                }
            } else {
                clampCenterToBounds(dragImageEntity);
            }
        } else if (dragImageEntity.mDragImageDstPoint != null) {
            dragImageEntity.mDragImageCenterPoint.x = dragImageEntity.mDragImageDstPoint[8];
            dragImageEntity.mDragImageCenterPoint.y = dragImageEntity.mDragImageDstPoint[9];
            clampCenterToBounds(dragImageEntity);
        } else {
            // Only reached on first layout; the entity's on-screen size decides whether a preset
            // position can be used.
            float mDragImageWidth = dragImageEntity.mDragImageScale * dragImageEntity.mDragImage.getWidth();
            float mDragImageHeight = dragImageEntity.mDragImageScale * dragImageEntity.mDragImage.getHeight();
            // Copies, entities without a preset, and entities as wide or tall as the display
            // rectangle skip preset placement.
            if (isCopy || dragImageEntity.dragImageLocationInfo == null ||
                    dragImageEntity.dragImageLocationInfo.getMInitialBorderPosition() == null ||
                    mDragImageWidth >= displayRect.width() || mDragImageHeight >= displayRect.height()) {
                // A sole entity goes to the center ratios.
                if (dragImageEntities.size() == 1) {
                    dragImageEntity.mDragImageCenterPoint.x = displayRect.left + displayRect.width() * centerXRatio;
                    dragImageEntity.mDragImageCenterPoint.y = displayRect.top + displayRect.height() * centerYRatio;
                    clampCenterToBounds(dragImageEntity);
                } else if (isCopy && dragImageEntities.size() > 1) {
                    DragImageLocationInfo dragImageLocationInfo = dragImageEntities.get(dragImageEntities.size() - 1).dragImageLocationInfo;

                    if (dragImageLocationInfo != null && dragImageLocationInfo.getMInitialCenterPoint() != null) {
                        PointF lastLocation = dragImageLocationInfo.getMInitialCenterPoint();
                        if (dragImageEntity.dragImageLocationInfo.getMInitialCenterPoint().equals(lastLocation.x, lastLocation.y)) {
                            Random random = new Random();
                            int offsetX = random.nextInt(randomOffsetRange);
                            int offsetY = random.nextInt(randomOffsetRange);
                            dragImageEntity.mDragImageCenterPoint.x += offsetX;
                            dragImageEntity.mDragImageCenterPoint.y += offsetY;
                        } else {
                            clampCenterToBounds(dragImageEntity);
                        }
                    } else {
                        // Relative offset uses the smaller side: a 200 by 100 copy moves 50 px
                        // right and 100 px down, a 100 by 200 copy 100 px right and 50 px down.
                        float offset = Math.min(mDragImageWidth, mDragImageHeight);
                        if (useRelativeCopyOffset && offset > 0) {
                            if (mDragImageHeight <= mDragImageWidth) {
                                dragImageEntity.mDragImageCenterPoint.x += offset / 2;
                                dragImageEntity.mDragImageCenterPoint.y += offset;
                            } else {
                                dragImageEntity.mDragImageCenterPoint.x += offset;
                                dragImageEntity.mDragImageCenterPoint.y += offset / 2;
                            }
                        } else {
                            dragImageEntity.mDragImageCenterPoint.x += absoluteCopyOffset;
                            dragImageEntity.mDragImageCenterPoint.y += absoluteCopyOffset;
                        }
                        clampCenterToBounds(dragImageEntity);
                    }

                } else {
                    // Non-copy entities without a usable preset land at a random spot.
                    setRandomCenterPoint(dragImageEntity);
                }
            } else {
                placeAtPosition(dragImageEntity, dragImageEntity.dragImageLocationInfo.getMInitialBorderPosition());
            }
        }

        // Only restored layouts take the saved degree; otherwise the current degree is kept.
        if (isConfigChanged && dragImageEntity.dragImageLocationInfo != null) {
            dragImageEntity.mDragImageDegree = dragImageEntity.dragImageLocationInfo.getMInitialDegree();
        }

        // Rebuilt from the current bitmap on every layout, so any earlier source points have
        // already been read above.
        dragImageEntity.mDragImageSrcPoint = new float[] {0, 0, dragImageEntity.mDragImage.getWidth(), 0, dragImageEntity.mDragImage.getWidth(), dragImageEntity.mDragImage.getHeight(), 0,
                dragImageEntity.mDragImage.getHeight(), dragImageEntity.mDragImage.getWidth() / 2f, dragImageEntity.mDragImage.getHeight() / 2f};
        // Clones give arrays of the right length that updateEntityMatrix then overwrites.
        dragImageEntity.mDragImageDstPoint = dragImageEntity.mDragImageSrcPoint.clone();
        dragImageEntity.mBorderDstPoint = dragImageEntity.mDragImageSrcPoint.clone();

        // Edit border rectangles, in bitmap pixels, become ten-float quads in the same layout as
        // the entity's own points.
        if (dragImageEntity.editBorders != null) {
            dragImageEntity.mEditBorderSrcPoint.clear();
            dragImageEntity.mEditBorderDstPoint.clear();
            for (RectF r : dragImageEntity.editBorders) {
                float[] rr = new float[10];
                rr[0] = r.left;
                rr[1] = r.top;
                rr[2] = r.right;
                rr[3] = r.top;
                rr[4] = r.right;
                rr[5] = r.bottom;
                rr[6] = r.left;
                rr[7] = r.bottom;

                // Slots 8 and 9 hold half the width and height, not the rectangle's center.
                rr[8] = r.width() / 2;
                rr[9] = r.height() / 2;

                dragImageEntity.mEditBorderSrcPoint.add(rr);
                dragImageEntity.mEditBorderDstPoint.add(rr.clone());
            }
        }
        // Builds the matrix, snaps the degree and computes all border and edit-border points.
        updateEntityMatrix(dragImageEntity);

    }

    /**
     * Fits the background bitmap inside the padded content area, centred, and writes the result
     * into displayRect and displayMatrix; without a bitmap the content area itself is used. It
     * then re-lays out every entity.
     */
    public void updateDisplayMatrix() {
        if (displayMatrix == null) {
            displayMatrix = new Matrix();
        }
        displayMatrix.reset();

        final int dw = getWidth() - (getPaddingLeft() + getPaddingRight());
        final int dh = getHeight() - (getPaddingTop() + getPaddingBottom());

        int w = dw;
        int h = dh;
        if (displayBitmap != null) {
            w = displayBitmap.getWidth();
            h = displayBitmap.getHeight();
        }

        final int drawableWidth = w;
        final int drawableHeight = h;

        float scaleFactor;

        // Nothing changes while the view or bitmap has a zero size, so displayRect stays null on
        // the first pass before layout.
        if (dh > 0 && dw > 0 && drawableWidth > 0 && drawableHeight > 0) {
            if (displayRect == null) {
                displayRect = new RectF();
            }

            // Compares aspect ratios by cross-multiplying: content 1000 by 800 with a 2000 by 1000
            // bitmap is wider, so the scale is 0.5, the shown height is 500 and the top is 150
            // plus padding.
            if (drawableWidth * dh > drawableHeight * dw) {
                scaleFactor = dw * 1.0f / drawableWidth;
                float drawableHeightInDisplay = drawableHeight * scaleFactor;
                displayRect.set(getPaddingLeft(), (dh - drawableHeightInDisplay) / 2 + getPaddingTop(),
                        dw + getPaddingLeft(), (dh + drawableHeightInDisplay) / 2 + getPaddingTop());
            } else {
                scaleFactor = dh * 1.0f / drawableHeight;
                float drawableWidthInDisplay = drawableWidth * scaleFactor;

                displayRect.set((dw - drawableWidthInDisplay) / 2 + getPaddingLeft(), getPaddingTop(),
                        (dw + drawableWidthInDisplay) / 2 + getPaddingLeft(), dh + getPaddingTop());
            }

            displayMatrix.postScale(scaleFactor, scaleFactor);
            // Moves the scaled bitmap's center onto displayRect's center.
            displayMatrix.postTranslate(displayRect.centerX() - drawableWidth * scaleFactor / 2, displayRect.centerY() - drawableHeight * scaleFactor / 2);

            // Laid out with isConfigChanged false, so entities keep their centers and on-screen
            // sizes but are clamped to the new rectangle.
            for (DragImageEntity dragImageEntity : dragImageEntities) {
                layoutEntity(dragImageEntity, false, false);
            }
            invalidate();
        }

    }

    public int removeCurrentEntity() {
        // Requires a valid index; removes the current entity when it is active, otherwise the last
        // one, and returns the removed index.
        int lastEntity = isCurrentActive ? currentIndex : dragImageEntities.size() - 1;
        dragImageEntities.remove(lastEntity);
        // After a removal the last entity becomes the default target again.
        isCurrentActive = false;
        // The mask and compose bitmaps are recycled, so any reference obtained earlier through the
        // getters must not be drawn afterwards.
        if (maskBitmaps.size() > 0) {
            maskBitmaps.remove(lastEntity).recycle();
            stickerComposes.remove(lastEntity).composeBitmap.recycle();
        }

        if (entitiesChangedListener != null) {
            entitiesChangedListener.onEntitiesChanged(dragImageEntities.size(), selectedMode);
        }
        return lastEntity;
    }

    /**
     * These getters return the live lists, so changes made by callers also change what this view
     * draws.
     */
    public List<StickerCompose> getStickerComposes() {
        return stickerComposes;
    }

    public List<Bitmap> getDragImageMasks() {
        return maskBitmaps;
    }

    public ArrayList<DragImageEntity> getDragImageEntities() {
        return dragImageEntities;
    }

    public Paint getDragImagePaint() {
        return bitmapPaint;
    }

    public Paint getBorderPaint() {
        return borderPaint;
    }

    protected void drawBorder(DragImageEntity dragImageEntity, Canvas canvas) {
        // Strokes the padded, unrotated quad inside the canvas rotation set by onDraw, extending
        // horizontal edges by half the stroke to close the corners.
        float halfWidth = borderPaint.getStrokeWidth() / 2;
        if (dragImageEntity.mDragImageDstPoint == null || dragImageEntity.mDragImageDstPoint.length <= 0) {
            return;
        }
        canvas.drawLine(dragImageEntity.mDragImageDstPoint[0] - halfWidth, dragImageEntity.mDragImageDstPoint[1], dragImageEntity.mDragImageDstPoint[2] + halfWidth, dragImageEntity.mDragImageDstPoint[3], borderPaint);
        canvas.drawLine(dragImageEntity.mDragImageDstPoint[2], dragImageEntity.mDragImageDstPoint[3] + halfWidth, dragImageEntity.mDragImageDstPoint[4], dragImageEntity.mDragImageDstPoint[5] - halfWidth, borderPaint);
        canvas.drawLine(dragImageEntity.mDragImageDstPoint[4] + halfWidth, dragImageEntity.mDragImageDstPoint[5], dragImageEntity.mDragImageDstPoint[6] - halfWidth, dragImageEntity.mDragImageDstPoint[7], borderPaint);
        canvas.drawLine(dragImageEntity.mDragImageDstPoint[6], dragImageEntity.mDragImageDstPoint[7] - halfWidth, dragImageEntity.mDragImageDstPoint[0], dragImageEntity.mDragImageDstPoint[1] + halfWidth, borderPaint);
    }

    public void setDragImageTranparentcy(int transparentcy) {
        if (dragImageEntities.size() < 1) {
            return;
        }
        // Targets the current entity when it is active, otherwise the last one if it is drawable.
        if (isCurrentActive && currentIndex >= 0) {
            dragImageEntities.get(currentIndex).mAlpha = transparentcy;
            invalidate();
        } else if (isEntityDrawable(dragImageEntities.get(dragImageEntities.size() - 1))) {
            dragImageEntities.get(dragImageEntities.size() - 1).mAlpha = transparentcy;
            invalidate();
        }
    }

    /**
     * mDragImageEntities透明度
     *
     * @return 当存在多个mDragImageEntities时, 返回值为最后一个添加的mDragImageEntities. 当不存在可用的组件时, 返回值为0.
     */
    public int getDragImageTransparency() {
        // Always reads the last entry, even when a different current entity was changed by the
        // setter.
        if (this.dragImageEntities.size() < 1) {
            return 0;
        }
        return dragImageEntities.get(dragImageEntities.size() - 1).mAlpha;
    }

    public void setBottomRightImage(Bitmap bitmap) {
        if (null != bitmap && !bitmap.isRecycled()) {
            this.bottomRightImage = bitmap;
            this.controlImageSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    public void setBottomRightImageForScale(Bitmap bitmap) {
        if (null != bitmap && !bitmap.isRecycled()) {
            this.bottomRightImageForScale = bitmap;
            this.controlImageSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /**
     * 左上角控制图片, 用于水平翻转
     */
    public void setTopLeftImage(Bitmap bitmap) {
        // Like the other icon setters, it replaces controlImageSize with the larger side of this
        // bitmap.
        if (null != bitmap && !bitmap.isRecycled()) {
            this.topLeftImage = bitmap;
            this.controlImageSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /**
     * 右上角控制图片
     */
    public void setTopRightImage(Bitmap bitmap) {
        if (null != bitmap && !bitmap.isRecycled()) {
            this.topRightImage = bitmap;
            this.controlImageSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /**
     * Holds one sticker's bitmap, placement, derived points, alpha and edit borders. Every point
     * array uses ten floats: four corners clockwise from the top-left, then the center.
     */
    @EssenceEvaluable(customizedDigestDimensions = "content", dimensions = "content")
    public static class DragImageEntity implements Cloneable {
        public Bitmap mDragImage;
        /**
         * Recomputed only when the entity has edit borders; otherwise they keep their starting
         * value of 1.
         */
        public float mEntityToContainerWidthRatio = 1;
        public float mEntityW2HRatio = 1;
        public Bitmap mDragMask;

        /**
         * Center in view coordinates; moves and clamping change this point, and updateEntityMatrix
         * builds the matrix from it.
         */
        public PointF mDragImageCenterPoint;

        /**
         * Accumulated raw rotation between -360 and 360; drawing uses mDragImageShowDegree, which
         * is kept between 0 and 360 and snapped near right angles.
         */
        public float mDragImageDegree = 0;

        public float mDragImageShowDegree = 0;

        public float mDragImageScale = 1f;

        /**
         * Source points in bitmap pixels; dst points are the padded, unrotated corners in view
         * coordinates, with the laid-out center in slots 8 and 9.
         */
        public float[] mDragImageSrcPoint = null;
        public float[] mDragImageDstPoint = null;

        /**
         * 边框变换后的坐标
         */
        private float[] mBorderDstPoint = null;

        /**
         * Translation and scale only; rotation is applied by canvas in onDraw.
         */
        public Matrix mDragImageMatrix = null;

        /**
         * 图片编辑框框位置
         */
        private RectF[] editBorders;

        /**
         * Source and destination edit quads are kept at the same length so updateBorderGeometry
         * can map them pair by pair.
         */
        private List<float[]> mEditBorderSrcPoint = new ArrayList<>();

        private List<float[]> mEditBorderDstPoint = new ArrayList<>();
        /**
         * 透明度
         */
        public int mAlpha = 255;

        /**
         * Stored for callers; the flip state this class acts on is kept in StickerCompose.flipped.
         */
        public boolean isFlip;

        public int materialType = -1;

        /**
         * Read from the first entity only, to choose the bottom-right icon.
         */
        private boolean isForegroundLayer = false;

        /**
         * 最大可放大至画布宽度的两倍，最小为画布宽的1%
         */
        private float mScaleMax;
        /**
         * Limits set by layoutEntity and enforced by scaleByTouch and layoutEntity itself.
         */
        private float mScaleMin;
        private DragImageLocationInfo dragImageLocationInfo;

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        /**
         * Deep-copies the center, location info, matrix, point arrays and edit borders so the copy
         * can be moved independently; bitmaps such as mDragImage and mDragMask are shared with the
         * original.
         */
        public DragImageEntity copy() {
            DragImageEntity dragImageEntityNew = null;
            try {
                dragImageEntityNew = (DragImageEntity) super.clone();

                if (mDragImageCenterPoint != null) {
                    dragImageEntityNew.mDragImageCenterPoint = new PointF(mDragImageCenterPoint.x, mDragImageCenterPoint.y);
                }
                if (dragImageLocationInfo != null) {
                    dragImageEntityNew.dragImageLocationInfo = dragImageLocationInfo.copy();

                }
                if (mDragImageMatrix != null) {
                    dragImageEntityNew.mDragImageMatrix = new Matrix(mDragImageMatrix);
                }

                if (mDragImageSrcPoint != null) {
                    dragImageEntityNew.mDragImageSrcPoint = new float[mDragImageSrcPoint.length];
                    System.arraycopy(mDragImageSrcPoint, 0, dragImageEntityNew.mDragImageSrcPoint, 0, mDragImageSrcPoint.length);
                }

                if (mDragImageDstPoint != null) {
                    dragImageEntityNew.mDragImageDstPoint = new float[mDragImageDstPoint.length];
                    System.arraycopy(mDragImageDstPoint, 0, dragImageEntityNew.mDragImageDstPoint, 0, mDragImageDstPoint.length);
                }

                if (mBorderDstPoint != null) {
                    dragImageEntityNew.mBorderDstPoint = new float[mBorderDstPoint.length];
                    System.arraycopy(mBorderDstPoint, 0, dragImageEntityNew.mBorderDstPoint, 0, mBorderDstPoint.length);
                }

                if (editBorders != null) {
                    dragImageEntityNew.editBorders = new RectF[editBorders.length];
                    for (int i = 0; i < editBorders.length; i++) {
                        dragImageEntityNew.editBorders[i] = new RectF(editBorders[i]);
                    }
                }

                if (mEditBorderSrcPoint != null) {
                    dragImageEntityNew.mEditBorderSrcPoint = new ArrayList<>();
                    for (float[] aMEditBorderSrcPoint : mEditBorderSrcPoint) {
                        float[] dst = new float[aMEditBorderSrcPoint.length];
                        System.arraycopy(aMEditBorderSrcPoint, 0, dst, 0, aMEditBorderSrcPoint.length);
                        dragImageEntityNew.mEditBorderSrcPoint.add(dst);
                    }
                }
                if (mEditBorderDstPoint != null) {
                    dragImageEntityNew.mEditBorderDstPoint = new ArrayList<>();
                    for (float[] aMEditBorderDstPoint : mEditBorderDstPoint) {
                        float[] dst = new float[aMEditBorderDstPoint.length];
                        System.arraycopy(aMEditBorderDstPoint, 0, dst, 0, aMEditBorderDstPoint.length);
                        dragImageEntityNew.mEditBorderDstPoint.add(dst);
                    }

                }

            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return dragImageEntityNew;
        }

        @MethodDimension(dimension = "content")
        public int getContentEssenceDigest() {
            // Combines the object's hash code with a hash of the matrix's short string, so any
            // change of matrix values changes the digest.
            return (hashCode() + "" + (mDragImageMatrix == null ? EssenceDigest.NULL_DIGEST : mDragImageMatrix.toShortString().hashCode())).hashCode();
        }

        public DragImageLocationInfo getDragImageLocationInfo() {
            return dragImageLocationInfo;
        }
    }

    /**
     * Scans back from the end for the first entity that isEntityDrawable accepts, stores its index
     * in currentIndex and returns it, or -1 when there is none or the list is empty.
     */
    public int findLastVisibleEntity() {
        int initialCurrentIndex = -1;
        if (dragImageEntities.size() > 0) {
            initialCurrentIndex = dragImageEntities.size() - 1;
            while (initialCurrentIndex >= 0 && !isEntityDrawable(dragImageEntities.get(initialCurrentIndex))) {
                --initialCurrentIndex;
            }
        }
        currentIndex = initialCurrentIndex;
        return initialCurrentIndex;
    }

    public void setGuideLineEnable(boolean enable) {
        guideLineEnabled = enable;
    }

    /**
     * See onlyCenterGuide for which parts of the guides can still change after the first draw.
     */
    public void setOnlyCenterGuideLine(boolean onlyCenter) {
        onlyCenterGuide = onlyCenter;
    }

    @Nullable
    public DragImageEntity getFirstDragImageEntity() {
        if (dragImageEntities != null && dragImageEntities.size() > 0) {
            return dragImageEntities.get(0);
        }
        return null;
    }

    /**
     * Scale changes by the change in finger span divided by 300, not by the ratio of spans: going
     * from 100 to 160 px multiplies the scale by 1.2, and the result is clamped to mScaleMin and
     * mScaleMax.
     */
    public void scaleByTouch(DragImageEntity currentEntity, MotionEvent event) {
        if (touchLocked) {
            return;
        }

        float distance;

        if (event.getPointerCount() >= 2) {
            float[] mappedTouchPoint1 = getCutoutScaleView().getMappedTouchPointAt(event, 0);
            float[] mappedTouchPoint2 = getCutoutScaleView().getMappedTouchPointAt(event, 1);

            distance = distance(new PointF(mappedTouchPoint1[0], mappedTouchPoint1[1]),
                    new PointF(mappedTouchPoint2[0], mappedTouchPoint2[1]));
        } else {
            // A single finger scales only in rotate mode, using its distance from the entity
            // center.
            if (!isRotating) {
                return;
            }
            float[] mappedTouchPoint = getCutoutScaleView().getMappedTouchPoint(event);
            distance = distance(new PointF(mappedTouchPoint[0], mappedTouchPoint[1]),
                    new PointF(currentEntity.mDragImageDstPoint[8], currentEntity.mDragImageDstPoint[9]));
        }

        float scale = (distance - lastDistance) / 300f + 1;

        if (currentEntity.mDragImageScale * scale > currentEntity.mScaleMax) {
            currentEntity.mDragImageScale = currentEntity.mScaleMax;
        } else if (currentEntity.mDragImageScale * scale < currentEntity.mScaleMin) {
            currentEntity.mDragImageScale = currentEntity.mScaleMin;
        } else {
            currentEntity.mDragImageScale = currentEntity.mDragImageScale * scale;
        }
        // The baseline advances even when clamped, so moving back immediately shrinks the entity
        // again.
        lastDistance = distance;
    }

    /**
     * Callbacks for the last entity's gesture; border points passed are its rotated on-screen
     * corners.
     */
    public interface OnDragViewTouchListener {
        void onTouchEnded();

        void onEntityMoved(float[] borderDstPoint);

        void onEntityReleased(float[] borderDstPoint);

        void onTouchStarted();

        void onTouchMoved(float x, float y, float[] borderDstPoint);
    }

    /**
     * @param needZoomRotateControl 是否显示右下角缩放旋转控制图片
     */
    public void setNeedZoomRotateControlImage(boolean needZoomRotateControl) {
        this.needZoomRotateControl = needZoomRotateControl;
    }

    public void setNeedHorizontalFlipControlImage(boolean needHorizontalFlipControl) {
        this.needHorizontalFlipControl = needHorizontalFlipControl;
    }

    public void setNeedTopRightControlImage(boolean needTopRightControl) {
        this.needTopRightControl = needTopRightControl;
    }

    public void setOnDragEntitiesChangedListener(OnEntitiesChangedListener l) {
        entitiesChangedListener = l;
    }

    /**
     * Redraws only on a real change.
     */
    public void setSelectedMode(boolean selected) {
        if (selectedMode != selected) {
            selectedMode = selected;
            invalidate();
        }
    }

    public interface OnEntitiesChangedListener {

        void onEntitiesChanged(int count, boolean selected);
    }

    public void setIsAlwaysInSelectedMode(boolean b) {
        alwaysSelected = b;
        // Turning it off leaves selectedMode as it was.
        if (b) {
            selectedMode = b;
            invalidate();
        }
    }

    public interface OnEraserDrawListener {
    }

    public void setEraserDrawListener(OnEraserDrawListener eraserDrawListener) {
        this.eraserDrawListener = eraserDrawListener;
    }

    /**
     * Entering hides selection, runs the red frame fade, points the mask canvas at the current
     * entity's mask, caches a copy, builds the inverse eraser matrix and snapshots every matrix
     * and center for panning. Leaving restores the snapshot, drops the mask canvas and runs the
     * fade again.
     */
    public void setStickerEraserPage(boolean isStickerEraserPage) {
        this.isStickerEraserPage = isStickerEraserPage;

        DragImageEntity dragImageEntity = null;

        if (isStickerEraserPage) {
            selectedMode = false;
            isErasing = true;

            if (fadeAnimator == null) {
                createAnimators();
            }

            // The fade starts before the mask check, so the frame flashes even when there are no
            // masks.
            fadeAnimator.start();
            if (maskBitmaps.size() <= 0) {
                return;
            }

            // Requires currentIndex to be valid here.
            updateStickerCanvas();
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                cachedBitmap.recycle();
            }

            cachedBitmap = Bitmap.createBitmap(currentMaskBitmap);

            if (dragImageEntities.size() > 0) {
                dragImageEntity = dragImageEntities.get(currentIndex);
            }
            if (null != dragImageEntity) {
                // Same inverse as finishEraserAnimation: sticker matrix, then its shown rotation
                // about its center, inverted.
                eraserMatrix.set(dragImageEntity.mDragImageMatrix);
                eraserMatrix.postRotate(dragImageEntity.mDragImageShowDegree, dragImageEntity.mDragImageDstPoint[8],
                        dragImageEntity.mDragImageDstPoint[9]);
                eraserMatrix.invert(eraserMatrix);
            }

            // The display snapshot is only taken when displayRect exists, but entity snapshots are
            // always refreshed.
            if (displayRect != null) {
                savedDisplayRect.set(displayRect);
                savedDisplayMatrix.set(displayMatrix);
            }
            // The pan accumulator starts at identity so translateAll measures pans from this
            // snapshot.
            entityMatrix.reset();
            savedEntityMatrices.clear();
            savedEntityCenters.clear();
            for (DragImageEntity entity : dragImageEntities) {
                savedEntityMatrices.add(new Matrix(entity.mDragImageMatrix));
                savedEntityCenters.add(new PointF(entity.mDragImageDstPoint[8], entity.mDragImageDstPoint[9]));
            }
        } else {
            // Only undoes pans when zoomScale differs from 1.
            resetTransformState();

            maskCanvas = null;
            isErasing = true;
            if (fadeAnimator == null) {
                createAnimators();
            }

            fadeAnimator.start();
        }

        postInvalidate();
    }

    public void setStickerEraserMode(int mode) {
        stickerEraserMode = mode;

    }

    public void setOnBottomLeftImageTouchListener(OnBottomLeftImageTouchListener bottomLeftTouchListener) {
        this.bottomLeftTouchListener = bottomLeftTouchListener;
    }

    public interface OnBottomLeftImageTouchListener {
    }

    public interface OnTopRightImageTouchListener {
    }

    public interface OnBottomRightImageTouchListener {
    }

    public interface OnTopLeftImageTouchListener {
    }

    /**
     * Per-entity scratch bitmap and canvas for composing the sticker with its mask; composeEnabled
     * forces recomposition every frame, and flipped records the mask's current orientation.
     */
    public class StickerCompose {
        public Bitmap composeBitmap;
        public Canvas composeCanvas;
        public boolean flipped;
        public boolean composeEnabled = false;

        public StickerCompose(Bitmap bitmap, Canvas canvas, boolean isFlip) {
            composeBitmap = bitmap;
            composeCanvas = canvas;
            flipped = isFlip;
        }

        /**
         * Used for appended entities so a copy keeps its source's compose setting.
         */
        public StickerCompose(Bitmap bitmap, Canvas canvas, boolean isFlip, boolean enabled) {

            composeBitmap = bitmap;
            composeCanvas = canvas;
            flipped = isFlip;
            composeEnabled = enabled;
        }
    }
}
