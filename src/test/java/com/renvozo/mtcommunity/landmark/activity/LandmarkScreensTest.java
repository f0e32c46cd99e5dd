/*
 * Starts three landmark activities from the intents their launchers build, each against a per-test
 * CommunityServer seeded with one user and one feed at a named location. One test recreates the
 * location page and expects a single LocationFeedFragment. Another expects Back to finish the city
 * page. A third expects a tap on the landmark page's city to start an activity carrying the city's
 * name. Each page is also checked for its title or fragments and for the posted content once the
 * server has answered.
 */
package com.renvozo.mtcommunity.landmark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.CommunityServer;

import app.landmark2.LocationFeedFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** The landmark pages, each started with the intent its caller builds (feed detail, hot feed, landmark page), show what was posted there. */
@RunWith(RobolectricTestRunner.class)
public class LandmarkScreensTest {
    @Rule
    public final CommunityServer server = new CommunityServer();

    /**
     * A plain started Activity, used only as the context the launchers build intents from or start
     * activities with.
     */
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void locationFeedsShowsTheLocationAndItsFeedList() throws Exception {
        server.user("token-ann", "Ann");
        // Posts one feed whose location field is the name the page is opened with.
        server.feedWith("token-ann", "swans", Map.of("location", "West Lake"), null);
        Intent intent = LocationFeedsActivity.LocationFeedsLauncher.createIntent(caller, "West Lake");
        LocationFeedsActivity activity = Robolectric.buildActivity(LocationFeedsActivity.class, intent).setup().get();
        assertEquals("West Lake", ((TextView) activity.findViewById(R.id.tv_toolbar_title)).getText().toString());
        assertFalse(activity.getSupportFragmentManager().getFragments().isEmpty());
        // the feed posted there
        androidx.recyclerview.widget.RecyclerView feeds = activity.findViewById(R.id.recycler_view);
        // The adapter's count includes the footer, so more than one row is needed before the feed
        // itself is known to be there.
        CommunityServer.idleUntil(() -> feeds.getAdapter() != null && feeds.getAdapter().getItemCount() > 1);
        assertTrue(feeds.getAdapter().getItemCount() > 1); // the feed and the list's footer
    }

    @Test
    public void locationFeedsKeepsOneFeedListWhenRecreated() throws Exception {
        server.user("token-ann", "Ann");
        server.feedWith("token-ann", "swans", Map.of("location", "West Lake"), null);
        Intent intent = LocationFeedsActivity.LocationFeedsLauncher.createIntent(caller, "West Lake");
        ActivityController<LocationFeedsActivity> page = Robolectric.buildActivity(LocationFeedsActivity.class, intent).setup();
        // After recreation the count below catches a second LocationFeedFragment added on top of
        // the one restored from saved state.
        page.recreate(); // a rotation
        long lists = page.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LocationFeedFragment).count();
        assertEquals(1, lists);
    }

    @Test
    public void cityLandmarksShowTheCityAndCloseOnBack() throws Exception {
        server.user("token-ann", "Ann");
        server.feedWith("token-ann", "bridge", Map.of("location", "Broken Bridge", "city_id", "1001"), null);
        // start() launches through the caller instead of returning an intent, so the intent is
        // read back from the caller's shadow and used to build the activity.
        CommunityCityLandmarkActivity.CityLandmarkLauncher.start(caller, 1001L, "Hangzhou");
        Intent started = shadowOf(caller).getNextStartedActivity();
        CommunityCityLandmarkActivity activity = Robolectric.buildActivity(CommunityCityLandmarkActivity.class, started).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.tv_toolbar_title)).getText().toString().contains("Hangzhou"));
        CommunityServer.idleUntil(() -> CommunityServer.shows(activity, "Broken Bridge"));
        assertTrue(CommunityServer.shows(activity, "Broken Bridge"));
        // The screen drops a tap within 500 ms (wall clock) of any earlier one, in this test or another.
        try {
            // 600 ms leaves a margin over the 500 ms window.
            Thread.sleep(600);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test, since the tap could otherwise fall inside the
            // window and be dropped.
            throw new AssertionError(e);
        }
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void landmarkPageOpensById() throws Exception {
        server.user("token-ann", "Ann");
        // The feed reply carries the landmark made for the location, and its landmark_id is what
        // the page is opened by. The city fields tie the landmark to a city so the city name can
        // be tapped later.
        long id = server.feedWith("token-ann", "stone arches", Map.of("location", "Broken Bridge", "city_id", "1001", "city", "Hangzhou"), null)
                .getAsJsonObject("landmark").get("landmark_id").getAsLong();
        Intent intent = CommunityLandmarkActivity.LandmarkLauncher.createIntentById(caller, id, "Broken Bridge");
        CommunityLandmarkActivity activity = Robolectric.buildActivity(CommunityLandmarkActivity.class, intent).setup().get();
        // Opening by id must not make the page finish during setup.
        assertFalse(activity.isFinishing());
        assertFalse(activity.getSupportFragmentManager().getFragments().isEmpty());
        // the feed posted there
        CommunityServer.idleUntil(() -> CommunityServer.shows(activity, "stone arches"));
        assertTrue(CommunityServer.shows(activity, "stone arches"));
        // its city opens the city's landmarks under the city's name
        Thread.sleep(600); // the page drops a tap within 500 ms (wall clock) of any earlier one
        activity.findViewById(R.id.tv_city_name).performClick();
        // The landmark page starts the city activity itself, so the next started intent is read
        // from its shadow.
        Intent city = shadowOf(activity).getNextStartedActivity();
        // The city's name travels in the "city_name" extra.
        assertEquals("Hangzhou", city.getStringExtra("city_name"));
    }
}
