/*
 * Collects network and proxy statistics for one stream from ProxyEventListener callbacks and a few
 * direct setters, then flattens them into a report map in fillReport. Each collection is read and
 * written under a lock on the collection itself, while several scalar fields are written without
 * locks. Some values keep their first write (fileSize, the single bitrate entry, a 0/1 buffer-info
 * flag) and others accumulate (download bytes and time, error codes per key, request counts per
 * host). Building the report also fills defaults for unset fields and clears the error record when
 * current errors exist.
 */
package app.trace;

import android.text.TextUtils;
import android.util.Pair;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.danikula.videocache.lib3.b_2;
import com.renvozo.chaos.ChaosConfig;
import com.renvozo.chaos.dispatcher.strategy.StrategyFactory;
import com.renvozo.library.dns.DnsResolver;
import utils.NetworkUtils;
import util.StatsFormatter;

public class ProxyRequestStats implements ProxyEventListener {

    /**
     * Becomes 1 once onRequest sees a CDN name different from the previous entry, and is never
     * reset.
     */
    private int cdnChanged = 0; // cdn地址有变化
    /**
     * Holds at most one entry, because onBitrateChange records only its first call.
     */
    private final ArrayList<Pair<Integer, String>> bitrateChanges = new ArrayList<>();
    /**
     * Each pair is (request index, comma-joined addresses, or an IP from DnsResolver, or
     * "unknown").
     */
    private final ArrayList<Pair<Integer, String>> remoteIps = new ArrayList<>();
    private final ArrayList<Pair<Integer, String>> cdnList = new ArrayList<>();
    /**
     * Each pair is (request index, request time cast to int).
     */
    private final ArrayList<Pair<Integer, Integer>> firstResponseTimes = new ArrayList<>();
    /**
     * Only non-206 codes are kept, so normal partial-content responses are left out.
     */
    private final ArrayList<Pair<Integer, Integer>> responseCodes = new ArrayList<>();
    /**
     * Each pair is (host, number of consecutive onRequest calls for the same URL).
     */
    private final ArrayList<Pair<String, Integer>> reqHosts = new ArrayList<>();
    /**
     * Key to comma-joined error codes in arrival order; clearErrors empties it.
     */
    private final HashMap<String, String> proxyErrors = new HashMap<>();
    /**
     * Same content as proxyErrors but untouched by clearErrors, so earlier errors are still
     * reported when the current set is empty.
     */
    private final HashMap<String, String> proxyErrorRecord = new HashMap<>();
    /**
     * Exception messages wrapped in braces; fillReport stops reading after about 2048 characters.
     */
    private final LinkedList<String> clientMessages = new LinkedList<>();
    /**
     * Holds only the keys "bitrate_file_error" and "no_network", with the latest value per key.
     */
    private final HashMap<String, String> otherErrors = new HashMap<>();
    /**
     * -2 means unset; it latches once it becomes 0 or 1, and fillReport turns an unset value into
     * 2.
     */
    private int useBufferInfo = -2;
    private int fileSize = -1;  // 文件大小
    private int downloadTime = 0;
    private int downloadFileSize = 0;
    private int scheduleFlag = -1;  // 是否是调速请求
    private int scheduleTime = -1;  // 调速请求耗时
    private int useLocalFile = 0;
    private String dns = null;  // 操作系统获取的dns
    /**
     * Sum and count used to report the average in fillReport.
     */
    private long moveTempTotal = 0;
    private int moveTempCount = 0;
    /**
     * onForbidden forces 403 here, and onRequest compares against this value to skip repeated
     * identical requests.
     */
    private int responseCode = -1;  // 命中的请求防问的返回码
    /**
     * URL of the previous onRequest, used to spot repeats of the same request.
     */
    private String lastUrl = null;
    /**
     * 数据下载完成标记位
     */
    private boolean complete = false;
    /**
     * Volatile so getLastHost sees the value set by onBitrateChange without taking a lock.
     */
    private volatile String lastHost = "";
    /**
     * 是否从bitrate文件读取地址时发生错误
     */
    private boolean bitrateFileError = false;

