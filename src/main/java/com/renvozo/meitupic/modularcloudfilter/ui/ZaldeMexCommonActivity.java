/*
 * Android's back key and the toolbar back button are both routed through the hosted fragment's
 * goBack, and activity results are forwarded to that fragment. handleBackPressed is a separate
 * path: it lets the fragment's web view go back one page first and otherwise falls to the
 * superclass's back handling. The right toolbar button is hidden.
 */
package com.renvozo.meitupic.modularcloudfilter.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.renvozo.meitupic.modularcloudfilter.R;
import com.renvozo.meitupic.modularcloudfilter.util.ZaldeMexUtils;
import com.renvozo.webview.mtscript.OpenWebViewConfig;

import notch.ActivityCallbacks;

/**
 * H5 分类页,ZaldeMexCommonFragment 的容器
 */
public class ZaldeMexCommonActivity extends ZaldeMexBaseActivity implements View.OnClickListener, ActivityCallbacks {

    private TextView titleView;
    private ZaldeMexCommonFragment commonFragment;

    /**
     * On first creation the fragment is added under a tag. After recreation the fragment manager
     * has already restored it, so it is found by the same tag instead of being added a second
     * time. commitAllowingStateLoss does not throw if state was already saved, but the add can
     * then be lost.
     */
    private void showCommonFragment(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            commonFragment = new ZaldeMexCommonFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.cloud_evvelor_fragment, commonFragment, "ZaldeMexCommonFragment");
            transaction.commitAllowingStateLoss();
        } else {
            commonFragment = (ZaldeMexCommonFragment) getSupportFragmentManager().findFragmentByTag("ZaldeMexCommonFragment");
        }
    }

    /**
     * Returns as soon as webViewGoBack reports that the web view went back. Otherwise it calls
     * super.onBackPressed, which skips this class's own override.
     */
    public void handleBackPressed() {
        if (commonFragment != null) {
            if (commonFragment.webViewGoBack()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (commonFragment != null) {
            commonFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * While a fragment exists, back is handed entirely to goBack; handleBackPressed runs only when
     * commonFragment is null.
     */
    @Override
    public void onBackPressed() {
        if (commonFragment != null) {
            commonFragment.goBack();
        } else {
            handleBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == com.renvozo.framework.R.id.btn_back) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_cloud_evvelor__activity_cloud_common_h5);
        showCommonFragment(savedInstanceState);
        titleView = findViewById(com.renvozo.framework.R.id.tv_toolbar_title);

        ImageView rightView = findViewById(com.renvozo.framework.R.id.btn_toolbar_right_navi);
        rightView.setVisibility(View.GONE);
        findViewById(com.renvozo.framework.R.id.btn_back).setOnClickListener(this);
    }

    /**
     * Every page opened from here gets a new ZaldeMexCommonActivity, whatever goBack is.
     */
    @Override
    public void onOpenWebViewActivity(Context context, boolean goBack, String url, String title, OpenWebViewConfig config) {
        Intent intent = ZaldeMexUtils.buildActivityIntent(goBack, url, title, ZaldeMexCommonActivity.class);
        startActivity(intent);
    }
}
