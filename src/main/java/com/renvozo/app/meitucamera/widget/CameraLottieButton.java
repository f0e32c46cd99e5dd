/*
 * Animates a camera button between three numeric states using four Lottie compositions: hide and
 * to-pause, each in a white and a red version. The compositions are static, so they are loaded
 * from assets once and shared by all instances; setMode starts the load or redraws with the chosen
 * colour. setState uses applyState to pick a composition and playback direction, then
 * mProgressAnimator drives its progress from 0 to 1 forward or in reverse. saveState and
 * restoreState copy the same fields through a Bundle.
 */
package com.renvozo.app.meitucamera.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;

import java.io.File;

public class CameraLottieButton extends com.airbnb.lottie.LottieAnimationView implements Animator.AnimatorListener {

    /**
     * State 1, 2 or 3. mLastState is read only when entering state 2, to pick which animation to
     * play back in reverse.
     */
    private int mCurrentState = 1;
    private int mLastState = 2;
    private boolean mNeedPlaySequential = false;
    /**
     * Static and shared by every instance; each stays null until its asset load callback runs.
     */
    private static LottieComposition mToPauseComposition;
    private static LottieComposition mHideRedComposition;
    private static LottieComposition mHideComposition;
    private static LottieComposition mToPauseRedComposition;
    private CameraActionButton.Mode mMode = CameraActionButton.Mode.WHITE;
    /**
     * Gives the animation timing with the ValueAnimator default duration. updateProgress turns its
     * fraction into the Lottie progress.
     */
    private ValueAnimator mProgressAnimator = ValueAnimator.ofFloat(0, 1);

