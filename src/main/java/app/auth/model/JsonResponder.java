/*
 * Contract for a result that can render itself as a JSON object and handle a response tagged with
 * a request id.
 */
package app.auth.model;

import org.json.JSONObject;

public interface JsonResponder {

    /**
     * 描述此结果的Json对象
     * @return Json对象
     */
    JSONObject toJsonObject();

    /**
     * 结果处理方法
     */
    void handleResult(long requestId, JSONObject response);
}
