/*
 * Sets up Teemo on the test application, tracks one event with a string parameter and a
 * string-array parameter, and waits for it to reach the event store. An upload pointed at a server
 * that was started and then stopped must send nothing and keep the event. An upload to a running
 * server must send the one event and empty the store. The running server's query endpoint is then
 * read back to check the event and its parameters arrived.
 */
package com.renvozo.library.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.renvozo.library.analytics.sdk.db.EventStoreManager;
import com.renvozo.library.analytics.sdk.observer.param.EventParam;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import appserver.AppServer;
import appserver.ServerRedirect;

/** Events tracked after the app's Teemo set-up are stored, then uploaded to the app server and dropped once it took them. */
@RunWith(RobolectricTestRunner.class)
public class TeemoTest {
    private AppServer server;

    @After
    public void stopServer() {
        System.clearProperty(ServerRedirect.PROPERTY);
        // The null check covers a test that fails before the real server is started.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void trackedEventIsStoredAndKeptUntilTheServerTakesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Teemo.setup(app).setDefaultNetworkSwitcher(true).setLogConsoleLevel(LogLevel.OFF).start();

        Teemo.trackEvent(1, 0, "share_click", new EventParam.Param("channel", "wechat"),
                new EventParam.Param("feeds", new String[]{"a", "b"}));
        // The event is stored off the test thread, so the count is polled every 20 ms for up to
        // about 2 s.
        for (int i = 0; i < 100 && EventStoreManager.getEventsCount(app) == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, EventStoreManager.getEventsCount(app));

        // Starting and stopping a server gives a base URL whose server is no longer running, so
        // the first upload cannot deliver.
        AppServer gone = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, gone.baseUrl());
        gone.stop();
        // uploadEvents reports the number sent: 0 here, while the store still holds the one event.
        assertEquals(0, Teemo.uploadEvents());
        assertEquals(1, EventStoreManager.getEventsCount(app));

        server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        // The same stored event goes to the running server: 1 sent, and the store is then empty.
        assertEquals(1, Teemo.uploadEvents());
        assertEquals(0, EventStoreManager.getEventsCount(app));
        String kept;
        try (InputStream in = new URL(server.baseUrl() + "/analytics.example/api/events?event_id=share_click").openStream()) {
            kept = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The response body serves as the failure message, so a failing run shows what the server
        // kept. The array parameter must arrive as a JSON array, not as a joined string.
        assertTrue(kept, kept.contains("\"share_click\"") && kept.contains("\"wechat\"") && kept.contains("[\"a\",\"b\"]"));
    }
}