    /**
     * Replaced by "" in fillReport when still null or empty.
     */
    private String dispatcherUrl = null;
    /**
     * One bean per distinct URL in first-seen order, each holding its list of responses.
     */
    private final List<ResponseTraceBean> httpResponses = new ArrayList<>();
    /**
     * URL or other caller key mapped to its non-video content type; a later value for the same key
     * replaces the earlier one.
     */
    private final HashMap<String, String> errorContentTypes = new HashMap<>();

    @Override
    public void onDone() {

    }

    @Override
    public void setSchedule(int type, int time) {
        scheduleFlag = type;
        scheduleTime = time;
    }

    /**
     * 清空已记录的代理服务器错误码
     */
    @Override
    public void clearErrors() {
        // The emptiness check runs without the lock; proxyErrorRecord is left intact so fillReport
        // can still report earlier errors.
        if (proxyErrors.isEmpty()) {
            return;
        }
        synchronized (proxyErrors) {
            proxyErrors.clear();
        }
    }

    /**
     * 记录是否参照过cdn的bufferinfo文件
     */
    @Override
    public void onBufferInfo(int size, int flag) {
        // Latch: each call overwrites the value until it is 0 or 1. Example: flags -1, 1, 0 in
        // turn leave 1.
        if (useBufferInfo != 0 && useBufferInfo != 1) {
            useBufferInfo = flag;
        }
        // setFileSize keeps only the first size it receives.
        setFileSize(size);
    }

    @Override
    public void onException(Throwable e) {
        synchronized (clientMessages) {
            clientMessages.add("{" + e.getMessage() + "}");
        }
    }

    /**
     * 段请求码率
     */
    @Override
    public void onBitrateChange(String ip, String bitRate) {
        // Only the first call is recorded, and the size check runs outside the lock. The entry is
        // "bitrate-ip" when both are non-empty, otherwise the bitrate alone.
        if (bitrateChanges.size() == 0) {
            lastHost = ip;
            synchronized (bitrateChanges) {
                String lbr;
                if (!TextUtils.isEmpty(bitRate) && !TextUtils.isEmpty(ip)) {
                    lbr = bitRate + "-" + ip;
                } else {
                    lbr = bitRate;
                }

                bitrateChanges.add(new Pair<>(0, lbr));
            }
        }
    }

    /**
     * 段请求错误
     */
    @Override
    public void onBitrateFileError(String msg) {
        // A later message replaces the earlier one under the same key, while the flag stays true
        // for isBitrateFileError.
        bitrateFileError = true;
        synchronized (otherErrors) {
            otherErrors.put("bitrate_file_error", msg);
        }
    }

    /**
     * 段请求错误码
     */
    @Override
    public void onForbidden() {
        // Because onRequest compares against this field, a following request returning 403 for the
        // same URL only bumps the host count.
        responseCode = 403;
    }

    @Override
    public boolean onDownload(int flags, int end, long downloadTime) {
        // Sizes and times accumulate across every slice and are also passed to the shared
        // strategy; the result is always true.
        downloadFileSize += end;
        this.downloadTime += downloadTime;
        StrategyFactory.getInstance().recordDownload(end, downloadTime);
        return true;
    }

    @Override
    public void markComplete() {
        complete = true;
    }

