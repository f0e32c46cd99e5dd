/*
 * Walks the settings screens by building each one from the intent the previous screen started,
 * because Robolectric records started activities instead of launching them. Clicks go through
 * clickAndTakeStarted, which waits out the rapid-tap guard. Work that finishes off the main thread
 * is awaited with waitFor. The update test runs against a local AppServer that ServerRedirect
 * points the app's requests at. The other tests use the test application's real storage folders
 * and preferences.
 */
package com.renvozo.toolcollection.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
        // Sleeping 550 ms clears the 500 ms guard, which counts real time. A shorter wait would
        // get the click swallowed, and no intent would be recorded.
        Thread.sleep(550);
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the click started nothing, which the save-path check relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        // Only works for explicit intents: an intent with just an action has no component, and
        // this call would throw.
        return intent.getComponent().getClassName();
    }

    /** Idles the main looper while background tasks run, until done holds or about 5 s pass. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times at 50 ms each and ends silently on timeout. The caller's next
        // assertion is what reports a failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void checkUpdateOffersAPublishedNewerRelease() throws Exception {
        AppServer server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        // The property is set before install so the redirect knows the local server's base URL.
        // The finally block clears it again and stops the server.
        ServerRedirect.install();
        try {
            // Publishes the release by POSTing it to the local server at the same upgrade URL the
            // app reads. The test expects versionCode 200000 to count as newer than the installed
            // build.
            HttpURLConnection post = (HttpURLConnection) new URL(ConfigUrls.UPGRADE_JSON_URL).openConnection();
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            try (OutputStream out = post.getOutputStream()) {
                out.write("{\"versionCode\":200000,\"contentEn\":\"Faster saving\",\"contentZh\":\"Faster saving\",\"apkUrl\":\"https://photocdn.example/app.apk\"}"
                        .getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, post.getResponseCode());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // doCheck set to true opens the screen as the settings row does, asking it to check
            // right away.
            Intent fromSettings = new Intent(RuntimeEnvironment.getApplication(), CheckUpdateActivity.class)
                    .putExtra("doCheck", true);
            Robolectric.buildActivity(CheckUpdateActivity.class, fromSettings).setup();

            // The offer comes from a background request, so it is polled for instead of asserted
            // right after setup.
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

        assertEquals(2, ((ViewPager) drafts.findViewById(R.id.viewPager)).getAdapter().getCount());
        // Opening the screen stores this flag as true, and that stored flag is what keeps the tip
        // from showing a second time.
        assertTrue(PreferenceUtils.getBoolean(drafts, "sp_key_draft_activity_video_tips_show", false));
    }

    @Test
    public void commonSettingsShowTheSavePathAndOpenTheCameraSettings() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ModuleBridge.startSettingActivity(home, true);
        SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        Intent common = clickAndTakeStarted(settings, R.id.rl_common);
        assertEquals(CommonSettingActivity.class.getName(), target(common));

        CommonSettingActivity screen = Robolectric.buildActivity(CommonSettingActivity.class, common).setup().get();
        // The expected text is read from AppConfig rather than written out, because the screen
        // must show whatever folder AppConfig resolves on this host.
        assertEquals(AppConfig.getInstance().getSaveDirectory(screen),
                ((TextView) screen.findViewById(R.id.tvw_pic_savepath)).getText().toString());
        Intent camera = clickAndTakeStarted(screen, R.id.rl_camera_setting);
        // The camera settings are reached by action and package, not by class, so the intent is
        // checked on those two fields.
        assertEquals("com.renvozo.app.meitucamera.ActivityCameraSetting", camera.getAction());
        assertEquals(screen.getPackageName(), camera.getPackage());
        // Android 10 and up (the host's SDK) keep the save path where it is.
        assertNull(clickAndTakeStarted(screen, R.id.st_choose_savepath));
        assertEquals("Sorry, Android 10 and up not support change save path.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFolderChosenInTheBrowserBecomesTheSavePath() throws Exception {
        Activity common = Robolectric.buildActivity(Activity.class).setup().get();
        String current = AppConfig.getInstance().getSaveDirectory(common);
        // A folder beside the current save directory. The browser, opened with the current path,
        // is expected to list it among that path's siblings.
        File sibling = new File(new File(current).getParentFile(), "Holiday");
        // mkdirs returns false if the folder already exists, so this needs a storage tree without
        // a Holiday folder.
        assertTrue(sibling.mkdirs());
        SavePathSettingActivity savePath = Robolectric.buildActivity(SavePathSettingActivity.class,
                new Intent(common, SavePathSettingActivity.class).putExtra("curPath", current)).setup().get();
        // The hint shows on the first visit only.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The hint flag is already stored while the dialog shows, which is what limits the hint to
        // the first visit.
        assertTrue(PreferenceUtils.getBooleanDefault(savePath, "save_path_hint_380"));

        Intent browse = clickAndTakeStarted(savePath, R.id.btn_set_save_path);
        assertEquals(current, browse.getStringExtra("curPath"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChooseFolderActivity chooser = Robolectric.buildActivity(ChooseFolderActivity.class, browse).setup().get();
        ListView folders = chooser.findViewById(R.id.listfolder);
        // A ListView creates no child rows until it is measured and laid out. Without this pass
        // the loop below would find no folder rows.
        folders.measure(1080, 1920);
        folders.layout(0, 0, 1080, 1920);
        int row = -1;
        for (int i = 0; i < folders.getChildCount(); i++) { // the last child is the list's footer
            // The footer row has no folder-name view, so name is null for it and it is skipped.
            TextView name = folders.getChildAt(i).findViewById(R.id.tvw_foldername);
            if (name != null && "Holiday".equals(name.getText().toString())) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        folders.getChildAt(row).findViewById(R.id.imgvw_choosefolder_chosen).performClick();
        // Picking a folder writes it to AppConfig at once, before any result reaches the save-path
        // screen.
        assertEquals(sibling.getPath(), AppConfig.getInstance().getSaveDirectory(chooser));
        assertEquals(4096, shadowOf(chooser).getResultCode());

        // Delivers the chooser's result code and intent to the save-path screen, together with the
        // browse intent it started, as if the chooser had finished.
        shadowOf(savePath).receiveResult(browse, 4096, shadowOf(chooser).getResultIntent());
        assertEquals(sibling.getPath(), ((TextView) savePath.findViewById(R.id.tv_save_path)).getText().toString());
    }

    @Test
    public void cleanCacheEmptiesTheCacheAndHandsTheSizeBack() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // A 2048-byte file, about 2 K, is put in the second CACHE_DIRS entry, so the listed cache
        // size reads in K.
        File cached = new File(CleanCacheActivity.CACHE_DIRS[1], "thumb.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }
        ModuleBridge.startSettingActivity(home, true);
        SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        TextView listed = settings.findViewById(R.id.tv_cached_data_size);
        // The cache size is computed in the background, so the test waits for the K reading before
        // it opens the clean screen.
        waitFor(() -> listed.getText().toString().endsWith("K"));
        Intent clean = clickAndTakeStarted(settings, R.id.st_clean_cache);
        assertEquals(CleanCacheActivity.class.getName(), target(clean));

        CleanCacheActivity screen = Robolectric.buildActivity(CleanCacheActivity.class, clean).setup().get();
        TextView size = screen.findViewById(R.id.tv_cached_data_size);
        assertEquals(listed.getText().toString(), size.getText().toString());
        screen.findViewById(R.id.rl_clean_cached_data).performClick();
        // Cleaning also finishes off the main thread, and 0M is the text once the cache is empty.
        waitFor(() -> "0M".equals(size.getText().toString()));
        assertFalse(cached.exists());

        screen.findViewById(R.id.btn_back).performClick();
        assertTrue(screen.isFinishing());
        // The clean screen's result is handed back to the settings screen, which must then show
        // the emptied size of 0M.
        shadowOf(settings).receiveResult(clean, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("0M", ((TextView) settings.findViewById(R.id.tv_cached_data_size)).getText().toString());
    }
}
