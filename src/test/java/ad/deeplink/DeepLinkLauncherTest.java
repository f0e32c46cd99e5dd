/*
 * Tests of DeepLinkLauncher.handleUri against Robolectric's package manager. With both flags
 * false, a scheme no app handles starts nothing and reports onUriChanged, while a scheme an
 * installed app handles is started and reports onUriAdded. With both flags true, pressing the
 * dialog's negative button reports onUriRemoved and starts nothing. The callback turns each event
 * into a string, so one list assertion checks both kind and order.
 */
package ad.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.renvozo.mtcpweb.constants.ContentType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.uri.UriCallback;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkLauncherTest {

    /**
     * Built anew for each test instance; installAppFor changes this activity's package manager.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * One entry per callback, written as "added ", "removed " or "changed " followed by the URI.
     */
    private final List<String> events = new ArrayList<>();
    private final UriCallback callback = new UriCallback() {
        @Override
        public void onUriAdded(Uri uri) {
            events.add("added " + uri);
        }

        @Override
        public void onUriRemoved(Uri uri) {
            events.add("removed " + uri);
        }

        @Override
        public void onUriChanged(Uri uri) {
            events.add("changed " + uri);
        }
    };

    /**
     * Registers an outside activity with a VIEW filter for the scheme. CATEGORY_DEFAULT is needed
     * so an implicit VIEW intent resolves to it.
     */
    private void installAppFor(String scheme) {
        ComponentName app = new ComponentName("com.example.other", "com.example.other.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void withoutPromptAnInstalledAppOpensAndAMissingOneReportsAChange() {
        Uri missing = Uri.parse("nosuchapp://open");
        DeepLinkLauncher.handleUri(activity, missing, false, false, ContentType.DialogCountDown, 3, callback);
        // No app handles "nosuchapp", so nothing is started.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        installAppFor("otherapp");
        Uri installed = Uri.parse("otherapp://page");
        DeepLinkLauncher.handleUri(activity, installed, false, false, ContentType.DialogCountDown, 3, callback);
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(installed, started.getData());
        // The missing URI's change comes first, then the installed URI's add.
        assertEquals(List.of("changed " + missing, "added " + installed), events);
    }

    @Test
    public void cancellingTheForcedPromptOpensNothing() {
        installAppFor("otherapp");
        Uri uri = Uri.parse("otherapp://page");
        // Both flags true, with the optional countdown type and 0; the test then expects a dialog.
        DeepLinkLauncher.handleUri(activity, uri, true, true, ContentType.DialogCountDownOptional, 0, callback);
        // Runs posted main-thread work so the dialog is showing before it is looked up.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Pressing the negative button stands for the user cancelling.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Cancelling gives only the removed event and starts no activity.
        assertEquals(List.of("removed " + uri), events);
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
