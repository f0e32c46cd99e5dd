/*
 * Starts the ad system the way the app does and opens the open-screen activity with no startup ad
 * to show. It then checks that no animated ad view is attached to the content, and that the shared
 * presenter controller reports neither a showing splash nor a blocked back key.
 */
package com.renvozo.business.ads.core.feature.openscreen.ui;

import static org.junit.Assert.assertFalse;

import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.renvozo.business.ads.core.GlobalAdConfig;

import controller.ActivityPresenterController;

@RunWith(RobolectricTestRunner.class)
public class OpenScreenAdvertiseActivityTest {

    @Before
    public void startAds() {
        // what the app's start does
        GlobalAdConfig.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void release() {
        // The controller is a singleton, so releasing it after each test keeps its flags from
        // carrying into the next one.
        ActivityPresenterController.getInstance().release();
    }

    @Test
    public void hostWithoutAStartupAdShowsNoAdAndLetsBackThrough() {
        OpenScreenAdvertiseActivity activity = Robolectric.buildActivity(OpenScreenAdvertiseActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        boolean attached = false;
        // ORing over every child gives true if any one of them is the animated view.
        for (int i = 0; i < content.getChildCount(); i++) {
            attached |= content.getChildAt(i) instanceof OpenScreenWithWebpAnimView;
        }
        assertFalse(attached);
        assertFalse(ActivityPresenterController.getInstance().isSplashShowing());
        assertFalse(ActivityPresenterController.getInstance().isBackBlocked());
    }
}
