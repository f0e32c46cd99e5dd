package com.renvozo.mtcommunity.search.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The tag and topic pickers, started for a result as the publish screen and CommunityLauncher start them. */
@RunWith(RobolectricTestRunner.class)
public class SearchPickersTest {
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void tagSearchOpensForRequest2020() {
        CommunityTagSearchActivity.Companion.startCommunityTagSearchActivity(caller);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(2020, started.requestCode);
        CommunityTagSearchActivity activity = Robolectric.buildActivity(CommunityTagSearchActivity.class, started.intent).setup().get();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void topicSearchOpensForTheCallersRequest() {
        CommunityTopicSearchActivity.Companion.startCommunityTopicSearchActivity(caller, 4);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(4, started.requestCode);
        CommunityTopicSearchActivity activity = Robolectric.buildActivity(CommunityTopicSearchActivity.class, started.intent).setup().get();
        assertFalse(activity.isFinishing());
    }
}
