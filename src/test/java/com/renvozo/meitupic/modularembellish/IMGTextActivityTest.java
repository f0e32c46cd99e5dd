package com.renvozo.meitupic.modularembellish;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
public class IMGTextActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void textToolOpensFromTheHubOnThePickedPictureAndCancels() throws Exception {
        Intent intent = EmbellishHub.openTool(folder.getRoot(), R.string.mainmenu_word, IMGTextActivity.class);
        IMGTextActivity text = Robolectric.buildActivity(IMGTextActivity.class, intent).setup().get();

        assertNotNull(text.findViewById(R.id.tab_font));
        text.findViewById(R.id.btn_cancel).performClick();
        assertTrue(text.isFinishing());
    }
}
