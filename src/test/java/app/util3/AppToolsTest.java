/*
 * Inflates one named layout into an empty LinearLayout through AppTools and counts the children
 * added.
 */
package app.util3;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppToolsTest {

    /** A view id name that the inflated layout lacks still adds the layout. */
    @Test
    public void aLayoutWithoutTheNamedViewIsStillAdded() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout container = new LinearLayout(context);

        // Each entry packs a layout name, a view id name and a third field, separated by commas.
        AppTools.inflateLayouts(context, container, new String[]{"activity_login,btn_goPintu,true"});

        // One child means the layout was added even though the named view was not found.
        assertEquals(1, container.getChildCount());
    }
}