    @Override
    public void onRequest(String lgstUrl, String host, List<InetAddress> address, int statCode, String host3, int responseCode, long time) {
        // 统计使用的host情况
        int c;
        synchronized (reqHosts) {
            // A repeat of the previous URL increments the last host entry's count rather than
            // adding a new one.
            if (!TextUtils.isEmpty(lastUrl) && lastUrl.equals(lgstUrl)) {
                if (reqHosts.size() > 0) {
                    c = reqHosts.size() - 1;
                    Pair lastPair = (Pair) reqHosts.get(c);
                    reqHosts.set(c, new Pair(lastPair.first, (Integer) lastPair.second + 1));
                }
                if (responseCode == this.responseCode) {
                    // Example: the same URL returning 206 twice makes the second call only raise
                    // the count to 2, skipping timing, code, CDN and IP records.
                    return;
                }
            } else {
                // A null host adds no host entry, but the rest of the request is still recorded.
                if (host != null) {
                    reqHosts.add(new Pair(host, 1));
                }
            }
        }
        // The system DNS is looked up once, on the first recorded request.
        if (dns == null) {
            dns = NetworkUtils.getDns(ChaosConfig.getInstance().getContext());
        }
        synchronized (firstResponseTimes) {
            firstResponseTimes.add(new Pair(statCode, (int) time));
        }

        if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
            synchronized (responseCodes) {
                responseCodes.add(new Pair<Integer, Integer>(statCode, responseCode));
            }
        }

        // Stored after the comparisons so the next call compares against this request.
        this.responseCode = responseCode;
        lastUrl = lgstUrl;

        Pair<Integer, String> last;
        synchronized (cdnList) {
            if (cdnList.size() > 0) {
                last = cdnList.get(cdnList.size() - 1);
                // Compared with the previous entry only, so switching back to an earlier CDN still
                // counts as a change.
                if (host3 != null && !host3.equals(last.second)) {
                    cdnChanged = 1;
                }
            }
            if (host3 != null) {
                cdnList.add(new Pair<>(statCode, host3));
            } else {
                cdnList.add(new Pair<>(statCode, "unknown"));
            }
        }

