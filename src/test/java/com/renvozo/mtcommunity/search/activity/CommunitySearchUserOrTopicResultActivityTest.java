/*
 * Starts CommunitySearchUserOrTopicResultActivity directly with the user-search flag and the
 * keyword Lake. Of the two users created, only Lakeview contains the keyword. The wait condition
 * measures and lays out the list at 480x800 on every check, because view holders exist only after
 * layout. It succeeds once position 0 has a holder, whose tv_name is then read.
 */
package com.renvozo.mtcommunity.search.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** All users that match a search keyword, on a page of their own (no screen of the tree opens it yet: started by its extras). */
@RunWith(RobolectricTestRunner.class)
public class CommunitySearchUserOrTopicResultActivityTest {

    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void listsTheUsersThatMatch() throws Exception {
        server.user("lake-1", "Lakeview");
        server.user("lake-2", "Mountain");
        // key_is_search_user set to true asks for the user list, and key_key_word is the searched
        // text.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunitySearchUserOrTopicResultActivity.class)
                .putExtra("key_is_search_user", true)
                .putExtra("key_key_word", "Lake");
        ActivityController<CommunitySearchUserOrTopicResultActivity> page =
                Robolectric.buildActivity(CommunitySearchUserOrTopicResultActivity.class, intent).setup();
        LoadMoreRecyclerView list = page.get().findViewById(R.id.rv_loadmore);
        // Layout is repeated inside the condition because the adapter may fill after the first
        // pass, and a holder appears only on a layout that follows.
        CommunityServer.idleUntil(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return list.findViewHolderForAdapterPosition(0) != null;
        });
        // rows: the one matching user and the list's end row
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 0 is the matching user's row, and its tv_name shows the screen name.
        assertEquals("Lakeview", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_name)).getText().toString());
        page.pause().stop().destroy();
    }
}
