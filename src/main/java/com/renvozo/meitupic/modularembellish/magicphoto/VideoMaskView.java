/*
 * A zoomable overlay on its child views where the user draws three kinds of strokes into an
 * offscreen bitmap: action type 0 is a dashed line ending in an arrowhead, type 1 a dashed mask
 * line, and type 2 an eraser that cuts pixels out with DST_OUT. onTouchEvent maps each touch
 * through the inverse of contentMatrix into unzoomed view space, builds currentPath there, and
 * stores the points as fractions of contentRect. finishStroke then packs path and points into a
 * DaubAction for DrawActionListener. Saved actions in the shared daubActions list are repainted by
 * redraw, and dispatchDraw paints the children and the bitmap through the same contentMatrix.
 * Two-finger moves pan and zoom that matrix, animateVaryReturn settles the scale back into 1..5
 * when a finger lifts, and a double tap animates back to scale 1 with zero translation.
 */
package com.renvozo.meitupic.modularembellish.magicphoto;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.uxkit.util.codingUtil.MatrixUtils;
import com.renvozo.pug.core.PugLog;

import java.util.ArrayList;
import java.util.List;

import display.DensityUtils;

/**
 * 绘制路径的View
 */
public class VideoMaskView extends FrameLayout {
    /**
     * 开始绘制前手指需要移动的距离阈值
     */
    private static final int TOUCH_RADIUS = DensityUtils.dpToPx(8f);
    /**
     * Stroke width of fillPaint for the start dot and arrowhead, and of strokePaint in type 0;
     * like the other sizes here it is converted from dp to pixels once.
     */
    private static final int DOT_STROKE_WIDTH = DensityUtils.dpToPx(2f);
    /**
     * Used as both dash and gap length of the type 0 dashed line.
     */
    private static final int DASH_GAP = DensityUtils.dpToPx(6f);
    /**
     * Radius of the dot drawn at a type 0 stroke's start point, both live and in redraw.
     */
    private static final int DOT_RADIUS = DensityUtils.dpToPx(3f);
    /**
     * Length of each of the two arrowhead arms drawn by drawArrow.
     */
    private static final int ARROW_LENGTH = DensityUtils.dpToPx(7f);
    /**
     * Stroke width, and on the next line dash and gap length, for type 1 mask lines.
     */
    private static final int DASH_STROKE_WIDTH = DensityUtils.dpToPx(2f);
    private static final int DASH_LENGTH = DensityUtils.dpToPx(6f);
    /**
     * Serves as the eraser stroke width and also as the radius and rough spacing of the circles
     * that addStampCircles adds to an eraser path.
     */
    private static final int ERASE_WIDTH = DensityUtils.dpToPx(6f);
    /**
     * Raw screen position of the latest touch; dispatchDraw draws the eraser ring here after
     * restoring the canvas, so it is not mapped through contentMatrix.
     */
    private final PointF touchPoint = new PointF();
    /**
     * Midpoint of the two fingers at the previous pinch step, updated on every step;
     * onPivotScaleStep also uses it as a scale pivot.
     */
    private final PointF pinchCenter = new PointF();
    /**
     * Scratch point holding the current pinch midpoint before it is copied into pinchCenter.
     */
    private final PointF pinchMidPoint = new PointF();
    /**
     * Pan and zoom transform applied to the child views and the drawing bitmap in dispatchDraw;
     * identity means the content sits at its laid-out place at scale 1.
     */
    private final Matrix contentMatrix = new Matrix();
    /**
     * Inverted from contentMatrix on each touch event to map screen points back into unzoomed view
     * space, the space of currentPath, contentRect and the bitmap.
     */
    private final Matrix inverseMatrix = new Matrix();
    /**
     * Whole view at origin (0,0), filled by a posted call after construction; while it is still
     * empty the bounds check in ACTION_MOVE fails.
     */
    private final RectF viewRect = new RectF();
    // 照片正常显示情况下的区域，确保存储轨迹时相对于照片的值是固定的
    private final RectF contentRect = new RectF();
    private final RectF viewRectCopy = new RectF();
    /**
     * contentRect mapped through contentMatrix; remapped before each settle or reset animation and
     * read by the offset helpers.
     */
    private final RectF transformedRect = new RectF();
    /**
     * Canvas over drawBitmap, created together with it on the first touch or loadDrawnPaths call;
     * redraw and drawArrow do nothing while it is null.
     */
    @Nullable
    private Canvas drawCanvas;
    /**
     * ARGB bitmap sized to the view when first created; all strokes are painted into it in
     * unzoomed coordinates.
     */
    @Nullable
    private Bitmap drawBitmap;
    // 记录Path轨迹
    private List<PointF> touchPoints;
    /**
     * Points of the current type 0 stroke as fractions of contentRect, spaced 0.01 apart; only the
     * last two are read, to aim the arrowhead, and the list is dropped after each stroke.
     */
    private List<PointF> pathPoints;
    /**
     * Restyled by applyPaintStyle for each action type; live drawing and redraw share it, which is
     * why redraw sets the live style back when it ends.
     */
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Fills the start dot and draws the arrowhead lines.
     */
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Thin ring that shows the eraser position while erasing.
     */
    private Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Stroke under construction in unzoomed view coordinates; a new Path is made on each
     * ACTION_DOWN while drawing is enabled, and the finished one is passed into the DaubAction.
     */
    private Path currentPath = new Path();
    /**
     * Measures currentPath for type 0 only; finishStroke sets it to null, and ACTION_DOWN in type
     * 0 or the next type 0 move recreates it.
     */
    private PathMeasure pathMeasure = new PathMeasure(currentPath, false);
    /**
     * Unzoomed position of ACTION_DOWN, the start of the stroke and the centre of its distance
     * threshold.
     */
    private float startX, startY;
    /**
     * Unzoomed position of the previous event, updated at the end of every ACTION_MOVE and used as
     * the control point of each quadratic segment.
     */
    private float lastX;
    private float lastY;
    /**
     * When false, a second finger never starts zooming.
     */
    private boolean varyEnable = true;
    /**
     * When false, ACTION_DOWN sets the state to idle, so no stroke starts.
     */
    private boolean drawEnable = true;
    /**
     * Time of the previous tap release; a second release within 300 ms resets the zoom.
     */
    private long lastTapTime;
    // 计算双指在屏幕上的距离
    private float pinchDistance = 1;
    /**
     * Saved actions owned by the caller and kept by reference; this view reads them in redraw,
     * sets their visible flags in replayDaubActions and passes the list to DaubAction's helpers,
     * but never adds to it.
     */
    @Nullable
    private ArrayList<DaubAction> daubActions;
    // 当前动作的回调
    @Nullable
    private DrawActionListener drawActionListener;
    // 当前选中的类型
    private int actionType = 0;
    // 当前处于的状态
    private int touchState = STATE_PRESSED;
    /**
     * 空闲状态
     */
    private static final int STATE_IDLE = 0;

