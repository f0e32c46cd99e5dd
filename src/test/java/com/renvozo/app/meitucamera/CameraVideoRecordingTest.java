/*
 * Records video from the camera page reached through the home's camera button. setUp registers a
 * back and a front camera. The RecordingDevice shadow replaces MediaRecorder and remembers the
 * last recorder started in a static field. On stop, it writes a small file and registers its
 * width, height and a 1500 ms duration as metadata. startRecordingFromHome opens the camera, waits
 * with waitFor for the camera to open, hands the preview a surface, waits for preview, then
 * switches to the video tab and presses the shutter. One test stops with the shutter and one with
 * back, and tearDown destroys the activity and clears the shared camera and PictureData state.
 */
package com.renvozo.app.meitucamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvozo.app.video.LormeRixActivity;
import com.renvozo.toolcollection.videoeditor.MainActivity;
import com.renvozo.util.StoragePaths;
import com.renvozo.video.editor.player.MTMVPlayerModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import camera.effect.PictureData;

/**
 * The home's camera records video: in the video tab the shutter records a section through the
 * device's recorder while the top menu shows its time; a second press stops it and the video
 * confirm page opens on the section's file. Back while recording throws the section away.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraVideoRecordingTest.RecordingDevice.class)
public class CameraVideoRecordingTest {

    /**
     * The controller is kept in a field so tearDown can destroy the camera page even when an
     * assertion fails; it stays null if the test fails before the page is built.
     */
    private ActivityController<ActivityCamera> controller;

    @Before
    public void setUp() {
        // Camera id 0 faces back with orientation 90 and id 1 faces front with orientation 270, so
        // the page finds a camera of each facing.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // The static recorder is reset so that a recorder from an earlier test cannot satisfy the
        // later "recording" check.
        RecordingDevice.last = null;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The lifecycle is walked in order, pause, stop, destroy, so the page releases its
            // camera and recorder before the next test.
            controller.pause().stop().destroy();
        }
        // Camera infos are static in ShadowCamera and would pile up across tests without this
        // clear.
        ShadowCamera.clearCameraInfo();
        PictureData.clear();
    }

    @Test
    public void videoTabRecordsAndTheConfirmPageOpensOnTheVideo() throws Exception {
        ActivityCamera camera = startRecordingFromHome();
        ShadowMediaRecorder recorder = RecordingDevice.last;
        String path = recorder.getOutputPath();
        // The path is also the failure message, so a wrong folder shows in the report.
        assertTrue(path, path.startsWith(StoragePaths.getVideoDir()));

        // The top menu shows the time recorded (the screen's animations move the clock on too).
        while (camera.getCameraFragment().getRecordingDuration() < 1500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        TextView time = camera.findViewById(R.id.tv_record_time);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("1.5 s", time.getText().toString());

        // A second press stops it: the video confirm page opens on the section recorded.
        camera.findViewById(R.id.btn_camera_action).performClick();
        // After the second press the recorder must be released, not just stopped.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        Intent next = shadowOf(camera).getNextStartedActivity();
        assertEquals(LormeRixActivity.class.getName(), next.getComponent().getClassName());
        MTMVPlayerModel model = (MTMVPlayerModel) next.getSerializableExtra("player_model");
        // The model must list exactly one path, the file the recorder wrote.
        assertArrayEquals(new String[]{path}, model.getVideoPathList());
        assertEquals(1, camera.videoSections.size());
        // The model's duration must equal the one section's stored length.
        assertEquals((long) camera.videoSections.get(0), model.getVideoDuration());
    }

    @Test
    public void backWhileRecordingLeavesNoSection() throws Exception {
        ActivityCamera camera = startRecordingFromHome();
        ShadowMediaRecorder recorder = RecordingDevice.last;
        // 800 ms is short of the 1500 ms the stopped file reports, so back is pressed mid-section.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));

        camera.onBackPressed();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // RecordingDevice.stop always writes this file, so a missing file means the page either
        // never stopped the recorder or deleted the file afterwards.
        assertFalse(new File(recorder.getOutputPath()).exists());
        assertTrue(camera.videoSections.isEmpty());
        assertEquals(0, camera.getTopMenuFragment().getTakeVideoBar().getCurrentVideoDuration());
        assertEquals(View.GONE, camera.findViewById(R.id.tv_record_time).getVisibility());
        assertFalse(camera.isFinishing());
        // Back while recording discards only the section; it neither closes the page nor opens the
        // confirm page.
        assertEquals(null, shadowOf(camera).getNextStartedActivity());
    }

    /** Opens the camera from the home's button as the app does, and records in the video tab. */
    private ActivityCamera startRecordingFromHome() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The registered figures are 100 000 total blocks, 50 000 free and 50 000 available, so
        // any free-space query on external storage sees half the blocks free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The home ignores a tap within a second of the last one (wall clock).
        Thread.sleep(1100);
        home.findViewById(com.renvozo.toolcollection.videoeditor.R.id.btn_camera).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // setup() returns the controller, which is stored in the field for tearDown.
        controller = Robolectric.buildActivity(ActivityCamera.class, intent).setup();
        final CameraFragment fragment = controller.get().getCameraFragment();
        assertTrue("camera opened", waitFor(() -> fragment.getMTCamera() != null && fragment.getMTCamera().isCameraOpened()));
        // The preview view gets its surface (the display's part, which the test plays).
        ViewGroup page = (ViewGroup) fragment.getView();
        // Only direct children of the fragment's root are searched, and every TextureView found
        // gets a new SurfaceTexture sized 720×1280.
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof TextureView) {
                ((TextureView) page.getChildAt(i)).getSurfaceTextureListener()
                        .onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
            }
        }
        // Recording needs a running preview, so the shutter is not pressed until the camera
        // reports the PREVIEWING state.
        assertTrue("preview started", waitFor(() -> "PREVIEWING".equals(fragment.getMTCamera().getCameraState())));

        ActivityCamera camera = controller.get();
        // The tab switch must come before the shutter, or the press would take a photo instead of
        // recording.
        camera.findViewById(R.id.tv_take_video).performClick();
        camera.findViewById(R.id.btn_camera_action).performClick();
        assertNotNull("recording", RecordingDevice.last);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, RecordingDevice.last.getState());
        return camera;
    }

    /** The device's recorder: a stopped recording leaves a small video file behind. */
    @Implements(MediaRecorder.class)
    public static class RecordingDevice extends ShadowMediaRecorder {
        /**
         * This field is set by start and read by the tests; it holds only the most recently
         * started recorder.
         */
        static RecordingDevice last;

        @Implementation
        @Override
        protected void start() {
            // super.start() runs first, so the recorder's state is already RECORDING when the
            // tests see it through last.
            super.start();
            last = this;
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            // The file is written after super.stop(), at the path the app set as output.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(new byte[]{1, 2, 3, 4});
            } catch (IOException e) {
                // A failed write becomes an unchecked exception, so the test fails at once.
                throw new IllegalStateException(e);
            }
            ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(getVideoWidth()));
            ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(getVideoHeight()));
            // The duration is always 1500 ms, whatever time was actually recorded.
            ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        }
    }

    /**
     * Polls the condition for up to 10 s of wall-clock time. Each round idles the main looper and
     * then sleeps 50 ms so background threads can progress. After the deadline it checks once more
     * before returning false, and any exception from the condition is rethrown unchecked.
     */
    private static boolean waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10_000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return true;
                }
                Thread.sleep(50);
            }
            return condition.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
