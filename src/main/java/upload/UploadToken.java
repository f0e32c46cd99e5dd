/*
 * Parses a colon-separated token that must have exactly three parts, keeping the whole string as
 * token and the first part as key. The third part is Base64-decoded into JSON that must hold a
 * non-empty scope and a non-zero deadline. Every failure returns the shared EMPTY instance, so
 * callers can compare by reference.
 */
package upload;

import org.json.JSONException;
import org.json.JSONObject;

import util2.Base64Util;

public final class UploadToken {

    public static UploadToken EMPTY = new UploadToken("", "", "");
    public final  String      token;
    public final  String      key;
    private       String      returnUrl;

    private UploadToken(String returnUrl, String token, String key) {
        this.returnUrl = returnUrl;
        this.token = token;
        this.key = key;
    }

    public static UploadToken parse(String token) {
        String[] parts;
        try {
            // A null token throws here and is mapped to EMPTY.
            parts = token.split(":");
        } catch (Exception e) {
            return EMPTY;
        }

        if (parts.length != 3) {
            return EMPTY;
        }

        final byte[] needParseJsonBytes = Base64Util.decodeBase64(parts[2]);

        JSONObject json;
        try {
            json = new JSONObject(new String(needParseJsonBytes));
        } catch (JSONException e) {
            return EMPTY;
        }

        if (json.optString("scope").equals("")) {
            return EMPTY;
        }

        if (json.optInt("deadline") == 0) {
            return EMPTY;
        }

        return new UploadToken(json.optString("returnUrl"), token, parts[0]);
    }

    @Override
    public String toString() {
        return token;
    }
}
