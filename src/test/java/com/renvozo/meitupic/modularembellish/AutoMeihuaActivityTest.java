package com.renvozo.meitupic.modularembellish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The image classifier, EXIF reader and AR kernel are native engines that this build does not
// package; instrumented, their native calls answer 0 (nothing found), as without the engines.
@Config(instrumentedPackages = {"com.renvozo.core.classifier", "com.renvozo.core.MTExifCore",
        "com.renvozo.mtlab.arkernelinterface"})
public class AutoMeihuaActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void autoEnhanceOpensFromTheHubWithItsEffectStrip() throws Exception {
        Intent intent = EmbellishHub.openTool(folder.getRoot(), com.renvozo.framework.R.string.hub_tool_auto, AutoMeihuaActivity.class);
        AutoMeihuaActivity tool = Robolectric.buildActivity(AutoMeihuaActivity.class, intent).setup().get();
        androidx.recyclerview.widget.RecyclerView strip = tool.findViewById(R.id.list_view);
        assertEquals(9, strip.getAdapter().getItemCount());
        assertFalse(tool.isFinishing());
    }
}
