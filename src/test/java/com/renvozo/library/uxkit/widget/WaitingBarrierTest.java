/*
 * Shows a waiting barrier over an activity's content view, then dismisses it from a background
 * thread. After the main looper runs, the view is gone and the barrier reports itself as not
 * added.
 */
package com.renvozo.library.uxkit.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WaitingBarrierTest {

    @Test
    public void aBarrierDismissedFromAWorkerThreadLetsTapsThroughAgain() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        WaitingBarrier barrier = new WaitingBarrier(activity);
        barrier.show();
        // Runs pending main-looper work so the barrier's view is attached before the children are
        // counted.
        ShadowLooper.idleMainLooper();
        assertEquals(before + 1, content.getChildCount());

        // A background job ends and takes the barrier down.
        Thread worker = new Thread(barrier::dismiss);
        worker.start();
        // join makes sure dismiss has returned before the main looper is run.
        worker.join();
        // Advances the looper by a second so that posted or delayed work from the dismiss runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(before, content.getChildCount());
        assertFalse(barrier.isAdded());
    }
}
