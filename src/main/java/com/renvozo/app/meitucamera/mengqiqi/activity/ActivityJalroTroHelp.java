/*
 * Shows a help page in a web view, loading the URL from the EXTRA_ONLINE_HTML_FILE extra, and
 * closes when the close image is tapped.
 */
package com.renvozo.app.meitucamera.mengqiqi.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.renvozo.app.meitucamera.R;
import com.renvozo.meitupic.framework.web.MTCommonWebView;

import notch.ActivityCallbacks;

public class ActivityJalroTroHelp extends AppCompatActivity implements ActivityCallbacks {
    MTCommonWebView webView;

    /**
     * Has the View.OnClickListener shape so it can be passed as a method reference; the clicked
     * view is ignored.
     */
    private void closeHelp(View unUseView) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_camera__activity_face_qhelp);

        webView = findViewById(com.renvozo.framework.R.id.webview_common_fragment);

        // Null when the extra is missing; the value goes to loadUrl as it is.
        String offlineHtmlUrl = getIntent().getStringExtra("EXTRA_ONLINE_HTML_FILE");
        webView.loadUrl(offlineHtmlUrl);

        //关闭界面
        findViewById(R.id.imageView4).setOnClickListener(this::closeHelp);
    }
}
