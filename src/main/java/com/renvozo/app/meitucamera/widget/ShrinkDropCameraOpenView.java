/*
 * Plays an opening splash: a filled shape starting just beyond the screen edges shrinks and moves
 * to a small circle near the bottom centre while the centre logo fades out. The first
 * onSizeChanged builds the start and end rectangles from the screen's short and long sides and
 * starts a decelerating 0-to-1 animator. Each frame interpolates circleRect and both paint alphas
 * and redraws. When the animator ends it notifies the listener, hides the view if needGone is set
 * and recycles the logo. Attributes read in the constructor supply colour, logo, timing and circle
 * geometry.
 */
package com.renvozo.app.meitucamera.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;

import com.renvozo.app.meitucamera.R;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;

public class ShrinkDropCameraOpenView extends View {


    /**
     * 背景颜色
     */
    private int bgColor;
    /**
     * 中心的logo
     */
    private Bitmap logoBitmap;

    /**
     * Used only to centre the logo in onSizeChanged; the bitmap itself is drawn at its decoded
     * size.
     */
    private int logoWidth;
    private int logoHeight;

    /**
     * Top-left of the centred logo, built in onSizeChanged when a logo exists; onDraw skips the
     * logo while this is null.
     */
    private RectF finalRect;

    /**
     * 进入的时候sprit，需要延迟动画进行，0代表不延迟，默认是，负数会还是使用不延迟
     */
    private int animDelay;
    /**
     * 进入的时候，spread的动画，时长
     */
    private int animDuration;
    /**
     * 动画开始和结束监听者
     */
    private ShrinkListener listener;

    private Paint circlePaint;
    private Paint logoPaint;

    private ValueAnimator animator;

    private final RectF circleRect = new RectF();
    private final RectF startRect = new RectF();
    private final RectF endRect = new RectF();

    /**
     * 最终的圆形的直径,默认72px
     */
    private int finalCircleDiameter;
    /**
     * 最终的圆形的bottom margin,默认48px
     */
    private int finalCircleMarginBottom;

    /**
     * When true the view turns GONE after the animation ends; it is made VISIBLE again when an
     * animation starts.
     */
    private boolean needGone = true;

    public ShrinkDropCameraOpenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The rectangles are in view coordinates but sized from the screen, so they line up with the
     * screen only when the view fills it from its top-left corner. For a 1080 x 1920 screen with
     * diameter 72 and margin 48, startRect is (-36, -36, 1116, 1956) and endRect is (504, 1800,
     * 576, 1872).
     */
    private void initRects() {
        startRect.left = -finalCircleDiameter / 2.0F;
        startRect.top = -finalCircleDiameter / 2.0F;
        startRect.right = ScreenInfo.getInstance().getShortSide() + finalCircleDiameter / 2.0F;
        startRect.bottom = ScreenInfo.getInstance().getLongSide() + finalCircleDiameter / 2.0F;

        endRect.left = (ScreenInfo.getInstance().getShortSide() - finalCircleDiameter) / 2.0F;
        endRect.top = ScreenInfo.getInstance().getLongSide() - finalCircleMarginBottom - finalCircleDiameter;
        endRect.right = (ScreenInfo.getInstance().getShortSide() + finalCircleDiameter) / 2.0F;
        endRect.bottom = ScreenInfo.getInstance().getLongSide() - finalCircleMarginBottom;

        // Starting circleRect at startRect means frames drawn during the start delay already show
        // the full-screen shape.
        circleRect.left = startRect.left;
        circleRect.top = startRect.top;
        circleRect.right = startRect.right;
        circleRect.bottom = startRect.bottom;

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(bgColor);

        logoPaint = new Paint();
        logoPaint.setAntiAlias(true);
    }

