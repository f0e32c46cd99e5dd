/*
 * Starts a JDK HttpServer on a free loopback port and sets the ServerRedirect property to its
 * address. It then calls getAlbum for album 7 and keeps the raw query of the request the server
 * gets. The server always answers 404 with no body, and the callbacks do nothing. So the test
 * checks only that the app_id parameter equals AlbumFacade's app key.
 */
package app.album2;

import static org.junit.Assert.assertEquals;

import com.renvozo.community.album.bean.AlbumBean;
import com.renvozo.community.album.util.PlainHttpCallback;
import com.renvozo.mtcommunity.SignedInCommunity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import album.share.AlbumFacade;
import appserver.ServerRedirect;

/** The private album calls name the app by its key (app_id), as the album service asks. */
@RunWith(RobolectricTestRunner.class)
public class AlbumRepositoryTest {

    @Rule
    public final SignedInCommunity community = new SignedInCommunity("album-owner");

    @Test
    public void anAlbumIsAskedForWithTheAppsKey() throws Exception {
        AtomicReference<String> query = new AtomicReference<>();
        HttpServer albums = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the raw query of every request, so the latest one wins. Length -1 sends 404 with
        // no body.
        albums.createContext("/", exchange -> {
            query.set(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        albums.start();
        // The port comes from the server after binding, so the property names the port actually in
        // use.
        System.setProperty(ServerRedirect.PROPERTY, "http://127.0.0.1:" + albums.getAddress().getPort());
        try {
            AlbumRepository.INSTANCE.getAlbum(7L, new PlainHttpCallback<AlbumBean>() {
                @Override
                public void onSuccess(AlbumBean data) {
                }

                @Override
                public void onError(int code, String msg) {
                }
            });
            // Waits for a request to arrive, not for the callback, which does nothing.
            SignedInCommunity.waitFor(() -> query.get() != null);
        } finally {
            // Stops at once in the finally block, so the port is freed even when waiting fails.
            albums.stop(0);
        }
        String appId = null;
        // The raw query keeps percent-escapes, so the value after "app_id=" (7 characters) is
        // decoded as UTF-8. If app_id occurs more than once, the last one is kept.
        for (String pair : query.get().split("&")) {
            if (pair.startsWith("app_id=")) {
                appId = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
            }
        }
        assertEquals(AlbumFacade.INSTANCE.getAppKey(), appId);
    }
}
