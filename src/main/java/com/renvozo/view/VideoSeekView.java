/*
 * Custom view for choosing a video trim range: two handles and the bar between them are drawn from
 * slices of one seek-bar bitmap, with a flag marking the playback point. leftPos and rightPos are
 * the outer handle edges in view pixels, the selected range lies HANDLE_PADDING inside each, and
 * pixels map to milliseconds through startOffset and msPerPixel. initVideoRange sets the spans,
 * scale and rectangles the rest relies on; touch or seekToTime then moves one handle through
 * dragTo, and ending a seek runs onSeekEnd, which may recentre the range and scroll the timeline.
 */
package com.renvozo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.renvozo.framework.R;
import com.renvozo.meitupic.app.VideoEditConstants;
import com.renvozo.util.ProgressTimer;

import java.text.DecimalFormat;

import display.DensityUtils;
import logging.Logger2;

public class VideoSeekView extends View implements ProgressTimer.ProgressListener {

    public enum Action {
        SEEKING_LEFT, SEEKING_RIGHT, RELEASE
    }

    /**
     * Width of the playback indicator; flagRect is centred on the playback point with this width.
     */
    private static final int indicatorWidth = DensityUtils.dpToPx(2f);
    private long cropDuration = VideoEditConstants.DEFAULT_CROP_DURATION;

    /**
     * Smallest and largest allowed span between the inner handle edges, in pixels, both set by
     * initVideoRange.
     */
    private int minSpan;

    private int maxSpan;

    private float msPerPixel;
    private VideoSeekListener listener;
    private DecimalFormat timeFormat = new DecimalFormat(".0");
    private RectF flagRect = new RectF();
    /**
     * Source slices of seekBarBitmap: fixed-width left and right caps and the stretched middle.
     */
    private Rect leftBitmapRect = new Rect();
    private Rect rightBitmapRect = new Rect();
    private Rect middleBitmapRect = new Rect();
    /**
     * Destination rectangles in view coordinates; during dragTo the handle rectangles still hold
     * the position from before the current step, which the direction checks rely on.
     */
    private Rect leftHandleRect = new Rect();
    private Rect rightHandleRect = new Rect();
    private Rect middleRect = new Rect();

    /**
     * Outer edges of the handles; the chosen start is leftPos plus HANDLE_PADDING and the end is
     * rightPos minus it.
     */
    private float leftPos = 0F;
    private float rightPos = 0F;

    private Action action = Action.RELEASE;
    private VideoEditConstants.SeekMode mode = VideoEditConstants.DEFAULT_SEEK_MODE;

    /**
     * Set by lockScroll and never cleared here; while true updateSeekMode always picks centre
     * mode.
     */
    private boolean scrollLocked = false;

    private Bitmap seekBarBitmap;
    private Bitmap flagBitmap;
    private int flagWidth = 0;

    /**
     * Last x fed to dragTo, which moves a handle by the difference, so it is reset on ACTION_DOWN
     * and moved to the handle edge when a drag ends.
     */
    private float touchX = 0F;

    /**
     * Pixel bounds for the handles' inner edges, applied by adjustLeftMax and adjustRightMax; set
     * through setLimits.
     */
    private int minLimit = 0;
    private int maxLimit = VideoEditConstants.SEEK_BAR_WIDTH;
    /**
     * Distance from either view edge at which a dragged handle stops and the timeline is scrolled
     * instead.
     */
    private int edgeLimit = VideoEditConstants.EDGE_LIMIT;

    /**
     * View x of time zero on the timeline, subtracted before converting pixels to milliseconds.
     */
    private int startOffset = 0;

    private Paint textPaint;
    private Paint flagPaint;
    private boolean flagHidden = false;
    /**
     * Turned off only during seekToTime, which makes dragTo skip all span clamping and edge
     * scrolling.
     */
    private boolean autoScroll = true;
    /**
     * Makes onSeekBegin fire once per gesture; set in notifySeekStart and cleared in onSeekEnd.
     */
    private volatile boolean seekStarted = false;

