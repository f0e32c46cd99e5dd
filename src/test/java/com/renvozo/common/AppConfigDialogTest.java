package com.renvozo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;

import com.renvozo.framework.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** The debug config screen: the test file's switches come up as stored, and the A/B panel opens. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigDialogTest {

    @After
    public void closeScreen() {
        AppConfigDialog.isShowing = false;
        AppConfigDialog.configOverrideEnabled = false;
        AppLocalConfig.switch_h5_environment.value = Boolean.FALSE;
        AppLocalConfig.environment_api.value = "release";
    }

    @Test
    public void storedSwitchesShowAndTheAbPanelOpens() throws IOException, InterruptedException {
        assertFalse(AppConfigDialog.loadConfigFromFile());
        File config = new File(Environment.getExternalStorageDirectory(), "ConfigForTestBeautyPhoto.xml");
        config.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(config)) {
            out.write("<resources><bool name=\"switch_h5_environment\">true</bool>"
                    + "<string name=\"environment_api\">pre</string></resources>");
        }
        assertTrue(AppConfigDialog.loadConfigFromFile());
        assertTrue(AppConfigDialog.configOverrideEnabled);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppConfigDialog.startActivity(host);
        AppConfigDialog.startActivity(host);
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(null, shadowOf(host).getNextStartedActivity());
        AppConfigDialog screen = Robolectric.buildActivity(AppConfigDialog.class, open).setup().get();

        View root = screen.findViewById(R.id.ly_container);
        assertTrue(((CheckBox) root.findViewWithTag("switch_h5_environment")).isChecked());
        assertFalse(((CheckBox) root.findViewWithTag("switch_tool_data_test")).isChecked());

        // The screen ignores taps within 500 ms of the last one (wall clock).
        Thread.sleep(550);
        screen.findViewById(R.id.ly_ab).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_ab).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ly_container_first).getVisibility());
    }
}
