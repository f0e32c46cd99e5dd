/*
 * Opens the web page activity with an online file and caching off, then counts the registered
 * receivers that are AccountSdkTokenBroadcastReceiver instances. One must be registered while the
 * page is up and none after the page is destroyed. The test also sends the account action once
 * while the page is open.
 */
package com.renvozo.library.account.webauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.renvozo.meitupic.framework.web.WebviewH5Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The web page listens for the account token broadcast while it is open, and stops when it closes. */
@RunWith(RobolectricTestRunner.class)
public class AccountSdkTokenBroadcastReceiverTest {

    /**
     * Counts by type over every receiver the shadow application holds, so a second registration by
     * anyone also shows in the count.
     */
    private static long receiversFor(Application app) {
        return shadowOf(app).getRegisteredReceivers().stream()
                .map(ShadowApplication.Wrapper::getBroadcastReceiver)
                .filter(receiver -> receiver instanceof AccountSdkTokenBroadcastReceiver)
                .count();
    }

    @Test
    public void webPageHearsTheTokenBroadcastWhileOpen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, WebviewH5Activity.class)
                .putExtra("EXTRA_ONLINE_HTML_FILE", "https://help.example/agreement.html")
                .putExtra("EXTRA_NEED_CACHE", false);
        ActivityController<WebviewH5Activity> page = Robolectric.buildActivity(WebviewH5Activity.class, intent).setup();
        assertEquals(1, receiversFor(app));
        // Checks that the registered filter matches a bare intent with just this action, with no
        // data or category.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.renvozo.account")));

        app.sendBroadcast(new Intent("com.renvozo.account"));
        // Robolectric delivers the broadcast through the main looper, so idling here runs the
        // receiver while the page is still open.
        shadowOf(Looper.getMainLooper()).idle();

        // Takes the page through pause, stop and destroy in that order, as closing it would.
        page.pause().stop().destroy();
        assertEquals(0, receiversFor(app));
    }
}
