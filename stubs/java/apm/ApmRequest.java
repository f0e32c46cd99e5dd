package apm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the outside APM SDK's shared request fields (the APM service is not rebuilt): the
 * app id and secret, user id and token that every upload of a client sends as form fields.
 */
public class ApmRequest {
    private final Map<String, String> fields = new LinkedHashMap<>();

    private void put(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    public void setAppId(String appId) {
        put("app_id", appId);
    }

    public void setAppSecret(String appSecret) {
        put("app_secret", appSecret);
    }

    public void setUserId(String userId) {
        put("uid", userId);
    }

    public void setToken(String token) {
        put("token", token);
    }

    Map<String, String> fields() {
        return fields;
    }
}
