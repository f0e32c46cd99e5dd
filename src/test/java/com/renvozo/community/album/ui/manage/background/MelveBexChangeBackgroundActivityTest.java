/*
 * Checks the cover picker flow. An album named Trip with one photo post is opened on the member
 * page in MANAGE mode. The change-cover button must start MelveBexChangeBackgroundActivity for a
 * result, carrying that album's id. The picker's grid must hold a month header and the photo, and
 * tapping the photo finishes the picker with RESULT_OK and the photo's URL as the result data.
 */
package com.renvozo.community.album.ui.manage.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.renvozo.community.album.R;
import com.renvozo.community.album.ui.manage.member.MelveBexMemberActivity;
import com.renvozo.community.album.ui.manage.member.MemberOperation;
import com.renvozo.mtcommunity.SignedInCommunity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;

/** The album owner's cover button on the manage page opens the cover picker for that album, which lists its photos and returns the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class MelveBexChangeBackgroundActivityTest {

    /**
     * Each test runs with album-owner signed in, so the created album is that user's own.
     */
    @Rule
    public final SignedInCommunity community = new SignedInCommunity("album-owner");

    /**
     * The photo URL posted to the album; the picker must return exactly this string.
     */
    private static final String LAKE = "https://photocdn.example/lake.jpg";

    @Test
    public void coverButtonOpensTheCoverPickerWhichReturnsThePickedPhoto() throws Exception {
        long albumId = community.album("album/create.json", "album_name=Trip").get("album_id").getAsLong();
        community.album("album/feed/create.json", "album_id=" + albumId + "&text=lake&medias="
                + URLEncoder.encode("[{\"url\":\"" + LAKE + "\",\"type\":1}]", "UTF-8"));
        Activity detail = Robolectric.buildActivity(Activity.class).setup().get();
        // Opens the member page in manage mode, where the change-cover button is.
        MelveBexMemberActivity.Navigator.start(detail, albumId, MemberOperation.MANAGE);
        ActivityController<MelveBexMemberActivity> manage = Robolectric.buildActivity(MelveBexMemberActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup();
        Thread.sleep(350);
        manage.get().findViewById(R.id.melveBexMemberChangeCoverLyt).performClick();
        // The picker is started for a result, so the picked cover comes back to the manage page.
        Intent started = shadowOf(manage.get()).getNextStartedActivityForResult().intent;
        assertEquals(MelveBexChangeBackgroundActivity.class.getName(), started.getComponent().getClassName());
        // The default 0 would show up here if album_id were missing.
        assertEquals(albumId, started.getLongExtra("album_id", 0));

        ActivityController<MelveBexChangeBackgroundActivity> covers = Robolectric.buildActivity(MelveBexChangeBackgroundActivity.class, started).setup();
        RecyclerView grid = covers.get().findViewById(R.id.melveBexRecyclerView);
        // Polls with a fresh measure and layout at 480×800 until position 1, the photo row, has a
        // view holder.
        SignedInCommunity.waitFor(() -> {
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, 800);
            return grid.findViewHolderForAdapterPosition(1) != null;
        });
        // the month's header, then the album's photo: tapping it returns it as the cover
        assertEquals(2, ((BaseQuickAdapter<?, ?>) grid.getAdapter()).getData().size());
        // Position 0 is the month header and position 1 is the photo.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(covers.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(covers.get()).getResultCode());
        // The picked photo's URL comes back as the result intent's data.
        assertEquals(LAKE, shadowOf(covers.get()).getResultIntent().getDataString());
        // Both activities are run through their teardown so neither stays alive into the next
        // test.
        covers.pause().stop().destroy();
        manage.pause().stop().destroy();
    }
}
