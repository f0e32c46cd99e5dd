/*
 * Opens WebviewH5Activity on an https page before each test and feeds command URLs to its web
 * view's client, one test per command family. The families are device queries, login and binding,
 * links, module and proxy downloads, the editor, the album, sharing, saving, titles and images,
 * and the mt-hogger toast, loading, debug, update and modal commands. run takes a URL over, drains
 * the main looper and returns what the page last received. Tests needing HTTP point requests at a
 * local AppServer through the ServerRedirect property. Work that finishes later is polled with
 * short sleeps, and closePage tears the screen down and resets the process-wide publish store.
 */
package com.renvozo.webview.mtscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import appserver.AppServer;
import appserver.ServerRedirect;

import com.renvozo.album2.ui.AlbumActivity;
import com.renvozo.framework.R;
import com.renvozo.library.account.activity.bind.AccountSdkBindActivity;
import com.renvozo.library.account.activity.login.AccountSdkLoginSmsActivity;
import com.renvozo.meitupic.framework.share.SharePopupWindow;
import com.renvozo.mtcommunity.publish.PublishStore;
import com.renvozo.mtxx.img.IMGMainActivity;
import com.renvozo.util.BindPhoneUtil;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The mtcommand:// and mt-hogger:// commands of the app's H5 page, by family, as its web view hands them on. */
@RunWith(RobolectricTestRunner.class)
public class PageCommandFamiliesTest {
    private ActivityController<WebviewH5Activity> controller;
    private WebviewH5Activity page;
    private WebView web;
    private WebViewClient client;

