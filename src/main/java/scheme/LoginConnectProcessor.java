package scheme;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.webview.core.CommonWebView;

import app.login.LoginSuccessUtil;

/**
 * mtcommand://accountLoginConnect?data=<login JSON>&platform=<platform>: a login made in an
 * account web page; the app keeps it as its own login. Without data nothing happens.
 */
public class LoginConnectProcessor extends SchemeProcessor {

    @Override
    public void process(Uri uri, Activity activity, CommonWebView webView) {
        String data = getQueryParam(uri, "data");
        if (activity == null || TextUtils.isEmpty(data)) {
            return;
        }
        String platform = getQueryParam(uri, "platform");
        LoginSuccessUtil.handleLoginSuccess(activity, 1, platform == null ? "" : platform, data, false);
    }
}
