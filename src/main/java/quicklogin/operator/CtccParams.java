/*
 * Token holder that pairs an external token with an optional gwAuth value for request parameters.
 */
package quicklogin.operator;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class CtccParams extends AbstractToken {

    private final String gwAuth;

    public CtccParams(String externalToken, String gwAuth) {
        super(externalToken);
        this.gwAuth = gwAuth;
    }

    /**
     * Builds a new map on each call, returns null when the token is null or empty, and adds
     * gw_auth only when gwAuth is non-null.
     */
    public Map<String, String> toMap() {
        String externalToken = getToken();
        if (TextUtils.isEmpty(externalToken)) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        if (gwAuth != null) {
            params.put("gw_auth", gwAuth);
        }
        params.put("external_token", externalToken);
        return params;
    }
}
