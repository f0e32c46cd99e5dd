/*
 * Runs the hand-off of a startup video ad from full screen to a target rectangle through a
 * singleton. initData resets per-ad state and takes the animation kind from pass_through_type. The
 * display callback reports render success, which hides the status bar, or failure, which clears
 * the kind flags and releases views. The countdown callback posts JumpTask on the main thread and
 * prefetches configured ad positions in the background. JumpTask's startAnimation pauses the
 * player and either animates the container toward the rectangle given by setAnimPosition or ends
 * at once; both the animation end and the no-animation path run stopPlayer, which restores the
 * status bar and releases the player and references.
 */
package app.topview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.settings.SettingsManager;
import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.MtbDataManager;
import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.agent.DisplayCallback;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.utils.ImageLoader;
import com.renvozo.business.ads.core.view.CountDownCallback;
import com.renvozo.business.ads.core.view.VideoBaseLayout;
import com.renvozo.business.ads.utils.asyn.AsyncExecutor;

import com.renvozo.util.ActivityUtils;
import utils.CollectionUtils;
import com.renvozo.debug.Logger;

import leak.LeakData;
import leak.LeakManager;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 闪屏数据读取及播放
 */
public class TopView {
    /**
     * Read once at class load; every log line and leak record in this class is gated on it, so
     * none of that work runs in non-debug builds.
     */
    private static final boolean DEBUG = Logger.DEBUG;
    /**
     * A null layout means there is no player; logPlay, pausePlayer, stopPlayer and getPauseFrame
     * all check for that and skip the player work.
     */
    public VideoBaseLayout videoLayout;
    /**
     * The kind flags hotshot, oneshot and topView are set by initData and cleared by
     * handleRenderFailed. The matching *Only flags are only ever set to true, so onStop can tell
     * "this ad was of that kind but failed to render" and skip stopping it.
     */
    private boolean hotshot;
    private boolean oneshot;
    private boolean topView;
    private boolean hotshotOnly;
    private boolean oneshotOnly;
    private boolean topViewOnly;
    private TopViewCallback callback;
    private AdDataBean adData;
    private SyncLoadParams loadParams;
    /**
     * Snapshotted by initData. startAnimation may replace screenHeight with the measured container
     * height, and playClipAnimation reads the screen height again.
     */
    private int screenWidth, screenHeight;
    /**
     * showStatusBar and hideStatusBar only touch the window when this is true and an activity
     * reference exists.
     */
    private boolean hasStatusBar;
    /**
     * Held weakly so this singleton does not keep the activity alive; releaseTopView clears it.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Target rectangle of the hand-off animation. initData sets all four values to -2, which
     * isPositionValid rejects, until setAnimPosition supplies real values.
     */
    private int animX = -1;
    private int animY = -1;
    private int animWidth = -1;
    private int animHeight = -1;
    /**
     * Bound to the main looper so that JumpTask, and the view animations it starts, run on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single shared instance, so removeCallbacks(jumpTask) cancels whatever jump is pending,
     * whoever posted it.
     */
    private final Runnable jumpTask = new JumpTask();
    private ViewGroup container;
    /**
     * Selects the animation: 1 is scale, 2 and 4 are clip, 3 is hotshot, and any other value ends
     * without animation. initData copies it from the ad's index bean.
     */
    private int passThroughType = 0;
    /**
     * 动画时长
     */
    private long duration = 500L;
    /**
     * 倒计时回调，延时执行跳转任务，并预请求主推广告位
     */
    private final CountDownCallback countDownCallback = new CountDownCallback() {
        @Override
        public void onCountDown(long time) {
            if (DEBUG) {
                Logger.d("MtbTopView",
                        "onCountDown() called with: startupCountMillsDuration = [" + time + "]");
            }
            // Removing before posting keeps at most one pending jump. A repeated countdown
            // replaces the earlier deadline instead of adding a second run of startAnimation.
            mainHandler.removeCallbacks(jumpTask);
            mainHandler.postDelayed(jumpTask, time);
            // Prefetching is started on every countdown report, off the main thread, so the
            // follow-up ad positions are loading while the splash is still shown.
            AsyncExecutor.execute("MtbTopView", new FetchMainAdsTask());
        }

        @Override
        public void dismiss(long delayMills) {
            // Same reschedule as onCountDown, with the caller's delay and no prefetch.
            mainHandler.removeCallbacks(jumpTask);
            mainHandler.postDelayed(jumpTask, delayMills);
        }
    };
    /**
     * Built once by initDataInfo and kept until releaseTopView nulls it; while it is non-null, a
     * later initData does not rebuild it.
     */
    private TopViewDataInfo dataInfo;
    /**
     * 视频播放位置，在暂停播放器时记录，在动画回调中使用
     */
    private long videoCurPos;
    private HotshotBackgroundInfo hotshotBackgroundInfo;
    private boolean paused;
    /**
     * Guards logPlay so the player is resumed at most once per initData.
     */
    private boolean playLogged;
    private boolean rendered;
    private boolean initialized;
    /**
     * Cleared by stopPlayer, so any later startAnimation takes the no-animation path.
     */
    private boolean needAnimation;
    /**
     * Forwards display results from the ad layer to the render handlers below.
     */
    private final DisplayCallback displayListener = new DisplayCallback() {

        @Override
        public void onDisplayFailed() {
            if (DEBUG) {
                Logger.d("MtbTopView", "onDisplayFailed() called");
            }
            handleRenderFailed();
        }

        @Override
        public void onDisplaySuccess() {
            if (DEBUG) {
                Logger.d("MtbTopView", "onDisplaySuccess() called");
            }
            handleRenderSuccess();
        }
    };

