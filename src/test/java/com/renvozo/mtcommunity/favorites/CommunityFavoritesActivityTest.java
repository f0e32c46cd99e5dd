package com.renvozo.mtcommunity.favorites;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.common.bean.FavoritesBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** A favorites folder opened from the profile's folder list: its feeds list under the folder card, and its owner may manage it. */
@RunWith(RobolectricTestRunner.class)
public class CommunityFavoritesActivityTest {

    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void ownFolderListsItsFeeds() throws Exception {
        server.signIn("fav-owner", "Mia");
        String feedId = server.feed("fav-owner", "lake at dawn");
        // the folder as the profile's folder list reads it
        FavoritesBean folder = new Gson().fromJson(server.post("favorites/create_folder.json", "fav-owner",
                Map.of("folder_name", "Lakes", "feed_id", feedId)).get("data"), FavoritesBean.class);
        Intent intent = CommunityFavoritesActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), folder);
        ActivityController<CommunityFavoritesActivity> page = Robolectric.buildActivity(CommunityFavoritesActivity.class, intent).setup();
        RecyclerView list = page.get().findViewById(R.id.recycler_view);
        View manage = page.get().findViewById(R.id.tv_manage);
        // rows: the folder card, the feed, the list's end row
        CommunityServer.idleUntil(() -> manage.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 3);
        assertEquals(View.VISIBLE, manage.getVisibility());
        assertEquals(3, list.getAdapter().getItemCount());
        page.pause().stop().destroy();
    }
}
