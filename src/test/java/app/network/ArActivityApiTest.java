/*
 * Captures the request ArActivityApi builds by overriding its POST method, so nothing goes over
 * the network, and checks the form fields the request carries.
 */
package app.network;

import static org.junit.Assert.assertEquals;

import androidx.annotation.NonNull;

import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The AR activity request names its activity and index in the form it posts. */
@RunWith(RobolectricTestRunner.class)
public class ArActivityApiTest {

    @Test
    public void theFormCarriesTheActivityIdAndIndexUnderTheirNames() {
        // A one-element array lets the anonymous subclass store the request into a local the test
        // can read afterwards.
        HttpRequest2[] sent = new HttpRequest2[1];
        new ArActivityApi() {
            @Override
            protected synchronized void POST(@NonNull HttpRequest2 request, BaseResponseCallback callback) {
                sent[0] = request;
            }
        }.requestArActivity("ar7", 2, new BaseResponseCallback() {});

        assertEquals("ar7", sent[0].paramForm().get("activity_id"));
        // The int index 2 arrives in the form as the string "2".
        assertEquals("2", sent[0].paramForm().get("activity_index"));
    }
}
