/*
 * Holds the shared state of a selector panel, such as its recyclers, adapters, per-key adapter
 * caches and public flags, and runs the fade of one view. scheduleFadeOut posts a 100 ms fade to
 * alpha 0 after an 800 ms delay. cancelFadeOut removes that pending post and posts a fade back to
 * alpha 1. The fade listeners make the view VISIBLE when the fade-in starts and ends, make it
 * INVISIBLE when the fade-out ends, and report onShown or onHidden. animatedView must be set
 * before either runnable runs, because the runnables and listeners use it without a null check.
 */
package com.renvozo.meitupic.meltenor.selector;

import animation.ViewAnimationUtils;
import android.animation.Animator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

import event.MaterialEventListener;

import app.material.feedback.TipBar;

import java.util.ArrayList;

public class SelectorPanelAnimator {

    public View animatedView;
    public View headerView;
    public boolean enabled = true;
    public boolean pending = false;
    public boolean running = false;
    public RecyclerView categoryRecycler;
    public RecyclerView materialRecycler;
    public boolean autoRefresh = true;
    public SubCategoryAdapter subCategoryAdapter;
    public GroupedMaterialAdapter materialAdapter;
    public boolean dirty = false;
    public boolean loaded = false;
    public final ArrayList<Integer> selectedPositions = new ArrayList<>();
    public boolean scrolled = false;
    public boolean scrollRequested = false;
    public String panelKey;
    public TipBar callback;
    public boolean animating = false;
    public boolean hidden = false;
    public MaterialEventListener.ItemListener itemListener = null;
    public boolean animateEnabled = true;
    public boolean attached = true;
    /**
     * Adapter caches looked up by a long key; LongSparseArray keeps its keys sorted and finds them
     * by binary search.
     */
    public LongSparseArray<SubCategoryAdapter> adaptersByCategory = new LongSparseArray<>();
    public LongSparseArray<GroupedMaterialAdapter> materialAdaptersByCategory = new LongSparseArray<>();
    public boolean selectable = false;
    public int scrollOffset = 0;
    public boolean expanded = false;
    public int pageIndex = 0;
    /** Told when the fade-in or fade-out of the panel ends. */
    public ViewAnimationUtils.VisibilityListener visibilityListener;

    /**
     * Visibility is set as the alpha animation starts, so the fade is seen.
     */
    private Animator.AnimatorListener showListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            animatedView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            animatedView.setVisibility(View.VISIBLE);
            if (visibilityListener != null) {
                visibilityListener.onShown();
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) { }

        @Override
        public void onAnimationRepeat(Animator animator) { }
    };

    /**
     * Fades to alpha 1 over 100 ms. When it starts, the view is made VISIBLE.
     */
    public Runnable fadeInRunnable = new Runnable() {
        @Override
        public void run() {
            // animate() hands back the view's one ViewPropertyAnimator, so setListener here
            // replaces the hide listener left by a fade-out.
            animatedView.animate()
                    .setDuration(100)
                    .setInterpolator(new DecelerateInterpolator())
                    .alpha(1)
                    .setListener(showListener)
                    .start();
        }
    };

    /**
     * Visibility changes only when the fade-out ends, so the view stays VISIBLE while it fades.
     */
    private Animator.AnimatorListener hideListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) { }

        @Override
        public void onAnimationEnd(Animator animator) {
            // INVISIBLE keeps the view's layout space, so the panel's surroundings don't shift
            // when it hides.
            animatedView.setVisibility(View.INVISIBLE);
            if (visibilityListener != null) {
                visibilityListener.onHidden();
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) { }

        @Override
        public void onAnimationRepeat(Animator animator) { }
    };

    public Runnable fadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            animatedView.animate()
                    .setDuration(100)
                    .setInterpolator(new DecelerateInterpolator())
                    .alpha(0)
                    .setListener(hideListener)
                    .start();
        }
    };

    /**
     * Each call posts one more copy of the runnable; removeCallbacks in cancelFadeOut removes
     * every pending copy at once. Nothing happens without animatedView.
     */
    public void scheduleFadeOut() {
        if (null != animatedView) {
            animatedView.postDelayed(fadeOutRunnable, 800);
        }
    }

    public void setCallback(final TipBar callback) {
        this.callback = callback;
    }

    /**
     * The fade-in is always posted, even when no fade-out was pending or the view is already
     * opaque.
     */
    public void cancelFadeOut() {
        if (null != animatedView) {
            animatedView.removeCallbacks(fadeOutRunnable);
            animatedView.post(fadeInRunnable);
        }
    }

    /** A material asked for by its id isn't in the list: no scroll to it stays pending. */
    public void onMaterialIdNotFound() {
        scrollRequested = false;
    }

    /** No material of the list matches what the host shows: no scroll stays pending. */
    public void onMaterialNotMatched() {
        scrollRequested = false;
    }
}
