/*
 * Handles a web bridge call. Only when the calling activity is an AccountSdkWebViewTransActivity
 * does it call that activity's L5 and then post a Placeholder event on the default EventBus. It
 * returns true either way, and its enter and exit hooks do nothing.
 */
package protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.library.account.activity.AccountSdkWebViewTransActivity;
import com.renvozo.library.account.protocol.AccountSdkJsFunBase;
import com.renvozo.webview.core.CommonWebView;

import app.model2.Placeholder;
import org.greenrobot.eventbus.EventBus;

public class CloseTransActivityProtocol extends AccountSdkJsFunBase {
    @Override
    public void onEnter(Uri uri) {
    }

    @Override
    public boolean handle(Uri uri, Activity activity, CommonWebView webView) {
        if (activity instanceof AccountSdkWebViewTransActivity) {
            ((AccountSdkWebViewTransActivity) activity).L5();
            EventBus.getDefault().post(new Placeholder());
        }
        return true;
    }

    @Override
    public void onExit(Uri uri) {

    }
}
