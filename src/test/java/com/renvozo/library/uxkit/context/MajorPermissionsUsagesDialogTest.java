/*
 * Shows MajorPermissionsUsagesDialog on a plain FragmentActivity with one permission item given as
 * icon, title and content resource ids. The test checks that the list holds one row whose title is
 * the resolved string, and that clicking OK runs the listener and closes the dialog.
 */
package com.renvozo.library.uxkit.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MajorPermissionsUsagesDialogTest {

    @Test
    public void listsEachUsageAndOkRunsTheListenerThenCloses() {
        // Registers the Robolectric application with BaseApplication before the activity and
        // dialog are created.
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MajorPermissionsUsagesDialog dialog = new MajorPermissionsUsagesDialog(activity);
        // The item's resource ids are plain fields, assigned directly.
        MajorPermissionsUsagesDialog.PermissionUsageItem camera = new MajorPermissionsUsagesDialog.PermissionUsageItem();
        camera.iconResId = R.drawable.uxkit_widget__ic_permission_camera;
        camera.titleResId = R.string.uxkit_widget__allow_access_camera;
        camera.contentResId = R.string.uxkit_widget__open_to_capture_photos;
        // Added before show, so it must be in the list once the dialog's views exist.
        dialog.addItem(camera);
        // An array so that the click lambda can record the call.
        boolean[] clicked = {false};
        dialog.setOkClickListener(v -> clicked[0] = true);
        dialog.show();

        // The container that holds one row per added item.
        ViewGroup items = dialog.findViewById(R.id.ll_items);
        assertEquals(1, items.getChildCount());
        // Compared with the resolved string, so the row must show the text of titleResId rather
        // than the id.
        assertEquals(activity.getString(R.string.uxkit_widget__allow_access_camera),
                ((TextView) items.findViewById(R.id.tv_title)).getText().toString());

        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(clicked[0]);
        // The OK click dismisses the dialog as well as calling the listener.
        assertFalse(dialog.isShowing());
    }
}
