/*
 * Relays the page's miniprogram request, carrying type, username, path and id, to a script handler
 * that opens the mini program. A handler set through setScriptHandler takes precedence over the
 * one from getScriptHandler(). If neither exists or the parsed model is null, a warning is logged
 * and nothing else happens. No reply is posted to the page on any path.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.listener.MTCommandScriptHandler;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.Utils;

/**
 * 小程序
 */
public class MTCommandMiniProgramScript extends MTScript {
	public static final String MT_SCRIPT = "miniprogram";

	/**
	 * Optional override; null means the handler from getScriptHandler() is used at execution time.
	 */
	private MTCommandScriptHandler mScriptHandler = null;

	public MTCommandMiniProgramScript(Activity activity,
									  CommonWebView webView, Uri url) {
		super(activity, webView, url);
	}

	@Override
	public boolean isNeedProcessInterval() {
		return true;
	}

	@Override
	public boolean execute() {
		requestParams(new MTScriptParamsCallback<Model>(Model.class) {
			@Override
			protected void onReceiveValue(Model model) {
				MTCommandScriptHandler scriptHandler;
				if (mScriptHandler != null) {
					scriptHandler = mScriptHandler;
				} else {
					scriptHandler = getScriptHandler();
				}

				if (model == null || scriptHandler == null) {
					Utils.w("CommonWebView", "model or scriptListener == null when we received mini program script!");
					return;
				}

				scriptHandler.onOpenWeChatMiniProgram(getActivity(), getWebView(), model);
			}
		});
		return true;
	}

	public void setScriptHandler(MTCommandScriptHandler scriptHandler) {
		this.mScriptHandler = scriptHandler;
	}

	public static class Model implements UnProguard {
		public int type;
		public String username;
		public String path;
		public String id;
	}
}
