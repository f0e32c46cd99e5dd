/*
 * Opens the operator one-tap login page through its launch method, building it from the Intent
 * recorded on the application's shadow. It then checks the number the page shows and how the login
 * button and back behave.
 */
package com.renvozo.library.account.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.renvozo.library.account.R;
import com.renvozo.library.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The operator one-tap page shows the masked number; without an operator token the tap stays on the page, back leaves it. */
@RunWith(RobolectricTestRunner.class)
public class AccountSdkLoginActivityTest {

    @Test
    public void showsTheNumberAndStaysWithoutAnOperatorToken() {
        Application app = RuntimeEnvironment.getApplication();
        BaseApplication.setApplication(app);
        AccountSdkLoginActivity.launch(app, "138****0000", null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(AccountSdkLoginActivity.class, intent).setup().get();
        assertEquals("138****0000", ((TextView) page.findViewById(R.id.tv_login_quick_number)).getText().toString());

        page.findViewById(R.id.btn_login_quick).performClick();
        // Any work the click posted to the main looper runs here, before the test checks that the
        // page is still open.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isFinishing());
        // The tap left the page open, so back is the step that must close it.
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }
}
