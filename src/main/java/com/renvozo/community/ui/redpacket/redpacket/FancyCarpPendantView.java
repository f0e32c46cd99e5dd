/*
 * Inflates a layout with a fish image, a water image and a tip flipper, and drives them with one
 * repeating 3454 ms timeline. Each frame of the value animator fades and moves the fish according
 * to the elapsed milliseconds. Each repeat restarts the frame-by-frame drawables and, 700 ms
 * later, asks the flipper to switch tips for the current page name. setPageName should come before
 * startAnimations so that the first switch uses the right page.
 */
package com.renvozo.community.ui.redpacket.redpacket;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renvozo.mtcommunity.R;

import display.DensityUtils;

public class FancyCarpPendantView extends RelativeLayout {
    private ValueAnimator animator;
    private ImageView waterView;
    private ImageView fishView;
    private FancyCarpAutoScrollView autoScrollView;
    private AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    private AnimationDrawable fishDrawable;
    private AnimationDrawable waterDrawable;
    private String pageName;

    public FancyCarpPendantView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FancyCarpPendantView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflating with this view as root attaches the layout directly, so the id lookups below find
     * children inside this view.
     */
    private void initView(Context context) {
        View view = inflate(context, R.layout.view_fancy_carp_pendant, this);
        waterView = view.findViewById(R.id.water_iv);
        fishView = view.findViewById(R.id.fish_iv);
        autoScrollView = view.findViewById(R.id.view_switcher);

        fishDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_fancy_carp_fish);
        waterDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_fancy_carp_fish);

        fishView.setBackground(fishDrawable);
        waterView.setBackground(waterDrawable);


        // Flipper pages slide upward: the incoming page moves from 93 px below into place, and the
        // outgoing page moves from its place to 93 px above, both over 300 ms.
        Animation translateInAnim = new TranslateAnimation(0, 0, 93, 0);
        translateInAnim.setDuration(300);
        translateInAnim.setInterpolator(accelerateInterpolator);

        Animation translateOutAnim = new TranslateAnimation(0, 0, 0, -93);
        translateOutAnim.setDuration(300);
        translateOutAnim.setInterpolator(accelerateInterpolator);
        autoScrollView.setInAnimation(translateInAnim);
        autoScrollView.setOutAnimation(translateOutAnim);

        // 一个循环的总时长，动画值即为播放的毫秒数
        animator = ValueAnimator.ofInt(0, 3454);
        animator.setDuration(3454);
        animator.addUpdateListener(animator -> {
            updateFish(context, animator);
        });

        animator.addListener(new AnimatorListenerAdapter() {

            /**
             * 每次重播后延迟切换提示页
             *
             * @param animation
             */
            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                // The delayed runnable is posted on this view's handler; it still runs if the
                // animator is cancelled within those 700 ms.
                postDelayed(() -> showPage(), 700);
                //重播时重新播放帧动画
                waterDrawable.stop();
                fishDrawable.stop();
                waterDrawable.start();
                fishDrawable.start();
            }

            private void showPage() {
                autoScrollView.showPage(pageName);
            }

        });
        // RESTART with INFINITE repeats runs 0 to 3454 again on every pass and fires
        // onAnimationRepeat at each wrap; only cancel ends it.
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);
    }

    /**
     * Three windows by elapsed time: below 818 is the entrance, 2092 to 2908 is the exit, and any
     * other time leaves the fish as the last frame set it. Example: playTime 409 gives fraction
     * about 0.5, alpha 0.25 from the accelerate curve, and translationY about -15 dp.
     */
    private void updateFish(Context context, ValueAnimator animator) {
        int playTime = (int) animator.getAnimatedValue();
        if (playTime < 818) {
            // 入场动画
            float fraction = playTime / 818.0f;
            fishView.setAlpha(accelerateInterpolator.getInterpolation(fraction));
            // A negative translation lifts the fish upward, by at most 30 dp at the end of the
            // entrance.
            fishView.setTranslationY(-accelerateDecelerateInterpolator.getInterpolation(fraction) * DensityUtils.dpToPx(context, 30));
        } else if (playTime > 2091 && playTime < 2909) {
            // 出场动画
            int i = playTime - 2091;
            float f = i / 818f;
            // Example: playTime 2500 gives i 409, f about 0.5 and alpha 0.5, so the fade-out is
            // linear over 818 ms.
            fishView.setAlpha(1 - f);
        }
    }

    /**
     * 停止播放动画
     */
    public void stopAnimations() {
        // Cancelling leaves the fish at whatever alpha and offset the last frame set.
        animator.cancel();
        waterDrawable.stop();
        fishDrawable.stop();
    }

    /**
     * 开始播放动画
     */
    public void startAnimations() {
        // A hidden pendant is made visible before the animations start.
        if (getVisibility() != View.VISIBLE) {
            setVisibility(VISIBLE);
        }
        animator.start();
        waterDrawable.start();
        fishDrawable.start();
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }
}
