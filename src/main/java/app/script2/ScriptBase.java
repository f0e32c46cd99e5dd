/*
 * Abstract MTScript base that passes the activity, web view and Uri to its parent; subclasses
 * implement canHandle to report whether they apply.
 */
package app.script2;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTScript;

public abstract class ScriptBase extends MTScript {
    public ScriptBase(Activity activity, CommonWebView view, Uri data) {
        super(activity, view, data);
    }

    public abstract boolean canHandle();
}
