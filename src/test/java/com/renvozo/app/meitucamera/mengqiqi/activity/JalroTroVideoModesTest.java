/*
 * Exercises the after-shot page in actions 1 and 2 with a recorded video, under VideoCoreRunner.
 * Before each test, setup mounts external storage, reports free space, writes a five-byte MP4 into
 * the JalroTro video directory and registers width, height and duration for that path with the
 * metadata retriever shadow. open launches the page through its launch method and idles for a
 * fixed second. Action 1 shows the mute control and saves an MV_ MP4 whose bytes equal the five
 * written, while action 2 hides mute and lays one white text sticker over a 3:4 preview.
 */
package com.renvozo.app.meitucamera.mengqiqi.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.renvozo.app.meitucamera.R;
import com.renvozo.meitupic.meltenor.core.sticker.StickerTextView;
import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.util.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import app.camera.settings.PhotoSizeConfig;
import storage.StorageUtil;
import ry.VideoCoreRunner;

/**
 * The cute-photo after-shot page in its video and GIF modes: the shot video plays in the video
 * core's preview; in video mode the save button exports it to the album (the player stand-in's
 * save copies the source).
 */
@RunWith(VideoCoreRunner.class)
public class JalroTroVideoModesTest {
    /**
     * The shot's whole content; the saved album file is compared with it byte for byte, so any
     * change to the data on export fails the test.
     */
    private static final byte[] SHOT = {1, 2, 3, 4, 5};

    @Rule
    public final CommunityServer server = new CommunityServer();

    private ActivityController<Activity> hostController;
    private ActivityController<ActivityJalroTroPostAndShare> controller;

    @Before
    public void shootVideo() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageUtil.reset();
        // Registers 100000 total blocks, 50000 free and 50000 available on external storage, so
        // any free-space check made through StatFs finds room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000);
        File video = new File(StoragePaths.getVideoJalroTroDir(), "shot.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(SHOT);
        }
        // The metadata is keyed by the same absolute path the file was written to; a retriever
        // opened on another path would see none of it.
        DataSource source = DataSource.toDataSource(video.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "480");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "640");
        // 480 by 640 gives the 3:4 proportion that the GIF test checks on the layout; the duration
        // is in milliseconds, 3000 for a 3 s shot.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
    }

    @After
    public void close() {
        // A field stays null when a test failed before open, so each one is checked before its
        // lifecycle is ended.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (hostController != null) {
            hostController.pause().stop().destroy();
        }
    }

    /**
     * Takes the page's action value and returns the page only after a fixed idling period.
     */
    private ActivityJalroTroPostAndShare open(int action) throws InterruptedException {
        hostController = Robolectric.buildActivity(Activity.class).setup();
        ActivityJalroTroPostAndShare.launch(hostController.get(), action, null, null, 0, null);
        Intent intent = shadowOf(hostController.get()).getNextStartedActivity();
        assertEquals(ActivityJalroTroPostAndShare.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(ActivityJalroTroPostAndShare.class, intent).setup();
        ActivityJalroTroPostAndShare page = controller.get();
        // The video core builds the shot's timeline in the background, then the preview plays.
        for (int i = 0; i < 20; i++) {
            // No condition is polled: 20 passes of 50 ms always take about 1 s, and during that
            // time the main looper runs whatever the video core posts.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return page;
    }

    @Test
    public void videoModePlaysTheShotAndSavesItToTheAlbum() throws Exception {
        ActivityJalroTroPostAndShare page = open(1);
        assertEquals(View.VISIBLE, page.findViewById(R.id.mute).getVisibility());

        page.findViewById(R.id.save).performClick();
        // Waits only for the save button to turn disabled; the file checks after it count on the
        // export being done by then.
        CommunityServer.idleUntil(() -> !page.findViewById(R.id.save).isEnabled());
        assertFalse(page.findViewById(R.id.save).isEnabled());
        // Only names starting with MV_ and ending in .mp4 count, so other files in the save path
        // are ignored.
        File[] saved = new File(PhotoSizeConfig.getSavePath()).listFiles((d, name) -> name.startsWith("MV_") && name.endsWith(".mp4"));
        assertNotNull(saved);
        assertEquals(1, saved.length);
        // Equal bytes mean the exported file is an exact copy of the five bytes written in setup.
        assertArrayEquals(SHOT, Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the sticker's text is measured and drawn on a Canvas
    public void gifModeLaysTheTextStickerOverThePreview() throws Exception {
        ActivityJalroTroPostAndShare page = open(2);
        assertEquals(View.GONE, page.findViewById(R.id.mute).getVisibility());
        StickerTextView sticker = page.findViewById(R.id.stickerTextView);
        View video = page.findViewById(R.id.videoParent);
        // The sticker lies over the preview, both sized by the shot's 3:4 sides.
        assertEquals(video.getLayoutParams().width, sticker.getLayoutParams().width);
        // This uses integer arithmetic: a preview 360 wide gives 360 * 4 / 3 = 480 for the
        // sticker's height, matching the 480 by 640 metadata.
        assertEquals(video.getLayoutParams().width * 4 / 3, sticker.getLayoutParams().height);
        // The sticker holds the default text drawn in white.
        assertEquals(1, sticker.getDragImageEntities().size());
        // The text entity's bitmap is scanned pixel by pixel; a single exactly white pixel is
        // enough to show that text was drawn.
        Bitmap text = sticker.getDragImageEntities().get(0).mDragImage;
        int white = 0;
        for (int y = 0; y < text.getHeight(); y++) {
            for (int x = 0; x < text.getWidth(); x++) {
                if (text.getPixel(x, y) == Color.WHITE) {
                    white++;
                }
            }
        }
        assertTrue("no text drawn", white > 0);
    }
}
