package com.renvozo.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.meitupic.meltenor.core.entities.NewPuzzlePosterEntity;
import com.renvozo.meitupic.meltenor.core.entities.PatchedWorldEntity;
import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.toolcollection.videoeditor.TipsScreensTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ry.MaterialLists;

/** The puzzle's lists of materials from the server (the app server stand-in, on a phone's Wi-Fi). */
@RunWith(RobolectricTestRunner.class)
public class PuzzleMaterialsTest {

    @Rule
    public CommunityServer server = new CommunityServer();

    /** A poster from the server: a tap downloads it, and the download puts it on the preview. */
    @Test
    public void downloadedPosterIsApplied() throws Exception {
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(pack)) {
            zip.putNextEntry(new ZipEntry("PuzzleInfo.xml"));
            zip.write(("<puzzle><width>600</width><height>800</height><puzzlePieces>"
                    + "<photoPuzzle><frameRectArray><frameRect>{{0, 0}, {600, 400}}</frameRect></frameRectArray><photoIndex>0</photoIndex></photoPuzzle>"
                    + "<photoPuzzle><frameRectArray><frameRect>{{0, 400}, {600, 400}}</frameRect></frameRectArray><photoIndex>1</photoIndex></photoPuzzle>"
                    + "</puzzlePieces></puzzle>").getBytes("UTF-8"));
        }
        assertEquals(200, TipsScreensTest.post("https://photocdn.example/puzzle/poster.zip", pack.toByteArray()));
        assertEquals(200, TipsScreensTest.post("https://service.example/api/json/puzzle_detail_id_306.json",
                ("{\"categories\":[{\"category_id\":3012,\"sub_categories\":[{\"sub_category_id\":3012001,\"type\":0,"
                        + "\"items\":[{\"material_id\":3012001001,\"type\":0,\"zip_url\":\"https://photocdn.example/puzzle/poster.zip\"}]}]}]}")
                        .getBytes("UTF-8")));
        Intent opened = ActivityPuzzleTest.openedForTwoPhotos();
        // The window shows once the server's poster is in the list: the list takes it on a background thread,
        // and a layout at that moment could give a row the manage entry's holder.
        ActivityController<ActivityPuzzle> controller = Robolectric.buildActivity(ActivityPuzzle.class, opened);
        ActivityPuzzle puzzle = controller.create().start().postCreate(null).resume().get();
        RecyclerView posters = MaterialLists.waitFor(puzzle, 3012001001L);
        assertNotNull(posters);
        controller.visible().topActivityResumed(true);
        // The puzzle opens on its posters, the built-in one applied.
        assertEquals(3012000007L, ActivityPuzzleTest.openedPoster(puzzle).getMaterialId());
        MaterialLists.tap(posters, 3012001001L);
        PatchedWorldEntity shown = null;
        for (int i = 0; i < 200 && (shown == null || shown.getMaterialId() != 3012001001L); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            shown = puzzle.getPreviewController().getPatchedWorldEntity();
        }
        assertNotNull(shown);
        assertEquals(3012001001L, shown.getMaterialId());
    }

    /** A downloaded poster's clip runs 24 frames a second: 36 frames last a second and a half. */
    @Test
    public void aPosterOf36FramesLastsASecondAndAHalf() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "poster36");
        dir.mkdirs();
        Files.write(new File(dir, "PuzzleInfo.xml").toPath(), ("<puzzle><width>600</width><height>800</height><puzzlePieces>"
                + "<photoPuzzle><frameRectArray><frameRect>{{0, 0}, {600, 800}}</frameRect></frameRectArray><photoIndex>0</photoIndex></photoPuzzle>"
                + "</puzzlePieces></puzzle>").getBytes("UTF-8"));
        Files.write(new File(dir, "configuration.plist").toPath(), ("<plist version=\"1.0\"><dict><key>Clip</key><dict>"
                + "<key>Duration</key><string>36</string></dict></dict></plist>").getBytes("UTF-8"));
        NewPuzzlePosterEntity poster = new NewPuzzlePosterEntity();
        poster.setContentDir(dir.getPath());
        assertTrue(poster.initExtraFieldsIfNeed());
        assertEquals(1500L, poster.getDuration());
    }
}
