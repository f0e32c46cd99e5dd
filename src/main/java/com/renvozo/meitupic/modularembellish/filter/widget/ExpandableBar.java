/*
 * Draws a white rounded bar that starts as a 36dp circle holding a "more" button. Tapping it
 * widens the bar to 138dp, swaps in a close button and fades in blur and vignette checkboxes as
 * the animation passes set points. Tapping close shrinks the bar back and hides the checkboxes at
 * once. Checkbox changes and button taps are forwarded to an ExpandableBarListener. A new
 * animation is not started while either animation runs.
 */
package com.renvozo.meitupic.modularembellish.filter.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.renvozo.meitupic.modularembellish.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 可展开、收起的面板
 */

public class ExpandableBar extends RelativeLayout implements View.OnClickListener, CompoundButton
        .OnCheckedChangeListener {

    private CheckBox blurCheckBox;
    private CheckBox vignetteCheckBox;

    private ExpandableBarListener listener;
    /**
     * Converted from dp to pixels at construction. innerPadding is also the corner radius and half
     * the collapsed width.
     */
    private final int innerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18,
            getResources()
                    .getDisplayMetrics());
    private final int expandedWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 138,
            getResources()
                    .getDisplayMetrics());
    private final int barHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources()
            .getDisplayMetrics());
    /**
     * Only its right edge changes during animation. onDraw paints it.
     */
    private RectF backgroundRect;
    private ImageView moreButton;
    private ImageView closeButton;
    private Paint backgroundPaint;

    /**
     * Milliseconds; fade-ins use a sixth of it, 100 ms.
     */
    private int animDuration = 600;
    private ValueAnimator expandAnimator;
    private ValueAnimator collapseAnimator;
    /**
     * One-shot flags so each checkbox fades in at most once per expansion. The collapse animation
     * clears them when it starts.
     */
    private AtomicBoolean blurRevealed = new AtomicBoolean(false);
    private AtomicBoolean vignetteRevealed = new AtomicBoolean(false);

    public ExpandableBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // ViewGroups skip onDraw by default; without this the background would never be painted.
        setWillNotDraw(false);
        initViews();
    }

    /**
     * The animator is built lazily once and reused. cancel before start makes a restart begin
     * again from 0.
     */
    private void startExpandAnimation() {
        if (expandAnimator == null) {
            expandAnimator = ValueAnimator.ofFloat(0f, 1f);
            expandAnimator.setInterpolator(new DecelerateInterpolator(2.8f));
            expandAnimator.setDuration(animDuration);
            expandAnimator.addUpdateListener(this::onExpandUpdate);
            expandAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    moreButton.setVisibility(INVISIBLE);
                    closeButton.setVisibility(VISIBLE);
                }
            });
        }
        expandAnimator.cancel();
        expandAnimator.start();
    }

    /**
     * Visibility is switched on when the fade starts, so the view appears while its alpha rises
     * from 0 to 1.
     */
    private void fadeInView(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        animator.setDuration(animDuration / 6);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(VISIBLE);
            }
        });
        animator.setInterpolator(new DecelerateInterpolator(2.8f));
        animator.start();
    }

    /**
     * Unlike expansion, the checkboxes are hidden instantly when collapsing begins, while only the
     * background width animates back down.
     */
    private void startCollapseAnimation() {
        if (collapseAnimator == null) {
            collapseAnimator = ValueAnimator.ofFloat(1f, 0f);
            collapseAnimator.setInterpolator(new DecelerateInterpolator(2.8f));
            collapseAnimator.setDuration(animDuration);
            collapseAnimator.addUpdateListener(this::onCollapseUpdate);
            collapseAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    moreButton.setVisibility(VISIBLE);
                    closeButton.setVisibility(INVISIBLE);
                    blurCheckBox.setVisibility(INVISIBLE);
                    vignetteCheckBox.setVisibility(INVISIBLE);

                    resetFlag(blurRevealed);
                    resetFlag(vignetteRevealed);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });
        }
        collapseAnimator.cancel();
        collapseAnimator.start();
    }

    private void initPaintAndRect() {
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);

        backgroundRect = new RectF();
        backgroundRect.left = 0;
        backgroundRect.top = 0;
        // Collapsed width equals the 36dp height, so with an 18dp corner radius the bar is drawn
        // as a circle.
        backgroundRect.right = innerPadding * 2;
        backgroundRect.bottom = barHeight;
    }

    private void initViews() {
        View contentView = View.inflate(getContext(), R.layout.meitu_filters__expandable_bar_content_layout, null);
        addView(contentView);
        moreButton = contentView.findViewById(R.id.moreBtn);
        moreButton.setOnClickListener(this);
        moreButton.setVisibility(VISIBLE);
        closeButton = contentView.findViewById(R.id.closeBtn);
        closeButton.setOnClickListener(this);
        closeButton.setVisibility(INVISIBLE);

        blurCheckBox = contentView.findViewById(R.id.blurBtn);
        blurCheckBox.setOnCheckedChangeListener(this);
        // The checkboxes copy the close button's starting INVISIBLE state.
        blurCheckBox.setVisibility(closeButton.getVisibility());

        vignetteCheckBox = contentView.findViewById(R.id.vignetteBtn);
        vignetteCheckBox.setOnCheckedChangeListener(this);
        vignetteCheckBox.setVisibility(closeButton.getVisibility());

        initPaintAndRect();
    }

    /**
     * The animated value runs from 0 to 1 with deceleration. Blur fades in at 0.5 and vignette at
     * 0.75.
     */
    private void onExpandUpdate(ValueAnimator valueAnimator) {
        float result = (float) valueAnimator.getAnimatedValue();

        revealViewOnThreshold(blurCheckBox, blurRevealed, 0.5f, result);
        revealViewOnThreshold(vignetteCheckBox, vignetteRevealed, 0.75f, result);

        // Interpolates width in pixels. At 0.5 the right edge is 36dp + 0.5 × (138 − 36)dp = 87dp,
        // truncated to an int.
        backgroundRect.right = innerPadding * 2 + (int) (result * (expandedWidth - innerPadding * 2));
        invalidate();
    }

    private void onCollapseUpdate(ValueAnimator valueAnimator) {
        float result = (float) valueAnimator.getAnimatedValue();

        // Same formula as expansion, with the value running from 1 back to 0.
        backgroundRect.right = innerPadding * 2 + (int) (result * (expandedWidth - innerPadding * 2));
        invalidate();
    }

    private void resetFlag(@NonNull AtomicBoolean flag) {
        flag.set(false);
    }

    //控制view在合适的时机播放渐变动画
    private void revealViewOnThreshold(View view, AtomicBoolean isRevealed, float thresholdFactor,
                                       float animationFactor) {
        // Fires on the first frame at or past the threshold, even if a frame skips over it, and
        // never again until the flag is reset.
        if (!isRevealed.get() && animationFactor >= thresholdFactor) {
            fadeInView(view);
            isRevealed.set(true);
        }
    }

    private void expandBar() {
        // Requests made while either animator runs are dropped rather than queued.
        if ((expandAnimator != null && expandAnimator.isRunning())
            ||
            (collapseAnimator != null && collapseAnimator.isRunning())) {
            return;
        }
        startExpandAnimation();
    }

    private void collapseBar() {
        if ((expandAnimator != null && expandAnimator.isRunning())
            ||
            (collapseAnimator != null && collapseAnimator.isRunning())) {
            return;
        }
        startCollapseAnimation();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Routes by view id so one callback serves both checkboxes.
        int id = buttonView.getId();
        if (id == R.id.blurBtn) {
            if (listener != null) {
                listener.onBlurChecked(buttonView, isChecked);
            }
        } else if (id == R.id.vignetteBtn) {
            if (listener != null) {
                listener.onVignetteChecked(buttonView, isChecked);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.moreBtn) {
            expandBar();
            // The listener is notified even when expandBar dropped the request because an
            // animation was running.
            if (listener != null) {
                listener.onMoreClicked();
            }
        } else if (id == R.id.closeBtn) {
            collapseBar();
            if (listener != null) {
                listener.onCloseClicked();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Corner radius equals innerPadding, which rounds the ends into semicircles.
        canvas.drawRoundRect(backgroundRect, innerPadding, innerPadding, backgroundPaint);
    }

    public void setListener(ExpandableBarListener listener) {
        this.listener = listener;
    }

    public interface ExpandableBarListener {
        void onMoreClicked();

        void onCloseClicked();

        void onBlurChecked(CompoundButton buttonView, boolean checked);

        void onVignetteChecked(CompoundButton buttonView, boolean checked);
    }
}
