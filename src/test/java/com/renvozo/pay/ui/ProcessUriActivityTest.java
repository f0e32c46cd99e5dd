package com.renvozo.pay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProcessUriActivityTest {

    private ProcessUriActivity open(String link) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ProcessUriActivity.class)
                .setData(Uri.parse(link));
        return Robolectric.buildActivity(ProcessUriActivity.class, intent).setup().get();
    }

    @Test
    public void payLinkWhosePaymentIsRefusedShowsWhyAndCloses() {
        ProcessUriActivity activity = open("mtpay://pay?params=order-1");

        assertEquals("payment is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkWithoutOrderClosesAtOnce() {
        ProcessUriActivity activity = open("mtpay://pay");

        assertTrue(activity.isFinishing());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
