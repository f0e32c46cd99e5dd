/*
 * Draws up to seven of the adapter's strings stacked around the view's centre, the current one
 * black and the others grey, and turns through them under a vertical drag. Touch moves add to a
 * pixel offset; each time the offset passes half a row, the current item steps by one and the
 * offset is pulled back by a whole row, so the text seems to slide smoothly. Release drops the
 * offset, which leaves the current item at rest. Change listeners hear each step made by a drag or
 * by setCurrentItem, while scroll listeners hear the start and end of each drag.
 */
package com.renvozo.library.uxkit.widget.date.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import wheel.OnWheelChangedListener;
import wheel.OnWheelScrollListener;
import wheel.WheelAdapter;

/**
 * A vertical wheel of the adapter's items: dragging turns it, and on release it settles on the
 * nearest item, which is the current one. A cyclic wheel wraps around its ends.
 */
public class WheelView extends View {

    /**
     * Row height is the view height divided by this; drawing runs one row past it on each side
     * (offsets -3 to 3), so a row sliding in during a drag is already drawn.
     */
    private static final int VISIBLE_ITEMS = 5;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private WheelAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    /**
     * Pixels the rows are drawn shifted from the current item's rest position, positive downward;
     * move handling keeps it within half a row except at a non-cyclic end, and release sets it
     * back to 0.
     */
    private float dragOffset;
    private float lastY;
    /**
     * True from the first move of a gesture until its release, so a tap with no move fires no
     * scroll events and a drag fires started and finished once each.
     */
    private boolean scrolling;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(18f * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // Returns to the first item without telling change listeners.
        currentItem = 0;
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** Moves to index (wrapped on a cyclic wheel, ignored out of range otherwise). */
    public void setCurrentItem(int index, boolean animated) {
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        int count = adapter.getItemCount();
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            // Wraps negatives too: with 10 items, -1 gives ((-1 % 10) + 10) % 10 = 9, and 23 gives
            // 3.
            index = ((index % count) + count) % count;
        }
        if (index == currentItem) {
            return;
        }
        // animated only brackets the change with scroll started and finished calls; the item still
        // switches at once.
        if (animated) {
            notifyScrollingStarted();
        }
        int old = currentItem;
        currentItem = index;
        for (OnWheelChangedListener l : changingListeners) {
            l.onChanged(this, old, currentItem);
        }
        if (animated) {
            notifyScrollingFinished();
        }
        invalidate();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private void notifyScrollingStarted() {
        for (OnWheelScrollListener l : scrollingListeners) {
            l.onScrollingStarted(this);
        }
    }

    private void notifyScrollingFinished() {
        for (OnWheelScrollListener l : scrollingListeners) {
            l.onScrollingFinished(this);
        }
    }

    private float itemHeight() {
        // Before layout the height is 0, so the suggested minimum is tried, and failing that twice
        // the text size, the same row height onMeasure asks for.
        int h = getHeight() > 0 ? getHeight() : getSuggestedMinimumHeight();
        return h > 0 ? (float) h / VISIBLE_ITEMS : textPaint.getTextSize() * 2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for five rows each twice the text height; resolveSize keeps it under an AT_MOST
        // limit or takes an EXACTLY size.
        int height = (int) (textPaint.getTextSize() * 2f * VISIBLE_ITEMS);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        int count = adapter.getItemCount();
        float itemHeight = itemHeight();
        // Adding dragOffset moves every row together with the finger.
        float centerY = getHeight() / 2f + dragOffset;
        // ascent is negative, so this is the distance from the baseline to the glyphs' middle;
        // subtracting it centres each string on its row.
        float textOffset = (textPaint.descent() + textPaint.ascent()) / 2f;
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = currentItem + i;
            // A cyclic wheel shows the other end's items past its ends; otherwise rows beyond the
            // ends are left empty.
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            textPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            String text = adapter.getItem(index);
            if (text != null) {
                canvas.drawText(text, getWidth() / 2f, centerY + i * itemHeight - textOffset, textPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Keeps a scrolling parent from taking the vertical drag for itself.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!scrolling) {
                    scrolling = true;
                    notifyScrollingStarted();
                }
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                float itemHeight = itemHeight();
                // With rows of 100 px, a drag of 130 px down makes the offset 130, over 50, so the
                // wheel steps back one item and the offset becomes 30; at the first item of a
                // non-cyclic wheel no step is made and the offset keeps growing until release.
                while (dragOffset > itemHeight / 2f && (cyclic || currentItem > 0)) {
                    dragOffset -= itemHeight;
                    moveBy(-1);
                }
                while (dragOffset < -itemHeight / 2f && (cyclic || currentItem < adapter.getItemCount() - 1)) {
                    dragOffset += itemHeight;
                    moveBy(1);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The leftover offset is at most half a row away from the ends, so dropping it
                // shows the current item at rest, the nearest one.
                dragOffset = 0f;
                invalidate();
                if (scrolling) {
                    scrolling = false;
                    notifyScrollingFinished();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveBy(int delta) {
        int count = adapter.getItemCount();
        if (count == 0) {
            return;
        }
        int old = currentItem;
        // Cyclic steps wrap (from the last of 10 items, +1 gives 0); otherwise the index is
        // clamped to 0 to count - 1, and a clamped step that changes nothing fires no event.
        currentItem = cyclic ? ((currentItem + delta) % count + count) % count
                : Math.max(0, Math.min(count - 1, currentItem + delta));
        if (old != currentItem) {
            for (OnWheelChangedListener l : changingListeners) {
                l.onChanged(this, old, currentItem);
            }
        }
    }
}
