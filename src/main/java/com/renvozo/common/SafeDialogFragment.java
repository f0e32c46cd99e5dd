/*
 * A DialogFragment base whose show and dismiss calls never let an exception escape: each wraps the
 * superclass call in try/catch and only prints the stack trace. Both show variants return at once
 * when the fragment is already added. The transaction form returns -1 in that case and on failure,
 * instead of a back-stack id. getHostActivity gives subclasses the host activity only while it is
 * still usable.
 */
package com.renvozo.common;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/** 避免重复调用 show(FragmentTransaction transaction, String tag) 使多次调用后最终只有一层弹窗的问题 */
public abstract class SafeDialogFragment extends DialogFragment {

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        if (isAdded()) return -1;
        try {
            return super.show(transaction, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Nullable
    protected AppCompatActivity getHostActivity() {
        // Returns null when getActivity() gives null or the activity is finishing or destroyed.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            return activity.isDestroyed() ? null : activity;
        } else {
            return null;
        }

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (isAdded()) return;
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
