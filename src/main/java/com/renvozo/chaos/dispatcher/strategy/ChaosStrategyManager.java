/*
 * Chooses which candidate video file to play, using a strategy loaded from a server and cached in
 * SharedPreferences, and supplies the download timeouts and retry values from that strategy. init
 * must run first: it sets appContext, applies the cached strategy and then starts a background
 * task that fetches, parses, saves and swaps in a new strategy. selectBestFileBean drops beans
 * whose codec is unsupported, passes the rest through an ordered filter chain that removes or
 * sorts entries, reorders by resolution preference and returns the first bean. Network getters
 * pick one of four NetworkConfig2 objects by the 4G flag and the current hour. The strategy field
 * is replaced by the background thread while callers read it.
 */
package com.renvozo.chaos.dispatcher.strategy;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.danikula.videocache.lib3.OkHttpClientHolder;
import com.danikula.videocache.lib3.b_2;
import com.renvozo.chaos.ChaosConfig;
import com.renvozo.chaos.ChaosUtils;
import com.renvozo.chaos.dispatcher.CodecRegistry;
import com.renvozo.chaos.dispatcher.bean.FileBean;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.chaos.dispatcher.strategy.StrategyProvider.StrategyConfig.NetworkConfig2;

import app.callback3.ResponseLoader;
import app.callback3.SourceFactory;
import app.callback3.UrlConnectionSourceFactory;

import util.ChaosLog;
import util.DeviceInfo;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网络策略管理
 */

public class ChaosStrategyManager implements StrategyProvider {
    /**
     * Starts as a default config so every getter works before a cached or fetched strategy exists;
     * later code replaces the whole object rather than changing its fields.
     */
    private StrategyConfig strategy = new StrategyConfig();

    /**
     * Set only in init; building the query parameters and the background task both read it, so
     * they depend on init having run.
     */
    private Context appContext;
    /**
     * 分辨率模式。
     */
    private int resolutionMode;
    private int[] screenResolution = null;
    /**
     * Built lazily by getFilters; the order of the list is the order in which filters run.
     */
    private LinkedList<StrategyFilter> filters;

    /**
     * 策略过滤接口
     */
    private interface StrategyFilter {
        /**
         * 进行过滤操作。
         *
         * @return 如果返回true，则过滤链结束并返回当前结果。否则，继续进行下一个过滤操作。
         */
        boolean filter(LinkedList<FileBean> fileBeans, long maxBitrate,
                       StrategyConfig strategyConfig, boolean isSupport265);
    }

    /**
     * 根据分辨率来处理过滤结果。
     */
    private class ResolutionFilter implements StrategyFilter {

        /**
         * Runs first and never ends the chain: when ChaosConfig disallows 1080p it removes every
         * bean whose resolution is 1080, in place, so later filters never see them.
         */
        @Override
        public boolean filter(LinkedList<FileBean> fileBeans, long maxBitrate,
                              StrategyConfig strategyConfig, boolean isSupport265) {
            if (!ChaosConfig.support1080P) {
                Iterator<FileBean> iterator = fileBeans.iterator();
                while (iterator.hasNext()) {
                    FileBean fileBean = iterator.next();
                    if (fileBean.getResolution() == 1080) {
                        iterator.remove();
                    }
                }
            }
            return false;
        }
    }

    /**
     * 低速下的过滤模式
     */
    private class LowSpeedSortFilter implements StrategyFilter {

        /**
         * Acts only when no speed was measured (maxBitrate is zero or less) under the strict
         * strategy. Without usable H265 it empties the list, which makes selectBestFileBean return
         * null; otherwise it sorts H265 first. Either way it ends the chain.
         */
        @Override
        public boolean filter(LinkedList<FileBean> fileBeans, long maxBitrate,
                              StrategyConfig strategyConfig, boolean isSupport265) {
            if (maxBitrate > 0 || !strategyConfig.isStrictStrategy()) {
                return false;
            }

            if (!isSupport265) {
                fileBeans.clear();
            } else {
                Collections.sort(fileBeans, new Comparator<FileBean>() {
                    @Override
                    public int compare(FileBean o1, FileBean o2) {
                        if (!o1.getCodec().equals(o2.getCodec())) {
                            return "H265".equals(o1.getCodec()) ? -1 : 1;
                        }

                        // Within one codec the higher bitrate comes first: for 800000 against
                        // 500000, 800000 <= 500000 is false, so -1 puts 800000 ahead.
                        return o1.getBitrate() <= o2.getBitrate() ? 1 : -1;
                    }
                });
            }

            return true;
        }
    }

