package com.renvozo.mtcommunity.relative;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The followers list of a user shows who follows them, the following list whom they follow. */
@RunWith(RobolectricTestRunner.class)
public class RelativeActivityTest {
    @Rule
    public final CommunityServer server = new CommunityServer();

    /**
     * The style is put as a Serializable extra, which the enum satisfies.
     */
    private RecyclerView open(long uid, RelativeStyleEnum style) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RelativeActivity.class)
                .putExtra("uid", uid).putExtra("key_user_relative_style", style);
        RelativeActivity page = Robolectric.buildActivity(RelativeActivity.class, intent).setup().get();
        RecyclerView list = page.findViewById(R.id.rv_relative);
        // Waits until the adapter is attached and has at least one row.
        CommunityServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    @Test
    public void listsFansAndFollowedUsers() throws Exception {
        long me = server.signIn("token-me", "Me");
        long ada = server.user("token-a", "Ada");
        server.user("token-b", "Ben");
        // Each create call is made with the acting user's token and names the other user under
        // follower_uid.
        server.post("friendship/create.json", "token-a", Map.of("follower_uid", String.valueOf(me)));
        server.post("friendship/create.json", "token-b", Map.of("follower_uid", String.valueOf(me)));
        // My own call naming Ada, the one entry of my following list.
        server.post("friendship/create.json", "token-me", Map.of("follower_uid", String.valueOf(ada)));

        // each list ends with its load-more footer
        assertEquals(2 + 1, open(me, RelativeStyleEnum.MY_FOLLOWER).getAdapter().getItemCount());
        assertEquals(1 + 1, open(me, RelativeStyleEnum.MY_FOLLOW).getAdapter().getItemCount());
    }
}
