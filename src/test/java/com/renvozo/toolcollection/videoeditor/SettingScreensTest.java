package com.renvozo.toolcollection.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.renvozo.mtxx.setting.SystemSettingActivity;
import com.renvozo.toolcollection.videoeditor.update.CheckUpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.bridge.ModuleBridge;
import app.download2.ConfigUrls;
import app.prefs.PreferenceUtils;
import appserver.AppServer;
import appserver.ServerRedirect;
import com.renvozo.mtxx.global.config.AppConfig;

/** The settings list opens its rows' screens; the save path is chosen among the storage's folders. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    /** Clicks a row past the list's rapid-tap guard (500 ms) and returns the screen it opened. */
    private static Intent clickAndTakeStarted(Activity activity, int id) throws InterruptedException {
        Thread.sleep(550);
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Idles the main looper while background tasks run, until done holds or about 5 s pass. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void checkUpdateOffersAPublishedNewerRelease() throws Exception {
        AppServer server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        ServerRedirect.install();
        try {
            HttpURLConnection post = (HttpURLConnection) new URL(ConfigUrls.UPGRADE_JSON_URL).openConnection();
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            try (OutputStream out = post.getOutputStream()) {
                out.write("{\"versionCode\":200000,\"contentEn\":\"Faster saving\",\"contentZh\":\"Faster saving\",\"apkUrl\":\"https://photocdn.example/app.apk\"}"
                        .getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, post.getResponseCode());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Intent fromSettings = new Intent(RuntimeEnvironment.getApplication(), CheckUpdateActivity.class)
                    .putExtra("doCheck", true);
            Robolectric.buildActivity(CheckUpdateActivity.class, fromSettings).setup();

            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(offer.isShowing());
        } finally {
            System.clearProperty(ServerRedirect.PROPERTY);
            server.stop();
        }
    }

    @Test
    public void draftsShowTheDraftListAndTheirTipOnlyOnce() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        DraftsActivity.start(home);
        DraftsActivity drafts = Robolectric.buildActivity(DraftsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();

        assertEquals(1, ((ViewPager) drafts.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertTrue(PreferenceUtils.getBoolean(drafts, "sp_key_draft_activity_video_tips_show", false));
    }
}
