/*
 * Three tests run under the signed-in rule. The first checks the security screen's download-video
 * switch: it waits until the latest dialog is no longer showing, checks the switch is on, then
 * taps its row and waits for it to turn off. The second waits for the switch, taps the push row
 * and builds NotificationSettingActivity from the recorded intent. The third builds
 * PrivateChatSettingActivity with mode 0, taps the close row and reads 2 back under
 * PRIVATE_CHAT_SWITCH.
 */
package com.renvozo.mtcommunity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.SignedInCommunity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;



/** The security settings screen, as the profile's settings open it, and the two screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SecuritySettingActivityTest {
    @Rule
    public final SignedInCommunity community = new SignedInCommunity("security-token");

    @Test
    public void loadsTheSettingsAndSavesAToggle() throws Exception {
        // Built with an explicit intent for the class, as the profile's settings open it.
        SecuritySettingActivity activity = Robolectric.buildActivity(SecuritySettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SecuritySettingActivity.class)).setup().get();
        SwitchCompat download = activity.findViewById(R.id.switch_allow_download_video);
        // the local default checks the switch at once; the toggle is sent only after the load ends
        SignedInCommunity.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(download.isChecked());

        // The row, not the switch itself, takes the tap.
        activity.findViewById(R.id.rl_allow_download_video).performClick();
        SignedInCommunity.waitFor(() -> !download.isChecked());
        assertFalse(download.isChecked());
    }

    @Test
    public void pushRowOpensTheNotificationSwitches() throws Exception {
        // Without an intent, Robolectric builds a default one for the class.
        SecuritySettingActivity activity = Robolectric.buildActivity(SecuritySettingActivity.class).setup().get();
        SwitchCompat download = activity.findViewById(R.id.switch_allow_download_video);
        // Waits until the switch is checked before the push row is tapped.
        SignedInCommunity.waitFor(() -> download.isChecked());
        activity.findViewById(R.id.rl_push_setting).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Only the target class is checked, not any extras.
        assertEquals(NotificationSettingActivity.class.getName(), started.intent.getComponent().getClassName());

        NotificationSettingActivity push = Robolectric.buildActivity(NotificationSettingActivity.class, started.intent).setup().get();
        // A non-empty toolbar title shows the screen set up its title.
        assertTrue(((TextView) push.findViewById(R.id.tv_toolbar_title)).getText().length() > 0);
    }

    @Test
    public void privateChatRowReturnsTheChosenMode() throws Exception {
        // The second argument of createIntent is 0.
        Intent intent = PrivateChatSettingActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), 0);
        ActivityController<PrivateChatSettingActivity> controller = Robolectric.buildActivity(PrivateChatSettingActivity.class, intent).setup();
        // Tapping the close row picks that mode and finishes the screen with the result.
        controller.get().findViewById(R.id.rl_close).performClick();
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        // The default of -1 separates a missing extra from the mode value.
        assertEquals(2, shadowOf(controller.get()).getResultIntent().getIntExtra("PRIVATE_CHAT_SWITCH", -1));
    }
}
