/*
 * Fetches upload tokens from the upload/policy strategy endpoint. buildPolicyParams collects app,
 * file type, count and suffix, and signRequest adds a signature. requestPolicy sends these as a
 * GET query with the access token in a header and returns the body, and fetchTokens parses that
 * JSON array into CachedToken objects. Checked exceptions from the network and JSON code are
 * rethrown unchanged through sneakyThrow.
 */
package com.renvozo.puff.meitu;

import com.renvozo.puff.PuffBean;
import com.renvozo.puff.PuffConfig;
import com.renvozo.puff.PuffContext;
import com.renvozo.puff.PuffModels.HostConfig;
import com.renvozo.puff.PuffModels.TokenInfo;
import com.renvozo.puff.error.HttpException;
import com.renvozo.puff.error.PuffErrors;
import com.renvozo.secret.SigEntity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.upload.interceptor.TokenInterceptor;
import token.TokenCache.CachedToken;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.Logger2;

public class TokenFetcher extends TokenInterceptor {

    /**
     * Uses the JVM-wide default ProxySelector and takes its first proxy for the URL, falling back
     * to a direct connection when it offers none.
     */
    private Proxy selectProxy(String url, PuffConfig config) {
        ProxySelector proxySelector = ProxySelector.getDefault();
        List<Proxy> proxyList = proxySelector.select(URI.create(url));
        if (proxyList == null || proxyList.size() <= 0) {
            return Proxy.NO_PROXY;
        }
        return proxyList.get(0); //默认选择首个代理
    }

