/*
 * Drives the bind flows under Robolectric, with a local AppServer started in setUp and stopped in
 * tearDown for each test. The first test logs in through PhoneLoginUtil and waits for the
 * ActivityConfig event. It then submits a phone on the bind page and ends the verify-phone page by
 * typing a code. The second test walks the one-tap bind page to its SMS option and its cancel
 * button. Each next screen is built from the Intent that its predecessor's shadow recorded.
 */
package com.renvozo.library.account.activity.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.login.AccountSdkLoginSmsActivity;
import com.renvozo.library.account.activity.verify.AccountSdkVerifyPhoneActivity;
import com.renvozo.library.account.bean.AccountSdkBindDataBean;
import com.renvozo.library.account.util.AccountTokenStore;
import com.renvozo.library.account.widget.AccountSdkVerifyCode;
import com.renvozo.library.application.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import account.eventbus.AccountSdkFacade;
import app.login.PhoneLoginUtil;
import app.model2.ActivityConfig;
import appserver.AppServer;
import appserver.ServerRedirect;

/** A logged-in user binds a phone on the full-screen page (+86 shown) with the SMS code "get code" sent; one-tap bind offers that page. */
@RunWith(RobolectricTestRunner.class)
public class BindScreensTest {

    private AppServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BaseApplication.setApplication(app);
        // Cleared so that a login left by another test cannot make isLoggedIn true before this
        // test logs in.
        AccountTokenStore.clearAccountData();
        server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        // Cleared before the server stops, so later tests in the same JVM do not inherit this
        // test's address.
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop();
    }

    /**
     * Polls done up to 100 times, sleeping 50 ms and then running pending main-looper work each
     * round, so it waits about 5 s at most. On timeout it returns quietly, and the caller's own
     * assertion reports the failure.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Sees the login's event, which closes a login or bind page opened before it was sent. */
    public static class LoginWatcher {
        /**
         * volatile because the flag may be set on the thread that posts the event while the test
         * thread polls it in idleUntil.
         */
        volatile boolean seen;

        @Subscribe
        public void onLogin(ActivityConfig event) {
            seen = true;
        }
    }

    @Test
    public void boundPhoneGoesThroughItsSmsCode() throws InterruptedException {
        AccountSdkLoginSmsActivity login = Robolectric.buildActivity(AccountSdkLoginSmsActivity.class).setup().get();
        LoginWatcher watcher = new LoginWatcher();
        EventBus.getDefault().register(watcher);
        PhoneLoginUtil.loginByVerifyCode(login, null, "86", "13800000005", "123456");
        // The bind page is launched only after the login event has been seen, so that event cannot
        // close it.
        idleUntil(() -> watcher.seen);
        // Unregistered right away, so the watcher does not stay on the default EventBus into later
        // tests.
        EventBus.getDefault().unregister(watcher);
        assertTrue(AccountSdkFacade.isLoggedIn());

        // The launch is only recorded on the login activity's shadow, so its Intent is taken from
        // there and built into the bind activity.
        AccountSdkBindActivity.launch(login, new AccountSdkBindDataBean(), null, null);
        Intent start = shadowOf(login).getNextStartedActivity();
        Activity bind = Robolectric.buildActivity(AccountSdkBindActivity.class, start).setup().get();
        assertEquals("+86", ((TextView) bind.findViewById(R.id.tv_login_phone_areacode)).getText().toString());
        ((EditText) bind.findViewById(R.id.et_login_phone_num)).setText("13900000005");
        bind.findViewById(R.id.btn_bind).performClick();
        // A one-element array carries the Intent out of the lambda, which can only capture
        // effectively final locals. getNextStartedActivity removes the Intent it returns, so the
        // Intent must be kept in the same call that sees it.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(bind).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        assertEquals(AccountSdkVerifyPhoneActivity.class.getName(), next[0].getComponent().getClassName());

        // the code that "get code" sent binds the phone: the code page closes, no "already registered" dialog
        Activity verify = Robolectric.buildActivity(AccountSdkVerifyPhoneActivity.class, next[0]).setup().get();
        ((AccountSdkVerifyCode) verify.findViewById(R.id.pc_login_verify_code)).getEditText().setText("123456");
        idleUntil(verify::isFinishing);
        assertTrue(verify.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void oneTapBindOffersSmsBindAndCancels() {
        AccountQuickBindActivity.start(app, null);
        Intent start = shadowOf(app).getNextStartedActivity();
        Activity quick = Robolectric.buildActivity(AccountQuickBindActivity.class, start).setup().get();
        quick.findViewById(R.id.tv_with_sms).performClick();
        Intent next = shadowOf(quick).getNextStartedActivity();
        assertEquals(AccountSdkBindActivity.class.getName(), next.getComponent().getClassName());
        quick.findViewById(R.id.btn_cancel).performClick();
        assertTrue(quick.isFinishing());
    }
}
