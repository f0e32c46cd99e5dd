/*
 * Opens one user's landmarks in one city against a signed-in test community. The user is created
 * by setting a screen name and posts once with a location in city 8. The activity is then started
 * with the city id, city name and user uid extras. The test waits for the fragment tagged
 * "CityUserLandmarkFragment" to attach, then expects the city's name in the toolbar, the posted
 * location in the list, and Back to finish the page.
 */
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
        // The "uid" field of the account/update.json reply identifies the user the page is opened
        // for.
        long lis = community.api("account/update.json", "lis-token", "screen_name=Lis").get("uid").getAsLong();
        // The medias JSON is URL-encoded because the form body is built by string concatenation.
        // city_id 8 matches the ARG_CITY_UID extra below, so the post falls in the city being
        // listed.
        community.api("feed/create.json", "lis-token", "text=tiles&location=Belem+Tower&city_id=8&medias="
                + java.net.URLEncoder.encode("[{\"url\":\"https://photocdn.example/tower.jpg\",\"width\":300,\"height\":400}]", "UTF-8"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunityUserCityLandmarkActivity.class)
                .putExtra(CommunityUserCityLandmarkActivity.ARG_CITY_UID, 8L)
                .putExtra(CommunityUserCityLandmarkActivity.ARG_CITY_NAME, "Lisbon")
                .putExtra(CommunityUserCityLandmarkActivity.ARG_USER_UID, lis);
        CommunityUserCityLandmarkActivity page = Robolectric.buildActivity(CommunityUserCityLandmarkActivity.class, intent).setup().get();
        // The fragment is attached after setup returns, so looking it up before this wait can find
        // nothing.
        SignedInCommunity.waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("CityUserLandmarkFragment") != null);
        assertTrue(((TextView) page.findViewById(R.id.tv_toolbar_title)).getText().toString().contains("Lisbon"));
        assertNotNull(page.getSupportFragmentManager().findFragmentByTag("CityUserLandmarkFragment").getView());
        // the landmark the user posted in the city
        com.renvozo.mtcommunity.CommunityServer.idleUntil(() -> com.renvozo.mtcommunity.CommunityServer.shows(page, "Belem Tower"));
        assertTrue(com.renvozo.mtcommunity.CommunityServer.shows(page, "Belem Tower"));
        // 550 ms clears the 500 ms window with a margin. Without it the Back click can be dropped
        // and isFinishing stays false.
        Thread.sleep(550); // RapidActionGuard drops a tap within 500 ms of the last one (any screen's)
        page.findViewById(R.id.btn_back).performClick();
        assertTrue(page.isFinishing());
    }
}
