/*
 * Checks the once-only rule of the "landmark unlocked" launcher. A second start while the first
 * pop-up is still alive starts nothing. The started pop-up shows the landmark name and the feed's
 * congratulations, and its close button finishes it. After the pop-up is destroyed, the launcher
 * starts a new one.
 */
package com.renvozo.mtcommunity.landmark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.common.bean.FeedBean;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The "landmark unlocked" pop-up: shown once for the feed that unlocked it, closed by its button. */
@RunWith(RobolectricTestRunner.class)
public class CommunityActivateLandmarkActivityTest {

    @Test
    public void popUpShowsTheLandmarkOnceAndCloses() {
        FeedBean feed = new FeedBean();
        feed.setCongratulations("First visit!");
        feed.setMedias(new ArrayList<>());
        Activity attention = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the first start is captured. Its intent builds the pop-up below.
        CommunityActivateLandmarkActivity.Launcher.start(attention, feed, "Old Bridge");
        Intent started = shadowOf(attention).getNextStartedActivity();
        // This start comes before the first pop-up is even built. A null next-started activity
        // proves nothing was started.
        CommunityActivateLandmarkActivity.Launcher.start(attention, feed, "Old Bridge");
        assertNull(shadowOf(attention).getNextStartedActivity());

        ActivityController<CommunityActivateLandmarkActivity> shown = Robolectric.buildActivity(CommunityActivateLandmarkActivity.class, started).setup();
        CommunityActivateLandmarkActivity popUp = shown.get();
        // The landmark name comes from the starter's third argument, and the message from the
        // feed's congratulations.
        assertEquals("Old Bridge", ((TextView) popUp.findViewById(R.id.tv_landmark_name)).getText().toString());
        assertEquals("First visit!", ((TextView) popUp.findViewById(R.id.tv_message)).getText().toString());
        popUp.findViewById(R.id.iv_close).performClick();
        assertTrue(popUp.isFinishing());
        // The pop-up is destroyed, not just finished, before the next start is tried.
        shown.destroy();
        // Once the pop-up is gone, the next unlock shows again.
        CommunityActivateLandmarkActivity.Launcher.start(attention, feed, "Old Bridge");
        // A non-null next-started activity means the launcher started the pop-up again.
        assertTrue(shadowOf(attention).getNextStartedActivity() != null);
    }
}
