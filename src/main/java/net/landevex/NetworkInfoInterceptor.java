/*
 * Reports the URL, remote address and port of each call to an HttpEventListener after the response
 * comes back.
 */
package net.landevex;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.renvozo.grace.http.impl.HttpEventListener;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network information interceptor
 */

public class NetworkInfoInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = null;
        if (request != null && request.url() != null){
            url = request.url().toString();
        }
        // chain.connection() is set only for network interceptors, so this class must be
        // registered as one. A proceed that throws skips the report below.
        InetSocketAddress socketAddress = chain.connection().route().socketAddress();
        Response response = chain.proceed(request);
        if (listener != null){
            listener.onConnect(url, socketAddress.getAddress(), socketAddress.getPort());
        }
        return response;
    }

    private HttpEventListener listener;

}
