/*
 * Opens each half-screen host and checks that it swaps to its SMS or phone page inside the same
 * activity. After a tap and an idle, the new page's field is found in the host itself. The open
 * helper takes the Intent that each start method recorded on the application's shadow, checks its
 * target class, and builds that activity. The SSO host is built directly, without one.
 */
package com.renvozo.library.account.activity.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.screen.bind.AccountQuickBindDialogActivity;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.application.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The half-screen hosts show their page and switch to the SMS page in place; the SSO page closes to switch accounts. */
@RunWith(RobolectricTestRunner.class)
public class HalfScreenHostsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BaseApplication.setApplication(app);
    }

    /**
     * Must run right after a start call: getNextStartedActivity removes the Intent it returns, so
     * each start can be read only once.
     */
    private Activity open(Class<? extends Activity> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void operatorPageSwitchesToSmsLogin() {
        AccountSdkLoginScreenActivity.start(app, null);
        Activity host = open(AccountSdkLoginScreenActivity.class);
        host.findViewById(R.id.tv_with_sms).performClick();
        // Idled so that any posted part of the swap has run before the SMS page's phone field is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(host.findViewById(R.id.et_login_phone));
    }

    @Test
    public void platformPageListsItsPlatformsAndSmsSwitchesInPlace() {
        AccountSdkPlatformLoginScreenActivity.start(app, null);
        Activity host = open(AccountSdkPlatformLoginScreenActivity.class);
        // The last-used platform icon carries its platform as the view tag.
        assertEquals(AccountSdkPlatform.WECHAT, host.findViewById(R.id.iv_last_login_platform).getTag());
        ViewGroup others = host.findViewById(R.id.other_platforms);
        // Three other platforms; the SMS one is found by comparing each child's tag by reference.
        assertEquals(3, others.getChildCount());
        View sms = null;
        for (int i = 0; i < others.getChildCount(); i++) {
            if (others.getChildAt(i).getTag() == AccountSdkPlatform.SMS) {
                sms = others.getChildAt(i);
            }
        }
        sms.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(host.findViewById(R.id.et_login_phone));
    }

    @Test
    public void ssoPageClosesToSwitchAccounts() {
        Activity host = Robolectric.buildActivity(AccountSdkLoginScreenSsoActivity.class).setup().get();
        host.findViewById(R.id.tv_login_switch).performClick();
        assertTrue(host.isFinishing());
    }

    @Test
    public void quickBindPageSwitchesToPhoneBind() {
        AccountQuickBindDialogActivity.start(app, null);
        Activity host = open(AccountQuickBindDialogActivity.class);
        host.findViewById(R.id.tv_with_sms).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(host.findViewById(R.id.et_login_phone_num));
    }
}
