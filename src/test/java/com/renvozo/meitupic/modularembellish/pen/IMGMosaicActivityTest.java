package com.renvozo.meitupic.modularembellish.pen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RadioButton;

import com.renvozo.meitupic.modularembellish.EmbellishHub;
import com.renvozo.meitupic.modularembellish.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The image classifier, EXIF reader and AR kernel are native engines that this build does not
// package; instrumented, their native calls answer 0 (nothing found), as without the engines.
@Config(instrumentedPackages = {"com.renvozo.core.classifier", "com.renvozo.core.MTExifCore",
        "com.renvozo.mtlab.arkernelinterface"})
public class IMGMosaicActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mosaicOpensFromTheHubSwitchesToTheEraserAndCancels() throws Exception {
        Intent intent = EmbellishHub.openTool(folder.getRoot(), R.string.mainmenu_mosaic, IMGMosaicActivity.class);
        ActivityController<IMGMosaicActivity> controller = Robolectric.buildActivity(IMGMosaicActivity.class, intent).setup();
        IMGMosaicActivity mosaic = controller.get();

        assertNotNull(mosaic.getSupportFragmentManager().findFragmentByTag("FragmentMosaicSelector"));
        RadioButton eraser = mosaic.findViewById(R.id.rbtn_eraser);
        eraser.performClick();
        assertTrue(eraser.isChecked());
        mosaic.findViewById(R.id.btn_cancel).performClick();
        assertTrue(mosaic.isFinishing());
        controller.pause().stop().destroy();
    }
}
