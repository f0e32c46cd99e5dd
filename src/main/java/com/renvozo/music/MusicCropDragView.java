/*
 * Lets the user slide a handle icon sideways to choose where a crop segment starts, and fills a
 * background band with an arrow notch behind it. The handle's position is the negated scrollX of
 * dragIcon, so positive values mean it has moved right, and it stays within 0..maxScroll.
 * onInterceptTouchEvent takes every gesture from the children and onTouchEvent handles it: a drag
 * starts past the touch slop, and each move goes through scrollByDelta, which moves the icon,
 * notifies UserScrollListener and shifts the linked MusicCropRangeView. updateProgress sizes the
 * segment and its scroll limit from the track and playback durations. The icon is looked up in
 * onFinishInflate, and setDarkTheme must come before the first layout, where the band path and
 * paint are built once.
 */
package com.renvozo.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.renvozo.framework.R;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.pug.core.PugLog;

import display.DensityUtils;

public class MusicCropDragView extends FrameLayout {

    /**
     * Static, so the value the first instance computes in computeRightOffset is shared by every
     * later instance in the process; 0 means it has not been computed yet.
     */
    private static int cropRightOffset; // 裁剪框距屏幕右边距
    private UserScrollListener scrollListener;
    private MusicCropRangeView rangeView;
    //裁剪框条样式
    private Path clipPath;
    private Paint pathPaint;
    /**
     * Size of the notch arrow in the band's top edge; it is read only when the path is built in
     * onLayout.
     */
    private int arrowHeight = DensityUtils.dp2px(7.0F);
    private int arrowWidth = DensityUtils.dp2px(16.0F);
    //带箭头的 Icon
    private ImageView dragIcon;
    //多点触控，保存第一个手指 id
    private int activePointerId = -1;
    /**
     * touchDownX is where the gesture began, lastX is the reference for the next move delta, and
     * dragStartX is where the drag counted as started once past the slop.
     */
    private float touchDownX, lastX, dragStartX;
    private boolean isDragging;
    private int touchSlop;
    //手指是否在可拖动区域内生效
    private boolean touchInsideDragArea;
    /**
     * Hit area of the handle in screen coordinates, for the unscrolled icon; it is built lazily
     * and dropped when the view becomes visible again.
     */
    private Rect dragBounds;
    //裁剪区域是否已经移动到尽头
    private boolean reachedEnd;
    //是否使用深色主题
    private boolean darkTheme;
    //当前 X 轴坐标偏移量
    private int scrollOffset;
    //裁剪框最大可滑动距离
    private int maxScroll;

    /**
     * Both constructors share initView, so views inflated from XML get the same defaults.
     */
    public MusicCropDragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Reports the handle's absolute offset, the same measure onScrollChanged uses.
     */
    private void finishDrag(float deltaX) {
        if (scrollListener != null) {
            scrollListener.onScrollFinished(-dragIcon.getScrollX());
        }
    }

