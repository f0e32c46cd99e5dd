/*
 * Shows an exposure-compensation slider over the camera preview, turns its position into a camera
 * exposure value, and fades the slider in and out. Autofocus start and touching the bar both post
 * showRunnable. That runnable clears pending work and fades the container in over 200 ms, then
 * starts FadeOutTask. FadeOutTask reposts itself every second and, on its fourth counted tick,
 * posts hideRunnable, which fades the container out and makes it INVISIBLE. All of this runs on
 * one main-looper Handler, and both runnables clear every message on it, so each show or hide
 * replaces whatever was pending.
 */
package app.camera.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.CameraFragment;
import com.renvozo.app.meitucamera.widget.PreviewLayoutHelper;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;

import controller.CameraUiController;
import focus.FocusManager;
import logging.Logger2;

/**
 * 实现曝光补偿的控制器
 *
 */
public class ExposureCompensationController extends CameraUiController implements FocusManager.FocusView2 {

    private static final String TAG_LOG = "ExposureCompensationController";

    /*延时隐藏的延迟器*/
    private final Handler handler = new Handler(Looper.getMainLooper());
    /*曝光补偿容器*/
    private View exposureView;
    /**
     * Last value sent to the camera from the slider. The listener compares against it so an
     * unchanged step is not sent again, and getExposureDescription reads its sign.
     */
    private volatile int exposureValue = 0;

