/*
 * Drives the cover picker end to end under Robolectric. A 64-byte file gives the video a real
 * path, while shadowed metadata, a red frame at time 0 and shadowed player info describe the
 * video. The launcher call opens the picker from a plain activity, and the intent it starts is fed
 * straight into a new picker. The test then fires the player's prepare and seek-complete events,
 * taps finish, and polls until the picker closes with the video path and a non-empty cover file.
 */
package com.renvozo.app.video.cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import app.bridge.MediaLauncher;

import com.renvozo.app.meitucamera.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The cover picker opens on the video its caller names and saves the chosen frame as the cover and returns it with the video. */
@RunWith(RobolectricTestRunner.class)
public class SetCoverActivityTest {

    @Test
    public void finishReturnsTheCoverOfTheVideo() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.mp4");
        // The file only has to exist at this path; what the picker reads about it comes from the
        // data source registered below.
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[64]);
        }
        // Metadata, frames and player info are all registered under this data source, so every
        // later use must pass the same absolute path.
        DataSource source = DataSource.toDataSource(video.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "7000");
        // The frame is 72 by 128, a tenth of the registered 720 by 1280 on each side, and it is
        // tied to time 0.
        Bitmap frame = Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addFrame(source, 0, frame);

        Activity publish = Robolectric.buildActivity(Activity.class).setup().get();
        MediaLauncher.openSetCover(publish, 0L, video.getAbsolutePath(), 7);
        Intent intent = shadowOf(publish).getNextStartedActivity();
        assertEquals(SetCoverActivity.class.getName(), intent.getComponent().getClassName());

        SetCoverActivity cover = Robolectric.buildActivity(SetCoverActivity.class, intent).setup().get();
        // The platform player inside the video view gets the file ready and seeks to the cover
        // time; the screen waits for that before it takes a tap.
        VideoView player = (VideoView) ((ViewGroup) cover.findViewById(R.id.mt_video_view)).getChildAt(0);
        // The 7000 here matches the duration given to the retriever, so the player and the
        // retriever agree on the video's length.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(7000, 0));
        // A separately prepared player on the same path is handed to the view's prepared listener,
        // and only then is its seek-complete event fired.
        MediaPlayer media = new MediaPlayer();
        media.setDataSource(video.getAbsolutePath());
        media.prepare();
        shadowOf(player).getOnPreparedListener().onPrepared(media);
        shadowOf(media).invokeSeekCompleteListener();
        cover.findViewById(R.id.set_cover_finish).performClick();
        // The finish work completes asynchronously. The loop waits up to 50 rounds of 20 ms, about
        // one second, and idles the main looper each round so that posted results run.
        for (int i = 0; i < 50 && !cover.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cover.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cover).getResultCode());
        Intent result = shadowOf(cover).getResultIntent();
        // The result must carry the same path that was passed to the launcher, plus a cover file
        // that has content.
        assertEquals(video.getAbsolutePath(), result.getStringExtra("CONCAT_VIDEO_PATH"));
        assertTrue(new File(result.getStringExtra("COVER_PATH")).length() > 0);
    }
}
