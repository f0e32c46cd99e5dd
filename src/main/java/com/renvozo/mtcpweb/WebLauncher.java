/*
 * Starts web content from app code or from URIs. openActivityByScheme is the general entry point:
 * MTEC-style URIs go to MTSchemeTransfer, then launchByScheme handles the openurl, web, webview,
 * mwp and user hosts, then SDKCaller.callUnkownScheme gets a chance, and finally the URI is opened
 * with ACTION_VIEW. Every launch goes through startActivity, which adds FLAG_ACTIVITY_NEW_TASK
 * when the context is an Application. createOnlineWebFragment builds the fragment directly and
 * turns the menu off when there is no network.
 */
package com.renvozo.mtcpweb;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcpweb.WebConfig.Online;
import com.renvozo.mtcpweb.manager.SDKCaller;
import com.renvozo.util.ContextUtils;
import com.renvozo.mtcpweb.util.T;
import com.renvozo.mtcpweb.util.WebURLUtils;
import com.renvozo.schemetransfer.MTSchemeTransfer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import utils.NetworkUtils;

/**
 * WebLauncher - web启动类
 */
public class WebLauncher {

    /**
     * 外跳Web
     */
    public static final String HOST_WEB = "web";

    /**
     * 外跳内置Web
     */
    public static final String HOST_WEBVIEW = "webview";

    /**
     * 启动多Tab页面
     */
    public static final String HOST_MULTI_WEB_PAGE = "mwp";

    /**
     * URL调转
     */
    public static final String HOST_OPEN_URL = "openurl";

    /**
     * 用户主页
     */
    public static final String HOST_USER = "user";


    /**
     * 网页URL
     */
    public static final String PARAM_URL = "url";

    /**
     * 是否显示菜单（内置浏览器可以显示三个点）
     */
    public static final String PARAM_SHARE = "share";

    /**
     * 关闭当前页面
     */
    public static final String PARAM_CLOSE = "close";

    /**
     * The only value of the share and close query parameters that counts as on.
     */
    private final static String FLAG_ENABLE = "1";

    /**
     * 新建一个{@link WebOnlineFragment}，在线Web加载
     *
     * @param params {@link LaunchWebParams}
     * @return {@link WebOnlineFragment}
     */
    public static WebOnlineFragment createOnlineWebFragment(@NonNull LaunchWebParams params) {
        // When there is no network and a menu was requested, a copy is built with showMenu false,
        // carrying over url, title, checkUrl, top bar, transData and the advertise model.
        // Otherwise the caller's params are used unchanged.
        LaunchWebParams newParams = params;
        //无网时若显示菜单，则重建参数
        if (params.showMenu && !NetworkUtils.isNetEnable(BaseApplication.getApplication())) {
            newParams = new LaunchWebParams.Builder(params.url, params.title)
                    .setCheckUrl(params.checkUrl)
                    //无网不显示菜单
                    .setShowMenu(false)
                    .setTopBar(params.enableTopBar)
                    .setTransData(params.transData)
                    .setAdvertiseWebModel(params.getAdvertiseWebModel()).create();
        }
        return WebOnlineFragment.newInstance(newParams);
    }

