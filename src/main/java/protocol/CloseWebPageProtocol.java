package protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.library.account.protocol.a_2;
import com.renvozo.webview.core.CommonWebView;

public class CloseWebPageProtocol extends a_2 {

    @Override
    public void a(Uri uri) {

    }

    /**
     * Finishes the hosting activity if there is one. Returns true even when activity is null.
     */
    @Override
    public boolean e(Uri uri, Activity activity, CommonWebView webView) {
        if (activity != null) {
            activity.finish();
        }
        return true;
    }

    @Override
    public void d(Uri uri) {
    }
}
