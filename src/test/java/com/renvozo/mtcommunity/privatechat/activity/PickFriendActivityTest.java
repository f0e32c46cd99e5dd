/*
 * Covers two ways into the friend picker against a per-test CommunityServer. In each, a user is
 * created, the signed-in account follows them through friendship/create.json, and the picker loads
 * the followed users from the server. The first test reaches the picker through the conversation
 * list's toolbar button, filters by name and taps the first result. It expects a
 * PrivateChatActivity intent carrying that user and the picker to finish. The second test opens
 * the picker directly and expects the followed user grouped under their initial letter.
 */
package com.renvozo.mtcommunity.privatechat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.common.bean.UserBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** The message list's new-chat button opens the friend picker: a followed user found by name opens a chat with them. */
@RunWith(RobolectricTestRunner.class)
public class PickFriendActivityTest {

    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void pickedFriendOpensAChat() throws Exception {
        // The returned uid is what the chat intent's user is checked against at the end.
        long lake = server.user("lake-1", "Lakeview");
        // Makes "pick-me" the current account, whose follow request below puts the other user in
        // the picker.
        server.signIn("pick-me", "Mia");
        server.post("friendship/create.json", "pick-me", Map.of("follower_uid", String.valueOf(lake)));
        ActivityController<ConversationActivity> chats = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)).setup();
        Thread.sleep(550); // RapidActionGuard drops a tap within 500 ms of the last one
        // The conversation list's right toolbar button starts the picker through the list
        // activity, so its shadow records the intent.
        chats.get().findViewById(R.id.btn_toolbar_right_navi).performClick();
        Intent started = shadowOf(chats.get()).getNextStartedActivity();
        assertEquals(PickFriendActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<PickFriendActivity> picker = Robolectric.buildActivity(PickFriendActivity.class, started).setup();
        RecyclerView results = picker.get().findViewById(R.id.rv_search_result);
        EditText search = picker.get().findViewById(R.id.et_search);
        // the followed users arrive from the server; typing filters them by name
        CommunityServer.idleUntil(() -> {
            search.setText("Lake");
            // Expects an adapter count of 2 for the single match, and a laid-out holder at
            // position 0 so the click below has a view to hit.
            return results.getAdapter().getItemCount() == 2 && results.findViewHolderForAdapterPosition(0) != null;
        });
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent chat = shadowOf(picker.get()).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chosen user travels as a Parcelable under "EXTRA_USER_CHAT_WITH", and its uid must
        // be the followed user's.
        assertEquals(lake, ((UserBean) chat.getParcelableExtra("EXTRA_USER_CHAT_WITH")).getUid());
        // Choosing a friend also closes the picker.
        assertTrue(picker.get().isFinishing());
        // Tears down the picker, then the list that started it.
        picker.pause().stop().destroy();
        chats.pause().stop().destroy();
    }

    @Test
    public void followedFriendsListUnderTheirLetter() throws Exception {
        long lake = server.user("lake-2", "Lakeview");
        server.signIn("pick-you", "Mia");
        server.post("friendship/create.json", "pick-you", Map.of("follower_uid", String.valueOf(lake)));
        ActivityController<PickFriendActivity> picker = Robolectric.buildActivity(PickFriendActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PickFriendActivity.class)).setup().visible();
        ExpandableListView friends = picker.get().findViewById(R.id.lv_friends);
        CommunityServer.idleUntil(() -> picker.get().findViewById(R.id.tv_letter) != null);
        TextView letter = picker.get().findViewById(R.id.tv_letter);
        // "L" is the first letter of the followed user's screen name.
        assertEquals("L", letter.getText().toString());
        assertTrue(friends.getExpandableListAdapter().getGroupCount() > 0);
        picker.pause().stop().destroy();
    }
}
