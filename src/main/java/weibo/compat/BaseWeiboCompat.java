package weibo.compat;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;

import app.login.FullScreenLoginUtil;
import scheme.SchemeProcessor;

/**
 * mtcommand://accountWebOpenAppLogin: an account web page asks for the app's own login screen.
 */
public class BaseWeiboCompat extends SchemeProcessor {

    @Override
    public void process(Uri uri, Activity activity, CommonWebView webView) {
        if (activity != null) {
            FullScreenLoginUtil.loginFullScreen(activity, null);
        }
    }
}
