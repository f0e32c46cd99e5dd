/*
 * Activity base that turns off touch splitting across the content view tree on the first onStart
 * only; the started flag stops this from repeating on later starts.
 */
package com.renvozo.library.util.ui.activity;

import android.app.Activity;
import android.view.ViewGroup;

import app.viewutil.ViewUtils;

public abstract class BaseActivity extends Activity {
    protected boolean started = false;
    ClickDebouncer ignoreClickLock = new ClickDebouncer();

    @Override
    protected void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            ViewUtils.setTouchSplittingRecursive(((ViewGroup) findViewById(android.R.id.content)), false);
        }
    }
}
