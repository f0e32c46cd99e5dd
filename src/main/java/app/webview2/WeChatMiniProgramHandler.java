/*
 * Handles the script command for opening a WeChat mini program by passing the model's id,
 * username, path and type to ShareHelper.
 */
package app.webview2;

import android.app.Activity;

import com.renvozo.meitupic.framework.share.ShareHelper;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.listener.MTCommandScriptHandler;
import com.renvozo.webview.mtscript.MTCommandMiniProgramScript;

/**
 * 微信小程序消息
 */

public class WeChatMiniProgramHandler extends MTCommandScriptHandler {


    @Override
    public void onOpenWeChatMiniProgram(Activity activity, CommonWebView webView, MTCommandMiniProgramScript.Model wxMiniProgramModel) {
        // A null model throws NullPointerException here, before ShareHelper is reached.
        ShareHelper.openWeixinMiniProgramWithType(activity, wxMiniProgramModel.id, wxMiniProgramModel.username, wxMiniProgramModel.path, wxMiniProgramModel.type);
    }
}
