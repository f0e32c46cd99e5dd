/*
 * Sends the current session key, together with the static code and user name, back to the web page
 * as JSON through a JavaScript postMessage call. Both static fields are shared by every instance
 * and are read only when execute runs, so they must hold their values before this script runs.
 */
package com.renvozo.meitupic.framework.js;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.bean.RedEvelBean;
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.webview.core.CommonWebView;

import app.script2.ScriptBase;

/**
 * 幸运红包领取码和用户名脚本
 */
public class RedEnvelopeInfoScript extends ScriptBase {

    /**
     * userName starts as an empty string and code starts as null until someone assigns them.
     */
    public static String userName = "";
    public static String code;

    public RedEnvelopeInfoScript(Activity activity, CommonWebView webView, Uri protocolUri) {
        super(activity, webView, protocolUri);
    }

    @Override
    public boolean canHandle() {
        return false;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean execute() {
        sendRedEnvelopeInfo();
        return true;
    }

    private void sendRedEnvelopeInfo() {
        // With no activity, nothing is posted to the page.
        if (getActivity() == null) {
            return;
        }
        RedEvelBean bean = new RedEvelBean();
        bean.setAccess_token(AccountLoginHelper.getSessionKey());
        bean.setCode(code);
        bean.setUserName(userName);
        final String result = GsonHolder.get().toJson(bean);
        // The handler code from ScriptBase tells the page which callback receives the data, and
        // the JSON is placed in the script as a literal object.
        final String jsCode = "javascript:" + "MTJs.postMessage({handler: " + getHandlerCode() +
                ", data: " + result + "});";
        getWebView().loadUrl(jsCode);
    }
}
