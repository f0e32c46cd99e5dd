package com.renvozo.webview.mtscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.webview.core.CommonWebView;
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
 * The mtcommand:// commands of a web page, run as the web view client hands them on.
 */
@RunWith(RobolectricTestRunner.class)
public class MTCommandScriptExecutorTest {
    private Activity activity;
    private CommonWebView webView;
    private final List<String> calls = new ArrayList<>();
    private MTCommandScriptListener listener;

    @Before
    public void setUp() {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new CommonWebView(activity);
        // A dynamic proxy implements every listener method, logging each as name plus last
        // argument into calls.
        listener = (MTCommandScriptListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MTCommandScriptListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : ":" + args[args.length - 1]));
                    Class<?> type = method.getReturnType();
                    // Boolean methods must not return null, which would fail unboxing, so they
                    // answer false; all others return null.
                    return type == boolean.class ? Boolean.FALSE : null;
                });
    }

    /**
     * Drains the main looper so a reply posted there is already loaded; if no script was loaded
     * since, the last page URL comes back instead.
     */
    private String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void closeWebviewFinishesTheScreen() {
        assertTrue(MTCommandScriptExecutor.execute(activity, webView, "mtcommand://closeWebview", listener));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadingTellsTheHostAndAnswersThePage() {
        assertTrue(MTCommandScriptExecutor.execute(activity, webView, "mtcommand://loading?show=true", listener));
        // The show parameter reaches the host as the listener's last argument, logged as true.
        assertEquals("[onWebViewLoadingStateChanged:true]", calls.toString());
        assertEquals("javascript:MTJs.postMessage({handler:\"0\"});", lastScript());
    }

    @Test
    public void storageKeepsAValueForAWhiteListedPage() throws Exception {
        // Storage commands act for the loaded page, so the page is loaded before each of them.
        webView.loadUrl("file:///android_asset/page.html");
        MTCommandScriptExecutor.execute(activity, webView,
                "mtcommand://localstorageset?key=name&value=Ann", listener);
        // The reply can arrive later, so waitForScript polls rather than checking once.
        waitForScript("javascript:MTJs.postMessage({handler:\"0\"});");
        webView.loadUrl("file:///android_asset/page.html");
        MTCommandScriptExecutor.execute(activity, webView, "mtcommand://localstorageget?key=name", listener);
        // The stored value Ann comes back as data, unquoted, after a fresh load of the same page.
        waitForScript("javascript:MTJs.postMessage({handler:\"0\",data:Ann});");
    }

    @Test
    public void storageGivesNothingToOtherPages() {
        webView.loadUrl("https://example.org/page.html");
        assertTrue(MTCommandScriptExecutor.execute(activity, webView,
                "mtcommand://localstorageset?key=name&value=Ann", listener));
        // No reply was loaded for the https page, so the last loaded URL is still the page itself;
        // execute still reports the URL as taken over.
        assertEquals("https://example.org/page.html", lastScript());
    }

    @Test
    public void navigationBarLoadingShowsAndHides() {
        webView.setMTCommandScriptListener(listener);
        assertTrue(MTCommandScriptExecutor.execute(activity, webView, "mt-hogger://showNavigationBarLoading", listener));
        assertTrue(MTCommandScriptExecutor.execute(activity, webView, "mt-hogger://hideNavigationBarLoading", listener));
        assertEquals("[showNavigationBarLoading, hideNavigationBarLoading]", calls.toString());
    }

    @Test
    public void unknownCommandsAndRepeatsInsideHalfASecond() {
        // An unrecognised command is not taken over, so execute answers false.
        assertFalse(MTCommandScriptExecutor.execute(activity, webView, "mtcommand://noSuchCommand", listener));
        // The first isProcessing call for a key answers false and starts its half-second window;
        // the second, made at once, falls inside it and answers true.
        assertFalse(MTCommandScriptExecutor.isProcessing("x.Script"));
        assertTrue(MTCommandScriptExecutor.isProcessing("x.Script"));
    }

    @Test
    public void goBackAndClearHistoryWorkOnThePagesHistory() {
        // Two history entries let goBack step back once instead of closing the screen.
        shadowOf(webView).pushEntryToHistory("https://a.example/");
        shadowOf(webView).pushEntryToHistory("https://b.example/");
        assertTrue(MTCommandScriptExecutor.execute(activity, webView, "mtcommand://goBack", listener));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).pushEntryToHistory("https://c.example/");
        assertTrue(MTCommandScriptExecutor.execute(activity, webView, "mtcommand://clearWebViewHistory", listener));
        assertEquals("javascript:MTJs.postMessage({handler:\"0\"});", lastScript());
        // After clearWebViewHistory there is nothing to go back to, so the next goBack finishes
        // the activity instead.
        assertFalse(webView.canGoBack());
        assertTrue(MTCommandScriptExecutor.execute(activity, webView, "mtcommand://goBack", listener));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void broadcastReachesTheOtherOpenPages() {
        // A second web view stands for another open page that the broadcast should reach.
        CommonWebView other = new CommonWebView(activity);
        other.loadUrl("file:///android_asset/other.html");
        assertTrue(MTCommandScriptExecutor.execute(activity, webView,
                "mtcommand://broadcast?event=liked&data=" + android.net.Uri.encode("{\"id\":\"3\"}"), listener));
        assertEquals("javascript:MTJs.dispatchEvent(\"liked\",{\"id\":\"3\"});", shadowOf(other).getLastLoadedUrl());
        // The sending page still gets its own handler-0 reply.
        assertEquals("javascript:MTJs.postMessage({handler:\"0\"});", lastScript());
    }

    /**
     * Polls up to 100 times with 20 ms sleeps, about two seconds, then asserts once more so a
     * timeout reports the last script seen.
     */
    private void waitForScript(String expected) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (expected.equals(lastScript())) {
                return;
            }
            Thread.sleep(20);
        }
        assertEquals(expected, lastScript());
    }
}
