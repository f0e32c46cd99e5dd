/*
 * Handles a web bridge call by finishing the calling activity when one is given, returning true
 * either way; enter and exit do nothing.
 */
package protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.library.account.protocol.AccountSdkJsFunBase;
import com.renvozo.webview.core.CommonWebView;

public class CloseWebPageProtocol extends AccountSdkJsFunBase {

    @Override
    public void onEnter(Uri uri) {

    }

    @Override
    public boolean handle(Uri uri, Activity activity, CommonWebView webView) {
        if (activity != null) {
            activity.finish();
        }
        return true;
    }

    @Override
    public void onExit(Uri uri) {
    }
}
