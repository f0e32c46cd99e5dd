// Stand-in for the Tencent X5 SDK class of this name (a browser engine, not rebuilt here): the
// platform WebView, with its settings handed out under the X5 type.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

public class WebView extends android.webkit.WebView {
    private WebSettings settings;

    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public WebSettings getSettings() {
        if (settings == null) {
            settings = new WebSettings(super.getSettings());
        }
        return settings;
    }

    /** The X5-typed setter: hands on to the platform one, and so to a subclass's override of it. */
    public void setWebViewClient(WebViewClient client) {
        setWebViewClient((android.webkit.WebViewClient) client);
    }

    /** The X5-typed setter: hands on to the platform one, and so to a subclass's override of it. */
    public void setWebChromeClient(WebChromeClient client) {
        setWebChromeClient((android.webkit.WebChromeClient) client);
    }

    /** Results of screens the page started; the platform core takes none. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The view that shows the page: this view itself on the platform core. */
    public View getView() {
        return this;
    }
}
