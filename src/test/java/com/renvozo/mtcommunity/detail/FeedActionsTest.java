package com.renvozo.mtcommunity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.widget.LikeView;
import com.renvozo.mtcommunity.widget.follow.FollowView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import app.database.CommunityDatabase;

/** Signed in, on a posted feed's detail page: follow its author, like it, comment on it; the page shows each and the server has it. */
@RunWith(RobolectricTestRunner.class)
public class FeedActionsTest {
    @Rule
    public final CommunityServer server = new CommunityServer();
    private long lake;
    private String feed;
    private ImageDetailActivity detail;

    @Before
    public void openAPostedFeed() throws Exception {
        lake = server.user("lake-token", "Lakeview");
        feed = server.feed("lake-token", "Sunset at the lake");
        server.signIn("mia-token", "Mia");
        detail = open();
    }

    /** The feed's detail page, opened by its id as the app opens it. */
    private ImageDetailActivity open() throws Exception {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        ImageDetailActivity.Companion.startDetailActivityByFeedId(launcher, 0, feed, 0, null, 0, 0L);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ImageDetailActivity page = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
        CommunityServer.idleUntil(() -> CommunityServer.shows(page, "Sunset at the lake"));
        return page;
    }

    /** A user's tap (the screens drop a tap within 500 ms of the last one on the device's clock). */
    private static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
    }

    @Test
    public void pageHeaderShowsTheAuthorsName() {
        TextView name = detail.findViewById(R.id.tvName);
        assertEquals("Lakeview", name.getText().toString());
    }

    @Test
    public void followHidesTheFollowButtonAndTheServerHasIt() throws Exception {
        FollowView follow = detail.findViewById(R.id.followView);
        assertEquals("Follow", ((TextView) follow.getTextView()).getText().toString());
        tap(follow);
        CommunityServer.idleUntil(() -> server.has("user/show.json?uid=" + lake, "mia-token", "friendship_status", 1));
        assertEquals(1, server.get("user/show.json?uid=" + lake, "mia-token").getAsJsonObject("data").get("friendship_status").getAsInt());
        // the detail page shows the follow button only for an author not followed yet
        assertFalse(follow.isShown());
    }

    @Test
    public void likeCountsOneOnScreenAndOnTheServer() throws Exception {
        LikeView like = detail.findViewById(R.id.like_view);
        tap(like);
        CommunityServer.idleUntil(() -> server.has("feed/show.json?feed_id=" + feed, "mia-token", "like_count", 1));
        JsonObject shown = server.get("feed/show.json?feed_id=" + feed, "mia-token").getAsJsonObject("data");
        assertEquals(1, shown.get("like_count").getAsInt());
        assertEquals(1, shown.get("is_liked").getAsInt());
        TextView count = (TextView) like.getChildAt(1);
        CommunityServer.idleUntil(() -> count.getText().toString().equals("1"));
        assertEquals("1", count.getText().toString());
    }

    @Test
    public void commentSentReachesTheFeedAndItsListShowsIt() throws Exception {
        tap(detail.findViewById(R.id.tv_single_say_something));
        // the comment box opens, and stays open once laid out with its input raised
        detail.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Fragment box = detail.getSupportFragmentManager().findFragmentByTag("TAG_REPLY_COMMENT_FRAGMENT");
        assertTrue(box != null && box.isAdded());
        EditText input = box.requireView().findViewById(R.id.keyboardContainer).findViewById(R.id.editEmojiContent);
        input.setText("Lovely light");
        Thread.sleep(600); // a user's pause: taps within 500 ms of the last one are dropped
        box.requireView().findViewById(R.id.send_btn).performClick();
        // a user without a bound phone is asked once to bind one: "Not now" goes on
        Dialog ask = ShadowDialog.getLatestDialog();
        if (ask != null && ask.isShowing()) {
            Thread.sleep(600);
            CommunityServer.find(ask.getWindow().getDecorView(), "Not now").performClick();
        }
        CommunityServer.idleUntil(() -> server.has("comment/lists.json?feed_id=" + feed, "mia-token", "items", 1));
        assertEquals("Lovely light", server.get("comment/lists.json?feed_id=" + feed, "mia-token").getAsJsonObject("data")
                .getAsJsonArray("items").get(0).getAsJsonObject().get("text").getAsString());
        // the page's own count reads it at once
        TextView count = detail.findViewById(R.id.comment_count);
        CommunityServer.idleUntil(() -> "1".contentEquals(count.getText()));
        assertEquals("1", count.getText().toString());
        // and lists it under the feed
        View onPage = detail.findViewById(R.id.ll_comment_contain);
        CommunityServer.idleUntil(() -> CommunityServer.find(onPage, "Lovely light") != null);
        assertNotNull(CommunityServer.find(onPage, "Lovely light"));
        // the feed's comment list opens over the page; its rows load once its slide-in transition (200 ms) ends
        tap(detail.findViewById(R.id.comment_count));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment list = detail.getSupportFragmentManager().findFragmentByTag("CommentFragment");
        assertTrue(list instanceof FeedCommentFragment);
        View rows = list.requireView().findViewById(R.id.recyclerView);
        CommunityServer.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            CommunityServer.shows(detail, "Lovely light"); // lays the page out
            return CommunityServer.find(rows, "Lovely light") != null;
        });
        assertNotNull(CommunityServer.find(rows, "Lovely light"));
    }

    @Test
    public void favouriteSavesTheFeedInTheDefaultFolderAndCountsIt() throws Exception {
        TextView favorites = detail.findViewById(R.id.tv_favorites);
        tap(favorites);
        // a user without folders chooses none: the feed goes into the default folder, which the user's folders then list
        CommunityServer.idleUntil(() -> server.has("favorites/list_folder.json", "mia-token", "items", 1));
        JsonObject folder = server.get("favorites/list_folder.json", "mia-token").getAsJsonObject("data")
                .getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(1, folder.get("count").getAsInt());
        assertTrue(server.has("favorites/feed_list.json?folder_id=" + folder.get("id").getAsLong(), "mia-token", "items", 1));
        // the page's own count reads it at once
        CommunityServer.idleUntil(() -> "1".contentEquals(favorites.getText()));
        assertEquals("1", favorites.getText().toString());
    }

    @Test
    public void moreInTheShareSheetLeavesTheSheetOpen() {
        tap(detail.findViewById(R.id.share_iv));
        detail.getSupportFragmentManager().executePendingTransactions();
        Fragment sheet = detail.getSupportFragmentManager().findFragmentByTag("BottomShareDialogFragment");
        assertTrue(sheet != null && sheet.isAdded());
        tap(sheet.requireView().findViewById(R.id.tv_share_more));
        assertTrue(sheet.isAdded());
    }

    @Test
    public void postedCommentShowsUnderTheFeedOnItsPage() throws Exception {
        server.post("comment/create.json", "lake-token", Map.of("feed_id", feed, "text", "Golden hour tonight"));
        ImageDetailActivity page = open();
        CommunityServer.idleUntil(() -> CommunityServer.shows(page, "Golden hour tonight"));
        assertTrue(CommunityServer.shows(page, "Golden hour tonight"));
    }

    @Test
    public void deletedCommentLeavesItsListAndIsNotKeptOnTheDevice() throws Exception {
        server.post("comment/create.json", "mia-token", Map.of("feed_id", feed, "text", "Wrong feed, sorry"));
        ImageDetailActivity page = open();
        tap(page.findViewById(R.id.comment_count));
        shadowOf(Looper.getMainLooper()).idle();
        FeedCommentFragment list = (FeedCommentFragment) page.getSupportFragmentManager().findFragmentByTag("CommentFragment");
        CommunityServer.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return !list.getComments().isEmpty();
        });
        // the author's own comment, as its menu's Delete deletes it once confirmed
        list.deleteComment(0, -1);
        CommunityServer.idleUntil(list.getComments()::isEmpty);
        assertTrue(list.getComments().isEmpty());
        // a feed read back from the device's store lists no deleted comment
        assertTrue(CommunityDatabase.queryComments(CommunityDatabase.getInstance().getDaoSession().getCommentBeanDao(), feed).isEmpty());
    }
}
