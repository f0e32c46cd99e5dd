package com.renvozo.net.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.renvozo.library.application.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import appserver.AppServer;
import appserver.ServerRedirect;
import downloadutil.BreakpointRecord;

/** A download started on the service saves the file the host serves at the asked path. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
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
    public void downloadsTheServedFile() throws Exception {
        byte[] apk = serve();
        assertDownloads(apk);
    }

    /** An interrupted download left its progress record; starting it again still saves the whole file. */
    @Test
    public void downloadAfterAnInterruptedOneSavesTheServedFile() throws Exception {
        byte[] apk = serve();
        new BreakpointRecord(RuntimeEnvironment.getApplication()).update("https://photocdn.example/tool.apk", apk.length, 5);
        assertDownloads(apk);
    }

    private static byte[] serve() throws Exception {
        byte[] apk = "an apk's bytes".getBytes("UTF-8");
        HttpURLConnection put = (HttpURLConnection) new URL("https://photocdn.example/tool.apk").openConnection();
        put.setRequestMethod("POST");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(apk);
        }
        put.getResponseCode();
        return apk;
    }

    private void assertDownloads(byte[] apk) throws Exception {
        File target = new File(folder.getRoot(), "tool.apk");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class)
                .putExtra("url", "https://photocdn.example/tool.apk")
                .putExtra("downloadPath", target.getPath())
                .putExtra("notificationId", 7);
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        for (int i = 0; i < 100 && !target.exists(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(target.exists());
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
    }
}
