package com.renvozo.mtxx.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.renvozo.toolcollection.videoeditor.CommonSettingActivity;
import com.renvozo.toolcollection.videoeditor.MainActivity;
import com.renvozo.toolcollection.videoeditor.R;
import com.renvozo.toolcollection.videoeditor.SystemSettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The home's settings button opens the settings screen, whose list opens its rows' screens. */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingActivityTest {

    @Test
    public void homeSettingButtonOpensTheSettingsList() throws InterruptedException {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.img_home_right_setting).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(SystemSettingActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("KEY_IS_TOOL_SETTING", false));

        SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class, started)
                .setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(settings.getSupportFragmentManager().findFragmentByTag("SettingFragment")
                instanceof SystemSettingFragment);
        assertEquals(settings.getString(R.string.meitu_app__setting),
                ((TextView) settings.findViewById(R.id.tv_toolbar_title)).getText().toString());

        // The list ignores taps within 500 ms of the last one (wall clock).
        Thread.sleep(550);
        settings.findViewById(R.id.rl_common).performClick();
        Intent row = shadowOf(settings).getNextStartedActivity();
        assertNotNull(row);
        assertEquals(CommonSettingActivity.class.getName(), row.getComponent().getClassName());
    }
}
