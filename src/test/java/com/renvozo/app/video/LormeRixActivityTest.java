package com.renvozo.app.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import com.renvozo.app.meitucamera.R;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;
import com.renvozo.mtcommunity.CommunityServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageUtil.reset();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000);
        byte[] content = new byte[4096];
        content[0] = 7;
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(content);
        }
        DataSource source = DataSource.toDataSource(video.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");

        ActivityController<Activity> importController = Robolectric.buildActivity(Activity.class).setup();
        LormeRixActivity.startFromImport(importController.get(), CameraConfiguration.Builder.createDefault().build(), video.getPath());
        Intent intent = shadowOf(importController.get()).getNextStartedActivity();
        assertEquals(LormeRixActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<LormeRixActivity> controller = Robolectric.buildActivity(LormeRixActivity.class, intent).setup();
        LormeRixActivity confirm = controller.get();
        CommunityServer.idleUntil(() -> confirm.getTimelinePlayer() != null && confirm.getTimelinePlayer().getDuration() == 3000);
        assertEquals(3000, confirm.getTimelinePlayer().getDuration());

        confirm.findViewById(R.id.btn_save).performClick();
        File album = new File(PhotoSizeConfig.getSavePath());
        CommunityServer.idleUntil(() -> saved(album).length == 1);
        File[] saved = saved(album);
        assertEquals(1, saved.length);
        assertArrayEquals(content, Files.readAllBytes(saved[0].toPath()));
        // The page shows the saved tip and closes a second later, counted from when the save's answer
        // comes back from its background thread (up to ten seconds of real time on a loaded machine).
        for (int i = 0; i < 200 && !confirm.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(confirm.isFinishing());
        controller.pause().stop().destroy();
        importController.pause().stop().destroy();
    }

    private static File[] saved(File album) {
        File[] files = album.listFiles((d, name) -> name.startsWith("MV_") && name.endsWith(".mp4"));
        return files == null ? new File[0] : files;
    }
}
