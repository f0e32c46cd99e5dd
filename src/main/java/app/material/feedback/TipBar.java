/*
 * Shows short-lived tip messages in one TextView by setting its text, playing an enter animation
 * and then an exit animation that lasts the requested duration. All show methods share
 * lastShowTime, so any request less than 2300 ms after the last accepted one is dropped, whichever
 * method made it. The view is either looked up by id through the parent controller or passed in by
 * the caller. On notched devices it can get extra top space for the status bar. hide stops the
 * current animation and makes the view invisible.
 */
package app.material.feedback;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renvozo.framework.R;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;

import app.window.WindowInsetsUtils;

import animation.ViewAnimationUtils;

import notch.NotchUtil;

import java.util.Date;

public class TipBar<ActivityAsCentralController extends Activity & CentralController> extends AbsUIController {

    /**
     * Wall-clock time in ms of the last accepted show. The value 0 means nothing has been shown
     * yet, which lets the very first call through the throttle.
     */
    private long lastShowTime = 0L;

    private TextView textView;

    /**
     * Animation resources read at each show. setAnimations replaces them for later shows only, not
     * for an animation already running.
     */
    private int enterAnimRes = R.anim.uxkit_divideux__anim_top_to_bottom2;
    private int exitAnimRes  = R.anim.uxkit_divideux__anim_bottom_to_top2;

    /**
     * Unlike the other constructors, this one passes the manager to the parent controller and
     * never applies top padding.
     */
    public TipBar(@NonNull ActivityAsCentralController activityAsCentralController, UIControllerManager manager, int id) {
        super(activityAsCentralController, manager);
        textView = (TextView) findViewById(id);
    }

    public TipBar(@NonNull ActivityAsCentralController activityAsCentralController, int id) {
        this(activityAsCentralController, id, false);
    }

    public TipBar(@NonNull ActivityAsCentralController activityAsCentralController, int id, boolean applyTopPadding) {
        super(activityAsCentralController);
        textView = (TextView) findViewById(id);
        // Padding is added only when the view was found, the device has a notch and the caller
        // asked for it.
        if (textView != null && NotchUtil.hasNotch() && applyTopPadding) {
            applyTopPadding();
        }
    }

    public TipBar(@NonNull ActivityAsCentralController activityAsCentralController, TextView textView, boolean applyTopPadding) {
        super(activityAsCentralController);
        this.textView = textView;
        if (textView != null && NotchUtil.hasNotch() && applyTopPadding) {
            applyTopPadding();
        }
    }

    /**
     * The background color is set after showResource returns, so it changes even when the throttle
     * dropped the new text.
     */
    public void showColored(int textId, int color) {
        showResource(textId, 2000);
        if (textView != null) {
            textView.setBackgroundColor(color);
        }
    }

    public void show(int textId) {
        showResource(textId, 2000);
    }

    public void showResource(final int resId, final long duration) {
        if (textView == null) {
            return;
        }

        // Throttle example: with the last show at 10000 ms, a call at 12000 ms (2000 apart) is
        // dropped and one at 12300 ms is accepted. The 2300 ms window is longer than the 2000 ms
        // default duration.
        long currentMs = new Date().getTime();
        if (lastShowTime != 0 && currentMs - lastShowTime < 2300) {
            return;
        }
        textView.setText(resId);
        lastShowTime = currentMs;
        // The exit animation is started from the enter animation's start callback, and it carries
        // the caller's duration.
        ViewAnimationUtils.startAnimation(textView, enterAnimRes, 2, new ViewAnimationUtils.StartCallback() {
            @Override
            public void onStart() {
                ViewAnimationUtils.startAnimationWithDuration(textView, exitAnimRes, 1, null, duration);
            }
        });
    }

    /**
     * Same path as showResource, except that the callback goes to the exit animation. When the
     * view is null or the call is throttled, the callback is never invoked.
     */
    public void showWithCallback(final int resId, final long duration, final ViewAnimationUtils.EndCallback callback) {
        if (textView == null) {
            return;
        }

        long currentMs = new Date().getTime();
        if (lastShowTime != 0 && currentMs - lastShowTime < 2300) {
            return;
        }
        textView.setText(resId);
        lastShowTime = currentMs;
        ViewAnimationUtils.startAnimation(textView, enterAnimRes, 2, new ViewAnimationUtils.StartCallback() {
            @Override
            public void onStart() {
                ViewAnimationUtils.startAnimationWithDuration(textView, exitAnimRes, 1, callback, duration);
            }
        });
    }

    public void showText(String string) {
        showTextFor(string, 2000);
    }

    public void showTextFor(String string, long duration) {
        if (textView == null) {
            return;
        }

        long currentMs = new Date().getTime();
        if (lastShowTime != 0 && currentMs - lastShowTime < 2300) {
            return;
        }
        textView.setText(string);
        lastShowTime = currentMs;
        // Here both animations are started one right after the other, instead of starting the exit
        // from the enter start callback.
        ViewAnimationUtils.startAnimation(textView, enterAnimRes, 2, null);
        ViewAnimationUtils.startAnimationWithDuration(textView, exitAnimRes, 1, null, duration);
    }

    /**
     * Assumes textView is non-null. Only MarginLayoutParams are adjusted: with a height of 100 px,
     * a top padding of 10 and a 60 px status bar, the height becomes 160 and the top padding 70. A
     * second call adds the status bar height again.
     */
    public void applyTopPadding() {
        ViewGroup.LayoutParams params = textView.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).height += WindowInsetsUtils.getStatusBarHeight();
            textView.setPadding(textView.getTotalPaddingLeft(),
                    textView.getTotalPaddingTop() + WindowInsetsUtils.getStatusBarHeight(),
                    textView.getTotalPaddingRight(),
                    textView.getTotalPaddingBottom());
        }
    }

    /**
     * lastShowTime is left as it was, so a show within 2300 ms of the last accepted one is still
     * dropped after hiding.
     */
    public void hide() {
        if (textView != null) {
            textView.clearAnimation();
            textView.setVisibility(View.INVISIBLE);
        }
    }

    public void setAnimations(final int enterAnim, final int exitAnim) {
        this.enterAnimRes = enterAnim;
        this.exitAnimRes = exitAnim;
    }
}
