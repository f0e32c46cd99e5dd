/*
 * Makes two feeds and saves only one of them into a new folder through the server. It then opens
 * CommunityFavoritesActivity for that folder, as a profile's folder list opens it. The fragment's
 * private feedPresenter field is read through reflection and polled until it has data. The test
 * checks that it holds that single feed and that the laid-out screen shows it.
 */
package com.renvozo.mtcommunity.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.common.FeedPresenter;
import com.renvozo.mtcommunity.common.bean.FavoritesBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** A favorites folder opened as a profile's folder list opens it lists the feeds saved in it, each as a card on the screen. */
@RunWith(RobolectricTestRunner.class)
public class CommunityFavoritesActivityTest {
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void folderListsItsSavedFeeds() throws Exception {
        server.signIn("token-me", "Me");
        server.user("token-ann", "Ann");
        String lake = server.feed("token-ann", "Lake");
        // This feed is never saved, so a count of 1 below shows that the folder lists only its own
        // feeds.
        server.feed("token-ann", "Hill");
        // One call creates the folder with the first feed inside it. The folder's id comes back in
        // the response's data object.
        long folderId = server.post("favorites/create_folder.json", "token-me",
                Map.of("folder_name", "Trips", "feed_id", lake)).getAsJsonObject("data").get("id").getAsLong();

        // Only the id is set on the bean that the intent carries.
        FavoritesBean folder = new FavoritesBean();
        folder.setId(folderId);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = CommunityFavoritesActivity.Companion.createIntent(caller, folder);
        ActivityController<CommunityFavoritesActivity> controller =
                Robolectric.buildActivity(CommunityFavoritesActivity.class, intent).setup();
        // The activity adds its fragment under this tag.
        Fragment page = controller.get().getSupportFragmentManager().findFragmentByTag("CommunityFavoritesFragment");
        CommunityServer.idleUntil(() -> {
            // The field is read again on every poll because it may still be null until the
            // fragment has set it up.
            FeedPresenter loading = ReflectionHelpers.getField(page, "feedPresenter");
            return loading != null && !loading.getDataList().isEmpty();
        });
        FeedPresenter feeds = ReflectionHelpers.getField(page, "feedPresenter");

        assertEquals(1, feeds.getDataList().size());
        assertEquals("Lake", feeds.getDataList().get(0).getText());
        // laid out on the screen, the folder's card shows the feed
        assertTrue(CommunityServer.shows(controller.get(), "Lake"));
        // The activity is torn down at the end so its lifecycle runs to destroy.
        controller.pause().stop().destroy();
    }
}
