/*
 * Shows the H5 index page, with an optional back toolbar chosen through newInstance's argument.
 * initContent takes the page location from a ZaldeMexIndexActivity host's intent, or from an
 * intent it builds itself, then requests it with two headers. onInterruptExecuteScript handles a
 * fixed set of command hosts. Every other command goes to a fresh JsCommandRouter with
 * commandScriptListener, which opens new pages and toggles a waiting dialog. The fragment listens
 * on EventBus from onCreate to onDestroy, and each page success replays the last status pushed
 * through dispatchStatusEvent.
 */
package com.renvozo.meitupic.modularcloudfilter.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.renvozo.bean.CloudOpenDialogBean;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.framework.activity.AbsWebviewH5Activity;
import com.renvozo.meitupic.framework.js.JsCommandRouter;
import com.renvozo.meitupic.modularcloudfilter.R;
import com.renvozo.meitupic.modularcloudfilter.bean.SmartProgramEvent;
import com.renvozo.meitupic.modularcloudfilter.util.ZaldeMexUtils;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.listener.CommonWebViewListener;
import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.webview.mtscript.OpenWebViewConfig;
import com.renvozo.webview.utils.MTCommandWebH5Utils;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.bridge.ModuleBridge;
import app.camera.settings.CameraSettings;
import app.filter.ZaldeMexLogger;
import app.filter.WebCommandListener;
import app.network.ApiUrls;
import app.state2.AppFlags;
import app.webview.WebViewParamParser;
import app.window.WindowInsetsUtils;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.mtxx.global.config.AppConfig;
import counter.IntValueHolder;
import weblistener.WebViewProtocolHelper;
import json.JsonUtils;
import notch.NotchUtil;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 云滤镜 H5 页面 Fragment
 */
public class ZaldeMexIndexFragment extends BaseZaldeMexFragment implements CommonWebViewListener, View.OnClickListener {

    /**
     * Argument key written by newInstance and read in initContent.
     */
    private static final String SHOW_BACK_BUTTON = "showBackButton";

    /**
     * Created lazily in dispatchStatusEvent and reused for every later status.
     */
    private SmartProgramEvent smartProgramEvent;
    /**
     * Replaced by a new router on each command that this fragment does not handle itself.
     */
    private JsCommandRouter jsCommandHandler;

    /**
     * -1 until dispatchStatusEvent runs; onPageSuccess sends this value again after every load.
     */
    private int lastStatus = -1;
    private boolean pageLoaded = false;
    /**
     * Created on the first show request and then reused.
     */
    private Dialog waitingDialog;

    /**
     * H5 命令回调：打开新页面、切换 loading 状态
     *
     * @see WebCommandListener
     */
    private MTCommandScriptListener commandScriptListener = new WebCommandListener() {
        //打开新的Web页面
        @Override
        public void onOpenWebViewActivity(Context context, boolean hasCustomTitle, String url, String title, OpenWebViewConfig inConfig) {
            // The new page always opens in ZaldeMexCommonActivity, with the given title options.
            Intent intent = ZaldeMexUtils.buildActivityIntent(hasCustomTitle,
                    url,
                    title,
                    ZaldeMexCommonActivity.class);
            startActivity(intent);
        }

        //Loading条的显示和隐藏
        @Override
        public void onWebViewLoadingStateChanged(Context context, boolean isShow) {
            if (isShow) {
                // Built only once; being cancelable, the user can dismiss it with back.
                if (null == waitingDialog) {
                    waitingDialog = new WaitingDialog(getActivity());
                    waitingDialog.setCancelable(true);
                }
                waitingDialog.show();
            } else {
                // Dismisses only a dialog that was created and is currently showing.
                if (null != waitingDialog) {
                    if (waitingDialog.isShowing()) {
                        waitingDialog.dismiss();
                    }
                }
            }
        }
    };

    private void executeAbTestTask(Uri uri) {
        // Builds the AB-test script from the command URI and runs it against this fragment's web
        // view.
        ModuleBridge.createMtxxAbTestScript(getActivity(), webView, uri).execute();
    }

    private void handleButtonAction(int type) {
        //type为1时打开WiFi设置
        if (type == 1) {
            // Any type other than 1 does nothing.
            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
        }
    }

