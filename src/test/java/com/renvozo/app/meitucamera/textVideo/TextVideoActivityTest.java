/*
 * Covers two flows under VideoCoreRunner with the CommunityServer rule. The first starts the text
 * video editor with one sentence and checks that tapping the text area hands that sentence to
 * TextVideoEditActivity under KEY_AUDIO_BEAN. The second runs the camera's text tab: a replaced
 * AudioRecord source delivers audio in real time, and a hold of about 1.3 s on the record button
 * writes the take to TEMP_FILE_PATH. Polling then waits for the camera to start TextVideoActivity
 * with sentences under KEY_INPUT_TEXT, and the source is cleared in finally.
 */
package com.renvozo.app.meitucamera.textVideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.renvozo.app.meitucamera.ActivityCamera;
import com.renvozo.app.meitucamera.FragmentSoundRecording;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.text.video.bean.AudioSentenceBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import appserver.ServerRedirect;

import com.renvozo.mtcommunity.CommunityServer;

import ry.VideoCoreRunner;

/**
 * The text video editor, opened with the recognised sentences, hands them to the sentence editor.
 * Its video fragment builds the video core on start (see VideoCoreRunner).
 */
@RunWith(VideoCoreRunner.class)
public class TextVideoActivityTest {

    /** The server stand-in (the speech service), the device on Wi-Fi with its id. */
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void handsTheRecognisedSentencesToTheSentenceEditor() {
        ActivityController<FragmentActivity> hostController = Robolectric.buildActivity(FragmentActivity.class).setup();
        AudioSentenceBean sentence = new AudioSentenceBean();
        sentence.setText("hello text video");
        // The sentence spans 0 to 1500 ms; only its text is checked after the hand-off.
        sentence.setsTime(0);
        sentence.seteTime(1500);
        List<AudioSentenceBean> sentences = new ArrayList<>();
        sentences.add(sentence);
        TextVideoActivity.start(hostController.get(), sentences);
        Intent intent = shadowOf(hostController.get()).getNextStartedActivity();

        ActivityController<TextVideoActivity> controller = Robolectric.buildActivity(TextVideoActivity.class, intent).setup();
        TextVideoActivity editor = controller.get();
        editor.findViewById(R.id.fl_text).performClick();
        Intent edit = shadowOf(editor).getNextStartedActivity();
        assertEquals(TextVideoEditActivity.class.getName(), edit.getComponent().getClassName());
        // The edit page receives the list under KEY_AUDIO_BEAN, a different key from the
        // KEY_INPUT_TEXT that the camera uses in the second test.
        ArrayList<AudioSentenceBean> handed = edit.getParcelableArrayListExtra("KEY_AUDIO_BEAN");
        assertEquals("hello text video", handed.get(0).getText());

        controller.destroy();
        hostController.pause().stop().destroy();
    }

    @Test
    public void cameraTextTabRecordsAVoiceThatOpensTheTextVideo() throws Exception {
        ServerRedirect.install();
        // the device's microphone hears silence, as fast as it is spoken (16-bit mono at 8 kHz)
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Sleeping sizeInBytes * 1000 / 16000 ms paces reads at 16000 bytes per second,
                // the rate of 16-bit mono at 8 kHz, so a 3200-byte read takes 200 ms. Returning
                // sizeInBytes reports every read as full and leaves the buffer's bytes untouched.
                SystemClock.sleep(sizeInBytes * 1000L / 16000);
                return sizeInBytes;
            }
        });
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The permissions are granted before the camera activity is built, so its setup
            // already sees them.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Mounted storage reporting 50000 free blocks lets free-space checks made through
            // StatFs find room for the recording.
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000);
            ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class,
                    new Intent(app, ActivityCamera.class)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // Tapping the text tab brings up FragmentSoundRecording; the idle after it lets that
            // fragment transaction run before the lookup.
            camera.findViewById(R.id.tv_texture_image).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            FragmentSoundRecording page = (FragmentSoundRecording) camera.getSupportFragmentManager()
                    .findFragmentByTag("FragmentSoundRecording");
            assertTrue(page.isVisible());

            // hold to record for a second and more, then let go: the take is sent to the speech service
            View hold = page.getView().findViewById(R.id.lav_recording);
            long down = SystemClock.uptimeMillis();
            // Both events share downTime, and the up event carries eventTime down + 1300, so the
            // gesture reads as a 1.3 s hold, matching the real 1300 ms sleep between them.
            hold.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
            Thread.sleep(1300);
            hold.dispatchTouchEvent(MotionEvent.obtain(down, down + 1300, MotionEvent.ACTION_UP, 10f, 10f, 0));
            // At 16000 bytes per second, 16000 bytes is one second of audio, so the file must hold
            // more than a second of it beyond its first 44 bytes.
            assertTrue(new File(FragmentSoundRecording.TEMP_FILE_PATH).length() > 44 + 16000);

            Intent textVideo = null;
            // Up to 100 passes of 50 ms, about 5 s, for the take to reach the speech service and
            // the reply to start the text video; getNextStartedActivity returns null until then.
            for (int i = 0; i < 100 && textVideo == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                textVideo = shadowOf(camera).getNextStartedActivity();
            }
            assertEquals(TextVideoActivity.class.getName(), textVideo.getComponent().getClassName());
            ArrayList<AudioSentenceBean> heard = textVideo.getParcelableArrayListExtra("KEY_INPUT_TEXT");
            // An end time of at least 1000 ms fits a recognised sentence covering the more than
            // one second that was recorded.
            assertTrue(heard.get(0).geteTime() >= 1000);
            // Building the editor on the camera's intent checks that its setup accepts those
            // sentences; destroy then ends it right away.
            ActivityController<TextVideoActivity> editor = Robolectric.buildActivity(TextVideoActivity.class, textVideo).setup();
            editor.destroy();
        } finally {
            // Clearing in finally runs even when an assertion fails, so the slow source never
            // carries into later tests.
            ShadowAudioRecord.clearSource();
        }
    }
}
