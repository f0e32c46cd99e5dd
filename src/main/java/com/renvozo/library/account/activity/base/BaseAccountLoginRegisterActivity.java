/*
 * Keeps a stack of Fragments for a login or registration flow, created on first push, and closes
 * the activity when another screen signals through EventBus. Each fragment is pushed at most once
 * and is read or removed from the top, and finish empties the stack. The nested subscriber is
 * registered in onCreate and unregistered in onDestroy. While registered, it finishes the host
 * when an ActivityConfig or ActivityOptions event names a different activity.
 */
package com.renvozo.library.account.activity.base;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvozo.library.account.activity.BaseAccountSdkActivity;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.model2.ActivityConfig;
import app.model2.ActivityOptions;

/**
 * 用于管理登录注册流程栈的 Activity
 */
public class BaseAccountLoginRegisterActivity extends BaseAccountSdkActivity {

    //fragment栈
    private java.util.Stack<Fragment> fragmentStack;

    private final EventFinisher eventSubscriber = new EventFinisher(this);

    protected int getFragmentCount() {
        // Returns 0 before the first push, because the stack is only created in pushFragment.
        return fragmentStack != null ? fragmentStack.size() : 0;
    }

    @Nullable
    protected Fragment getTopFragment() {
        return fragmentStack == null || fragmentStack.isEmpty() ? null : fragmentStack.peek();
    }

    @Nullable
    protected Fragment popFragment() {
        // Returns null instead of throwing when nothing was pushed or everything has already been
        // popped.
        return fragmentStack == null || fragmentStack.isEmpty() ? null : fragmentStack.pop();
    }

    protected void pushFragment(final Fragment fragment) {
        if (fragment == null) {
            return;
        }

        if (fragmentStack == null) {
            fragmentStack = new java.util.Stack<>();
        }

        // A fragment already anywhere in the stack is not pushed again, so pushing A, B, A leaves
        // A below B, with B on top.
        if (!fragmentStack.contains(fragment)) {
            fragmentStack.push(fragment);
        }
    }

    @Override
    public void finish() {
        super.finish();

        if (fragmentStack != null) {
            // Runs after the platform finish, so the stack no longer holds the fragments.
            fragmentStack.clear();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventSubscriber.register();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        eventSubscriber.unregister();
    }

    /**
     * Event 订阅者
     */
    public static class EventFinisher {

        private final Activity activity;

        private EventFinisher(final Activity activity) {
            this.activity = activity;
        }

        public void register() {
            EventBus.getDefault().register(this);
        }

        public void unregister() {
            EventBus.getDefault().unregister(this);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventLogin(final ActivityConfig event) {
            // The comparison is by reference: the activity named in the event stays open, and
            // every other registered host finishes.
            if (event.activity != activity) {
                activity.finish();
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventRegister(final ActivityOptions event) {
            if (event.activity != activity) {
                activity.finish();
            }
        }
    }
}
