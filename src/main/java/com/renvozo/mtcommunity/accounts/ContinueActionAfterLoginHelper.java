/*
 * Holds back an action until AccountLoginHelper.isSkipAllowed() returns true. If it already does,
 * action runs onLoggedIn at once. Otherwise action calls onNotLoggedIn and leaves an
 * ActionExecutor observing the caller's lifecycle, which checks again on a later resume and calls
 * onLoggedIn or onCancel. The enum singleton keeps one pending executor, and a new action replaces
 * it.
 */
package com.renvozo.mtcommunity.accounts;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import logging.Logger2;

@SuppressLint("EnumClassName")
public enum ContinueActionAfterLoginHelper {
    INSTANCE;

    /**
     * The single pending executor. It is nulled after it fires, when a newer action replaces it,
     * or when its owner is destroyed.
     */
    private ActionExecutor mActionExecutor;

    public static ContinueActionAfterLoginHelper getInstance() {
        return INSTANCE;
    }

    /**
     * onCancel does nothing by default, so callers override it only when they must react to coming
     * back with the check still false.
     */
    public abstract static class LoginActionCallback {
        protected abstract void onLoggedIn();

        protected abstract void onNotLoggedIn();

        protected void onCancel() {
        }
    }

    public void action(@NonNull LifecycleOwner owner,
            @NonNull LoginActionCallback callback) {
        action(owner, "", callback);
    }

    /**
     * @param tag 设定一个便于识别的tag
     */
    public void action(@NonNull LifecycleOwner owner,
            @NonNull String tag,
            @NonNull LoginActionCallback callback) {
        if (AccountLoginHelper.isSkipAllowed()) {
            callback.onLoggedIn();
        } else {
            // Cancels any earlier executor before the new one is created and before onNotLoggedIn
            // runs, so at most one owner is watched at a time.
            cancelAction();
            mActionExecutor = new ActionExecutor(owner, callback, tag);
            callback.onNotLoggedIn();
        }
    }

    private void cancelAction() {
        if (mActionExecutor != null) {
            mActionExecutor.cancel();
            mActionExecutor = null;
        }
    }

    /**
     * Observes one owner's lifecycle and calls its callback at most once before removing itself.
     */
    @SuppressLint("RestrictedApi")
    private static class ActionExecutor implements GenericLifecycleObserver {
        private final LoginActionCallback callback;
        private final String tag;
        private final LifecycleOwner owner;

        /**
         * Adding an observer to an already resumed owner makes LifecycleRegistry deliver ON_RESUME
         * at once. Skipping that first resume means only a later one, such as coming back to the
         * owner, runs the check.
         */
        private boolean firstResume = true;

        ActionExecutor(LifecycleOwner owner, LoginActionCallback callback, String tag) {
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
                    // Both branches cancel through the singleton, which removes this observer so
                    // no later resume calls the callback again.
                    if (AccountLoginHelper.isSkipAllowed()) {
                        callback.onLoggedIn();
                        log("onStateChanged onResume 已登录，继续之前操作，并取消之后的操作");
                        ContinueActionAfterLoginHelper.getInstance().cancelAction();
                    } else {
                        log("onStateChanged onResume 未登录，取消操作");
                        callback.onCancel();
                        ContinueActionAfterLoginHelper.getInstance().cancelAction();
                    }
                    break;
                // When the owner is destroyed, the action is dropped and no callback runs.
                case ON_DESTROY:
                    log("onStateChanged onDestroy 界面销毁，取消操作");
                    ContinueActionAfterLoginHelper.getInstance().cancelAction();
                    break;
                default:
                    break;
            }
        }
    }
}