    /**
     * If the H264 file with the largest bitrate fits into the speed, clear the list and stop filtering.
     */
    private class H264FallbackFilter implements StrategyFilter {

        /**
         * The caller receives the emptied list as a zero-length array, and selectBestFileBean then
         * logs a warning and returns null. Example: top H264 bean at 1500000 and maxBitrate
         * 2048000 clears the list; with maxBitrate 1000000 the chain goes on.
         */
        @Override
        public boolean filter(LinkedList<FileBean> fileBeans, long maxBitrate,
                              StrategyConfig strategyConfig, boolean isSupport265) {
            if (strategyConfig.isStrictStrategy() && !isSupport265) {
                FileBean fallback = findHighestBitrateBean(fileBeans, "H264");
                if (fallback != null && fallback.getBitrate() <= maxBitrate) {
                    fileBeans.clear();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Last filter in the chain and it always returns true, so whatever reaches it is returned as
     * the final order: H265 ahead of H264, then by closeness of each bitrate to the scaled speed.
     * Lists of one bean or none are returned unsorted.
     */
    private class BitrateSortFilter implements StrategyFilter {

        @Override
        public boolean filter(LinkedList<FileBean> fileBeans, long maxBitrate,
                              StrategyConfig strategyConfig, boolean isSupport265) {
            // 只有存在纠结的时候才需要排序
            if (fileBeans.size() > 1) {
                // parseStrategy clamps speedRate to at least 1. Example: maxBitrate 2048000 with
                // speedRate 2 gives a target of 1024000.
                final long realCheckBitrate = maxBitrate / strategyConfig.speedRate;//实际检测到用户的流量情况

                Collections.sort(fileBeans, new Comparator<FileBean>() {
                    @Override
                    public int compare(FileBean lhs, FileBean rhs) {
                        if (!lhs.getCodec().equals(rhs.getCodec())) {
                            // H265 should always prior to H264
                            return "H265".equalsIgnoreCase(lhs.getCodec()) ? -1 : 1;
                        }

                        // A positive value means the bean's bitrate is below the target, a
                        // negative one means it is above.
                        long lValue = realCheckBitrate - lhs.getBitrate();
                        long rValue = realCheckBitrate - rhs.getBitrate();

                        // With this preference a bean below the target beats one above it whatever
                        // the distances: target 1024000, beans 900000 (124000) and 1050000
                        // (-26000) put 900000 first.
                        if (strategyConfig.preferBitrateBelowSpeed()) {
                            if ((lValue > 0 && rValue < 0) || (lValue < 0 && rValue > 0)) {
                                return lValue > 0 ? -1 : 1;
                            }
                        }

                        // Otherwise the smaller absolute distance wins: 124000 against 26000 gives
                        // 1, so the 1050000 bean sorts first.
                        return (Math.abs(lValue) - Math.abs(rValue)) > 0 ? 1 : -1;
                    }
                });
            }
            return true;
        }
    }

    /**
     * 利用AsyncTask请求策略信息
     */
    private class StrategyRequestTask extends AsyncTask<String, Integer, String> {
        /**
         * Connection factory for the request; a null argument is replaced by a
         * UrlConnectionSourceFactory built on appContext.
         */
        private SourceFactory listener;

        public StrategyRequestTask(SourceFactory listener) {
            this.listener = listener;
            if (this.listener == null) {
                this.listener = new UrlConnectionSourceFactory(appContext);
            }
        }

        /**
         * Any failure leaves the response empty, and parseStrategy returns null for empty text, so
         * the current strategy is kept. A successful parse also saves the raw JSON, because the
         * cache flag is passed as true.
         */
        @Override
        protected String doInBackground(String... url) {
            String response = "";
            try {
                if (url != null && url.length != 0) {
                    // Use the first url.
                    response = fetchStrategyContent(listener, url[0]);
                } else {
                    throw new Exception("Couldn't find strategy url!");
                }
            } catch (Throwable e) {
                if (ChaosLog.isEnabled()) {
                    ChaosLog.error("Request strategy fail.", e);
                }
            }

            // The fetched text can be null when the loader returns a null body, so it is turned
            // into an empty string before parsing.
            final StrategyConfig strategy = parseStrategy(appContext, response != null ? response : "", true);

            if (strategy != null) {
                // get strategy success, cache it
                ChaosStrategyManager.this.strategy = strategy;
            }
            return response;
        }
    }

    /**
     * 从网络上请求策略内容。
     *
     * @param factory 请求使用的连接工厂。
     * @param apiUrl  策略的api地址。
     * @return 策略的内容。
     */
    protected String fetchStrategyContent(SourceFactory factory, String apiUrl) {
        // The query parameters describe the app, device and available codecs, and are appended to
        // the strategy URL.
        Map<String, String> paramsMap = buildStrategyParams();
        String fullUrl = appendQueryParams(apiUrl, paramsMap);

        ResponseLoader.RequestConfig configs = new ResponseLoader.RequestConfig(fullUrl);
        // Connect and read timeouts take the same value from b_2.b().
        configs.setConnectTimeout(b_2.b());
        configs.setReadTimeout(b_2.b());
        ResponseBean responseBean = ResponseLoader.loadResponse(configs);
        // Any status other than 200 yields an empty string, which parseStrategy treats as failure.
        return responseBean.getResponseCode() == 200 ? responseBean.getResponse() : "";
    }

    /**
     * 对下载地址，进行策略过滤和排序。
     */
    protected FileBean[] filterAndSortBeans(boolean isSupport265, boolean isSupportH264,
                                            StrategyConfig strategyConfig, long maxBitrate,
                                            FileBean[] fileBeans) {
        // Counts H265 beans that survive the support check; the AtomicInteger lets
        // filterSupportedBeans report the count alongside its list.
        AtomicInteger h265Counter = new AtomicInteger(0);
        LinkedList<FileBean> result = filterSupportedBeans(fileBeans, isSupport265, isSupportH264, h265Counter);

        // filterSupportedBeans also returns null for null or empty input, so this check keeps the
        // null list from reaching the filters.
        if (fileBeans == null || fileBeans.length == 0) {
            return null;
        }

        // H265 counts as supported only if at least one H265 bean remains. Example: a device that
        // decodes H265 but gets only H264 candidates passes false, so the low-speed and H264
        // fallback filters treat it as H264 only.
        boolean isSupport265B = isSupport265 && h265Counter.get() > 0;
        List<StrategyFilter> filters = getFilters();
        // The first filter that returns true ends the chain, and its list is copied into an array.
        for (StrategyFilter filter : filters) {
            if (filter.filter(result, maxBitrate, strategyConfig, isSupport265B)) {
                return result.toArray(new FileBean[result.size()]);
            }
        }

        // With the list from getFilters the last filter always returns true, so this null is
        // reached only if that list changes.
        return null;
    }

    /**
     * 根据用户配置，对过滤后的urls进行下载分辨率排序。
     *
     * @param fileBeans      过滤后的beans
     * @param resolutionMode 分辨率模式
     */
    protected FileBean[] applyResolutionPreference(FileBean[] fileBeans, int resolutionMode) {
        // Reorders the same array in place, H264 beans first and then H265 beans, each within the
        // slots its codec already holds.
        applyResolutionForCodec(fileBeans, resolutionMode, "H264");
        applyResolutionForCodec(fileBeans, resolutionMode, "H265");
        return fileBeans;
    }

    /**
     * Keeps beans whose codec the device can decode; anything ChaosUtils.isH265 rejects is judged
     * by the H264 flag.
     */
    private LinkedList<FileBean> filterSupportedBeans(FileBean[] fileBeans, boolean isSupport265,
                                                      boolean isSupportH264, AtomicInteger h265Counter) {
        LinkedList<FileBean> result = new LinkedList<>();
        if (fileBeans == null || fileBeans.length == 0) {
            return null;
        }
        for (FileBean bean : fileBeans) {
            // filter not supported.
            if (ChaosUtils.isH265(bean.getCodec())) {
                if (!isSupport265) {
                    continue;
                } else {
                    h265Counter.getAndIncrement();
                }
            } else {
                if (!isSupportH264) {
                    continue;
                }
            }

            result.add(bean);
        }
        return result;
    }

    /**
     * 按照指定的分辨率，对指定编码器的Bean进行排序。
     *
     * @param fileBeans      需要处理的beans。
     * @param resolutionMode 分辨率模式。
     * @param codec          编码格式：H264/H265。
     * @return 处理后的beans。
     */
    private FileBean[] applyResolutionForCodec(FileBean[] fileBeans, int resolutionMode, String codec) {
        // Mode 0 leaves the order alone; mode 1 prefers 1080; any other mode leaves the preferred
        // value at 0, so only a bean with resolution 0 would move.
        if (resolutionMode == 0) {
            return fileBeans;
        }

        int preferredResolution = 0;
        switch (resolutionMode) {
            case 1:
                preferredResolution = 1080;
                break;
        }

        // Collects this codec's slot positions in order, stopping at the first preferred bean,
        // then writes that bean into the first slot and shifts the earlier ones back one slot.
        // Example: H264 at slots 0, 2, 3 with 720, 540, 1080 becomes 1080, 720, 540 in those
        // slots; beans after the match stay put.
        LinkedList<Integer> indexes = new LinkedList<>();
        LinkedList<FileBean> currentBeans = new LinkedList<>();
        for (int i = 0; i < fileBeans.length; i++) {
            FileBean fileBean = fileBeans[i];
            if (codec.equalsIgnoreCase(fileBean.getCodec())) {
                indexes.add(i);
                if (fileBean.getResolution() == preferredResolution) {
                    currentBeans.addFirst(fileBean);
                    break;
                } else {
                    currentBeans.add(fileBean);
                }
            }
        }

        int index = 0;
        while (index < indexes.size()) {
            fileBeans[indexes.get(index)] = currentBeans.get(index);
            index++;
        }

        return fileBeans;
    }

    /**
     * 为urls追加查询参数
     *
     * @param urls           原始urls。
     * @param queryParamsMap 查询参数。
     */
    private String appendQueryParams(String urls, Map<String, String> queryParamsMap) {
        // Always appends "?", so the given URL must not already carry a query string. Parameters
        // appear in HashMap iteration order; keys are written as they are and only values are
        // URL-encoded.
        StringBuilder sb = new StringBuilder(urls);
        if (queryParamsMap != null && queryParamsMap.size() > 0) {
            sb.append("?");
            boolean isFirst = true;
            for (Map.Entry<String, String> entry : queryParamsMap
                    .entrySet()) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    sb.append("&");
                }
                try {
                    sb.append(entry.getKey()).append("=")
                            .append(URLEncoder.encode(entry.getValue()));
                } catch (Throwable ignore) {
                }
            }
        }
        String fullUrl = sb.toString();
        if (ChaosLog.isEnabled()) {
            ChaosLog.debug("Strategy full url: " + fullUrl);
        }
        return fullUrl;
    }

    /**
     * 解析网络配置
     *
     * @param netConfigJson 服务器返回的策略json
     * @return 网络配置
     */
    private static NetworkConfig2 parseNetworkConfig(JSONObject netConfigJson) {
        // Each field keeps NetworkConfig2's default when its key is absent from the JSON.
        NetworkConfig2 config = new NetworkConfig2();
        config.bufferFrames = netConfigJson.optInt("BufferFrames", config.bufferFrames);
        config.bytesDownloadOnce = netConfigJson.optLong("BytesDownloadOnce", config.bytesDownloadOnce);
        config.connectTimeout = netConfigJson.optLong("ConnectTimeout", config.connectTimeout);
        config.socketTimeout = netConfigJson.optLong("SocketTimeout", config.socketTimeout);
        config.retry = netConfigJson.optInt("Retry", config.retry);
        config.retryStrategy = netConfigJson.optInt("RetryStrategy", config.retryStrategy);
        config.timeRange = netConfigJson.optString("TimeRange", config.timeRange);

        // Only retry strategies 0, 1 and 2 are kept; any other value falls back to 0.
        if (config.retryStrategy != 2 && config.retryStrategy != 1 && config.retryStrategy != 0) {
            config.retryStrategy = 0;
        }

        config.preDownloadBytes = netConfigJson.optLong("PreDownloadBytes", config.preDownloadBytes);
        config.preDownloadQueue = netConfigJson.optInt("PreDownloadQueue", config.preDownloadQueue);
        config.preDownloadTimeout = netConfigJson.optLong("PreDownloadTimeout", config.preDownloadTimeout);

        return config;
    }

    /**
     * 初始化策略
     */
    @Override
    public void init(Context context, SourceFactory factory, boolean is4G, String strategyUrl) {
        // The application context is kept so the manager does not hold on to the caller's context.
        // The cached strategy is applied before the request starts, so lookups made before the
        // network answers use the last saved server strategy.
        appContext = context.getApplicationContext();
        screenResolution = DeviceInfo.getScreenResolution(context);
        StrategyConfig cachedStrategy = loadCachedStrategy(appContext);
        if (cachedStrategy != null) {
            strategy = cachedStrategy;
        }
        requestStrategy(factory, is4G);
    }

    /**
     * 根据测得的网速，使用当前策略选择最合适的文件。
     */
    @Override
    public FileBean getBestFileBean(int realCheckBitrate, int h265Error, int[] s, FileBean[] urls) {
        // Reads the strategy field once per call, so one selection uses a single config even if
        // the background task replaces it meanwhile.
        FileBean bestFileBean = selectBestFileBean(realCheckBitrate, h265Error, strategy, s, urls);
        ChaosLog.debug("best file bean is:" + bestFileBean);
        return bestFileBean;
    }

    /**
     * 获取当前网络配置中单次下载的字节数
     *
     * @param is4G 网络类型
     * @return 单次下载的字节数
     */
    public long getBytesDownloadOnce(boolean is4G) {
        // The chosen config depends on both the network type and the current hour.
        NetworkConfig2 networkConfig = getNetworkConfig(is4G);
        return networkConfig.bytesDownloadOnce;
    }

    /**
     * 获取抽象文件下载重试时的SoTimeout，ms
     *
     * @param is4G          是否是4G网络
     * @param socketTimeout 上次网络异常时传入的SoTimeout
     * @return 返回重传的SoTimeout，ms
     */
    @Override
    public long getSocketTimeoutDelay(boolean is4G, int socketTimeout) {
        // The int argument is used as the exponent n in computeRetryDelay, on top of the
        // configured socket timeout.
        NetworkConfig2 networkConfig = getNetworkConfig(is4G);
        return computeRetryDelay(networkConfig, networkConfig.socketTimeout, socketTimeout);
    }

    /**
     * 获取抽象文件下载重试时的ConnectTimout 单位ms
     *
     * @param is4G           是否是4G网络
     * @param connectTimeout 上次网络异常时传入的ConnectTimout
     * @return 返回重传的ConnectTimout，ms
     */
    @Override
    public long getConnectTimeoutDelay(boolean is4G, int connectTimeout) {
        // Same calculation as the socket case, starting from the configured connect timeout.
        NetworkConfig2 networkConfig = getNetworkConfig(is4G);
        return computeRetryDelay(networkConfig, networkConfig.connectTimeout, connectTimeout);
    }

    /**
     * 预下载数据大小 单位byte
     */
    @Override
    public long getPreDownloadBytes() {
        // Pre-download values are always read from the 4G-side configs: high or default, depending
        // on the hour.
        return getNetworkConfig(true).preDownloadBytes;
    }

    /**
     * 预下载队列
     */
    @Override
    public int getPreDownloadQueue() {
        return getNetworkConfig(true).preDownloadQueue;
    }

    /**
     * 预下载超时 单位ms
     */
    @Override
    public long getPreDownloadTimeout() {
        return getNetworkConfig(true).preDownloadTimeout;
    }

    @Override
    public long getDefaultBytesDownloadOnce() {
        // Uses the 4G-side config, like the pre-download getters.
        return getBytesDownloadOnce(true);
    }

    @Override
    public int getRetryCount() {
        return getNetworkConfig(true).retry;
    }

    /**
     * Sent as the ab_codes query parameter with the strategy request.
     */
    private String abCodes = "";

    /**
     * An exception stops filling the map partway; whatever was added so far is still logged and
     * returned. The codec lists are sent as JSON array text.
     */
    protected Map<String, String> buildStrategyParams() {
        Map<String, String> queryParams = new HashMap<>();
        try {
            queryParams.put("app", appContext.getPackageName());
            queryParams.put("os_version", DeviceInfo.getApiLevel() + "-" + DeviceInfo.getOsRelease());
            queryParams.put("model", DeviceInfo.getModel());
            queryParams.put("product", DeviceInfo.getProduct());
            queryParams.put("sdk_version", "2.0.0");
            queryParams.put("app_version", DeviceInfo.getAppVersion(appContext));   //获得APP的应用版本号
            queryParams.put("ab_codes", String.valueOf(abCodes));
            queryParams.put("api_level", DeviceInfo.getApiLevel());

            queryParams.put("codec_h264", new JSONArray(
                    CodecRegistry.getH264CodecInfo().codecs).toString());
            queryParams.put("codec_h265", new JSONArray(
                    CodecRegistry.getH265CodecInfo().codecs).toString());

        } catch (Exception e) {
            e.printStackTrace();
        }

        ChaosLog.logMap("strategy_properties", queryParams);
        return queryParams;
    }

    /**
     * 如果当前小时在配置的时间范围内，则返回true。
     */
    private boolean isAllowedAtCurrentHour(boolean is4G) {
        // The hour is 0 to 23 in the device's default time zone. The check always uses the high
        // config's TimeRange, highNetwork for 4G and highNormalNetwork otherwise, which then
        // decides between the high and default configs.
        int currentHour = Calendar.getInstance(Locale.getDefault()).get(Calendar.HOUR_OF_DAY);
        return selectNetworkConfig(is4G, true).isInTimeRange(currentHour);
    }

    /**
     * 将缓存策略存储起来，等到下次启动时，直接使用服务器策略。
     */
    private static void saveStrategyResponse(Context context, String strategyContent) {
        // Mode 0 is private to the app; apply writes in the background, so the value is readable
        // at once but may not yet be on disk.
        context.getSharedPreferences("__sp_name_chaos_strategy__", 0)
                .edit()
                .putString("SP_KEY_STRATEGY_RESPONSE", strategyContent)
                .apply();
    }

    /**
     * A missing key yields an empty string, which parses to null, so init keeps the default
     * strategy. The false flag stops the loaded text from being saved again.
     */
    private static StrategyConfig loadCachedStrategy(Context context) {
        String response = context.getSharedPreferences("__sp_name_chaos_strategy__", 0)
                .getString("SP_KEY_STRATEGY_RESPONSE", "");
        return parseStrategy(context, response, false);
    }

    /**
     * 解析策略配置文件
     *
     * @param serverJson 服务器返回
     * @return 解析后的策略配置，解析失败时返回null
     */
    private static StrategyConfig parseStrategy(Context context, String serverJson, boolean cacheAfterPress) {
        // SpeedRate, Strategy and VideoCoding are required: getInt and getString throw when they
        // are missing, and the catch turns that into a null result. All other keys are optional.
        StrategyConfig result = null;
        if (serverJson != null && !serverJson.isEmpty()) {
            try {
                StrategyConfig strategyConfig = new StrategyConfig();
                JSONObject serverStrategy = new JSONObject(serverJson);
                strategyConfig.speedRate = serverStrategy.getInt("SpeedRate");

                // 策略只取0或1
                strategyConfig.strategy = serverStrategy.getInt("Strategy");
                // Clamping to at least 1 keeps the division in BitrateSortFilter valid; for
                // example a server value of 0 becomes 1.
                if (strategyConfig.speedRate < 1) {
                    strategyConfig.speedRate = 1;
                }
                // Only strategy values 0 and 1 are kept; anything else falls back to 0.
                if (strategyConfig.strategy != 1 && strategyConfig.strategy != 0) {
                    strategyConfig.strategy = 0;
                }

                strategyConfig.videoCoding = serverStrategy.getString("VideoCoding");
                if (TextUtils.isEmpty(strategyConfig.videoCoding)) {
                    strategyConfig.videoCoding = "H264";
                }

                strategyConfig.h265Retry = serverStrategy.optInt("H265Retry");
                boolean enableHwDecodeH264 = serverStrategy.optBoolean("H264HardDecoding", false);
                boolean enableHwDecodeH265 = serverStrategy.optBoolean("H265HardDecoding", false);

                JSONArray h264List = serverStrategy.optJSONArray("AvailableH264Codec");
                JSONArray h265List = serverStrategy.optJSONArray("AvailableH265Codec");
                // Hardware decoding for a codec stays on only if the server lists at least one
                // codec name for it; the first name is the one used.
                if (h264List != null && h264List.length() > 0) {
                    strategyConfig.h264Codec = h264List.optString(0);
                } else {
                    enableHwDecodeH264 = false;
                }
                if (h265List != null && h265List.length() > 0) {
                    strategyConfig.h265Codec = h265List.optString(0);
                } else {
                    enableHwDecodeH265 = false;
                }
                strategyConfig.h264HardDecoding = enableHwDecodeH264;
                strategyConfig.h265HardDecoding = enableHwDecodeH265;

                //ChaosNetwork
                JSONObject quRtpNetwork = serverStrategy.optJSONObject("ChaosNetwork");
                if (quRtpNetwork != null) {
                    strategyConfig.chaosConnectTimeout = quRtpNetwork.optLong("ConnectTimeout", strategyConfig.chaosConnectTimeout);
                    strategyConfig.chaosSocketTimeout = quRtpNetwork.optLong("SocketTimeout", strategyConfig.chaosSocketTimeout);
                    // The new timeouts are applied to OkHttpClientHolder at once, so they stay in
                    // effect even if a later step throws and the parse returns null.
                    OkHttpClientHolder.setTimeouts(strategyConfig.chaosConnectTimeout, strategyConfig.chaosSocketTimeout);
                }

                // Each of the four configs is replaced only when its key is present; missing ones
                // keep StrategyConfig's defaults.
                JSONObject netConfig = serverStrategy.optJSONObject("Network");
                if (netConfig != null) {
                    JSONObject netDefault = netConfig.optJSONObject("default");
                    if (netDefault != null) {
                        strategyConfig.defaultNetwork = parseNetworkConfig(netDefault);
                    }
                    JSONObject netHigh = netConfig.optJSONObject("high");
                    if (netHigh != null) {
                        strategyConfig.highNetwork = parseNetworkConfig(netHigh);
                    }
                    JSONObject netDefaultNormal = netConfig.optJSONObject("default-normal");
                    if (netDefaultNormal != null) {
                        strategyConfig.defaultNormalNetwork = parseNetworkConfig(netDefaultNormal);
                    }
                    JSONObject netHighNormal = netConfig.optJSONObject("high-normal");
                    if (netHighNormal != null) {
                        strategyConfig.highNormalNetwork = parseNetworkConfig(netHighNormal);
                    }
                }

                // The raw text is saved only after every step above succeeded, so a response that
                // fails to parse never replaces the saved strategy.
                if (cacheAfterPress) {
                    saveStrategyResponse(context, serverJson);
                }
                result = strategyConfig;
            } catch (Throwable e) {
                if (ChaosLog.isEnabled()) {
                    ChaosLog.error("Parse strategy error!", e);
                }
            }
        }
        return result;
    }

    /**
     * The URL comes from ChaosUtils.getStrategyUrl for the network type.
     */
    private void requestStrategy(SourceFactory factory, boolean is4g) {
        StrategyRequestTask strategyRequestTask = new StrategyRequestTask(factory);
        String strategyQueryUrl = ChaosUtils.getStrategyUrl(is4g);
        try {
            // The thread pool executor runs this task alongside other AsyncTasks instead of
            // queuing it on the serial default executor; a rejected submission is only logged.
            strategyRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strategyQueryUrl);
        } catch (Throwable e) {
            if (ChaosLog.isEnabled()) {
                ChaosLog.error("Put request task into task fail.", e);
            }
        }
    }

