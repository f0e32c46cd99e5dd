/*
 * Collects one HTTP request's URL parameters, headers and body fields in concurrent maps and turns
 * them into an OkHttp Request in toOkHttpRequest. The add methods drop a null key or value and
 * store numbers and booleans as strings; a repeated key replaces the earlier value. Any text, file
 * or byte part makes the body multipart, with the form fields as parts too. Form fields alone give
 * a form-encoded POST, and no fields give a GET unless the method is POST. attach binds the OkHttp
 * call, so cancel works both before and after the call exists.
 */
package com.renvozo.grace.http;

import android.content.Context;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One request of the app's HTTP client: the URL with its query parameters, headers, and a body of
 * form fields (form-encoded), or of text parts, files and bytes (multipart, the form fields as parts
 * too). With no body it is a GET, else a POST. cancel() stops it at any time.
 */
public class HttpRequest2 {

    /**
     * Every file and byte part is sent with this generic content type.
     */
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private String url;
    /**
     * Concurrent maps let fields be added from several threads. Their iteration order is not
     * insertion order, so parameters, headers and parts may go out in any order.
     */
    private final ConcurrentHashMap<String, String> urlParams = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> headers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> forms = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> texts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, File> files = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, byte[]> bytes = new ConcurrentHashMap<>();
    /**
     * volatile because cancel may run on a different thread from the one that attaches the call.
     */
    private volatile Call call;
    private volatile boolean canceled;
    /**
     * A non-null value marks the request as a resumable download; HttpClient checks it through the
     * getter.
     */
    private Context resumeContext;
    /**
     * Only compared with "POST", ignoring case. A null or other value leaves a request without
     * fields as a GET.
     */
    private String method;

    public HttpRequest2() {
    }

    /** A request sent with the given method ("GET", "POST"); a POST without fields sends an empty form. */
    public HttpRequest2(String method) {
        this.method = method;
    }

    public void url(String url) {
        this.url = url;
    }

    /** The URL with its query parameters, as it is sent. */
    public String getUrl() {
        // With no parameters, the URL is returned exactly as set, even when it is null.
        if (url == null || urlParams.isEmpty()) {
            return url;
        }
        HttpUrl parsed = HttpUrl.parse(url);
        // A URL that HttpUrl cannot parse is returned as set, without the parameters.
        if (parsed == null) {
            return url;
        }
        HttpUrl.Builder builder = parsed.newBuilder();
        // The parameters are appended after any query the URL already has, each encoded by
        // HttpUrl. A name already in the URL gets a second value rather than a replacement.
        for (Map.Entry<String, String> entry : urlParams.entrySet()) {
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    private static void put(Map<String, String> map, String key, Object value) {
        if (key != null && value != null) {
            // String.valueOf turns 7 into "7" and true into "true". Nulls are dropped here because
            // ConcurrentHashMap rejects null keys and values.
            map.put(key, String.valueOf(value));
        }
    }

    public void addUrlParam(String key, String value) {
        put(urlParams, key, value);
    }

    public void addUrlParam(String key, int value) {
        put(urlParams, key, value);
    }

    public void addUrlParam(String key, long value) {
        put(urlParams, key, value);
    }

    public void addUrlParam(String key, boolean value) {
        put(urlParams, key, value);
    }

    public void addHeader(String key, String value) {
        put(headers, key, value);
    }

    public void addForm(String key, String value) {
        put(forms, key, value);
    }

    public void addForm(String key, int value) {
        put(forms, key, value);
    }

    public void addForm(String key, long value) {
        put(forms, key, value);
    }

    public void addForm(String key, boolean value) {
        put(forms, key, value);
    }

    public void addText(String key, String value) {
        put(texts, key, value);
    }

    public void addFile(String key, File file) {
        if (key != null && file != null) {
            files.put(key, file);
        }
    }

    public void addBytes(String key, byte[] data) {
        if (key != null && data != null) {
            bytes.put(key, data);
        }
    }

    /**
     * Returns the live map rather than a copy, so changes made through it go into the request.
     */
    public ConcurrentHashMap<String, String> paramUrl() {
        return urlParams;
    }

    public ConcurrentHashMap<String, String> paramHeader() {
        return headers;
    }

    public ConcurrentHashMap<String, String> paramForm() {
        return forms;
    }

    public ConcurrentHashMap<String, String> paramText() {
        return texts;
    }

    /** Lets a download of this request go on from the bytes already written (records kept in the context's files). */
    public void setRequestSupportFileResumeFromBreakPoint(Context context) {
        this.resumeContext = context;
    }

    public Context getRequestFileResumeFromBreakPointContext() {
        return resumeContext;
    }

    public void cancel() {
        // The flag is set before the call is read, so a call attached later is canceled by attach.
        canceled = true;
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }

    public boolean isCanceled() {
        // Also true when the call itself was canceled through OkHttp.
        return canceled || (call != null && call.isCanceled());
    }

    /** Binds the call that carries this request; a request canceled before stops it at once. */
    void attach(Call call) {
        this.call = call;
        // The call is stored before the flag is checked, while cancel sets the flag before reading
        // the call. Whichever runs second sees the other's write, so the call is always canceled.
        if (canceled) {
            call.cancel();
        }
    }

    Request toOkHttpRequest() {
        Request.Builder builder = new Request.Builder().url(getUrl());
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // header replaces any earlier value with the same name, in line with the
            // one-value-per-key map.
            builder.header(entry.getKey(), entry.getValue());
        }
        // Any text, file or byte part makes the body multipart, and the form fields then go in as
        // plain parts instead of an encoded form.
        if (!texts.isEmpty() || !files.isEmpty() || !bytes.isEmpty()) {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> entry : forms.entrySet()) {
                body.addFormDataPart(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, String> entry : texts.entrySet()) {
                body.addFormDataPart(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, File> entry : files.entrySet()) {
                File file = entry.getValue();
                // The part's file name is the file's own name; OkHttp reads the file when it
                // writes the body.
                body.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(OCTET_STREAM, file));
            }
            for (Map.Entry<String, byte[]> entry : bytes.entrySet()) {
                // Byte parts have no file name of their own, so the key also serves as the file
                // name.
                body.addFormDataPart(entry.getKey(), entry.getKey(), RequestBody.create(OCTET_STREAM, entry.getValue()));
            }
            builder.post(body.build());
        } else if (!forms.isEmpty()) {
            FormBody.Builder body = new FormBody.Builder();
            for (Map.Entry<String, String> entry : forms.entrySet()) {
                body.add(entry.getKey(), entry.getValue());
            }
            builder.post(body.build());
        } else if ("POST".equalsIgnoreCase(method)) {
            // OkHttp needs a body for a POST, so an empty form is sent.
            builder.post(new FormBody.Builder().build());
        }
        return builder.build();
    }
}
