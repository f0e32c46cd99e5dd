package com.renvozo.app.video.cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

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
import org.robolectric.shadows.util.DataSource;

/** The cover picker opens on the video its caller names and returns the chosen time with the video. */
@RunWith(RobolectricTestRunner.class)
public class SetCoverActivityTest {

    @Test
    public void finishReturnsTheCoverOfTheVideo() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[64]);
        }
        DataSource source = DataSource.toDataSource(video.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "7000");

        Activity publish = Robolectric.buildActivity(Activity.class).setup().get();
        MediaLauncher.openSetCover(publish, 0L, video.getAbsolutePath(), 7);
        Intent intent = shadowOf(publish).getNextStartedActivity();
        assertEquals(SetCoverActivity.class.getName(), intent.getComponent().getClassName());

        SetCoverActivity cover = Robolectric.buildActivity(SetCoverActivity.class, intent).setup().get();
        cover.findViewById(R.id.set_cover_finish).performClick();
        for (int i = 0; i < 50 && !cover.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cover.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cover).getResultCode());
        assertEquals(video.getAbsolutePath(), shadowOf(cover).getResultIntent().getStringExtra("CONCAT_VIDEO_PATH"));
    }
}
