package animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * One pending view animation, posted on a handler by ViewAnimationUtils.playAnimation. Posting the
 * same holder again replaces the animation that was waiting.
 */
public class AnimationHolder implements Runnable {

    private View view;
    private int animRes;
    private int visibility;
    private ViewAnimationUtils.AnimationCallback listener;

    void set(View view, int animRes, int visibility, ViewAnimationUtils.AnimationCallback listener) {
        this.view = view;
        this.animRes = animRes;
        this.visibility = visibility;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (view != null) {
            Animation animation = AnimationUtils.loadAnimation(view.getContext(), animRes);
            ViewAnimationUtils.start(view, animation, visibility, listener);
        }
    }
}
