package anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/** Plays a view animation resource on a view, showing the view first or hiding it at the end. */
public class AnimHelper {

    /** The view is made visible before the animation plays. */
    public static final int MODE_SHOW = 2;
    /** The view is hidden once the animation has played. */
    public static final int MODE_HIDE = 1;

    /** @return the animation's duration in ms, 0 when there is no view */
    public static long playAnimation(View view, int animRes, int mode, Animation.AnimationListener listener) {
        if (view == null) {
            return 0;
        }
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animRes);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
                if (listener != null) {
                    listener.onAnimationStart(a);
                }
            }

            @Override
            public void onAnimationEnd(Animation a) {
                if (mode == MODE_HIDE) {
                    view.setVisibility(View.GONE);
                }
                if (listener != null) {
                    listener.onAnimationEnd(a);
                }
            }

            @Override
            public void onAnimationRepeat(Animation a) {
                if (listener != null) {
                    listener.onAnimationRepeat(a);
                }
            }
        });
        if (mode == MODE_SHOW) {
            view.setVisibility(View.VISIBLE);
        }
        view.startAnimation(animation);
        return animation.getDuration();
    }
}
