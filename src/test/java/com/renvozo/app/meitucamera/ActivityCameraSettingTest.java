/*
 * Resolves the settings screen by its implicit action, then checks two things. Clicking the
 * grid-line row flips the stored CameraSettings.gridLine value. Clicking the preview-quality row
 * starts PreviewQualitySettingActivity, where checking the HD radio button stores 1 in
 * flashModeSetting and closes that screen within two seconds of looper time.
 */
package com.renvozo.app.meitucamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.RadioGroup;

import java.time.Duration;

import app.camera.settings.CameraSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The camera settings screen, opened by the top menu's implicit action, stores its switches and opens the preview quality screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCameraSettingTest {

    @Test
    public void gridLineRowStoresTheSettingAndQualityRowOpensTheQualityScreen() {
        Intent intent = new Intent("com.renvozo.app.meitucamera.ActivityCameraSetting");
        // resolveActivity returns null when no manifest entry handles the action, so the test
        // fails here before the screen is built.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        ActivityCameraSetting activity = Robolectric.buildActivity(ActivityCameraSetting.class, intent).setup().get();

        // Reading the current value first means the flip check holds whatever value earlier tests
        // left stored.
        boolean before = CameraSettings.gridLine.getBoolean();
        activity.findViewById(R.id.rlayout_grid_line).performClick();
        assertEquals(!before, CameraSettings.gridLine.getBoolean());

        activity.findViewById(R.id.rl_preview_quality).performClick();
        Intent quality = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewQualitySettingActivity.class.getName(), quality.getComponent().getClassName());
        PreviewQualitySettingActivity qualityScreen =
                Robolectric.buildActivity(PreviewQualitySettingActivity.class, quality).setup().get();
        // The setting is reset to 0 first, so the later read of 1 can only come from the radio
        // change.
        CameraSettings.flashModeSetting.set(0);
        ((RadioGroup) qualityScreen.findViewById(R.id.rg_camera)).check(R.id.rb_camera_hd);
        // idleFor moves the main looper's clock forward two seconds, running any delayed store or
        // finish posted by the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, CameraSettings.flashModeSetting.getInt().intValue());
        assertTrue(qualityScreen.isFinishing());
    }
}
