/*
 * Opens the H5 page activity on a web address and sends commands to a JsCommandRouter built over
 * that page and its web view. handleCommand returns true for goHome, a tool link, goBack and
 * openDialog, and false for an unknown command. openDialog asks the page for its parameters
 * through JavaScript, then builds a dialog from the JSON the page returns.
 */
package com.renvozo.meitupic.framework.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.renvozo.album2.ui.AlbumActivity;
import com.renvozo.framework.R;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.toolcollection.videoeditor.MainActivity;
import com.renvozo.webview.core.CommonWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A banner or cloud page's commands: home, tool links through the dispatcher, back, and unknown ones. */
@RunWith(RobolectricTestRunner.class)
public class JsCommandRouterTest {

    @Test
    public void pageCommandsGoHomeOpenToolsAndGoBack() throws InterruptedException {
        // The page is opened on an online address through the EXTRA_ONLINE_HTML_FILE extra.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebviewH5Activity.class)
                .putExtra("EXTRA_ONLINE_HTML_FILE", "https://h5.example/banner.html");
        ActivityController<WebviewH5Activity> controller = Robolectric.buildActivity(WebviewH5Activity.class, open).setup();
        WebviewH5Activity page = controller.get();
        CommonWebView web = page.findViewById(R.id.common_web_view);
        JsCommandRouter router = new JsCommandRouter(page, web);

        // goHome starts an intent carrying the GO_HOME action; the next assertion checks it
        // resolves to MainActivity.
        assertTrue(router.handleCommand(web, Uri.parse("mtcommand://goHome")));
        Intent home = shadowOf(page).getNextStartedActivity();
        assertEquals("com.renvozo.intent.action.GO_HOME", home.getAction());
        assertEquals(MainActivity.class.getName(),
                page.getPackageManager().resolveActivity(home, 0).activityInfo.name);

        // The scheme router runs one command class at most once a second (wall clock).
        Thread.sleep(1100);
        // A tool link goes through the scheme router and opens the photo picker (AlbumActivity).
        assertTrue(router.handleCommand(web, Uri.parse("meituxiuxiu://meihua/mosaic")));
        assertEquals(AlbumActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // false tells the caller that the command was not handled.
        assertFalse(router.handleCommand(web, Uri.parse("mtcommand://no_such_command")));
        assertTrue(router.handleCommand(web, Uri.parse("mtcommand://goBack")));
        // goBack finishes the page.
        assertTrue(page.isFinishing());

        // Closing the page takes it off the shared event bus.
        controller.destroy();
    }

    @Test
    public void bannerDialogOffersTheNetworkSettings() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebviewH5Activity.class)
                .putExtra("EXTRA_ONLINE_HTML_FILE", "https://h5.example/cloud.html");
        ActivityController<WebviewH5Activity> controller = Robolectric.buildActivity(WebviewH5Activity.class, open).setup();
        WebviewH5Activity page = controller.get();
        CommonWebView web = page.findViewById(R.id.common_web_view);
        JsCommandRouter router = new JsCommandRouter(page, web);

        // openDialog with handler=2 makes the router evaluate MTJs.getParams(2) on the web view.
        assertTrue(router.handleCommand(web, Uri.parse("mtcommand://openDialog?handler=2")));
        assertEquals("MTJs.getParams(2)", shadowOf(web).getLastEvaluatedJavascript());
        // Simulates the page's answer: a title, a content text and two buttons, one with type 1
        // and one with type 0.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"title\":\"No network\",\"content\":\"Check it\","
                + "\"button\":[{\"title\":\"Settings\",\"type\":1},{\"title\":\"Later\",\"type\":0}]}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No network", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        // The negative button leads to the Wi-Fi settings action.
        dialog.findViewById(R.id.btn_negative).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());

        // Runs the full teardown so the page leaves the event bus before the next test.
        controller.pause().stop().destroy();
    }
}
