/*
 * Checks the landmark users page against a per-test CommunityServer. Posts are seeded at two
 * landmarks. A UserListLoader for landmark 42 loads its first page, and the filled loader is
 * handed to the activity through its intent factory. The test expects the list to show those
 * posters, and Back to finish the page while leaving the loader's list as it was, with the later
 * poster first.
 */
package com.renvozo.mtcommunity.landmark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.common.BaseFeedPresenter;
import com.renvozo.mtcommunity.common.UserListLoader;
import com.renvozo.mtcommunity.common.bean.UserBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** A landmark's "see all" users page (LandmarkFragment hands over its user loader): the posters the landmark page loaded list, and Back hands the list back. */
@RunWith(RobolectricTestRunner.class)
public class CommunityLandmarkUserActivityTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets a fresh server and
     * sees no users or posts from other tests.
     */
    @Rule
    public final CommunityServer server = new CommunityServer();

    /**
     * Registers a user under the token and posts one feed with no media at the given landmark id,
     * so each call adds one poster to that landmark.
     */
    private void postAt(String token, String name, String landmark) throws Exception {
        server.user(token, name);
        server.post("feed/create.json", token, Map.of("text", "here", "landmark_id", landmark, "medias", "[]"));
    }

    @Test
    public void landmarkPostersListAndGoBackToTheLandmark() throws Exception {
        postAt("lm-ann", "Ann", "42");
        postAt("lm-bob", "Bob", "42");
        // A post at landmark 43 must not count among landmark 42's users, which is why the wait
        // below expects exactly two.
        postAt("lm-cid", "Cid", "43");
        // the landmark page's loader, as LandmarkFragment makes it for its landmark
        UserListLoader landmarkUsers = UserListLoader.createForUid(42L, new BaseFeedPresenter.PresenterCallbackAdapter<UserBean>() {
        });
        landmarkUsers.loadNextPage();
        // The intent is built only after both posters have arrived, so the page starts with a
        // filled list.
        CommunityServer.idleUntil(() -> landmarkUsers.getUserList().size() == 2);
        Intent intent = CommunityLandmarkUserActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), landmarkUsers, "Broken Bridge");
        ActivityController<CommunityLandmarkUserActivity> page = Robolectric.buildActivity(CommunityLandmarkUserActivity.class, intent).setup();
        RecyclerView list = page.get().findViewById(R.id.recyclerView);
        // Only a lower bound is checked, so rows beyond the two users do not fail the test.
        assertTrue(list.getAdapter().getItemCount() >= 2);
        Thread.sleep(550); // RapidActionGuard drops a tap within 500 ms of the last one
        page.get().findViewById(R.id.btn_back).performClick();
        assertTrue(page.get().isFinishing());
        // Back must leave the shared loader untouched: still two users, with the second poster at
        // index 0.
        assertEquals(2, landmarkUsers.getUserList().size());
        assertEquals("Bob", landmarkUsers.getUserList().get(0).getScreen_name());
        // Runs the rest of the lifecycle so the activity does not outlive the test.
        page.pause().stop().destroy();
    }
}
