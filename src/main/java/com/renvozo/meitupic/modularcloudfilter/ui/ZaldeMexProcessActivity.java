/*
 * Hosts ZaldeMexProcessFragment, forwarding back presses to its goBack and activity results to it,
 * and shows a cancelable WaitingDialog while the web view loads. Page-open requests are routed by
 * goBack: false opens ZaldeMexCommonActivity, and true opens ZaldeMexResultActivity with goBack
 * passed as true.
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
 * ZaldeMexProcessFragment 的容器
 */
public class ZaldeMexProcessActivity extends ZaldeMexBaseActivity {

    private ZaldeMexProcessFragment processFragment;

    /**
     * Adds the fragment on first creation and, after recreation, looks up the restored one by the
     * same tag so no duplicate is added.
     */
    private void showProcessFragment(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            processFragment = new ZaldeMexProcessFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.cloud_evvelor_fragment, processFragment, "ZaldeMexProcessFragment");
            transaction.commitAllowingStateLoss();
        } else {
            processFragment = (ZaldeMexProcessFragment) getSupportFragmentManager().findFragmentByTag("ZaldeMexProcessFragment");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (processFragment != null) {
            processFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (processFragment != null) {
            processFragment.goBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_cloud_evvelor__activity_cloud_evvelor_h5);
        showProcessFragment(savedInstanceState);
    }

    @Override
    public void onOpenWebViewActivity(Context context, boolean goBack, String url, String title, OpenWebViewConfig config) {
        // Example: a request with goBack false and some url opens that url in a new
        // ZaldeMexCommonActivity; the same request with goBack true opens it in
        // ZaldeMexResultActivity.
        if (!goBack) {
            Intent intent = ZaldeMexUtils.buildActivityIntent(goBack, url, title, ZaldeMexCommonActivity.class);
            startActivity(intent);
        } else {
            Intent intent = ZaldeMexUtils.buildActivityIntent(true, url, title, ZaldeMexResultActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onWebViewLoadingStateChanged(Context context, boolean isLoading) {
        // The dialog is created lazily and reused; hiding it dismisses it only when it is
        // currently showing.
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