     public VideoSeekView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(DensityUtils.dpToPx(12));
        textPaint.setTextAlign(Paint.Align.CENTER);

        flagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
       flagPaint.setColor(Color.parseColor("#FF3A5F"));

        seekBarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.meitu_video_seek_bar);

        // Each cap is HANDLE_WIDTH pixels from its end of the bitmap, so the bitmap must be wider
        // than two handle widths for the middle slice to be non-empty.
        int sample = VideoEditConstants.HANDLE_WIDTH;
        leftBitmapRect.set(0, 0, sample, seekBarBitmap.getHeight());
        rightBitmapRect.set(seekBarBitmap.getWidth() - sample, 0, seekBarBitmap.getWidth(), seekBarBitmap.getHeight());
        middleBitmapRect.set(sample, 0, seekBarBitmap.getWidth() - sample, seekBarBitmap.getHeight());

        flagBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.meitu_puzzle_seekbar_flag);
        flagBitmap = Bitmap.createScaledBitmap(flagBitmap, DensityUtils.dpToPx(10), DensityUtils.dpToPx(83), true);
        flagWidth = flagBitmap.getWidth();
    }

    @Override
    public void onComplete() {
    }

    private void updateSeekMode() {
        // Centre mode for a locked view or a range, padding included, no wider than
        // CENTER_MODE_MAX_WIDTH; follow mode otherwise.
        if (scrollLocked || (rightPos - leftPos <= VideoEditConstants.CENTER_MODE_MAX_WIDTH)) {
            mode = VideoEditConstants.SeekMode.MODE_CENTER;
        } else {
            mode = VideoEditConstants.SeekMode.MODE_FOLLOW;
        }
    }

    /**
     * Only x is tested, with inclusive bounds; onTouchEvent checks the left handle first, so an x
     * inside both goes to the left handle.
     */
    private boolean inLeftHandle(float x) {
        return leftHandleRect.left <= x && x <= leftHandleRect.right;
    }

    private boolean inRightHandle(float x) {
        return rightHandleRect.left <= x && x <= rightHandleRect.right;
    }

    /**
     * leftHandleRect still holds the position before this step's delta, so true means the left
     * handle moved left and the range is growing.
     */
    private boolean isLeftBeyondLeft() {
        return leftPos < (leftHandleRect.left);
    }

    /**
     * Returns true when it clamped. First keeps the inner span at or below maxSpan: with rightPos
     * 600, padding 10 and maxSpan 400, any leftPos up to 180 becomes 180. Otherwise keeps the
     * inner left edge at or above minLimit.
     */
    private boolean adjustLeftMax() {
        if (rightPos - leftPos - 2 * VideoEditConstants.HANDLE_PADDING >= maxSpan) {
            leftPos = rightPos - 2 * VideoEditConstants.HANDLE_PADDING - maxSpan;
            return true;
        } else if (leftPos < minLimit - VideoEditConstants.HANDLE_PADDING) {
            leftPos = minLimit - VideoEditConstants.HANDLE_PADDING;
            return true;
        }
        return false;
    }

    private boolean isLeftPastRect() {
        return leftPos > leftHandleRect.left;
    }

    /**
     * Pushes leftPos back so the inner span is at least minSpan; returns true when it did.
     */
    private boolean adjustLeftMin() {
        if (rightPos - leftPos < minSpan + 2 * VideoEditConstants.HANDLE_PADDING) {
            leftPos = rightPos - minSpan - 2 * VideoEditConstants.HANDLE_PADDING;
            return true;
        }
        return false;
    }

    private boolean isRightBeforeRect() {
        return rightPos < rightHandleRect.right;
    }

    private boolean adjustRightMin() {
        if (rightPos - leftPos < minSpan + 2 * VideoEditConstants.HANDLE_PADDING) {
            rightPos = leftPos + minSpan + 2 * VideoEditConstants.HANDLE_PADDING;
            return true;
        }
        return false;
    }

    private boolean isRightPastRect() {
        return rightPos > rightHandleRect.right;
    }

    /**
     * Mirror of adjustLeftMax: caps the inner span at maxSpan, else keeps the inner right edge at
     * or below maxLimit.
     */
    private boolean adjustRightMax() {
        if (rightPos - leftPos - 2 * VideoEditConstants.HANDLE_PADDING >= maxSpan) {
            rightPos = leftPos + maxSpan + 2 * VideoEditConstants.HANDLE_PADDING;
            return true;
        } else if (rightPos > maxLimit + VideoEditConstants.HANDLE_PADDING) {
            rightPos = maxLimit + VideoEditConstants.HANDLE_PADDING;
            return true;
        }
        return false;
    }

    private void onSeekEnd() {
        updateSeekMode();
        //in center mode, move the selected range back to the middle of the view and scroll the timeline by the same offset
        if (mode == VideoEditConstants.SeekMode.MODE_CENTER) {
            // Offset that moves the range's midpoint to the view's midpoint: on a 1000 px bar, a
            // range from 100 to 500 has midpoint 300, so offset is 200 and the timeline is
            // scrolled by -200 to keep the selected times under the handles.
            int offset = (int) (VideoEditConstants.SEEK_BAR_WIDTH / 2f - (rightPos + leftPos) / 2f);
            leftPos = leftPos + offset;
            rightPos = rightPos + offset;
            leftHandleRect.set((int) leftPos, 0, (int) (leftPos + VideoEditConstants.HANDLE_WIDTH), seekBarBitmap.getHeight());
            rightHandleRect.set((int) (rightPos - VideoEditConstants.HANDLE_WIDTH), 0, (int) rightPos, seekBarBitmap.getHeight());
            middleRect.set(leftHandleRect.right, 0, rightHandleRect.left, seekBarBitmap.getHeight());
            if (listener != null) {
                Logger2.log("devScrollDistance", "triggerScroll:" + offset);
                listener.onScroll(-offset);
            }
        }
        // After any seek the flag returns to the start of the range and is shown again.
        flagRect.set(leftPos + VideoEditConstants.HANDLE_PADDING - indicatorWidth / 2, 0,
                leftPos + VideoEditConstants.HANDLE_PADDING + indicatorWidth / 2, seekBarBitmap.getHeight());
        flagHidden = false;

        Logger2.log("VideoSeekView", "seekEnd");
        //listener call back here
        seekStarted = false;
        if (listener != null) {
            listener.onSeekFinished();
        }
    }

    private void notifySeekChanged() {
        // middleRect is rebuilt from the handle rectangles, so callers update those first.
        middleRect.set(leftHandleRect.right, 0, rightHandleRect.left, seekBarBitmap.getHeight());
        invalidate();
        // With startOffset 0, padding 10 and msPerPixel 50, leftPos 90 maps to (90+10)·50 = 5000
        // ms.
        long start = (long) ((leftPos - startOffset + VideoEditConstants.HANDLE_PADDING) * msPerPixel);
        long end = (long) ((rightPos - startOffset - VideoEditConstants.HANDLE_PADDING) * msPerPixel);
        notifyTimeLabel(end - start);
        if (listener != null) {
            listener.onIntervalChanged(start, end);
        }
    }

    private void notifyTimeLabel(long duration) {
        // The label never shows less than one second or more than cropDuration; 12340 ms is shown
        // as "12.3" by the ".0" pattern.
        if (duration < 1000) {
            duration = 1000;
        } else {
            if (duration > cropDuration) {
                duration = cropDuration;
            }
        }
        String text = timeFormat.format(duration / 1000f);
        if (listener != null) {
            listener.onTimeTextChanged(text);
        }
    }

    @Override
    public void onProgress(float progress) {
        // progress is the played fraction of the range; 0.5 puts the flag midway between the inner
        // edges.
        float offset = (rightPos - leftPos - 2 * VideoEditConstants.HANDLE_PADDING) * progress;
        flagRect.set(leftPos + VideoEditConstants.HANDLE_PADDING + offset - indicatorWidth / 2, 0,
                leftPos + VideoEditConstants.HANDLE_PADDING + offset + indicatorWidth / 2, seekBarBitmap.getHeight());
        postInvalidate();
    }

    /**
     * Keeps handles over the same times while the timeline scrolls by dx: during a drag the handle
     * not under the finger moves by -dx; when released only follow mode moves both. Only the
     * released case notifies the listener.
     */
    public void scrollBy(int dx) {
        if (action == Action.SEEKING_LEFT) {
            rightPos -= dx;
            rightHandleRect.set((int) (rightPos - VideoEditConstants.HANDLE_WIDTH), 0, (int) rightPos, seekBarBitmap.getHeight());
        } else if (action == Action.SEEKING_RIGHT) {
            leftPos -= dx;
            leftHandleRect.set((int) leftPos, 0, (int) (leftPos + VideoEditConstants.HANDLE_WIDTH), seekBarBitmap.getHeight());
        } else if (action == Action.RELEASE) {
            if (mode == VideoEditConstants.SeekMode.MODE_FOLLOW) {
                leftPos -= dx;
                rightPos -= dx;
                leftHandleRect.set((int) leftPos, 0, (int) (leftPos + VideoEditConstants.HANDLE_WIDTH), seekBarBitmap.getHeight());
                rightHandleRect.set((int) (rightPos - VideoEditConstants.HANDLE_WIDTH), 0, (int) rightPos, seekBarBitmap.getHeight());

            }
            notifySeekChanged();
        }
    }

    public void lockScroll() {
        // The next updateSeekMode forces centre mode.
        scrollLocked = true;
    }

    /**
     * Centres a range of widthInRange pixels plus padding in the view and returns its inner left
     * edge. In follow mode a range starting left of 0 is shifted so leftPos is 100: with leftPos
     * -40, rightPos grows by 140.
     */
    public float initVideoRange(long videoDuration) {
        VideoEditConstants.TimelinePosition timelinePosition = VideoEditConstants.createPosition(videoDuration, cropDuration);
        minSpan = timelinePosition.secondWidth;
        msPerPixel = timelinePosition.scale;
        maxSpan = (int) timelinePosition.offset;

        //init the leftPos & rightPos around the center of the view
        leftPos = VideoEditConstants.SEEK_BAR_WIDTH / 2 - VideoEditConstants.HANDLE_PADDING - (int) timelinePosition.widthInRange / 2;
        rightPos = VideoEditConstants.SEEK_BAR_WIDTH / 2 + VideoEditConstants.HANDLE_PADDING + (int) timelinePosition.widthInRange / 2;

        updateSeekMode();
        if (mode == VideoEditConstants.SeekMode.MODE_FOLLOW) {
            float oldLeftPos = leftPos;
            if (oldLeftPos < 0) {
                leftPos = 100;
                rightPos += 100 - oldLeftPos;
            }
        }
        leftHandleRect.set((int) leftPos, 0,
                (int) (leftPos + VideoEditConstants.HANDLE_WIDTH), seekBarBitmap.getHeight());
        rightHandleRect.set((int) (rightPos - VideoEditConstants.HANDLE_WIDTH), 0,
                (int) rightPos, seekBarBitmap.getHeight());
        middleRect.set(leftHandleRect.right, 0, rightHandleRect.left, seekBarBitmap.getHeight());
        flagRect.set(middleRect.left - VideoEditConstants.HANDLE_PADDING / 2, 0,
                leftPos + indicatorWidth + VideoEditConstants.HANDLE_PADDING,
                seekBarBitmap.getHeight());
        notifyTimeLabel(videoDuration > cropDuration ? cropDuration : videoDuration);
        return leftPos + VideoEditConstants.HANDLE_PADDING;
    }

    public Action getAction() {
        return action;
    }

    public int getCurrentLeft() {
        return (int) (leftPos + VideoEditConstants.HANDLE_PADDING);
    }

    public int getCurrentRight() {
        return (int) (rightPos - VideoEditConstants.HANDLE_PADDING);
    }

    public VideoEditConstants.SeekMode getMode() {
        return mode;
    }

    /**
     * Same conversion as notifySeekChanged, start then end, in milliseconds.
     */
    public long[] getVideoInterval() {
        long start = (long) ((leftPos - startOffset + VideoEditConstants.HANDLE_PADDING) * msPerPixel);
        long end = (long) ((rightPos - startOffset - VideoEditConstants.HANDLE_PADDING) * msPerPixel);
        return new long[]{start, end};
    }

    public void release() {
        action = Action.RELEASE;
        invalidate();
        onSeekEnd();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        seekBarBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The three slices are stretched into their destination rectangles; the flag's left edge
        // sits at flagRect's centre.
        canvas.drawBitmap(seekBarBitmap, leftBitmapRect, leftHandleRect, textPaint);
        canvas.drawBitmap(seekBarBitmap, middleBitmapRect, middleRect, textPaint);
        canvas.drawBitmap(seekBarBitmap, rightBitmapRect, rightHandleRect, textPaint);
        if (!flagHidden) {
            canvas.drawBitmap(flagBitmap, flagRect.centerX(), flagRect.top, flagPaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // A press outside both handles returns false, so this view gets no further events of
            // that gesture.
            case MotionEvent.ACTION_DOWN:
                float startX;
                touchX = startX = event.getX();
                if (inLeftHandle(startX)) {
                    if (listener != null) {
                        listener.onSeekTouched();
                    }
                    action = Action.SEEKING_LEFT;
                } else if (inRightHandle(startX)) {
                    if (listener != null) {
                        listener.onSeekTouched();
                    }
                    action = Action.SEEKING_RIGHT;
                } else {
                    return false;
                }
                notifySeekStart();
                return true;
            case MotionEvent.ACTION_MOVE:
                dragTo(event.getX());
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // touchX moves to the released handle's outer edge, the base for the next dragTo
                // delta.
                if (action == Action.SEEKING_LEFT) {
                    touchX = leftPos;
                } else if (action == Action.SEEKING_RIGHT) {
                    touchX = rightPos;
                }
                action = Action.RELEASE;
                onSeekEnd();
                invalidate();
                return true;
        }
        return false;
    }

    public void dragTo(float x) {
        Logger2.log("devDragX", "" + x);
        // dx is relative to the previous x, not to the press point.
        float dx = x - touchX;
        touchX = x;
        //if move from left
        if (action == Action.SEEKING_LEFT) {
            leftPos += dx;
            if (isLeftBeyondLeft()) {
                if (autoScroll && !adjustLeftMax()) {
                    //at the edge of the view, clamp the handle and scroll the timeline instead
                    if (leftPos < edgeLimit) {
                        leftPos = edgeLimit;
                        adjustLeftMax();
                        if (listener != null) {
                            listener.onScroll(-Math.abs(x - leftPos) * 0.5f);
                        }
                    }
                }
            } else if (isLeftPastRect()) {
                if (autoScroll && !adjustLeftMin()) {
                    // Same edge rule at the right side of the view, scrolling the other way.
                    if (leftPos > VideoEditConstants.SEEK_BAR_WIDTH - edgeLimit) {
                        leftPos = VideoEditConstants.SEEK_BAR_WIDTH - edgeLimit;
                        adjustLeftMin();
                        if (listener != null) {
                            listener.onScroll(Math.abs(x - leftPos) * 0.5f);
                        }
                    }
                }
            }

            leftHandleRect.set((int) leftPos, 0, (int) (leftPos + VideoEditConstants.HANDLE_WIDTH),
                    seekBarBitmap.getHeight());
        } else if (action == Action.SEEKING_RIGHT) {
            rightPos += dx;
            if (isRightPastRect()) {
                // Mirrors the left handle: span limits first, then edge scrolling at either view
                // edge.
                if (autoScroll && !adjustRightMax()) {
                    if (rightPos > VideoEditConstants.SEEK_BAR_WIDTH - edgeLimit) {
                        rightPos = VideoEditConstants.SEEK_BAR_WIDTH - edgeLimit;
                        adjustRightMax();
                        if (listener != null) {
                            listener.onScroll(Math.abs(x - rightPos) * 0.5f);
                        }
                    }
                }
            } else if (isRightBeforeRect()) {
                if (autoScroll && !adjustRightMin()) {
                    if (rightPos < edgeLimit) {
                        rightPos = edgeLimit;
                        adjustRightMin();
                        if (listener != null) {
                            listener.onScroll(-Math.abs(x - rightPos) * 0.5f);
                        }
                    }
                }
            }
            rightHandleRect.set((int) (rightPos - VideoEditConstants.HANDLE_WIDTH), 0, (int) rightPos,
                    seekBarBitmap.getHeight());
        }
        notifySeekChanged();
    }

    public void notifySeekStart() {
        // Does nothing without a listener, so a seek started before setVideoSeekListener never
        // sets seekStarted or hides the flag.
        if (this.listener != null && !seekStarted) {
            //Do the seekBefore Computing.
            flagHidden = true;
            Logger2.log("VideoSeekView", "seekBefore");
            seekStarted = true;
            this.listener.onSeekBegin(action);
        }
    }

    public void setCropMode(long duration) {
        cropDuration = duration;
    }

    public void setVideoSeekListener(VideoSeekListener listener) {
        this.listener = listener;
    }

    public void seekToTime(long targetDuration) {
        // With autoScroll off dragTo skips every span and edge adjustment, so the right handle
        // moves by exactly the computed delta.
        autoScroll = false;
        long startTime = (long) ((leftPos - startOffset + VideoEditConstants.HANDLE_PADDING) * msPerPixel);
        long endTime = (long) ((rightPos - startOffset - VideoEditConstants.HANDLE_PADDING) * msPerPixel);
        long duration = endTime - startTime;
        // Pixel delta for the new duration: with msPerPixel 50, growing from 4000 to 5000 ms moves
        // the right handle 20 px.
        float dx = (targetDuration - duration) / msPerPixel;

        action = Action.SEEKING_RIGHT;
        dragTo(dx + touchX);
        if (action == Action.SEEKING_LEFT) {
            touchX = leftPos;
        } else if (action == Action.SEEKING_RIGHT) {
            touchX = rightPos;
        }
        action = Action.RELEASE;
        onSeekEnd();
        invalidate();
        autoScroll = true;
    }

    public void setInterval(long start, long end) {
        // Inverse of getVideoInterval: times become inner edges, and padding is added outward.
        leftPos = start / msPerPixel - VideoEditConstants.HANDLE_PADDING + startOffset;
        rightPos = end / msPerPixel + VideoEditConstants.HANDLE_PADDING + startOffset;
        onSeekEnd();
        invalidate();
    }

    public void setLimits(int min, int max) {
        minLimit = min;
        maxLimit = max;
    }

    public void setStartOffset(int offset) {
        startOffset = offset;
    }

    /**
     * Callbacks in gesture order: onSeekTouched on a handle press, onSeekBegin once per seek,
     * onIntervalChanged and onTimeTextChanged on each move, onScroll when the timeline must move,
     * onSeekFinished when the seek ends.
     */
    public interface VideoSeekListener {
        void onIntervalChanged(long start, long end);

        void onTimeTextChanged(String time);

        void onScroll(float speed);

        void onSeekTouched();

        void onSeekFinished();

        void onSeekBegin(Action action);
    }
}