    @Override
    protected List<CachedToken> fetchTokens(PuffContext puffContext, int count) {
        String response = requestPolicy(buildPolicyParams(puffContext, count), puffContext);
        List<CachedToken> list = new ArrayList<>();
        try {
            // The body must be a JSON array. Each element that has an "order" array becomes one
            // CachedToken, and elements without one are skipped.
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                CachedToken cachedToken;
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                JSONArray order = jsonObject.optJSONArray("order");
                if (order != null) {
                    List<TokenInfo> tokenList = new ArrayList<>();
                    // order lists the names of sibling objects in the element, and TokenInfos are
                    // built in that order. A name with no matching object is skipped, so an
                    // element can yield a CachedToken with an empty array.
                    for (int k = 0; k < order.length(); k++) {
                        String key = order.optString(k);
                        JSONObject object = jsonObject.optJSONObject(key);
                        if (object != null) {
                            TokenInfo tokenInfo = new TokenInfo();
                            // key, ttl, url, backup_url, connect_timeout and socket_timeout are
                            // required: getString and getLong throw JSONException when one is
                            // missing, which aborts the whole fetch. token defaults to null.
                            tokenInfo.key = object.getString("key");
                            tokenInfo.token = object.optString("token", null);
                            long ttlSeconds = object.getLong("ttl");
                            // ttl is in seconds: a ttl of 3600 fetched at time T gives an
                            // expireTime of T + 3,600,000 ms.
                            tokenInfo.expireTime = System.currentTimeMillis() + ttlSeconds * 1000;
                            String mainHost = object.getString("url");
                            String backupHost = object.getString("backup_url");
                            HostConfig hostConfig = new HostConfig(key, mainHost, backupHost);

                            // These four settings are optional and default to 0. block_size is
                            // passed as setChunkConfig's third argument.
                            long chunkSize = object.optInt("chunk_size", 0);
                            int threshold = object.optInt("threshold_size", 0);
                            int multiThread = object.optInt("block_size", 0);
                            int threadCount = object.optInt("thread_num", 0);
                            hostConfig.setChunkConfig(chunkSize, threshold, multiThread);
                            hostConfig.setThreadNum(threadCount);
                            long connect_timeout = object.getLong("connect_timeout");
                            long socket_timeout = object.getLong("socket_timeout");
                            // The server sends timeouts in seconds and HostConfig takes
                            // milliseconds, so a connect_timeout of 10 becomes 10000.
                            hostConfig.setTimeouts(connect_timeout * 1000, socket_timeout * 1000);
                            tokenInfo.hostConfig = hostConfig;
                            tokenList.add(tokenInfo);
                        }
                    }
                    TokenInfo[] array = tokenList.toArray(new TokenInfo[tokenList.size()]);
                    Logger2.info("请求得到 token : %s", Arrays.toString(array));
                    cachedToken = new CachedToken(array);
                    cachedToken.testServer = puffContext.getConfig().isTestServer;
                    list.add(cachedToken);
                }
            }
        } catch (Throwable e) {
            Logger2.error(e);
            // Any failure discards the tokens parsed so far and propagates unchanged.
            throw sneakyThrow(e);
        }
        Logger2.info("请求获得token 数量: %d", list.size());
        return list;
    }

    protected void signRequest(String baseUrl, Map<String, String> params, PuffContext puffContext) {
        // If the extra is null, String.valueOf yields the text "null", and that text is signed.
        String accessToken = String.valueOf(puffContext.getBean().getPuffOption().getExtra("accessToken"));
        // The signature covers app, type, count, the access token and suffix, in this fixed order.
        // The token itself is not added to params; requestPolicy sends it as the Access-Token
        // header.
        SigEntity sig = SigEntity.generatorSig(baseUrl, new String[]{
                params.get("app"),
                params.get("type"),
                params.get("count"),
                accessToken,
                params.get("suffix")}, "YOUR_APP_ID");
        // Added after the signed fields, so these three come last in the query.
        params.put("sig", sig.sig);
        params.put("sigTime", sig.sigTime);
        params.put("sigVersion", sig.sigVersion);
    }

    protected HashMap<String, String> buildPolicyParams(PuffContext puffContext, int count) {
        PuffBean bean = puffContext.getBean();
        // LinkedHashMap keeps insertion order, which fixes the query order as app, type, count,
        // suffix, sig, sigTime, sigVersion.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("app", bean.getModule());
        params.put("type", bean.getPuffFileType().getName());
        params.put("count", String.valueOf(count));
        String fileSuffix = bean.getFileSuffix();
        // A null suffix becomes empty because URLEncoder.encode throws on null when the query is
        // built.
        if (fileSuffix == null) {
            fileSuffix = "";
        }
        params.put("suffix", fileSuffix);
        signRequest("upload/policy", params, puffContext);
        return params;
    }

    protected String requestPolicy(Map<String, String> params, PuffContext puffContext) {
        final PuffConfig config = puffContext.getConfig();
        String accessToken = (String) puffContext.getBean().getPuffOption().getExtra("accessToken");

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        String url = null;
        try {
            StringBuilder varURl = new StringBuilder();
            varURl.append(config.isTestServer ? "http://prestrategy.upload.example/" : "https://strategy.upload.example/");
            varURl.append("upload/policy");
            // Only values are URL-encoded; keys go in as they are. Each pair gets a trailing "&"
            // and the last one is deleted, so {app=a, count=1} gives
            // "upload/policy?app=a&count=1". With no params, no "?" is added.
            if (params != null && params.isEmpty() == false) {
                varURl.append("?");
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    varURl.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "utf-8")).append("&");
                }
                varURl.deleteCharAt(varURl.length() - 1);
            }
            url = varURl.toString();

            Logger2.info("strategy url : %s", url);
            urlConnection = (HttpURLConnection) new URL(url).openConnection(this.selectProxy(url, config));
            urlConnection.setRequestMethod("GET");
            urlConnection.addRequestProperty("Access-Token", accessToken);
            urlConnection.setConnectTimeout((int) config.tokenConnectTimeoutMillis);
            urlConnection.setReadTimeout((int) config.tokenReadTimeoutMillis);
            urlConnection.setDoOutput(false);
            urlConnection.connect();
            InputStream inputStream;
            // HttpURLConnection throws here for error statuses. The error stream is then read
            // instead, so the server's body can go into the HttpException below, and the original
            // exception is rethrown only when there is no error stream.
            try {
                inputStream = urlConnection.getInputStream();
            } catch (Throwable e) {
                Logger2.info("请求token 的时候发生读取流异常! error: %s", e.toString());
                inputStream = urlConnection.getErrorStream();
                if (inputStream == null) {
                    throw e;
                }
            }
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            String response = builder.toString();
            // Any status other than 200 becomes an HttpException carrying that status and the
            // body.
            if (urlConnection.getResponseCode() != 200) {
                Logger2.print("Puff token response code: " + urlConnection.getResponseCode());
                throw new HttpException(url, urlConnection.getResponseCode(), response);
            }
            // A 200 body still counts as a failure when it contains "err_msg" anywhere, and raises
            // code -102.
            if (response.contains("err_msg")) {
                throw new HttpException(url, -102, response);
            }
            return response;
        } catch (Throwable e) {
            Logger2.debug(e);
            // Exceptions that toErrorCode recognises, such as timeouts or cancellation, are
            // rethrown unchanged. The rest, code -999, are wrapped in an HttpException with code
            // -1 and the original text; url is null there if building it failed. The order of the
            // switch labels does not matter.
            switch (PuffErrors.toErrorCode(e)) {
                default:
                    throw sneakyThrow(e);
                case -999:
                    throw sneakyThrow(new HttpException(url, -1, e.toString()));
            }
        } finally {
            // Close failures are only logged, so they never replace the returned body or an
            // exception already in flight.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Throwable closeException) {
                Logger2.error(closeException);
            }
        }
    }

    // 不声明受检异常而原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable is thrown unchanged. T is inferred as an
        // unchecked type at each call, and the RuntimeException return type lets callers write
        // throw sneakyThrow(e) so the compiler sees the branch end.
        throw (T) thrown;
    }
}