    /**
     * 获取当前时间下适用的网络配置
     *
     * @param is4G 网络类型
     * @return 网络配置
     */
    private NetworkConfig2 getNetworkConfig(boolean is4G) {
        // The hour check picks between the high and default configs of the given network type.
        boolean isAllowed = isAllowedAtCurrentHour(is4G);
        NetworkConfig2 networkConfig = selectNetworkConfig(is4G, isAllowed);
        return networkConfig;
    }

    /**
     * Matches codec names case-insensitively; on equal bitrates the earlier bean is kept, and null
     * means no bean has that codec.
     */
    private FileBean findHighestBitrateBean(List<FileBean> beans, String codec) {
        FileBean bestCandidate = null;
        for (FileBean bean : beans) {
            if (!codec.equalsIgnoreCase(bean.getCodec())) {
                continue;
            }
            if (bestCandidate == null) {
                bestCandidate = bean;
                continue;
            }
            if (bean.getBitrate() > bestCandidate.getBitrate()) {
                bestCandidate = bean;
            }
        }
        return bestCandidate;
    }

    /**
     * 选择网络配置
     *
     * @param is4G      网络类型
     * @param isAllowed 当前时间是否在配置的时间范围内
     * @return 相应的网络配置
     */
    private NetworkConfig2 selectNetworkConfig(boolean is4G, boolean isAllowed) {
        // Maps the two flags to one of four configs: 4G with the hour allowed gives highNetwork,
        // other networks give highNormalNetwork; outside the hours 4G gives defaultNetwork and
        // others defaultNormalNetwork.
        if (isAllowed) {
            return is4G ? strategy.highNetwork : strategy.highNormalNetwork;

        } else {
            return is4G ? strategy.defaultNetwork : strategy.defaultNormalNetwork;
        }
    }

