package callback;

/**
 * The answer to one Weibo API request (WeiboApiRequests): the reply's status and body, or why
 * none came.
 */
public interface RequestCallback {

    void onResponse(int code, String body);

    void onFailure(Exception e);
}
