/*
 * Streams a remote video over HTTP for a local caching proxy, choosing each request URL through an
 * optional dispatcher and reporting every request to a stats monitor. Callers first learn the size
 * and mime through getContentLength or getMime, which run fetchContentInfo to send a one-byte
 * probe whose headers fill a persisted VideoInfoEntity. openStream then opens a ranged request, or
 * takes one from the connection pool, and read pulls bytes from the buffered stream.
 * openConnection resolves the URL, sets Range and timeouts, follows up to five redirects and turns
 * bad status codes into exceptions, while reportError maps failures to retry or failure exceptions
 * and feeds the dispatcher. The open connection, its input stream and the current dispatch item
 * are per-instance state that these methods share.
 */
package download.cache;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_PARTIAL;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.danikula.videocache.ContentTypeException;
import com.danikula.videocache.DispatchClearException;
import com.danikula.videocache.DispatchFailedException;
import com.danikula.videocache.DispatchRetryException;
import com.danikula.videocache.HttpForbiddenException;
import com.danikula.videocache.ProxyCacheException;
import com.danikula.videocache.SocketClosedException;
import com.danikula.videocache.lib3.a_2;
import com.danikula.videocache.lib3.UrlUtils;
import com.danikula.videocache.lib3.db.VideoInfoEntity;
import com.renvozo.chaos.ChaosConfig;
import com.renvozo.chaos.dispatcher.ChaosDispatcher;
import com.renvozo.chaos.dispatcher.DispatchItem;
import com.renvozo.chaos.dispatcher.bean.FileBean;
import com.renvozo.chaos.dispatcher.strategy.StrategyFactory;
import util.ChaosLog;
import utils.NetworkUtils;
import com.renvozo.library.dns.FastDns;
import app.callback3.HttpSource;
import app.callback3.ListenerHolder;
import app.callback3.OkHttpSource;
import app.callback3.SourceFactory;
import app.trace.ProxyEventListener;
import app.trace.ProxyRequestStats;
import app.videocache.VideoCacheStore;
import cache.SourceListener;
import common.IoUtils;
import okhttp3.Response;
import video.cache.VideoUrlCache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Map;

public class HttpUrlSource implements ContentSource {
    private static final int DEFAULT_BUFFER_SIZE = 8192;

    /**
     * Set by openStream, either from the pool or from openConnection, and disconnected by close;
     * the field is not cleared afterwards, so a later close disconnects it again.
     */
    private HttpSource connection;
    private InputStream inputStream;
    private final VideoInfoEntity videoInfo;
    private SourceFactory connectionFactory;
    /**
     * Supplies the dispatcher, extra request headers and the per-host 403 counters; the copy
     * constructor passes the same holder on, so copies share those counters.
     */
    private DispatcherHolder config;
    /**
     * Counts 403 responses only when the host of the stored URL could not be parsed; after the
     * fifth, openConnection raises DispatchFailedException instead of HttpForbiddenException.
     */
    private int forbiddenCount = 0;
    private ConnectionPool connectionPool;
    private Context context;
    private ProxyEventListener monitor;
    /**
     * Result of the latest dispatch, carrying the chosen URL, timeouts and an index; close and
     * fetchContentInfo set it to null, and without a dispatcher it keeps whatever value it had.
     */
    private DispatchItem dispatchBean;
    /**
     * Passed to the dispatcher and read by openConnection without a null check, so setFileBean
     * must run before fetchContentInfo or openStream.
     */
    private FileBean fileBean;
    private SourceListener listener;
    private String url;

