/*
 * Draws a pill-shaped marquee: a rounded background that animates between a square as wide as the
 * view is tall and the full view width, a spinning icon at the left end, and, only when fully
 * expanded, the text drawn twice so that it loops inside the padding box. setMarqueeText drives
 * it. It remeasures the text and restarts the scroll, and it expands or collapses the background
 * when the text turns from empty to non-empty or back. Three ValueAnimators write fadeOffset,
 * scrollOffset and iconRotation and call invalidate, and onDraw reads those fields together with
 * state. Animators that depend on the measured width wait for a global layout pass while the width
 * is still 0.
 */
package com.renvozo.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;

import com.renvozo.framework.R;

import display.DensityUtils;
import app.system.android.ResourceUtils;

/**
 * 支持跑马灯效果的文本控件
 */
public class MarqueeTextView extends View {

    /**
     * Fallbacks used by readAttributes when the matching styleable attribute is absent; each is
     * converted through DensityUtils.dpToPx once, when the class loads.
     */
    private static final float DEFAULT_CORNER_RADIUS = DensityUtils.dpToPx(100);
    private static final float DEFAULT_SPACE_WIDTH = DensityUtils.dpToPx(20);
    private static final float DEFAULT_TEXT_SIZE = DensityUtils.dpToPx(18);

    /**
     * Icon edge length in px; onDraw centers a square of this size inside the leftmost
     * height-by-height square of the view.
     */
    private static final int ICON_SIZE = DensityUtils.dpToPx(24);


    //标识状态：0-收起，1-展开，2-动画中
    private int state;
    //首次绘制初始化标识
    private boolean initialized;
    //背板宽度偏移值
    private float fadeOffset;
    //背板展开/收起动画
    private ValueAnimator fadeAnimator;
    //文案滚动偏移值
    private float scrollOffset;
    //文案滚动动画
    private ValueAnimator marqueeAnimator;
    //等待布局后启动滚动的监听
    private ViewTreeObserver.OnGlobalLayoutListener marqueeLayoutListener;
    //icon旋转动画
    private ValueAnimator iconAnimator;

    private Drawable musicIcon;
    //icon旋转角度
    private int iconRotation;

    /**
     * Font metrics of textPaint, read once in initPaints; onDraw uses their midpoint to center the
     * text vertically.
     */
    private float fontTop;
    private float fontBottom;

    /**
     * Reused by every onDraw for the background bounds, so no rectangle is allocated per frame.
     */
    private RectF contentRect;
    private Paint backgroundPaint;
    private Paint textPaint;

    //属性：
    private String text;
    private int backgroundColor;
    /**
     * Tight ink bounds of the text from getTextBounds, in px; onMeasure uses them for wrap-content
     * sizing and the scroll math uses the width, and both keep their old values when the text is
     * set to empty.
     */
    private float textHeight;
    private float textWidth;
    private int textColor;
    private float textSize;
    private float spaceWidth;
    private float cornerRadius;


