/*
 * Stores a body on the app's file host with an HTTP PUT, then reads it back through an HttpSource
 * built by OkHttpSourceFactory. The before method starts an AppServer and puts its base URL into
 * ServerRedirect's system property before calling install. The after method clears that property
 * before stopping the server, so no later test inherits the address. One test covers three cases:
 * a successful read, a 404 for a path never stored, and a rejected ftp URL.
 */
package app.callback3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.danikula.videocache.ProxyCacheException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import appserver.AppServer;
import appserver.ServerRedirect;
import okhttp3.Dns;

/** The video cache's OkHttp source reads a file from the app's file host, through the app server, and refuses non-HTTP URLs. */
@RunWith(RobolectricTestRunner.class)
public class OkHttpSourceTest {
    /**
     * A new server is started for each test and stopped after it, so nothing stored by one test
     * survives into the next.
     */
    private AppServer server;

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

    @Test
    public void readsAStoredVideoAndAnswersMissingOnes() throws Exception {
        byte[] video = "not really a video".getBytes("UTF-8");
        HttpURLConnection put = (HttpURLConnection) new URL("https://photocdn.example/videos/clip.mp4").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(video);
        }
        // The 200 confirms the body is stored before any source tries to read it.
        assertEquals(200, put.getResponseCode());

        // Dns.SYSTEM is OkHttp's resolver that uses the platform's address lookup.
        SourceFactory factory = new OkHttpSourceFactory(RuntimeEnvironment.getApplication(), Dns.SYSTEM);
        HttpSource source = factory.createSource();
        source.open("https://photocdn.example/videos/clip.mp4", false);
        assertEquals(200, source.getResponseCode());
        try (InputStream in = source.getInputStream()) {
            assertArrayEquals(video, in.readAllBytes());
        }
        source.disconnect();
        // After disconnect, the source reports itself as cancelled.
        assertTrue(source.isCancelled());

        HttpSource missing = factory.createSource();
        missing.open("https://photocdn.example/videos/gone.mp4", false);
        // A path never stored still opens without throwing; the missing file shows up only as a
        // 404 response code.
        assertEquals(404, missing.getResponseCode());

        // fail() throws an AssertionError, which is not an Exception, so the catch below cannot
        // swallow it. The catch takes any Exception and then checks its type, so a different
        // exception fails the assertion instead of escaping the test.
        try {
            factory.createSource().open("ftp://photocdn.example/videos/clip.mp4", false);
            fail();
        } catch (Exception refused) {
            assertTrue(refused instanceof ProxyCacheException);
        }
    }
}
