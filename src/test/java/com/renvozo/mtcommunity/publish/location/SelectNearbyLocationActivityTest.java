/*
 * Two tests of the nearby-location picker, each opened through the companion's createIntent with
 * null. The first only checks that the activity stays open and has attached at least one fragment.
 * The second seeds the CommunityServer rule with two feeds carrying location fields, grants
 * location permissions and gives the shadow LocationManager a fresh GPS fix. It then resets the
 * location singletons so the picker's request reaches this device. Finally it waits for the list,
 * searches by a word and taps a row, checking that the picker returns RESULT_OK with the tapped
 * place's id.
 */
package com.renvozo.mtcommunity.publish.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.renvozo.community.bean.LocationBean;
import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import app.location.LocationProvider;
import location.LocationManager2;

/** The nearby-location picker, opened as the post composer opens it (no location chosen yet). */
@RunWith(RobolectricTestRunner.class)
public class SelectNearbyLocationActivityTest {
    /**
     * JUnit creates a fresh rule for each test method; the first test posts no feeds to it.
     */
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void pickerOpensWithItsList() {
        Intent intent = SelectNearbyLocationActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), null);
        SelectNearbyLocationActivity activity = Robolectric.buildActivity(SelectNearbyLocationActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        // A non-empty fragment list shows that setup attached the picker's content.
        assertFalse(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    /** On a device with a fix, the picker lists the places of posted feeds, finds one by a word and hands the picked one back with its id. */
    @Test
    public void searchFindsAPostedPlaceAndHandsItBack() throws Exception {
        // The map holds the feed's place name, its id and its coordinates. West Lake at
        // 30.25,120.15 lies about 1.5 km from the fix set below (0.01° of latitude is about 1.1
        // km, 0.01° of longitude about 1 km at that latitude). Lake Tai at 31.2,120.2 lies about
        // 105 km away. Both are still listed.
        server.feedWith("ann-token", "Morning walk", Map.of("location", "West Lake", "real_location_id", "poi-7", "lat", "30.25", "lng", "120.15"), null);
        server.feedWith("ann-token", "Boats", Map.of("location", "Lake Tai", "real_location_id", "poi-9", "lat", "31.2", "lng", "120.2"), null);
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before the activity is built, so the picker's permission
        // check passes on creation.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enables GPS so a provider-enabled check passes.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.26);
        fix.setLongitude(120.16);
        // A Location otherwise carries time 0; this dates the fix to now.
        fix.setTime(System.currentTimeMillis());
        // Stores the fix as the last known location and delivers it to any listener already
        // registered.
        shadowOf(locations).simulateLocation(fix);
        // the location singletons outlive a test: an earlier test's request, whose location thread message
        // went with that test, never ends; the manager asks a new provider of this test's device
        LocationProvider.reset();
        // Points the manager's private locator field at the provider that reset just created.
        ReflectionHelpers.setField(LocationManager2.getInstance(), "locator", LocationProvider.getInstance());
        // Clears the busy flag so this test's request starts instead of waiting on the earlier
        // one.
        ReflectionHelpers.setField(LocationManager2.getInstance(), "locating", false);

        Intent intent = SelectNearbyLocationActivity.Companion.createIntent(app, null);
        SelectNearbyLocationActivity activity = Robolectric.buildActivity(SelectNearbyLocationActivity.class, intent).setup().get();
        // Lake Tai showing means the first page has loaded; West Lake is then checked at once.
        CommunityServer.idleUntil(() -> CommunityServer.shows(activity, "Lake Tai"));
        assertTrue(CommunityServer.shows(activity, "West Lake"));

        // The entrance is tapped first so that the toolbar search field comes up.
        activity.findViewById(R.id.vg_search_entrance).performClick();
        EditText search = activity.findViewById(R.id.et_toolbar_search_text);
        search.setText("Tai");
        // Sends the action the keyboard's search key sends.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Tai matches only Lake Tai, so the wait ends when the results have replaced the nearby
        // list.
        CommunityServer.idleUntil(() -> CommunityServer.shows(activity, "Lake Tai") && !CommunityServer.shows(activity, "West Lake"));
        assertFalse(CommunityServer.shows(activity, "West Lake"));

        View row = CommunityServer.find(activity.getWindow().getDecorView(), "Lake Tai");
        // Walks up from the text view to the first ancestor with a click listener, which is the
        // row that takes the tap.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The picked place comes back under extra_selected_poi; its id is the feed's
        // real_location_id.
        LocationBean picked = shadowOf(activity).getResultIntent().getParcelableExtra("extra_selected_poi");
        assertEquals("poi-9", picked.getLocationId());
    }
}
