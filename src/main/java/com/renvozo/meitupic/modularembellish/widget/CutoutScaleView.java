/*
 * Pans and zooms its children by drawing them through one content matrix, which two-finger
 * pinches, a double tap and toggleZoom change. handleTouch must be fed the motion events: it maps
 * each touch into content space, applies pinch changes to the matrix live, and when a finger lifts
 * it starts a 300 ms animation that pulls the scale back into the 0.8 to 2.0 range or re-fits the
 * content in the view. Each animation is built from a scale update listener and a translation
 * update listener chosen by a type code: 1 for minimum, 2 for maximum, 3 for normal, 0 to re-fit
 * only. Offsets and edge margins come from the rectangle given to setContentRectF, mapped through
 * the matrix.
 */
package com.renvozo.meitupic.modularembellish.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.uxkit.util.codingUtil.MatrixUtils;
import com.renvozo.pug.core.PugLog;

import display.DensityUtils;

/*
 * <p> 辅助内容的放大与缩小，该类内部使用Matrix进行对矩形的平移与缩放控制
 */
public class CutoutScaleView extends FrameLayout {
    private static final int HANDLE_RADIUS = DensityUtils.dipToPx(8);
    private static final int STROKE_WIDTH = DensityUtils.dipToPx(2);
    private static final int DOT_RADIUS = DensityUtils.dipToPx(6);
    private static final int INNER_STROKE = DensityUtils.dipToPx(3);
    private static final int ARROW_SIZE = DensityUtils.dipToPx(7);
    private static final int LINE_WIDTH = DensityUtils.dipToPx(2);
    private static final int CORNER_RADIUS = DensityUtils.dipToPx(6);
    private static final int CORNER_LENGTH = DensityUtils.dipToPx(6);
    private Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private Path mPath = new Path();
    private PathMeasure mPathMeasure = new PathMeasure(mPath, false);

    private float mLastX;
    private float mLastY;
    private float mDownX;
    private float mDownY;
    private long mLastClickTime;
    /**
     * Target translation for the minimum-scale animation: 10% of the content rectangle's width and
     * height, set in setContentRectF.
     */
    private float mEdgeMarginX;
    private float mEdgeMarginY;

    private final PointF mTouchPoint = new PointF();
    /**
     * Pinch midpoint from the previous event, in view coordinates; updateScaleAroundPivot also
     * uses it as the pivot on any axis whose offset is zero.
     */
    private final PointF mMidPoint = new PointF();
    private final PointF mCurrentMidPoint = new PointF();

    /**
     * The one record of pan and zoom: dispatchDraw draws through it, touches are mapped through
     * its inverse, and every gesture and animation writes into it.
     */
    private final Matrix mContentMatrix = new Matrix();
    /**
     * Refreshed only in handleTouch, so getMappedTouchPointAt uses the matrix as it was at the
     * last touch event.
     */
    private final Matrix mInverseMatrix = new Matrix();
    private final Matrix mTempMatrix = new Matrix();
    private final RectF mViewRect = new RectF();//当前控件的大小
    /**
     * Held by reference from setContentRectF, in untransformed coordinates; it is mapped through
     * the matrix into mVaryRect before any offset is computed.
     */
    private RectF mContentRect = new RectF();//当前显示图片的大小
    private final RectF mViewRectBackup = new RectF();
    /**
     * Remapped at the start of each animation; the maximum-scale updater holds this same object,
     * not a copy, for its pivot edges.
     */
    private final RectF mVaryRect = new RectF();//缩小放大时临时Rect
    /**
     * Gates pinch zooming and the double-tap reset only; toggleZoom and the settle animation on
     * finger lift ignore it.
     */
    private boolean mVaryEnabled = true;//是否允许缩小放大
    private boolean mDrawEnabled = true;//是否需要绘制

    private static final int MODE_NONE = 0;
    private static final int MODE_ZOOM = 1;
    private static final int MODE_INITIAL = 2;
    private float mLastSpacing = 1f;
    /**
     * MODE_INITIAL lasts only until the first ACTION_DOWN; after that the mode is NONE or ZOOM,
     * and ZOOM during a gesture keeps the final lift from counting as a tap.
     */
    private int mTouchMode = MODE_INITIAL;

