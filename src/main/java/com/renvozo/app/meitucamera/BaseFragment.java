/*
 * Shared fragment base that guards access to the host activity, tracks PrefOption subscriptions
 * and applies pending redirected materials. Subclasses that implement PrefOption.OptionListener
 * subscribe through registerObserver, and onDestroy unsubscribes them from every recorded option.
 * Each new view resets initialized, so the root view gets its touch-splitting call again on the
 * next onStart. A pendingRedirect flag set from outside is consumed in onViewCreated, but only
 * when the host is ActivityCamera.
 */
package com.renvozo.app.meitucamera;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.jalrotro.fragment.JalroTroBottomFragment;
import app.material.observer.PrefOption;
import app.viewutil.ViewUtils;

import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;

import java.util.HashSet;
import java.util.Set;

public class BaseFragment extends Fragment {
    protected boolean initialized = false;
    /**
     * Options this fragment subscribed to; it is a set, so registering one option twice records it
     * once.
     */
    protected Set<PrefOption> observers = new HashSet<>();
    /**
     * Stays true until onViewCreated finds redirected material ids to apply; if the ids are null
     * it stays set for the next view.
     */
    protected boolean pendingRedirect = false;

    /**只是简单的加了个判空生命周期检查*/
    public void runOnUiThreadSafely(Runnable action) {
        if (action == null) return;

        Activity activity = getActivitySafe();
        if (activity != null) {
            // Runs at once when already on the UI thread, otherwise posts to it; nothing runs when
            // the host is gone.
            activity.runOnUiThread(action);
        }
    }

    /**
     * 首次 onStart 时对根视图做一次处理
     */
    private void prepareViewOnce() {
        if (!initialized) {
            initialized = true;
            // Passes false for the whole root view tree; getView() must be a ViewGroup here
            // because of the cast.
            ViewUtils.setTouchSplittingRecursive((ViewGroup) getView(), false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 如果是 OptionListener 则取消监听
        if (this instanceof PrefOption.OptionListener && observers.size() > 0) {
            for (PrefOption option: observers) {
                option.removeListener((PrefOption.OptionListener) this);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        prepareViewOnce();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset so the freshly created view gets its one-time treatment on the next onStart.
        initialized = false;
        FragmentActivity activity = getActivity();
        // Redirected materials are applied only inside ActivityCamera and never from
        // JalroTroBottomFragment.
        if (!(this instanceof JalroTroBottomFragment) && activity instanceof ActivityCamera) {
            AbsRedirectModuleActivity cameraActivity = (ActivityCamera) activity;
            // The flag is cleared only after applying, so materials are applied once per redirect.
            if (pendingRedirect && cameraActivity.getRedirectedMaterialIds() != null) {
                cameraActivity.applyMaterials(cameraActivity.getRedirectedMaterialIds());
                pendingRedirect = false;
            }
        }
    }

    /**只是简单的加了个判空生命周期检查*/
    public Activity getActivitySafe() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()
                && !activity.isDestroyed()) {
            return activity;
        }
        return null;
    }

    public BaseFragment registerObserver(PrefOption option) {
        // Fragments that do not implement OptionListener are ignored; returning this lets calls
        // chain.
        if (option != null && this instanceof PrefOption.OptionListener) {
            option.addListener((PrefOption.OptionListener) this);
            observers.add(option);
        }
        return this;
    }

    public void setPendingRedirect(boolean enable) {
        pendingRedirect = enable;
    }

    /** The host activity while it is neither finishing nor destroyed; else null. */
    public FragmentActivity getHostActivity() {
        return (FragmentActivity) getActivitySafe();
    }
}
