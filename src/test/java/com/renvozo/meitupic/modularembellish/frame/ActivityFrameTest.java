/*
 * Tests the frame tool reached from the embellish hub. The first builds ActivityFrame from the
 * hub's intent and checks the selector fragment, the default poster tab, switching to simple
 * frames and cancelling. The second starts the tool from a live hub holding a white picture, picks
 * a built-in colour frame, presses OK until the frame has been applied, and checks the processed
 * image left in BitmapCache. Each test ends by pausing, stopping and destroying the controller so
 * the activity completes its lifecycle inside the test.
 */
package com.renvozo.meitupic.modularembellish.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.common.BitmapCache;
import com.renvozo.meitupic.modularembellish.EmbellishHub;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.mtxx.img.IMGMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ry.MaterialLists;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
// The image classifier, EXIF reader and AR kernel are native engines that this build does not
// package; instrumented, their native calls answer 0 (nothing found), as without the engines.
@Config(instrumentedPackages = {"com.renvozo.core.classifier", "com.renvozo.core.MTExifCore",
        "com.renvozo.mtlab.arkernelinterface"})
public class ActivityFrameTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void framesOpenFromTheHubSwitchToSimpleFramesAndCancel() throws Exception {
        Intent intent = EmbellishHub.openTool(folder.getRoot(), com.renvozo.framework.R.string.mainmenu_frame, ActivityFrame.class);
        ActivityController<ActivityFrame> controller = Robolectric.buildActivity(ActivityFrame.class, intent).setup();
        ActivityFrame frames = controller.get();

        // The selector fragment is tagged with its class's simple name, which is how it is found
        // here and in the second test.
        assertNotNull(frames.getSupportFragmentManager().findFragmentByTag(FrameSelectorFragment.class.getSimpleName()));
        // The poster tab is checked on open, so the click below is what moves the selection to
        // simple frames.
        assertTrue(((RadioButton) frames.findViewById(R.id.rb_poster_frame)).isChecked());
        RadioButton simple = frames.findViewById(R.id.rb_simple_frame);
        simple.performClick();
        assertTrue(simple.isChecked());
        frames.findViewById(R.id.btn_cancel).performClick();
        assertTrue(frames.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pixels drawn on a Canvas are checked
    public void aBuiltInColourFrameIsListedAndApplied() throws Exception {
        IMGMainActivity hub = EmbellishHub.openHub(folder.getRoot(), Color.WHITE);
        ActivityController<ActivityFrame> controller = EmbellishHub.startTool(hub, com.renvozo.framework.R.string.mainmenu_frame, ActivityFrame.class);
        ActivityFrame frames = controller.get();
        // A fixed 20 rounds of 50 ms, about 1 s, so the tool has finished loading before the
        // colour tab is clicked.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        frames.findViewById(R.id.rb_colorful_frame).performClick();

        // The colour frame of the built-in materials (assets MelteNor/1002) is listed and applied.
        RecyclerView list = MaterialLists.waitFor(frames, 10021001L);
        assertNotNull(list);
        assertTrue(MaterialLists.tap(list, 10021001L));
        FrameSelectorFragment selector = (FrameSelectorFragment) frames.getSupportFragmentManager()
                .findFragmentByTag(FrameSelectorFragment.class.getSimpleName());
        // Polls up to about 5 s until the tap is recorded as the selected material; the next
        // assertion fails with a null if it never is.
        for (int i = 0; i < 100 && selector.getMaterialSelector().getSelectedMaterial() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(10021001L, selector.getMaterialSelector().getSelectedMaterial().getMaterialId());
        // OK is ignored while the frame is being applied; then it saves the framed picture.
        for (int i = 0; i < 400 && !frames.isFinishing(); i++) {
            if (i % 10 == 0) {
                frames.findViewById(R.id.btn_ok).performClick();
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(frames.isFinishing());
        // The frame's multiply image (material.jpg, solid 200,60,60) tinted the white picture the hub got back.
        assertTrue(EmbellishHub.pixelsNear(BitmapCache.weakProcedureCache.get(frames.getIntent().getStringExtra("extra_process_source_procedure_id"))
                .get().getProcessedImage().getImage(), Color.rgb(200, 60, 60)) > 64 * 48 / 2);
        controller.pause().stop().destroy();
    }
}
