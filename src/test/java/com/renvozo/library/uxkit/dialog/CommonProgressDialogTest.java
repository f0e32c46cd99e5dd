/*
 * Exercises CommonProgressDialog in two layouts. Style 1 shows a title, a "progress/max" count and
 * a percentage, and closes when its host is destroyed. A progress value set before show must
 * appear once the dialog is up. The dialog with no style set shows its message in the title view
 * and hides that view when the message is null.
 */
package com.renvozo.library.uxkit.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.renvozo.framework.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CommonProgressDialogTest {

    @Test
    public void progressStyleShowsTitleCountAndPercent() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        CommonProgressDialog dialog = new CommonProgressDialog(host.get());
        // Style 1 is the layout with the count and percent views; the third test sets no style and
        // gets the spinning layout.
        dialog.setDialogStyle(1);
        dialog.setTitleText("Saving");
        dialog.setMax(120);
        dialog.show();
        // Set after show; idling the main looper runs any posted view update before the texts are
        // read.
        dialog.setProgress(30);
        ShadowLooper.idleMainLooper();

        assertEquals("Saving", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("30/120", ((TextView) dialog.findViewById(R.id.tvw_speed)).getText().toString());
        // 30 / 120 = 0.25, shown as 25%.
        assertEquals("25%", ((TextView) dialog.findViewById(R.id.tvw_progress)).getText().toString());

        // No dismiss call: destroying the host alone must close the dialog.
        host.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aProgressSetBeforeShowingAppearsOnceTheDialogShows() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CommonProgressDialog dialog = new CommonProgressDialog(activity);
        dialog.setDialogStyle(1);
        dialog.setMax(120);
        // Set before show, when the views do not exist yet, so the dialog has to keep the value
        // and apply it later.
        dialog.setProgress(30);
        dialog.show();
        ShadowLooper.idleMainLooper();

        assertEquals("30/120", ((TextView) dialog.findViewById(R.id.tvw_speed)).getText().toString());
        dialog.dismiss();
    }

    @Test
    public void spinningStyleShowsItsMessageAsTitleAndHidesANullOne() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CommonProgressDialog dialog = new CommonProgressDialog(activity);
        dialog.setMessage("Loading");
        dialog.show();
        TextView title = dialog.findViewById(R.id.title);
        assertEquals("Loading", title.getText().toString());
        // A null message hides the title view instead of leaving it empty.
        dialog.setMessage(null);
        assertEquals(View.GONE, title.getVisibility());
        dialog.dismiss();
        // Lets pending main-looper work finish before isShowing is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
