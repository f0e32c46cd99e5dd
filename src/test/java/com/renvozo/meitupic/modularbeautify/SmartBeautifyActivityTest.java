/*
 * Drives the one-tap beauty screen under VideoCoreRunner in two ways. The first test reaches it
 * through the shared hub helper, waits out its loading dialogs, moves the level from the second to
 * the third button and presses OK until the screen finishes. The second builds the hub itself on a
 * one-colour picture and starts the tool through EmbellishHub. It then feeds the renderer frames
 * by hand until the processed picture replaces the still preview, presses OK once, returns to the
 * hub and checks every saved pixel.
 */
package com.renvozo.meitupic.modularbeautify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mt.mtxx.mtxx.beauty.BeautyMainActivity;
import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.framework.R;
import com.renvozo.meitupic.modularembellish.EmbellishHub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** One-tap beauty opens from the beauty hub on the picked picture; a stronger level and OK close it; OK hands the picture back to the hub, which saves it. */
@RunWith(ry.VideoCoreRunner.class)
public class SmartBeautifyActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sleeps 20 ms of real time so background threads can move on, then runs whatever they posted
     * to the main looper; each wait loop below calls this once per turn.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void levelAndOkCloseTheTool() throws Exception {
        Intent intent = BrightEyesActivityTest.toolIntentFromHub(folder, R.string.hub_tool_smart_beauty);
        assertEquals(SmartBeautifyActivity.class.getName(), intent.getComponent().getClassName());
        SmartBeautifyActivity activity = Robolectric.buildActivity(SmartBeautifyActivity.class, intent).setup().get();
        // Since && binds tighter than ||, this runs at least 15 turns, then keeps going while a
        // dialog is showing, for at most 150 turns (about 3 s of sleep in all).
        for (int i = 0; i < 150 && (i < 15 || ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()); i++) {
            idle();
        }
        RecyclerView effects = activity.findViewById(R.id.smart_beautify_listview);
        assertTrue(effects.getAdapter().getItemCount() > 0);
        RadioGroup levels = activity.findViewById(R.id.radiogroup);
        // The second level is the one checked when the screen opens.
        assertEquals(R.id.radio_two, levels.getCheckedRadioButtonId());
        // performClick does not set the pressed state, so it is set before the click.
        activity.findViewById(R.id.radio_three).setPressed(true);
        activity.findViewById(R.id.radio_three).performClick();
        assertEquals(R.id.radio_three, levels.getCheckedRadioButtonId());
        // Waits while any dialog is still showing after the level change, again for at most 150
        // turns.
        for (int i = 0; i < 150 && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(); i++) {
            idle();
        }
        activity.findViewById(R.id.btn_ok).performClick();
        for (int i = 0; i < 150 && !activity.isFinishing(); i++) {
            idle();
        }
        assertTrue(activity.isFinishing());
        BrightEyesActivityTest.awaitBackgroundWork();
    }

    @Test
    public void okHandsThePictureBackAndTheHubSavesIt() throws Exception {
        int colour = Color.rgb(200, 120, 60);
        Bitmap picked = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picked.eraseColor(colour);
        File file = folder.newFile("picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        BeautyMainActivity.startWithImage(caller, file.getAbsolutePath());
        BeautyMainActivity hub = Robolectric.buildActivity(BeautyMainActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        ActivityController<SmartBeautifyActivity> controller = EmbellishHub.startTool(hub, R.string.hub_tool_smart_beauty, SmartBeautifyActivity.class);
        SmartBeautifyActivity activity = controller.get();
        // Its GL view gets its surface and draws frame after frame (the display's part, which the test plays).
        MTRenderer renderer = EmbellishHub.surfacedRenderer(activity.findViewById(R.id.img_photo));
        // Keeps OK to a single press, while the loop goes on drawing frames until the screen
        // finishes or 400 turns pass.
        boolean pressed = false;
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            // Each turn draws one frame; the GL10 argument is passed as null.
            renderer.onDrawFrame(null);
            idle();
            // OK once the processed picture is drawn (the still preview over the GL view is gone)
            if (!pressed && activity.findViewById(R.id.photo_preview_view_with_filter).getVisibility() == View.GONE) {
                activity.findViewById(R.id.btn_ok).performClick();
                pressed = true;
            }
        }
        EmbellishHub.returnToHub(hub, controller);

        // The hub saves the picked picture (the engines change no pixels here), not the black read-back.
        Bitmap saved = EmbellishHub.save(hub);
        // Width times height is compared rather than each side, so only the pixel count, 64 × 48 =
        // 3072, must match.
        assertEquals(64 * 48, saved.getWidth() * saved.getHeight());
        // Every one of the 3072 pixels must lie near the colour erased into the picked picture.
        assertEquals(64 * 48, EmbellishHub.pixelsNear(saved, colour));
    }
}
