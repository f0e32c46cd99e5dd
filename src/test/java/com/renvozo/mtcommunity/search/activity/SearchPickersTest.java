/*
 * Three tests start the tag and topic pickers from one plain caller activity through their
 * companion launchers, then replay the recorded for-result intent. The request codes are checked
 * as the launchers set them: 2020 for the tag picker, and the caller's own value for the topic
 * picker. The last test posts a feed with a #lake# topic and waits until the topic picker's hot
 * list shows a tag row. It then reads the heading and the tag name.
 */
package com.renvozo.mtcommunity.search.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The tag and topic pickers, started for a result as the publish screen and CommunityLauncher start them. */
@RunWith(RobolectricTestRunner.class)
public class SearchPickersTest {
    @Rule
    public final CommunityServer server = new CommunityServer();

    /**
     * JUnit creates a new instance for each test method, so each test gets its own caller and its
     * own queue of started intents.
     */
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void tagSearchOpensForRequest2020() {
        CommunityTagSearchActivity.Companion.startCommunityTagSearchActivity(caller);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // The tag launcher takes no code argument, so 2020 comes from inside it.
        assertEquals(2020, started.requestCode);
        CommunityTagSearchActivity activity = Robolectric.buildActivity(CommunityTagSearchActivity.class, started.intent).setup().get();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void topicSearchOpensForTheCallersRequest() {
        // The code 4 is passed through unchanged.
        CommunityTopicSearchActivity.Companion.startCommunityTopicSearchActivity(caller, 4);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(4, started.requestCode);
        CommunityTopicSearchActivity activity = Robolectric.buildActivity(CommunityTopicSearchActivity.class, started.intent).setup().get();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void topicSearchShowsTheHotTopicsUnderTheirHeading() throws Exception {
        // The #...# pair marks lake as a topic; the picker shows the name without the hashes.
        server.feed("lake-token", "evening #lake#");
        CommunityTopicSearchActivity.Companion.startCommunityTopicSearchActivity(caller, 4);
        CommunityTopicSearchActivity activity = Robolectric.buildActivity(CommunityTopicSearchActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView hot = activity.findViewById(R.id.rv_history_and_hot_tag);
        // findViewById on the RecyclerView searches its rows, so a non-null result means a tag row
        // has been bound.
        CommunityServer.idleUntil(() -> hot.findViewById(R.id.tv_tag_name) != null);
        assertEquals(activity.getString(R.string.meitu_community_topic_search_hot),
                ((TextView) hot.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("lake", ((TextView) hot.findViewById(R.id.tv_tag_name)).getText().toString());
    }
}
