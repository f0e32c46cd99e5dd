/*
 * Delivers HTTP response bodies as strings. The final handleResponse reads the whole body and
 * passes it to onResponse with the status code and headers. A read failure goes to onCancel if the
 * request was canceled, otherwise to onException. handleException and handleCancel route to the
 * same hooks.
 */
package app.net.download;

import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.grace.http.HttpResponse;
import com.renvozo.grace.http.impl.HttpResponseHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class StringResponseHandler extends HttpResponseHandler {

    /**
     * The status code is not checked. Error responses also reach onResponse with their body.
     */
    @Override
    public final void handleResponse(HttpResponse httpResponse) {
        try {
            String content = httpResponse.getResponse().body().string();
            StringBuffer strBuffer = new StringBuffer(content);
            onResponse(httpResponse.getResponse().code(), httpResponse.getHeaders(), strBuffer.toString());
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

    public abstract void onResponse(int statusCode, Map<String, List<String>> headers, String responseBody);

    public abstract void onException(HttpRequest2 request, Exception exception);

    /**
     * No-op by default.
     */
    public void onCancel(HttpRequest2 request){

    };
}
