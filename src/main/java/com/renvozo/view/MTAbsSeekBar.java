/*
 * Defines an abstract seek bar built on the platform progress bar, with a thumb drawable that
 * follows the progress and can be moved by touch or by the left and right arrow keys. Progress
 * changes made through setProgress, touch tracking or keys all reach mtOnProgressRefresh, which
 * moves the thumb bounds via setThumbPos and redraws. onSizeChanged lays out the thumb and track
 * vertically from the thumb height and mProgressWid, and onDraw shifts the canvas so the thumb can
 * hang past the padding. Subclasses react through the empty package-private hooks and may override
 * setThumbPos and the refresh methods.
 */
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
import android.widget.ProgressBar;

import com.renvozo.framework.R;

import logging.Logger2;

/**
 * A SeekBar is an extension of ProgressBar that adds a draggable thumb. The user can touch
 * the thumb and drag left or right to set the current progress level or use the arrow keys.
 */
public abstract class MTAbsSeekBar extends ProgressBar {
    private static final String TAG = "MTAbsSeekBar";
    private static final int NO_ALPHA = 0xFF;
    /**
     * Java runs field initializers after the superclass constructor returns, so getContext() is
     * already usable here.
     */
    private float mDisabledAlpha = resolveDisabledAlpha();

    private float resolveDisabledAlpha() {
        final TypedArray ta = getContext().obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // Falls back to half opacity when the theme does not define disabledAlpha.
        final float alpha = ta.getFloat(0, 0.5f);
        ta.recycle();
        return alpha;
    }

    boolean mIsUserSeekable = true;

    private int mThumbOffset;

    private Drawable mThumb;
    private int mKeyProgressIncrement = 1;

    /**
     * Added to the computed progress only when a touch lands inside the padded track, not when it
     * is clamped to either end.
     */
    float mTouchProgressOffset;

    private int mProgressWid = 10;// 设置 progresswid,

    private int mIsHorZontal = 0;

    public int getmIsHorZontal() {
        return mIsHorZontal;
    }

    public void setmIsHorZontal(final int mIsHorZontal) {
        this.mIsHorZontal = mIsHorZontal;
    }

    public int getmProgressWid() {
        return mProgressWid;
    }

    public void setmProgressWid(final int mProgressWid) {
        this.mProgressWid = mProgressWid;
    }

