/*
 * Checks the bridge for the page's system-info request from the web page side. It opens the web
 * page activity on an online page, hands the request URL to the page's WebViewClient, and drains
 * the main looper. It then reads the last URL loaded into the WebView, which is where the
 * JavaScript reply lands.
 */
package com.renvozo.webview.protocol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.renvozo.framework.R;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A page of the app asks {@code mt-hogger://getSystemInfo} and gets the device's facts back under its handler. */
@RunWith(RobolectricTestRunner.class)
public class SystemInfoProtocolTest {

    @Test
    public void pageGetsTheSystemInfoUnderItsHandler() {
        // The extra names the online page the activity loads; any page address works, since the
        // request is fed in directly below.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebviewH5Activity.class)
                .putExtra("EXTRA_ONLINE_HTML_FILE", "https://h5.example/info.html");
        ActivityController<WebviewH5Activity> controller = Robolectric.buildActivity(WebviewH5Activity.class, open).setup();
        WebviewH5Activity page = controller.get();
        WebView web = page.findViewById(R.id.common_web_view);

        // A true result means the client took the URL itself instead of letting the WebView
        // navigate to it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mt-hogger://getSystemInfo?handler=5"));
        // The reply is read only after the main looper has run, so a reply queued on that looper
        // is seen by the check below.
        ShadowLooper.idleMainLooper();
        String answer = shadowOf(web).getLastLoadedUrl();
        assertTrue(answer, answer.startsWith("javascript:MTJs.postMessage("));
        assertTrue(answer, answer.contains("\"platform\":\"Android\""));
        // Checks only that the handler id from the request, 5, shows up somewhere in the reply.
        assertTrue(answer, answer.contains("5"));

        // Closing the page takes it off the shared event bus.
        controller.destroy();
    }
}