    private void initView() {
        // Lets the icon's scrolled image draw outside the ImageView's own bounds instead of being
        // cut off at its edge.
        setClipChildren(false);
        // FrameLayout skips onDraw by default; this enables drawing of the band path.
        setWillNotDraw(false);
        scrollOffset = 0;
        // Default limit, used until updateProgress computes the real one.
        maxScroll = 500;
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Called on every layout but builds the paint only once, so a later setDarkTheme call changes
     * neither the band colour nor the icon tint.
     */
    private void initPaint() {
        if (pathPaint == null) {
            pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            pathPaint.setColor(Color.parseColor(darkTheme ? "#1affffff" : "#e0e0e0"));
            pathPaint.setStyle(Paint.Style.FILL);
            if (darkTheme) {
                dragIcon.setColorFilter(Color.WHITE);
            }
        }
    }

    /**
     * The cached rectangle and x are both compared in the icon's unscrolled frame. The bounds
     * subtract the scrollX at build time, and the current scrollX is added to x, so the hit area
     * follows the handle as it moves.
     */
    private boolean isInsideDragArea(float x, float y) {
        if (dragBounds == null) {
            dragBounds = new Rect();
            // getDrawingRect includes the icon's scroll offset, which is removed just below.
            dragIcon.getDrawingRect(dragBounds);
            int[] location = new int[2];
            // Screen coordinates, to match the raw event coordinates the callers pass in.
            dragIcon.getLocationOnScreen(location);
            dragBounds.offset(location[0], location[1]);
            dragBounds.left -= dragIcon.getScrollX();
            dragBounds.right -= dragIcon.getScrollX();
            // Example: if 5dp is 15 px, the area grows by 15 px to the left, top and bottom and by
            // 45 px to the right.
            int offset = DensityUtils.dp2px(5.0F);
            dragBounds.left -= offset;
            dragBounds.top -= offset;
            dragBounds.right = dragBounds.right + offset * 3; //扩大可拖动区域，滑块 view 太小不容易触发拖动
            dragBounds.bottom += offset;
        }
        x += dragIcon.getScrollX();
        return dragBounds.contains((int) x, (int) y);
    }

    /**
     * 每次移动距离不超过当前可移动的最大距离
     *
     * @param deltaX       移动距离
     * @param careReachEnd 没有可移动距离时是否把 RangeView 的起点重置为 0
     */
    private void scrollByDelta(float deltaX, boolean careReachEnd) {
        if (dragIcon != null) {
            // Current handle offset. Scrolling the icon by a negative amount moves its image
            // right, so the sign flips here and again at scrollBy.
            int scrollX = -dragIcon.getScrollX();
            // deltaX 可能为负数
            if (deltaX > 0) {
                // Example: with maxScroll 200 and offset 150, deltaX 80 becomes 50 and the handle
                // stops at 200. From offset 150, deltaX -300 becomes -150 and the handle stops at
                // 0.
                deltaX = Math.min(maxScroll - scrollX, deltaX);
            } else {
                deltaX = Math.max(deltaX, -scrollX);
            }
            if (deltaX != 0) {
                dragIcon.scrollBy((int) -deltaX, 0);
                scrollX = (int) (scrollX + deltaX);
                if (scrollListener != null) {
                    scrollListener.onScrollChanged(scrollX);
                }
                if (rangeView != null) {
                    rangeView.setStartPosition(scrollX);
                }
            } else if (careReachEnd) {
                if (rangeView != null) {
                    rangeView.setStartPosition(0);
                }
            }
        }
    }

    /**
     * Acts only when the lifted finger is the tracked one. Tracking then moves to the other of the
     * first two pointers, and lastX resets to that finger's position so the next move does not
     * jump by the gap between fingers.
     */
    private void handlePointerUp(MotionEvent ev) {
        final int act = ev.getActionIndex();
        if (ev.getPointerId(act) == activePointerId) {
            final int newActIndex = act == 0 ? 1 : 0;
            activePointerId = ev.getPointerId(newActIndex);
            lastX = ev.getX(newActIndex);
        }
    }

    /**
     * A drag starts only when the gesture began inside the handle area, moved farther than the
     * touch slop, and the segment is not already full length. Example: touch-down at 100, slop 24
     * and x 130 give dist 30, so lastX becomes 124 and the first move scrolls by 6.
     */
    private void checkDragStart(float x) {
        if (reachedEnd) {
            isDragging = false;
            return;
        }
        float dist = x - touchDownX;
        if (touchInsideDragArea && Math.abs(dist) > touchSlop && !isDragging) {
            isDragging = true;
            // The first drag step is measured from one slop past the touch-down point in the drag
            // direction, so the slop distance is not added as a jump.
            dragStartX = lastX = (touchDownX + (dist > 0 ? touchSlop : -touchSlop));
        }
    }

    /**
     * 计算裁剪框右侧到屏幕右边的距离
     */
    private void computeRightOffset() {
        // Runs once per process because the result is static. It requires the parent to contain
        // the view with id iv_detail_crop and reads that view's right edge at this moment.
        if (cropRightOffset == 0) {
            ViewGroup parent = (ViewGroup) getParent();
            View rightCropIcon = parent.findViewById(R.id.iv_detail_crop);
            int ivCropRight = rightCropIcon.getRight();
            int width = ScreenInfo.getInstance().getShortSide();
            // Measured against the screen's short side, not this view's width, plus 9dp.
            cropRightOffset = width - ivCropRight + DensityUtils.dp2px(9.0F);
        }
    }

    /**
     * 设置播放进度
     *
     * @param duration 当前推荐音乐进度
     * @param startX   播放音乐开始位置
     */
    public void updateProgress(long duration, int startX, MusicPlayController.MusicItem musicItem) {
        int offset = DensityUtils.dp2px(16.0F);//RangeView 两边间距
        int viewWidth = ScreenInfo.getInstance().getShortSide();
        int startPosition; // 裁剪框的宽度
        int length = viewWidth - offset - offset;
        // 所在百分比
        if (duration >= musicItem.getDurationMs()) {
            reachedEnd = true;
            startPosition = length;
        } else {
            // Example: with length 984 px, a duration of 15000 ms in a 60000 ms track gives 246
            // px, which leaves maxScroll at 738.
            startPosition = (int) (duration * length / musicItem.getDurationMs());
            reachedEnd = false;
        }

        if (rangeView != null) {
            rangeView.setLength(startPosition);
        }
        // Room left for the handle, so the segment stays within length.
        maxScroll = length - startPosition;
        // startX is added to the handle's current offset rather than set as an absolute position;
        // call resetScroll first to place the handle from 0. A 0 or fully clamped startX resets
        // the range line's start to 0.
        scrollByDelta(startX, true);
    }

    /**
     * Moves the handle back to offset 0 without notifying the listener or moving the range line.
     */
    public void resetScroll() {
        if (dragIcon != null) {
            dragIcon.scrollTo(0, 0);
        }
    }

    public View getDragView() {
        return dragIcon;
    }

    /**
     * Fills the band path built in onLayout; the children are drawn over it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(clipPath, pathPaint);
    }

    /**
     * Both callbacks receive the handle's offset in pixels from its start, from 0 to maxScroll.
     */
    public interface UserScrollListener {
        /**
         * 位置变化回调
         */
        void onScrollChanged(int scrollX);

        /**
         * 手指抬起回调
         */
        void onScrollFinished(int scrollX);
    }

    public MusicCropDragView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Must run before any touch or layout uses dragIcon; the layout must hold an ImageView
        // with id iv_crop_select_icon.
        dragIcon = (ImageView) findViewById(R.id.iv_crop_select_icon);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        PugLog.recordLevel1("MusicCropDragView", "onInterceptTouchEvent " + ev.getActionMasked());
        int act = ev.getActionMasked();
        int pointerIndex = -1;
        switch (act) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                isDragging = false;
                pointerIndex = ev.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    break;
                }
                touchDownX = ev.getX(pointerIndex);
                // Raw screen coordinates match the cached screen-space bounds.
                if (isInsideDragArea(ev.getRawX(), ev.getRawY())) {
                    touchInsideDragArea = true;
                } else {
                    touchInsideDragArea = false;
                }
                // Keeps ancestors from taking the gesture for their own scrolling; onTouchEvent
                // releases this on ACTION_UP.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (activePointerId == -1) {
                    break;
                }
                pointerIndex = ev.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    break;
                }
                final float x = ev.getX(pointerIndex);
                checkDragStart(x);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isDragging = false;
                activePointerId = -1;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(ev);
                break;
        }
        // Returning true for every event keeps children from receiving the gesture; the events,
        // starting with this ACTION_DOWN, go to onTouchEvent instead.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The path is built once, from the first laid-out size; later size changes do not rebuild
        // it.
        if (clipPath == null) {
            computeRightOffset();
            clipPath = new Path();
            // Traces a band below arrowHeight whose top edge rises into a point arrowWidth wide
            // and arrowHeight tall, with the point's right corner cropRightOffset from the view's
            // right edge.
            clipPath.moveTo(0, arrowHeight);
            clipPath.lineTo(getWidth() - cropRightOffset - arrowWidth, arrowHeight); //灰色阴影宽度
            clipPath.lineTo(getWidth() - cropRightOffset - arrowWidth / 2, 0);
            clipPath.lineTo(getWidth() - cropRightOffset, arrowHeight);
            clipPath.lineTo(getWidth(), arrowHeight); //未裁剪灰色阴影
            clipPath.lineTo(getWidth(), getHeight());
            clipPath.lineTo(0, getHeight());
            clipPath.close();
        }
        initPaint();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PugLog.recordLevel1("MusicCropDragView", "onTouchEvent " + event.getActionMasked());
        int act = event.getActionMasked();
        int pointerIndex = -1;
        switch (act) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                isDragging = false;
                if (isInsideDragArea(event.getRawX(), event.getRawY())) {
                    touchInsideDragArea = true;
                } else {
                    touchInsideDragArea = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    break;
                }
                float x = event.getX(pointerIndex);
                checkDragStart(x);
                if (isDragging) {
                    scrollByDelta(1.0f * (x - lastX), false);
                }
                // Before a drag starts, lastX just follows the finger; checkDragStart overwrites
                // it when the drag begins.
                lastX = x;
                break;
            case MotionEvent.ACTION_UP:
                pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex < 0) {
                    break;
                }
                if (isDragging) {
                    final float deltaX = (event.getX(pointerIndex) - dragStartX) * 1.0f;
                    isDragging = false;
                    // Called only after a real drag, so a tap produces no callback.
                    finishDrag(deltaX);
                }
                // Ends the request made on ACTION_DOWN.
                getParent().requestDisallowInterceptTouchEvent(false);
                activePointerId = -1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                final int actIndex = event.getActionIndex();
                if (actIndex < 0) {
                    return true;
                }
                // The new finger takes over tracking, and lastX restarts from it so the handle
                // does not jump.
                activePointerId = event.getPointerId(actIndex);
                lastX = event.getX(actIndex);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(event);
                break;
        }
        // Consumes every event so the rest of the gesture keeps arriving here.
        return true;
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            // The cached hit area is in screen coordinates, so it is rebuilt on the next touch
            // after the view is shown again, in case the view moved.
            dragBounds = null;
        }
    }

    /**
     * scrollByDelta uses this to keep the line's start in step with the handle; it may stay null.
     */
    public void setCropRangeView(MusicCropRangeView rangeView) {
        this.rangeView = rangeView;
    }

    /**
     * Read only when the paint is first built, during layout.
     */
    public void setDarkTheme(boolean dark) {
        this.darkTheme = dark;
    }

    public void setOnUserScroll(UserScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }
}
