/*
 * Hosts SettingFragment in a bare FragmentActivity, clicks its mail and privacy rows, and reads
 * the intents they start from the host's shadow. The mail row's started intent carries the
 * ACTION_SEND intent in its EXTRA_INTENT extra, so the recipient is checked there. The privacy row
 * opens WebViewActivity directly.
 */
package com.renvozo.toolcollection.videoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The settings tab's page. The home hides its tab and never adds it to its bottom menu, so the page
 * is hosted here as the home's loadFragment would host it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    @Test
    public void settingsPageWritesToUsAndShowsThePrivacyStatement() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // commitNow attaches the fragment synchronously, so its views can be found through the
        // host right after.
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new SettingFragment()).commitNow();

        host.get().findViewById(R.id.tv_action_email).performClick();
        Intent mail = shadowOf(host.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"contact@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        host.get().findViewById(R.id.tv_privacy_statement).performClick();
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());
        // The host is taken down so the fragment's lifecycle ends inside this test.
        host.pause().stop().destroy();
    }
}
