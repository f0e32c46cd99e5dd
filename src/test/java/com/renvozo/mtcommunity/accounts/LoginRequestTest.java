/*
 * Starts a sign-in from a plain activity, confirms that the platform sheet is what gets started,
 * and then builds the phone-and-password page directly. It signs in there and waits until
 * CommunityServer has answered and a current uid is set.
 */
package com.renvozo.mtcommunity.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.login.AccountSdkLoginPhoneActivity;
import com.renvozo.library.account.activity.screen.AccountSdkPlatformLoginScreenActivity;
import com.renvozo.mtcommunity.CommunityServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Signed in from the community's login, the community's own login step (verify_credentials) makes the user current and closes the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginRequestTest {
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void signInMakesTheCommunityUserCurrent() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The started intent is only checked; the sheet itself is never built.
        AccountLoginHelper.loginWithDefaultTag(home, 5);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AccountSdkPlatformLoginScreenActivity.class.getName(), next.getComponent().getClassName());
        // Built without an intent, as the sheet would open it, so only the login flow that follows
        // is under test.
        Activity login = Robolectric.buildActivity(AccountSdkLoginPhoneActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.tv_login_phone_areacode)).setText("+86");
        ((EditText) login.findViewById(R.id.et_login_phone_num)).setText("13800000001");
        ((EditText) login.findViewById(R.id.et_login_phone_password)).setText("secret123");
        login.findViewById(R.id.btn_login).performClick();
        // Both conditions are needed: the uid is saved before the screen finishes, so waiting on
        // the uid alone could stop too early.
        CommunityServer.idleUntil(() -> AccountLoginHelper.getCurrentUid() != 0 && login.isFinishing());
        assertTrue(AccountLoginHelper.getCurrentUid() > 0);
        assertTrue(login.isFinishing());
    }
}
