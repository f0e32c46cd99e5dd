/*
 * Slides the picture screen's bottom menu vertically and its right menu horizontally with 200 ms
 * decelerating animations, and swaps the filter button's icon when a right-menu slide ends. wrapUi
 * must run first to bind the three views; until then both slides move nothing. toggle flips one
 * shared flag and drives both menus in the same direction. Each axis keeps a single animator that
 * is cancelled before a replacement starts.
 */
package com.renvozo.app.meitucamera.controller.postprocess.picture;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.renvozo.app.meitucamera.R;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;

import display.DensityUtils;

/**
 * Slides the bottom menu vertically and the right menu horizontally.
 */
public class PictureMenuAnimController extends WrappedUi {
    /**
     * Starts false, so the first toggle sets it true and passes false, sliding both menus out; the
     * next toggle slides them back in.
     */
    private boolean expanded;//点击显示按钮的时候需要改变底下menu和右边menu的显示状态
    private boolean seniorEditMode;

    @Nullable
    private View bottomMenu;
    @Nullable
    private ImageView filterButton;
    @Nullable
    private View rightMenu;
    private boolean initialExpanded;
    private boolean darkMode; // 是否为暗黑模式

    private ValueAnimator verticalAnimator;

    /**
     * Maps the animated fraction f (0 to 1) to a Y offset: direction true moves from
     * maxTranslation back to 0 (slides in), false moves from 0 to maxTranslation (slides down).
     * With maxTranslation 960 and f 0.25, true gives 720 and false gives 240. Frames are skipped
     * silently while the view is unbound.
     */
    private void translateBottomMenu(boolean direction, int maxTranslation, ValueAnimator animator) {
        float alpha = (float) animator.getAnimatedValue();
        if (bottomMenu != null) {
            if (direction) {
                bottomMenu.setTranslationY(maxTranslation * (1 - alpha));
            } else {
                bottomMenu.setTranslationY(maxTranslation * alpha);
            }
        }
    }

    public PictureMenuAnimController(boolean initialExpanded, boolean darkMode) {
        this.initialExpanded = initialExpanded;
        this.darkMode = darkMode;
    }

    public void setSeniorEditMode(boolean seniorEditMode) {
        this.seniorEditMode = seniorEditMode;
    }

    public void animateBottomMenu(boolean direction) {
        // Half the screen height is the full slide distance, e.g. 960 px on a 1920 px screen,
        // fixed when the animation starts.
        final int maxTranslation = DensityUtils.getScreenHeight() / 2;
        // Cancelling first stops two animators writing the same translation each frame; the new
        // one starts from fraction 0, so a reversed slide jumps to its own start offset instead of
        // continuing from where the old one stopped.
        if (verticalAnimator != null) {
            verticalAnimator.cancel();
        }
        verticalAnimator = ValueAnimator.ofFloat(0, 1.0f).setDuration(200);
        verticalAnimator.setInterpolator(new DecelerateInterpolator());
        verticalAnimator.addUpdateListener(animator -> translateBottomMenu(direction, maxTranslation, animator));
        verticalAnimator.start();
    }

    public void toggle() {
        expanded = !expanded;
        slideRightMenu(!expanded);
        animateBottomMenu(!expanded);
    }

    @Nullable
    private ValueAnimator horizontalAnimator;

    /**
     * Always passes true, so the filter button's width is kept on screen and the end-of-slide icon
     * can switch to the hide state.
     */
    public void slideRightMenu(boolean direction) {
        animateRightMenu(direction, true);
    }

    /**
     * With isAnimFilterButton false the whole menu width slides, and the end icon never shows the
     * hide state.
     */
    public void animateRightMenu(final boolean direction, boolean isAnimFilterButton) {
        if (rightMenu == null) {
            return;
        }
        int filterButtonWidth = 0;
        // The filter button stays visible, so it is left out of the slide distance
        if (isAnimFilterButton && filterButton != null) {
            filterButtonWidth = filterButton.getMeasuredWidth();
        }
        // E.g. a 200 px menu with a 60 px filter button slides 140 px. Widths read before layout
        // are 0, which gives no movement.
        final int maxTranslation = rightMenu.getMeasuredWidth() - filterButtonWidth;
        if (horizontalAnimator != null) {
            horizontalAnimator.cancel();
        }
        horizontalAnimator = ValueAnimator.ofFloat(0, 1.0f).setDuration(200);
        horizontalAnimator.setInterpolator(new DecelerateInterpolator());
        horizontalAnimator.addUpdateListener(animator -> translateRightMenu(direction, maxTranslation, animator));
        // Android also calls onAnimationEnd after cancel, so an interrupted slide still sets its
        // icon before the replacing slide sets its own.
        horizontalAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (filterButton != null) {
                    if (seniorEditMode) {
                        // After sliding out with the button kept, the button shows the toggle-hide
                        // icon; otherwise, in senior edit mode, it shows the post-filter icon.
                        // Dark variants are chosen when darkMode is set.
                        filterButton.setBackgroundResource(!direction && isAnimFilterButton ?  (darkMode ? R.drawable.meitu_camera__toggle_hide_dark : R.drawable.meitu_camera__toggle_hide )
                                : (darkMode ? R.drawable.meitu_camera__post_filter_dark : R.drawable.meitu_camera__post_filter));
                    } else {
                        // Outside senior edit mode the non-hidden state shows the senior-edit icon
                        // instead.
                        filterButton.setBackgroundResource(!direction && isAnimFilterButton ?   (darkMode ? R.drawable.meitu_camera__toggle_hide_dark : R.drawable.meitu_camera__toggle_hide) : (darkMode ? R.drawable.meitu_camera__senior_edit_dark : R.drawable.meitu_camera__senior_edit));
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        horizontalAnimator.start();
    }

    /**
     * Same fraction mapping as the bottom menu but on X, where positive offsets move the menu
     * right. There is no null check here; this listener is only created after animateRightMenu has
     * found rightMenu non-null.
     */
    private void translateRightMenu(boolean direction, int maxTranslation, ValueAnimator animator) {
        float alpha = (float) animator.getAnimatedValue();
        if (direction) {
            rightMenu.setTranslationX(maxTranslation * (1 - alpha));
        } else {
            rightMenu.setTranslationX(maxTranslation * alpha);
        }
    }

    @Override
    public WrappedUi wrapUi(int mode, View rootView, boolean isSearchParentIfCannotFind) {
        super.wrapUi(mode, rootView, isSearchParentIfCannotFind);
        bottomMenu = findViewById(R.id.layout_bottom_menu);
        rightMenu = findViewById(R.id.ll_right_menu);
        filterButton = (ImageView) findViewById(R.id.btn_adjust_filter);
        return this;
    }
}