    public CameraLottieButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressAnimator.addUpdateListener(animation -> updateProgress(animation));
    }

    /**
     * State 1 plays the hide animation forward and state 3 plays to-pause forward. State 2 plays
     * the hide animation in reverse when coming from 1, and to-pause in reverse when coming from
     * 3. Entering 2 from any other state changes nothing.
     */
    private void applyState(int state) {
        switch (state) {
            case 1:
                mNeedPlaySequential = true;
                if (mMode == CameraActionButton.Mode.RED) {
                    setCompositionIfChanged(mHideRedComposition);
                } else {
                    setCompositionIfChanged(mHideComposition);
                }
                break;
            case 2:
                if (mLastState == 1) {
                    mNeedPlaySequential = false;
                    if (mMode == CameraActionButton.Mode.RED) {
                        setCompositionIfChanged(mHideRedComposition);
                    } else {
                        setCompositionIfChanged(mHideComposition);
                    }
                } else if (mLastState == 3) {
                    if (mMode == CameraActionButton.Mode.RED) {
                        setCompositionIfChanged(mToPauseRedComposition);
                    } else {
                        setCompositionIfChanged(mToPauseComposition);
                    }
                    mNeedPlaySequential = false;
                }
                break;
            case 3:
                mNeedPlaySequential = true;
                if (mMode == CameraActionButton.Mode.RED) {
                    setCompositionIfChanged(mToPauseRedComposition);
                } else {
                    setCompositionIfChanged(mToPauseComposition);
                }
                break;
        }
    }

    /**
     * Requests only the compositions that are still missing. Each callback stores its result and
     * calls refreshComposition, which does nothing until all four are present.
     */
    private void loadCompositions() {
        if (mHideRedComposition == null) {
            LottieComposition.Factory.fromAssetFileName(getContext(), "lottie" + File.separator + "hide_video_red.json",
                    composition -> setHideRedComposition(composition));
        }
        if (mHideComposition == null) {
            LottieComposition.Factory.fromAssetFileName(getContext(), "lottie" + File.separator + "hide_video.json",
                    composition -> setHideComposition(composition));
        }
        if (mToPauseRedComposition == null) {
            LottieComposition.Factory.fromAssetFileName(getContext(), "lottie" + File.separator + "to_pause_red.json",
                    composition -> setToPauseRedComposition(composition));
        }
        if (mToPauseComposition == null) {
            LottieComposition.Factory.fromAssetFileName(getContext(), "lottie" + File.separator + "to_pause.json",
                    composition -> setToPauseComposition(composition));
        }
    }

    /**
     * Snaps to a still frame of the hide animation in the current colour: the end (progress 1) in
     * state 1 and the start in any other state.
     */
    private void refreshComposition() {
        if (!hasAllCompositions()) {
            return;
        }
        if (mMode == CameraActionButton.Mode.RED) {
            setCompositionIfChanged(mHideRedComposition);
        } else {
            setCompositionIfChanged(mHideComposition);
        }
        if (mCurrentState == 1) {
            setProgress(1f);
        } else {
            setProgress(0f);
        }
    }

    private boolean hasAllCompositions() {
        return mHideComposition != null && mHideRedComposition != null && mToPauseComposition != null && mToPauseRedComposition != null;
    }

    private void setHideRedComposition(LottieComposition composition) {
        mHideRedComposition = composition;
        refreshComposition();
    }

    private void setHideComposition(LottieComposition composition) {
        mHideComposition = composition;
        refreshComposition();
    }

    private void setToPauseRedComposition(LottieComposition composition) {
        mToPauseRedComposition = composition;
        refreshComposition();
    }

    private void setToPauseComposition(LottieComposition composition) {
        mToPauseComposition = composition;
        refreshComposition();
    }

    /**
     * Example: a fraction of 0.25 sets progress 0.25 when playing forward and 0.75 when playing in
     * reverse.
     */
    private void updateProgress(ValueAnimator animation) {
        float progress = animation.getAnimatedFraction();
        if (mNeedPlaySequential) {
            setProgress(progress);
        } else {
            setProgress(1 - progress);
        }
    }

    private void startProgressAnimation() {
        if (mProgressAnimator != null) {
            mProgressAnimator.start();
        }
    }

    private void setCompositionIfChanged(LottieComposition composition) {
        // Resets to frame 0 only when the composition actually changes, so re-selecting the
        // current one keeps its progress.
        if (getComposition() == null || getComposition() != composition) {
            setComposition(composition);
            setFrame(0);
        }
    }

    /**
     * Only 1→2, 3→2, 1→3, 2→1 and 2→3 do anything; 3→1 and unknown values leave all fields alone.
     * 1→3 jumps to the end of to-pause without animating. The other moves start the animator,
     * which sets progress from its first frame on, so a setProgress(1f) just before it is quickly
     * replaced.
     */
    public void setState(int state) {
        if (mCurrentState == state) {
            return;
        }

        if (mCurrentState == 1 && state == 2) {
            mLastState = mCurrentState;
            mCurrentState = state;
            applyState(state);
            startProgressAnimation();
        } else if (mCurrentState == 3 && state == 2) {
            mLastState = mCurrentState;
            mCurrentState = state;
            applyState(state);
            setProgress(1f);
            startProgressAnimation();
        } else if (mCurrentState == 1 && state == 3) {
            mLastState = mCurrentState;
            mCurrentState = state;
            applyState(state);
            setProgress(1f);
        } else if (mCurrentState == 2 && state == 1) {
            mLastState = mCurrentState;
            mCurrentState = state;
            applyState(state);
            setProgress(1f);
            startProgressAnimation();
        } else if (mCurrentState == 2 && state == 3) {
            mLastState = mCurrentState;
            mCurrentState = state;
            applyState(state);
            startProgressAnimation();
        }
    }

    /**
     * The mode is stored as 0 for white and anything else for red. State 1 is shown at the end and
     * state 2 at the start. State 3 keeps the frame left by applyState.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        mCurrentState = savedInstanceState.getInt("CameraLottieButton_mCurrentState");
        mLastState = savedInstanceState.getInt("CameraLottieButton_mLastState");
        mNeedPlaySequential = savedInstanceState.getBoolean("CameraLottieButton_mNeedPlaySequential");
        mMode = savedInstanceState.getInt("CameraLottieButton_mMode") == 0 ? CameraActionButton.Mode.WHITE : CameraActionButton.Mode.RED;

        applyState(mCurrentState);
        if (mCurrentState == 1) {
            setProgress(1f);
        } else if (mCurrentState == 2) {
            setProgress(0f);
        }
    }

    /**
     * Writes under the same keys that restoreState reads; a null bundle is ignored.
     */
    public void saveState(final Bundle outState) {
        if (outState == null) {
            return;
        }

        outState.putInt("CameraLottieButton_mCurrentState", mCurrentState);
        outState.putInt("CameraLottieButton_mLastState", mLastState);
        outState.putBoolean("CameraLottieButton_mNeedPlaySequential", mNeedPlaySequential);
        outState.putInt("CameraLottieButton_mMode", mMode == CameraActionButton.Mode.WHITE ? 0 : 1);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mProgressAnimator.removeAllListeners();
    }

    /**
     * Sets the starting state without animating. Only 1 or 2 is accepted, and any other value
     * becomes 1.
     */
    public void setDefaultState(int state) {
        if (state == 1 || state == 2) {
            mCurrentState = state;
        } else {
            mCurrentState = 1;
        }
    }

    /**
     * Redraws at once if all compositions are loaded; otherwise it starts loading them, and the
     * last load to finish redraws.
     */
    public void setMode(CameraActionButton.Mode mode) {
        mMode = mode;
        if (hasAllCompositions()) {
            refreshComposition();
        } else {
            loadCompositions();
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
