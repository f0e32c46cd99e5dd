package com.renvozo.mtcommunity.search.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The community search from the hot feed's search bar: Enter searches the typed word, the matching feeds list. */
@RunWith(RobolectricTestRunner.class)
public class CommunitySearchActivityTest {

    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void enterListsTheMatchingFeeds() throws Exception {
        server.user("poster", "Ann");
        server.feed("poster", "lake at dawn");
        server.feed("poster", "city at night");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CommunitySearchActivity.Companion.startSearchActivity(home, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        ActivityController<CommunitySearchActivity> search = Robolectric.buildActivity(CommunitySearchActivity.class, started).setup();
        EditText input = search.get().findViewById(R.id.edit_text);
        input.setText("lake");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        LoadMoreRecyclerView feeds = search.get().findViewById(R.id.communitySearchFeedRcv);
        CommunityServer.idleUntil(() -> feeds.getAdapter().getItemCount() > 0);
        // rows: the one matching feed and the list's end row
        assertEquals(2, feeds.getAdapter().getItemCount());
        search.pause().stop().destroy();
    }
}
