/*
 * Turns a URI sent from a web page into an MTScript command and runs it. The scheme picks one of
 * two tables, mtcommand or mt-hogger, and the host picks the script class. execute() then sets the
 * listener and calls the script's own execute(). Scripts that ask for it are throttled through a
 * static map of last-run times keyed by class name, so a repeat within 500 ms is reported as
 * handled without running.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.webview.protocol.DialogProtocol;
import com.renvozo.webview.protocol.LoadingProtocol;
import com.renvozo.webview.protocol.NavigationBarLoading;
import com.renvozo.webview.protocol.NavigationBarTitleProtocol;
import com.renvozo.webview.protocol.SwitchDebugProtocol;
import com.renvozo.webview.protocol.SystemInfoProtocol;
import com.renvozo.webview.protocol.ToastProtocol;
import com.renvozo.webview.protocol.UpdateApp;

import java.util.HashMap;
import java.util.Map;

public class MTCommandScriptExecutor {

	/**
	 * Read and written only inside the synchronized isProcessing; entries are keyed by script
	 * class name and never removed.
	 */
	private static Map<String, Long> lastProcessingTimeMap = new HashMap<String, Long>();

	public final static String MT_COMMAND_SCRIPT = "mtcommand";

	public final static String MT_HOGGER_SCRIPT = "mt-hogger";

	public static MTScript createMTScript(Activity context,
			CommonWebView webView, Uri uri) {
		MTScript result = null;

		// A null URI or a URI without a scheme gives null; scheme matching is case-sensitive and
		// any other scheme also gives null.
		String scheme = uri == null ? null : uri.getScheme();

		if (scheme != null) {
			if (MT_COMMAND_SCRIPT.equals(scheme)) { // mtcommand
				result = parseMTCommandScript(context, webView, uri);
			} else if (MT_HOGGER_SCRIPT.equals(scheme)) { // mt-hogger
				result = parseMTHogger(context, webView, uri);
			}
		}
		return result;
	}

	/**
	 * A case-sensitive prefix test on the raw string that does not look at the host, so true here
	 * does not mean createMTScript will find a script.
	 */
	public static boolean isMTCommandScript(String url) {
		if (!TextUtils.isEmpty(url)
				&& (url.startsWith(MT_COMMAND_SCRIPT) || url
						.startsWith(MT_HOGGER_SCRIPT))) {
			return true;
		}
		return false;
	}

	/**
	 * 防止重复拦截
	 * 
	 * @param className
	 */
	public static synchronized boolean isProcessing(String className) {
		// True when the same class last ran 0 to 499 ms ago, and the current time is stored on
		// every call. Example: calls at t=0, 300 and 900 return false, true, false, since
		// 900-300=600. A negative gap, as when the clock moves back, counts as not processing.
		boolean result = false;
		Long lastProcessTime = lastProcessingTimeMap.get(className);
		if (null != lastProcessTime) {
			long duration = System.currentTimeMillis() - lastProcessTime;
			if (duration >= 0 && duration < 500) {
				result = true;
			}
		}
		lastProcessingTimeMap.put(className, System.currentTimeMillis());
		return result;
	}

	private static MTScript parseMTCommandScript(Activity context,
			CommonWebView webView, Uri uri) {
		// Hosts are compared case-insensitively except appLogin, which uses equals; an unknown
		// host gives null.
		String mtScript = uri.getHost();

		if (TextUtils.isEmpty(mtScript)) {
			return null;
		}

		MTScript result = null;
		if (mtScript.equalsIgnoreCase("closeWebview")) {
			result = new MTCommandCloseScript(context, webView, uri);
		} else if (mtScript
				.equalsIgnoreCase("getNetwork")) {
			result = new MTCommandGetNetworkTypeScript(context, webView, uri);
		} else if (mtScript
				.equalsIgnoreCase(MTCommandRequestProxyScript.MT_SCRIPT_GET)
				|| mtScript
						.equalsIgnoreCase(MTCommandRequestProxyScript.MT_SCRIPT_POST)
				|| mtScript
						.equalsIgnoreCase(MTCommandRequestProxyScript.MT_SCRIPT_GET_MT)
				|| mtScript
						.equalsIgnoreCase(MTCommandRequestProxyScript.MT_SCRIPT_POST_MT)) {
			// All four proxy hosts share one class, which reads the host again to choose GET or
			// POST and the whitelist rule.
			result = new MTCommandRequestProxyScript(context, webView, uri);
		} else if (mtScript
				.equalsIgnoreCase("localstorageget")
				|| mtScript
						.equalsIgnoreCase("localstorageset")) {
			result = new MTCommandStorageScript(context, webView, uri);
		} else if (mtScript.equalsIgnoreCase("openapp")) {
			result = new MTCommandOpenAppScript(context, webView, uri);
		} else if (mtScript
				.equalsIgnoreCase("isappinstalled")) {
			result = new MTCommandCheckAppInstalledScript(context, webView, uri);
		} else if (mtScript.equalsIgnoreCase("link")){
			result = new MTCommandOpenWebViewScript(context, webView, uri);
		} else if(mtScript.equalsIgnoreCase("count")) {
			result = new MTCommandCountScript(context, webView, uri);
		} else if (mtScript.equalsIgnoreCase(MTCommandSharePageInfoScript.MT_SCRIPT)) {
			result = new MTCommandSharePageInfoScript(context, webView, uri);
		} else if (mtScript.equalsIgnoreCase("saveImage")){
			result = new MTCommandDownloadImageScript(context, webView, uri);
		} else if (mtScript.equalsIgnoreCase("downloadmodule")){
			result = new MTCommandDownloadModularScript(context, webView, uri);
		} else if (mtScript
				.equalsIgnoreCase("loading")) {
			result = new MTCommandLoadingScript(context, webView, uri);
		} else if (mtScript
				.equalsIgnoreCase("goBack")) {
			result = new MTCommandGoBackScript(context, webView, uri);
		} else if (mtScript
				.equalsIgnoreCase("clearWebViewHistory")) {
			result = new MTCommandClearHistoryScript(context, webView, uri);
		} else if (mtScript
				.equalsIgnoreCase("getImageBase64")) {
			result = new MTCommandImageBase64GetScript(context, webView, uri);
		} else if (mtScript
				.equalsIgnoreCase("openPhotoLibrary")) {
			result = new MTCommandOpenAlbumScript(context, webView, uri);
		} else if (mtScript
				.equalsIgnoreCase("openCamera")) {
			result = new MTCommandOpenCameraScript(context, webView, uri);
		} else if (mtScript
				.equalsIgnoreCase("sharePhoto")) {
			result = new MTCommandSharePhotoScript(context, webView, uri);
		} else if (mtScript
				.equalsIgnoreCase("setWebViewBouncesEnabled")) {
			result = new MTCommandBouncesEnabledScript(context, webView, uri);
		} else if (mtScript
				.equalsIgnoreCase("drawImage")) {
			result = new MTCommandDrawImageScript(context, webView, uri);
		} else if(mtScript.equalsIgnoreCase("countPage")){
			result = new MTCommandCountPageScript(context, webView, uri);
		} else if(mtScript.equalsIgnoreCase("broadcast")){
			result = new MTCommandBroadcastScript(context, webView, uri);
		} else if (mtScript.equalsIgnoreCase(MTCommandSetTitleScript.MT_SCRIPT)) {
			result = new MTCommandSetTitleScript(context, webView, uri);
		} else if (mtScript.equals("appLogin")) {
			result = new MTCommandOpenLoginScript(context, webView, uri);
		}

		return result;
	}

	private static MTScript parseMTHogger(Activity context,
			CommonWebView webView, Uri uri) {
		// mt-hogger hosts are matched case-sensitively. Several pairs, such as showToast and
		// hideToast, map to the same class, which gets the URI and can read the host from it. A
		// null or unknown host gives null.
		MTScript result = null;
		String value = uri.getHost();
		if ("getSystemInfo".equals(value)) {
			result = new SystemInfoProtocol(context, webView, uri);
		} else if ("setEnableDebug".equals(value)) {
			result = new SwitchDebugProtocol(context, webView, uri);
		} else if ("showToast".equals(value)) {
			result = new ToastProtocol(context, webView, uri);
		} else if ("hideToast".equals(value)) {
			result = new ToastProtocol(context, webView, uri);
		} else if ("showModal".equals(value)) {
			result = new DialogProtocol(context, webView, uri);
		} else if ("showLoading".equals(value)) {
			result = new LoadingProtocol(context, webView, uri);
		} else if ("hideLoading".equals(value)) {
			result = new LoadingProtocol(context, webView, uri);
		} else if ("setNavigationBarTitle".equals(value)) {
			result = new NavigationBarTitleProtocol(context, webView, uri);
		}else if ("updateApp".equals(value)){
			result = new UpdateApp(context, webView, uri);
		} else if ("showNavigationBarLoading".equals(value)) {
			result = new NavigationBarLoading(context, webView, uri);
		} else if ("hideNavigationBarLoading".equals(value)) {
			result = new NavigationBarLoading(context, webView, uri);
		}

		return result;
	}

	public static boolean execute(Activity context, String uriString,
			MTCommandScriptListener listener) {
		// Overload for callers without a web view; the script is created with a null
		// CommonWebView.
		return execute(context, null, uriString, listener);
	}

	public static boolean execute(Activity context, CommonWebView webView,
			String uriString, MTCommandScriptListener listener) {
		// An empty string returns false without parsing.
		if (!TextUtils.isEmpty(uriString)) {
			Uri uri = Uri.parse(uriString);
			return execute(context, webView, uri, listener);
		}
		return false;
	}

	public static boolean execute(Activity context, CommonWebView webView,
			Uri uri, MTCommandScriptListener listener) {
		boolean result = false;
		// No matching script means false, which tells the caller the URI was not handled.
		MTScript webViewScript = createMTScript(context, webView, uri);
		if (webViewScript != null) {
			// The listener is set before execute() so the script and its callbacks can reach it.
			webViewScript.setCommandScriptListener(listener);
			if (webViewScript.isNeedProcessInterval()) {
				// A throttled repeat returns true without running the script, so the caller still
				// treats it as handled.
				result = isProcessing(webViewScript.getClass().getName())
						? true : webViewScript.execute();
			} else {
				result = webViewScript.execute();
			}
		}

		return result;
	}
}
