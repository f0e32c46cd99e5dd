/*
 * Shows the redirect waiting dialog on a plain activity. A title set before show appears in a
 * visible title view, the negative button cancels and closes the dialog, and an empty title set
 * after show hides the title view.
 */
package com.renvozo.meitupic.meltenor.core.redirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

/** The dialog that a module redirect shows while its materials download. */
@RunWith(RobolectricTestRunner.class)
public class RedirectWaitingDialogTest {

    /**
     * A new activity for each test, built in setUp.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // Registers Robolectric's application as the shared one before any dialog code reads it.
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void titleSetBeforeShowingAppearsAndCancelButtonCancels() {
        RedirectWaitingDialog dialog = new RedirectWaitingDialog(activity);
        AtomicBoolean cancelled = new AtomicBoolean();
        dialog.setOnCancelListener(d -> cancelled.set(true));
        // The title is set while the dialog is still not showing.
        dialog.setTitle(R.string.material_downloading);
        dialog.show();

        TextView title = dialog.findViewById(R.id.title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(activity.getString(R.string.material_downloading), title.getText().toString());

        dialog.findViewById(R.id.btn_negative).performClick();
        // The cancel callback and the dismiss are posted, so the looper is run before checking
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.get());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void emptyTitleHidesTheTitleView() {
        RedirectWaitingDialog dialog = new RedirectWaitingDialog(activity);
        dialog.show();
        // An empty title, set after the dialog is shown, turns the title view GONE rather than
        // leaving it blank.
        dialog.setTitle("");

        assertEquals(View.GONE, dialog.findViewById(R.id.title).getVisibility());
    }
}
