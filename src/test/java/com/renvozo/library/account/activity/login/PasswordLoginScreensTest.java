/*
 * Logs in through the phone and email password screens against a local AppServer, and checks the
 * grid of other login icons on each screen. Most tests type into the screen's fields, press its
 * button and then waitFor isLoggedIn. The wrong-password test instead calls
 * PhoneLogin.requestAccessToken directly: it first logs each phone in, then reads the toast that a
 * wrong password produces. The abroad test turns AccountSdkFacade's environment flag on and resets
 * it in a finally block, so the flag does not carry into other tests.
 */
package com.renvozo.library.account.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.Reference;
import java.util.function.BooleanSupplier;

import account.eventbus.AccountSdkFacade;
import app.login.PhoneLogin;
import appserver.AppServer;
import appserver.ServerRedirect;

/**
 * The phone and the email password screens log in with what the user typed; a bad email sends nothing; the
 * other ways to log in show as icons that open their screens (abroad, the phone screen's include Email).
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordLoginScreensTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        // Cleared so each test starts logged out; isLoggedIn is the success signal throughout.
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
     * Up to 100 rounds of a 50 ms sleep and main-looper idling, about 5 s in all. It returns
     * quietly on timeout, so the caller's assertion decides.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void phoneAndPasswordLogIn() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(AccountSdkLoginPhoneActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.tv_login_phone_areacode)).setText("+86");
        ((EditText) activity.findViewById(R.id.et_login_phone_num)).setText("13800000000");
        ((EditText) activity.findViewById(R.id.et_login_phone_password)).setText("secret123");
        activity.findViewById(R.id.btn_login).performClick();
        waitFor(AccountSdkFacade::isLoggedIn);
        assertTrue(AccountSdkFacade.isLoggedIn());
    }

    /** PhoneLogin: two wrong passwords for one phone do not make another phone's first wrong password open the error dialog. */
    @Test
    public void aWrongPasswordForAnotherPhoneShowsItsMessage() throws InterruptedException {
        // Both phones first log in with the right password. Then the first phone fails twice, and
        // the second phone's first failure must still give the plain toast. If no toast shows, the
        // helper returns null and the equality fails.
        logInWithPhone("13800000007");
        logInWithPhone("13800000008");
        assertEquals("wrong password", wrongPasswordMessage("13800000007"));
        assertEquals("wrong password", wrongPasswordMessage("13800000007"));
        assertEquals("wrong password", wrongPasswordMessage("13800000008"));
    }

    private static void logInWithPhone(String phone) throws InterruptedException {
        // The phone screen is the one whose request is sent; the email screen is only the other
        // login screen that the finished login must close.
        AccountSdkLoginPhoneActivity activity = Robolectric.buildActivity(AccountSdkLoginPhoneActivity.class).setup().get();
        // the login's last step closes the other login screens: the next screen opens only after it, or it would close too
        Activity other = Robolectric.buildActivity(AccountSdkLoginEmailActivity.class).setup().get();
        PhoneLogin.requestAccessToken(activity, "86", phone, "secret123", null, null);
        // Waiting on the email screen's close, rather than on isLoggedIn, waits for the login's
        // last step. Clearing the account afterwards leaves the next step logged out.
        waitFor(other::isFinishing);
        assertTrue(AccountSdkFacade.isLoggedIn());
        assertTrue(other.isFinishing());
        AccountTokenStore.clearAccountData();
    }

    /** The toast a wrong password shows, or null when none shows. */
    private static String wrongPasswordMessage(String phone) throws InterruptedException {
        AccountSdkLoginPhoneActivity activity = Robolectric.buildActivity(AccountSdkLoginPhoneActivity.class).setup().get();
        // The count taken before the request lets the wait detect a new toast, even when an
        // earlier toast had the same text.
        int shown = ShadowToast.shownToastCount();
        PhoneLogin.requestAccessToken(activity, "86", phone, "wrong456", null, null);
        waitFor(() -> ShadowToast.shownToastCount() != shown);
        // the login's answer reaches the screen through a weak reference: the screen stays open until then
        Reference.reachabilityFence(activity);
        // Null when the count never changed within the wait.
        return ShadowToast.shownToastCount() == shown ? null : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void emailAndPasswordLogIn() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(AccountSdkLoginEmailActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_login_email)).setText("not-an-email");
        ((EditText) activity.findViewById(R.id.et_login_email_password)).setText("secret123");
        // An address not in email form must send nothing, so after one idle the user is still
        // logged out. The same screen then retries with a valid address.
        activity.findViewById(R.id.btn_login_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AccountSdkFacade.isLoggedIn());

        ((EditText) activity.findViewById(R.id.et_login_email)).setText("me@mail.example");
        activity.findViewById(R.id.btn_login_email).performClick();
        waitFor(AccountSdkFacade::isLoggedIn);
        assertTrue(AccountSdkFacade.isLoggedIn());
    }

    @Test
    public void theEmailScreensIconsShowAndThePhoneIconOpensPhoneLogin() {
        Activity activity = Robolectric.buildActivity(AccountSdkLoginEmailActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gv_login_third);
        int phone = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each adapter item is a drawable resource id, and 0 would be an icon with no image.
            // The position of the phone icon is kept for the click.
            int icon = (Integer) grid.getAdapter().getItem(i);
            assertNotEquals("icon " + i, 0, icon);
            if (icon == R.drawable.accountsdk_login_phone_ic) {
                phone = i;
            }
        }
        // The cell view comes from the adapter's getView rather than from the grid's children, so
        // the click does not depend on the grid having laid out its cells.
        grid.performItemClick(grid.getAdapter().getView(phone, null, grid), phone, 0);
        assertEquals(AccountSdkLoginPhoneActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void abroadThePhoneScreensEmailIconOpensEmailLogin() {
        // the app's login step sets this for a saved country other than China
        AccountSdkFacade.setEnvironmentFlag(true);
        // try/finally turns the flag back off even when an assertion fails.
        try {
            Activity activity = Robolectric.buildActivity(AccountSdkLoginPhoneActivity.class).setup().get();
            GridView grid = activity.findViewById(R.id.gv_login_third);
            int email = -1;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // Each item's drawable id is unboxed and compared; if several match, the last
                // position wins.
                if ((Integer) grid.getAdapter().getItem(i) == R.drawable.accountsdk_login_email_ic) {
                    email = i;
                }
            }
            assertNotEquals("an Email icon", -1, email);
            grid.performItemClick(grid.getAdapter().getView(email, null, grid), email, 0);
            assertEquals(AccountSdkLoginEmailActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            AccountSdkFacade.setEnvironmentFlag(false);
        }
    }
}
