package com.renvozo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.renvozo.framework.R;

/**
 * 一个通用的 SeekBar
 *
 */
public class MTSeekBarTool extends MTAbsSeekBar {

    /** 滑动中的滑块的宽/高 */
    private Drawable thumb;
    /**
     * Cached from getProgressDrawable on each onMeasure.
     */
    private Drawable progressDrawable;

    private ProgressListener listener;
    /** True while trackTouchEvent drives setProgress. */
    private boolean fromTouch;

    private int measuredWidth;
    /**
     * Raw spec sizes, regardless of mode. measuredHeight is the length of a vertical bar and is
     * used by onDraw.
     */
    private int measuredHeight;
    /**  方向:默认为水平 */
    private int orientation = LinearLayout.HORIZONTAL;
    /**
     * Mirrored into the parent's mProgressWid by setProgressWidth.
     */
    private int progressWidth = 10;
    private Context context;

    public MTSeekBarTool(final Context context, final AttributeSet attrs) {
        // Passing the platform seekBarStyle lets the parent constructor read the thumb attributes.
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public MTSeekBarTool(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        // No default style here, so progressWidth and isHorzontal come only from the layout
        // attributes and the theme.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MtSeekBar);
        setProgressWidth((int)a.getDimension(R.styleable.MtSeekBar_progressWidth, (float)progressWidth));
        setHorizontal(a.getInt(R.styleable.MtSeekBar_isHorzontal, LinearLayout.HORIZONTAL));
        a.recycle();
    }

    /**
     * Changes the orientation of current SeekBar
     *
     * @param intOrientation 1:vertical, 0: horizontal
     */
    public void setHorizontal(final int intOrientation) {
        orientation = intOrientation;
        if (LinearLayout.VERTICAL == intOrientation) {
            // Swaps padding so that the left/right padding used along the track equals the view's
            // top/bottom. Calling this twice swaps it back. Only the vertical case is forwarded to
            // the parent flag.
            setPadding(getPaddingTop(), getPaddingLeft(), getPaddingBottom(), getPaddingRight());
            super.setmIsHorZontal(intOrientation);
        }
    }

    /**
     * Changes the bar width of current SeekBar.
     *
     * @param width the seekBar bar height
     */
    public void setProgressWidth(final int width) {
        progressWidth = width;
        super.setmProgressWid(width);
    }

    public int getProgressWidth() {
        return progressWidth;
    }

    @Override
    protected void onDraw(final Canvas c) {
        if (orientation == LinearLayout.VERTICAL) {
            // Together these map bar point (x, y) to screen (y, measuredHeight - x). Bar start x 0
            // lands at the bottom edge, so progress grows upward.
            c.rotate(-90.0f);
            c.translate(-measuredHeight, 0.0f);
        }
        super.onDraw(c);
    }

    
    @Override
    protected synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // A thumb and a progress drawable must both be set before measuring, because both are
        // dereferenced below.
        final int thumbHeight = thumb == null ? 0 : thumb.getIntrinsicHeight();
        // Example: a thumb 30 high and a track 10 wide give an offset of 10.
        final int offset = (thumbHeight - progressWidth) / 2;// y offset in order to center 

        progressDrawable = getProgressDrawable();
        final Rect pBounds = progressDrawable.getBounds();
        switch (orientation) {
            case LinearLayout.VERTICAL:
                progressDrawable.setBounds(new Rect(pBounds.left, offset, measuredHeight - getPaddingLeft()- getPaddingRight(), offset + progressWidth));
                // When vertical, the view is only as wide as the thumb height plus padding, and
                // the full spec height is the track length.
                setMeasuredDimension(thumb.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom(), measuredHeight);
                break;
            case LinearLayout.HORIZONTAL:
                progressDrawable.setBounds(new Rect(pBounds.left, offset, measuredWidth - getPaddingLeft() - getPaddingRight(), offset + progressWidth));
                final int height = thumb.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom();
                setMeasuredDimension(measuredWidth, height);
                break;
        }
    }

    /**
     * This is called when the user has started touching this widget.
     */
    @Override
    void onStartTrackingTouch() {
        if (listener != null) {
            listener.onStartTrackingTouch2(this);
        }
    }

    /**
     * This is called when the user either releases his touch or the touch is canceled.
     */
    @Override
    void onStopTrackingTouch() {
        if (listener != null) {
            listener.onStopTrackingTouch2(this);
        }
    }

