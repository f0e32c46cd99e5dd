/*
 * Robolectric tests of the facade's login state. A login saved through AccountTokenStore under the
 * facade's own client id makes the facade report it as logged in with that token and expiry, and
 * clearing the account data undoes this. The environment flag switches email and quick login and
 * fixes the API host.
 */
package account.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvozo.library.account.bean.AccountSdkLoginConnectBean;
import com.renvozo.library.account.util.AccountTokenStore;
import com.renvozo.library.application.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The facade's login state is what AccountTokenStore keeps for the login client. */
@RunWith(RobolectricTestRunner.class)
public class AccountSdkFacadeTest {

    @Before
    public void setUp() {
        // The token store reaches preferences through BaseApplication's application, so that is
        // set first. Clearing then makes each test start logged out, whatever an earlier test
        // saved.
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        AccountTokenStore.clearAccountData();
    }

    @Test
    public void savedLoginIsReadBackAndClearedByLogout() {
        assertFalse(AccountSdkFacade.isLoggedIn());
        AccountSdkLoginConnectBean bean = new AccountSdkLoginConnectBean();
        bean.setAccess_token("token-1");
        bean.setRefresh_token("refresh-1");
        bean.setExpires_at(1234L);
        // Saved under the same client id the facade reads with, so the facade's getters see this
        // bean.
        AccountTokenStore.saveLoginConnect(bean, AccountSdkFacade.getLoginClientId());

        assertTrue(AccountSdkFacade.isLoggedIn());
        assertEquals("token-1", AccountSdkFacade.getAccessToken());
        assertEquals(1234L, AccountSdkFacade.getExpiresAt());

        AccountTokenStore.clearAccountData();
        assertFalse(AccountSdkFacade.isLoggedIn());
        // After clearing, the token reads as an empty string rather than null.
        assertEquals("", AccountSdkFacade.getAccessToken());
    }

    @Test
    public void environmentPicksTheApiHost() {
        // True turns email login on and quick login off; false turns email login off. The API host
        // is checked only with the flag false.
        AccountSdkFacade.setEnvironmentFlag(true);
        assertTrue(AccountSdkFacade.isEmailLoginEnabled());
        assertFalse(AccountSdkFacade.isQuickLoginEnabled());
        AccountSdkFacade.setEnvironmentFlag(false);
        assertFalse(AccountSdkFacade.isEmailLoginEnabled());
        assertEquals("https://api.account.example", AccountSdkFacade.getApiHost());
    }
}
