/*
 * Checks that SecureAlertDialog follows its host activity's lifecycle: a shown dialog closes when
 * the host is destroyed, and show does nothing on a host that is already finishing.
 */
package com.renvozo.library.uxkit.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SecureAlertDialogTest {

    @Test
    public void dialogClosesWithItsHost() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        SecureAlertDialog dialog = new SecureAlertDialog(host.get());
        dialog.setMessage("saving");
        dialog.show();
        assertTrue(dialog.isShowing());
        // Moves the host through pause, stop and destroy in lifecycle order without dismissing the
        // dialog.
        host.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void finishingHostShowsNothing() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Finishing happens before the dialog is even created, so show must leave it hidden.
        activity.finish();
        SecureAlertDialog dialog = new SecureAlertDialog(activity);
        dialog.show();
        assertFalse(dialog.isShowing());
    }
}
