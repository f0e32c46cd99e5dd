/*
 * Holds a report URL and its parameter map; toString renders the params as a JSON object.
 */
package dispatch.quality;

import java.util.HashMap;

import org.json.JSONObject;

public class StatisticsReport {

    private String url;

    private HashMap<String, Object> params;

    public HashMap<String, Object> getParams() {
        return params;
    }

    public void setParams(HashMap<String, Object> params) {
        this.params = params;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "StatisticsReport{" +
                "url='" + url + '\'' +
                ", params=" + new JSONObject(params);
    }
}
