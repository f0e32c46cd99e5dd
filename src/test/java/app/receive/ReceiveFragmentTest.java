/*
 * Uses a fake community server rule to sign in one user and have two others follow that user. It
 * then starts the unread activity the way the app does and waits for its list to load.
 */
package app.receive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.accounts.setting.ReceiveUnreadActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The unread page of new followers lists the users who followed the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveFragmentTest {
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void listsNewFollowers() throws Exception {
        long me = server.signIn("token-me", "Me");
        server.user("token-a", "Ada");
        server.user("token-b", "Ben");
        // Each follow is posted with the other user's token and the signed-in user's uid as
        // follower_uid.
        server.post("friendship/create.json", "token-a", Map.of("follower_uid", String.valueOf(me)));
        server.post("friendship/create.json", "token-b", Map.of("follower_uid", String.valueOf(me)));

        // the fans route of a link opens the unread page of type 5
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        ReceiveUnreadActivity.start(launcher, 5);
        // Robolectric only records the intent that start issues, so the test builds the activity
        // from that recorded intent.
        ReceiveUnreadActivity page = Robolectric.buildActivity(ReceiveUnreadActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // The list fills asynchronously from the server, so the test polls until the adapter
        // exists and has items.
        CommunityServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // the two followers and the load-more footer
        assertEquals(2 + 1, list.getAdapter().getItemCount());
    }
}
