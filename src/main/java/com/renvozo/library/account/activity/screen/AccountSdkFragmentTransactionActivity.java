/*
 * Lets login screens show a stack of fragments in one container. switchFragment hides the current
 * fragment and adds the next; goBack removes the top and shows what the stack holds next. The
 * stack itself is kept by the base class through pushFragment, popFragment and getTopFragment.
 * Every transaction here commits immediately and allows state loss. The back key goes first to a
 * top fragment implementing KeyDownListener, and destroying the activity posts a
 * LoginHistoryBackEvent on the default EventBus.
 */
package com.renvozo.library.account.activity.screen;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import login.FragmentNavigator;
import login.KeyDownListener;

import com.renvozo.library.account.activity.base.BaseAccountLoginRegisterActivity;

import org.greenrobot.eventbus.EventBus;

import app.model2.LoginHistoryBackEvent;

public abstract class AccountSdkFragmentTransactionActivity
        extends BaseAccountLoginRegisterActivity implements FragmentNavigator {

    @Override
    public boolean isTopFragment(Fragment fragment) {
        Fragment topFragment = getTopFragment();
        return topFragment != null && topFragment == fragment;
    }

    public void hideFragment(Fragment fragment) {
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().hide(fragment).commitNowAllowingStateLoss();
        }
    }

    /**
     * Removes the fragment from the manager, then pops the stack only when it was the top, so
     * removing a lower fragment does not pop anything.
     */
    public void removeFragment(Fragment fragment) {
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            if (getTopFragment() == fragment) {
                popFragment();
            }
        }
    }

    public void showFragment(Fragment fragment) {
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().show(fragment).commitNowAllowingStateLoss();
        }
    }

    @Override
    public boolean shouldShowBackIcon(Fragment fragment) {
        // True only for the top fragment, and only while more than one fragment is stacked.
        return fragment != null && getFragmentCount() > 1 && getTopFragment() == fragment;
    }

    @Override
    public void goBack() {
        // With a single fragment the activity finishes instead of leaving an empty container.
        // Otherwise the top is removed and popped, and the second getTopFragment call reads the
        // stack after that pop to pick the fragment to show.
        if (getFragmentCount() == 1) {
            finish();
        } else {
            removeFragment(super.getTopFragment());
            showFragment(super.getTopFragment());
        }
    }

    @Override
    public void switchFragment(Fragment fragmentFrom, Fragment fragmentTo) {
        hideFragment(fragmentFrom);
        if (fragmentTo != null) {
            // Pushed before the add transaction, so getTopFragment already returns the new
            // fragment while it is being attached.
            super.pushFragment(fragmentTo);
            getSupportFragmentManager().beginTransaction().add(getContainerId(), fragmentTo, null).commitNowAllowingStateLoss();
        }
    }


    protected abstract int getContainerId();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posted after the base teardown, on every destroy of these screens.
        EventBus.getDefault().post(new LoginHistoryBackEvent());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Fragment topFragment = getTopFragment();
            // A KeyDownListener that returns false falls through to the default activity back
            // handling, not to goBack. Any other top fragment gets goBack, and the key is
            // consumed.
            if (topFragment instanceof KeyDownListener) {
                boolean result = ((KeyDownListener) topFragment).onKeyDown(keyCode, event);
                if (result)
                    return true;
                return super.onKeyDown(keyCode, event);
            } else {
                goBack();
                return true;
            }

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