    /**
     * 记录播放，只执行一次
     */
    private void logPlay() {
        if (DEBUG) {
            Logger.d("MtbTopView", "logPlay() called");
        }
        // Returns after the first successful call, and also once releaseTopView has dropped the
        // layout.
        if (playLogged || videoLayout == null) {
            return;
        }
        if (DEBUG) {
            Logger.d("MtbTopView", "logPlay() called success");
        }
        // The only effect is resuming the player; the flag turns later calls from startAnimation
        // and stopPlayer into no-ops.
        videoLayout.resumePlayer();
        playLogged = true;
    }

    /**
     * Shrinks the whole container from full screen to the target box. Example: on a 1080x2340
     * screen, a 540x1170 target at (100, 200) gives scale 0.5 on both axes and a translation
     * ending at (100, 200).
     */
    private void playScaleAnimation() {
        if (DEBUG) {
            Logger.d("MtbTopView", "mtxxAnimator() called");
        }
        final ObjectAnimator scaleX = ObjectAnimator
                .ofFloat(container, "scaleX", 1f, 1.0f * animWidth / screenWidth);
        final ObjectAnimator scaleY = ObjectAnimator
                .ofFloat(container, "scaleY", 1f, 1.0f * animHeight / screenHeight);
        // A top-left pivot makes the scaled box's corner follow the translation exactly. With the
        // default center pivot, the box would end offset by half the lost size.
        container.setPivotX(0f);
        container.setPivotY(0f);
        final ObjectAnimator translationX = ObjectAnimator
                .ofFloat(container, "translationX", 0f, animX);
        final ObjectAnimator translationY = ObjectAnimator
                .ofFloat(container, "translationY", 0f, animY);
        final AnimatorSet animatorXY = new AnimatorSet();
        // On start, the status bar is restored and the seek position saved by pausePlayer is
        // reported. On end, the same position is reported and stopPlayer releases everything.
        animatorXY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (DEBUG) {
                    Logger.d("MtbTopView",
                            "onAnimationStart() called with: mVideoCurPos = [" + videoCurPos + "]");
                }
                showStatusBar();
                if (callback != null) {
                    callback.onPlayStart(videoCurPos);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (DEBUG) {
                    Logger.d("MtbTopView", "onAnimationEnd() called with: animation = [" + animation + "]");
                }
                if (DEBUG) {
                    LeakManager.records.add(new LeakData(System.currentTimeMillis(), loadParams.getAdPositionId(), "show_startup_topview_end", GlobalAdConfig.getApplication().getString(R.string.mtb_show_startup_topview_end)));
                }
                if (DEBUG) {
                    LeakManager.flushAsync();
                }
                if (callback != null) {
                    callback.onPlayEnd(videoCurPos);
                }
                stopPlayer();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (DEBUG) {
                    Logger.d("MtbTopView",
                            "onAnimationCancel() called with: animation = [" + animation + "]");
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                if (DEBUG) {
                    Logger.d("MtbTopView",
                            "onAnimationRepeat() called with: animation = [" + animation + "]");
                }
            }
        });
        // All four animators share one duration (500 ms by default) and one listener, so a single
        // onAnimationEnd closes the hand-off.
        animatorXY.playTogether(scaleX, scaleY, translationX, translationY);
        animatorXY.setDuration(duration);
        animatorXY.start();
    }

    /**
     * Replaces the player with its paused frame. A ClipDrawable keeps a horizontal band centred
     * vertically and shrinks it toward the target height, while the container slides and the side
     * margins grow.
     */
    private void playClipAnimation() {
        if (DEBUG) {
            Logger.d("MtbTopView", "myxjAnimator() called");
        }
        Bitmap pauseFrame = getPauseFrame();
        // Without a frame there is nothing to animate, so the ad ends immediately.
        if (pauseFrame == null) {
            playNoAnimation();
            return;
        }

        // Removes the player views; from here on only the still frame is visible.
        container.removeAllViews();
        final ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        container.addView(imageView);
        // Overwrites the container height that startAnimation may have chosen, so this branch
        // works with the full screen height.
        screenHeight = ActivityUtils.getScreenHeight();
        // ClipDrawable levels run from 0 to 10000, where 10000 shows everything. Example:
        // animHeight 585 on a 2340 screen gives levelEnd 2500 and levelDiff 7500.
        final int levelEnd = (int) (animHeight * 1.0f / screenHeight * 10000.0f);
        final int levelDiff = 10000 - levelEnd;
        final ClipDrawable clipDrawable = new ClipDrawable(
                new BitmapDrawable(GlobalAdConfig.getApplication().getResources(),
                        pauseFrame), Gravity.CENTER, ClipDrawable.VERTICAL);
        imageView.setImageDrawable(clipDrawable);
        // Starts fully visible so the first frame matches the video that was just paused.
        clipDrawable.setLevel(10000);
        // Moves the screen centre onto the target centre. Example: animY 400, animHeight 585,
        // screenHeight 2340 gives 400 + 292.5 - 1170 = -477.5.
        float translationYValue = animY + animHeight / 2f - screenHeight / 2f;
        if (DEBUG) {
            Logger.d("MtbTopView",
                    "myxjAnimator() called with: levelEnd = [" + levelEnd + "],levelDiff = [" + levelDiff
                            + "],translationY = [" + translationYValue + "], hScreen: "
                            + screenHeight);
        }
        final ObjectAnimator translationY = ObjectAnimator
                .ofFloat(container, "translationY", 0f, translationYValue);
        // The interpolator acts as a per-frame hook. It updates the clip and the margins from the
        // progress value and returns the unchanged linear value for the translation.
        translationY.setInterpolator(new LinearInterpolator() {
            @Override
            public float getInterpolation(float input) {
                // Level falls linearly from 10000 at input 0 to levelEnd at input 1.
                int level = (int) (levelDiff * (1 - input)) + levelEnd;
                clipDrawable.setLevel(level);
                FrameLayout.LayoutParams lvp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                // The left margin grows from 0 to animX and the width shrinks symmetrically.
                // Example: screenWidth 1080 with animX 40 ends at width 1000.
                lvp.leftMargin = (int) (animX * input);
                lvp.width = screenWidth - lvp.leftMargin * 2;
                imageView.setLayoutParams(lvp);
                return super.getInterpolation(input);
            }
        });
        // Same start and end handling as the scale animation: the status bar is restored on start,
        // and the end reports the seek position and calls stopPlayer.
        translationY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (DEBUG) {
                    Logger.d("MtbTopView",
                            "onAnimationStart() called with: mVideoCurPos = [" + videoCurPos + "]");
                }
                showStatusBar();
                if (callback != null) {
                    callback.onPlayStart(videoCurPos);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (DEBUG) {
                    Logger.d("MtbTopView", "onAnimationEnd() called with: animation = [" + animation + "]");
                }
                if (DEBUG) {
                    LeakManager.records.add(new LeakData(System.currentTimeMillis(), loadParams.getAdPositionId(), "show_startup_topview_end", GlobalAdConfig.getApplication().getString(R.string.mtb_show_startup_topview_end)));
                }
                if (DEBUG) {
                    LeakManager.flushAsync();
                }
                if (callback != null) {
                    callback.onPlayEnd(videoCurPos);
                }
                stopPlayer();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (DEBUG) {
                    Logger.d("MtbTopView",
                            "onAnimationCancel() called with: animation = [" + animation + "]");
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                if (DEBUG) {
                    Logger.d("MtbTopView",
                            "onAnimationRepeat() called with: animation = [" + animation + "]");
                }
            }
        });
        translationY.setDuration(duration);
        translationY.start();
    }

    private void playNoAnimation() {
        if (DEBUG) {
            Logger.d("MtbTopView", "noAnimation() called mVideoCurPos: " + videoCurPos);
        }
        // Only with a callback is the end reported and the saved position cleared; stopPlayer runs
        // either way.
        if (callback != null) {
            if (DEBUG) {
                LeakManager.records.add(new LeakData(System.currentTimeMillis(), loadParams.getAdPositionId(), "show_startup_topview_no_animation_end", GlobalAdConfig.getApplication().getString(R.string.mtb_show_startup_topview_no_animation_end)));
            }
            if (DEBUG) {
                LeakManager.flushAsync();
            }
            callback.onPlayEnd(videoCurPos);
            videoCurPos = 0L;
        }
        stopPlayer();
    }

    private void handleRenderFailed() {
        if (DEBUG) {
            Logger.d("MtbTopView", "onRenderFailed() called");
        }
        // The kind flags are cleared so isTopView, isHotshot and isOneshot report false after a
        // failed render.
        rendered = false;
        if (callback != null) {
            callback.onRenderFailed();
        }
        topView = false;
        hotshot = false;
        oneshot = false;
        // Releases without stopPlayer, so the status bar is not restored here and the player is
        // never resumed.
        releaseTopView();
    }

    private void handleRenderSuccess() {
        if (DEBUG) {
            Logger.d("MtbTopView", "onRenderSuccess() called");
        }
        if (DEBUG) {
            LeakManager.records.add(new LeakData(System.currentTimeMillis(), loadParams.getAdPositionId(), "topview_render_success", GlobalAdConfig.getApplication().getString(R.string.mtb_topview_render_success)));
        }
        // Hides the status bar before notifying the callback; showStatusBar undoes this when the
        // animation starts or the player stops.
        rendered = true;
        hideStatusBar();
        if (callback != null) {
            callback.onRenderSuccess();
        }
    }

    /**
     * 强制暂停播放器的方法
     *
     * @return 是否存在播放器
     */
    private boolean pausePlayer(boolean needHideViews) {
        if (DEBUG) {
            Logger.d("MtbTopView",
                    "pausePlayer() called with: removeViews = [" + needHideViews + "]");
        }
        // Cancels any other pending jump so startAnimation is not entered a second time.
        mainHandler.removeCallbacks(jumpTask);
        if (videoLayout != null) {
            videoLayout.pausePlayer();
            if (needHideViews) {
                // Only startAnimation passes true, hiding the layout's child views before the
                // container animates.
                videoLayout.hideChildViews();
            }
            // Oneshot ads always report position 0. Other ads report the player's seek position,
            // which the animation callbacks pass to onPlayStart and onPlayEnd.
            videoCurPos = oneshot ? 0L : videoLayout.getSeekPos();
            return true;
        }
        return false;
    }

    /**
     * 释放开机动画相关记录
     */
    private void releaseTopView() {
        if (DEBUG) {
            Logger.d("MtbTopView", "releaseTopView() called");
        }
        // The container is hidden, not removed, so its views stay attached.
        if (container != null) {
            container.setVisibility(View.GONE);
        }
        if (videoLayout != null) {
            videoLayout.setSkipFinishCallback(null);
            videoLayout.destroy();
            videoLayout = null;
        }
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        dataInfo = null;
        hotshotBackgroundInfo = null;
        // Prevents a countdown posted earlier from starting an animation after release.
        mainHandler.removeCallbacks(jumpTask);
    }


    /**
     * 倒计时结束后开始开机动画的任务
     */
    private static class JumpTask implements Runnable {
        @Override
        public void run() {
            if (DEBUG) {
                Logger.d("MtbTopView", "TopViewJumpTask run() called");
            }

            // The task is static and holds no outer reference; it reaches the state through the
            // singleton.
            TopView.getInstance().startAnimation();
        }
    }

    /**
     * 开始开机动画
     */
    private void startAnimation() {
        if (DEBUG) {
            Logger.d("MtbTopView", "startAnim() called"
                    + " wScreen: " + screenWidth
                    + ", hScreen: " + screenHeight
                    + ", mNeedAnimation: " + needAnimation + "，mPassThroughType：" + passThroughType);
        }

        // Any of these conditions ends the ad without animation. Example: if setAnimPosition was
        // never called after initData, animX is -2 and isPositionValid fails.
        if (!needAnimation || !isPositionValid() || screenWidth <= 0 || screenHeight <= 0) {
            playNoAnimation();
            logPlay();
            return;
        }

        // Also records videoCurPos and hides the layout's children; the return value is false when
        // there is no player.
        final boolean hasAnim = pausePlayer(true);
        if (DEBUG) {
            Logger.d("MtbTopView", "startAnim() called hasAnim: " + hasAnim);
        }
        //当没有播放器并且container不存在的情况下，直接走无动效流程
        if (!hasAnim && container == null) {
            playNoAnimation();
            logPlay();
            return;
        }
        // Prefers the measured container height when it has been laid out; otherwise keeps the
        // screen height taken in initData.
        screenHeight = container.getHeight() > 0 ? container.getHeight() : screenHeight;
        try {
            // Types 2 and 4 share the clip animation. Type 3 uses the hotshot animation, and
            // unknown types end without animation.
            if (passThroughType == 1) {
                playScaleAnimation();
            } else if (passThroughType == 2) {
                playClipAnimation();
            } else if (passThroughType == 3) {
                playHotshotAnimation();
            } else if (passThroughType == 4) {
                playClipAnimation();
            } else {
                playNoAnimation();
            }
        } catch (Throwable e) {
            if (DEBUG) {
                Logger.d("MtbTopView", "startAnim() called e:" + e.toString());
            }
            playNoAnimation();
        }
        // After a no-animation branch, stopPlayer has already run logPlay and released the layout,
        // so this call returns at its guard. After an animated branch it resumes the player paused
        // above.
        logPlay();
    }

    /**
     * 停止播放器的方法，停止播放器并且释放播放器，显示状态栏。
     */
    private void stopPlayer() {
        if (DEBUG) {
            Logger.d("MtbTopView", "stopPlayer() called");
        }
        // Cleared first so a jump that fires later takes the no-animation path.
        needAnimation = false;
        showStatusBar();
        if (videoLayout != null) {
            videoLayout.pausePlayer();
            videoLayout.releasePlayer();
        }
        logPlay();
        // Releasing last drops the layout, container visibility and activity reference only after
        // the player has been stopped.
        releaseTopView();
    }

    /**
     * 展示StatusBar的方法
     */
    private void showStatusBar() {
        if (DEBUG) {
            Logger.d("MtbTopView", "displayStatusBar() called mHasStatusBar: " + hasStatusBar + ", mMainActivityRef:" + activityRef);
        }
        // If the activity has been collected, get() returns null and the resulting exception is
        // swallowed by the catch below.
        if (hasStatusBar && activityRef != null) {
            try {
                activityRef.get().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } catch (Exception e) {
                if (DEBUG) {
                    Logger.d("MtbTopView", "displayStatusBar() called");
                }
            }
        }
    }

    /**
     * Holder idiom: the JVM initializes InstanceHolder, and so the instance, lazily and
     * thread-safely on first access.
     */
    public static TopView getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 执行获取主推数据线程
     */
    private static class FetchMainAdsTask implements Runnable {
        @Override
        public void run() {
            // The position list is read on every run; an empty list ends the task without
            // prefetching.
            List<String> mainAdPositionList = SettingsManager.getStartupPreloadPositionIds();
            if (CollectionUtils.isEmpty(mainAdPositionList)) {
                if (DEBUG) {
                    Logger.w("MtbTopView", "TopViewFetchMainAdsTask run mainAdPositionList is empty");
                }
                return;
            }
            if (DEBUG) {
                Logger.w("MtbTopView", "TopViewFetchMainAdsTask run mainAdPositionList size = " + mainAdPositionList.size());
            }
            // Blank ids are skipped; each other id is prefetched in list order, and duplicates are
            // prefetched again.
            for (String adPositionId : mainAdPositionList) {
                if (!TextUtils.isEmpty(adPositionId)) {
                    if (DEBUG) {
                        Logger.d("MtbTopView", "TopViewFetchMainAdsTask run mainAdPositionList, adPositionId : " + adPositionId);
                    }
                    MtbDataManager.Prefetch.prefetchAdByPositionId(adPositionId);
                }
            }
        }
    }

    public static class InstanceHolder {
        private static TopView instance = new TopView();
    }

    /**
     * 隐藏StatusBar的方法
     */
    private void hideStatusBar() {
        if (DEBUG) {
            Logger.d("MtbTopView", "hideStatusBar() called mHasStatusBar: " + hasStatusBar);
        }
        // Mirror of showStatusBar: it adds FLAG_FULLSCREEN under the same conditions and swallows
        // failures the same way.
        if (hasStatusBar && activityRef != null) {
            try {
                activityRef.get().getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } catch (Exception e) {
                if (DEBUG) {
                    Logger.d("MtbTopView", "hideStatusBar() called");
                }
            }
        }
    }

    /**
     * Shows the paused frame as a plain bitmap. The image view shrinks from the frame width by
     * screen height down to the target size, centred on the screen, while the container slides
     * toward the target centre.
     */
    private void playHotshotAnimation() {
        if (DEBUG) {
            Logger.d("MtbTopView", "hotshotAnimator() called");
        }
        Bitmap pauseFrame = getPauseFrame();
        if (pauseFrame == null) {
            playNoAnimation();
            return;
        }
        container.removeAllViews();
        final ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        container.addView(imageView);
        imageView.setImageBitmap(pauseFrame);
        // Captured once as the starting width of the image view.
        final int bitmapWidth = pauseFrame.getWidth();
        if (DEBUG) {
            Logger.d("MtbTopView", "hotshotAnimator() called bitmapWidth:" + bitmapWidth);
        }
        float translationYValue = animY + animHeight / 2f - screenHeight / 2f;
        if (DEBUG) {
            Logger.d("MtbTopView",
                    "hotshotAnimator() called with: translationY = ["
                            + translationYValue
                            + "]");
        }
        ObjectAnimator translationY = ObjectAnimator
                .ofFloat(container, "translationY", 0f, translationYValue);
        translationY.setInterpolator(new LinearInterpolator() {
            @Override
            public float getInterpolation(float input) {
                FrameLayout.LayoutParams lvp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                // Width and height interpolate linearly from the start size to the target size.
                // Example: bitmapWidth 1080, animWidth 540, input 0.5 gives 810; screenHeight
                // 2340, animHeight 1170 gives 1755.
                lvp.width = (int) ((bitmapWidth - (float) animWidth) * (1 - input)) + animWidth;
                lvp.height = (int) ((screenHeight - (float) animHeight) * (1 - input)) + animHeight;
                // Centres the shrinking view on the screen. With the numbers above, the left
                // margin is (1080 - 810) / 2 = 135 and the top margin is (2340 - 1755) / 2 = 292.
                lvp.leftMargin = (screenWidth - lvp.width) / 2;
                lvp.topMargin = (screenHeight - lvp.height) / 2;
                imageView.setLayoutParams(lvp);
                return super.getInterpolation(input);
            }
        });
        translationY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (DEBUG) {
                    Logger.d("MtbTopView",
                            "onAnimationStart() called with: mVideoCurPos = [" + videoCurPos + "]");
                }
                showStatusBar();
                if (callback != null) {
                    callback.onPlayStart(videoCurPos);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (DEBUG) {
                    Logger.d("MtbTopView", "onAnimationEnd() called with: animation = [" + animation + "]");
                }
                if (DEBUG) {
                    LeakManager.records.add(new LeakData(System.currentTimeMillis(), loadParams.getAdPositionId(), "show_startup_topview_end", GlobalAdConfig.getApplication().getString(R.string.mtb_show_startup_topview_end)));
                }
                if (DEBUG) {
                    LeakManager.flushAsync();
                }
                if (callback != null) {
                    callback.onPlayEnd(videoCurPos);
                }
                stopPlayer();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (DEBUG) {
                    Logger.d("MtbTopView",
                            "onAnimationCancel() called with: animation = [" + animation + "]");
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                if (DEBUG) {
                    Logger.d("MtbTopView",
                            "onAnimationRepeat() called with: animation = [" + animation + "]");
                }
            }
        });
        translationY.setDuration(duration);
        translationY.start();
    }

    /**
     * 解析Top View的闪屏启动数据项
     *
     * @param options 开机数据
     */
    private void initDataInfo(@NonNull TopViewOption options) {
        if (DEBUG) {
            Logger.d("MtbTopView", "initDataInfo() called with: topViewOption = [" + options + "]");
        }
        // A second call before releaseTopView keeps the first ad's data.
        if (options.adData == null || this.dataInfo != null) {
            return;
        }
        this.dataInfo = new TopViewDataInfo();
        String videoUrl = AdDataBean.getVideoUrl(options.adData);
        String lruType = options.loadParams.getLruType();
        // The local path is derived from the video URL and the load's LRU type.
        String videoPath = ImageLoader.getVideoPath(videoUrl, lruType);
        this.dataInfo.videoUrl = videoUrl;
        this.dataInfo.videoPath = videoPath;
        this.dataInfo.passThroughParam = options.adData.pass_through_param;
        this.dataInfo.passThroughType = options.loadParams.getAdIdxBean().pass_through_type;
        if (DEBUG) {
            Logger.d("MtbTopView",
                    "initDataInfo() called with: videoUrl = [" + videoUrl + "], lruId = [" + lruType
                            + "], videoPath = [" + videoPath + "]");
        }
    }

    /**
     * 当前位置是否有效
     *
     * @return 当前位置是否有效标志
     */
    private boolean isPositionValid() {
        boolean debug = DEBUG;
        if (debug) {
            Logger.d("MtbTopView",
                    "isFeedPosiValid() called with: x = [" + animX + "], y = [" + animY
                            + "], w = [" + animWidth + "], h = [" + animHeight + "]");
        }
        // The origin must be non-negative, the size positive and the right edge within the screen
        // width; the bottom edge is not checked. Example: x 40 with w 1000 passes on a 1080
        // screen, while x 100 fails.
        boolean valid = animX >= 0 && animY >= 0 && animWidth > 0 && animHeight > 0
                && animX + animWidth <= screenWidth;
        if (debug) {
            Logger.d("MtbTopView", "isFeedPosiValid() called valid: " + valid);
        }
        return valid;
    }

    /**
     * 当前是否 hotshot 开机数据。
     *
     * @return true 是 hotshot 类型
     */
    public boolean isHotshot() {
        if (DEBUG) {
            Logger.d("MtbTopView", "isHotshot() called mIsHotshot: " + hotshot);
        }
        return hotshot;
    }

    public boolean isOneshot() {
        if (DEBUG) {
            Logger.d("MtbTopView", "isHotshot() called mIsOneshot: " + oneshot);
        }
        return oneshot;
    }

    /**
     * 当前是否 topview 开机数据。
     */
    public boolean isTopView() {
        if (DEBUG) {
            Logger.d("MtbTopView", "isTopView() called mIsTopView: " + topView);
        }
        return topView;
    }

    public void onStop() {
        if (DEBUG) {
            Logger.d("MtbTopView",
                    "onStop() called isPaused: " + paused + ", mIsTopView: " + topView);
        }
        // When the ad's kind flag was cleared by a failed render, the call returns without
        // stopping. When no *Only flag was ever set, the player is always stopped.
        if (topViewOnly && !topView) {
            return;
        }
        if (hotshotOnly && !hotshot) {
            return;
        }
        if (oneshotOnly && !oneshot) {
            return;
        }
        stopPlayer();
    }

    /**
     * 设置动画目标的位置和尺寸
     */
    public void setAnimPosition(int wx, int hy, int w, int h) {
        if (DEBUG) {
            Logger.d("MtbTopView",
                    "setAnimPosition() called with: x = [" + wx + "], y = [" + hy + "], w = [" + w
                            + "], h = ["
                            + h + "]");
        }
        // The values take effect only if this is called after initData, which resets them all to
        // -2.
        animX = wx;
        animY = hy;
        animWidth = w;
        animHeight = h;
    }

    /**
     * 设置 hotshot 背景信息
     */
    public void setHotshotBackgroundInfo(HotshotBackgroundInfo info) {
        if (DEBUG) {
            Logger.d("MtbTopView",
                    "setHotshotBackgroundInfo() called with: hotshotBackgroundInfo = ["
                            + info + "]");
        }
        hotshotBackgroundInfo = info;
    }

    /**
     * @return 返回 hotshot 背景信息
     */
    public HotshotBackgroundInfo getHotshotBackgroundInfo() {
        if (DEBUG) {
            Logger.d("MtbTopView",
                    "setHotshotBackgroundInfo() called with: mHotshotBackgroundInfo = ["
                            + hotshotBackgroundInfo + "]");
        }
        return hotshotBackgroundInfo;
    }

    /**
     * 获取播放器的暂停帧图片
     */
    public Bitmap getPauseFrame() {
        if (DEBUG) {
            Logger.d("MtbTopView", "getPauseFrame() called");
        }
        Bitmap bitmap = null;
        // Null when there is no player or the layout has no frame; the clip and hotshot animations
        // then end without animation.
        if (videoLayout != null) {
            bitmap = videoLayout.getPauseFrame();
        }
        if (DEBUG) {
            Logger.d("MtbTopView", "getPauseFrame() called bitmap: " + bitmap);
        }
        return bitmap;
    }

    /**
     * 获取播放Top View闪屏广告的相关信息
     *
     * @return 实际播放topView所需要的信息项
     */
    public TopViewDataInfo getDataInfo() {
        if (DEBUG) {
            Logger.d("MtbTopView", "getTopViewDataInfo() called mDataInfo: " + dataInfo);
        }
        return dataInfo;
    }

    /**
     * Must run before the countdown and setAnimPosition, since it resets the target rectangle and
     * the per-ad state that those steps rely on.
     */
    public void initData(@NonNull TopViewOption options) {
        if (DEBUG) {
            Logger.d("MtbTopView", "initData() called with: topViewOption = [" + options + "]");
        }
        // Any missing piece is handled as a render failure, which notifies the callback and
        // releases views.
        if (options == null || options.adData == null || options.loadParams == null
                || options.loadParams.getAdIdxBean() == null) {
            handleRenderFailed();
            return;
        }

        // Forces an invalid target so a rectangle left over from a previous ad is never reused.
        setAnimPosition(-2, -2, -2, -2);
        initDataInfo(options);

        int passThroughType = options.loadParams.getAdIdxBean().pass_through_type;
        // Only sets the kind flags to true; types other than 1 to 4 set none.
        if (passThroughType == 1 || passThroughType == 2) {
            topView = true;
            topViewOnly = true;
        } else if (passThroughType == 3) {
            hotshot = true;
            hotshotOnly = true;
        } else if (passThroughType == 4) {
            oneshot = true;
            oneshotOnly = true;
        }
        paused = false;
        adData = options.adData;
        loadParams = options.loadParams;
        screenWidth = ActivityUtils.getScreenWidth();
        screenHeight = ActivityUtils.getScreenHeight();
        // Each new ad re-enables the animation and resets the render and play-resume guards.
        needAnimation = true;
        rendered = false;
        initialized = false;
        playLogged = false;
        // The same value as the local passThroughType above; it is stored for startAnimation to
        // read.
        this.passThroughType = loadParams.getAdIdxBean().pass_through_type;

    }
}
