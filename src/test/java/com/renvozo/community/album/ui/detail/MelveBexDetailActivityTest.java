/*
 * Checks the album detail timeline against the test community. It creates an album named Trip with
 * one photo post and opens the detail through MTXXFunction.startMelveBexDetail. It then polls
 * until the title and the first timeline row appear. Finally it signs the user out and checks that
 * the same call starts nothing.
 */
package com.renvozo.community.album.ui.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.renvozo.community.album.R;
import com.renvozo.library.account.util.AccountTokenStore;
import com.renvozo.mtcommunity.SignedInCommunity;
import com.renvozo.mtxx.MTXXFunction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/** One private album's timeline, opened by the app's album link (AlbumSdk.openMelveBexDetail): the album's posts list. */
@RunWith(RobolectricTestRunner.class)
public class MelveBexDetailActivityTest {

    @Rule
    public final SignedInCommunity community = new SignedInCommunity("album-owner");

    @Test
    public void timelineListsTheAlbumsPostsOnlyForASignedInUser() throws Exception {
        // Creates the album on the community service and reads its id from the JSON reply.
        long albumId = community.album("album/create.json", "album_name=Trip").get("album_id").getAsLong();
        // Posts one photo into that album; medias is a URL-encoded JSON array.
        community.album("album/feed/create.json", "album_id=" + albumId + "&text=first+swim&medias="
                + URLEncoder.encode("[{\"url\":\"https://photocdn.example/lake.jpg\",\"type\":1}]", "UTF-8"));
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MTXXFunction.startMelveBexDetail(home, albumId, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        // The link must start MelveBexDetailActivity, and the captured intent then builds it.
        assertEquals(MelveBexDetailActivity.class.getName(), started.getComponent().getClassName());
        MelveBexDetailActivity detail = Robolectric.buildActivity(MelveBexDetailActivity.class, started).setup().get();
        RecyclerView timeline = detail.findViewById(R.id.melveBexRecyclerView);
        // Loading is asynchronous, so each poll measures and lays out the list at 480×1600 again,
        // until the title is set and row 0 has a view holder.
        SignedInCommunity.waitFor(() -> {
            timeline.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            timeline.layout(0, 0, 480, 1600);
            return "Trip".contentEquals(((TextView) detail.findViewById(R.id.melveBexDetailTitleTv)).getText())
                    && timeline.findViewHolderForAdapterPosition(0) != null;
        });
        assertEquals("Trip", ((TextView) detail.findViewById(R.id.melveBexDetailTitleTv)).getText().toString());
        // the one post, once: the last page ends the list
        assertEquals(1, ((BaseQuickAdapter<?, ?>) timeline.getAdapter()).getData().size());
        View post = timeline.findViewHolderForAdapterPosition(0).itemView;
        // The row shows the post's text, with the form-encoded + turned back into a space.
        assertEquals("first swim", ((TextView) post.findViewById(R.id.melveBexDetailSingleDescTv)).getText().toString());

        // Signed out, the link opens nothing.
        AccountTokenStore.clearAccountData();
        // After clearAccountData, the same call must return without starting any activity.
        MTXXFunction.startMelveBexDetail(home, albumId, 0);
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