    public HttpUrlSource(Context context, String url, SourceFactory factory, DispatcherHolder config) {
        this.context = context;
        // The factory is wrapped before storing, and every connection this class makes, including
        // redirects, comes from the wrapped one.
        this.connectionFactory = ConnectionFactoryProvider.wrap(factory);
        // Both getUrl and getSourceUrl return this query-less form.
        this.url = UrlUtils.stripQuery(url);
        this.config = config;
        if (config.isEnabled()) {
            // The dispatcher is created from the url as passed in, not from the UrlUtils.stripQuery result kept
            // in this.url.
            config.createDispatcher(url);
        }
        // Filled by fetchContentInfo when it is called with disconnect set, and drained by
        // openStream.
        connectionPool = new ConnectionPool();

        // The entry is looked up by UrlUtils.stripFirstSegment(this.url), the same key reportError uses for
        // saveDispatchState2. When none is stored, a new entry starts with length 0, so the first
        // getContentLength() call sends a probe request.
        VideoInfoEntity model = VideoCacheStore.getVideoInfo(context, UrlUtils.stripFirstSegment(this.url));
        if (model != null) {
            videoInfo = model;
        } else {
            String hash = UrlUtils.stripFirstSegment(this.url);
            // The new entry takes a mime guessed from the stripped URL and keeps both the stripped
            // and the original URL.
            videoInfo = new VideoInfoEntity(hash, 0, ProxyUtils.mimeForUrl(this.url), this.url, url);
        }
    }

    // .mp4 地址返回的 Content-Type 不是视频时视为错误
    private ContentTypeException checkContentType(String url, HttpSource connection) {
        //检查是否为MP4格式
        Uri uri = Uri.parse(url);
        // Uri.getPath excludes the query, so "/v/a.mp4?t=1" still counts as an .mp4 path and is
        // checked.
        String path = uri.getPath();
        if (path != null && path.endsWith(".mp4")) {
            String contentType = connection.getContentType();
            // "video/mp4" passes; "text/html", or a missing header, fails.
            boolean isVideo = !TextUtils.isEmpty(contentType) && contentType.contains("video");
            if (!isVideo) {
                if (monitor instanceof ProxyRequestStats) {
                    ((ProxyRequestStats) monitor).addErrorContentType(url, contentType);
                }
                connection.disconnect();
                // Returned rather than thrown so openConnection can raise it through the same path
                // as its status-code errors.
                return new ContentTypeException(String.format("Response file is not video! contentType: [%s] for url: [%s]", contentType, url), contentType);
            }
        }
        return null;
    }

