/*
 * Shows and hides a group of mosaic buttons. toggle chooses between show and hide based on whether
 * the first visibility view is visible. The visibility views fade with loaded view animations,
 * while the translated views slide vertically through a pair of reused value animators. An
 * optional anchor view jumps to one of three offsets depending on the high-position flag and the
 * current visibility. Callers set up the views through the chained setters before the first
 * toggle, hide or isVisible, since each of these reads visibilityViews[0].
 */
package mm;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.modularembellish.R;

public class MosaicButtonsAnimator {

    /**
     * These dimensions are read once when the class loads, so the application object must already
     * exist, and later resource changes are not picked up.
     */
    private static final int buttonsAnimAmount = BaseApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.meitu_mosaic__buttons_animation_amount);
    private static final float undoRedoTranslateLow = BaseApplication.getApplication().getResources().getDimension(R.dimen.meitu_mosaic__mosaic_undo_redo_translate_low);
    private static final float undoRedoTranslateMid = BaseApplication.getApplication().getResources().getDimension(R.dimen.meitu_mosaic__mosaic_undo_redo_translate_mid);
    private static final float undoRedoTranslateHigh = BaseApplication.getApplication().getResources().getDimension(R.dimen.meitu_mosaic__mosaic_undo_redo_translate_high);

    private ValueAnimator hideAnimator;
    private ValueAnimator showAnimator;

    private View anchorView;
    private View[] visibilityViews;
    private View[] translatedViews;
    private boolean highPosition = false;
    /**
     * Defaults to the low offset truncated to whole pixels. setHiddenTranslateY replaces it for
     * the hidden, non-high state.
     */
    private int hiddenTranslateY = (int) undoRedoTranslateLow;

    private int animAmount = buttonsAnimAmount;

    private void cancelAnimators() {
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }
        if (showAnimator != null) {
            showAnimator.cancel();
        }
    }

    /**
     * Each call cancels both animators first, so a show interrupting a hide, or the reverse, does
     * not leave two animations writing translationY at once. Animators are built lazily on first
     * use and then reused, so their range and the views captured by the listener stay fixed until
     * clearAnimators drops them. Codes other than the two handled are ignored.
     */
    private void animateViews(View[] views, int buttonAction) {
        switch (buttonAction) {
            case 65616: {
                cancelAnimators();
                if (showAnimator == null) {
                    // With an amount of, say, 40 px, show moves the views from 0 to 40 px over 200
                    // ms, slowing toward the end. hide runs the same range backwards.
                    showAnimator = ValueAnimator.ofFloat(0f, animAmount);
                    showAnimator.setDuration(200L);
                    showAnimator.setInterpolator(new DecelerateInterpolator(2.0f));
                    showAnimator.addUpdateListener(animation -> updateShowTranslation(views, animation));
                }
                showAnimator.start();
            }
            break;

            case 65617: {
                cancelAnimators();
                if (hideAnimator == null) {
                    hideAnimator = ValueAnimator.ofFloat(animAmount, 0f);
                    hideAnimator.setDuration(200L);
                    hideAnimator.setInterpolator(new DecelerateInterpolator(2.0f));
                    hideAnimator.addUpdateListener(animation -> updateHideTranslation(views, animation));
                }
                hideAnimator.start();
            }
            break;
            default:
                break;
        }
    }

    /**
     * The animated value is the pixel offset itself, not a fraction, and it is applied to every
     * view alike. The hide update does exactly the same.
     */
    private static void updateShowTranslation(View[] views, ValueAnimator animation) {
        float fraction = (Float) animation.getAnimatedValue();
        for (View v : views) {
            v.setTranslationY(fraction);
        }
    }

    private static void updateHideTranslation(View[] views, ValueAnimator animation) {
        float fraction = (Float) animation.getAnimatedValue();
        for (View v : views) {
            v.setTranslationY(fraction);
        }
    }

    private void show() {
        // One loaded animation is shared by all the views, so they run in step.
        Animation animation = AnimationUtils.loadAnimation(BaseApplication.getApplication(), R.anim.meitu_velnedor__mosaic_adapter_show);
        for (View v : visibilityViews) {
            v.setVisibility(View.VISIBLE);
            // Raises each button above its siblings so the revealed buttons draw on top.
            v.bringToFront();
            v.startAnimation(animation);
        }
        animateViews(translatedViews, 65616);
        // The anchor jumps straight to its offset with no animation: the high offset when
        // highPosition is set, otherwise the mid offset for the visible state.
        if (anchorView != null) {
            if (highPosition) {
                anchorView.setTranslationY(undoRedoTranslateHigh);
            } else {
                anchorView.setTranslationY(undoRedoTranslateMid);
            }
        }
    }

    public View[] getTranslatedViews() {
        return translatedViews;
    }

    public int getAnimAmount() {
        return animAmount;
    }

    public void hide() {
        // Returns early when already hidden, so repeated calls neither restart the dismiss
        // animation nor rerun the slide.
        if (visibilityViews[0].getVisibility() != View.VISIBLE) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(BaseApplication.getApplication(), R.anim.meitu_velnedor__mosaic_adapter_dismiss);
        for (View v : visibilityViews) {
            // INVISIBLE rather than GONE keeps the views' layout space.
            v.setVisibility(View.INVISIBLE);
            v.startAnimation(animation);
        }
        animateViews(translatedViews, 65617);
        if (anchorView != null) {
            anchorView.setTranslationY(highPosition ? undoRedoTranslateHigh : hiddenTranslateY);
        }
    }

    public boolean isVisible() {
        return visibilityViews[0].getVisibility() == View.VISIBLE;
    }

    /**
     * Drops both animators so the next show or hide builds new ones with the current translated
     * views and animAmount. Without this call, changes to either are not seen by the existing
     * animators.
     */
    public void clearAnimators() {
        hideAnimator = null;
        showAnimator = null;
    }

    /**
     * Applies the new position to the anchor at once. High wins regardless of visibility.
     * Otherwise the anchor takes the mid offset when the buttons are visible and the hidden offset
     * when they are not, matching what show and hide set.
     */
    public MosaicButtonsAnimator setHighPosition(boolean highPosition) {
        this.highPosition = highPosition;
        if (anchorView != null) {
            if (highPosition) {
                anchorView.setTranslationY(undoRedoTranslateHigh);
            } else {//若不处于高位置
                if (visibilityViews[0].getVisibility() == View.VISIBLE) {//若按钮可见
                    anchorView.setTranslationY(undoRedoTranslateMid);

                } else {
                    anchorView.setTranslationY(hiddenTranslateY);
                }
            }
        }
        return this;
    }

    public MosaicButtonsAnimator setTranslatedViews(View[] translatedViews) {
        this.translatedViews = translatedViews;
        return this;
    }

    public MosaicButtonsAnimator setVisibilityViews(View[] visibilityViews) {
        this.visibilityViews = visibilityViews;
        return this;
    }

    /**
     * Only affects animators created after this call. Existing ones keep their range until
     * clearAnimators.
     */
    public void setAnimAmount(int animAmount) {
        this.animAmount = animAmount;
    }

    public void setHiddenTranslateY(int hiddenTranslateY) {
        this.hiddenTranslateY = hiddenTranslateY;
    }

    public MosaicButtonsAnimator setAnchorView(View anchorView) {
        this.anchorView = anchorView;
        return this;
    }

    /**
     * The first visibility view's state decides the direction, so all views in that array are
     * expected to change visibility together.
     */
    public void toggle() {
        if (visibilityViews[0].getVisibility() == View.VISIBLE) {
            hide();
        } else {
            show();
        }
    }

}
