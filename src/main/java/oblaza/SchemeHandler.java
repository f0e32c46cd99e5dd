package oblaza;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;

/**
 * 自定义scheme处理接口
 */
public interface SchemeHandler {
    /**
     * @return: 是否处理了当前的uri
     */
    boolean handle(Activity activity, CommonWebView webView, Uri uri);
}
