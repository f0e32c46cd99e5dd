/*
 * Routes a URI from a web page, or a plain URL string, to the first component that accepts it.
 * Registered scheme handlers are tried in list order, then the SDK command executor, then
 * SchemeRouter. The first one to return true ends the search, and any exception is recorded and
 * reported as not handled.
 */
package app.webhandler;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.pug.core.PugLog;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.webview.mtscript.MTCommandScriptExecutor;

import java.util.ArrayList;
import java.util.List;

import oblaza.MtecSchemeHandler;
import oblaza.OpenAppSchemeHandler;
import oblaza.SchemeHandler;

public class CommandDispatcher {
    /**
     * Static list shared by all callers and filled once at class load; its order sets which
     * handler gets the first chance.
     */
    private static List<SchemeHandler> handlers = new ArrayList<>();

    static {
        handlers.add(new OpenAppSchemeHandler());
        handlers.add(new MtecSchemeHandler());
    }

    public static boolean handleCommand(Activity activity, CommonWebView commonWebView, Uri uri) {
        // The activity also serves as the listener only when it implements the listener interface;
        // otherwise null is passed. The finish flag is always false on this path.
        return dispatch(activity, commonWebView, uri, false, activity instanceof MTCommandScriptListener ? (MTCommandScriptListener) activity : null);
    }

    public static boolean handleCommandWithListener(Activity activity, CommonWebView commonWebView,
                                                    Uri uri, MTCommandScriptListener listener) {
        return dispatch(activity, commonWebView, uri, false, listener);
    }

    public static boolean handleCommandUrl(Activity activity, String uriString) {
        if (TextUtils.isEmpty(uriString)) {
            return false;
        }
        // A bare URL has no web view, so null is passed; a null or empty string returns false
        // before any parsing.
        return handleCommand(activity, null, Uri.parse(uriString));
    }

    public static boolean dispatch(Activity activity, CommonWebView commonWebView, Uri uri, boolean finish,
                                   MTCommandScriptListener listener) {
        try {
            // 部分优先处理的拦截
            if (!handlers.isEmpty()) {
                for (SchemeHandler handler : handlers) {
                    if (handler.handle(activity, commonWebView, uri)) {
                        return true;
                    }
                }
            }
            // 拦截sdk的MTCommandScript
            if (MTCommandScriptExecutor.execute(activity, commonWebView, uri, listener)) {
                return true;
            }
            // 处理sdk剩余的scheme或在sdk之上的通用scheme
            if (SchemeRouter.handleUri(activity, commonWebView, uri, finish)) {
                return true;
            }
        } catch (Exception e) {
            PugLog.recordThrowable("MTScriptExecutorSdkWrapper", e);
        }
        return false;
    }
}
