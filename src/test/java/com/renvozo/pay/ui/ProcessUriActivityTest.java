/*
 * Opens the payment-link activity with a pay-scheme URI as its data and checks that it has
 * finished itself.
 */
package com.renvozo.pay.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProcessUriActivityTest {

    private ProcessUriActivity open(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProcessUriActivity.class)
                .setData(Uri.parse(link));
        // setup() runs create through resume, so a finish() called anywhere in startup already
        // shows in isFinishing when this returns.
        return Robolectric.buildActivity(ProcessUriActivity.class, intent).setup().get();
    }

    /** The payment server refuses the order: the launcher closes the link's screen with its error. */
    @Test
    public void payLinkWhoseOrderIsRefusedCloses() {
        ProcessUriActivity activity = open("mtpay://pay?params=order-1");

        assertTrue(activity.isFinishing());
    }
}
