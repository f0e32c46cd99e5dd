/*
 * Saves one account with uid 7, then asks updateAccountListFromJson to switch to index 1, past the
 * single stored entry, and checks that the stored user info JSON is left exactly as it was.
 */
package com.renvozo.library.account.util;

import static org.junit.Assert.assertEquals;

import com.renvozo.library.account.bean.AccountSdkLoginSuccessBean;
import com.renvozo.library.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountLocalStoreTest {

    @Test
    public void switchingToAnAccountPastTheStoredOnesLeavesThemAsTheyWere() {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        AccountSdkLoginSuccessBean account = new AccountSdkLoginSuccessBean();
        account.setUid(7);
        AccountLocalStore.saveLoginSuccessInfo(account);
        // The snapshot is taken after the save, so the final comparison isolates what the switch
        // call did to the whole string.
        String stored = AccountLocalStore.getUserInfoJson();

        // the page asks to switch to the second account, but only one is stored
        AccountLocalStore.updateAccountListFromJson("switch", "1", "");

        assertEquals(stored, AccountLocalStore.getUserInfoJson());
    }
}
