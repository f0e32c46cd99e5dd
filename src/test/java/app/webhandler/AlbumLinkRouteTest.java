/*
 * Hands an album detail link to CommandDispatcher from a plain host activity with a signed-in
 * community rule in place, and reads the intent it starts.
 */
package app.webhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.renvozo.community.album.ui.detail.MelveBexDetailActivity;
import com.renvozo.mtcommunity.SignedInCommunity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The private album link a feed or page hands on opens that album for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class AlbumLinkRouteTest {

    @Rule
    public final SignedInCommunity community = new SignedInCommunity("album-owner");

    @Test
    public void albumLinkOpensTheAlbumWithItsTopPost() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // True means the dispatcher took the link.
        assertTrue(CommandDispatcher.handleCommandUrl(host, "meituxiuxiu://private_album/detail?id=7&feed_id=9"));
        Intent album = shadowOf(host).getNextStartedActivity();
        assertEquals(MelveBexDetailActivity.class.getName(), album.getComponent().getClassName());
        // The query's id and feed_id arrive as the long extras album_id and top_feed_id. The 0
        // default would show up if an extra were missing.
        assertEquals(7L, album.getLongExtra("album_id", 0));
        assertEquals(9L, album.getLongExtra("top_feed_id", 0));
    }
}
