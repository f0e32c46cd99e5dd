/*
 * Runs the countdown before a capture: it shows a touch mask, disables the bottom switch bar,
 * shows the remaining seconds on a text view once per second, then runs the caller's action and
 * restores the UI after a short delay. One reusable CountdownTask holds the remaining seconds, the
 * finish action and a cancel flag; stopTimingHint and destroy set that flag so any pending tick
 * exits. initViews must run before startCountdown or stopTimingHint, since both use its views.
 */
package app.camera.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renvozo.app.meitucamera.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;

import app.camera.settings.CameraSettings;
import app.material.observer.PrefOption;

public class TimingHintController extends AbsUIController {
    private final Handler handler = new Handler();
    private TextView timingText;
    private View touchMask;
    /**
     * True from the first tick until the finish action has run; resumeTimingHint also resets it.
     */
    private boolean countingDown = false;
    private BottomMenuController bottomMenuController;
    private CountdownTask countdownTask;

    public TimingHintController(@NonNull Activity activity, WrappedUi ui) {
        super(activity, (UIControllerManager) activity, ui);
    }

    private void cancelCountdown() {
        if (countdownTask != null) {
            countdownTask.cancelled = true;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        cancelCountdown();
    }

    public void initViews() {
        timingText = (TextView) findViewById(R.id.tv_timing);
        touchMask = findViewById(R.id.touch_mask_view);
    }

    public void startCountdown(Runnable runnable) {
        touchMask.setVisibility(View.VISIBLE);
        if (bottomMenuController != null) {
            bottomMenuController.setSwitchBarEnabled(false);
        }

        // One task is reused across countdowns, so its fields are overwritten each time.
        if (countdownTask == null) {
            countdownTask = new CountdownTask();
        }
        countdownTask.cancelled = false;
        countdownTask.onFinish = new Runnable() {
            @Override
            public void run() {
                runnable.run();
            }
        };

        PrefOption<Integer> timer = CameraSettings.delayPhotograph;
        // Only 3 and 6 produce a visible countdown; any other delay setting gives 0, so the first
        // tick runs the action at once.
        if (timer.getInt() == 3) {
            countdownTask.remaining = 3;
        } else if (timer.getInt() == 6) {
            countdownTask.remaining = 6;
        } else {
            countdownTask.remaining = 0;
        }

        // The first tick goes through the handler; later ticks are posted on timingText.
        handler.post(countdownTask);
    }

    public boolean isCountingDown() {
        return countingDown;
    }

    public void stopTimingHint() {
        if (countdownTask != null) {
            countdownTask.cancelled = true;
            // Later ticks are rescheduled through timingText, not this handler, so they are
            // removed from timingText as well.
            handler.removeCallbacksAndMessages(null);
            timingText.removeCallbacks(countdownTask);
            if (timingText.getVisibility() == View.VISIBLE) {
                timingText.setVisibility(View.INVISIBLE);
            }
            touchMask.setVisibility(View.GONE);
        }
        if (bottomMenuController != null) {
            bottomMenuController.setSwitchBarEnabled(true);
        }
    }

    /**
     * Clears the cancel flag but does not post the task again, so a countdown resumes only when
     * something reposts it.
     */
    public void resumeTimingHint() {
        if (countdownTask != null) {
            countdownTask.cancelled = false;
            countingDown = false;
        }
    }

    public void setTimingController(BottomMenuController controller) {
        bottomMenuController = controller;
    }

    private class CountdownTask implements Runnable {
        final Animation hintAnimation;
        int remaining;
        Runnable onFinish;
        boolean cancelled;

        CountdownTask() {
            hintAnimation = AnimationUtils.loadAnimation(BaseApplication.getApplication(), R.anim.meitu_camera__timing_hint);
            cancelled = false;
        }

        @Override
        public void run() {
            // Ticks stop quietly once the activity is gone or finishing.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            if (cancelled) {
                return;
            }

            countingDown = true;
            // With remaining 3 the text shows 3, 2 and 1 one second apart, then the tick at 0 runs
            // the action; remaining then drops to -1 and nothing is posted again.
            if (remaining > 0) {
                if (timingText.getVisibility() != View.VISIBLE) {
                    timingText.setVisibility(View.VISIBLE);
                }
                timingText.setText(String.format(BaseApplication.getApplication().getString(R.string.meitu_camera__count_down_text), remaining));

                timingText.clearAnimation();
                timingText.startAnimation(hintAnimation);
                timingText.postDelayed(this, 1000);
            } else if (remaining == 0) {
                timingText.clearAnimation();
                timingText.setText("");

                //延迟恢复底部栏并隐藏遮罩
                touchMask.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bottomMenuController != null) {
                            bottomMenuController.setSwitchBarEnabled(true);
                        }
                        touchMask.setVisibility(View.GONE);
                    }
                }, 500);
                if (onFinish != null) {
                    onFinish.run();
                }
                countingDown = false;
            }
            // Decremented after every tick, including the final one.
            remaining--;
        }
    }
}
