/*
 * Calls TipsLauncher.showTips with two tool codes and reads each started intent from the tool
 * activity's shadow. Code 1707 opens ObvaVikTipsActivity with key_index 6, and that intent must
 * also start the tips screen cleanly. Code 1603 gets key_index 0.
 */
package app.launch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.renvozo.toolcollection.videoeditor.ObvaVikTipsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A tool's tips button opens the tips screen at that tool's page; other tools get the first page. */
@RunWith(RobolectricTestRunner.class)
public class TipsLauncherTest {

    @Test
    public void toolTipsOpenAtTheToolsPage() {
        Activity tool = Robolectric.buildActivity(Activity.class).setup().get();
        TipsLauncher.showTips(tool, 1707);
        Intent tips = shadowOf(tool).getNextStartedActivity();
        assertEquals(ObvaVikTipsActivity.class.getName(), tips.getComponent().getClassName());
        // A default of -1 tells a missing extra apart from a real index of 0.
        assertEquals(6, tips.getIntExtra("key_index", -1));
        // Building the tips activity from the captured intent checks that the screen starts with
        // that page index.
        Robolectric.buildActivity(ObvaVikTipsActivity.class, tips).setup();

        TipsLauncher.showTips(tool, 1603);
        // A tool without a page of its own gets 0, the first page.
        assertEquals(0, shadowOf(tool).getNextStartedActivity().getIntExtra("key_index", -1));
    }
}
