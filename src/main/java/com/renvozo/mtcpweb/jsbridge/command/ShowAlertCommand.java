/*
 * Shows a native alert dialog built from the page's parameters and reports back which button was
 * tapped. handleWork asks for the parameters through requestParams. The callback builds the dialog
 * only while the host activity is still valid. Each button's listener calls handleButtonClick with
 * its own index, and that method sends the index to the page through load(getJsPostMessage(...)).
 */
package com.renvozo.mtcpweb.jsbridge.command;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.renvozo.util.ContextUtils;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTScript;
import com.renvozo.webview.utils.UnProguard;

import java.util.HashMap;

/**
 * 显示弹窗，3个按钮
 */
public class ShowAlertCommand extends JavascriptCommand {

    public ShowAlertCommand(@NonNull Activity activity, @NonNull CommonWebView commonWebView, @NonNull Uri uri) {
        super(activity, commonWebView, uri);
    }

    @Override
    public void handleWork() {
        requestParams(new MTScript.MTScriptParamsCallback<Model>(Model.class) {
            @Override
            protected void onReceiveValue(Model model) {
                // When the activity is no longer usable the dialog is skipped, so the page gets no
                // button callback for this request.
                if (ContextUtils.isContextValid(getActivity())) {
                    // Later in this chain, setCancelable(false) stops back presses and outside
                    // taps from closing the dialog, so it normally closes through a button, which
                    // reports an index.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(model.title)
                            .setMessage(model.message)
                            .setNegativeButton(model.cancelTitle, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel maps to index 0, sure to 1 and other to 2; the page
                                    // tells the buttons apart only by this number.
                                    handleButtonClick(0);
                                }
                            })
                            .setPositiveButton(model.sureTitle, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleButtonClick(1);
                                }
                            })
                            .setNeutralButton(model.otherTitle, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleButtonClick(2);
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }
        });
    }

    /**
     * 处理按钮回调
     *
     * @param buttonIndex 按钮编号 0, 1, 2;
     */
    private void handleButtonClick(int buttonIndex) {
        // Capacity 1 fits the single entry. The index is sent as a string, e.g. 2 becomes "2".
        HashMap<String, String> params = new HashMap<>(1);
        params.put("buttonIndex", "" + buttonIndex);
        load(getJsPostMessage(params));
    }

    /**
     * Parameter shape requested with Model.class. sureTitle labels the positive button,
     * cancelTitle the negative one and otherTitle the neutral one.
     */
    public static class Model implements UnProguard {
        public String title;
        public String message;
        public String sureTitle;
        public String cancelTitle;
        public String otherTitle;
    }
}
