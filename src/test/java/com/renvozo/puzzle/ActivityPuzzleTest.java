package com.renvozo.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.meitupic.modularembellish.EmbellishHub;
import com.renvozo.meitupic.meltenor.core.entities.PatchedWorldEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.time.Duration;

import app.bridge.PuzzleLauncher;
import ry.MaterialLists;

/** Photos picked in the album for a collage open the puzzle editor with one piece each. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPuzzleTest {

    private static ImageInfo photo(File dir, String name, int color) throws Exception {
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageInfo info = new ImageInfo();
        info.setImagePath(file.getPath());
        info.setImageUri(Uri.fromFile(file));
        info.setImageName(name);
        info.setWidth(60);
        info.setHeight(80);
        return info;
    }

    /** The screen the puzzle launcher opens for two picked photos (a red and a blue one). */
    static Intent openedForTwoPhotos() throws Exception {
        return openedFor(Color.RED, Color.BLUE);
    }

    /** The screen the puzzle launcher opens for photos picked in the album, one of each colour. */
    static Intent openedFor(int... colors) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        ArrayList<ImageInfo> picked = new ArrayList<>();
        for (int i = 0; i < colors.length; i++) {
            picked.add(photo(dir, "photo" + i + ".jpg", colors[i]));
        }
        Activity album = Robolectric.buildActivity(Activity.class).setup().get();
        // The album's result for the home's puzzle request (13) as CameraLauncher hands it on.
        Intent result = new Intent().putParcelableArrayListExtra("extra_key_puzzle_image_info", picked)
                .putExtra("FromTo", 3);
        PuzzleLauncher.startPuzzleActivity(album, result);
        return shadowOf(album).getNextStartedActivity();
    }

    /** The layout on the puzzle's preview once it has opened (its poster applied, and the clock a second on). */
    static PatchedWorldEntity openedPoster(ActivityPuzzle puzzle) throws InterruptedException {
        int settled = 0;
        for (int i = 0; i < 220 && settled < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settled += puzzle.getPreviewController().getPatchedWorldEntity() != null ? 1 : 0;
        }
        assertNotNull(puzzle.getPreviewController().getPatchedWorldEntity());
        return puzzle.getPreviewController().getPatchedWorldEntity();
    }

    @Test
    public void albumPicksOpenTheCollageEditor() throws Exception {
        Intent opened = openedForTwoPhotos();
        assertEquals(ActivityPuzzle.class.getName(), opened.getComponent().getClassName());

        ActivityPuzzle puzzle = Robolectric.buildActivity(ActivityPuzzle.class, opened).setup().get();
        assertFalse(puzzle.isFinishing());
        // It opens on Poster with the built-in two-photo poster (MelteNor/3012) holding the photos.
        assertEquals(3012000007L, openedPoster(puzzle).getMaterialId());
        assertEquals(R.id.rb_puzzle_poster, ((RadioGroup) puzzle.findViewById(R.id.bottom_menu)).getCheckedRadioButtonId());

        // On Template, the two-photo template of the built-in materials (assets MelteNor/3001) is
        // listed, and save hands the collage on.
        puzzle.findViewById(R.id.rb_puzzle_template).performClick();
        RecyclerView templates = MaterialLists.waitFor(puzzle, 3001902002L);
        assertNotNull(templates);
        MaterialLists.tap(templates, 3001902002L);
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Intent next = save(puzzle);
        assertEquals("3001902002", next.getStringExtra("extra_applied_material_id"));
        assertEquals("2", next.getStringExtra("extra_key_photo_amount"));

        // The share page it opens saves the collage into the save folder.
        assertNotNull(savedBy(next));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pixels drawn on a Canvas are checked
    public void threePhotosSaveOnTheirBuiltInPoster() throws Exception {
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        ActivityPuzzle puzzle = Robolectric.buildActivity(ActivityPuzzle.class, openedFor(colors)).setup().get();
        // It opens on the built-in three-photo poster (MelteNor/3013), which Save hands to the share page.
        assertEquals(3013000056L, openedPoster(puzzle).getMaterialId());
        Intent next = save(puzzle);
        Bitmap collage = savedBy(next);
        // The saved picture holds each photo: a stretch of each one's colour.
        for (int color : colors) {
            assertTrue("colour " + Integer.toHexString(color), EmbellishHub.pixelsNear(collage, color) > collage.getWidth() * collage.getHeight() / 10);
        }
    }

    /** Preview on a collage of photos only: it has no video to preview, so no preview page opens. */
    @Test
    public void previewOfAPhotoCollageOpensNoVideoPreview() throws Exception {
        ActivityPuzzle puzzle = Robolectric.buildActivity(ActivityPuzzle.class, openedForTwoPhotos()).setup().get();
        openedPoster(puzzle);
        puzzle.findViewById(R.id.edit_preview).performClick();
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertNull(shadowOf(puzzle).getNextStartedActivity());
    }

    /** Save on the puzzle: the page it hands the collage on to. */
    private static Intent save(ActivityPuzzle puzzle) throws InterruptedException {
        puzzle.findViewById(R.id.btn_save).performClick();
        Intent next = null;
        for (int i = 0; i < 200 && next == null && !puzzle.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            next = shadowOf(puzzle).getNextStartedActivity();
        }
        assertNotNull(next);
        return next;
    }

    /** The collage that the share page, opened as the puzzle hands it on, saves into the save folder. */
    private static Bitmap savedBy(Intent next) {
        Robolectric.buildActivity(com.mt.mtxx.mtxx.share.SaveAndShareActivity.class, next).setup();
        java.io.File[] saved = new java.io.File(com.renvozo.mtxx.global.config.AppPaths.getSaveDirectory())
                .listFiles((folder, name) -> name.startsWith("MTXX_2_"));
        assertEquals(1, saved.length);
        return android.graphics.BitmapFactory.decodeFile(saved[0].getPath());
    }
}
