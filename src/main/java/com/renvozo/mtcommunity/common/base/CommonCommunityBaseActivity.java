/*
 * Base activity for community screens, built on the H5 web view activity. It tracks one visible
 * ProgressFragment and switches fragments by hiding the old one and adding or showing the new one.
 * It also owns a lazily created progress dialog and records whether the activity is resumed. The
 * current fragment is stored in the saved state under the key "mCurFragment"; on recreation it is
 * restored and every other fragment is hidden. Activity results reach that fragment after the
 * superclass has handled them.
 */
package com.renvozo.mtcommunity.common.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.framework.R;
import com.renvozo.library.uxkit.dialog.CommonProgressDialog;
import com.renvozo.meitupic.framework.activity.AbsWebviewH5Activity;

import java.util.List;

import feedback.ProgressFragment;
import com.renvozo.debug.Logger;

/**
 * 社区化统一的activity基类
 *
 */

public class CommonCommunityBaseActivity extends AbsWebviewH5Activity {

    /**
     * Bound to the main looper, so work posted through getMainHandler runs on the UI thread even
     * when posted from a background thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    protected ProgressFragment currentFragment;

    private CommonProgressDialog progressDialog;
    @Deprecated
    public boolean legacyFlag;
    public boolean isResumed;

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Deprecated
    protected void switchFragment(int viewId, ProgressFragment fragment, String name) {
        // Passing the fragment that is already current does nothing. The previous fragment is
        // hidden rather than removed, so it keeps its state. A fragment not yet added goes into
        // viewId under the tag name without onShowHook; one already added is shown again and gets
        // onShowHook.
        if (fragment != currentFragment) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (currentFragment != null) {
                currentFragment.onHideHook();
                ft.hide(currentFragment);
            }
            if (!fragment.isAdded()) {
                ft.add(viewId, fragment, name);
                ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            } else {
                fragment.onShowHook();
                ft.show(fragment);
            }
            // commitAllowingStateLoss does not throw when called after onSaveInstanceState, but a
            // change made then can be lost if the activity is recreated.
            ft.commitAllowingStateLoss();
            // currentFragment is updated at once, even though the transaction runs asynchronously.
            currentFragment = fragment;
        }
    }

    /**
     * currentFragment is left unchanged, so removing the current fragment leaves the field
     * pointing at a detached fragment until switchFragment replaces it.
     */
    protected void removeFragment(ProgressFragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(fragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public void hideProgress() {
        // Going through runOnUiThread lets this be called from any thread.
        runOnUiThread(() -> dismissProgressDialog());
    }

    @Override
    public void setContentView(int layout) {
        super.setContentView(layout);
    }

    public void showProgressDialog(final String msg) {
        try {
            // Returns early on a finishing or destroyed activity, where showing a dialog window
            // would fail. Any other exception while showing is caught and printed.
            if (isFinishing()) {
                return;
            }
            if (isDestroyed()) {
                return;
            }
            // Created once and reused. It can be dismissed with back, but not by touching outside
            // it.
            if (progressDialog == null) {
                progressDialog = new CommonProgressDialog(this);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            // When the dialog is already showing, the new message is ignored and the old text
            // stays.
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.setMessage(msg);
                progressDialog.setDialogStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showProcessing() {
        String message = getResources().getString(R.string.processing);
        showProgressDialog(message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is looked up with the same "mCurFragment" key used in onSaveInstanceState.
        // The cast assumes it is a ProgressFragment.
        if (savedInstanceState != null) {
            // 恢复mCurFragment
            Fragment fragment = getSupportFragmentManager().getFragment(savedInstanceState, "mCurFragment");
            if (fragment != null) {
                currentFragment = (ProgressFragment) fragment;
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Hides every other restored fragment so that only the saved current one is
                // visible, which matches the hide/show model of switchFragment.
                List<Fragment> fgs = getSupportFragmentManager().getFragments();
                for (Fragment f : fgs) {
                    if (f != currentFragment) {
                        ft.hide(f);
                    }
                }
                ft.commitAllowingStateLoss();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so its window is not left attached to a
        // destroyed activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isResumed is public and is true only between onResume and onPause.
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 保存mCurFragment
        if (currentFragment != null) {
            Logger.log("onSaveInstanceState...mCurFragment=" + currentFragment);
            getSupportFragmentManager().putFragment(outState, "mCurFragment", currentFragment);
        }
    }
}
