package request;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One Weibo API request: a GET of the address when it has no parameters, else a POST of them as a
 * multipart form (a File value is sent as a file part, e.g. the picture of a status).
 */
public class WeiboRequest {

    private final String url;
    private final Map<String, Object> params;

    public WeiboRequest(String url, Map<String, Object> params) {
        this.url = url;
        this.params = params;
    }

    public Request build() {
        Request.Builder builder = new Request.Builder().url(url);
        if (params == null || params.isEmpty()) {
            return builder.get().build();
        }
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof File) {
                File file = (File) value;
                body.addFormDataPart(entry.getKey(), file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file));
            } else {
                body.addFormDataPart(entry.getKey(), String.valueOf(value));
            }
        }
        return builder.post(body.build()).build();
    }
}
