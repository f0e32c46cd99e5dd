/*
 * Builds Weibo Open API requests and hands them to the shared WeiboHttpClient instance. Each
 * static method gathers an access token and request data. The token is either read from
 * WeiboAuthStore with a Context or passed in by the caller. The method then either puts everything
 * in a GET query string with null params, or puts the values in a params map sent to a fixed
 * endpoint. Every method ends the same way: the request's async flag (or the async argument) picks
 * sendAsync or sendSync, and the given callback gets the outcome. No state is kept between calls.
 */
package com.renvozo.libmtsns.SinaWeibo;

import android.content.Context;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;

import callback.RequestCallback;
import http.WeiboHttpClient;
import weibo.auth.WeiboAuthStore;
import request.WeiboRequest;

/**
 * 新浪微博 Open API 请求工具类
 * <p>
 * 使用 {@link PlatformSinaWeibo} 中定义的请求参数封装类
 * （如 {@code UploadRequest}、{@code SearchRequest} 等）组织参数、
 * 构造请求并分发回调。
 * </p>
 *
 * <p>功能上主要用于处理：</p>
 * <ul>
 *     <li>上传图片及文字到微博</li>
 *     <li>获取指定用户的基本信息</li>
 *     <li>查询好友关系</li>
 *     <li>关注指定用户</li>
 *     <li>根据关键词搜索 “@” 用户建议</li>
 *     <li>撤销应用授权</li>
 * </ul>
 *
 * @see PlatformSinaWeibo
 */
class WeiboApiRequests {

    /**
     * Looks up the relationship between request.sourceId and the logged-in user. The stored uid is
     * sent as target_id, so the token and uid must both be readable from the same Context before
     * the URL is built.
     */
    protected static void getFriendship(
            Context context,
            PlatformSinaWeibo.AsyncPermissionResultListener request,
            RequestCallback callback
    ) {
        // 1. 读取 access_token 和 uid
        String accessToken = WeiboAuthStore.readAccessToken(context);
        String userId = WeiboAuthStore.readUid(context);

        // 2. 构造请求 URL
        String url = "https://api.weibo.com/2/friendships/show.json?"
                + "access_token=" + accessToken
                + "&source_id=" + request.sourceId
                + "&target_id=" + userId;

        // Token, sourceId and uid are concatenated without encoding, so each must already be a
        // URL-safe string.
        WeiboRequest req = new WeiboRequest(url, null); // GET 请求参数都在 URL 上

        // 3. 发送请求
        if (request.async) {
            WeiboHttpClient.getInstance().sendAsync(callback, req);
        } else {
            WeiboHttpClient.getInstance().sendSync(callback, req);
        }
    }

    /**
     * Follows request.userId as the logged-in account. Unlike getFriendship, the values travel in
     * the params map, not in the URL.
     */
    protected static void followUser(
            Context context,
            PlatformSinaWeibo.AccountSdkLoginUtils request,
            RequestCallback callback
    ) {
        // 1. 读取 access_token
        String accessToken = WeiboAuthStore.readAccessToken(context);

        // 2. 构造参数
        HashMap<String, Object> params = new HashMap<>();
        params.put("access_token", accessToken);
        params.put("uid", request.userId);  // 注意：uid 是后端字段

        // 3. 构造请求
        WeiboRequest req = new WeiboRequest(
                "https://api.weibo.com/2/friendships/create.json",
                params
        );

        // 4. 发送请求
        if (request.async) {
            WeiboHttpClient.getInstance().sendAsync(callback, req);
        } else {
            WeiboHttpClient.getInstance().sendSync(callback, req);
        }
    }

    /**
     * Only the query is URL-encoded; URLEncoder.encode(String) uses the platform default charset.
     * The count of 50 and the type and range values are fixed for every search, so callers cannot
     * change them.
     */
    protected static void searchAtUsers(
            String accessToken,
            PlatformSinaWeibo.SearchRequest request,
            RequestCallback callback
    ) {
        // 1. 构造接口 URL
        String url = "https://api.weibo.com/2/search/suggestions/at_users.json?"
                + "access_token=" + accessToken
                + "&q=" + URLEncoder.encode(request.query)
                + "&count=50"
                + "&type=0&range=2";

        // 2. 将请求参数转换为项目内网络请求对象
        WeiboRequest req = new WeiboRequest(url, null);

        // 3. 发送
        if (request.async) {
            WeiboHttpClient.getInstance().sendAsync(callback, req);
        } else {
            WeiboHttpClient.getInstance().sendSync(callback, req);
        }
    }

    /**
     * Takes the token, uid and async flag as plain arguments rather than a request object, so a
     * profile can be fetched without building one. The URL is assembled the same way as in
     * getFriendship.
     */
    protected static void getUserInfo(
            String accessToken,
            String uid,
            boolean async,
            RequestCallback callback
    ) {
        // 1. 构造 URL
        String url = "https://api.weibo.com/2/users/show.json" +
                "?access_token=" + accessToken +
                "&uid=" + uid;

        // 2. 将请求封装到项目内部结构（GET 请求，不需要 params）
        WeiboRequest req = new WeiboRequest(url, null);

        // 3. 发送
        if (async) {
            WeiboHttpClient.getInstance().sendAsync(callback, req);
        } else {
            WeiboHttpClient.getInstance().sendSync(callback, req);
        }
    }

    /**
     * The token goes in the params map. The request object is consulted only for its async flag.
     */
    protected static void revokeAuth(
            String accessToken,
            PlatformSinaWeibo.RevokeRequest request,
            RequestCallback callback
    ) {
        // 1. 转换参数
        HashMap<String, Object> params = new HashMap<>();
        params.put("access_token", accessToken);

        // 2. 构造请求对象
        WeiboRequest req = new WeiboRequest(
                "https://api.weibo.com/oauth2/revokeoauth2",
                params
        );

        // 3. 发送
        if (request.async) {
            WeiboHttpClient.getInstance().sendAsync(callback, req);
        } else {
            WeiboHttpClient.getInstance().sendSync(callback, req);
        }
    }

    /**
     * Sends a status with an image to the upload host, which differs from the api host used by the
     * other methods.
     */
    protected static void uploadStatus(
            String accessToken,
            PlatformSinaWeibo.UploadRequest request,
            RequestCallback callback
    ) {
        // 1. 构造请求参数 Map，直接映射 UploadRequest 参数
        HashMap<String, Object> params = new HashMap<>();
        params.put("access_token", accessToken);
        params.put("status", request.status);
        // request.imagePath must be non-null, since new File(null) throws NullPointerException.
        // The File object is placed in the map as the picture; it is not read or checked for
        // existence here.
        params.put("pic", new File(request.imagePath));

        // Coordinates are added only as a pair. If either is null, both are left out; for example,
        // a latitude with a null longitude sends no location at all.
        if (request.latitude != null && request.longitude != null) {
            params.put("lat", request.latitude);
            params.put("long", request.longitude);
        }

        // 2. 构造项目内部 WeiboRequest 对象
        WeiboRequest req = new WeiboRequest(
                "https://upload.api.weibo.com/2/statuses/upload.json",
                params
        );

        // 3. 发送请求
        if (request.async) {
            WeiboHttpClient.getInstance().sendAsync(callback, req);
        } else {
            WeiboHttpClient.getInstance().sendSync(callback, req);
        }
    }

}
