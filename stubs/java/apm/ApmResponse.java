package apm;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the outside APM SDK's upload reply (the APM service is not rebuilt): the raw body,
 * the entries of its "data" array, the errors of its "errors" array ({code, msg}), and an error
 * text when there was no readable reply. It is a success when a body came and no error is listed.
 */
public class ApmResponse {
    private String body;
    private String error;
    private final List<Object> data = new ArrayList<>();
    private final List<ApmItem> errors = new ArrayList<>();
    private List<ApmItem> apmEntities;
    private List<JSONObject> extLogs;

    /** The reply to text; null or unreadable text gives a reply that carries the error. */
    public static ApmResponse parse(String text) {
        ApmResponse response = new ApmResponse();
        response.body = text;
        if (text == null) {
            response.error = "no response";
            return response;
        }
        try {
            JSONObject json = new JSONObject(text);
            JSONArray array = json.optJSONArray("data");
            for (int i = 0; array != null && i < array.length(); i++) {
                response.data.add(array.get(i));
            }
            array = json.optJSONArray("errors");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    response.errors.add(new ApmItem(item.optInt("code"), item.optString("msg")));
                }
            }
        } catch (Exception e) {
            response.error = e.getMessage();
        }
        return response;
    }

    public boolean isSuccess() {
        return body != null && error == null && errors.isEmpty();
    }

    public String getBody() {
        return body;
    }

    public String getResponse() {
        return body;
    }

    public List<Object> getData() {
        return data;
    }

    public List<ApmItem> getErrors() {
        return errors;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /** The error text, else the first listed error's message, else null. */
    public String getMessage() {
        if (error != null) {
            return error;
        }
        return errors.isEmpty() ? null : errors.get(0).getMsg();
    }

    public void setApmEntities(List<ApmItem> apmEntities) {
        this.apmEntities = apmEntities;
    }

    public void setExtLogs(List<JSONObject> extLogs) {
        this.extLogs = extLogs;
    }
}
