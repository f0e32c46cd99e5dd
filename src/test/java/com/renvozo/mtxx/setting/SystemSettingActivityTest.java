/*
 * Drives the settings flow in order on shared state. The bridge call records an intent on a bare
 * host activity, and that intent builds the settings activity. Each row tap is then read back from
 * the settings activity's recorded started intents. The privacy row's intent is itself built into
 * a web activity to check the page it loads. Taps are spaced with real sleeps because the list's
 * throttle runs on wall-clock time.
 */
package com.renvozo.mtxx.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.renvozo.toolcollection.videoeditor.CommonSettingActivity;
import com.renvozo.toolcollection.videoeditor.R;
import com.renvozo.toolcollection.videoeditor.SystemSettingFragment;
import com.renvozo.toolcollection.videoeditor.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.bridge.ModuleBridge;

/** The home's settings button (ModuleBridge) opens the settings screen, whose list opens its rows' screens
 * (common settings, the privacy statement, mail to us). */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingActivityTest {

    @Test
    public void homeSettingButtonOpensTheSettingsList() throws InterruptedException {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // What MainHomeFragment's settings button calls.
        ModuleBridge.startSettingActivity(home, true, true);
        // getNextStartedActivity removes the intent it returns, so each read consumes one recorded
        // start and an empty queue gives null.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(SystemSettingActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("KEY_IS_TOOL_SETTING", false));

        ActivityController<SystemSettingActivity> controller =
                Robolectric.buildActivity(SystemSettingActivity.class, started).setup();
        SystemSettingActivity settings = controller.get();
        // Runs pending main-looper tasks so that a fragment transaction posted during setup has
        // been committed before the lookup by tag.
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

        // Each tap needs its own pause. Without it the tap falls inside the window opened by the
        // previous one, nothing is started, and the next read gets null.
        Thread.sleep(550);
        settings.findViewById(R.id.tv_service_terms).performClick();
        WebViewActivity privacy = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("file:///android_asset/privacy_policy.html",
                shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl());

        Thread.sleep(550);
        settings.findViewById(R.id.st_feedback).performClick();
        // The feedback row starts an intent that carries the mail intent under EXTRA_INTENT, so
        // the action and recipients are read from that inner intent.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Closing the screen takes its list off the shared event bus.
        controller.destroy();
    }
}
