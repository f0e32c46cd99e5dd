/*
 * Runs a placeholder-based shared-element entry in a target Activity, and a fade-extended
 * shared-element exit, both driven by extras in the Intent. The color extra and the drawable
 * resource extra build a placeholder whose views carry fixed transition names. When the window's
 * shared-element enter transition ends, the placeholder is faded out and the real content faded
 * in. Two static fields, transitioning and lastTransitionTime, feed isTransitioning, which reports
 * a running entry or a recently marked time.
 */
package com.renvozo.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;

import com.renvozo.framework.R;

/**
 * 共享元素过渡动画相关工具。
 *
 * @apiNote 通过 {@link SharedElementUtils#markTransitionTime()} 标记时间后的 800ms 内，
 * {@link SharedElementUtils#isTransitioning()} 会返回 true。
 */
public class SharedElementUtils {

    /**
     * intent key：共享元素的 drawable 资源。
     */
    private static final String FRAMEWORK_KEY_SHARE_ELEMENT_DRAWABLE = "ShareElementDrawableRes";

    /**
     * 共享 drawable 的 transition name。
     */
    private static final String TRANSITION_NAME_DRAWABLE = "transitionDrawable";
    /**
     * 共享背景的 transition name。
     */
    private static final String TRANSITION_NAME_BACKGROUND = "transitionNameXiuXiu";

    /**
     * intent key：用作共享的背景颜色。
     */
    private static final String FRAMEWORK_KEY_SHARE_ELEMENT_COLOR_BG = "ShareElementColorBg";

    /**
     * 是否正在播放共享元素进入动画。
     */
    private static boolean transitioning;
    /**
     * 最后一次过渡的时间。
     */
    private static long lastTransitionTime;

    /**
     * 共享元素转场动画监听器。
     */
    public interface TransitionCallback {
        /**
         * 过渡动画开始时调用。
         */
        void onStart();

        /**
         * 过渡动画结束时调用。
         */
        void onFinish();
    }

    /**
     * 设置过渡动画共享元素背景颜色。
     *
     * @param intent    要跳转的 {@code Intent}。
     * @param color     过渡动画共享元素背景颜色。
     */
    public static void putShareElementColor(Intent intent, int color) {
        // Only the color extra is written here. startSharedElementEnter also needs the drawable
        // extra under FRAMEWORK_KEY_SHARE_ELEMENT_DRAWABLE, while finishWithSharedElement needs
        // only the color.
        intent.putExtra(FRAMEWORK_KEY_SHARE_ELEMENT_COLOR_BG, color);
    }

    /**
     * 标记过渡动画的时间，配合 {@link #isTransitioning()} 使用。
     */
    public static void markTransitionTime() {
        lastTransitionTime = System.currentTimeMillis();
    }

    /**
     * 当前是否处于过渡动画之间。
     * <p>
     * 正在播放进入动画，或距 {@link #markTransitionTime()} 标记的时间不足 800ms 时返回 true。
     *
     * @return 当前是否过渡动画中。
     */
    public static boolean isTransitioning() {
        long elapsed = System.currentTimeMillis() - lastTransitionTime;
        // && binds tighter than ||, so this reads transitioning || (0 <= elapsed < 800). A
        // negative elapsed, from the clock moving back, does not count as recent. Before any mark
        // the time is 0, so elapsed is huge and only transitioning decides.
        return transitioning || elapsed >= 0 && elapsed < 800;
    }

