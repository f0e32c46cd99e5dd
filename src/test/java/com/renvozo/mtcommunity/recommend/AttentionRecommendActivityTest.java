/*
 * Opens the recommend page through CommunityLauncher.openAttentionRecommend for a freshly
 * signed-in user, then reads what leaving the page did from the server's follower list. In the
 * first test there are two other users, one of whom posted a topic, and tapping Done must follow
 * both. In the second, Ada is given a profile line; tapping her row unmarks her, and only Ben may
 * end up followed. In both tests the follow count is read only after the page is finishing.
 */
package com.renvozo.mtcommunity.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Map;

import app.bridge.CommunityLauncher;

/** After sign-up the recommended users are listed, and leaving the page follows the checked hot group. */
@RunWith(RobolectricTestRunner.class)
public class AttentionRecommendActivityTest {
    @Rule
    public final CommunityServer server = new CommunityServer();

    /**
     * Counts the items of the signed-in user's follower.json reply. The IOException is rethrown
     * unchecked so the helper can sit inside assertEquals.
     */
    private int followed() {
        try {
            return server.get("friendship/follower.json", "token-me").getAsJsonObject("data").getAsJsonArray("items").size();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void leavingFollowsTheRecommendedUsers() throws Exception {
        server.user("token-a", "Ada");
        // The #...# pair makes Lakes a topic of Ada's feed.
        server.feed("token-a", "#Lakes# at dawn");
        server.user("token-b", "Ben");
        long me = server.signIn("token-me", "Me");
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        CommunityLauncher.openAttentionRecommend(launcher, me, 0, "0", 0);
        // Pops the intent the launcher started.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        AttentionRecommendActivity page = Robolectric.buildActivity(AttentionRecommendActivity.class, intent).setup().get();
        RecyclerView list = page.findViewById(R.id.recycler_view);
        // Waits until the list holds at least two rows.
        CommunityServer.idleUntil(() -> list.getAdapter().getItemCount() > 1);
        assertTrue(list.getAdapter().getItemCount() > 1);
        // Ada's topic is a group of its own
        CommunityServer.idleUntil(() -> CommunityServer.shows(page, "Lakes"));
        assertTrue(CommunityServer.shows(page, "Lakes"));

        // Done starts the follows.
        page.findViewById(R.id.btn_done).performClick();
        // Waiting for the page to finish also covers the follow calls made on Done.
        CommunityServer.idleUntil(page::isFinishing);
        // Ada and Ben, the two users other than me.
        assertEquals(2, followed());
        assertTrue(page.isFinishing());
    }

    @Test
    public void anOpenGroupListsItsUsersAndATapUnmarksOne() throws Exception {
        server.user("token-a", "Ada");
        // Sets Ada's desc, the line shown under her name in the open group.
        server.post("account/update.json", "token-a", Map.of("desc", "Lakes at dawn"));
        server.user("token-b", "Ben");
        long me = server.signIn("token-me", "Me");
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        CommunityLauncher.openAttentionRecommend(launcher, me, 0, "0", 0);
        AttentionRecommendActivity page = Robolectric.buildActivity(AttentionRecommendActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // the open hot group lists its users with their lines
        CommunityServer.idleUntil(() -> CommunityServer.shows(page, "Lakes at dawn"));
        assertTrue(CommunityServer.shows(page, "Ada") && CommunityServer.shows(page, "Ben"));

        android.view.View ada = CommunityServer.find(page.getWindow().getDecorView(), "Ada");
        ((android.view.View) ada.getParent().getParent()).performClick();
        page.findViewById(R.id.btn_done).performClick();
        CommunityServer.idleUntil(page::isFinishing);
        // The one follow left after unmarking Ada is Ben's.
        assertEquals("Ben", server.get("friendship/follower.json", "token-me").getAsJsonObject("data")
                .getAsJsonArray("items").get(0).getAsJsonObject().get("screen_name").getAsString());
        assertEquals(1, followed());
    }
}