    //点击返回按钮关闭页面
    private void onBackClick(View v)
    {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    //实例化
    public static ZaldeMexIndexFragment newInstance(boolean showBackButton)
    {
        // The flag travels in the arguments bundle, so it is still there when the fragment is
        // recreated, and initContent reads it.
        ZaldeMexIndexFragment fragment = new ZaldeMexIndexFragment();
        Bundle args = new Bundle();
        args.putBoolean(SHOW_BACK_BUTTON, showBackButton);
        fragment.setArguments(args);
        return fragment;
    }

    //显示H5请求的对话框
    private void showOpenDialog(Uri inUri) {
        // parseWithModel turns the URI into a CloudOpenDialogBean and hands it to onModelParsed.
        webViewHelper.parseWithModel(inUri, new WebViewParamParser.ModelCallback<CloudOpenDialogBean>(CloudOpenDialogBean.class) {
            @Override
            public void onModelParsed(CloudOpenDialogBean inBean)
            {
                CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(getActivity())
                        .setMessage(inBean.getContent())
                        .setTitle(inBean.getTitle());

                //有两个按钮时才设置按钮
                if (null != inBean.getButton() && inBean.getButton().size() == 2) {
                    // Buttons are added only when there are exactly two: the first becomes the
                    // negative button and the second the positive one. A list of one or three
                    // leaves the dialog with no buttons.
                    builder.setNegativeButton(inBean.getButton().get(0).getTitle(), (dialog, which) -> onFirstButtonClick(inBean, dialog, which));
                    builder.setPositiveButton(inBean.getButton().get(1).getTitle(), (dialog, which) -> onSecondButtonClick(inBean, dialog, which));
                }

                builder.createWithStyle(1)
                        .show();
            }

            private void onFirstButtonClick(CloudOpenDialogBean inBean, DialogInterface dialog, int which)
            {
                // Looks up the type of the button that was pressed and hands it to
                // handleButtonAction.
                int nType = inBean.getButton().get(0).getType();
                handleButtonAction(nType);
            }

            private void onSecondButtonClick(CloudOpenDialogBean inBean, DialogInterface dialog, int which)
            {
                int nType = inBean.getButton().get(1).getType();
                handleButtonAction(nType);
            }
        });
    }

    //后退事件
    void goBackOrFinish() {
        // webView has no null check here, so this is only valid while the view exists. It is
        // reached from onClick and from the goBack command.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (null != getActivity()) {
                getActivity().finish();
            }
        }
    }

    //发送JavceScript代码到Web端
    public void dispatchStatusEvent(int inStatus) {

        // The first call creates the event with an empty private_album bean, so the null check
        // below passes from then on.
        if (smartProgramEvent == null) {
            smartProgramEvent = new SmartProgramEvent();
            smartProgramEvent.setPrivate_album(new SmartProgramEvent.SmartProgramEventBean());
        }
        if (smartProgramEvent.getPrivate_album() != null) {
            // The status is sent as a string; for example, inStatus 3 sets content_number to "3".
            smartProgramEvent.getPrivate_album().setContent_number(inStatus + "");
        }

        // The event object is serialized with Gson and passed as the payload of a javascript: URL
        // that calls the page's dispatchEvent.
        String js = "javascript:MTJs.dispatchEvent('_minapp_status_event_'," + JsonUtils.getGson().toJson(smartProgramEvent) + ")";
        if (null != webView) {
            webView.loadUrl(js);
        }

        // Saved even when webView is null, so the next onPageSuccess still delivers it.
        this.lastStatus = inStatus;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if (null != webView) {
            webView.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onClick(View inView) {
        // Clicks are ignored unless a live AbsWebviewH5Activity hosts the fragment.
        AbsWebviewH5Activity h5Activity = getH5Activity();
        if (null == h5Activity) {
            return;
        }

        goBackOrFinish();
    }

    //onCreate里注册Event
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so @Subscribe events arrive only during
        // that span.
        EventBus.getDefault().register(this);
    }

    //onDestroy里反注册Event
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    //收到值为2的事件时通知H5移除TipsInfo
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IntValueHolder holder) {
        // Only the value 2 triggers the removeTipsInfo event; any other value is ignored.
        if (holder.getValue() == 2) {
            if (null != webView) {
                String tipDeleteStr = "javascript:MTJs.dispatchEvent('_eventListeners_',{name:'removeTipsInfo',data:{}})";
                webView.loadUrl(tipDeleteStr);
            }
        }
    }

    //拦截Javascript 事件
    @Override
    public boolean onInterruptExecuteScript(CommonWebView inView, Uri inUri) {
        // The hosts matched below return true. "community" is consumed only when its last path
        // segment equals private_album, ignoring case; otherwise it falls through to the router.
        if (inUri.getHost() == null) {
            return false;
        }
        switch (inUri.getHost()) {
            case "goHome":
                goHome();
                return true;
            case "goBack":
                goBackOrFinish();
                return true;
            case "refresh":
                if (null != webView) {
                    webView.reload();
                }
                return true;
            case "abtest":
                executeAbTestTask(inUri);
                return true;
            case "openDialog":
                showOpenDialog(inUri);
                return true;

            case "community":
                if ("private_album".equalsIgnoreCase(inUri.getLastPathSegment())) {
                    ModuleBridge.startMelveBexActivity(getActivity());
                    return true;
                }
                break;
        }

        // Each unhandled command builds a router from the current activity and the calling view,
        // and the router's result becomes this method's return value.
        jsCommandHandler = new JsCommandRouter(getActivity(), inView);
        return jsCommandHandler.routeCommand(webView, inUri, commandScriptListener);
    }

    //页面加载失败
    @Override
    public void onPageError(WebView inWebView, int inErrorCode, String inDescription, String inFailingUrl) {
        ZaldeMexLogger.logInfo("载入页面失败 " + inFailingUrl);
    }

    //页面加载成功
    @Override
    public void onPageSuccess(WebView inWebView, String inUrl) {
        // Replays the last status after each load. If none was ever dispatched, -1 is sent.
        pageLoaded = true;
        dispatchStatusEvent(lastStatus);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppConfig.retryLimit = 10;
        // AppFlags.enabled acts as a one-shot static flag: one resume reloads the page and clears
        // it, and later resumes skip the reload until it is set again.
        if (AppFlags.enabled) {
            webView.reload();
            AppFlags.enabled = false;
        }
    }

    @Override
    public boolean onInterceptIntent(Context context, Intent intent, String uri) {
        return WebViewProtocolHelper.onInterceptIntent(this, context, intent, uri);
    }

    @Override
    public boolean onExecuteUnKnownScheme(CommonWebView webView, Uri uri) {
        return false;
    }

    @Override
    public boolean onInterruptDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        return false;
    }

    @Override
    public boolean onInterruptInitJavaScript(CommonWebView webView) {
        return false;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        //nothing to do
    }

    @Override
    public void onPageStarted(android.webkit.WebView webView, String url, Bitmap favicon) {
        WebViewProtocolHelper.onPageStarted(this, webView, url, favicon);
    }

    @Override
    public void onPageError(android.webkit.WebView webView, int errorCode, String description, String failingUrl) {
        WebViewProtocolHelper.onPageError(this, webView, errorCode, description, failingUrl);
    }

    @Override
    public void onPageSuccess(android.webkit.WebView webView, String url) {
        WebViewProtocolHelper.onPageSuccess(this, webView, url);
    }

    @Override
    protected void initContent(View rootView, Bundle savedInstanceState) {
        Map<String, String> reqHeaders = new HashMap<>();
        reqHeaders.put("isTestInterface", ApiUrls.isOnlineEnv() ? "0" : "1");
        // community_enable is "0" when resumeToHomePage is true and "1" otherwise.
        reqHeaders.put("community_enable", CameraSettings.resumeToHomePage.getBoolean() ? "0" : "1");

        Bundle arguments = getArguments();
        // Without arguments, or with the flag false, the toolbar keeps its layout visibility and
        // no back listener is attached.
        if (null != arguments && arguments.getBoolean(SHOW_BACK_BUTTON)) {
            View toolBar = rootView.findViewById(R.id.toolbar);
            View topLayout = rootView.findViewById(R.id.top_layout);

            // On devices with a notch, the top layout grows by the status-bar height; for example,
            // a 100 px layout with a 60 px status bar becomes 160 px.
            if (NotchUtil.hasNotch()) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) topLayout.getLayoutParams();
                lp.height = lp.height + WindowInsetsUtils.getStatusBarHeight();
                topLayout.setLayoutParams(lp);
            }

            toolBar.setVisibility(View.VISIBLE);
            View melvebex_back = rootView.findViewById(R.id.melvebex_back);
            // The back button finishes the host activity, not the web history.
            melvebex_back.setOnClickListener(this::onBackClick);
        }

        Intent intent;
        // Only ZaldeMexIndexActivity supplies the page extras. Other hosts get an intent built
        // here.
        if (getActivity() instanceof ZaldeMexIndexActivity) {
            intent = getActivity().getIntent();
        } else {
            // Hosts other than ZaldeMexIndexActivity load the page from this built intent instead
            // of their own.
            intent = ZaldeMexUtils.createZaldeMexIntent(getActivity(), "");
        }

        String onlineHtmlFile = null;
        String localModular = null;
        String localAssetsRelativePath = null;
        String htmlData = null;

        if (null != intent) {
            onlineHtmlFile = intent.getStringExtra("EXTRA_ONLINE_HTML_FILE");
            // Unlike the common fragment, an empty index path does not finish the host. The
            // request then goes out with a null online file and the local extras.
            if (TextUtils.isEmpty(onlineHtmlFile)) {
                localModular = intent.getStringExtra("EXTRA_LOCAL_MODULAR");
                localAssetsRelativePath = intent.getStringExtra("EXTRA_LOCAL_ASSETS_RELATIVE_PATH");
                String localIndexRelativePath = intent.getStringExtra("EXTRA_LOCAL_INDEX_RELATIVE_PATH");
                String absoluteIndexPath = MTCommandWebH5Utils.getAbsoluteIndexPath(localModular, localIndexRelativePath);
                if (!TextUtils.isEmpty(absoluteIndexPath)) {
                    Uri uri = Uri.fromFile(new File(absoluteIndexPath));
                    onlineHtmlFile = uri.toString();
                }
            }
            htmlData = intent.getStringExtra("EXTRA_DATA");
        }

        // Reported only on a fresh creation, not when the fragment is recreated from saved state.
        if (null == savedInstanceState) {
            EventReporter.onEvent("zaldemex_enter");
        }

        registerForContextMenu(webView);
        webView.setCommonWebViewListener(this);
        webView.setMTCommonCommandScriptListener(scriptExpandListener);
        webView.setIsNeedShowErrorPage(false);
        webView.setIsCanSaveImageOnLongPress(false);

        // Runs after the listeners are attached, so the first page callbacks reach this fragment.
        webView.request(onlineHtmlFile, localModular, localAssetsRelativePath, htmlData, reqHeaders);
    }

}