    @Override
    void onProgressRefresh(final float scale, final boolean fromUser) {
        // A vertical bar uses the view height as the track length because it is drawn rotated.
        final Drawable thumb = this.thumb;

        if (thumb != null) {
            if (orientation == LinearLayout.VERTICAL) {
                setThumbPos(getHeight(), thumb, scale, Integer.MIN_VALUE);
            } else {
                setThumbPos(getWidth(), thumb, scale, Integer.MIN_VALUE);
            }
            /*
             * Since we draw translated, the drawable's bounds that it signals for invalidation won't be the actual
             * bounds we want invalidated, so just invalidate this whole view.
             */
            invalidate();
        }
        // The listener is notified even without a thumb.
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), fromUser);
        }
    }

    @Override
    void mtOnProgressRefresh(final float scale, final boolean fromUser) {
        // setProgress ends up here, so fromUser is always false; touch tracking is reported through fromTouch.
        final Drawable thumb = this.thumb;

        if (thumb != null) {
            if (orientation == LinearLayout.VERTICAL) {
                setThumbPos(getHeight(), thumb, scale, Integer.MIN_VALUE);
            } else {
                setThumbPos(getWidth(), thumb, scale, Integer.MIN_VALUE);
            }
            invalidate();
        }
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), fromUser || fromTouch);
        }
    }

    @Override
    public void setThumb(final Drawable thumb) {
        // The field has no initializer. The value stored when the parent constructor calls this
        // override therefore survives.
        this.thumb = thumb;
        super.setThumb(thumb);
    }

    private void attemptClaimDrag() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * A vertical bar is inverted: the bottom gives 0 and the top gives 1. The swapped left/right
     * paddings bound it. Example: height 200, paddings 10, y 60 gives 130/180 = 0.72, which is 72
     * of 100. mTouchProgressOffset is not used here.
     */
    private void trackTouchEvent(final MotionEvent event) {

        int available = 0;
        int x = 0, y = 0;
        float scale = 0.0f;

        switch (orientation) {
            case LinearLayout.HORIZONTAL:
                final int width = getWidth();
                available = width - getPaddingLeft() - getPaddingRight();

                x = (int)event.getX();
                if (x < getPaddingLeft()) {
                    scale = 0.0f;
                } else if (x > width - getPaddingRight()) {
                    scale = 1.0f;
                } else {
                    scale = (float)(x - getPaddingLeft()) / (float)available;
                }
                break;
            case LinearLayout.VERTICAL:
                final int height = getHeight();
                available = height - getPaddingLeft() - getPaddingRight();
                y = (int)event.getY();
                if (y > height - getPaddingRight()) {
                    scale = 0.0f;
                } else if (y < getPaddingLeft()) {
                    scale = 1.0f;
                } else {
                    // 0~1
                    scale = (float)(height - getPaddingRight() - y) / (float)available;// 反向
                }

                break;
        }
        fromTouch = true;
        try {
            setProgress((int)(scale * getMax()));
        } finally {
            fromTouch = false;
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Unlike the parent, mIsUserSeekable is not checked here.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                onStartTrackingTouch();
                trackTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouchEvent(event);
                attemptClaimDrag();
                break;
            case MotionEvent.ACTION_UP:
                trackTouchEvent(event);
                onStopTrackingTouch();
                setPressed(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                onStopTrackingTouch();
                setPressed(false);
                break;
        }
        return true;
    }

    @Override
    public void setThumbPos(final int thumbParentLengthPx, final Drawable thumb, final float scale,
            final int gap) {
        final int mLeft = getPaddingLeft();
        final int mRight = getPaddingRight();
        final int available = thumbParentLengthPx - mLeft - mRight;
        final int thumbWidth = thumb.getIntrinsicWidth();
        final int thumbHeight = thumb.getIntrinsicHeight();
        // Same placement as the parent, read through getThumbOffset because mThumbOffset is
        // private there.
        final int thumbPos = (int)(scale * (available - thumbWidth + getThumbOffset() * 2));
        int top, bottom;
        if (gap == Integer.MIN_VALUE) {
            final Rect oldBounds = thumb.getBounds();
            top = oldBounds.top;
            bottom = oldBounds.bottom;
        } else {
            top = gap;
            bottom = gap + thumbHeight;
        }

        final int left = thumbPos;
        final int right = left + thumbWidth;
        thumb.setBounds(left, top, right, bottom);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Remaps the arrow keys: up/down become right/left, left/right become down/up
        int keyCode;
        // Each key-down is re-dispatched as a new event that carries only action and key code.
        // Other actions return false and are not dispatched.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // To down
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                    return new KeyEvent(KeyEvent.ACTION_DOWN, keyCode).dispatch(this);
                    // To up
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    keyCode = KeyEvent.KEYCODE_DPAD_UP;
                    return new KeyEvent(KeyEvent.ACTION_DOWN, keyCode).dispatch(this);
                    // To right
                case KeyEvent.KEYCODE_DPAD_UP:
                    // The parent onKeyDown steps only on LEFT/RIGHT. So a physical UP raises
                    // progress and DOWN lowers it, while the remapped LEFT/RIGHT go to the default
                    // handling.
                    keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                    return new KeyEvent(KeyEvent.ACTION_DOWN, keyCode).dispatch(this);
                    // To left
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                    return new KeyEvent(KeyEvent.ACTION_DOWN, keyCode).dispatch(this);

                default:
                    keyCode = event.getKeyCode();
            }
            return new KeyEvent(KeyEvent.ACTION_DOWN, keyCode).dispatch(this);
        }
        return false;
    }

    /**
     * Sets a listener to receive notifications of changes to the progress level of this seek bar.
     *
     * @param listener a
     *            {@link MTSeekBarTool.ProgressListener} instance.
     */
    public void setOnSeekBarChangeListener(final ProgressListener listener) {
        // Only one listener is held. A later call replaces it, and null disables notifications.
        this.listener = listener;
    }

    /**
     * A callback that notifies clients when the progress level has been changed.
     *
     */
    public interface ProgressListener {
        /**
         * Notification that the progress level has changed. Clients can use the
         * fromUser parameter to distinguish user-initiated changes from those that
         * occurred programmatically.
         *
         * @param _seekPar the SeekBarTool whose progress has changed
         * @param progress the current progress level. This will be in the range
         *            0..max where max was set by setMax(int). (The default value for
         *            max is 100.)
         * @param fromUser true if the progress change was initiated by the user.
         */
        void onProgressChanged(MTSeekBarTool _seekPar, int progress, boolean fromUser);

        /**
         * Notification that the user has started a touch gesture. Clients may want to
         * use this to disable advancing the seekbar.
         *
         * @param _seekPar The SeekBar in which the touch gesture began
         */
        void onStartTrackingTouch2(MTSeekBarTool _seekPar);

        /**
         * Notification that the user has finished a touch gesture. Clients may want to
         * use this to re-enable advancing the seekbar.
         *
         * @param _seekPar The SeekBar in which the touch gesture began
         */
        void onStopTrackingTouch2(MTSeekBarTool _seekPar);
    }
}
