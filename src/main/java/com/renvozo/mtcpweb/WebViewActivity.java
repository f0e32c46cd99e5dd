/*
 * Opens a web page in a single fragment. onCreate reads the launch parameters from the intent
 * extra under PARAM and needs a non-empty url. It then reuses the fragment already registered
 * under the shared tag, or builds one through getWebOnlineFragment and adds it to the content
 * frame. Activity results, new intents and back key presses are passed on to that fragment.
 * Permission results go to the command given through setCommand.
 */
package com.renvozo.mtcpweb;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.mtcpweb.jsbridge.command.ApplyForPermissionCommand;
import com.renvozo.mtcpweb.util.PermissionUtil;
import com.renvozo.mtcpweb.util.T;

/**
 * 网页页面统一 WebView
 */
public class WebViewActivity extends BaseWebActivity {

    public static final String PARAM = "param";

    private WebOnlineFragment mFragment;
    private ApplyForPermissionCommand command;

    /**
     * 创建 上线网页 创建 Fragment
     * 可以由子类进行重写 快速创建自己的 WebViewActivity
     */
    public WebOnlineFragment getWebOnlineFragment(LaunchWebParams params) {
        return WebLauncher.createOnlineWebFragment(params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The storage permission request is made before the parameters are checked, so it happens
        // even when the page is about to close for a bad url.
        PermissionUtil.applyStoragePermission(this);
        LaunchWebParams params = (LaunchWebParams) getIntent().getSerializableExtra(PARAM);
        if (params != null && !TextUtils.isEmpty(params.url)) {
            initStatusBarStyle(params.fullScreen);
            setContentView(R.layout.web_webview_activity);
            FragmentManager fragmentManager = getSupportFragmentManager();
            // After the activity is recreated, the fragment manager still holds the earlier
            // fragment under this tag, so it is reused rather than a second copy being added.
            mFragment = (WebOnlineFragment) fragmentManager.findFragmentByTag(AbsWebViewFragment.FRAGMENT_TAG);
            if (mFragment == null) {
                // Subclasses can override getWebOnlineFragment to change the fragment that is
                // created here.
                mFragment = getWebOnlineFragment(params);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.content_frame, mFragment, AbsWebViewFragment.FRAGMENT_TAG);
                fragmentTransaction.commit();
            }
        } else {
            // A missing parameter object or an empty url shows a short message and closes the
            // activity.
            T.showShort(R.string.web_error_url_illegal);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mFragment != null) {
                // The fragment gets two chances to consume the back key, checkBackClick first and
                // then onBack. Only when both return false does the default handling close the
                // activity.
                if (mFragment.checkBackClick()) {
                    return true;
                }
                if (mFragment.onBack()) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mFragment != null) {
            mFragment.onNewIntent(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results reach only the command set most recently through setCommand, and it sees them
        // before the superclass does.
        if (command != null) {
            command.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void setCommand(ApplyForPermissionCommand command) {
        this.command = command;
    }
}
