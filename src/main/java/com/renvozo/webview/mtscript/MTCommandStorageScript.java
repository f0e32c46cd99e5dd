/*
 * Serves the page's localstorageget and localstorageset commands for whitelisted hosts. The JSON
 * params are parsed into a key and value, then the protocol URI's host picks a read or a write.
 * Each runs on a new thread and posts its reply to the page: the stored value or code 110 for
 * reads, the default reply for writes.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.MTCommandWebH5Utils;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.Utils;

import org.json.JSONObject;

/**
 * 处理 MTJS 传递进来的 localstorage 读写请求
 */
public class MTCommandStorageScript extends MTScript {
    // 获取本地存储
    public static final String MT_SCRIPT_GET = "localstorageget";
    // 设置本地存储
    public static final String MT_SCRIPT_SET = "localstorageset";

    public MTCommandStorageScript(Activity activity, CommonWebView webView, Uri mUri) {
        super(activity, webView, mUri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean execute() {
        // Returns true, so the command counts as handled, but the page gets no reply.
        if (!isWhiteListHost()) {
            Utils.w("MTScript", "current url is not in WHITE LIST.");
            return true;
        }

        requestParams(new MTScriptParamsCallback<Model>(Model.class) {
            @Override
            protected void notify(String params) {
                // Null params end the command with no reply to the page.
                if (params == null) {
                    return;
                }
                Model modelMT = new Model();
                // Missing keys become empty strings via optString; malformed JSON leaves both
                // fields null and the model is still passed on.
                try {
                    JSONObject obj = new JSONObject(params);
                    modelMT.key = obj.optString("key");
                    modelMT.value = obj.optString("value");
                } catch (Exception ignore) {

                }
                onReceiveValue(modelMT);
            }

            @Override
            public void onReceiveValue(Model model) {
                execute(model);
            }
        });
        return true;
    }

    protected boolean execute(final Model model) {
        Uri uri = getProtocolUri();
        if (uri == null) {
            return false;
        }
        final String scriptType = uri.getHost();
        // 根据 mtscript 执行相应的事件
        boolean doGet = !TextUtils.isEmpty(scriptType)
                && MT_SCRIPT_GET.equals(scriptType);
        if (doGet) {
            final String key = model.key;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String result = MTCommandWebH5Utils.getKeyValueFromFile(key);
                    // A missing or empty stored value is answered with code 110 instead.
                    if (TextUtils.isEmpty(result)) {
                        result = " {'code':110} ";
                    }
                    doJsPostMessage(MTJavaScriptFactory.createJsPostString(getHandlerCode(), result));
                }
            }, "CommonWebView-MTCommandStorageScript-get").start();
        } else {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    MTCommandWebH5Utils.saveKeyValue2File(model.key, model.value);
                    doJsPostMessage(getDefaultCmdJsPost());
                }
            }, "CommonWebView-MTCommandStorageScript-set").start();
        }
        return true;
    }

    public static class Model implements UnProguard {
        public String key;
        public String value;
    }
}
