/*
 * Holds the outcome of a payment call, either built directly from a code and message or parsed
 * from the server's JSON reply.
 */
package pay;

import org.json.JSONException;
import org.json.JSONObject;

public class PayResult {
    /**
     * -1 marks a result whose code was never set or could not be read.
     */
    private int code = -1;
    private String message;
    private String requestId;
    private String rawJson;
    private String data;
    private boolean success = false;

    public PayResult() {

    }

    public PayResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Always returns an object. On invalid JSON the code stays -1 and only rawJson is filled.
     * Missing keys fall back to -1 for code and to empty strings elsewhere through optInt and
     * optString.
     */
    public static PayResult parse(String data) {
        PayResult result = new PayResult();
        result.setCode(-1);
        result.setRawJson(data);
        try {
            JSONObject res = new JSONObject(data);
            result.setCode(res.optInt("code", -1));
            result.setMessage(res.optString("msg"));
            result.setRequestId(res.optString("request_id"));
            result.setData(res.optString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    /**
     * True for code 0, or when a caller has set the success flag, as GooglePayRequest does for its
     * wider success band.
     */
    public boolean isSuccess() {
        return isCodeOk() || success;
    }

    public boolean isCodeOk() {
        return code == 0;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }
}