    public CutoutScaleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        mOutlinePaint.setFilterBitmap(true);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeJoin(Paint.Join.ROUND);
        mOutlinePaint.setStrokeCap(Paint.Cap.ROUND);

        mDotPaint.setFilterBitmap(true);
        mDotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mDotPaint.setStrokeCap(Paint.Cap.ROUND);
        mDotPaint.setColor(Color.WHITE);
        mDotPaint.setStrokeWidth(STROKE_WIDTH);

        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(DensityUtils.dipToPxFloat(1));

        // Posted so the size is read after layout; until it runs, mViewRect is empty and offsets
        // are measured against a zero-size rectangle.
        post(() -> initViewRect());
    }

    private void onNormalInvalidate(ValueAnimator valueAnimator) {
        invalidate();
    }

    /**
     * Determine the space between the first two fingers
     */
    private float getPointerDistance(MotionEvent event) {
        float x = 0;
        float y = 0;
        // Fewer than two pointers gives 0, which fails the 10 px spacing checks in handleTouch.
        if (event.getPointerCount() >= 2) {
            x = event.getX(0);
            y = event.getY(0);
            float x2 = event.getX(1);
            float y2 = event.getY(1);
            return distance(x, y, x2, y2);
        }
        return 0;
    }

    /**
     * Return缩小放大
     */
    private void animateVaryReturn() {
        // Picks a type from the current scale: below 0.8 animates to 0.8 (type 1), above 2.0 to
        // 2.0 (type 2), and anything else to type 0, which keeps the scale and only translates the
        // content so it fills or centers in the view.
        float previousScale = MatrixUtils.getScale(mContentMatrix);
        float x = 0, y = 0;
        boolean beyondMin = previousScale < 0.8f;
        boolean beyondMax = previousScale > 2.0f;
        mContentMatrix.mapRect(mVaryRect, mContentRect);
        if (beyondMin || beyondMax) {
            // These offsets are kept only for the out-of-range cases and feed the follow-up check
            // in onAnimationEnd.
            x = getHorizontalOffset(mVaryRect);
            y = getVerticalOffset(mVaryRect);
        }
        PugLog.recordLevel1("MagicPhotoVideoMaskView", "varyReturn mVaryContentMatrixRectF=" + mVaryRect);
        int type = 0;
        if (beyondMin) {
            type = 1;
        }
        if (beyondMax) {
            type = 2;
        }
        ValueAnimator.AnimatorUpdateListener updateListener = createScaleUpdater(previousScale, type);
        ValueAnimator.AnimatorUpdateListener transListener = createTranslateUpdater(type);
        // Nothing runs when both updaters return null, for example when the scale is in range and
        // the content already fits the view.
        if (updateListener == null && transListener == null) return;
        final float offsetX = x;
        final float offsetY = y;
        final boolean wasBelowMin = beyondMin;
        final boolean wasAboveMax = beyondMax;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        if (updateListener != null) {
            animator.addUpdateListener(updateListener);
        }
        if (transListener != null) {
            animator.addUpdateListener(transListener);
        }
        animator.addUpdateListener(valueAnimator -> onVaryInvalidate(valueAnimator));
        animator.addListener(new AnimatorListenerAdapter() {
            private void invalidateView(ValueAnimator animation) {
                invalidate();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs only after shrinking from above 2.0. If the gap measured before the
                // animation exceeded half the view size on either axis (view 1080 wide, offsetX
                // -600, 600 > 540), a 200 ms re-fit translation follows, computed from mVaryRect
                // as it was mapped before the first animation.
                if (!wasBelowMin && wasAboveMax) {
                    //如果当前绘制的Rect与中心偏差过大，则重新进行一个平移的动画
                    if (Math.abs(offsetX) > mViewRect.centerX()
                            || Math.abs(offsetY) > mViewRect.centerY()) {
                        //复位处理
                        ValueAnimator.AnimatorUpdateListener updateListener = createTranslateUpdater(0);
                        if (updateListener != null) {
                            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(200);
                            animator.setInterpolator(new DecelerateInterpolator());
                            animator.addUpdateListener(updateListener);
                            animator.addUpdateListener(valueAnimator -> invalidateView(valueAnimator));
                            animator.start();
                        }
                    }

                }
            }
        });
        animator.start();
    }

    /**
     * To animate to minimize the picture
     */
    private void animateToMinScale() {
        float previousScale = MatrixUtils.getScale(mContentMatrix);
        // Scale eases to 0.8 while translation moves to the edge margins. For a content rectangle
        // 1000 wide starting at 0, that gives 100 + 800 + 100, so the shrunk content sits
        // centered.
        mContentMatrix.mapRect(mVaryRect, mContentRect);
        ValueAnimator.AnimatorUpdateListener updateListener = createScaleUpdater(previousScale, 1);
        ValueAnimator.AnimatorUpdateListener transListener = createTranslateUpdater(1);
        if (updateListener == null && transListener == null) return;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        if (updateListener != null) {
            animator.addUpdateListener(updateListener);
        }
        if (transListener != null) {
            animator.addUpdateListener(transListener);
        }
        animator.addUpdateListener(valueAnimator -> onFillInvalidate(valueAnimator));
        animator.start();
    }

    private float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * When the content is wider than the view, returns the shift that closes a gap at the left or
     * right edge, or 0 if both edges overhang. Otherwise it returns the shift that centers the
     * content. View 0..1000 with content 50..1250 gives -50; content 100 to 700 gives 500 - 400 =
     * 100.
     */
    private float getHorizontalOffset(@NonNull RectF contentRectF) {
        if (contentRectF.width() > mViewRect.width()) {
            if (contentRectF.left > mViewRect.left) {
                return -(contentRectF.left - mViewRect.left);
            } else if (contentRectF.right < mViewRect.right) {
                return mViewRect.right - contentRectF.right;
            }
            return 0;
        } else {
            return mViewRect.centerX() - contentRectF.centerX();
        }
    }

    /**
     * Same rule as getHorizontalOffset, applied to the vertical axis with top and bottom.
     */
    private float getVerticalOffset(@NonNull RectF contentRectF) {
        if (contentRectF.height() > mViewRect.height()) {
            if (contentRectF.top > mViewRect.top) {
                return -(contentRectF.top - mViewRect.top);
            } else if (contentRectF.bottom < mViewRect.bottom) {
                return mViewRect.bottom - contentRectF.bottom;
            }
            return 0;
        } else {
            return mViewRect.centerY() - contentRectF.centerY();
        }
    }

    /**
     * Computes the midpoint between the first two fingers
     */
    private void computeMidPoint(PointF midpoint, MotionEvent event) {
        // Called only after a spacing above 10 px was measured, which requires two pointers, so
        // index 1 exists.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        midpoint.set(x / 2, y / 2);
    }

    @Nullable
    private ValueAnimator.AnimatorUpdateListener createScaleUpdater(float previousScale, int type) {
        // Create & return a ValueAnimator.AnimatorUpdateListener that mutates the matrix by
        // scaling from its previous scale factor to its new scale factor at the appropriate scale
        // focal point.
        if (type == 1) {
            // Exact float comparison: only a scale of exactly 0.8 skips the scale animation, and
            // the same holds for exactly 1 in type 3.
            if (previousScale == 0.8f) {
                return null;
            }
            return valueAnimator -> updateMinScale(previousScale, valueAnimator);
        }
        if (type == 3) {
            if (previousScale == 1) {
                return null;
            }
            return valueAnimator -> updateNormalScale(previousScale, valueAnimator);
        }
        if (type == 2) {
            // Offsets are captured once, from mVaryRect as the caller mapped it, and their signs
            // fix the pivot for every frame.
            final float offsetX = getHorizontalOffset(mVaryRect);
            final float offsetY = getVerticalOffset(mVaryRect);
            final RectF srcRectf = mVaryRect;
            return valueAnimator -> updateScaleAroundPivot(previousScale, offsetX, offsetY, srcRectf, valueAnimator);
        }
        // Type 0 and any other code get no scale updater, so re-fitting changes translation only.
        return null;
    }

    @Nullable
    private ValueAnimator.AnimatorUpdateListener createTranslateUpdater(int type) {
        // Interpolates the matrix translation from its current value to a target that depends on
        // the type. Type 2 leaves the target equal to the start, so it always yields null. For
        // type 0, a translation of (-50, 0) with offsets (50, 0) targets (0, 0). Returns null
        // whenever start and target match exactly.
        float previousTransX = MatrixUtils.getTranslateX(mContentMatrix);
        float previousTransY = MatrixUtils.getTranslateY(mContentMatrix);
        float[] beginTrans = new float[]{previousTransX, previousTransY};
        float[] endTrans = new float[]{previousTransX, previousTransY};
        if (type == 1) {
            endTrans[0] = mEdgeMarginX;
            endTrans[1] = mEdgeMarginY;
        } else if (type == 2) {
            // the translation stays as it is
        } else if (type == 3) {
            endTrans[0] = 0;
            endTrans[1] = 0;
        } else {
            float offsetX = getHorizontalOffset(mVaryRect);
            float offsetY = getVerticalOffset(mVaryRect);
            endTrans[0] = previousTransX + offsetX;
            endTrans[1] = previousTransY + offsetY;
        }
        if (beginTrans[0] == endTrans[0] && beginTrans[1] == endTrans[1]) {
            return null;
        }
        return valueAnimator -> updateTranslation(beginTrans, endTrans, valueAnimator);
    }

    private void updateMinScale(float previousScale, ValueAnimator valueAnimator) {
        // Writes the interpolated scale through MatrixUtils instead of postScale, so no pivot is
        // involved and position comes only from the separate translation updater.
        float scale = lerp(previousScale, 0.8f, (float) valueAnimator.getAnimatedValue());
        MatrixUtils.setScaleX(mContentMatrix, scale);
        MatrixUtils.setScaleY(mContentMatrix, scale);
    }

    private void updateNormalScale(float previousScale, ValueAnimator valueAnimator) {
        float scale = lerp(previousScale, 1, (float) valueAnimator.getAnimatedValue());
        MatrixUtils.setScaleX(mContentMatrix, scale);
        MatrixUtils.setScaleY(mContentMatrix, scale);
    }

    private void updateScaleAroundPivot(float previousScale, float offsetX, float offsetY, RectF srcRectF, ValueAnimator valueAnimator) {
        // Turns the interpolated absolute scale into a per-frame factor by dividing by the current
        // scale, so repeated postScale calls land on the interpolated value. Starting from 3.0 at
        // t = 0.5, the target is 2.5; with the matrix at 3.0 the factor is 2.5 / 3.0 ≈ 0.833.
        float scale = lerp(previousScale, 2.0f, (float) valueAnimator.getAnimatedValue());
        scale /= MatrixUtils.getScale(mContentMatrix);
        // Pivot choice: a positive offsetX pivots on the right edge and a negative one on the
        // left; a positive offsetY pivots on the bottom and a negative one on the top; a zero
        // offset uses the last pinch midpoint on that axis.
        if (offsetX == 0 && offsetY == 0) {
            mContentMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
        } else if (offsetX > 0 && offsetY > 0) {
            mContentMatrix.postScale(scale, scale, srcRectF.right, srcRectF.bottom);
        } else if (offsetX > 0 && offsetY < 0) {
            mContentMatrix.postScale(scale, scale, srcRectF.right, srcRectF.top);
        } else if (offsetX < 0 && offsetY < 0) {
            mContentMatrix.postScale(scale, scale, srcRectF.left, srcRectF.top);
        } else if (offsetX < 0 && offsetY > 0) {
            mContentMatrix.postScale(scale, scale, srcRectF.left, srcRectF.bottom);
        } else if (offsetX > 0 && offsetY == 0) {
            mContentMatrix.postScale(scale, scale, srcRectF.right, mMidPoint.y);
        } else if (offsetX < 0 && offsetY == 0) {
            mContentMatrix.postScale(scale, scale, srcRectF.left, mMidPoint.y);
        } else if (offsetX == 0 && offsetY > 0) {
            mContentMatrix.postScale(scale, scale, mMidPoint.x, srcRectF.bottom);
        } else if (offsetX == 0 && offsetY < 0) {
            mContentMatrix.postScale(scale, scale, mMidPoint.x, srcRectF.top);
        }
    }

    private float lerp(float current, float target, float animatedValue) {
        // t = 0 gives current and t = 1 gives target; 3.0 toward 2.0 at t = 0.25 gives 2.75.
        return current + animatedValue * (target - current);
    }

    private void updateTranslation(float[] beginTrans, float[] endTrans, ValueAnimator valueAnimator) {
        float animatedValue = (Float) valueAnimator.getAnimatedValue();
        float xTrans = lerp(beginTrans[0], endTrans[0], animatedValue);
        float yTrans = lerp(beginTrans[1], endTrans[1], animatedValue);
        MatrixUtils.setTranslateX(mContentMatrix, xTrans);
        MatrixUtils.setTranslateY(mContentMatrix, yTrans);
    }

    //初始化当前view的大小，在layout之后获取大小
    private void initViewRect() {
        mViewRect.set(0, 0, getWidth(), getHeight());
        mViewRectBackup.set(mViewRect);
        PugLog.printLevel1("MagicPhotoVideoMaskView", "VideoMaskView: mViewRectF=" + mViewRect);
    }

    private void onVaryInvalidate(ValueAnimator valueAnimator) {
        invalidate();
    }

    private void onFillInvalidate(ValueAnimator valueAnimator) {
        invalidate();
    }

    /**
     * Toggles zooming in and out. Causes the view to zoom in or out and animate to that state.
     */
    //对图片进行缩放，当图片本身是正常大小时，则缩小为最小，否则恢复为正常大小
    public void toggleZoom() {
        // Exact equality: a scale of 1.0001 counts as not normal and animates back to 1 instead of
        // shrinking.
        boolean isInMaxZoom = MatrixUtils.getScale(mContentMatrix) == 1f;
        if (isInMaxZoom) {
            animateToMinScale();
        } else {
            animateToNormalScale();
        }
    }

    /**
     * Touch handling
     *
     * @return always true
     */
    public boolean handleTouch(MotionEvent event) {
        float rawX = event.getX();
        float rawY = event.getY();
        mTouchPoint.set(rawX, rawY);
        float[] touchPoint = new float[]{mTouchPoint.x, mTouchPoint.y};
        // The inverse is recomputed on every event, so touchX and touchY are in content
        // coordinates and later getMappedTouchPointAt calls use this same inverse.
        mContentMatrix.invert(mInverseMatrix);
        mInverseMatrix.mapPoints(touchPoint);
        float touchX = touchPoint[0];
        float touchY = touchPoint[1];
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                mLastX = mDownX = touchX;
                mLastY = mDownY = touchY;
                // Resetting to NONE makes a lift with no pinch in between count as a tap.
                mTouchMode = MODE_NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // ZOOM is entered here even when scaling is disabled, which still keeps the final
                // lift from counting as a tap.
                mLastSpacing = getPointerDistance(event);
                //Determine the distance should be greater than 10, otherwise the default no zoom gesture
                if (mLastSpacing > 10) {
                    //Compute midpoint between the two fingers
                    computeMidPoint(mMidPoint, event);
                    mTouchMode = MODE_ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Runs whenever scaling is enabled and two fingers are more than 10 px apart. A
                // pinch that is not yet zooming first takes the current spacing and midpoint as its
                // start. The content first follows the midpoint's movement, then scales by the
                // spacing ratio around the average of the old and new midpoints. Spacing going from
                // 200 to 220 gives a scale of 1.1.
                float distance = getPointerDistance(event);
                if (mVaryEnabled && distance > 10f) {
                    if (mTouchMode != MODE_ZOOM) {
                        mLastSpacing = distance;
                        computeMidPoint(mMidPoint, event);
                        mTouchMode = MODE_ZOOM;
                    }
                    float scale = distance / mLastSpacing;
                    computeMidPoint(mCurrentMidPoint, event);
                    float trans_x = mMidPoint.x;
                    float trans_y = mMidPoint.y;
                    float mid_x = mCurrentMidPoint.x;
                    float mid_y = mCurrentMidPoint.y;
                    float dx = mid_x - trans_x;
                    float dy = mid_y - trans_y;
                    computeMidPoint(mMidPoint, event);
                    float scaleX = (trans_x + mid_x) / 2;
                    float scaleY = (trans_y + mid_y) / 2;
                    mContentMatrix.postTranslate(dx, dy);
                    mContentMatrix.postScale(scale, scale, scaleX, scaleY);
                    invalidate();
                    // Storing this spacing and midpoint means the next move applies only the
                    // change since this event, so small per-event factors compound on the matrix.
                    mLastSpacing = distance;
                    mMidPoint.set(mCurrentMidPoint);
                }
                mLastX = touchX;
                mLastY = touchY;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Each finger lifted while other fingers stay down starts a settle animation.
                animateVaryReturn();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchMode == MODE_NONE || mTouchMode == MODE_INITIAL) {
                    // a second tap within 300 ms restores the normal scale
                    long currentTimeMillis = System.currentTimeMillis();
                    if (mVaryEnabled && currentTimeMillis - mLastClickTime <= 300) {
                        animateToNormalScale();
                    }
                    // The time is stored on every tap lift, so a third quick tap also counts as a
                    // double tap.
                    mLastClickTime = currentTimeMillis;
                }
                mTouchMode = MODE_NONE;
                break;
            default:
                mTouchMode = MODE_NONE;
                break;
        }
        return true;
    }

    /**
     * To animate to return the original size of the picture
     */
    public void animateToNormalScale() {
        float previousScale = MatrixUtils.getScale(mContentMatrix);
        mContentMatrix.mapRect(mVaryRect, mContentRect);
        ValueAnimator.AnimatorUpdateListener updateListener = createScaleUpdater(previousScale, 3);
        ValueAnimator.AnimatorUpdateListener transListener = createTranslateUpdater(3);
        if (updateListener == null && transListener == null) return;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        if (updateListener != null) {
            animator.addUpdateListener(updateListener);
        }
        if (transListener != null) {
            animator.addUpdateListener(transListener);
        }
        animator.addUpdateListener(valueAnimator -> onNormalInvalidate(valueAnimator));
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // setMatrix replaces the canvas matrix with the content matrix so every child is drawn
        // panned and zoomed; save and restore bring back the previous matrix afterwards.
        canvas.save();
        canvas.setMatrix(mContentMatrix);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    public float[] getMappedTouchPoint(MotionEvent motionEvent) {
        return getMappedTouchPointAt(motionEvent, 0);
    }

    public float[] getMappedTouchPointAt(MotionEvent motionEvent, int pointerIndex) {
        float[] point = null;
        if (pointerIndex == 0) {
            point = new float[]{motionEvent.getX(), motionEvent.getY()};
        } else {
            point = new float[]{motionEvent.getX(pointerIndex), motionEvent.getY(pointerIndex)};
        }
        // Uses the inverse cached by the last handleTouch call and does not invert again, so it
        // matches the matrix only while no animation has changed it since that event.
        mInverseMatrix.mapPoints(point);
        return point;
    }

    public RectF mapContentRect(RectF contentRect) {
        // Maps in place: the argument is overwritten with its transformed bounds and returned, and
        // null is returned unchanged.
        if (contentRect != null) {
            mContentMatrix.mapRect(contentRect);
        }
        return contentRect;
    }

    public void setContentRectF(RectF rectF) {
        // The caller's object is stored, not copied. mVaryRect restarts as the unmapped rectangle.
        // A 500 × 300 rectangle gives edge margins of 50 and 30.
        mContentRect = rectF;
        mVaryRect.set(mContentRect);
        mEdgeMarginX = mContentRect.width() * 0.1f;
        mEdgeMarginY = mContentRect.height() * 0.1f;
        PugLog.printLevel1("MagicPhotoVideoMaskView", "setContentRectF: mContentRectF=" + mContentRect);
    }

    public void setDrawEnable(boolean enable) {
        mDrawEnabled = enable;
    }

    public void setVaryEnable(boolean enable) {
        mVaryEnabled = enable;
    }
}
