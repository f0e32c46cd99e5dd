/*
 * Tests the confirm page of a video opened from an import or a capture. It covers saving to the
 * album, sharing to the community composer, the bottom row's look for a full-screen video, and the
 * sticker ids a share hands over. Each test writes a fake clip, registers its size and 3000 ms
 * duration with the shadow metadata retriever, and starts the page from a plain activity. The page
 * is built from the captured intent, and the test waits until its timeline player reports that
 * duration. Saved files are found in the album folder by their MV_ prefix and .mp4 suffix.
 */
package com.renvozo.app.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renvozo.app.meitucamera.R;
import com.renvozo.app.video.cover.SetCoverActivity;
import com.renvozo.community.ui.publish.CommunityPublishActivity;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.meitupic.camera.configurable.contract.CameraFeature;
import com.renvozo.mtcommunity.usermain.UserMainActivityTest;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;
import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.publish.PublishStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import app.camera.settings.PhotoSizeConfig;
import storage.StorageUtil;
import ry.VideoCoreRunner;

/**
 * The confirm page of an imported video (as the import page opens it) previews it in the video
 * core and its save button writes it to the album, then closes.
 */
@RunWith(VideoCoreRunner.class)
public class LormeRixActivityTest {

    @Test
    public void importedVideoIsSavedToTheAlbum() throws Exception {
        // A 4096-byte clip with one nonzero byte, so that comparing it byte for byte with the
        // saved file checks real content.
        byte[] content = new byte[4096];
        content[0] = 7;
        ActivityController<Activity> importController = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<LormeRixActivity> controller = openConfirm(importController.get(), CameraConfiguration.Builder.createDefault().build(), content);
        LormeRixActivity confirm = controller.get();

        confirm.findViewById(R.id.btn_save).performClick();
        // The album is the folder PhotoSizeConfig reports as its save path, and only MV_*.mp4
        // files in it count as saved.
        File album = new File(PhotoSizeConfig.getSavePath());
        // Waits until exactly one saved clip is present, then checks that it holds the imported
        // bytes unchanged.
        CommunityServer.idleUntil(() -> saved(album).length == 1);
        File[] saved = saved(album);
        assertEquals(1, saved.length);
        assertArrayEquals(content, Files.readAllBytes(saved[0].toPath()));
        // The page shows the saved tip and closes a second later, counted from when the save's answer
        // comes back from its background thread (up to ten seconds of real time on a loaded machine).
        for (int i = 0; i < 200 && !confirm.isFinishing(); i++) {
            // Each pass sleeps 50 ms of real time and moves the looper clock on 500 ms. Once the
            // answer is back, the one-second close runs within two passes, and 200 passes bound
            // the wait at about ten seconds.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(confirm.isFinishing());
        // Pages are torn down newest first: the confirm page, then the page that opened it.
        controller.pause().stop().destroy();
        importController.pause().stop().destroy();
    }

    /**
     * In the community's publish mode the page's share button saves the video and opens the composer with it,
     * whose Pick cover opens the cover page on it.
     */
    @Test
    public void shareInPublishModeOpensTheComposerWithTheVideo() throws Exception {
        ActivityController<Activity> importController = Robolectric.buildActivity(Activity.class).setup();
        // With PUBLISH_VIDEO_TO_COMMUNITY on, the share button is expected to be shown, as the
        // assert below checks.
        CameraConfiguration publish = CameraConfiguration.Builder.createDefault()
                .setFeature(CameraFeature.PUBLISH_VIDEO_TO_COMMUNITY, true).build();
        ActivityController<LormeRixActivity> controller = openConfirm(importController.get(), publish, new byte[4096]);
        LormeRixActivity confirm = controller.get();

        assertTrue(confirm.findViewById(R.id.btn_share).isShown());
        confirm.findViewById(R.id.btn_share).performClick();
        Intent[] composer = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled, because a lambda can
        // only capture effectively final locals.
        CommunityServer.idleUntil(() -> (composer[0] = shadowOf(confirm).getNextStartedActivity()) != null);
        assertEquals(CommunityPublishActivity.class.getName(), composer[0].getComponent().getClassName());
        CommunityPublishActivity publishPage = Robolectric.buildActivity(CommunityPublishActivity.class, composer[0]).setup().get();
        ShadowLooper.idleMainLooper();
        // Finds the view showing the Pick cover string anywhere in the composer's window.
        View pickCover = UserMainActivityTest.shownText(publishPage.getWindow().getDecorView(), publishPage.getString(com.renvozo.framework.R.string.community_publish_pick_cover));
        pickCover.performClick();
        Intent cover = shadowOf(publishPage).getNextStartedActivity();
        assertEquals(SetCoverActivity.class.getName(), cover.getComponent().getClassName());
        // The cover page must get the saved album file under CONCAT_VIDEO_PATH, not the cache
        // clip. Comparing File objects compares their paths.
        assertEquals(saved(new File(PhotoSizeConfig.getSavePath()))[0], new File(cover.getStringExtra("CONCAT_VIDEO_PATH")));
        controller.pause().stop().destroy();
        importController.pause().stop().destroy();
    }

    /**
     * A video of the screen's shape (a phone's portrait video, as the camera's Album picks it) fills the page: the row's
     * words are white over the row's shade, which is darker than they are, so they can be read.
     */
    @Test
    public void aFullScreenVideosRowIsReadableOverItsShade() throws Exception {
        ActivityController<Activity> importController = Robolectric.buildActivity(Activity.class).setup();
        // Using the short side as width and the long side as height gives a portrait clip of
        // exactly the screen's shape.
        ScreenInfo screen = ScreenInfo.getInstance();
        ActivityController<LormeRixActivity> controller = openConfirm(importController.get(), CameraConfiguration.Builder.createDefault().build(),
                new byte[4096], screen.getShortSide(), screen.getLongSide());
        LormeRixActivity confirm = controller.get();

        View shade = confirm.findViewById(R.id.white_bg_defender);
        TextView save = confirm.findViewById(R.id.tv_save);
        assertTrue(shade.isShown() && save.isShown());
        assertEquals(Color.WHITE, save.getCurrentTextColor());
        // The shade's solid color must have a luminance below white's, which is 1, so the white
        // words stand out against it.
        assertTrue(Color.luminance(((ColorDrawable) shade.getBackground()).getColor()) < Color.luminance(save.getCurrentTextColor()));
        controller.pause().stop().destroy();
        importController.pause().stop().destroy();
    }

    /** Sharing a captured video hands the composer each of its sticker ids once, also one whose digits are inside an earlier id. */
    @Test
    public void shareOfACapturedVideoPassesEachStickerIdOnce() throws Exception {
        ActivityController<Activity> cameraController = Robolectric.buildActivity(Activity.class).setup();
        CameraConfiguration publish = CameraConfiguration.Builder.createDefault()
                .setFeature(CameraFeature.PUBLISH_VIDEO_TO_COMMUNITY, true).build();
        File video = clip(new byte[4096], 1280, 720);
        // Ids 12, 2, 12 are passed, and 3000 equals the clip's registered duration. The expected
        // "12,2" keeps first-seen order and drops the second 12, but keeps 2 even though its digit
        // appears inside 12.
        LormeRixActivity.startFromCapture(cameraController.get(), publish, new String[]{video.getPath()}, 3000, true,
                Arrays.asList(12L, 2L, 12L), 0, null);
        ActivityController<LormeRixActivity> controller = confirmOpenedBy(cameraController.get());
        LormeRixActivity confirm = controller.get();

        confirm.findViewById(R.id.btn_share).performClick();
        CommunityServer.idleUntil(() -> shadowOf(confirm).getNextStartedActivity() != null);
        assertEquals("12,2", PublishStore.INSTANCE.getExtraText());
        controller.pause().stop().destroy();
        cameraController.pause().stop().destroy();
    }

    /**
     * Defaults to a 1280 x 720 landscape clip, which is not the shape of a phone's portrait
     * screen.
     */
    private static ActivityController<LormeRixActivity> openConfirm(Activity importPage, CameraConfiguration config, byte[] content) throws Exception {
        return openConfirm(importPage, config, content, 1280, 720);
    }

    /** The confirm page of a video with the content and size, imported as the import page opens it, once its player has the video. */
    private static ActivityController<LormeRixActivity> openConfirm(Activity importPage, CameraConfiguration config, byte[] content, int width, int height) throws Exception {
        File video = clip(content, width, height);
        LormeRixActivity.startFromImport(importPage, config, video.getPath());
        return confirmOpenedBy(importPage);
    }

    /**
     * Each call overwrites the same clip.mp4 in the cache and registers its metadata again.
     * External storage is marked mounted and StorageUtil is reset before StatFs counts are
     * registered for the storage directory: 100 000 blocks, 50 000 free and 50 000 available.
     * Space queries on that directory then return these counts.
     */
    private static File clip(byte[] content, int width, int height) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageUtil.reset();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000);
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(content);
        }
        // Metadata is keyed by a DataSource for the absolute path, so a retriever opened on that
        // same path reads the width, the height and a 3000 ms duration.
        DataSource source = DataSource.toDataSource(video.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        return video;
    }

    /**
     * Reads the intent the page started and checks that it targets the confirm page, then builds
     * that page. It idles until the page's timeline player exists and reports the 3000 ms
     * registered for the clip.
     */
    private static ActivityController<LormeRixActivity> confirmOpenedBy(Activity page) throws Exception {
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(LormeRixActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<LormeRixActivity> controller = Robolectric.buildActivity(LormeRixActivity.class, intent).setup();
        LormeRixActivity confirm = controller.get();
        CommunityServer.idleUntil(() -> confirm.getTimelinePlayer() != null && confirm.getTimelinePlayer().getDuration() == 3000);
        assertEquals(3000, confirm.getTimelinePlayer().getDuration());
        return controller;
    }

    /**
     * listFiles returns null when the folder is missing or unreadable. That case becomes an empty
     * array, so it counts as nothing saved.
     */
    private static File[] saved(File album) {
        File[] files = album.listFiles((d, name) -> name.startsWith("MV_") && name.endsWith(".mp4"));
        return files == null ? new File[0] : files;
    }
}
