/*
 * Builds a UrlConnectionSourceFactory on the Robolectric application and expects isOffline to be
 * false, because Robolectric's default connectivity state reports an active connection.
 */
package app.callback3;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HttpURLConnection sources' factory answers the device's network state. */
@RunWith(RobolectricTestRunner.class)
public class UrlConnectionSourceFactoryTest {

    @Test
    public void aConnectedDeviceIsNotOffline() {
        assertFalse(new UrlConnectionSourceFactory(RuntimeEnvironment.getApplication()).isOffline());
    }
}
