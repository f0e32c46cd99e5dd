/*
 * Starts the full-screen preview with two image medias through its companion starter and a launch
 * param built from them. It checks that the pager holds one page per media, then checks that back
 * finishes the activity.
 */
package com.renvozo.mtcommunity.detail.fullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.common.bean.FeedMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The full-screen preview pages through the medias it is started with and closes on back. */
@RunWith(RobolectricTestRunner.class)
public class CommunityMediaPreviewActivityTest {

    @Test
    public void pagesThroughTheGivenImages() {
        // The library's application is set before the preview or the beans can read it.
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        List<FeedMedia> medias = new ArrayList<>();
        for (String name : new String[]{"a", "b"}) {
            FeedMedia media = new FeedMedia();
            media.setUrl("https://photocdn.example/" + name + ".jpg");
            media.setType(1);
            medias.add(media);
        }
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        // The builder takes 3 and the media list. Only the list's size is checked below.
        CommunityMediaPreviewActivity.Companion.start(launcher, new MediaPreviewLaunchParam.Builder(3, medias).build());
        CommunityMediaPreviewActivity preview = Robolectric.buildActivity(CommunityMediaPreviewActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Idling lets posted setup work run, so the pager has its adapter.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = preview.findViewById(R.id.melveBexMediaVp);
        // Two pages, one for each media added above.
        assertEquals(2, pager.getAdapter().getCount());
        preview.onBackPressed();
        assertTrue(preview.isFinishing());
    }
}
