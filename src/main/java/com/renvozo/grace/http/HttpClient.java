package com.renvozo.grace.http;

import com.renvozo.grace.http.impl.HttpResponseHandler;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.net.download.ResumableFileHandler;
import appserver.ServerRedirect;
import net.landevex.BreakpointResumeInterceptor;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * The app's HTTP client over one OkHttpClient: runs an HttpRequest2 on the calling thread
 * (execute) or on OkHttp's threads (enqueue and its other names), handing the outcome to an
 * HttpResponseHandler.
 */
public class HttpClient {

    private static final HttpClient INSTANCE = new HttpClient();

    private final OkHttpClient client;
    private final BreakpointResumeInterceptor resumeInterceptor = new BreakpointResumeInterceptor();

    protected HttpClient() {
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(resumeInterceptor)
                .addInterceptor(ServerRedirect.interceptor())
                .build();
    }

    /**
     * A resumable download (a request with a resume context, saved by a ResumableFileHandler) is
     * marked for the resume interceptor, which asks for the rest of the file or drops a stale
     * record.
     */
    private void markResumable(HttpRequest2 request, HttpResponseHandler handler) {
        if (request.getRequestFileResumeFromBreakPointContext() != null && handler instanceof ResumableFileHandler) {
            request.addHeader("RFBP", "1");
            resumeInterceptor.addTask(request, ((ResumableFileHandler) handler).getFilePath());
        }
    }

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    public static HttpClient e() {
        return INSTANCE;
    }

    Call newCall(HttpRequest2 request, HttpListener config) {
        OkHttpClient used = client;
        if (config != null) {
            OkHttpClient.Builder builder = client.newBuilder();
            if (config.connectTimeout >= 0) {
                builder.connectTimeout(config.connectTimeout, TimeUnit.MILLISECONDS);
            }
            if (config.readTimeout >= 0) {
                builder.readTimeout(config.readTimeout, TimeUnit.MILLISECONDS);
            }
            if (config.writeTimeout >= 0) {
                builder.writeTimeout(config.writeTimeout, TimeUnit.MILLISECONDS);
            }
            used = builder.build();
        }
        Call call = used.newCall(request.toOkHttpRequest());
        request.attach(call);
        return call;
    }

    /** Runs the request on OkHttp's threads; the handler gets the outcome there. */
    public void enqueue(HttpRequest2 request, HttpResponseHandler handler) {
        markResumable(request, handler);
        Call call = newCall(request, null);
        if (handler == null) {
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call c, IOException e) {
                }

                @Override
                public void onResponse(Call c, Response response) {
                    response.close();
                }
            });
            return;
        }
        handler.setRequest(request);
        call.enqueue(handler.callback());
    }

    public void requestAsync(HttpRequest2 request, HttpResponseHandler handler) {
        enqueue(request, handler);
    }

    public void download(HttpRequest2 request, HttpResponseHandler handler) {
        enqueue(request, handler);
    }

    public void n(HttpRequest2 request, HttpResponseHandler handler) {
        enqueue(request, handler);
    }

    /** Runs the request on this thread; the handler gets the outcome before this returns. */
    public void execute(HttpRequest2 request, HttpResponseHandler handler) {
        execute(request, handler, null);
    }

    public void execute(HttpRequest2 request, HttpResponseHandler handler, HttpListener config) {
        markResumable(request, handler);
        Call call = newCall(request, config);
        if (handler != null) {
            handler.setRequest(request);
        }
        Response response;
        try {
            response = call.execute();
        } catch (IOException e) {
            if (handler != null) {
                handler.callback().onFailure(call, e);
            }
            return;
        }
        if (handler == null) {
            response.close();
            return;
        }
        try {
            handler.callback().onResponse(call, response);
        } catch (IOException e) {
            handler.callback().onFailure(call, e);
        }
    }

    public void executeWithListener(HttpRequest2 request, HttpResponseHandler handler, HttpListener config) {
        execute(request, handler, config);
    }

    /** Runs the request on this thread; a failed call gives a response without an OkHttp one. */
    public HttpResponse execute(HttpRequest2 request) {
        return execute(request, (HttpListener) null);
    }

    public HttpResponse execute(HttpRequest2 request, HttpListener config) {
        try {
            return new HttpResponse(request, newCall(request, config).execute());
        } catch (IOException e) {
            return new HttpResponse(request, null);
        }
    }
}