    /**
     * 双指缩放状态
     */
    private static final int STATE_ZOOMING = 1;

    /**
     * 单指按下，尚未开始绘制的状态
     */
    private static final int STATE_PRESSED = 2;

    /**
     * 单指绘制状态
     */
    private static final int STATE_DRAWING = 3;

    /**
     * Configures the three paints, with strokePaint in the live type 0 style, and posts the
     * viewRect setup because getWidth and getHeight return zero before the view is laid out.
     */
    public VideoMaskView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        strokePaint.setFilterBitmap(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        applyPaintStyle(actionType, true);

        fillPaint.setFilterBitmap(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStrokeWidth(DOT_STROKE_WIDTH);

        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStrokeWidth(DensityUtils.dpToPxFloat(1f));
        post(this::initViewRect);
    }

    /**
     * 初始化全局的ViewRect，不包含padding和外边距的区域
     */
    private void initViewRect() {
        // Coordinates are the view's own, so left and top are zero; addTouchPoint and
        // loadDrawnPaths subtract them anyway.
        viewRect.set(0, 0, getWidth(), getHeight());
        viewRectCopy.set(viewRect);

        PugLog.printLevel1("MagicPhotoVideoMaskView", "VideoMaskView: mViewRectF=" + viewRect);
    }

    /**
     * 计算内容的大小
     */
    private void updateContentRect(int contentWidth, int contentHeight) {
        // Fits the content's aspect ratio inside the view, centred, and stores the result in
        // contentRect, the reference frame for every saved point.
        int width = getWidth();
        int height = getHeight();

        // wr is content height over width and vr is view height over width. The rect always spans
        // one full view dimension, is centred in the other and stays inside the view. A content
        // width of zero makes wr infinite, which gives a zero-width rect at the centre. Both
        // sizes zero give NaN, which falls through to the full-view branch.
        float wr = 1.f * contentHeight / contentWidth;
        // Example: a 1080x1920 view (vr 1.78) with 1080x1080 content (wr 1) takes the first
        // branch, min is 1080, and the rect spans the full width from top 420 to bottom 1500.
        float vr = 1.f * height / width;
        if (wr < vr) {
            float min = wr * width;
            contentRect.left = 0;
            contentRect.right = width;
            contentRect.top = (height - min) / 2;
            contentRect.bottom = contentRect.top + min;
        } else if (wr > vr) {
            float min = height / wr;
            contentRect.left = (width - min) / 2;
            contentRect.right = contentRect.left + min;
            contentRect.top = 0;
            contentRect.bottom = height;
        } else {
            contentRect.left = 0;
            contentRect.right = width;
            contentRect.top = 0;
            contentRect.bottom = height;
        }
        // Resets the mapped rect to the unzoomed one so the offset helpers see a consistent value
        // before any animation remaps it.
        transformedRect.set(contentRect);

        PugLog.printLevel1("MagicPhotoVideoMaskView", "setContentRectF: mContentRectF=" + contentRect);
    }

    /**
     * Added after the scale and translate listeners on the same animator, so each frame redraws
     * once the matrix has been updated.
     */
    private void onAnimInvalidate(ValueAnimator anim) {
        invalidate();
    }

    private void onResetAnimInvalidate(ValueAnimator anim) {
        invalidate();
    }

    /**
     * 沿两点之间添加圆形印章
     */
    private void addStampCircles(@NonNull Path path, float startX, float startY, float lastX, float lastY, float radius) {
        // Stamps circles from the first point to the second: count is the distance divided by
        // radius, rounded down, and circles sit at i/count for i from 0 to count, so both ends are
        // covered and neighbours are one to two radii apart. Example: distance 20 with radius 6
        // gives count 3 and four circles 6.67 apart. A distance of at most one radius adds a
        // single circle at the second point.
        float distance = distance(lastX, lastY, startX, startY);
        if (distance > radius) {
            int count = (int) (distance / radius);
            for (int i = 0; i <= count; i++) {
                float percent = i * 1f / count;
                path.addCircle(lerp(startX, lastX, percent), lerp(startY, lastY, percent), radius, Path.Direction.CW);
            }
        } else {
            path.addCircle(lastX, lastY, radius, Path.Direction.CW);
        }
    }

    /**
     * 完成本次绘制
     */
    private void finishStroke(float lastX, float lastY, boolean continueLine) {
        // Types 0 and 1 finish the curve toward the midpoint of the previous and final points, as
        // moves do, then rebuild the bitmap from saved actions and draw the new path on top; type
        // 2 reports the erase instead. With continueLine true, types 1 and 2 skip adding the final
        // point.
        if (actionType == 0) {
            addTouchPoint(lastX, lastY);
            // 记录最近一个点，和ACTION UP的位置
            this.addPathPoint(lastX, lastY);
            currentPath.quadTo(this.lastX, this.lastY, (lastX + this.lastX) / 2, (lastY + this.lastY) / 2);

            // Repaints saved actions without invalidating, so the draws that follow add the live
            // stroke before postInvalidate below shows the frame.
            redraw(false, false);
            drawCanvas.drawCircle(startX, startY, DOT_RADIUS, fillPaint);
            drawCanvas.drawPath(currentPath, strokePaint);

            //这里选取铅笔标记最后一个点的位置
            int width = 0;
            // atan2(dx, dy) measures from the y axis; both branches equal 90 minus that angle
            // modulo 360, giving canvas rotation degrees from the x axis, and the else branch
            // keeps width within -180..180. Example: a rightward last step gives 90 and width 0, a
            // downward step gives 0 and width 90, an up-left step gives -135 and width -135.
            if (pathPoints.size() > 1) {
                double dx = (double) pathPoints.get(pathPoints.size() - 1).x - pathPoints.get(pathPoints.size() - 2).x;
                double dy = (double) pathPoints.get(pathPoints.size() - 1).y - pathPoints.get(pathPoints.size() - 2).y;
                //反切值
                width = (int) (Math.atan2(dx, dy) * 180 / Math.PI);
                if (width >= -90 && width <= 180) {
                    width = -width + 90;
                } else {
                    width = -width - 270;
                }
            } else {
                // With fewer than two samples, getPosTan writes the tangent at the path's end into
                // pos, since the position argument is null, and its angle is already in canvas
                // rotation degrees.
                float[] pos = new float[2];
                pathMeasure.getPosTan(pathMeasure.getLength(), null, pos);
                width = (int) ((Math.atan2(pos[1], pos[0]) * 180) / Math.PI);
            }
            // Dropped after each stroke, as is pathPoints below.
            pathMeasure = null;
            drawArrow(width, lastX, lastY);
            postInvalidate();

            // When a listener is set, the recorded points move into the action and the field is
            // cleared, so the next stroke starts a fresh list.
            if (drawActionListener != null) {
                DaubAction daubAction = DaubAction.createStroke(currentPath, width, lastX, lastY, startX, startY, touchPoints);
                touchPoints = null;
                drawActionListener.onDrawAction(daubAction);
            }
            pathPoints = null;
        } else if (actionType == 1) {
            if (!continueLine) {
                addTouchPoint(lastX, lastY);
                currentPath.quadTo(this.lastX, this.lastY, (lastX + this.lastX) / 2, (lastY + this.lastY) / 2);
            }
            redraw(false, false);
            drawCanvas.drawPath(currentPath, strokePaint);
            postInvalidate();

            if (drawActionListener != null) {
                DaubAction daubAction = DaubAction.createMaskPath(currentPath, touchPoints);
                touchPoints = null;
                drawActionListener.onDrawAction(daubAction);
            }
        } else if (actionType == 2) {
            if (!continueLine) {
                addTouchPoint(lastX, lastY);
                addStampCircles(currentPath, this.lastX, this.lastY, lastX, lastY, ERASE_WIDTH);
            }
            // The erase action is built regardless of the listener, which only receives it when
            // reportPaintModeWipe reports a hit on saved content. The redraw afterwards rebuilds
            // the bitmap from daubActions, replacing the eraser marks painted live during the
            // moves.
            DaubAction daubAction = DaubAction.createRemoval(currentPath, touchPoints, 0.03f);
            touchPoints = null;
            if (reportPaintModeWipe(false, daubAction)) {
                if (drawActionListener != null) {
                    drawActionListener.onDrawAction(daubAction);
                }
            }
            redraw(false, true);
        }
    }

    /**
     * 记录箭头路径的点
     */
    private void addPathPoint(float x, float y) {
        // Stores the point as a fraction of contentRect, then fills in points 0.01 apart from the
        // last stored one. Example: with contentRect top 420 and height 1080, y 960 becomes (960 -
        // 420) / 1080 = 0.5.
        if (pathPoints == null) {
            pathPoints = new ArrayList<>();
        }
        // 根据画布相对于内容的位置转换到照片实际的位置
        float startX = contentRect.left - viewRect.left;
        float startY = contentRect.top - viewRect.top;
        float finalX = (x - startX) / contentRect.width();
        float finalY = (y - startY) / contentRect.height();
        if (pathPoints.isEmpty()) {
            pathPoints.add(new PointF(finalX, finalY));
        } else {
            List<PointF> intervals = pathPoints;
            interpolatePoints(intervals, finalX, finalY, 0.01f);
        }
    }

    /**
     * 添加轨迹点的方法
     */
    private void addTouchPoint(float x, float y) {
        // Same normalisation as addPathPoint, so the trail does not depend on view size; the first
        // point is kept as is, and later ones are spaced 0.03, 0.02 or 0.01 apart for types 0, 1
        // and 2. For any other type only the first point is stored.
        if (touchPoints == null) {
            touchPoints = new ArrayList<>();
        }
        // 根据画布相对于内容的位置转换到照片实际的位置
        float startX = contentRect.left - viewRect.left;
        float startY = contentRect.top - viewRect.top;
        float finalX = (x - startX) / contentRect.width();
        float finalY = (y - startY) / contentRect.height();

        if (touchPoints.isEmpty()) {
            touchPoints.add(new PointF(finalX, finalY));
        } else {
            float interval = -1f;
            if (actionType == 0) {
                interval = 0.03f;
            } else if (actionType == 1) {
                interval = 0.02f;
            } else if (actionType == 2) {
                interval = 0.01f;
            }
            if (interval < 0) {
                return;
            }
            List<PointF> intervals = touchPoints;
            interpolatePoints(intervals, finalX, finalY, interval);
        }
    }

    /**
     * 两点之间插值法的处理
     */
    private void interpolatePoints(@NonNull List<PointF> intervals, float finalX, float finalY, float interval) {
        // Works in fraction units, mixing x and y fractions in one distance, and needs a non-empty
        // list, which both callers ensure. Points nearer than interval to the last stored one are
        // dropped, so a short final move may add nothing. Otherwise count is distance over
        // interval, rounded down, and points go at i/count for i from 1 to count, the last being
        // the new point. Example: from (0.10, 0.5) to (0.17, 0.5) with interval 0.03, distance
        // 0.07 gives count 2 and adds (0.135, 0.5) and (0.17, 0.5).
        float lastX = intervals.get(intervals.size() - 1).x;
        float lastY = intervals.get(intervals.size() - 1).y;

        float distance = distance(finalX, finalY, lastX, lastY);
        if (distance == interval) {
            intervals.add(new PointF(finalX, finalY));
        } else if (distance < interval) {
            // 当距离小于阈值的时候，不添加点
        } else {
            // 根据距离切分的点的个数
            int count = (int) (distance / interval);
            for (int i = 1; i <= count; i++) {
                float percent = i * 1f / count;
                float x = lerp(lastX, finalX, percent);
                float y = lerp(lastY, finalY, percent);
                intervals.add(new PointF(x, y));
            }
        }

    }

    /**
     * Distance between pointers 0 and 1 in screen pixels, or 0 with one pointer down, which the
     * callers' greater-than-10 checks treat as no pinch.
     */
    private float getPointerDistance(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            return distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
        }
        return 0;
    }

