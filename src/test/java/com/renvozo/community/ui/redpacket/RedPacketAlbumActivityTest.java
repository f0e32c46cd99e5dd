/*
 * Drives the debug config activity and the red-packet album picker in one Robolectric run. A click
 * on the config screen's album entry must start the picker, and the captured intent is then used
 * to build it, so the picker gets the same extras as a real launch. The signed-in rule supplies a
 * session under a fixed token. The main looper is idled after each click so that posted work runs
 * before the assertions read the result.
 */
package com.renvozo.community.ui.redpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.renvozo.common.AppConfigDialog;
import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.SignedInCommunity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The red-packet cover picker from the debug config screen: the photo grid opens, and confirm asks for a photo first. */
@RunWith(RobolectricTestRunner.class)
public class RedPacketAlbumActivityTest {

    @Rule
    public final SignedInCommunity community = new SignedInCommunity("packet-token");

    @After
    public void closeConfig() {
        // isShowing is a static field, so it outlives the activity; clearing it here means the
        // next test never starts with it already set.
        AppConfigDialog.isShowing = false;
    }

    @Test
    public void pickerOpensAndWantsAPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so permission checks on this path find the
        // permission held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<AppConfigDialog> config = Robolectric.buildActivity(AppConfigDialog.class).setup();
        config.get().findViewById(com.renvozo.framework.R.id.tv_redpacket_album).performClick();
        // Runs the work the click posted to the main thread, so the start request has been queued
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // would return the following start or null.
        Intent started = shadowOf(config.get()).getNextStartedActivity();
        assertEquals(RedPacketAlbumActivity.class.getName(), started.getComponent().getClassName());

        // Building the picker from the captured intent makes it see exactly what the config screen
        // sent.
        ActivityController<RedPacketAlbumActivity> picker = Robolectric.buildActivity(RedPacketAlbumActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(picker.get().getSupportFragmentManager().findFragmentById(R.id.album_container));
        // No photo has been chosen yet, so confirming should only produce the select-photo toast.
        picker.get().findViewById(R.id.red_packet_album_btn_ll).performClick();
        assertEquals(app.getString(R.string.red_packet_album_select_photo_toast), ShadowToast.getTextOfLatestToast());
        // Picker first, then config: torn down in the reverse of the order they were built.
        picker.pause().stop().destroy();
        config.pause().stop().destroy();
    }
}
