/*
 * Four tests start CommunitySearchActivity through its companion launcher from a plain activity
 * and replay the recorded intent. Each test posts feeds to the CommunityServer rule first. A
 * search is then triggered either by Enter in edit_text or, after typing, by a tap on the first
 * row of rv_suggest. CommunityServer.idleUntil waits until the result text is on screen before the
 * feed list's rows are counted. One test presses the results' back button and checks that the
 * content frame is hidden and the input cleared. Another searches once through the server before
 * opening, so the word shows among the hot searches and no toast is raised.
 */
package com.renvozo.mtcommunity.search.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The community search from the hot feed's search bar: Enter, or a tap on a suggested word of a posted feed, searches it; the matching feeds list; the results' back returns to the history; the page lists the words searched before as hot searches. */
@RunWith(RobolectricTestRunner.class)
public class CommunitySearchActivityTest {

    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void enterListsTheMatchingFeeds() throws Exception {
        server.user("poster", "Ann");
        server.feed("poster", "Lake at dawn");
        // This feed shares no word with the query, so it stays out of the results.
        server.feed("poster", "city at night");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CommunitySearchActivity.Companion.startSearchActivity(home, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        ActivityController<CommunitySearchActivity> search = Robolectric.buildActivity(CommunitySearchActivity.class, started).setup();
        EditText input = search.get().findViewById(R.id.edit_text);
        input.setText("lake");
        // Only ACTION_DOWN is dispatched, and the search runs on that event.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // the results show once the search runs (laid out, as the screen is); a word is found in any case
        CommunityServer.idleUntil(() -> CommunityServer.shows(search.get(), "Lake at dawn"));
        LoadMoreRecyclerView feeds = search.get().findViewById(R.id.communitySearchFeedRcv);
        // rows: the one matching feed and the list's end row
        assertEquals(2, feeds.getAdapter().getItemCount());
        // Tears the page down so it does not run on into later tests.
        search.pause().stop().destroy();
    }

    @Test
    public void resultsBackReturnsToTheHistory() throws Exception {
        server.user("poster", "Ann");
        server.feed("poster", "lake at dawn");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CommunitySearchActivity.Companion.startSearchActivity(home, 0);
        ActivityController<CommunitySearchActivity> search = Robolectric.buildActivity(CommunitySearchActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        EditText input = search.get().findViewById(R.id.edit_text);
        input.setText("lake");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        CommunityServer.idleUntil(() -> CommunityServer.shows(search.get(), "lake at dawn"));
        // the results page's back button, slid in at the left of its bar
        search.get().findViewById(R.id.communitySearchBackIv).performClick();
        // The hidden content frame means the results are gone and the history shows again.
        assertEquals(View.GONE, search.get().findViewById(R.id.fl_content).getVisibility());
        // Back also clears the query.
        assertEquals("", input.getText().toString());
        search.pause().stop().destroy();
    }

    @Test
    public void suggestedWordListsTheMatchingFeeds() throws Exception {
        server.user("poster", "Ann");
        server.feed("poster", "lakeside at dawn");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CommunitySearchActivity.Companion.startSearchActivity(home, 0);
        ActivityController<CommunitySearchActivity> search = Robolectric.buildActivity(CommunitySearchActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        ((EditText) search.get().findViewById(R.id.edit_text)).setText("lake");
        // Typing without Enter fills the suggestion list from the typed text.
        RecyclerView suggestions = search.get().findViewById(R.id.rv_suggest);
        CommunityServer.idleUntil(() -> suggestions.getAdapter().getItemCount() > 0);
        // RecyclerView creates child views only during layout, so it is measured and laid out at
        // 720x1280 by hand before getChildAt(0) can return a row.
        suggestions.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        suggestions.layout(0, 0, 720, 1280);
        Thread.sleep(600);
        // Taps the first suggestion, the word from the posted feed.
        suggestions.getChildAt(0).performClick();
        CommunityServer.idleUntil(() -> CommunityServer.shows(search.get(), "lakeside at dawn"));
        LoadMoreRecyclerView feeds = search.get().findViewById(R.id.communitySearchFeedRcv);
        // rows: the posted feed and the list's end row
        assertEquals(2, feeds.getAdapter().getItemCount());
        search.pause().stop().destroy();
    }

    @Test
    public void opensWithTheHotSearchesAndNoNetworkError() throws Exception {
        server.user("poster", "Ann");
        server.feed("poster", "lake at dawn");
        // Searching through the server before the page opens records "lake" as a searched word,
        // which the page then lists under the hot header.
        server.get("search/feeds.json?keyword=lake", "poster");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CommunitySearchActivity.Companion.startSearchActivity(home, 0);
        ActivityController<CommunitySearchActivity> search = Robolectric.buildActivity(CommunitySearchActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        // Waits until "lake" appears anywhere on the page.
        CommunityServer.idleUntil(() -> CommunityServer.shows(search.get(), "lake"));
        assertTrue(CommunityServer.shows(search.get(), search.get().getString(R.string.community_search_hot_header)));
        // every call of the page is answered: no "Network unavailable"
        assertNull(ShadowToast.getTextOfLatestToast());
        search.pause().stop().destroy();
    }
}
