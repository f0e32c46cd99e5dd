/*
 * Handles sharePageInfo by reading description, image, link and title from the page and passing
 * them to the listener's share hook with a callback. The callback answers the page asynchronously:
 * a typed success sends {type:'...'}, a plain success sends the default message, and failure sends
 * code 110. Without a listener or activity nothing is shared and the page gets no reply.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.Utils;

/*
 * 引出式分享的脚本实现
 * */
public class MTCommandSharePageInfoScript extends MTScript {

	public static final String MT_SCRIPT = "sharePageInfo";

	public MTCommandSharePageInfoScript(Activity context, CommonWebView webView, Uri uri) {
		super(context, webView, uri);
	}

	@Override
	public boolean execute() {
		requestParams(new MTScriptParamsCallback<Model>(Model.class) {
			@Override
			public void onReceiveValue(final Model model) {
				final String shareContent = model.description;
				final String shareImageUrl = model.image;
				final String link = model.link;
				final String title = model.title;
				Utils.d("MTScript",
						"title==" + title + "==" + "localUri=" + getUriString()
								+ " shareContent=" + shareContent
								+ " shareImageUrl=" + shareImageUrl
								+ " link:" + link
				);
				final Activity activity = getActivity();
				final MTCommandScriptListener listener = mCommandScriptListener;
				// Both are read once here, so the callback keeps this listener even if
				// mCommandScriptListener changes later.
				if (listener != null && activity != null) {
					listener.onWebViewShare(activity,
							shareImageUrl, title, shareContent, link, new MTCommandScriptListener.ShareCallback() {
								@Override
								public void onShareSuccess(String shareType) {
									// shareType is placed between single quotes in a JavaScript
									// object literal, so "sms" becomes {type:'sms'}.
									MTCommandSharePageInfoScript.this.doJsPostMessage(
											MTJavaScriptFactory.createJsPostString(getHandlerCode(),
													"{type:'" + shareType + "'}"));
								}

								@Override
								public void onShareFailure() {
									MTCommandSharePageInfoScript.this.doJsPostMessage(
											MTJavaScriptFactory.createJsPostString(getHandlerCode(), 110));
								}

								@Override
								public void onShareSuccess() {
									MTCommandSharePageInfoScript.this.doJsPostMessage(getDefaultCmdJsPost());
								}
							});
				}
			}
		});
		// Returns at once; the result reaches the page only through the share callback.
		return true;
	}

	@Override
	public boolean isNeedProcessInterval() {
		// True makes the executor drop a repeat share call that arrives within 500 ms of the last
		// one.
		return true;
	}

	public static class Model implements UnProguard {
		public String description;
		public String image;
		public String link;
		public String title;
	}

}
