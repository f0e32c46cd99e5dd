/*
 * Exercises the login history page against AccountLocalStore. One test saves a history user before
 * the page is built and then clears it through the page; the other builds the page with an empty
 * store. setUp empties the history first, so neither test depends on the order in which they run.
 */
package com.renvozo.library.account.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.renvozo.library.account.R;
import com.renvozo.library.account.bean.AccountSdkUserHistoryBean;
import com.renvozo.library.account.util.AccountLocalStore;
import com.renvozo.library.application.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The history page shows the last account and clears it on request; with no history it closes. */
@RunWith(RobolectricTestRunner.class)
public class AccountSdkLoginHistoryActivityTest {

    @Before
    public void setUp() {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        AccountLocalStore.clearLoginHistory();
    }

    @Test
    public void showsTheLastAccountAndClearsIt() {
        AccountSdkUserHistoryBean bean = new AccountSdkUserHistoryBean();
        bean.setUid("1001");
        bean.setScreen_name("Ann");
        bean.setPlatform("phone");
        // Saved before the activity is built, since the name is checked right after setup with no
        // further step in between.
        AccountLocalStore.saveHistoryUser(bean);

        AccountSdkLoginHistoryActivity activity =
                Robolectric.buildActivity(AccountSdkLoginHistoryActivity.class).setup().get();
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.tv_login_history_name)).getText().toString());

        // One click must both remove the stored user, so that getLatestHistoryUser returns null,
        // and finish the page.
        activity.findViewById(R.id.tv_login_history_clear).performClick();
        assertNull(AccountLocalStore.getLatestHistoryUser());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutHistoryThePageCloses() {
        AccountSdkLoginHistoryActivity activity =
                Robolectric.buildActivity(AccountSdkLoginHistoryActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