    private void setupAnimator() {
        initRects();
        animator = ValueAnimator.ofFloat(0, 1);
        // A factor of 2 makes the shrink fast at first and slow at the end.
        animator.setInterpolator(new DecelerateInterpolator(2));
        animator.setDuration(animDuration);
        animator.setStartDelay(animDelay);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(this::updateFrame);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Order on end: listener, optional hide, then the logo is recycled, after which
                // onDraw and onMeasure ignore it.
                if (listener != null) {
                    listener.onShrinkEnd();
                }
                if (needGone) {
                    setVisibility(GONE);
                }
                recycleBitmap(logoBitmap);
                resetState();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    listener.onShrinkStart();
                }
                setVisibility(VISIBLE);
            }
        });
    }

    private void resetState() {
    }

    private boolean isBitmapUsable(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * Each edge moves linearly from startRect to endRect by the interpolated value. Logo alpha
     * falls from 255 to 0 and circle alpha from 255 to 229, so at 0.5 the circle alpha is 242.
     */
    private void updateFrame(ValueAnimator valueAnimator) {
        float animatedValue = (Float) valueAnimator.getAnimatedValue();

        circleRect.left = startRect.left + (endRect.left - startRect.left) * animatedValue;
        circleRect.top = startRect.top + (endRect.top - startRect.top) * animatedValue;
        circleRect.right = startRect.right + (endRect.right - startRect.right) * animatedValue;
        circleRect.bottom = startRect.bottom + (endRect.bottom - startRect.bottom) * animatedValue;

        logoPaint.setAlpha((int) ((1 - animatedValue) * 0xFF));
        circlePaint.setAlpha((int) (0xFF + animatedValue * -26.0F));
        invalidate();
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public int getFinalCircleMarginBottom() {
        return finalCircleMarginBottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The corner radius stays at half the final diameter, so the large shape has small rounded
        // corners and becomes a full circle only at endRect.
        canvas.drawRoundRect(circleRect, finalCircleDiameter / 2.0F, finalCircleDiameter / 2.0F, circlePaint);
        if (isBitmapUsable(logoBitmap) && finalRect != null) {
            canvas.drawBitmap(logoBitmap, finalRect.left, finalRect.top, logoPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        // Wraps the logo's pixel size; without a usable logo it asks for 0 x 0, which only an
        // EXACTLY spec enlarges.
        if (logoBitmap != null && !logoBitmap.isRecycled()) {
            width = logoBitmap.getWidth();
            height = logoBitmap.getHeight();
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The animator and rects are built and started on the first size change. Diameter, margin,
        // colour, delay and duration set later do not apply, and a later layout does not play the
        // splash again.
        if (animator == null) {
            setupAnimator();
            animator.start();
        }
        if (logoBitmap != null) {
            finalRect = new RectF();
            // Integer division centres the logo; with w 1080 and logoWidth 301 the left edge is
            // 389.
            finalRect.left = (w - logoWidth) / 2;
            finalRect.top = (h - logoHeight) / 2;
            finalRect.right = finalRect.left + logoWidth;
            finalRect.bottom = finalRect.top + logoHeight;
        }
    }

    public void setAnimDelay(int animDelay) {
        // Negative values are clamped to 0, here and in the duration and logo size setters.
        this.animDelay = Math.max(animDelay, 0);
    }

    public void setAnimDuration(int animDuration) {
        this.animDuration = Math.max(animDuration, 0);
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setFinalCircleMarginBottom(int finalCircleMarginBottom) {
        this.finalCircleMarginBottom = finalCircleMarginBottom;
        invalidate();
    }

    public void setListener(ShrinkListener listener) {
        this.listener = listener;
    }

    public void setLogo(int logoId) {
        // The old bitmap is recycled first. With id 0 the recycled reference stays, and the
        // isRecycled checks keep it from being drawn or measured.
        recycleBitmap(logoBitmap);
        if (logoId != 0) {
            logoBitmap = BitmapFactory.decodeResource(getResources(), logoId);
        }
    }

    public void setLogoHeight(int logoHeight) {
        this.logoHeight = Math.max(logoHeight, 0);
    }

    public void setLogoWidth(int logoWidth) {
        this.logoWidth = Math.max(logoWidth, 0);
    }

    public void setNeedGone(boolean needGone) {
        this.needGone = needGone;
    }

    public ShrinkDropCameraOpenView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraWelcomeView);
        setBgColor(a.getColor(R.styleable.CameraWelcomeView_bgColor, 0));
        setLogo(a.getResourceId(R.styleable.CameraWelcomeView_centerLogo, 0));
        setAnimDelay(a.getInt(R.styleable.CameraWelcomeView_animDelay, 0));
        setAnimDuration(a.getInt(R.styleable.CameraWelcomeView_animDuration, 300));
        // The logo is decoded above before these lines, because its pixel size is the default for
        // the logo width and height.
        int defLogoWidth = logoBitmap != null ? logoBitmap.getWidth() : 0;
        int defLogoHeight = logoBitmap != null ? logoBitmap.getHeight() : 0;

        int logoWidth = a.getDimensionPixelOffset(R.styleable.CameraWelcomeView_logoWidth, defLogoWidth);
        int logoHeight = a.getDimensionPixelOffset(R.styleable.CameraWelcomeView_logoHeight, defLogoHeight);

        setLogoWidth(logoWidth);
        setLogoHeight(logoHeight);
        // The defaults 72 and 48 are raw pixels, not dp.
        finalCircleDiameter = a.getDimensionPixelSize(R.styleable.CameraWelcomeView_finalCircleDiameter, 72);
        finalCircleMarginBottom = a.getDimensionPixelSize(R.styleable.CameraWelcomeView_finalCircleMarginBottom, 48);

        a.recycle();
    }

    /**
     * 包含动画开始和结束的listener
     */
    public interface ShrinkListener {
        /**
         * 动画结束
         */
        void onShrinkEnd();

        /**
         * 动画开始
         */
        void onShrinkStart();
    }
}