    public MarqueeTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters: the paints need the colors and size read from the attributes, and measureText
     * needs textPaint to exist.
     */
    public MarqueeTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initPaints();
        measureText();
    }

    /**
     * text is null when the attribute is missing, which the TextUtils.isEmpty checks treat as
     * empty; the TypedArray is recycled only after every value has been copied out.
     */
    private void readAttributes(Context context, @Nullable AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MarqueeTextView);
        text = a.getString(R.styleable.MarqueeTextView_marqueeText);
        textColor = a.getColor(R.styleable.MarqueeTextView_marqueeTextColor, Color.BLACK);
        textSize = a.getDimension(R.styleable.MarqueeTextView_marqueeTextSize, DEFAULT_TEXT_SIZE);
        backgroundColor = a.getColor(R.styleable.MarqueeTextView_marqueeBackgroundColor, Color.WHITE);
        cornerRadius = a.getDimension(R.styleable.MarqueeTextView_marqueeCornerRadius, DEFAULT_CORNER_RADIUS);
        spaceWidth =
                a.getDimension(R.styleable.MarqueeTextView_marqueeSpaceWidth,
                        DEFAULT_SPACE_WIDTH);
        a.recycle();
    }

    private void initPaints() {
        musicIcon = ResourceUtils.getDrawable(
                R.drawable.meitu_app__music_tips_icon);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);

        contentRect = new RectF();

        // top lies above the baseline and is negative, bottom is positive, so onDraw halves their
        // sum to find the offset that centers the glyph box.
        fontTop = textPaint.getFontMetrics().top;
        fontBottom = textPaint.getFontMetrics().bottom;
    }

    private void measureText() {
        // Empty or null text skips measuring, which keeps the previous width and height (0 before
        // any text has been set).
        if (!TextUtils.isEmpty(text)) {
            Rect rect = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), rect);
            textHeight = rect.height();
            textWidth = rect.width();
        }
    }

    /**
     * Each update method copies an animator's current value into the field that onDraw reads and
     * requests a redraw.
     */
    private void updateFadeOffset(ValueAnimator valueAnimator) {
        fadeOffset = (float) valueAnimator.getAnimatedValue();
        invalidate();
    }

    private void updateScrollOffset(ValueAnimator valueAnimator) {
        scrollOffset = (float) valueAnimator.getAnimatedValue();
        invalidate();
    }

    private void updateIconRotation(ValueAnimator valueAnimator) {
        iconRotation = (int) valueAnimator.getAnimatedValue();
        invalidate();
    }

    /**
     * Cancels any running fade first; because createScrollAnimator starts from the current
     * fadeOffset, a reversal part-way through continues from the background's present width.
     */
    private void startFadeAnimation(boolean isFadeIn) {
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        // The collapsed target depends on the measured size, so before the first layout the fade
        // is deferred to a listener that starts it once the width is non-zero and then unregisters
        // itself.
        if (getMeasuredWidth() != 0) {
            fadeAnimator = createScrollAnimator(isFadeIn);
            fadeAnimator.start();
        } else {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getMeasuredWidth() != 0) {
                        fadeAnimator = createScrollAnimator(isFadeIn);
                        fadeAnimator.start();
                        if (getViewTreeObserver().isAlive()) {
                            getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            });
        }
    }

    /**
     * Animates fadeOffset over 1000 ms toward 0 (full width) for a fade-in, or toward height minus
     * width (background as wide as it is tall) for a fade-out. Example: a 600 by 120 view
     * collapses to an offset of -480, so the drawn rectangle is 120 wide.
     */
    private ValueAnimator createScrollAnimator(final boolean isFadeIn) {
        final ValueAnimator valueAnimator;
        if (isFadeIn) {
            valueAnimator = ValueAnimator.ofFloat(fadeOffset, 0);
        } else {
            valueAnimator = ValueAnimator.ofFloat(fadeOffset,
                    getMeasuredHeight() - getMeasuredWidth());
        }
        valueAnimator.setDuration(1000);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.addUpdateListener(valueAnimator1 -> {
            updateFadeOffset(valueAnimator1);
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // State 2 hides the text in onDraw while the background resizes.
                state = 2;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Ending in 0 makes onDraw skip everything and onTouchEvent stop consuming
                // touches; invalidate forces the redraw that shows the final state.
                state = isFadeIn ? 1 : 0;
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return valueAnimator;
    }

    /**
     * Turns the icon once every 2000 ms at a constant speed and restarts at 0 indefinitely; it
     * stops only when onDetachedFromWindow cancels it.
     */
    private ValueAnimator getMusicIconRotateAnimator() {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 360);
        valueAnimator.setDuration(2000);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setRepeatMode(ValueAnimator.RESTART);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.addUpdateListener(valueAnimator1 -> {
            updateIconRotation(valueAnimator1);
        });
        return valueAnimator;
    }

    private void startIconRotation() {
        iconAnimator = getMusicIconRotateAnimator();
        iconAnimator.start();
    }

    private ValueAnimator getMarqueeAnimation() {
        // One scroll cycle covers the text width plus the gap when the text is long, and otherwise
        // the padded content width, so that at the end the second copy sits exactly where the
        // first one began and the restart is seamless.
        float duration = Math.max(textWidth + spaceWidth,
                getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, duration);
        // The duration keeps a constant speed of DensityUtils.dpToPx(10) px per 200 ms. Example:
        // with dpToPx(10) = 30 and a distance of 360 px, a cycle lasts 360 / 30 * 200 = 2400 ms.
        valueAnimator.setDuration((long) ((duration / DensityUtils.dpToPx(10)) * 200));
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setRepeatMode(ValueAnimator.RESTART);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.addUpdateListener(valueAnimator1 -> {
            updateScrollOffset(valueAnimator1);
        });
        return valueAnimator;
    }

    /**
     * Does nothing for empty text, and because setMarqueeText has already cancelled the old
     * scroll, the text simply stops.
     */
    public void startMarquee() {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Without a measured width the distance in getMarqueeAnimation would come out wrong, so
        // the start waits for layout.
        if (getMeasuredWidth() != 0) {
            marqueeAnimator = getMarqueeAnimation();
            marqueeAnimator.start();
        } else {
            // Removes a listener still pending from an earlier call, so only the latest request
            // starts a scroll once layout is done.
            if (marqueeLayoutListener != null && getViewTreeObserver().isAlive()) {
                getViewTreeObserver().removeOnGlobalLayoutListener(marqueeLayoutListener);
            }
            marqueeLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getMeasuredWidth() != 0) {
                        marqueeAnimator = getMarqueeAnimation();
                        marqueeAnimator.start();
                        if (getViewTreeObserver().isAlive()) {
                            getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        // Clearing the field tells later calls that there is no pending listener
                        // to remove.
                        marqueeLayoutListener = null;
                    }
                }
            };
            getViewTreeObserver().addOnGlobalLayoutListener(marqueeLayoutListener);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs before the state check, so the icon spin and the initial fadeOffset are set up on
        // the first draw even while the view is collapsed.
        prepareScroll();

        // While collapsed, nothing is drawn at all, not even the icon.
        if (state == 0) {
            return;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();

        //绘制背板
        contentRect.set(0, 0, width + fadeOffset, height);
        // fadeOffset lies between height minus width and 0, so the rounded background grows from a
        // height-wide square at the left to the full view width.
        canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, backgroundPaint);

        //绘制滚动文案
        if (!TextUtils.isEmpty(text) && state == 1) {
            // The padding box bounds the text, and scrolling shifts both copies left by
            // scrollOffset.
            float endX = width - paddingRight;
            float startX = paddingLeft;

            float leftX = startX - scrollOffset;
            float leftXEnd = leftX + textWidth;
            float rightX = endX - scrollOffset;

            // When text plus gap is wider than the content box, the second copy trails the first
            // by spaceWidth instead of entering at the right edge; the test does not depend on
            // scrollOffset. Example: content 200, text 300 and gap 60 put the second copy at leftX
            // + 360.
            if (rightX < leftXEnd + spaceWidth) {
                rightX = leftXEnd + spaceWidth;
            }

            // Places the baseline so that the font's top-to-bottom box is centered. Example:
            // height 100, top -40 and bottom 10 give 50 + 15 = 65.
            float baseY = height / 2f - (fontTop + fontBottom) / 2;
            // The layer bounded by the padding box clips both copies, so text that scrolls past
            // either padding edge is hidden; restoreToCount drops exactly this layer.
            int count =
                    canvas.saveLayer(startX, 0, endX, height, textPaint, Canvas.ALL_SAVE_FLAG);
            canvas.drawText(text, leftX, baseY, textPaint);
            canvas.drawText(text, rightX, baseY, textPaint);
            canvas.restoreToCount(count);
        }
        //绘制音乐icon
        int left = (int) ((height - ICON_SIZE) / 2f + 0.5f);
        // The icon is centered within the leftmost height-by-height square, which matches the
        // background's collapsed width; adding 0.5 before the cast rounds to the nearest pixel.
        int top = (int) ((height - ICON_SIZE) / 2f + 0.5f);
        int right = left + ICON_SIZE;
        int bottom = top + ICON_SIZE;

        canvas.save();
        // Rotates about the icon's center, and save/restore keeps the rotation from affecting
        // later drawing.
        canvas.rotate(iconRotation, left + (right - left) / 2f, top + (bottom - top) / 2f);
        musicIcon.setBounds(left, top, right, bottom);
        musicIcon.draw(canvas);
        canvas.restore();
    }

    /**
     * Runs once, on the first draw, when the measured size is known. A collapsed start sets the
     * offset so the background is as wide as it is tall, an expanded start uses the full width,
     * and state 2 keeps the animator's value; the icon spin starts here as well.
     */
    private void prepareScroll() {
        if (!initialized) {
            initialized = true;

            switch (state) {
                case 0:
                    fadeOffset = getMeasuredHeight() - getMeasuredWidth();
                    break;
                case 1:
                    fadeOffset = 0;
                    break;
            }
            startIconRotation();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int measuredWidth = widthSize;
        // For wrap-content, the width fits one copy of the text plus the gap and the paddings, and
        // the height fits the text's ink height plus the paddings; EXACTLY and UNSPECIFIED specs
        // use the given size unchanged.
        if (widthMode == MeasureSpec.AT_MOST) {
            measuredWidth = (int) (getPaddingLeft() + textWidth + getPaddingRight() + spaceWidth);
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int measuredHeight = heightSize;
        if (heightMode == MeasureSpec.AT_MOST) {
            measuredHeight = (int) (getPaddingTop() + textHeight + getPaddingBottom());
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches pass through while collapsed and are consumed while expanded or fading.
        return state != 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // isStarted is false after the cancel in onDetachedFromWindow, so re-attaching resumes the
        // spin; the marquee is rebuilt through startMarquee and restarts from offset 0.
        if (iconAnimator != null && !iconAnimator.isStarted()) {
            iconAnimator.start();
        }
        if (marqueeAnimator != null && !marqueeAnimator.isStarted()) {
            startMarquee();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (iconAnimator != null) {
            iconAnimator.cancel();
        }
        if (marqueeAnimator != null) {
            marqueeAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Cancels the current scroll before swapping the text, so the next cycle uses the new width.
     * Fades start only when the text's emptiness changes, so replacing one non-empty text with
     * another keeps the background expanded.
     */
    public void setMarqueeText(String marqueeText) {
        if (marqueeAnimator != null) {
            marqueeAnimator.cancel();
        }
        String oldMarqueeText = text;
        this.text = marqueeText;
        measureText();
        startMarquee();

        if (TextUtils.isEmpty(oldMarqueeText) && !TextUtils.isEmpty(marqueeText)) {
            startFadeAnimation(true);
        } else if (!TextUtils.isEmpty(oldMarqueeText) && TextUtils.isEmpty(marqueeText)) {
            startFadeAnimation(false);
        }
    }
}
