/*
 * Holds one ChaosDispatcher together with buffer and threshold settings. renewDispatcher can swap
 * the dispatcher only once for each holder. bufferSize and threshold use -1 as a permanent off
 * value that later setters cannot change. Non-positive thresholds disable exceedsThreshold, and
 * buffer sizes are clamped against a default taken from StrategyFactory.
 */
package download.cache;

import android.text.TextUtils;

import com.renvozo.chaos.ChaosConfig;
import com.renvozo.chaos.dispatcher.ChaosDispatcher;
import com.renvozo.chaos.dispatcher.DispatchCallback;
import com.renvozo.chaos.dispatcher.strategy.StrategyFactory;

import util.ChaosLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 持有 ChaosDispatcher，单次可刷新
 */
public class DispatcherHolder {
    private ChaosDispatcher dispatcher;

    private boolean renewed = false; // 单次可以重试换地址
    private volatile int bufferSize = 0;
    private volatile int threshold = 0;
    private Map<String, String> headers = null;
    private int defaultSize = 0;
    private final ConcurrentHashMap<String, Integer> counters = new ConcurrentHashMap<>();
    private boolean enabled = false;

    public DispatcherHolder(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The strategy default is fetched lazily while defaultSize is 0. A non-positive result falls
     * back to 2 * 1024 * 1024 = 2097152 bytes. A result of 0 is fetched again on the next call,
     * but a negative one is kept.
     */
    private int computeDefaultSize() {
        if (defaultSize == 0) {
            defaultSize = (int) StrategyFactory.getInstance().getDefaultBufferSize();
        }
        return defaultSize <= 0 ? 2 * 1024 * 1024 : defaultSize;
    }

    public ChaosDispatcher getDispatcher() {
        return dispatcher;
    }

    public int getBufferSize() {
        // Any non-positive size, or one above the default, yields the default. With a 2097152
        // default, 4194304 reads back as 2097152 and 524288 is returned as is.
        if (bufferSize == 0 || bufferSize == -1 || bufferSize <= 0 || bufferSize > computeDefaultSize()) {
            return computeDefaultSize();
        }
        return bufferSize;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public ConcurrentHashMap<String, Integer> getCounters() {
        return counters;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * For example, with threshold 1000, a length of 1000 returns true and 999 returns false. A
     * threshold of 0 or below always returns false.
     */
    public boolean exceedsThreshold(long length) {
        return threshold != 0 && threshold != -1 && threshold > 0 && length >= threshold;
    }

    public void createDispatcher(String urlDispatched) {
        dispatcher = new ChaosDispatcher(ChaosConfig.getInstance().getContext(), urlDispatched);
    }

    /**
     * renewed is set before the request runs, so a renewal that returns an empty url still uses up
     * the single attempt. A missing callback leaves the attempt available. On success the
     * dispatcher is replaced and returned, otherwise null.
     */
    public synchronized ChaosDispatcher renewDispatcher(int code, String sourceUrl) {
        if (renewed) {
            return null;
        }
        final DispatchCallback chainOnError = ChaosDispatcher.createDispatchCallback(sourceUrl);
        if (chainOnError == null) {
            return null; // 无法刷新
        }
        renewed = true;
        String urlDispatched = ChaosDispatcher.performRenewRequest(code, sourceUrl, chainOnError);
        if(ChaosLog.isEnabled()) {
            ChaosLog.log("renewDispather " + sourceUrl + " " + urlDispatched);
        }
        if (!TextUtils.isEmpty(urlDispatched)) {
            createDispatcher(urlDispatched);
            return dispatcher;
        }
        return null;
    }

    public void setBufferSize(int bufferSize) {
        // Passing -1 stores it and locks the value, so every later call returns here.
        if(this.bufferSize == -1) { // -1 表示永久关闭
            return;
        }
        this.bufferSize = bufferSize;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setDefaultSize(int defaultSize) {
         this.defaultSize = defaultSize;
    }

    public void setThreshold(int threshold) {
        if(this.threshold == -1) { // -1 表示永久关闭
            return;
        }
        this.threshold = threshold;
    }
}