    /**
     * 变化后回复最终值
     */
    private void animateVaryReturn() {
        // Below scale 1 the content scales back to 1 and translates to zero; above 5 it scales
        // back to 5 about a pivot chosen by onPivotScaleStep, with no translation listener; in
        // between it only translates so the content fills or centres in the view. No animator
        // starts when neither listener is needed.
        float currentScale = MatrixUtils.getScale(contentMatrix);
        boolean isSmall = currentScale < 1;
        boolean isLarge = currentScale > 5;
        // Maps contentRect through the current matrix so the offsets below and in both listener
        // factories measure the content as it now sits on screen.
        contentMatrix.mapRect(transformedRect, contentRect);

        // 计算偏移量，放大超出范围时在动画结束后做修正动画
        float offsetX = getHorizontalOffset(transformedRect);
        float offsetY = getVerticalOffset(transformedRect);

        PugLog.recordLevel1("MagicPhotoVideoMaskView", "varyReturn mVaryContentMatrixRectF=" + transformedRect);

        ValueAnimator.AnimatorUpdateListener scaleListener = createScaleListener(currentScale, isSmall, isLarge);
        ValueAnimator.AnimatorUpdateListener translateListener = createTranslateListener(isSmall, isLarge);

        if (scaleListener == null && translateListener == null) {
            return;
        }
        ValueAnimator vAnim = ValueAnimator.ofFloat(0, 1f)
                .setDuration(300);
        vAnim.setInterpolator(new DecelerateInterpolator());
        if (scaleListener != null) {
            vAnim.addUpdateListener(scaleListener);
        }
        if (translateListener != null) {
            vAnim.addUpdateListener(translateListener);
        }
        vAnim.addUpdateListener(this::onAnimInvalidate);
        vAnim.addListener(new AnimatorListenerAdapter() {

            private void invalidateView(ValueAnimator anim) {
                invalidate();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // 多的偏移，再把画布平移
                if (!isSmall && isLarge && (Math.abs(offsetX) > viewRect.centerX() || Math.abs(offsetY) > viewRect.centerY())) {
                    // Reached only after a scale-back from above 5 when an offset measured before
                    // the first animation exceeded half the view's width or height; a further 200
                    // ms translation then settles the content.
                    ValueAnimator.AnimatorUpdateListener listener = createTranslateListener(false, false);
                    if (listener != null) {
                        ValueAnimator returnAnim = ValueAnimator.ofFloat(0, 1f).setDuration(200);
                        returnAnim.setInterpolator(new DecelerateInterpolator());
                        returnAnim.addUpdateListener(listener);
                        returnAnim.addUpdateListener(this::invalidateView);
                        returnAnim.start();
                    }
                }
            }
        });
        vAnim.start();
    }