    /**
     * s[1] is the level for H264 and s[0] for any other codec. A null or short array gives 0,
     * which callers treat as supported, since they accept levels below 1.
     */
    private int getCodecLevel(int[] s, String codec) {
        if (s == null || s.length < 2) {
            return 0;
        }
        return "H264".equals(codec) ? s[1] : s[0];
    }

    /**
     * 计算错误重传时的延迟
     *
     * @param netCfg 网络配置
     * @param delay  原始时延
     * @param n      连续错误的次数
     * @return 计算后的时延
     */
    protected long computeRetryDelay(NetworkConfig2 netCfg, long delay, int n) {
        // When n is 0 the delay is returned without clamping. Otherwise a fixed policy keeps it, a
        // decay policy halves it per count and any other policy multiplies it by 1.5. Example:
        // 8000 with n 2 gives 2000 on decay and 18000 on growth; with n 3 growth gives 27000,
        // clamped to 20000.
        if (n == 0) return delay;
        if (!netCfg.isFixedRetry()) {
            if (netCfg.isDecayRetry()) {
                delay *= Math.pow(0.5d, n);
            } else {
                delay *= Math.pow(1.5d, n);
            }
        }
        //重传超时的区间：[1,20] 单位：s
        if (delay < 1000) {
            delay = 1000;
        } else if (delay > 20000) {
            delay = 20000;
        }
        return delay;
    }