    /**
     * Each test gets a fresh screen, and its web view and client are looked up after setup, so the
     * client is the one the screen installed.
     */
    @Before
    public void openPage() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebviewH5Activity.class)
                .putExtra("EXTRA_ONLINE_HTML_FILE", "https://h5.example/event.html");
        controller = Robolectric.buildActivity(WebviewH5Activity.class, open).setup();
        page = controller.get();
        web = page.findViewById(R.id.common_web_view);
        client = shadowOf(web).getWebViewClient();
    }

    @After
    public void closePage() {
        // Runs the remaining lifecycle so no screen survives into the next test.
        controller.pause().stop().destroy();
        // the publish session BeautifyPictures began (one for the process) would send a later test's publish back to this page
        PublishStore.INSTANCE.reset();
    }

    /**
     * Asserts the client consumed the URL, runs what it queued on the main looper, and returns the
     * last loaded URL, which is the page's reply when one was sent.
     */
    private String run(String url) {
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        ShadowLooper.idleMainLooper();
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void deviceQueriesAnswerThePage() {
        ConnectivityManager cm = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network makes getNetwork answer type 'wifi'.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("javascript:MTJs.postMessage({handler:\"0\",data:{type:'wifi'}});", run("mtcommand://getNetwork"));

        // Before the partner package is installed in the shadow package manager the answer is
        // installed:0; the same query afterwards answers 1.
        assertEquals("javascript:MTJs.postMessage({handler:\"0\",data:{installed:0}});",
                run("mtcommand://isappinstalled?package_name=com.example.partner"));
        PackageInfo partner = new PackageInfo();
        partner.packageName = "com.example.partner";
        shadowOf(page.getPackageManager()).installPackage(partner);
        assertEquals("javascript:MTJs.postMessage({handler:\"0\",data:{installed:1}});",
                run("mtcommand://isappinstalled?package_name=com.example.partner"));
    }

    @Test
    public void appLoginOpensTheLogin() {
        run("mtcommand://appLogin");
        // The login command starts the SMS login screen, read back as the next started activity.
        assertEquals(AccountSdkLoginSmsActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void jumpToBindAsksToBindThePhoneAndOpensTheBinding() {
        run("mtcommand://jumpToBind?handler=3");
        // The command first shows a dialog; only its positive button starts the binding screen.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.btn_positive).performClick();
        assertEquals(AccountSdkBindActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // The binding state is cached for the JVM; the next test reads it afresh.
        ReflectionHelpers.setStaticField(BindPhoneUtil.class, "sIsUserBindPhone", null);
    }

    @Test
    public void linkOpensTheNextPage() {
        run("mtcommand://link?url=" + Uri.encode("https://h5.example/next.html"));
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(WebviewH5Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://h5.example/next.html", next.getStringExtra("EXTRA_ONLINE_HTML_FILE"));
    }

    @Test
    public void moduleDownloadKeepsTheModuleAndAnswers() throws Exception {
        AppServer server = AppServer.start(0);
        // With the property set, the PUT below to the photocdn address reaches the local server,
        // which later serves the same bytes to the command; finally clears the property and stops
        // the server.
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        try {
            // Storing "zip" under the module's URL gives the command something to download and the
            // file check below something to compare.
            HttpURLConnection put = (HttpURLConnection) new URL("https://photocdn.example/modules/games.zip").openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            put.getOutputStream().write("zip".getBytes(StandardCharsets.UTF_8));
            assertEquals(200, put.getResponseCode());

            run("mtcommand://downloadmodule?name=games.zip&url=" + Uri.encode("https://photocdn.example/modules/games.zip"));
            String done = "javascript:MTJs.postMessage({handler:\"0\",data:{code:0}});";
            // The download finishes later, so this polls up to 100 times with 50 ms sleeps,
            // draining the looper each time so a posted reply gets loaded.
            for (int i = 0; i < 100 && !done.equals(shadowOf(web).getLastLoadedUrl()); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(done, shadowOf(web).getLastLoadedUrl());
            // The module lands under the app's files directory in H5, named by the command's name
            // parameter.
            File module = new File(page.getFilesDir(), "H5/games.zip");
            assertEquals("zip", new String(Files.readAllBytes(module.toPath()), StandardCharsets.UTF_8));
        } finally {
            System.clearProperty(ServerRedirect.PROPERTY);
            server.stop();
        }
    }

    @Test
    public void requestProxyAnswersWithTheServersReply() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network so the proxy request runs with a network present.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppServer server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        try {
            HttpURLConnection put = (HttpURLConnection) new URL("https://photocdn.example/data/price.json").openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            put.getOutputStream().write("{\"price\":5}".getBytes(StandardCharsets.UTF_8));
            assertEquals(200, put.getResponseCode());

            run("mtcommand://getproxy?url=" + Uri.encode("https://photocdn.example/data/price.json"));
            for (int i = 0; i < 100 && !shadowOf(web).getLastLoadedUrl().contains("price"); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            String answer = shadowOf(web).getLastLoadedUrl();
            // The server's JSON body is passed through as data unchanged, and this reply writes
            // the handler as a bare number.
            assertTrue(answer, answer.startsWith("javascript:MTJs.postMessage({handler: 0, data: {\"price\":5}"));
        } finally {
            System.clearProperty(ServerRedirect.PROPERTY);
            server.stop();
        }
    }

    @Test
    public void beautifyPicturesOpensTheEditorOnTheFeedsPicture() throws Exception {
        AppServer server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        try {
            HttpURLConnection put = (HttpURLConnection) new URL("https://photocdn.example/feed/lake.jpg").openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            put.getOutputStream().write(new byte[]{1, 2, 3});
            assertEquals(200, put.getResponseCode());

            // The command fetches its parameters from the page with MTJs.getParams, using handler
            // 4 from the URL.
            assertTrue(client.shouldOverrideUrlLoading(web, "mtcommand://BeautifyPictures?handler=4"));
            assertEquals("MTJs.getParams(4)", shadowOf(web).getLastEvaluatedJavascript());
            // The page's answer names the feed picture, which the local server holds, and feed id
            // 12 for the publish session.
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"image\":\"https://photocdn.example/feed/lake.jpg\","
                    + "\"feed_id\":\"12\",\"screen_name\":\"Ann\",\"text\":\"Lake\",\"media_id\":34}");
            Intent editor = null;
            // The editor starts only once the picture has been fetched, so this polls for the next
            // started activity.
            for (int i = 0; i < 100 && editor == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                editor = shadowOf(page).getNextStartedActivity();
            }
            assertEquals(IMGMainActivity.class.getName(), editor.getComponent().getClassName());
            // Feed id 12 is kept in the process-wide publish store, which closePage resets.
            assertEquals("12", PublishStore.INSTANCE.getBeautyTeam().getFeedId());
        } finally {
            System.clearProperty(ServerRedirect.PROPERTY);
            server.stop();
        }
    }

    @Test
    public void albumRequestAnswersWithThePickedPicture() throws Exception {
        File picture = new File(page.getCacheDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes a small real JPEG so the picked path points at decodable image data.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        run("mtcommand://openAlbum?handler=5");
        Intent pick = shadowOf(page).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), pick.getComponent().getClassName());
        // Hands the album result back to the screen as if the user had picked the file, with its
        // path under the album's result key.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("key_take_photo_in_album_result_path", picture.getPath()));
        // Only the start of the reply is compared: handler 5 and the picked path in img.
        String expected = "javascript:MTJs.postMessage({handler: 5, data: [{img:'" + picture.getPath() + "'";
        for (int i = 0; i < 100 && !shadowOf(web).getLastLoadedUrl().startsWith(expected); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(expected));
    }

    @Test
    public void sharePageInfoOpensTheSharePanel() {
        run("mtcommand://sharePageInfo?title=Sale&link=" + Uri.encode("https://h5.example/sale.html"));
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel instanceof SharePopupWindow);
        assertTrue(panel.isShowing());
        // The first platform slot of the share panel is expected to carry the share_weixin label.
        TextView first = panel.findViewById(R.id.share_platform_a).findViewById(R.id.pop_window_view_zone_item_content);
        assertEquals(page.getString(R.string.share_weixin), first.getText().toString());
    }

    @Test
    public void saveImageHandsThePictureToTheDownloads() {
        // Reports external storage as mounted before the save command runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("javascript:MTJs.postMessage({handler:\"0\"});",
                run("mtcommand://saveImage?link=" + Uri.encode("https://photocdn.example/poster.jpg")));
        DownloadManager downloads = (DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(1);
        if (request == null) {
            request = shadowOf(downloads).getRequest(0);
        }
        assertEquals("https://photocdn.example/poster.jpg", shadowOf(request).getUri().toString());
    }

    @Test
    public void sharePhotoOpensTheSharePanel() {
        run("mtcommand://sharePhoto?title=Sale&type=1&image=" + Uri.encode("https://photocdn.example/poster.jpg"));
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel instanceof SharePopupWindow);
        assertTrue(panel.isShowing());
    }

    @Test
    public void setTitleShowsThePagesTitle() {
        // The content parameter becomes the toolbar title, and the page gets a handler-0 reply.
        assertEquals("javascript:MTJs.postMessage({handler:\"0\"});", run("mtcommand://setTitle?content=Summer"));
        assertEquals("Summer", ((TextView) page.findViewById(R.id.tv_toolbar_title)).getText().toString());
    }

    @Test
    public void imageCommandsAnswerWithThePicture() throws Exception {
        File picture = new File(page.getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Reading the picture file needs the storage read permission, granted on the shadow
        // application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        run("mtcommand://getImageBase64?pic=" + Uri.encode(picture.getPath()));
        // In the JSON reply the slash of image/jpeg is escaped as \/, so the expected prefix is
        // written that way.
        String expected = "javascript:MTJs.postMessage({handler:\"0\",data:{base64:\"data:image\\/jpeg;base64,";
        for (int i = 0; i < 100 && !shadowOf(web).getLastLoadedUrl().startsWith(expected); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(expected));

        // A data URL of the same picture, in the form a page passes to drawImage.
        String data = "data:image/jpeg;base64," + android.util.Base64.encodeToString(
                Files.readAllBytes(picture.toPath()), android.util.Base64.NO_WRAP);
        // drawImage answers with the requested 4 by 3 size and points base64 at window._MTImage
        // instead of inlining the data.
        assertEquals("javascript:MTJs.postMessage({handler:\"0\",data:{width:4,height:3,base64:window._MTImage}});",
                run("mtcommand://drawImage?width=4&height=3&image=" + Uri.encode(data)));
    }

    @Test
    public void hoggerToastAndLoadingShowOverThePage() throws InterruptedException {
        String answer = run("mt-hogger://showToast?title=Saved");
        // The reply echoes the toast title back to the page.
        assertTrue(answer, answer.contains("\"title\":\"Saved\""));
        // The toast shows as a popup window, read back as the latest one the application showed.
        PopupWindow toast = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(toast.isShowing());
        run("mt-hogger://hideToast");
        assertFalse(toast.isShowing());

        run("mt-hogger://showLoading?title=Wait");
        PopupWindow loading = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(loading.isShowing());
        // The command runner drops a second loading command within half a second (wall clock).
        Thread.sleep(550);
        run("mt-hogger://hideLoading");
        assertFalse(loading.isShowing());
    }

    @Test
    public void hoggerMaskedLoadingShownTwiceGoesWithOneHide() throws InterruptedException {
        // The command runner drops a second loading command within half a second (wall clock).
        Thread.sleep(550);
        // With mask=true the loading shows as a fragment tagged showLoading, not as a popup
        // window.
        run("mt-hogger://showLoading?title=Wait&mask=true");
        assertTrue(page.getSupportFragmentManager().findFragmentByTag("showLoading") != null);
        Thread.sleep(550);
        // A second masked show while the first is still up; the single hideLoading that follows
        // must still remove the fragment.
        run("mt-hogger://showLoading?title=Almost&mask=true");
        Thread.sleep(550);
        run("mt-hogger://hideLoading");
        // The looper is drained so the fragment removal has been carried out before the lookup.
        ShadowLooper.idleMainLooper();
        assertEquals(null, page.getSupportFragmentManager().findFragmentByTag("showLoading"));
    }

    @Test
    public void hoggerDebugSwitchTurnsOnTheLogAndAnswers() {
        String answer = run("mt-hogger://setEnableDebug?enableDebug=true");
        assertTrue(answer, answer.contains("\"enableDebug\":true"));
        // The switch is static on CommonWebView, so it is turned off again to keep it from
        // reaching later tests.
        assertTrue(CommonWebView.isWriteLog());
        CommonWebView.setWriteLog(false);
    }

    @Test
    public void hoggerUpdateAppOffersTheStore() {
        run("mt-hogger://updateApp");
        DialogFragment update = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("UpdateDialogFragment");
        update.getView().findViewById(R.id.tv_confirm).performClick();
        Intent market = shadowOf(page).getNextStartedActivity();
        assertEquals("market://details?id=" + page.getPackageName(), market.getDataString());
    }

    @Test
    public void hoggerModalAnswersTheUsersChoice() {
        run("mt-hogger://showModal?title=Delete&content=Sure");
        DialogFragment modal = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("showModal");
        // Pressing confirm answers the page with confirm:true once the looper runs.
        modal.getView().findViewById(R.id.tv_confirm).performClick();
        ShadowLooper.idleMainLooper();
        String answer = shadowOf(web).getLastLoadedUrl();
        assertTrue(answer, answer.contains("\"confirm\":true"));
    }

    @Test
    public void hoggerModalWithAColorWithoutHashAnswersTheUsersChoice() {
        // The confirm colour has no leading #, and the modal must still open and answer.
        run("mt-hogger://showModal?title=Delete&content=Sure&confirmColor=576B95");
        DialogFragment modal = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("showModal");
        modal.getView().findViewById(R.id.tv_confirm).performClick();
        ShadowLooper.idleMainLooper();
        String answer = shadowOf(web).getLastLoadedUrl();
        assertTrue(answer, answer.contains("\"confirm\":true"));
    }
}
