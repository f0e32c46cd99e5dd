/*
 * Places a TextView in a LinearLayout that is the activity's content, and wraps both in a
 * HomeTabBadge. After updateVisibility(false), the main looper is advanced 400 ms, and the label
 * must then read the community index string. The delay matters because the label change is part of
 * a timed fade, not an immediate set.
 */
package app.home.tab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvozo.mtcommunity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The home tab's label fades and takes the label of its new mode. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabBadgeTest {

    @Test
    public void aModeChangeFadesTheTabAndRestylesItsLabel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout container = new LinearLayout(activity);
        TextView label = new TextView(activity);
        container.addView(label);
        activity.setContentView(container);

        new HomeTabBadge(container, label).updateVisibility(false);
        // idleFor advances Robolectric's clock by 400 ms and runs every task due by then, so the
        // fade's delayed steps finish before the label is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        assertEquals(activity.getString(R.string.meitu_app__community_index), label.getText().toString());
    }
}
