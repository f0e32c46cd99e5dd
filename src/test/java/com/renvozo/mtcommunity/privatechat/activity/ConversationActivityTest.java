/*
 * Exercises the private message screens against a signed-in test community and the
 * CommunityDatabase singleton. Most tests first clear the singleton's static instance so it
 * reopens in that test's data folder, then seed the database or the server. The checks cover the
 * conversation list's title and empty hint. They cover a conversation event posted on EventBus
 * from another thread, which must reach the activity's list only once the main looper runs. They
 * cover a received message listed under its sender and opening its chat. Last, the database must
 * keep a saved conversation and drop unsent messages while keeping sent ones.
 */
package com.renvozo.mtcommunity.privatechat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.SignedInCommunity;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.common.bean.ChatMsgBean;
import com.renvozo.mtcommunity.common.bean.ConversationBean;
import com.renvozo.mtcommunity.common.bean.UserBean;

import app.database.CommunityDatabase;
import app.model.ConversationState;

import org.greenrobot.eventbus.EventBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The private message screens: the conversation list and one chat (RedirectCommunityScript's intent). */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {
    /**
     * Signed in under "chat-token", which the received-message test below uses as the current
     * account's token.
     */
    @Rule
    public final SignedInCommunity community = new SignedInCommunity("chat-token");

    @Test
    public void conversationListOpensWithItsTitleAndWithNoChatsSaysSo() throws Exception {
        ReflectionHelpers.setStaticField(CommunityDatabase.class, "instance", null); // opens in this test's data folder
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)).setup().get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.private_chat),
                ((TextView) activity.findViewById(R.id.tv_toolbar_title)).getText().toString());
        String none = RuntimeEnvironment.getApplication().getString(R.string.conversation_empty_hint);
        // the list's empty state, laid out on the screen
        SignedInCommunity.waitFor(() -> CommunityServer.shows(activity, none));
        assertTrue(CommunityServer.shows(activity, none));
    }

    @Test
    public void aConversationEventFromAnotherThreadChangesTheListOnlyOnTheMainThread() throws Exception {
        ReflectionHelpers.setStaticField(CommunityDatabase.class, "instance", null); // opens in this test's data folder
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)).setup().get();
        String none = RuntimeEnvironment.getApplication().getString(R.string.conversation_empty_hint);
        // Waiting for the empty hint first means the event below lands on a list that has finished
        // its first load.
        SignedInCommunity.waitFor(() -> CommunityServer.shows(activity, none));
        ChatMsgBean message = new ChatMsgBean();
        message.setText("hi");
        message.setCreate_time(3L);
        ConversationBean conversation = new ConversationBean();
        // A conversation with partner 1003 whose last message is "hi"; this object is what the
        // list must end up holding.
        conversation.setUidChatWith(1003L);
        conversation.setLast_message(message);
        ConversationState state = new ConversationState();
        state.setConversation(conversation);
        // Posting from a new thread mirrors a message arriving off the main thread. join() makes
        // sure the post has returned before anything is checked.
        Thread receiver = new Thread(() -> EventBus.getDefault().post(state)); // as a received message posts it
        receiver.start();
        receiver.join();
        // 300 ms gives any off-main-thread work time to act, so a change made there would show up
        // in the check below.
        Thread.sleep(300);
        // "conversations" is read by reflection and may still be null at this point, which the
        // assertion allows.
        List<?> listed = ReflectionHelpers.getField(activity, "conversations");
        assertFalse(listed != null && listed.contains(conversation)); // the list the adapter reads is left alone off the main thread
        // Running the main looper delivers the queued change, after which the conversation must be
        // in the list.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((List<?>) ReflectionHelpers.getField(activity, "conversations")).contains(conversation));
    }

    @Test
    public void chatWithAUidOpens() {
        // Opening a chat by uid alone, with the two flags as given, must not make the page finish
        // during setup.
        Intent intent = PrivateChatActivity.IntentFactory.createIntentWithUid(RuntimeEnvironment.getApplication(), 1001L, false, true);
        PrivateChatActivity activity = Robolectric.buildActivity(PrivateChatActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aReceivedMessageListsUnderItsSenderAndOpensItsChat() throws Exception {
        // Gives the signed-in account a screen name. Its uid is the receiver of the message sent
        // below.
        long me = community.api("account/update.json", "chat-token", "screen_name=Mia").get("uid").getAsLong();
        UserBean self = new UserBean(); // as the sign-in leaves the current user
        self.setUid(me);
        self.setScreen_name("Mia");
        // Records that uid as the current user.
        AccountLoginHelper.saveCurrentUid(me, true);
        // The reset comes before cacheUser so the current user is cached in this test's database,
        // not in an instance left by an earlier test.
        ReflectionHelpers.setStaticField(CommunityDatabase.class, "instance", null); // opens in this test's data folder
        CommunityDatabase.getInstance().cacheUser(self);
        // A second account on its own token. Its uid is later used to open the chat by uid.
        long lake = community.api("account/update.json", "lake-token", "screen_name=Lakeview").get("uid").getAsLong();
        // The second account messages the signed-in one. %20 is an encoded space, so the text
        // arrives as "hello there".
        community.api("message/create.json", "lake-token", "uid=" + me + "&text=hello%20there");
        ConversationActivity list = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)).setup().get();
        // Waits until a conversation row is bound. findViewById then returns that row's views.
        SignedInCommunity.waitFor(() -> list.findViewById(R.id.tv_msg_content) != null);
        assertEquals("Lakeview", ((TextView) list.findViewById(R.id.tv_user_name)).getText().toString());
        assertEquals("hello there", ((TextView) list.findViewById(R.id.tv_msg_content)).getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.iv_send_fail).getVisibility()); // sent, not failed

        // opened by the sender's uid alone (as a redirect does), the title comes from the server
        PrivateChatActivity byUid = Robolectric.buildActivity(PrivateChatActivity.class, PrivateChatActivity.IntentFactory
                .createIntentWithUid(RuntimeEnvironment.getApplication(), lake, false, false)).setup().get();
        TextView title = byUid.findViewById(R.id.tv_toolbar_title);
        // The title stays empty until the server's answer arrives, so the wait is on a non-empty
        // title.
        SignedInCommunity.waitFor(() -> title.getText().length() > 0);
        assertEquals("Lakeview", title.getText().toString());

        // Tapping the row makes the list activity start the chat, so the intent is read back from
        // its shadow.
        list.findViewById(R.id.rl_conversation_item).performClick();
        Intent chat = shadowOf(list).getNextStartedActivity();
        PrivateChatActivity activity = Robolectric.buildActivity(PrivateChatActivity.class, chat).setup().get();
        // Waits until a message bubble is bound before reading its text.
        SignedInCommunity.waitFor(() -> activity.findViewById(R.id.tv_chat_item_text) != null);
        assertEquals("hello there", ((TextView) activity.findViewById(R.id.tv_chat_item_text)).getText().toString());
        assertEquals("Lakeview", ((TextView) activity.findViewById(R.id.tv_toolbar_title)).getText().toString());
    }
    @Test
    public void aChatLeftWithoutFailedMessagesKeepsItsConversation() {
        ReflectionHelpers.setStaticField(CommunityDatabase.class, "instance", null); // opens in this test's data folder
        ConversationBean conversation = new ConversationBean();
        // Saved with conversation id 5 and partner 1002, then updated with no unread messages. A
        // lookup by partner uid must still find it.
        conversation.setConversation_id(5L);
        conversation.setUidChatWith(1002L);
        CommunityDatabase.getInstance().saveConversation(conversation);
        conversation.setUnread_count(0); // as leaving the chat saves it
        CommunityDatabase.getInstance().updateConversation(conversation);
        assertNotNull(CommunityDatabase.getInstance().getConversationByUid(1002L));
    }

    @Test
    public void clearingUnsentMessagesKeepsTheSentOnes() {
        ReflectionHelpers.setStaticField(CommunityDatabase.class, "instance", null); // opens in this test's data folder
        ChatMsgBean sent = new ChatMsgBean();
        sent.setMessage_id(77L); // a message with the server's id is saved as sent (status 2)
        sent.setSender_id(1001L);
        sent.setReceiver_id(1002L);
        sent.setText("sent");
        sent.setCreate_time(1L);
        CommunityDatabase.getInstance().saveChatMsg(sent);
        ChatMsgBean failed = new ChatMsgBean();
        failed.setSender_id(1001L);
        failed.setReceiver_id(1002L);
        failed.setText("failed");
        failed.setCreate_time(2L);
        // This one has no server id and status 0, so it counts as unsent.
        failed.setStatus(0);
        CommunityDatabase.getInstance().saveChatMsg(failed);
        // Deletes the unsent messages with partner 1002.
        CommunityDatabase.getInstance().deleteUnsentChat(1002L);
        // Reads back the messages between 1001 and 1002. Only the one saved with a server id
        // should remain.
        List<ChatMsgBean> left = CommunityDatabase.getInstance().queryChatMessages(1001L, 1002L, 10, -1);
        assertEquals(1, left.size());
        assertEquals("sent", left.get(0).getText());
    }
}
