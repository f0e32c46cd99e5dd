/*
 * FragmentActivity base that turns off touch splitting across the content view tree on the first
 * onStart and resets its click debouncer on every pause.
 */
package com.renvozo.library.util.ui.activity;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import app.viewutil.ViewUtils;

public abstract class BaseFragmentActivity extends FragmentActivity {
    protected boolean started = false;
    ClickDebouncer ignoreClickLock = new ClickDebouncer();

    @Override
    protected void onPause() {
        super.onPause();
        ignoreClickLock.reset();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            ViewUtils.setTouchSplittingRecursive(((ViewGroup) findViewById(android.R.id.content)), false);
        }
    }
}
