package com.renvozo.videoedit.edit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renvozo.util.ContextUtils2;

import videoedit.core.TimelineTouchHandler;

/**
 * The frame over the selected span of the editor's timeline (a clip, a scene, the music): it
 * stands from startTime to endTime on the play timer's scale, the playhead at the middle of the
 * view. Dragging its left or right handle moves that edge: the callback hears the drag begin
 * (onSelectAreaEnd), each step in ms (onSelectAreaMove) and the release (reset).
 */
public class SelectAreaView extends View implements PlayTimer.TimeLineValueListener {

    /** Hears the drags of the frame's edges. */
    public interface SelectAreaCallback {
        /** The drag ended. */
        default void reset() {
        }

        default boolean checkJump(long currentBlockTime, boolean forward) {
            return false;
        }

        /** The edge being dragged: 1 the left, 2 the right. */
        default void setMode(int mode) {
        }

        /** An edge was taken hold of: a drag begins. */
        void onSelectAreaEnd();

        /** The left (start) or right (end) edge moved by so many ms. */
        boolean onSelectAreaMove(long start, long end, boolean isSnap);
    }

    /**
     * The frame's touch handling: how near (in ms) a dragged edge snaps to a mark; the timeline
     * touch handler's state (edge scrolling, long press) for the menus that drive the frame.
     */
    public class EventHandle extends TimelineTouchHandler {
        EventHandle(Context context) {
            super(context);
        }

        public long getSnapDistance() {
            PlayTimer timer = timeLineValue;
            return timer == null ? 0L : (long) (snapPx / timer.getPxPerMs());
        }

        /** The time the playhead stands at (0 without a timer). */
        public long getTime() {
            return timeLineValue == null ? 0L : timeLineValue.getTime();
        }
    }

    private static final int MODE_NONE = 0;
    private static final int MODE_LEFT = 1;
    private static final int MODE_RIGHT = 2;

    private PlayTimer timeLineValue;
    private SelectAreaCallback listener;
    private final EventHandle eventHandle;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleWidth;
    private final float snapPx;
    private long startTime;
    private long endTime;
    private int offsetStart;
    private int offsetEnd;
    private int mode = MODE_NONE;
    private float lastX;
    private boolean wholeMoveMode;

    public SelectAreaView(Context context) {
        this(context, null);
    }

    public SelectAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        eventHandle = new EventHandle(context);
        handleWidth = ContextUtils2.dpToPx(context, 16f);
        snapPx = ContextUtils2.dpToPx(context, 8f);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(ContextUtils2.dpToPx(context, 2f));
    }

    public void setOnChangeListener(SelectAreaCallback listener) {
        this.listener = listener;
    }

    public EventHandle getEventHandle() {
        return eventHandle;
    }

    /** Whether the frame is moved whole (a menu sets it while its edge scroll moves the frame). */
    public boolean isWholeMoveMode() {
        return wholeMoveMode;
    }

    public void setWholeMoveMode(boolean wholeMoveMode) {
        this.wholeMoveMode = wholeMoveMode;
    }

    /** Whether an edge is being dragged. */
    public boolean isMoving() {
        return mode != MODE_NONE;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getOffsetStart() {
        return offsetStart;
    }

    public void setOffsetStart(int offsetStart) {
        this.offsetStart = offsetStart;
    }

    public int getOffsetEnd() {
        return offsetEnd;
    }

    public void setOffsetEnd(int offsetEnd) {
        this.offsetEnd = offsetEnd;
    }

    @Override
    public PlayTimer getTimeLineValue() {
        return timeLineValue;
    }

    @Override
    public void setTimeLineValue(PlayTimer timeLineValue) {
        this.timeLineValue = timeLineValue;
        eventHandle.setClipProvider(timeLineValue);
        invalidate();
    }

    @Override
    public void onTimeLineChanged() {
        invalidate();
    }

    @Override
    public void scrollToTimeLine() {
        invalidate();
    }

    /** The x of a time in the view: the timer's time stands at the middle. */
    private float timeToX(long time) {
        PlayTimer timer = timeLineValue;
        if (timer == null) return 0f;
        return getWidth() / 2f + timer.timeToX(time) - timer.timeToX(timer.getTime());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = timeToX(startTime) + offsetStart;
        float right = timeToX(endTime) - offsetEnd;
        float bottom = getHeight();
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(left, 0f, right, bottom, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(left - handleWidth, 0f, left, bottom, paint);
        canvas.drawRect(right, 0f, right + handleWidth, bottom, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PlayTimer timer = timeLineValue;
        if (timer == null || listener == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float left = timeToX(startTime) + offsetStart;
                float right = timeToX(endTime) - offsetEnd;
                float x = event.getX();
                if (x >= left - handleWidth && x <= left) {
                    mode = MODE_LEFT;
                } else if (x >= right && x <= right + handleWidth) {
                    mode = MODE_RIGHT;
                } else {
                    return false;
                }
                lastX = x;
                listener.setMode(mode);
                listener.onSelectAreaEnd();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mode == MODE_NONE) return false;
                long delta = (long) ((event.getX() - lastX) / timer.getPxPerMs());
                if (delta != 0L) {
                    lastX = event.getX();
                    if (mode == MODE_LEFT) {
                        listener.onSelectAreaMove(delta, 0L, false);
                    } else {
                        listener.onSelectAreaMove(0L, delta, false);
                    }
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mode == MODE_NONE) return false;
                listener.reset();
                mode = MODE_NONE;
                invalidate();
                return true;
            default:
                return mode != MODE_NONE;
        }
    }
}