    public MTAbsSeekBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MTAbsSeekBar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only this constructor reads the thumb attributes; the one- and two-argument constructors
        // leave the bar without a thumb.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MtSeekBar, defStyleAttr, 0);
        setThumb(a.getDrawable(R.styleable.MtSeekBar_thumb));
        // setThumb has just set the offset to half the thumb width, so that value is the default
        // the attribute may override; swapping these two calls would discard the attribute.
        setThumbOffset(a.getDimensionPixelOffset(R.styleable.MtSeekBar_thumbOffset, getThumbOffset()));
        a.recycle();
    }

    public MTAbsSeekBar(final Context context) {
        super(context);
    }

    @Override
    protected boolean verifyDrawable(final Drawable who) {
        // Needed so invalidation requests from the thumb, whose callback setThumb sets to this
        // view, are accepted.
        return who == mThumb || super.verifyDrawable(who);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        final Drawable progressDrawable = getProgressDrawable();
        if (progressDrawable != null) {
            // Disabled bars get a scaled alpha, e.g. 0.5 * 255 = 127; enabled bars are fully
            // opaque.
            progressDrawable.setAlpha(isEnabled() ? NO_ALPHA : (int)(mDisabledAlpha * NO_ALPHA));
        }

        if (mThumb != null && mThumb.isStateful()) {
            final int[] state = getDrawableState();
            // Passes pressed, focused and enabled states on so a stateful thumb can change its
            // look while dragged.
            mThumb.setState(state);
        }
    }

    /**
     *
     * @return the increment step in progress units for each call to keyboard
     *         interaction. This default value is 1.
     */
    public int getKeyProgressIncrement() {
        return mKeyProgressIncrement;
    }

    public int getThumbOffset() {
        return mThumbOffset;
    }

    @Override
    public synchronized void setMax(final int max) {
        super.setMax(max);
        // A zero increment always takes this branch, which also avoids dividing by zero. With max
        // 100 and increment 1, 100 / 1 = 100 > 20, so the increment becomes round(100 / 20.0) = 5,
        // and twenty key presses cover the range.
        if (mKeyProgressIncrement == 0 || getMax() / mKeyProgressIncrement > 20) {
            // It will take the user too long to change this via keys, change it
            // to something more reasonable
            setKeyProgressIncrement(Math.max(1, Math.round(getMax() / 20.0f)));
        }
    }

    public void setThumb(final Drawable thumb) {
        if (thumb != null) {
            thumb.setCallback(this);
            // Assuming the thumb drawable is symmetric, set the thumb offset
            // such that the thumb will hang halfway off either edge of the
            // progress bar.
            mThumbOffset = thumb.getIntrinsicWidth() / 2;
        }
        mThumb = thumb;
        invalidate();
    }

    public void setThumbOffset(final int thumbOffset) {
        mThumbOffset = thumbOffset;
        invalidate();
    }

    void onKeyChange() {
    }

    void onStartTrackingTouch() {
    }

    void onStopTrackingTouch() {
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (isEnabled()) {
            final int progress = getProgress();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Only checks that the bar is not already at the start; the key is consumed
                    // only when a change is made, otherwise the event goes to the superclass.
                    if (progress > 0) {
                        setProgress(progress - mKeyProgressIncrement);
                        onKeyChange();
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (progress < getMax()) {
                        setProgress(progress + mKeyProgressIncrement);
                        onKeyChange();
                        return true;
                    }
                    break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public synchronized void setProgress(final int progress) {
        super.setProgress(progress);
        // Every call to setProgress moves the thumb, and it reports fromUser as false even when it
        // comes from touch tracking or keys.
        mtOnProgressRefresh(mtGetScale(progress), false);
    }

    public float mtGetScale(final int progress) {
        final int max = getMax();
        // Zero or negative max gives 0 instead of dividing by zero; progress 30 with max 120 gives
        // 0.25.
        return max > 0 ? (float)progress / (float)max : 0;
    }

    @Override
    protected synchronized void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (mThumb != null) {
            canvas.save();
            // Translate the padding. For the x, we need to allow the thumb to
            // draw in its extra space
            canvas.translate(getPaddingLeft() - mThumbOffset, getPaddingTop());
            mThumb.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final Drawable d = getProgressDrawable();

        int tHeig = 0;
        if (mThumb == null) {
            tHeig = 0;
        } else {
            tHeig = mThumb.getIntrinsicHeight();
        }
        int pWid = 0;
        int pHei = 0;
        if (d != null) {
            // Both min and max use 20, so whenever a progress drawable exists the content width is
            // 20 and the content height is the larger of 20 and the thumb height, whatever the
            // drawable's intrinsic size.
            pWid = Math.max(20, Math.min(20, d.getIntrinsicWidth()));
            pHei = Math.max(tHeig, Math.max(20, Math.min(20, d.getIntrinsicHeight())));
        }

        pWid += getPaddingLeft() + getPaddingRight();
        pHei += getPaddingTop() + getPaddingBottom();

        // resolveSize keeps the wanted size unless the measure spec limits or fixes it.
        final int widthSize = resolveSize(pWid, widthMeasureSpec);
        final int heightSize = resolveSize(pHei, heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        final Drawable progressDrawable = getProgressDrawable();
        final Drawable thumb = mThumb;
        int thumbHeight = thumb == null ? 0 : thumb.getIntrinsicHeight();
        int trackHeight = mProgressWid;
        final int max = getMax();
        // Same as mtGetScale(getProgress()), used to place the thumb at the current progress for
        // the new size.
        final float scale = max > 0 ? (float)getProgress() / (float)max : 0;

        if (thumbHeight >= trackHeight) {
            if (thumb != null) {
                // mIsHorZontal defaults to 0, which equals LinearLayout.HORIZONTAL; any other
                // value measures along the height.
                if (mIsHorZontal == LinearLayout.HORIZONTAL) {
                    setThumbPos(w, thumb, scale, 0);
                } else {
                    setThumbPos(h, thumb, scale, 0);
                }

            }
            // Centers the track on the taller thumb: a 30 px thumb and a 10 px track give an
            // offset of 10, so the thumb sits at top 0 and the track is inset by 10 above and
            // below.
            final int progressOffset = (thumbHeight - trackHeight) / 2;

            if (progressDrawable != null) {
                if (mIsHorZontal == LinearLayout.HORIZONTAL) {
                    progressDrawable
                            .setBounds(0, progressOffset, w - getPaddingRight() - getPaddingLeft(),
                                    h - getPaddingBottom() - progressOffset - getPaddingTop());
                } else {
                    // When not horizontal, width and height change roles, so the track runs along
                    // the view's height.
                    progressDrawable
                            .setBounds(0, progressOffset, h - getPaddingRight() - getPaddingLeft(),
                                    w - getPaddingBottom() - progressOffset - getPaddingTop());
                }

            }
        } else {
            if (progressDrawable != null) {
                progressDrawable.setBounds(0, 0, w - getPaddingRight() - getPaddingLeft(),
                        h - getPaddingBottom() - getPaddingTop());
            }
            // With a 30 px track and a 10 px thumb the thumb is moved down by 10 to center it on
            // the track, which fills the padded area.
            final int thumbOffset = (trackHeight - thumbHeight) / 2;

            if (thumb != null) {
                setThumbPos(mIsHorZontal == LinearLayout.HORIZONTAL ? w : h, thumb, scale, thumbOffset);
            }
        }
    }

    private void attemptClaimDrag() {
        if (getParent() != null) {
            // Stops scrolling parents from intercepting the rest of the gesture once the user is
            // dragging.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    void onProgressRefresh(final float scale, final boolean fromUser) {
        final Drawable thumb = mThumb;

        if (thumb != null) {

            // Integer.MIN_VALUE tells setThumbPos to keep the thumb's current top and bottom, so
            // only its horizontal position changes.
            setThumbPos(getWidth(), thumb, scale, Integer.MIN_VALUE);
            /*
             * Since we draw translated, the drawable's bounds that it signals for invalidation won't be the actual
             * bounds we want invalidated, so just invalidate this whole view.
             */
            invalidate();
        }
    }

    void mtOnProgressRefresh(final float scale, final boolean fromUser) {
        final Drawable thumb = mThumb;

        if (thumb != null) {
            // Uses the view width in every case, so the thumb travels along the horizontal axis
            // here.
            setThumbPos(getWidth(), thumb, scale, Integer.MIN_VALUE);
            invalidate();
        }
    }

    private void trackTouchEvent(final MotionEvent event) {
        final int width = getWidth();
        final int available = width - getPaddingLeft() - getPaddingRight();
        final int x = (int)event.getX();
        float scale;
        float progress = 0;
        // Touches left of the padding clamp to 0 and touches right of it clamp to 1; with width
        // 220, padding 10 on each side and x = 110, scale is 100 / 200 = 0.5, so max 100 gives
        // progress 50 plus mTouchProgressOffset.
        if (x < getPaddingLeft()) {
            scale = 0.0f;
        } else if (x > width - getPaddingRight()) {
            scale = 1.0f;
        } else {
            scale = (float)(x - getPaddingLeft()) / (float)available;
            progress = mTouchProgressOffset;
        }
        final int max = getMax();
        // The cast truncates toward zero, so progress rounds down.
        setProgress((int)(progress + scale * max));
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Returning false lets the event go to other views when seeking is turned off or the bar
        // is disabled.
        if (!mIsUserSeekable || !isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                onStartTrackingTouch();
                // The hook runs before the first position update, so listeners hear that tracking
                // started before the first change.
                trackTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                trackTouchEvent(event);
                // Drag is claimed after the move is applied, on each move event.
                attemptClaimDrag();
                break;

            case MotionEvent.ACTION_UP:
                trackTouchEvent(event);
                onStopTrackingTouch();
                setPressed(false);
                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends tracking without applying the last pointer position.
                onStopTrackingTouch();
                setPressed(false);
                invalidate();
                break;
        }
        return true;
    }

    public void setKeyProgressIncrement(final int increment) {
        // Negative increments are stored as their absolute value, so the left key always lowers
        // and the right key always raises progress.
        mKeyProgressIncrement = increment < 0 ? -increment : increment;
    }

    /**
     * Sets the thumb position as a decimal value between 0 (left) and 1 (right).
     *
     * @param thumb   drawable to move
     * @param scale   0 to 1 where 0 is left and 1 is right
     */
    protected void setThumbPos(final int thumbParentLengthPx, final Drawable thumb, final float scale,
            final int gap) {
        final int mLeft = getPaddingLeft();
        final int mRight = getPaddingRight();
        final int available = thumbParentLengthPx - mLeft - mRight;
        final int thumbWidth = thumb.getIntrinsicWidth();
        final int thumbHeight = thumb.getIntrinsicHeight();
        // The thumb spans scale * (available - thumbWidth + 2 * offset); with available 200, a 20
        // px thumb and offset 10, scale 0.5 gives left 100, and onDraw's shift by -10 centers the
        // thumb at the track's midpoint.
        final int thumbPos = (int)(scale * (available - thumbWidth + mThumbOffset * 2));
        int top, bottom;
        // Integer.MIN_VALUE reuses the vertical bounds from the last layout; any other gap places
        // the thumb top at gap.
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

        Logger2.log(TAG, " ### setThumbPos ###, l: " + left + " t: " + top + " r: " + right + " b: "
                + bottom);

        thumb.setBounds(left, top, right, bottom);
    }
}
