/*
 * Sends uploads through one OkHttpClient per host config, with ServerRedirect's interceptor and
 * the host's timeouts when they are positive. upload picks a multipart form or a raw body, wraps
 * it in ProgressBody so progress and cancellation are handled during the write, runs the call
 * synchronously, and turns the response or any exception into an UploadResult. When the request
 * carries statistics, they receive the HTTP code.
 */
package ds;

import com.renvozo.puff.PuffModels.HostConfig;
import com.renvozo.puff.PuffModels.PuffError;
import com.renvozo.puff.PuffModels.UploadResult;
import com.renvozo.puff.error.PuffErrors;
import com.renvozo.puff.uploader.library.error.CancelledException;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * The UploadClient on OkHttp, with the host's timeouts: a whole file goes as a multipart form
 * (its params as fields, the file as "file"), a block of bytes as the request body. Progress is
 * reported per write of 8 KB, and a cancelled task stops the body.
 */
public class PuffConfigImpl implements UploadClient {
    /**
     * With 8192-byte segments, a 20000-byte body reports 8192, 16384 and 20000.
     */
    private static final int SEGMENT = 8192;
    private final OkHttpClient okHttpClient;

    public PuffConfigImpl(HostConfig hostConfig) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(appserver.ServerRedirect.interceptor());
        // A zero or negative timeout leaves OkHttp's default in place.
        if (hostConfig != null && hostConfig.getConnectTimeout() > 0) {
            builder.connectTimeout(hostConfig.getConnectTimeout(), TimeUnit.MILLISECONDS);
        }
        if (hostConfig != null && hostConfig.getResponseTimeout() > 0) {
            // The one response timeout bounds both reading and writing.
            builder.readTimeout(hostConfig.getResponseTimeout(), TimeUnit.MILLISECONDS)
                    .writeTimeout(hostConfig.getResponseTimeout(), TimeUnit.MILLISECONDS);
        }
        okHttpClient = builder.build();
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    @Override
    public UploadResult upload(String url, UploadRequest request, CancelableTask task, UploadCallback callback) {
        // Without a mime type the file part, or the raw body, is sent as application/octet-stream.
        MediaType type = MediaType.parse(request.mimeType != null ? request.mimeType : "application/octet-stream");
        RequestBody body;
        // A file wins over data: when both are set, data is not sent.
        if (request.file != null) {
            MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> param : request.params.entrySet()) {
                form.addFormDataPart(param.getKey(), param.getValue());
            }
            String name = request.fileName != null ? request.fileName : request.file.getName();
            form.addFormDataPart("file", name, RequestBody.create(type, request.file));
            body = form.build();
        } else {
            // With neither a file nor data, an empty body is still posted.
            body = RequestBody.create(type, request.data != null ? request.data : new byte[0]);
        }
        // Progress is counted over the whole encoded body, so for a form it includes the
        // boundaries and param fields, not only the file bytes.
        Request.Builder builder = new Request.Builder().url(url).post(new ProgressBody(body, task, callback));
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            // Headers with a null value are left out rather than sent empty.
            if (header.getValue() != null) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        // execute blocks the calling thread until the host answers; the response is closed when
        // the block ends.
        try (Response response = okHttpClient.newCall(builder.build()).execute()) {
            String text = response.body() != null ? response.body().string() : "";
            if (request.statistics != null) {
                request.statistics.httpCode = response.code();
            }
            if (response.isSuccessful()) {
                // An empty success body becomes an empty JSON object; a body that is not JSON
                // throws JSONException, and the catch below turns it into an error result.
                return new UploadResult(response.code(), new JSONObject(text.isEmpty() ? "{}" : text));
            }
            // The error message is the body text, or the HTTP reason phrase when the body is
            // empty.
            return new UploadResult(new PuffError("upload", text.isEmpty() ? response.message() : text, response.code()));
        } catch (Exception e) {
            // A cancel reaches here as an IOException wrapping CancelledException, so the cause is
            // unwrapped for PuffErrors.toErrorCode to map it.
            Throwable cause = e.getCause() instanceof CancelledException ? e.getCause() : e;
            return new UploadResult(new PuffError("upload", String.valueOf(cause.getMessage()), PuffErrors.toErrorCode(cause)));
        }
    }

    /** Writes the wrapped body in segments, reporting the bytes sent and stopping on cancel. */
    private static final class ProgressBody extends RequestBody {
        private final RequestBody delegate;
        private final CancelableTask task;
        private final UploadCallback callback;

        ProgressBody(RequestBody delegate, CancelableTask task, UploadCallback callback) {
            this.delegate = delegate;
            this.task = task;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The whole wrapped body is first written into memory, then drained in segments so
            // cancel can be checked between them.
            okio.Buffer buffer = new okio.Buffer();
            delegate.writeTo(buffer);
            long sent = 0;
            while (!buffer.exhausted()) {
                // The cancel check comes before each segment; the exception's cause is the
                // CancelledException that upload unwraps.
                if (task != null && task.isCancelled()) {
                    throw new IOException(new CancelledException());
                }
                long count = Math.min(SEGMENT, buffer.size());
                // Writing moves count bytes out of the buffer, which is what brings the loop to
                // exhausted.
                sink.write(buffer, count);
                sent += count;
                if (callback != null) {
                    // onProgress receives the running total of bytes sent so far, not the size of
                    // this one segment.
                    callback.onProgress(sent);
                }
            }
        }
    }
}
