/*
 * Shows the agreement dialog over a plain Robolectric activity, clicks its positive button and
 * checks that the callback ran, that acceptance is now stored and that the activity stays open.
 */
package useragreement;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.framework.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Agreeing in the user-agreement dialog records the answer and tells the caller. */
@RunWith(RobolectricTestRunner.class)
public class UserAgreementHelperTest {

    @Test
    public void agreeingIsRecordedAndReported() {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the lambda set the flag, as a captured local must be
        // effectively final.
        boolean[] accepted = {false};
        assertFalse(UserAgreementHelper.isUserAgreementAccepted());

        new UserAgreementHelper(activity, () -> accepted[0] = true).showAgreementDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_positive).performClick();
        // Runs whatever the click queued on the main looper before the assertions read its
        // results.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(accepted[0]);
        assertTrue(UserAgreementHelper.isUserAgreementAccepted());
        assertFalse(activity.isFinishing());
    }
}
