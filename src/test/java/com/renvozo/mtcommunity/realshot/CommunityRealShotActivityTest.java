package com.renvozo.mtcommunity.realshot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The real-shot page lists the feeds that were published as real shots only. */
@RunWith(RobolectricTestRunner.class)
public class CommunityRealShotActivityTest {
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void listsOnlyRealShots() throws Exception {
        // a signed-in user reads the lists (the server stand-in takes form requests from signed-in users only)
        server.signIn("token-me", "Me");
        server.feed("token-ann", "Shot on the street", "12");
        server.feed("token-ann", "From the album", "22");
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        CommunityRealShotActivity.Companion.startRealShotActivity(launcher);
        CommunityRealShotActivity page = Robolectric.buildActivity(CommunityRealShotActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();

        RecyclerView list = page.findViewById(R.id.recycler_view);
        CommunityServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // the one real shot and the load-more footer
        assertEquals(1 + 1, list.getAdapter().getItemCount());
    }
}
