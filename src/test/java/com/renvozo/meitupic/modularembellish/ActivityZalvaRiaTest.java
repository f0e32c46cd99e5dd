package com.renvozo.meitupic.modularembellish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import com.renvozo.meitupic.modularembellish.zalvaria.ZalvaRiaRenderer;
import com.renvozo.mtxx.img.IMGMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
// The image classifier, EXIF reader and AR kernel are native engines that this build does not
// package; instrumented, their native calls answer 0 (nothing found), as without the engines.
@Config(instrumentedPackages = {"com.renvozo.core.classifier", "com.renvozo.core.MTExifCore",
        "com.renvozo.mtlab.arkernelinterface"})
public class ActivityZalvaRiaTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bokehBlursThePreviewOnTheRingSwitchesToLinearAndReturnsThePictureToTheHub() throws Exception {
        // The editor closes at once on a device without storage or with under 10 MB free.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        IMGMainActivity hub = EmbellishHub.openHub(folder.getRoot(), Color.BLACK);
        ActivityController<ActivityZalvaRia> tool = EmbellishHub.startTool(hub,
                com.renvozo.framework.R.string.hub_tool_bokeh, ActivityZalvaRia.class);
        ActivityZalvaRia bokeh = tool.get();
        assertTrue(((RadioButton) bokeh.findViewById(R.id.button_blur_ring)).isChecked());

        // OK is enabled once the first blurred preview is shown; without a preview the editor closes.
        View ok = bokeh.findViewById(R.id.btn_ok);
        idleUntil(bokeh, ok);
        assertFalse(bokeh.isFinishing());
        assertTrue(ok.isEnabled());

        RadioButton linear = bokeh.findViewById(R.id.button_blur_linear);
        linear.performClick();
        assertTrue(linear.isChecked());
        idleUntil(bokeh, null);
        assertFalse(bokeh.isFinishing());

        // OK blurs the full picture and hands it back to the hub, which saves it.
        ok.performClick();
        EmbellishHub.returnToHub(hub, tool);
        Bitmap saved = EmbellishHub.save(hub);
        assertEquals(64, saved.getWidth());
    }

    @Test
    public void theEditorClosesOnADeviceWithTooLittleFreeStorage() throws Exception {
        Intent intent = EmbellishHub.openTool(folder.getRoot(), com.renvozo.framework.R.string.hub_tool_bokeh, ActivityZalvaRia.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 1, 1);
        ActivityZalvaRia bokeh = Robolectric.buildActivity(ActivityZalvaRia.class, intent).setup().get();
        assertTrue(bokeh.isFinishing());
    }

    @Test
    public void aSteepLinearBandNearTheLeftEdgeStartsOnTheLeftEdge() {
        // At 60 degrees through (20, 280) in a 400x300 preview, the outer line's point lies left of
        // the picture, at about (-32, 250); the line meets the left edge at about (0, 195).
        float[] xs = new float[8];
        float[] ys = new float[8];
        ZalvaRiaRenderer.computeLinePoints(xs, ys, 20, 280, (float) (Math.PI / 3), 30, 60, 400, 300);
        assertEquals(0f, xs[0], 0.01f);
        assertEquals(194.6f, ys[0], 0.1f);
    }

    /** Runs the main looper for up to 3 s while the blur works in the background, or until the view is enabled. */
    private static void idleUntil(ActivityZalvaRia bokeh, View enabled) throws InterruptedException {
        for (int i = 0; i < 60 && !bokeh.isFinishing() && (enabled == null || !enabled.isEnabled()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
