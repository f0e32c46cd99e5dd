/*
 * Hosts ZaldeMexWebFragment, forwarding activity results to it and showing a cancelable
 * WaitingDialog during web loads. Back presses go to the fragment's goBack. handleBackPressed
 * instead tries goBackIfPossible and otherwise falls to the superclass's back handling. A
 * page-open request starts ZaldeMexCommonActivity only when goBack is false.
 */
package com.renvozo.meitupic.modularcloudfilter.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.modularcloudfilter.R;
import com.renvozo.meitupic.modularcloudfilter.util.ZaldeMexUtils;
import com.renvozo.webview.mtscript.OpenWebViewConfig;

/**
 * ZaldeMexWebFragment 的容器
 */
public class ZaldeMexResultActivity extends ZaldeMexBaseActivity {

    private ZaldeMexWebFragment webFragment;

    /**
     * The tag differs from the class name ZaldeMexWebFragment; both branches must use the same
     * string.
     */
    private void showResultFragment(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            webFragment = new ZaldeMexWebFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.cloud_evvelor_fragment, webFragment, "ZaldeMexResultFragment");
            transaction.commitAllowingStateLoss();
        } else {
            webFragment = (ZaldeMexWebFragment) getSupportFragmentManager().findFragmentByTag("ZaldeMexResultFragment");
        }
    }


    /**
     * Returns when goBackIfPossible reports that the fragment handled the step back. Otherwise it
     * calls super.onBackPressed, which skips this class's own override.
     */
    public void handleBackPressed() {
        if (webFragment != null) {
            if (webFragment.goBackIfPossible()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (webFragment != null) {
            webFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // While the fragment exists, it alone decides what back does; handleBackPressed runs only
        // when webFragment is null.
        if (webFragment != null) {
            webFragment.goBack();
        } else {
            handleBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_cloud_evvelor__activity_cloud_evvelor_h5);
        showResultFragment(savedInstanceState);
    }

    @Override
    public void onOpenWebViewActivity(Context context, boolean goBack, String url, String title, OpenWebViewConfig config) {
        // A request with goBack true starts nothing here, so this screen stays in place.
        if (!goBack) {
            Intent intent = ZaldeMexUtils.buildActivityIntent(goBack, url, title, ZaldeMexCommonActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onWebViewLoadingStateChanged(Context context, boolean isLoading) {
        // Same lazy, reused, cancelable dialog as the other hosts; it is dismissed only while
        // showing.
        if (isLoading) {
            if (loadingDialog == null) {
                loadingDialog = new WaitingDialog(this);
                loadingDialog.setCancelable(true);
            }
            loadingDialog.show();
        } else {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }
}
