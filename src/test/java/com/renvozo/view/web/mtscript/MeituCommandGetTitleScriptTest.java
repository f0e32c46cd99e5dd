/*
 * Checks the setWebviewHeader command. The client takes the URL over and evaluates document.title
 * in the page. The string the page answers arrives JSON-quoted, as evaluateJavascript returns
 * values, and must show unquoted as the toolbar title.
 */
package com.renvozo.view.web.mtscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.renvozo.framework.R;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.webview.core.CommonWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** An H5 page's header command: the page's title becomes the screen's header. */
@RunWith(RobolectricTestRunner.class)
public class MeituCommandGetTitleScriptTest {

    @Test
    public void headerCommandShowsThePagesTitle() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebviewH5Activity.class)
                .putExtra("EXTRA_ONLINE_HTML_FILE", "https://h5.example/sale.html");
        ActivityController<WebviewH5Activity> controller = Robolectric.buildActivity(WebviewH5Activity.class, open).setup();
        CommonWebView web = controller.get().findViewById(R.id.common_web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, "mtcommand://setWebviewHeader"));
        // The command reads the title from the page itself rather than from a URL parameter, so
        // the evaluated script is checked before answering.
        assertEquals("document.title", shadowOf(web).getLastEvaluatedJavascript());
        // evaluateJavascript delivers a JSON-encoded value, so the title comes wrapped in quotes
        // and the quotes must not reach the toolbar.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Summer sale\"");
        assertEquals("Summer sale", ((TextView) controller.get().findViewById(R.id.tv_toolbar_title)).getText().toString());

        // Ends the screen's lifecycle so the activity does not leak into other tests.
        controller.pause().stop().destroy();
    }
}
