/*
 * Shows the user-report sheet on a plain FragmentActivity, taps its ad reason and checks that the
 * started intent carries report_reason "1". That intent then builds ReportInputActivity, where
 * free text is typed and committed. The test passes once the success string is the latest toast,
 * waited for with SignedInCommunity.waitFor.
 */
package com.renvozo.mtcommunity.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.SignedInCommunity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import report.ReportDialogFragment;

/** A user report from the report sheet, with free text, reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class ReportInputActivityTest {
    @Rule
    public final SignedInCommunity community = new SignedInCommunity("reporter-token");

    @Test
    public void submittedReportIsAccepted() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // the first call of a new token registers its user as uid 1001: the report names that user
        ReportDialogFragment sheet = ReportDialogFragment.Companion.newUserReport(1001L);
        // show() commits the fragment asynchronously; idling the main looper next makes
        // requireView valid.
        sheet.show(host.getSupportFragmentManager(), "report");
        shadowOf(Looper.getMainLooper()).idle();
        sheet.requireView().findViewById(R.id.community_report_ad).performClick();
        // The sheet starts the input screen for a result from the host.
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("1", started.getStringExtra("report_reason"));

        ReportInputActivity activity = Robolectric.buildActivity(ReportInputActivity.class, started).setup().get();
        ((EditText) activity.findViewById(R.id.report_edit)).setText("sends the same ad every day");
        // The commit sends the report, and the reply comes later, so the toast is waited for
        // below.
        activity.findViewById(R.id.report_commit_btn).performClick();

        String success = RuntimeEnvironment.getApplication().getString(R.string.meitu_community__feed_report_success);
        SignedInCommunity.waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(success, ShadowToast.getTextOfLatestToast());
    }
}
