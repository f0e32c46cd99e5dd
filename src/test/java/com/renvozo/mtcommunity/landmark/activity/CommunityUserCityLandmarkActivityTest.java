package com.renvozo.mtcommunity.landmark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.SignedInCommunity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One user's landmarks in a city: the city's name in the bar, the user's landmark list below, back closes. */
@RunWith(RobolectricTestRunner.class)
public class CommunityUserCityLandmarkActivityTest {

    @Rule
    public final SignedInCommunity community = new SignedInCommunity(null);

    @Test
    public void cityPageShowsTheUsersLandmarks() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunityUserCityLandmarkActivity.class)
                .putExtra(CommunityUserCityLandmarkActivity.ARG_CITY_UID, 8L)
                .putExtra(CommunityUserCityLandmarkActivity.ARG_CITY_NAME, "Lisbon")
                .putExtra(CommunityUserCityLandmarkActivity.ARG_USER_UID, 5L);
        CommunityUserCityLandmarkActivity page = Robolectric.buildActivity(CommunityUserCityLandmarkActivity.class, intent).setup().get();
        SignedInCommunity.waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("CityUserLandmarkFragment") != null);
        assertTrue(((TextView) page.findViewById(R.id.tv_toolbar_title)).getText().toString().contains("Lisbon"));
        assertNotNull(page.getSupportFragmentManager().findFragmentByTag("CityUserLandmarkFragment").getView());
        page.findViewById(R.id.btn_back).performClick();
        assertTrue(page.isFinishing());
    }
}
