/*
 * Clears Robolectric's log, sends two count links through CommandDispatcher, and scans the log
 * lines tagged AnalyticsWrapper for the expected report of each.
 */
package app.webhandler;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** A page's count link reports the event it names, with its other parameters, to the app's analytics. */
@RunWith(RobolectricTestRunner.class)
public class CountCommandTest {

    @Test
    public void countLinkReportsTheNamedEvent() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing first keeps log lines from setup or earlier work from satisfying the checks.
        ShadowLog.clear();

        assertTrue(CommandDispatcher.handleCommandUrl(host, "mtxx://count_appsflyer?event=banner_click&source=home"));

        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsWrapper")) {
            // The reported line is the event name followed by the remaining query parameters in
            // brackets; the event parameter itself is not repeated in the brackets.
            reported |= "banner_click [source=home]".equals(item.msg);
        }
        assertTrue(reported);

        // A count link under a second scheme and path reports in the same form.
        assertTrue(CommandDispatcher.handleCommandUrl(host, "meizhuazhua://count?event=claw_play&level=2"));
        // Reset so that a match from the first link cannot satisfy the second check.
        reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsWrapper")) {
            reported |= "claw_play [level=2]".equals(item.msg);
        }
        assertTrue(reported);
    }
}
