/*
 * Builds an activity bean by hand, runs the helper's temp-text step on a plain TextView, and
 * checks only the visible text. The tip has one %s and the temp array holds two values, so the
 * expected text shows the first value, 3, filling the placeholder. The text colour and the second
 * value are not asserted.
 */
package com.renvozo.community.ui.redpacket.redpacket.login;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.renvozo.community.ui.redpacket.redpacket.ActiveCommonBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activity's reading tip over the feed detail: the server's message shows with its number. */
@RunWith(RobolectricTestRunner.class)
public class CommonActiveHelperTest {

    @Test
    public void tipWithOnePlaceholderShows() {
        ActiveCommonBean.GuideBean guide = new ActiveCommonBean.GuideBean();
        guide.setTip_msg("Read %s more posts");
        guide.setTemp_text_color("#FF3366");
        guide.setTemp_array(new int[]{3, 20});
        ActiveCommonBean bean = new ActiveCommonBean();
        bean.setGuide_info(guide);
        TextView tip = new TextView(RuntimeEnvironment.getApplication());
        CommonActiveHelper.INSTANCE.applyTempText(bean, tip);
        assertEquals("Read 3 more posts", tip.getText().toString());
    }
}
