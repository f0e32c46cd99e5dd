/*
 * Publishes a JSON body to the tips URL with a POST, then reads it back through HttpFetcher and
 * checks the text handed to the callback. A URL that was never published must reach onFailure. The
 * fetch helper turns the asynchronous callback into a blocking call by polling a shared slot while
 * it idles the main looper. Setup and teardown follow the same pattern as the other AppServer
 * tests: set the redirect property, install, then clear the property before stopping the server.
 */
package app.download2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import appserver.AppServer;
import appserver.ServerRedirect;

/** The start's fetches (tips, update check) go through HttpFetcher to the app's host, which the setting points at AppServer. */
@RunWith(RobolectricTestRunner.class)
public class HttpFetcherAppServerTest {
    /**
     * The same URL is used both to publish the body and to fetch it, so the two steps meet on one
     * path.
     */
    private static final String TIPS = "https://service.example/api/tips/tips.json";
    private AppServer server;
    /**
     * A one-element array lets the anonymous callback write the outcome while the field itself
     * stays final.
     */
    private final String[] result = new String[1];

    @Before
    public void startServer() throws IOException {
        server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        ServerRedirect.install();
    }

    @After
    public void stopServer() {
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop();
    }

    private void fetch(String url) throws InterruptedException {
        // Clearing the slot first makes the loop below wait for this fetch's callback, not for a
        // value left by an earlier fetch.
        result[0] = null;
        HttpFetcher.fetch(url, new DownloadCallback() {
            @Override
            public void onSuccess(String json) {
                result[0] = json;
            }

            @Override
            public void onFailure() {
                result[0] = "failure";
            }
        });
        // The loop polls at most 100 times at 50 ms each, about 5 seconds. Each round idles the
        // main looper so callbacks posted to the main thread can run. If no callback arrives, the
        // slot stays null.
        for (int i = 0; i < 100 && result[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void fetchReadsWhatWasPublishedAndFailsWhereNothingIs() throws Exception {
        HttpURLConnection publish = (HttpURLConnection) new URL(TIPS).openConnection();
        publish.setRequestMethod("POST");
        publish.setDoOutput(true);
        try (OutputStream out = publish.getOutputStream()) {
            out.write("{\"cover_des\":\"Crop a photo\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, publish.getResponseCode());

        fetch(TIPS);
        // The result is used as the failure message, so a wrong body is shown in the report. A
        // null result would throw here instead.
        assertTrue(result[0], result[0].contains("Crop a photo"));
        fetch("https://service.example/api/json/upgrade.json");
        // upgrade.json was never published, so the fetcher reports onFailure, which stores the
        // literal "failure".
        assertEquals("failure", result[0]);
    }
}
