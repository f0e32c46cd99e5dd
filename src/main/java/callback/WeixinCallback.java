package callback;

/**
 * The answer to one WeChat API request (WeixinRequests): the body of a reply, or why none came.
 */
public interface WeixinCallback {

    void onResponse(int code, String body);

    void onFailure(Exception e);
}
