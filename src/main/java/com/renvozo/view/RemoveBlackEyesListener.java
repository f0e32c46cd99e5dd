/*
 * Handles touches on a mask-drawing view: one finger draws a stroke through DrawMaskView while a
 * floating loupe popup shows the image and mask under the finger, and two fingers pinch-zoom and
 * pan the view. onTouch runs a small state machine in mode. The first contact moves it to DRAW, a
 * second finger moves it to PINCHZOOM or UNDEFINED, and release returns it to UNDEFINED. On
 * release the stroke is committed or the mask cleared, and the TouchCallback is told the edit
 * finished. The loupe is the inner LoupeView in a PopupWindow shown 200 ms after touch-down; it
 * reads the mask view's bitmaps, path and pen size directly and maps the touch area into bitmap
 * space with the inverse of the matrix given to setViewMatrix. Long presses reach the callback
 * through a GestureDetector fed every event.
 */
package com.renvozo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.renvozo.framework.R;
import com.renvozo.community.album.widget.SecurePopupWindow;

import screen.ScreenConfig;
import logging.Logger2;
import ui.BitmapUtils;

public class RemoveBlackEyesListener implements View.OnTouchListener {

    /**
     * DRAW while a single finger traces a stroke, PINCHZOOM after a second finger lands more than
     * 10 px from the first, UNDEFINED between gestures or when the two fingers start too close to
     * give a usable scale.
     */
    private enum Mode {
        UNDEFINED,
        DRAW,
        PINCHZOOM
    }

    private DrawMaskView mMaskView;
    private Mode mode = Mode.UNDEFINED;// 当前处理模式（绘制或缩放等）
    /**
     * Fixed top offset of the loupe popup in screen pixels, computed once at class initialization,
     * so ScreenConfig must already hold its density; at density 3 it is 138.
     */
    private static final int popupOffsetY = (int) (46 * ScreenConfig.density);
    /**
     * With a 1080 px wide screen this is 180, giving a 360 px square loupe; like popupOffsetY it
     * is read from ScreenConfig only once.
     */
    private static int loupeSize = ScreenConfig.screenWidth / 6;// 放大镜宽高的一半
    private TouchCallback mListener;
    private RectF mBorderRect = new RectF();
    private float mDownX;// 当前触点坐标
    private float mDownY;// 当前触点坐标
    /**
     * Posted with a 200 ms delay on touch-down and removed on second-finger down, pointer up and
     * release, so a quick tap or an early pinch never shows the loupe. Only popupPosition.x is
     * used; the window's y is always popupOffsetY.
     */
    Runnable mShowPopTask = new Runnable() {
        @Override
        public void run() {
            if (!canShow) {
                return;
            }
            // 如果当前弹窗正在显示，则先消除
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            // 显示弹窗
            try {
                // Any Throwable from showing the window is logged and swallowed, so touch handling
                // carries on without a loupe.
                popupWindow.showAtLocation(mMaskView, Gravity.LEFT | Gravity.TOP, popupPosition.x, popupOffsetY);
            } catch (Throwable e) {
                e.printStackTrace();
                Logger2.logError(e);
            }

        }
    };
    private Point popupPosition;// 弹出的窗口显示位置
    /**
     * Set when isOutside returns false for the down point or any draw-mode move point; it decides
     * whether ACTION_UP commits the stroke and is reset on each release.
     */
    private boolean pointOutsideMask;
    private PopupWindow popupWindow;// 放大镜
    /**
     * Starts at 1 so a first scale never divides by zero; ACTION_POINTER_DOWN overwrites it before
     * any PINCHZOOM move reads it.
     */
    private float lastPinchDistance = 1f;// 上一次缩放的间距
    private PointF currentCenter = new PointF();// 两点的中点
    private PointF lastCenter = new PointF();// 两点的中点

    private LoupeView loupeView;// 放大镜视图

    /**
     * Square of the loupe's size in view coordinates, centred on the touch point by offsetTo(cur -
     * loupeSize); LoupeView maps it into bitmap coordinates to pick the pixels it shows.
     */
    private RectF loupeRect;// 放大镜范围
    private boolean canShow = true;
    private Context context;

    public RemoveBlackEyesListener(Context context, DrawMaskView drawMaskView) {
        this.mMaskView = drawMaskView;
        this.context = context;
        popupPosition = new Point(0, 0);
        loupeView = new LoupeView(this.context);
        // The popup is exactly the loupe's 2 * loupeSize square, and positions given to it are its
        // top-left corner.
        popupWindow = new SecurePopupWindow(loupeView, loupeSize * 2, loupeSize * 2);
        popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
        loupeRect = new RectF(0, 0, loupeSize * 2, loupeSize * 2);
    }

