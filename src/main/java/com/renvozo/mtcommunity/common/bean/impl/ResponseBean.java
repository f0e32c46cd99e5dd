/*
 * Holds one API reply: a long ret status, a long error_code, the error and msg text, and an
 * unparsed Gson JsonElement payload, plus transient details of a plain HTTP load. The is-style
 * predicates each compare error_code with one or two named constants, so callers can branch on
 * error kinds without raw numbers. None of them looks at ret, so they answer the same whatever ret
 * holds.
 */
package com.renvozo.mtcommunity.common.bean.impl;

import com.google.gson.JsonElement;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

public class ResponseBean extends BaseBean {
    /**
     * ret is a long and is compared with these RET_ codes, while the int error codes below widen
     * to long when the predicates compare them with error_code.
     */
    public static final long RET_SUCCESS = 0;
    public static final long RET_ERR_COMMON = 1;
    public static final long RET_ERR_SIGN = 2;
    public static final long RET_ERR_API = 3;
    public static final long RET_ERR_SERVER = 4;

    public static final int ERROR_NOT_REGISTER = 2000002;
    public static final int ERROR_CODE_2000000 = 2000000;
    public static final int ERROR_CODE_2000001 = 2000001;     //accesstoken过期

    public static final int ERROR_CODE_1000000 = 1000000;
    public static final int ERROR_CODE_1000001 = 1000001;
    public static final int ERROR_CODE_1000002 = 1000002;
    public static final int ERROR_CODE_1000003 = 1000003;
    public static final int ERROR_CODE_1000004 = 1000004;
    public static final int ERROR_CODE_1000006 = 1000006;
    public static final int ERROR_CODE_4000000 = 4000000;
    public static final int ERROR_CODE_4000001 = 4000001;



    public static final int REPLY_COMMENT_NOT_EXIST = 3060000;          //回复评论已被删除
    public static final int COMMENT_NOT_EXIST = 3060002;                //评论已被删除
    public static final int FEED_NOT_EXIST = 3070002;                   //作品已被删除
    public static final int MAGAZINE_NOT_EXIST = 3140000;               //杂志已被删除
    public static final int ERROR_CODE_MUSIC_CLOSED = 15000003;
    public static final int FEED_USER_LIKE_EXIST = 3080001;             //已经赞过
    public static final int FEED_USER_LIKE_NOT_EXIST = 3080004;         //还没有赞
    public static final int ERROR_CODE_HAS_FOLLOWED = 3050004;          //已关注
    public static final int ERROR_CODE_UN_FOLLOW = 3050006;
    public static final int ERROR_CODE_LOW_AGE_IN_US = 3040026;         //美国未成年
    public static final int ERROR_CODE_ACCOUNT_HAVE_BEEN_BLOCK = 3040030;      //账号已被封禁
    public static final int ERROR_CODE_3050001 = 3050001;
    public static final int ERROR_CODE_ACCOUNT_HAVE_BEEN_LOGOUT = 3040032; //账号注销
    public static final int ERROR_NOT_USER_DATA = 3040011;              //用户资料不存在

    protected long ret;
    protected long error_code;
    protected String error;
    protected String msg;
    /**
     * The payload stays a generic JsonElement, so turning it into a concrete bean is left to the
     * caller, and it is null when never set.
     */
    protected JsonElement data;
    private boolean isNetworkError;
    /**
     * A plain HTTP load's body, status code and time in ms (ResponseLoader); not part of the API's
     * JSON.
     */
    private transient String response;
    /**
     * transient keeps this field and the two around it out of Java serialization of this
     * Serializable bean, and Gson skips transient fields under its default settings.
     */
    private transient int responseCode;
    private transient int responseTime;


    public JsonElement getData() {
        return data;
    }

    public String getError() {
        return error;
    }

    public long getError_code() {
        return error_code;
    }

    public String getMsg() {
        return msg;
    }

    public long getRet() {
        return ret;
    }

    public boolean isFeedNotExist() {
        // Example: an error_code of 3070002 makes this true, and any other value, including 0,
        // makes it false.
        return error_code == FEED_NOT_EXIST;
    }

    public boolean isMagazineNotExist() {
        return error_code == MAGAZINE_NOT_EXIST;
    }

    public boolean isCommentNotExist() {
        // A deleted comment and a deleted reply are treated alike, so 3060002 and 3060000 both
        // give true.
        return error_code == COMMENT_NOT_EXIST || error_code == REPLY_COMMENT_NOT_EXIST;
    }

    public boolean isAlreadyLike() {
        // This and isNotLikeYet test two different codes, so for a given reply at most one of them
        // can be true.
        return error_code == FEED_USER_LIKE_EXIST;
    }

    public boolean isNotLikeYet() {
        return error_code == FEED_USER_LIKE_NOT_EXIST;
    }

    public void setRet(long ret) {
        this.ret = ret;
    }

    public void setData(JsonElement data) {
        this.data = data;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setError_code(long error_code) {
        this.error_code = error_code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setNetworkError(boolean networkError) {
        // Only this setter changes the flag, and nothing else in the bean derives it from ret or
        // error_code.
        isNetworkError = networkError;
    }

    public boolean isNetworkError() {
        return isNetworkError;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseTime(int responseTime) {
        this.responseTime = responseTime;
    }

    public boolean isTokenExpired() {
        // Either of two codes counts as an expired token, so error_code 2000000 and 2000001 both
        // give true, while 2000002 (ERROR_NOT_REGISTER) gives false.
        return error_code == ERROR_CODE_2000000 || error_code == ERROR_CODE_2000001;
    }
}
