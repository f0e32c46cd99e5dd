/*
 * Times each call through the rest of the chain and reports it to an HttpEventListener. When the
 * call throws, it sends onError with the exception. In every case it then sends onFinish with the
 * elapsed milliseconds.
 */
package net.landevex;

import java.io.IOException;

import com.renvozo.grace.http.impl.HttpEventListener;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TimingInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        long startNanos = System.nanoTime();
        Request request = null;
        String url = null;
        try {
            request = chain.request();
            return chain.proceed(request);
        } catch (Exception ex) {
            if (listener != null) {
                if (request != null && request.url() != null) {
                    url = request.url().toString();
                }

                listener.onError(url, ex);
            }
            // Rethrowing the caught Exception compiles with only IOException declared, because the
            // try body can throw no other checked exception.
            throw ex;
        } finally {
            long endNanos = System.nanoTime();
            // For example, 12,345,678 ns gives 12.345678 ms, which is then narrowed to float.
            double ms = (endNanos - startNanos) / 1e6d;
            if (listener != null) {
                if (request != null && request.url() != null){
                    url = request.url().toString();
                }

                listener.onFinish(url, (float) ms);
            }
        }
    }

    private HttpEventListener listener;
}
