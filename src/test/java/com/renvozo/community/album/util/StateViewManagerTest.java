/*
 * Shows, hides and shows again the page-level loading on a plain FrameLayout, then checks that the
 * page holds exactly one child and that it is a ProgressBar.
 */
package com.renvozo.community.album.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The album screens' page-level loading: shown, hidden and shown again, the spinner is back. */
@RunWith(RobolectricTestRunner.class)
public class StateViewManagerTest {

    @Test
    public void loadingShowsAgainAfterHiding() {
        FrameLayout page = new FrameLayout(RuntimeEnvironment.getApplication());
        StateViewManager states = new StateViewManager();
        states.showLoading(page);
        states.hideLoading(page);
        states.showLoading(page);
        // Exactly one child: the second show neither stacks another spinner nor leaves the page
        // empty after the hide.
        assertEquals(1, page.getChildCount());
        assertTrue(page.getChildAt(0) instanceof ProgressBar);
    }
}
