package com.renvozo.meitupic.modularembellish;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.RadioButton;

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
    public void bokehOpensFromTheHubOnTheRingSwitchesToLinearAndCancels() throws Exception {
        // The editor closes at once on a device without storage or with under 10 MB free.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        Intent intent = EmbellishHub.openTool(folder.getRoot(), com.renvozo.framework.R.string.hub_tool_bokeh, ActivityZalvaRia.class);
        ActivityController<ActivityZalvaRia> controller = Robolectric.buildActivity(ActivityZalvaRia.class, intent).setup();
        ActivityZalvaRia bokeh = controller.get();

        assertFalse(bokeh.isFinishing());
        assertTrue(((RadioButton) bokeh.findViewById(R.id.button_blur_ring)).isChecked());
        RadioButton linear = bokeh.findViewById(R.id.button_blur_linear);
        linear.performClick();
        assertTrue(linear.isChecked());
        bokeh.findViewById(R.id.btn_cancel).performClick();
        assertTrue(bokeh.isFinishing());
        controller.pause().stop().destroy();
    }
}
