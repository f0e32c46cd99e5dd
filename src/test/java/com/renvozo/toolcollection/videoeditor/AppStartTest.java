package com.renvozo.toolcollection.videoeditor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.eva.EvaConfigManager;
import com.renvozo.toolcollection.videoeditor.subscription.billing.BillingDataSource;

import storage.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import appserver.AppServer;
import appserver.ServerRedirect;

/**
 * The start: the manifest's App comes up, and the home's tool buttons open their screens; back warns
 * before it exits; the home shows the member state that the store reports.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndHomeButtonsOpenTheirTools() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.getInstance());
        assertSame(app, BaseApplication.getApplication());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The device has room to edit: the tools check for 75 MB free first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000);
        StorageUtil.reset(); // an earlier test in this JVM may have cached its own storage root

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(home.findViewById(R.id.btn_tips));

        assertOpens(home, R.id.btn_tips, TipsActivity.class.getName());
        assertOpens(home, R.id.btn_video_edit, "com.renvozo.videoedit.album.PageAlbumActivity");
        assertOpens(home, R.id.iv_material_center_icon,
                "com.renvozo.meitupic.modularmaterialcenter.ActivityMaterialCategory");
        assertOpens(home, R.id.btn_beautify, "com.renvozo.album2.ui.AlbumActivity");
        assertOpens(home, R.id.btn_camera, "com.renvozo.mtxx.action.image_capture");
        assertOpens(home, R.id.bt_buy_vip, MemberCenterActivity.class.getName());
        assertOpens(home, R.id.img_home_right_setting, "com.renvozo.mtxx.setting.SystemSettingActivity");
        // The avatar opens the user's page only with the community on (off in this build): the settings.
        assertOpens(home, R.id.iv_avatar, "com.renvozo.mtxx.setting.SystemSettingActivity");

        // Back only warns at first; a second press within 2 s ends the process.
        home.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(home.getString(R.string.main_repeat_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
    }

    @Test
    public void homeShowsTheMemberStateThatTheStoreReports() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Only a test's own call makes the store stand-in report a purchase.
        BillingDataSource.getInstance(home.getApplication(), null, null, null).setPurchasedForTest("test_yearly_premium");
        try {
            ShadowLooper.idleMainLooper();
            assertEquals("Welcome, VIP member!", ((TextView) home.findViewById(R.id.tv_access)).getText().toString());
            assertEquals(View.GONE, home.findViewById(R.id.bt_buy_vip).getVisibility());
        } finally {
            // The store stand-in is one per process: the tests after this one start unpaid.
            java.lang.reflect.Field store = BillingDataSource.class.getDeclaredField("instance");
            store.setAccessible(true);
            store.set(null, null);
        }
    }

    @Test
    public void homeOffersTheReleaseThatTheServerPublished() throws Exception {
        AppServer server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        ServerRedirect.install();
        try {
            assertEquals(200, TipsScreensTest.post("https://service.example/api/json/upgrade.json",
                    "{\"versionCode\":100013,\"contentEn\":\"Faster saving\",\"contentZh\":\"Faster saving\"}"
                            .getBytes(StandardCharsets.UTF_8)));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            Robolectric.buildActivity(MainActivity.class).setup();
            AlertDialog offer = null;
            for (int i = 0; i < 100 && offer == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                offer = (AlertDialog) ShadowDialog.getLatestDialog();
            }
            assertNotNull("no update offered", offer);
            TextView message = offer.findViewById(android.R.id.message);
            assertTrue(message.getText().toString().contains("Faster saving"));
        } finally {
            System.clearProperty(ServerRedirect.PROPERTY);
            server.stop();
        }
    }

    private static void assertOpens(MainActivity home, int buttonId, String expectedClass) {
        // The home ignores a click within a second of the last one (wall clock).
        try {
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        View button = home.findViewById(buttonId);
        button.performClick();

        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertNotNull("nothing opened by " + home.getResources().getResourceEntryName(buttonId), started);
        String target = started.getComponent() != null
                ? started.getComponent().getClassName() : started.getAction();
        assertEquals(expectedClass, target);
    }

    /** The start reads the channel config (AppConfig's channel), whose verify flag is a fixed-id resource. */
    @Test
    public void channelConfigLoadsWithItsVerifyFlag() {
        ReflectionHelpers.setStaticField(EvaConfigManager.class, "configCache", null);
        ReflectionHelpers.setStaticField(EvaConfigManager.class, "defaultConfig", null);
        ShadowLog.clear();
        EvaConfigManager.getChannel(RuntimeEnvironment.getApplication());
        assertTrue(ShadowLog.getLogsForTag("Eva").isEmpty());
    }
}
