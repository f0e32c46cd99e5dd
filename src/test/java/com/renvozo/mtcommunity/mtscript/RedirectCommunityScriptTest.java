/*
 * Loads an H5 page in WebviewH5Activity and takes its web view's WebViewClient from the
 * Robolectric shadow. A community-scheme URL is fed straight to shouldOverrideUrlLoading. The test
 * expects the client to report the URL as handled, yet the activity to start nothing.
 */
package com.renvozo.mtcommunity.mtscript;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import com.renvozo.framework.R;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.webview.core.CommonWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A community link on an H5 page (meituxiuxiu://community/...) reaches RedirectCommunityScript through
 * CommunityLauncher: the page takes it, and with the community switched off in this build
 * (AppConfig.isTestingEnabled) it opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RedirectCommunityScriptTest {

    @Test
    public void communityLinkIsTakenAndOpensNothingWithTheCommunityOff() {
        // The address goes in the "EXTRA_ONLINE_HTML_FILE" extra. Only the client is exercised
        // below, so the page's content plays no part.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebviewH5Activity.class)
                .putExtra("EXTRA_ONLINE_HTML_FILE", "https://h5.example/event.html");
        ActivityController<WebviewH5Activity> page = Robolectric.buildActivity(WebviewH5Activity.class, open).setup();
        CommonWebView web = page.get().findViewById(R.id.common_web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // true means the web view does not load the link itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "meituxiuxiu://community/topic?name=lake"));
        // A null next-started intent means the page launched no activity for the link.
        assertNull(shadowOf(page.get()).getNextStartedActivity());
        // Runs the rest of the lifecycle so the web page does not outlive the test.
        page.pause().stop().destroy();
    }
}
