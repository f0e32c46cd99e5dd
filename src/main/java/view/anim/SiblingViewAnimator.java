/*
 * Shows one sub-view from the inherited mIdToSubViewIndex and hides all the others, either at once
 * through visibility or with quick slide animations from SubViewAnimations. showViewWithDelay
 * hides the siblings first and then starts the show animation with the longest hide result as its
 * delay, so the new view appears after the old ones leave. hideAll uses the same hiding path with
 * no view excluded. The returned long values come from the animation helpers and are 0 when
 * nothing is animated, which lets callers chain further steps. The play methods are protected, so
 * subclasses can swap the animations.
 */
package view.anim;

import android.view.View;

import com.renvozo.framework.R;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;

import animation.SubViewAnimations;

public class SiblingViewAnimator extends WrappedUi {

    public SiblingViewAnimator(String name) {
        super(name);
    }

    /**
     * A null view excludes nothing, so every sub-view is hidden. The result is the largest value
     * returned by playHideAnimation; for example, returns of 200 and 300 give 300.
     */
    private long hideOthers(View view, long delay, boolean animated) {
        View subView;
        long duration = 0;
        for (int i = 0; i < this.mIdToSubViewIndex.size(); i++) {
            subView = this.mIdToSubViewIndex.valueAt(i);
            if (subView != null && subView != view) {
                // Stops any running animation before the new hide starts.
                subView.clearAnimation();
                if (animated) {
                    long d;
                    d = playHideAnimation(subView, R.anim.uxkit_divideui__anim_top_to_bottom__quick, delay);
                    if (d >= duration) {
                        duration = d;
                    }
                } else {
                    // INVISIBLE keeps the view's layout space, and hideOthers returns 0 in this
                    // mode.
                    subView.setVisibility(View.INVISIBLE);
                }
            }
        }
        return duration;
    }

    protected long playShowAnimation(View subView, int animId, long delay) {
        return SubViewAnimations.animateIn(subView, animId, delay);
    }

    public long hideAll(long delay, boolean animated) {
        return hideOthers(null, delay, animated);
    }

    protected long playHideAnimation(View subView, int animId, long delay) {
        return SubViewAnimations.animateOut(subView, animId, delay);
    }

    public long showView(View subView, boolean animated) {
        return showViewWithDelay(subView, 0, animated);
    }

    /**
     * Never animates: a null view hides every sub-view, and any other view is shown alone.
     */
    public void showOnly(View subView) {
        if (subView != null) {
            showView(subView, false);
        } else {
            hideAll(0, false);
        }
    }

    public long showViewWithDelay(View subView, long delay, boolean animated) {
        // A null view, or one not in the map, leaves everything unchanged and returns 0.
        if (subView != null && this.mIdToSubViewIndex.indexOfValue(subView) >= 0) {
            long delayed = hideOthers(subView, delay, animated);
            if (animated) {
                // The delay becomes the longest hide result, so with a 250 hide the show starts at
                // 250.
                return playShowAnimation(subView, R.anim.uxkit_divideui__anim_bottom_to_top__quick, delayed);
            }
            subView.setVisibility(View.VISIBLE);
            // In the non-animated case this is the 0 returned by hideOthers.
            return delayed;
        }
        return 0;
    }
}
