/*
 * Holds back an action until BindPhoneUtil reports a bound phone. If the phone is already bound,
 * action runs onBound at once. Otherwise action calls onNotBound and leaves an ActionExecutor
 * observing the caller's lifecycle. On a later resume the executor checks again, calls onBound or
 * onCancel, and removes itself. The enum singleton keeps at most one pending executor, so starting
 * a new action drops any earlier one.
 */
package com.renvozo.mtcommunity.accounts;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.renvozo.util.BindPhoneUtil;

import logging.Logger2;

@SuppressLint("EnumClassName")
public enum ContinueActionAfterBindPhoneHelper {
    INSTANCE;

    /**
     * The only pending executor. It is cleared once it has fired, when it is replaced, or when its
     * owner is destroyed.
     */
    private ActionExecutor mActionExecutor;

    public static ContinueActionAfterBindPhoneHelper getInstance() {
        return INSTANCE;
    }

    /**
     * onCancel does nothing by default; override it to react when the user comes back still
     * without a bound phone.
     */
    public abstract static class BindPhoneActionCallback {
        protected abstract void onBound();

        protected abstract void onNotBound();

        protected void onCancel() {
        }
    }

    public void action(@NonNull LifecycleOwner owner,
            @NonNull BindPhoneActionCallback callback) {
        action(owner, "", callback);
    }

    /**
     * @param tag 设定一个便于识别的tag
     */
    public void action(@NonNull LifecycleOwner owner,
            @NonNull String tag,
            @NonNull BindPhoneActionCallback callback) {
        if (BindPhoneUtil.isUserBindPhone()) {
            callback.onBound();
        } else {
            // Drops any earlier pending action first, so only the newest callback can ever be
            // continued. The new executor is in place before onNotBound runs.
            cancleAction();
            mActionExecutor = new ActionExecutor(owner, callback, tag);
            callback.onNotBound();
        }
    }

    private void cancleAction() {
        if (mActionExecutor != null) {
            mActionExecutor.cancel();
            mActionExecutor = null;
        }
    }

    /**
     * Observes one owner's lifecycle and fires its callback at most once.
     */
    private static class ActionExecutor implements GenericLifecycleObserver {
        private final BindPhoneActionCallback callback;
        private final String tag;
        private final LifecycleOwner owner;

        /**
         * When an observer is added, LifecycleRegistry replays events up to the owner's current
         * state, so an owner that is already resumed delivers ON_RESUME immediately. This flag
         * ignores that first resume, so only a later one triggers the check.
         */
        private boolean firstResume = true;

        ActionExecutor(LifecycleOwner owner, BindPhoneActionCallback callback, String tag) {
            this.callback = callback;
            this.tag = tag;
            this.owner = owner;
            owner.getLifecycle().addObserver(this);
        }

        private void cancel() {
            log("cancleAction");
            owner.getLifecycle().removeObserver(this);
        }

        private void log(String msg) {
            Logger2.log("【ActionExecutor】【" + tag + "】" + msg);
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            switch (event) {
                case ON_RESUME:
                    if (firstResume) {
                        log("Skip First OnResume State");
                        firstResume = false;
                        return;
                    }
                    // Both outcomes remove the observer through the singleton, so later resumes
                    // call nothing.
                    if (BindPhoneUtil.isUserBindPhone()) {
                        callback.onBound();
                        log("onStateChanged onResume 已绑定手机，继续之前操作，并取消之后的操作");
                        ContinueActionAfterBindPhoneHelper.getInstance().cancleAction();
                    } else {
                        log("onStateChanged onResume 未绑定手机，取消操作");
                        callback.onCancel();
                        ContinueActionAfterBindPhoneHelper.getInstance().cancleAction();
                    }
                    break;
                // When the owner is destroyed, the pending action is dropped without calling any
                // callback.
                case ON_DESTROY:
                    log("onStateChanged onDestroy 界面销毁，取消操作");
                    ContinueActionAfterBindPhoneHelper.getInstance().cancleAction();
                    break;
                default:
                    break;
            }
        }
    }
}