    private int parseTotalLength(String contentRange) {
        try {
            if (!TextUtils.isEmpty(contentRange)) {
                int index = contentRange.indexOf('/');
                // Requiring index > 0 also rejects a value that starts with the slash.
                if (index > 0) {
                    return Integer.parseInt(contentRange.substring(index + 1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * A non-positive strategy value falls back to 3000 ms; openStream and fetchContentInfo pass
     * the result to openConnection, where a positive dispatch timeout can still replace it.
     */
    private int getConnectTimeout() {
        int connectTimeOutTime_v3 = (int) StrategyFactory.getInstance().getConnectTimeout(false, 0);
        if (ChaosLog.isEnabled()) {
            ChaosLog.debug("getDefaultConnectTimeOut ConnectTimeout " + connectTimeOutTime_v3);
        }
        connectTimeOutTime_v3 = connectTimeOutTime_v3 <= 0 ? 3000 : connectTimeOutTime_v3;
        return connectTimeOutTime_v3;
    }

    /**
     * A non-positive strategy value falls back to 5000 ms.
     */
    private int getReadTimeout() {
        int readTimeOutTime_v3 = (int) StrategyFactory.getInstance().getReadTimeout(false, 0);
        readTimeOutTime_v3 = readTimeOutTime_v3 <= 0 ? 5000 : readTimeOutTime_v3;
        return readTimeOutTime_v3;
    }

    private SourceListener getListener() {
        return listener;
    }

    /**
     * Without a dispatcher the stored query-less URL is used and dispatchBean is left untouched;
     * with one, each call replaces dispatchBean, whose timeouts and index later steer
     * applyRequestHeaders, read and reportError.
     */
    private String getUrlByDispatch2() {
        String redirectUrl = url;
        ChaosDispatcher dispatcher = config.getDispatcher();
        ProxyEventListener eventListener = getMonitor();
        if (dispatcher != null) {
            dispatchBean = dispatcher.dispatch(connectionFactory, eventListener, fileBean, getListener());
            redirectUrl = dispatchBean.getUrl();
            ChaosLog.debug("getUrlByDispatch() url=" + redirectUrl);
            if (redirectUrl == null) {
                ChaosLog.warn("getUrlByDispatch url is null.");
                throw new DispatchClearException("url is null , dispatch failed");
            }
        } else {
            ChaosLog.warn("getUrlByDispatch dispatcher is null.");
        }
        return redirectUrl;
    }

    /**
     * Example ranges: offset 0 and size 1 send no Range; offset 1000 and size 500 send
     * "bytes=1000-1500" while the length is unknown or above 1500, but "bytes=1000-" when the
     * stored length is 1200; a size of 0 or less leaves the range open-ended.
     */
    private void applyRequestHeaders(HttpSource conn, int offset, int size, int connectTimeout, boolean isUesHttpProxy) {
        // Only the probe request, offset 0 with size 1, goes out without a Range header, so its
        // response reports the full length.
        if (offset != 0 || size != 1) {
            //仅仅第一次不带range
            String rangeValue = "bytes=" + offset + "-";
            if (size > 0) {
                if (videoInfo.getLength() <= 0) {
                    rangeValue += offset + size;
                } else if (offset + size < videoInfo.getLength()) {
                    rangeValue += offset + size;
                }
            }
            conn.setRequestHeader("Range", rangeValue);
        }

        Map<String, String> configHeaders = config.getHeaders();
        if (configHeaders != null) {
            conn.setRequestHeaders(configHeaders);
        }
        // A positive timeout from the dispatch item wins over the strategy read timeout and over
        // the connect timeout passed in.
        int readTimeoutTime = getReadTimeout();
        if (dispatchBean != null) {
            if (dispatchBean.getReadTimeOut() > 0) {
                readTimeoutTime = dispatchBean.getReadTimeOut();
            }
        }
        if (readTimeoutTime > 0) {
            conn.setReadTimeout(readTimeoutTime);
        }
        if (dispatchBean != null) {
            if (dispatchBean.getConnectTimeOut() > 0) {
                connectTimeout = dispatchBean.getConnectTimeOut();
            }
        }
        if (connectTimeout > 0) {
            conn.setConnectTimeout(connectTimeout);
        }
        //只替换第一次的域名
        if (a_2.a && isUesHttpProxy) {
            if (conn instanceof OkHttpSource) {
                ((OkHttpSource) conn).replaceHostWithIp();
            }
        }
    }

    // 打开连接并跟随最多 5 次 301/302/303 跳转
    private HttpSource openConnection(int offset, int size, int timeout) throws IOException {
        boolean isUesHttpProxy = false;
        // The probe flag is handed to open, so only the length probe is opened with it.
        if (offset == 0 && size == 1) {
            isUesHttpProxy = true;
        } else {
            isUesHttpProxy = false;
        }
        // A dispatch runs for each connection attempt, so every call here can change the URL and
        // the dispatch item.
        String realUrl = getUrlByDispatch2();
        HttpSource connection = connectionFactory.createSource();
        long startTime = System.currentTimeMillis();
        ListenerHolder.Listener listener = ListenerHolder.INSTANCE.getListener();
        Throwable io = null;
        // host, taken from the dispatched URL, is used for DNS eviction and the monitor; preHost,
        // from the stored URL, keys the 403 counters, and either stays null when its URL does not
        // parse.
        String host = null, preHost = null;
        try {
            host = new URI(realUrl).getHost();
            preHost = new URI(this.url).getHost();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        int responseCode = 0;
        try {
            connection.open(realUrl, isUesHttpProxy);
            applyRequestHeaders(connection, offset, size, timeout, true);
            // From here on realUrl is whatever the connection reports, which the error messages
            // and the URL cache use.
            realUrl = connection.getUrl();
            responseCode = connection.getResponseCode();
        } catch (Exception e) {
            // HttpSource declares no exception: its OkHttp source throws an IOException unchecked.
            if (!(e instanceof IOException)) {
                throw e;
            }
            // The IOException is held and rethrown at the end with responseCode still 0, so the
            // finally block and the monitor still record the failed attempt.
            io = e;
            if (listener != null) {
                listener.onResult(realUrl + ":" + responseCode + "(offset:" + offset + ",size:" + size + ")" + " IOException:" + e.getMessage());
            }
        } finally {
            if (ChaosLog.isEnabled()) {
                ChaosLog.debug("openConnection requestUrl=" + realUrl + ",httpCode:" + responseCode + ",Range(offset:" + offset + ",size:" + size + "),sourceUrl:" + url);
            }
            if (listener != null) {
                listener.onResult(realUrl + ":" + responseCode + "(offset:" + offset + ",size:" + size + ")");
            }
            // A status of 0 (no response) or 400 and above drops the first cached address for the
            // host, so the next lookup can return another.
            if ((responseCode == 0 || responseCode >= 400) && host != null) {
                FastDns.getInstance().evictFirstAddress(host);
            }
            if (responseCode != HTTP_OK && responseCode != HTTP_PARTIAL) {
                Object tag = connection.getTag();
                // Redirects are followed by hand only when the tag holds an OkHttp Response to
                // read Location from; each hop opens a fresh connection with the same range and
                // timeouts.
                if ((responseCode == 301 || responseCode == 302 || responseCode == 303) && tag instanceof Response) {
                    long redirectStartTime = System.currentTimeMillis();
                    String location = ((Response) tag).header("Location");
                    // At most five hops; the loop stops early on 200 or 206, or when a 3xx
                    // connection has no Response tag.
                    for (int i = 0; i < 5; i++) {
                        if (!TextUtils.isEmpty(location)) {
                            connection.disconnect();
                            connection = connectionFactory.createSource();
                            connection.open(location, isUesHttpProxy);
                            applyRequestHeaders(connection, offset, size, timeout, false);
                            try {
                                responseCode = connection.getResponseCode();
                            } catch (Throwable e) {
                                // keep the previous response code when it cannot be read
                            }
                            realUrl = connection.getUrl();
                            if (monitor instanceof ProxyRequestStats) {
                                String range = "(" + offset + "-" + (offset + size) + ")";
                                ((ProxyRequestStats) monitor).addHttpResponse(realUrl, range, responseCode);
                            }
                            if (responseCode >= 300 && responseCode < 400) {
                                Response urlConnection = (Response) connection.getTag();
                                if (urlConnection != null) {
                                    location = urlConnection.header("Location");
                                    if (listener != null) {
                                        listener.onResult("302 -> Location:" + realUrl + ":" + responseCode + "(offset:" + offset + ",size:" + size + ")");
                                    }
                                } else {
                                    break;
                                }
                            } else if (responseCode == HTTP_OK || responseCode == HTTP_PARTIAL) {
                                if (listener != null) {
                                    listener.onResult("302 -> Location:" + realUrl + ":" + responseCode);
                                }
                                break;
                            }
                        }
                    }
                    // The time spent on all hops is reported once as a single duration.
                    long redirectDuration = System.currentTimeMillis() - redirectStartTime;
                    ProxyEventListener processor = monitor;
                    if (processor instanceof ProxyRequestStats) {
                        ((ProxyRequestStats) processor).addMoveTemp(redirectDuration);
                    }
                }
            }
        }
        // getUrlByDispatch2 has already called getMonitor, so this field is filled unless the
        // stats lookup returned null.
        ProxyEventListener processor = monitor;
        if (processor != null) {
            processor.onRequest(connection.getUrl(), host, connection.getIpAddresses(), offset,
                connection.getHeaderField("CDN"), responseCode, System.currentTimeMillis() - startTime);
            if (monitor instanceof ProxyRequestStats) {
                String range = "(" + offset + "-" + (offset + size) + ")";
                ((ProxyRequestStats) monitor).addHttpResponse(connection.getUrl(), range, responseCode);
                ChaosDispatcher dispatcher = config.getDispatcher();
                if (dispatcher != null && !TextUtils.isEmpty(dispatcher.getDispatchUrl())) {
                    ((ProxyRequestStats) monitor).setDispatcherUrl(dispatcher.getDispatchUrl());
                }
            }
        } else {
            if (listener != null) {
                listener.onResult("proxyProcessor is null.");
            }
        }
        //连接错误
        if (responseCode != HTTP_OK && responseCode != HTTP_PARTIAL) {
            // 403: 同一 host 超过次数后不再重试
            String fixErrorCodeUrl;
            // Trace for one host: the stored counter goes null, 1, 2, 3, 4 over the first four
            // 403s, each giving HttpForbiddenException; on the fifth the stored 4 exceeds 3, so
            // DispatchFailedException is raised instead.
            if (responseCode == HTTP_FORBIDDEN) {
                fixErrorCodeUrl = realUrl;
                boolean decrease = true;
                DispatcherHolder configOld = getConfig();
                if (configOld != null) {
                    if (preHost != null) {
                        Integer integer = configOld.getCounters().get(preHost);
                        if (integer != null && integer > 3) {
                            decrease = false;
                        } else {
                            decrease = true;
                        }
                        if (integer == null) {
                            integer = 1;
                        } else {
                            integer++;
                        }
                        configOld.getCounters().put(preHost, integer);
                    } else {
                        forbiddenCount++;
                        if (forbiddenCount <= 5) {
                            decrease = true;
                        } else {
                            decrease = false;
                        }
                    }
                }

                // HttpForbiddenException makes reportError renew or re-dispatch and throw
                // DispatchRetryException, while DispatchFailedException carries no such retry.
                if (decrease) {
                    io = new HttpForbiddenException("403 url is " + fixErrorCodeUrl, fixErrorCodeUrl);
                } else {
                    io = new DispatchFailedException("requestUrl:" + fixErrorCodeUrl + " ,code=" + responseCode);
                }
            } else {
                // Keeps the IOException from opening when there was one; otherwise builds one
                // naming the final URL and code, e.g. "code=404".
                if (io == null) {
                    fixErrorCodeUrl = realUrl;
                    io = new IOException("requestUrl:" + fixErrorCodeUrl + " ,code=" + responseCode);
                }
            }
        } else {
            ProxyEventListener event = monitor;
            if (event instanceof ProxyRequestStats) {
                event.clearErrors();
            }
            // A 200 or 206 can still fail here when an .mp4 path answers with a non-video content
            // type.
            io = checkContentType(realUrl, connection);
            if (io == null) {
                if (videoInfo != null && !TextUtils.isEmpty(videoInfo.getSourceUrl())) {
                    // Remembers which final URL, after dispatch and redirects, served this source
                    // URL.
                    VideoUrlCache.cacheUrl(videoInfo.getSourceUrl(), realUrl);
                }

                readConnectionInfo(connection, offset, size, responseCode);
            }
        }
        if (io != null) {
            if (!connection.isCancelled()) {
                connection.disconnect();
            }
            if (io instanceof IOException) {
                throw (IOException) io;
            } else if (io instanceof ProxyCacheException) {
                throw (ProxyCacheException) io;
            }
        }
        // bitrate 仍为 -1 时使用调度返回的文件信息
        if (fileBean.getBitrate() == -1) {
            if (dispatchBean != null) {
                FileBean fileBean = dispatchBean.getFileBean();
                if (fileBean != null && fileBean.getFilename() != null && fileBean.getCodec() != null) {
                    this.fileBean = new FileBean(fileBean.getFilename(), fileBean.getCodec(), fileBean.getResolution(), fileBean.getBitrate());
                }
            }
        }
        return connection;
    }

    /**
     * The probe on an OkHttp source takes the size from Content-Length and skips Content-Range;
     * every other successful response takes it from the total in Content-Range.
     */
    private void readConnectionInfo(HttpSource connection, int offset, int size, int responseCode) {
        String contentRange = connection.getHeaderField("Content-Range");
        String contentLen = connection.getHeaderField("Content-Length");
        // 只有第一次请求的时候计算文件的大小
        if (offset == 0 && size == 1) {
            if (connection instanceof OkHttpSource) {
                try {
                    // If Content-Length is not a number, parseInt throws before contentRange is
                    // cleared, so the Content-Range branch below still runs.
                    if (!TextUtils.isEmpty(contentLen)) {//有可能会取不到contentLen
                        int contentLength = Integer.parseInt(contentLen);
                        contentRange = null; // 使用contentLength 来设置fileSize
                        videoInfo.setLength(contentLength); // 设置总文件的大小
                        videoInfo.setMime(connection.getContentType()); // 设置返回的mime
                        VideoCacheStore.saveVideoInfo(context, videoInfo);
                        ProxyEventListener listener = monitor;
                        if (listener instanceof ProxyRequestStats) {
                            ((ProxyRequestStats) listener).setFileSize(contentLength);
                        }
                    }
                } catch (Throwable t) {
                    ChaosLog.warnThrowable("readConnectionInfo", t);
                    ListenerHolder.Listener holder = ListenerHolder.INSTANCE.getListener();
                    if (holder != null) {
                        holder.onResult("readConnectionInfo error." + t.getMessage());
                    }
                }
            }
        }
        // A total that parseTotalLength cannot read is stored as -1, which getContentLength treats
        // as unknown and probes again.
        if (!TextUtils.isEmpty(contentRange)) {
            int fileLength = parseTotalLength(contentRange);
            videoInfo.setLength(fileLength); // 设置总文件的大小
            videoInfo.setMime(connection.getContentType()); // 设置返回的mime
            VideoCacheStore.saveVideoInfo(context, videoInfo);
            ProxyEventListener listener = monitor;
            if (listener instanceof ProxyRequestStats) {
                ((ProxyRequestStats) listener).setFileSize(fileLength);
            }
        }
    }

    public boolean isAvailable() {
        return !connectionFactory.isOffline();
    }

    /**
     * Does nothing when no stream was opened; otherwise the input stream is closed and cleared
     * even if disconnect throws one of the caught exceptions.
     */
    public void close() {
        if (connection != null) {
            if (ChaosLog.isEnabled()) {
                ChaosLog.info("HttpUrlSource close the connection " + connection);
            }
            try {
                // Clearing the dispatch item first means a later reportError takes its
                // no-dispatcher branch until the next dispatch.
                dispatchBean = null;
                connection.disconnect();
            } catch (NullPointerException | IllegalArgumentException e) {
                ChaosLog.error("Wait... but why? WTF!? " + e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                inputStream = null;
            }
        }
    }

    /**
     * firstTime is the size of the probe range starting at offset 0. With disconnect false, a few
     * bytes are read and everything is closed; with disconnect true, a 200 or 206 connection is
     * put into the pool for openStream to reuse.
     */
    public void fetchContentInfo(int firstTime, boolean disconnect) {
        HttpSource source = null;
        InputStream input = null;
        try {
            ChaosLog.debug("fetchContentInfo " + firstTime + " " + disconnect);
            source = openConnection(0, firstTime, getConnectTimeout());
            if (!disconnect) {
                input = source.getInputStream();
                try {
                    // For firstTime 1 this is a two-byte buffer; the single read result is not
                    // used, and a failure here is only logged.
                    byte[] buffer = new byte[firstTime + 1];
                    input.read(buffer);
                } catch (IOException e) {
                    ChaosLog.warnThrowable("fetchContentInfo resume inputstream error ", e);
                }
            } else {
                if (!source.isCancelled()) {
                    if (source.getResponseCode() == HTTP_OK || source.getResponseCode() == HTTP_PARTIAL) {
                        connectionPool.put(source);
                    }
                }
            }
        } catch (IOException e) {
            // reportError may return normally, when a dispatcher and dispatch item exist and the
            // error is not a 403; then nothing is stored and getContentLength probes again.
            reportError(e, 0, 0);
        } catch (Exception e) {
            ProxyEventListener processor = getMonitor();
            if (processor != null) {
                processor.onError(0, e.getClass().getName());
                processor.onException(e);
            }
            throw e;
        } finally {
            // Clears the probe's dispatch item so it does not carry over into the speed check in
            // read or into reportError.
            dispatchBean = null;
            if (!disconnect) {
                IoUtils.closeQuietly(input);
                if (source != null) {
                    source.disconnect();
                }
            } else {
                // While the pool reports a connection, the source is left open so the pooled
                // connection stays usable.
                if (!connectionPool.hasConnection()) {
                    IoUtils.closeQuietly(input);
                    if (source != null) {
                        source.disconnect();
                    }
                }
            }
        }
    }

    public ConnectionPool getConnectionPool() {
        return connectionPool;
    }

    /**
     * A length already stored skips the network; otherwise up to ten probes run, and a length
     * still 0 or -1 after the tenth ends in ProxyCacheException.
     */
    @Override
    public synchronized int getContentLength() {
        int maxRetryFetch = 0;
        while ((videoInfo == null || videoInfo.getLength() <= 0) && maxRetryFetch < 10) {
            fetchContentInfo(1, false);
            maxRetryFetch++;
        }
        if (videoInfo == null || videoInfo.getLength() <= 0) {
            throw new ProxyCacheException("error fetchContentInfo");
        } else {
            return videoInfo.getLength();
        }
    }

    /**
     * Runs at most one probe, so the result can still be empty; synchronized together with
     * getContentLength, so the two probes do not overlap.
     */
    public synchronized String getMime() {
        if (videoInfo == null || TextUtils.isEmpty(videoInfo.getMime())) {
            fetchContentInfo(1, false);
        }
        return videoInfo != null ? videoInfo.getMime() : null;
    }

    public DispatcherHolder getConfig() {
        return config;
    }

    /**
     * Looked up lazily by the entity's URL; when the lookup returns null, it is repeated on every
     * call.
     */
    public ProxyEventListener getMonitor() {
        if (monitor == null) {
            monitor = ChaosConfig.getInstance().getStats(videoInfo.getUrl());
        }
        return monitor;
    }

    public String getUrl() {
        return url;
    }

    /**
     * 原始的缓存地址
     */
    public String getSourceUrl() {
        return url;
    }

    /**
     * A pooled connection is taken by offset, and a null from the pool falls through to a fresh
     * openConnection. Open failures with network access go through reportError and end in
     * DispatchRetryException, unless reportError throws first; without network they fail at once
     * as DispatchFailedException.
     */
    public void openStream(int offset, int size) {
        try {
            boolean close;
            if (connectionPool.hasConnection()) {
                connection = connectionPool.obtain(offset);
                close = connection == null;
            } else {
                close = true;
            }
            if (close) {
                connection = openConnection(offset, size, getConnectTimeout());
            }
            inputStream = new BufferedInputStream(connection.getInputStream(), DEFAULT_BUFFER_SIZE);
        } catch (IOException e) {
            if (NetworkUtils.isConnected(context)) {
                reportError(e, offset, 0);
                throw new DispatchRetryException("Error opening connection for " + url + " with offset " + offset, e);
            } else {
                throw new DispatchFailedException("No Network");
            }
        }
    }

    /**
     * Needs openStream to have run first. Returns the byte count from one read of up to size
     * bytes, or -1 at end of stream, and only positive counts reach the speed check and the
     * monitor.
     */
    public int read(int offset, byte[] buffer, int size) {
        if (inputStream == null) {
            throw new ProxyCacheException("Error reading data from " + url + ": connection is absent!");
        }
        long startRead = System.currentTimeMillis();
        try {
            int readBytes = -1;
            ChaosDispatcher dispatcher = config.getDispatcher();
            long begin = System.currentTimeMillis();
            readBytes = inputStream.read(buffer, 0, size);
            long end = System.currentTimeMillis() - begin;
            if (readBytes > 0 && dispatcher != null) {
                // The speed check runs only for a dispatched source with index 0 or above;
                // isDispatchValid gets the bytes read and the milliseconds the read took.
                if (dispatchBean != null && dispatchBean.getIndex() >= 0) {
                    boolean isValid = dispatcher.isDispatchValid(dispatchBean, readBytes, end);
                    if (!isValid) {
                        throw new ProxyCacheException("Error reading data from " + url + ", low network speed!");
                    }
                }
            }
            if (getMonitor() != null && readBytes > 0) {
                getMonitor().onDownload(offset, readBytes, end);
            }
            return readBytes;
        } catch (SocketException e) {
            if (a_2.a) {
                FastDns.getInstance().refreshExpiredEntries();
            }
            ProxyCacheException exception;
            // close() here clears dispatchBean before reportError runs, so reportError takes its
            // final branch and throws DispatchFailedException.
            if (e.getMessage() != null && e.getMessage().contains("Socket closed")) {
                exception = new SocketClosedException(e.getMessage() + url, e);
                close();//关闭已经connect的链接
            } else {
                exception = new DispatchRetryException("Error reading data from " + url, e);
            }
            reportError(e, offset, 1);
            throw exception;
        } catch (SocketTimeoutException e) {
            if (a_2.a) {
                FastDns.getInstance().refreshExpiredEntries();
            }
            if (ChaosLog.isEnabled()) {
                ChaosLog.errorThrowable("Read Timeout ! Duration is " + (System.currentTimeMillis() - startRead) + " !! From position " + offset + " with count " + size, e);
            }
            reportError(e, offset, 1);
            throw new DispatchRetryException("Error reading data from " + url, e);
        } catch (InterruptedIOException e) {
            // Read errors pass errorType 1 to reportError, while open and probe errors pass 0.
            reportError(e, offset, 1);
            throw new DispatchRetryException("Reading source " + url + " is interrupted", e);
        } catch (IOException e) {
            if (a_2.a) {
                if (e instanceof UnknownHostException) {
                    FastDns.getInstance().refreshExpiredEntries();
                }
            }
            reportError(e, offset, 1);
            throw new DispatchRetryException("Error reading data from " + url, e);
        }
    }

    /**
     * Returns normally only when a dispatcher and dispatch item exist and the error is not a 403;
     * every other path throws DispatchRetryException or DispatchFailedException.
     */
    public void reportError(Exception e, int offset, int errorType) {
        ProxyEventListener listener = getMonitor();
        if (e != null) {
            if (listener != null) {
                listener.onError(offset, e.getClass().getName());
                listener.onException(e);
                ChaosLog.warn("reportError:" + e.getMessage());
            }
        }
        ChaosDispatcher dispatcher = config.getDispatcher();
        ChaosLog.info("reportError:dispatcher=" + dispatcher);
        // With no dispatcher, a 403 tries to renew one; a renewal that returns null falls through
        // to DispatchFailedException below.
        if (dispatcher == null && e instanceof HttpForbiddenException) {
            if (config.renewDispatcher(403, url) != null) {
                throw new DispatchRetryException("renew success, retry");
            }
        }
        if (dispatcher != null && dispatchBean != null) {
            // A 403 on a dispatch item with a negative index stores state 4 under the same key the
            // constructor uses for its lookup, then asks for a new dispatch.
            if (dispatchBean.getIndex() < 0 && e instanceof HttpForbiddenException) {
                String key = UrlUtils.stripFirstSegment(url);
                VideoCacheStore.saveDispatchState2(context, key, 4);
                throw new DispatchRetryException("Retry dispatch again.");
            } else {
                if (!connectionFactory.isOffline()) {
                    // Online only: a 403 is fed to the dispatcher as 3, any other error as the
                    // errorType passed in.
                    int index = e instanceof HttpForbiddenException ? 3 : errorType;
                    dispatcher.getBitrateIndex(dispatchBean, index);
                }
            }
            if (e instanceof HttpForbiddenException) {
                throw new DispatchRetryException("Retry dispatch again.");
            }
        } else {
            throw new DispatchFailedException(String.format("Source Read failed; [%s]", e), e);
        }
    }

    /**
     * Must be called before fetchContentInfo or openStream, since openConnection reads the bitrate
     * unguarded.
     */
    public void setFileBean(FileBean bean) {
        this.fileBean = bean;
    }

    public void setListener(SourceListener listener) {
        this.listener = listener;
    }

    public void release() {
    }

    /**
     * Shares the entity, factory, file info, config and pool with the given source. The monitor,
     * listener, connection, dispatch item and 403 counter start empty, and no dispatcher is
     * created and no store lookup is made.
     */
    public HttpUrlSource(HttpUrlSource source) {
        this.videoInfo = source.videoInfo;
        this.connectionFactory = source.connectionFactory;
        this.fileBean = source.fileBean;
        this.config = source.getConfig();
        this.connectionPool = source.getConnectionPool();
        this.context = source.context;
        this.url = source.getUrl();
    }


}