    /**
     * True when the point is more than radius away from the start; exactly radius away still
     * counts as near.
     */
    private boolean isFarFrom(float startX, float startY, float x, float y, float radius) {
        return !(distance(x, y, startX, startY) <= radius);
    }

    /**
     * 根据动作类型设置画笔的样式
     */
    private void applyPaintStyle(int type, boolean temporary) {
        // temporary true picks the live colours for the mode being drawn. With temporary false,
        // used when repainting saved actions, type 0 lines take another colour while actionType is
        // 1 and type 1 lines another while actionType is 0, so the other mode's lines look
        // different. When type equals actionType both values give the same colours. Types 0 and 1
        // clear the xfermode so erase mode does not carry over.
        switch (type) {
            case 0:
                if (!temporary && actionType == 1) {
                    strokePaint.setColor(0xFFC8C6C6);
                    fillPaint.setColor(0xFFC8C6C6);
                } else {
                    strokePaint.setColor(Color.WHITE);
                    fillPaint.setColor(Color.WHITE);
                }
                strokePaint.setXfermode(null);
                strokePaint.setStrokeWidth(DOT_STROKE_WIDTH);
                strokePaint.setPathEffect(new DashPathEffect(new float[]{DASH_GAP, DASH_GAP}, 0));
                break;
            case 1:
                if (!temporary && actionType == 0) {
                    strokePaint.setColor(0xFFC68694);
                } else {
                    strokePaint.setColor(0xFFFD4965);
                }
                strokePaint.setXfermode(null);
                strokePaint.setStrokeWidth(DASH_STROKE_WIDTH);
                strokePaint.setPathEffect(new DashPathEffect(new float[]{DASH_LENGTH, DASH_LENGTH}, 0));
                break;
            case 2:
                // DST_OUT clears bitmap pixels wherever the path paints, so eraser strokes remove
                // earlier content; the stroke colour is left as it was.
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                strokePaint.setStrokeWidth(ERASE_WIDTH);
                strokePaint.setPathEffect(null);
                fillPaint.setColor(Color.WHITE);
                break;
            // Other types, such as 3 and -1, leave the paints unchanged.
            default:
                break;
        }
    }

    /**
     * 线性插值法
     */
    private float lerp(float startX, float stopX, float scale) {
        // Example: lerp(10, 20, 0.25) is 12.5.
        return startX + scale * (stopX - startX);
    }

    private float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * 在指定坐标画一个箭头
     */
    private void drawArrow(int degree, float x, float y) {
        // Draws an open arrowhead with its tip at (x, y): the canvas turns degree degrees about
        // the tip and two arms of ARROW_LENGTH run back at 50 degrees either side of the negative
        // x direction, so at degree 0 the arrow points toward positive x. Arm offsets are
        // truncated to whole pixels, and save and restore keep the rotation off later draws.
        if (null != drawCanvas) {
            drawCanvas.save();
            drawCanvas.rotate(degree, x, y);
            int endX = (int) (ARROW_LENGTH * Math.cos(50 * Math.PI / 180));
            int endY = (int) (ARROW_LENGTH * Math.sin(50 * Math.PI / 180));
            drawCanvas.drawLine(x, y, x - endX, y + endY, fillPaint);
            drawCanvas.drawLine(x, y, x - endX, y - endY, fillPaint);
            drawCanvas.restore();
        }
    }

    /**
     * 计算横向的偏移量
     */
    private float getHorizontalOffset(@NonNull RectF matrixRect) {
        // Returns the horizontal shift that settles the mapped rect: when wider than the view it
        // closes a gap at the left or right edge, otherwise it centres the rect. Example: in a
        // 1080 wide view a rect from 100 to 2260 gives -100, and a 500 wide rect centred at 600
        // gives -60.
        float result = 0;
        // 横向的偏移量
        if (matrixRect.width() > viewRect.width()) {
            if (matrixRect.left > viewRect.left) {
                result = -(matrixRect.left - viewRect.left);
            } else if (matrixRect.right < viewRect.right) {
                result = viewRect.right - matrixRect.right;
            }
        } else {
            result = viewRect.centerX() - matrixRect.centerX();
        }
        return result;
    }

