/*
 * Starts a local AppServer and points ServerRedirect at it, so requests to the file host's address
 * reach the local server. Before each test it stores a 50 000-byte file there with a PUT. The test
 * downloads through DownloadManager and waits until the task reports downloaded. It then opens the
 * manage screen and deletes the task through its confirm dialog. The download finishes on other
 * threads, so idleUntil alternates sleeping with draining the main looper until its condition
 * holds.
 */
package com.renvozo.downloadui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.renvozo.downloadui.widget.MtdlProgressBar;
import com.renvozo.mtcpdownload.DownloadManager;
import com.renvozo.mtcpdownload.entity.AppInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import appserver.AppServer;
import appserver.ServerRedirect;

/** The download manager screen lists each task the app downloaded from the file host, and deleting one cancels it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManageActivityTest {
    private static final String APK = "https://photocdn.example/apps/game.apk";
    private AppServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the server pick a free port; baseUrl carries the port it chose.
        server = AppServer.start(0);
        // The redirect target comes from this system property, which stopServer clears so that
        // later tests do not inherit it.
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        ServerRedirect.install();
        HttpURLConnection put = (HttpURLConnection) new URL(APK).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            // The bytes' content does not matter; the file only has to exist so there is something
            // to download.
            out.write(new byte[50_000]);
        }
        // A 200 confirms that the server stored the file before any download is attempted.
        assertEquals(200, put.getResponseCode());
    }

    @After
    public void stopServer() {
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop();
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 20 ms, about 4 seconds, before the final check fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Each idle runs the callbacks the download posted to the main thread, which
            // Robolectric's main looper does not run until it is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again after the loop, so a timeout fails with an assertion instead of passing
        // silently.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void listsTheDownloadedTaskAndDeletesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadManager manager = DownloadManager.getInstance(app);
        manager.download(app, APK, "com.example.game", 3, "Game");
        // query looks the task up with the same URL, package and version that were passed to
        // download, so its status can be polled.
        AppInfo task = manager.query(app, APK, "com.example.game", 3, "");
        idleUntil(() -> task.getStatus() == AppInfo.STATUS_DOWNLOADED);

        DownloadManageActivity activity = Robolectric.buildActivity(DownloadManageActivity.class).setup().get();
        LinearLayout list = activity.findViewById(R.id.llContainer);
        // The list is filled after setup returns, so the row count is awaited rather than read at
        // once.
        idleUntil(() -> list.getChildCount() == 1);
        MtdlProgressBar bar = (MtdlProgressBar) list.getChildAt(0);

        View delete = bar.findViewById(R.id.btnDownloadCancel);
        delete.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        // Confirming the dialog performs the delete, and the idle that follows runs the resulting
        // UI updates.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, list.getChildCount());
        // Once the last row is gone the panel is hidden, and the manager's stored tasks are empty
        // as well, so the deletion reaches the manager and not just the screen.
        assertEquals(View.GONE, activity.findViewById(R.id.svPanel).getVisibility());
        assertEquals(0, manager.syncLoadAllTasks(app).size());
    }
}
