/*
 * Seeds three users, then signs in a fourth who follows Ben. It opens the recommended-users page
 * and waits until the list holds two rows, Ada's and Cal's. The back button then finishes the
 * page.
 */
package com.renvozo.mtcommunity.detail.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The recommended-users page lists the users the signed-in user doesn't follow yet. */
@RunWith(RobolectricTestRunner.class)
public class RecommendUserListActivityTest {
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void listsTheUsersNotFollowedYet() throws Exception {
        server.user("token-a", "Ada");
        long ben = server.user("token-b", "Ben");
        server.user("token-c", "Cal");
        server.signIn("token-me", "Me");
        // Following Ben leaves 3 − 1 = 2 users not yet followed, which is the row count expected
        // below.
        server.post("friendship/create.json", "token-me", java.util.Map.of("follower_uid", String.valueOf(ben)));

        RecommendUserListActivity page = Robolectric.buildActivity(RecommendUserListActivity.class,
                RecommendUserListActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), 2)).setup().get();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // The rows arrive asynchronously, so the main looper is idled until the adapter reaches 2
        // before asserting.
        CommunityServer.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());

        // The back button is tapped directly, with no idle in between.
        page.findViewById(R.id.btn_back).performClick();
        assertTrue(page.isFinishing());
    }
}
