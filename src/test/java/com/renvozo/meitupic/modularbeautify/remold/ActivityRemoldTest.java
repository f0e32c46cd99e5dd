/*
 * Opens the remold tool from the beauty hub on a picked picture through BrightEyesActivityTest's
 * helper and checks that cancel closes it.
 */
package com.renvozo.meitupic.modularbeautify.remold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.renvozo.framework.R;
import com.renvozo.meitupic.modularbeautify.BrightEyesActivityTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityRemoldTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensOnThePickedPictureAndCancelCloses() throws Exception {
        Intent intent = BrightEyesActivityTest.toolIntentFromHub(folder, R.string.hub_tool_remold);
        assertEquals(ActivityRemold.class.getName(), intent.getComponent().getClassName());
        ActivityRemold activity = Robolectric.buildActivity(ActivityRemold.class, intent).setup().get();
        activity.findViewById(R.id.btn_cancel).performClick();
        // Unlike the other tool tests, no looper is idled before this check, so the screen must
        // already be finishing when the click returns.
        assertTrue(activity.isFinishing());
        BrightEyesActivityTest.awaitBackgroundWork();
    }
}
