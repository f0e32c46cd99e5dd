/*
 * Drives the account library's sign-in screens under Robolectric against the CommunityServer rule,
 * and checks the signed-in state through AccountLoginHelper.getCurrentUid. Two tests start a
 * sign-in from a plain activity, build each started screen from the intent before it, type a phone
 * number and then a code, and idle the main looper until the uid is set. The logout test runs the
 * sheet sign-in first and needs its signed-in state. It then signs out through the account web
 * page's command URL.
 */
package com.renvozo.mtcommunity.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.library.account.activity.screen.AccountSdkPlatformLoginScreenActivity;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.widget.AccountSdkVerifyCode;
import com.renvozo.mtcommunity.CommunityServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import account.eventbus.AccountSdkFacade;
import events.EventCenter;

/** Signed out, a community action opens the half-screen sign-in; by SMS (phone, code) it signs in and the community has its user. */
@RunWith(RobolectricTestRunner.class)
public class HalfScreenSmsSignInTest {
    /**
     * A fresh CommunityServer for each test supplies the responses to the phone and code requests
     * below.
     */
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void smsCodeInTheSheetSignsIntoTheCommunity() throws Exception {
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        // The sign-in is only requested here; the next started intent shows which screen it chose.
        AccountLoginHelper.loginWithDefaultTag(feed, 4);
        Intent next = shadowOf(feed).getNextStartedActivity();
        assertEquals(AccountSdkPlatformLoginScreenActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric does not launch started activities, so the sheet is built from the captured
        // intent.
        Activity sheet = Robolectric.buildActivity(AccountSdkPlatformLoginScreenActivity.class, next).setup().get();
        View phone = sheet.getWindow().getDecorView().findViewWithTag(AccountSdkPlatform.SMS);
        // The sheet may offer the phone entry under either platform tag, so the SMS tag is tried
        // first and the phone-password tag second.
        if (phone == null) {
            phone = sheet.getWindow().getDecorView().findViewWithTag(AccountSdkPlatform.PHONE_PASSWORD);
        }
        assertNotNull(phone);
        phone.performClick();
        // Runs the work the click posted, so the phone field and verify button exist before they
        // are used.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) sheet.findViewById(R.id.et_login_phone)).setText("13800000007");
        sheet.findViewById(R.id.btn_login_verify).performClick();
        // The code entry is added only after the code request answers, so its view is polled until
        // it appears.
        CommunityServer.idleUntil(() -> sheet.findViewById(R.id.pc_login_verify_code) != null);
        AccountSdkVerifyCode code = sheet.findViewById(R.id.pc_login_verify_code);
        // No uid before the code is typed, so the later uid can only come from the code step.
        assertEquals(0L, AccountLoginHelper.getCurrentUid());
        code.getEditText().setText("123456");
        // the login ends when its loading dialog goes (LoginCallback.onLoginSuccess), after the uid is saved
        CommunityServer.idleUntil(() -> AccountLoginHelper.getCurrentUid() != 0 && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AccountLoginHelper.getCurrentUid() > 0);
    }

    /** Signed in (also from an earlier run, whose sign-in request isn't on the bus), the account page's logout (its page command) signs the app out. */
    @Test
    public void accountPageLogoutSignsTheAppOut() throws Exception {
        // Signs in first, because logout needs a signed-in user.
        smsCodeInTheSheetSignsIntoTheCommunity();
        // With the sign-in request off the bus, the logout below must work without its subscriber.
        EventCenter.getInstance().unregister(LoginRequest.getInstance());
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        AccountSdkFacade.openAccountPage(settings);
        Activity page = Robolectric.buildActivity(AccountSdkWebViewActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(R.id.accountsdk_scroll_webview);
        // True means the web client took the command URL itself instead of loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mtcommand://accountLogout"));
        CommunityServer.idleUntil(() -> AccountLoginHelper.getCurrentUid() == 0);
        assertEquals(0L, AccountLoginHelper.getCurrentUid());
        assertFalse(AccountSdkFacade.isLoggedIn());
    }

    @Test
    public void smsPageAndCodeDialogSignIntoTheCommunity() throws Exception {
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        AccountLoginHelper.loginWithDefaultTag(feed, 4);
        // Drains the sheet's intent, so the next call returns the SMS page started below.
        shadowOf(feed).getNextStartedActivity();
        // the half-screen SMS page, as the login opens it for a phone it doesn't know yet
        com.renvozo.library.account.activity.screen.AccountSdkLoginScreenSmsActivity.start(feed, 2, null);
        Activity page = Robolectric.buildActivity(com.renvozo.library.account.activity.screen.AccountSdkLoginScreenSmsActivity.class,
                shadowOf(feed).getNextStartedActivity()).setup().get();
        ((EditText) page.findViewById(R.id.et_login_phone)).setText("13800000008");
        page.findViewById(R.id.btn_login_verify).performClick();
        // A one-element array lets the lambda store the intent it polls for.
        Intent[] dialog = new Intent[1];
        CommunityServer.idleUntil(() -> (dialog[0] = shadowOf(page).getNextStartedActivity()) != null);
        assertNotNull(dialog[0]);
        // The dialog class is used only when the started component names it; any other component
        // passes null and the test goes no further.
        Activity codePage = Robolectric.buildActivity(dialog[0].getComponent().getClassName().equals(
                com.renvozo.library.account.activity.screen.verify.AccountSdkLoginSmsVerifyDialogActivity.class.getName())
                ? com.renvozo.library.account.activity.screen.verify.AccountSdkLoginSmsVerifyDialogActivity.class : null, dialog[0]).setup().get();
        // Still signed out until the code is entered in the dialog.
        assertEquals(0L, AccountLoginHelper.getCurrentUid());
        ((AccountSdkVerifyCode) codePage.findViewById(R.id.pc_login_verify_code)).getEditText().setText("123456");
        CommunityServer.idleUntil(() -> AccountLoginHelper.getCurrentUid() != 0);
        assertTrue(AccountLoginHelper.getCurrentUid() > 0);
    }
}
