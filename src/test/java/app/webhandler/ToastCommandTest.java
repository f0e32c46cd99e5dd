/*
 * Opens WebviewH5Activity on a page URL, sends a toast command to its web view client, plays back
 * the page's reply to the script the app evaluates, and reads the resulting toast. The exchange
 * has two steps: the app asks the page for the command's parameters by handler, then shows the msg
 * from the JSON reply.
 */
package app.webhandler;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** An H5 page's toast command: the page is asked for its message, which then shows. */
@RunWith(RobolectricTestRunner.class)
public class ToastCommandTest {

    @Test
    public void pageToastShowsTheMessageThePageGives() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebviewH5Activity.class)
                .putExtra("EXTRA_ONLINE_HTML_FILE", "https://h5.example/event.html");
        ActivityController<WebviewH5Activity> controller = Robolectric.buildActivity(WebviewH5Activity.class, open).setup();
        CommonWebView web = controller.get().findViewById(R.id.common_web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, "mtcommand://toast?handler=7"));
        // The handler 7 from the link becomes the argument of the parameter request.
        assertEquals("MTJs.getParams(7)", shadowOf(web).getLastEvaluatedJavascript());
        // Robolectric runs no page script, so the test feeds in the reply the page would give.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"msg\":\"Saved to album\"}");
        // Idling the main looper runs the work posted after the reply before the toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Saved to album", ShadowToast.getTextOfLatestToast());

        // Tears the activity down through pause, stop and destroy.
        controller.pause().stop().destroy();
    }
}
