/*
 * Turns HTTP responses into parsed JSON callbacks. The final handleResponse reads the body as a
 * string, parses it into a JSONObject and passes it to onResponse with the status code and
 * headers. A read or parse failure becomes onException, or onCancel when the request was canceled.
 * handleException and handleCancel lead to the same two hooks, so subclasses implement onResponse
 * and onException and may override onCancel.
 */
package app.net.download;

import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.grace.http.HttpResponse;
import com.renvozo.grace.http.impl.HttpResponseHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonResponseHandler extends HttpResponseHandler {

    /**
     * The status code is not checked. A non-2xx response with a JSON body still reaches
     * onResponse. A parse error on a canceled request goes through handleCancel and ends at
     * onCancel, the same as the IOException branch.
     */
    @Override
    public final void handleResponse(HttpResponse httpResponse) {
        try {
            String content = httpResponse.getResponse().body().string();
            JSONObject json = new JSONObject(content);
            onResponse(httpResponse.getResponse().code(), httpResponse.getHeaders(), json);
        } catch (JSONException e) {
            if (httpResponse.getRequest() != null) {
                if (httpResponse.getRequest().isCanceled()) {
                    handleCancel(httpResponse.getRequest());
                } else {
                    onException(getRequest(), e);
                }
            } else {
                onException(getRequest(), e);
            }
        } catch (IOException e) {
            HttpRequest2 request = httpResponse.getRequest();
            if (request != null && request.isCanceled()) {
                onCancel(request);
            } else {
                onException(getRequest(), e);
            }
        }
    }

    @Override
    public final void handleException(HttpRequest2 request, Exception exception) {
        // The request passed to onException comes from getRequest(), not from the argument.
        onException(getRequest(), exception);
    }


    @Override
    public final void handleCancel(HttpRequest2 request) {
        onCancel(request);
    }

    public abstract void onResponse(int statusCode, Map<String, List<String>> headers, JSONObject responseBody);

    public abstract void onException(HttpRequest2 request, Exception exception);

    /**
     * No-op by default, so a canceled request is silently dropped unless a subclass overrides
     * this.
     */
    public void onCancel(HttpRequest2 request){

    };
}
