/*
 * Opens the SSO login page from its launch Intent, with a local AppServer behind it and no saved
 * account, presses its login button, and checks that no login follows. The page's switch link must
 * then start the SMS login page. The server address goes in through the ServerRedirect property,
 * which tearDown clears before stopping the server.
 */
package com.renvozo.library.account.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.renvozo.library.account.R;
import com.renvozo.library.account.util.AccountTokenStore;
import com.renvozo.library.application.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import account.eventbus.AccountSdkFacade;
import appserver.AppServer;
import appserver.ServerRedirect;

/** Without another app's account the SSO login is refused; "other ways" goes to the login entry. */
@RunWith(RobolectricTestRunner.class)
public class AccountSdkLoginSsoActivityTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        // Clears any saved account, so isLoggedIn starts false.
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
    public void refusedWithoutAnAccountAndSwitchesToLogin() throws InterruptedException {
        AccountSdkLoginSsoActivity.launchSsoLogin(RuntimeEnvironment.getApplication());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity sso = Robolectric.buildActivity(AccountSdkLoginSsoActivity.class, intent).setup().get();
        sso.findViewById(R.id.btn_login_sso).performClick();
        // A fixed wait of 20 rounds of 50 ms, about 1 s, with the looper idled each round. The
        // test checks that a login does not happen, so there is no condition on which to stop
        // early.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(AccountSdkFacade.isLoggedIn());

        sso.findViewById(R.id.tv_login_switch).performClick();
        Intent next = shadowOf(sso).getNextStartedActivity();
        assertEquals(AccountSdkLoginSmsActivity.class.getName(), next.getComponent().getClassName());
    }
}