    /**
     * 当前环境是否满足共享元素过渡动画。
     *
     * @return 是否满足共享元素过渡动画。
     */
    public static boolean isSharedElementSupported() {
        // Requires API 22 or higher, although the methods below are annotated for API 21.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * 生成一个从指定 View 缩放进入的动画参数。
     *
     * @param activity 当前 Activity。
     * @param v        share view。
     * @return 默认的属性参数。
     */
    public static Bundle makeScaleUpOptions(Activity activity, View v) {
        // The animation starts from v's own bounds, (0,0) to its current width and height, so v
        // needs to be laid out to give a non-empty start.
        return ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle();
    }

    /**
     * 在目标 Activity 中播放共享元素进入动画。
     *
     * @param activity   目标 Activity，即要播放过渡动画的 Activity。
     * @param intent     要跳转的 {@code Intent}。
     * @param callback   过渡动画状态监听器。
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void startSharedElementEnter(Activity activity, Intent intent, @Nullable final SharedElementUtils.TransitionCallback callback) {
        // Below API 22 nothing happens: no callback and no time mark.
        if (!SharedElementUtils.isSharedElementSupported()) {
            return;
        }

        // Without both extras no placeholder is built; only the time is marked, so isTransitioning
        // still reports true for a short while.
        if (intent == null || !intent.hasExtra(FRAMEWORK_KEY_SHARE_ELEMENT_DRAWABLE)
                || !intent.hasExtra(FRAMEWORK_KEY_SHARE_ELEMENT_COLOR_BG)) {
            //没有共享元素参数时只标记过渡时间
            markTransitionTime();
            return;
        }

        if (callback != null) {
            callback.onStart();
        }

        // Set before the views change, and cleared when the shared-element transition ends or is
        // cancelled, not when the later fade ends.
        transitioning = true;

        Window window = activity.getWindow();
        final FrameLayout contentLayout = window.getDecorView().findViewById(android.R.id.content);
        // The content view must already be set. Its first child is hidden while the placeholder
        // stands in for it, and a missing child would throw here.
        final View firstChild = contentLayout.getChildAt(0);
        firstChild.setVisibility(View.INVISIBLE);

        final ViewGroup placeHolder = createSharedElementPlaceholder(activity, intent);
        // Added after the content so it draws on top; its views carry the transition names that
        // the shared-element transition looks for.
        contentLayout.addView(placeHolder);

        // The window must have a shared-element enter transition. If it is null, addEndListener
        // registers nothing, the placeholder stays visible and the caller's onFinish never runs.
        SharedElementUtils.addEndListener(window.getSharedElementEnterTransition(), new TransitionCallback() {
            // addEndListener only ever calls onFinish, so this stays empty.
            @Override
            public void onStart() {
                //nothing be done
            }

            //渐变隐藏占位背景并显示内容
            private void runFadeTransition(final TransitionCallback transitionCallback,
                                           final FrameLayout parent,
                                           final ViewGroup holder,
                                           final View content) {
                // The caller's onFinish runs when this fade ends or is cancelled, not when the
                // shared-element transition ends.
                Transition transition = new Fade();
                transition.setDuration(500L);
                transition.addListener(new TransitionListenerAdapter2() {

                    @Override
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void onTransitionEnd(Transition transition) {
                        transition.removeListener(this);
                        if (transitionCallback != null) {
                            transitionCallback.onFinish();
                        }
                    }

                    @Override
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void onTransitionCancel(Transition transition) {
                        transition.removeListener(this);
                        if (transitionCallback != null) {
                            transitionCallback.onFinish();
                        }
                    }
                });
                // beginDelayedTransition records the current scene, so the two visibility changes
                // that follow are animated as a fade instead of applied at once.
                TransitionManager.beginDelayedTransition(parent, transition);
                holder.setVisibility(View.INVISIBLE);
                content.setVisibility(View.VISIBLE);
            }

            // Timeline after the shared-element transition ends: a 300 ms wait, then the 500 ms
            // fade, so the caller's onFinish comes about 800 ms later.
            @Override
            public void onFinish() {
                // Cleared here, so isTransitioning can already return false during the delay and
                // the fade.
                transitioning = false;

                //延迟 300ms 再渐变切换到内容
                contentLayout.postDelayed(() -> runFadeTransition(callback, contentLayout, placeHolder, firstChild), 300L);
            }
        });
    }

    /**
     * 用于 startSharedElementEnter 的占位背景。
     *
     * @param activity 启动这个占位背景的 {@code Activity}。
     * @param intent   当前的 {@code Intent}。
     * @return 占位背景。
     */
    private static ViewGroup createSharedElementPlaceholder(Activity activity, Intent intent) {
        ViewGroup sharedElementPlaceholder = new FrameLayout(activity);
        ImageView imgBg = new ImageView(activity);
        // A full-size background in the extra's color, transparent if the extra is absent. It is
        // named TRANSITION_NAME_BACKGROUND to pair with the view of the same name in the launching
        // Activity.
        imgBg.setBackgroundColor(intent.getIntExtra(FRAMEWORK_KEY_SHARE_ELEMENT_COLOR_BG, Color.TRANSPARENT));
        ViewCompat.setTransitionName(imgBg, TRANSITION_NAME_BACKGROUND);
        sharedElementPlaceholder.addView(imgBg, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Always true when called from startSharedElementEnter, which checks both extras; the view
        // is centred at its drawable's own size.
        if (intent.hasExtra(FRAMEWORK_KEY_SHARE_ELEMENT_DRAWABLE)) {
            int resId = intent.getIntExtra(FRAMEWORK_KEY_SHARE_ELEMENT_DRAWABLE, 0);
            ImageView imgDrawable = new ImageView(activity);
            imgDrawable.setBackgroundResource(resId);
            ViewCompat.setTransitionName(imgDrawable, TRANSITION_NAME_DRAWABLE);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            sharedElementPlaceholder.addView(imgDrawable, layoutParams);
        }
        return sharedElementPlaceholder;
    }

    /**
     * 带共享元素动画结束页面。
     * <p>
     * 条件不满足时不播放动画也不结束页面，返回 false。
     *
     * @param context             {@code Activity}。
     * @param sharedView          参与退场的共享 View。
     * @param intentToFinishNoAni 当前页面收到的 {@code Intent}。
     * @return 是否已带动画结束页面。
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean finishWithSharedElement(Activity context, View sharedView, Intent intentToFinishNoAni) {
        // Returns false without finishing when the view, the intent or its color extra is missing;
        // the drawable extra is not needed here.
        if (intentToFinishNoAni == null || sharedView == null) {
            return false;
        }
        if (!intentToFinishNoAni.hasExtra(FRAMEWORK_KEY_SHARE_ELEMENT_COLOR_BG)) {
            return false;
        }

        // 进行退场转场动画
        ViewGroup contentLayout = context.getWindow().getDecorView().findViewById(android.R.id.content);

        Transition finalTransition = context.getWindow().getSharedElementEnterTransition();
        // The window's own enter transition set is changed in place. A FadeTransition targeting
        // the shared view and the content root is added, and the 450 ms duration and the
        // decelerate interpolator apply to the whole set.
        if (finalTransition != null && finalTransition instanceof TransitionSet) {
            TransitionSet transitionSet = (TransitionSet) finalTransition;
            FadeTransition fadeTransition = new FadeTransition();
            fadeTransition.addTarget(sharedView);
            fadeTransition.addTarget(contentLayout);
            ViewCompat.setTransitionName(contentLayout, "toolsShareElementView");
            transitionSet.addTransition(fadeTransition);

            finalTransition.setInterpolator(new DecelerateInterpolator());
            finalTransition.setDuration(450L);

            // If this layout has a TextView with the toolbar title id, it is hidden before the
            // exit runs.
            View tv = context.findViewById(R.id.tv_toolbar_title);
            if (tv != null && tv instanceof TextView) {
                tv.setVisibility(View.INVISIBLE);
            }

            // The Activity finishes after the transition instead of at once.
            context.finishAfterTransition();
            return true;
        }

        // When the enter transition is missing or is not a set, the Activity stays open and false
        // is returned, so the caller must finish it some other way.
        return false;
    }

    /**
     * 添加结束（或取消）监听，回调一次后移除自身。
     *
     * @param transition    过渡动画。
     * @param callback      过渡动画状态监听器。
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static void addEndListener(Transition transition, final TransitionCallback callback) {
        // A null transition or callback registers nothing.
        if (transition == null || callback == null) {
            return;
        }

        // One-shot: whichever of end or cancel comes first removes the listener and calls
        // onFinish, so the callback runs at most once, and onStart is never called.
        transition.addListener(new TransitionListenerAdapter2() {

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onTransitionEnd(Transition transition) {
                //remove this listener
                transition.removeListener(this);
                callback.onFinish();
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onTransitionCancel(Transition transition) {
                transition.removeListener(this);
                callback.onFinish();
            }
        });

    }

    /**
     * 开始、暂停、恢复回调为空实现的 TransitionListener。
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static abstract class TransitionListenerAdapter2 implements Transition.TransitionListener {

        /**
         * Subclasses only have to supply onTransitionEnd and onTransitionCancel; start, pause and
         * resume are ignored.
         */
        @Override
        public void onTransitionStart(Transition transition) {
            // nothing be done
        }

        @Override
        public void onTransitionPause(Transition transition) {
            // nothing be done
        }

        @Override
        public void onTransitionResume(Transition transition) {
            // nothing be done
        }
    }

}