    /**
     * 计算多点触摸时两点的中点
     *
     * @param point 返回两点中点的结果
     * @param event
     */
    private void computeMidpoint(PointF point, MotionEvent event) {
        // Reads pointers 0 and 1 only, so the event must carry at least two; pointers at (100,
        // 300) and (300, 500) give (200, 400).
        float x = (event.getX(0) + event.getX(1)) / 2;
        float y = (event.getY(0) + event.getY(1)) / 2;
        point.set(x, y);
    }

    /**
     * 显示镜像
     *
     */
    private void showLoupe() {
        // Only clears the flag; the caller's invalidate does the redraw.
        loupeView.hidden = false;
    }

    /**
     * 计算多点触摸时两点的间距 两点的坐标x与y的差的平方的和的平方根
     */
    private float pinchDistance(MotionEvent event) {
        // With one pointer the result is 0, which keeps the 10 px checks in onTouch from starting
        // or continuing a pinch; pointers 30 px apart in x and 40 px in y give 50.
        if (event.getPointerCount() >= 2) {
            final float x = event.getX(0) - event.getX(1);
            final float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }
        return 0;
    }

    /**
     * 按下时的坐标
     */
    float startX, startY;
    /**
     * 长按手势
     */
    private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            if (mListener != null) {
                mListener.onLongPressed();
            }
        }
    });
    /**
     * 标记当前操作状态
     */
    protected int touchState = 0;
    /**
     * Screen position of the touched view, refreshed on every event so the popup position follows
     * the view.
     */
    private int viewScreenX, viewScreenY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Fed before the try, so long presses are still detected if later handling throws.
        gestureDetector.onTouchEvent(event);
        try {
            // 图片的x,y的偏移量是放大镜放置的位置,每次touch事件都会更新一次
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            viewScreenX = location[0];
            viewScreenY = location[1];
            int action = (event.getAction() & MotionEvent.ACTION_MASK);
            int curX = (int) event.getX();
            int curY = (int) event.getY();
            // 触点靠近放大镜时，将放大镜移到另一侧
            if (curX < loupeSize * 2 && curY > popupOffsetY && curY < popupOffsetY + loupeSize * 2) {
                popupPosition.set(v.getWidth() - loupeSize * 2 + viewScreenX, viewScreenY);
            } else if (curX > v.getWidth() - loupeSize * 2 && curY > popupOffsetY && curY < popupOffsetY + loupeSize * 2) {
                popupPosition.set(viewScreenX, viewScreenY);
            }
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A software layer gives the loupe its own offscreen buffer, which the SRC_IN
                    // bitmap paint composites against in onDraw.
                    loupeView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    startX = curX;
                    startY = curY;
                    mDownX = curX;
                    mDownY = curY;
                    showLoupe();
                    // Centres the loupe's source square on the finger: at (400, 500) with
                    // loupeSize 180 it spans 220..580 in x and 320..680 in y.
                    loupeRect.offsetTo(curX - loupeSize, curY - loupeSize);
                    mode = Mode.DRAW;
                    mMaskView.setShowCursor(true);
                    mMaskView.setNoOp(true);
                    mMaskView.touchDown(startX, startY);
                    if (!mMaskView.isOutside(mDownX, mDownY)) {
                        pointOutsideMask = true;
                    }
                    // 延时显示弹窗
                    v.removeCallbacks(mShowPopTask);
                    v.postDelayed(mShowPopTask, 200);
                    loupeView.invalidate();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchState = 2;
                    // 多点触摸时要去除弹窗
                    v.removeCallbacks(mShowPopTask);
                    popupWindow.dismiss();
                    mMaskView.setShowCursor(false);
                    if (mode == Mode.DRAW) {
                        mMaskView.getDoubleDownPoint();
                        mMaskView.setNoOp(false);
                    }
                    // The 10 px floor keeps scale = distance / lastPinchDistance from blowing up
                    // when fingers land almost together; below it mode becomes UNDEFINED and later
                    // moves do nothing.
                    lastPinchDistance = pinchDistance(event);
                    if (lastPinchDistance > 10f) {
                        computeMidpoint(lastCenter, event);
                        mMaskView.setFocusPoint(lastCenter);
                        mode = Mode.PINCHZOOM;
                    } else {
                        mode = Mode.UNDEFINED;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == Mode.PINCHZOOM) {
                        final float distance = pinchDistance(event);
                        if (distance > 10f) {
                            mMaskView.setPaused(true);
                            // Ratio of consecutive spreads: 200 px then 220 px gives 1.1, applied
                            // around the average of the previous and current midpoints, after
                            // which the view is panned by how far the midpoint moved.
                            float scale = distance / lastPinchDistance;
                            computeMidpoint(currentCenter, event);
                            float centerX = lastCenter.x;
                            float currentCenterX = currentCenter.x;
                            float centerY = lastCenter.y;
                            float currentCenterY = currentCenter.y;
                            computeMidpoint(lastCenter, event);
                            float centerXNow = (centerX + currentCenterX) / 2f;
                            float centerYNow = (centerY + currentCenterY) / 2f;
                            mMaskView.zoomAt(centerXNow, centerYNow, scale, scale);
                            mMaskView.translateBy(currentCenterX - centerX, currentCenterY - centerY);
                            // Keeping the new spread and midpoint makes each move apply only the
                            // change since the previous move, so scales compound instead of
                            // restarting from the first spread.
                            lastPinchDistance = distance;
                            lastCenter.set(currentCenter);
                        }
                    } else if (mode == Mode.DRAW) {
                        mDownX = curX;
                        mDownY = curY;
                        // Where isOutside is true the loupe hides its content, but touchMove is
                        // still called for every point.
                        if (!mMaskView.isOutside(mDownX, mDownY)) {
                            pointOutsideMask = true;
                            loupeView.hidden = false;
                        } else {
                            loupeView.hidden = true;
                        }
                        mMaskView.setShowCursor(true);
                        mMaskView.touchMove(mDownX, mDownY);
                        loupeRect.offsetTo(curX - loupeSize, curY - loupeSize);
                    }
                    // Runs on every move in any mode, so the popup follows a side switch made at
                    // the top of onTouch; -1 keeps the window's current size.
                    popupWindow.update(popupPosition.x, popupOffsetY, -1, -1);
                    loupeView.invalidate();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // After a pinch the mask view settles its scale and refits. mode is not reset
                    // here, so after a pinch the remaining finger finds a pinch distance of 0 and
                    // its moves change nothing until release.
                    if (touchState == 2) {
                        mMaskView.updateScale();
                        mMaskView.fitToView(false, false, 0, true);
                    }
                    touchState = 0;
                    mMaskView.invalidate();
                    v.removeCallbacks(mShowPopTask);
                    Logger2.logDebug("beauty", "mBorderRect.height() = " + mBorderRect.height()
                            + "~~mBorderRect.width() = " + mBorderRect.width());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Repeats the post-pinch settling if touchState is still 2, so a gesture
                    // ending here still leaves the view fitted.
                    if (touchState == 2) {
                        mMaskView.updateScale();
                        mMaskView.fitToView(false, false, 0, true);
                    }
                    touchState = 0;
                    mMaskView.invalidate();
                    v.removeCallbacks(mShowPopTask);
                    // On ACTION_UP the stroke is committed only if the gesture stayed in DRAW and
                    // at least one point passed the bounds check; otherwise the mask is cleared.
                    // ACTION_CANCEL leaves the mask as it is.
                    if (action == MotionEvent.ACTION_UP) {
                        if (mode == Mode.DRAW && pointOutsideMask) {
                            mMaskView.touchUp(curX, curY);
                            mMaskView.setNoOp(false);
                        } else {
                            mMaskView.clearMask();
                        }
                    }
                    // Every release resets gesture state, hides cursor and loupe, unpauses the
                    // mask view and notifies the callback, whether the stroke was kept, cleared or
                    // cancelled.
                    pointOutsideMask = false;
                    mMaskView.setShowCursor(false);
                    popupWindow.dismiss();
                    mMaskView.setPaused(false);
                    mode = Mode.UNDEFINED;
                    if (mListener != null) {
                        mListener.onEditFinished();
                    }
                    break;
            }
        } catch (Exception e) {
            // Returning false reports the event as unconsumed; state changed before the exception
            // stays as it was.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private Matrix viewMatrix;

    /**
     * Must be set before the loupe first draws. Only the reference is kept, so later changes to
     * the same Matrix show on the next draw.
     */
    public void setViewMatrix(Matrix viewMatrix) {
        this.viewMatrix = viewMatrix;
    }

    /**
     * Turning showing off stops future delayed popups but does not dismiss a loupe already on
     * screen.
     */
    public void setCanShow(boolean canShow) {
        this.canShow = canShow;
        mMaskView.setCanShow(canShow);
    }

    public interface TouchCallback {
        void onEditFinished();

        void onLongPressed();
    }

    public void setTouchListener(TouchCallback listener) {
        this.mListener = listener;
    }

    /**
     * Draws inside the popup: the source bitmap region under the finger, the mask over it, a white
     * rounded frame and a pen-sized circle in the centre.
     */
    class LoupeView extends View {
        private Paint bitmapPaint = new Paint();// 放大镜图片画笔
        private boolean hidden = false;
        private final float[] mappedPoint = new float[2];
        private final Matrix mapMatrix = new Matrix();
        private final RectF mappedRect = new RectF();
        private final RectF loupeBounds = new RectF();
        private Paint backgroundPaint;
        private final Rect sourceRect = new Rect();
        private final Rect drawRect = new Rect();
        private Paint maskPaint;
        private float cornerRadius;

        public LoupeView(Context context) {
            super(context);
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setColor(0xff008000);
            bitmapPaint.setStyle(Paint.Style.FILL);
            // SRC_IN keeps bitmap pixels only where the rounded background already has alpha, so
            // the image takes the frame's rounded corners.
            bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // These paints are fields of the outer listener, created by the first LoupeView built.
            if (crossPaint == null) {
                crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                crossPaint.setStyle(Paint.Style.STROKE);
                crossPaint.setColor(Color.WHITE);
                crossPaint.setAntiAlias(true);
                crossPaint.setStrokeWidth(2);
            }
            if (frameStrokePaint == null) {
                frameStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                frameStrokePaint.setStyle(Paint.Style.STROKE);
                frameStrokePaint.setColor(Color.WHITE);
                frameStrokePaint.setAntiAlias(true);
                frameStrokePaint.setStrokeWidth(ScreenConfig.density * 2.0f);
            }
            if (fillPaint == null) {
                fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(0x7fff7f00);
                fillPaint.setAntiAlias(true);
            }
            backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(getResources().getColor(R.color.beauty_velnedor_bg));
            cornerRadius = context.getResources().getDimension(R.dimen.beauty_pop_view_round_coners);
        }


        @Override
        protected void onDraw(Canvas canvas) {
            // Set by draw-mode moves where isOutside is true; the window stays open but nothing is
            // drawn.
            if (hidden) {
                return;
            }
            // 第一步 指定放大的中心点
            mappedPoint[0] = mDownX;
            mappedPoint[1] = mDownY;
            // 第二步
            mapMatrix.reset();
            // The inverse view matrix maps the loupe square into bitmap coordinates: if the view
            // shows the image at scale 2 with no offset, a 360 px square at (220, 320) becomes a
            // 180 px region at (110, 160), drawn back at 360 px.
            viewMatrix.invert(mapMatrix);
            mapMatrix.mapPoints(mappedPoint);
            // 第三步 计算放大的范围
            mappedRect.left = 0;
            mappedRect.top = 0;
            mappedRect.right = 0;
            mappedRect.bottom = 0;
            mapMatrix.mapRect(mappedRect, loupeRect);
            // 第四步
            loupeBounds.left = 0;
            loupeBounds.top = 0;
            loupeBounds.right = loupeSize * 2;
            loupeBounds.bottom = loupeSize * 2;
            canvas.drawRoundRect(loupeBounds, cornerRadius, cornerRadius, backgroundPaint);
            // 第五步 创建放大镜口并绘制内容
            sourceRect.left = (int) mappedRect.left;
            sourceRect.top = (int) mappedRect.top;
            sourceRect.right = (int) mappedRect.right;
            sourceRect.bottom = (int) mappedRect.bottom;
            if (BitmapUtils.isValid(mMaskView.sourceBitmap)) {
                canvas.drawBitmap(mMaskView.sourceBitmap, sourceRect, loupeBounds, bitmapPaint);
            }
            drawRect.left = (int) mappedRect.left;
            drawRect.top = (int) mappedRect.top;
            drawRect.right = (int) mappedRect.right;
            drawRect.bottom = (int) mappedRect.bottom;
            // The mask bitmap is wiped and the current path redrawn on each draw so the loupe
            // shows the stroke in progress, then the same region is laid over the image.
            mMaskView.maskCanvas.save();
            mMaskView.maskBitmap.eraseColor(Color.TRANSPARENT);
            mMaskView.maskCanvas.drawPath(mMaskView.maskPath, mMaskView.displayPaint);
            canvas.drawBitmap(mMaskView.maskBitmap, drawRect, loupeBounds, maskPaint);
            mMaskView.maskCanvas.restore();
            canvas.drawRoundRect(loupeBounds, cornerRadius, cornerRadius, frameStrokePaint);
            // The popup's centre is the finger position because loupeRect is centred on the touch;
            // the circle's radius is half of penSize.
            int xLine = getWidth() / 2, yLine = getHeight() / 2;
            canvas.drawCircle(xLine, yLine, mMaskView.penSize / 2, fillPaint);
            canvas.drawCircle(xLine, yLine, mMaskView.penSize / 2, crossPaint);
        }

    }

    private Paint crossPaint, frameStrokePaint, fillPaint;

    public void setBorderRect(RectF borderRect) {
        // Copies the values, so later changes to the caller's rectangle have no effect here; the
        // rectangle is only read for a debug log.
        mBorderRect.set(borderRect);
    }

}
