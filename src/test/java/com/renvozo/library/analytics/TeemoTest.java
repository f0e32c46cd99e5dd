package com.renvozo.library.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.renvozo.library.analytics.sdk.db.EventStoreManager;
import com.renvozo.library.analytics.sdk.observer.param.EventParam;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import appserver.ServerRedirect;

/** Events tracked after the app's Teemo set-up are stored, then uploaded and dropped once the server took them. */
@RunWith(RobolectricTestRunner.class)
public class TeemoTest {
    private HttpServer server;
    private final List<String> received = new ArrayList<>();
    private volatile int status = 500;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            synchronized (received) {
                received.add(exchange.getRequestURI().getPath() + " " + body.toString(StandardCharsets.UTF_8.name()));
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.setProperty(ServerRedirect.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop(0);
    }

    @Test
    public void trackedEventIsStoredAndKeptUntilTheServerTakesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Teemo.setup(app).setDefaultNetworkSwitcher(true).setLogConsoleLevel(LogLevel.OFF).start();

        Teemo.trackEvent(1, 0, "share_click", new EventParam.Param("channel", "wechat"),
                new EventParam.Param("feeds", new String[]{"a", "b"}));
        for (int i = 0; i < 100 && EventStoreManager.getEventsCount(app) == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, EventStoreManager.getEventsCount(app));

        assertEquals(0, Teemo.uploadEvents());
        assertEquals(1, EventStoreManager.getEventsCount(app));

        status = 200;
        assertEquals(1, Teemo.uploadEvents());
        assertEquals(0, EventStoreManager.getEventsCount(app));
        String last = received.get(received.size() - 1);
        assertTrue(last, last.startsWith("/analytics.example/api/events "));
        assertTrue(last, last.contains("\"share_click\"") && last.contains("\"wechat\"") && last.contains("[\"a\",\"b\"]"));
    }
}
