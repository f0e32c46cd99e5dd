package animation;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Plays an animation resource on a view: mode 2 shows the view as it starts, mode 1 hides it
 * (GONE) when it ends. The callbacks hear of its start and end.
 */
public final class ViewAnimationUtils {

    public static final int HIDE = 1;
    public static final int SHOW = 2;

    private ViewAnimationUtils() {
    }

    /** Hears of an animation's start and end. */
    public interface AnimationCallback {
        void onAnimationStart();

        void onAnimationEnd();
    }

    public interface AnimationListener extends AnimationCallback {
    }

    public interface AnimationEndListener extends AnimationCallback {
    }

    /** Hears of an animation's start. */
    public interface StartCallback extends AnimationCallback {
        void onStart();

        @Override
        default void onAnimationStart() {
            onStart();
        }

        @Override
        default void onAnimationEnd() {
        }
    }

    /** Hears of an animation's end. */
    public interface EndCallback extends AnimationCallback {
        void onEnd();

        @Override
        default void onAnimationStart() {
        }

        @Override
        default void onAnimationEnd() {
            onEnd();
        }
    }

    /** Hears that a list was shown or hidden. */
    public interface VisibilityListener {
        void onShown();

        void onHidden();
    }

    static void start(final View view, Animation animation, final int mode, final AnimationCallback callback) {
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
                if (mode == SHOW) {
                    view.setVisibility(View.VISIBLE);
                }
                if (callback != null) {
                    callback.onAnimationStart();
                }
            }

            @Override
            public void onAnimationEnd(Animation a) {
                if (mode == HIDE) {
                    view.setVisibility(View.GONE);
                }
                if (callback != null) {
                    callback.onAnimationEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        view.clearAnimation();
        view.startAnimation(animation);
    }

    /** Plays the animation now; gives its duration. */
    public static long startAnimation(View view, int animRes, int mode, AnimationCallback callback) {
        if (view == null) {
            return 0;
        }
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animRes);
        start(view, animation, mode, callback);
        return animation.getDuration();
    }

    /** Plays the animation after the delay; gives the time until it ends. */
    public static long startAnimation(View view, int animRes, int mode, AnimationCallback callback, long delay) {
        if (view == null) {
            return 0;
        }
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animRes);
        animation.setStartOffset(delay);
        start(view, animation, mode, callback);
        return delay + animation.getDuration();
    }

    /** Plays the animation after the delay. */
    public static void startAnimationWithDuration(View view, int animRes, int mode, AnimationCallback callback, long delay) {
        if (view == null) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animRes);
        animation.setStartOffset(delay);
        start(view, animation, mode, callback);
    }

    /** Posts the animation on the handler after the delay, replacing what the holder had waiting. */
    public static void playAnimation(View view, int animRes, int mode, AnimationCallback listener,
                                     AnimationHolder holder, Handler handler, long delay) {
        if (view == null || holder == null || handler == null) {
            return;
        }
        handler.removeCallbacks(holder);
        holder.set(view, animRes, mode, listener);
        handler.postDelayed(holder, Math.max(0, delay));
    }

    public static void showWithAnimation(View view, int animRes, long delay) {
        startAnimationWithDuration(view, animRes, SHOW, null, delay);
    }

    public static void hideWithAnimation(View view, int animRes, long delay) {
        startAnimationWithDuration(view, animRes, HIDE, null, delay);
    }
}
