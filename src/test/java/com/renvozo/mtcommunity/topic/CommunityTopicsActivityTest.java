/*
 * Starts the topic page through startCommunityTopicsActivity from a plain activity and builds the
 * page from the captured intent. The title, the share button and the back button are then checked
 * against a feed posted to the CommunityServer rule. A second test builds the page with no intent
 * at all and expects it to finish right away.
 */
package com.renvozo.mtcommunity.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A topic page opens for its name and shows the topic's feeds from the server. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTopicsActivityTest {
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void showsTheTopicsFeeds() throws Exception {
        // a signed-in user reads the lists (the server stand-in takes form requests from signed-in users only)
        server.signIn("token-me", "Me");
        // The feed text carries the topic between hash marks, "#beach#", the same name the page is
        // opened for.
        server.feed("token-ann", "Sunset #beach#");
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        CommunityTopicsActivity.startCommunityTopicsActivity(launcher, "beach", false, false);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        CommunityTopicsActivity page = Robolectric.buildActivity(CommunityTopicsActivity.class, intent).setup().get();

        assertEquals("beach", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        View share = page.findViewById(R.id.iv_share);
        // The share icon becoming visible is taken as the sign that the server's answer for the
        // topic has arrived.
        CommunityServer.idleUntil(() -> share.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, share.getVisibility());

        page.findViewById(R.id.iv_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void noTopicNameClosesThePage() {
        // With no intent there is no topic name, so by the end of setup the page is finishing.
        CommunityTopicsActivity page = Robolectric.buildActivity(CommunityTopicsActivity.class).setup().get();
        assertTrue(page.isFinishing());
    }
}
