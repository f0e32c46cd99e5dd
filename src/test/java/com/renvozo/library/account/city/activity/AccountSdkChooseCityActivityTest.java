/*
 * Drives the place picker by tapping the first row of its single list until the activity finishes,
 * then reads the AccountSdkPlace it returned. The first test walks country, province and city in
 * one go. The second taps a country, recreates the activity as a device turn would, and checks
 * that two more taps still finish with the country and province set. Both read the result through
 * Robolectric's record of what the activity set.
 */
package com.renvozo.library.account.city.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.renvozo.library.account.R;
import com.renvozo.library.account.city.util.AccountSdkPlace;
import com.renvozo.library.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The place picker goes country, province, city by taps and returns the place picked. */
@RunWith(RobolectricTestRunner.class)
public class AccountSdkChooseCityActivityTest {

    @Test
    public void tappingDownTheListsReturnsThePlace() {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        AccountSdkChooseCityActivity activity =
                Robolectric.buildActivity(AccountSdkChooseCityActivity.class).setup().get();
        // Runs queued main-thread work before the first tap, so the list is read in the state the
        // picker set up.
        shadowOf(Looper.getMainLooper()).idle();
        // At most three taps, one per level. The loop stops early if the picker finishes before
        // the third.
        for (int step = 0; step < 3 && !activity.isFinishing(); step++) {
            ListView list = activity.findViewById(R.id.city_select_lv);
            assertTrue(list.getAdapter().getCount() > 0);
            // A null view with position 0 and id 0 runs the list's item click listener as a tap on
            // the first row would.
            list.performItemClick(null, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        AccountSdkPlace place = (AccountSdkPlace) shadowOf(activity).getResultIntent()
                .getSerializableExtra(AccountSdkChooseCityActivity.PLACE_KEY);
        assertNotNull(place.country);
    }

    @Test
    public void turningTheDeviceOnTheProvinceListKeepsThePlaceBeingPicked() {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        ActivityController<AccountSdkChooseCityActivity> controller =
                Robolectric.buildActivity(AccountSdkChooseCityActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView countries = controller.get().findViewById(R.id.city_select_lv);
        countries.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // recreate saves the activity's instance state, destroys it and builds a new instance from
        // that state, so only what the picker keeps in its saved state survives.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After the recreate, get() returns the new instance, which is the one the remaining taps
        // go to.
        AccountSdkChooseCityActivity activity = controller.get();
        // the province list shows again: a province, then a city, ends the pick
        for (int step = 0; step < 2 && !activity.isFinishing(); step++) {
            ListView list = activity.findViewById(R.id.city_select_lv);
            list.performItemClick(null, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        AccountSdkPlace place = (AccountSdkPlace) shadowOf(activity).getResultIntent()
                .getSerializableExtra(AccountSdkChooseCityActivity.PLACE_KEY);
        assertNotNull(place.country);
        // Province is checked as well as country, showing that the taps after the recreate started
        // at the province level and not again at the country list.
        assertNotNull(place.province);
    }
}
