/*
 * Sets the app's application and clears StartGuideDialog.showing, then stores an intercept date
 * two days back, turns interception on, and expects shouldInterceptToday to answer true.
 */
package shadow;

import static org.junit.Assert.assertTrue;

import com.renvozo.guide.StartGuideDialog;
import com.renvozo.library.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The community home's once-a-day tips: the intercept date that the shadow guide stores. */
@RunWith(RobolectricTestRunner.class)
public class ShadowGuideConfigTest {

    @Test
    public void aDateStoredOnAnEarlierDayInterceptsToday() {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        StartGuideDialog.showing = false;
        // Two days is 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, worked out in long arithmetic.
        ShadowGuideConfig.INSTANCE.saveInterceptDate(System.currentTimeMillis() - 2 * 24L * 60 * 60 * 1000);
        ShadowGuideConfig.INSTANCE.setInterceptEnabled(true);
        assertTrue(ShadowGuideConfig.INSTANCE.shouldInterceptToday());
    }
}
