/*
 * Checks that a 200 answer whose data field is an empty string reaches the failure callback
 * exactly once and never reaches success.
 */
package com.renvozo.business.ads.core.agent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The ad filter answer ends in exactly one of success or failure. */
@RunWith(RobolectricTestRunner.class)
public class EncryptResponseCallbackTest {

    @Test
    public void anAnswerWithEmptyDataEndsInFailure() {
        // Each callback appends its outcome, so a one-item list proves both that exactly one
        // callback ran and which one it was.
        final List<String> outcomes = new ArrayList<>();
        EncryptResponseCallback callback = new EncryptResponseCallback() {
            @Override
            public void onSuccess(int code, String data) {
                outcomes.add("success");
            }

            @Override
            public void onFailure2(Exception e, String response) {
                outcomes.add("failure");
            }
        };

        // No headers are passed and the status is 200, so the empty data is what sends this answer
        // to failure.
        callback.onResponse(200, Collections.emptyMap(), "{\"data\":\"\"}");

        assertEquals(Collections.singletonList("failure"), outcomes);
    }
}
