/*
 * A web view script that, when executed, asks MTScript to parse its parameters as a ScriptModel.
 * It then passes the parsed model to the ModelCallback given at construction. A null callback
 * means the model is dropped.
 */
package script;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.meitupic.modularmaterialcenter.script.ScriptModel;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTScript;

public class ModelScript extends MTScript {
    ModelCallback callback;

    public ModelScript(Activity activity, CommonWebView commonWebView, Uri uri,ModelCallback callback) {
        super(activity, commonWebView, uri);
        this.callback=callback;
    }

    @Override
    public boolean execute() {
        // Returns true straight after the request; the model arrives later through
        // ModelParamsCallback.
        requestParams(new ModelParamsCallback(ScriptModel.class));
        return true;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }


    class ModelParamsCallback extends MTScript.MTScriptParamsCallback<ScriptModel> {

        ModelParamsCallback(Class cls) {
            super(cls);
        }

        @Override
        protected void onReceiveValue(ScriptModel value) {
            if(callback!=null){
                callback.onModelReceived(value);
            }
        }
    }


}
