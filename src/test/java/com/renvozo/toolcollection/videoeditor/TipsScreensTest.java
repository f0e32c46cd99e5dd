/*
 * Robolectric tests for the tips screens, each run against a fresh AppServer that ServerRedirect
 * points the app at through a system property. Each test first posts tip JSON to a ConfigUrls
 * address, then starts a screen from a bare launcher activity and builds the recorded intent into
 * the real activity. It then polls the main looper until the RecyclerView shows the expected rows,
 * and checks the row text, the detail pager or the result intent. The redirect property is set
 * before each test and cleared after it, so no server URL carries over between tests.
 */
package com.renvozo.toolcollection.videoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mt.util.TipsIndexBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.download2.ConfigUrls;
import app.launch.TipsLauncher;
import appserver.AppServer;
import appserver.ServerRedirect;

import com.sun.net.httpserver.HttpServer;

/** The tips screens list what the tips service publishes; a tip opens its detail pager. */
@RunWith(RobolectricTestRunner.class)
public class TipsScreensTest {
    private AppServer server;

    @Before
    public void startServer() throws IOException {
        server = AppServer.start(0);
        // The property is set before install() runs, so the redirect is in place before any screen
        // starts fetching.
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        ServerRedirect.install();
    }

    @After
    public void stopServer() {
        // Clearing the property also removes the override that the error-page test sets for its
        // own gateway.
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop();
    }

