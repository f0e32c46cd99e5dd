/*
 * Drives the H5 screen end to end for saveVideo. The web view's client takes the command URL over.
 * The page's JSON answer with the link goes to the callback of the script the command evaluated.
 * After the main looper runs, exactly one download request is expected for that link, typed
 * video/mp4, and a handler-5 reply is expected to be posted back to the page.
 */
package com.renvozo.view.web.mtscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebViewClient;

import com.renvozo.framework.R;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.webview.core.CommonWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** An H5 page's save-video command: the video at the page's link is saved into the album. */
@RunWith(RobolectricTestRunner.class)
public class MTXXSaveVideoScriptTest {

    @Test
    public void pageVideoIsSavedIntoTheAlbum() {
        // Reports external storage as mounted before the save command runs, since the video goes
        // into the album.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebviewH5Activity.class)
                .putExtra("EXTRA_ONLINE_HTML_FILE", "https://h5.example/clip.html");
        ActivityController<WebviewH5Activity> controller = Robolectric.buildActivity(WebviewH5Activity.class, open).setup();
        CommonWebView web = controller.get().findViewById(R.id.common_web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, "mtcommand://saveVideo?handler=5"));
        // The JSON handed to this callback is the page's answer to the script the command
        // evaluated, and it carries the video link.
        shadowOf(web).getLastEvaluatedJavascriptCallback()
                .onReceiveValue("{\"link\":\"https://photocdn.example/clips/summer.mp4\"}");
        // Runs what is queued on the main looper, so the download request and the reply exist
        // before they are checked.
        ShadowLooper.idleMainLooper();

        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(downloads);
        assertEquals(1, shadow.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(0));
        assertEquals(Uri.parse("https://photocdn.example/clips/summer.mp4"), request.getUri());
        assertEquals("video/mp4", request.getMimeType());
        // The handler number 5 from the command URL comes back in the reply, so the page can match
        // the answer to its request.
        assertEquals("javascript:MTJs.postMessage({handler:\"5\"});", shadowOf(web).getLastLoadedUrl());

        // Takes the activity through the rest of its lifecycle so the screen does not outlive the
        // test.
        controller.pause().stop().destroy();
    }
}
