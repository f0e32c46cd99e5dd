/*
 * Checks that DownloadService fetches a URL into the path named in its start intent, against a
 * local AppServer that ServerRedirect is pointed at. Each test first posts the bytes to the server
 * under the download URL. It then starts the service and polls the file system while idling the
 * main looper until the file appears. Setup and teardown start a fresh server per test and set and
 * clear the redirect property around it. One test seeds a breakpoint record beforehand; another
 * follows the finished notification's content intent to the file.
 */
package com.renvozo.net.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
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
import java.io.InputStream;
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
        // Makes the Robolectric application the app-wide instance before the service is built, so
        // code that reaches the application through BaseApplication gets this one.
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick any free port; baseUrl then carries the chosen one.
        server = AppServer.start(0);
        // Set before install() in every setup, and cleared in teardown before the server stops.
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
        // Seeds a record for the same URL with the file's length (14) and 5. The assertion still
        // requires the saved file to equal all 14 served bytes.
        new BreakpointRecord(RuntimeEnvironment.getApplication()).update("https://photocdn.example/tool.apk", apk.length, 5);
        assertDownloads(apk);
    }

    /** A finished download's notification opens the install view on the file, handed through the app's file provider. */
    @Test
    public void finishedDownloadOpensTheInstallViewOnTheFile() throws Exception {
        byte[] apk = serve();
        File target = new File(Environment.getExternalStorageDirectory(), "download/tool.apk");
        target.getParentFile().mkdirs();
        assertDownloads(apk, target);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // the progress notification gives way to the finished one (300 ms on), which opens the file
        Intent install = null;
        // Up to 100 polls 50 ms apart, about 5 s of both wall and looper time. The loop stops once
        // notification 7 carries a content intent with the VIEW action; an earlier notification
        // under the same id may carry another intent or none.
        for (int i = 0; i < 100 && (install == null || !Intent.ACTION_VIEW.equals(install.getAction())); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            android.app.Notification shown = shadowOf(notifications).getNotification(7);
            // getSavedIntent reads the intent the PendingIntent wraps without sending it.
            install = shown == null || shown.contentIntent == null ? null : shadowOf(shown.contentIntent).getSavedIntent();
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".fileProvider", install.getData().getAuthority());
        // Reading through the content resolver shows that the provider URI resolves to the
        // downloaded bytes, not only that the authority matches.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    private static byte[] serve() throws Exception {
        // 14 bytes in UTF-8.
        byte[] apk = "an apk's bytes".getBytes("UTF-8");
        HttpURLConnection put = (HttpURLConnection) new URL("https://photocdn.example/tool.apk").openConnection();
        put.setRequestMethod("POST");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(apk);
        }
        // Reading the response code makes the POST complete before the service asks for the same
        // URL.
        put.getResponseCode();
        return apk;
    }

    private void assertDownloads(byte[] apk) throws Exception {
        assertDownloads(apk, new File(folder.getRoot(), "tool.apk"));
    }

    private void assertDownloads(byte[] apk, File target) throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class)
                .putExtra("url", "https://photocdn.example/tool.apk")
                .putExtra("downloadPath", target.getPath())
                .putExtra("notificationId", 7);
        // startCommand(0, 1) delivers the intent with no flags and start id 1. It returns without
        // waiting for the download, hence the polling below.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        // Up to 100 checks 50 ms apart, about 5 s; idling the main looper between checks lets work
        // posted there run.
        for (int i = 0; i < 100 && !target.exists(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(target.exists());
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
    }
}
