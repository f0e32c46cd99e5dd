/*
 * Checks that replaceSystemInfo2 swaps the __OAID__ placeholder in a URL for the static
 * Constants2.oaid. The test sets that value and puts it back afterwards.
 */
package ads.analytics;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import constants.Constants2;

/** A link's advertising-id macro takes the device's advertising id. */
@RunWith(RobolectricTestRunner.class)
public class MacroReplaceManagerTest {

    /**
     * Captured when the test instance is made and restored after each test, so the static value
     * other tests see is unchanged.
     */
    private final String savedOaid = Constants2.oaid;

    @After
    public void tearDown() {
        Constants2.oaid = savedOaid;
    }

    @Test
    public void oaidMacroTakesTheDeviceAdvertisingId() {
        Constants2.oaid = "oaid-1";
        assertEquals("https://track.example/c?oaid=oaid-1",
                MacroReplaceManager.replaceSystemInfo2("https://track.example/c?oaid=__OAID__"));
    }
}
