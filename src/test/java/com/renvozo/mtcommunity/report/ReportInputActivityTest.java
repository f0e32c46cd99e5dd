package com.renvozo.mtcommunity.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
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

/** A user report with free text, started as the report sheet starts it, reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class ReportInputActivityTest {
    @Rule
    public final SignedInCommunity community = new SignedInCommunity("reporter-token");

    @Test
    public void submittedReportIsAccepted() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment sheet = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(sheet, "sheet").commitNow();
        // the first call of a new token registers its user as uid 1001: the report names that user
        ReportInputActivity.Companion.start(sheet, "spam", null, null, 1001L, ReportDialogFragment.Companion.getREPORT_TYPE_USER());
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;

        ReportInputActivity activity = Robolectric.buildActivity(ReportInputActivity.class, started).setup().get();
        ((EditText) activity.findViewById(R.id.report_edit)).setText("sends the same ad every day");
        activity.findViewById(R.id.report_commit_btn).performClick();

        String success = RuntimeEnvironment.getApplication().getString(R.string.meitu_community__feed_report_success);
        SignedInCommunity.waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(success, ShadowToast.getTextOfLatestToast());
    }
}
