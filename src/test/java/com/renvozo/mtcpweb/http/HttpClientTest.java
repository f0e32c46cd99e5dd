/*
 * Each test starts a local app server and sets the ServerRedirect system property to its base URL,
 * so the client's requests to the config address reach it. The property is cleared and the server
 * stopped after every test, so no redirect carries over into another test.
 */
package com.renvozo.mtcpweb.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvozo.mtcpweb.http.request.HttpRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;

import appserver.AppServer;
import appserver.ServerRedirect;

/** The web module's HTTP client reaches the app's config host through the app server: a form posted sets a config that a GET reads back. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private static final String AD_CONFIG = "https://service.example/api/json/adConfig.json";
    private AppServer server;

    @Before
    public void startServer() throws IOException {
        server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop();
    }

    @Test
    public void postedConfigIsReadBack() {
        HttpClient client = HttpClient.getInstance();
        // The first GET proves the config starts without isClose, so the later read can only pass
        // if the POST set it.
        assertFalse(client.doRequestSync(new HttpRequest("get", AD_CONFIG)).contains("isClose"));
        client.doRequestSync(new HttpRequest("post", AD_CONFIG, null, Collections.singletonMap("isClose", "true")));
        String config = client.doRequestSync(new HttpRequest("get", AD_CONFIG));
        assertTrue(config, config.contains("\"isClose\":true"));
    }
}
