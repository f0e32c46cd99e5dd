/*
 * Runs the tag page against the CommunityServer rule. A user is registered and a feed is posted
 * whose tag JSON carries the text "sunset". The page is then built from the intent that
 * createIntent returns for a TagBean of that name, and the test waits until the posted feed's text
 * "evening" is on screen.
 */
package com.renvozo.mtcommunity.tag;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.common.bean.TagBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The tag page, started with the intent the hot feed and the media preview build, shows the feed posted with the tag. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTagActivityTest {
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void tagPageShowsItsFeedList() throws Exception {
        server.user("token-ann", "Ann");
        // The last argument is the feed's tag list as JSON; its text matches the name of the
        // TagBean the page opens for.
        server.feedWith("token-ann", "evening", Map.of(), "[{\"left\":1,\"text\":\"sunset\",\"x\":0.5,\"y\":0.5}]");
        TagBean tag = new TagBean(77L, "sunset", 0, 0);
        Intent intent = CommunityTagActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), tag);
        CommunityTagActivity activity = Robolectric.buildActivity(CommunityTagActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.recycler_view));
        // Loading is asynchronous, so idleUntil keeps idling until the text is shown; the assert
        // that follows fails if it never appears.
        CommunityServer.idleUntil(() -> CommunityServer.shows(activity, "evening"));
        assertTrue(CommunityServer.shows(activity, "evening"));
    }
}
