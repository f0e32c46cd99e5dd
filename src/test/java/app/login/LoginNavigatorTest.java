/*
 * Covers three login entry points, each with login history cleared. startLogin opens SMS login
 * when the environment flag is false and email login when it is true. startFallbackLogin opens SMS
 * login carrying the given phone number. startHalfScreenLogin opens the platform login screen even
 * when the history names codes it lacks. The environment flag and the default icon info are
 * static, so each test puts them back when it is done.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.renvozo.library.account.activity.login.AccountSdkLoginEmailActivity;
import com.renvozo.library.account.activity.login.AccountSdkLoginSmsActivity;
import com.renvozo.library.account.activity.screen.AccountSdkPlatformLoginScreenActivity;
import com.renvozo.library.account.R;
import com.renvozo.library.account.bean.AccountSdkConfigBean;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;
import com.renvozo.library.account.util.AccountLocalStore;
import com.renvozo.library.account.open.UI;
import com.renvozo.library.application.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import account.eventbus.AccountSdkFacade;
import account.eventbus.LoginOptions;

/** Without login history or an operator phone, the login entry opens SMS login, or email login abroad. */
@RunWith(RobolectricTestRunner.class)
public class LoginNavigatorTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BaseApplication.setApplication(app);
        // History is cleared before each test so a stored login from another test cannot steer
        // which screen opens.
        AccountLocalStore.clearLoginHistory();
    }

    @Test
    public void opensSmsLoginAtHomeAndEmailLoginAbroad() {
        // With the flag false, startLogin opens SMS login.
        AccountSdkFacade.setEnvironmentFlag(false);
        LoginNavigator.startLogin(app);
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountSdkLoginSmsActivity.class.getName(), sms.getComponent().getClassName());

        // With the flag true, the same call opens email login instead.
        AccountSdkFacade.setEnvironmentFlag(true);
        LoginNavigator.startLogin(app);
        Intent email = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountSdkLoginEmailActivity.class.getName(), email.getComponent().getClassName());
        // The flag is set back to false so later tests start from SMS login.
        AccountSdkFacade.setEnvironmentFlag(false);
    }

    @Test
    public void aKnownPhoneGoesToSmsLoginWithThatPhone() {
        LoginNavigator.startFallbackLogin(app, new AccountSdkPhoneExtra("86", "13800000000"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountSdkLoginSmsActivity.class.getName(), intent.getComponent().getClassName());
        // The number is read back out of the intent through the same AccountSdkPhoneExtra helper
        // that put it in.
        assertEquals("13800000000", AccountSdkPhoneExtra.getPhoneExtra(intent).getPhoneNumber());
    }

    /** The half-screen login opens its platform page even when the history list names a platform code this version lacks. */
    @Test
    public void platformLoginSkipsAHistoryCodeItDoesNotKnow() {
        // The default icon info is changed in place, which is why the finally block below restores
        // it.
        AccountSdkConfigBean.IconInfo icons = LoginIconGrid.getDefaultIconInfo();
        // Both the English and the Chinese history lists are set, so the result does not depend on
        // the test's locale.
        icons.page_ex_login_history.en = "103,110";
        icons.page_ex_login_history.zh = "103,110";
        try {
            LoginNavigator.startHalfScreenLogin(app, 2, new LoginOptions(UI.HALF_SCREEN));
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(AccountSdkPlatformLoginScreenActivity.class.getName(), intent.getComponent().getClassName());
            AccountSdkPlatformLoginScreenActivity screen =
                    Robolectric.buildActivity(AccountSdkPlatformLoginScreenActivity.class, intent).setup().get();
            // The screen still shows "QQ" as the nickname, so the unknown codes were passed over
            // rather than breaking the page.
            assertEquals("QQ", ((TextView) screen.findViewById(R.id.tv_nick_name)).getText().toString());
        } finally {
            // Defaults are restored even when an assertion above fails, so other tests see the
            // standard icon grid.
            LoginIconGrid.initDefaultIconInfo();
        }
    }
}
