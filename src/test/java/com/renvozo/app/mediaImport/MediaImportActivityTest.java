/*
 * Checks the path from a camera screen to the import page and on to the confirm page for a video
 * of 600000 ms. The 64-byte file gets its width, height and duration from
 * ShadowMediaMetadataRetriever, keyed by the file's path, so the import page reads 1280×720
 * without real video data. MediaLauncher.openMediaImport starts the import page. The test clicks
 * the first Button found in that page's content view and expects the next started intent to target
 * LormeRixActivity.
 */
package com.renvozo.app.mediaImport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.bridge.MediaLauncher;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.app.video.LormeRixActivity;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** A long imported video opens the import page; its confirm button hands the video to the confirm page. */
@RunWith(RobolectricTestRunner.class)
public class MediaImportActivityTest {

    @Test
    public void longVideoOpensImportThenConfirmPage() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[64]);
        }
        // Metadata is registered against a DataSource built from the absolute path, so the page
        // must open the retriever on that same path for these values to be returned.
        DataSource source = DataSource.toDataSource(video.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        // 600000 ms is ten minutes, and the same duration is set on the ImageInfo below, so both
        // sources agree.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "600000");
        ImageInfo info = new ImageInfo();
        info.setImagePath(video.getAbsolutePath());
        info.setDuration(600000);

        Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
        MediaLauncher.openMediaImport(camera, CameraConfiguration.Builder.createDefault().build(), info);
        Intent intent = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaImportActivity.class.getName(), intent.getComponent().getClassName());

        MediaImportActivity importPage = Robolectric.buildActivity(MediaImportActivity.class, intent).setup().get();
        // Idling lets the page run the work it posted during setup before the button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The first Button in a depth-first walk of the content view is taken as the confirm
        // button.
        findButton(importPage.findViewById(android.R.id.content)).performClick();
        Intent confirm = shadowOf(importPage).getNextStartedActivity();
        assertEquals(LormeRixActivity.class.getName(), confirm.getComponent().getClassName());
    }

    /**
     * Searches depth-first, visiting children in index order. It returns null when there is no
     * Button at all, in which case the click above throws NullPointerException.
     */
    private static Button findButton(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
