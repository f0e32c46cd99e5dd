/*
 * Starts SubscriptionActivity through its full Robolectric lifecycle, checks that the fragment in
 * its container implements PlanListener, then takes the activity down again.
 */
package com.renvozo.toolcollection.videoeditor.subscription;

import static org.junit.Assert.assertTrue;

import com.renvozo.toolcollection.videoeditor.R;

import common.PlanListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The subscription test screen opens with its plan list. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    @Test
    public void subscriptionScreenShowsThePlans() {
        ActivityController<SubscriptionActivity> controller = Robolectric.buildActivity(SubscriptionActivity.class).setup();
        // findFragmentById on the container id returns the fragment added there during setup, so
        // the check also fails if setup adds none.
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof PlanListener);
        controller.pause().stop().destroy();
    }
}