    /**
     * 计算纵向的偏移量
     */
    private float getVerticalOffset(@NonNull RectF matrixRect) {
        // Same rule as getHorizontalOffset along the vertical axis, using top, bottom and the
        // view's centre y.
        float result = 0;
        // 纵向的偏移量，大于只能上下拖动
        if (matrixRect.height() > viewRect.height()) {
            if (matrixRect.top > viewRect.top) {
                result = -(matrixRect.top - viewRect.top);
            } else if (matrixRect.bottom < viewRect.bottom) {
                result = viewRect.bottom - matrixRect.bottom;
            }
        } else {
            result = viewRect.centerY() - matrixRect.centerY();
        }
        return result;
    }

    private void computeMidPoint(PointF startDistance, MotionEvent event) {
        // Writes the average of pointers 0 and 1 into the given point; the event must hold at
        // least two pointers.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        startDistance.set(x / 2, y / 2);
    }

    /**
     * 执行缩放的监听器
     *
     * @param scale   当前的缩放程度
     * @param isSmall 是否比全局小
     * @param isLarge 是否超过最大缩放
     */
    private @Nullable
    ValueAnimator.AnimatorUpdateListener createScaleListener(float scale, boolean isSmall, boolean isLarge) {
        // Below scale 1 it returns a listener that scales in place back to 1, or null when the
        // scale is exactly 1; above 5 one that scales back to 5 with offsets taken now from
        // transformedRect; otherwise null. animateReset passes isSmall true for any scale, which
        // is how a reset from any zoom returns to 1.
        ValueAnimator.AnimatorUpdateListener scaleListener = null;
        if (isSmall) {
            if (scale != 1) {
                scaleListener = anim -> onScaleStep(scale, anim);
            }
        } else if (isLarge) {
            float finalOffsetX = getHorizontalOffset(transformedRect);
            float finalOffsetY = getVerticalOffset(transformedRect);
            RectF finalMatrixRectF = transformedRect;
            scaleListener = anim -> {
                onPivotScaleStep(scale, finalOffsetX, finalOffsetY, finalMatrixRectF, anim);
            };
        }
        return scaleListener;
    }

    /**
     * 执行平移的监听器
     *
     * @param isSmall 是否比全局小
     * @param isLarge 是否超过最大缩放
     */
    private @Nullable
    ValueAnimator.AnimatorUpdateListener createTranslateListener(boolean isSmall, boolean isLarge) {
        // Starts from the matrix's current translation. Below scale 1 the end is zero translation,
        // inside 1..5 it is the current translation plus the settle offsets, and above 5 the end
        // equals the start; null is returned whenever start and end match.
        float translateX = MatrixUtils.getTranslateX(contentMatrix);
        float translateY = MatrixUtils.getTranslateY(contentMatrix);
        float[] start = new float[]{translateX, translateY};
        float[] end = new float[]{translateX, translateY};

        if (isSmall) {
            // 平移回中心
            end[0] = 0;
            end[1] = 0;
        } else if (!isLarge) {
            // 多的偏移，再把画布平移
            float offsetX = getHorizontalOffset(transformedRect);
            float offsetY = getVerticalOffset(transformedRect);
            end[0] += offsetX;
            end[1] += offsetY;

        }
        if (start[0] != end[0] || start[1] != end[1]) {
            return anim -> onTranslateStep(start, end, anim);
        }
        return null;
    }

    private boolean hasActiveAction() {
        // Types 0, 1 and 2 are drawing modes; in any other mode dispatchDraw hides the drawing
        // bitmap.
        return actionType == 0 || actionType == 1 || actionType == 2;
    }

    // 支持原地缩放
    private void onScaleStep(float scale, ValueAnimator anim) {
        // Interpolates from the starting scale to 1 and writes it into both scale entries, leaving
        // translation to the translate listener. Example: from 0.6 at animated value 0.5 the scale
        // is 0.8.
        scale = lerp(scale, 1f, (float) anim.getAnimatedValue());
        MatrixUtils.setScaleX(contentMatrix, scale);
        MatrixUtils.setScaleY(contentMatrix, scale);
    }

    /**
     * 支持放大的key frame
     */
    private void onPivotScaleStep(float initialScale, float offsetX, float offsetY, RectF matrixRectF, ValueAnimator valueAnimator) {
        // 当前手指的中点
        float pivotX = pinchCenter.x;
        float pivotY = pinchCenter.y;

        // v0 + (evaluateValue) * (v1 - v0)
        float scale = lerp(initialScale, 5f, (float) valueAnimator.getAnimatedValue());

        // postScale multiplies the current matrix, so the target scale, interpolated from the
        // starting scale toward 5, is divided by the current scale to get this frame's factor.
        // Example: starting at 7, value 0.5 gives target 6, and at a current scale of 6.5 the
        // factor is about 0.923.
        float imageScale = MatrixUtils.getScale(contentMatrix);
        scale = scale / imageScale;

        // The pivot follows the signs of the offsets taken when the animation began: both zero
        // uses the last pinch centre, both nonzero a corner of the mapped rect, and one zero that
        // rect's edge on one axis with the pinch centre on the other.
        if (offsetX == 0 && offsetY == 0) {
            contentMatrix.postScale(scale, scale, pivotX, pivotY);
        } else if (offsetX > 0 && offsetY > 0) {
            // 固定右下角
            contentMatrix.postScale(scale, scale, matrixRectF.right, matrixRectF.bottom);
        } else if (offsetX > 0 && offsetY < 0) {
            // 固定右上角
            contentMatrix.postScale(scale, scale, matrixRectF.right, matrixRectF.top);
        } else if (offsetX < 0 && offsetY < 0) {
            // 固定左上角
            contentMatrix.postScale(scale, scale, matrixRectF.left, matrixRectF.top);
        } else if (offsetX < 0 && offsetY > 0) {
            // 固定左下角
            contentMatrix.postScale(scale, scale, matrixRectF.left, matrixRectF.bottom);
        }
        else if (offsetX > 0 && offsetY == 0) {
            contentMatrix.postScale(scale, scale, matrixRectF.right, pinchCenter.y);
        } else if (offsetX < 0 && offsetY == 0) {
            contentMatrix.postScale(scale, scale, matrixRectF.left, pinchCenter.y);
        } else if (offsetX == 0 && offsetY > 0) {
            contentMatrix.postScale(scale, scale, pinchCenter.x, matrixRectF.bottom);
        } else if (offsetX == 0 && offsetY < 0) {
            contentMatrix.postScale(scale, scale, pinchCenter.x, matrixRectF.top);
        }
    }