    private ValueAnimator hideAnimator;
    private ValueAnimator showAnimator;
    /**
     * Signed slider position from the last onProgressChanged, in -1..1 when the bar's max is even.
     * resetExposure applies it again, and onStopTrackingTouch uses it to decide whether to snap
     * the thumb to the center.
     */
    private float exposureRatio;
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Logger2.debug(TAG_LOG, "onProgressChanged: progress: " + progress + " ;fromUser: " + fromUser);
            CameraFragment fragment = getCameraFragment();
            if (fragment == null) {
                return;
            }
            MTCamera.CameraConfig cameraInfo = fragment.getCameraInfo();
            if (cameraInfo == null) {
                return;
            }
            // The bar's midpoint is neutral. With max 100, half is 50: progress 75 gives ratio
            // 0.5, progress 0 gives -1, and progress 50 gives 0.
            int max = seekBar.getMax();
            max = max / 2;
            float ratio = (progress - max) * 1.f / max;
            Logger2.debug(TAG_LOG, "exposure compensation ratio: " + ratio);
            int minExposure = cameraInfo.getMinExposure();
            int maxExposure = cameraInfo.getMaxExposure();
            int fixExposure = 0;
            // Positive ratios scale the camera's max and negative ones its min, so the center
            // always maps to 0. With min -12 and max 12, ratio 0.5 gives round(6.0) = 6 and ratio
            // -0.5 gives round(0.5 * -12) = -6.
            if (ratio > 0) {
                fixExposure = Math.round(ratio * maxExposure);
            } else if (ratio < 0) {
                fixExposure = Math.round(-ratio * minExposure);
            }
            Logger2.debug(TAG_LOG, "exposure compensation value: " + fixExposure);
            // Many progress steps round to the same value, so the camera is only called when the
            // rounded value actually changes.
            if (fixExposure != exposureValue) {
                fragment.getMTCamera().setExposureCompensation(fixExposure);
                exposureValue = fixExposure;
            }
            exposureRatio = ratio;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Logger2.debug(TAG_LOG, "exposure compensation #onStartTrackingTouch");
            // While the finger is down, holdFade zeroes the countdown and stops it advancing.
            // showRunnable then fades the slider in again if a hide was under way.
            fadeOutTask.holdFade();
            handler.post(showRunnable);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Logger2.debug(TAG_LOG, "exposure compensation #onStopTrackingTouch");
            // A release within 0.05 of the center snaps the thumb to the middle. That setProgress
            // fires onProgressChanged again with ratio 0, so the camera receives 0.
            if (isNearZero(exposureRatio)) {
                int max = seekBar.getMax();
                max = max / 2;
                seekBar.setProgress(max);
            }
            // The countdown started after the fade-in resumes from zero, so the slider hides about
            // three seconds after release.
            fadeOutTask.releaseFade();
        }

        private boolean isNearZero(float ratio) {
            return ratio >= -.05f && ratio <= .05f;
        }

    };

    private final FadeOutTask fadeOutTask = new FadeOutTask();
    /**
     * When false, showRunnable still cancels pending work and builds its animator but never starts
     * it. No fade-in happens and no countdown is scheduled.
     */
    private volatile boolean showOnFocus = true;
    private final Runnable showRunnable = new Runnable() {


        // Interpolates from the starting alpha to 1. A show that begins partway through a fade-out
        // continues from the current opacity instead of jumping.
        private void applyAlpha(float originAlpha, ValueAnimator animation) {
            float animatedValue = (float) animation.getAnimatedValue();
            exposureView.setAlpha(originAlpha + (1.f - originAlpha) * animatedValue);
        }

        @Override
        public void run() {
            // cancelSchedule stops a countdown already in progress. Removing every handler message
            // also drops queued ticks and queued hide posts.
            fadeOutTask.cancelSchedule();
            handler.removeCallbacksAndMessages(null);
            if (hideAnimator != null) {
                hideAnimator.cancel();
            }
            if (showAnimator != null) {
                showAnimator.cancel();
            }
            showAnimator = ValueAnimator.ofFloat(0, 1.f);
            showAnimator.setDuration(200).setInterpolator(new DecelerateInterpolator());
            final float originAlpha = exposureView.getAlpha();
            showAnimator.addUpdateListener(animation -> applyAlpha(originAlpha, animation));
            showAnimator.addListener(new AnimatorListenerAdapter() {
                // cancel() also calls onAnimationEnd. This flag keeps a replaced or destroyed
                // animator from starting a countdown.
                private boolean animationCanceled = false;

                @Override
                public void onAnimationCancel(Animator animation) {
                    animationCanceled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (animationCanceled) {
                        return;
                    }
                    // cancelSchedule left this flag set. Without clearing it, the posted task
                    // would return at once and the slider would never hide.
                    fadeOutTask.canceled = false;
                    handler.post(fadeOutTask);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    // hideRunnable leaves the view INVISIBLE, so it has to be made visible again
                    // before the alpha rises.
                    exposureView.setVisibility(View.VISIBLE);
                }
            });
            if (showOnFocus) {
                showAnimator.start();
            }
        }
    };
    /**
     * Counts one-second ticks after the fade-in finishes and hides the slider on the fourth
     * counted tick. For example: the first run happens immediately and the count becomes 1. Runs
     * at 1 s, 2 s and 3 s raise it to 2, 3 and 4, and the run at 3 s posts hideRunnable. While
     * holdState is set, the task keeps polling every second without counting.
     */
    private class FadeOutTask implements Runnable {

        boolean holdState = false;
        boolean canceled = false;
        int secondsCount = 0;

        void cancelSchedule() {
            Logger2.debug(TAG_LOG, "cancel schedule task: reset secondsCount = 0,  canceled = true");
            secondsCount = 0;
            canceled = true;
        }

        void holdFade() {
            Logger2.debug(TAG_LOG, "holdState: set holdState = true, set secondsCount = 0");
            holdState = true;
            secondsCount = 0;
        }

        void releaseFade() {
            Logger2.debug(TAG_LOG, "releaseState: set holdState = false");
            holdState = false;
        }

        void resetSecondsCount() {
            Logger2.debug(TAG_LOG, "resetSecondsCount: set secondsCount = 0");
            secondsCount = 0;
        }

        @Override
        public void run() {
            if (canceled) {
                return;
            }
            if (!holdState) {
                secondsCount++;
            }
            // Reposting only when the count has not reached 4 ends the loop once the hide is
            // posted.
            if (secondsCount == 4) {
                handler.post(hideRunnable);
                resetSecondsCount();
            } else {
                handler.postDelayed(fadeOutTask, 1000);
            }
        }
    }

    private final Runnable hideRunnable = new Runnable() {

        // Scales the starting alpha down to 0, so a hide that begins mid fade-in fades from the
        // current opacity.
        private void applyAlpha(float originAlpha, ValueAnimator animation) {
            float animatedValue = (float) animation.getAnimatedValue();
            exposureView.setAlpha(originAlpha - originAlpha * animatedValue);
        }

        @Override
        public void run() {
            fadeOutTask.cancelSchedule();
            handler.removeCallbacksAndMessages(null);
            if (hideAnimator != null) {
                hideAnimator.cancel();
            }
            if (showAnimator != null) {
                showAnimator.cancel();
            }
            hideAnimator = ValueAnimator.ofFloat(0, 1.f);
            hideAnimator.setDuration(200).setInterpolator(new DecelerateInterpolator());
            final float originAlpha = exposureView.getAlpha();
            hideAnimator.addUpdateListener(animation -> applyAlpha(originAlpha, animation));
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Also runs when showRunnable cancels this animator. In that case the new show
                    // animator's onAnimationStart sets VISIBLE again, unless showOnFocus is false.
                    exposureView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            });
            hideAnimator.start();
        }
    };

    public ExposureCompensationController(@NonNull Activity activity,
                                          @NonNull UIControllerManager uiControllerManager,
                                          WrappedUi wrappedUi,
                                          @NonNull CameraFragment cameraFragment) {
        super(activity, uiControllerManager, wrappedUi, cameraFragment);
        setupViews();
    }

    /**
     * The container starts invisible with alpha 0, so the first show fades in from fully
     * transparent.
     */
    private void setupViews() {
        exposureView = findViewById(R.id.rl_exposure_compensation);
        exposureView.setVisibility(View.INVISIBLE);
        exposureView.setAlpha(0.f);
        SeekBar compensationBar = (SeekBar) findViewById(R.id.exposure_compensation_seek_bar);
        compensationBar.setOnSeekBarChangeListener(seekBarListener);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) exposureView.getLayoutParams();
        // The margin is topOffset plus half of previewHeight left after 236 dp (unit 1 is
        // COMPLEX_UNIT_DIP). For example, previewHeight 2000 px at density 3 gives 708 px, so the
        // margin is topOffset + 646.
        lp.bottomMargin = PreviewLayoutHelper.topOffset + ((int) PreviewLayoutHelper.previewHeight - (int) TypedValue.applyDimension(1, 236, BaseApplication.getApplication().getResources().getDisplayMetrics())) / 2;
        exposureView.setLayoutParams(lp);
    }

    /**
     * Sends the value from the last slider ratio again, using the current camera's min and max. It
     * does not move the bar or update exposureValue.
     */
    public void resetExposure() {
        applyExposureRatio(exposureRatio);
    }

    public void setShowOnFocus(boolean show) {
        showOnFocus = show;
    }

    /**
     * Uses the same ratio-to-value mapping as the seek bar listener, but always calls the camera,
     * even when the value has not changed.
     */
    public void applyExposureRatio(float ratio) {
        CameraFragment fragment = getCameraFragment();
        if (fragment == null) {
            return;
        }
        MTCamera.CameraConfig cameraInfo = fragment.getCameraInfo();
        if (cameraInfo == null) {
            return;
        }
        Logger2.debug(TAG_LOG, "fixed exposure compensation ratio: " + ratio);
        int minExposure = cameraInfo.getMinExposure();
        int maxExposure = cameraInfo.getMaxExposure();
        int fixExposure = 0;
        if (ratio > 0) {
            fixExposure = Math.round(ratio * maxExposure);
        } else if (ratio < 0) {
            fixExposure = Math.round(-ratio * minExposure);
        }
        Logger2.debug(TAG_LOG, "exposure compensation value: " + fixExposure);
        fragment.getMTCamera().setExposureCompensation(fixExposure);
    }

    @Override
    public void onAutoFocusStart(@NonNull Rect focusRect) {
        Logger2.debug(TAG_LOG, "onAutoFocusStart");
        // Each autofocus start shows the slider and restarts the hide countdown from zero.
        handler.post(showRunnable);
    }

    @Override
    public void onAutoFocusSuccess(@NonNull Rect focusRect) {
    }

    @Override
    public void onAutoFocusFailed(@NonNull Rect focusRect) {
    }

    @Override
    public void onAutoFocusCanceled() {
    }

    /**
     * Stops the countdown, every queued runnable and both animators, so nothing touches
     * exposureView after teardown.
     */
    @Override
    public void destroy() {
        super.destroy();
        fadeOutTask.cancelSchedule();
        handler.removeCallbacksAndMessages(null);
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }
        if (showAnimator != null) {
            showAnimator.cancel();
        }
    }

    public int getExposureValue() {
        return exposureValue;
    }

    /**
     * Only the sign of the last slider value matters: positive is 亮, negative is 暗, zero is 无.
     */
    public String getExposureDescription() {
        if (exposureValue > 0) {
            return "亮";
        } else if (exposureValue < 0) {
            return "暗";
        }
        return "无";
    }

    /**
     * Posts hideRunnable directly, so the fade-out starts on the next loop pass rather than after
     * the countdown.
     */
    public void scheduleFadeOut() {
        handler.post(hideRunnable);
    }
}
