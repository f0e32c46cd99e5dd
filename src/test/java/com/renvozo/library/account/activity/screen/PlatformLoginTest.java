/*
 * Drives the half-screen platform login page against a local app server and checks that signing in
 * through the listed SINA platform gives a logged-in user whose extra user data has no phone.
 * setUp resets stored account data and points ServerRedirect at a fresh server, and tearDown
 * undoes both. The test builds the page from the intent its static starter records, clicks the
 * platform's button, then polls until the user is logged in.
 */
package com.renvozo.library.account.activity.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.renvozo.library.account.R;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.util.AccountTokenStore;
import com.renvozo.library.application.BaseApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import account.eventbus.AccountSdkFacade;
import appserver.AppServer;
import appserver.ServerRedirect;

/** Weibo on the half-screen platform page signs in through the platform's sign-in: the account has no phone yet. */
@RunWith(RobolectricTestRunner.class)
public class PlatformLoginTest {

    private AppServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BaseApplication.setApplication(app);
        // Cleared before each test so a login left by an earlier test cannot make isLoggedIn true
        // from the start.
        AccountTokenStore.clearAccountData();
        server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop();
    }

    @Test
    public void weiboSignsInAnAccountWithoutAPhone() throws Exception {
        AccountSdkPlatformLoginScreenActivity.start(app, null);
        // Robolectric records started activities instead of launching them, so the page is built
        // from the intent that start() recorded.
        Intent start = shadowOf(app).getNextStartedActivity();
        Activity host = Robolectric.buildActivity(AccountSdkPlatformLoginScreenActivity.class, start).setup().get();
        ViewGroup others = host.findViewById(R.id.other_platforms);
        for (int i = 0; i < others.getChildCount(); i++) {
            // Each child of the other-platforms group whose tag is the SINA constant gets clicked.
            if (others.getChildAt(i).getTag() == AccountSdkPlatform.SINA) {
                // Moves the main looper's clock 600 ms ahead before the click, so main-thread work
                // the page scheduled within that time has already run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                others.getChildAt(i).performClick();
            }
        }
        // Each round sleeps 50 ms of real time for work off the test thread, then runs queued
        // main-thread work. It stops at login or after 100 rounds, about 5 s.
        for (int i = 0; i < 100 && !AccountSdkFacade.isLoggedIn(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(AccountSdkFacade.isLoggedIn());
        // optString returns an empty string both when the key is absent and when its value is
        // empty, so either case passes.
        assertEquals("", new JSONObject(AccountSdkFacade.getUserEx()).optString("phone"));
    }
}
