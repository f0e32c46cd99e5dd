package protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.library.account.protocol.a_2;
import com.renvozo.library.account.util.e_2;
import com.renvozo.library.account.util.i_2;
import com.renvozo.webview.core.CommonWebView;

import app.model2.ActivityWrapper;

public class LogoutProtocol extends a_2 {

    @Override
    public void a(Uri uri) {

    }

    @Override
    public boolean e(Uri uri, Activity activity, CommonWebView webView) {
        // Without an activity nothing runs and false is returned. Otherwise the three calls run in
        // order and true is returned.
        if (activity == null) return false;
        i_2.a();
        e_2.m("remove", "0", "");
        ry.c_2.c().m(new ActivityWrapper(activity));
        return true;
    }

    @Override
    public void d(Uri uri) {

    }
}
