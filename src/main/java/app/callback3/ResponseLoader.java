/*
 * Fetches a URL in one call. openSource builds a UrlConnectionSource from a RequestConfig, applies
 * the timeouts and headers and reads the status code. loadResponse then reads the whole body as
 * UTF-8 text into a ResponseBean together with the elapsed time. Failures leave the response text
 * null instead of throwing.
 */
package app.callback3;

import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class ResponseLoader {
    /**
     * The elapsed time covers opening, the status read and the body read, in milliseconds cast to
     * int. disconnect runs in the innermost finally, so the source is released even when closing a
     * stream fails.
     */
    public static ResponseBean loadResponse(RequestConfig requestConfig) {
        ResponseBean responseBean = new ResponseBean();
        responseBean.setResponse(null);
        long startTime = System.currentTimeMillis();
        HttpSource source = openSource(requestConfig, responseBean);
        if (source != null) {
            InputStream inputStream = null;
            ByteArrayOutputStream responseOutputStream = new ByteArrayOutputStream();
            try {
                inputStream = source.getInputStream();
                byte[] cacheBytes = new byte[1024];
                int len;
                // Copies the body in 1 KB chunks until read returns -1. The text is decoded only
                // after the whole stream has been read, so a multi-byte UTF-8 character split
                // across chunks stays intact.
                while (-1 != (len = inputStream.read(cacheBytes))) {
                    responseOutputStream.write(cacheBytes, 0, len);
                    responseOutputStream.flush();
                }
                responseBean.setResponse(responseOutputStream.toString("utf-8"));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    responseOutputStream.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                } finally {
                    source.disconnect();
                }
            }
        }
        long endTime = System.currentTimeMillis();
        responseBean.setResponseTime((int) (endTime - startTime));
        return responseBean;
    }

    /**
     * getResponseCode sends the request, so the timeouts and headers must be applied before it.
     * Any exception disconnects the partly set-up source and returns null without setting a
     * response code.
     */
    private static HttpSource openSource(RequestConfig requestConfig, ResponseBean responseBean) {
        HttpSource httpSource = null;
        try {
            httpSource = new UrlConnectionSource();
            httpSource.open(requestConfig.url, false);
            httpSource.setConnectTimeout((int) requestConfig.connectTimeout);
            httpSource.setReadTimeout((int) requestConfig.readTimeout);
            Map<String, String> headers = requestConfig.headers;
            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    httpSource.setRequestHeader(entry.getKey(), entry.getValue());
                }
            }
            responseBean.setResponseCode(httpSource.getResponseCode());
            return httpSource;
        } catch (Exception e) {
            if (httpSource != null) {
                httpSource.disconnect();
            }
            return null;
        }
    }

    /**
     * The defaults are 5000 ms read and 4000 ms connect; the long values are cast to int when
     * applied to the source.
     */
    public static class RequestConfig {
        private Map<String, String> headers;
        private long readTimeout = 5000;
        private long connectTimeout = 4000;
        private String url;

        public RequestConfig(String url) {
            this.url = url;
        }

        public void setConnectTimeout(long connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        public void setReadTimeout(long readTimeout) {
            this.readTimeout = readTimeout;
        }

    }
}
