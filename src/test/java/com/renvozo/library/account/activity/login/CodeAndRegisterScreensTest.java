/*
 * Covers the screens that reach a login through a code. SMS login and phone registration both
 * start the verify-phone page. Email registration goes to a web page for the recaptcha and then to
 * the verify-email page. A local AppServer is started for each test and its address published
 * through ServerRedirect. Helpers poll the main looper until a condition holds, take the next
 * started Intent from a screen's shadow, and type a code into the verify-phone page. One test
 * checks the SMS page's platform grid and its More popup instead.
 */
package com.renvozo.library.account.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.library.account.activity.verify.AccountSdkVerifyEmailActivity;
import com.renvozo.library.account.activity.verify.AccountSdkVerifyPhoneActivity;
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

import java.util.function.BooleanSupplier;

import account.eventbus.AccountSdkFacade;
import appserver.AppServer;
import appserver.ServerRedirect;

/** SMS login and phone registration go through the code screen; email registration through the recaptcha page and the mailed code. */
@RunWith(RobolectricTestRunner.class)
public class CodeAndRegisterScreensTest {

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
        // Cleared before the server stops, so no later test in the same JVM is sent to a stopped
        // address.
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop();
    }

    /**
     * Up to 100 rounds of a 50 ms sleep plus main-looper idling, about 5 s in all. It returns
     * quietly on timeout, so callers assert afterwards.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The array lets the lambda hand out the Intent it saw. getNextStartedActivity removes the
     * Intent it returns, so it is saved in the same call. Fails the test if nothing starts within
     * the wait.
     */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        return next[0];
    }

    /**
     * Builds the verify-phone page from the given Intent and types the fixed code. No button is
     * pressed, so the login must follow from the typed code alone. Returns once logged in or after
     * the wait; the callers assert the login.
     */
    private static void enterCode(Intent codeScreen) throws InterruptedException {
        Activity verify = Robolectric.buildActivity(AccountSdkVerifyPhoneActivity.class, codeScreen).setup().get();
        ((AccountSdkVerifyCode) verify.findViewById(R.id.pc_login_verify_code)).getEditText().setText("123456");
        idleUntil(AccountSdkFacade::isLoggedIn);
    }

    @Test
    public void smsLoginSendsACodeWhoseScreenLogsIn() throws InterruptedException {
        Activity sms = Robolectric.buildActivity(AccountSdkLoginSmsActivity.class).setup().get();
        ((TextView) sms.findViewById(R.id.tv_login_areacode)).setText("+86");
        ((EditText) sms.findViewById(R.id.et_login_phone)).setText("13800000001");
        sms.findViewById(R.id.btn_login_get_sms).performClick();
        Intent codeScreen = nextStarted(sms);
        assertEquals(AccountSdkVerifyPhoneActivity.class.getName(), codeScreen.getComponent().getClassName());
        enterCode(codeScreen);
        assertTrue(AccountSdkFacade.isLoggedIn());
    }

    @Test
    public void smsLoginOffersThreeOtherPlatformsAndMoreShowsThemAll() {
        Activity sms = Robolectric.buildActivity(AccountSdkLoginSmsActivity.class).setup().get();
        GridView others = sms.findViewById(R.id.gv_login_third);
        // Four cells, the last of which (index 3) opens the More popup below.
        assertEquals(4, others.getAdapter().getCount());

        // More: a popup over the page with all five other platforms (phone login has its own link) in rows of four, closed by Cancel
        shadowOf(Looper.getMainLooper()).idle();
        others.performItemClick(others.getChildAt(3), 3, 0);
        // Read from the application's shadow, which records the latest PopupWindow shown.
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(more.isShowing());
        GridView all = more.getContentView().findViewById(R.id.gv_third);
        assertEquals(5, all.getAdapter().getCount());
        assertEquals(4, all.getNumColumns());
        more.getContentView().findViewById(R.id.tv_cancel).performClick();
        assertFalse(more.isShowing());
    }

    @Test
    public void phoneRegistrationChecksThePasswordThenTheCodeRegisters() throws InterruptedException {
        Activity register = Robolectric.buildActivity(AccountSdkRegisterPhoneActivity.class).setup().get();
        ((TextView) register.findViewById(R.id.tv_register_phone_areacode)).setText("+86");
        ((EditText) register.findViewById(R.id.et_register_phone_num)).setText("13800000002");
        ((EditText) register.findViewById(R.id.et_register_password)).setText("secret123");
        // The register button must open the code page; being logged in is checked only after
        // enterCode.
        register.findViewById(R.id.btn_register).performClick();
        Intent codeScreen = nextStarted(register);
        assertEquals(AccountSdkVerifyPhoneActivity.class.getName(), codeScreen.getComponent().getClassName());
        enterCode(codeScreen);
        assertTrue(AccountSdkFacade.isLoggedIn());
    }

    @Test
    public void emailRegistrationPassesTheRecaptchaAndTheMailedCode() throws InterruptedException {
        Activity register = Robolectric.buildActivity(AccountSdkRegisterEmailActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.et_register_email)).setText("new@mail.example");
        ((EditText) register.findViewById(R.id.et_register_email_password)).setText("secret123");
        register.findViewById(R.id.btn_register_email).performClick();
        Intent recaptcha = nextStarted(register);
        assertEquals(AccountSdkWebViewActivity.class.getName(), recaptcha.getComponent().getClassName());
        // Delivers RESULT_OK with a ResultToken extra to the register activity, matched to the
        // request that started the recaptcha page. Only after this result does the verify-email
        // page start.
        shadowOf(register).receiveResult(recaptcha, Activity.RESULT_OK, new Intent().putExtra("ResultToken", "passed"));
        Intent mailedCode = nextStarted(register);
        assertEquals(AccountSdkVerifyEmailActivity.class.getName(), mailedCode.getComponent().getClassName());
        // Passing the recaptcha must not log in by itself; the mailed code does.
        assertFalse(AccountSdkFacade.isLoggedIn());
        Activity verify = Robolectric.buildActivity(AccountSdkVerifyEmailActivity.class, mailedCode).setup().get();
        ((AccountSdkVerifyCode) verify.findViewById(R.id.pc_login_email_verify_code)).getEditText().setText("654321");
        // The email page has its own code widget and code value; the login is awaited the same way
        // as on the phone page.
        idleUntil(AccountSdkFacade::isLoggedIn);
        assertTrue(AccountSdkFacade.isLoggedIn());
    }
}