    private static void publish(String url, String json) throws IOException {
        // Asserting 200 here means a rejected publish fails during setup instead of showing up
        // later as an empty list.
        assertEquals(200, post(url, json.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Posts the body to the URL (the server stand-in behind it) as JSON when it is a JSON text, as a
     * form when it is a URL-encoded form (an app call's fields, e.g. a user's or a feed's),
     * else as a file's bytes (not as the form that HttpURLConnection names by default, which the
     * stand-in reads as the app's form-sent read of a material document); answers the response code.
     */
    public static int post(String url, byte[] body) throws IOException {
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        String text = new String(body, StandardCharsets.UTF_8).trim();
        // For example, a body of {"title":"x"} is sent as JSON, "a=1&b=2" as a form, and anything
        // else, such as "<html>", as octet-stream; the trim means leading whitespace does not
        // change the choice.
        post.setRequestProperty("Content-Type", text.startsWith("{") || text.startsWith("[") ? "application/json"
                : text.matches("[\\w.%+-]+=[^&\\s]*(&[\\w.%+-]+=[^&\\s]*)*") ? "application/x-www-form-urlencoded" : "application/octet-stream");
        try (OutputStream out = post.getOutputStream()) {
            out.write(body);
        }
        return post.getResponseCode();
    }

    /** Waits for the screen's fetch to fill its list, laid out so that rows are bound. */
    private static RecyclerView loadedList(Activity activity, int rows) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recycle_view);
        // The loop polls at most 100 times at 50 ms each, about five seconds in all, and stops
        // once the adapter holds the rows and that many children are attached.
        for (int i = 0; i < 100 && (list.getAdapter().getItemCount() < rows || list.getChildCount() < rows); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // Measuring and laying out the list gives it bounds, so RecyclerView creates and binds
            // child views; without this, getChildCount stays 0.
            list.measure(1080, 1920);
            list.layout(0, 0, 1080, 1920);
        }
        // If the polling times out, this reports the short count instead of letting a later
        // getChildAt return null.
        assertEquals(rows, list.getAdapter().getItemCount());
        return list;
    }

    private static String text(RecyclerView list, int row, int id) {
        // The child index matches the adapter position only while the list is unscrolled, as it is
        // after a fresh layout at the top.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void enhancementAndFlowTipsListTheirOwnServices() throws Exception {
        publish(ConfigUrls.enhancementTipsUrl, "{\"title\":\"Sharpen\",\"des\":\"One tap\"}");
        publish(ConfigUrls.flowTipsUrl, "{\"title\":\"Flow\",\"des\":\"Drag the arrows\"}");
        // startActivity on this plain activity records the intent on its shadow, and
        // getNextStartedActivity takes that intent so it can be built into the real screen.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();

        EnhancementTipsActivity.startActivity(home);
        RecyclerView enhancement = loadedList(Robolectric.buildActivity(EnhancementTipsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get(), 1);
        assertEquals("Sharpen", text(enhancement, 0, R.id.tv_tips_home));

        FlowTipsActivity.startActivity(home);
        RecyclerView flow = loadedList(Robolectric.buildActivity(FlowTipsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get(), 1);
        assertEquals("Drag the arrows", text(flow, 0, R.id.tv_tips_home_des));
    }

    @Test
    public void aTipOpensItsDetailPagesAndTryAppliesThePageShown() throws Exception {
        // The tip has two detail pages, and each page carries its own jump target, which is what
        // lets the test check that Try uses the page currently shown.
        publish(ConfigUrls.TIPS_URL, "{\"cover_des\":\"Crop\",\"detail_list\":["
                + "{\"title\":\"Step 1\",\"des\":\"Pick\",\"jump\":{\"categoryId\":1001,\"subModuleId\":5,\"materialIds\":[12]}},"
                + "{\"title\":\"Step 2\",\"des\":\"Apply\",\"jump\":{\"categoryId\":2002,\"subModuleId\":6,\"materialIds\":[56,78]}}]}");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        TipsActivity.startActivity(home);
        RecyclerView tips = loadedList(Robolectric.buildActivity(TipsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get(), 1);
        assertEquals("Crop", text(tips, 0, R.id.tv_tips_home));

        tips.getChildAt(0).performClick();
        // The list's context is the TipsActivity, so its shadow holds the intent that the row
        // click started.
        Intent opened = shadowOf((Activity) tips.getContext()).getNextStartedActivity();
        TipsDetailActivity detail = Robolectric.buildActivity(TipsDetailActivity.class, opened).setup().get();
        TextView title = detail.findViewById(R.id.tv_title);
        assertEquals("Step 1", title.getText().toString());
        ((ViewPager) detail.findViewById(R.id.view_pager)).setCurrentItem(1);
        assertEquals("Step 2", title.getText().toString());
        assertTrue(((android.view.ViewGroup) detail.findViewById(R.id.ll_pot)).getChildAt(1).isSelected());

        detail.findViewById(R.id.btn_try).performClick();
        assertTrue(detail.isFinishing());
        Intent applied = shadowOf(detail).getResultIntent();
        // These values come from the second page's jump (2002, 6), not the first page's (1001, 5);
        // the test expects only the first material id, 56, from [56,78].
        assertEquals(2002L, applied.getLongExtra("extra_function_on_category_id", 0));
        assertEquals(6L, applied.getLongExtra("extra_function_on_module_id", 0));
        assertArrayEquals(new long[]{56}, applied.getLongArrayExtra("extra_function_material_ids"));
    }

    @Test
    public void beautyToolsOpenTheBeautyTipsList() throws Exception {
        // Publishing three times to one address is expected to give three rows in publish order,
        // so row 2 shows "Tip 2".
        for (int i = 0; i < 3; i++) {
            publish(ConfigUrls.magicTipsUrl, "{\"title\":\"Tip " + i + "\",\"des\":\"d\"}");
        }
        Activity tool = Robolectric.buildActivity(Activity.class).setup().get();
        // The test expects showTips with this tool code to start ObvaVikTipsActivity.
        TipsLauncher.showTips(tool, 1704);
        RecyclerView list = loadedList(Robolectric.buildActivity(ObvaVikTipsActivity.class,
                shadowOf(tool).getNextStartedActivity()).setup().get(), 3);
        assertEquals("Tip 2", text(list, 2, R.id.tv_tips_home));
    }

    @Test
    public void beautyTipsListStaysOpenWhenTheServiceAnswersAnErrorPage() throws Exception {
        // A gateway answers the tips address with an HTML page instead of the service's JSON.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The latch confirms the screen actually requested the gateway, so the empty-list check
        // below cannot pass just because no fetch happened.
        CountDownLatch served = new CountDownLatch(1);
        gateway.createContext("/", call -> {
            byte[] page = "<html><body>Bad gateway</body></html>".getBytes(StandardCharsets.UTF_8);
            call.sendResponseHeaders(200, page.length);
            call.getResponseBody().write(page);
            call.close();
            served.countDown();
        });
        gateway.start();
        // This overrides the AppServer address from setup, sending the tips request to the gateway
        // instead.
        System.setProperty(ServerRedirect.PROPERTY, "http://127.0.0.1:" + gateway.getAddress().getPort());
        try {
            Activity tool = Robolectric.buildActivity(Activity.class).setup().get();
            TipsLauncher.showTips(tool, 1704);
            ObvaVikTipsActivity tips = Robolectric.buildActivity(ObvaVikTipsActivity.class,
                    shadowOf(tool).getNextStartedActivity()).setup().get();
            assertTrue(served.await(10, TimeUnit.SECONDS));
            // Idling for about 500 ms after the response gives the screen time to handle the HTML
            // body on the main thread.
            for (int i = 0; i < 10; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The screen stays alive with an empty list rather than crashing or showing rows.
            assertEquals(0, ((RecyclerView) tips.findViewById(R.id.recycle_view)).getAdapter().getItemCount());
        } finally {
            // A delay of 0 stops the gateway at once, and the finally block runs even when an
            // assertion fails.
            gateway.stop(0);
        }
    }
}
