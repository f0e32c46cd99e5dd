/*
 * Handles a web bridge call by posting an ActivityBox that wraps the calling activity on the
 * default EventBus, without checking the activity for null, and always returns true; enter and
 * exit do nothing.
 */
package protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.library.account.protocol.AccountSdkJsFunBase;
import com.renvozo.webview.core.CommonWebView;

import app.model2.ActivityBox;
import org.greenrobot.eventbus.EventBus;

public class EventPostProtocol extends AccountSdkJsFunBase {
    @Override
    public void onEnter(Uri uri) {

    }

    @Override
    public boolean handle(Uri uri, Activity activity, CommonWebView webView) {
        EventBus.getDefault().post(new ActivityBox(activity));
        return true;
    }

    @Override
    public void onExit(Uri uri) {

    }
}
