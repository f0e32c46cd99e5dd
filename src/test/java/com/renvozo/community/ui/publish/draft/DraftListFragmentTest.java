/*
 * Saves one draft through DraftUtils, holding a local JPEG and the text "lake at dawn", and waits
 * for the save callback. It then opens DraftsActivity and lays out its list until the first row
 * exists, and checks that there is one row and the empty view is gone. Tapping that row must start
 * CommunityPublishActivity with the draft's text and a positive draft id.
 */
package com.renvozo.community.ui.publish.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.community.ui.publish.CommunityPublishActivity;
import com.renvozo.community.ui.publish.bean.CommunityUploadFeed;
import com.renvozo.community.ui.publish.bean.PublishImage;
import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.SignedInCommunity;
import com.renvozo.toolcollection.videoeditor.DraftsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/** The community drafts list, the first page of the drafts screen (Settings > Drafts): a saved draft lists, and a tap reopens it in the composer. */
@RunWith(RobolectricTestRunner.class)
public class DraftListFragmentTest {

    @Rule
    public final SignedInCommunity community = new SignedInCommunity("draft-token");

    @Test
    public void tappedDraftOpensInTheComposer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File picture = new File(app.getCacheDir(), "lake.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Only the single image and the text carry values here; the other arguments are passed as
        // null or false as they stand.
        CommunityUploadFeed feed = CommunityUploadFeed.newInstance(false,
                Collections.singletonList(PublishImage.newInstance(picture.getAbsolutePath())), null,
                "lake at dawn", null, null, null, null, null, false);
        // A one-element array lets the callback set a flag the test can poll.
        boolean[] saved = {false};
        // The save reports completion through its callback, so the test waits on the flag instead
        // of assuming the save is synchronous; Unit.INSTANCE satisfies the Kotlin function type.
        DraftUtils.INSTANCE.saveDraftWithCallback(app, feed, 0L, () -> {
            saved[0] = true;
            return kotlin.Unit.INSTANCE;
        });
        SignedInCommunity.waitFor(() -> saved[0]);

        ActivityController<DraftsActivity> host = Robolectric.buildActivity(DraftsActivity.class).setup();
        RecyclerView list = host.get().findViewById(R.id.recyclerView);
        // Rows are created only during layout, so each poll measures and lays out the list at
        // 480×800 until position 0 is bound.
        SignedInCommunity.waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return list.findViewHolderForAdapterPosition(0) != null;
        });
        assertEquals(1, list.getAdapter().getItemCount());
        // With one draft saved, the empty view must be GONE and not merely sit behind the list.
        assertEquals(View.GONE, host.get().findViewById(R.id.draftEmptyView).getVisibility());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(CommunityPublishActivity.class.getName(), opened.getComponent().getClassName());
        // The composer gets the draft's text under KEY_DEFAULT_TEXT.
        assertEquals("lake at dawn", opened.getStringExtra("KEY_DEFAULT_TEXT"));
        // The default of 0 makes a missing extra fail; a positive id shows the saved draft
        // received an id that was passed on.
        assertTrue(opened.getLongExtra("KEY_DRAFT_ID", 0) > 0);
        // Tears the drafts screen down so its lifecycle ends within the test.
        host.pause().stop().destroy();
    }
}
