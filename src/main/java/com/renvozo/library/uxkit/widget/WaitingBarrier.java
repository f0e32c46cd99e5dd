/*
 * Reference-counted overlay for one Activity that covers its content view, swallows taps and shows
 * a centered waiting layout. show(), showDelayed() and reserveOnce() raise the count, while
 * release() and dismissWhenIdle() lower it and call dismiss() once it reaches zero or below.
 * dismiss() resets the count and the added flag right away, then fades out and removes the
 * container. Views are built on the UI thread through runOnUiThread, and delayed work goes through
 * a main-looper Handler that dismiss() clears. The Activity is held weakly, so nothing is shown
 * once it is gone, destroyed or finishing.
 */
package com.renvozo.library.uxkit.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvozo.framework.R;

import java.lang.ref.WeakReference;

import logging.Logger2;

/**
 * ----------------------------------------------------------------------------------------------------------------
 * 等待遮罩, 一个页面，保持只有一个实例，或者共享引用就ok
 */
public class WaitingBarrier {

    private static final String TAG = "WaitingBarrier";

    /**
     * Inflated once and reused on later shows; after a dismiss it may still sit in the old, fading
     * container.
     */
    private View dialogView;

    /**
     * Main-looper handler for delayed shows, delayed spinner reveals and off-thread title updates;
     * dismiss() cancels all of them.
     */
    private Handler handler;

    // 等待遮罩模板, 加载中...等
    private RelativeLayout barrierContainer;

    // 是否已经被添加到Activity上
    private boolean added = false;

    // 引用计数
    private int refCount = 0;

    private WeakReference<Activity> activityRef;

    // 遮罩是否可见
    private boolean visible = true;

    /**
     * No view is created here; the overlay is built on the first show that finds a positive count.
     */
    public WaitingBarrier(Activity activity) {
        Logger2.log(TAG, "Dialog waiting create:[" + this + "]");
        activityRef = new WeakReference<>(activity);
        handler = new Handler(Looper.getMainLooper());
        refCount = 0;
    }

