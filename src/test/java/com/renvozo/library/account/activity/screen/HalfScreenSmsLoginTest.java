/*
 * Exercises the half-screen SMS login. The phone page starts the code dialog only for an accepted
 * number, and the dialog logs in once the code is typed. A touch on the shade above the sheet
 * closes the dialog, and the operator sheet asks for the code in place. A local AppServer is set
 * up for each test, and the dialog tests build the dialog directly from an Intent carrying the
 * area code and phone extras.
 */
package com.renvozo.library.account.activity.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.screen.verify.AccountSdkLoginSmsVerifyDialogActivity;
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

/** The half-screen SMS login sends a code to a valid phone and opens the code dialog, whose code logs in. */
@RunWith(RobolectricTestRunner.class)
public class HalfScreenSmsLoginTest {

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
     * Up to 100 rounds of a 50 ms sleep plus main-looper idling, about 5 s in all. It returns
     * quietly on timeout, so callers assert afterwards.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void validPhoneGetsTheCodeDialog() throws InterruptedException {
        Activity screen = Robolectric.buildActivity(AccountSdkLoginScreenSmsActivity.class).setup().get();
        EditText phone = screen.findViewById(R.id.et_login_phone);
        // A number the page does not accept: after the click and an idle, no activity has been
        // started.
        phone.setText("2380000000");
        screen.findViewById(R.id.btn_login_verify).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(screen).getNextStartedActivity() == null);

        phone.setText("13800000000");
        screen.findViewById(R.id.btn_login_verify).performClick();
        Intent[] next = new Intent[1];
        // Saved inside the lambda because getNextStartedActivity removes the Intent it returns.
        idleUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        assertEquals(AccountSdkLoginSmsVerifyDialogActivity.class.getName(), next[0].getComponent().getClassName());
        // The phone reaches the dialog in the phoneNumber extra, the same key the dialog tests set
        // by hand.
        assertEquals("13800000000", next[0].getStringExtra("phoneNumber"));
    }

    @Test
    public void enteredCodeLogsIn() throws InterruptedException {
        // Built by hand with the areaCode and phoneNumber extras instead of coming from the phone
        // page, so the dialog is tested on its own.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AccountSdkLoginSmsVerifyDialogActivity.class)
                .putExtra("areaCode", "86").putExtra("phoneNumber", "13800000000");
        Activity dialog = Robolectric.buildActivity(AccountSdkLoginSmsVerifyDialogActivity.class, start).setup().get();
        assertFalse(AccountSdkFacade.isLoggedIn());
        AccountSdkVerifyCode code = dialog.findViewById(R.id.pc_login_verify_code);
        code.getEditText().setText("123456");
        idleUntil(AccountSdkFacade::isLoggedIn);
        assertTrue(AccountSdkFacade.isLoggedIn());
    }

    @Test
    public void aTapOnTheShadeAboveTheCodeSheetClosesIt() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AccountSdkLoginSmsVerifyDialogActivity.class)
                .putExtra("areaCode", "86").putExtra("phoneNumber", "13800000000");
        Activity dialog = Robolectric.buildActivity(AccountSdkLoginSmsVerifyDialogActivity.class, start).setup().get();
        // Idled so the sheet is laid out and the shade has a position and a size.
        shadowOf(Looper.getMainLooper()).idle();
        View shade = dialog.findViewById(R.id.v_shadow);
        int[] at = new int[2];
        shade.getLocationInWindow(at);
        // Center of the shade in window coordinates: with the shade at (0, 0) and 480 by 600
        // pixels, the touch lands at (240, 300).
        float x = at[0] + shade.getWidth() / 2f, y = at[1] + shade.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The events go to the decor view, so they pass through the window's normal touch dispatch
        // as a real tap would, instead of calling performClick on the shade.
        View window = dialog.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows the down by 80 ms at the same point.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void operatorSheetsSmsPageAsksForTheCodeInPlace() throws InterruptedException {
        AccountSdkLoginScreenActivity.start(RuntimeEnvironment.getApplication(), null);
        Activity sheet = Robolectric.buildActivity(AccountSdkLoginScreenActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        sheet.findViewById(R.id.tv_with_sms).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) sheet.findViewById(R.id.et_login_phone)).setText("13800000003");
        sheet.findViewById(R.id.btn_login_verify).performClick();
        // The code widget appears in the sheet itself. The title bar is still found and the sheet
        // is not finishing, so no other screen replaced it.
        idleUntil(() -> sheet.findViewById(R.id.pc_login_verify_code) != null);
        assertNotNull(sheet.findViewById(R.id.title_bar));
        assertFalse(sheet.isFinishing());
    }
}
