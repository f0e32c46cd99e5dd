/*
 * Runs the phone-binding check and, once binding is ready, reports back to the web page by posting
 * a message that carries the request's handler code and result 1.
 */
package app.webhandler;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.util.BindPhoneUtil;
import com.renvozo.webview.core.CommonWebView;

import app.script2.ScriptBase;

public class JumpToBindCommand extends ScriptBase {
    public JumpToBindCommand(Activity activity, CommonWebView mCommonWebView, Uri uri) {
        super(activity, mCommonWebView, uri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean canHandle() {
        return false;
    }

    @Override
    public boolean execute() {
        BindPhoneUtil.checkBindPhoneFull(getActivity(), 5, new BindPhoneUtil.BindPhoneCallback() {

                    @Override
                    public void onBindPhoneReady() {
                        // Built as a javascript: URL so loadUrl runs it inside the page; it only
                        // fires from the callback, so execute has already returned true before the
                        // page hears anything.
                        String js = "javascript:MTJs.postMessage({handler: " + getHandlerCode() + ", data: {result: " + 1 + "}});";
                        getWebView().loadUrl(js);
                    }
                }
                , true, true
        );
        return true;
    }
}
