/*
 * Entry screen for the feature. It closes at once in a GDPR region. On a fresh start it resets
 * ZaldeMexConfig and ZaldeMexManager, and it shows ZaldeMexIndexFragment, first asking for storage
 * permission when needsStoragePermission says so. When the activity finishes, it resets the config
 * again and deletes the cache directory on a background thread. Back presses and activity results
 * go to the fragment, page-open requests start ZaldeMexCommonActivity, and a WaitingDialog follows
 * the web view's loading state.
 */
package com.renvozo.meitupic.modularcloudfilter.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.gdpr.GdprUtils;
import com.renvozo.library.uxkit.context.SimplePermissionResultAdapter;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.modularcloudfilter.R;
import com.renvozo.meitupic.modularcloudfilter.util.ZaldeMexUtils;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.webview.mtscript.OpenWebViewConfig;

import cloud.evvelor.ZaldeMexConfig;
import cloud.evvelor.ZaldeMexPaths;
import app.async.BackgroundExecutor;
import app.file.FileUtils;
import app.filter.ZaldeMexLogger;
import app.beauty.ZaldeMexManager;
import notch.ActivityCallbacks;
import toast.ToastUtil;

/**
 * cloud filter 首页入口,ZaldeMexIndexFragment 的容器
 */
public class ZaldeMexIndexActivity extends ZaldeMexBaseActivity implements ActivityCallbacks {
    private ZaldeMexIndexFragment indexFragment;

    /**
     * Stored so that the permission callback, which runs later, can pass the original saved state
     * to showIndexFragment.
     */
    private Bundle savedInstanceState;

    private void showIndexFragment(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            indexFragment = ZaldeMexIndexFragment.newInstance(true);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.cloud_evvelor_fragment, indexFragment, "ZaldeMexIndexFragment");
            transaction.commitAllowingStateLoss();
        } else {
            indexFragment = (ZaldeMexIndexFragment) getSupportFragmentManager().findFragmentByTag("ZaldeMexIndexFragment");
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (indexFragment != null) {
            indexFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (indexFragment != null) {
            indexFragment.goBackOrFinish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs before setContentView, so finish and return leave the activity without a
        // layout or fragment.
        if (GdprUtils.isInGdprRegion()) {
            ToastUtil.showShortToast(getString(R.string.meitu_app__gdpr_feature_cannot_used));
            finish();
            return;
        }
        // Resetting only on a fresh launch means a recreation, such as after rotation, keeps the
        // current config and manager state.
        if (savedInstanceState == null) {
            ZaldeMexConfig.reset();
            ZaldeMexManager.getInstance().reset();
        }
        setContentView(R.layout.meitu_cloud_evvelor__activity_cloud_evvelor_h5);
        this.savedInstanceState = savedInstanceState;
        if (needsStoragePermission()) {
            String permissions[] = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            checkPermission(permissions, new SimplePermissionResultAdapter() {
                @Override
                public void onAllGranted(@NonNull String[] permissions) {
                    // The fragment is shown only when the first granted permission is the storage
                    // one; an empty array shows nothing.
                    if (permissions.length == 0) {
                        return;
                    }
                    if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ZaldeMexIndexActivity.this.showIndexFragment(ZaldeMexIndexActivity.this.savedInstanceState);
                    }
                }
            });
        } else {
            showIndexFragment(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing separates a real exit from a destroy caused by a configuration change, so
        // the config and cache survive recreation.
        if (isFinishing()) {
            ZaldeMexConfig.reset();

            CacheCleaner.clearCache();
        }
    }

    @Override
    public void onOpenWebViewActivity(Context context, boolean goBack, String url, String title, OpenWebViewConfig config) {
        Intent intent = ZaldeMexUtils.buildActivityIntent(goBack, url, title, ZaldeMexCommonActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so the value goes back to 10 whenever this screen returns to the
        // foreground.
        AppConfig.retryLimit = 10;
    }

    @Override
    public void onWebViewLoadingStateChanged(Context context, boolean isLoading) {
        // The dialog is created once and reused, and it is cancelable. It is dismissed only if it
        // exists and is currently showing.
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

    public static class CacheCleaner {
        public static void clearCache() {
            // clearCache returns at once while the manager reset and the deletion run on
            // BackgroundExecutor. The log line is written only if both steps finish without an
            // exception.
            BackgroundExecutor.execute(() -> deleteCacheFiles());
        }

        private static void deleteCacheFiles() {
            try {
                ZaldeMexManager.getInstance().reset();
                FileUtils.deletePath(ZaldeMexPaths.cacheDir);

                ZaldeMexLogger.logInfo("删除本地缓存图片");
            } catch (Exception e) {
            }
        }
    }

}
