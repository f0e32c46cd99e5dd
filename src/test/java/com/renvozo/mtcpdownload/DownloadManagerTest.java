package com.renvozo.mtcpdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.renvozo.mtcpdownload.entity.AppInfo;
import com.renvozo.mtcpdownload.ui.StatusRegistry;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import appserver.ServerRedirect;

/** An app download runs to the end, tells its listeners, and is forgotten on cancel; a missing file ends in a connect error. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private static final byte[] APK = new byte[100_000];
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/apps.example/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(APK);
            }
        });
        server.start();
        System.setProperty(ServerRedirect.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        ServerRedirect.install();
    }

    @After
    public void stopServer() {
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop(0);
    }

    private static void await(AppInfo info, int status) throws InterruptedException {
        for (int i = 0; i < 200 && info.getStatus() != status; i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(status, info.getStatus());
    }

    @Test
    public void downloadCompletesAndCancelForgetsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager manager = DownloadManager.getInstance(app);
        List<Integer> seen = new ArrayList<>();
        String url = "https://apps.example/app.apk";
        StatusRegistry.getInstance().addListener(url, info -> seen.add(info.getStatus()));

        manager.download(app, url, "com.example.game", 3, "Game");
        AppInfo task = manager.query(app, url, "com.example.game", 3, "");
        await(task, AppInfo.STATUS_DOWNLOADED);
        assertEquals(100, task.getProgress());
        assertTrue(seen.toString(), seen.contains(AppInfo.STATUS_DOWNLOADED));
        assertEquals(1, manager.syncLoadAllTasks(app).size());

        manager.cancel(app, url);
        assertNull(manager.query(app, url, "com.example.game", 3, ""));

        String missing = "https://apps.example/missing.apk";
        manager.download(app, missing, "com.example.other", 1, "Other");
        await(manager.query(app, missing, "com.example.other", 1, ""), AppInfo.STATUS_CONNECT_ERROR);
    }
}
