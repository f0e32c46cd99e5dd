package com.renvozo.puzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.widget.TextView;

import com.renvozo.image_process.VideoPuzzleModel;
import com.renvozo.mtcommunity.CommunityServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import ry.VideoCoreRunner;

/**
 * The collage's video preview, opened as the collage editor's preview/save opens it with the
 * stitched model: it plays the stitched timeline and its save writes the video and hands it to the
 * media scanner.
 */
@RunWith(VideoCoreRunner.class)
public class VideoPuzzleConfirmActivityTest {

    @Test
    public void playsAndSavesTheStitchedVideo() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        byte[] clip = {1, 2, 3, 4};
        File video = new File(dir, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(clip);
        }
        // The model as the collage editor's world builds it: a background and one video cell.
        VideoPuzzleModel model = new VideoPuzzleModel();
        model.setVideoWidth(640);
        model.setVideoHeight(480);
        model.setScale(1f);
        VideoPuzzleModel.PuzzleItem background = new VideoPuzzleModel.PuzzleItem();
        background.resRect = new Rect(0, 0, 640, 480);
        model.setBackgroundItem(background);
        VideoPuzzleModel.PuzzleItem cell = new VideoPuzzleModel.PuzzleItem();
        cell.path = video.getPath();
        cell.duration = 3000;
        cell.resRect = new Rect(0, 0, 640, 480);
        cell.cropRect = new Rect(0, 0, 640, 480);
        model.setContentItems(Collections.singletonList(cell));
        model.setForegroundItems(new ArrayList<>());
        model.setContentDir(dir.getPath() + File.separator);
        model.setVideoPathList(new String[]{video.getPath()});
        model.setTotalDuration(3000);

        ActivityController<Activity> puzzleController = Robolectric.buildActivity(Activity.class).setup();
        VideoPuzzleConfirmActivity.start(puzzleController.get(), model, true, null);
        Intent intent = shadowOf(puzzleController.get()).getNextStartedActivity();
        ActivityController<VideoPuzzleConfirmActivity> controller = Robolectric.buildActivity(VideoPuzzleConfirmActivity.class, intent).setup();
        controller.recreate(); // turning the device keeps the page and its stitched video
        VideoPuzzleConfirmActivity confirm = controller.get();
        assertFalse(confirm.isFinishing());
        // The core's player is the app's one player: it may still hold an earlier screen's
        // timeline until this page's stitched one is prepared.
        CommunityServer.idleUntil(() -> confirm.getPlayer() != null && confirm.getPlayer().isPlaying()
                && confirm.getPlayer().getDuration() == 3000);
        assertTrue(confirm.getPlayer().isPlaying());
        assertEquals(3000, confirm.getPlayer().getDuration());
        assertEquals("00:03", ((TextView) confirm.findViewById(R.id.tv_video_duration)).getText().toString());

        // The saved video is handed to the media scanner, whose answer closes the page with it.
        confirm.findViewById(R.id.tv_save_share).performClick();
        CommunityServer.idleUntil(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertTrue(saved.startsWith(ActivityPuzzle.creativeDirectory));
        assertArrayEquals(clip, Files.readAllBytes(Paths.get(saved)));
        controller.pause().stop().destroy();
        puzzleController.pause().stop().destroy();
    }
}
