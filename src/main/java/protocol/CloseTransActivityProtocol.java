package protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.library.account.activity.AccountSdkWebViewTransActivity;
import com.renvozo.library.account.protocol.a_2;
import com.renvozo.webview.core.CommonWebView;

import app.model2.Placeholder;

public class CloseTransActivityProtocol extends a_2 {
    @Override
    public void a(Uri uri) {
    }

    @Override
    public boolean e(Uri uri, Activity activity, CommonWebView webView) {
        // Only AccountSdkWebViewTransActivity is acted on: L5() runs before Placeholder is posted.
        // Any other activity still returns true.
        if (activity instanceof AccountSdkWebViewTransActivity) {
            ((AccountSdkWebViewTransActivity) activity).L5();
            ry.c_2.c().m(new Placeholder());
        }
        return true;
    }

    @Override
    public void d(Uri uri) {

    }
}
