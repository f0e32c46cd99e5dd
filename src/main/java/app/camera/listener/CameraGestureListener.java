/*
 * Touch-gesture callbacks for the camera view, also extending the player callbacks and
 * AnalyticsWrapper. isGestureEnabled reports whether gestures are active. Most other methods
 * return a boolean that, per their docs, tells whether the event was consumed. Flings arrive both
 * as a general onFling and split by direction. Scrolls arrive as onScroll and as onMajorScroll for
 * the main finger, and presses are split into major and minor fingers. onGestureEnded gets the
 * start and current events plus a flag for whether the gesture is ending. Scale changes arrive as
 * a single float factor.
 */
package app.camera.listener;

import android.graphics.PointF;
import android.view.MotionEvent;

import app.callback.AnalyticsWrapper;
import app.callback.PlayerCallbacks;

public interface CameraGestureListener extends PlayerCallbacks, AnalyticsWrapper {

    /**
     * @return true:生效，false:失效
     */
    boolean isGestureEnabled();

    /**
     * 手势事件活动监听
     *
     * @param scale 手势缩放比例
     */
    void onScaleChanged(float scale);

    /**
     * 手势运动事件
     *
     * @param start  开始点
     * @param now    结束点
     * @param ending 是否结束
     */
    void onGestureEnded(MotionEvent start, MotionEvent now, boolean ending);

    /**
     * 手势操作结束
     */
    void onGestureReset();

    /**
     * 触点取消
     */
    void onCancel(PointF pointF, MotionEvent secondEv);

    /**
     * Unlike the other tap callbacks, this one takes three MotionEvents.
     */
    boolean onDoubleTap(MotionEvent focus, MotionEvent now, MotionEvent finish);

    /**
     * 监听从底到顶的fling事件
     *
     * @return 是否消耗了这个事件
     */
    boolean onFlingFromBottomToTop(MotionEvent lastEvent, MotionEvent currentEvent, float distanceX, float distanceY);

    /**
     * 监听从顶到底的fling事件
     *
     * @return 是否消耗了这个事件
     */
    boolean onFlingFromTopToBottom(MotionEvent lastEvent, MotionEvent currentEvent, float distanceX, float distanceY);

    /**
     * 监听从左到右的fling事件
     *
     * @return 是否消耗了这个事件
     */
    boolean onFlingFromLeftToRight(MotionEvent lastEvent, MotionEvent currentEvent, float distanceX, float distanceY);

    /**
     * 监听从右到左的fling事件
     *
     * @return 是否消耗了这个事件
     */
    boolean onFlingFromRightToLeft(MotionEvent lastEvent, MotionEvent currentEvent, float distanceX, float distanceY);

    /**
     * 触点按下
     */
    boolean onDown(MotionEvent event);

    /**
     * Returns void, so unlike the down and tap callbacks it cannot report the event as consumed.
     */
    void onShowPress(MotionEvent event);

    /**
     * 点击事件完成
     */
    boolean onTap(MotionEvent firstEvent, MotionEvent lastEvent);

    /**
     * 原有滑动事件的延续 <br> {@link android.view.GestureDetector.OnGestureListener}
     *
     * @return 是否消耗了这个事件
     */
    boolean onScroll(MotionEvent firstEvent, MotionEvent lastEvent, float distanceX, float distanceY);

    /**
     * 触发长按事件
     */
    boolean onLongPress(MotionEvent event);

    /**
     * 如果长按之后要等待抬手事件
     */
    boolean onLongPressUp(MotionEvent event);

    /**
     * 触发一次fling事件
     */
    boolean onFling(MotionEvent firstEvent, MotionEvent lastEvent, float distanceX, float distanceY);

    /**
     * 次触点的按下动作
     */
    boolean onMinorFingerDown(MotionEvent event);

    /**
     * 次触点的抬起动作
     */
    boolean onMinorFingerUp(MotionEvent event);

    /**
     * 主触点的滑动动作
     */
    boolean onMajorScroll(MotionEvent firstEvent, MotionEvent lastEvent, float distanceX, float distanceY);

    /**
     * 主触点的按下动作
     */
    boolean onMajorFingerDown(MotionEvent event);

    /**
     * 主触点的抬起动作
     */
    boolean onMajorFingerUp(MotionEvent event);

    /**
     * 触摸事件
     */
    boolean onTouchEvent(MotionEvent event);
}
