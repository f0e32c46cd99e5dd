/*
 * Per-host counters and stats, read and updated in place by the dispatcher.
 */
package dispatch.quality;

import chaosutil.QualityStats;

public class QualityItem {

	public int errorCount = 0;
	public int timeout = 0;
	public int retryCount = 0;
	public QualityStats stats = new QualityStats();
	public QualityItem() {
	}
}
