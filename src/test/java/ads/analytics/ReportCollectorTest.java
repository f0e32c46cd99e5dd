/*
 * Runs click2 on a thread of its own and waits up to ten seconds. It fails if the thread is still
 * running or ended with an uncaught exception.
 */
package ads.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.renvozo.business.ads.analytics.common.entities.bigdata.ClickEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** An ad click's report is filled and dispatched, and the reporting thread goes on. */
@RunWith(RobolectricTestRunner.class)
public class ReportCollectorTest {

    @Test
    public void clickReportReturns() throws InterruptedException {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread reporter = new Thread(() -> ReportCollector.click2(new ClickEntity()));
        // A daemon thread, so a report that never returns cannot keep the test JVM alive.
        reporter.setDaemon(true);
        // An exception on another thread does not fail the test by itself, so the handler keeps it
        // for the assertion below.
        reporter.setUncaughtExceptionHandler((thread, e) -> failure.set(e));
        reporter.start();
        reporter.join(10_000);
        // Still alive after the ten-second join means click2 blocked.
        assertFalse(reporter.isAlive());
        assertNull(failure.get());
    }
}
