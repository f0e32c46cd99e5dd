package com.renvozo.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.puzzle.entity.VideoDurationEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The collage's crop button opens the video trim screen; OK hands the trimmed intervals back. */
@RunWith(RobolectricTestRunner.class)
// A phone's screen: the trim bar is wider than the 20 s range, so the frame strip must reach the handles.
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ActivityVideoCropTest {

    static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A photo and a 30 s video picked for a collage. */
    static Intent photoAndVideoCollage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File photoFile = new File(dir, "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(photoFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageInfo photo = new ImageInfo();
        photo.setImagePath(photoFile.getPath());
        photo.setImageUri(Uri.fromFile(photoFile));
        photo.setWidth(60);
        photo.setHeight(80);
        File videoFile = new File(dir, "clip.mp4");
        new FileOutputStream(videoFile).close();
        ImageInfo video = new ImageInfo();
        video.setImagePath(videoFile.getPath());
        video.setImageUri(Uri.fromFile(videoFile));
        video.setType(ImageInfo.TYPE_VIDEO);
        video.setWidth(640);
        video.setHeight(360);
        video.setDuration(30000L);
        ArrayList<ImageInfo> picked = new ArrayList<>();
        picked.add(photo);
        picked.add(video);
        // The album's picks as PuzzleLauncher hands them to the collage editor.
        return new Intent(RuntimeEnvironment.getApplication(), ActivityPuzzle.class)
                .putParcelableArrayListExtra("extra_key_puzzle_image_info", picked).putExtra("FromTo", 3);
    }

    @Test
    public void cropButtonOpensTheTrimScreenWhichHandsBackTheInterval() throws Exception {
        ActivityPuzzle puzzle = Robolectric.buildActivity(ActivityPuzzle.class, photoAndVideoCollage()).setup().get();
        idle();
        puzzle.findViewById(R.id.edit_crop).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(puzzle).getNextStartedActivityForResult();
        assertEquals(ActivityVideoCrop.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(5, opened.requestCode);

        ActivityVideoCrop crop = Robolectric.buildActivity(ActivityVideoCrop.class, opened.intent).setup().get();
        idle();
        // The trim screen lists the video only, not the photo.
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) crop.findViewById(R.id.rv_video))
                .getAdapter().getItemCount());
        crop.findViewById(R.id.finish).performClick();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        ArrayList<VideoDurationEntity> durations =
                shadowOf(crop).getResultIntent().getParcelableArrayListExtra("key_video_duration");
        // One interval per video, in the collage's order.
        assertEquals(1, durations.size());
        // Untouched, the 30 s video keeps the editor's first crop: the first 20 s (the 20 s tab),
        // within the 100 ms the screen itself takes for a tab's length.
        VideoDurationEntity interval = durations.get(0);
        String got = interval.startTime + ".." + interval.endTime;
        assertTrue(got, Math.abs(interval.startTime) < 100);
        assertTrue(got, Math.abs(interval.getCropDuration() - 20000L) < 100);
    }
}