        synchronized (remoteIps) {
            // Non-null addresses are joined with commas into one entry for this request index.
            if (address != null && address.size() > 0) {
                StringBuilder sb = new StringBuilder(address.size() * 28);
                // 常见ipv4长度 xxx.xxx.xxx.xxx, v6的话需要更长
                for (int i = 0; i < address.size(); i++) {
                    InetAddress inet = address.get(i);
                    if (inet != null) {
                        if (i > 0) {
                            sb.append(",");
                        }
                        sb.append(inet.getHostAddress());
                    }
                }
                remoteIps.add(new Pair<>(statCode, sb.toString()));
            } else {
                // Without addresses the IP entry is added only when the resolver callback runs, so
                // a report built before then lacks it; a null result is stored as "unknown".
                DnsResolver.resolve(lgstUrl, new DnsResolver.ResolveCallback() {
                    @Override
                    public void onResolved(String ipAddress) {
                        synchronized (remoteIps) {
                            if (ipAddress != null) {
                                remoteIps.add(new Pair<Integer, String>(statCode, ipAddress));
                            } else {
                                remoteIps.add(new Pair<Integer, String>(statCode, "unknown"));
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 返回的content-type值为非视频类型时，将放入错误日志中
     */
    public void addErrorContentType(String key, String contentType) {
        // Empty keys or types are ignored, as is any type containing "video", matched
        // case-sensitively.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(contentType) && !contentType.contains("video")) {
            synchronized (errorContentTypes) {
                errorContentTypes.put(key, contentType);
            }
        }
    }

    public String getLastHost() {
        return lastHost;
    }

    public int getDownloadFileSize() {
        return downloadFileSize;
    }

    @Override
    public void onNoNetwork() {
        synchronized (otherErrors) {
            otherErrors.put("no_network", "1");
        }
    }

    @Override
    public void onError(int id, String proxyKey) {
        // Codes for one key are joined in arrival order: codes 5 then 7 for a key give "5,7",
        // written to both maps.
        synchronized (proxyErrors) {
            String ec = proxyErrors.get(proxyKey);
            if (ec != null) {
                ec = ec + ",";
            } else {
                ec = "";
            }

            proxyErrors.put(proxyKey, ec + id);
            proxyErrorRecord.put(proxyKey, ec + id);
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int getProxyErrorCount() {
        return proxyErrors.size();
    }

    public int getUseBufferInfo() {
        return useBufferInfo;
    }

    /**
     * 是否是可以正常下载的文件请求。
     * 以下情况会返回true
     * 首次从缓存读取
     * 完成下载
     * 有错误发生
     */
    public boolean isStreamable() {
        // True when nothing was downloaded and no errors exist, or when marked complete or errors
        // exist. Example: 100 bytes downloaded, not complete, no errors gives false.
        if(downloadFileSize <= 0 && proxyErrors.size() == 0) {
            return true;
        }

        return complete || proxyErrors.size() > 0;
    }

    public boolean isBitrateFileError() {
        return bitrateFileError;
    }

    public void addMoveTemp(long time) {
        // Only the average reaches the report, as total divided by count.
        moveTempTotal += time;
        ++moveTempCount;
    }

    /**
     * 按url记录每次请求的返回信息
     */
    public void addHttpResponse(String url, String ip, int code) {
        // Empty URLs are ignored; the HostPort's port field holds the HTTP code, not a port.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        synchronized (httpResponses) {
            HostPort lHostPort = new HostPort();
            lHostPort.setHost(ip);
            lHostPort.setPort(code);

            ArrayList<HostPort> lTraceList = null;
            // Linear search by URL, so each URL keeps a single bean and later responses append to
            // its list.
            if (httpResponses.isEmpty() == false) {
                for (ResponseTraceBean responseTrace : httpResponses) {
                    if (url.equals(responseTrace.getUrl())) {
                        lTraceList = responseTrace.getTrace();
                        break;
                    }
                }
            }

            if (lTraceList == null) {
                lTraceList = new ArrayList<>();
                httpResponses.add(new ResponseTraceBean(url, lTraceList));
            }

            lTraceList.add(lHostPort);
        }
    }

    /**
     * Each collection is read under its own lock; optional fields are added only when non-empty,
     * while counts, sizes, schedule values and dispatcherUrl are always written.
     */
    public void fillReport(HashMap<String, Object> property) {
        property.put("has_change_cdn", this.cdnChanged);
        synchronized (firstResponseTimes) {
            if (firstResponseTimes.size() > 0) {
                property.put("first_response_time", StatsFormatter.formatPairs(firstResponseTimes));
            }
        }
        synchronized (responseCodes) {
            if (responseCodes.size() > 0) {
                property.put("response_code", StatsFormatter.formatEntries(responseCodes));
            }
        }
        if (useBufferInfo == -2) {
            // The default of 2 is stored back, so later calls to onBufferInfo can no longer
            // overwrite it.
            useBufferInfo = 2;
        }
        property.put("use_buffer_info", useBufferInfo);
        property.put("download_time", this.downloadTime);
        property.put("download_file_size", downloadFileSize);
        property.put("dispatch_timeout", b_2.b());
        property.put("use_local_file", this.useLocalFile);
        synchronized (cdnList) {
            if (cdnList.size() > 0) {
                property.put("cdn", StatsFormatter.formatEntries(cdnList));
            }
        }
        synchronized (remoteIps) {
            if (remoteIps.size() > 0) {
                property.put("remote_ip", StatsFormatter.formatEntries(remoteIps));
            }
        }
        // Exactly one of the two error keys is written: current errors when any exist, in which
        // case the record is cleared, otherwise the record, which may be empty.
        synchronized (proxyErrors) {
            if (proxyErrors.size() > 0) {
                property.put("proxy_error_info", StatsFormatter.formatMap(proxyErrors));
                proxyErrorRecord.clear();
            } else {
                property.put("proxy_error_record", StatsFormatter.formatMap(proxyErrorRecord));
            }
        }
        synchronized (bitrateChanges) {
            if (bitrateChanges.size() > 0) {
                property.put("bitrate_change", StatsFormatter.formatPairs(bitrateChanges));
            }
        }
        // The lock-free check skips locking when empty, and the size is checked again under the
        // lock.
        if (!this.otherErrors.isEmpty()) {
            synchronized (otherErrors) {
                if (otherErrors.size() > 0) {
                    property.put("other_error_info", StatsFormatter.formatMap(otherErrors));
                }
            }
        }
        if (!this.reqHosts.isEmpty()) {
            synchronized (reqHosts) {
                if (reqHosts.size() > 0) {
                    property.put("req_hosts", StatsFormatter.formatReqHosts(reqHosts));
                }
            }
        }
        if (moveTempCount > 0) {
            // Integer average: a total of 300 over 4 moves reports 75.
            property.put("move_temp_time", moveTempTotal / moveTempCount);
        }

        // http response trace log
        if (httpResponses.isEmpty() == false) {
            synchronized (httpResponses) {
                if (httpResponses.isEmpty() == false) {
                    // Entries are written as url[a,b] back to back with no separator, and a URL
                    // with no responses as url[].
                    StringBuilder lBuilder = new StringBuilder();
                    for (ResponseTraceBean responseTrace : httpResponses) {
                        lBuilder.append(responseTrace.getUrl());
                        ArrayList<HostPort> lTrace = responseTrace.getTrace();
                        if (lTrace == null || lTrace.isEmpty()) {
                            lBuilder.append("[]");
                            continue;
                        }
                        lBuilder.append("[");
                        for (HostPort hostPort : lTrace) {
                            lBuilder.append(hostPort.toString()).append(",");
                        }
                        // Removes the comma after the last response of this URL before closing the
                        // bracket.
                        if (lBuilder.length() > 0) {
                            lBuilder.deleteCharAt(lBuilder.length() - 1);
                        }
                        lBuilder.append("]");
                    }
                    if (lBuilder.length() > 0) {
                        property.put("http_res", lBuilder.toString());
                    }
                }
            }
        }

        // 错误类型错误的url 与 返回的类型内容
        if (TextUtils.isEmpty(dispatcherUrl)) {
            // Empty string stands in, so "dispatcherUrl" is always written.
            dispatcherUrl = "";
        }

        if (!errorContentTypes.isEmpty()) {
            synchronized (errorContentTypes) {
                // Each entry is written as "key:value," and the last comma is kept.
                StringBuilder lBuilder = new StringBuilder();
                for (Map.Entry<String, String> entry : errorContentTypes.entrySet()) {
                    lBuilder.append(entry.getKey()).append(":").append(entry.getValue()).append(",");
                }
                property.put("error_content_type", lBuilder.toString());
            }
        }

        property.put("dispatcherUrl", dispatcherUrl);
        if (dns != null) {
            property.put("dns", dns);
        }

        property.put("is_sche_req", scheduleFlag);
        property.put("sche_time", scheduleTime);
        // -1 when no size was ever set.
        property.put("file_size", fileSize);
        synchronized (clientMessages) {
            if (clientMessages.size() > 0) {
                StringBuilder sb = new StringBuilder();
                Iterator iterator = clientMessages.iterator();

                // The count covers message characters only, excluding commas, and the check runs
                // after appending, so the message that crosses 2048 is still included. Example:
                // messages of 1500 and 1000 characters are both written, then the loop stops.
                int cnt = 0;
                while (iterator.hasNext()) {
                    String message = (String) iterator.next();
                    sb.append(message);
                    sb.append(',');
                    cnt += message.length();
                    if (cnt > 2048) {
                        break;
                    }
                }
                property.put("client_msg", sb.toString());
            }
        }
    }

    /**
     * 记录dispatcher请求地址
     */
    public void setDispatcherUrl(String addr) {
        // Each call replaces the previous address.
        dispatcherUrl = addr;
    }

    /**
     * 记录完整文件大小
     */
    public void setFileSize(int fileSize) {
        // First value wins: sizes 5000 then 8000 keep 5000, while a -1 argument leaves the size
        // open for the next call.
        if (this.fileSize == -1) {
            this.fileSize = fileSize;
        }
    }
}
