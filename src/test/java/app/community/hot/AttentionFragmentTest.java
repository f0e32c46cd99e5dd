/*
 * Seeds the CommunityServer rule with a signed-in user and two other users who have one feed each,
 * then has the signed-in user follow only Ann. It launches MainActivity with a GO_HOME intent that
 * carries the follow-tab extra. The test finds the AttentionFragment inside MomentFragment's child
 * fragment manager and reads its feed presenter by reflection. It waits for the list to fill and
 * expects Ann's feed alone. Back then removes the community page, and the activity is driven
 * through to destroy.
 */
package app.community.hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.common.FeedPresenter;
import com.renvozo.toolcollection.videoeditor.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The home intent of the community "home" route (GO_HOME with the follow tab's extra) shows the
 * community page on its follow tab, which lists the feeds of the users I follow only.
 */
@RunWith(RobolectricTestRunner.class)
public class AttentionFragmentTest {
    /**
     * As a JUnit rule, the server is created fresh for each test, so its users, feeds and follows
     * start empty.
     */
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void followTabShowsTheFeedsOfFollowedUsers() throws Exception {
        server.signIn("token-me", "Me");
        // Ann's id is kept because the follow request names her by it; Ben's id is not needed.
        long ann = server.user("token-ann", "Ann");
        server.user("token-ben", "Ben");
        server.feed("token-ann", "Lake");
        server.feed("token-ben", "Hill");
        // The request is sent with the signed-in token, so the follow belongs to Me. Only Ann is
        // followed, which means Ben's "Hill" must stay out of the tab.
        server.post("friendship/create.json", "token-me", Map.of("follower_uid", String.valueOf(ann)));

        Intent goHome = new Intent("com.renvozo.intent.action.GO_HOME");
        // Setting the package keeps the implicit GO_HOME action resolving to this app's own
        // activity.
        goHome.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        goHome.putExtra("GO_HOME_EXTRA_KEY_REDIRECT_ATTENTION", 1);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, goHome).setup();
        MainActivity main = home.get();
        // The follow tab is a child of MomentFragment, so it is looked up in MomentFragment's
        // child manager rather than the activity's.
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("MomentFragment")
                .getChildFragmentManager().findFragmentByTag("AttentionFragment");
        assertTrue(tab instanceof AttentionFragment);
        // This reads the private feedController field by name, so renaming that field breaks the
        // test at this line.
        FeedPresenter feeds = ReflectionHelpers.getField(tab, "feedController");
        // The feeds arrive asynchronously, so the test waits until the presenter's list is
        // non-empty before asserting on it.
        CommunityServer.idleUntil(() -> !feeds.getDataList().isEmpty());

        // Exactly one entry shows that Ben's feed was filtered out, not merely that Ann's
        // appeared.
        assertEquals(1, feeds.getDataList().size());
        assertEquals("Lake", feeds.getDataList().get(0).getText());
        RecyclerView list = tab.requireView().findViewById(R.id.detailRecyclerView);
        // This only requires that the on-screen list shows something, without tying the count to
        // the presenter's list.
        assertTrue(list.getAdapter().getItemCount() >= 1);

        // Back leaves the community page: MomentFragment is gone while the activity itself stays.
        main.onBackPressed();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("MomentFragment"));
        // the home's subscribers leave the event bus with it
        home.pause().stop().destroy();
    }
}
