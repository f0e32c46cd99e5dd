/*
 * Opens the member center through ModuleBridge, the route the home uses, and builds the started
 * intent into a real MemberCenterActivity. The first test switches the plan selection and then
 * subscribes, expecting the store's purchase state to stay unpaid. The second test follows the
 * terms link into the WebViewActivity page that loads the bundled terms file.
 */
package com.renvozo.toolcollection.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.renvozo.toolcollection.videoeditor.subscription.billing.BillingDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.bridge.ModuleBridge;

/** The home's "buy VIP" opens the member center: a plan is picked and subscribed to; the store answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class MemberCenterActivityTest {

    @Test
    public void planIsPickedAndSubscribingThroughTheStoreStandInLeavesItUnpaid() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // ModuleBridge only starts the screen from the host activity. The intent is taken back
        // from the shadow and built into the activity, so any extras match the real path.
        ModuleBridge.startMemberCenterActivity(home);
        MemberCenterActivity center = Robolectric.buildActivity(MemberCenterActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Runs whatever the center's startup posted to the main looper before the selection state
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        View tip = center.findViewById(R.id.tv_vip_tips);
        // The yearly plan is selected when the screen opens, before any click.
        assertTrue(center.findViewById(R.id.fl_yearly).isSelected());

        center.findViewById(R.id.fl_month).performClick();
        assertTrue(center.findViewById(R.id.fl_month).isSelected());
        assertFalse(center.findViewById(R.id.fl_yearly).isSelected());
        // The one store link that the member center's repository holds.
        BillingDataSource store = BillingDataSource.getInstance(center.getApplication(), null, null, null);
        // The store instance was fetched before the click, so the check reads the same object the
        // center's repository uses. isPurchased returns a holder whose value is read directly, and
        // it stays false because no purchase is reported.
        center.findViewById(R.id.bt_subscribe).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(store.isPurchased("test_month_premium").getValue());
    }

    @Test
    public void vipTermsOpenTheBundledTermsPage() {
        // Built without an intent, since the terms link needs no extras from the home.
        MemberCenterActivity center = Robolectric.buildActivity(MemberCenterActivity.class).setup().get();
        center.findViewById(R.id.tv_terms_vip).performClick();
        Intent terms = shadowOf(center).getNextStartedActivity();

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, terms).setup().get();
        assertEquals("file:///android_asset/terms_of_vip.html", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
