/*
 * Tests AccountApi request signing. With the flag false, parameters go in the form body with a sig
 * and the token goes in an Access-Token header. With the flag true and an empty token, parameters
 * go in the URL and no token header is set. buildSigMessage splits off the URL's path, builds a
 * key=value parameter string and gives different signatures for different parameters.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.account.webauth.AccountSdkSigMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Account requests carry their parameters, a signature over them and the access token. */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {

    @Test
    public void signedRequestCarriesParamsSignatureAndToken() {
        HttpRequest2 request = new HttpRequest2();
        request.url("https://api.account.example" + AccountApi.ACCESS_TOKEN_PATH);
        // The same map, common parameters plus phone, is used for both requests below.
        HashMap<String, String> params = AccountApi.getCommonParams();
        params.put("phone", "13800000000");
        AccountApi.signRequest(request, false, "tok", params, false);

        assertEquals("13800000000", request.paramForm().get("phone"));
        // Only checked as non-empty, because its value depends on how the signing is done.
        assertFalse(request.paramForm().get("sig").isEmpty());
        assertEquals("tok", request.paramHeader().get("Access-Token"));

        HttpRequest2 anonymous = new HttpRequest2();
        anonymous.url("https://api.account.example" + AccountApi.ACCESS_TOKEN_PATH);
        // With true and an empty token, phone moves to the query string and no Access-Token header
        // appears.
        AccountApi.signRequest(anonymous, true, "", params, false);
        assertEquals("13800000000", anonymous.paramUrl().get("phone"));
        assertNull(anonymous.paramHeader().get("Access-Token"));
    }

    @Test
    public void signatureDependsOnTheParameters() {
        HashMap<String, String> a = new HashMap<>();
        a.put("phone", "1");
        HashMap<String, String> b = new HashMap<>();
        b.put("phone", "2");
        AccountSdkSigMessage first = AccountApi.buildSigMessage("https://api.account.example/x.json", "", a);
        AccountSdkSigMessage second = AccountApi.buildSigMessage("https://api.account.example/x.json", "", b);
        assertEquals("/x.json", first.getPath());
        // A map holding one entry gives the single pair "phone=1".
        assertEquals("phone=1", first.getParam_str());
        assertNotEquals(first.getSig(), second.getSig());
    }
}
