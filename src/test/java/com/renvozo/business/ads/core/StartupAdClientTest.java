package com.renvozo.business.ads.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.renvozo.business.ads.core.activity.AdActivity;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.settings.SettingsManager;

/**
 * A finished splash load opens the splash page from the application; with no ad to show the page
 * closes. A return from the background starts the splash load of the startup position.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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

    /** A loaded splash whose picture is not in the cache fails its load, so no splash page opens. */
    @Test
    public void loadedSplashWithoutItsPictureOpensNoAdPage() {
        Application app = RuntimeEnvironment.getApplication();
        GlobalAdConfig.init(app);
        AdDataBean ad = new AdDataBean();
        ad.render_info = new AdDataBean.RenderInfoBean();
        ad.render_info.background = "https://ads.example/splash.jpg";
        new StartupAdLoadCallback(StartupAdClient.getInstance()).onAdLoadSuccess(new SyncLoadParams(), ad);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void returnFromTheBackgroundLoadsTheSplashOfTheStartupPosition() throws InterruptedException {
        // Position 7 is the startup position and closed, so its load fails at once (71003).
        SettingsManager.saveCache("{\"preload_position_ids\":[\"7\"],\"ad_settings\":[{\"positionid\":\"7\",\"is_open\":0}]}");
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        page.pause().stop();
        // The page comes back to the front from the app's own task.
        ReflectionHelpers.setField(Activity.class, page.get(), "mReferrer", page.get().getPackageName());
        page.start().resume();
        StartupAdClient client = StartupAdClient.getInstance();
        assertTrue(client.isSamePositionId("7"));
        // The load runs on the session pool and reports back on the main thread.
        for (int i = 0; i < 100 && !client.isNetTimeout(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(client.isNetTimeout());
        shadowOf(Looper.getMainLooper()).idle();
        // The failed hot-start splash leaves the returning page as it is.
        assertFalse(page.get().isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
