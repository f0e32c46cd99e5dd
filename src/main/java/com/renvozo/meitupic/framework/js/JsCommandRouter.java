/*
 * Turns commands from a web page, sent as URIs, into native actions, choosing the action by the
 * URI host. handleCommand routes only when the hosting activity implements
 * MTCommandScriptListener, and then passes that activity to routeCommand as the listener.
 * routeCommand either acts at once (reload, back, home), runs one of the script classes in this
 * package, or hands the URI to CommandDispatcher. Its boolean result tells the caller whether the
 * host was recognised.
 */
package com.renvozo.meitupic.framework.js;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.listener.MTCommandScriptListener;

import analytics.CommunityUriUtil;

import app.bridge.ModuleBridge;
import app.webhandler.CommandDispatcher;

/**
 * 路由控制器
 */
public class JsCommandRouter {

    private Activity activity;
    private CommonWebView webView;

    public JsCommandRouter(Activity activity, CommonWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Steps back through the web view's history while there is any, and closes the activity only
     * when there is none; with no activity it does nothing.
     */
    private void goBackOrFinish() {
        if (activity == null) {
            return;
        }

        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            activity.finish();
        }
    }

    /**
     * The intent is limited to this app's own package, and SINGLE_TOP with CLEAR_TOP reuses a
     * running home screen and clears the activities above it instead of stacking a new one.
     */
    protected void goHome() {
        Intent intent = new Intent();
        intent.setAction("com.renvozo.intent.action.GO_HOME");
        intent.setPackage(BaseApplication.getApplication().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * The dispatcher needs a listener, so an activity that does not implement
     * MTCommandScriptListener makes every command go unhandled (false).
     */
    public boolean handleCommand(CommonWebView webView, Uri protocolUri) {
        if (activity instanceof MTCommandScriptListener) {
            return routeCommand(webView, protocolUri, (MTCommandScriptListener) activity);
        } else {
            return false;
        }
    }

    public boolean routeCommand(final CommonWebView webView, Uri protocolUri,
            MTCommandScriptListener listener) {
        String scheme = protocolUri.getScheme();

        // A URI with no scheme reports true, as handled, even though no action runs.
        if (scheme == null) {
            return true;
        }

        String host = protocolUri.getHost();

        // An empty or missing host returns false so the caller can treat the URI some other way.
        if (host == null || TextUtils.isEmpty(host)) {
            return false;
        }

        boolean canHandle = true;

        // Matching is exact and case-sensitive, so "AutoBeauty" must arrive with that casing.
        switch (host) {
            case "refresh":
                if (null != webView) {
                    webView.reload();
                }
                break;
            case "openDialog":
                // The script classes get the web view stored in the constructor, while refresh and
                // the dispatcher branches use the one passed to this method.
                OpenDialogScript dialogScript = new OpenDialogScript(activity, this.webView, protocolUri);
                dialogScript.execute();
                break;
            case "memberCenter":
                // Here the result depends on whether the dispatcher accepted the URI, not on this
                // switch.
                canHandle = CommandDispatcher.handleCommandWithListener(activity, webView, protocolUri, listener);
                break;
            case "share":
                ShareScript shareScript = new ShareScript(activity, this.webView, protocolUri);
                shareScript.execute();
                break;
            case "meihua":
            case "meltenor":
            case "meirong":
            case "sketchselfie":
            case "puzzle":
            case "AutoBeauty":
            case "camera":
            case "redirectModular":
            case "webview":
            case "community":
            case "link":
                // Every feed-style host gets community type 0 appended before dispatch, and the
                // rewritten URI is the one the dispatcher receives.
                protocolUri = CommunityUriUtil.appendCommunityTypeForFeed(protocolUri, 0);
                canHandle = CommandDispatcher.handleCommandWithListener(activity, webView, protocolUri, listener);
                break;
            case "goBack":
                goBackOrFinish();
                break;
            case "goHome":
                goHome();
                break;
            case "redEnvelopeInfo":
                RedEnvelopeInfoScript redEnvelopeInfoScript = new RedEnvelopeInfoScript(activity, this.webView, protocolUri);
                redEnvelopeInfoScript.execute();
                break;

            case "abtest":
                ModuleBridge.createMtxxAbTestScript(activity, this.webView, protocolUri)
                        .execute();
                break;

            // Any host not listed above returns false.
            default:
                canHandle = false;
        }

        return canHandle;
    }
}
