/*
 * Handles a web bridge logout call. With no activity it returns false and changes nothing.
 * Otherwise it logs out through AccountTokenStore, updates the local account list, posts an
 * ActivityWrapper for the activity on the default EventBus, and returns true.
 */
package protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.library.account.protocol.AccountSdkJsFunBase;
import com.renvozo.library.account.util.AccountLocalStore;
import com.renvozo.library.account.util.AccountTokenStore;
import com.renvozo.webview.core.CommonWebView;

import app.model2.ActivityWrapper;
import org.greenrobot.eventbus.EventBus;

public class LogoutProtocol extends AccountSdkJsFunBase {

    @Override
    public void onEnter(Uri uri) {

    }

    @Override
    public boolean handle(Uri uri, Activity activity, CommonWebView webView) {
        if (activity == null) return false;
        AccountTokenStore.logout();
        AccountLocalStore.updateAccountListFromJson("remove", "0", "");
        EventBus.getDefault().post(new ActivityWrapper(activity));
        return true;
    }

    @Override
    public void onExit(Uri uri) {

    }
}
