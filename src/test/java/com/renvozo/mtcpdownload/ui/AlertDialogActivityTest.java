/*
 * Opens the mobile-data confirmation through AlertDialogActivity.show with a callback that sets a
 * flag, builds the activity from the intent started on the application, and clicks its views. One
 * test ticks the "always" box and confirms, then checks that the callback ran, that mobile data is
 * enabled in DownloadConfig and remembered, and polls the analytics event store for the logged
 * popup_click event. Another recreates the activity before confirming and expects the callback to
 * run all the same. The third ticks the box and cancels, expecting no download and no remembered
 * setting.
 */
package com.renvozo.mtcpdownload.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.renvozo.library.analytics.LogLevel;
import com.renvozo.library.analytics.Teemo;
import com.renvozo.library.analytics.sdk.db.EventStoreManager;
import com.renvozo.mtcpdownload.R;
import com.renvozo.mtcpdownload.util.DownloadConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;

/** The mobile-data download dialog: OK runs the download, keeps "always" when ticked, and logs the choice to analytics. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogActivityTest {

    @Test
    public void okWithAlwaysTickedAllowsMobileDataAndLogsTheClick() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Analytics is started, with console logging off, so the click event gets written to the
        // EventStoreManager database.
        Teemo.setup(app).setLogConsoleLevel(LogLevel.OFF).start();
        // A one-element array lets the lambda set the flag, since a captured local must be
        // effectively final.
        boolean[] downloaded = {false};
        HashMap<String, String> report = new HashMap<>();
        report.put("app_name", "Game");
        AlertDialogActivity.show(app, report, () -> downloaded[0] = true);
        // isShowing is already true after show, before the activity has even been built.
        assertTrue(AlertDialogActivity.isShowing());

        // show starts the activity from the application context, so the intent is read from the
        // application's shadow.
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<AlertDialogActivity> controller = Robolectric.buildActivity(AlertDialogActivity.class, started).setup();
        AlertDialogActivity dialog = controller.get();
        dialog.findViewById(R.id.tvRecoder).performClick();
        dialog.findViewById(R.id.tvDlgOK).performClick();
        // destroy runs the teardown, after which isShowing reports false.
        controller.destroy();
        assertFalse(AlertDialogActivity.isShowing());

        assertTrue(downloaded[0]);
        assertTrue(dialog.isFinishing());
        assertTrue(DownloadConfig.isEnable4G());
        assertTrue(AlertDialogActivity.isAlwaysEnable4G(app));
        String params = null;
        // The event is written asynchronously, so the loop idles the main looper and sleeps 20 ms,
        // up to 500 times (about 10 seconds), until a matching row appears.
        for (int i = 0; i < 500 && params == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            // Each LIKE pattern, wrapped in %, matches one key-value pair anywhere in the params
            // JSON, and event_id must be popup_click.
            try (Cursor cursor = EventStoreManager.query(app, null, "event_id=? AND params LIKE ? AND params LIKE ?",
                    new String[]{"popup_click", "%\"cfm_download\":\"1\"%", "%\"app_name\":\"Game\"%"}, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    params = cursor.getString(cursor.getColumnIndexOrThrow("params"));
                }
            }
        }
        // Beyond the two pairs the query matched, tick_box 1 must be present to show the ticked
        // box was logged.
        assertTrue(String.valueOf(params), params != null && params.contains("\"cfm_download\":\"1\"")
                && params.contains("\"tick_box\":\"1\"") && params.contains("\"app_name\":\"Game\""));
    }

    @Test
    public void okAfterTheDialogIsRecreatedStillRunsTheDownload() {
        Application app = RuntimeEnvironment.getApplication();
        boolean[] downloaded = {false};
        AlertDialogActivity.show(app, null, () -> downloaded[0] = true);
        ActivityController<AlertDialogActivity> controller = Robolectric.buildActivity(AlertDialogActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // recreate destroys the activity and builds a new one; the download callback must still be
        // reachable from the new instance.
        controller.recreate(); // as turning the device does
        // The dialog still counts as showing after being recreated.
        assertTrue(AlertDialogActivity.isShowing());
        controller.get().findViewById(R.id.tvDlgOK).performClick();
        controller.destroy();

        assertTrue(downloaded[0]);
    }

    @Test
    public void cancelKeepsMobileDataOffAndSkipsTheDownload() {
        Application app = RuntimeEnvironment.getApplication();
        boolean[] downloaded = {false};
        AlertDialogActivity.show(app, null, () -> downloaded[0] = true);
        ActivityController<AlertDialogActivity> controller = Robolectric.buildActivity(AlertDialogActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        AlertDialogActivity dialog = controller.get();
        dialog.findViewById(R.id.tvRecoder).performClick();
        dialog.findViewById(R.id.tvDlgCancel).performClick();
        controller.destroy();

        assertFalse(downloaded[0]);
        // Ticking the box and then cancelling must leave the "always" setting off.
        assertFalse(AlertDialogActivity.isAlwaysEnable4G(app));
        assertTrue(dialog.isFinishing());
    }
}