    private void showBarrier(final Activity activity) {
        // Runs on the UI thread, so two queued calls cannot both add a container: the second sees
        // added already true.
        if (added) {
            return;
        }
        ViewGroup activityView = (ViewGroup) activity.findViewById(android.R.id.content);
        // 中间图标和文案
        barrierContainer = new RelativeLayout(activity);
        // 拦截点击
        barrierContainer.setClickable(true);
        // Together with setClickable(true), this empty listener consumes taps so views under the
        // overlay never receive them.
        barrierContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        barrierContainer.setBackgroundResource(android.R.color.transparent);
        ViewGroup.LayoutParams barrierLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        barrierContainer.setLayoutParams(barrierLayoutParams);
        // Starts fully transparent and fades to opaque over 100 ms.
        barrierContainer.setAlpha(0.0f);
        activityView.addView(barrierContainer);

        barrierContainer.animate().setDuration(100).alpha(1.0f).setInterpolator(new DecelerateInterpolator()).start();

        // 中间出现加载中效果
        if (dialogView != null) {
            ViewParent dialogViewParent = dialogView.getParent();
            // A View can have only one parent, so the reused spinner must leave the previous
            // container before it is added again, or addView throws.
            if (dialogViewParent != null) {
                ((ViewGroup) dialogViewParent).removeView(dialogView);
            }
        } else {
            dialogView = View.inflate(activity, R.layout.uxkit_dialog__spinning_balls_wait_dialog_layout, null);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        dialogView.setLayoutParams(params);
        barrierContainer.addView(dialogView);

        // Only the spinner is hidden; the container still blocks taps.
        if (!visible) {
            dialogView.setVisibility(View.INVISIBLE);
        }

        // Set on the UI thread, so between show() and this point isAdded() still returns false.
        added = true;
        Logger2.log(TAG, "Dialog show[" + this + "]");
    }

    /**
     * 获取当前页面
     *
     * @param allowFinishing true 当处于finishing状态也允许返回Activity
     */
    private Activity getActivity(boolean allowFinishing) {
        Activity activity = null;
        if (activityRef != null) {
            activity = activityRef.get();
            // With allowFinishing false a finishing Activity counts as unavailable; a destroyed or
            // collected one is always unavailable.
            if (activity == null || (!allowFinishing && activity.isFinishing()) || activity.isDestroyed()) {
                return null;
            }
        }
        return activity;
    }

    // 释放reference 就是 引用计数 -1而已
    private void releaseOnce(int fromType, boolean hideWhenZero) {
        Logger2.log(TAG, "Dialog waiting show releaseOnce:[fromType:" + fromType + "][" + this + "]");
        // There is no floor, so extra releases push the count below zero, which the <= 0 check
        // treats as idle; the dismiss() that follows resets it to 0.
        refCount--;
        // dismissWhenIdle passes false and does its own check. With a count of 2, one release
        // leaves 1 and keeps the overlay; the next brings it to 0 and dismisses.
        if (hideWhenZero && refCount <= 0) {
            dismiss();
        }
    }

    private void updateTitle(String title) {
        if (barrierContainer != null) {
            // Only finds the title once showBarrier has built the container; before that the call
            // does nothing.
            TextView tvTitle = (TextView) barrierContainer.findViewById(R.id.title);
            if (tvTitle != null) {
                if (TextUtils.isEmpty(title)) {
                    tvTitle.setVisibility(View.GONE);
                } else {
                    tvTitle.setVisibility(View.VISIBLE);
                    tvTitle.setText(title);
                }
            }
        }
    }

    /**
     * withReference 为 true 时引用计数+1
     */
    private void showInternal(boolean withReference) {
        Logger2.log(TAG, "Dialog waiting show:[increaseRefCount:" + withReference + "][isAdded:" + added + "][mRefCount:" + refCount + "][" + this + "]");

        // 直接调用show, 引用计数要+1
        if (withReference) {
            reserveOnce(2);
        }

        // Two show() calls add one overlay: the first raises the count to 1 and adds it, the
        // second only raises it to 2.
        if (!added && refCount > 0) {
            try {
                final Activity activity = getActivity(false);
                if (activity != null) {
                    // runOnUiThread runs at once on the UI thread and posts otherwise.
                    activity.runOnUiThread(() -> showBarrier(activity));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 消除遮罩
     * 消除后引用计数置0
     */
    public void dismiss() {
        // Also drops a pending showDelayed, so a delayed show never appears after a dismiss.
        handler.removeCallbacksAndMessages(null);
        // 消除后, 引用设置为0
        added = false;
        // Outstanding reservations are discarded; a later release pushes the count negative and
        // dismisses again.
        refCount = 0;
        try {
            final Activity activity = getActivity(true);
            if (activity != null) {
                Logger2.log(TAG, "Dialog waiting dismiss:[activity:" + activity + "][mBarrierContainer:" + barrierContainer + "][" + this + "]");
                final ViewGroup activityView = (ViewGroup) activity.findViewById(android.R.id.content);
                // Copied to a local so that the fade-out removes this exact container even if a
                // later show replaces barrierContainer.
                final View container = barrierContainer;
                if (container != null) {
                    activity.runOnUiThread(() -> container.animate().alpha(0f).setDuration(100).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            Logger2.log(TAG, "Dialog dismiss[" + this + "]");
                            // Only the container that was faded out is removed. added and refCount
                            // were reset when dismiss() was called, so a show() during the fade
                            // adds a new barrier.
                            activityView.removeView(container);
                        }
                    }).start());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 引用计数-1, 为0时消除遮罩
     */
    public void dismissWhenIdle() {
        // Has the same effect as release(3), but logs the count after decrementing.
        releaseOnce(3, false);
        Logger2.log(TAG, "Dialog waiting dismiss:[mRefCount:" + refCount + "][" + this + "]");
        if (refCount <= 0) {
            dismiss();
        }
    }

    public boolean isAdded() {
        return added;
    }

    /**
     * 释放引用
     */
    public void release(int fromType) {
        releaseOnce(fromType, true);
    }

    /**
     * 引用一次 引用计数+1
     */
    public void reserveOnce(int fromType) {
        // Does not show anything by itself; it only delays hiding until a matching release.
        Logger2.log(TAG, "Dialog waiting show reserveOnce:[fromType:" + fromType + "][" + this + "]");
        refCount++;
    }

    public void setTitle(final String title) {
        // On the main thread the title changes immediately; otherwise it is posted to the main
        // handler.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            updateTitle(title);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateTitle(title);
                }
            });
        }
    }

    public void setVisible(boolean visible) {
        // Read only when the overlay is built, so it does not change a spinner already on screen.
        // It stays false after showDelayedVisible until set back to true.
        this.visible = visible;
    }

    /**
     * 立即显示
     */
    public void show() {
        // 如果用户直接调用, 引用计数+1
        showInternal(true);
    }

    /**
     * 延迟显示
     */
    public void showDelayed(long delay) {
        // Reserved at once, so an intervening show() adds the overlay immediately and the delayed
        // task then finds added true and does nothing.
        reserveOnce(3);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 引用计数已在上面+1, 这里不再增加
                showInternal(false);
            }
        }, delay);
    }

    /**
     * 延迟显示
     */
    public void showDelayedVisible(long delay) {
        // 初始化不可见, 然后添加控件
        setVisible(false);
        // Taps are blocked at once while the spinner stays hidden. With a delay of 0 or less, no
        // reveal is posted and the spinner stays invisible.
        show();
        if (delay > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The view is null if showBarrier never ran, for example when the Activity was
                    // already gone.
                    if (dialogView != null) {
                        dialogView.setVisibility(View.VISIBLE);
                    }
                }
            }, delay);
        }
    }
}
