/*
 * Checks the debug configuration path: a config file on external storage is loaded into
 * AppLocalConfig and ApiUrls, a shake on the settings screen starts AppConfigDialog, and the
 * dialog's OK writes its choices back to the same file. Both tests share static state: the
 * AppConfigDialog flags, the AppLocalConfig values, the server environment and the file itself.
 * closeScreen puts all of it back after each test. The second test relies on wall-clock pauses,
 * because the shake needs readings spaced in time and the dialog drops taps that come too close
 * together.
 */
package com.renvozo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.framework.R;
import com.renvozo.toolcollection.videoeditor.CommonSettingActivity;
import com.renvozo.toolcollection.videoeditor.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import app.abtest.AdConfig;
import app.async.BackgroundExecutor;
import app.network.ApiUrls;

/**
 * With the tester's config file on the device, a shake opens the debug config screen; its
 * switches come up as stored, and OK saves the choices, a forced A/B group among them, to the file.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigDialogTest {

    /**
     * Runs after each test, passed or failed. Without it a later test could start with the dialog
     * marked as showing, overrides on, or a leftover file that makes loadConfigFromFile return
     * true.
     */
    @After
    public void closeScreen() {
        AppConfigDialog.isShowing = false;
        AppConfigDialog.configOverrideEnabled = false;
        AppLocalConfig.switch_h5_environment.value = Boolean.FALSE;
        AppLocalConfig.switch_tool_data_test.value = Boolean.FALSE;
        AppLocalConfig.environment_api.value = "release";
        AppLocalConfig.debug_ab_force_hit_codes.value = "";
        // Puts the API server environment back to the value the tests start from, because loading
        // a file with environment_api set changes it.
        ApiUrls.setServerEnv(1);
        new File(Environment.getExternalStorageDirectory(), "ConfigForTestBeautyPhoto.xml").delete();
    }

    @Test
    public void theApiEnvironmentChosenInTheFileSelectsItsServer() throws Exception {
        File config = new File(Environment.getExternalStorageDirectory(), "ConfigForTestBeautyPhoto.xml");
        // Creates the storage folder if needed, since FileWriter throws FileNotFoundException when
        // the parent folder is missing.
        config.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(config)) {
            out.write("<resources><string name=\"environment_api\">pre</string></resources>");
        }
        // Returns true because the file now exists, and loading applies environment_api to
        // ApiUrls; the next line checks this through the resulting base URL.
        assertTrue(AppConfigDialog.loadConfigFromFile());
        assertEquals("https://pre.service.example/api/", ApiUrls.getApiUrl());
    }

    @Test
    public void shakeOpensTheConfigWhoseChoicesAreSavedToTheFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No file exists yet, so loading reports false; the file written next is what turns the
        // config path on.
        assertFalse(AppConfigDialog.loadConfigFromFile());
        File config = new File(Environment.getExternalStorageDirectory(), "ConfigForTestBeautyPhoto.xml");
        config.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(config)) {
            out.write("<resources><bool name=\"switch_h5_environment\">true</bool>"
                    + "<string name=\"environment_api\">pre</string></resources>");
        }
        // Loads switch_h5_environment as true and environment_api as pre, which the dialog must
        // later show and keep.
        assertTrue(AppConfigDialog.loadConfigFromFile());

        // The app has read its HDR experiment (the camera does) before the shake.
        AdConfig.hdrTest.getValue();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // The settings screen is built after the sensors are registered, so it can listen on the
        // accelerometer; idling the main looper then runs anything its setup posted.
        CommonSettingActivity screen = Robolectric.buildActivity(CommonSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A shake: two readings of the accelerometer 0.1 s apart, far from each other.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 0}).build());
        // Sleeping 150 ms guarantees the two readings lie at least 0.1 s apart by the wall clock.
        Thread.sleep(150);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{500, 500, 500}).build());
        // The shake must have started this intent from the settings screen; otherwise
        // getNextStartedActivity returns null and the next line throws.
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppConfigDialog.class.getName(), open.getComponent().getClassName());
        // The dialog is built from the captured intent, as the system would start it.
        AppConfigDialog dialog = Robolectric.buildActivity(AppConfigDialog.class, open).setup().get();

        View root = dialog.findViewById(R.id.ly_container);
        // Each switch checkbox carries its config key as its tag.
        assertTrue(((CheckBox) root.findViewWithTag("switch_h5_environment")).isChecked());
        CheckBox toolData = (CheckBox) root.findViewWithTag("switch_tool_data_test");
        assertFalse(toolData.isChecked());
        // This switch was not set in the file, so the saved file must record a change made in the
        // dialog itself.
        toolData.setChecked(true);

        // The screen ignores taps within 500 ms of the last one (wall clock).
        Thread.sleep(550);
        dialog.findViewById(R.id.ly_ab).performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.ly_container_first).getVisibility());
        RecyclerView abList = dialog.findViewById(R.id.rv_ab);
        // The RecyclerView creates rows only after measure and layout. The 20000-pixel height lets
        // every group's row exist at once, so findViewWithTag can reach it.
        abList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        abList.layout(0, 0, 1080, 20000);
        // The first experiment group of the HDR experiment (its control group is 10040).
        int hdrGroup = 10041;
        // Rows are tagged with their integer group code, so this click forces that group.
        abList.findViewWithTag(hdrGroup).performClick();

        // OK restarts the app through its launcher entry (ending the process); without one this JVM
        // lives on.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, MainActivity.class));
        // Another 550 ms gap keeps OK from being dropped as a repeated tap.
        Thread.sleep(550);
        dialog.findViewById(R.id.tv_ok).performClick();
        // The restart runs 0.2 s after OK, in the background: it must find no launcher entry here.
        Thread.sleep(300);
        // Waits up to 100 × 50 ms = 5 s for the background pool to have no active tasks before the
        // file is read.
        ThreadPoolExecutor background = (ThreadPoolExecutor) BackgroundExecutor.getExecutor();
        for (int i = 0; i < 100 && background.getActiveCount() > 0; i++) {
            Thread.sleep(50);
        }
        String saved = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        // The message argument prints the whole saved file when a check fails.
        assertTrue(saved, saved.contains("<bool name=\"switch_tool_data_test\">true</bool>"));
        assertTrue(saved, saved.contains("<string name=\"environment_api\">pre</string>"));
        // With one group picked, debug_ab_force_hit_codes holds just that code, 10041.
        assertTrue(saved, saved.contains("<string name=\"debug_ab_force_hit_codes\">" + hdrGroup + "</string>"));
    }
}
