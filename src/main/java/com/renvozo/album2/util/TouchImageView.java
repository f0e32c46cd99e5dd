/*
 * Runs touches through a GestureDetector: a single tap calls the tap listener, and a long press
 * calls onLongPressDown and then onLongPressUp when that gesture's finger lifts or the gesture is
 * cancelled. It can also draw a bubble bitmap over the image in the top right corner, a quarter of
 * the view's width wide and keeping its aspect ratio. loadBubbleBitmap decodes the bubble from a
 * file with downsampling; clearBubble and resetState drop it.
 */
package com.renvozo.album2.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image page of a pager: a tap and a long press (its press and its release) go to their
 * listeners, and it can show a bubble, a small copy of another picture (such as the original of
 * an edited photo) at its top right corner.
 */
public class TouchImageView extends AppCompatImageView {

    public interface OnSingleTapUpListener {
        void onSingleTapUp();
    }

    public interface OnLongPressListener {
        void onLongPressDown();

        void onLongPressUp();
    }

    private final GestureDetector gestureDetector;
    private OnSingleTapUpListener singleTapUpListener;
    private OnLongPressListener longPressListener;
    /**
     * Set by onLongPress and cleared on up or cancel, so onLongPressUp follows each
     * onLongPressDown once.
     */
    private boolean longPressed;
    /**
     * Hides the bubble without dropping the bitmap.
     */
    private boolean needShowBubble = true;
    @Nullable
    private Bitmap bubbleBitmap;
    private final Rect bubbleRect = new Rect();

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down keeps the detector receiving the rest of the gesture;
                // otherwise neither tap nor long press would be detected.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (singleTapUpListener != null) {
                    singleTapUpListener.onSingleTapUp();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                longPressed = true;
                if (longPressListener != null) {
                    longPressListener.onLongPressDown();
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so a long press is flagged before its ACTION_UP is
        // checked below.
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (longPressed && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            longPressed = false;
            if (longPressListener != null) {
                longPressListener.onLongPressUp();
            }
        }
        // Events the detector did not consume fall through to the normal view handling.
        return handled || super.onTouchEvent(event);
    }

    public void setOnSingleTapUpListener(OnSingleTapUpListener listener) {
        singleTapUpListener = listener;
    }

    public void setOnLongPressListener(OnLongPressListener listener) {
        longPressListener = listener;
    }

    /** Back to the plain image: no press under way and no bubble. */
    public void resetState() {
        longPressed = false;
        clearBubble();
    }

    public void setNeedShowBubble(boolean needShowBubble) {
        this.needShowBubble = needShowBubble;
        invalidate();
    }

    /** Decodes the picture at path, at most a quarter of this view's width, as the bubble. */
    public void loadBubbleBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Target width is a quarter of the view's width, or 256 px before layout.
        int target = Math.max(1, getWidth() > 0 ? getWidth() / 4 : 256);
        options.inSampleSize = 1;
        // Doubles the sample size while the halved width still reaches the target: outWidth 4000
        // with target 270 goes 2, 4, 8 and stops (500 px wide). If bounds could not be read, the
        // loop does not run and decodeFile may return null, which onDraw skips.
        while (options.outWidth / (options.inSampleSize * 2) >= target) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        bubbleBitmap = BitmapFactory.decodeFile(path, options);
        invalidate();
    }

    @Nullable
    public Bitmap getBubbleBitmap() {
        return bubbleBitmap;
    }

    public void clearBubble() {
        bubbleBitmap = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The width check also keeps the division below from dividing by zero.
        if (needShowBubble && bubbleBitmap != null && bubbleBitmap.getWidth() > 0) {
            int width = getWidth() / 4;
            // Keeps the aspect ratio: a 1080 px view gives 270 wide, and a 500x375 bitmap then
            // gets 270*375/500 = 202 high.
            int height = width * bubbleBitmap.getHeight() / bubbleBitmap.getWidth();
            bubbleRect.set(getWidth() - width, 0, getWidth(), height);
            canvas.drawBitmap(bubbleBitmap, null, bubbleRect, null);
        }
    }
}
