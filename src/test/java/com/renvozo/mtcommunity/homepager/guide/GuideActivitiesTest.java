package com.renvozo.mtcommunity.homepager.guide;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.PreferenceUtils;

/** The community guides: the guide video closes from its button, the detail overlay is marked shown and closes on a tap. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivitiesTest {

    @Before
    public void setUp() {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
    }

    @Test
    public void guideVideoClosesFromItsButton() {
        CommunityGuildActivity guide = Robolectric.buildActivity(CommunityGuildActivity.class).setup().get();
        // The screen drops a tap within 500 ms (wall clock) of any earlier one, in this test or another.
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        guide.findViewById(R.id.ivClose).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void detailOverlayIsMarkedShownAndClosesOnATap() {
        assertFalse(PreferenceUtils.getBoolean4(RuntimeEnvironment.getApplication(), "HAD_SHOW", false));
        DetailGuildActivity overlay = Robolectric.buildActivity(DetailGuildActivity.class).setup().get();
        assertTrue(PreferenceUtils.getBoolean4(RuntimeEnvironment.getApplication(), "HAD_SHOW", false));
        overlay.findViewById(android.R.id.content).performClick();
        assertTrue(overlay.isFinishing());
    }
}
