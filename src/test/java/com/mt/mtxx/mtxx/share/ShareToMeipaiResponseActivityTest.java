/*
 * Builds the response activity from an intent holding the four mp_ extras that a share result
 * carries, with error code 0. It then checks only that the activity is already finishing once
 * setup returns.
 */
package com.mt.mtxx.mtxx.share;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The video app's share result: read, then the screen closes at once. */
@RunWith(RobolectricTestRunner.class)
public class ShareToMeipaiResponseActivityTest {

    @Test
    public void shareResultIsReadAndTheScreenCloses() {
        Intent result = new Intent()
                .putExtra("mp_command_type", 1)
                .putExtra("mp_transaction", "42")
                .putExtra("mp_package_name", "com.renvozo.meipaimv")
                .putExtra("mp_resp_errcode", 0);
        // setup() runs create, start and resume, so the activity must have asked to finish by the
        // end of that sequence.
        ShareToMeipaiResponseActivity activity =
                Robolectric.buildActivity(ShareToMeipaiResponseActivity.class, result).setup().get();
        assertTrue(activity.isFinishing());
    }
}
