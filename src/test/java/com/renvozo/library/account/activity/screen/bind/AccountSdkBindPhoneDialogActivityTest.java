/*
 * Logs a user in through the SMS-code helper against a local app server. It then opens the
 * bind-phone dialog, types a number, presses Bind and checks that the dialog goes on to the SMS
 * verification dialog for that number. Each test gets its own server and ServerRedirect property,
 * and idleUntil is the shared wait for work that finishes off the main thread.
 */
package com.renvozo.library.account.activity.screen.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.login.AccountSdkLoginSmsActivity;
import com.renvozo.library.account.activity.screen.verify.AccountSdkSmsVerifyDialogActivity;
import com.renvozo.library.account.common.enums.BindUIMode;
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
import app.login.PhoneLoginUtil;
import appserver.AppServer;
import appserver.ServerRedirect;

/** A logged-in user binds a phone in the half-screen dialog, which then asks for its SMS code. */
@RunWith(RobolectricTestRunner.class)
public class AccountSdkBindPhoneDialogActivityTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        AccountTokenStore.clearAccountData();
        server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop();
    }

    /**
     * Polls done up to 100 times, sleeping 50 ms and then running the main looper's queued work
     * each round, so it gives up after about 5 s. It returns nothing, so callers assert the
     * condition afterwards.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void boundPhoneGoesOnToItsSmsCode() throws InterruptedException {
        AccountSdkLoginSmsActivity login = Robolectric.buildActivity(AccountSdkLoginSmsActivity.class).setup().get();
        // The SMS login activity is passed to the helper as its host, and the login it starts is
        // awaited on the next line.
        PhoneLoginUtil.loginByVerifyCode(login, null, "86", "13800000000", "123456");
        idleUntil(AccountSdkFacade::isLoggedIn);
        assertTrue(AccountSdkFacade.isLoggedIn());

        // The dialog is started directly with the ui_mode extra instead of through a launcher, so
        // the mode under test is fixed here.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AccountSdkBindPhoneDialogActivity.class)
                .putExtra("ui_mode", BindUIMode.CANCEL_AND_BIND);
        AccountSdkBindPhoneDialogActivity activity =
                Robolectric.buildActivity(AccountSdkBindPhoneDialogActivity.class, start).setup().get();
        ((TextView) activity.findViewById(R.id.tv_area_code)).setText("+86");
        ((EditText) activity.findViewById(R.id.et_login_phone_num)).setText("13900000000");
        activity.findViewById(R.id.btn_bind).performClick();

        // A one-slot array lets the lambda keep the intent it found, because a lambda may only
        // capture effectively final locals. The wait ends as soon as the dialog has started any
        // activity.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        assertEquals(AccountSdkSmsVerifyDialogActivity.class.getName(), next[0].getComponent().getClassName());
        // The number typed into the field must reach the verify dialog exactly, without the +86
        // set in the area-code view.
        assertEquals("13900000000", next[0].getStringExtra("phoneNumber"));
    }
}