    /**
     * 平移画布
     */
    private void onTranslateStep(float[] startXY, float[] endXY, ValueAnimator anim) {
        // Moves the translation linearly from start to end at the animated value; scale entries
        // are left to the scale listener.
        float value = (float) anim.getAnimatedValue();
        float newX = lerp(startXY[0], endXY[0], value);
        float newY = lerp(startXY[1], endXY[1], value);
        MatrixUtils.setTranslateX(contentMatrix, newX);
        MatrixUtils.setTranslateY(contentMatrix, newY);

    }

    /**
     * 根据传入的需求绘制mask
     */
    public void loadDrawnPaths(ArrayList<ArrayList<PointF>> nodes) {
        // Rebuilds mask lines from point lists given as fractions of contentRect, paints them with
        // the type 1 style and reports them as one action. The view must be laid out, since the
        // bitmap is created from getWidth and getHeight and a zero size throws, and contentRect
        // must be set, since points are scaled by it. The previous type's style is restored
        // afterwards.
        int oldType = actionType;

        applyPaintStyle(1, false);


        if (drawBitmap == null) {
            drawBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            drawCanvas = new Canvas(drawBitmap);
        }
        List<Path> paths = new ArrayList<>();
        for (ArrayList<PointF> points : nodes) {
            // Each list becomes its own Path, built like a live stroke: a move to the first point,
            // then quadratic segments to midpoints with each previous point as control; x1
            // starting at -1 marks the first point. currentPath is left holding the last path.
            currentPath = new Path();
            float x1 = -1, y1 = -1;
            for (PointF point : points) {
                float nx = point.x;
                float ny = point.y;
                // 根据画布相对于内容的位置转换到照片实际的位置

                float result_x = nx * contentRect.width() + contentRect.left - viewRect.left;
                float result_y = ny * contentRect.height() + contentRect.top - viewRect.top;
                if (x1 < 0) {
                    currentPath.moveTo(result_x, result_y);
                } else {
                    currentPath.quadTo(x1, y1, (result_x + x1) / 2, (result_y + y1) / 2);
                }
                x1 = result_x;
                y1 = result_y;
            }
            drawCanvas.drawPath(currentPath, strokePaint);
            paths.add(currentPath);
        }
        invalidate();
        applyPaintStyle(oldType, false);

        if (drawActionListener != null) {
            // The listener, if set, receives every rebuilt path together with the original point
            // lists.
            DaubAction daubAction = DaubAction.createMask(paths, nodes, Boolean.TRUE);
            drawActionListener.onDrawAction(daubAction);
        }
    }

    public void redrawAll() {
        // Repaints all saved actions and schedules a frame.
        redraw(false, true);
    }

