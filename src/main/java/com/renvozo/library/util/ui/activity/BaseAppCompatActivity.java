/*
 * AppCompat activity base that turns off touch splitting on the content view tree at the first
 * start and gives subclasses a click debouncer to acquire and release. It shows toasts from any
 * thread by posting to the UI thread when called off the main looper.
 */
package com.renvozo.library.util.ui.activity;

import android.os.Looper;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.viewutil.ViewUtils;
import toast.ToastUtil;

public abstract class BaseAppCompatActivity extends AppCompatActivity {
    protected boolean firstStart = false;
    ClickDebouncer ignoreClickLock = new ClickDebouncer();

    /**
     * 开始忽略下一个点击事件.
     */
    protected boolean beginIgnoreNextClick() {
        //距上次结束忽略不足600毫秒时,不处理下次点击事件
        return ignoreClickLock.acquire();
    }

    /**
     * 结束忽略下一个点击事件.
     */
    protected void endIgnoreNextClick() {
        ignoreClickLock.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the debouncer on pause means a lock still held from an unfinished click does
        // not block clicks when the activity comes back.
        ignoreClickLock.reset();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!firstStart) {
            firstStart = true;
            ViewUtils.setTouchSplittingRecursive(((ViewGroup) findViewById(android.R.id.content)), false);
        }
    }

    public void toastOnUIThread(final CharSequence message) {
        toastOnUIThread(message, 1);
    }

    public void toastOnUIThread(final CharSequence message, final int duration) {
        // On the main thread the toast is shown directly; otherwise runOnUiThread posts it, so the
        // call returns before the toast appears.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // message is converted to String, so any CharSequence type is accepted here.
            ToastUtil.showToastWithDuration(message != null ? message.toString() : null, duration);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToastWithDuration(message != null ? message.toString() : null, duration);
                }
            });
        }
    }
}