    /**
     * realCheckBitrate is multiplied by 1024 to match the bean bitrates; for example 500 becomes
     * 512000. H265 is used only when the strategy enables it, the H265 error count is within
     * h265Retry and the codec level is below 1.
     */
    public FileBean selectBestFileBean(int realCheckBitrate, int h265Error,
                                       StrategyConfig strategyConfig, int[] s, FileBean[] urls) {
        if (ChaosLog.isEnabled()) {
            ChaosLog.debug("speedKbs:" + realCheckBitrate + " H265Error:" + h265Error + " strategy:" + strategyConfig);
        }
        if (urls != null && urls.length != 0) {
            FileBean fileBean = null;

            // 是否支持265
            boolean isSupport265 = strategyConfig.isH265Enabled()
                    && h265Error <= strategyConfig.h265Retry
                    && getCodecLevel(s, "H265") < 1;

            // 是否支持264
            boolean isSupportH264 = getCodecLevel(s, "H264") < 1;

            // A null result means filtering failed; an empty array means a filter deliberately
            // cleared the list. Both end with a null return below, with different log messages.
            urls = filterAndSortBeans(isSupport265, isSupportH264, strategyConfig, realCheckBitrate * 1024, urls);

            // 按照用户设置的分辨率类型排序。
            applyResolutionPreference(urls, resolutionMode);

            if (ChaosLog.isEnabled()) {
                ChaosLog.debug("bestFileBean isSupport265:" + isSupport265 + ",isSupportH264:" + isSupportH264);
                ChaosLog.debug("fileBeans=" + Arrays.toString(urls));
            }
            // The resolution reordering above runs before this null check.
            if (urls == null) {
                if (ChaosLog.isEnabled()) {
                    ChaosLog.debug("Parse bitrate fail!");
                }
                return null;
            } else {
                if (urls.length == 0) {
                    if (ChaosLog.isEnabled()) {
                        ChaosLog.warn("Network speed higher than max bitrate and we not support H265!");
                    }
                    return null;
                } else {
                    fileBean = urls[0];
                }
            }
            return fileBean;

        } else {
            ChaosLog.warn("bestFileBean => urls is null or empty!");
            return null;
        }
    }

    /**
     * synchronized so concurrent first calls build a single list; the filters hold no state, so
     * the list is shared across all selections.
     */
    private synchronized List<StrategyFilter> getFilters() {
        if (filters == null) {
            filters = new LinkedList<>();
            filters.add(new ResolutionFilter());
            filters.add(new LowSpeedSortFilter());
            filters.add(new H264FallbackFilter());
            filters.add(new BitrateSortFilter());
        }
        return filters;
    }
}
