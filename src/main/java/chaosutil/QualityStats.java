package chaosutil;

/**
 * Results of the requests to one URL entry of the quality dispatcher. A successful result
 * (code 0) gives no timeout; a failed one gives the time it took (ms, at least 1), which the
 * dispatcher keeps as the entry's timeout.
 */
public class QualityStats {

    private int successCount;
    private int failureCount;

    public synchronized int record(int resultCode, long totalTime) {
        if (resultCode == 0) {
            successCount++;
            return 0;
        }
        failureCount++;
        return (int) Math.max(1, Math.min(totalTime, Integer.MAX_VALUE));
    }
}
