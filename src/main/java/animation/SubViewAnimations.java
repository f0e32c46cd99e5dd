package animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Shows or hides one sub-view of a switcher with an animation resource after a delay: shown as
 * its animation starts, made invisible as its animation ends. Each gives the time until it ends.
 */
public final class SubViewAnimations {

    private SubViewAnimations() {
    }

    public static long animateIn(View view, int animRes, long delay) {
        return play(view, animRes, delay, View.VISIBLE);
    }

    public static long animateOut(View view, int animRes, long delay) {
        return play(view, animRes, delay, View.INVISIBLE);
    }

    private static long play(final View view, int animRes, long delay, final int visibility) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animRes);
        animation.setStartOffset(Math.max(0, delay));
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
                if (visibility == View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation a) {
                view.setVisibility(visibility);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        view.clearAnimation();
        view.startAnimation(animation);
        return animation.getStartOffset() + animation.getDuration();
    }
}
