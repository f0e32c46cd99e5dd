package com.renvozo.business.ads.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.renvozo.business.ads.core.activity.AdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A finished splash load opens the splash page from the application; with no ad to show the page closes. */
@RunWith(RobolectricTestRunner.class)
public class StartupAdClientTest {

    @Test
    public void loadedSplashOpensTheAdPageWhichClosesWithoutAnAd() {
        Application app = RuntimeEnvironment.getApplication();
        GlobalAdConfig.init(app);
        StartupAdClient.getInstance().onLoadTaskSuccess();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), page.getComponent().getClassName());

        AdActivity ad = Robolectric.buildActivity(AdActivity.class, page).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ad.isFinishing());
    }
}
