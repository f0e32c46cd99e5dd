package com.renvozo.mtcommunity.publish.location;

import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The nearby-location picker, opened as the post composer opens it (no location chosen yet). */
@RunWith(RobolectricTestRunner.class)
public class SelectNearbyLocationActivityTest {
    @Test
    public void pickerOpensWithItsList() {
        Intent intent = SelectNearbyLocationActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), null);
        SelectNearbyLocationActivity activity = Robolectric.buildActivity(SelectNearbyLocationActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        assertFalse(activity.getSupportFragmentManager().getFragments().isEmpty());
    }
}
