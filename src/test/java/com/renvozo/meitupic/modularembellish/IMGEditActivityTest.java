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
public class IMGEditActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void editToolOpensFromTheHubOnThePickedPictureInCropMode() throws Exception {
        Intent intent = EmbellishHub.openTool(folder.getRoot(), com.renvozo.framework.R.string.hub_tool_edit, IMGEditActivity.class);
        IMGEditActivity tool = Robolectric.buildActivity(IMGEditActivity.class, intent).setup().get();
        android.widget.RadioGroup menu = tool.findViewById(R.id.bottom_menu);
        assertEquals(R.id.rbtn_edit_cut, menu.getCheckedRadioButtonId());
        assertFalse(tool.isFinishing());
    }
}
