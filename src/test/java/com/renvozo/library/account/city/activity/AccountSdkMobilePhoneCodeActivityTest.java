/*
 * Opens the calling-code picker and takes the first code of its first letter group from the
 * expandable list's adapter. It then taps that row and checks that the activity sets RESULT_OK
 * with the same code in its MOBILE_CODE_BEAN extra.
 */
package com.renvozo.library.account.city.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.renvozo.library.account.R;
import com.renvozo.library.account.city.util.AccountSdkMobileCodeBean;
import com.renvozo.library.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The calling-code picker lists the codes by letter and returns the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class AccountSdkMobilePhoneCodeActivityTest {

    @Test
    public void tappedCodeIsReturned() {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        ActivityController<AccountSdkMobilePhoneCodeActivity> controller =
                Robolectric.buildActivity(AccountSdkMobilePhoneCodeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AccountSdkMobilePhoneCodeActivity activity = controller.get();
        ExpandableListView list = activity.findViewById(R.id.mobile_code_expandlistview);
        // There must be at least one group, or the getChild(0, 0) below has nothing to read.
        assertTrue(list.getExpandableListAdapter().getGroupCount() > 0);

        AccountSdkMobileCodeBean first = (AccountSdkMobileCodeBean) list.getExpandableListAdapter().getChild(0, 0);
        // performItemClick takes the row's index in the flattened list of group headers and
        // visible children, so the packed position of group 0, child 0 is converted to that index
        // first.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        list.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        AccountSdkMobileCodeBean chosen = (AccountSdkMobileCodeBean) result.getSerializableExtra("MOBILE_CODE_BEAN");
        // Compares the codes instead of the beans, so the check does not rest on how the bean
        // class defines equality.
        assertEquals(first.getCode(), chosen.getCode());
    }
}
