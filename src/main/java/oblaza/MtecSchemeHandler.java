/*
 * Hands any URI whose scheme begins with mtec to the scheme-transfer library and reports it
 * handled; other URIs are declined.
 */
package oblaza;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.schemetransfer.MTSchemeTransfer;
import com.renvozo.webview.core.CommonWebView;

/**
 * @description: 处理scheme以mtec开头的协议
 */
public class MtecSchemeHandler implements SchemeHandler {
    @Override
    public boolean handle(Activity activity, CommonWebView webView, Uri uri) {
        if (isMtecUri(uri)) {
            //  使用mtec底层能力处理
            MTSchemeTransfer.getInstance().processUri(activity, uri);
            return true;
        }
        return false;
    }

    public static boolean isMtecUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        // A prefix test: mtec and mtecfoo both match, while a null or empty scheme does not.
        return !TextUtils.isEmpty(scheme) && scheme.startsWith("mtec");
    }
}
