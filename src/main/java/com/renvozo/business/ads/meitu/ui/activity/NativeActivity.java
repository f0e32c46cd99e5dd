/*
 * launch puts the jump url, page id, page url, title and dsp name in the intent extras and starts
 * the activity. onCreate sets the title when one is given and loads the page url, if any, in a
 * WebView that fills the screen. A static flag is true only between onResume and onPause, so other
 * code can ask whether the page is in front.
 */
package com.renvozo.business.ads.meitu.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.ReportInfoBean;

/**
 * An ad's native landing page: shows the page url under the page title. While it is on screen,
 * jumps made from it are reported (see AdAnalytics.logSuccessfulJump2).
 */
public class NativeActivity extends Activity {
    private static final String EXTRA_JUMP_URL = "jump_url";
    private static final String EXTRA_PAGE_ID = "page_id";
    private static final String EXTRA_PAGE_URL = "page_url";
    private static final String EXTRA_TITLE = "page_title";
    private static final String EXTRA_DSP_NAME = "dsp_name";

    /**
     * Volatile so that a read on another thread sees the latest write. It is shared by every
     * instance, so the first instance to pause clears it.
     */
    private static volatile boolean showing;

    public static boolean isShowing() {
        return showing;
    }

    public static void launch(Context context, String jumpUrl, String pageId, String pageUrl, String title,
                              ReportInfoBean reportInfo, String dspName, SyncLoadParams loadParams) {
        Intent intent = new Intent(context, NativeActivity.class)
                .putExtra(EXTRA_JUMP_URL, jumpUrl)
                .putExtra(EXTRA_PAGE_ID, pageId)
                .putExtra(EXTRA_PAGE_URL, pageUrl)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_DSP_NAME, dspName);
        // A context that is not an activity has no task to start into, and Android then needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // With no title given, the activity keeps its default label.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        WebView webView = new WebView(this);
        setContentView(webView);
        String pageUrl = getIntent().getStringExtra(EXTRA_PAGE_URL);
        // With no page url given, the WebView stays blank.
        if (!TextUtils.isEmpty(pageUrl)) {
            webView.loadUrl(pageUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showing = true;
    }

    @Override
    protected void onPause() {
        showing = false;
        super.onPause();
    }
}
