package scheme;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;

/**
 * Carries out one command an account web page sends (an mtcommand:// URL): process() runs it with
 * the page's activity and web view, handle() finishes it. The callback is the page that sent it.
 */
public abstract class SchemeProcessor {

    private SchemeCallback callback;
    private Uri uri;

    public void setCallback(SchemeCallback callback) {
        this.callback = callback;
    }

    public SchemeCallback getCallback() {
        return callback;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public abstract void process(Uri uri, Activity activity, CommonWebView webView);

    public void handle(Uri uri) {
    }

    /** The value of key in uri's query, or null when there is none or uri isn't hierarchical. */
    public String getQueryParam(Uri uri, String key) {
        try {
            return uri == null ? null : uri.getQueryParameter(key);
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

    /** What the account web page offers the commands it sends. */
    public interface SchemeCallback {
        void loadJs(String jsUrl);

        void finishIfAlive();

        void markReLogin();

        void showWebContent();

        void updateTitleBar(String titleText, String leftText, String rightText);

        void openMobileCodePage(String jsCallbackStr);

        void openCityChooser(String country, String province, String city);

        void showDatePicker(String date);

        void onShareResult(String wechatId, String nickName, String smallAvatar);

        void onFacebookCodeResult(int errorCode);

        void onQqCodeResult(int errorCode);

        void onSinaCodeResult(int errorCode);

        void onGoogleCodeResult(int errorCode);

        void initYySdk(int errorCode);

        void onWechatCodeResult(int errorCode);

        void setTitle(String title);

        void closeActivity();

        void markLogoutNotice();

        void handleBackPressed();
    }
}
