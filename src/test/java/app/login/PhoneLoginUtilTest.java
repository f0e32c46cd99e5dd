/*
 * Clears stored account data, starts an AppServer, and puts its base URL into ServerRedirect's
 * property. It then builds the SMS login activity and calls loginByVerifyCode with a country code,
 * number and code. The login completes asynchronously, so the test polls the facade's logged-in
 * state while idling the main looper. The after method clears the property and then stops the
 * server.
 */
package app.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvozo.library.account.activity.login.AccountSdkLoginSmsActivity;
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

/** An SMS-code login reaches the sign-in stand-in and leaves the app logged in. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginUtilTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        // Clearing stored account data ensures the logged-in check below starts false and that
        // only this login can make it true.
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
    public void smsCodeLoginLogsIn() throws InterruptedException {
        AccountSdkLoginSmsActivity activity = Robolectric.buildActivity(AccountSdkLoginSmsActivity.class).setup().get();
        // This precondition makes the final assertion prove that the call logged the app in.
        assertFalse(AccountSdkFacade.isLoggedIn());
        PhoneLoginUtil.loginByVerifyCode(activity, null, "86", "13800000000", "123456");
        // The loop polls at most 100 times at 50 ms each, about 5 seconds, idling the main looper
        // each round so results posted to the main thread are delivered.
        for (int i = 0; i < 100 && !AccountSdkFacade.isLoggedIn(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(AccountSdkFacade.isLoggedIn());
    }
}
