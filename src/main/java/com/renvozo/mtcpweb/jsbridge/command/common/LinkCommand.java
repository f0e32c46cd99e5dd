/*
 * Opens a URL requested by the page in a new online web activity. The callback drops empty URLs,
 * converts percent signs with WebURLUtils.convertPercent and URL-decodes the result as UTF-8. It
 * then launches through WebLauncher, with the menu setting taken from show_shareButton.
 */
package com.renvozo.mtcpweb.jsbridge.command.common;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.mtcpweb.LaunchWebParams;
import com.renvozo.mtcpweb.WebLauncher;
import com.renvozo.mtcpweb.jsbridge.command.JavascriptCommand;
import com.renvozo.mtcpweb.util.WebURLUtils;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTScript;
import com.renvozo.webview.utils.UnProguard;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class LinkCommand extends JavascriptCommand {

    public LinkCommand(@NonNull Activity activity, @NonNull CommonWebView commonWebView, @NonNull Uri uri) {
        super(activity, commonWebView, uri);
    }

    @Override
    public void handleWork() {
        requestParams(new MTScript.MTScriptParamsCallback<Model>(Model.class) {
            @Override
            protected void onReceiveValue(Model model) {
                if (TextUtils.isEmpty(model.url)) {
                    return;
                }
                String decodeUrl;
                try {
                    //先转换百分号再解码
                    decodeUrl = URLDecoder.decode(WebURLUtils.convertPercent(model.url), "UTF-8");
                    // The builder gets the decoded URL and an empty second argument. setShowMenu
                    // follows show_shareButton, a primitive that stays false unless the page's
                    // parameters set it.
                    LaunchWebParams params = new LaunchWebParams.Builder(decodeUrl, "")
                            .setShowMenu(model.show_shareButton)
                            .create();
                    WebLauncher.openOnlineWebActivity(mActivity, params);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static class Model implements UnProguard {
        public String url;              //要打开的地址
        public boolean show_shareButton; //是否显示分享控件

    }
}
