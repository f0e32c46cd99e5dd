/*
 * Builds a CPM agent for one position with one priority entry and a single schedule round. It then
 * checks that the failure the listener reports carries a cost of at least the 50 ms the dispatch
 * thread was kept busy. A latch lets the test wait for the failure callback, which runs off the
 * test thread, and an atomic long carries the cost back to the test.
 */
package com.renvozo.business.ads.core.cpm;

import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.renvozo.business.ads.core.cpm.callback.ICpmListener;
import com.renvozo.business.ads.core.cpm.config.ConfigArgs;
import com.renvozo.business.ads.core.cpm.config.DspScheduleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import app.cpm.dispatch.DispatchThread;

/** A CPM load that no DSP fills reports its failure with the time the load took. */
@RunWith(RobolectricTestRunner.class)
public class CpmAgentTest {

    @Test
    public void failedLoadReportsTheTimeItTook() throws Exception {
        CountDownLatch failed = new CountDownLatch(1);
        // Starting at -1 makes an unset cost show up in the failure message, and such a cost also
        // fails the 50 ms check.
        AtomicLong costTime = new AtomicLong(-1);
        CpmAgent agent = new CpmAgent.Builder()
                .setAdPositionId("1")
                .setMaxScheduleCount(1)
                .setPriorityList(Collections.singletonList(new ConfigArgs(null, 3000, 0, null, null, "none")), null)
                .setListener(new ICpmListener() {
                    @Override
                    public void onCpmNetSuccess(DspScheduleInfo.DspSchedule schedule) {
                    }

                    @Override
                    public void onCpmNetFailure(long cost, int errorCode) {
                        costTime.set(cost);
                        failed.countDown();
                    }

                    @Override
                    public void onCpmDataSuccess(DspScheduleInfo.DspSchedule schedule) {
                    }

                    @Override
                    public void onCpmRenderSuccess(DspScheduleInfo.DspSchedule schedule) {
                    }

                    @Override
                    public void onCpmRenderFailure() {
                    }
                })
                .build();
        // The dispatch thread is busy for 50 ms, so the load's failure comes at least that long after its start.
        new Handler(DispatchThread.getInstance().getLooper()).post(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
        });

        // The sleeping task is queued before this call, so the load's work on the dispatch thread
        // has to wait behind it.
        agent.loadCpm();

        // Five seconds bounds the test; a false return means no failure was reported at all.
        assertTrue(failed.await(5, TimeUnit.SECONDS));
        assertTrue("cost time " + costTime.get(), costTime.get() >= 50);
    }
}
