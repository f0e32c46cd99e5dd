/*
 * Posts two video feeds to the test server and turns on the KEY_FORCE_BLACK_VIDEO preference. It
 * then opens a feed by id through ImageDetailActivity's start helper and expects that helper to
 * target VideoDetailActivity. The page is built from the recorded intent, and the test waits until
 * the ViewPager2's adapter holds both feeds, with the opened feed at index 0.
 */
package com.renvozo.community.ui.detail.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.viewpager2.widget.ViewPager2;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.common.bean.FeedBean;
import com.renvozo.mtcommunity.detail.ImageDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** A video feed opened by id with the black video style on: the video page pages through the video feeds, the opened one first. */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailActivityTest {

    @Rule
    public final CommunityServer server = new CommunityServer();

    /**
     * Posts feed/create.json as "video-maker" with one media whose mp4 and jpg URLs are built from
     * the text, so every feed's media differs. Returns the new id from data.feed_id.
     */
    private String video(String text) throws Exception {
        return server.post("feed/create.json", "video-maker", Map.of("text", text, "source", "0",
                "medias", "[{\"type\":2,\"url\":\"https://photocdn.example/" + text + ".mp4\",\"thumb\":\"https://photocdn.example/" + text + ".jpg\",\"width\":720,\"height\":1280}]"))
                .getAsJsonObject("data").get("feed_id").getAsString();
    }

    @Test
    public void openedVideoComesFirst() throws Exception {
        // The posting account gets a user record with the display name "Ann" before any feed is
        // created under it.
        server.user("video-maker", "Ann");
        String opened = video("lake");
        video("river");
        // commit() writes synchronously, so the flag is stored before the start helper runs and
        // can decide which activity to target.
        RuntimeEnvironment.getApplication().getSharedPreferences("COMMON_CONFIG", Context.MODE_PRIVATE)
                .edit().putBoolean("KEY_FORCE_BLACK_VIDEO", true).commit();
        Activity feeds = Robolectric.buildActivity(Activity.class).setup().get();
        ImageDetailActivity.Companion.startVideoDetailActivityByFeedId(feeds, opened, 1, null, 0, 0L);
        Intent started = shadowOf(feeds).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), started.getComponent().getClassName());

        // The controller is kept so the page can be torn down at the end of the test.
        ActivityController<VideoDetailActivity> page = Robolectric.buildActivity(VideoDetailActivity.class, started).setup();
        ViewPager2 pager = page.get().findViewById(R.id.viewPager);
        @SuppressWarnings("unchecked")
        BaseQuickAdapter<FeedBean, ?> adapter = (BaseQuickAdapter<FeedBean, ?>) pager.getAdapter();
        // Feeds are fetched asynchronously; idleUntil runs the looper until the adapter lists
        // both.
        CommunityServer.idleUntil(() -> adapter.getData().size() == 2);
        assertEquals(2, adapter.getData().size());
        assertEquals(opened, adapter.getData().get(0).getFeed_id());
        // Pausing, stopping and destroying the page ends its lifecycle within the test.
        page.pause().stop().destroy();
    }
}
