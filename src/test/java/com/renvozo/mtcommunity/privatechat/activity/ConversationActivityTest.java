package com.renvozo.mtcommunity.privatechat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TextView;

import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.SignedInCommunity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The private message screens: the conversation list and one chat (RedirectCommunityScript's intent). */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {
    @Rule
    public final SignedInCommunity community = new SignedInCommunity("chat-token");

    @Test
    public void conversationListOpensWithItsTitle() {
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)).setup().get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.private_chat),
                ((TextView) activity.findViewById(R.id.tv_toolbar_title)).getText().toString());
    }

    @Test
    public void chatWithAUidOpens() {
        Intent intent = PrivateChatActivity.IntentFactory.createIntentWithUid(RuntimeEnvironment.getApplication(), 1001L, false, true);
        PrivateChatActivity activity = Robolectric.buildActivity(PrivateChatActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
    }
}
