/*
 * Shows a native alert dialog that a web command describes. execute hands the command URI to
 * WebViewParamParser, which parses it into a CloudOpenDialogBean and calls back into
 * onModelParsed, where the dialog is built and shown. Buttons are added only when the bean lists
 * exactly two, and a button of type 1 opens the system Wi-Fi settings.
 */
package com.renvozo.meitupic.framework.js;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.renvozo.bean.CloudOpenDialogBean;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.webview.core.CommonWebView;

import app.script2.ScriptBase;
import app.webview.WebViewParamParser;

/**
 * 打开 dialog 的脚本
 */
public class OpenDialogScript extends ScriptBase {

    /**
     * Created in the constructor and bound to the same web view, so parsing needs no further
     * setup.
     */
    protected WebViewParamParser bridge;

    public OpenDialogScript(Activity activity, CommonWebView webView, Uri protocolUri) {
        super(activity, webView, protocolUri);
        bridge = new WebViewParamParser(webView);
    }

    /**
     * The router calls execute directly, so both flags return false here.
     */
    @Override
    public boolean canHandle() {
        return false;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean execute() {
        showDialog(getProtocolUri());
        return true;
    }

    /**
     * Only type 1 has an action; any other type value does nothing.
     */
    private void handleButtonType(int type) {
        if (type == 1) {
            getActivity().startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
        }
    }

    private void showDialog(Uri protocolUri) {
        bridge.parseWithModel(protocolUri, new WebViewParamParser.ModelCallback<CloudOpenDialogBean>(
                CloudOpenDialogBean.class) {

                    @Override
                    public void onModelParsed(CloudOpenDialogBean bean) {
                        CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(OpenDialogScript.this.getActivity()).setMessage(bean.getContent()).setTitle(bean.getTitle());
                        // With zero, one or more than two buttons, the dialog shows only the title
                        // and message.
                        if (bean.getButton() != null
                                && bean.getButton().size() == 2) {
                            // The first listed button fills the negative slot and the second the
                            // positive slot; each click handler reads the type of the same button
                            // whose title it shows.
                            builder.setNegativeButton(bean.getButton().get(0).getTitle(), (dialog, which) -> {
                                onPositiveButton(bean, dialog, which);
                            });
                            builder.setPositiveButton(bean.getButton().get(1).getTitle(), (dialog, which) -> {
                                onNegativeButton(bean, dialog, which);
                            });
                        }
                        builder.createWithStyle(1).show();
                    }

                    private void onNegativeButton(CloudOpenDialogBean bean, DialogInterface dialog, int which) {
                        handleButtonType(bean.getButton().get(1).getType());
                    }

                    private void onPositiveButton(CloudOpenDialogBean bean, DialogInterface dialog, int which) {
                        handleButtonType(bean.getButton().get(0).getType());
                    }
                }
        );
    }

}
