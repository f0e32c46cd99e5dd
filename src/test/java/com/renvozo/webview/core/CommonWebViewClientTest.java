/*
 * Checks how the client that CommonWebView installs handles URLs. A command scheme is consumed and
 * acted on. An mt-hogger title reaches both the host listener and the page. Replacing the client
 * with a plain WebViewClient is refused. setUp builds a host activity and a web view whose
 * listener records each call into calls.
 */
package com.renvozo.webview.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.webview.listener.MTCommandScriptListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * URLs that a page loads, as the web view's client takes them over.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonWebViewClientTest {
    private Activity activity;
    private CommonWebView webView;
    private WebViewClient client;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new CommonWebView(activity);
        // A dynamic proxy implements every listener method at once, so any callback can be
        // recorded without a hand-written stub.
        webView.setMTCommandScriptListener((MTCommandScriptListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MTCommandScriptListener.class}, (proxy, method, args) -> {
                    // Each call is logged as the method name plus its last argument, e.g.
                    // onReceivedTitle with "Hi" becomes onReceivedTitle:Hi.
                    calls.add(method.getName() + (args == null ? "" : ":" + args[args.length - 1]));
                    // A proxy returning null for a primitive boolean method would fail on
                    // unboxing, so boolean methods answer false and the rest null.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void commandUrlsAreTakenOver() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "mtcommand://closeWebview"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hoggerTitleReachesTheHostAndThePage() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "mt-hogger://setNavigationBarTitle?title=Hi"));
        // Drains the main looper before checking, since the listener call and the reply are only
        // expected after queued work runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[onReceivedTitle:Hi]", calls.toString());
        String reply = shadowOf(webView).getLastLoadedUrl();
        // The reply is a javascript: URL loaded into the web view that calls MTJs.postMessage with
        // a JSON object.
        assertTrue(reply, reply.startsWith("javascript:MTJs.postMessage({\"handler\":\"0\""));
        assertTrue(reply, reply.contains("\"title\":\"Hi\""));
    }

    @Test(expected = IllegalArgumentException.class)
    public void onlyItsOwnClientIsAccepted() {
        webView.setWebViewClient(new WebViewClient());
    }
}
