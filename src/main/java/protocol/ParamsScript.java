/*
 * Web script whose public fetchParams passes a callback to the inherited requestParams, for any
 * UnProguard parameter type; execute only returns true, and isNeedProcessInterval returns false.
 */
package protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTScript;
import com.renvozo.webview.utils.UnProguard;

public class ParamsScript extends MTScript {

    public ParamsScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        super(activity, commonWebView, uri);
    }

    public <T extends UnProguard> void fetchParams(MTScriptParamsCallback<T> callback) {
        requestParams(callback);
    }

    @Override
    public boolean execute() {
        return true;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }
}
