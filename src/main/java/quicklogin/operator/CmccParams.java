/*
 * Token holder whose map form carries the token as external_token.
 */
package quicklogin.operator;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class CmccParams extends AbstractToken {

    private Map<String, String> params = new HashMap<>();

    protected CmccParams() {
        super(null);
    }

    /**
     * The same map instance comes back on every successful call; a null or empty token clears it
     * and yields null.
     */
    public Map<String, String> toMap() {
        String accessCode = getToken();
        if (TextUtils.isEmpty(accessCode)) {
            params.clear();
            return null;
        }
        params.put("external_token", accessCode);
        return params;
    }
}
