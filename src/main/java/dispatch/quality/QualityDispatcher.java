/*
 * Tracks the health of each candidate URL and picks the host to use. select fills a dispatch item
 * with the current host and its timeouts. onError and onResult update the matching QualityItem and
 * may move currentIndex, and consumeTopQualityFlag reports, once, that a hard error left no usable
 * host. All of them share currentIndex and the item array, which is sized to urls at construction;
 * -1 means no host is usable. Because the class extends QualityItem, its own errorCount keeps a
 * running total of non-hard errors.
 */
package dispatch.quality;

import com.renvozo.chaos.dispatcher.DispatchItem;
import com.renvozo.chaos.dispatcher.bean.UrlBean;
import com.renvozo.chaos.dispatcher.strategy.StrategyFactory;

import util.ChaosLog;

public class QualityDispatcher extends QualityItem {
    private QualityItem[] qualityItems;
    private UrlBean[] urls;
    /**
     * Error count at which a host counts as unusable; taken from the strategy factory, or 3 when
     * that is zero or negative.
     */
    private int minQuality;
    private int currentIndex;
    private boolean topQualityPending = false;

    public QualityDispatcher(UrlBean[] urls) {
        this.urls = urls;
        qualityItems = new QualityItem[urls.length];
        for (int i = 0; i < qualityItems.length; i++) {
            qualityItems[i] = new QualityItem();
        }
        currentIndex = 0;
        minQuality = StrategyFactory.getInstance().getMaxErrorCount();
        if (minQuality <= 0) {
            minQuality = 3;
        }
    }

    /**
     * Type 2 prefers any other host with no errors and no recorded timeout; otherwise it moves
     * back to host 0 if that host is under the limit, and this branch never yields -1. Other types
     * pick the lowest-index host under the limit, or -1 when there is none. Example: limit 3 and
     * counts [3,1,0] give index 1.
     */
    private void selectNext(int type) {
        if (type == 2) {
            for (int i = 0; i < qualityItems.length; i++) {
                if (i == currentIndex) continue;
                QualityItem item = qualityItems[i];
                if (item.errorCount == 0 && item.timeout <= 0) {
                    currentIndex = i;
                    return;
                }
            }

            if (qualityItems.length > 0) {
                if (currentIndex > 0 && qualityItems[0].errorCount < minQuality) {
                    currentIndex = 0;
                }
            }
            return;

        } else {

            for (int i = 0; i < qualityItems.length; i++) {
                if (qualityItems[i].errorCount < minQuality) {
                    currentIndex = i;
                    return;
                }
            }

            currentIndex = -1;
        }
    }

    public int select(DispatchItem item) {
        int newIndex = currentIndex;

        if (ChaosLog.isEnabled()) {
            ChaosLog.info("TOP-QUALITY index: " + newIndex);
        }

        // On -1 the dispatch item is left untouched.
        if (newIndex < 0) {
            return -1; //出错
        }

        item.setIndex(newIndex);
        item.setHost(urls[newIndex].getUrl_prefix());
        item.setReadTimeOut(getTimeout(true, newIndex));
        item.setConnectTimeOut(getTimeout(false, newIndex));
        return newIndex;
    }

    /**
     * Timeouts come from the strategy for the current host's error count. A non-positive value
     * falls back to 2000 while tryIndex is not the last URL or any earlier host is under the
     * limit, and to 10000 otherwise. Example: 3 URLs, tryIndex 2, earlier counts [3,3] give 10000.
     */
    public int getTimeout(boolean isRead, int tryIndex) {
        int timeout = 0;

        if (currentIndex >= 0 && currentIndex < qualityItems.length) {
            int errorCount = qualityItems[currentIndex].errorCount;
            timeout = (int) (isRead ? StrategyFactory.getInstance().getReadTimeout(true, errorCount) : StrategyFactory.getInstance().getConnectTimeout(true, errorCount));
        }

        if (timeout > 0) {
            return timeout;
        }

        if (tryIndex < (urls.length - 1)) {
            return 2000;
        }

        for (int i = 0; i < tryIndex; i++) {
            if (qualityItems[i].errorCount < minQuality) {
                return 2000;
            }
        }

        return 10000;
    }

    /* 出现错误时，将此节点的出错次数++，更新index值，返回下一个可用的节点的index */
    public int onError(int index, int errorCode) {
        if (index < 0 || qualityItems == null || qualityItems.length == 0 || index >= qualityItems.length) {
            return currentIndex;
        }

        // Code 3 marks the host as exhausted at once; other codes add one strike to the host and
        // one to this object's running total.
        if (errorCode == 3) {
            qualityItems[index].errorCount = minQuality;
        } else {
            qualityItems[index].errorCount++;
            errorCount++;
        }

        if (ChaosLog.isEnabled()) {
            ChaosLog.debug("DispatchQualityCenter onError :" + "errorCode=" + errorCode + ",index=" + index + ",errorCount=" + qualityItems[index].errorCount + ",mCurrentIndex=" + currentIndex);
        }

        // 当前IP非主IP，不切换index
        if (currentIndex != index) {
            return currentIndex;
        }

        int oldIndex = currentIndex;

        selectNext(errorCode);

        // With no host left after a code-3 error, the pending flag is raised for
        // consumeTopQualityFlag; every exhaustion reports dispatch code 1002.
        if (currentIndex == -1) {
            if (errorCode == 3) {
                topQualityPending = true;
            }
            //分配新IP失败回调
            ChaosLog.onDispatch(0, 1002, index);
        } else if (currentIndex != index) {
            if (ChaosLog.isEnabled()) {
                ChaosLog.info("DispatchQualityCenter onError index: " + index + " , errorCode : " + errorCode);
            }
            ChaosLog.onDispatch(2, errorCode, currentIndex);

        } else if (errorCode != 2) {
            ChaosLog.onDispatch(1, errorCode, oldIndex);
        }

        return currentIndex;
    }

    public boolean onResult(int index, int resultCode, long totalTime) {
        if (index < 0 || index >= qualityItems.length) {
            return false;
        }

        // record returns a timeout, and a non-positive value means no action. The timeout is
        // stored for selectNext's type-2 check. Values under 100 count as strikes; the third
        // consecutive strike resets the streak and is treated as error code 2, and false is
        // returned only if that moves currentIndex. A value of 100 or more clears the streak.
        int timeout = qualityItems[index].stats.record(resultCode, totalTime);
        if (timeout <= 0) {
            return true;
        }

        qualityItems[index].timeout = timeout;

        if (timeout < 100) {
            qualityItems[index].retryCount++;
            if (qualityItems[index].retryCount >= 3) {
                qualityItems[index].retryCount = 0;
                int oldIndex = currentIndex;
                onError(index, 2);
                return oldIndex == currentIndex;
            }
        } else {
            qualityItems[index].retryCount = 0;
        }

        return true;
    }

    /**
     * Read-and-clear, so a single exhaustion is reported to only one caller.
     */
    public boolean consumeTopQualityFlag() {
        boolean pending = topQualityPending;
        topQualityPending = false;
        return pending;
    }
}
