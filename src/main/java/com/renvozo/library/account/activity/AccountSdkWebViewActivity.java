package com.renvozo.library.account.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.renvozo.library.account.R;

import account.cookie.AccountCookieManager;
import account.eventbus.AccountSdkFacade;
import account.web.AccountWebFragment2;

/**
 * Hosts an account web page (AccountWebFragment2): pages of the account module (profile, appeal,
 * bind, agreements) under the account host, or any other URL.
 */
public class AccountSdkWebViewActivity extends BaseAccountSdkActivity {

    /** The account module page showing now, without its hash part; login callbacks go back to it. */
    private static String currentLocalPage;

    /** The URL of an account module page: path under the account host. */
    public static String K5(String path) {
        if (path == null) {
            path = "";
        }
        if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file:")) {
            return path;
        }
        String host = AccountCookieManager.getHostUrl();
        if (path.startsWith("#")) {
            return host + "/index.html" + path;
        }
        return host + (path.startsWith("/") ? "" : "/") + path;
    }

    /** The local account page showing now, or "" when none does. */
    public static String J5() {
        return currentLocalPage == null ? "" : currentLocalPage;
    }

    /** The page a login started from an account page returns its result to; "" when none. */
    public static String getFragmentCount() {
        return J5();
    }

    private static AccountSdkExtra localExtra(String clientId, String path, @Nullable String params) {
        AccountSdkExtra extra = new AccountSdkExtra(clientId);
        extra.url = K5(path) + (TextUtils.isEmpty(params) ? "" : params);
        // no local copy of the account pages is packaged: K5 gives the account host's page, which
        // is loaded as a web page (a local one would be loaded as a file)
        extra.mIsLocalUrl = URLUtil.isFileUrl(extra.url);
        extra.mIsInitMTAppClientInfo = true;
        extra.mLocalModular = AccountSdkFacade.getLocalModular();
        extra.mLocalModularAssetsPath = AccountSdkFacade.getLocalModularAssetsPath();
        return extra;
    }

    private static AccountSdkExtra webExtra(String url, @Nullable String params) {
        AccountSdkExtra extra = new AccountSdkExtra(AccountSdkFacade.getLoginClientId());
        extra.url = url + (TextUtils.isEmpty(params) ? "" : params);
        return extra;
    }

    /** Opens the account module page path for clientId, params appended to its URL. */
    public static void start(Context context, String clientId, String path, @Nullable String params) {
        Intent intent = new Intent(context, AccountSdkWebViewActivity.class);
        intent.putExtra(AccountSdkExtra.class.getSimpleName(), localExtra(clientId, path, params));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void P5(Activity activity, String clientId, String path, @Nullable String params) {
        start(activity, clientId, path, params);
    }

    public static void startWithContext(Context context, String clientId, String path, @Nullable String params) {
        start(context, clientId, path, params);
    }

    public static void startLocalWebPage(Activity activity, String clientId, String path, @Nullable String params) {
        start(activity, clientId, path, params);
    }

    public static void startClientPage(Activity activity, String clientId, String path, @Nullable String params) {
        start(activity, clientId, path, params);
    }

    /** Opens extra's page; a requestCode of 0 or more asks for a result. */
    public static void N5(Activity activity, AccountSdkExtra extra, int requestCode) {
        Intent intent = new Intent(activity, AccountSdkWebViewActivity.class);
        intent.putExtra(AccountSdkExtra.class.getSimpleName(), extra);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /** Opens url as it is, params appended. */
    public static void startWebPage(Activity activity, String url, @Nullable String params, int requestCode) {
        N5(activity, webExtra(url, params), requestCode);
    }

    public static void startForResult(Activity activity, String url, @Nullable String params, int requestCode) {
        startWebPage(activity, url, params, requestCode);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.accountsdk_webview_container);
        setContentView(container);
        AccountSdkExtra extra = getIntent().getParcelableExtra(AccountSdkExtra.class.getSimpleName());
        if (extra == null) {
            extra = webExtra(K5(""), null);
        }
        if (extra.url != null && (extra.mIsLocalUrl || extra.url.startsWith(AccountCookieManager.getHostUrl()))) {
            int hash = extra.url.indexOf('#');
            currentLocalPage = hash >= 0 ? extra.url.substring(0, hash) : extra.url;
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.accountsdk_webview_container, AccountWebFragment2.newInstance(extra), AccountWebFragment2.TAG)
                    .commitNow();
        }
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            currentLocalPage = null;
        }
        super.onDestroy();
    }
}