    /**
     * 使用 SCHEME 跳转
     *
     * @param context Context
     * @param uri     {@link Uri}
     * @return true 如果SCHEME命中了内置配置，反之false @sampleUri webview://?url=%E5%AD%97%E7%AC%A6%E8%BF%87%E5%A4%9A%E7%9A%84URL%E9%9D%9E%E6%B3%95&share=1&close=1
     */
    public static boolean launchByScheme(Context context, Uri uri) {
        // A null context, uri or host means the URI is reported as not handled.
        if (context == null || uri == null) {
            return false;
        }
        if (uri.getHost() == null) {
            return false;
        }
        // Only the default branch clears this, so any listed host returns true even if its
        // handling throws and is caught.
        boolean isMatch = true;
        switch (uri.getHost()) {
            case HOST_OPEN_URL:
                try {
                    // The url query value is handed to the system as an ACTION_VIEW intent; any
                    // exception, such as no activity to handle it, is printed.
                    final String url = uri.getQueryParameter(PARAM_URL);
                    startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case HOST_WEB:
            case HOST_WEBVIEW:
                try {
                    String url = uri.getQueryParameter(PARAM_URL);
                    String share = uri.getQueryParameter(PARAM_SHARE);
                    String close = uri.getQueryParameter(PARAM_CLOSE);
                    if (!TextUtils.isEmpty(url)) {
                        // URLs starting with "mtec" are given to MTSchemeTransfer as they are,
                        // without the extra decoding below.
                        if (url.startsWith("mtec")) {
                            //如果是MTEC内置协议，直接跳转
                            try {
                                MTSchemeTransfer.getInstance().processUri(context, Uri.parse(url));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // getQueryParameter has already decoded the value once; it is
                            // converted and decoded again here. The menu shows when share is
                            // missing, empty or "1", so share=0 hides it. The page title is left
                            // empty.
                            url = URLDecoder.decode(WebURLUtils.convertPercent(url), "UTF-8");
                            boolean showMenu = TextUtils.isEmpty(share) || FLAG_ENABLE.equals(share);
                            WebLauncher.openOnlineWebActivity(context, new LaunchWebParams.Builder(url, "").setShowMenu(showMenu).create());
                        }
                    }
                    // close=1 finishes the calling activity after any launch above, even when url
                    // was empty, but only if the context is an Activity.
                    if (FLAG_ENABLE.equals(close) && context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case HOST_MULTI_WEB_PAGE:
                try {
                    // The raw param value is passed on; MultiWebActivity does its own decoding and
                    // JSON parsing.
                    String param = uri.getQueryParameter(Online.ARG_PARAM);
                    openMultiWebActivity(context, param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case HOST_USER:
                // The id query value and the full URI go to the SDK callback; nothing is launched
                // here.
                SDKCaller.callUserPageScheme(context, uri.getQueryParameter("id"), uri);
                break;
            default:
                isMatch = false;
                break;
        }

        return isMatch;
    }

    /**
     * {@link Activity} 跳转，支持内置浏览器/外跳浏览器/一方内置SCHEME
     *
     * @param context {@link Context}
     * @param uri     {@link Uri}
     */
    public static void openActivityByScheme(@NonNull Context context, @NonNull Uri uri) {
        // Guards against null even though the parameter is annotated NonNull.
        if (uri == null) {
            return;
        }
        // Does nothing when ContextUtils reports the context as not usable.
        if (!ContextUtils.isContextValid(context)) {
            return;
        }
        try {
            if (WebURLUtils.isMTECScheme(uri)) {
                //MTEC / MTUI
                MTSchemeTransfer.getInstance().processUri(context, uri);
            } else if (!launchByScheme(context, uri)) {
                // Runs only when launchByScheme did not match the host; if the SDK callback also
                // declines, the URI is opened with ACTION_VIEW.
                if (!SDKCaller.callUnkownScheme(context, uri)) {
                    startActivity(context, new Intent(Intent.ACTION_VIEW, uri));
                }
            }
        } catch (Exception e) {
            // Any exception thrown by the chain above, including a failed launch, is printed and
            // shown as a short web_illegal_url toast.
            e.printStackTrace();
            T.showShort(R.string.web_illegal_url);
        }

    }

    /**
     * 在{@link MultiWebActivity}页面，多TAB加载URL
     *
     * @param context Context
     * @param param   @sampleUrl [{"title":"tag9","url":""},{"title":"tag2","url":""},{"title":"tag3",
     *                "url":""},{"title":"tag4","url":""},{"title":"tag5","url":""},{"title":"tag6",
     *                "url":""},{"title":"tag7","url": ""},{"title":"tag8","url":""}]
     */
    public static void openMultiWebActivity(@NonNull Context context, String param) {
        // param may be null; MultiWebActivity then builds no tabs from it.
        Intent intent = new Intent(context, MultiWebActivity.class);
        intent.putExtra(Online.ARG_PARAM, param);
        startActivity(context, intent);
    }

    /**
     * {@link WebViewActivity} 跳转 URL，必走{@link WebOnlineFragment}
     *
     * @param context {@link Context}
     * @param params  {@link LaunchWebParams}
     */
    public static void openOnlineWebActivity(@NonNull Context context, @NonNull LaunchWebParams params) {
        Intent intent = new Intent(context, WebViewActivity.class);
        // Stored as a Serializable extra under Online.ARG_PARAM.
        intent.putExtra(Online.ARG_PARAM, params);
        startActivity(context, intent);
    }

    /**
     * Intent 跳转
     *
     * @param context {@link Context}
     * @param intent  {@link Intent}
     */
    public static void startActivity(@NonNull Context context, @NonNull Intent intent) {
        // An Application context has no task of its own, so the new activity needs
        // FLAG_ACTIVITY_NEW_TASK; the flag is added to the caller's Intent object. Activity
        // contexts launch into their current task.
        if (context instanceof Application) {
            //如果context是Application，使用 Intent.FLAG_ACTIVITY_NEW_TASK 标识，来启动Activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

}
