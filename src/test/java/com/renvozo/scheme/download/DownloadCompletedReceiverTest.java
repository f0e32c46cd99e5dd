/*
 * Drives the download-complete receiver with the same broadcasts the download manager sends, and
 * checks the results in DownloadTaskRegistry's name and path maps, which are keyed by download id.
 * A download registered under an apk name should open an install view of a FileProvider URI with
 * read permission. Afterwards its entries should be gone. Ids that are not in the maps should
 * start nothing. The maps are static fields, so entries put in one test are still present in the
 * next.
 */
package com.renvozo.scheme.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadCompletedReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends the completion broadcast for the given id, then idles the main looper so the receiver
     * has already run when the caller asserts.
     */
    private void complete(long id) {
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        app.sendBroadcast(done);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void finishedApkDownloadOpensTheInstaller() {
        // The file is never written: only the intent the receiver builds is checked, not the
        // download itself.
        String apk = new File(app.getCacheDir(), "game.apk").getPath();
        DownloadTaskRegistry.downloadNames.put(7L, "https://dl.example/game.apk");
        DownloadTaskRegistry.downloadPaths.put(7L, apk);

        complete(7L);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The expected URI is built with the package name plus .fileProvider as the authority, so
        // the receiver must use that same authority for the two URIs to be equal.
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".fileProvider", new File(apk)), opened.getData());
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(DownloadTaskRegistry.downloadNames.containsKey(7L));
        assertFalse(DownloadTaskRegistry.downloadPaths.containsKey(7L));
    }

    @Test
    public void downloadsTheAppDidNotStartOrThatAreNoApkAreLeftAlone() {
        DownloadTaskRegistry.downloadNames.put(8L, "https://dl.example/photo.jpg");
        DownloadTaskRegistry.downloadPaths.put(8L, new File(app.getCacheDir(), "photo.jpg").getPath());

        // Id 99 was never registered and goes down the unknown-download path. Id 8 is registered
        // but names a jpg, so it should be consumed without opening anything.
        complete(99L);
        complete(8L);

        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(DownloadTaskRegistry.downloadPaths.containsKey(8L));
    }
}
