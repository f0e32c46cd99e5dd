package com.renvozo.mtcommunity.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebViewClient;

import com.renvozo.framework.R;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.mtcommunity.SignedInCommunity;
import com.renvozo.webview.core.CommonWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** An H5 page's publish command (mtxx://publish) reaches MeituPublishScript, which asks the page for the picture to publish. */
@RunWith(RobolectricTestRunner.class)
public class MeituPublishScriptTest {

    /**
     * JUnit rule built on the token and applied around each test method, so the publish command
     * runs with that token in place.
     */
    @Rule
    public final SignedInCommunity community = new SignedInCommunity("h5-publish-token");

    @Test
    public void publishCommandAsksThePageForItsPicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent open = new Intent(app, WebviewH5Activity.class).putExtra("EXTRA_ONLINE_HTML_FILE", "https://h5.example/invite.html");
        ActivityController<WebviewH5Activity> page = Robolectric.buildActivity(WebviewH5Activity.class, open).setup();
        // The web view comes from the framework's R, not the community module's, because the
        // layout belongs to the framework activity.
        CommonWebView web = page.get().findViewById(R.id.common_web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A true return means the client handles the URL itself, so the WebView does not navigate
        // to it.
        assertTrue(client.shouldOverrideUrlLoading(web, "mtxx://publish?handler=7"));
        // The handler value 7 from the query comes back as the argument of the evaluated call.
        assertEquals("MTJs.getParams(7)", shadowOf(web).getLastEvaluatedJavascript());
        // Tears the activity down so its web view does not outlive the test.
        page.pause().stop().destroy();
    }
}
