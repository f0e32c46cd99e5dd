package com.renvozo.mtcommunity.textrecommend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.bridge.CommunityLauncher;

/** The text-recommend feed opens as a page through the launcher, shows the feeds and closes from its back button. */
@RunWith(RobolectricTestRunner.class)
public class TextRecommendFeedActivityTest {
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void showsTheFeedsAndGoesBack() throws Exception {
        // a signed-in user reads the lists (the server stand-in takes form requests from signed-in users only)
        server.signIn("token-me", "Me");
        server.feed("token-ann", "Lake");
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        CommunityLauncher.openTextRecommendFeed(launcher);
        TextRecommendFeedActivity page = Robolectric.buildActivity(TextRecommendFeedActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();

        // the feed's first load starts 200 ms after it shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        RecyclerView list = page.findViewById(R.id.recycler_view);
        CommunityServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        assertTrue(list.getAdapter().getItemCount() > 1);
        page.findViewById(R.id.btn_back).performClick();
        assertTrue(page.isFinishing());
    }
}
