/*
 * Checks PlaceUtils against the place data it reads through the application context. loadPlace
 * fills in names for known country, province and city ids. isPlaceValid rejects a city id that is
 * not under its province, and a country id it does not know.
 */
package com.renvozo.library.account.city.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A place's names come from its ids; an id unknown under its parent makes the place invalid. */
@RunWith(RobolectricTestRunner.class)
public class PlaceUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void knownIdsGetTheirNames() {
        AccountSdkPlace place = new AccountSdkPlace(1, 35, 3502);
        assertTrue(PlaceUtils.loadPlace(context, place));
        // The expected text shows getTextTwoSpace joining country, province and city names with
        // two spaces between each.
        assertEquals("China  Fujian  Xiamen", place.getTextTwoSpace());
    }

    @Test
    public void cityOfAnotherProvinceIsRejected() {
        assertFalse(PlaceUtils.isPlaceValid(context, new AccountSdkPlace(1, 11, 3502)));
        assertFalse(PlaceUtils.isPlaceValid(context, new AccountSdkPlace(99, 0, 0)));
        // A known country passes with zero for province and city, so those zeros are not rejected
        // as unknown ids.
        assertTrue(PlaceUtils.isPlaceValid(context, new AccountSdkPlace(4, 0, 0)));
    }
}
