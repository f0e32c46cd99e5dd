/*
 * Shows one of two bundled HTML pages in a WebView. The VIP terms appear when the key_is_vip extra
 * is true, and the privacy statement otherwise, each with a matching toolbar title. Back steps
 * through the page history before closing the screen.
 */
package com.renvozo.toolcollection.videoeditor;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewActivity extends AppCompatActivity {

    /**
     * MemberCenterActivity sets this extra to true to open the VIP terms.
     */
    public static String EXTRA_IS_VIP = "key_is_vip";

    private WebView webView;

    @Override
    public void onBackPressed() {
        // Back first moves back within the WebView's own history. It closes the screen only when
        // there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // A missing extra defaults to false, which selects the privacy page.
        boolean isVip = getIntent().getBooleanExtra(EXTRA_IS_VIP, false);
        webView = findViewById(R.id.webView);
        TextView textView = findViewById(R.id.tv_toolbar_title);
        if (isVip) {
            textView.setText(getString(R.string.terms_of_service_of_vip));
        } else {
            textView.setText(getString(R.string.privacy_statement));
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Uses a cached copy when one exists and falls back to loading otherwise.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webView.requestFocusFromTouch();
        // A plain WebViewClient keeps link clicks inside this WebView instead of handing them to
        // another app.
        WebViewClient webViewClient = new WebViewClient();
        webView.setWebViewClient(webViewClient);
        if (isVip) {
            webView.loadUrl("file:///android_asset/terms_of_vip.html");
        } else {
            webView.loadUrl("file:///android_asset/privacy_policy.html");
        }
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_toolbar_right_navi).setVisibility(View.GONE);
    }
}
