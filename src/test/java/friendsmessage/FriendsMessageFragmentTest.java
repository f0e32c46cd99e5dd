/*
 * Runs the community message tab end to end against a CommunityServer rule. The test signs in,
 * builds a small follow-and-like graph through the server's endpoints, and then starts the home
 * activity with the message-tab redirect. It walks the nested fragment managers down to the
 * friends list, waits for the adapter to fill, and checks the activity types reported for Ann.
 * Last, a back press closes the community page and the activity is torn down.
 */
package friendsmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.toolcollection.videoeditor.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.friendmsg.FriendMessageAdapter;
import community.message.FriendMessageItem;

/**
 * The home intent of the letter route (GO_HOME with the message tab's extra) shows the community
 * page on its message tab, which lists what the users I follow did: whom they followed, what they
 * liked.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsMessageFragmentTest {
    /**
     * The rule holds the server state used by the requests in this test.
     */
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void messageTabListsWhatFriendsDid() throws Exception {
        // Me follows Ann, Ann follows Ben, and Ann likes Ben's feed, so the followed user Ann has
        // done two things.
        server.signIn("token-me", "Me");
        long ann = server.user("token-ann", "Ann");
        long ben = server.user("token-ben", "Ben");
        String lake = server.feed("token-ben", "Lake");
        server.post("friendship/create.json", "token-me", Map.of("follower_uid", String.valueOf(ann)));
        server.post("friendship/create.json", "token-ann", Map.of("follower_uid", String.valueOf(ben)));
        server.post("like/create.json", "token-ann", Map.of("feed_id", lake));

        Intent goHome = new Intent("com.renvozo.intent.action.GO_HOME");
        goHome.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        goHome.putExtra("GO_HOME_EXTRA_KEY_REDIRECT_MESSAGE_TAB", true);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, goHome).setup();
        MainActivity main = home.get();
        // The fragments are nested: MomentFragment holds TabMessageFragment, which holds
        // FriendsMessageFragment, and each lookup goes through the parent's child manager.
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("MomentFragment")
                .getChildFragmentManager().findFragmentByTag("TabMessageFragment");
        Fragment friends = tab.getChildFragmentManager().findFragmentByTag("FriendsMessageFragment");
        // The adapter is a field with no accessor, so it is read by reflection under the name
        // "adapter".
        FriendMessageAdapter adapter = ReflectionHelpers.getField(friends, "adapter");
        // Loading runs off the test thread, so the test idles until the adapter holds at least the
        // two expected items.
        CommunityServer.idleUntil(() -> adapter.getItemCount() >= 2);

        Set<Integer> types = new HashSet<>();
        List<FriendMessageItem> items = adapter.getItems();
        for (FriendMessageItem item : items) {
            // Items with no message bean are skipped; only items with a bean are checked for actor
            // and type.
            if (item.getMessageBean() != null) {
                assertEquals(ann, item.getMessageBean().user.getUid());
                types.add(item.getMessageBean().type);
            }
        }
        // Ann followed Ben (1) and liked Ben's feed (2)
        assertEquals(Set.of(1, 2), types);
        main.onBackPressed();
        // After the back press, MomentFragment is no longer found in the activity's fragment
        // manager.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("MomentFragment") == null);
        // the home's subscribers leave the event bus with it
        home.pause().stop().destroy();
    }
}
