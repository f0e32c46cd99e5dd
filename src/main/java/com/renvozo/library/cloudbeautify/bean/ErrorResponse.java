/*
 * Holds an error reply parsed from a JSON object: a code, a message, an error tag, the request URI
 * and its token URL.
 */
package com.renvozo.library.cloudbeautify.bean;

import org.json.JSONObject;

public class ErrorResponse {

    /**
     * http 错误的code,-1 表示返回数据中没有code。或者code的值本身为-1。
     */
    private int code = -1;

    /**
     * 错误消息
     */
    private String msg;

    /**
     * 错误标识
     */
    private String error;

    /**
     * 请求的URL
     */
    private String requestUri;

    /**
     * 请求url对应的token url
     */
    private String tokenUrl;

    public static ErrorResponse fromJson(JSONObject jsonObject) {
        // A null input gives null rather than an empty response.
        if (jsonObject == null) {
            return null;
        }

        // code falls back to -1 when it is absent or not numeric, and each string falls back to
        // empty, so an input of {} yields code -1 with empty text fields. The keys request_uri and
        // token_url fill requestUri and tokenUrl.
        int code = jsonObject.optInt("code", -1);
        String msg = jsonObject.optString("msg");
        String error = jsonObject.optString("error");
        String requestUri = jsonObject.optString("request_uri");
        String tokenUri = jsonObject.optString("token_url");

        ErrorResponse response = new ErrorResponse();
        response.setCode(code);
        response.setMsg(msg);
        response.setError(error);
        response.setRequestUri(requestUri);
        response.setTokenUrl(tokenUri);
        return response;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setRequestUri(String requestUri) {
        this.requestUri = requestUri;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    @Override
    public String toString() {
        return "code: " + code + " msg: " + msg + " uri: " + requestUri + " tokenUri: " + tokenUrl;
    }
}
