/*
 * Runs DownloadManager against a local AppServer. Before each test the server starts on a free
 * port, ServerRedirect is installed and pointed at it through a system property, and a
 * 100,000-byte APK is PUT at a photocdn URL. Tests then start downloads and poll each AppInfo's
 * status with await, checking the StatusRegistry listener, the stored task list, cancel, pause
 * while connecting, and a URL whose file was never uploaded. After each test the property is
 * cleared and the server stopped.
 */
package com.renvozo.mtcpdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.renvozo.mtcpdownload.entity.AppInfo;
import com.renvozo.mtcpdownload.ui.StatusRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;
import appserver.ServerRedirect;

/** An app download runs to the end, tells its listeners, and is forgotten on cancel; a missing file ends in a connect error. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * The server stores and serves these 100,000 bytes as the APK; the test checks transfer and
     * status, not content.
     */
    private static final byte[] APK = new byte[100_000];
    private AppServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and baseUrl reports the address actually used.
        server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        ServerRedirect.install();
        HttpURLConnection put = (HttpURLConnection) new URL("https://photocdn.example/apps/app.apk").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(APK);
        }
        // A 200 answer confirms the APK is stored before any test downloads it.
        assertEquals(200, put.getResponseCode());
    }

    @After
    public void stopServer() {
        // Clearing the property keeps this server's address from carrying over to the next test's
        // server.
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop();
    }

    private static void await(AppInfo info, int status) throws InterruptedException {
        // Polls up to 200 times with 20 ms sleeps, about 4 seconds, stopping early once the status
        // matches; the looper is then idled so posted listener callbacks run before the assert.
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
        String url = "https://photocdn.example/apps/app.apk";
        StatusRegistry.getInstance().addListener(url, info -> seen.add(info.getStatus()));

        manager.download(app, url, "com.example.game", 3, "Game");
        // query with an empty last argument returns the task's AppInfo, which await then polls.
        AppInfo task = manager.query(app, url, "com.example.game", 3, "");
        await(task, AppInfo.STATUS_DOWNLOADED);
        assertEquals(100, task.getProgress());
        assertTrue(seen.toString(), seen.contains(AppInfo.STATUS_DOWNLOADED));
        // Exactly one task is stored after the single download.
        assertEquals(1, manager.syncLoadAllTasks(app).size());

        manager.cancel(app, url);
        // After cancel the task is gone, so query returns null.
        assertNull(manager.query(app, url, "com.example.game", 3, ""));

        String missing = "https://photocdn.example/apps/missing.apk";
        manager.download(app, missing, "com.example.other", 1, "Other");
        // missing.apk was never uploaded, so this download must end in STATUS_CONNECT_ERROR.
        await(manager.query(app, missing, "com.example.other", 1, ""), AppInfo.STATUS_CONNECT_ERROR);
    }

    @Test
    public void pauseWhileConnectingStaysPaused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager manager = DownloadManager.getInstance(app);
        String url = "https://photocdn.example/apps/app.apk";

        manager.download(app, url, "com.example.game", 3, "Game");
        // pause comes right after download, while the task is still connecting; the 1 s sleep
        // gives the worker time to move the status on if it were going to.
        manager.pause(app, url);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppInfo.STATUS_PAUSED, manager.query(app, url, "com.example.game", 3, "").getStatus());
        // DownloadManager.getInstance hands out a shared instance, so the task is cancelled to
        // leave no entry behind.
        manager.cancel(app, url);
    }
}
