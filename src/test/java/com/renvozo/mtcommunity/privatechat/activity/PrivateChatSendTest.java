/*
 * Sends chat messages through PrivateChatActivity against a per-test CommunityServer, driving the
 * main looper by hand. Each test creates the receiver, signs in as the sender and opens the chat
 * with a UserBean for the receiver. It then types text, advances the looper, taps send, and
 * dismisses the phone-binding prompt if one shows. The first test checks that the message reaches
 * the receiver's list and the chat, and that the input is cleared. The second has the receiver
 * reply and expects the poll to bring the reply, leaving exactly two items.
 */
package com.renvozo.mtcommunity.privatechat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.common.bean.UserBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Signed in, a message typed in the chat with a user the server holds and sent shows in the chat and reaches that user. */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatSendTest {
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void sentMessageShowsInTheChatAndReachesTheOtherUser() throws Exception {
        // The receiver's uid, carried into the chat by the UserBean.
        long lake = server.user("lake-token", "Lakeview");
        // The sender's uid, which the receiver's message list is queried by.
        long mia = server.signIn("mia-token", "Mia");
        UserBean user = new UserBean(); // as the friend picker hands the chosen user on
        user.setUid(lake);
        user.setScreen_name("Lakeview");
        // An empty avatar url, so the chat has no image to fetch for the receiver.
        user.setAvatar_url("");
        PrivateChatActivity chat = Robolectric.buildActivity(PrivateChatActivity.class,
                PrivateChatActivity.IntentFactory.createIntentWithUser(RuntimeEnvironment.getApplication(), user, false)).setup().get();
        // The input sits inside the emoji view and is looked up through it.
        EditText input = chat.findViewById(R.id.fl_emoji_view).findViewById(R.id.editEmojiContent);
        input.setText("Hi there");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // a user's pause (taps within 500 ms are dropped)
        chat.findViewById(R.id.send_btn).performClick();
        // a user without a bound phone is asked once to bind one: "Not now" goes on
        Dialog ask = ShadowDialog.getLatestDialog();
        // The prompt may or may not appear, so the test goes on either way.
        if (ask != null && ask.isShowing()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            // The button is found by its text inside the dialog's own view tree. The 600 ms before
            // it keeps this tap out of the window opened by the send tap.
            CommunityServer.find(ask.getWindow().getDecorView(), "Not now").performClick();
        }
        // Polls the receiver's message/lists.json for the sender's uid until one item is there.
        CommunityServer.idleUntil(() -> server.has("message/lists.json?uid=" + mia, "lake-token", "items", 1));
        // The first item's text must be exactly what was typed.
        assertEquals("Hi there", server.get("message/lists.json?uid=" + mia, "lake-token").getAsJsonObject("data")
                .getAsJsonArray("items").get(0).getAsJsonObject().get("text").getAsString());
        // Waits for both the message in the chat and a changed input, so the empty check below
        // runs after the send cleared it.
        CommunityServer.idleUntil(() -> CommunityServer.shows(chat, "Hi there") && !input.getText().toString().equals("Hi there"));
        // After a send the input is left empty.
        assertEquals("", input.getText().toString());
        assertTrue(CommunityServer.shows(chat, "Hi there"));
    }

    @Test
    public void sentMessageShowsOnceAfterThePollBringsTheReply() throws Exception {
        long lake = server.user("lake-token", "Lakeview");
        long mia = server.signIn("mia-token", "Mia");
        UserBean user = new UserBean();
        user.setUid(lake);
        user.setScreen_name("Lakeview");
        user.setAvatar_url("");
        PrivateChatActivity chat = Robolectric.buildActivity(PrivateChatActivity.class,
                PrivateChatActivity.IntentFactory.createIntentWithUser(RuntimeEnvironment.getApplication(), user, false)).setup().get();
        ((EditText) chat.findViewById(R.id.editEmojiContent)).setText("Hi there");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Tapped 600 ms of looper time after the text was set, as in the first test.
        chat.findViewById(R.id.send_btn).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        if (ask != null && ask.isShowing()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            CommunityServer.find(ask.getWindow().getDecorView(), "Not now").performClick();
        }
        CommunityServer.idleUntil(() -> server.has("message/lists.json?uid=" + mia, "lake-token", "items", 1));
        // The reply is posted as the receiver and addressed to the sender's uid.
        server.post("message/create.json", "lake-token", java.util.Map.of("uid", String.valueOf(mia), "text", "Hello back"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the chat polls the server 5 s after its first page
        CommunityServer.idleUntil(() -> CommunityServer.shows(chat, "Hello back"));
        androidx.recyclerview.widget.RecyclerView list = chat.findViewById(R.id.rv_chat_msg);
        assertTrue(CommunityServer.shows(chat, "Hello back"));
        // Two items, the sent message and the reply. A third would mean the sent message was
        // listed again after the poll.
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