    /**
     * 清空画布并重新绘制已有的动作
     */
    public void redraw(boolean resetAll, boolean invalidate) {
        // Clears the bitmap with SRC so every pixel becomes transparent; with resetAll true, or no
        // saved list, it stays empty. Otherwise masks and erasers replay in list order, so an
        // eraser only removes masks painted before it, and visible type 0 lines are collected and
        // painted last so erasers never cut them on the bitmap. invalidate false lets callers add
        // the live stroke before a frame is scheduled.
        if (drawCanvas != null) {
            // 背景清空
            drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);

            if (!resetAll && daubActions != null) {
                List<DaubAction> visibleDaubActions = new ArrayList<>();
                // 先绘制保护笔和橡皮擦，箭头轨迹最后绘制
                for (DaubAction action : daubActions) {
                    if (action.type == 0) {
                        if (action.visible) {
                            visibleDaubActions.add(action);
                        }
                    } else if (action.type == 1) {
                        // Mask actions are drawn only when active. closed null draws the single
                        // path, true draws every entry of paths, and false draws nothing.
                        if (action.active) {
                            applyPaintStyle(action.type, false);
                            if (action.closed == null) {
                                drawCanvas.drawPath(action.path, strokePaint);
                            } else if (action.closed) {
                                for (Path p : action.paths) {
                                    drawCanvas.drawPath(p, strokePaint);
                                }
                            }
                        }
                    } else if (action.type == 2) {
                        applyPaintStyle(action.type, false);
                        drawCanvas.drawPath(action.path, strokePaint);
                    }
                }
                // Visible type 0 lines are painted in saved order with the repaint style, each
                // with its arrowhead and dot at positions stored in the action.
                applyPaintStyle(0, false);
                for (DaubAction action : visibleDaubActions) {
                    drawCanvas.drawPath(action.path, strokePaint);
                    drawArrow(action.width, action.boundLeft, action.boundTop);
                    drawCanvas.drawCircle(action.boundRight, action.boundBottom, DOT_RADIUS, fillPaint);
                }
                // Restores the live style for the current mode, since the loops above restyled
                // strokePaint per action.
                applyPaintStyle(actionType, true);
            }

            if (invalidate) {
                postInvalidate();
            }
        }
    }

    /**
     * 设置内容的区域
     */
    public void setContentSizeDelayed(int contentHeight, int contentWidth) {
        // Takes height before width and hands them to updateContentRect in its width, height
        // order; posting it reads the view size later rather than during this call. Until it runs
        // contentRect is empty, so no stroke can start.
        post(() -> updateContentRect(contentWidth, contentHeight));
    }

    /**
     * 重新绘制
     */
    public void replayDaubActions() {
        // Makes every saved action visible again, then for each eraser lets
        // DaubAction.eraseStrokesUnder process only the actions before it, replaying erasures in
        // their original order, and finally repaints. A null or empty list does nothing.
        if (daubActions == null || daubActions.isEmpty()) {
            return;
        }

        for (int i = 0; i < daubActions.size(); i++) {
            DaubAction action = daubActions.get(i);
            action.visible = true;

            if (action.type == 2) {
                DaubAction.eraseStrokesUnder(daubActions.subList(0, i), action);
            }
        }
        redrawAll();
    }

    /**
     * 一键还原初始位置
     */
    public void animateReset() {
        // Animates back to scale 1 and zero translation over 300 ms after a double tap; when both
        // already hold no animator starts. transformedRect is remapped first, as in
        // animateVaryReturn.
        float currentScale = MatrixUtils.getScale(contentMatrix);
        contentMatrix.mapRect(transformedRect, contentRect);

        ValueAnimator.AnimatorUpdateListener scaleListener = createScaleListener(currentScale, true, false);
        ValueAnimator.AnimatorUpdateListener translateListener = createTranslateListener(true, false);

        if (scaleListener == null && translateListener == null) {
            return;
        }
        ValueAnimator vAnim = ValueAnimator.ofFloat(0, 1f)
                .setDuration(300);
        vAnim.setInterpolator(new DecelerateInterpolator());
        if (scaleListener != null) {
            vAnim.addUpdateListener(scaleListener);
        }
        if (translateListener != null) {
            vAnim.addUpdateListener(translateListener);
        }
        vAnim.addUpdateListener(this::onResetAnimInvalidate);
        vAnim.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // setMatrix applies contentMatrix to the children, and restore removes it before the
        // bitmap is drawn over them through the same matrix, so strokes kept in unzoomed
        // coordinates line up with the zoomed content.
        canvas.save();

        canvas.setMatrix(contentMatrix);
        super.dispatchDraw(canvas);
        canvas.restore();

        if (hasActiveAction() && drawBitmap != null) {
            canvas.drawBitmap(drawBitmap, contentMatrix, null);

            // 绘制橡皮擦的区域
            if (touchState == STATE_DRAWING && actionType == 2) {
                // The ring's radius follows the current zoom, and it is drawn at the raw touch
                // point because this canvas is no longer transformed.
                float scale = MatrixUtils.getScaleX(contentMatrix);
                float radius = DensityUtils.dpToPx(9.5f) * scale;
                canvas.drawCircle(touchPoint.x, touchPoint.y, radius, outlinePaint);
            }
        }
    }

    /**
     * 获取当前的操作类型
     */
    public int getCurrentActionType() {
        return actionType;
    }

    /**
     * 设置当前的动作类型
     */
    public boolean setActionType(int type) {
        // Returns false and does nothing when the type is unchanged. Otherwise the live style is
        // set first, drawing types repaint all saved actions, and switching from a drawing type to
        // 3 or -1 clears the bitmap; between 3 and -1 it is left alone. Any other value is only
        // stored.
        if (actionType == type) {
            return false;
        }
        // 切换画笔的样式
        applyPaintStyle(type, true);
        int oldType = actionType;
        actionType = type;
        switch (type) {
            case 0:
            case 1:
            case 2:
                redrawAll();
                break;
            case 3:
            case -1:
                // 从绘制类型切换到缩放或无效类型时清空画布
                if (oldType != -1 && oldType != 3) {
                    redraw(true, true);
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Creates the bitmap on the first event at the view's current size. Each event records the
        // raw point for the eraser ring and maps it through the inverted matrix, so finalX and
        // finalY share the unzoomed space of contentRect and the bitmap. Returning true keeps the
        // whole gesture coming here.
        if (drawBitmap == null) {
            drawBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            drawCanvas = new Canvas(drawBitmap);
        }
        float finalX;
        float finalY;
        float x = event.getX();
        float y = event.getY();
        touchPoint.set(x, y);
        float[] temp = { x, y };

        contentMatrix.invert(inverseMatrix);
        inverseMatrix.mapPoints(temp);

        finalX = temp[0];
        finalY = temp[1];
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down resets start and previous points; the state becomes pressed only when
                // drawing is enabled and the point is inside contentRect, otherwise idle, which
                // still allows a double tap.
                startX = finalX;
                lastX = finalX;
                startY = finalY;
                lastY = finalY;

                if (isDrawEnable()) {
                    currentPath = new Path();
                    currentPath.moveTo(finalX, finalY);
                    if (actionType == 0) {
                        pathMeasure = new PathMeasure(currentPath, false);
                    }
                    // 坐标点落在内容区域内才允许绘制
                    if (contentRect.contains(finalX, finalY)) {
                        touchState = STATE_PRESSED;
                    } else {
                        touchState = STATE_IDLE;
                    }
                } else {
                    touchState = STATE_IDLE;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Types 0 and 1 extend the stroke only while the unzoomed point is inside
                // contentRect and the raw point inside the view, curving to the midpoint of
                // previous and current points even before the threshold. Once farther than
                // TOUCH_RADIUS from the start the state turns to drawing and both points are
                // recorded; later moves repaint saved actions and the live stroke.
                if (touchState == STATE_PRESSED  // 一个手指按下
                        || touchState == STATE_DRAWING) { // 一个手指滑动
                    if (actionType == 0) {
                        if (contentRect.contains(finalX, finalY) && viewRect.contains(x, y)) {
                            currentPath.quadTo(this.lastX, this.lastY, (finalX + this.lastX) / 2, (finalY + this.lastY) / 2);
                            if (pathMeasure == null) {
                                pathMeasure = new PathMeasure(currentPath, false);
                            }
                            pathMeasure.setPath(currentPath, false);
                            if (touchState == STATE_DRAWING) {
                                addTouchPoint(finalX, finalY);
                                addPathPoint(finalX, finalY);
                                redraw(false, false);
                                drawCanvas.drawCircle(startX, startY, DOT_RADIUS, fillPaint);
                                drawCanvas.drawPath(currentPath, strokePaint);
                                postInvalidate();
                            } else if (isFarFrom(startX, startY, finalX, finalY, TOUCH_RADIUS)) {
                                touchState = STATE_DRAWING;
                                addTouchPoint(startX, startY);
                                addTouchPoint(finalX, finalY);
                                addPathPoint(startX, startY);
                                addPathPoint(finalX, finalY);
                            }
                        } else {
                            // Leaving the area finishes the stroke at the previous point, even if
                            // the threshold was never passed, and goes idle so later moves of this
                            // gesture are ignored.
                            finishStroke(lastX, lastY, false);
                            touchState = STATE_IDLE;
                        }
                    } else if (actionType == 1) {
                        if (contentRect.contains(finalX, finalY) && viewRect.contains(x, y)) {
                            currentPath.quadTo(this.lastX, this.lastY, (finalX + this.lastX) / 2, (finalY + this.lastY) / 2);
                            if (touchState == STATE_DRAWING) {
                                addTouchPoint(finalX, finalY);
                                redraw(false, false);
                                drawCanvas.drawPath(currentPath, strokePaint);
                                postInvalidate();
                            } else if (isFarFrom(startX, startY, finalX, finalY, TOUCH_RADIUS)) {
                                addTouchPoint(startX, startY);
                                addTouchPoint(finalX, finalY);
                                touchState = STATE_DRAWING;
                            }
                        } else {
                            finishStroke(lastX, lastY, false);
                            touchState = STATE_IDLE;
                        }
                    } else if (actionType == 2) {
                        // The eraser has no bounds check and starts at half the threshold. While
                        // erasing, circles are stamped from the previous to the current point and
                        // the whole accumulated path is painted with DST_OUT straight onto the
                        // bitmap, without repainting saved actions.
                        if (touchState == STATE_DRAWING) {
                            addStampCircles(currentPath, lastX, lastY, finalX, finalY, ERASE_WIDTH);
                            drawCanvas.drawPath(currentPath, strokePaint);
                            addTouchPoint(finalX, finalY);
                            invalidate();
                        } else if (isFarFrom(startX, startY, finalX, finalY, TOUCH_RADIUS * 0.5f)) {
                            touchState = STATE_DRAWING;
                            // The first stamp covers the spot where the finger went down.
                            currentPath.addCircle(startX, startY, ERASE_WIDTH, Path.Direction.CW);
                            addStampCircles(currentPath, startX, startY, finalX, finalY, ERASE_WIDTH);
                            addTouchPoint(startX, startY);
                            addTouchPoint(finalX, finalY);
                        }
                    }
                } else if (touchState == STATE_ZOOMING) {     // 双指缩放，用两指中点实现平移和缩放
                    // Pinch steps are incremental: the matrix moves by the midpoint's shift, then
                    // scales by new over previous finger distance about the average of old and new
                    // midpoints, and both values are stored for the next step. Example: distance
                    // 200 then 220 scales by 1.1. Steps with fingers 10 pixels apart or less are
                    // skipped.
                    float distance = getPointerDistance(event);
                    if (distance > 10f) {
                        float scale = distance / pinchDistance;
                        computeMidPoint(pinchMidPoint, event);
                        float fx1 = pinchCenter.x;
                        float fx2 = pinchMidPoint.x;
                        float fy1 = pinchCenter.y;
                        float fy2 = pinchMidPoint.y;
                        computeMidPoint(pinchCenter, event);
                        // 平移的距离
                        contentMatrix.postTranslate(fx2 - fx1, fy2 - fy1);
                        //比例缩放，
                        contentMatrix.postScale(scale, scale, (fx1 + fx2) / 2, (fy1 + fy2) / 2);
                        invalidate();

                        // 保存初始值
                        pinchDistance = distance;
                        pinchCenter.set(pinchMidPoint);
                    }
                }
                // Updated on every move in every state, so it holds the previous event's unzoomed
                // position.
                this.lastX = finalX;
                this.lastY = finalY;
                break;
            // Releasing while drawing ends the stroke at the release point. A release that never
            // started drawing counts as a tap, and two taps within 300 ms animate the zoom back;
            // lastTapTime updates on each tap, so a third quick tap resets again. A release after
            // a pinch only returns to idle.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 如果当前是绘制模式
                if (touchState == STATE_DRAWING) {
                    finishStroke(finalX, finalY, false);
                } else if (touchState == STATE_IDLE || touchState == STATE_PRESSED) {
                    // 双击还原
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastTapTime <= 300) {
                        animateReset();
                    }
                    lastTapTime = currentTime;
                }
                touchState = STATE_IDLE;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger keeps the zoom state, but with one pointer
                // getPointerDistance is 0, so its moves change nothing until the final release.
                if (touchState == STATE_ZOOMING) {
                    animateVaryReturn();
                }
                break;
            // A second finger can start zooming from idle or pressed, abandoning a stroke still
            // under the threshold, but never while drawing, and only with the fingers more than 10
            // pixels apart.
            case MotionEvent.ACTION_POINTER_DOWN:
                // 绘制过程中不进入缩放
                if (touchState != STATE_DRAWING && isVaryEnable()) {
                    pinchDistance = getPointerDistance(event);
                    // 长度大于10f说明合法
                    if (pinchDistance > 10f) {
                        computeMidPoint(pinchCenter, event);
                        touchState = STATE_ZOOMING;
                    }
                }
                break;
            default:
                // Any other action returns to idle.
                touchState = STATE_IDLE;
                break;
        }
        return true;
    }

    /**
     * 设置缓存的节点
     */
    public void setDaubActionList(ArrayList<DaubAction> daubActionList) {
        // Kept by reference, not copied, so changes made here through replayDaubActions or
        // DaubAction's helpers are seen by the caller.
        this.daubActions = daubActionList;
    }

    /**
     * Receives finished strokes, erase actions that hit saved content, and masks rebuilt by
     * loadDrawnPaths.
     */
    public void setDrawActionListener(DrawActionListener drawActionListener) {
        this.drawActionListener = drawActionListener;
    }

    public void setDrawEnable(boolean drawEnable) {
        this.drawEnable = drawEnable;
    }

    public void setVaryEnable(boolean varyEnable) {
        this.varyEnable = varyEnable;
    }

    /**
     * 上报橡擦
     */
    public boolean reportPaintModeWipe(boolean redo, @NonNull DaubAction action) {
        //确定已经存在图层才能统计
        if (daubActions != null && !daubActions.isEmpty()) {
            //是否有针对动画路径的橡皮擦
            boolean removalDrawn = DaubAction.eraseStrokesUnder(daubActions, action);
            // Returns true when either DaubAction check reports a hit against the whole saved
            // list; unless redo is true, a usage event is then logged. With no saved actions it
            // returns false without checking.
            boolean deleteMaskDrawn = DaubAction.hasOverlapWithMask(daubActions, action);
            //重做时不重复统计
            boolean paintModewipeResult = removalDrawn || deleteMaskDrawn;
            if (paintModewipeResult && !redo) {
                // The label names the first check, the second, or both, depending on which
                // returned true.
                String hasDeletePath = (removalDrawn && deleteMaskDrawn) ? "动画路径+保护笔" : (removalDrawn ? "动画路径" : "保护笔");
                EventReporter.onEvent("mh_paintmodewipe_use", "分类", hasDeletePath);
            }
            return paintModewipeResult;
        }
        return false;
    }

    public boolean isDrawEnable() {
        return drawEnable;
    }

    public boolean isVaryEnable() {
        return varyEnable;
    }

    /**
     * Called synchronously from finishStroke and loadDrawnPaths with each new action.
     */
    public interface DrawActionListener {
        /**
         * Daub动作的监听
         */
        void onDrawAction(@NonNull DaubAction daubAction);
    }
}
